package eu.elnerex.mapi.opi.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class for analyzing OPI XML messages to extract single attributes via XPath.
 */
public class OpiMessageAnalyzer {

    /**
     * DocumentBuilder and XPathExpression are not required to be thread-safe. One analyzer must
     * not parse from several threads at once.
     */
    private DocumentBuilder builder;
    private XPath xPath;
    private XPathExpression requestIdXpathExpression;
    private XPathExpression requestTypeXpathExpression;

    public OpiMessageAnalyzer() {
        initialize();
    }

    /**
     * Any setup failure is rethrown unchecked, so the constructor itself throws.
     */
    private void initialize() {
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            XPathFactory xPathfactory = XPathFactory.newInstance();
            xPath = xPathfactory.newXPath();
            // "//" matches the attribute on any element. Callers only use the first match in
            // document order.
            requestIdXpathExpression = xPath.compile("//@RequestID");
            requestTypeXpathExpression = xPath.compile("//@RequestType");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extract the RequestID from an OPI XML message
     * @param opiMessage The OPI XML message
     * @return Optional containing the RequestID if found
     */
    public Optional<String> extractRequestId(String opiMessage) {
        // Unlike the other extractors, a parse or XPath failure is rethrown here rather than
        // swallowed. A null message throws NullPointerException from getBytes. A well-formed
        // message without the attribute gives an empty Optional.
        try {
            Document document = builder.parse(new ByteArrayInputStream(opiMessage.getBytes("UTF-8")));
            NodeList result = (NodeList) requestIdXpathExpression.evaluate(document, XPathConstants.NODESET);
            if (result != null && result.getLength() >= 1) {
                // For an attribute node, getNodeValue is the attribute's value. An empty attribute
                // gives Optional.of(""), not empty.
                return Optional.of(result.item(0).getNodeValue());
            }
        } catch (IOException | XPathExpressionException | SAXException e) {
           throw new RuntimeException("Failed to extract requestId from XML message", e);
        }
        return Optional.empty();
    }

    /**
     * Extract the RequestType from an OPI XML message
     * @param opiMessage The OPI XML message
     * @return Optional containing the RequestType if found
     */
    public Optional<String> extractRequestType(String opiMessage) {
        // Same lookup as extractRequestId, but malformed XML yields an empty Optional instead of
        // an exception.
        try {
            Document document = builder.parse(new ByteArrayInputStream(opiMessage.getBytes("UTF-8")));
            NodeList result = (NodeList) requestTypeXpathExpression.evaluate(document, XPathConstants.NODESET);
            if (result != null && result.getLength() >= 1) {
                return Optional.of(result.item(0).getNodeValue());
            }
        } catch (IOException | XPathExpressionException | SAXException e) {
            // Silently fail - return empty if we can't extract
        }
        return Optional.empty();
    }

    /**
     * Check if the message is an AbortRequest
     * @param opiMessage The OPI XML message
     * @return true if this is an AbortRequest
     */
    public boolean isAbortRequest(String opiMessage) {
        // Only the first RequestType counts, and the comparison is exact and case-sensitive.
        // Malformed XML gives false.
        try {
            Document document = builder.parse(new ByteArrayInputStream(opiMessage.getBytes("UTF-8")));
            NodeList result = (NodeList) requestTypeXpathExpression.evaluate(document, XPathConstants.NODESET);
            if (result != null && result.getLength() >= 1) {
                String requestType = result.item(0).getNodeValue();
                return "AbortRequest".equals(requestType);
            }
        } catch (IOException | XPathExpressionException | SAXException e) {
            // Silently fail - return false if we can't determine
        }
        return false;
    }

    /**
     * Check if the message is a CardService request
     * @param opiMessage The OPI XML message
     * @return true if this appears to be a CardService message
     */
    public boolean isCardServiceMessage(String opiMessage) {
        // Plain substring check with no XML parsing, ignoring case. "<service" also matches any
        // tag that starts with it, e.g. "<ServiceRequest".
        if (opiMessage == null) {
            return false;
        }
        // Check for CardService or Service tag
        return opiMessage.toLowerCase().contains("<cardservice") ||
               opiMessage.toLowerCase().contains("<service");
    }
}
