package org.galvirio.ccs.camera.sal.xml.maker;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.camera.sal.xml.InfluxIdentifierValidator;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Amends and checks the SAL XML documents.
 */
public class XMLUtils {

    /**
     * Replaces what lies between the start and end marker comments of the existing document's
     * root with the content of the generated document's root; the rest is kept.
     *
     * @param existing the document to amend
     * @param generated the document whose content goes between the markers
     * @param startMarker the text of the comment that opens the part
     * @param endMarker the text of the comment that closes the part
     */
    public void replacePartOfDocument(Document existing, Document generated, String startMarker, String endMarker) {
        Element root = existing.getDocumentElement();
        Node start = findComment(root, startMarker);
        Node end = findComment(root, endMarker);
        if (start == null || end == null) {
            throw new IllegalArgumentException("The document has no " + startMarker + " and " + endMarker + " comments");
        }
        while (start.getNextSibling() != end) {
            root.removeChild(start.getNextSibling());
        }
        NodeList children = generated.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            root.insertBefore(existing.importNode(children.item(i), true), end);
        }
    }

    private Node findComment(Element root, String text) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Comment && ((Comment) n).getData().trim().equals(text)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Lists the items whose EFDB_Name the validator rejects, with the origin "dict" for an item
     * between the CONFIGURATION and ENDCONFIGURATION comments and "xml" for one outside them.
     *
     * @return the violations, none for a grandfathered pair or a disabled validator
     */
    public List<InfluxViolation> findInfluxViolations(Document document, InfluxIdentifierValidator validator) {
        List<InfluxViolation> result = new ArrayList<>();
        if (!validator.isEnabled()) {
            return result;
        }
        boolean generated = false;
        for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Comment) {
                String text = ((Comment) n).getData().trim();
                if (text.equals("CONFIGURATION")) {
                    generated = true;
                } else if (text.equals("ENDCONFIGURATION")) {
                    generated = false;
                }
            } else if (n instanceof Element) {
                addViolations((Element) n, generated ? "dict" : "xml", validator, result);
            }
        }
        return result;
    }

    private void addViolations(Element topicElement, String origin, InfluxIdentifierValidator validator, List<InfluxViolation> result) {
        NodeList topics = topicElement.getElementsByTagName("EFDB_Topic");
        String topic = topics.getLength() > 0 ? topics.item(0).getTextContent().trim() : "";
        NodeList names = topicElement.getElementsByTagName("EFDB_Name");
        for (int i = 0; i < names.getLength(); i++) {
            String field = names.item(i).getTextContent().trim();
            List<String> reasons = validator.violations(field);
            if (!reasons.isEmpty() && !validator.isGrandfathered(topic, field)) {
                result.add(new InfluxViolation(topic, field, origin, reasons));
            }
        }
    }

    /**
     * A field name that is not a safe InfluxDB identifier.
     */
    public static class InfluxViolation {

        private final String topic;
        private final String field;
        private final String origin;
        private final List<String> reasons;

        InfluxViolation(String topic, String field, String origin, List<String> reasons) {
            this.topic = topic;
            this.field = field;
            this.origin = origin;
            this.reasons = reasons;
        }

        public String getTopic() {
            return topic;
        }

        public String getField() {
            return field;
        }

        /**
         * @return "dict" for a generated item, "xml" for one of the committed part of the file
         */
        public String getOrigin() {
            return origin;
        }

        public List<String> getReasons() {
            return reasons;
        }
    }
}
