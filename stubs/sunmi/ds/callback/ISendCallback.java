/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds.callback;

public interface ISendCallback {
    void onSendSuccess(long packetId);

    void onSendFail(int errorId, String errorReason);

    void onSendProcess(long current, long total);
}
