package connection;

import pages.PageStream;

/**
 * Gives the stream of pages that a printout is written to.
 */
public interface StreamProvider {
    PageStream getPageStream();
}
