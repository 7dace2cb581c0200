package app.barcode;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.daldafen.PaymentStrategy;
import app.fonts.FileFinder;
import app.log.AppLogger;
import garnomex.link.GarnoMexCallback;
import rules.CompositeCondition;
import rules.Condition2;
import rules.PatternMatcher;
import rules.Template;

/**
 * Small helper objects that share one class; kind says which role an instance plays:
 * 0 parses receipt templates, 4 finds the font folders of a Windows system, 13 is the payment
 * strategy for an unknown strategy name, 14 is the callback a terminal client uses before one is
 * bound, 17 and 18 render barcodes and QR codes. The static helpers build template conditions.
 *
 * The receipt template text parser (kind 0) is a stand-in: template text is not parsed, every
 * text is rejected, so TemplateCache falls back to its default template.
 */
public final class BarcodeEncoder implements FileFinder, PaymentStrategy, GarnoMexCallback {

    public final int kind;

    public BarcodeEncoder(int kind) {
        this.kind = kind;
    }

    // ---- conditions of template attributes -------------------------------------------------------

    /**
     * One condition per field, each matching pattern against that field, combined with mode
     * (1 AND, 2 OR).
     */
    public static Condition2 createAlternation(String pattern, int mode, boolean negated, String[] fields) {
        LinkedHashSet conditions = new LinkedHashSet();
        for (String field : fields) {
            conditions.add(new PatternMatcher(Pattern.compile(pattern), field, negated));
        }
        return new CompositeCondition(mode, conditions);
    }

    /** A condition that matches value (a regular expression) against the field name. */
    public static Condition2 newPatternNode(String name, String value, boolean negated) {
        return new PatternMatcher(Pattern.compile(value), name, negated);
    }

    // ---- kind 0: templates ---------------------------------------------------------------------

    public Template parseTemplate(String text, Locale locale) {
        throw new IllegalArgumentException("Receipt template text is not supported (" + text.length() + " chars, " + locale + ")");
    }

    // ---- kinds 17 and 18: barcodes ----------------------------------------------------------------

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        return new MultiFormatWriter().encode(contents, format, width, height, (Map<EncodeHintType, ?>) hints);
    }

    // ---- kind 4: font folders of a Windows system -------------------------------------------------

    @Override
    public ArrayList<File> getDirectories() {
        ArrayList<File> directories = new ArrayList<>();
        String windowsDir = System.getenv("WINDIR");
        if (windowsDir == null) {
            windowsDir = System.getenv("SystemRoot");
        }
        if (windowsDir != null) {
            directories.add(new File(windowsDir, "Fonts"));
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            directories.add(new File(localAppData, "Microsoft" + File.separator + "Windows" + File.separator + "Fonts"));
        }
        return directories;
    }

    // ---- kind 13: payment strategy for an unknown name: offers nothing to pay --------------------

    @Override
    public View createView(Context context, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getHint() {
        return "";
    }

    @Override
    public double computePayment(double amount) {
        return 0.0;
    }

    @Override
    public String getName() {
        return "";
    }

    // ---- kind 14: terminal callback before one is bound: reports to the log ----------------------

    @Override
    public void onConnected() {
        AppLogger.warn("TerminalServiceClient: connected, no callback bound.");
    }

    @Override
    public void onDisconnected() {
        AppLogger.warn("TerminalServiceClient: disconnected, no callback bound.");
    }

    @Override
    public void onError(Exception e) {
        AppLogger.errorException("TerminalServiceClient: error, no callback bound.", e);
    }

    @Override
    public void onMessage(Message message) {
        AppLogger.warn("TerminalServiceClient: message " + message.what + " dropped, no callback bound.");
    }
}
