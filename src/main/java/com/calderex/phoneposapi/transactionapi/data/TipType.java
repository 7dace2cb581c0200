/*
 * Lists three tip modes; the constants carry no values or behavior.
 */
package com.calderex.phoneposapi.transactionapi.data;

public enum TipType {
    NONE,

    EXCLUDED_FROM_SUM,

    SPECIFIED_AFTER_PAYMENT
}
