/*
 * Inspects OPI XML messages exchanged with the terminal. The request ID is taken by parsing the
 * payload into a DOM and evaluating a precompiled XPath, while the message-type checks and the
 * E-Journal extraction work on the raw text. The parser, XPath and compiled expression are built
 * once in the constructor and reused by every call; these JAXP objects are not guaranteed to be
 * thread-safe. Any failure during setup is rethrown as a RuntimeException, so construction either
 * succeeds fully or throws.
 */
package eu.elnerex.mapi.opi.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Message analyzer that contains all the findings necessary to analyze the OPI message
 * received (from the terminal) and sent (to the terminal)
 */
public class OpiMessageAnalyzer {
    private DocumentBuilder builder;
    private XPath xPath;
    private XPathExpression requestIdXpathExpression;

    public OpiMessageAnalyzer() {
        initialize();
    }

    /**
     * The pattern is recompiled on every call, with case-insensitive matching and DOTALL so that .
     * also spans line breaks; the whole match (group 0), including the tags, is returned.
     */
    private Optional<String> findByPattern(String messageData, String pattern) {
        Pattern regexPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = regexPattern.matcher(messageData);
        if (matcher.find()) {
            return Optional.of(matcher.group());
        } else {
            return Optional.empty();
        }
    }

    private void initialize() {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so that external entities are never resolved
            try {
                // When the parser does not support this feature, the fallback only stops entity
                // references from being expanded.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                builderFactory.setExpandEntityReferences(false);
            }
            builder = builderFactory.newDocumentBuilder();

            XPathFactory xPathFactory = XPathFactory.newInstance();
            xPath = xPathFactory.newXPath();

            // Selects the RequestID attribute on any element, in document order.
            requestIdXpathExpression = xPath.compile("//@RequestID");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Optional<String> extractRequestId(String messagePayload) {
        try {
            // The string is encoded as UTF-8 before parsing; malformed XML surfaces as a
            // RuntimeException that wraps the SAXException.
            Document document = builder.parse(new ByteArrayInputStream(messagePayload.getBytes("UTF-8")));

            NodeList values = (NodeList) requestIdXpathExpression.evaluate(document, XPathConstants.NODESET);
            if (values != null && values.getLength() >= 1) {
                // Only the first value is relevant to extract the requestId
                return Optional.of(values.item(0).getNodeValue());
            }
        } catch (IOException | XPathExpressionException | SAXException env) {
            throw new RuntimeException("Failed to extract requestId from XML message", env);
        }
        // Reached when no element carries a RequestID attribute.
        return Optional.empty();
    }

    public boolean isCardServiceMessage(String messagePayload) {
        // Null-safe and case-insensitive; it matches any element name that starts with
        // cardservice, such as CardServiceRequest or CardServiceResponse.
        return (messagePayload != null && messagePayload.toLowerCase().contains("<cardservice"));
    }

    public boolean isDeviceRequest(String message) {
        // The required trailing space means it only matches when attributes follow the element
        // name.
        return message.toLowerCase().contains("<devicerequest ");
    }

    public String retrieveEJournalXml(String messagePayload) {
        try {
            Optional<String> firstValue;
            // Both searches run eagerly; the full element is preferred over the empty form, and
            // the greedy (.*) spans to the last closing tag.
            Stream<Optional<String>> matching = Stream.of(
                    findByPattern(messagePayload, "<E-Journal>(.*)</E-Journal>"),
                    findByPattern(messagePayload, "<E-Journal/>")
            );
            firstValue = matching.filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
            if (!firstValue.isPresent()) {
                // The catch below wraps this exception again, so callers see it as the cause.
                throw new RuntimeException("No E-Journal element found");
            }
            return firstValue.get();
        } catch (Exception env) {
            throw new RuntimeException(env);
        }
    }
}
