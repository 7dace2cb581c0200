/*
 * Holds what a receipt carries: formatted text lines, signature bytes, a logo, a barcode and a
 * printing-required flag, usually assembled through PaymentReceiptBuilder. The builder takes
 * either ready TextLine objects or plain strings, and it turns plain strings into single-formatted
 * lines. The get-prefixed accessors return the stored references as they are. formattedTextLines()
 * instead returns a read-only view, and signature() returns a copy.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.payment.receipt.Barcode;
import eu.elnerex.mapi.core.payment.receipt.Logo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PaymentReceipt {

    private List<TextLine> formattedTextLines;
    private byte[] signature;
    private Logo logo;
    private Barcode barcode;
    private Boolean printingRequired;

    public PaymentReceipt(List<TextLine> formattedTextLines, byte[] signature, Logo logo, Barcode barcode, Boolean printingRequired) {
        this.formattedTextLines = formattedTextLines;
        this.signature = signature;
        this.logo = logo;
        this.barcode = barcode;
        this.printingRequired = printingRequired;
    }

    public static PaymentReceipt.PaymentReceiptBuilder builder() {
        return new PaymentReceipt.PaymentReceiptBuilder();
    }

    /**
     * Gives an unmodifiable view over the stored list, not a copy, so changes made through the
     * original list reference still show; null stays null.
     */
    public List<TextLine> formattedTextLines() {
        return this.formattedTextLines != null ? Collections.unmodifiableList(this.formattedTextLines) : null;
    }

    public Barcode getBarcode() {
        return this.barcode;
    }

    /**
     * Returns the stored list itself, so callers can modify the receipt's lines through it.
     */
    public List<TextLine> getFormattedTextLines() {
        return this.formattedTextLines;
    }

    public Logo getLogo() {
        return this.logo;
    }

    public Boolean getPrintingRequired() {
        return this.printingRequired;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    /**
     * Collects each line's text in order into a new list; if no lines were set, the iterator call
     * throws NullPointerException, and toString does too because it calls this method.
     */
    public List<String> plainTextLines() {
        List<String> textLinesPlain = new ArrayList();
        Iterator iterator = this.formattedTextLines.iterator();

        while(iterator.hasNext()) {
            TextLine textLine = (TextLine)iterator.next();
            textLinesPlain.add(textLine.text());
        }

        return textLinesPlain;
    }

    /**
     * Hands out a copy so callers cannot change the stored signature; null is returned as is.
     */
    public byte[] signature() {
        return this.signature == null ? this.signature : Arrays.copyOf(this.signature, this.signature.length);
    }

    public String toString() {
        return "PaymentReceipt{lines=" + this.plainTextLines() + ", customerSignature=" + Arrays.toString(this.signature) + "}";
    }

    private PaymentReceipt() {
    }

    /**
     * Leaves logo, barcode and printingRequired null.
     */
    private PaymentReceipt(List<TextLine> formattedTextLines, byte[] signature) {
        this.formattedTextLines = formattedTextLines;
        this.signature = signature;
    }

    /**
     * Builder values are passed to the receipt by reference, so a list or array changed after
     * build() also changes the receipt.
     */
    public static class PaymentReceiptBuilder {
        private List<TextLine> formattedTextLines;
        private byte[] signature;
        private Logo logo;
        private Barcode barcode;
        private Boolean printingRequired;

        public PaymentReceiptBuilder() {
        }

        public PaymentReceipt.PaymentReceiptBuilder barcode(Barcode barcode) {
            this.barcode = barcode;
            return this;
        }

        public PaymentReceipt build() {
            return new PaymentReceipt(this.formattedTextLines, this.signature, this.logo, this.barcode, this.printingRequired);
        }

        /**
         * Stores the list reference; whichever of formattedTextLines or plainTextLines is called
         * last decides the lines.
         */
        public PaymentReceipt.PaymentReceiptBuilder formattedTextLines(List<TextLine> formattedTextLines) {
            this.formattedTextLines = formattedTextLines;
            return this;
        }

        public PaymentReceipt.PaymentReceiptBuilder logo(Logo logo) {
            this.logo = logo;
            return this;
        }

        /**
         * Wraps each string in a TextLine with SINGLE formatting twice, turning null entries into
         * empty strings so the line count is kept; for example ["Total", null] yields two lines,
         * "Total" and "". A null list throws NullPointerException.
         */
        public PaymentReceipt.PaymentReceiptBuilder plainTextLines(List<String> plainTextLines) {
            List<TextLine> formattedTextLines = new ArrayList();
            Iterator iterator = plainTextLines.iterator();

            while(iterator.hasNext()) {
                String plainText = (String)iterator.next();
                String fixedPlainText = plainText == null ? "" : plainText;
                formattedTextLines.add(new TextLine(fixedPlainText,
                        TextlineFormatting.SINGLE,
                        TextlineFormatting.SINGLE));
            }

            this.formattedTextLines = formattedTextLines;
            return this;
        }

        public PaymentReceipt.PaymentReceiptBuilder printingRequired(Boolean printingRequired) {
            this.printingRequired = printingRequired;
            return this;
        }

        /**
         * The array is stored without copying, both here and in the receipt constructor.
         */
        public PaymentReceipt.PaymentReceiptBuilder signature(byte[] signature) {
            this.signature = signature;
            return this;
        }

        public String toString() {
            return "PaymentReceipt.PaymentReceiptBuilder(formattedTextLines=" + this.formattedTextLines + ", signature=" + Arrays.toString(this.signature) + ", logo=" + this.logo + ", barcode=" + this.barcode + ", printingRequired=" + this.printingRequired + ")";
        }
    }

}
