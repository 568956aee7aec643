package org.galvirio.ccs.camera.sal.xml;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galvirio.ccs.camera.sal.classes.SALClassDescription;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.LocationVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.PatternMatchedSALVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription.SALVariable;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration.DictionaryConfiguration;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This version of the class is set up to take a Mapping with a List of
 * PatternPlus's. And that will be used for creating the pattern matching for
 * topics, isArray, multiplicity, counts, etc.
 *
 */
public class XMLMaker2 {

    private final boolean verbose;

    private final UnitConverter unitConverter = new UnitConverter();

    private final TypeConverter typeConverter = new TypeConverter();

    private static final Logger LOG = Logger.getLogger(XMLMaker2.class.getName());

    /**
     * Simple enum to reflect the topic type: telemetry or event.
     */
    public enum SALType {

        /**
         * The SAL topic type is Telemetry.
         */
        TELEMETRY("Telemetry", "_Telemetry.xml"),
        /**
         * The SAL topic type is Event.
         */
        SETTINGS_APPLIED("Event", "_Events.xml");

        private final String type;

        private final String xmlFileSuffix;

        SALType(String type, String xmlFileSuffix) {
            this.type = type;
            this.xmlFileSuffix = xmlFileSuffix;
        }

        String getSchema() {
            return this.type;
        }

        public String getXMLFileSuffix() {
            return xmlFileSuffix;
        }

        /**
         * Only event topics get "Configuration" appended to the class name; generateXML relies on
         * this suffix to decide whether to add the version item.
         */
        public String getClassNameAppendage() {
            return this == SALType.SETTINGS_APPLIED ? "Configuration" : "";
        }

    }

    public XMLMaker2(boolean verbose) {
        this.verbose = verbose;
    }

    public Document createXML(MakeXMLConfiguration config) throws ParserConfigurationException, TransformerException {
        Document document = createDocument(config.getSALType());
        List<DictionaryConfiguration> dictConfigs = config.getOrderedListOfDictionaryConfigurations();
        for (DictionaryConfiguration dictConfig : dictConfigs) {
            SALClassDescriptionMaker descriptionMaker = new SALClassDescriptionMaker(dictConfig, config.getMapping());     // makes the hierarchical descriptions
            generateXML(document, descriptionMaker);
        }
        return document;
    }

    /**
     * Helper method for creating a D.O.M. document
     *
     * @param salType the type is either telemetry or event
     * @return the document
     * @throws ParserConfigurationException
     */
    public Document createDocument(SALType salType) throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.newDocument();
        Element rootEle = dom.createElement("SAL" + salType.getSchema() + "Set");
        // setAttributeNS with the XMLSchema-instance namespace makes the serializer declare the
        // xsi prefix on the root element.
        rootEle.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:noNamespaceSchemaLocation", "https://raw.githubusercontent.com/lsst-ts/ts_xml/develop/python/lsst/ts/xml/data/schema/SAL" + salType.getSchema() + "Set.xsd");
        dom.appendChild(rootEle);
        return dom;
    }

    public void addXML(Document document, DictionaryConfiguration dictConfig, Mapping mapping) throws IOException, ParserConfigurationException, TransformerException, ClassNotFoundException {
        SALClassDescriptionMaker infoMaker = new SALClassDescriptionMaker(dictConfig, mapping);
        generateXML(document, infoMaker);
    }

    /**
     *
     * @param dictConfig the dictionary configuration
     * @param mapping the mapping
     * @return The Document with the generated XML
     */
    public Document makeXMLFromDictionary(DictionaryConfiguration dictConfig, Mapping mapping) throws ParserConfigurationException, TransformerException, ClassNotFoundException, IOException {
        return makeXMLFromDictionary(dictConfig, mapping, dictConfig.getLevel() );
    }    

    /**
     *
     * @param dictConfig the dictionary configuration
     * @param mapping the mapping
     * @param level override level
     * @return The Document with the generated XML
     */
    public Document makeXMLFromDictionary(DictionaryConfiguration dictConfig, Mapping mapping, int level) throws ParserConfigurationException, TransformerException, ClassNotFoundException, IOException {
        SALType type = dictConfig.getSALType();
        Document document = createDocument(type);
        SALClassDescriptionMaker infoMaker = new SALClassDescriptionMaker(dictConfig, mapping, level);
        generateXML(document, infoMaker);
        return document;
    }

    /**
     * The D.O.M. document to add to.
     *
     * @param dom the document
     * @param descMaker descriptions from dictionary
     * @throws ParserConfigurationException
     * @throws TransformerConfigurationException
     * @throws TransformerException
     */
    public void generateXML(Document dom, SALClassDescriptionMaker descMaker) throws ParserConfigurationException, TransformerConfigurationException, TransformerException {
        generateXML(dom, descMaker, descMaker.getLevel());
    }
    
        /**
     * The D.O.M. document to add to.
     *
     * @param dom the document
     * @param descMaker descriptions from dictionary
     * @throws ParserConfigurationException
     * @throws TransformerConfigurationException
     * @throws TransformerException
     */
    public void generateXML(Document dom, SALClassDescriptionMaker descMaker, int level) throws ParserConfigurationException, TransformerConfigurationException, TransformerException {

        SALType salType = descMaker.getDictionaryConfiguration().getSALType();

        Map<String, SALClassDescription> salClassDescriptions = descMaker.getSALClassDescriptions();
        String subsystemName = descMaker.getDictionaryConfiguration().getCSCName();
        // The first child of the document is assumed to be the root element created by
        // createDocument; appending to a document that has a leading comment or other node would
        // fail this cast.
        Element rootEle = (Element) dom.getChildNodes().item(0);

        // this should point to only one schema (telem vs events) at a time so the class name appendage should be trustworthy
        String classNameAppendage = salType.getClassNameAppendage();

        if (verbose) {
            for (Map.Entry<String, SALClassDescription> key : salClassDescriptions.entrySet()) {
                System.out.println(" Class Name " + key.getKey());
                System.out.println(key.getValue());
            }
        }

        /**
         * Aggregate error messages from this loop so you can be lombastic about
         * them at the end.
         **/
        StringBuilder summaryOfMissingDescriptions = new StringBuilder("Topics with missing descriptions:\n");
        boolean missingDescriptions = false;
        StringBuilder summaryOfMissingUnits = new StringBuilder("Topics with missing units:\n");
        boolean missingUnits = false;
        // This loop goes through the classes of the descriptions.
        for (Map.Entry<String, SALClassDescription> entry : salClassDescriptions.entrySet()) {

            // The subsystem name is rewritten inside the loop, so once it contains "comcam" every
            // topic from this call uses "CCCamera".
            if( subsystemName.contains("comcam")) {
                subsystemName = "CCCamera";   //FIXME - hack so that "comcam" is "CCCamera"
            }

            String topicName = entry.getValue().getTopicName();
            topicName = topicName + classNameAppendage;

            String usefulDescription = "subsystem " + subsystemName + " class " + topicName;

            //for the settings applied, we will add the category to the description
            String category = entry.getValue().getCategory();
            if (category != null && !category.isEmpty()) {
                usefulDescription = usefulDescription + " for category " + category;
            }
            
            String text = "Created by xmlmaker2 for " + usefulDescription + " using level " + level;
            
            // Let's make a handy xml comment tag for this entry.
            Comment comment = dom.createComment(text);
            rootEle.appendChild(comment);
            // The second comment is a row of '=' exactly as long as the first comment's text,
            // giving an underline in the output.
            Comment comment2 = dom.createComment(String.join(
                    "", Collections.nCopies(text.length(), "=")));
            rootEle.appendChild(comment2);
            

            Element salElement = dom.createElement("SAL" + salType.getSchema());
            rootEle.appendChild(salElement);
            Element subsystemElement = dom.createElement("Subsystem");

            subsystemElement.setTextContent(subsystemName);
            salElement.appendChild(subsystemElement);
            Element topicElement = dom.createElement("EFDB_Topic");
            topicElement.setTextContent(topicName);
            salElement.appendChild(topicElement);

            // Description of the topic.
            Element topicDescription = dom.createElement("Description");
            topicDescription.setTextContent(usefulDescription);
            salElement.appendChild(topicDescription);

            // Debugging: add in a checksum of the topic so we can easily check for checksum improvement
            String checksumText = "CCS: Dictionary_Checksum: " + Long.toString(entry.getValue().computeChecksum()) + "L ";
            Comment checksumComment = dom.createComment(checksumText);
            salElement.appendChild(checksumComment);

            /**
             * The user has one identifying field to add: version for settings
             * applied.
             */
            // Create an item for 'version' but only for the event xmls
            if (classNameAppendage.contains("Configuration")) {
                //<item>
                Element version = dom.createElement("item");
                salElement.appendChild(version);

                //<EFDB_Name>version</EFDB_Name>
                Element efdbName = dom.createElement("EFDB_Name");
                efdbName.setTextContent("version");
                version.appendChild(efdbName);
                //<Description>Version of the settings, formatted using CCS conventions</Description>
                Element desc = dom.createElement("Description");
                desc.setTextContent("Version of the settings, formatted using CCS conventions");
                version.appendChild(desc);
                //<IDL_Type>string</IDL_Type>
                Element type = dom.createElement("IDL_Type");
                type.setTextContent("string");
                version.appendChild(type);
                //<Units>unitless</Units>
                Element units = dom.createElement("Units");
                units.setTextContent("unitless");
                version.appendChild(units);
                //<Count>1</Count>
                Element count = dom.createElement("Count");
                count.setTextContent("1");
                version.appendChild(count);
            }

            /**
             * This loops through the variables of an entry/class of a sal
             * description. The fullName is format C_V. C is the class/topic, V
             * is the variable name. The SALString is that C_V is lowercase
             * first. The C_V concatenation is the "variablename" for/in the SAL
             * xml description.
             *
             */
            for (SALVariable classVar : entry.getValue().getVariables()) {
                // The shared location count becomes the XML Count, so variables folded together by
                // location become one array item.
                int counts = entry.getValue().getSharedLocationCount(classVar);     //counts is the array size of the variable
                String type = typeConverter.xmlType(classVar.getType());

                String variableName = classVar.getVariableName();

                // With an underscore, only the first segment is lowercased, e.g. "Temp_CCD1"
                // becomes "temp_CCD1". split drops trailing empty segments, so "A__" becomes "a".
                if (variableName.contains("_")) {       // if it has an underscore in it, preserve upper case
                    String temp = "";
                    String[] splitVariable = variableName.split("_");
                    splitVariable[0] = splitVariable[0].toLowerCase();      //very first element gets lowercased

                    for (int i = 0; i <= splitVariable.length - 1; i++) {
                        temp = temp + splitVariable[i] + "_";
                    }

                    if (temp.charAt(temp.length() - 1) == '_') {            // remove trailing underscore
                        temp = temp.substring(0, temp.length() - 1);
                    }
                    variableName = temp;
                } else if (variableName.length() > 1) {
                    variableName = variableName.substring(0, 1).toLowerCase() + variableName.substring(1);  // lowercase up to first letter
                } else {// handles 1-letter EFDB names
                    variableName = variableName.toLowerCase();
                }

                variableName = variableName.replace('-', '_');          // any hyphen, replace with underscore
                // charAt(0) throws on an empty variable name; names arriving here are assumed to
                // be non-empty.
                if (Character.isDigit(variableName.charAt(0))) {
                    variableName = "n_" + variableName;                 // if leading char is a digit, prepend with "n_"
                }

                // create array metatag when variable is indexed by a location
                if( classVar instanceof PatternMatchedSALVariable ) {
                    PatternMatchedSALVariable pmsv = (PatternMatchedSALVariable)classVar;
                    LocationVariable locationVariable = pmsv.getLocationVariable();
                    Comment locationComment = dom.createComment("CCSMETA: Array " + variableName + " indexed by " + locationVariable.getVariableName() );
                    salElement.appendChild(locationComment);
                }
                
                String description;
                // A missing description does not stop generation at once; it is collected so every
                // offender is reported together after the loop.
                if (classVar.getDescription() == null) {
                    description = "MISSING";
                    summaryOfMissingDescriptions.append("M.D. ").append(topicName).append("_").append(variableName).append("\n");
                    missingDescriptions = true;
                } else {
                    description = classVar.getDescription();
                }
                /**
                 * chop off crap dictionary files stuff. In the future, find a
                 * better way to make this occur.
                 */
                int backslash = description.indexOf('\\');
                // Text up to and including the first backslash is removed only when the backslash
                // is past position 0. A leading backslash is kept.
                if (backslash > 0) {
                    description = description.substring(backslash + 1);
                }

                Element item = dom.createElement("item");
                salElement.appendChild(item);
                Element efdbName = dom.createElement("EFDB_Name");
                efdbName.setTextContent(variableName);
                item.appendChild(efdbName);

                // String arrays are written as one string with Count 1 and a note in the
                // description, rather than as a string array.
                boolean isStringArray = counts > 1 && "string".equals(type);
                if (isStringArray) {
                    description += " (colon delimited array)";
                }
                Element desc = dom.createElement("Description");
                desc.setTextContent(description);
                item.appendChild(desc);
                Element idlType = dom.createElement("IDL_Type");
                idlType.setTextContent(type);
                item.appendChild(idlType);

                String ccsUnits = classVar.getUnits();
                // Names ending in patternConfigList are exempt from the missing-units check.
                if ((ccsUnits == null || ccsUnits.isEmpty()) && !classVar.getVariableName().endsWith("patternConfigList")) {
                    summaryOfMissingUnits.append("M.U. ").append(topicName).append("_").append(variableName).append("\n");
                    missingUnits = true;
                }

                /* Turns the units in the dictionary into ones that SAL accepts. */
                String salUnits = unitConverter.convertCCSUnitToSALUnit(ccsUnits);

                // The unit conversion runs before this check, so the substitution applies whenever
                // an empty unit is converted to "unitless".
                if ("unitless".equals(salUnits) && variableName.endsWith("taskPeriodMillis")) {
                    // Hack to fill unit into file where units isn't set in DM dictionary.
                    salUnits = "millisecond";
                }

                // String items are always given the unit "unitless", whatever unit the dictionary
                // supplied.
                if ("string".equals(type) && !"unitless".equals(salUnits)) {
                    salUnits = "unitless";
                }

                Element unitsElement = dom.createElement("Units");
                unitsElement.setTextContent(salUnits);
                item.appendChild(unitsElement);

                // create Count element
                Element countElement = dom.createElement("Count");
                countElement.setTextContent(String.valueOf(isStringArray ? 1 : counts));
                item.appendChild(countElement);                

                // for java arrays of length 1, we need a hint to create an array
                if( classVar instanceof PatternMatchedSALVariable && counts == 1 ) {
                    Element isJavaArray = dom.createElement("IsJavaArray");
                    isJavaArray.setTextContent("yes");  //all arrays of length 1
                    item.appendChild(isJavaArray);                    
                }
            }   // for classVars
        }   // for sal description classes

        // These checks run after the whole document is built, so a failure still leaves the
        // partially filled DOM in the caller's document. Descriptions are reported before units.
        if (missingDescriptions) {
            throw new RuntimeException("Missing descriptions\n" + summaryOfMissingDescriptions.toString());
        }

        if (missingUnits) {
            throw new RuntimeException("Missing units\n" + summaryOfMissingUnits.toString());
        }

    }

    /* make the first letter uppercase and all others lowercase. */
    private String cleanCapitalize(String inString) {
        String output = inString;
        output = output.toLowerCase();
        // An empty input throws at substring; trimming happens after capitalizing, so leading
        // whitespace stays lowercase-first.
        output = output.substring(0, 1).toUpperCase() + output.substring(1);
        output = output.trim();
        return output;
    }

    /**
     * Use this method for writing out XML to subsequently check with the
     * Google/org.galvirio xml checker.
     *
     * @param output stream result to write to
     * @param dom document to write
     * @throws javax.xml.transform.TransformerConfigurationException
     * @throws javax.xml.transform.TransformerException
     */
    public void writeXML(StreamResult output, Document dom) throws TransformerConfigurationException, TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer tr = transformerFactory.newTransformer();
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        tr.setOutputProperty(OutputKeys.METHOD, "xml");
        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // This is an Apache-specific output property; other transformer implementations may ignore
        // it.
        tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        tr.transform(new DOMSource(dom), output);
    }
}
