/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds;

public final class SF {
    /** The package of the display service on the secondary screen. */
    public static final String SUNMI_DSD_PACKNAME = "sunmi.dsd";

    private SF() {
    }
}
