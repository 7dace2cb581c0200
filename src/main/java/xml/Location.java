package xml;

public interface Location extends xml.Location {

    /**
     * A shared instance used wherever a location is unknown.
     */
    NullLocation NULL_LOCATION = new NullLocation();

    Location getContext();
}
