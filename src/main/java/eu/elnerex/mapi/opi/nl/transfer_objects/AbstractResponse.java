/*
 * Adds the mandatory OverallResult attribute and an optional Diagnosis element to the message
 * header. overallResultType() turns the raw result string into an OverallResultType value.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractResponse extends AbstractMessage {

	@Attribute(name = "OverallResult")
	private String overallResult;
	@Element(name = "Diagnosis", required = false)
	private Diagnosis diagnosis;

	public OverallResultType overallResultType() {
		return OverallResultType.findByValue(overallResult).get();
	}

	/**
	 * Written by hand because this class has no Lombok getters.
	 */
	public Diagnosis diagnosis() {
		return diagnosis;
	}
}
