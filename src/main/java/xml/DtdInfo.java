package xml;

/**
 * Gives access to the DOCTYPE details of the current document. Each item applies only when the
 * document declares it.
 */
public interface DtdInfo {

    /**
     * Method that should return (if applicable) public identifier of DTD of
     * this document.
     */
    String getDTDPublicId();

    /**
     * Method that should return (if applicable) system identifier of DTD of
     * this document.
     */
    String getDTDSystemId();

    /**
     * Method that should return (if applicable) internal subset contents for
     * DOCTYPE declaration of this document.
     */
    String getDTDInternalSubset();

    /**
     * Method that should return (if applicable) name of root element of this
     * document.
     */
    String getDTDRootName();

    /**
     * Method that returns a reference to internal DTD representation for the
     * document, if available.
     */
    Object getProcessedDTD();

}
