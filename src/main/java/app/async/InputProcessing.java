/*
 * Parses a typed or scanned input string into sale fields and leaves the results in public fields
 * for the caller to read. There are three entry points, and all of them fill the same fields.
 * processWithSettingKeyInputProcessingPatterns matches the input against fixed-length patterns,
 * which initCustomPatterns must load first or the list stays empty. processKeyboardInput splits
 * the text at configured delimiter characters, and processBarcode decodes numeric codes by their
 * leading digits. Each returns true when it recognised the input, and error may hold a message
 * even then; no method resets the result fields as a group, so values from an earlier call remain
 * unless a later path overwrites them.
 */
package app.async;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.settings3.SettingKey;

import java.util.ArrayList;

/**
 * All state is public and unsynchronized, and the scratch buffers are rewritten on every pattern
 * attempt, so two calls running at once on one instance would mix their captures.
 */
public final class InputProcessing {

    /**
     * Quantity in the product's unit; the pattern path and the weight barcode divide by 1000 when
     * the matched active product uses kg, while the keyboard path keeps the parsed value.
     */
    public Double quantity;
    /**
     * Decimal amount; the barcode path can make it negative, and sets it to null for codes that
     * carry no price.
     */
    public Double price;
    /**
     * Only processKeyboardInput flags values outside -100 to 100, and even then the out-of-range
     * value stays here.
     */
    public Double discount;
    /**
     * Search text rather than an id: captured characters, a barcode prefix, the whole barcode, or
     * the literal prefix when a pattern has no product field.
     */
    public String product;
    public String customer;
    public String bookingText;
    /**
     * Text after the last delimiter in processKeyboardInput; it stays unset when the input ends
     * with a delimiter.
     */
    public String remainder;

    /**
     * Set only by the pattern path and the weight barcode; other barcode cases set quantity to 1
     * without touching this flag.
     */
    public boolean hasQuantity = false;
    /**
     * processKeyboardInput assigns price without setting this flag.
     */
    public boolean hasPrice = false;

    /**
     * Each later failure replaces the earlier message; for two barcode prefixes it holds a warning
     * while the method still returns true.
     */
    public Message2 error;
    /**
     * Raw list of trimmed, lowercased pattern strings in setting order, filled by
     * initCustomPatterns.
     */
    public ArrayList customPatterns = new ArrayList();

    /**
     * Scratch buffers shared by all pattern attempts; after a failed attempt they keep partial
     * captures until the next attempt empties them.
     */
    public StringBuilder literalBuffer = new StringBuilder();
    public StringBuilder customerBuffer = new StringBuilder();
    public StringBuilder productBuffer = new StringBuilder();
    public StringBuilder quantityBuffer = new StringBuilder();
    public StringBuilder priceBuffer = new StringBuilder();
    public StringBuilder discountBuffer = new StringBuilder();
    public StringBuilder bookingBuffer = new StringBuilder();

    /**
     * Forwards unchanged, so both names share one implementation.
     */
    public final boolean processCustomPatterns(String inputString) {
        return processWithSettingKeyInputProcessingPatterns(inputString);
    }

    /**
     * Tries the patterns in list order and stops at the first one whose every character is
     * satisfied. A delimiter character copies the input character into that field's buffer, '?'
     * accepts any character, and any other character must equal the lowercased input character.
     * Example with product delimiter 'p' and quantity delimiter 'q': pattern 'ab?ppppqq' on input
     * 'AB7123405' gives product '1234' and quantity 5. Returns false when the list is empty or
     * nothing matches, and then no result field is changed.
     */
    public final boolean processWithSettingKeyInputProcessingPatterns(String inputString) {
        int position;
        char[] inputArray;
        char patternDelimiter;
        // An empty list means initCustomPatterns has not run or the setting is blank, so the
        // method goes straight to false.
        if (!customPatterns.isEmpty()) {

            // Indexed in step with each pattern, which is why only patterns of equal length are
            // tried.
            inputArray = inputString.toCharArray();
            // an empty setting falls back to the key's default delimiter
            Character customerDelimiter = (SettingKey.KEYBOARD_DELIMITER_CUSTOMER.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_CUSTOMER.getString() : (String) SettingKey.KEYBOARD_DELIMITER_CUSTOMER.defaultValue).charAt(0);
            Character productDelimiter = (SettingKey.KEYBOARD_DELIMITER_PRODUCT.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_PRODUCT.getString() : (String) SettingKey.KEYBOARD_DELIMITER_PRODUCT.defaultValue).charAt(0);
            Character quantityDelimiter = (SettingKey.KEYBOARD_DELIMITER_QUANTITY.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_QUANTITY.getString() : (String) SettingKey.KEYBOARD_DELIMITER_QUANTITY.defaultValue).charAt(0);
            Character priceDelimiter = (SettingKey.KEYBOARD_DELIMITER_PRICE.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_PRICE.getString() : (String) SettingKey.KEYBOARD_DELIMITER_PRICE.defaultValue).charAt(0);
            Character discountDelimiter = (SettingKey.KEYBOARD_DELIMITER_DISCOUNT.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_DISCOUNT.getString() : (String) SettingKey.KEYBOARD_DELIMITER_DISCOUNT.defaultValue).charAt(0);
            // Delimiters are read once per call, so a settings change takes effect with the next
            // input.
            Character bookingDelimiter = (SettingKey.KEYBOARD_DELIMITER_BOOKINGTEXT.getString().length() > 0 ? SettingKey.KEYBOARD_DELIMITER_BOOKINGTEXT.getString() : (String) SettingKey.KEYBOARD_DELIMITER_BOOKINGTEXT.defaultValue).charAt(0);

            ArrayList custPatternTemp;
            char[] patternArray;
            // literal characters are only collected before the first field character
            boolean noPrefix;
            boolean copySuccess;
            boolean segmentFound = false;
            // The loop runs over a copy, so refilling customPatterns during the loop does not
            // disturb it.
            custPatternTemp = new ArrayList(customPatterns);
            for (Object aCustPatternTemp : custPatternTemp) {
                final String custPattern = (String) aCustPatternTemp;
                // Reset for each pattern so every attempt starts in the prefix state and counts as
                // a match until a character fails.
                noPrefix = true;
                copySuccess = true;
                // Length gate: a pattern only describes inputs of its own length.
                if (custPattern.length() == 0 || custPattern.length() != inputString.length()) {
                    continue;
                }
                // Cleared before each attempt so captures from a rejected pattern never leak into
                // the accepted one.
                literalBuffer.setLength(0);
                customerBuffer.setLength(0);
                productBuffer.setLength(0);
                quantityBuffer.setLength(0);
                priceBuffer.setLength(0);
                discountBuffer.setLength(0);
                bookingBuffer.setLength(0);
                patternArray = custPattern.toCharArray();
                for (position = 0; position < custPattern.length(); position = position + 1) {
                    patternDelimiter = patternArray[position];
                    // Field delimiters are tested before '?' and literals, customer first; if two
                    // settings share a character, or a delimiter equals '?', the earlier branch
                    // wins.
                    if (patternDelimiter == customerDelimiter) {
                        customerBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == productDelimiter) {
                        productBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == quantityDelimiter) {
                        quantityBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == priceDelimiter) {
                        priceBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == discountDelimiter) {
                        discountBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == bookingDelimiter) {
                        bookingBuffer.append(inputArray[position]);
                        noPrefix = false;
                    } else if (patternDelimiter == '?') {
                        // wildcard: any character matches
                        if (noPrefix) {
                            literalBuffer.append(inputArray[position]);
                        }
                    } else if (patternDelimiter == Character.toLowerCase(inputArray[position])) {
                        // Compares against the lowercased input character, which pairs with the
                        // lowercasing in initCustomPatterns, so input 'A' or 'a' both match
                        // pattern 'a'.
                        if (noPrefix) {
                            literalBuffer.append(inputArray[position]);
                        }
                    } else {
                        // A single mismatch rejects the whole pattern at once and moves on to the
                        // next one.
                        copySuccess = false;
                        break;
                    }
                }
                // The first full match wins and later patterns are not tried, so more specific
                // patterns must come earlier in the setting.
                if (copySuccess) {
                    segmentFound = true;
                    AppLogger.warnTagged("Speedy", "InputProcessing.processCustomPatterns: pattern '" + custPattern + "' matched for inputString '" + inputString + "'");
                    break;
                }
            }

            if (segmentFound) {
                // Without product characters the literal prefix becomes the product: pattern
                // 'ab??qq' on 'AB1203' gives product 'AB12' and quantity 3.
                if (productBuffer.length() > 0) {
                    product = productBuffer.toString();
                } else {
                    product = literalBuffer.toString();
                }
                // Customer and booking text are only overwritten when captured, whereas quantity,
                // price and discount receive the parse result even when it is null.
                if (customerBuffer.length() > 0) {
                    customer = customerBuffer.toString();
                }
                // A null parse result leaves hasQuantity unchanged.
                quantity = Utility.parseDoubleLocale(quantityBuffer.toString(), null);
                if (quantity != null) {
                    hasQuantity = true;
                    // Takes the first visible ACTIVE product whose search match succeeds and whose
                    // unit is kg, and divides by 1000: quantity text '1250' becomes 1.25.
                    for (Object o : Product.getVisible()) {
                        Product pd = (Product) o;
                        if (pd.status != ItemStatus.ACTIVE) {
                            continue;
                        }
                        if (pd.matchesSearchTerm(product, false) && pd.getQuantityUnitOrDefault().equals("kg")) {
                            // in grams
                            quantity = quantity / 1000d;
                            break;
                        }
                    }
                }
                // The text is kept so the separator check below can tell whether a decimal
                // separator was typed.
                String priceStr = priceBuffer.toString();
                price = Utility.parseDoubleLocale(priceStr, null);
                if (price != null) {
                    // Text containing '.' or ',' is kept as parsed and not scaled.
                    if (!(priceStr.contains(".") || priceStr.contains(","))) {
                        // interpret it as price in cent:
                        // 1030 is interpreted as 10,30
                        price = price / 100d;
                    }
                    hasPrice = true;
                }

                // Assigned without a range check and without a has-flag.
                discount = Utility.parseDoubleLocale(discountBuffer.toString(), null);

                if (bookingBuffer.length() > 0) {
                    bookingText = bookingBuffer.toString();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Splits the input at configured delimiter characters in postfix form: the text since the
     * previous delimiter belongs to the field whose delimiter ends it. Only fields whose
     * KEYBOARD_ENTER flag is on get a delimiter, and with none on it returns false and changes
     * nothing. Example with quantity delimiter '*': in '3*4711', position 1 sets quantity 3, and
     * the last position stores remainder '4711'. A parse failure sets error, but scanning
     * continues and the result is still true.
     */
    public final boolean processKeyboardInput(String inputString) {
        Character productDelimiter;
        Character customerDelimiter;
        Character quantityDelimiter;
        Character priceDelimiter;
        Character discountDelimiter;
        Character bookingTextDelimiter;
        char inputArray[];
        int start = 0;
        if (!(SettingKey.KEYBOARD_ENTER_CUSTOMER.getBoolean() || SettingKey.KEYBOARD_ENTER_PRICE.getBoolean() || SettingKey.KEYBOARD_ENTER_QUANTITY.getBoolean() || SettingKey.KEYBOARD_ENTER_PRODUCT.getBoolean() || SettingKey.KEYBOARD_ENTER_DISCOUNT.getBoolean() || SettingKey.KEYBOARD_ENTER_BOOKINGTEXT.getBoolean())) {
            return false;
        }
        inputArray = inputString.toCharArray();
        // Each enabled delimiter is the first character of its setting, read directly without the
        // default fallback used by the pattern path.
        customerDelimiter = SettingKey.KEYBOARD_ENTER_CUSTOMER.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_CUSTOMER.getString().charAt(0) : null;
        productDelimiter = SettingKey.KEYBOARD_ENTER_PRODUCT.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_PRODUCT.getString().charAt(0) : null;
        quantityDelimiter = SettingKey.KEYBOARD_ENTER_QUANTITY.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_QUANTITY.getString().charAt(0) : null;
        priceDelimiter = SettingKey.KEYBOARD_ENTER_PRICE.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_PRICE.getString().charAt(0) : null;
        discountDelimiter = SettingKey.KEYBOARD_ENTER_DISCOUNT.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_DISCOUNT.getString().charAt(0) : null;
        bookingTextDelimiter = SettingKey.KEYBOARD_ENTER_BOOKINGTEXT.getBoolean() ? SettingKey.KEYBOARD_DELIMITER_BOOKINGTEXT.getString().charAt(0) : null;

        // Empty input skips the loop and returns true with no field set.
        for (int position = 0; position < inputString.length(); position++) {

            if (customerDelimiter != null && inputArray[position] == customerDelimiter) {
                // A segment can be empty, for example a delimiter at position 0 yields
                // substring(0, 0).
                customer = inputString.substring(start, position);
                start = position + 1;
            } else if (productDelimiter != null && inputArray[position] == productDelimiter) {
                product = inputString.substring(start, position);
                start = position + 1;
            } else if (quantityDelimiter != null && inputArray[position] == quantityDelimiter) {
                quantity = Utility.parseDoubleLocale(inputString.substring(start, position),
                        null);
                // The message is lbl_inputError with $1 replaced by the offending text, plus the
                // field label in parentheses.
                if (quantity == null) {
                    error = Message2.newError();
                    error.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_inputError).replace("$1", inputString.substring(start, position)) + " (" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_quantity) + ")");
                }
                // Start advances even after a failed parse, so the next field begins after this
                // delimiter.
                start = position + 1;
            } else if (priceDelimiter != null && inputArray[position] == priceDelimiter) {
                price = Utility.parseDoubleLocale(inputString.substring(start, position), null);
                if (price == null) {
                    error = Message2.newError();
                    error.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_inputError).replace("$1", inputString.substring(start, position)) + " (" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_price) + ")");
                } else if (SettingKey.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
                    // interpret it as price in cent:
                    // 1030 is interpreted as 10,30
                    if ((price - Math.floor(price)) == 0) {
                        // Only whole values are scaled: '250' becomes 2.50, while '10.5' has a
                        // fraction and stays 10.5.
                        price = price / 100d;
                    }
                }
                start = position + 1;
            } else if (discountDelimiter != null && inputArray[position] == discountDelimiter) {
                discount = Utility.parseDoubleLocale(inputString.substring(start, position), null);
                // A null or out-of-range value such as '150' sets the error, but the parsed number
                // still stays in discount.
                if (discount == null || discount < -100d || discount > 100d) {
                    error = Message2.newError();
                    error.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_inputError).replace("$1", inputString.substring(start, position)) + " (" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_discount) + ")");
                }
                start = position + 1;
            } else if (bookingTextDelimiter != null && inputArray[position] == bookingTextDelimiter) {
                bookingText = inputString.substring(start, position);
                start = position + 1;
            }
            // The remainder is taken only at the last character; when that character is itself a
            // delimiter, start equals the length and the remainder stays unset.
            if (position == inputString.length() - 1) {
                if (start < inputString.length()) {
                    remainder = inputString.substring(start);
                }
            }
        }
        return true;
    }

    /**
     * Chooses a decoding by the first three characters read as an integer; non-numeric text gives
     * -1 and falls through to false. The fixed offsets expect at least 3 characters on every call
     * and at least 12 for the price and quantity cases.
     */
    public final boolean processBarcode(String inputString) {
        int barcodetyp = Utility.parseIntOrDefault(inputString.substring(0, 3), false, -1);
        switch (barcodetyp) {
            case 419:
            case 414:
            case 439:
            case 434:
                // The product is the first 8 characters, and the next four digits are cents:
                // '0250' gives 2.50.
                product = inputString.substring(0, 8);
                quantity = 1d;
                price = Utility.parseIntOrDefault(inputString.substring(8, 12), false, null) / 100d; // cent!
                hasPrice = true;

                // For these two prefixes error carries a warning while the method still returns
                // true.
                if (barcodetyp == 439 || barcodetyp == 434) {
                    error = Message2.newWarning();
                    error.setResource(R.string.txt_barcodescannerInputProcessingEAN13_ageRestriction);
                }
                return true;
            // Prefixes 200 through 299 share one branch, which then decides by the first two
            // digits and the five digits after them.
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 269:
            case 270:
            case 271:
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 281:
            case 282:
            case 283:
            case 284:
            case 285:
            case 286:
            case 287:
            case 288:
            case 289:
            case 290:
            case 291:
            case 292:
            case 293:
            case 294:
            case 295:
            case 296:
            case 297:
            case 298:
            case 299:
                //
                // price or weight is embedded in digits 8 to 12
                //
                int indicator1 = Utility.parseIntOrDefault(inputString.substring(0, 2), false, -1);
                // The two special cases for 22 must be tested before the general 21/22 rule, which
                // would give them a positive price.
                int indicator2 = Utility.parseIntOrDefault(inputString.substring(2, 7), false, -1);
                if (indicator1 == 22 && indicator2 == 10000) {
                    product = inputString.substring(0, 7); // first 7 digits
                    quantity = 1d;
                    price = Utility.parseIntOrDefault(inputString.substring(7, 12), false, 0) / 100d; // cent!
                    hasPrice = true;
                    return true;
                }
                if (indicator1 == 22 && indicator2 == 20000) {
                    product = inputString.substring(0, 7); // first 7 digits
                    quantity = 1d;
                    // Example: digits '2220000' followed by '00150' give -150 cents, so price is
                    // -1.50.
                    price = -1 * Utility.parseIntOrDefault(inputString.substring(7, 12), false, 0) / 100d; // cent!
                    hasPrice = true;
                    return true;
                }
                // Prefixes 21 and 22, and 23 only when the COUNTRY setting is 'AT', carry a price
                // in cents: '01299' gives 12.99, and unparsable digits give 0.
                if (indicator1 == 21 || indicator1 == 22 || (indicator1 == 23 && SettingKey.COUNTRY.getString().equals("AT"))) {
                    product = inputString.substring(0, 7); // first 7 digits
                    quantity = 1d;
                    price = Utility.parseIntOrDefault(inputString.substring(7, 12), false, 0) / 100d; // cent!
                    hasPrice = true;
                    return true;
                }
                // Prefixes 28 and 29, and 27 only for 'AT', carry a quantity instead of a price,
                // so price is set to null.
                if (indicator1 == 28 || indicator1 == 29 || (indicator1 == 27 && SettingKey.COUNTRY.getString().equals("AT"))) {
                    product = inputString.substring(0, 7); // first 7 digits
                    // Five digits read as a count: '00750' is 750, or 0.75 after the kg division
                    // below.
                    quantity = (double) Utility.parseIntOrDefault(inputString.substring(7, 12), false, 0);
                    hasQuantity = true;
                    price = null;
                    for (Object o : Product.getVisible()) {
                        Product pd = (Product) o;
                        if (pd.status != ItemStatus.ACTIVE) {
                            continue;
                        }
                        if (pd.matchesSearchTerm(product, false) && pd.getQuantityUnitOrDefault().equals("kg")) {
                            // in grams
                            quantity = quantity / 1000d;
                            return true;
                        }
                    }
                    // Returned whether or not a kg product matched; the loop only decides the
                    // division.
                    return true;
                }
                // Other two-digit prefixes in this range, such as 20 or 25, are not handled and
                // give false.
                return false;
            case 978:
            case 979:
                // The whole input becomes the product, with quantity 1 and no price.
                product = inputString;
                quantity = 1d;
                price = null;
                return true;
        }
        return false;
    }

    /**
     * Rebuilds customPatterns from the multi-line setting: the value is trimmed and split at '\n',
     * and each line is trimmed, lowercased and kept if non-empty. Trimming also drops the carriage
     * return left by CRLF line ends. Lowercasing also applies to delimiter characters inside a
     * pattern, which then equal only lowercase delimiter settings.
     */
    public final void initCustomPatterns() {
        AppLogger.warnTagged("Speedy", "InputProcessing.initCustomPatterns...");
        // Cleared first, so a null or blank setting leaves an empty list and the pattern path
        // returns false.
        customPatterns.clear();
        String customPatternsSetting = SettingKey.INPUT_PROCESSING_PATTERNS.getString();

        if (customPatternsSetting != null) {

            customPatternsSetting = customPatternsSetting.trim();
            if (customPatternsSetting.length() != 0) {
                // Blank lines between patterns survive the split but are dropped by the length
                // check below.
                String[] split = customPatternsSetting.split("\n");
                for (String item : split) {
                    item = item.trim();
                    item = item.toLowerCase();
                    if (item.length() > 0) {
                        customPatterns.add(item);
                    }
                }
            }
        }
    }

}
