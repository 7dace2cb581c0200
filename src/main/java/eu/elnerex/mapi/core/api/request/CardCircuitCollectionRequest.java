/*
 * Bundles a list of CardCircuit objects, a CardCircuitStateType and a list of strings into one
 * mutable request object. It can be filled in three ways: the three-argument constructor, fluent
 * setters that replace a field and return this, or the nested builder. The builder's build()
 * passes its fields to that constructor in circuits, state, strings order.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuitStateType;

import java.util.List;

public class CardCircuitCollectionRequest {

	/**
	 * Lists are stored as the references given, not as copies, so later changes the caller makes
	 * to a list are visible through the getters.
	 */
	private List<CardCircuit> cardCircuits;

	private CardCircuitStateType cardCircuitState;

	private List<String> cardCircuitCollection;
	
	public CardCircuitCollectionRequest(final List<CardCircuit> cardCircuits,
			final CardCircuitStateType cardCircuitState, final List<String> cardCircuitCollection) {
		this.cardCircuits = cardCircuits;
		this.cardCircuitState = cardCircuitState;
		this.cardCircuitCollection = cardCircuitCollection;
	}
		
	public static CardCircuitCollectionRequestBuilder builder(){
		return new CardCircuitCollectionRequestBuilder();
	}

	/**
	 * Setters accept null and replace the previous value with it, and nothing checks that the
	 * state fits the circuits.
	 */
	public CardCircuitCollectionRequest cardCircuitCollection(List<String> cardCircuitCollection){
		this.cardCircuitCollection = cardCircuitCollection;
		return this;
	}

	public CardCircuitCollectionRequest cardCircuitState(CardCircuitStateType cardCircuitState){
		this.cardCircuitState = cardCircuitState;
		return this;
	}

	public CardCircuitCollectionRequest cardCircuits(List<CardCircuit> cardCircuits){
		this.cardCircuits = cardCircuits;
		return this;
	}

	public List<String> cardCircuitCollection(){
		return this.cardCircuitCollection;
	}

	public CardCircuitStateType cardCircuitState(){
		return this.cardCircuitState;
	}

	public List<CardCircuit> cardCircuits(){
		return this.cardCircuits;
	}

	public static class CardCircuitCollectionRequestBuilder {
		private List<String> cardCircuitCollection;
		private CardCircuitStateType cardCircuitState;
		private List<CardCircuit> cardCircuits;

		/**
		 * Any field left unset is passed as null; for example,
		 * builder().cardCircuitState(s).build() yields null for both lists.
		 */
		public CardCircuitCollectionRequest build() {
			return new CardCircuitCollectionRequest(this.cardCircuits, this.cardCircuitState, this.cardCircuitCollection);
		}

		public CardCircuitCollectionRequestBuilder cardCircuitCollection(List<String> cardCircuitCollection) {
			this.cardCircuitCollection = cardCircuitCollection;
			return this;
		}

		public CardCircuitCollectionRequestBuilder cardCircuitState(CardCircuitStateType cardCircuitState) {
			this.cardCircuitState = cardCircuitState;
			return this;
		}

		public CardCircuitCollectionRequestBuilder cardCircuits(List<CardCircuit> cardCircuits) {
			this.cardCircuits = cardCircuits;
			return this;
		}

		/**
		 * Lists are printed through their own toString, so an unset list shows as null.
		 */
		public String toString() {
			return "CardCircuitCollectionRequest.CardCircuitCollectionRequestBuilder(cardCircuits=" + this.cardCircuits + ", cardCircuitState=" + this.cardCircuitState + ", cardCircuitCollection=" + this.cardCircuitCollection + ")";
		}
	}
}
