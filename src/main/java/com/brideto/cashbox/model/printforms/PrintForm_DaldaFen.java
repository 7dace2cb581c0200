/*
 * Turns one closing-run object taken from a print job into receipt-printer markup, one line at a
 * time, and returns it after the inherited variable replacement. The header depends on the kind of
 * run: a numbered closing, a simulation for one user, a collection over several cashboxes, or a
 * simulation without a user. Which body blocks follow depends on the run's counts and amounts and
 * on the DALDAFEN_PRINTMODE setting. Label and value lines go through TextFormat.justify, and the
 * multi-column tables nest that call against two inner column edges derived from the paper width.
 * A run that reports itself as not consistent gets only the header and a warning.
 */
package com.brideto.cashbox.model.printforms;

import android.content.Context;

import com.brideto.devicedriverlib.printer.PrintJob;
import com.brideto.devicedriverlib.printform.TextFormat;
import com.pepperm.cashbox.demo.R;

import e4.ThreadUtils;

import app.settings3.SettingKey;
import g2.DaldaFen;
import g2.DaldaFen.CancelationTotal;
import g2.DaldaFen.CashboxEntry;
import g2.DaldaFen.CouponTotal;
import g2.DaldaFen.CustomerCreditTotal;
import g2.DaldaFen.CustomerGroupTotal;
import g2.DaldaFen.CustomerTotal;
import g2.DaldaFen.DiscountTotal;
import g2.DaldaFen.HourlyTotal;
import g2.DaldaFen.ManualPriceTotal;
import g2.DaldaFen.PaymentMethodTotal;
import g2.DaldaFen.PaymentTotal;
import g2.DaldaFen.PriceLevelTotal;
import g2.DaldaFen.ProductGroupTotal;
import g2.DaldaFen.ProductTotal;
import g2.DaldaFen.ReturnTotal;
import g2.DaldaFen.TaxTotal;
import g2.DaldaFen.TipTotal;
import g2.DaldaFen.TransitItemTotal;
import g2.DaldaFen.UserTotal;
import g2.DaldaFenSection;
import core.shared.cashbox.model.AppEnvironment;
import g2.PrintJobData;
import g2.Product;
import app.receipt.Receipt;
import app.group.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.DbUtility;
import app.async.ReceiptStatus;

import y5.CalendarDate;

/**
 * Builds the closing report as printer markup line by line. Which blocks appear depends on the
 * closing mode, on what the run contains and on the DALDAFEN_PRINTMODE setting.
 */
public class PrintForm_DaldaFen extends PrintForm {
    /**
     * Separator of 13 underscores placed in the value column above every subtotal, so it sits
     * under the amounts it closes off.
     */
    protected final static String SUM_LINE = "_____________";
    /**
     * Shown in place of a value when a receipt or closing reference is -1 and in place of a null
     * customer, customer group or user name.
     */
    protected final static String NO_DATA  = "---";
    
    /**
     * Obtained once, when the form object is built, through DbUtility.requireContext().
     */
    protected Context context = DbUtility.requireContext();

    /**
     * Kept here as well as passed to the superclass; print() compares it with CLOSING_RUN_SIM to
     * decide whether to count and warn about open receipts.
     */
    protected PrintFormType printFormType;
    
    /**
     * The same type value goes to the superclass constructor and into the local field, so both see
     * the same form type.
     */
    public PrintForm_DaldaFen(PrintFormType printFormType) {
        super(printFormType);
        this.printFormType = printFormType;
    }

    
    /**
     * Appends one block per cashbox entry to buf and returns the result; for a run that is not a
     * collection it returns buf unchanged, so the caller can always assign its result. Each block
     * holds the cashbox name and id, the range of closing numbers, and the first and last receipt
     * with number and date. closingRuns must not be empty, since both ends are read with get(0)
     * and get(size - 1), and an empty list throws IndexOutOfBoundsException.
     */
    private String getCollectionCashboxList(DaldaFen daldaFen, int width, String buf) {
        if(daldaFen.isCollection()) {
            for(CashboxEntry cashboxEntry : daldaFen.getCashboxEntries().values()) {
                // The cashbox id is appended after the name so two cashboxes with the same name
                // can still be told apart on paper.
                buf += cashboxEntry.cashboxName+" (" + DbUtility.getResourceString(R.string.lbl_id) + " " + cashboxEntry.cashboxId + ")<br>"; 
                // The "from" number is read from the last element of closingRuns and the "to"
                // number from the first, so a list [run 12, run 11, run 10] prints as from #10 to
                // #12.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closings),
                        DbUtility.getResourceString(R.string.lbl_dateFrom) + " #" + cashboxEntry.closingRuns.get(cashboxEntry.closingRuns.size() - 1).getNumber() + " "+DbUtility.getResourceString(R.string.lbl_dateTo)+" #" + cashboxEntry.closingRuns.get(0).getNumber(), width, true, false) + "<br>";
                // The first receipt comes from the run at the end of the list, the same run used
                // for the "from" number; Receipt.get is called twice, once for the number and once
                // for the date, and its result must not be null.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingFirstReceipt),
                        " #" + Receipt.get(cashboxEntry.closingRuns.get(cashboxEntry.closingRuns.size() - 1).getFirstReceiptId()).getNumber() + ", " + Receipt.get(cashboxEntry.closingRuns.get(cashboxEntry.closingRuns.size() - 1).getFirstReceiptId()).getDate().format(ThreadUtils.DATE_TIME_PATTERN), width, true, false) + "<br>";
                // The last receipt comes from the run at index 0, the same run used for the "to"
                // number, keeping the receipt range in step with the closing range above.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingLastReceipt),
                        " #" + Receipt.get(cashboxEntry.closingRuns.get(0).getLastReceiptId()).getNumber() + ", " + Receipt.get(cashboxEntry.closingRuns.get(0).getLastReceiptId()).getDate().format(ThreadUtils.DATE_TIME_PATTERN), width, true, false) + "<br>"; 
                
                // Blank line between cashbox blocks; the caller adds the horizontal rule after the
                // whole list.
                buf += "<br>"; 
            }
        }
        
        // Returning buf rather than mutating anything is required because Java strings are
        // immutable; the caller must store the return value.
        return buf;

    }
    
    
    
    
    
    
    /**
     * Builds the whole report in code and never reads the template argument. It returns an empty
     * string when the print job holds no closing-run object. Otherwise it appends, in order: logo
     * and header placeholders, a title block chosen by the kind of run, the consistency warning or
     * the full body, and then runs the inherited replaceVariablesInit and replaceVariables steps
     * on the result. When the run is not consistent, the body, the footer and the cut tag are all
     * skipped.
     */
    @Override
    public String print(PrintJobData printData, PrintJob printJob, String template) {
        // The closing run is looked up by object type in the print job; the cast assumes whatever
        // is stored under OBJECT_CLOSING_RUN is a DaldaFen.
        DaldaFen daldaFen = (DaldaFen)printJob.get(PrintJob.ObjectType.OBJECT_CLOSING_RUN);
        if(daldaFen == null) {
            // No markup at all is produced for an empty job, not even the header, so the variable
            // replacement step is also skipped.
            return "";
        }

        // Printable width in characters, used as the right edge of every justified line and as the
        // outermost column edge of the tables.
        int width = printData.getWidth(); 

        // right edge of the net column and of the tax column
        int netTotalWidth = width - 9; 
        // With a width of 42, the net column ends at 33 and the tax column at 24, so gross, net
        // and tax each get a 9-character slot counted from the right.
        int taxPercWidth = width - 18; 
        
        // A simulation user id other than -1 marks a per-user simulation; this flag hides the cash
        // balance block and the last-closing and receipt range lines, and it picks the second
        // header variant.
        boolean printSimUser = daldaFen.getSimUserId() != -1; 
        // Deposit blocks appear only when invoiced or returned deposit amounts are non-zero; a run
        // whose deposit counts are non-zero but whose amounts are both zero prints no deposit
        // section.
        boolean printDeposits = 
            ((daldaFen.getDepositInvoiced() != 0 || daldaFen.getDepositReturned() != 0));
        // Coupon bookings are gated on counts, not amounts, so a coupon booked with value zero
        // still produces the coupon block.
        boolean printCoupons = 
            ((daldaFen.getRedemptionCount() != 0 || daldaFen.getUpvalueCount() != 0)); 
        // Customer-credit bookings are likewise gated on counts of upvalues and redemptions.
        boolean printCredit = (daldaFen.getCreditRedemptionCount() != 0 || daldaFen.getCreditUpvalueCount() != 0);
        
        // The whole report is built by repeated string concatenation into this one local buffer.
        String buf = "";
        
        // The $Logo$ and $HeaderText$ placeholders sit inside opt tags and are passed unresolved
        // to the replaceVariables step at the end of the method.
        buf += "<center>";
        buf += "<opt>$Logo$<br></opt>"; 
        buf += "<opt>$HeaderText$<br></opt>";

        buf += "</center>";
        buf += "<br>";

        // Kopf: je nach Modus:
        // 1. Echter Tagesabschluss mit Nummer
        // 2. Simulation eines Abschlusses. Keine Nummer, nur Zeit und User
        // 3. Sammelabschluss, Keine Nummer, zusätzlich Auswahlintervall.
        // 4. Simulation eines Abschlusses ohne User
        if(daldaFen.getNumber().length() > 0) {
            // First header variant, taken whenever the number is non-empty, even if a simulation
            // user id is also set, because it is tested first; getNumber() must not return null or
            // length() throws.
            buf += "<bold><center><size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closing) + " " + daldaFen.getNumber() + "<br>";
            buf += "(" + DbUtility.getResourceString(R.string.lbl_closing3) + ")<br>";
            buf += "</size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingCreatedOn);
            buf += "<br>";
            // With a non-zero business-day shift, the date printed under the title is the business
            // day, shown with the date pattern only, and the exact creation time moves to a
            // separate line below.
            SettingKey appSetting = SettingKey.BUSINESS_DAY_SHIFT_HOURS;
            if(appSetting.getValue() != 0) {
                CalendarDate businessDay = daldaFen.getBusinessDay(); 
                // formatDate gives the leading text and then the day is formatted with
                // DATE_PATTERN, so no time of day appears here.
                buf += ThreadUtils.formatDate(businessDay) + " " + businessDay.format(ThreadUtils.DATE_PATTERN) + "<br>";
            } else {
                // Without a shift the creation timestamp is shown with DATE_TIME_PATTERN, so the
                // title block carries both date and time.
                buf += ThreadUtils.formatDate(daldaFen.getCreatedOn()) + " " + daldaFen.getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN) + "<br>";
            }
            buf += "</center></bold>";
            buf += "<br>";
            buf += "<br>";
            // The setting is read a second time here, after the centred block is closed, so the
            // creation time prints left-aligned and only when the business day replaced it above.
            if(appSetting.getValue() != 0) {
                // The "$1" placeholder in the resource string is replaced with the formatted
                // creation time.
                buf += DbUtility.getResourceString(R.string.lbl_createdOn).replace("$1", daldaFen.getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN)) + "<br>";
            }
        } else if(printSimUser){
            // Second header variant: a simulation for one user, reached only when the run has no
            // number.
            buf += "<bold><center><size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingSimUser) + "<br>";
            // The user is looked up by the simulation id; a missing user, or one whose id is -1,
            // prints the literal "?? User ??" line instead of a name.
            User user = User.findById(daldaFen.getSimUserId());
            if(user != null && user.getId() != -1) {
                buf += user.getName() + "<br>";
            } else {
                buf += "?? User ??<br>";
            }
            buf += "</size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingCreatedOn);
            buf += "<br>";
            buf += ThreadUtils.formatDate(daldaFen.getCreatedOn()) + " " + daldaFen.getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN) + "<br>";
            buf += "</center></bold>";
            buf += "<br>";
            buf += "<br>";

        } else if(daldaFen.isCollection()){
            // Third header variant: a collection over several cashboxes, which carries no number
            // but prints the selection interval under the creation time.
            buf += "<bold><center><size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingCollection) + "<br>";
            buf += "</size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingCreatedOn);
            buf += "<br>";
            buf += ThreadUtils.formatDate(daldaFen.getCreatedOn()) + " "+daldaFen.getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN) + "<br>";
            buf += DbUtility.getResourceString(R.string.lbl_closingSelectionInterval);
            buf += "<br>";
            // getSelectionInterval() is appended as it is returned, with no formatting applied
            // here.
            buf += daldaFen.getSelectionInterval() + "<br>";
            
            buf += "</center></bold>";
            buf += "<br>";
            buf += "<br>";            
        } else {
            // Fourth header variant: a simulation with neither a number nor a simulation user and
            // not a collection.
            buf += "<bold><center><size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingSim2) + "<br>";
            buf += "</size21>";
            buf += DbUtility.getResourceString(R.string.lbl_closingCreatedOn);
            buf += "<br>";
            buf += ThreadUtils.formatDate(daldaFen.getCreatedOn()) + " "+daldaFen.getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN) + "<br>";
            
            buf += "</center></bold>";
            buf += "<br>";
            buf += "<br>";
        }
        // gemeinsamer Teil für alle Drucke
        if(!daldaFen.isCollection()) {
            // A collection spans several cashboxes, so the single cashbox name is printed only for
            // runs that are not collections; collections list their cashboxes later.
            buf += DbUtility.getResourceString(R.string.lbl_cashbox) + "  " + daldaFen.getCashboxName() + "<br>";
        }
        
        // Warnungen
        if(!daldaFen.isConsistent()) {
            // An inconsistent run prints only this bold warning after the header; every later
            // section, including footer and cut, lives in the else branch and is skipped.
            buf += "<br><br>" + "<bold>" + DbUtility.getResourceString(R.string.txt_closingNotConsistent) + "</bold><br><br>";
        } else {
            
            // The last closing and first and last receipt lines are printed only for a
            // single-cashbox run that is not a per-user simulation; collections get the same facts
            // per cashbox from getCollectionCashboxList.
            if(!printSimUser && !daldaFen.isCollection()) {
                // Daten bis jetzt (nur möglich, wenn die Daten bis jetzt auch Konsistent sind)
                if (daldaFen.getLastDateId() == -1)
                {
                    // A last-date id of -1 means no earlier closing exists, so the line shows the
                    // NO_DATA placeholder instead of calling getLastClosing().
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingLastDate),NO_DATA, width, true, false) + "<br>";
                }
                else
                {
                    // Prints the previous closing's number and creation time; getLastClosing()
                    // must return an object whenever the last-date id is not -1.
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingLastDate),
                            " " + daldaFen.getLastClosing().getNumber() + ", " + daldaFen.getLastClosing().getCreatedOn().format(ThreadUtils.DATE_TIME_PATTERN), width, true, false) + "<br>";
                }
                // Receipt ids use -1 for "none", which is the case for a run with no receipts;
                // each side of the range is checked on its own.
                if (daldaFen.getFirstReceiptId() == -1)
                {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingFirstReceipt), NO_DATA, width, true, false) + "<br>";
                }
                else
                {
                    // The leading space before "#" keeps the value apart from the label when
                    // justify has little room between them.
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingFirstReceipt),
                            " #" + daldaFen.getFirstReceipt().getNumber() + ", " + daldaFen.getFirstReceipt().getDate().format(ThreadUtils.DATE_TIME_PATTERN), width, true, false) + "<br>";
                }
    
                // The last receipt is checked separately from the first, so a run with a first
                // receipt but no last one prints one value and one placeholder.
                if (daldaFen.getLastReceiptId() == -1)
                {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingLastReceipt), NO_DATA, width, true, false) + "<br>";
                }
                else
                {
                    // Same layout as the first-receipt line, with number then date and time of the
                    // last receipt.
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingLastReceipt),
                            " #" + daldaFen.getLastReceipt().getNumber() + ", " + daldaFen.getLastReceipt().getDate().format(ThreadUtils.DATE_TIME_PATTERN), width, true, false) + "<br>";
                }
                // The blank line closes the range block only when that block was printed.
                buf += "<br>";
            }

            // Warnung bei offenen Rechnungen:
            if(printFormType == PrintFormType.CLOSING_RUN_SIM && !daldaFen.isCollection()) {
                // Open receipts are counted only for a simulated closing of a single cashbox; the
                // simulation user id is passed as it is, which may be -1. The long count is
                // narrowed to int.
                int openReceiptCount = (int) Receipt.countByState(ReceiptStatus.OPEN, daldaFen.getSimUserId());
                
                // With no open receipts nothing is printed, so the warning line only appears when
                // there is something to warn about.
                if(openReceiptCount > 0) {
                    // The "$1" placeholder in the warning title takes the count, for example 3
                    // open receipts gives the title with "3" in its place.
                    String title = DbUtility.getResourceString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(openReceiptCount));
                    buf += title + "<br>";
                    buf += "<br>";
                }

            }

            // Always called; for a run that is not a collection it returns buf unchanged, so this
            // line is harmless there.
            buf = getCollectionCashboxList(daldaFen, width, buf);
            // The horizontal rule separates the identification part from the figures that follow.
            buf += "<hr>";
            
            
            
            // In the demo build, two lines of the repeated demo label and a dashed rule are
            // inserted before the report title.
            if (AppEnvironment.isDemo())
            {
                String demoString = DbUtility.getResourceString(R.string.lbl_demo);
                // Integer division decides how many whole copies fit; with a width of 42 and a
                // 4-character label, 10 copies give 40 characters, and the rest of the line stays
                // empty.
                demoString = TextFormat.repeat(demoString, width / demoString.length());
                buf += TextFormat.justify(demoString, "", width, true, false) + "<br>";
                buf += TextFormat.justify(demoString, "", width, true, false) + "<br>";
                buf += TextFormat.repeat("-", width) + "<br>";
            }

            
            // The blank line and the right-aligned bold title that follows open the figures part
            // of the report.
            buf += "<br>";
            // Berichtstitel
            buf += "<bold>" + TextFormat.alignRight(daldaFen.getTitle(), width,1) + "</bold><br>";
            
            
            
            
            
            // Optional sections are selected by comparing DaldaFenSection names with the stored
            // print-mode values. Renaming an enum constant therefore silently drops that section
            // from the print until the stored values match again.
            if (SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.AVERAGETURNOVER.name()))
            {
                // A single-cashbox run with no last receipt has no sales to average, so only the
                // plural sales label, with its "$1" placeholder removed, and NO_DATA are printed.
                if(daldaFen.getLastReceiptId() == -1 && !daldaFen.isCollection()) {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_receiptTypeSalesPlural).replace("$1", "") +": ", NO_DATA, width, true, false) + "<br>";
                    buf += "<br>";
                } else {
                    // Averages come precomputed from the run; collections always take this branch,
                    // even without a last receipt id.
                    DaldaFen.Average avg = daldaFen.getAverage();
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_average) + ":</bold><br>";
                    // The hint line starts with the number of sales the average is based on, for
                    // example "25" followed by the sales and net labels, and the net average goes
                    // in the value column.
                    String averageHint = avg.salesCount + " " + DbUtility.getResourceString(R.string.lbl_receiptTypeSalesPlural) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase);
                    buf += TextFormat.justify(averageHint, " " + ThreadUtils.formatNumber(avg.net, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    averageHint = avg.salesCount + " " + DbUtility.getResourceString(R.string.lbl_receiptTypeSalesPlural) + " " + DbUtility.getResourceString(R.string.lbl_cashGrossLowerCase);
                    buf += TextFormat.justify(averageHint, " " + ThreadUtils.formatNumber(avg.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                }
            }
            
            // Produktumsätze
            buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingTurnoverProducts) + (printDeposits ? " ("+DbUtility.getResourceString(R.string.lbl_closingNoDeposit)+")" : "") + "</bold><br>";
            // Product turnover: net sales and net returns, a subtotal line, net turnover, taxes
            // and gross turnover; the heading notes when deposits are kept out of these figures.
            buf += TextFormat.justify(daldaFen.getSalesCount()+" "+DbUtility.getResourceString(R.string.lbl_closingSales)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getSalesNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
            buf += TextFormat.justify(daldaFen.getReturnCount()+" "+DbUtility.getResourceString(R.string.lbl_closingReturns)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getReturnsNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
            // The underscore line sits in the value column, under the two amounts above, before
            // the net turnover.
            buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
            buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_turnoverNet), " " + ThreadUtils.formatNumber(daldaFen.getTurnoverNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
            buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_taxes), " " + ThreadUtils.formatNumber(daldaFen.getTaxesTotal(), 2, ThreadUtils.NUMBER_FORMAT), width,  true, false) + "<br>";
            buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
            buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_turnoverGross), " " + ThreadUtils.formatNumber(daldaFen.getTurnoverGross(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
            buf += "<br>";
            // Coupon block: upvalues and redemptions with counts and net amounts, then net
            // bookings, taxes and gross bookings, each pair split by a sum line.
            if(printCoupons) {
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_couponBookings) + "</bold><br>";
                buf += TextFormat.justify(daldaFen.getUpvalueCount()+" "+DbUtility.getResourceString(R.string.lbl_upvalues)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCouponUpvalueNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(daldaFen.getRedemptionCount()+" "+DbUtility.getResourceString(R.string.lbl_redemptions)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCouponRedemptionNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_bookings) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCouponBookingsNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_taxes), " " + ThreadUtils.formatNumber(daldaFen.getCouponTaxes(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_bookings) + " " + DbUtility.getResourceString(R.string.lbl_cashGrossLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCouponBookingsGross(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
            }

            // Customer-credit block with the same layout as the coupon block, fed by the credit
            // getters.
            if(printCredit) {
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_creditBookings) + "</bold><br>";
                buf += TextFormat.justify(daldaFen.getCreditUpvalueCount()+" "+DbUtility.getResourceString(R.string.lbl_upvalues)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCreditUpvalueNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(daldaFen.getCreditRedemptionCount()+" "+DbUtility.getResourceString(R.string.lbl_redemptions)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCreditRedemptionNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_bookings) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCreditBookingsNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_taxes), " " + ThreadUtils.formatNumber(daldaFen.getCreditTaxes(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_bookings) + " " + DbUtility.getResourceString(R.string.lbl_cashGrossLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCreditBookingsGross(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
            }
            
            // Pfand
            if(printDeposits) {
                // Deposit block: the heading has no count; the invoiced and returned lines below
                // do.
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingTurnoverDeposit) + "</bold><br>";
                // Deposit counts are formatted as quantities with up to 6 decimal places, unlike
                // the integer counts of the other blocks, before the invoiced or returned label.
                buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getDepositInvoicedCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositInvoiced) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getDepositInvoiced(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getDepositReturnedCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositReturned) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getDepositReturned(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositNet), " " + ThreadUtils.formatNumber(daldaFen.getDepositNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_taxes), " " + ThreadUtils.formatNumber(daldaFen.getDepositTaxes(), 2, ThreadUtils.NUMBER_FORMAT), width,  true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositGross), " " + ThreadUtils.formatNumber(daldaFen.getDepositGross(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
                buf += "<br>";
            }

            // Gesamtumsatz inkl. Pfand, Gutscheine und Kundenkredit
            if(printDeposits || printCredit || printCoupons) {
                // Grand total shown only when at least one of deposits, customer credit or coupons
                // appears; it repeats sales and returns and then adds one combined line per extra
                // kind that is present.
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingTurnoverTotal) + "</bold><br>";
                buf += TextFormat.justify(daldaFen.getSalesCount()+" "+DbUtility.getResourceString(R.string.lbl_closingSales)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getSalesNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += TextFormat.justify(daldaFen.getReturnCount()+" "+DbUtility.getResourceString(R.string.lbl_closingReturns)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getReturnsNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                // Coupon upvalues and redemptions are merged into one line here, with their counts
                // summed and their net amounts added; for example 2 upvalues and 3 redemptions
                // print as 5 coupon bookings.
                if(printCoupons) {
                    buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getRedemptionCount()+daldaFen.getUpvalueCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_couponBookings)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCouponUpvalueNet() + daldaFen.getCouponRedemptionNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                if(printCredit) {
                    buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getCreditRedemptionCount() + daldaFen.getCreditUpvalueCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_creditBookings)+" " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getCreditRedemptionNet() + daldaFen.getCreditUpvalueNet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                if(printDeposits) {
                    buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getDepositInvoicedCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositInvoiced) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getDepositInvoiced(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += TextFormat.justify(ThreadUtils.formatNumber(daldaFen.getDepositReturnedCount(), 6, ThreadUtils.QUANTITY_FORMAT) + " " + DbUtility.getResourceString(R.string.lbl_closingTurnoverDepositReturned) + " " + DbUtility.getResourceString(R.string.lbl_cashNetLowerCase), " " + ThreadUtils.formatNumber(daldaFen.getDepositReturned(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                // The net total adds product turnover, deposit, both credit amounts and both
                // coupon amounts; with turnover 100, deposit 5, credit upvalue 10 and everything
                // else 0, the line shows 115.00.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_turnoverNet), " " + ThreadUtils.formatNumber(daldaFen.getTurnoverNet() + daldaFen.getDepositNet() + 
                                                                                                                        daldaFen.getCreditRedemptionNet() + daldaFen.getCreditUpvalueNet() + 
                                                                                                                        daldaFen.getCouponUpvalueNet() + daldaFen.getCouponRedemptionNet(), 
                                                                                                                        2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                // The tax total adds product, deposit, coupon and credit taxes in the same way as
                // the net line above.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_taxes), " " + ThreadUtils.formatNumber(daldaFen.getTaxesTotal()+daldaFen.getDepositTaxes()+daldaFen.getCouponTaxes()+
                                                                                                                    daldaFen.getCreditTaxes(), 
                                                                                                                    2, ThreadUtils.NUMBER_FORMAT), width,  true, false) + "<br>";
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                // The gross total adds the gross figures of every part; credit and coupon gross
                // come from separate upvalue and redemption getters that are not printed elsewhere
                // in this form.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_turnoverGross), " " + ThreadUtils.formatNumber(daldaFen.getTurnoverGross()+daldaFen.getDepositGross()+
                                                                                                                         daldaFen.getCreditRedemptionGross()+ daldaFen.getCreditUpvalueGross()+
                                                                                                                         daldaFen.getCouponUpvalueGross()+daldaFen.getCouponRedemptionGross(), 
                                                                                                                         2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
                buf += "<br>";
            }
            
            // The cash balance block is skipped for a per-user simulation; every other kind of run
            // prints the opening balance, cash movements and, when applicable, the result lines.
            if(!printSimUser) {
                // Kassenendsumme
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingBalance) + "</bold><br>";
                
                // Startbestand
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingBalanceOld), " " + ThreadUtils.formatNumber(daldaFen.getBalanceOld(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                                        
                // Geldbewegungen 
                buf += TextFormat.justify(daldaFen.getPaymentsInCount() + " "+DbUtility.getResourceString(R.string.lbl_paymentsIn), " " + ThreadUtils.formatNumber(daldaFen.getPaymentsIn(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                // Paid-in and paid-out lines each start with their count before the label.
                buf += TextFormat.justify(daldaFen.getPaymentsOutCount() + " "+DbUtility.getResourceString(R.string.lbl_paymentsOut), " " + ThreadUtils.formatNumber(daldaFen.getPaymentsOut(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                
                                
                // Gross cash turnover is always listed; the deposit, transit, change and tip lines
                // below only appear when they apply.
                buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingTurnoverCashGross), " " + ThreadUtils.formatNumber(daldaFen.getCashGross(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                // Cash deposit appears only when the run has deposit amounts at all, so the cash
                // balance and the deposit section stay in step.
                if(printDeposits) {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingTurnoverDeposit) + " " + DbUtility.getResourceString(R.string.lbl_paymentMethodCash), " " + ThreadUtils.formatNumber(daldaFen.getDepositCash(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                // The transit-item cash line depends on a count above zero, not on the amount, so
                // a transit item with amount zero still prints.
                if(daldaFen.getTransitItemCount() > 0) {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_transitItems) + " " + DbUtility.getResourceString(R.string.lbl_paymentMethodCash), " " + ThreadUtils.formatNumber(daldaFen.getTransitItemsAmount(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                // Change cash is printed only when it differs from zero.
                if(daldaFen.getChangeCash() != 0) {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingChangeCash), " " + ThreadUtils.formatNumber(daldaFen.getChangeCash(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
    
                // The line appears when the tip amount is non-zero, but the value printed is the
                // tip payout, a separate getter.
                if(daldaFen.getTipAmount() != 0) {
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_tip) + " " + DbUtility.getResourceString(R.string.lbl_paymentMethodCash), " " + ThreadUtils.formatNumber(daldaFen.getTipPayout(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                
                // The calculated balance is shown only for a single cashbox; a collection has no
                // single opening balance to compute from.
                if(!daldaFen.isCollection()) {
                    // rechteste Spalte entspricht +/- Summen !
                    buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                    // The sum line above marks the calculated balance as the total of the
                    // movements listed before it.
                    buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingBalanceCalc), " " + ThreadUtils.formatNumber(daldaFen.getBalanceCalc(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                }
                
                // Target balance, difference, final pay-out and new balance are printed only for a
                // numbered closing or a collection; the simulation without a user stops after the
                // calculated balance.
                if(daldaFen.getNumber().length() > 0 || daldaFen.isCollection()) {
                    // A collection has no single target balance, so this line is limited to the
                    // numbered closing.
                    if(!daldaFen.isCollection()) {
                        buf += TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingBalanceSet), " " + ThreadUtils.formatNumber(daldaFen.getBalanceSet(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";             
                    }
                    // The label switches to its plural form for a collection because the
                    // difference there spans several cashboxes.
                    String balanceDiffLabel;
                    if(daldaFen.isCollection()) {
                        balanceDiffLabel = DbUtility.getResourceString(R.string.lbl_closingBalanceDiffPlural);
                    } else {
                        balanceDiffLabel = DbUtility.getResourceString(R.string.lbl_closingBalanceDiff);
                    }
                    
                    
                    // One difference line for both kinds of run; only the label differs.
                    buf += TextFormat.justify(balanceDiffLabel, " " + ThreadUtils.formatNumber(daldaFen.getBalanceDiff(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    // A single cashbox gets a blank line before the final pay-out; the collection
                    // version goes straight on.
                    if(!daldaFen.isCollection()) {
                        buf += "<br>";
                    }
                    // Both strings start empty and are always set in one of the two branches
                    // below.
                    String finalPaymentOutLabel = "";
                    String finalPaymentOutValue = "";
                    if(daldaFen.isCollection()) {
                        finalPaymentOutLabel = DbUtility.getResourceString(R.string.lbl_closingFinalPaymentOutPlural);
                        finalPaymentOutValue = ThreadUtils.formatNumber(daldaFen.getFinalPaymentOutSum(), 2, ThreadUtils.NUMBER_FORMAT);
                    } else {
                        // For a single cashbox the label is the first pay-out item's description
                        // with line breaks turned into spaces; with no items the default label is
                        // used, for example a pay-out with no items prints the plain final pay-out
                        // label and its amount.
                        finalPaymentOutLabel = daldaFen.getFinalPaymentOut().getItems().size() > 0 ? daldaFen.getFinalPaymentOut().getItems().get(0).getDescription().replace("\n", " ") : DbUtility.getResourceString(R.string.lbl_closingFinalPaymentOut);
                        finalPaymentOutValue = ThreadUtils.formatNumber(daldaFen.getFinalPaymentOut().getAmount(), 2, ThreadUtils.NUMBER_FORMAT);
                    }
                    buf += TextFormat.justify(finalPaymentOutLabel, " " + finalPaymentOutValue, width, true, false) + "<br>";
                    buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                    // The new balance is the only bold line of the cash block, closing it below a
                    // sum line.
                    buf += "<bold>" + TextFormat.justify(DbUtility.getResourceString(R.string.lbl_closingBalanceNew), " " + ThreadUtils.formatNumber(daldaFen.getBalanceNew(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "</bold><br>";
                }
                // One blank line after the cash block for every run, plus a second one for
                // single-cashbox runs.
                buf += "<br>";
                if(!daldaFen.isCollection()) {
                    buf += "<br>";
                }
    
            }
            
            // Kassenendsummen je Kasse
            if(daldaFen.isCollection() && daldaFen.getCashboxEntries() != null && daldaFen.getCashboxEntries().size() > 0) {
                // For a collection with at least one cashbox entry, each cashbox's own new balance
                // is listed; the null and size checks keep this block out for collections without
                // entries.
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingBalancePerCashbox) + "</bold><br>";
                for(CashboxEntry cashboxEntry : daldaFen.getCashboxEntries().values()) {
                    // Each cashbox's own closing run is loaded by its id; DaldaFen.get must return
                    // an object here or getBalanceNew() throws.
                    DaldaFen cashboxDaldaFen = DaldaFen.get(cashboxEntry.daldaFenId);
                    // Each line shows cashbox name and id on the left and that cashbox's new
                    // balance on the right.
                    buf += TextFormat.justify(cashboxEntry.cashboxName+" (" + DbUtility.getResourceString(R.string.lbl_id) + " " + cashboxEntry.cashboxId + ")", " " + ThreadUtils.formatNumber(cashboxDaldaFen.getBalanceNew(), 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";  
                }
                buf += "<br>";
                buf += "<br>";
            }
            
            
            // The remark is printed as it is stored, under a bold heading, and only when
            // non-empty; getRemark() must not return null.
            if(daldaFen.getRemark().length() > 0) {
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_remark) + "</bold><br>";
                buf += daldaFen.getRemark() + "<br>"; 
                buf += "<br>";
                buf += "<br>";
            }
    
    
    
            // ==== MoneyCount
            if(daldaFen.getMoneyCountProtocol() != null && daldaFen.getMoneyCountProtocol().length() > 0) {
                // The money count protocol needs both a non-empty stored protocol and the
                // MONEYCOUNT print mode.
                if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.MONEYCOUNT.name())) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_moneyCountProtocol) + "</bold><br>";
                    // The protocol text is appended without justify, so any line breaks or width
                    // limits must already be in the stored markup.
                    buf += daldaFen.getMoneyCountProtocol();
                    buf += "<br>"; 
                    buf += "<br>";
                }
            }
    
     
            
    
            
            // Zahlweisen:
            List<PaymentMethodTotal> closingPaymentMethodList = daldaFen.getPaymentMethodTotals();
            // Payment methods are printed whenever the run has any, without a print-mode check.
            if(closingPaymentMethodList.size() > 0) {
                // The hint stays empty unless deposits or tips are included in the payment totals.
                String emphasisHint = "";
                // Builds " (deposit)", " (tip)" or " (deposit, tip)"; the comma is only added when
                // both parts are present.
                if(printDeposits || (daldaFen.getTipAmount() != 0)) {
                    emphasisHint = " (";
                    if(printDeposits) {
                        emphasisHint += DbUtility.getResourceString(R.string.lbl_closingWithDeposit);
                    }
                    if(printDeposits && (daldaFen.getTipAmount() != 0)) {
                        emphasisHint += ", ";
                    }
                    if((daldaFen.getTipAmount() != 0)) {
                        emphasisHint += DbUtility.getResourceString(R.string.lbl_closingWithTip);
                    }
                    emphasisHint += ")";
                }
                // The hint is attached to the bold heading, so the reader sees what the amounts
                // include.
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatPaymentMethods) + emphasisHint + "</bold><br>";
                // The column heading puts the gross label on the right, above the amounts.
                buf += TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashGross), width,  true, false) + "<br>";
                // The grand total is summed here from the listed rows rather than taken from the
                // run, so it always matches the lines printed.
                double totalSum = 0.0;
                for(PaymentMethodTotal item : closingPaymentMethodList) {
                    totalSum += item.amount;
                    // A zero count leaves out the "Nx " prefix; a count of 4 for a method named
                    // Cash reads "4x Cash". Amounts have no leading space, unlike most value
                    // columns in this form.
                    buf += TextFormat.justify((item.count != 0 ? item.count + "x " : "") + item.name, 
                                              ThreadUtils.formatNumber(item.amount, 2, ThreadUtils.NUMBER_FORMAT), 
                                              width, 
                                              true, false) + "<br>";
                }
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify("", ThreadUtils.formatNumber(totalSum, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
                buf += "<br>";
            }
            
            //Trinkgeld nach Zahlweisen
            if (daldaFen.getTipAmount() != 0)
            {
                // Tips by payment method use the same condition as the tip line in the cash block,
                // so both appear or both stay out together.
                List<TipTotal> tipTotals = daldaFen.getTipTotalsByPaymentMethod();
                
                // Heading of the tip list; the rows below follow the payment-method layout.
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatTipByPaymentMethod) + "</bold><br>";
                
                // Summed from the printed rows; for tips of 2.50 and 1.50 the total line reads
                // 4.00.
                double totalTipAmount = 0.0;
                for(TipTotal t : tipTotals){
                	totalTipAmount += t.amount;
                	buf += TextFormat.justify((t.count != 0 ? t.count + "x " : "") + t.name, 
                                            ThreadUtils.formatNumber(t.amount, 2, ThreadUtils.NUMBER_FORMAT), 
                                            width, 
                                            true, false) + "<br>";
                }
                
                buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                buf += TextFormat.justify("", ThreadUtils.formatNumber(totalTipAmount, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                buf += "<br>";
                buf += "<br>";
            }
            
            // Steuersätze:
            List<TaxTotal> closingTaxList = daldaFen.getTaxTotals(false, true, true, true);
            // Tax rates are printed whenever the list is non-empty, without a print-mode check;
            // the heading notes when deposits are included.
            if(closingTaxList.size() > 0) {
                buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatTaxes) + (printDeposits ? " ("+DbUtility.getResourceString(R.string.lbl_closingWithDeposit)+")" : "") + "</bold><br>";
                // The column heading is built from the inside out: the tax label ends at
                // taxPercWidth, the net label is added up to netTotalWidth, and the gross label
                // fills up to the full width.
                buf += TextFormat.justify(
                        TextFormat.justify(
                                TextFormat.justify("", 
                                        DbUtility.getResourceString(R.string.lbl_taxes), 
                                        taxPercWidth, 
                                        false, true),
                                DbUtility.getResourceString(R.string.lbl_cashNet),
                                netTotalWidth, false, true),                 
                        DbUtility.getResourceString(R.string.lbl_cashGross),
                        width, true, false) + "<br>";
                // Running totals for the three columns, summed from the printed rows; the float
                // literals are widened to double.
                double totalNet=0.0f;
                double totalTax=0.0f;
                double totalGross=0.0f;
                for(TaxTotal taxTotalEntry : closingTaxList) {
                    totalGross += taxTotalEntry.gross;
                    totalTax += taxTotalEntry.tax;
                    totalNet += taxTotalEntry.net;
                    // Each row puts the rate with a percent sign on the left, tax ending at
                    // taxPercWidth, net ending at netTotalWidth and gross at the right edge; for
                    // example a 20% row shows tax 20.00, net 100.00 and gross 120.00.
                    buf += TextFormat.justify(
                            TextFormat.justify(
                                    TextFormat.justify(ThreadUtils.formatNumber(taxTotalEntry.taxRate, 2, ThreadUtils.PERCENT_FORMAT) + "%", 
                                            ThreadUtils.formatNumber(taxTotalEntry.tax, 2, ThreadUtils.NUMBER_FORMAT), 
                                            taxPercWidth, 
                                            false, true),
                                    ThreadUtils.formatNumber(taxTotalEntry.net, 2, ThreadUtils.NUMBER_FORMAT),
                                    netTotalWidth, false, true),
                                    ThreadUtils.formatNumber(taxTotalEntry.gross, 2, ThreadUtils.NUMBER_FORMAT),
                                    width, true, false) + "<br>";      
                }
                // The sum line is placed under each of the three amount columns by the same
                // three-level nesting.
                buf += TextFormat.justify(
                        TextFormat.justify(
                                TextFormat.justify("", 
                                        SUM_LINE, 
                                        taxPercWidth, 
                                        true, false), 
                                SUM_LINE, 
                                netTotalWidth, true, false),
                        SUM_LINE,
                        width, true, false) + "<br>";
                // Totals row with tax, net and gross totals in the same column positions as the
                // rows above.
                buf += TextFormat.justify(
                        TextFormat.justify(
                                TextFormat.justify("", 
                                        ThreadUtils.formatNumber(totalTax, 2, ThreadUtils.NUMBER_FORMAT), 
                                        taxPercWidth, 
                                        true, false), 
                                ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), 
                                netTotalWidth, true, false),
                        ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT),
                        width, true, false) + "<br>";
                buf += "<br>";
                buf += "<br>";
            }
    
            // Zahlweisen und Steuersätze:
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PAYMENTMETHODSANDTAX.name())) {
                // Passing true as the first argument gives rows whose label also carries the
                // payment method name, used below next to the rate.
                List<TaxTotal> closingPaymentTaxList = daldaFen.getTaxTotals(true, true, true, true);
                if(closingPaymentTaxList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatPaymentMethodsAndTax) + (printDeposits ? " ("+DbUtility.getResourceString(R.string.lbl_closingWithDeposit)+")" : "") + "</bold><br>";
                    buf += TextFormat.justify(
                            TextFormat.justify(
                                    TextFormat.justify("", 
                                            DbUtility.getResourceString(R.string.lbl_taxes), 
                                            taxPercWidth, 
                                            false, true),
                                    DbUtility.getResourceString(R.string.lbl_cashNet),
                                    netTotalWidth, false, true),                 
                            DbUtility.getResourceString(R.string.lbl_cashGross),
                            width, true, false) + "<br>";
                    double totalNet=0.0f;
                    double totalTax=0.0f;
                    double totalGross=0.0f;
                    for(TaxTotal taxTotalEntry : closingPaymentTaxList) {
                        totalGross += taxTotalEntry.gross;
                        totalTax += taxTotalEntry.tax;
                        totalNet += taxTotalEntry.net;
                        // The row label joins rate, percent sign, a space and the payment method
                        // name, so a long method name can crowd the tax column in the inner
                        // justify call.
                        buf += TextFormat.justify(
                                TextFormat.justify(
                                        TextFormat.justify(ThreadUtils.formatNumber(taxTotalEntry.taxRate, 2, ThreadUtils.PERCENT_FORMAT) + "% " + taxTotalEntry.paymentMethodName, 
                                                ThreadUtils.formatNumber(taxTotalEntry.tax, 2, ThreadUtils.NUMBER_FORMAT), 
                                                taxPercWidth, 
                                                false, true),
                                        ThreadUtils.formatNumber(taxTotalEntry.net, 2, ThreadUtils.NUMBER_FORMAT),
                                        netTotalWidth, false, true),
                                        ThreadUtils.formatNumber(taxTotalEntry.gross, 2, ThreadUtils.NUMBER_FORMAT),
                                        width, true, false) + "<br>";      
                    }
                    buf += TextFormat.justify(
                            TextFormat.justify(
                                    TextFormat.justify("", 
                                            SUM_LINE, 
                                            taxPercWidth, 
                                            true, false), 
                                    SUM_LINE, 
                                    netTotalWidth, true, false),
                            SUM_LINE,
                            width, true, false) + "<br>";
                    buf += TextFormat.justify(
                            TextFormat.justify(
                                    TextFormat.justify("", 
                                            ThreadUtils.formatNumber(totalTax, 2, ThreadUtils.NUMBER_FORMAT), 
                                            taxPercWidth, 
                                            true, false), 
                                    ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), 
                                    netTotalWidth, true, false),
                            ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT),
                            width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
    
            // Warengruppenumsätze
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PRODUCTGROUPS.name())) {
                // Product groups, like the sections after it, use a two-column layout: net ending
                // at netTotalWidth and gross at the full width.
                List<ProductGroupTotal> closingProductGroupList = daldaFen.getProductGroupTotals();
                if(closingProductGroupList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatProdGroups) + "</bold><br>";
                    // Two-level heading: the net label is placed against netTotalWidth and the
                    // gross label against the full width.
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(ProductGroupTotal item : closingProductGroupList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // Line breaks in group names are turned into spaces so each group stays on
                        // one printed line; a null name is not caught here.
                        buf += TextFormat.justify(TextFormat.justify(item.name.replace('\n', ' '), " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    }
                    // Sum line and totals row use the same nested widths as the rows so the
                    // figures line up.
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
            


            // Produktumsätze
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PRODUCTS.name())) {
                // Product rows show quantity, unit and name; totals are summed from the rows.
                List<ProductTotal> closingProductList = daldaFen.getProductTotals();
                if(closingProductList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatProducts) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(ProductTotal item : closingProductList) {
                        // Each product is loaded only to learn how many decimal places its
                        // quantity needs; Product.get must find every productId or the next call
                        // throws.
                        Product product = Product.get(item.productId);
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // A quantity of 2.5 with unit "kg" for a product allowing decimals prints
                        // as 2.5 followed by kg and the name, with net and gross in their columns.
                        buf += TextFormat.justify(TextFormat.justify(ThreadUtils.formatNumber(item.quantity, product.getDecimalPlaces(item.quantity), ThreadUtils.QUANTITY_FORMAT) + " " + item.unit + " " + item.name.replace('\n', ' '), 
                                                  " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }


            // Kundengruppenumsätze
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.CUSTOMERGROUPS.name())) {
                // Customer-group turnover with the same two-column layout as product groups.
                List<CustomerGroupTotal> closingCustomerGroupList = daldaFen.getCustomerGroupTotals();
                if(closingCustomerGroupList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatCustomerGroups) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(CustomerGroupTotal item : closingCustomerGroupList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // A null group name prints as NO_DATA, so sales without a customer group
                        // still get a line.
                        buf += TextFormat.justify(TextFormat.justify(item.name == null ? NO_DATA : item.name.replace('\n', ' '), 
                                                  " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }


            // Kundenumsätze
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.CUSTOMERS.name())) {
                // Customer turnover, same layout as customer groups.
                List<CustomerTotal> closingCustomerList = daldaFen.getCustomerTotals();
                if(closingCustomerList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatCustomers) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(CustomerTotal item : closingCustomerList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // Null customer names print as NO_DATA, as in the customer-group section.
                        buf += TextFormat.justify(TextFormat.justify(item.name == null ? NO_DATA : item.name.replace('\n', ' '), 
                                                  " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
            
            //Mitarbeiter Umsätze
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.USERS.name())) {
                // Turnover per user, same two-column layout.
                List<UserTotal> closingUserList = daldaFen.getUserTotals();
                if(closingUserList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatUsers) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(UserTotal item : closingUserList) {
                        totalNet += item.net;
                        totalGross += item.gross;
                        // A null user name prints as NO_DATA.
                        buf += TextFormat.justify(TextFormat.justify(item.name == null ? NO_DATA : item.name.replace('\n', ' '), " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                               ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                           ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
             
             
            // Coupon
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.COUPON.name())) {
                // One coupon total can produce up to two rows, one for its upvalue and one for its
                // redemption.
                List<CouponTotal> couponList = daldaFen.getCouponTotals();
                if(couponList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatCoupon) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(CouponTotal item : couponList) {
                        // Both upvalue and redemption amounts go into the totals even when a row
                        // is skipped below, so the totals always cover the full coupon figures.
                        totalGross += item.upvalueGross + item.redemptionGross; 
                        totalNet += item.upvalueNet + item.redemptionNet;
                        // The upvalue row is printed only for a non-zero upvalue gross, labelled
                        // with coupon name and number.
                        if(item.upvalueGross != 0) {
                            buf += TextFormat.justify(TextFormat.justify(item.name.replace('\n', ' ') + " " + item.number, " " + ThreadUtils.formatNumber(item.upvalueNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                        ThreadUtils.formatNumber(item.upvalueGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                        // The redemption row uses the same name and number label, so a coupon that
                        // was both loaded and redeemed appears twice with different amounts.
                        if(item.redemptionGross != 0) {
                            buf += TextFormat.justify(TextFormat.justify(item.name.replace('\n', ' ') + " " + item.number, " " + ThreadUtils.formatNumber(item.redemptionNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                        ThreadUtils.formatNumber(item.redemptionGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
    
    
            
            // Kundenumsätze der Kundenkreditkonten
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.CUSTOMERCREDIT.name())) {
                // Customer-credit totals follow the coupon layout, with one row each for non-zero
                // upvalue and redemption gross.
                List<CustomerCreditTotal> couponList = daldaFen.getCustomerCreditTotals();
                if(couponList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatCustomerCredit) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(CustomerCreditTotal item : couponList) {
                        // As with coupons, both parts go into the totals even when a zero part is
                        // not printed.
                        totalGross += item.upvalueGross + item.redemptionGross; 
                        totalNet += item.upvalueNet + item.redemptionNet;
                        if(item.upvalueGross != 0) {
                            // String.valueOf turns a null name into the text "null" rather than
                            // throwing, before line breaks are replaced.
                            buf += TextFormat.justify(TextFormat.justify(String.valueOf(item.name).replace('\n', ' ') + " " + item.number, " " + ThreadUtils.formatNumber(item.upvalueNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                        ThreadUtils.formatNumber(item.upvalueGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                        if(item.redemptionGross != 0) {
                            buf += TextFormat.justify(TextFormat.justify(String.valueOf(item.name).replace('\n', ' ') + " " + item.number, " " + ThreadUtils.formatNumber(item.redemptionNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                        ThreadUtils.formatNumber(item.redemptionGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
    
    
            
    
            
            
            // Geld in Schwebe Positionen
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PAYMENTS.name())) {
                // Transit items are gated on the PAYMENTS print mode and use a single amount
                // column at the right edge.
                List<TransitItemTotal> transitItemList = daldaFen.getTransitItemTotals();
                if(transitItemList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_transitItems) + "</bold><br>";
                    // The heading shows the amount label on the right; there is no separate net or
                    // gross split here.
                    buf += TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_amount), width, true, false) + "<br>"; 
                    double totalGross=0.0d;
                    for(TransitItemTotal item : transitItemList) {
                        totalGross += item.amount;
                        // Each row prints the item name, with line breaks turned into spaces, and
                        // its amount; the total is summed from these rows.
                        buf += TextFormat.justify(item.name.replace('\n', ' '),  
                                                  " " + ThreadUtils.formatNumber(item.amount, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  width, 
                                                  true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify("", SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify("", ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
            
            // Turnover per hour
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.TURNOVERPERHOUR.name())) {
                // Hourly turnover, in the order the list is returned.
                List<HourlyTotal> closingHourList = daldaFen.getHourlyTotals();
                if(closingHourList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatTurnoverPerHour) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(HourlyTotal item : closingHourList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // An hour "14" reads "14:00 - 15:00"; "23" is a special case giving "23:00
                        // - 00:00" instead of 24. Any other hour must parse as an integer, and the
                        // end hour is printed without zero padding.
                        buf += TextFormat.justify(TextFormat.justify(item.hour+":00 - " + (item.hour.equals("23") ? "00" : Integer.toString(Integer.parseInt(item.hour) + 1))+":00", " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
    
    
    
            
            // Preisebenen
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PRICELEVELS.name())) {
                // Price levels, with count and name per row and net and gross columns.
                List<PriceLevelTotal> priceLevelList = daldaFen.getPriceLevelTotals();
                if(priceLevelList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatPriceLevels) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(PriceLevelTotal item : priceLevelList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // Row label is the count, "x " and the level name, for example "3x Happy
                        // Hour".
                        buf += TextFormat.justify(TextFormat.justify(item.count + "x " + item.name, " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
    
            }


            // Discounts
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.DISCOUNTS.name())) {
                // Discounts follow the price-level layout: count, "x ", name, then net and gross.
                List<DiscountTotal> discountList = daldaFen.getDiscountTotals();
                if(discountList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatDiscounts) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(DiscountTotal item : discountList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        buf += TextFormat.justify(TextFormat.justify(item.count + "x " + item.name, 
                                                  " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
            }
    
    
    
            
            // ManualPrice
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.MANUALPRICE.name())) {
                // Manual prices are listed per price level, using the same two columns.
                List<ManualPriceTotal> manualPriceList = daldaFen.getManualPriceTotals();
                if(manualPriceList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingStatManualPrice) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    for(ManualPriceTotal item : manualPriceList) {
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // A priceLevelId of 0 picks the lbl_priceOrigianl label, any other id the
                        // manual-price label; the level name itself is not printed.
                        buf += TextFormat.justify(TextFormat.justify(item.count + "x " + DbUtility.getResourceString(item.priceLevelId==0?R.string.lbl_priceOrigianl:R.string.lbl_priceLevel_manualPrice),
                                                  " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                                  netTotalWidth, 
                                                  true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
    
            }
            
            
    
            // Cancelation Returns
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.CANCELATIONS.name())) {
                // Cancellations and returns are merged into one section that is printed when
                // either list has rows.
                List<CancelationTotal> cancelationList = daldaFen.getCancelationTotals();
                List<ReturnTotal> returnList = daldaFen.getReturnTotals();
                if(cancelationList.size() > 0 || returnList.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_closingCancelationsAndReturns) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    // Cancellation rows come first, prefixed "S #" with the receipt number; the
                    // product is loaded only for its decimal places and must exist.
                    for(CancelationTotal item : cancelationList) {
                        Product crp = Product.get(item.productId);
                        totalNet += item.net;
                        totalGross +=item.gross;
                        // Quantity and unit are joined with no space, for example "S #17 2pcs
                        // Cola", and the net and gross go in their columns.
                        buf += TextFormat.justify(TextFormat.justify("S #"+item.receiptNumber+" " + ThreadUtils.formatNumber(item.quantity, crp.getDecimalPlaces(item.quantity), ThreadUtils.QUANTITY_FORMAT)+item.unit+" " + item.productName.replace('\n', ' '), 
                                " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                netTotalWidth, true, false), 
                           ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                    }

                    // The size check does not change the output, since an empty list just skips
                    // the loop.
                    if(returnList.size() > 0) {
                        for(ReturnTotal item : returnList) {
                            Product crp = Product.get(item.productId);
                            totalNet += item.net;
                            totalGross +=item.gross;
                            // Return rows follow, prefixed "R #", and their amounts go into the
                            // same totals as the cancellations.
                            buf += TextFormat.justify(TextFormat.justify("R #"+item.receiptNumber+" " + ThreadUtils.formatNumber(item.quantity, crp.getDecimalPlaces(item.quantity), ThreadUtils.QUANTITY_FORMAT)+item.unit+" " + item.productName.replace('\n', ' '), 
                                    " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                    netTotalWidth, true, false), 
                               ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                    }
                   
                    
                    
                    // The totals cover cancellations and returns together.
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
    
            }
            
            // Bezahlungen
            if(SettingKey.DALDAFEN_PRINTMODE.getValues().contains(DaldaFenSection.PAYMENTS.name())) {
                // Both collections start empty so the check below works for either kind of run,
                // with only one of them filled.
                List<PaymentTotal> paymentList = new ArrayList<DaldaFen.PaymentTotal>();
                Map<String, List<PaymentTotal>> cashboxPaymentMap = new HashMap<String, List<PaymentTotal>>();
                // A collection gets payments grouped by cashbox in a map; a single cashbox gets a
                // flat list.
                if(daldaFen.isCollection()) {
                    cashboxPaymentMap=daldaFen.getCashboxPaymentTotals();
                } else {
                    paymentList=daldaFen.getPaymentTotals();
                }
                
    
                // The section prints when either container has content; a map holding only empty
                // lists still prints the heading and totals.
                if(paymentList.size() > 0 || cashboxPaymentMap.size() > 0) {
                    buf += "<bold>" + DbUtility.getResourceString(R.string.lbl_payment) + "</bold><br>";
                    buf += TextFormat.justify(TextFormat.justify("", DbUtility.getResourceString(R.string.lbl_cashNet), netTotalWidth, false, true), DbUtility.getResourceString(R.string.lbl_cashGross), width, true, false) + "<br>"; 
                    double totalNet=0.0d;
                    double totalGross=0.0d;
                    // For a collection, each non-empty group is headed by the cashbox name and id
                    // of its first entry and followed by a blank line.
                    if(daldaFen.isCollection()) {
                        for(List<PaymentTotal> cashboxPaymentList : cashboxPaymentMap.values()) {
                            if(cashboxPaymentList != null && cashboxPaymentList.size() > 0) {
                                // The name and id are read from the first payment of the group, so
                                // all entries of one list are expected to belong to the same
                                // cashbox.
                                buf += cashboxPaymentList.get(0).cashboxName + " (" + DbUtility.getResourceString(R.string.lbl_id) + " " + cashboxPaymentList.get(0).cashboxId + ")<br>";
                                for(PaymentTotal item : cashboxPaymentList) {
                                    totalNet += item.net;
                                    totalGross += item.gross;
                                    // Collection rows add the payment date, formatted with
                                    // DATE_PATTERN, after the description so payments from
                                    // different cashboxes can be told apart.
                                    buf += TextFormat.justify(TextFormat.justify(item.description.replace('\n', ' ') + " " + ThreadUtils.formatTime(item.date, ThreadUtils.DATE_PATTERN), 
                                            " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                            netTotalWidth, true, false), 
                                            ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                                }
                                buf += "<br>";
                            }
                        }
                    } else {
                        // For a single cashbox, rows show only the description with line breaks
                        // turned into spaces, plus net and gross.
                        for(PaymentTotal item : paymentList) {
                            totalNet += item.net;
                            totalGross += item.gross;
                            buf += TextFormat.justify(TextFormat.justify(item.description.replace('\n', ' '), 
                                    " " + ThreadUtils.formatNumber(item.net, 2, ThreadUtils.NUMBER_FORMAT), 
                                    netTotalWidth, true, false), 
                                    ThreadUtils.formatNumber(item.gross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>"; 
                        }
                    }
                    // The totals span all cashboxes in a collection, not one group.
                    buf += TextFormat.justify(TextFormat.justify("", SUM_LINE, netTotalWidth, true, false), SUM_LINE, width, true, false) + "<br>";
                    buf += TextFormat.justify(TextFormat.justify("", ThreadUtils.formatNumber(totalNet, 2, ThreadUtils.NUMBER_FORMAT), netTotalWidth, true, false), 
                                ThreadUtils.formatNumber(totalGross, 2, ThreadUtils.NUMBER_FORMAT), width, true, false) + "<br>";
                    buf += "<br>";
                    buf += "<br>";
                }
    
            }
            
            // Footer: a rule, the centred $FooterText$ placeholder, a blank line and the cut tag,
            // which closes only a consistent report.
            buf += "<hr>";
            buf += "<br>";
            buf += "<center>";
            buf += "<opt>$FooterText$<br></opt>";
            buf += "</center>";
            buf += "<br>";
            // The cut tag comes last in the body, so nothing after it is printed before the paper
            // is cut.
            buf += "<cut>";
                
        }
        
        // Both the consistent and the inconsistent path reach these two inherited calls, which
        // receive the finished markup with its $...$ placeholders still in it.
        replaceVariablesInit();
        return replaceVariables(printData, printJob, buf);
    }

    /**
     * Returns an empty template; print() builds the whole layout itself and does not read its
     * template argument.
     */
    @Override
    public String getTemplate() {
        return "";
    }
}
