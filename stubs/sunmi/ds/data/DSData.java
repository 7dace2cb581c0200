/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds.data;

/** Data or a command that the display sent back. */
public class DSData {
    public enum DataType {
        DATA(1),
        CMD(2),
        FILE(3);

        /** The code that a packet of this type carries. */
        public final int typeCode;

        DataType(int typeCode) {
            this.typeCode = typeCode;
        }
    }
}
