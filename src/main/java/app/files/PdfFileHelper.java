/*
 * Lays out plain text with simple HTML-like markup as a multi-page PDF using the Android port of
 * PDFBox. Every page is 841.8895 points high, and its width comes from a characters-per-line
 * count. writePdf loads fonts, sets the page size, normalizes the text, parses it with Jsoup and
 * hands the tree to PdfTextWalker along with this helper. Text is queued rather than written at
 * once: drawTextLine and addSpecialChar add StyledText runs to pendingTexts, and linebreak moves
 * the cursor down by the tallest run and emits the queue. Style comes from the tops of the
 * alignments, fontSizes, lineSpacings and fonts stacks, which stay empty until beginPdf pushes
 * their base entries. Each page's content stream is kept in closedStreams until closePdf writes
 * the footers and closes them, so closePdf must run before save.
 */
package app.files;

import android.content.Context;
import android.graphics.Bitmap;

import aavax.xml.stream.a_2;

import app.helper.DbUtility;

import com.google.zxing.BarcodeFormat;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;

import logging.ExceptionLogger;

import com.tom_roush.fontbox.ttf.TTFParser;

import app.files2.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.AppLogger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.font.encoding.Encoding;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDTrueTypeFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import app.report.PdfTextWalker;

public final class PdfFileHelper {
    /**
     * Left and right margin in points, which writePdf sets between MIN_MARGIN and MAX_MARGIN; text
     * and images start at this x.
     */
    public float margin;
    /**
     * Full page width including both margins; the usable text width is contentWidth minus twice
     * margin.
     */
    public float contentWidth;
    /**
     * Vertical cursor in PDF points measured up from the bottom edge; it starts at 841.8895 -
     * TOP_MARGIN and decreases as lines and images are placed.
     */
    public float yPosition;
    /**
     * Summed width in points of the runs queued for the current line, used only for alignment and
     * reset after each linebreak.
     */
    public float lineWidth;
    /**
     * X offset from the margin at which the queued line starts, recomputed every time a run is
     * queued.
     */
    public float lineStartX;
    /**
     * Hard wrap length used by setText; writePdf also derives the page width from it.
     */
    public int maxCharsPerLine;

    public PDFont regularFont, boldFont;

    /**
     * Replaced by a new PDDocument on every writePdf call.
     */
    public PDDocument document;
    /**
     * When null, new pages get no MediaBox entry at all.
     */
    public PDRectangle pageSize;
    public PDPageContentStream contentStream;
    /**
     * One content stream per finished page in page order, index-paired with closedYPositions;
     * closePdf draws the footers on them and closes them.
     */
    public final ArrayList closedStreams;
    public final ArrayList closedYPositions;
    /**
     * Footer template whose literal $CurrPageNumber$ and $TotalPageNumber$ placeholders are filled
     * per page.
     */
    public String footerText;

    /**
     * StyledText runs of the line being built; nothing in them reaches the page until linebreak or
     * closePdf.
     */
    public final ArrayList pendingTexts;
    public final Stack alignments;
    /**
     * pushFontSize and popFontSize change fontSizes and lineSpacings together, so the two stacks
     * stay the same depth.
     */
    public final Stack fontSizes;
    public final Stack lineSpacings;
    public final Stack fonts;
    public final Stack textStack;

    public String lineBuffer;
    /**
     * True once anything is queued or drawn on the current page and reset on each page break;
     * closePdf removes the last page while it is still false.
     */
    public boolean hasContent;
    public boolean blockMode;
    public boolean embedFonts;
    public final File cacheDir;
    public static final float MAX_MARGIN = 56.692802F;
    public static final float MIN_MARGIN = 42.5196F;
    public static final float TOP_MARGIN = 56.692802F;
    public static final float PAGE_NUMBER_Y = 35.433F;
    /**
     * linebreak, closePdf and drawImage compare yPosition with the literal 67.6928F, which equals
     * this value.
     */
    public static final float BREAK_THRESHOLD = 67.6928F;
    public static final float HEADER_HEIGHT = 85.0392F;
    /**
     * Flag 16 is Pattern.LITERAL, so these patterns match their text as written; in the
     * page-number patterns the $ signs are plain characters, not anchors.
     */
    public static final Pattern NEWLINE_PATTERN = Pattern.compile("\n", 16);
    public static final Pattern EURO_PATTERN = Pattern.compile("€", 16);
    public static final Pattern UMLAUT_PATTERN = Pattern.compile("Ã.", 16);
    /**
     * Not literal: the lazy group stops each match at the first closing tag, and since '.' does
     * not match a newline, it only finds blocks whose newlines were already turned into <br>.
     */
    public static final Pattern QRCODE_PATTERN = Pattern.compile("<qrcode>(.*?)</qrcode>");
    public static final Pattern PAGE_NUMBER_PATTERN = Pattern.compile("$CurrPageNumber$", 16);
    public static final Pattern TOTAL_PAGE_PATTERN = Pattern.compile("$TotalPageNumber$", 16);

    /**
     * Initializes the PDFBox resource loader before anything else and starts with the standard
     * Courier Type1 fonts; document stays null until writePdf runs.
     */
    public PdfFileHelper(Context context, boolean embedFonts) {
        this.maxCharsPerLine = 80;
        this.pendingTexts = new ArrayList();
        this.alignments = new Stack();
        this.fontSizes = new Stack();
        this.lineSpacings = new Stack();
        this.fonts = new Stack();
        this.textStack = new Stack();
        this.closedStreams = new ArrayList();
        this.closedYPositions = new ArrayList();
        this.embedFonts = false;
        this.lineBuffer = "";
        this.lineWidth = 0.0F;
        this.lineStartX = 0.0F;

        this.document = null;
        this.hasContent = false;
        this.blockMode = false;

        this.initPdf(context);
        this.regularFont = PDType1Font.COURIER;
        this.boldFont = PDType1Font.COURIER_BOLD;
        // Reads ShareFileProvider's static state; the value itself is not used
        int shareState = ShareFileProvider.initState;
        this.cacheDir = context.getCacheDir();
        this.embedFonts = embedFonts;
    }

    // Converts a size in PDF points (1/72 inch) to pixels at 192 dpi
    public static float toPixels(float size) {
        // 72 points give 192 pixels; 40 points give 106.67, which callers truncate to 106 with an
        // int cast.
        return size / 72.0F * 192.0F;
    }

    /**
     * Initializes the loader only once per process; a failure is only logged, so later PDFBox
     * calls may be the ones that fail.
     */
    private void initPdf(Context context) {
        try {
            if (PDFBoxResourceLoader.isReady()) {
                AppLogger.warnTagged("Speedy", "PdfFileHelper.initPdf: already initialized");
            } else {
                PDFBoxResourceLoader.init(context.getApplicationContext());
                AppLogger.warnTagged("Speedy", "PdfFileHelper.initPdf: PDFBoxResourceLoader.init successfull");
            }
        } catch (Exception e) {
            AppLogger.wtfTagged("Speedy", "PdfFileHelper.initPdf: PDFBoxResourceLoader.init error: " + e.getClass() + e.getMessage());
        }
    }

    /**
     * Adds the first page and pushes the base style of LEFT alignment, 10 pt size, 11 pt leading,
     * the given font and an empty text, then opens the page stream in text mode at the top-left
     * text position. Every later call that peeks the stacks depends on these entries.
     */
    public static void beginPdf(PdfFileHelper helper, PDFont font) {
        try {
            PDPage page = new PDPage();
            if (helper.pageSize == null) {
                page.getCOSObject().removeItem(COSName.MEDIA_BOX);
            } else {
                page.getCOSObject().setItem(COSName.MEDIA_BOX, helper.pageSize);
            }
            helper.document.addPage(page);
            // 841.8895 - 56.692802 = 785.1967, the first baseline; it matches the pageSize height
            // that writePdf sets.
            float top = helper.yPosition = 841.8895F - TOP_MARGIN;
            helper.alignments.push(Alignment.LEFT);
            helper.fontSizes.push(10.0F);
            helper.lineSpacings.push(11.0F);
            helper.fonts.push(font);
            helper.textStack.push("");
            helper.contentStream = new PDPageContentStream(helper.document, page);
            helper.setupText();
            helper.contentStream.newLineAtOffset(helper.margin, top);
            AppLogger.warnTagged("Speedy", "Set up body succesfully");
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("PdfFileHelper.beginPdf: Error while setting up the pdf stream. This includes the formatting of the pages. "), " ", "Speedy");
        }
    }

    /**
     * Sets the page geometry, creates the document, optionally writes metadata and embeds fonts,
     * normalizes the text and lets PdfTextWalker draw it. The document is returned still open;
     * save or close releases it.
     */
    public final PDDocument writePdf(LabelSet labels, String documentText, String pageNumberText, int maxCharsPerLine) {
        this.footerText = pageNumberText;
        this.maxCharsPerLine = maxCharsPerLine;
        AppLogger.warnTagged("Speedy", "set up page");

        // Scales the margin with the line length and clamps it: 40 chars give 28.35, raised to
        // 42.5196; 80 give 56.6928; 100 give 70.87, capped at 56.6928.
        this.margin = Math.max(MIN_MARGIN, Math.min(MAX_MARGIN, ((float) maxCharsPerLine / 80.0F) * MAX_MARGIN));

        // Average glyph width in 1/1000 em times the 10 pt base size times the char count. For a
        // monospaced font 600 units wide, 80 chars give 480 pt, and adding margins makes the page
        // 593.39 pt wide. It is measured with the font held before the embedded fonts below are
        // loaded.
        float textWidth = this.regularFont.getAverageFontWidth() / 1000.0F * 10.0F * (float) maxCharsPerLine;
        this.contentWidth = textWidth + this.margin * 2.0F;
        this.pageSize = new PDRectangle(this.contentWidth, 841.8895F);

            this.document = new PDDocument();

            if (labels != null) {
                this.writeMetadata(this.document, labels);
            }

        // Both asset streams are closed by try-with-resources. With WinAnsi encoding, characters
        // outside that encoding cannot be measured or shown. If loading fails, a font already
        // loaded is kept and the other stays as it was.
        if (this.embedFonts) {
            try (InputStream fontStream = DbUtility.appContext.getAssets().open("fonts/CourierPrime.ttf");
                 InputStream boldFontStream = DbUtility.appContext.getAssets().open("fonts/CourierPrimeBold.ttf")) {
                Encoding fontEncoding1 = Encoding.getInstance(COSName.WIN_ANSI_ENCODING);
                this.regularFont = PDTrueTypeFont.load(this.document, new TTFParser(false).parse(fontStream), fontEncoding1);

                Encoding fontEncoding2 = Encoding.getInstance(COSName.WIN_ANSI_ENCODING);
                this.boldFont = PDTrueTypeFont.load(this.document, new TTFParser(false).parse(boldFontStream), fontEncoding2);
            } catch (Exception e) {
                AppLogger.wtfException("PdfFileHelper.writePdf: Failed to read font.", e);
            }
        }

        // Raw newlines would be collapsed by HTML parsing, so they become explicit <br> tags
        // first.
        String withNewlinesEscaped = NEWLINE_PATTERN.matcher(documentText).replaceAll(Matcher.quoteReplacement("<br>"));

            // Barcode content needs its real line breaks, so inside each <qrcode> block the <br>
            // tags are turned back into newlines.
            if (withNewlinesEscaped.contains("<qrcode>")) {
                Matcher qrMatcher = QRCODE_PATTERN.matcher(withNewlinesEscaped);
                    try {
                        // The matcher keeps scanning the original string, so rewriting
                        // withNewlinesEscaped inside the loop does not disturb matching.
                        while (qrMatcher.find()) {
                            if (qrMatcher.group(0) != null) {
                                String qrBlock = qrMatcher.group(0);
                                String restoredBlock = qrBlock.replace("<br>", "\n");
                                // String.replace changes every identical occurrence of the block,
                                // not only the one just found.
                                withNewlinesEscaped = withNewlinesEscaped.replace(qrBlock, restoredBlock);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.warnException("PdfFileHelper.restoreNewLineInQRCodeBlock: failed with ", e);
                    }
            }

        // Turns each euro sign into a <euro> element for Jsoup to parse.
        String content = EURO_PATTERN.matcher(withNewlinesEscaped).replaceAll(Matcher.quoteReplacement("<euro>"));

            // Replaces each literal two-character sequence "Ã." with "ß " (ß and a space); being a
            // literal pattern, the dot matches only a dot.
            String withEuroSymbol = UMLAUT_PATTERN.matcher(content).replaceAll(Matcher.quoteReplacement("ß "));

            Document jsoupDoc = Jsoup.parse(withEuroSymbol);

            PdfTextWalker walker = new PdfTextWalker(8, this);
            jsoupDoc.traverse(walker);

        AppLogger.warnTagged("Speedy", "closed content stream");

        return this.document;
    }

    /**
     * Builds a new Info dictionary and sets it in the trailer, replacing any existing one. The
     * four label texts become author, creator, title and subject, and the creation date is the
     * current time.
     */
    private void writeMetadata(PDDocument doc, LabelSet labels) {
        try {
            COSDictionary info = new COSDictionary();
            info.setString(COSName.AUTHOR, labels.firstText);
            info.setDate(COSName.CREATION_DATE, Calendar.getInstance());
            info.setString(COSName.TITLE, labels.thirdText);
            info.setString(COSName.SUBJECT, labels.fourthText);
            info.setString(COSName.CREATOR, labels.secondText);

            doc.getDocument().getTrailer().setItem(COSName.INFO, info);

            AppLogger.warnTagged("Speedy", "Wrote Document Information successfully");
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.writeMetadata: Error while writing document information: "), " ", "Speedy");
        }
    }

    /**
     * An IOException is logged and swallowed so callers need not track text mode; other exceptions
     * reach the caller.
     */
    public static void beginText(PDPageContentStream contentStream) {
        try {
            contentStream.beginText();
        } catch (IOException e) {
            AppLogger.errorTagged("Speedy", "PdfFileHelper.beginText: warning stream was already in Text Mode: " + e.getClass() + " " + e.getMessage());
        }
    }

    public static void endText(PDPageContentStream contentStream) {
        try {
            contentStream.endText();
        } catch (IOException e) {
            AppLogger.errorTagged("Speedy", "PdfFileHelper.beginText: warning stream was already out of Text Mode: " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Enters text mode and applies the current stack tops for font, size and leading; it does not
     * position the cursor.
     */
    public final void setupText() {
        try {
            beginText(this.contentStream);
            this.contentStream.setFont((PDFont) this.fonts.peek(), ((Float) this.fontSizes.peek()).floatValue());
            this.contentStream.setLeading(((Float) this.lineSpacings.peek()).floatValue());
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("PdfFileHelper.setupText: Error while setting the pdf stream to 'textmode' and setting up the font."), " ", "Speedy");
        }
    }

    /**
     * Archives the current stream and its yPosition under the same index, adds a page and opens a
     * compressed stream for it in text mode at the top-left text position. Callers reset yPosition
     * themselves. On failure it returns whatever stream is current.
     */
    public final PDPageContentStream setupNewPage(PDDocument document) {
        try {
            this.closedStreams.add(this.contentStream);
            this.closedYPositions.add(Float.valueOf(this.yPosition));

            PDPage page = new PDPage();
            if (this.pageSize == null) {
                page.getCOSObject().removeItem(COSName.MEDIA_BOX);
            } else {
                page.getCOSObject().setItem(COSName.MEDIA_BOX, this.pageSize);
            }
            document.addPage(page);
            this.contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.PREPEND, true);
            beginText(this.contentStream);

            this.contentStream.newLineAtOffset(this.margin, 841.8895F - TOP_MARGIN);
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.setupNewPage: Error while writing pdf. Could not set up a new page: "), " ", "Speedy");
        }
        return this.contentStream;
    }

    /**
     * Gives the x offset from the margin: ordinal 0 centres, 2 right-aligns, anything else gives
     * 0. This depends on the declaration order in Alignment. Example: contentWidth 593.39, margin
     * 56.69, lineWidth 120 leaves 360, so a centred line starts at 180.
     */
    public final float computeAlignedX(Alignment alignment, float lineWidth) {
        try {
            float alignX = 0.0F;
            int i = alignment.ordinal();
            switch (i) {
                case 0:
                    float availableWidth = this.contentWidth - this.margin * 2.0F - lineWidth;
                    alignX = availableWidth / 2.0F;
                    return alignX;
                case 2:
                    alignX = this.contentWidth - this.margin * 2.0F - lineWidth;
                    return alignX;
                default:
                    return alignX;
            }
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.setTextAlignment: Error while calulating text alignment: "), " ", "Speedy");
            return 0.0F;
        }
    }

    /**
     * Starts from 1.1 times the current font size and takes the largest lineHeight among queued
     * runs; an empty queue at 10 pt gives 11, and a queued 22 pt run makes it 22.
     */
    public static float computeLineHeight(ArrayList<StyledText> pendingTexts, Stack fontSizes) {
        float maxHeight = ((Float) fontSizes.peek()).floatValue() * 1.1F;

        for (int i = 0; i < pendingTexts.size(); i++) {
            if (maxHeight < ((StyledText) pendingTexts.get(i)).lineHeight) {
                maxHeight = ((StyledText) pendingTexts.get(i)).lineHeight;
            }
        }
        return maxHeight;
    }

    /**
     * Lowers the cursor by the line height, starts a new page when it reaches the threshold, then
     * moves down and emits the queued runs. Example: at yPosition 70 with height 11, the result 59
     * is at or below 67.6928, so a new page starts.
     */
    public final void linebreak() {
        ArrayList pendingTexts = this.pendingTexts;
        Stack fontSizes = this.fontSizes;
        try {
            this.yPosition -= computeLineHeight(pendingTexts, fontSizes);
            if (this.yPosition <= 67.6928F) {
                endText(this.contentStream);
                this.contentStream = this.setupNewPage(this.document);
                this.yPosition = 841.8895F - 56.692802F;
                this.hasContent = false;
                AppLogger.warnTagged("Speedy", "addded extra page to document");
            }

            // Text-space moves are relative to the current line start, so this step down puts the
            // queued runs on the new baseline.
            this.contentStream.newLineAtOffset(0.0F, computeLineHeight(pendingTexts, fontSizes) * -1.0F);
            drawTextForms(this.contentStream, pendingTexts, this.lineStartX);
            pendingTexts.clear();
            this.lineWidth = 0.0F;
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.linebreak: Error while performing a linebreak. "), " ", "Speedy");
        }
    }

    /**
     * Shows the runs side by side, since showText advances the cursor within the line. Each run
     * first sets its own font and leading, and raw-byte runs are appended as operators without
     * encoding. The shift right by lineStartX is undone afterwards so the next line starts again
     * at the margin column.
     */
    public static void drawTextForms(PDPageContentStream contentStream, ArrayList<StyledText> pendingTexts, float lineStartX) {
        try {
            contentStream.newLineAtOffset(lineStartX, 0.0F);

            for (int i = 0; i < pendingTexts.size(); ++i) {
                contentStream.setFont(((StyledText) pendingTexts.get(i)).font, ((StyledText) pendingTexts.get(i)).fontSize);
                contentStream.setLeading(((StyledText) pendingTexts.get(i)).fontSize * 1.1F);

                    if (((StyledText) pendingTexts.get(i)).rawBytes != null) {
                        byte[] operatorData = ((StyledText) pendingTexts.get(i)).rawBytes;
                        contentStream.appendRawCommands(operatorData);
                    } else {
                        contentStream.showText(((StyledText) pendingTexts.get(i)).text);
                    }
            }

            contentStream.newLineAtOffset(lineStartX * -1.0F, 0.0F);
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.drawTextForms: Error while writing text: "), " ", "Speedy");
        }
    }

    /**
     * Queues one run with the current stack tops; runs already queued keep their own style if the
     * stacks change later. If the width cannot be computed, "<error>" is queued instead and its
     * width is not counted. lineStartX is recomputed from the whole line so far, so alignment
     * covers all its runs.
     */
    public final void drawTextLine(String text) {
        Stack fontSizes = this.fontSizes;
        Stack fonts = this.fonts;

        try {
            this.lineWidth = this.lineWidth + ((PDFont) fonts.peek()).getStringWidth(text) / 1000.0F * ((Float) fontSizes.peek()).floatValue();
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.drawTextLine: Error calculating string width), check encoding: "), " ", "Speedy");
            text = "<error>";
        }

        try {
            this.lineStartX = this.computeAlignedX((Alignment) this.alignments.peek(), this.lineWidth);

            StyledText styledText = new StyledText();
            styledText.rawBytes = null;
            styledText.lineHeight = ((Float) this.lineSpacings.peek()).floatValue();
            styledText.fontSize = ((Float) fontSizes.peek()).floatValue();
            styledText.font = (PDFont) fonts.peek();
            styledText.text = text;
            this.pendingTexts.add(styledText);
            this.hasContent = true;
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.drawTextLine: Error drawing a text line. "), " ", "Speedy");
        }
    }

    /**
     * Uppercases the data and widens the barcode with its length: a third of the page width plus a
     * tenth of the remaining gap per char, capped at the text width. With contentWidth 593.39 and
     * margin 56.69 this is 197.8 + 28.2 per char, so 5 chars give 338.9 pt and 10 or more give
     * 480. The height is fixed at 40 pt (106 px); a null bitmap draws nothing.
     */
    public final void drawTextImage(String qrData, BarcodeFormat format) {
        String barcodeText = qrData.toUpperCase();

        float maxQRWidth = this.contentWidth - this.margin * 2.0F;
        float baseWidth = this.contentWidth / 3.0F;
        float targetWidth = baseWidth + (maxQRWidth - baseWidth) / 10.0F * barcodeText.length();
        targetWidth = Math.min(targetWidth, maxQRWidth);

        int widthPx = (int) toPixels(targetWidth);
        int heightPx = (int) toPixels(40.0F);
        Bitmap barcodeBitmap = ImageHelper.createBarcodeBitmap(barcodeText, format, widthPx, heightPx);

            if (barcodeBitmap != null) {
                this.drawImage(barcodeBitmap, 40.0F, targetWidth, false);
            }
    }

    /**
     * Sizes the image, flushes the pending line, places the image below the cursor in graphics
     * mode and resumes text mode beneath it. aspectRatio is height over width. The height limit is
     * (841.8895 - 67.6928 - 56.6928 - 2.5) / 4 = 178.75 pt.
     */
    public final void drawImage(Bitmap bitmapImg, float targetHeight, float targetWidth, boolean maintainAspectRatio) {
        float aspectRatio = (float) bitmapImg.getHeight() / (float) bitmapImg.getWidth();

        float maxPageWidth = this.contentWidth - this.margin * 2.0F - 2.5F;
        float availableHeight = 841.8895F - 67.6928F - 56.692802F - 2.5F;
        float maxDesiredHeight = availableHeight / 4.0F;
        float newTargetHeight = Math.min(targetHeight, maxDesiredHeight);
        float newTargetWidth = Math.min(targetWidth, maxPageWidth);

        // Without aspect keeping, a clamped height recomputes the width; a clamped width then
        // recomputes the height, overriding it when both apply.
        if (maxDesiredHeight < targetHeight) {
            newTargetWidth = newTargetHeight / aspectRatio;
        }

        if (maxPageWidth < targetWidth) {
            newTargetHeight = newTargetWidth * aspectRatio;
        }

        // Tall bitmaps keep their ratio from the height. Example: aspect 2 with target height 300
        // gives width 150; 300 exceeds 178.75, so width becomes 89.38 and the bitmap is rescaled
        // to 238 x 476 px.
        if (maintainAspectRatio && aspectRatio >= 1.0F) {
            targetWidth = targetHeight / aspectRatio;
            if (targetHeight > maxDesiredHeight || targetWidth > maxPageWidth) {
                targetWidth = maxDesiredHeight / aspectRatio;
                bitmapImg = Bitmap.createScaledBitmap(bitmapImg, (int) toPixels(targetWidth), (int) toPixels(maxDesiredHeight), true);
                targetHeight = maxDesiredHeight;
            }
        } else if (maintainAspectRatio) {
            targetHeight = targetWidth * aspectRatio;
            if (targetWidth > maxPageWidth) {
                targetHeight = maxPageWidth * aspectRatio;
                bitmapImg = Bitmap.createScaledBitmap(bitmapImg, (int) toPixels(maxPageWidth), (int) toPixels(targetHeight), true);
                targetWidth = maxPageWidth;
            }
        } else {
            targetHeight = newTargetHeight;
            targetWidth = newTargetWidth;
        }

            // The pending line must be emitted before leaving text mode, because images are drawn
            // in graphics mode.
            this.linebreak();
            endText(this.contentStream);

            PDImageXObject pdfImage = null;
            try {
                pdfImage = LosslessFactory.createFromImage(this.document, bitmapImg);
            } catch (Exception e) {
                AppLogger.wtfException("PdfFileHelper.drawImageToStream failed with ", e);
            }

            try {
                // A new page starts only if the image does not fit above the threshold and the
                // page already has content. On an empty page it is drawn even if it runs past the
                // bottom. The new page's text mode is ended at once for the image.
                if (this.yPosition - 67.6928F < targetHeight && this.hasContent) {
                    this.contentStream = this.setupNewPage(this.document);
                    endText(this.contentStream);
                    this.yPosition = 841.8895F - 56.692802F;
                    AppLogger.warnTagged("Speedy", "added extra page to document");
                }

                PDPageContentStream stream = this.contentStream;
                int alignment = ((Alignment) this.alignments.peek()).ordinal();
                float posXImage = 0.0F;

                // Centering here uses the whole page width, not the text area; an ordinal outside
                // 0 to 2 leaves x at 0.
                switch (alignment) {
                    case 0:
                        posXImage = (this.contentWidth - targetWidth) / 2.0F;
                        break;
                    case 1:
                        posXImage = this.margin;
                        break;
                    case 2:
                        posXImage = this.contentWidth - this.margin - targetWidth;
                }

                // The image's bottom edge sits 2.5 pt below the cursor minus its height; the
                // cursor then drops by height plus 5.
                float posYImage = this.yPosition - targetHeight - 2.5F;
                stream.drawImage(pdfImage, posXImage, posYImage, targetWidth, targetHeight);

                AppLogger.warnTagged("Speedy", "drawed image to page successfully");

                this.yPosition = this.yPosition - targetHeight - 5.0F;
                this.setupText();
                // Each BT resets the text matrix, so this offset is an absolute position at the
                // margin and the new yPosition.
                this.contentStream.newLineAtOffset(this.margin, this.yPosition);
                this.hasContent = true;
            } catch (IOException expr) {
                AppLogger.wtfTagged("Speedy", "PdfFileHelper.drawImageToStream: Error drawing logo to stream. The text around it threw an exception. This might be caused by the space the framework is setting up for the image. " + expr.getClass() + " " + expr.getMessage());
            }
    }

    /**
     * Writes and then closes the document, so it cannot be used afterwards; a failure is only
     * logged. closePdf must already have closed the page streams.
     */
    public final void save(OutputStream outputStream) {
        try {
            this.document.save(outputStream);
            this.document.close();
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.save: Error while saving pdf File to a output stream: "), " ", "Speedy");
        }
    }

    /**
     * Saves the document to the file at path and closes it, like save(OutputStream). A failure is
     * only logged.
     */
    public final void save(String path) {
        try {
            this.document.save(path);
            this.document.close();
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.save: Error while saving pdf File: "), " ", "Speedy");
        }
    }

    /**
     * Saves the document as fileName directly in the cache directory, where ShareFileProvider
     * serves shared files from, and returns that file.
     */
    public final File saveInCache(String fileName) {
        File file = new File(this.cacheDir, fileName);
        save(file.getPath());
        return file;
    }

    /**
     * Skips the close when writePdf has not yet created a document.
     */
    public final void close() {
        PDDocument document = this.document;
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                AppLogger.wtfTagged("Speedy", "PdfFileHelper.close: Error while closing PDF document: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    public final void close2() {
        close();
    }

    /**
     * Fills both placeholders and shows the footer at x = margin, 35.433 pt above the bottom, in
     * regular 10 pt, inside its own BT/ET block. Example: "Page $CurrPageNumber$ of
     * $TotalPageNumber$" for page 2 of 3 gives "Page 2 of 3". A null footerText makes the matcher
     * throw, which is only logged.
     */
    public final void drawPageNumber(PDPageContentStream contentStream, int pageNumber, int totalPages) {
        try {
            Matcher pageMatcher = PAGE_NUMBER_PATTERN.matcher(this.footerText);
            String replacement = Matcher.quoteReplacement(Integer.toString(pageNumber));
            String footerText = pageMatcher.replaceAll(replacement);
            Matcher totalMatcher = TOTAL_PAGE_PATTERN.matcher(footerText);
            replacement = Matcher.quoteReplacement(Integer.toString(totalPages));
            footerText = totalMatcher.replaceAll(replacement);
            beginText(contentStream);
            contentStream.newLineAtOffset(this.margin, 35.433F);
            contentStream.setFont(this.regularFont, 10.0F);
            contentStream.showText(footerText);
            endText(contentStream);
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.drawPageNumber: Error while writing page numbers: "), " ", "Speedy");
        }
    }

    /**
     * Flushes the last line as linebreak does, ends text mode and archives the final stream. It
     * then removes the last page if it stayed empty, writes "i of n" footers on every remaining
     * page and closes each stream. Example: 3 archived pages with an empty last page end as "1 of
     * 2" and "2 of 2".
     */
    public static void closePdf(PdfFileHelper helper) {
        Stack fontSizes = helper.fontSizes;
        ArrayList pendingTexts = helper.pendingTexts;
        ArrayList closedStreams = helper.closedStreams;
        ArrayList closedYPositions = helper.closedYPositions;

        try {
            helper.yPosition = helper.yPosition - computeLineHeight(pendingTexts, fontSizes);
            if (helper.yPosition <= 67.6928F) {
                endText(helper.contentStream);
                helper.contentStream = helper.setupNewPage(helper.document);
                helper.yPosition = 841.8895F - 56.692802F;
                helper.hasContent = false;
                AppLogger.warnTagged("Speedy", "addded extra page to document");
            }

            helper.contentStream.newLineAtOffset(0.0F, computeLineHeight(pendingTexts, fontSizes) * -1.0F);
            drawTextForms(helper.contentStream, pendingTexts, helper.lineStartX);
            pendingTexts.clear();
            helper.lineWidth = 0.0F;
            endText(helper.contentStream);
            closedStreams.add(helper.contentStream);
            closedYPositions.add(Float.valueOf(helper.yPosition));
            // The last page is dropped when nothing was drawn on it
            if (!helper.hasContent) {
                // Pages and archived streams are added one-to-one in order, so the last stream
                // index is also the last page index.
                int lastIndex = closedStreams.size() - 1;
                helper.document.removePage(lastIndex);
                PDPageContentStream streamToClose = (PDPageContentStream) closedStreams.remove(lastIndex);

                    streamToClose.close();
                closedYPositions.remove(lastIndex);
            }

            for (int i = 0; i < closedStreams.size(); ++i) {
                helper.drawPageNumber((PDPageContentStream) closedStreams.get(i), i + 1, closedStreams.size());

                    ((PDPageContentStream) closedStreams.get(i)).close();
            }
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.closePdf: error while closing the pdf stream. This includes the writing of all data from the stacks to the stream."), " ", "Speedy");
        }
    }

    /**
     * Measures the run as one "x" at the current font and size, then queues a raw Tj operator
     * instead of text, bypassing the font's encoding. The glyph shown depends on how the current
     * font maps the byte. text stays null because drawTextForms uses rawBytes when present.
     */
    public static void addSpecialChar(PdfFileHelper helper) {
        Stack fontSizes = helper.fontSizes;
        Stack fonts = helper.fonts;

        try {
            helper.lineWidth = helper.lineWidth + ((PDFont) fonts.peek()).getStringWidth("x") / 1000.0F * ((Float) fontSizes.peek()).floatValue();

            helper.lineStartX = helper.computeAlignedX((Alignment) helper.alignments.peek(), helper.lineWidth);

            ArrayList pendingTexts = helper.pendingTexts;
            float lineSpacing = ((Float) helper.lineSpacings.peek()).floatValue();
            float fontSize = ((Float) fontSizes.peek()).floatValue();
            PDFont font = (PDFont) fonts.peek();
            StyledText styledText = new StyledText();
            styledText.text = null;
            styledText.rawBytes = null;
            styledText.lineHeight = lineSpacing;
            styledText.fontSize = fontSize;
            styledText.font = font;

                // The placeholder "x" is replaced by the raw byte 0x80 of the font encoding
                (styledText.rawBytes = "(x) Tj ".getBytes())[1] = -128;
            pendingTexts.add(styledText);

            helper.hasContent = true;
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.setUnsupportedSign: Error while adding a characters by its bytecode to the textForm (might check encoding. "), " ", "Speedy");
        }
    }

    /**
     * Leading follows the size at 1.1 times, so pushing 20 also pushes 22. Popping past beginPdf's
     * base entries leaves the stacks empty, and later peeks throw.
     */
    public static void pushFontSize(PdfFileHelper helper, float fontSize) {
        helper.fontSizes.push(fontSize);
        helper.lineSpacings.push(fontSize * 1.1F);
    }

    public static void popFontSize(PdfFileHelper helper) {
        helper.fontSizes.pop();
        helper.lineSpacings.pop();
    }

    /**
     * Hard-wraps by character count, with a smaller limit for large fonts: at 30 pt or more, 80
     * becomes ceil(26.67) = 27; at 20 pt or more, it becomes 40. Example with limit 40 and 95
     * chars: 0-40 and 40-80 are drawn each with a linebreak, and the tail from 80 is queued
     * without one. A length that is an exact multiple queues a final empty run. A line within the
     * limit is only queued; the caller breaks the line.
     */
    public static void setText(PdfFileHelper helper, String line) {
        Stack fontSizes = helper.fontSizes;

        try {
            int maxCharsPerLine = helper.maxCharsPerLine;
            if ((Float) fontSizes.peek() >= 30.0F) {
                maxCharsPerLine = (int) Math.ceil((double) maxCharsPerLine * 0.333333);
            } else if ((Float) fontSizes.peek() >= 20.0F) {
                maxCharsPerLine = (int) Math.ceil((double) maxCharsPerLine * 0.5);
            }

            if (line.length() > maxCharsPerLine) {
                for (int i = 0; i <= line.length() / maxCharsPerLine; ++i) {
                    if ((i + 1) * maxCharsPerLine <= line.length()) {
                        helper.drawTextLine(line.substring(i * maxCharsPerLine, (i + 1) * maxCharsPerLine));
                        helper.linebreak();
                    } else {
                        helper.drawTextLine(line.substring(i * maxCharsPerLine));
                    }
                }
            } else {
                helper.drawTextLine(line);
            }
        } catch (Exception e) {
            a_2.u(e, new StringBuilder("PdfFileHelper.setText: Error spliting the text line. "), " ", "Speedy");
        }
    }
}
