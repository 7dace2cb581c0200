/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

/** One packet for the display: its type, receiver, payload and the callback told of its sending. */
public class DataPacket {
    private final DSData.DataType type;
    private final String recPackName;
    private final String data;
    private final long taskId;
    private final long fileId;
    private final boolean report;
    private final ISendCallback callback;

    private DataPacket(Builder builder) {
        type = builder.type;
        recPackName = builder.recPackName;
        data = builder.data;
        taskId = builder.taskId;
        fileId = builder.fileId;
        report = builder.report;
        callback = builder.callback;
    }

    public ISendCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private final DSData.DataType type;
        private String recPackName;
        private String data;
        private long taskId;
        private long fileId;
        private boolean report;
        private ISendCallback callback;

        public Builder(DSData.DataType type) {
            this.type = type;
        }

        public Builder recPackName(String recPackName) {
            this.recPackName = recPackName;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder taskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder fileId(long fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder isReport(boolean report) {
            this.report = report;
            return this;
        }

        public Builder addCallback(ISendCallback callback) {
            this.callback = callback;
            return this;
        }

        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
