/*
 * Mutable data holder for a terminal menu exchange, with fluent getters and setters for every
 * field. It also offers a helper that hashes the stored password together with a caller-supplied
 * number into a lowercase SHA-256 hex string, with generateHash calling sha256, which calls
 * bytesToHex.
 */
package eu.elnerex.mapi.core;

import text.util.StringUtils;

import eu.elnerex.mapi.core.payment.TextLine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(fluent = true)
@AllArgsConstructor
@Setter
public class Menu {

    @Getter
    private String title;
    @Getter
    private Map<String, String> item;
    @Getter
    private Integer selectedItem;
    @Getter
    private String unpredictableNumber;
    @Getter
    private String password;
    @Getter
    private Integer length;
    @Getter
    private String command;
    @Getter
    private Integer decimal;
    @Getter
    private String chars;
    @Getter
    private Double amount;
    @Getter
    private List<String> ticket;
    @Getter
    private List<TextLine> textLines;
    @Getter
    private Boolean confirmation;

    /**
     * Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0a" and -1 becomes
     * "ff"; a 32-byte digest gives 64 characters.
     */
    private String bytesToHex(final byte[] hash) {
        var hexString = new StringBuilder(2 * hash.length);

        for (var i = 0; i < hash.length; i++) {
            var hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    private String sha256(final String base) throws NoSuchAlgorithmException {
        var digest = MessageDigest.getInstance("SHA-256");
        var hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
        return bytesToHex(hash);
    }

    /**
     * Hashes the password field as set at call time joined with the argument, not with the
     * unpredictableNumber field. Throws when SHA-256 is unavailable.
     */
    public String generateHash(final String unpredictableNumber) throws NoSuchAlgorithmException {
        return sha256(StringUtils.concat(password, unpredictableNumber));
    }

}
