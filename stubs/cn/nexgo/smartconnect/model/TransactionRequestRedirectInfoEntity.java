/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

/** The activity that the terminal app returns to after a transaction. */
public class TransactionRequestRedirectInfoEntity {
    private String packageName;
    private String clazz;

    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setClazz(String clazz) { this.clazz = clazz; }
}
