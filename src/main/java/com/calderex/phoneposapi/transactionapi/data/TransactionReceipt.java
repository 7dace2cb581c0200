/*
 * Holds a payment receipt: formatted text lines, customer signature bytes, and an optional logo,
 * barcode and printing flag. The getters keep callers from changing the stored list and array, and
 * the deprecated record-style accessors delegate to them. toString prints the plain text of each
 * line.
 */
package com.calderex.phoneposapi.transactionapi.data;

import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.receipt.Barcode;
import eu.elnerex.mapi.core.payment.receipt.Logo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@Builder(builderClassName = "TransactionReceiptBuilder", setterPrefix = "with")
@ToString
public class TransactionReceipt {
    private List<TextLine> formattedTextLines;
    private byte[] signature;
    @Setter
    @Getter
    private Logo logo;
    @Setter
    @Getter
    private Barcode barcode;
    @Setter
    @Getter
    private Boolean printingRequired;

    public TransactionReceipt(List<TextLine> formattedTextLines, byte[] signature) {
        this.formattedTextLines = formattedTextLines;
        this.signature = signature;
    }

    public TransactionReceipt(List<TextLine> formattedTextLines, byte[] signature, Logo logo, Barcode barcode, Boolean printingRequired) {
        this.formattedTextLines = formattedTextLines;
        this.signature = signature;
        this.logo = logo;
        this.barcode = barcode;
        this.printingRequired = printingRequired;
    }

    public void setFormattedTextLines(List<TextLine> formattedTextLines) {
        this.formattedTextLines = formattedTextLines;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    @Deprecated
    public List<TextLine> formattedTextLines() {
        return getFormattedTextLines();
    }

    public List<TextLine> getFormattedTextLines() {
        // Returns a read-only view, so callers cannot add or remove lines, though later changes
        // made through the original list still show. A null list stays null.
        return formattedTextLines != null ? Collections.unmodifiableList(formattedTextLines) : null;
    }

    @Deprecated
    public byte[] signature() {
        return getSignature();
    }

    public byte[] getSignature() {
        // Hands out a copy, so edits by the caller never reach the stored signature.
        return signature == null ? null : Arrays.copyOf(signature, signature.length);
    }

    @Deprecated
    public List<String> plainTextLines() {
        return getPlainTextLines();
    }

    public List<String> getPlainTextLines() {
        List<String> plainTextLines = new ArrayList<>();
        // Builds a fresh list holding each line's text in order. formattedTextLines must be set,
        // since iterating null throws NullPointerException; toString depends on this too.
        for (TextLine line : formattedTextLines) {
            plainTextLines.add(line.text());
        }
        return plainTextLines;
    }

    @Override
    public String toString() {
        // Because this method is written here, Lombok's @ToString generates none. The signature is
        // printed as a bracketed list of decimal byte values.
        return "PaymentReceipt{" +
                "lines=" + getPlainTextLines() +
                ", customerSignature=" + Arrays.toString(signature) +
                '}';
    }
}
