package app.receipt.position;

// N6B-SKELETON
public class ResponseListenerAlias {
}
