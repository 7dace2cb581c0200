package com.brideto.devicedriverlib.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import app.cashbox.data.Printer2;

/**
 * Turns the text of a print job into a PCL page stream for a network laser printer: printer
 * reset, Latin-1 symbol set, a fixed-pitch font sized to the printer's paper width, the text with
 * the print form's markup removed, a form feed and a final reset.
 */
public final class PclBuilder {
    private static final byte ESC = 0x1B;

    public ByteArrayOutputStream build(PrinterConnection printerSettings, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int columns = printerSettings instanceof Printer2 && ((Printer2) printerSettings).paperWidth > 0
                ? ((Printer2) printerSettings).paperWidth : 80;
        // Pitch in characters per inch so that the columns fill about 8 inches of the page.
        int pitch = Math.max(10, Math.round(columns / 8.0f));
        writeCommand(out, "E");
        writeCommand(out, "(0N");
        writeCommand(out, "(s0p" + pitch + "h0s0b4099T");
        String plain = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<hr>", repeat('-', columns) + "\n")
                .replaceAll("<[^>]*>", "");
        for (String line : plain.split("\n", -1)) {
            byte[] bytes = line.getBytes(Charset.forName("ISO-8859-1"));
            out.write(bytes, 0, bytes.length);
            out.write('\r');
            out.write('\n');
        }
        out.write(0x0C);
        writeCommand(out, "E");
        return out;
    }

    private static void writeCommand(ByteArrayOutputStream out, String command) {
        out.write(ESC);
        byte[] bytes = command.getBytes(Charset.forName("US-ASCII"));
        out.write(bytes, 0, bytes.length);
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
