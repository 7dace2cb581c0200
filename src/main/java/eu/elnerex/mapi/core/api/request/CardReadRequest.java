/*
 * Describes which card interfaces a card read should use (chip, magnetic stripe, contactless),
 * whether to read a Mifare UID, and a hash algorithm, customer salt index and AgeVerification.
 * Defaults live in private static methods and are exposed through public xxxDefault() wrappers, so
 * the nested builder can fill any flag its caller left unset. The builder records a Set flag next
 * to each boolean value, which lets an explicit false be told apart from a flag that was never
 * given.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.HashAlgorithm;

public class CardReadRequest {

	private boolean        chip;

	private boolean        magneticStripe;

	private boolean        contactless;

	private boolean        readMifareUID;

	private HashAlgorithm  hashAlgorithm;

	private String         customerSaltIndex;

	private AgeVerification ageVerification;
	
	/**
	 * Takes the hash algorithm and salt index before readMifareUID, an order that differs from the
	 * field order, and the builder relies on this exact position.
	 */
	public CardReadRequest(boolean chip, boolean magneticStripe, boolean contactless, HashAlgorithm hashAlgorithm,
			String customerSaltIndex, boolean readMifareUID, AgeVerification ageVerification) {
		super();
		this.chip = chip;
		this.magneticStripe = magneticStripe;
		this.contactless = contactless;
		this.hashAlgorithm = hashAlgorithm;
		this.customerSaltIndex = customerSaltIndex;
		this.readMifareUID = readMifareUID;
		this.ageVerification = ageVerification;
	}
	
	public static boolean chipDefault() {
		return defaultChip();
	}
	
	public static boolean contactlessDefault() {
		return defaultContactless();
	}
	
	public static CardReadRequestBuilder builder() {
		return new CardReadRequestBuilder();
	}
	
	public static boolean magneticStripeDefault() {
		return defaultMagneticStripe();
	}
	
	public static boolean readMifareUIDDefault() {
		return defaultReadMifareUID();
	}
	
	public AgeVerification ageVerification() {
		return this.ageVerification;
	}

	public boolean chip() {
		return this.chip;
	}

	public boolean contactless()  {
		return this.contactless;
	}

	public String customerSaltIndex() {
		return this.customerSaltIndex;
	}

	public HashAlgorithm hashAlgorithm() {
		return this.hashAlgorithm;
	}

	public boolean magneticStripe() {
		return this.magneticStripe;
	}

	public boolean readMifareUID() {
		return this.readMifareUID;
	}

	/**
	 * Sets the four flags to their defaults (true, true, true, false) and leaves hashAlgorithm,
	 * customerSaltIndex and ageVerification null, the same result as an empty builder().build().
	 */
	public CardReadRequest() {
		this.chip 					= defaultChip();
		this.magneticStripe         = defaultMagneticStripe();
		this.contactless            = defaultContactless();
		this.readMifareUID          = defaultReadMifareUID();
	}

	/**
	 * Changing a default here changes both the no-argument constructor and every builder that
	 * leaves the flag unset.
	 */
	private static boolean defaultChip() {
		return true;
	}

	private static boolean defaultContactless() {
		return true;
	}

	private static boolean defaultMagneticStripe() {
		return true;
	}

	private static boolean defaultReadMifareUID() {
		return false;
	}

	public static class CardReadRequestBuilder {

		/**
		 * Each xxxValue is read only when its matching xxxSet is true; otherwise a plain false
		 * value could not be told apart from an unset one.
		 */
		private boolean        chipValue;
		private boolean        chipSet;
		private boolean        magneticStripeValue;
		private boolean        magneticStripeSet;
		private boolean        contactlessValue;
		private boolean        contactlessSet;
		private boolean        readMifareUIDValue;
		private boolean        readMifareUIDSet;
		private HashAlgorithm  hashAlgorithm;
		private String         customerSaltIndex;
		private AgeVerification ageVerification;

		public CardReadRequestBuilder ageVerification(
				AgeVerification ageVerification) {
			this.ageVerification = ageVerification;
			return this;
		}

		/**
		 * Example: builder().chip(false).contactless(true).build() yields chip false,
		 * magneticStripe true by default, contactless true, and readMifareUID false by default.
		 */
		public CardReadRequest build() {
			boolean chipValue = this.chipValue;
			if (!this.chipSet) {
				chipValue = CardReadRequest.chipDefault();
			}
			boolean magneticStripeValue = this.magneticStripeValue;
			if (!this.magneticStripeSet) {
				magneticStripeValue = CardReadRequest.magneticStripeDefault();
			}
			boolean contactlessValue = this.contactlessValue;
			if (!this.contactlessSet) {
				contactlessValue = CardReadRequest.contactlessDefault();
			}
			boolean readMifareUIDValue = this.readMifareUIDValue;
			if (!this.readMifareUIDSet) {
				readMifareUIDValue = CardReadRequest.readMifareUIDDefault();
			}
			return new CardReadRequest(chipValue, magneticStripeValue, contactlessValue, this.hashAlgorithm, this.customerSaltIndex, readMifareUIDValue, this.ageVerification);
		}

		/**
		 * Setting both the value and the Set flag means chip(false) overrides the default, and if
		 * chip is called twice, the last call wins.
		 */
		public CardReadRequestBuilder chip(boolean chipValue) {
			this.chipValue = chipValue;
			this.chipSet = true;
			return this;
		}

		public CardReadRequestBuilder contactless(boolean contactlessValue) {
			this.contactlessValue = contactlessValue;
			this.contactlessSet = true;
			return this;
		}

		public CardReadRequestBuilder customerSaltIndex(String customerSaltIndex) {
			this.customerSaltIndex = customerSaltIndex;
			return this;
		}

		public CardReadRequestBuilder hashAlgorithm(HashAlgorithm hashAlgorithm) {
			this.hashAlgorithm = hashAlgorithm;
			return this;
		}

		public CardReadRequestBuilder magneticStripe(boolean magneticStripeValue) {
			this.magneticStripeValue = magneticStripeValue;
			this.magneticStripeSet = true;
			return this;
		}

		public CardReadRequestBuilder readMifareUID(boolean readMifareUIDValue) {
			this.readMifareUIDValue = readMifareUIDValue;
			this.readMifareUIDSet = true;
			return this;
		}

		/**
		 * Prints the raw stored values, not the defaults build() would use, so an unset chip shows
		 * as chip$value=false.
		 */
		public String toString() {
			return "CardReadRequest.CardReadRequestBuilder(chip$value=" + this.chipValue + ", magneticStripe$value=" + this.magneticStripeValue + ", contactless$value=" + this.contactlessValue + ", hashAlgorithm=" + this.hashAlgorithm + ", customerSaltIndex=" + this.customerSaltIndex + ", readMifareUID$value=" + this.readMifareUIDValue + ", ageVerification=" + this.ageVerification + ")";
		}
	}
}
