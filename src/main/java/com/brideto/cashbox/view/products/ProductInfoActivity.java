/*
 * Shows a read-only detail screen for one product, chosen by the "productid" intent extra, and can
 * print a product sheet for it. onCreate loads the product once into the product field, fills the
 * text and image views, hides optional rows that have no data, and shows the print button only
 * when a print template is set and the licensed count is exactly 2. onPrintBtnClick reuses that
 * product: it resolves the template, skips blank ones, and picks the first active printer with
 * invoice printing enabled. It renders the form with the product as print data, sends the result
 * to that printer's driver, and appends the printer's device status to PrintManager2.lastStatus.
 */
package com.brideto.cashbox.view.products;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.model.printforms.PrintForm_ProductInfo;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import app.notification.ThemedActivity;
import app.files2.ImageHelper;
import app.files2.Message2;
import app.files2.Utility;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.cashbox.data.Printer2;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductVariant;

public class ProductInfoActivity extends ThemedActivity {
	public Product product = null;
	public int priceLevel;
	
	public TextView titleView;
	public ImageView productImageView;
	public TextView productNumberView;
	public TextView productGroupView;
	public TextView productNameView;
	public TextView salesPriceView;
	public TextView salesPrice2View;
	public TextView memoView;
	public TextView variantsView;
	public ButtonWithScaledImage printButton;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		useLocalTheme = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_info);

		// A missing extra yields the id -1 here.
		product = Product.getById(getIntent().getLongExtra("productid", -1));
		// A product whose id is -1 ends the screen; finish() does not return from onCreate, so the
		// rest of the method still runs.
		if(product.productId == -1) {
			finish();

		}
		// Defaults to level 1 when the caller passes none; the level only affects the main sales
		// price below.
		priceLevel = getIntent().getIntExtra("priceLevel", 1);

		titleView = (TextView) findViewById(R.id.titleTextView);
		productImageView = (ImageView) findViewById(R.id.productImageView);
		productNumberView = (TextView) findViewById(R.id.productNumberTextView);
		productGroupView = (TextView) findViewById(R.id.productGroupTextView);
		productNameView = (TextView) findViewById(R.id.productTextView);
		salesPriceView = (TextView) findViewById(R.id.productSalesPriceView);
		salesPrice2View = (TextView) findViewById(R.id.productSalesPrice2View);
		memoView = (TextView) findViewById(R.id.productMemoTextView);
		variantsView = (TextView) findViewById(R.id.productVariantsView);
		printButton = (ButtonWithScaledImage) findViewById(R.id.printBtn);
		
		// The image row is shown only for a non-empty path, and the image is loaded at 100 by 100.
		if(product.imagePath.length() > 0) {
			productImageView.setVisibility(View.VISIBLE);
			productImageView.setImageBitmap(ImageHelper.loadImage(this, product.imagePath, 100, 100, true));
		}
		else {
			productImageView.setVisibility(View.GONE);			
		}
		if(product.getProductNumber().length() > 0) {
			productNumberView.setVisibility(View.VISIBLE);
			productNumberView.setText(product.getProductNumber());
		}
		else {
			productNumberView.setVisibility(View.GONE);			
		}
		titleView.setText(product.textShort);
		productGroupView.setText(getString(R.string.lbl_productGroup) + " " + ProductGroup.getById(product.groupId).text);
		// Falls back to the short text, which also fills the title, when no long text exists.
		if(product.textLong.length() > 0) {
			productNameView.setText(product.textLong);
		}
		else {
			productNameView.setText(product.textShort);
		}
		salesPriceView.setText(Utility.formatRounded(product.getPrice(priceLevel, 0, false), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue());
		String salesPriceStr = "";
		// Setting 0 shows one VAT rate; any other value shows both rates with their configured
		// labels, e.g. rates 19 and 7 give "19% (label1), 7% (label2)" after the VAT label.
		if(SettingKey.TAX_ALTERNATIVE_HANDLING.getIntValue() == 0) {
			salesPriceStr = getString(R.string.lbl_VAT) + " " + Utility.formatRounded(product.taxPercentage, 2, Utility.upToTwoDecimalsFormat) + "%";
		}
		else {
			salesPriceStr = getString(R.string.lbl_VAT) + " " + Utility.formatRounded(product.taxPercentage, 2, Utility.upToTwoDecimalsFormat) + "% (" + SettingKey.TAX_ALTERNATIVE_LABEL1.getValue() + "), "
							+ Utility.formatRounded(product.taxPercentage2, 2, Utility.upToTwoDecimalsFormat) + "% (" + SettingKey.TAX_ALTERNATIVE_LABEL2.getValue() + ")";
		}
		// The deposit line is added only for a non-zero deposit, on its own line under the VAT
		// text.
		if(product.depositPrice != 0) {
			salesPriceStr += "\n" + getString(R.string.lbl_deposit) + " " + Utility.formatRounded(product.depositPrice, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue();
		}
		salesPrice2View.setText(salesPriceStr);
		salesPrice2View.setText(salesPriceStr);
		memoView.setText(product.memoText);
		// The same string is reused as the buffer for the variant list.
		salesPriceStr = "";
		for(ProductVariant productVariant : product.getVariantList()) {
			// Each variant becomes a bulleted name passed through truncateText with a limit of 30
			// and an ellipsis. A price suffix is added only when non-zero, and a newline separates
			// every entry after the first.
			salesPriceStr += (salesPriceStr.length() > 0 ? "\n" : "") + Utility.truncateText(30, "\u00b7 " + productVariant.getName(), "\u2026") +
					(productVariant.price != 0 ? " (" + Utility.formatRounded(productVariant.price, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + ")" : "");
		}
		// With no variants, variantsView is left with whatever text the layout gives it.
		if(salesPriceStr.length() > 0) {
			salesPriceStr = getString(R.string.lbl_productVariants) + ":\n" + salesPriceStr;
			variantsView.setText(salesPriceStr);
		}
		// INVISIBLE keeps the button's space in the layout; the same license test later forces
		// image rendering when printing.
		if(SettingKey.PRODUCT_INFO_PRINT_TEMPLATE.getValue().trim().length() == 0 || LicenseManager.getLicensedCount() != 2) {
			printButton.setVisibility(View.INVISIBLE);	
		}
		else {
			printButton.setVisibility(View.VISIBLE);
		}
	}

	public void onCloseBtnClick(View view) {
		finish();
	}

	public void onPrintBtnClick(View view) {
		Product product = this.product;
		// Keeps the earlier status, then starts a fresh info message that the print run below can
		// add to.
		Message2 lastStatus = PrintManager2.lastStatus;
		PrintManager2.lastStatus = Message2.newInfo();
		if(product != null && product.productId != -1) {
			PrintForm_ProductInfo printForm = new PrintForm_ProductInfo();
			String printScript = SettingKey.PRODUCT_INFO_PRINT_TEMPLATE.getValue();
			// The "<default-template>" marker swaps in the form's built-in template.
			if(printScript.equals("<default-template>")) {
				printScript = printForm.getTemplate();
			}
			boolean hasContent = false;
			// Walks the template by code point so characters outside the basic plane are checked
			// whole; one non-whitespace code point is enough to print, and a blank template prints
			// nothing.
			for(int codePoint, i = 0, len = printScript.length(); i < len; i += Character.charCount(codePoint)) { 
				codePoint = printScript.codePointAt(i);
				if (!Character.isWhitespace(codePoint)) {
					hasContent = true;
					break;
				}
			}
			if(hasContent) {
				// Newlines are stripped before rendering.
				printScript = printScript.replace("\n", "");
				Printer2 defaultPrinter = null; 
				// The first active printer with invoice printing enabled wins, in the order
				// listActivePrinters returns them.
				for(Printer2 printer : Printer2.listActivePrinters()) {
					if(printer.invoicePrintEnabled) {
						defaultPrinter = printer;
						break;
					}
				}
				if(defaultPrinter == null) {
					return; // kein Drucker ist als Bondrucker bestimmt -> Abbruch
				}
				boolean enforceImageRendering = LicenseManager.getLicensedCount() == 2;
				ByteArrayMap printData = new ByteArrayMap();
				// The form and the driver both receive this map, so the product is reachable under
				// OBJECT_PRODUCT.
				printData.put(PrintDataKey.OBJECT_PRODUCT, product);
				String printBuffer = printForm.print(defaultPrinter, printData, printScript);
				defaultPrinter.getPrinterDriver().writeData(defaultPrinter, printData, printBuffer, enforceImageRendering);
				
				// Re-reads the shared status after writing, so the lines below are appended to
				// whichever status object is current after the write.
				lastStatus = PrintManager2.lastStatus;
				lastStatus.appendNewline();
				lastStatus.appendNewline();
				// Appends the printer name followed by the driver's device status.
				lastStatus.appendIf(defaultPrinter.name + "\n", defaultPrinter.getPrinterDriver().getDeviceStatus(), true, true);
			}
		}
	}
}
