package actions;

/**
 * What a login reply asks of the user: to enter the credentials, to enter them again because they
 * were wrong, that the account is locked, or that the login is not complete yet.
 */
public enum PromptStep {
    ENTER_CREDENTIALS,
    INVALID_CREDENTIALS,
    SOFTPAY_LOCKED,
    INCOMPLETE
}
