package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.util.ValueChecks;

public class GermanEichrechtValidator {

  /**
   * Determines if the string is not a valid hexadecimal string.<br>
   * The string is considered valid only if it contains one or more hexadecimal.<br>
   * A hexadecimal consists in the characters 0 through 9, and A through F, both
   * uppercase and lowercase<br>
   *
   * @param string The string to check for validity.
   * @return True if the string is not a valid hexadecimal string; otherwise false.
   */
  private static boolean isNotHexadecimal(String string) {
    // matches() needs the whole string to be one or more hex digits. For example, "0aF3" passes,
    // while "0x1F" and "12 34" fail.
    Pattern p = Pattern.compile("\\p{XDigit}+");
    Matcher m = p.matcher(string);
    return !m.matches();
  }

  /**
   * Validate the given message
   *
   * @param message Containing the meter information
   * @throws ValidationException in case of error
   */
  public static void validateGermanEichrecht(GermanEichrecht message)
      throws ValidationException {
    // A message that is not present passes. A present one fails if the public key or the signed
    // meter value is blank or not purely hexadecimal.
    if (ValueChecks.isPresent(message) && ((ValueChecks.isBlank(message.publicKey())
                                    || ValueChecks.isBlank(message.signedMeterValue()))
                                   || isNotHexadecimal(message.publicKey())
                                   || isNotHexadecimal(message
                                                           .signedMeterValue()))) {
      throw new ValidationException(MAPIError.GERMAN_EICHRECHT_VALUE_ERROR);
    }
  }
}
