/*
 * Holds the options for a card detection call in final fields, so an instance cannot change after
 * construction: a TokenPurpose, a Money amount, two inclusion flags and an Environment. It is made
 * through the five-argument constructor or the nested builder, and it is the argument type of
 * TerminalApi.cardDetection.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;

public class CardDetectionRequest {
	
	private final TokenPurpose tokenPurpose;
	/**
	 * May be null when the builder never set it, and this class does no checks on it.
	 */
	private final Money amount;
	private final boolean includeFlexo;
	private final boolean includeCardTunnel;
	private final Environment environment;
	
	public CardDetectionRequest(final TokenPurpose tokenPurpose,
			final Money amount, final boolean includeFlexo,
			final boolean includeCardTunnel, final Environment environment) {
		this.tokenPurpose = tokenPurpose;
		this.amount = amount;
		this.includeFlexo = includeFlexo;
		this.includeCardTunnel = includeCardTunnel;
		this.environment = environment;
	}
		
	public static CardDetectionRequestBuilder builder(){
		return new CardDetectionRequestBuilder();
	}

	public Money amount(){
		return this.amount;
	}

	public Environment environment(){
		return this.environment;
	}

	public boolean includeCardTunnel(){
		return this.includeCardTunnel;
	}

	public boolean includeFlexo (){
		return this.includeFlexo;
	}

	public TokenPurpose tokenPurpose (){
		return this.tokenPurpose;
	}

	/**
	 * Builder booleans start as false and object fields as null, so builder().build() gives no
	 * purpose, no amount, no environment and both flags off.
	 */
	public static class CardDetectionRequestBuilder {
		private Money amount;
		private Environment environment;
		private boolean includeCardTunnel;
		private boolean includeFlexo;
		private TokenPurpose tokenPurpose;

		public  CardDetectionRequestBuilder amount(Money amount) {
			this.amount = amount;
			return this;
		}

		/**
		 * Argument order matches the constructor: purpose, amount, includeFlexo,
		 * includeCardTunnel, environment. Swapping the two boolean arguments would still compile,
		 * so keep this order.
		 */
		public CardDetectionRequest build() {
			return new CardDetectionRequest(this.tokenPurpose, this.amount, this.includeFlexo, this.includeCardTunnel, this.environment);
		}

		public CardDetectionRequestBuilder environment(Environment environment) {
			this.environment = environment;
			return this;
		}

		public CardDetectionRequestBuilder includeCardTunnel(boolean includeCardTunnel) {
			this.includeCardTunnel = includeCardTunnel;
			return this;
		}

		public CardDetectionRequestBuilder includeFlexo(boolean includeFlexo) {
			this.includeFlexo = includeFlexo;
			return this;
		}

		public String toString() {
			return "CardDetectionRequest.CardDetectionRequestBuilder(tokenPurpose=" + this.tokenPurpose + ", amount=" + this.amount + ", includeFlexo=" + this.includeFlexo + ", includeCardTunnel=" + this.includeCardTunnel + ", environment=" + this.environment + ")";
		}

		public CardDetectionRequestBuilder tokenPurpose(TokenPurpose tokenPurpose) {
			this.tokenPurpose = tokenPurpose;
			return this;
		}
	}
}
