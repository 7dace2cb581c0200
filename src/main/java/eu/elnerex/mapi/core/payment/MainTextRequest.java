package eu.elnerex.mapi.core.payment;

/**
 * Class used to transfer a Main Text.
 */
public class MainTextRequest extends DisplayTextRequest {

  /**
   * Identifier of the text.
   */
  private String textID;

  /**
   * Language code of the text.
   */
  private String languageCode;

  /**
   * Text only; the text ID and language code stay null. The three-argument constructor sets them.
   */
  public MainTextRequest(String text) {
    super(text);
  }

  public MainTextRequest(String text, String textID, String languageCode) {
    super(text);
    this.textID = textID;
    this.languageCode = languageCode;
  }

  public String languageCode() {
    return languageCode;
  }

  public String textID() {
    return textID;
  }
}
