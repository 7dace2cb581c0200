/*
 * Text content plus an optional Type attribute; it has no getters, so the all-argument constructor
 * is its only way in.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AdditionalText {

	@Text(required = false)
	private String text;

	@Attribute(name = "Type", required = false)
	private String type;
}
