/*
 * Parses a stream into a DOM and reads single tag texts from it, reporting failure as null or an
 * empty string instead of throwing.
 */
package it.nbf.applibrary;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML answers of the host web service.
 */
public class XmlParser {

    /**
     * Returns the DOM of the stream, or null when it can't be parsed.
     */
    public Document parseDocument(InputStream inputStream) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            // Every exception ends here, whether from malformed XML or a read error, so callers
            // must check for null.
            return null;
        }
    }

    /**
     * Text of the first element of that name under the element, "" when there is none.
     */
    public String getTagValue(Element element, String tagName) {
        // getElementsByTagName searches all descendants in document order, so a tag nested at any
        // depth counts as a match.
        NodeList nl = element.getElementsByTagName(tagName);
        if (nl.getLength() == 0) {
            return "";
        }
        return nl.item(0).getTextContent();
    }
}
