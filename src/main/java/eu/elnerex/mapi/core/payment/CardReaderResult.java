/*
 * Builds card-reader outcomes from a PaymentResultConvertible through two static factories and
 * exposes the reading state and the terminal state. Both factories map the overall result into
 * ResultState and convert the card reading state. They also wrap the terminal state in a new
 * TerminalConfiguration and copy the serial number. The failure factory also copies the error text
 * and error code.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.requests.ResultState;

public class CardReaderResult extends Result {

  private CardReadingState cardReadingState;

  /**
   * Creates the result for a successful invocation of the card reader.
   *
   * @param result Source of the result data, see {@link PaymentResultConvertible}
   */
  public static CardReaderResult success(PaymentResultConvertible result) {
    CardReaderResult cardReaderResult = new CardReaderResult();
    // The overall result is passed in its string form, so ResultState.from receives its toString
    // output rather than the value itself.
    cardReaderResult.state = ResultState.from(result.overallResult().toString());
    cardReaderResult.cardReadingState = CardReadingState.from(result.cardReadingState());
    cardReaderResult.terminalConfiguration =
        TerminalConfiguration.builder().terminalState(result.terminalState()).build();
    cardReaderResult.serialNumber = result.serialNumber();
    return cardReaderResult;
  }

  /**
   * Creates the result for a failed invocation of the card reader.
   *
   * @param result Source of the result data, see {@link PaymentResultConvertible}
   */
  public static CardReaderResult failure(PaymentResultConvertible result) {
    CardReaderResult cardReaderResult = new CardReaderResult();
    cardReaderResult.state = ResultState.from(result.overallResult().toString());
    cardReaderResult.cardReadingState = CardReadingState.from(result.cardReadingState());
    cardReaderResult.errorText = result.elmeErrorText();
    cardReaderResult.errorCode = result.elmeErrorCode();
    cardReaderResult.terminalConfiguration =
        TerminalConfiguration.builder().terminalState(result.terminalState()).build();
    cardReaderResult.serialNumber = result.serialNumber();
    return cardReaderResult;
  }

  public CardReadingState cardReadingState() {
    return cardReadingState;
  }

  /**
   * Returns null when no terminal configuration is set, for example on an instance made with the
   * implicit default constructor rather than a factory.
   */
  public TerminalState terminalState() {
    return terminalConfiguration() != null
        ? terminalConfiguration().terminalState()
        : null;
  }

  @Override
  public String toString() {
    return "CardReaderResult{" +
               "cardReadingState=" + cardReadingState +
               ", terminalState=" + terminalState() +
               "} " + super.toString();
  }
}
