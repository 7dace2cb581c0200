package app.dispatch;

/**
 * What a follow-up request on earlier transactions asks for: the list, the details of one, or
 * its cancellation.
 */
public enum FollowUpMode {
    LIST,
    DETAIL,
    CANCELLATION
}
