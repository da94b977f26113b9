/*
 * Writes a Spring beans XML file that describes the network's routers and their devices as a
 * vrouter configuration. builtinMain reads a file name and an optional second argument, then finds
 * the network node under /trees/network through two child-type lookups. It creates the file in the
 * system directory and passes the node and file to writeFile. writeFile writes a header and a
 * server entry, then one bean for each router child; writeRouter recurses through writeRouters for
 * routers nested on a router's own network, and lists the other devices through writeDevices.
 * DevInfo collects each device's programs and historical trend logs with a TrendFinder walk, and
 * the exportColor flag decides whether programs and trendless devices are written.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports a vrouter configuration file from the current network.
 */
public class Vrouter extends CoreBuiltinBase

{
    /**
     * DevInfo logs trend-reading failures here, so a bad trend is skipped instead of ending the
     * export.
     */
    private final static CJTrace trace = new CJTrace(Vrouter.class);

    public static final CoreProcInfo info;

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Runs once at class load, so every call to getProcInfo returns this same object; usage lists
     * the two accepted argument forms.
     */
    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Exports a vrouter configuration file from the current network";
        info.usage = "vrouter filename\r\n" +
                "vrouter filename color\r\n";
    }

    /**
     * builtinMain sets this when any second argument is given, whatever its text; writeDevice and
     * writeObjects read it.
     */
    private boolean exportColor=false;

    /**
     * Returns 1 when the file name is missing, 2 when a lookup or the file setup fails, and
     * otherwise the result of writeFile.
     */
    @Override
    public int builtinMain()
    {
        String fileName = nextStringArg(null);
        if(fileName==null)
        {
            stderr.println("Error - no file name specified");
            return 1;
        }
        //User specified color, also export the programs
        String color = nextStringArg(null);
        // Only the argument's presence matters, so "vrouter out.xml yes" turns on program export
        // just as "vrouter out.xml color" does.
        if(color!=null)
            exportColor=true;

        CoreNode node = null;
        try
        {
            // Two steps from /trees/network: a child of type 105, then below it a child of type
            // 202; if either is missing the command ends with exit code 2.
            node = getCurrentNode().evalToNode("/trees/network");
            node = node.getChildByType((short) 105);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("ERROR - Can't find the site for " + getCurrentNode());
            return 2;
        }
        catch (CoreExpressionException e)
        {
            stderr.println("ERROR - Can't find the network root");
            return 2;
        }
        try
        {
            node = node.getChildByType((short) 202);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("ERROR - Can't find network beneath " + node);
            return 2;
        }

        // The name is resolved against the system directory, so "vr.xml" is created there and not
        // in the working directory.
        File outFile = new File(Core.getSystemDirectory(), fileName);

        try
        {
            // createNewFile returns false when the file already exists, and that result is not
            // checked, so an existing file is accepted; it is truncated later when the PrintWriter
            // opens it.
            outFile.createNewFile();
            if (!outFile.canWrite())
            {
                stderr.println("Can't write to file '" + outFile + "'");
                return 2;
            }
        }
        catch (IOException e)
        {
            stderr.println("Error creating file '" + outFile + "': " + e.getMessage());
            return 2;
        }

        return writeFile(node, outFile);
    }

    /**
     * Writes the parts in a fixed order: header, server, each router, tail. Returns 0 on success
     * and 2 when there are no routers or a lookup or open fails. The finally block closes the
     * writer on every path, including the early return.
     */
    private int writeFile(CoreNode node, File outFile)
    {
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(outFile);

            node.eval("/trees/config/system/device_instance.value");
            String serverAddress = null;
            try
            {
                // Uses the local host's address; if that fails, a placeholder is written and the
                // user is told to edit it by hand.
                serverAddress = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                serverAddress = "X.X.X.X";
                stdout.println("Couldn't determine server IP address, please edit this yourself.");
            }

            List<CoreNode> routers;
            routers = node.getChildrenByType((short) 233);
            // With zero routers the method returns 2 before anything is written, so the file
            // created by builtinMain stays empty.
            if (routers.size() == 0)
            {
                stderr.println("Can't find any child routers");
                return 2;
            }
            // The top network's number, which writeServer pairs with the server address.
            String netNumber = node.getAttribute(CoreNode.NETWORK_NUMBER);
            // Write header
            writeHeader(out);
            writeServer(out, netNumber, serverAddress);

            // Write routers
            for (CoreNode nextRouter : routers)
            {
                // A router with no network of its own is reported and skipped inside writeRouter,
                // and the export still returns 0.
                writeRouter(out, nextRouter);
            }
            // Write tail
            writeTail(out);
        }

        catch (CoreExpressionException e)
        {
            stderr.println("Error getting information: " + e.getMessage());
            return 2;
        }
        catch (FileNotFoundException e)
        {
            stderr.println("Can't write to file '" + outFile + "'");
            return 2;
        }
        finally
        {
            if (out != null) out.close();
        }
        return 0;
    }

    private void writeHeader(PrintWriter out)
    {
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"+
                "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
                "       xmlns:p=\"http://www.springframework.org/schema/p\"\n"+
                "       xsi:schemaLocation=\"\n"+
                "           http://www.springframework.org/schema/beans\n"+
                "           http://www.springframework.org/schema/beans/spring-beans-2.5.xsd\">\n"+
                "   <bean class=\"org.springframework.beans.factory.annotation.RequiredAnnotationBeanPostProcessor\"/>\n\n");
    }
    private void writeServer(PrintWriter out, String networkNumber, String serverAddress)
    {
        out.printf("   <bean class=\"com.automatedlogic.vrouter.Server\" p:address=\"%s:%s\"/>\n\n", networkNumber, serverAddress);
    }

    /**
     * Writes one router bean: its class depends on the parent's media type, then come its own
     * objects and a network property holding nested routers and devices. Because writeRouters
     * calls back into this method, the XML nests as deep as the router tree.
     */
    private void writeRouter(PrintWriter out, CoreNode routerNode)
    {
        CoreNode netNode = null;
        try
        {
            netNode = routerNode.getChildByType((short) 202);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("Can't find network under "+routerNode);
            return;
        }
        // netNumber is the network below this router, while upNetwork, read from the parent, is
        // the network the router sits on.
        String netNumber = netNode.getAttribute(CoreNode.NETWORK_NUMBER);
        String routerInstance = routerNode.getAttribute(CoreNode.INSTANCE_NUMBER);
        String routerAddress = routerNode.getAttribute(CoreNode.MAC_ADDRESS);
        CoreNode upnetNode = routerNode.getParent();
        String upNetwork = upnetNode.getAttribute(CoreNode.NETWORK_NUMBER);
        // The default of "" means a parent with no media type attribute takes the VMSTPRouter
        // branch.
        if (upnetNode.getAttribute(CoreNode.MEDIA_TYPE, "").equals("bacnet/ip"))
        {
            out.printf("\n<!-- *************************************************************************************************************** -->\n" +
                    "   <bean class=\"com.automatedlogic.vrouter.IPRouter\" p:address=\"%s\" scope=\"prototype\" p:ipnet=\"%s\" p:instance=\"%s\">\n", routerAddress, upNetwork, routerInstance);
        }
        else
        {
            out.printf("\n   <bean class=\"com.automatedlogic.vrouter.VMSTPRouter\" p:address=\"%s\" scope=\"prototype\" p:instance=\"%s\">\n", routerAddress, routerInstance);
        }
        DevInfo dev = new DevInfo(routerNode);
        // Passing router=true makes writeObjects turn a program with instance "0" into the fixed
        // color-cache entry.
        writeObjects(out, dev, true);
        out.printf("      <property name=\"network\">\n" +
                "         <bean class=\"com.automatedlogic.vrouter.network.MSTPNetwork\" p:baudRate=\"38400\" p:networkNumber=\"%s\">\n", netNumber);
        // The routers property is written only when the network has at least one type-233 child;
        // the devices property is always written, even if its list is empty.
        List<CoreNode> routers = netNode.getChildrenByType((short) 233);
        if (routers.size() > 0)
            writeRouters(out, netNode);
        writeDevices(out, netNode);
        out.print("         </bean>\n" +
                "      </property>\n" +
                "   </bean>\n");
    }

    /**
     * Keeps only type-233 children in category 4352, which is the exact opposite of the filter in
     * writeDevices, so each child in that category goes into exactly one of the two lists.
     */
    private void writeRouters(PrintWriter out, CoreNode network)
    {
        out.print("            <property name=\"routers\">\n" +
                "               <list>\n");

        List<CoreNode> devices = network.getChildrenByCategory(4352);

        for(CoreNode device : devices)
        {
            if (device.getNodeType() == 233)
                writeRouter(out, device);
        }
        out.print("               </list>\n" +
                "            </property>\n");
    }

    private void writeDevices(PrintWriter out, CoreNode network)
    {
        out.print("            <property name=\"devices\">\n" +
                "               <list>\n");

        List<CoreNode> devices = network.getChildrenByCategory(4352);

        for (CoreNode device : devices)
        {
            if (device.getNodeType() != 233)
                writeDevice(out, device);
        }
        out.print("               </list>\n" +
                "            </property>\n");
    }

    /**
     * A device appears only if it has trends or exportColor is set; otherwise nothing is written
     * for it, not even an empty bean.
     */
    private void writeDevice(PrintWriter out, CoreNode device)
    {
        DevInfo dev = new DevInfo(device);
        List<TrendInfo> trends = dev.getTrends();
        // Only devices with trends, or all devices when exporting color
        if (trends != null && trends.size() > 0 || exportColor)
        {
            out.printf("                  <bean scope=\"prototype\" class=\"com.automatedlogic.vrouter.Device\" p:instance=\"%s\" p:address=\"%s\">\n", dev.getInstance(), dev.getMacAddress());

            writeObjects(out, dev, false);
        }
        else return;
        out.print("                  </bean>\n");
    }

    /**
     * Programs are listed only when exportColor is set, while trends are always listed. On a
     * router, program instance "0" becomes the router_color cache entry and any other instance,
     * such as "3", becomes a bean with that program's class.
     */
    private void writeObjects(PrintWriter out, DevInfo dev, boolean router)
    {
        out.printf("                     <property name=\"objects\">\n" +
                "                        <list>\n");
        if (exportColor)
        {
            //Write out the programs
            List<ProgramInfo> programs = dev.getPrograms();
            for (ProgramInfo program : programs)
            {
                if(router && program.getInstance().equals("0"))
                    out.printf("                           <bean scope=\"prototype\" class=\"com.automatedlogic.vrouter.objects.ProgramColorCache\"\n" +
                            "                                 p:instance=\"0\" p:interval=\"30\" p:objectName=\"router_color\"/>\n");
                else
                {
                    out.printf("                           <bean scope=\"prototype\" class=\"%s\"\n" +
                            "                                 p:instance=\"%s\" p:objectName=\"%s\"/>\n", program.getCName(), program.getInstance(), program.getObjName());
                }
            }
        }
        //Create trends
        List<TrendInfo> trends = dev.getTrends();
        if (trends == null)
            return;
        for (TrendInfo trend : trends)
        {
            out.printf("                           <bean scope=\"prototype\" class=\"%s\"\n" +
                    "                                 p:instance=\"%s\" p:bufferSize=\"%s\" p:interval=\"%s\" p:historianThreshold=\"%s\" p:objectName=\"%s\"/>\n",
                    trend.getCName(), trend.getInstance(), trend.getBufferSize(), trend.getInterval(), trend.getThreshold(), trend.getObjName());
        }
        out.print("                        </list>\n" +
                "                     </property>\n");
    }


        private void writeTail(PrintWriter out)
    {
        out.print("</beans>\n");
    }

    /**
     * Walks a subtree and collects the adapters of trend nodes that are both enabled and
     * historical; start fills the results list, which getResults then returns.
     */
    private class TrendFinder extends TreeWalker

    {
        private List<TrendAdapter> results;

        public TrendFinder()
        {
            super();
            this.results = new ArrayList<TrendAdapter>();
        }

        /**
         * A trend node is checked and not descended into; any other node continues the walk into
         * its children of category 16.
         */
        protected void process(CoreNode node) throws Exception
        {
            if (TrendAdapter.isTrendNode(node))
            {
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);

                if (ta.isEnabled() && ta.isHistorical())
                    results.add(ta);

            }
            else
                walkChildrenList(node.getChildrenByCategory(16));
        }

        public List<TrendAdapter> getResults()
        {
            return results;
        }
    }

    /**
     * Reads a device's MAC address and instance number, then, for each equipment node, records one
     * program entry and the trend logs of type 5 or 1 found below it.
     */
    private class DevInfo
    {
        private List<TrendInfo> trendList = new ArrayList<TrendInfo>();
        private List<ProgramInfo> programList = new ArrayList<ProgramInfo>();
        private String macAddress;
        private String instance;

        public DevInfo(CoreNode devNode)
        {
            macAddress = devNode.getAttribute(CoreNode.MAC_ADDRESS);
            instance = devNode.getAttribute(CoreNode.INSTANCE_NUMBER);
            // devNode must be a CoreBACnetHWDevice or this cast throws ClassCastException to the
            // caller.
            CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) devNode;
            List<CoreEquipmentNode> equipment = hwDevice.getEquipment();
            for (CoreEquipmentNode eqNode : equipment)
            {
                String ename = eqNode.getObjectName();
                String eqname = eqNode.getReferenceName();
                String einstance = ""+eqNode.getProgramNumber();
                String ecName = "com.callazo.green.comm.objects.ProgramObject";
                // The program entry is added before the trend walk, so it stays even if that walk
                // fails.
                programList.add(new ProgramInfo(ecName, ename, einstance, eqname));
                // A new finder is made for each equipment node, so results never carry over from
                // one equipment to the next.
                TrendFinder tf = new TrendFinder();
                try
                {
                    tf.start(eqNode);
                    List<TrendAdapter> adapterList = tf.getResults();
                    for (TrendAdapter trendAdapter : adapterList)
                    {
                        short type = trendAdapter.getTrendType();

                        // Type 5 maps to the color or analog periodic class, depending on
                        // isColorType, and type 1 maps to the enum class; every other type is
                        // ignored.
                        if (type == 5 || type == 1)
                        {
                            CoreNode trendNode = trendAdapter.getNode();
                            try
                            {
                                String objId = trendNode.eval("object_identifier");
                                String name = trendNode.eval("object_name");
                                // For "trend_log:7" this gives "7"; with no colon, indexOf returns
                                // -1, so the whole string is kept. This local shadows the instance
                                // field, which keeps the device's instance.
                                String instance = objId.substring(objId.indexOf(":") + 1);
                                String bufferSize = trendNode.eval("buffer_size");
                                // Integer division by 100: "3050" gives 30, so "30" is stored; a
                                // non-numeric value throws NumberFormatException, which the catch
                                // below handles.
                                String logInterval = Integer.toString(Integer.parseInt(trendNode.eval("log_interval")) / 100);
                                String threshold = trendNode.eval("notification_threshold");
                                if (type == 5)
                                {
                                    if (trendAdapter.isColorType())
                                        trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.ColorTrendLogPeriodic", instance, name, bufferSize, logInterval, threshold));
                                    else
                                        trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.AnalogTrendLogPeriodic", instance, name, bufferSize, logInterval, threshold));
                                }
                                else if (type == 1)
                                {
                                    trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.EnumTrendLogPeriodic", instance, name, bufferSize, logInterval, threshold));
                                }
                            }
                            catch(Throwable e)
                            {
                                // Catching Throwable skips only this trend; the loop goes on with
                                // the rest.
                                trace.error("Error reading trend params", e);
                            }
                        }
                    }
                }
                catch (TreeWalkerException e)
                {
                    // A walk failure drops the remaining trends of this equipment only; the loop
                    // moves on to the next equipment node.
                    trace.error("Error finding trends", e);
                }
            }
        }

        public String getMacAddress()
        {
            return macAddress;
        }
        public String getInstance()
        {
            return instance;
        }
        public List<TrendInfo> getTrends()
        {
            return trendList;
        }

        public List<ProgramInfo> getPrograms()
        {
            return programList;
        }
    }

    /**
     * Holds the strings for one program entry; writeObjects reads its class name, instance and
     * object name.
     */
    private class ProgramInfo
    {
        private String instance;
        private String objName;
        private String cName;
        private String eqName;

        public ProgramInfo(String cName, String objName, String instance, String eqName)
        {
            this.objName = objName;
            this.instance = instance;
            this.cName = cName;
            this.eqName = eqName;
        }

        public String getObjName()
        {
            return objName;
        }
        public String getInstance()
        {
            return instance;
        }
        public String getCName()
        {
            return cName;
        }
        public String getEqName() {
            return eqName;
        }
    }

    /**
     * Holds the attribute strings for one trend bean; the interval is already divided by 100, and
     * the other values are stored as read from the node.
     */
    private class TrendInfo
    {
        private String cName;
        private String instance;
        private String objName;
        private String bufferSize;
        private String interval;
        private String threshold;

        public TrendInfo(String cName, String instance, String objName, String bufferSize, String interval, String threshold)
        {
            this.cName = cName;
            this.instance = instance;
            this.objName = objName;
            this.bufferSize = bufferSize;
            this.interval = interval;
            this.threshold = threshold;
        }

        public String getCName()
        {
            return cName;
        }
        public String getInstance()
        {
            return instance;
        }
        public String getObjName()
        {
            return objName;
        }
        public String getBufferSize()
        {
            return bufferSize;
        }
        public String getInterval()
        {
            return interval;
        }
        public String getThreshold()
        {
            return threshold;
        }
    }
}
