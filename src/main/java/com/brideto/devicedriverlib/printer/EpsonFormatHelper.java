package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pepperm.cashbox.demo.R;

import com.google.zxing.BarcodeFormat;
import enums.BarcodeTypes;
import app.cashbox.data.Printer2;
import app.files2.ImageHelper;
import app.files2.Utility;
import format.ColumnFormatter;
import app.log.AppContextHolder;
import app.log.AppLogger;
import aavax.xml.stream.a_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class EpsonFormatHelper extends FormatHelper
  {
    // EPSON tag constants
    public static final byte[] NEWLINE = new byte[]{0x0D, 0x0A};
    public static final byte[] EMPTY_BYTES = new byte[]{};
    public static final Pattern C39_PATTERN = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    public static final Pattern C128_PATTERN = Pattern.compile("<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
    public static final Pattern EAN13_PATTERN = Pattern.compile("<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
    public static final Pattern QRCODE_PATTERN = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);
    public static final Pattern IMAGEPATH_PATTERN = Pattern.compile("<imagepath>(.*?)</imagepath>");
    public static final Pattern IMAGEDATA_PATTERN = Pattern.compile("<imagedata-jpg>(.*?)</imagedata-jpg>");
    public static final Pattern COMMAND_PATTERN = Pattern.compile("<command>(.*?)</command>");

    // singleton
    public static EpsonFormatHelper instance = null;

    public EpsonFormatHelper()
      {
        // no prefix bytes
        prefixBytes = EMPTY_BYTES;

        tagCodes.put("<br>", NEWLINE);

        // Commands
        tagCodes.put("<cut>", new byte[]{});
        tagCodes.put("<beep>", new byte[]{});
        tagCodes.put("<kickdrawer>", new byte[]{});

        // Alignment
        tagCodes.put("<left>", new byte[]{});
        tagCodes.put("</left>", new byte[]{});
        tagCodes.put("<center>", new byte[]{});
        tagCodes.put("</center>", new byte[]{});

        // Font styles
        tagCodes.put("<bold>", new byte[]{});
        tagCodes.put("</bold>", new byte[]{});
        tagCodes.put("<size11>", new byte[]{});
        tagCodes.put("</size11>", new byte[]{});
        tagCodes.put("<size12>", new byte[]{});
        tagCodes.put("</size12>", new byte[]{});
        tagCodes.put("<size13>", new byte[]{});
        tagCodes.put("</size13>", new byte[]{});
        tagCodes.put("<size21>", new byte[]{});
        tagCodes.put("</size21>", new byte[]{});
        tagCodes.put("<size22>", new byte[]{});
        tagCodes.put("</size22>", new byte[]{});
        tagCodes.put("<size23>", new byte[]{});
        tagCodes.put("</size23>", new byte[]{});
        tagCodes.put("<size31>", new byte[]{});
        tagCodes.put("</size31>", new byte[]{});
        tagCodes.put("<size32>", new byte[]{});
        tagCodes.put("</size32>", new byte[]{});
        tagCodes.put("<size33>", new byte[]{});
        tagCodes.put("</size33>", new byte[]{});


        // other tags
        tagCodes.put("<biglinesp>", new byte[]{});
        tagCodes.put("</biglinesp>", new byte[]{});
        tagCodes.put("<dbcs>", new byte[]{});
        tagCodes.put("</dbcs>", new byte[]{});

        // Character code mapping
        charCodes.put('€', new byte[]{});
        charCodes.put('ø', new byte[]{});
        charCodes.put('à', new byte[]{});
        charCodes.put('á', new byte[]{});
        charCodes.put('â', new byte[]{});
        charCodes.put('è', new byte[]{});
        charCodes.put('é', new byte[]{});
        charCodes.put('ë', new byte[]{});
        charCodes.put('ê', new byte[]{});
        charCodes.put('ì', new byte[]{});
        charCodes.put('í', new byte[]{});
        charCodes.put('ò', new byte[]{});
        charCodes.put('ó', new byte[]{});
        charCodes.put('ô', new byte[]{});
        charCodes.put('ù', new byte[]{});
        charCodes.put('ú', new byte[]{});
        charCodes.put('û', new byte[]{});
        charCodes.put('§', new byte[]{});
        charCodes.put('Ä', new byte[]{});
        charCodes.put('Ö', new byte[]{});
        charCodes.put('Ü', new byte[]{});
        charCodes.put('ä', new byte[]{});
        charCodes.put('ö', new byte[]{});
        charCodes.put('ü', new byte[]{});
        charCodes.put('ß', new byte[]{});
        charCodes.put('°', new byte[]{});
        charCodes.put('ñ', new byte[]{});
        charCodes.put('Ñ', new byte[]{});
        charCodes.put('¿', new byte[]{});
        charCodes.put('¡', new byte[]{});
        charCodes.put('Á', new byte[]{});
        charCodes.put('É', new byte[]{});
        charCodes.put('Í', new byte[]{});
        charCodes.put('Ó', new byte[]{});
        charCodes.put('Ú', new byte[]{});
      }

    public static BitSet toMonochromeBits(Bitmap image)
      {
        int width = image.getWidth();
        int height = image.getHeight();

        // create a monochrome BitSet image for faster data access
        BitSet bitSet = new BitSet();
        int bitIndex = 0;
        try
          {
            // scan the image line by line and add pixels to BitSet
            for(int y = 0; y < height; y++)
              {
                for(int x = 0; x < width; x++)
                  {
                    int pixel = image.getPixel(x, y);
                    double lumR = 0.299 * Color.red(pixel);
                    double lumG = 0.587 * Color.green(pixel);
                    double lumB = 0.114 * Color.blue(pixel);
                    double dargest = lumR + lumG + lumB;// luminance of the pixel
                    if(dargest < 55) // dark pixels are printed
                      {
                        bitSet.set(bitIndex, true);
                      }
                    bitIndex++;
                  }
              }
          }
        catch(Exception e)
          {
            AppLogger.wtfTagged("Speedy", e.toString());
            return bitSet;
          }

        return bitSet;
      }

    @SuppressWarnings("WeakerAccess")
    public static EpsonFormatHelper getInstance()
      {
        if(instance == null)
          {
            instance = new EpsonFormatHelper();
          }
        return instance;
      }


    @Override
    public final ByteArrayOutputStream format(PrinterConnection printerConnection, String textToBePrinted)
      {
        Printer2 printerInfo = (Printer2) printerConnection;

        // Initialize output stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Special cases: <right></right>
        textToBePrinted = textToBePrinted.replace("<right>", "<justify><|>");
        textToBePrinted = textToBePrinted.replace("</right>", "</justify>");


        // 1st part: building up the tag dictionary
        // ****************************************
        // Process in-text tags and add them to dictionary
        ArrayList<String> tagsToRemoveAfter = new ArrayList<>();

        // Process line-formatting commands
        textToBePrinted = ColumnFormatter.format(printerInfo.paperWidth, textToBePrinted);

        // CODE39 barcodes
        Matcher m = C39_PATTERN.matcher(textToBePrinted);
        StringBuffer sb = new StringBuffer(textToBePrinted.length());
        int i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // Store barcode data to dictionary, use index in tag
                i++;
                String substituteTag = a_2.f(i, "<barcode-c39#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                if(printerInfo.barcodePrintMode == 1)
                  {
                    tagCodes.put(substituteTag, barcodeNative(1, m.group(1)));
                  }
                else
                  {
                    tagCodes.put(substituteTag, barcodeAsImage(1, m.group(1)));
                  }

                // Add tagcode to list of tags to be deleted after the command has been prepared
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // CODE128 barcodes
        m = C128_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {

                // Store barcode data to dictionary, use index in tag
                i++;
                String substituteTag = a_2.f(i, "<barcode-c128#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                if(printerInfo.barcodePrintMode == 1)
                  {
                    tagCodes.put(substituteTag, barcodeNative(3, m.group(1)));
                  }
                else
                  {
                    tagCodes.put(substituteTag, barcodeAsImage(3, m.group(1)));
                  }

                // Add tagcode to list of tags to be deleted after the command has been prepared
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // EAN13 barcodes
        m = EAN13_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // Store barcode data to dictionary, use index in tag
                i++;
                String substituteTag = a_2.f(i, "<barcode-ean13#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                if(printerInfo.barcodePrintMode == 1)
                  {
                    tagCodes.put(substituteTag, barcodeNative(2, m.group(1)));
                  }
                else
                  {
                    tagCodes.put(substituteTag, barcodeAsImage(2, m.group(1)));
                  }

                // Add tagcode to list of tags to be deleted after the command has been prepared
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // QR codes
        m = QRCODE_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // Store QRcode data to dictionary, use index in tag
                i++;
                String substituteTag = a_2.f(i, "<qrcode#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                if(printerInfo.barcodePrintMode == 1)
                  {
                    // native QR code: GS ( k store command followed by the data
                    String qrData = m.group(1);
                    ByteArrayOutputStream qrOutputStream = new ByteArrayOutputStream();
                    int storeLength = qrData.length() + 3;
                    byte[] storeCommand = new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLength % 256), (byte) (storeLength / 256), 0x31, 0x50, 0x30};
                    try
                      {
                        qrOutputStream.write(new byte[]{});
                        qrOutputStream.write(new byte[]{});
                        qrOutputStream.write(new byte[]{});
                        qrOutputStream.write(storeCommand);
                        qrOutputStream.write(qrData.getBytes());
                        qrOutputStream.write(new byte[]{});
                      }
                    catch(IOException e)
                      {
                        AppLogger.wtfTagged("Speedy", "IOException when printing QR code");
                      }
                    tagCodes.put(substituteTag, qrOutputStream.toByteArray());
                  }
                else // barcode mode: image
                  {
                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                    try
                      {
                        Bitmap bitmap = ImageHelper.createQrcodeBitmap(280, m.group(1));

                        if(lineBuffer.contains(PrinterImageMode.IMAGE_PRINTING_VIA_GSV0))
                          imageOutputStream = writeImageGsV0(bitmap, imageOutputStream);
                        else
                          imageOutputStream = writeImageEscStar(bitmap, imageOutputStream);

                        tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                      }
                    catch(Exception e)
                      {
                        e.printStackTrace();
                        AppLogger.wtfTagged("Speedy", "Error when creating QR code image. " + e.getClass().toString());
                        tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                      }

                  }
                // Add tag item to list of tags to be removed after command has been prepared
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // Images (from path)
        m = IMAGEPATH_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // add image data to dictionary
                i++;
                String substituteTag = a_2.f(i, "<image#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));

                String imagePath = m.group(1);
                if(imagePath != null && !imagePath.isEmpty())
                  {
                    Bitmap monochromeImage = ImageHelper.loadImage(AppContextHolder.INSTANCE.getContext(),
                        imagePath, -1, -1, true);

                    if(monochromeImage == null)
                      {
                        tagCodes.put(substituteTag,
                            AppContextHolder.INSTANCE.getContext().getString(R.string.txt_imageNotReadable).getBytes(StandardCharsets.US_ASCII));

                      }
                    else
                      {
                        ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                        if(lineBuffer.contains(PrinterImageMode.IMAGE_PRINTING_VIA_GSV0))
                          {
                            imageOutputStream = writeImageGsV0(monochromeImage, imageOutputStream);
                            tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                          }
                        else
                          {
                            imageOutputStream = writeImageEscStar(monochromeImage, imageOutputStream);
                            tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                          }
                      }

                    // Add tagcode to list of tags to be deleted after the command has been prepared
                    tagsToRemoveAfter.add(substituteTag);
                  }
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // Images (from data), numbering continues after the images from path
        m = IMAGEDATA_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // decode image data
                i++;
                String substituteTag = a_2.f(i, "<image#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                byte[] data = Utility.compressString(m.group(1), false);

                // Decode bitmap
                Bitmap monochromeImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                if(monochromeImage == null)
                  {
                    tagCodes.put(substituteTag,
                        AppContextHolder.INSTANCE.getContext().getString(R.string.txt_imageNotReadable).getBytes(StandardCharsets.US_ASCII));

                  }
                else
                  {
                    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                    if(lineBuffer.contains(PrinterImageMode.IMAGE_PRINTING_VIA_GSV0))
                      {
                        imageOutputStream = writeImageGsV0(monochromeImage, imageOutputStream);
                        tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                      }
                    else
                      {
                        imageOutputStream = writeImageEscStar(monochromeImage, imageOutputStream);
                        tagCodes.put(substituteTag, imageOutputStream.toByteArray());
                      }
                  }

                // Add tag to "to be removed list"
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();

        // Process commands (hex strings)
        m = COMMAND_PATTERN.matcher(textToBePrinted);
        sb = new StringBuffer(textToBePrinted.length());
        i = 0;
        while(m.find())
          {
            if(m.group(1) != null)
              {
                // Add hex string to tag dictionary
                i++;
                String substituteTag = a_2.f(i, "<command#", "/>");
                m.appendReplacement(sb, Matcher.quoteReplacement(substituteTag));
                tagCodes.put(substituteTag, Utility.hexStringToBytes(m.group(1)));

                // Add tagcode to list of tags to be deleted after the command has been prepared
                tagsToRemoveAfter.add(substituteTag);
              }
          }
        m.appendTail(sb);
        textToBePrinted = sb.toString();


        // 2nd part: writing encoded string to ByteArrayOutputStream
        // **********************************************************
        try
          {
            out.write(prefixBytes);
            out.write(super.format(printerConnection, textToBePrinted).toByteArray());
          }
        catch(IOException e)
          {
            AppLogger.wtfTagged("Speedy", "Error when writing to ByteArrayOutputStream. " + e.getMessage());
          }

        // 3rd part: cleanup of dictionary
        // ****************************************
        // Delete from tag dictionary what is no longer needed
        for(String s : tagsToRemoveAfter)
            tagCodes.remove(s);

        return out;
      }


    /**
     * Returns barcode as bytes as image only, or null for an empty barcode.
     */
    public final byte[] barcodeAsImage(int barcodeType, String barcode)
      {
        if(barcode == null || barcode.length() == 0)
          {
            return null;
          }

        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_39;
        int barcodeHeight = -1;

        switch(BarcodeTypes.ofCode(barcodeType))
          {
            case 1:
              barcodeFormat = BarcodeFormat.EAN_13;

              // Only numbers
              barcode = barcode.replaceAll("[^0-9]", "");

              // zero extend to 12 digits
              barcode = Utility.padString(
                  (barcode.contains("\n") ? barcode.split("\n", 2)[0] : barcode), '0', 12, true, false);
              break;

            case 2:
              barcodeFormat = BarcodeFormat.CODE_128;
              barcodeHeight = 60;
              if(barcode.contains("\n"))
                {
                  // Limit to one line only
                  barcode = barcode.split("\n", 2)[0];
                }
              break;

            case 0:
              barcodeFormat = BarcodeFormat.CODE_39;
              barcode = barcode.toUpperCase();
              if(barcode.contains("\n"))
                {
                  // Limit to one line only
                  barcode = barcode.split("\n", 2)[0];
                }
              break;
          }

        ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
        try
          {
            Bitmap barcodeBitmap = ImageHelper.createBarcodeBitmap(barcode, barcodeFormat, 400, barcodeHeight);
            // Print image (barcode as bitmap)
            if(lineBuffer.contains(PrinterImageMode.IMAGE_PRINTING_VIA_GSV0))
              {
                // Use newer ESC/POS command
                imageOutputStream = writeImageGsV0(barcodeBitmap, imageOutputStream);
              }
            else
              {
                // Use older ESC/POS command
                imageOutputStream = writeImageEscStar(barcodeBitmap, imageOutputStream);
              }

          }
        catch(Exception e)
          {
            e.printStackTrace();
            AppLogger.wtfTagged("Speedy",
                "FormatHelperEpson.printBarcodeAsImage: error when creating barcode image. " + e.getClass().toString());
          }
        return imageOutputStream.toByteArray();
      }

    /**
     * Returns barcode as bytes as native barcode, or null for an empty barcode.
     */
    public final byte[] barcodeNative(int barcodeType, String barcode)
      {
        int barcodeCode = 0x00;
        int barcodeLength = 0x00;
        if(barcode == null || barcode.length() == 0)
          {
            return null;
          }
        switch(BarcodeTypes.ofCode(barcodeType))
          {
            case 1:
              barcodeCode = 0x43; //67

              // Only numbers
              barcode = barcode.replaceAll("[^0-9]", "");

              // zero extend to 12 digits
              barcode = Utility.padString(
                  (barcode.contains("\n") ? barcode.split("\n", 2)[0] : barcode), '0', 12, true, false);
              break;

            case 2:
              barcodeCode = 0x49; //73

              if(barcode.contains("\n"))
                {
                  // Limit to one line only
                  barcode = barcode.split("\n", 2)[0];
                }
              break;

            case 0:
              barcodeCode = 0x45; //69
              barcode = barcode.toUpperCase();
              if(barcode.contains("\n"))
                {
                  // Limit to one line only
                  barcode = barcode.split("\n", 2)[0];
                }
              break;
          }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
          {
            // Print barcode, native of printer
            out.write(0x1D);
            out.write(0x6B);
            out.write(barcodeCode);
            barcodeLength = barcode.length();
            out.write(barcodeLength);
            out.write(barcode.getBytes());
          }
        catch(IOException e)
          {
            AppLogger.wtfTagged("Speedy",
                "printBarcodeNative: IOException when printing barcode " + e.getClass().toString() + " " + e.getMessage());
          }
        return out.toByteArray();
      }

    public static ByteArrayOutputStream writeImageGsV0(Bitmap image, ByteArrayOutputStream out)
      {
        if(image == null)
          {
            return out;
          }

        //|  0 1  2  3  4  5  6  7 | 8  9 10 11 12 13 14 15 |
        //+------------------------+------------------------+
        //| 29 118 48  m  xL xH yL yH  d1 ....    dk      |
        //+------------------------+------------------------+
        // xL + xH * 256 = (image width in bits / 8) ceil, to be byte aligned (x8)
        int imageWidthInBits = image.getWidth();
        byte imageWidthInBytes = (byte) Math.ceil((imageWidthInBits % 2048) / 8.0);
        byte imageWidthHigh = (byte) (imageWidthInBits / 2048);
        int imageHeight = image.getHeight();
        byte imageHeightLow = (byte) (imageHeight % 256);
        byte imageHeightHigh = (byte) (imageHeight / 256);

        AppLogger.warnTagged("Speedy",
            "FormatHelperEpson.printImageUsingGSv0: print image width " + imageWidthInBits + "" + imageWidthInBytes + "" + imageWidthHigh + "), height " + imageHeight + "" + imageHeightLow + "" + imageHeightHigh + ")");

        //  # GS v 0 — Defines and prints a raster bit image using the specified mode.
        byte[] eCmdInitializeA = new byte[]{0x1D, (byte) 0x76,
            0x30,                                                            // '0'
            0x00,                                                            // m - normal mode
            imageWidthInBytes,                                               // xL
            imageWidthHigh,                                                  // xH
            imageHeightLow,                                                  // yL
            imageHeightHigh                                                  // yH
        };
        try
          {
            // Write initialisation
            out.write(eCmdInitializeA);

            // Write image data
            BitSet pixels = toMonochromeBits(image);

            for(int yPixel = 0; yPixel < imageHeight; yPixel++)
              {
                for(int xPixel = 0; xPixel < imageWidthInBits; xPixel = xPixel + 8)
                  {
                    // create one byte: 8 pixels
                    byte dataByte = 0;
                    for(int bytePixel = 0; bytePixel < 8; bytePixel++)
                      {
                        if(xPixel + bytePixel < imageWidthInBits)
                          {
                            int pixelPos = (imageWidthInBits * yPixel) + xPixel + bytePixel;
                            dataByte = (byte) (dataByte | ((byte) ((pixels.get(pixelPos) ? 0x01 : 0x00) << (7 - bytePixel))));
                          }
                      }
                    out.write(dataByte);
                  }
              }
          }
        catch(IOException e)
          {
            AppLogger.wtfTagged("Speedy", "FormatHelperEpson.printImageUsingGSv0: " + e.getClass().toString() + " " + e.getMessage());
          }

        AppLogger.warnTagged("Speedy", "FormatHelperEpson.printImageUsingGSv0: returned  " + out.size() +  " bytes");
        return out;
      }


    /*
    Writes the bitmap as ESC * bit image, in bands of 24 dots height.
     */
    public final ByteArrayOutputStream writeImageEscStar(Bitmap image, ByteArrayOutputStream out)
      {
        if(image == null)
          {
            return out;
          }

        // Set line spacing to 24 dots to match the 24 vertical dots used per band
        out.write(0x1B);
        out.write(0x33);
        out.write(24);

        // The toMonochromeBits method fills a BitSet with dots to be printed depending on darkness.
        BitSet pixels = toMonochromeBits(image);

        // Each column is determined by an 8 bit value that tells the printer whether to turn on
        // (value = 1) or leave off (value = 0) the "pin" we're on. 24 pins for the whole column.
        // We fill the columnData value with these values progressively via or-masks.
        byte[] columnData = new byte[3];

        // ESC * 33 nL nH, written before each band
        byte[] widthCheck = new byte[]{
            0x1b, 0x2a, 0x21,  // 1b = esc, 2a = *, 21 = ! (ascii chars)
            (byte)image.getWidth(),
            (byte)(image.getWidth() / 256)
        };

        // For every 24 pixels of the image in the vertical direction:
        int ypixel = 0;
        while(ypixel < image.getHeight())
          {
            try
              {
                out.write(widthCheck);
              }
            catch(IOException ignored)
              {
              }
            // For every pixel of the image in the horizontal direction:
            for(int xpixel = 0; xpixel < image.getWidth(); xpixel++)
              {
                // For each printer "pin", fill in the 24 bit value for single column data
                for(int pin = 0; pin < 3; pin++)
                  {
                    // Start with a blank column for every pin. Bitwise ops happen later.
                    columnData[pin] = 0;
                    // 8 data points correspond to a byte in columnData. Iterate with those.
                    for(int pixel = 0; pixel < 8; pixel++)
                      {
                        int xy = ((ypixel / 8 + pin) * 8 + pixel) * image.getWidth() + xpixel;
                        // Make sure we are within the bounds of the image.
                        if(xy < pixels.length())
                          {
                            // Get the boolean value from the matrix and convert it to a 1 or 0.
                            int val = pixels.get(xy) ? 1 : 0;
                            // Or the value into the byte column at the desired position
                            columnData[pin] = (byte) (columnData[pin] | (val << (7 - pixel)));
                          }
                      }
                    // Write to the outputstream for every byte.
                    out.write(columnData[pin]);
                  }

              }

            // Write "print and feed line"
            ypixel += 24;
            if(!lineBuffer.contains(PrinterImageMode.NO_LINEFEED_AFTER_EACH_IMAGE_LINE))
              {
                try
                  {
                    out.write(NEWLINE);
                  }
                catch(IOException ignored)
                  {
                  }
              }
          }

        try
          {
            out.write(NEWLINE);
          }
        catch(IOException ignored)
          {
          }

        // Reset the line spacing to default
        out.write(0x1B);
        out.write(0x32);

        return out;
      }


  } // end of class EpsonFormatHelper
