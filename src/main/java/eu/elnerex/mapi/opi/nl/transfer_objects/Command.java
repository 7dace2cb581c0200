/*
 * Carries a command text with optional length, timeout and unpredictable number attributes. Both
 * constructors are private, so instances come only from the Lombok builder or the deserializer.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
public class Command {

	/**
	 * Boxed Integer, so an absent attribute stays null instead of zero; the same holds for
	 * MaxLength and TimeOut.
	 */
	@Attribute(name = "MinLength",required = false)
	private Integer minLength;
		
	@Attribute(name = "MaxLength",required = false)
	private Integer maxLength;
	
	@Attribute(name = "TimeOut",required = false)
	private Integer timeOut;
	
	@Attribute(name = "UnpredictableNumber",required = false)
	private String unpredictableNumber;

	@Text(required = false)
	private String command;

	public String command() {
		return command;
	}

	public Integer maxLength() {
		return maxLength;
	}

	public Integer minLength() {
		return minLength;
	}

	public Integer timeOut() {
		return timeOut;
	}

	public String unpredicatableNumber() {
		return unpredictableNumber;
	}

	}
