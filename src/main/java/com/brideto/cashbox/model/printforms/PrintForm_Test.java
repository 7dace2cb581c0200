/*
 * Prints a printer test receipt. It fills the printer's line width with a repeated test string
 * framed by bars, between the logo/header and the footer. print builds its own markup and ignores
 * the template passed in, which is why getTemplate returns an empty string. The built markup then
 * goes through the inherited placeholder replacement.
 */
package com.brideto.cashbox.model.printforms;

import com.brideto.devicedriverlib.printer.PrintJob;
import com.brideto.devicedriverlib.printform.PrintFormUtils;
import com.pepperm.cashbox.demo.R;

import app.settings3.SettingKey;
import g2.CountryCode;
import core.shared.cashbox.model.AppEnvironment;
import g2.PrintJobData;

import app.helper.DbUtility;

public class PrintForm_Test extends PrintForm {
	protected PrintFormType printFormType;
	
	public PrintForm_Test(PrintFormType printFormType) {
		super(printFormType);
		this.printFormType = printFormType;
	}

	@Override
	public String print(PrintJobData printJobData, PrintJob printJob, String template) {
		String beleg = "";
        // The line width in characters comes from the print job data and sizes the test lines.
        int width = printJobData.getCharsPerLine();
		
		beleg += "<center>";
        beleg += "$Logo$";
        beleg += "<opt>$HeaderText$<br></opt>";
        beleg += "</center>";

        String testText = DbUtility.getResourceString(R.string.txt_printerTestData);
        // The test text is repeated as many whole times as fit the width. For example, a width of
        // 42 and a 10-character text give 42 / 10 = 4 copies, so 40 characters.
        testText = PrintFormUtils.repeat(testText, width / testText.length());

		beleg += "<hr>";
        beleg += PrintFormUtils.justify("|" + testText, "|", width, true, false) + "<br>";
        beleg += PrintFormUtils.justify("|" + testText, "|", width, true, false) + "<br>";
        beleg += PrintFormUtils.justify("|" + testText, "|", width, true, false) + "<br>";
        beleg += "<hr>";
        
        // The QR code of the test text is added only when the CASHBOX edition is 2 and the country
        // setting equals Austria's code.
        if(AppEnvironment.getEdition(AppEnvironment.Edition.CASHBOX) == 2 && SettingKey.COUNTRY.getValue().equals(CountryCode.AUSTRIA.getCode())) {
            beleg += "<center><qrcode>" + testText + "</qrcode></center>";
        }
        
        beleg += "<center>";
        beleg += "<opt>$FooterText$<br></opt>";
        beleg += "</center>";
        
        beleg += "<br><cut>";
        // The markup here was built locally, so placeholder replacement runs on it. The inherited
        // init step is called first, then replaceVariables.
        replaceVariablesInit();
        return replaceVariables(printJobData, printJob, beleg);
	}

	@Override
	public String getTemplate() {
		return "";
	}
}
