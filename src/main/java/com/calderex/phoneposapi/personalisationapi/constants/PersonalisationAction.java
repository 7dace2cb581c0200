/*
 * Lists the personalisation modes, each tied to an intent action string that getName returns.
 */
package com.calderex.phoneposapi.personalisationapi.constants;

/**
 * Defines a PersonalisationAction that defines the personalisation of the terminal
 */
public enum PersonalisationAction {
    DEFAULT("com.calderex.sandbox.garnomex.action.PERSONALISE"),
    AUTOMATED_ENROLMENT("com.calderex.sandbox.garnomex.action.PERSONALISE_WITH_AUTO_AUTH"),
    OTP("com.calderex.sandbox.garnomex.action.PERSONALISE_WITH_PREDEFINED_TID"),
    ;
    private String name;

    private PersonalisationAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
