/*
 * Tests an object against a fixed language code, with kind choosing which one of three comparisons
 * is used.
 */
package com.calderex.phoneposapi.transactionapi.data;

import eu.elnerex.mapi.core.terminal.LanguageCode;

import java.util.function.Predicate;

/**
 * Shared predicate for language lookups; {@code kind} selects which comparison against {@code code} is used.
 */
public final class LanguageMatcher implements Predicate {
    public final int kind;
    public final String code;

    public LanguageMatcher(final String code, final int kind) {
        this.kind = kind;
        this.code = code;
    }

    @Override
    public final boolean test(final Object o) {
        // Kinds 0 and 1 cast the object to TransactionLanguage, and any other kind, negatives
        // included, casts it to LanguageCode, so an object of the wrong type throws
        // ClassCastException.
        switch (kind) {
            case 0:
                return TransactionLanguage.matchesValue(code, (TransactionLanguage) o);
            case 1:
                return TransactionLanguage.matchesIso639Value(code, (TransactionLanguage) o);
            default:
                return LanguageCode.matchesIso639Value(code, (LanguageCode) o);
        }
    }
}
