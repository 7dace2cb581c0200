/* Stand-in for the Nexgo SmartConnect SDK of a payment terminal's service (not on this machine): called members only. */
package cn.nexgo.smartconnect.model;

public class StateResultEntity {
    private int state;

    public int getState() { return state; }
}
