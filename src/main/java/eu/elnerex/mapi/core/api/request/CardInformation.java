/*
 * Holds three card data strings in mutable fields, set through the constructor or through
 * chainable fluent setters.
 */
package eu.elnerex.mapi.core.api.request;

public class CardInformation {

	private String cardPan;

	private String expiryDate;

	private String cvv2;
	
	/**
	 * Values are stored as given, with no format or length checks, so null or empty strings pass
	 * through.
	 */
	public CardInformation(final String cardPan,
			final String expiryDate, final String cvv2) {
		super();
		this.cardPan = cardPan;
		this.expiryDate = expiryDate;
		this.cvv2 = cvv2;
	}

	public CardInformation cardPan(String cardPan){
		this.cardPan = cardPan;
		return this;
	}

	public CardInformation cvv2(String cvv2){
		this.cvv2 = cvv2;
		return this;
	}

	public CardInformation expiryDate(String expiryDate){
		this.expiryDate = expiryDate;
		return this;
	}

	public String cardPan(){
		return this.cardPan;
	}

	public String cvv2(){
		return this.cvv2;
	}

	public String expiryDate(){
		return this.expiryDate;
	}
}
