/*
 * Turns a BaseResult into a period closing result by passing each of its fields to the superclass
 * constructor, and adds a merchant receipt. The receipt stays null until setMerchantReceipt is
 * called.
 */
package com.calderex.phoneposapi.transactionapi.data;

public class PeriodClosingResult extends BaseResult {

    private TransactionReceipt merchantReceipt;

    /**
     * A null baseResult throws NullPointerException on the first field access.
     */
    public PeriodClosingResult(BaseResult baseResult) {
        super(baseResult.state, baseResult.errorCode, baseResult.errorText, baseResult.transactionOverview, baseResult.terminalId,
                baseResult.terminalConfiguration, baseResult.oamServerApplications, baseResult.cardCircuits, baseResult.requestTypes, baseResult.reconciliationResponse,
                baseResult.transactionDeclineInformation, baseResult.paymentAuthenticationDetails, baseResult.trackingToken, baseResult.passwordLevel,
                baseResult.passwordCheck, baseResult.openPreAuthorisations, baseResult.elmeVersionInfo, baseResult.cashbackPossible);
    }

    public TransactionReceipt getMerchantReceipt() { return this.merchantReceipt; }

    public void setMerchantReceipt(TransactionReceipt merchantReceipt) { this.merchantReceipt = merchantReceipt; }

}
