/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

/** The V1 transaction result; the app reads nothing from it. */
public class TransactionResultEntity {
}
