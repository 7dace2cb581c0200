/*
 * Receives number pad input: clear, backspace, or one entered string, which may also be "-" or
 * ",".
 */
package app.model.tse;

public interface NumberPadListener {
    void onClear();

    void onBackspace();

    void onDigitEntered(String digit);
}
