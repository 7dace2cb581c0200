/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds.data;

/** Several files that the display sent back. */
public class DSFiles {
}
