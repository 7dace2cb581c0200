/*
 * Maps a barcode whose type is a child Type element and whose number is the element's own text.
 * Both are optional and read through fluent getters barcodeType() and barcodeNr().
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 De Barcode gegevens.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class BarCode {

	@Element(name = "Type", required = false)
	private String barcodeType;
	@Text(required = false)
	private String barcodeNr;
}
