/*
 * Generates the SAL XML files for three cameras and writes a checksum properties file for each
 * camera and SAL type. main passes each camera's output subdirectory and the shared checksum
 * directory to makeAllXML, which reuses one XMLMaker2. For each camera it first writes the
 * combined telemetry and SettingsApplied files, then one file per agent for every SAL type. The
 * combined SettingsApplied file is merged into the copy already on disk and checked against the
 * Influx identifier rules before it is written. Checksums are recomputed from the dictionaries
 * rather than read from the written files, and extractChecksumsForXMLFile later reads them back
 * from classpath resources.
 */
package org.galvirio.ccs.camera.sal.xml.maker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.galvirio.ccs.camera.sal.xml.InfluxIdentifierValidator;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;
import org.galvirio.ccs.camera.sal.xml.util.ChecksumExtractorUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MakeAllXML {
            
    private static final Logger LOG = Logger.getLogger(MakeAllXML.class.getName());
    /**
     * Shared by every call to checkMergedForInfluxViolations, so one validator instance judges all
     * merged documents.
     */
    private static final InfluxIdentifierValidator INFLUX_VALIDATOR = new InfluxIdentifierValidator();

    public static void main(String[] args) throws Exception {
        System.setProperty("no.missing.sal.class.warning", "true"); // Suppress warnings about missing SAL classes.
        // Needs at least two arguments: args[0] is the XML output root and args[1] the checksum
        // directory; with fewer, these lines throw ArrayIndexOutOfBoundsException.
        File outputLocation = new File(args[0]);
        File checksumOutputLocation = new File(args[1]);
        // java.io.File resolves the leading-slash child under the parent, so each camera gets its
        // own subdirectory, while all three cameras share one checksum directory.
        makeAllComCamXML(new File(outputLocation, "/CCCamera/"), checksumOutputLocation);
        makeAllMainCameraXML(new File(outputLocation, "/MTCamera/"), checksumOutputLocation);
        makeAllAuxTelXML(new File(outputLocation, "/ATCamera/"), checksumOutputLocation);        
    }
    
    private static void makeAllAuxTelXML(File outputLocation, File checksumOutputLocation) throws ParserConfigurationException, IOException, ClassNotFoundException, TransformerException, SAXException, XPathExpressionException {
        makeAllXML(outputLocation, Camera.AUXTEL, checksumOutputLocation);
    }
    

    private static void makeAllComCamXML(File outputLocation, File checksumOutputLocation) throws ParserConfigurationException, IOException, ClassNotFoundException, TransformerException, SAXException, XPathExpressionException {
        makeAllXML(outputLocation, Camera.COMCAM, checksumOutputLocation);
    }
    
    private static void makeAllMainCameraXML(File outputLocation, File checksumOutputLocation) throws IOException, ParserConfigurationException, ClassNotFoundException, TransformerException, SAXException, XPathExpressionException {
        makeAllXML(outputLocation, Camera.MAIN_CAMERA, checksumOutputLocation);
    }
    

    /**
     * The single maker is reused for both combined files and every per-agent file of this camera.
     */
    private static void makeAllXML(File outputLocation, Camera camera, File checksumOutputLocation) throws ParserConfigurationException, IOException, ClassNotFoundException, TransformerException, SAXException, XPathExpressionException {
        XMLMaker2 maker = new XMLMaker2(false);
        // Creates the camera directory before any write; its boolean result is ignored, so an
        // existing directory is fine.
        outputLocation.mkdirs();
        // First telemetry
        makeAllXMLForConfiguration(outputLocation, MakeXMLConfiguration.getInstance(camera, XMLMaker2.SALType.TELEMETRY), maker);
        // Then SettingsApplied
        makeAllXMLForConfiguration(outputLocation, MakeXMLConfiguration.getInstance(camera, XMLMaker2.SALType.SETTINGS_APPLIED), maker);
        // Then the rest
        for (XMLMaker2.SALType type : XMLMaker2.SALType.values()) {
            // The loop covers every SALType, including TELEMETRY and SETTINGS_APPLIED, so those
            // types also get per-agent files besides the combined ones written above.
            MakeXMLConfiguration xmlConfig = MakeXMLConfiguration.getInstance(camera, type);
            for (MakeXMLConfiguration.DictionaryConfiguration dictConfig : xmlConfig.getOrderedListOfDictionaryConfigurations()) {
                File outputFileName = new File(outputLocation, xmlConfig.getXMLFileNameForAgent(dictConfig.getAgentName()));
                // A configuration narrowed to this agent's dictionary, so the document holds only
                // that agent's content.
                MakeXMLConfiguration agentConfig = MakeXMLConfiguration.getInstance(camera, type, dictConfig.getAgentName(), dictConfig.getDictionary());
                Document document = maker.createXML(agentConfig);
                maker.writeXML(new StreamResult(outputFileName), document);
                LOG.log(Level.INFO, "Wrote {0}", outputFileName);
            }

            // Also output the checksums for the entire file.
            writeAllXMLChecksums(xmlConfig, checksumOutputLocation);
        }
    }

    /**
     * Writes the combined file named by getXMLFileName; for SETTINGS_APPLIED that file must
     * already exist at the output path, or parsing it throws before anything is written.
     */
    private static void makeAllXMLForConfiguration(File outputLocation, MakeXMLConfiguration config, XMLMaker2 maker) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
        File outputFileName = new File(outputLocation, config.getXMLFileName());
        Document document = maker.createXML(config);
        if (config.getSALType() == XMLMaker2.SALType.SETTINGS_APPLIED) {
            // There are special rules for SettingsApplied files because they have to be amended rather than just re-created.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The previously written file is the base of the result, so what is on disk decides
            // the final SettingsApplied content.
            Document doc = db.parse(outputFileName);
            XMLUtils xmlUtils = new XMLUtils();
            // The freshly generated document and the two marker names are handed to
            // replacePartOfDocument, so the existing file is amended rather than replaced.
            xmlUtils.replacePartOfDocument(doc, document, "CONFIGURATION", "ENDCONFIGURATION");
            // From here on, both the Influx check and the write use the merged document, not the
            // generated one.
            document = doc;
            // An exception here aborts before writeXML, so a merged document with violations never
            // overwrites the file.
            checkMergedForInfluxViolations(document, outputFileName);
        }
        // Writes back to the same path that was parsed above.
        maker.writeXML(new StreamResult(outputFileName), document);
        System.out.println("Wrote " + outputFileName);
    }

    /**
     * Fail, before the merged XML is written, if it declares any field that is
     * not a safe InfluxDB identifier.
     *
     * @param document the merged document about to be written
     * @param outputFileName used in the error message for locating the violation
     * @throws RuntimeException naming each violating topic/field and why
     */
    static void checkMergedForInfluxViolations(Document document, File outputFileName) {
        // A new XMLUtils is built for each check; each returned violation carries its topic,
        // field, origin and reasons.
        List<XMLUtils.InfluxViolation> violations =
                new XMLUtils().findInfluxViolations(document, INFLUX_VALIDATOR);
        // Having no violations is the only path that returns normally.
        if (violations.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("Field names that are not safe InfluxDB identifiers in ")
                .append(outputFileName).append(":\n");
        // Each violation becomes one indented line such as "  topic.field [origin=dict] ->
        // reasons".
        for (XMLUtils.InfluxViolation v : violations) {
            sb.append("  ").append(v.getTopic()).append('.').append(v.getField())
                    .append(" [origin=").append(v.getOrigin()).append("] -> ")
                    .append(v.getReasons()).append('\n');
        }
        // The message ends with remediation that depends on the origin, and names the system
        // property, taken from the validator's constant, that turns the checks off.
        sb.append("Fix: origin=dict -> rename in the dictionary or XML generation; ")
                .append("origin=xml -> rename in the committed XML. ")
                .append("For a pre-existing collision only, add the (topic, field) pair to ")
                .append("influxdb-name-exceptions.txt")
                .append(". Disable all checks with -D")
                .append(InfluxIdentifierValidator.ENABLE_PROPERTY).append("=false.");
        throw new RuntimeException(sb.toString());
    }

    
    /**
     * Derives the same name as writeAllXMLChecksums: the combined XML name with ".xml" replaced by
     * ".properties", so "X.xml" becomes "X.properties".
     */
    public static String getChecksumsFile(Camera camera, XMLMaker2.SALType saltype) {
        return MakeXMLConfiguration.getInstance(camera, saltype).getXMLFileName().replace(".xml", ".properties");
    }
    
     /**
      * This text becomes the header comment of the stored properties file.
      */
     public static String getChecksumsMessage(Camera camera, XMLMaker2.SALType saltype) {
         return String.format("Camera: %s SALType: %s", camera, saltype);
     }
    
    /**
     * Runs once per SAL type, after that type's per-agent files are written; the checksums come
     * from a fresh generation, not from the files just written.
     */
    private static void writeAllXMLChecksums(MakeXMLConfiguration xmlConfig, File checksumOutputLocation) throws IOException, ClassNotFoundException, ParserConfigurationException, TransformerException, XPathExpressionException {
        Camera camera = xmlConfig.getCamera();
        XMLMaker2.SALType saltype = xmlConfig.getSALType();
        Map<String, Long> computed = computeChecksumsForAllXML(camera, saltype);
        String fileName = xmlConfig.getXMLFileName().replace(".xml", ".properties");
        checksumOutputLocation.mkdirs();
        File checksumFile = new File(checksumOutputLocation , fileName);
        System.out.println("Updating checksum file " + checksumFile.getAbsolutePath());
        // The LinkedHashMap gives the store its order: component entries and topic entries appear
        // in dictionary order.
        OrderedProperties.store(computed, new PrintStream(checksumFile), getChecksumsMessage(camera, saltype));   
    }

    /**
     * Keys are component names, holding whole-document checksums, mixed with per-topic keys from
     * extractChecksums; it uses its own maker so it can be called outside makeAllXML.
     */
    public static Map<String, Long> computeChecksumsForAllXML(Camera camera, XMLMaker2.SALType saltype) throws ParserConfigurationException, TransformerException, IOException, ClassNotFoundException, XPathExpressionException {
        Map<String, Long> result = new LinkedHashMap<String, Long>();
        XMLMaker2 maker = new XMLMaker2(false);
        ChecksumExtractorUtils utils = new ChecksumExtractorUtils();
        MakeXMLConfiguration config = MakeXMLConfiguration.getInstance(camera, saltype);
        List<MakeXMLConfiguration.DictionaryConfiguration> dictConfigs = config.getOrderedListOfDictionaryConfigurations();
        for (MakeXMLConfiguration.DictionaryConfiguration dictConfig : dictConfigs) {
            SALClassDescriptionMaker descriptionMaker = new SALClassDescriptionMaker(dictConfig, config.getMapping());
            if (! descriptionMaker.getSALClassDescriptions().isEmpty()) {
                // We skip empty XMLs
                Document document = maker.createDocument(config.getSALType());
                maker.generateXML(document, descriptionMaker);
                // Checksum of the whole generated document, stored under the component name.
                long checkSum = ChecksumExtractorUtils.checkXML(maker, document);
                // If two dictionaries share a component name, the later checksum overwrites the
                // earlier one.
                result.put(dictConfig.getComponentName(), checkSum);

                // Per-topic checksums.
                result.putAll(utils.extractChecksums(document));
            }
        } 
        return result;
    }
    
    /**
     * Extract the checksums stored in the resource file related with an xml file.
     *
     * @param xmlFile the xml file name, possibly with a path
     * @return the checksums, empty if there is no such resource
     */
    public static Map<String, Long> extractChecksumsForXMLFile(String xmlFile) {
        // A path such as "dir/Foo.xml" becomes "Foo.properties"; only the part after the last
        // slash is kept.
        String fileName = xmlFile.replace(".xml", ".properties");
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        Map<String, Long> read = new LinkedHashMap<>();
        // A relative resource name resolves against this class's package on the classpath.
        try ( InputStream in = MakeAllXML.class.getResourceAsStream(fileName)) {
            if (in == null) {
                // In case there is no checksum resource
                return read;
            }
            OrderedProperties.load(read, in);
        } catch (IOException e) {
            // I/O failures while reading are rethrown unchecked; a missing resource is not an
            // error and gives an empty map.
            throw new RuntimeException("Failed to read checksums ", e);
        }
        return read;
    }
    
}
