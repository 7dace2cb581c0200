/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

/** The registration request; it carries no fields of its own. */
public class RegisterEntity {
}
