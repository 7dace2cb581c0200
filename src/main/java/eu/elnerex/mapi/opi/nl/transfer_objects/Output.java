/*
 * Describes one output to a device such as a printer or display. Target, copy count, ticket type
 * and result are kept as raw attribute strings, while text lines, main and sub text, e-receipt,
 * logo, bitmaps and barcode are optional child elements. OutputBuilder converts typed arguments
 * into the stored strings, and the getters convert them back, so an Output built from typed values
 * round-trips through the same enums. The public twelve-argument constructor takes the raw strings
 * directly, for callers that already hold wire values.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.DisplayText;
import eu.elnerex.mapi.opi.core.MainText;
import eu.elnerex.mapi.opi.core.util.UsefulMethods;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

public class Output
{

   public static class OutputBuilder
   {

      public OutputBuilder barCode(BarCode barCode)
      {
         this.barCode = barCode;
         return this;
      }

      public OutputBuilder barcodeBitmap(BarcodeBitmap barcodeBitmap)
      {
         this.barcodeBitmap = barcodeBitmap;
         return this;
      }

      public Output build()
      {
         // Passes the fields by position into the public constructor. Fields left unset stay null,
         // and their optional elements and attributes are not written.
         return new Output(outDeviceTarget,
                           receiptCopies,
                           ticketType,
                           outResult,
                           textLines,
                           mainText,
                           subText,
                           eReceipt,
                           logo,
                           logoBitmap,
                           barcodeBitmap,
                           barCode);
      }

      public OutputBuilder eReceipt(EReceipt eReceipt)
      {
         this.eReceipt = eReceipt;
         return this;
      }

      public OutputBuilder logo(String logo)
      {
         this.logo = logo;
         return this;
      }

      public OutputBuilder logoBitmap(LogoBitmap logoBitmap)
      {
         this.logoBitmap = logoBitmap;
         return this;
      }

      public OutputBuilder mainText(MainText mainText)
      {
         this.mainText = mainText;
         return this;
      }

      @Override
      public String toString()
      {
         return "Output.OutputBuilder(outDeviceTarget=" + this.outDeviceTarget + ", receiptCopies=" + this.receiptCopies + ", ticketType=" + this.ticketType + ", outResult=" + this.outResult + ", textLines=" + this.textLines + ", mainText=" + this.mainText + ", subText=" + this.subText + ", eReceipt=" + this.eReceipt + ", logo=" + this.logo + ", logoBitmap=" + this.logoBitmap + ", barcodeBitmap=" + this.barcodeBitmap + ", barCode=" + this.barCode + ")";
      }

      public OutputBuilder outDeviceTarget(OutDeviceTargetType outDeviceTarget)
      {
         // Stores the enum's wire string; for example, OutDeviceTargetType.E_JOURNAL becomes
         // "E-Journal". A null argument throws NullPointerException at value().
         this.outDeviceTarget = outDeviceTarget.value();
         return this;
      }

      public OutputBuilder outResult(OutResultType outResult)
      {
         this.outResult = outResult.value();
         return this;
      }

      public OutputBuilder receiptCopies(int receiptCopies)
      {
         // The count is kept as text so that the attribute can be absent. receiptCopies(2) stores
         // "2", which receiptCopies() later parses back to 2.
         this.receiptCopies = String.valueOf(receiptCopies);
         return this;
      }

      public OutputBuilder subText(DisplayText subText)
      {
         this.subText = subText;
         return this;
      }

      public OutputBuilder textLines(String[] textLines)
      {
         // Each call replaces any earlier list, wrapping every string in its own TextLine in array
         // order. An empty array gives an empty list, and a null array throws NullPointerException
         // in the loop.
         this.textLines = new ArrayList<>();
         for (String textLine : textLines)
            this.textLines.add(new TextLine(textLine));
         return this;
      }

      public OutputBuilder ticketType(TicketType ticketType)
      {
         // CUSTOMER_RECEIPT leaves the field null, so no TicketType attribute is written, and
         // ticketType() maps that absence back to CUSTOMER_RECEIPT through orElse. Any other type
         // stores its wire string, and a null argument throws NullPointerException at value().
         if (ticketType != TicketType.CUSTOMER_RECEIPT)
            this.ticketType = ticketType.value();
         return this;
      }

      private String outDeviceTarget;
      private String receiptCopies;
      private String ticketType;
      private String outResult;
      private List<TextLine> textLines;
      private MainText mainText;
      private DisplayText subText;
      private EReceipt eReceipt;
      private String logo;
      private LogoBitmap logoBitmap;
      private BarcodeBitmap barcodeBitmap;
      private BarCode barCode;

   }

   @Attribute(name = "OutDeviceTarget", required = false)
   private String outDeviceTarget;

   public int receiptCopies()
   {
      // Any text the helper accepts goes to Integer.parseInt. A non-numeric ReceiptCopies
      // attribute read from XML therefore throws NumberFormatException here, not at read time.
      if (UsefulMethods.notAnEmptyString(receiptCopies))
         return Integer.parseInt(receiptCopies);
      else
         return -1; // -1 when no value is set
   }

   @Attribute(name = "ReceiptCopies", required = false)
   private String receiptCopies;

   public TicketType ticketType()
   {
      // This is the only getter here with a fallback; outDeviceTarget() and outResult() below
      // unwrap with get() instead.
      return TicketType.findByValue(ticketType).orElse(TicketType.CUSTOMER_RECEIPT);
   }

   @Attribute(name = "TicketType", required = false)
   private String ticketType;

   @Attribute(name = "OutResult", required = false)
   private String outResult;

   public OutDeviceTargetType outDeviceTarget()
   {
      // findByValue returns empty for null or unknown text. If OutDeviceTarget was never set or
      // holds an unlisted string, get() throws NoSuchElementException.
      return OutDeviceTargetType.findByValue(outDeviceTarget).get();
   }

   public OutResultType outResult()
   {
      // The same rule holds for OutResult: an output built without outResult(...) makes this
      // getter throw NoSuchElementException.
      return OutResultType.findByValue(outResult).get();
   }

   @ElementList(entry = "TextLine", inline = true, required = false)
   private List<TextLine> textLines;

   public List<TextLine> textLines()
   {
      // Hands back the list through UsefulMethods.unmodifiableList rather than returning the field
      // itself.
      return UsefulMethods.unmodifiableList(textLines);
   }

   public MainText mainText()
   {
      return mainText;
   }

   @Element(name = "MainText", required = false)
   private MainText mainText;

   public DisplayText subText()
   {
      return subText;
   }

   @Element(name = "SubText", required = false)
   private DisplayText subText;

   public EReceipt eReceipt()
   {
      return eReceipt;
   }

   /**
    * The e-receipt is mapped to an element named E-ReceiptUrl, not EReceipt, so XML that uses a
    * differently named element leaves this null.
    */
   @Element(name = "E-ReceiptUrl", required = false)
   private EReceipt eReceipt;

   @Element(name = "Logo", required = false)
   private String logo;

   public LogoBitmap logoBitmap()
   {
      return logoBitmap;
   }

   @Element(name = "LogoBitmap", required = false)
   private LogoBitmap logoBitmap;

   public BarcodeBitmap barcodeBitmap()
   {
      return barcodeBitmap;
   }

   @Element(name = "BarcodeBitmap", required = false)
   private BarcodeBitmap barcodeBitmap;

   public BarCode barCode()
   {
      return barCode;
   }

   @Element(name = "BarCode", required = false)
   private BarCode barCode;

   public static OutputBuilder builder()
   {
      return new OutputBuilder();
   }

   @SuppressWarnings("unused")
   private Output()
   {
   }

   public Output(String outDeviceTarget,
                 String receiptCopies,
                 String ticketType,
                 String outResult,
                 List<TextLine> textLines,
                 MainText mainText,
                 DisplayText subText,
                 EReceipt eReceipt,
                 String logo,
                 LogoBitmap logoBitmap,
                 BarcodeBitmap barcodeBitmap,
                 BarCode barCode)
   {
      this.outDeviceTarget = outDeviceTarget;
      this.receiptCopies = receiptCopies;
      this.ticketType = ticketType;
      this.outResult = outResult;
      this.textLines = textLines;
      this.mainText = mainText;
      this.subText = subText;
      this.eReceipt = eReceipt;
      this.logo = logo;
      this.logoBitmap = logoBitmap;
      this.barcodeBitmap = barcodeBitmap;
      this.barCode = barCode;
   }

   /**
    * Fills only the first eight fields, leaving logo, logoBitmap, barcodeBitmap and barCode null.
    */
   private Output(String outDeviceTarget,
                  String receiptCopies,
                  String ticketType,
                  String outResult,
                  List<TextLine> textLines,
                  MainText mainText,
                  DisplayText subText,
                  EReceipt eReceipt)
   {
      this.outDeviceTarget = outDeviceTarget;
      this.receiptCopies = receiptCopies;
      this.ticketType = ticketType;
      this.outResult = outResult;
      this.textLines = textLines;
      this.mainText = mainText;
      this.subText = subText;
      this.eReceipt = eReceipt;
   }

}
