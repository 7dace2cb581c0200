package pages;

/**
 * The stream of pages that a stream provider hands out.
 */
public interface PageStream {
}
