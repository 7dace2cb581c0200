/*
 * Immutable holder of a printed object's id, title and entity type, as built by
 * PdfPrinterConfig.buildDocument.
 */
package com.brideto.cashbox.model.devices.printer;

import app.settings3.EntityType;

public final class PdfDocumentInfo {
    public final EntityType type;
    public final long objectId;
    public final String title;

    public PdfDocumentInfo(long objectId, String title, EntityType type) {
        this.type = type;
        this.objectId = objectId;
        this.title = title;
    }
}
