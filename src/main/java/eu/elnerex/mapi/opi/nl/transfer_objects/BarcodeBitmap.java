/*
 * Holds barcode bitmap data together with the barcode type and number. Unlike BarCode, all three
 * are separate optional child elements named BitmapData, BarcodeType and BarcodeNr.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class BarcodeBitmap {

	@Element(name = "BitmapData", required = false)
	private BitmapData bitmapData;
	@Element(name = "BarcodeType", required = false)
	private String barcodeType;
	@Element(name = "BarcodeNr", required = false)
	private String barcodeNr;
}
