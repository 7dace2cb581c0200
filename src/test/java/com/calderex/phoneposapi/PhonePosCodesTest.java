/*
 * Plain JUnit checks of the phone-POS API's lookups. Failure reasons come from a number and a
 * status code, results from a terminal state, states from a number, and internal error reasons
 * from an error code. Languages come from two- or three-letter codes.
 */
package com.calderex.phoneposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationFailureReason;
import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationResult;
import com.calderex.phoneposapi.personalisationapi.constants.TerminalErrorMessage;
import com.calderex.phoneposapi.personalisationapi.constants.TerminalState;
import com.calderex.phoneposapi.transactionapi.data.TransactionLanguage;
import eu.elnerex.mapi.core.terminal.LanguageCode;
import org.junit.Test;

/** Phone-POS API: terminal status and error codes to outcomes, language codes to languages. */
public class PhonePosCodesTest {

    @Test
    public void personalisationCodesMapToOutcomes() {
        // The number 1 with status code "0614" picks INVALID_CREDENTIALS, and the next line shows
        // the constant returns that same code.
        assertEquals(PersonalisationFailureReason.INVALID_CREDENTIALS, PersonalisationFailureReason.from(1, "0614"));
        assertEquals("0614", PersonalisationFailureReason.INVALID_CREDENTIALS.getStatusCode());
        // With 102, the outdated reason wins even though the status code is the credentials one.
        assertEquals(PersonalisationFailureReason.GARNOMEX_IS_OUTDATED, PersonalisationFailureReason.from(102, "0614"));
        // A null status code, and a code no constant carries, both fall back to UNKNOWN.
        assertEquals(PersonalisationFailureReason.UNKNOWN, PersonalisationFailureReason.from(1, null));
        assertEquals(PersonalisationFailureReason.UNKNOWN, PersonalisationFailureReason.from(1, "9999"));
        assertEquals(PersonalisationResult.RECOVERY_NEEDED, PersonalisationResult.from(TerminalState.STATUS_TERMINAL_NOT_OPERATIONAL.status));
        assertEquals(PersonalisationResult.PERSONALIZATION_FAILED, PersonalisationResult.from(1));
        assertEquals(TerminalState.STATUS_APP_IS_OUTDATED, TerminalState.from(102));
        // An unmatched state number gives null, not a fallback constant.
        assertNull(TerminalState.from(4));
        assertEquals(TerminalErrorMessage.InternalError.BATTERY_LOW, new TerminalErrorMessage(2310).getReason());
        // -1 maps to NONE, while an unmatched code such as 7 maps to UNKNOWN.
        assertEquals(TerminalErrorMessage.InternalError.NONE, new TerminalErrorMessage(-1).getReason());
        assertEquals(TerminalErrorMessage.InternalError.UNKNOWN, new TerminalErrorMessage(7).getReason());
    }

    @Test
    public void languageCodesAreLookedUpIgnoringCase() {
        // fromIso takes two-letter codes only: "deu" is UNKNOWN there but DE through
        // fromIso639Value, and null is UNKNOWN.
        assertEquals(TransactionLanguage.DE, TransactionLanguage.fromIso("DE"));
        assertEquals(TransactionLanguage.DE, TransactionLanguage.fromIso639Value("deu"));
        assertEquals(TransactionLanguage.UNKNOWN, TransactionLanguage.fromIso("deu"));
        assertEquals(TransactionLanguage.UNKNOWN, TransactionLanguage.fromIso(null));
        // Upper-case "DEU" still resolves; an unmatched "xx" gives UNKNOWN.
        assertEquals(LanguageCode.DE, LanguageCode.fromIso639Value("DEU"));
        assertEquals(LanguageCode.UNKNOWN, LanguageCode.fromIso639Value("xx"));
    }
}
