package hidden.javax.xml.stream;

/** The base of the XML stream parts that know where in the input they are; it declares nothing. */
public interface StreamBase {
}
