/*
 * Computes a CRC32 over an XML document as the maker serializes it, and reads back the per-topic
 * checksums that were written into a document as comments. The two methods are independent: one
 * hashes output text, the other parses comment text.
 */
package org.galvirio.ccs.camera.sal.xml.util;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.galvirio.ccs.camera.sal.xml.XMLMaker2;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Computes and reads back the checksums of the generated XML.
 */
public class ChecksumExtractorUtils {

    /**
     * The whole comment body must match: optional whitespace, the fixed prefix, a possibly
     * negative integer and a trailing L. For example, " CCS: Dictionary_Checksum: 123L " yields
     * 123.
     */
    private static final Pattern CHECKSUM = Pattern.compile("\\s*CCS: Dictionary_Checksum: (-?\\d+)L\\s*");

    /**
     * @return the checksum of the whole document, as the maker writes it
     */
    public static long checkXML(XMLMaker2 maker, Document document) throws TransformerException {
        StringWriter out = new StringWriter();
        // Hashing the serialized text rather than the tree makes the result depend on formatting
        // as well as content.
        maker.writeXML(new StreamResult(out), document);
        CRC32 crc = new CRC32();
        crc.update(out.toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * @return topic name -> the checksum in that topic's "CCS: Dictionary_Checksum" comment
     */
    public Map<String, Long> extractChecksums(Document document) {
        Map<String, Long> result = new LinkedHashMap<>();
        NodeList topics = document.getElementsByTagName("EFDB_Topic");
        for (int i = 0; i < topics.getLength(); i++) {
            Element topic = (Element) topics.item(i);
            // Scans every child of the topic element's parent, so a checksum comment anywhere
            // among its siblings counts. When names or comments repeat, the last one read wins.
            for (Node n = topic.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Comment) {
                    Matcher m = CHECKSUM.matcher(((Comment) n).getData());
                    if (m.matches()) {
                        result.put(topic.getTextContent().trim(), Long.parseLong(m.group(1)));
                    }
                }
            }
        }
        return result;
    }
}
