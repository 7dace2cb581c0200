/*
 * Carries an age-check request for Simple XML serialization: an optional ExtendedVerification
 * attribute and an optional text body. Values can be set through the constructor, through fluent
 * setters that return this, or through the nested builder, which passes its fields to the
 * constructor.
 */
package eu.elnerex.mapi.core.api.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class AgeVerification {

	@Attribute(name = "ExtendedVerification", required = false)
	public Boolean extendedVerification;
	/**
	 * Stored as the element's text content rather than as an attribute or child element.
	 */
	@Text(required = false)
	private String value;
	public AgeVerification(final Boolean extendedVerification, final String value) {
		this.extendedVerification = extendedVerification;
		this.value = value;
	}
		
	public static AgeVerificationBuilder builder(){
		return new AgeVerificationBuilder();
	}

	public AgeVerification extendedVerification(Boolean extendedVerification){
		this.extendedVerification = extendedVerification;
		return this;
	}

	public AgeVerification value(String value){
		this.value = value;
		return this;
	}

	public Boolean extendedVerification(){
		return this.extendedVerification;
	}

	public String value(){
		return this.value;
	}

	public static class AgeVerificationBuilder {
		private Boolean extendedVerification;
		private String value;

		/**
		 * Fields that are never set stay null, so build() with no setter calls gives an instance
		 * with both values null.
		 */
		public AgeVerification build() {
			return new AgeVerification(this.extendedVerification, this.value);
		}

		public AgeVerificationBuilder extendedVerification(Boolean extendedVerification) {
			this.extendedVerification = extendedVerification;
			return this;
		}

		public String toString() {
			return "AgeVerification.AgeVerificationBuilder(extendedVerification=" + this.extendedVerification + ", value=" + this.value + ")";
		}

		public AgeVerificationBuilder value(String value) {
			this.value = value;
			return this;
		}
	}
}
