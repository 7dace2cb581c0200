/* Stand-in for the SUNMI DS SDK, the link to a secondary customer display (not on this machine): called members only. */
package sunmi.ds.data;

/** A file that the display sent back. */
public class DSFile {
}
