package app.cashbox.data;

/**
 * Registered in ImageHelper.uriHandlers under the URI prefix of stored documents
 * ("file:///documents/"); ImageHelper opens such URIs through Document2.
 */
public final class DocumentUriHandler {
}
