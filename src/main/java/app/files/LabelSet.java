/*
 * Holds four mutable text slots, each starting as null.
 */
package app.files;

public final class LabelSet {

    public String firstText;

    public String secondText;

    public String thirdText;

    public String fourthText;
}
