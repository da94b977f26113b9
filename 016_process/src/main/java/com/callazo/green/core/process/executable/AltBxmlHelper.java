/*
 * Drives BACnet reads and service requests from XML definitions: an objects document lists the
 * properties of each object type, and a services document holds the service definitions plus a
 * table of named structures that give each type either an encoding number or child elements.
 * Reading an object resolves each property name to its numeric id through the structures table,
 * reads it over a Connection, and decodes the reply into text by walking the structure definitions
 * recursively. Encoding walks a request element tree against the same definitions and writes
 * tagged values into an ASNBuffer. init must run before any method that touches objectsRoot,
 * structureRoot or servicesRoot, because only init sets them.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class AltBxmlHelper {

    private static final CJTrace trace = new CJTrace(AltBxmlHelper.class);
    /**
     * Relative to Core.getSystemDirectory(), because openFile resolves every path against that
     * directory rather than the working directory.
     */
    private static final String XML_PATH = ".." + File.separator + ".." + File.separator + "resources" + File.separator + "xmlfiles";

    /**
     * These three roots are only set by init; until then they are null, and every lookup that
     * starts from them fails.
     */
    private Element objectsRoot;
    private Element structureRoot;
    private Element servicesRoot;
    /**
     * Documents passed to the three-argument constructor are kept, and init or the lazy getters
     * load only the ones still null.
     */
    private Document encodingsDoc;
    private Document requestsDoc;
    private Document servicesDoc;
    private Document objectsDoc;

    /**
     * With this constructor, init loads both the services and objects documents from XML_PATH.
     */
    public AltBxmlHelper(){
    }

    /**
     * Supplied documents stop init and getEncodings from reading their files, but init must still
     * be called to pull the roots out of them.
     */
    public AltBxmlHelper(Document encodings, Document services, Document objects){
        encodingsDoc = encodings;
        servicesDoc = services;
        objectsDoc = objects;
    }

    /**
     * Loads only the documents not yet set, then always re-reads the three roots, so a second call
     * refreshes roots without reopening files.
     */
    private void init(String path) throws FileNotFoundException, JDOMException, IOException {
        if(servicesDoc == null)
            servicesDoc = openDocument(path, "altbacnetservices.xml");
        if(objectsDoc == null)
            objectsDoc = openDocument(path, "altbacnetobjects.xml");

        // Each root is a named child of its document's root element, so a document lacking that
        // child leaves the field null.
        objectsRoot = objectsDoc.getRootElement().getChild("objects");
        structureRoot = servicesDoc.getRootElement().getChild("structures");
        servicesRoot = servicesDoc.getRootElement().getChild("services");
    }

    public void init() throws FileNotFoundException, JDOMException, IOException {
        init(XML_PATH);
    }

    public Element getObjectsRoot() {
        return objectsRoot;
    }

    /**
     * Depends on init having set servicesRoot.
     */
    public List getServices() throws IOException, JDOMException {
        return servicesRoot.getChildren();
    }

    /**
     * The requests document is loaded on first use and cached, so later edits to the file are not
     * seen.
     */
    public List getRequests() throws IOException, JDOMException {
        if(requestsDoc == null)
            requestsDoc = openDocument(XML_PATH, "bacnetrequests.xml");
        Element requestRoot = requestsDoc.getRootElement();
        return requestRoot.getChildren();
    }

    /**
     * Loaded lazily like the requests document, unless one was given to the constructor.
     */
    public List getEncodings(String encoding) throws IOException, JDOMException {
        if(encodingsDoc == null)
            encodingsDoc = openDocument(XML_PATH, "bacnetencoding.xml");
        // An empty name returns every entry; any other name returns only the root's children with
        // that element name, possibly none.
        if(encoding.length() == 0)
            return encodingsDoc.getRootElement().getChildren();
        return encodingsDoc.getRootElement().getChildren(encoding);
    }

    /**
     * One decoded property for display; missing is true only when the device reported the property
     * unsupported and the definition does not mark it optional.
     */
    public static class PropertyInfo {
        String name;
        String value;
        boolean missing;

        PropertyInfo(String name, String value, boolean missing){
            this.name = name;
            this.value = value;
            this.missing = missing;
        }

        PropertyInfo(String name, String value){
            this(name, value, false);
        }

        public String getName(){
            return name;
        }

        public String getValue(){
            return value;
        }

        public boolean getmissing(){
            return missing;
        }
    }

    /**
     * Returns the decoded object-identifier text, a message when the object type has no entry in
     * the objects document, or null when the type is out of range or the entry has no
     * object-identifier child.
     */
    public String getObjectIdentifier(Connection conn, String deviceId, int objectid){
        int type = BACnet.getObjidType(objectid);
        // Vendor-range object types (128 and up) have no names in the BACnetObjectType structure,
        // so they are not looked up.
        if(type >= 128){
            return null;
        }

        String typeName = getEnumText("BACnetObjectType", type);

        Element objectElem = objectsRoot.getChild(typeName);

        if(objectElem == null){
            return "Object: "+typeName+" not handled at this time.  Needs to be defined in altbacnetobjects.xml.";
        }

        List properties = objectElem.getChildren();

        Iterator iter2 = properties.iterator();
        while (iter2.hasNext()) {
            Element property = (Element) iter2.next();
            if(property.getName().equals("object-identifier"))
                return generatePropertyDetail(conn, deviceId, objectid, property, -1, false);
        }
        return null;

    }

    /**
     * Reads every listed property of one object and returns PropertyInfo entries in the order the
     * objects document lists them; returns null for vendor-range types and an empty list when the
     * type has no definition.
     */
    public List generateObjectDetails(Connection conn, String deviceId, int objectid, boolean showErrors, List objects){
        List propertyInfoList = new ArrayList();
        int type = BACnet.getObjidType(objectid);
        if(type >= 128){
            return null;
        }

        String typeName = getEnumText("BACnetObjectType", type);

        Element objectElem = objectsRoot.getChild(typeName);

        if(objectElem == null){
            return propertyInfoList;
        }

        List properties = objectElem.getChildren();

        Iterator iter2 = properties.iterator();
        while (iter2.hasNext()) {
            Element property = (Element) iter2.next();
            // The object list is not read from the device; it is built from the caller's strings,
            // and the property is left out when objects is null.
            if(property.getName().equals("object-list")){
                if(objects == null){
                    continue;
                }
                // For objects ["(device,1)", "(analog-input,2)"] the value becomes "{", then each
                // entry on its own line indented five spaces, then "}".
                String propertyDetail = "{";
                Iterator itr = objects.iterator();
                while(itr.hasNext())
                    propertyDetail = propertyDetail + "\r\n     " + (String)itr.next();
                propertyDetail = propertyDetail + "}";
                propertyInfoList.add(new PropertyInfo("object-list", propertyDetail));
                continue;
            }
            // Properties whose names have no numeric id, or whose id is vendor-range (512 and up),
            // are skipped before any read is made.
            int propint = -1;
            try {
                propint = getPropertyInt(property);
            } catch(NumberFormatException e) {
                continue;
            }

            // Skip unknown properties and those numbered 512 or higher
            if((propint >= 512) | (propint == -1)){
                continue;
            }
            
            String propertyDetail = generatePropertyDetail(conn, deviceId, objectid, property, -1, showErrors);

            // An empty result is dropped; "not supported" is kept only for required properties and
            // flagged missing, so optional unsupported ones vanish from the list.
            if(!propertyDetail.equals("")){
                if(!propertyDetail.equals("not supported")){
                    propertyInfoList.add(new PropertyInfo(property.getName(), propertyDetail));
                }
                else{
                    if(!isOptional(property))
                        propertyInfoList.add(new PropertyInfo(property.getName(), propertyDetail, true));
                }
            }
        }
        return propertyInfoList;
    }

    /**
     * Matches on the element's trimmed text, not its name, and returns the first match or null.
     */
    public Element findRequest(String reqName, List requests){
        //Find the requested service in the list
        Iterator iter = requests.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String value = element.getTextTrim();
            if(value.equals(reqName))
                return element;
        }
        return null;
    }

    /**
     * Unlike findRequest, matches on the element name; first match wins, null when none.
     */
    public Element findService(String reqName, List services){
        //Find the requested service in the list
        Iterator iter = services.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String value = element.getName();
            if(value.equals(reqName))
                return element;
        }
        return null;
    }

    /**
     * Builds a fresh document rooted at an element named after the service, with each field of the
     * service definition cloned and, for structured fields, the structure appended and expanded
     * beneath it; throws CJException if the service is not defined.
     */
    public Document generateRequestDom(String serviceName)  throws CJException {
        Document expService = new Document();
        Element root = new Element(serviceName);
        expService.setRootElement(root);

        Element definition = findMyDefinition(servicesRoot, serviceName);

        List children = definition.getChildren();

        // Create the expanded content copy -- clone all the original definitions
        Iterator iter = children.iterator();
        while(iter.hasNext()){
            Element child = (Element) iter.next();

            Element clone = (Element) child.clone();
            Element type = findTypeDefinition(structureRoot, child);
            // Fields with an encoding number stay as bare clones; only structured types get their
            // definition attached and expanded.
            if(!isBaseType(type)){
                clone.addContent((Element)type.clone());
                clone = explodeContent(type, clone);
            }
            root.addContent(clone);
        }

        System.out.println("expService="+expService.toString());
        return expService;
    }

    /**
     * Recursively copies the definition of source's type into destinationroot, expanding each
     * structured child until every leaf carries an encoding number; a base type adds nothing.
     */
    public Element explodeContent(Element source, Element destinationroot)  throws CJException {
        Element definition = findTypeDefinition(structureRoot, source);

        if (!isBaseType(definition)) {
            List children = definition.getChildren();  // Add all the children of the definition
            // A structured type with no children is copied whole as a single leaf.
            if(children.size() == 0){
                destinationroot.addContent((Element)definition.clone());
                return destinationroot;
            }
            // Create the expanded content copy -- clone all the original definitions
            Iterator iter = children.iterator();
            while(iter.hasNext()) {
                Element child = (Element) iter.next();
                Element clone = (Element) child.clone();
                if(!isBaseType(child)){
                    clone = explodeContent(child, clone);
                }
                destinationroot.addContent(clone);
            }
        }
        return destinationroot;
    }

    /**
     * Writes the service number, taken from the definition's text, as a single byte, then encodes
     * the request's children; the definition text must parse as an integer that fits a byte.
     */
    public void encodeService(Element source, String serviceName, ASNBuffer buffer) throws CJException {
            Element definition = findMyDefinition(servicesRoot, serviceName);
            int serviceNumber = Integer.parseInt(definition.getTextTrim());
            buffer.writeByte((byte)serviceNumber);
            if(trace.general)
                trace.info("Encoding service number "+serviceNumber+" for request "+source.getName());

            List children =  source.getChildren();
            // Children are encoded in the order they appear in source, not in definition order, so
            // the request tree fixes the wire order.
            encodeElementList(children, definition, buffer);
    }

    /**
     * Starts with no context tag, so the top-level value is expected application-tagged.
     */
    public String decodePropertyDetail(ASNBuffer buffer, Element property) throws CJException {
        return decodeType(getType(property), buffer, property, -1);
    }

    /**
     * Returns the decoded ack body in braces, or a fixed SimpleAck message when the reply carries
     * no data.
     */
    public String decodeServiceResponse(ASNBuffer buffer, Element request) throws CJException {
        StringBuffer tmpString = new StringBuffer();

        if (buffer.hasMore()) {
            // Derive the service ack name from the request name
            String name = request.getName();
            // The request name must contain a hyphen; "readProperty-request" gives
            // "readProperty-ack", which must exist among the services.
            String ackName = name.substring(0, name.indexOf('-')) + "-ack";
            tmpString.append(ackName);
            tmpString.append("\r\n");
            Element definition = findMyDefinition(servicesRoot, ackName);
            tmpString.append("{\r\n");
            tmpString.append(decodeServiceChildren(definition, buffer, request));
            tmpString.append("\r\n}");
        } else {
            tmpString.append("SimpleAck-PDU received.");
        }

        return tmpString.toString();
    }

    /**
     * One line of the text file read by readEpics, keyed by the object it belongs to.
     */
    class ObjectProperty{
        String object;
        String property;
        String value;

        public ObjectProperty(String obj, String prop, String val){
            this.object = obj;
            this.property = prop;
            this.value = val;
        }

        /**
         * For object "(device,5)" and property "object-name" the key is "(device,5)_object-name".
         */
        public String getKey(){
            return object + "_" + property;
        }
    }

    /**
     * Returns a sorted map of ObjectProperty keyed by getKey; a missing or unreadable file yields
     * whatever was gathered before the failure, empty if none.
     */
    public Map readEpics(String filename){
        File epicsfile = null;
        BufferedReader reader = null;
        TreeMap objPropMap = new TreeMap();
        try{
            // Resolved against the system directory, not the working directory.
            epicsfile = openFile(".", filename);
            reader = new BufferedReader(new FileReader(epicsfile));
            String aLine = null;
            String object = "";
            while ((aLine = reader.readLine()) != null){
                // Only lines of the form "property: value" are used
                int endIndex = aLine.indexOf(':');
                if( endIndex != -1 ){
                    int startIdx = 0;
                    String prop = aLine.substring(startIdx, endIndex);
                    String propToFind = prop.trim();
                    // Only the first colon splits the line, so "a: b:c" gives property "a" and
                    // value "b:c".
                    String value = aLine.substring(endIndex + 1).trim();
                    // Every later line is attributed to the most recent object-identifier; lines
                    // before the first one use an empty object name.
                    if(propToFind.equals("object-identifier"))
                        object = value;
                    ObjectProperty objprop = new ObjectProperty(object, propToFind, value);
                    // A repeated object and property pair replaces the earlier entry.
                    objPropMap.put(objprop.getKey(), objprop);

                }
            }

        }catch(FileNotFoundException e){
        }catch(IOException io){
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(IOException e){
                }
            }
        }
        return objPropMap;
    }

//--------------------------Begin private helper methods ----------------------------------------------------

    private String generatePropertyDetail(Connection conn, String deviceId, int objectid, Element property, int index, boolean showErrors){
        // Resolves the property id, reads it from the device and decodes the reply with the
        // property's type; any CJException becomes "not supported" unless showErrors is set and
        // the cause is a BACnetException, in which case its message is returned.
        int propertyInt = -1;
        try {
            propertyInt = getPropertyInt(property);
        } catch(NumberFormatException e) {
        }

        if(propertyInt != -1){
            try{
                ASNBuffer buffer = readProperty(conn, deviceId, BACnet.intToString(objectid), propertyInt, index);
                return decodePropertyDetail(buffer, property);
            }catch(CJException ej) {
                if (showErrors && (ej.getCause() instanceof BACnetException)) {
                    return ej.getMessage();
                } else {
                    return "not supported";
                }
            }
        }
        else{
            // Reached when the property name is absent from BACnetPropertyIdentifier or its id is
            // not numeric.
            if(trace.on) trace.info("Can't find property " + property.getName());
            return "Can't find property " + property.getName();
        }
    }

    /**
     * Any JDOM or I/O failure propagates to the caller.
     */
    private Document openDocument(String path, String filename) throws FileNotFoundException, JDOMException, IOException {
        File file = openFile(path, filename);
        InputStream inputstream = new FileInputStream(file);
        return XmlDataExtractor.loadDocument(inputstream);
    }

    /**
     * Each source element must have a same-named child in sourceDef, otherwise findMyDefinition
     * throws and encoding stops partway with bytes already written.
     */
    private void encodeElementList(List elements, Element sourceDef, ASNBuffer buffer) throws CJException {
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            Element sourceElem = (Element) iter.next();
            // Find the definition matching this element and encode it
            Element nameDef = findMyDefinition(sourceDef, sourceElem.getName());
            encodeElement(sourceElem, nameDef, buffer);
        }
    }

    /**
     * A leaf element with text is encoded as a value; an element with children is encoded as a
     * context-wrapped constructed value by recursing into its children.
     */
    private void encodeElement(Element sourceElem, Element nameDef, ASNBuffer buffer) throws CJException {
        String text = sourceElem.getTextTrim();
        int context = getContext(nameDef);
        if(trace.general) trace.info("EncodeElement " + sourceElem.getName() + " context=" + context + " text=" + text);

        Element typeElem = findTypeDefinition(structureRoot, nameDef);

        // An abstract slot takes its concrete type from the source element's own type attribute
        // rather than from the definition.
        if(typeElem.getName().equals("abstract")){
            nameDef = findTypeDefinition(structureRoot, sourceElem);
        }

        if ( text != null && text.getBytes().length > 0 ) {
            // An abstract value is wrapped in opening and closing tags of the slot's context, and
            // the value itself is written with context -1.
            if(typeElem.getName().equals("abstract")){
                if (context != -1) buffer.encodeOpen(context);
                encodeValue(nameDef, text, buffer, -1);
                if (context != -1) buffer.encodeClose(context);
            }
            else{
                // A concrete leaf is written directly with the slot's context tag.
                encodeValue(nameDef, text, buffer, context);
            }
        }
        else{
            List children =  sourceElem.getChildren();
            // Children of an abstract slot are looked up under the concrete definition; otherwise
            // under the slot's structure.
            if(children.size() > 0){
                if (context != -1) buffer.encodeOpen(context);
                if(typeElem.getName().equals("abstract")){
                    encodeElementList(children, nameDef, buffer);
                }
                else{
                    encodeElementList(children, typeElem, buffer);
                }
                if (context != -1) buffer.encodeClose(context);
            }
            else{
                if(trace.general) trace.info("EncodeElement -- take note of this place, I'm not supposed to get here. " + typeElem.getName() + " context=" + context);
                // With neither text nor children the list is empty, so nothing is written.
                encodeElementList(children, typeElem, buffer);
            }
        }
   }

    /**
     * Follows the chain of type attributes down to a definition with no type attribute, whose text
     * is the encoding number.
     */
    private void encodeValue(Element nameDef, String text, ASNBuffer buffer, int context) throws CJException {
        if(getType(nameDef) != null){
            int context2 = getContext(nameDef);
            // The innermost explicit context wins; a level with no context attribute inherits the
            // caller's. With context 2 outside and none inside, the value is tagged 2.
            if(context2 == -1) context2 = context;
            Element typeElem = findTypeDefinition(structureRoot, nameDef);
            encodeValue(typeElem, text, buffer, context2);
        }
        else{
            encode(buffer, nameDef, context, text);
        }
    }

    private void encode(ASNBuffer buffer, Element typeElem, int context, String text) throws CommException {
        // Encode the text into the buffer with the specified context according to the definition specified by typeElem
        int type = Integer.parseInt(typeElem.getTextTrim());
        // Numbers follow the BACnet application tag numbering, with -1 and -2 added here for
        // opening and closing tags; an unlisted number throws CommException 4020.
        switch(type){
            case -2:
                buffer.encodeClose(context);
                break;
            case -1:
                buffer.encodeOpen(context);
                break;
            case 0:
                buffer.encodeNull(context);
                break;
            case 1:
                // Only the exact text "true" gives true; anything else, including "TRUE", encodes
                // false.
                boolean value = text.equals("true");
                buffer.encodeBoolean(context, value);
                break;
            case 2:
                buffer.encodeUnsigned(context, Integer.parseInt(text));
                break;
            case 3:
                buffer.encodeInteger(context, Integer.parseInt(text));
                break;
            case 4:
                buffer.encodeReal(context, Float.parseFloat(text));
                break;
            case 6:
                buffer.encodeOctetStringFromString(context, text + " ");
                break;
            case 7:
                buffer.encodeCharacterString(context, text, (byte)0);
                break;
            case 8:
                buffer.encodeBitStringFromString(context, text);
                break;
            case 9:
                buffer.encodeEnumerated(context, Integer.parseInt(text));
                break;
            case 10:
                // A new formatter is made per call; "03/15/24" parses, and a mismatch throws
                // CommException 4020 with the entered text.
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                try{
                    Date startDate = df.parse(text);
                    CJTimeStamp ts = new CJTimeStamp(startDate);
                    byte[] asn = ts.getDateAsASN();
                    buffer.encodeDate(context, asn, asn.length);
                }catch(ParseException e){
                    throw new CommException(4020, "Date format invalid -- must be mm/dd/yy.  Entered value was " + text);
                }
                break;
            case 11:
                // kk is the 1 to 24 hour field, so "24:00:00" is accepted.
                DateFormat dfm = new SimpleDateFormat("kk:mm:ss");
                Date startTime = null;
                try{
                    startTime = dfm.parse(text);
                    CJTimeStamp ts = new CJTimeStamp(startTime);
                    byte[] asn = ts.getTimeAsASN();
                    buffer.encodeTime(context, asn, asn.length);
                }catch(ParseException e){
                    throw new CommException(4020, "Time format invalid -- must be hh:mm:ss.  Entered value was " + text);
                }
                break;
            case 12:
                buffer.encodeObjectId(context, BACnet.stringToInt(text));
                break;
            default:
                throw new CommException(4020, "Don't know how to encode type "+type);
        }
    }

    /**
     * Fields equal to 0xff are printed as '*', and numbers are not zero-padded: hour 13, minute 5,
     * second 0, hundredths 0xff give "13:5:0.*".
     */
    private String timeToString(CJTimeContent tc){
        StringBuffer buf = new StringBuffer(12);
        if(tc.hour == 0xff) buf.append('*');
        else buf.append(tc.hour);
        buf.append(':');
        if(tc.minute == 0xff) buf.append('*');
        else buf.append(tc.minute);
        buf.append(':');
        if(tc.second == 0xff) buf.append('*');
        else buf.append(tc.second);
        buf.append('.');
        if(tc.hundred == 0xff) buf.append('*');
        else buf.append(tc.hundred);

        return buf.toString();
    }

    /**
     * Decodes one primitive of the given tag number with the given context and renders it as text;
     * unlisted numbers fall back to the tag type found in the buffer.
     */
    private String decodeSpecialAnyIntoString(ASNBuffer buffer, int context, int type) throws CommException{
        // Take any encoded value in ASNBuffer with the specified context tag of type type and convert into a readable String
        StringBuffer sb = new StringBuffer();
        switch(type){
            case 0:
                sb.append("NULL");
                buffer.decodeNull(context);
                break;
            case 1:
                sb.append(""+buffer.decodeBoolean(context));
                break;
            case 2:
                sb.append(""+buffer.decodeUnsigned(context));
                break;
            case 3:
                sb.append(""+buffer.decodeInteger(context));
                break;
            case 4:
                sb.append(""+buffer.decodeReal(context));
                break;
            case 6:
                byte[] octets = buffer.decodeOctetString(context);
                String tmpStr = CJIO.byteArrayToString(octets);
                sb.append("X'"+tmpStr+"'");
                break;
            case 7:
                sb.append("\""+buffer.decodeCharacterString(context)+"\"");
                break;
            case 8:
                String tmpString = buffer.decodeBitStringIntoString(context);
                // Each bit becomes T or F in a parenthesised list, so "101" is rendered "(T, F,
                // T)".
                StringBuffer newString = new StringBuffer(tmpString.length());
                newString.append("(");
                boolean firstTime = true;
                for (int i = 0; i < tmpString.length(); i++) {
                    if(!firstTime){
                        newString.append(", ");
                    }
                    if(tmpString.charAt(i) == '1')
                        newString.append("T");
                    else
                        newString.append("F");
                    firstTime = false;
                }
                newString.append(")");
                sb.append(newString.toString());
                break;
            case 9:
                sb.append(""+buffer.decodeEnumerated(context));
                break;
            case 10:
                byte[] datebytes = buffer.decodeDate(context);
                // The first byte is a year offset from 1900, so a year byte of 0xff becomes 2155
                // and is then printed as '*'.
                CJDateContent dc = new CJDateContent((datebytes[0] & 0xff) + 1900, datebytes[1] & 0xff, datebytes[2] & 0xff, datebytes[3] & 0xff);
                sb.append('(');
                if(dc.month == 0 || dc.month == 0xff) sb.append('*');
                else sb.append(dc.month);
                sb.append('/');
                if(dc.day == 0 || dc.day == 0xff) sb.append('*');
                else sb.append(dc.day);
                sb.append('/');
                if(dc.year == 0 || (dc.year == 1900) || (dc.year == 0xff + 1900)) sb.append('*');
                else sb.append(dc.year);
                sb.append(",");
                if(dc.dayOfWeek == 0 || dc.dayOfWeek == 0xff) sb.append("*");
                else sb.append(dc.dayOfWeek);
                sb.append(')');
                break;
            case 11:
                byte[] timebytes = buffer.decodeTime(context);
                CJTimeContent tc = new CJTimeContent(timebytes[0] & 0xff, timebytes[1] & 0xff, timebytes[2] & 0xff, timebytes[3] &0xff);
                sb.append(timeToString(tc));
                break;
            case 12:
                int objid = buffer.decodeObjectId(context);
                int objType = BACnet.getObjidType(objid);
                int objInstance = BACnet.getObjidInstance(objid);
                // Type 8, instance 3 prints as the type's enumeration name and the instance,
                // "(name,3)", or "(unknown:8,3)" when the name is not listed.
                sb.append("("+getEnumText("BACnetObjectType", objType)+","+objInstance+")");
                break;
            default:
                // Unknown type requested -- use the tag type found in the buffer instead
                buffer.peekTag();
                // Tag types 5 and 13 and above are not decoded as values; they print "???" and the
                // whole encoding is skipped so decoding can continue after it.
                type = buffer.getTagType();
                if(type < 13 && type != 5)
                    sb.append(decodeSpecialAnyIntoString(buffer, context, type));
                else {
                    sb.append("???");
                    buffer.skipEncoding();  //Skip any complicated encodings
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Renders the ack body by matching the ack definition's fields in order against the buffer,
     * one line per pass; the whole field list is walked again while data remains, so repeated
     * result groups each get their own line.
     */
    private String decodeServiceChildren(Element serviceAck, ASNBuffer buffer, Element request) throws CJException {
        StringBuffer tmpString = new StringBuffer(80);

        if (!buffer.hasMore())
            return "";

        //Go through all the list of definitions for this service and draw values from the data in buffer
        while (buffer.hasMore() && (buffer.getBufferSize() > 1)) {
            List childrenDef = serviceAck.getChildren();
            Iterator iter = childrenDef.iterator();

            while (iter.hasNext()) {
                Element child = (Element) iter.next();
                int context = getContext(child);
                // An optional field is taken only when the buffer's next context tag equals the
                // field's context; otherwise the field is skipped without consuming anything.
                if(isOptional(child)){     // for optional fields
                    int bufferContext = buffer.getContext();
                    if(bufferContext != context) continue;    //optional field isn't present so skip it
                }
                Element childType = findTypeDefinition(structureRoot, child);
                String nameType = childType.getName();
                // For sequence and choice the lookup returns the field itself, so the real type
                // name comes from its type attribute.
                if(childType == child)          //findTypeDefinition returns the element itself for sequence and choice
                    nameType = getType(childType);

                // An abstract field's actual type comes from the request element, and its value
                // sits inside an opening tag of the field's context.
                if(nameType.equals("abstract")){
                    boolean sequenceof = isTypeSequenceOf(structureRoot, request);
                    childType = findTypeDefinition(structureRoot, request);
                    nameType = childType.getName();
                    decodeOpenContext(context, buffer);
                    // Warning! Warning! Don't forget to close this context properly if this was a sequence of.
                    if(sequenceof){
                        int saveContext = context;
                        tmpString.append("{");
                        // Repeated values are comma-separated inside braces until the closing tag
                        // of the same context; the closing tag is consumed only if found.
                        while(buffer.hasMore() && !buffer.isClose(saveContext)){
                            tmpString.append(decodeType(nameType, buffer, child, -1));
                            if(buffer.isClose(saveContext)) break;
                            tmpString.append(",");
                        }
                        if(buffer.isClose(saveContext)){
                            decodeCloseContext(saveContext, buffer);
                            tmpString.append("}");
                        }
                    }
                    else
                        tmpString.append(decodeType(nameType, buffer, child, -1));
                }
                else{
                    // Non-abstract fields are decoded directly with their own context tag.
                    tmpString.append(decodeType(nameType, buffer, child, context));
                }
                if (iter.hasNext())
                    tmpString.append(", ");
            }
            // A newline ends each pass over the definition list.
            tmpString.append("\n");
        }
        return tmpString.toString();
    }

    /**
     * Context -1 means no context tag, so nothing is read.
     */
    private void decodeOpenContext(int context, ASNBuffer buffer) throws CommException {
        if (context != -1) buffer.decodeOpen(context);
    }

    /**
     * Mirrors decodeOpenContext: nothing is read for context -1.
     */
    private void decodeCloseContext(int context, ASNBuffer buffer) throws CommException {
        if (context != -1) buffer.decodeClose(context);
    }

    /**
     * Only seqtype="array" counts; an absent attribute means a list, which decodeTypeSequenceOf
     * prints in parentheses instead of braces.
     */
    private boolean isArray(Element type) {
        String seqtype = type.getAttributeValue("seqtype", "");
        if (seqtype.equals("array"))
            return true;
        return false;
    }

    /**
     * Dispatches on the type name: constructed types recurse, enumerations map to names, base
     * types decode as primitives, and any other name is resolved through the structures table.
     */
    private String decodeType(String type, ASNBuffer buffer, Element property, int context) throws CJException {
        // Come here when given a property element type like sequence, sequenceOf, object-identifier etc and we need the property value associated with it
        StringBuffer result = new StringBuffer(10);

        // Warning Warning. Does not explicitly handle the special case in a choice where the choice field is not context tagged and is being implemented as
        // like opening and closing tag.  Warning Warning.
        // For now we are just going to assume that we can handle it as a basetype or definition.

        if (type.equals("sequenceOf")) {
            result.append(decodeTypeSequenceOf(property, buffer));
        } else if (type.equals("sequence")) {
            result.append(decodeTypeSequence(property, buffer));
        } else if (type.equals("choice")) {
            result.append(decodeTypeChoice(buffer, property));
        } else if (type.equals("enumerated")) {
            // The enumeration is named by the property element, so the value is looked up in the
            // structure of that name; unlisted values print as "unknown:N".
            int value = buffer.decodeEnumerated(context);
            result.append(getEnumText(property.getName(), value));
        } else if (isBaseType(property)) {
            int baseType = -1;
            // An abstract element carries no number of its own, so the number comes from the
            // structure named by type.
            if(property.getName().equals("abstract")){          // need this case because baseType can be abstract
                Element baseElem = findMyDefinition(structureRoot, type);
                baseType = Integer.parseInt(baseElem.getTextTrim());
            }
            else{
                baseType = Integer.parseInt(property.getTextTrim());
            }
            result.append(decodeSpecialAnyIntoString(buffer, context, baseType));
        } else {
            // otherwise, it must be a reference to another higher level definition
            result.append(decodeDefinitionHelper(type, buffer, context));
        }
        return result.toString();
    }

    /**
     * Picks the alternative that matches the next value, decodes it and returns its text, or an
     * empty string when no alternative matches.
     */
    private String decodeTypeChoice(ASNBuffer buffer, Element property) throws CJException {
        StringBuffer result = new StringBuffer(10);
        int choice = buffer.getContext();
        // With no context tag, the alternative is chosen by comparing its encoding number with the
        // buffer's tag type.
        if(choice == -1){
            Iterator iter = property.getChildren().iterator();
            while(iter.hasNext()){
                Element choiceElem = (Element) iter.next();

                //context tag info is not in the children element "choice" for this case so get the enclosed sequence to look for the context number;
                Element def = findMyDefinition(structureRoot, getType(choiceElem));
                int elemContext = 0;                                            //start at 0 context
                if(isBaseType(def)){
                    elemContext = Integer.parseInt(def.getTextTrim());
                    // An abstract alternative takes the buffer's tag type, so it matches whatever
                    // comes next and wins if reached first.
                    if(def.getName().equals("abstract"))
                        elemContext = buffer.getTagType();
                }
                else{
                    def = findMyDefinition(structureRoot, getType(def));
                    elemContext = Integer.parseInt(def.getTextTrim());
                }
                // The winning number is turned back into a structure name so decodeType treats it
                // as that base type.
                if(elemContext == buffer.getTagType()){
                    result.append(decodeType(getTypeFromNumber(elemContext), buffer, choiceElem, choice));
                    break;
                }
            }
        }
        else{
            Iterator iter = property.getChildren().iterator();
            while(iter.hasNext()) {
                Element choiceElem = (Element) iter.next();
                // With a context tag, the alternative whose context attribute equals it is chosen.
                int ElemContext = getContext(choiceElem);
                if (ElemContext == choice) {
                    Element eltype = findTypeDefinition(structureRoot, choiceElem);
                    // Constructed alternatives sit between opening and closing tags of the
                    // choice's context; primitive ones carry the tag directly.
                    if(!isBaseType(eltype))
                    	decodeOpenContext(choice, buffer);
                    result.append(decodeType(getType(choiceElem), buffer, choiceElem, choice));
                    if(!isBaseType(eltype))
                    	decodeCloseContext(choice, buffer);
                    break;
                }
            }
        }
        return result.toString();
    }

    /**
     * Decodes each field in definition order and joins the results with commas without spaces;
     * skipped optional fields leave no empty slot.
     */
    private String decodeTypeSequence(Element property, ASNBuffer buffer) throws CJException{
        StringBuffer result = new StringBuffer(10);
        boolean firstTime = true;
        List children = property.getChildren();
        Iterator iter = children.iterator();
        while(iter.hasNext()){
            Element child = (Element)iter.next();
            int seqContext = getContext(child);
            if(isOptional(child)){     // for optional fields
                int bufferContext = buffer.getContext();
                // An optional field is skipped when the next tag type is 101 or its context
                // differs from the field's.
                if((buffer.getTagType() == 101) || (bufferContext != seqContext)) continue;    //optional field isn't present so skip it
            }
                if(!firstTime)
                    result.append(",");
                else
                    firstTime = false;
                result.append(decodeType(getType(child), buffer, child, seqContext));
        }
        return result.toString();
    }

    /**
     * Decodes repeated elements of the type named by type2 until the buffer is exhausted or the
     * peeked tag type is 101, bracketing them with braces for arrays and parentheses otherwise.
     */
    private String decodeTypeSequenceOf(Element property, ASNBuffer buffer) throws CJException{
        StringBuffer result = new StringBuffer(10);
        int newContext = getContext(property);

        decodeOpenContext(newContext, buffer);
        String type2 = property.getAttributeValue("type2", "");
        boolean arraytype = isArray(property);

        if (arraytype)
            result.append("{");
        else
            result.append("(");
        // Peeking before each test keeps getTagType pointing at the next unread tag without
        // consuming it.
        buffer.peekTag();
        boolean firstTime = true;
        while (buffer.hasMore() && (buffer.getTagType() != 101)) {
            if(!firstTime){
                // After an item ending in ')' the next one starts on a new indented line; other
                // items are separated by ", ".
                if(result.charAt(result.length() - 1) == ')')
                    result.append("\r\n     ");
                else
                    result.append(", ");
            }
            String decoderesult = decodeType(type2, buffer, property, -1);
            // An item holding several parenthesised parts, such as "(a),(b)", is wrapped in braces
            // so it reads as one element.
            if(decoderesult.indexOf("),") != -1){
                result.append("{");
                result.append(decoderesult);
                result.append("}");
            }
            else
                result.append(decoderesult);
            buffer.peekTag();
            firstTime = false;
        }
        if (arraytype)
            result.append("}");
        else
            result.append(")");
        // Closes the context opened at the start, after the loop stops at its closing tag.
        decodeCloseContext(newContext, buffer);
        return result.toString();
    }

    /**
     * Resolves a type name through the structures table: a base definition is decoded as a
     * primitive, a structured one is decoded through its own type attribute.
     */
    private String decodeDefinitionHelper(String type, ASNBuffer buffer, int context) throws CJException{
        StringBuffer result = new StringBuffer(10);
        Element definition = findMyDefinition(structureRoot, type);
        if (isBaseType(definition)) {
            int baseType = Integer.parseInt(definition.getTextTrim());
            result.append(decodeSpecialAnyIntoString(buffer, context, baseType));
        } else {
            // Do a lookup in the structures to see if there is a type for this definition
            result.append(decodeType(getType(definition), buffer, definition, context));
        }
        return result.toString();
    }


    /**
     * The property id is narrowed to short for RPUtility.readProperty.
     */
    private ASNBuffer readProperty(Connection conn, String devid, String objid, int property, int index) throws CJException {
        return RPUtility.readProperty(conn, devid, objid, (short)property, index);
    }

    /**
     * Returns the first structure whose trimmed text equals num, or "abstract" when none does;
     * every non-empty structure text must be numeric, or parsing throws.
     */
    private String getTypeFromNumber(int num){
    	List children = structureRoot.getChildren();
    	Iterator iter = children.iterator();
    	while(iter.hasNext()){
    		Element elem = (Element)iter.next();
    		String testval = elem.getTextTrim();
    		if(testval != null && testval.length() > 0){
                int testnum = Integer.parseInt(testval);
                if (testnum == num)
                    return elem.getName();
    		}
    	}
    	return "abstract";
    }

    /**
     * Looks the property's element name up among BACnetPropertyIdentifier's valid values; returns
     * its number, or -1 when it is absent or not numeric.
     */
    private int getPropertyInt(Element property){
        Element propertyType = structureRoot.getChild("BACnetPropertyIdentifier");
        Element validValues = propertyType.getChild("valid-values");
        List propertyList = validValues.getChildren();
        Iterator iter = propertyList.iterator();
        while(iter.hasNext()){
            Element object = (Element) iter.next();
            if(object.getName().equals(property.getName())){
                String propint = object.getTextTrim();
                try{
                    return Integer.parseInt(propint);
                }
                catch(NumberFormatException e){   //Non-numeric property values are treated as unknown
                    return -1;
                }
            }
        }
        return -1;
    }


    /**
     * Names an enumeration value using the valid-values list of the named structure; a missing
     * structure or list gives "unknown:N".
     */
    private String getEnumText(String propertyName, int type){
        Element propertyChild = structureRoot.getChild(propertyName);
        if(propertyChild != null){
            Element valuesElement = propertyChild.getChild("valid-values");
            if(valuesElement != null){
                List validValues = valuesElement.getChildren();
                return getEnumTextHelper(validValues, type);
            }
        }
        return "unknown:"+type;
    }

    /**
     * Scans in document order and returns the first matching name.
     */
    private String getEnumTextHelper(List validValues, int type){
        Iterator iter = validValues.iterator();
        while(iter.hasNext()){
            Element value = (Element) iter.next();
            String item = value.getTextTrim();
            // Reaching an entry marked x or X ends the scan with a capitalised "Unknown:N", even
            // if a matching entry follows it.
            if(item.equals("x") || item.equals("X"))
                return "Unknown:"+type;
            int thisType = Integer.parseInt(value.getTextTrim());
            if(thisType == type)
                return value.getName();
        }
        return "unknown:"+type;
    }

    /**
     * An absent attribute means required; an empty value or "true" means optional, and any other
     * value, such as "yes", means required.
     */
    private boolean isOptional(Element location){
        String optionalVal = location.getAttributeValue("optional", "false");
        if((optionalVal.length() == 0) || (optionalVal.equals("true")))
            return true;
        return false;
    }

    /**
     * An absent context attribute gives -1, meaning untagged; a non-numeric value throws
     * NumberFormatException.
     */
    private int getContext(Element location){
        String contextVal = location.getAttributeValue("context", "-1");
        return Integer.parseInt(contextVal);
    }

    /**
     * sequenceOf resolves to its element type from type2, sequence and choice resolve to the
     * source element itself, and any other type name must be a child of structure or CJException
     * is thrown.
     */
    private Element findTypeDefinition(Element structure, Element source) throws CJException{
        String type = getType(source);
        if( type.equals("sequenceOf")){
                type = source.getAttributeValue("type2", "");
        }
        if( type.equals("sequence") || type.equals("choice"))
            return source;
        return findMyDefinition(structure, type);
    }

    /**
     * Only true when the type attribute is exactly sequenceOf.
     */
    private boolean isTypeSequenceOf(Element structure, Element source) throws CJException{
        String type = getType(source);
        if( type.equals("sequenceOf")){
                return true;
        }
        return false;
    }

    /**
     * Turns an absent child into a CJException naming the missing definition, so callers never see
     * null.
     */
    private Element findMyDefinition(Element source, String name)  throws CJException {
        Element definition = source.getChild(name);
        if (definition == null) {
            throw new CJException("Can't find definition for " + name);
        }
        return definition;
    }

    /**
     * Checks only that the path exists, then returns it relative to the system directory.
     */
    private File openFile(String path, String name) throws FileNotFoundException{
        File file = null;
        String pathFileName = path + File.separator + name;
        file = new File(Core.getSystemDirectory(), pathFileName);
        if (!file.exists()) {
            throw new FileNotFoundException("Can't find " + pathFileName);
        }
        return file;
    }

    /**
     * Null when the element has no type attribute; encodeValue uses this to tell a base definition
     * from a reference.
     */
    private String getType(Element property){
        return property.getAttributeValue("type");
    }

    /**
     * Non-empty trimmed text is read as an encoding number; an element with no text is treated as
     * structured.
     */
    private boolean isBaseType( Element type ) {
        // for our purposes we'll define a basetype as something we don't have higher level expansions for.
        if (type.getTextTrim().length() == 0)   // Does it have a standard communications encoding value?
            return false;
        return true;
    }

    /**
     * Formats data as rows of 16 bytes: a 4-digit hex address starting at offset, the bytes in hex
     * with blank padding on the last row, then the printable ASCII characters.
     */
    public String hexDump (byte[] data, int offset) {
        StringBuffer paragraph = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);
        int cols = 16;

        for (int row = 0; (row * cols) < data.length; row++){
            line.setLength(0);
            // With offset 0x100, the second row is labelled "0110: ".
            line.append(toHex((offset + row * cols), 4) + ": ");

            for (int i = 0 ; i < cols; i++){
                if ( (row * cols + i) < data.length ){
                    line.append(toHex(data[row * cols + i], 2) + " ");
                }else{
                    line.append("   ");
                }

            }

            for (int i = 0 ; i < cols; i++){
                if ( (row * cols + i) < data.length ){
                    byte b = data[row * cols + i];
                    // Bytes are signed, so values 0x80 and above are negative and print as '.'
                    // along with control characters.
                    if(b < 32 || b > 126){
                        line.append('.');
                    } else{
                        line.append((char)b);
                    }
                }
            }
            paragraph.append(line);
            paragraph.append("\r\n");
        }
        return paragraph.toString();
    }

        /**
         * Reads a two-byte big-endian network number, a one-byte MAC length and that many MAC
         * bytes, and returns the address as text.
         */
        private String getNpciAddress(ASNBuffer buf) throws CommException {
                BACnetAddress address = new BACnetAddress();

                // Network bytes 0x01 and 0x02 give network 0x0102, or 258.
                address.setNetwork((0x00ff & buf.readByte()) << 8);
                address.setNetwork(address.getNetwork() + (0x00ff & buf.readByte()));

                //handle MAC address if present
                int length = buf.readByte();
                // A zero length leaves no MAC on the address, the form used for a broadcast.
                if (length != 0)
                {
                        byte[] newMac = new byte[length];
                        for (int i = 0; i < length; i++)
                        {
                                newMac[i] = (byte) buf.readByte();
                        }
                        address.setMacAddress(newMac);
                }
                return address.toString(MediaType.UNKNOWN);
        }

        /**
         * Reads the version and control bytes, then the destination, source and hop count the
         * control bits announce, in that order, returning them as labelled text.
         */
        public String decodeNPDU(ASNBuffer buf) throws CommException {
                StringBuffer test = new StringBuffer(50);
                byte bControl;
                //handle version
                buf.readByte();
                //handle control
                bControl = (byte) buf.readByte();
                // Bit 0x20 marks a destination address and bit 0x08 a source address, the source
                // following the destination.
                if ((bControl & 0x20) != 0){
                                        test.append(" DST:" + getNpciAddress(buf));
                }
                if ((bControl & 0x08) != 0){
                                        test.append(" SRC:" + getNpciAddress(buf));
                }
                // The hop count follows the source address and is present only when a destination
                // is.
                if ((bControl & 0x20) != 0){
                                        test.append(" HOP:" + (buf.readByte() & 0xFF));
                }
                return test.toString();
        }

    /**
     * Setting the high 32 bits forces a 16-digit hex string whose last digits are kept:
     * toHex(0x1F, 2) gives "1f", and a byte of -1 gives "ff" because sign extension fills the low
     * bits.
     */
    protected String toHex(int value, int digits) {
        return Long.toHexString(value | 0xffffffff00000000L).substring(16 - digits);
    }
}
