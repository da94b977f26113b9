/*
 * bxml is a command builtin that encodes BACnet service requests described in XML, sends them to a
 * device and decodes the replies, and can also build an EPICS document, dump one object's
 * properties, or test the decoders against stored byte samples. builtinMain reads a subcommand and
 * sends it to one do* method. The connection session and target device id are kept in a BXMLVars
 * held by the running CoreProcess, so "bxml here" or "bxml device" must set them before later runs
 * that use them. Each subcommand builds and initializes its own AltBxmlHelper, which does the
 * XML-driven encoding and decoding. The EPICS and explodeservice outputs are written as
 * pretty-printed XML files in the core system directory.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.PTPPacket;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.tools.XmlDataExtractor;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class bxml extends CoreBuiltinBase
{
    private final static CJTrace trace = new CJTrace(bxml.class);

    public final static CoreProcInfo info = new CoreProcInfo();
    /**
     * Fills the shared descriptor once, when the class loads; getProcInfo hands out this same
     * instance on every call.
     */
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "bxml executes bacnet services based on xml.";
        info.usage =
        "bxml here ....................... establishes the current connection at location\r\n" +
        "bxml request <request> ................... executes the request number specified\r\n" +
        "bxml device <xxxxxx> ......... allows entry of device id without being on device\r\n" +
        "bxml epics ........... generates an epics based on object list of current device\r\n" +
        "bxml testdecode <xxx> .. test decoding methods for specified property or service\r\n" +
        "bxml objectdetails <objid> ............... reads an object out of current device\r\n" ;
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    public static class BXMLVars  // These variables stick around between runs of bxml.
    {
        /**
         * Owned by this holder: when a different session replaces it, setConnectionSession
         * disconnects the old one.
         */
        private ConnectionSession connectionSession;
        private Connection connection;
        public String bacnetDevice;
        /**
         * Taken from the connection's DOSYNC tuning parameter and used as the wait passed to
         * doSyncRequest in runRequest.
         */
        public TuningParameter waitTime;

        public void setConnection(Connection conn) { this.connection = conn; }

        public void setConnectionSession(ConnectionSession cs)
        {
            // The new session is stored before the old one is disconnected, and the old one is
            // dropped only if it is non-null and a different object, so setting the same session
            // again keeps it open.
            ConnectionSession saveSession = this.connectionSession;
            this.connectionSession = cs;
            this.connection = cs.getConnection();
            // Re-read whenever the session changes, so the wait always matches the current
            // connection.
            this.waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
            if (saveSession != null && saveSession != this.connectionSession)
                     saveSession.disconnect();
        }

        public Connection getConnection() { return connection; }
        public ConnectionSession getConnectionSession() { return connectionSession; }
        /**
         * Needs a connection to have been set first, because it calls through the connection
         * directly.
         */
        public Service getClientService() { return connection.getClientService(); }
    }

    // Fetches the vars kept in the process, creating and storing them on first use.
    public static BXMLVars getBXMLVars()
    {
        // The cast only works when the command runs on a CoreProcess thread.
        CoreProcess process = (CoreProcess)Thread.currentThread();
        // Stored under "bxml.vars", so later bxml runs on the same process get back the same
        // session and device.
        BXMLVars vars = (BXMLVars)process.getObjectVar("bxml.vars", null);
        if (vars == null)
        {
            vars = new BXMLVars();
            process.setLocalObjectVar("bxml.vars", vars);
        }
        return vars;
    }

    private BXMLVars vars;

    @Override
    public int builtinMain()
    {
        // Refreshed on every run so that state set by an earlier run, such as "bxml here", is
        // visible to this one.
        vars = getBXMLVars();
        try
        {
            // With no argument the command acts as "here", and lowercasing makes subcommands
            // case-insensitive.
            String subcommand =  nextStringArg("here").toLowerCase();
            if (subcommand.equals("here"))
            {
                // doBXMLHere still runs if the connect fails, because doBXMLConnect catches its
                // own error.
                doBXMLConnect();
                doBXMLHere();
                return 0;
            }
            // Setting a device needs no connection, so it is handled before the connection checks
            // below.
            if (subcommand.equals("device"))
            {
                doBXMLDevice();
                return 0;
            }
            // Every subcommand past this point talks to a device or uses the helper, so a missing
            // session or a stopped connection ends the run with 2.
            if (vars.getConnectionSession() == null)
            {
                stdout.println("No connection defined. Do \"bxml here\".");
                return 2;
            }
            if (vars.getConnection().getState() == Connection.STOPPED)
            {
                stdout.println("The connection (" + vars.getConnection().getName() + ") is stopped.  Restart the connection or do \"bxml here\" for a different connection.") ;
                return 2;
            }

            if (subcommand.equals("epics"))
            {
                doGenerateEPICS();
                return 0;
            }

            if (subcommand.equals("objectdetails"))
            {
                doReadObject();
                return 0;
            }

            if (subcommand.equals("testdecode"))
            {
                doTestEncoding();
                return 0;
            }

            if (subcommand.equals("request"))
            {
                // The request id defaults to "1" and is matched against the requests in the
                // helper's XML.
                String request = nextStringArg("1");
                return doRunRequest(request);
            }
            else if (subcommand.equals("explodeservice"))
            {
                doExplodeService();
                return 0;
            }

            // An unknown subcommand does nothing and still returns 0.
            return 0;
        }
        catch (BACnetException ex)
        {
            // Here you can output info on bacnet exceptions encountered
            stdout.println(ex.getMessage());
            // BACnet failures print only their message, while other failures print a full stack
            // trace; both still return 0.
            return 0;
        }
        catch (Exception e)
        {
            // Here you can output information on exceptions other than bacnet exceptions.
            stdout.println(CJIO.traceToString(e));
            return 0;
        }
    }

    private int doExplodeService() throws IOException, JDOMException, CJException
    {
        // Builds an empty request DOM for the named service and writes it to <system
        // directory>/<serviceName>.xml, so the default gives ReadProperty-ack.xml.
        AltBxmlHelper bx = new AltBxmlHelper();
        bx.init();

        String serviceName = nextStringArg("ReadProperty-ack");

        File resultFile = null;

        resultFile = new File(Core.getSystemDirectory(), serviceName + ".xml");
        // The FileWriter opens before the DOM is built, so an existing file of that name is
        // replaced even if generation then throws; finally closes the writer either way.
        BufferedWriter writer = new BufferedWriter(new FileWriter(resultFile));
        try
        {

        Document doc = bx.generateRequestDom(serviceName);

        // Output the data
        XMLOutputter xmlout = new XMLOutputter();    // Create the Writer
        // Pretty format with a three-space indent, the same as the EPICS output.
        xmlout.setFormat(org.jdom.output.Format.getPrettyFormat().setIndent("   "));

        xmlout.output(doc, writer);

        }
        finally
        {
            writer.close();
        }

        return 0;
    }

    private int doRunRequest(String subcommand) throws IOException, JDOMException, CJException
    {
        AltBxmlHelper bx = new AltBxmlHelper();
        bx.init();
        List requests = bx.getRequests();
        // findRequest returns null when no request matches, and that case returns 2 without
        // sending anything.
        Element requestToRun = bx.findRequest(subcommand, requests);
        if (requestToRun == null)
        {
            stderr.println("request " + subcommand + " was not found in XML.");
            return 2;
        }

        runRequest(bx, requestToRun);
        return 0;
    }

    private void doBXMLConnect()
    {
        try
        {
            // On failure the previous session and connection in vars are left unchanged.
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        }
        catch(CJException ex)
        {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    // Find the device
    private void doBXMLHere()
    {
        try
        {
            // The expression is evaluated relative to the current node, so it only resolves at the
            // device or below it.
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        }
        catch (CoreExpressionException e)
        {
            // Cleared so that epics and objectdetails refuse to run until a device is set again.
            vars.bacnetDevice = null;
            stderr.println("Device instance not set.  You must be on the device or below.");
        }
    }

    // Set the device from command line
    private void doBXMLDevice()
    {
        // With no argument this sets the device to null, which later makes epics and objectdetails
        // refuse to run.
        vars.bacnetDevice = nextStringArg(null);  // Expect to have this as device
    }

    /*
    Decodes the test encodings named by the argument
    and prints the results.
     */
    private void doTestEncoding()
    {
        // Any failure, including a sample without the expected attribute or child, ends the whole
        // loop with a single printed error.
        try
        {
            AltBxmlHelper bx = new AltBxmlHelper();
            bx.init();
            // The argument picks which group of samples getEncodings returns; it defaults to the
            // empty string.
            String encoding = nextStringArg("");
            List sources = bx.getEncodings(encoding);
            //loop through the service list
            Iterator iter = sources.iterator();
            while (iter.hasNext())
            {
                Element encodingSource = ((Element)iter.next());
                String input = encodingSource.getText();
                String method = encodingSource.getAttributeValue("method");
                byte[] bytes = null;
                // Text containing a space goes to BACnetDebug.fsDataArray, and text without spaces
                // goes to CJIO.stringToByteArray.
                if (input.indexOf(" ") != -1)
                    bytes = BACnetDebug.fsDataArray(input);
                else
                    bytes = CJIO.stringToByteArray(input);


                if (method.equals("object"))
                {
                    // For object samples the element's own name is the property name, looked up as
                    // a child of the named object under the helper's objects root.
                    encoding = encodingSource.getName();
                    String objectName = encodingSource.getChild("object").getText();
                    Element property = bx.getObjectsRoot().getChild(objectName).getChild(encoding);
                    String test = bx.decodePropertyDetail(new ASNBuffer(bytes), property);
                    stdout.println("Property: " + encoding);
                    stdout.println("  " + test);
                }
                else if (method.equals("service"))
                {
                    String test = bx.decodeServiceResponse(new ASNBuffer(bytes), encodingSource);
                    stdout.println(test);
                }
                else if (method.equals("ptp"))
                {
                    // The ring is sized to exactly the sample bytes, and the two leading bytes are
                    // skipped so that reading starts at the PTP header.
                    RingBuffer ring = new RingBuffer(bytes.length);
                    ring.add(bytes, bytes.length);
                    ring.advanceReadLocation(2);        //skip the two leading bytes

                    PTPPacket ptpp = PTPPacket.loadPacketHeader(ring);
                    ptpp.loadPacketData(ring);

                    stdout.println("PTP type "+ptpp.getFrameTypeAsString());

                    ASNBuffer buf = ptpp.getAsnBuffer();
                    // decodeNPDU reads past the network header, so the next byte read is the first
                    // APDU byte.
                    String test = bx.decodeNPDU(buf);

                    byte pduType = (byte) buf.readByte();
                    // The PDU type is the high nibble of that byte: 0x30 gives 3, and 0xA0 gives
                    // 10, because the int promotion is masked with 0xf0 before the shift.
                    pduType = (byte)((pduType & 0xf0) >> 4);

                    test += " PDUType=" + pduType;
                    //PDU type 0 has one extra byte before the invoke id
                    if (pduType == 0)
                    {
                        buf.readByte();
                    }

                    byte invokeId = (byte) buf.readByte();
                    byte serviceChoice = (byte) buf.readByte();
                    // Masking with 0xff shows the invoke id as 0–255, so byte 0xC8 prints as 200
                    // rather than -56.
                    test += " Invoke ID=" + (invokeId & 0xff) + " Service Choice=" + BACnetDebug.tsConfServiceChoice(serviceChoice);
                    stdout.println(test);
                }
                else
                    stdout.println("Unknown 'type' " + method);
            }

        }
        catch (Exception e)
        {
            stderr.println("Error: " + e);
        }
    }

    private void doReadObject()
    {
        // A device id must come from "bxml here" or "bxml device" before any object can be read.
        if (vars.bacnetDevice == null)
        {
            stderr.println("Device must be set.  Use bxml here or bxml device <xxxxxx>.");
            return;
        }
        String objectId = nextStringArg("0:1");
        // Rule 1 passes true to generateObjectDetails; any other value passes false.
        int rule = nextIntArg(0);
        stdout.println("Object Details for " + vars.bacnetDevice);
        try
        {
            AltBxmlHelper bx = new AltBxmlHelper();
            bx.init();
            // The id text, "0:1" by default, is turned into the numeric object identifier that the
            // helper expects.
            int objid = BACnet.stringToInt(objectId);
            stdout.println(objectId);

            // A null identifier list is passed here, whereas doGenerateEPICS passes the
            // identifiers of every object in the device.
            List properties = bx.generateObjectDetails(vars.connection, vars.bacnetDevice, objid, rule==1, null);
            // generateObjectDetails signals a missing or invalid object with null rather than an
            // exception.
            if (properties == null)
            {
                stderr.println("Object " + BACnet.intToDisplayString(objid) + " either not found or not valid.");
                return;
            }
            stdout.println("  {");
            Iterator iter = properties.iterator();
            while (iter.hasNext())
            {
                AltBxmlHelper.PropertyInfo pi = (AltBxmlHelper.PropertyInfo)iter.next();
                stdout.println("    " + pi.getName() + ": " + pi.getValue());
            }
            stdout.println("  }");
        }
        catch (Exception ex)
        {
            stderr.println("Error occurred: " + ex);
        }
    }

    private void doGenerateEPICS()
    {
        if (vars.bacnetDevice == null)
        {
            stderr.println("Device must be set.  Use bxml here or bxml device <xxxxxx>.");
            return;
        }

        int rule = nextIntArg(0);
        stdout.println("EPICS for " + vars.bacnetDevice);

        try
        {
            // The object list is fetched before any file is opened; a CJException here reaches the
            // outer catch, and no file is written.
            java.util.List<Integer> objects = ObjectDiscovery.getObjectList(vars.getConnection(), vars.bacnetDevice);

            stdout.println("List of Objects in Test Device:");

            AltBxmlHelper bx = new AltBxmlHelper();
            try
            {
                bx.init();

                File resultFile = null;

                // A fixed file name, so each run replaces the previous EPICS output.
                resultFile = new File(Core.getSystemDirectory(), "epicsxml.xml");

                BufferedWriter writer = new BufferedWriter(new FileWriter(resultFile));
                try
                {

                Element root = new Element("EPICS");
                Document doc = new Document(root);
                root.setAttribute("name", vars.bacnetDevice);

                Element objectlistElem = new Element("OBJECTLIST");
                stdout.println("{");

                // First pass: gather the identifier string of every object, skipping ones that
                // resolve to null, so each object's details in the second pass can be built with
                // the full list.
                List<String> objectIdents = new ArrayList<String>();
                Iterator iter = objects.iterator();
                // initial loop to get list of objects
                while (iter.hasNext())
                {
                    String ident = bx.getObjectIdentifier(vars.getConnection(), vars.bacnetDevice, (Integer)iter.next());
                    if (ident == null)
                        continue;

                    objectIdents.add(ident);
                }

                Iterator iter1 = objects.iterator();
                while (iter1.hasNext())
                {
                    Integer objectid = (Integer)iter1.next();
                    List properties = null;
                    // A NumberFormatException for one object prints its trace and leaves
                    // properties null, so that object is skipped and the loop goes on.
                    try
                    {
                        properties = bx.generateObjectDetails(vars.connection, vars.bacnetDevice, objectid, rule==1, objectIdents);
                    }
                    catch (NumberFormatException e)
                    {
                         e.printStackTrace();
                    }

                    if (properties == null)
                        continue;

                    Element objectElem = new Element("OBJECT");

                    stdout.println("  {");
                    Iterator iter2 = properties.iterator();
                    while (iter2.hasNext())
                    {
                        AltBxmlHelper.PropertyInfo pi = (AltBxmlHelper.PropertyInfo)iter2.next();
                        stdout.println("    " + pi.getName() + ": " + pi.getValue());

                        // Each property becomes a PROPERTY element with the name as an attribute
                        // and the value as text, mirroring the console lines.
                        Element propertyElem = new Element("PROPERTY");
                        propertyElem.setAttribute("name", pi.getName());
                        propertyElem.addContent(pi.getValue());

                        objectElem.addContent(propertyElem);
                    }

                    stdout.println("  }");
                    objectlistElem.addContent(objectElem);
                }

                // OBJECTLIST is attached only after all objects are added, and the document is
                // written only after both passes finish.
                root.addContent(objectlistElem);
                stdout.println("}");

                // Output the data
                XMLOutputter xmlout = new XMLOutputter();    // Create the Writer
                xmlout.setFormat(org.jdom.output.Format.getPrettyFormat().setIndent("   "));

                xmlout.output(doc, writer); // write the document to the file

                }
                finally
                {
                    writer.close();     // close the file
                }
            }
            catch (IOException io)
            {
                // I/O errors print a stack trace and other errors print a one-line message; in
                // both cases finally has already closed the writer.
                io.printStackTrace();
            }
            catch (Exception e)
            {
                stdout.println("Error:" + e);
            }
        }
        catch(CJException ex)
        {
            stderr.println("Error occurred: " + ex);
        }
    }

   private void runRequest(AltBxmlHelper bx, Element runme) throws CJException
   {
        // The device set in vars takes precedence, and the request's devid attribute is used only
        // when none is set or it is empty.
        String deviceId = vars.bacnetDevice;
        if (deviceId == null  ||  deviceId.isEmpty())
        {
             Attribute ad = runme.getAttribute("devid");    // Devid is a required part of the bxml request
             deviceId = ad.getValue();
        }

        stdout.println("Device: " + deviceId);
        // The buffer starts with a capacity of 100, and encodeService fills it with the request
        // bytes.
        ASNBuffer buffer = new ASNBuffer(100);

        // The request's first child element is the service to send, and that element's name is
        // passed as the service name.
        Element  serviceName = (Element) runme.getChildren().get(0);
        stdout.println("Send=" + serviceName.getName());
        bx.encodeService(serviceName, serviceName.getName(), buffer);

        stdout.println(" Packet to send: ");
        stdout.println(bx.hexDump(buffer.getData(), 0));

        stdout.println("Do you want to send this request to this device? (y/n)");

        // Nothing is sent unless the user confirms, so the encoded packet can be checked first.
        if (getYesNo())
        {
             // The same container carries the request buffer out and the response buffer back.
             BACnetContainer args = new BACnetContainer(deviceId, deviceId);
             args.setBuffer(buffer);

             CJServiceRequest r = new BACnetServiceRequest(199, 0, args, null);

             vars.getClientService().doSyncRequest(r, vars.waitTime);

             // After the synchronous call the reply is read from the container's buffer, replacing
             // the request that was set there.
             ASNBuffer response = (ASNBuffer) args.getBuffer();

             stdout.println(" Packet received: ");
             stdout.println(bx.hexDump(response.getData(), 0));

             // The reply is decoded against the same service element that built the request.
             stdout.println("Response=" + bx.decodeServiceResponse(response, serviceName));
        }
   }

   private static Document open(String path, String fileName) throws Exception
    {
        File file = null;

        file = new File(path, fileName);

        // Checked first so the error shows the absolute path that was tried.
        if (!file.exists())
        {
            throw new FileNotFoundException("Can't find " + file.getAbsolutePath());
        }

        InputStream inputstream = new FileInputStream(file);
        // The opened stream is handed to XmlDataExtractor.loadDocument.
        return XmlDataExtractor.loadDocument(inputstream);
    }

   /* Test harness: decodes the encodings whose element name is given
     as the first argument.
     */
    public static void main(String[] args)
    {
        // A relative, backslash-separated path, so the harness only finds its XML files when
        // started from the matching working directory.
        final String XML_PATH = "..\\..\\modules\\core\\src\\main\\disk-resources\\resources\\xmlfiles";

        bxml command = new bxml();
        command.stdout = new CoreWriter(System.out, "system.out", CoreWriter.Type.TEXT);
        String test = "";
        try
        {
            // With no element name given, the harness exits without loading anything.
            if (args.length == 0)
            {
                return;
            }

            Document encodingsDoc = open(XML_PATH, "/bacnetencoding.xml");
            Document servicesDoc = open(XML_PATH, "/altbacnetservices.xml");
            Document objectsDoc = open(XML_PATH, "/altbacnetobjects.xml");
            // The three documents are given straight to the helper, instead of the helper loading
            // them itself as bx.init() does in the builtin.
            AltBxmlHelper bx = new AltBxmlHelper(encodingsDoc, servicesDoc, objectsDoc);
            bx.init();

            Element objectsRoot = objectsDoc.getRootElement().getChild("objects");

            // Only root children whose element name equals the first argument are decoded, and
            // their kind is read from the "type" attribute, not "method" as in doTestEncoding.
            List sources = encodingsDoc.getRootElement().getChildren(args[0]);
            //loop through the service list
            Iterator iter = sources.iterator();
            while (iter.hasNext())
            {
                Element encodingSource = ((Element)iter.next());
                String input = encodingSource.getText();
                String method = encodingSource.getAttributeValue("type");

                // Object samples decode as a property of the named object; all other types decode
                // as a service response, with input always parsed by fsDataArray.
                if (method.equals("object"))
                {
                    String objectName = encodingSource.getChild("object").getText();
                    byte[] bytes = BACnetDebug.fsDataArray(input);
                    Element property = objectsRoot.getChild(objectName).getChild(args[0]);
                    test = bx.decodePropertyDetail(new ASNBuffer(bytes), property);
                }
                else
                {
                    byte[] bytes = BACnetDebug.fsDataArray(input);
                    test = bx.decodeServiceResponse(new ASNBuffer(bytes), encodingSource);
                }
                // Each sample's decoded text is printed as soon as it is produced, and an
                // exception stops the loop with a single error line.
                System.out.println(test);
            }
       }
       catch (Exception e)
       {
           System.out.println("Error: " + e);
       }
    }
}
