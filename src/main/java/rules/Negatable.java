package rules;

/**
 * An object that can be negated.
 */
public interface Negatable {

	/**
	 * True when the term or condition is inverted; a Term then prints with a leading "!".
	 */
	public boolean isNegated();
}
