/*
 * Adds a getContext link and a shared NULL_LOCATION to StAX locations.
 */
package xml;

public interface Location extends javax.xml.stream.Location {

    NullLocation NULL_LOCATION = new NullLocation();

    Location getContext();
}
