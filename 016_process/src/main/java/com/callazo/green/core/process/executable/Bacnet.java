/*
 * Implements the bacnet shell command: builtinMain takes the first argument as a subcommand and
 * hands control to one private handler, which reads its own remaining arguments through
 * nextStringArg and nextIntArg. Handlers share a per-process BACnetVars record stored under
 * "bacnet.vars". It holds the connection session, the working device and object id strings and the
 * synchronous wait time; device, object, file and here set that state, and most read and write
 * handlers then address their requests to it. Requests are containers wrapped in
 * BACnetServiceRequest objects and sent through the connection's client service, usually
 * synchronously with the stored wait time; the filled container buffer is then decoded through
 * ASNBuffer and printed. Apart from a few setup subcommands, every handler needs a BACnet
 * connection that is not stopped, and a last group runs only for developer users.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.service.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.PacketInserter;
import com.callazo.green.comm.bacnet.protocol.TSM_Worker;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BACnetUTCTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BackupRestoreException;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.ObjectUtility;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.ASNCoder;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.MpxGcpDebugger;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.sched.ReadScheduleUtility;
import com.callazo.green.core.sched.SchedCommContext;
import com.callazo.green.core.trend.BACnetDecodeEventLogRecord;
import com.callazo.green.core.trend.BACnetDecodeLogMultipleRecord;
import com.callazo.green.core.trend.BACnetDecodeLogRecord;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

public class Bacnet extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Bacnet.class);

    /**
     * Static command metadata handed out by getProcInfo. It is filled once by the static block
     * below, so its usage text is always the normal-user help and never the developer section.
     */
    final public static CoreProcInfo info = new CoreProcInfo();

    //---- BACnet
    static {
        // The usage text is built with USERTYPE_NORMAL at class load; doBACnetHelp builds the
        // longer developer text each time it is asked, based on the user running the command.
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xfb;
        info.description = "BACnet related commands.";
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Returns the same shared CoreProcInfo every time; callers see the values set in the static
     * initializer.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Builds the help text line by line, each line ending in CRLF. The developer block at the end
     * is appended only when type equals USERTYPE_DEVELOPER, so the static usage and non-developer
     * help both stop after the trendex entry.
     */
    static String getBACnetHelp(CoreProcInfo.UserType type) {
        StringBuffer buf = new StringBuffer();
        buf.append("bacnet ................................shows working dev&obj and other settings\r\n");
        buf.append("bacnet device <instance> ...................................sets working device\r\n");
        buf.append("bacnet object <type>:<instance> ............................sets working object\r\n");
        buf.append("bacnet file <instance> .................special version to set to a file object\r\n");
        buf.append("bacnet here .........................sets working dev&obj based on current node\r\n");

        buf.append("bacnet settings ............................... displays current stack settings\r\n");
        buf.append("bacnet connect ................................... connects to the current node\r\n\r\n");
        buf.append("Commands that read via BACnet from a device\r\n");
        buf.append(" bacnet devicebinding ......... shows the address bindings in the current device\r\n");
        buf.append(" bacnet showdevice <instance> ........ shows all properties for specified device\r\n");
        buf.append(" bacnet status [<path>] ..............displays system status property for device\r\n");
        buf.append(" bacnet modstat [<address|devid>] ........................... displays a modstat\r\n");
        buf.append(" bacnet objectlist .......................... display list of objects for device\r\n");
        buf.append(" bacnet readprop <number>|<name> [<index>] ..............reads prop from dev&obj\r\n");
        buf.append(" bacnet rpm <prop> [<prop> [<prop>]] ..........read prop multiple from dev & obj\r\n");
        buf.append("       add '@num' to a prop to specific a property index........................\r\n");
        buf.append(" bacnet rpmr <objtype> [<prop> [<prop>]] ............... recursive RPM on equip \r\n");
        buf.append(" bacnet proplist  ................................shows all properties of an obj\r\n");
        buf.append(" bacnet proplistval  ..................shows all properties and values of an obj\r\n");
        buf.append(" bacnet readschedule ...............................reads schedules from dev&obj\r\n");
        buf.append(" bacnet readfile [bin] [<offset> <length>] .......reads binary file from dev&obj\r\n");
        buf.append(" bacnet readfile text [<offset> <length>] ..........reads text file from dev&obj\r\n");
        buf.append(" bacnet readfile access  .....................reads mpx access file from dev&obj\r\n");
        buf.append(" bacnet recipients ......... show alarm recipients for all NC objects in device.\r\n");
        buf.append(" bacnet alarmSum [<deviceid>]...................................................\r\n");
        buf.append(" bacnet finddevid [mac:<net>,<media:mac>] ... reads via wildcard obj-id from dev\r\n");
        buf.append(" bacnet findrouterto [mac:<net>,<media:mac>] .. returns networks for this router\r\n");
        buf.append("\r\nCommands that should be run using the device properties page buttons: \r\n");
        buf.append(" bacnet timesync [<net_num> <media_type> <device_mac_addr>]  ...................\r\n");
        buf.append(" bacnet utctimesync [<net_num> <media_type> <device_mac_addr>]  ................\r\n");
        buf.append(" bacnet enrollsummary [all|acked|not-acked] ....................................\r\n");
        buf.append(" bacnet eventInfo [<deviceid>...................................................\r\n");
        buf.append(" bacnet eventInfoFallback ......................................................\r\n");
        buf.append(" bacnet backup [<deviceid> <directory> <password>] ............... BACnet backup\r\n");
        buf.append(" bacnet restore [<deviceid> <directory> <password>] ............. BACnet restore\r\n");
        buf.append(" bacnet br_abort ........................abort any backup or restore in progress\r\n");
        buf.append(" bacnet createobj [<devid> <type:inst> [objname]] ... Create object - return ID \r\n");
        buf.append("    use '-1' for inst for auto assigned.........................................\r\n");
        buf.append(" bacnet deleteobj [<devid> <objectid>] ........................ Delete an object\r\n");
        buf.append(" bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> \r\n");
        buf.append("                                       [<password>]]] .............. cmds device\r\n");
        buf.append(" bacnet reinit [<deviceid> <cmd_num> [<password>]] ....executes Reinitialize cmd\r\n");
        buf.append("       (coldstart(0), warmstart(1), startbackup(2), endbackup(3), \r\n");
        buf.append("                   startrestore(4), endrestore(5), abortrestore(6))\r\n");
        buf.append(" bacnet setobjid [<devid> <oldobjectid> <newobjectid>] .Change object identifier\r\n");

        buf.append("\r\nCommands used for diagnostic information:\r\n");
        buf.append(" bacnet whois [<low instance>] [<high instance>] .. sends whois to instance spec\r\n");
        buf.append(" bacnet whoisrouter [<network-number>] ...sends who-is-router-to-network message\r\n");
        buf.append(" bacnet whohas <name> [[<low_instance>][<high_instance>]] .. send who-has message\r\n");
        buf.append(" bacnet diag ............................... displays diagnostic info for bacnet\r\n");
        buf.append(" bacnet threads .......................... displays thread info for bacnet stack\r\n");
        buf.append(" bacnet enumdead  .............................list the devices on the dead list\r\n");
        buf.append(" bacnet undead ......................clears the list of dead devices and objects\r\n");
        buf.append(" bacnet apdu <DEV:xxx> ......... shows max APDU to use for path to device given.\r\n");
        buf.append(" bacnet showindex [v]............. Displays index file (94) from current device.\r\n");
        buf.append(" bacnet showpartstamps ................... Displays parstamps in equipment file.\r\n");

        buf.append("\r\nCommands for reviewing and manipulating the binding table within the workstation\r\n");
        buf.append(" bacnet bind show [device|network]  .....................shows selected bindings\r\n");
        buf.append(" bacnet bind device <instance> <net_num> <media_type> <device_mac_addr>  .......\r\n");
        buf.append("                    [<max_apdu> <segmentation(true|false)> [<vendor_id>]] ......\r\n");
        buf.append(" bacnet bind network <net_num> <media_type> <router_mac_addr>  .................\r\n");
        buf.append(" bacnet bind establish ............... from current location constructs bindings\r\n");
        buf.append(" bacnet bind clear ................ clears the binding table for this connection\r\n");

        buf.append("\r\nCommand for use on the modeled TrendLogMultiple and EventLog Object pages:      \r\n");
        buf.append(" bacnet trendex <same parameters as trends manual command> .....................\r\n");

        // Identity comparison against the USERTYPE_DEVELOPER constant; doBACnetHelp passes exactly
        // that constant for developer users.
        if (type == CoreProcInfo.USERTYPE_DEVELOPER) {
            buf.append("\r\n");
            buf.append("Commands for developers only: \r\n");
            buf.append("bacnet useCache true|false ................... sets the FDS to use cache or not\r\n");
            buf.append("bacnet gcpdebug <path> <filename> ........ create file of access specifier info\r\n");
            buf.append("bacnet push iamrouter <net> <media-type> <mac> .......... simulate an IAMROUTER\r\n");
            buf.append("bacnet enrollme [object|address [<processId> [<confirmed>]]] . enroll to cur NC\r\n");
            buf.append("bacnet trends byposition <number> <count> .....................................\r\n");
            buf.append("bacnet trends bytime <count> [<MM/dd/yyyy/hh:mm:ss>] ..........................\r\n");
            buf.append("bacnet trends bysequence <seq> <count> ........................................\r\n");
            buf.append("bacnet trends bytimenew <count> [<MM/dd/yyyy/hh:mm:ss>] .......................\r\n");
            buf.append("bacnet trends test ............................................................\r\n");
            buf.append("bacnet trends first [<count>] ...................... read first count of trends\r\n");
            buf.append("bacnet decode <data:FE01823F> ................ decodes given ASN data into node\r\n");
            buf.append("bacnet encode <node> ............................ encodes node result to screen\r\n");
            buf.append("bacnet ale <name|number> <index> <hexstring> ................. add list element\r\n");
            buf.append("bacnet rle <name|number> <index> <hexstring> ...............remove list element\r\n");
            buf.append("bacnet send iamrouter <netfilename> ........................ send out IAMROUTER\r\n");
            buf.append("bacnet writefile <offset> <hexstring>  ...........writes binary file to dev&obj\r\n");
            buf.append("bacnet writeprop <prop> <value> <datatype (0-11)>                              \r\n");
            buf.append("         (0-null, 1-bool, 2-UNS, 3-INT, 4-REAL, 5-DBL, 6-OCTSTR, 7-CHRSTR, \r\n");
            buf.append("             8-BITSTR, 9-ENUM, 10-DATE, 11-TIME)\r\n");
            buf.append("bacnet sizearry <prop> <size>...................... Writes <size> to array size\r\n");
            buf.append("bacnet export <devid> <all|file:xxx> <directory> . read and save specified file.\r\n");
            buf.append("bacnet setapdu <number>  ............................ sets Max APDU for WebCTRL\r\n");
            buf.append("bacnet segmentation on|off ........... turns segmentation on or off for WebCTRL\r\n");
            buf.append("bacnet windowsize <5> ......... set proposed window size for segmentation msgs.\r\n");
            buf.append("bacnet portinfo <register|send|unregister> [netnumber] .............. get port info for specified network.\r\n");
            buf.append("bacnet saveobjects [<filename>] .................... saves test device objects\r\n");
            buf.append("bacnet restoreobjects ........................... restores test device objects\r\n");
        }
        return buf.toString();
    }

    /**
     * Per-process working state for the bacnet command, reused across separate invocations in the
     * same CoreProcess through getBACnetVars. bacnetDevice and bacnetObject are object id strings
     * such as 'DEV:12' or '8:12' that later handlers pass straight into containers and utilities;
     * both stay null until a subcommand sets them.
     */
    public static class BACnetVars {
        private ConnectionSession connectionSession;
        private Connection connection;
        public String bacnetDevice; // string deviceid currently associated with any bacnet commands ( e.g. readprop, rpm )
        public String bacnetObject; // string objectid currently associated with any bacnet commands ( e.g. readprop, rpm )
        /**
         * Timeout handed to the doSyncRequest calls of the handlers; it is taken from the
         * connection's DOSYNC tuning parameter each time a session is attached, and stays null
         * until then.
         */
        public TuningParameter waitTime;

        /**
         * Replaces only the connection and leaves connectionSession and waitTime as they were; the
         * bind subcommand uses it through doBACnetInit, which resolves a connection without
         * opening a session.
         */
        public void setConnection(Connection conn) {
            this.connection = conn;
        }

        /**
         * Attaches a new session, derives the connection and waitTime from it, and only then
         * disconnects the previous session if it is a different object. Passing the same session
         * again keeps it connected, and a null cs throws NullPointerException at
         * cs.getConnection() before anything is replaced except the session field.
         */
        public void setConnectionSession(ConnectionSession cs) {
            ConnectionSession saveSession = connectionSession;
            connectionSession = cs;
            connection = cs.getConnection();
            waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
            // The old session is closed after the new one is stored, so the record never points at
            // a disconnected session; identical sessions are skipped so a repeated 'bacnet
            // connect' on the same node does not close the one in use.
            if (saveSession != null && saveSession != connectionSession)
                saveSession.disconnect();
        }

        public Connection getConnection() {
            return connection;
        }

        public ConnectionSession getConnectionSession() {
            return connectionSession;
        }

        /**
         * Delegates to the current connection; with no connection set yet this throws
         * NullPointerException.
         */
        public Service getClientService() {
            return connection.getClientService();
        }

        /**
         * Casts the client service's request processor to the BACnet type; builtinMain only
         * reaches the handlers that use it after connectionTypeIsBACnet has returned true, while
         * doSetAPDU and doEnableSegmentation make their own instanceof check.
         */
        public BACnetClientRequestProcessor getClientProcessor() {
            return (BACnetClientRequestProcessor) getClientService().getRequestProcessor();
        }
    }

    /**
     * Fetches the BACnetVars kept as the object variable "bacnet.vars" on the current thread,
     * creating and storing a fresh one on first use. The current thread must be a CoreProcess,
     * otherwise the cast throws ClassCastException.
     */
    public static BACnetVars getBACnetVars() {
        CoreProcess process = (CoreProcess) Thread.currentThread();
        BACnetVars vars = (BACnetVars) process.getObjectVar("bacnet.vars", null);
        if (vars == null) {
            vars = new BACnetVars();
            // Stored as a local object variable so later bacnet commands in the same process find
            // the same record and keep the working device, object and session.
            process.setLocalObjectVar("bacnet.vars", vars);
        }
        return vars;
    }

    /**
     * Set at the start of every builtinMain call, so all handlers read and write the shared
     * per-process record rather than per-call state.
     */
    private BACnetVars vars;

    /**
     * Dispatches on the first argument, lower-cased and defaulting to 'show'. Setup subcommands
     * run without a connection; every other subcommand first opens a session if none exists
     * (returning 2 if that fails), then needs a BACnet-type connection whose state is not STOPPED,
     * and developer-only subcommands are matched last. Any exception thrown by a handler is
     * printed as a stack trace and the method still returns 0.
     */
    public int builtinMain() {
        vars = getBACnetVars();

        try {
            // Lower-casing is why the comparisons below use all-lower-case words such as
            // "eventinfo" and "alarmsum" although the help shows mixed case.
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("connect")) {
                doBACnetConnect();
                return 0;
            } else if (subcommand.equals("device")) {
                doBACnetSetDevice();
                return 0;
            } else if (subcommand.equals("object")) {
                doBACnetSetObject();
                return 0;
            } else if (subcommand.equals("file")) {
                doBACnetSetFile();
                return 0;
            } else if (subcommand.equals("show")) {
                doBACnetShow();
                return 0;
            } else if (subcommand.equals("help")) {
                doBACnetHelp();
                return 0;
            } else if (subcommand.equals("here")) {
                // connect and refresh
                doBACnetConnect();
                doBACnetHere();
                return 0;
            } else if (subcommand.equals("bind")) {
                // bind resolves the connection for the current node's connection point through
                // doBACnetInit instead of opening a session, so binding tables can be shown or
                // edited from any node with a connection point.
                doBACnetInit();
                doBACnetBind();
                return 0;
            } else if (subcommand.equals("showindex")) {
                doShowIndex();
                return 0;
            } else if (subcommand.equals("showparstamps")) {
                doShowParstamps();
                return 0;
            } else {
                // Try to make the connection now
                if (vars.getConnectionSession() == null) {
                    // Only when no session exists; a session left by an earlier command, possibly
                    // opened on another node, is reused as it is without reconnecting.
                    doBACnetConnect();
                    if (vars.getConnectionSession() == null)
                        return 2;
                }
                // Every handler past this point talks to the BACnet stack through the client
                // processor, so non-BACnet connections are turned away with exit code 2.
                if (!connectionTypeIsBACnet()) {
                    stdout.println("The connection must be of type BACnet for any of these commands to work.  Please navigate to a BACnet network branch to continue.");
                    return 2;
                }
                // A STOPPED connection gets the restart hint and exit code 2; every other state
                // lets the handlers run.
                if (vars.getConnection().getState() != Connection.STOPPED) {
                    // Subcommands from here on are open to every user; each handler prints its own
                    // errors, and the dispatcher returns 0 after it.
                    if (subcommand.equals("readfile")) {
                        doBACnetReadFile();
                        return 0;
                    }

                    if (subcommand.equals("readprop")) {
                        doBACnetReadProp();
                        return 0;
                    }
                    if (subcommand.equals("rpm")) {
                        doBACnetReadPropMult();
                        return 0;
                    }
                    if (subcommand.equals("rpmr")) {
                        doBACnetReadPropMultRecurse();
                        return 0;
                    }
                    if (subcommand.equals("proplist")) {
                        doBACnetPropList();
                        return 0;
                    }
                    if (subcommand.equals("proplistval")) {
                        doBACnetPropListValues();
                        return 0;
                    }
                    if (subcommand.equals("undead")) {
                        doBACnetUndead();
                        return 0;
                    }
                    if (subcommand.equals("timesync")) {
                        doBACnetTimeSync();
                        return 0;
                    }
                    if (subcommand.equals("utctimesync")) {
                        doBACnetUTCTimeSync();
                        return 0;
                    }
                    if (subcommand.equals("enumdead")) {
                        doBACnetEnumDead();
                        return 0;
                    }
                    if (subcommand.equals("status")) {
                        doBACnetStatus();
                        return 0;
                    }
                    if (subcommand.equals("whois")) {
                        doBACnetWhois();
                        return 0;
                    }
                    if (subcommand.equals("whohas")) {
                        doBACnetWhoHas();
                        return 0;
                    }
                    if (subcommand.equals("whoisrouter")) {
                        doBACnetWhoisRouter();
                        return 0;
                    }
                    if (subcommand.equals("routerinfo")) {
                        doBACnetGetRoutingInfo();
                        return 0;
                    }
                    if (subcommand.equals("readschedule")) {
                        doBACnetReadSchedule();
                        return 0;
                    }
                    if (subcommand.equals("modstat")) {
                        doBACnetModStat();
                        return 0;
                    }
                    if (subcommand.equals("objectlist")) {
                        doBACnetObjectList();
                        return 0;
                    }
                    if (subcommand.equals("settings")) {
                        doBACnetSettings();
                        return 0;
                    }
                    if (subcommand.equals("diag")) {
                        doBACnetDiag();
                        return 0;
                    }
                    if (subcommand.equals("devicebinding")) {
                        doBACnetDeviceBindingList();
                        return 0;
                    }
                    if (subcommand.equals("showdevice")) {
                        doBACnetShowDevice();
                        return 0;
                    }
                    if (subcommand.equals("gcpdebug")) {
                        doBACnetGcpDebug();
                        return 0;
                    }
                    if (subcommand.equals("dcc")) {
                        doBACnetDCC();
                        return 0;
                    }
                    if (subcommand.equals("reinit")) {
                        doBACnetReinitDevice();
                        return 0;
                    }
                    if (subcommand.equals("setobjid")) {
                        doBACnetSetObjId();
                        return 0;
                    }
                    if (subcommand.equals("recipients")) {
                        doAlarmRecipients();
                        return 0;
                    }
                    if (subcommand.equals("enrollsummary")) {
                        doGetEnrollmentSummary();
                        return 0;
                    }
                    if (subcommand.equals("eventinfo")) {
                        doGetEventInformation();
                        return 0;
                    }
                    if (subcommand.equals("eventinfofallback")) {
                        doGetEventInformationWithFallback();
                        return 0;
                    }
                    if (subcommand.equals("alarmsum")) {
                        doGetAlarmSummary();
                        return 0;
                    }
                    if (subcommand.equals("backup")) {
                        doBACnetBackup();
                        return 0;
                    }
                    if (subcommand.equals("restore")) {
                        doBACnetRestore();
                        return 0;
                    }
                    if (subcommand.equals("br_abort")) {
                        doBACnetBR_Abort();
                        return 0;
                    }
                    if (subcommand.equals("finddevid")) {
                        doFindDeviceId();
                        return 0;
                    }
                    if (subcommand.equals("findrouterto")) {
                        doFindRouterTo();
                        return 0;
                    }
                    if (subcommand.equals("apdu")) {
                        doDetermineMaxAPDU();
                        return 0;
                    }
                    if (subcommand.equals("createobj")) {
                        doBACnetCreateObj();
                        return 0;
                    }
                    if (subcommand.equals("deleteobj")) {
                        doBACnetDeleteObj();
                        return 0;
                    }
                    if (subcommand.equals("tsm")) {
                        doShowTSMs();
                        return 0;
                    }
                    if (subcommand.equals("trendex")) {
                        doBACnetTrendEx();
                        return 0;
                    }
                    // Developer-only subcommands. For a developer user an unmatched word reaches
                    // the return 0 below without any message, so 'BACnet What?' is only seen by
                    // other users.
                    if (CoreProduct.isDeveloper(getUser())) {
                        if (subcommand.equals("writefile")) {
                            doBACnetWriteFile();
                            return 0;
                        }
                        if (subcommand.equals("writeprop")) {
                            doBACnetWriteProp();
                            return 0;
                        }
                        if (subcommand.equals("sizearray")) {
                            doBACnetSizeArray();
                            return 0;
                        }
                        if (subcommand.equals("usecache")) {
                            doCacheAccess();
                            return 0;
                        }
                        if (subcommand.equals("push")) {
                            doBACnetPush();
                            return 0;
                        }
                        if (subcommand.equals("enrollme")) {
                            doBACnetEnrollme();
                            return 0;
                        }
                        if (subcommand.equals("testeventinfo")) {
                            doTestEventInformation();
                            return 0;
                        }
                        if (subcommand.equals("trends")) {
                            doBACnetTrends();
                            return 0;
                        }
                        if (subcommand.equals("testevent")) {
                            doTestEvent();
                            return 0;
                        }
                        if (subcommand.equals("ale")) {
                            doale();
                            return 0;
                        }
                        if (subcommand.equals("rle")) {
                            dorle();
                            return 0;
                        }
                        if (subcommand.equals("decode")) {
                            doDecode();
                            return 0;
                        }
                        if (subcommand.equals("encode")) {
                            doEncode();
                            return 0;
                        }
                        if (subcommand.equals("send")) {
                            doBACnetSend();
                            return 0;
                        }
                        if (subcommand.equals("export")) {
                            doExportFiles();
                            return 0;
                        }
                        if (subcommand.equals("setapdu")) {
                            doSetAPDU();
                            return 0;
                        }
                        if (subcommand.equals("segmentation")) {
                            doEnableSegmentation();
                            return 0;
                        }
                        if (subcommand.equals("windowsize")) {
                            doSetWindowSize();
                            return 0;
                        }
                        if (subcommand.equals("portinfo")) {
                            doRouterPortInfo();
                            return 0;
                        }
                        if (subcommand.equals("saveobjects")) {
                            doSaveObjects();
                            return 0;
                        }
                        if (subcommand.equals("restoreobjects")) {
                            // This is the one branch without its own return; it reaches the shared
                            // return 0 that follows.
                            doRestoreObjects();
                        }

                        return 0;
                    }
                    // Reached only by non-developers with an unrecognized subcommand; control then
                    // falls through to the final return 0.
                    stdout.println("BACnet What?");
                } else {
                    stdout.println("The connection (" + vars.getConnection().getName() + ") is stopped.  Restart the connection or do \"bacnet connect\" for a different connection.");
                    return 2;
                }
            }

        } catch (Exception e) {
            // Handler failures never change the exit code; the stack trace text is written to the
            // command's stdout.
            stdout.println(CJIO.traceToString(e));
        }
        return 0;
    }

    /**
     * Probes the connection by asking for its BACnet system network number and treats
     * UnsupportedOperationException as not BACnet; the returned number itself is discarded. A null
     * connection throws NullPointerException, which this method does not catch.
     */
    private boolean connectionTypeIsBACnet() {
        try {
            vars.getConnection().getBACnetSystemNetworkNumber();
        } catch (UnsupportedOperationException ex) {
            return false;
        }
        return true;
    }

    /**
     * Picks the developer help only for developer users, so the extra commands listed match those
     * that builtinMain lets developers run.
     */
    private void doBACnetHelp() {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser()))
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        stdout.println(getBACnetHelp(type));
    }

    /**
     * Decodes hex ASN data into the current node with ASNCoder. The built-in hex text is only a
     * default used when no argument is given; spaces are removed first so it has the same unspaced
     * form as an argument like the one in the help.
     */
    private void doDecode() {
        String data = "82 01 FE B4 00 00 FF FF B4 17 3B FF FF C4 02 00 5E 2F 24 00 00 00 00 11 82 05 A0 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 3F ";
        data = data.replaceAll(" ", "");
        // An argument replaces the default completely; it is converted with
        // CJIO.stringToByteArray, so it must be plain hex digits.
        data = nextStringArg(data);
        byte[] bytes = CJIO.stringToByteArray(data);
        ASNBuffer buffer = new ASNBuffer(bytes);
        ASNCoder coder = ASNCoder.getCoder();

        try {
            coder.decode(currentNode, buffer);
        } catch (CJException e) {
            // Decode errors go through printStackTrace to the JVM's standard error stream, not the
            // command's stderr, and 'done' is printed either way.
            e.printStackTrace();
        }

        stdout.println("done");
    }

    /**
     * Encodes the current node's value back into bytes and hex-dumps them. The coder is chosen
     * from the node's access method: ASNCoder for ACCESS_METHOD_BPROP, FileCoder with the
     * specifier's size and encoding for ACCESS_METHOD_BFILE; both start from a new ASNBuffer(480).
     * Any other access method is reported on stderr and nothing is encoded.
     */
    private void doEncode() {
        AccessSpecifier access = currentNode.getAccess();
        if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP) {
            ASNCoder coder = ASNCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try {
                coder.encode(currentNode, buffer);
                stdout.println("Results ");
                hexDump(buffer.getData(), 0);
            } catch (CJException e) {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        } else if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE) {
            FileCoder coder = FileCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try {
                // The encoding comes from the access specifier implementation and is passed with
                // the specifier size to writeFile, so the dump shows the bytes the file layout
                // would hold for this node.
                Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
                coder.writeFile(currentNode, buffer, access.getSize(), encoding, "");
                hexDump(buffer.getData(), 0);
            } catch (CJException e) {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        } else {
            stderr.println("Do not know how to encode " + currentNode + " with access " + access);
        }
    }

    /**
     * Both list-element commands share one implementation; this wrapper and dorle differ only in
     * the service code passed to doListElementServiceRequest.
     */
    private void doale() {
        doListElementServiceRequest(111); // AddListElement
    }

    private void dorle() {
        doListElementServiceRequest(112); // RemoveListElement
    }

    /**
     * Arguments are a property (name or number, default present-value), an array index (default
     * -1) and the element data as a hex string (default empty). The decoded bytes go into the
     * container buffer exactly as given, so they must already be ASN-encoded elements; the request
     * targets the working device and object and waits up to waitTime. Success prints nothing; only
     * a CJException is reported.
     */
    private void doListElementServiceRequest(int request) {
        // fsPropName converts the property argument, which the help allows as a name or a number,
        // into the numeric property id used by the container.
        int propid = BACnetDebug.fsPropName(nextStringArg("present-value"));
        int index = nextIntArg(-1);
        String dataString = nextStringArg("");
        byte[] data = CoreOctetStringNode.stringToByteArray(dataString);
        // The final -1 passed to the container is the priority position used by doBACnetWriteProp
        // as well, so no priority is attached to the list change.
        BACnetPropertyContainer pc = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, propid, index, -1);
        pc.setBuffer(new ASNBuffer(data));

        BACnetServiceRequest r = new BACnetServiceRequest(request, 20, pc, null);
        try {
            vars.getClientService().doSyncRequest(r, vars.waitTime);
        } catch (CJException e) {
            stderr.println("Request failed " + e);
        }
    }

    /**
     * Pages through event information like doGetEventInformation, and on the first CJException
     * falls back to an alarm summary request. Pages printed before the failure stay on screen, so
     * the output can hold both partial event information and the summary.
     */
    private void doGetEventInformationWithFallback() {
        String objstr = null;
        String deviceId = getOptionalDeviceId();
        try {
            while (true) {
                // objstr is null on the first pass; later passes carry the last object id of the
                // previous page so the device continues after it.
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(121, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);

                Buffer buf = container.getBuffer();
                // parseEventInformation prints the page and returns -1 when moreEvents is false or
                // when decoding failed before the flag was read, which ends the loop; any other
                // value is the object id to continue from.
                int oid = parseEventInformation(buf);
                if (oid == -1)
                    break;
                objstr = BACnet.intToString(oid);
            }
        } catch (CJException ex) {
            stderr.println("GetEventInformation failed: " + ex.getMessage());

            //  if error, then try GetAlarmSummary
            try {
                // If any page fails, a single GetAlarmSummary request is sent instead, to the
                // same device.
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                // Service code 123 is the same request doGetAlarmSummary sends; the container
                // reuses objstr, which is non-null if an earlier page succeeded.
                BACnetServiceRequest request = new BACnetServiceRequest(123, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);

                Buffer buf = container.getBuffer();
                stdout.println(parseAlarmSummary(buf));
            } catch (CJException ex2) {
                stderr.println("GetAlarmSummary failed: " + ex2.getMessage());
            }
        }
    }

    /**
     * Same paging loop as doGetEventInformationWithFallback (service code 121), but a failure only
     * prints the error message; pages already printed remain.
     */
    private void doGetEventInformation() {
        String objstr = null;
        String deviceId = getOptionalDeviceId();
        try {
            while (true) {
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(121, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);

                Buffer buf = container.getBuffer();
                int oid = parseEventInformation(buf);
                if (oid == -1)
                    break;
                objstr = BACnet.intToString(oid);
            }
        } catch (CJException ex) {
            stderr.println("GetEventInformation failed: " + ex.getMessage());

        }
    }

    /**
     * Return the deviceId string
     *
     * @return bacnetDevice vars setting if the command-line parameters are empty, else the command-line parameter
     */
    private String getOptionalDeviceId() {
        String deviceId = vars.bacnetDevice;
        // Consumes one argument when any remain; a bare number gets the '8:' device type prefix,
        // e.g. '1234' becomes '8:1234', while 'DEV:1234' or '8:1234' pass through unchanged. With
        // no arguments the working device is returned as is, which can be null.
        if (hasMoreArgs()) {
            deviceId = nextStringArg("-1");
            if (deviceId.indexOf(':') < 0)
                deviceId = ("8:" + deviceId);
        }
        return deviceId;
    }

    /**
     * Sends a single alarm summary request (code 123) with no object id and prints every decoded
     * entry; unlike event information there is no paging loop.
     */
    private void doGetAlarmSummary() {
        String objstr = null;
        String deviceId = getOptionalDeviceId();
        try {
            BACnetContainer container = new BACnetContainer(deviceId, objstr);
            BACnetServiceRequest request = new BACnetServiceRequest(123, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);

            Buffer buf = container.getBuffer();
            stdout.println(parseAlarmSummary(buf));
        } catch (CJException ex) {
            stderr.println("GetAlarmSummary failed: " + ex.getMessage());
        }
    }

    /**
     * Hands a fixed, pre-encoded buffer to the connection's server service as asynchronous request
     * 101; the printed message points to the event display for the outcome. A connection without a
     * server service is reported instead of throwing.
     */
    private void doTestEvent() {
        byte[] data = BACnetDebug.fsDataArray("09 01 1C 02 00 37 15 2C 00 00 00 01 3E 0C 11 2D 35 1B 3F 4A 06 A5 59 01 69 05 89 00 99 01 A9 00 B9 02 CE 5E 0C 42 48 00 00 1A 04 80 2C 40 00 00 00 3C 42 20 00 00 5F CF ");
        ASNBuffer buffer = new ASNBuffer(data);
        CJServiceRequest r = new CJServiceRequest(101, 20, buffer, null);
        try {
            // The server service is checked for null first because a connection may run only a
            // client service.
            if (vars.connection.getServerService() != null) {
                vars.connection.getServerService().putAsyncRequest(r);
                stdout.println("Logged this test event.  Check Event Manager for results.");
            } else {
                stderr.println("Server service is not running.  Could not send event.");
            }
        } catch (CJServiceException e) {
            stderr.println("Could not send event to the server service. " + e.getMessage());
        }
    }

    /**
     * Feeds two fixed buffers, a short one and a longer one, through parseEventInformation so its
     * decoding and printing can be checked without a device; no request is sent.
     */
    private void doTestEventInformation() {
        byte[] data = BACnetDebug.fsDataArray("0E 0F 19 00 ");

        ASNBuffer buf = new ASNBuffer(data);
        parseEventInformation(buf);

        byte[] data1 = BACnetDebug.fsDataArray("0E 0C 03 40 4E 20 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 33 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 14 19 01 2A 05 C0 3E 2E A4 FF FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF FF 2F 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 4F 49 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 30 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 5A 19 01 2A 05 C0 3E 2E A4 FF FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF FF 2F 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 53 FE 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 33 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 54 03 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 31 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0F 19 00 ");
        buf = new ASNBuffer(data1);
        parseEventInformation(buf);
    }

    /*
           GetEventInformation-ACK ::= SEQUENCE {
           ListOfEventSummaries [0] SEQUENCE { -- of SEQUENCE { of BACnetEventSummary
                  objectIdentifier [0] BACnetObjectIdentifier,
                  eventState [1] BACnetEventState,
                  acknowledgedTransitions [2] BACnetEventTransitionBits,
                  eventTimeStamps [3] SEQUENCE { -- of SEQUENCE { of BACnetTimeStamp  }
                    Time ::= OCTET STRING(4) -- hour, min, sec, hundrdths
                  Timestamp [0] Time,
                  Timestamp [1] Unsigned16,
                  Timestamp [2] DateTime,
                      notifyType [4] BACnetNotifyType,
                      eventEnable [5] BACnetEventTransitionBits,
                      eventPriorities [6] SEQUENCE --  { --  of [7] Unsigned (0..255) }, -- of BACnetEventSummary  nested within [0]
           moreEvents [1] BOOLEAN,
              }
           }
    */

    private int parseEventInformation(Buffer buf) {
        // Decodes one event information reply and prints it: an opening tag 0 around zero or more
        // summaries, then a context-1 moreEvents flag. Each summary is read in order as object id,
        // event state, acknowledged-transition bits, a tag-3 list of timestamps, notify type,
        // event-enable bits and a tag-6 list of priorities. Returns the last object id when
        // moreEvents is true so the caller can ask for the next page, otherwise -1.
        int lastOid = -1;
        boolean moreEvents = false;
        StringBuffer str = new StringBuffer(30);
        try {
            // The cast requires the container to have filled its buffer with an ASNBuffer, as all
            // BACnet containers here do for replies.
            ASNBuffer abuf = (ASNBuffer) buf;
            abuf.decodeOpen(0);
            // The loop ends at the closing tag 0; an empty list leaves lastOid at -1.
            while (!abuf.isClose(0)) {  // Seq of Event Summary
                int id = abuf.decodeObjectId(0);  //Context 0,id, Width 4
                lastOid = id;
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");

                int eventState = abuf.decodeEnumerated(1); //Context 1,EventState, Width not needed
                str.append("eventState=" + BACnetDebug.tsEventState(eventState)
                        + "\r\n");

                byte[] ackTrans = abuf.decodeBitString(2);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans)
                        + "\r\n");

                abuf.decodeOpen(3);
                str.append("eventTimeStamps: \r\n");
                // The loop always makes three passes; in each pass only the timestamp choice whose
                // context tag (0, 1 or 2) is present is decoded, and a pass that finds none of
                // them just adds an empty line.
                for (int i = 0; i < 3; i++) { // max of 3....
                    if (abuf.isContext(0)) {
                        byte[] time = abuf.decodeTime(0);
                        // The four decoded bytes are passed to CJTimeContent in the order the ASN
                        // comment above gives them.
                        CJTimeContent cjtime = new CJTimeContent(time[0], time[1], time[2], time[3]);
                        str.append("time=" + cjtime.toString());
                    }
                    if (abuf.isContext(1)) {
                        int seq = abuf.decodeUnsigned(1);
                        str.append("sequenceNumber=" + seq);
                    }
                    if (abuf.isContext(2)) {
                        CJTimeStamp dateTime = abuf.decodeDateTime(2);
                        str.append("dateTime=" + dateTime.getDateContent().toString() + " " + dateTime.getTimeContent().toString());
                    }
                    str.append("\r\n");
                }
                abuf.decodeClose(3);

                int type = abuf.decodeEnumerated(4);//Context 4,type,
                str.append("notifyType=" + BACnetDebug.tsNotifyType(type)
                        + "\r\n");


                byte[] eventEnable = abuf.decodeBitString(5);
                str.append("eventEnable=" + BACnetDebug.tsTransitionBits(eventEnable)
                        + "\r\n");
                str.append("eventPriorities: \r\n");

                abuf.decodeOpen(6);
                // Exactly three priorities are decoded per summary, each without a context tag (-1
                // is the value the decoders here receive for untagged values).
                for (int i = 0; i < 3; i++) { // max of 3....
                    int priority = abuf.decodeUnsigned(-1);
                    str.append("[" + i + "]=" + priority);
                    str.append("\r\n");
                }
                str.append("\r\n");
                abuf.decodeClose(6);
            }
            abuf.decodeClose(0);
            moreEvents = abuf.decodeBoolean(1);
            str.append("moreEvents=" + moreEvents + "\r\n");
        } catch (CommException e) {
            // On a decode error the text gathered so far goes to stderr with the message, and is
            // then printed again to stdout below.
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        stdout.println(str.toString());

        // moreEvents stays false when decoding failed before the flag, so a broken page ends
        // paging instead of repeating the same request.
        return moreEvents ? lastOid : -1;
    }

    /**
     * Decodes a flat run of untagged triples (object id, alarm state, acknowledged transitions)
     * until the buffer is empty and returns the text. A decode error is reported on stderr, and
     * the text gathered up to that point is still returned.
     */
    private String parseAlarmSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        try {
            ASNBuffer abuf = (ASNBuffer) buf;
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);  //id, Width 4
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");

                int eventState = abuf.decodeEnumerated(-1);
                str.append("alarmState=" + BACnetDebug.tsEventState(eventState)
                        + "\r\n");

                byte[] ackTrans = abuf.decodeBitString(-1);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans)
                        + "\r\n");
                str.append("\r\n");
            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }

        return str.toString();
    }

    /*
    GetEnrollmentSummary-Request ::= SEQUENCE {
        acknowledgmentFilter [0] ENUMERATED {
            all (0),
            acked (1),
            not-acked (2) }
    }


    GetEnrollmentSummary-ACK ::= SEQUENCE {
        summaries [0] SEQUENCE { -- of SEQUENCE { of BACnetEnrollmentSummary
                objectIdentifier [0] BACnetObjectIdentifier,
                eventType [1] BACnetEventType,
                eventState [2] BACnetEventState,
                priority [3] Unsigned(0..255),
                notificationClass [4] Unsigned(0..255) OPTIONAL
        }
    }
     */
    private void doGetEnrollmentSummary() {

        // Encodes the acknowledgment filter as context-tagged enumeration 0 (acked → 1, not-acked
        // → 2, 'all' or any other word → 0), sends it as request 120 and prints the parsed
        // summaries. The container's device and object are both the working device.
        ASNBuffer buffer = new ASNBuffer(50);
        String ackFilterStr = nextStringArg("all");
        int ackFilter = 0;//all
        if (ackFilterStr.equals("acked"))
            ackFilter = 1;
        else if (ackFilterStr.equals("not-acked"))
            ackFilter = 2;

        try {
            buffer.encodeEnumerated(0, ackFilter);
            BACnetContainer container = new BACnetContainer(vars.bacnetDevice, vars.bacnetDevice);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(120, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            Buffer buf = container.getBuffer();
            stdout.println(parseEnrollmentSummary(buf));
        } catch (CJException ex) {
            stderr.println("EnrollmentSummary failed: " + ex.getMessage());
        }
    }

    /**
     * Reads summaries as untagged values until the buffer is empty: object id, event type, event
     * state, priority and the optional notification class. Any decode error other than the one for
     * the optional field stops parsing and returns what was gathered.
     */
    private String parseEnrollmentSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        ASNBuffer abuf = (ASNBuffer) buf;

        try {
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);  //Context 0,id, Width 4
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");

                int eventType = abuf.decodeEnumerated(-1); //context 1
                str.append("eventType=" + BACnetDebug.tsEventType(eventType)
                        + "\r\n");

                int eventState = abuf.decodeEnumerated(-1); //context 2
                str.append("eventState=" + BACnetDebug.tsEventState(eventState)
                        + "\r\n");

                int priority = abuf.decodeUnsigned(-1);
                str.append("priority=" + priority + "\r\n");

                try {
                    // The optional field is simply tried; if decoding it throws, a note is printed
                    // and parsing continues with the next summary.
                    int notClass = abuf.decodeUnsigned(-1);// Notification Class is optional
                    str.append("notificationClass=" + notClass + "\r\n");
                } catch (CommException e) {
                    stderr.println("notificationClass is optional and was not here. Continuing to parse. ");
                }

            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString());
        }

        return str.toString();
    }

    /*
        BACnetRecipientProcess ::= SEQUENCE {
        recipient [0] BACnetRecipient,
        processIdentifier [1] Unsigned32
    }

    BACnetRecipient ::= CHOICE {
        device [0] BACnetObjectIdentifier,
        address [1] BACnetAddress
    }

    BACnetAddress ::= SEQUENCE {
        networkNumber [0] Unsigned16, -- (0..65535) 0 for local
            macAddress [1] OCTET STRING -- ex.6 octets
    }
    */


    private void doBACnetEnrollme() {
        // Builds one recipient entry and writes it to the working object: valid days, from and to
        // times, the recipient chosen by the first argument, then process id (default 1), the
        // confirmed flag and transition bits. The recipient is the client helper's own device,
        // given either as its device object id or as its address from the address binding table.
        String type = nextStringArg("object");
        ASNBuffer buffer = new ASNBuffer(100);

        // Only 'object' (the default) and 'address' are accepted, before any encoding happens.
        if (!(type.equals("address") || type.equals("object"))) {
            stderr.println("Sorry can't enroll of type " + type + " Use either object or address");
            return;
        }

        try {
            // Valid Days
            byte[] validDays = new byte[]{(byte) 0xff};
            byte[] fromTime = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            byte[] toTime = new byte[]{(byte) 0x17, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            buffer.encodeBitString(-1, validDays, 7); // 7 unused
            buffer.encodeTime(-1, fromTime, 4);
            buffer.encodeTime(-1, toTime, 4);

            BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice();

            // The own instance becomes a device object id string with the '8:' prefix and then the
            // packed integer form, used both as the object recipient and as the binding-table key.
            String strdevid = "8:" + device.getInstance();  //objecId
            int devid = BACnet.stringToInt(strdevid);
            // For 'address' the binding must already exist or be found within the given wait; its
            // address is encoded between opening and closing tag 1, while the object form uses tag
            // 0.
            if (type.equals("address")) {
                buffer.encodeOpen(1);
                BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(devid, 1000);                    // service request timeout
                buffer.encodeAddress(-1, addrBinding.getAddress()); // 6octets, net num, len of address, address
                buffer.encodeClose(1);
            } else if (type.equals("object")) {
                buffer.encodeOpen(0);
                buffer.encodeObjectId(-1, devid);
                buffer.encodeClose(0);
            }

            int processId = nextIntArg(1);
            buffer.encodeUnsigned(-1, processId);

            // Only the exact word 'true', or no argument, makes the notification confirmed; any
            // other word encodes false.
            boolean confirmed = (nextStringArg("true").equals("true"));
            buffer.encodeBoolean(-1, confirmed);

            byte[] transitions = new byte[]{(byte) 0xff};
            buffer.encodeBitString(-1, transitions, 3);

            // written to the recipient list property (102)
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, 102, -1, -1);
            container.setBuffer(buffer);
            // The recipient entry is sent with service code 102, the code doBACnetWriteProp uses
            // for WriteProperty, with no index and no priority.
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            stdout.println("Set enrollment.");
        } catch (CJException e) {
            stderr.println("Can't encode recipient list. " + e.getMessage());
        }
    }

    /**
     * Re-runs the arguments after 'trendex' as the trends builtin: a new array starts with
     * 'trends' and the remaining arguments are copied after it in order. allowBuiltins is called
     * before simpleExec runs it.
     */
    private void doBACnetTrendEx() {
        allowBuiltins();
        String[] args = new String[getArgs().length - 1];
        args[0] = "trends";
        int i = 1;
        while (hasMoreArgs()) {
            args[i++] = nextStringArg(null);
        }
        simpleExec("trends", args);
    }

    /**
     * Reads the first count records of the working log object with a by-time-new ReadRange on
     * property 131 whose reference time comes from a cleared GregorianCalendar, which represents
     * the start of 1970.
     */
    private void showFirstTrends(int count) {
        stdout.println("Showing the first " + count + " trends in this Log Object.");
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject, 131);
        GregorianCalendar gc = new GregorianCalendar();
        gc.clear();
        CJTimeStamp ts = new CJTimeStamp(gc);
        container.setByTimeNew(ts, count);
        doTrends(container);
    }

    /**
     * Resets the working device and object from the current node with doBACnetHere (which also
     * prints them), then builds a ReadRange on property 131 by mode. byposition, bytime,
     * bysequence and bytimenew take a count (default 10) plus a position, sequence or time;
     * 'first' defaults to 120 records; 'test' runs a scripted series of reads and prints a line
     * for each result that misses the expected count or order.
     */
    private void doBACnetTrends() {
        doBACnetHere();

        String type = nextStringArg("byposition");
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject, 131);

        if (type.equals("byposition")) {
            int position = nextIntArg(1);
            int count = nextIntArg(10);
            container.setByPosition(position, count);
            doTrends(container);
        } else if (type.equals("bytime")) {
            int count = nextIntArg(10);
            // bytime without a time argument uses an empty CJTimeStamp, while bytimenew defaults
            // to the current time.
            CJTimeStamp ts = nextTimeStampArg(null);
            container.setByTime(ts, count);
            doTrends(container);
        } else if (type.equals("bysequence")) {
            int sequence = nextIntArg(1);
            int count = nextIntArg(10);
            container.setBySequence(sequence, count);
            doTrends(container);
        } else if (type.equals("bytimenew")) {
            int count = nextIntArg(10);
            CJTimeStamp ts = nextTimeStampArg(new CJTimeStamp(new Date()));
            container.setByTimeNew(ts, count);
            doTrends(container);
        } else if (type.equals("first")) {
            int count = nextIntArg(120);
            showFirstTrends(count);
        } else if (type.equals("test")) {
            // The first test script runs when supports2001bTrends or enabled2001bTrends is false
            // for the current node; it uses an empty CJTimeStamp as its ANY time in the by-time
            // and time-range reads.
            if ((!BACnetTrend.supports2001bTrends(currentNode)) || (!BACnetTrend.enabled2001bTrends(currentNode))) {
                stdout.println("byTime +count ANY");
                CJTimeStamp ANYts = new CJTimeStamp();
                container.setByTime(ANYts, 10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();

                CJTimeStamp ets = container.getEndingDateTime();
                stdout.println("byTime +count " + ets);
                container.setByTime(ets, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!b1ts.getDate().after(ets.getDate()))
                    stdout.println("Expected the first retrieved date " + b1ts + " to be after requested " + ets);
                stdout.println("byTime -count ANY");
                // A negative count asks for records before the reference time; with ANY the script
                // expects the most recent ten, so it checks isLastItem.
                container.setByTime(ANYts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from the module. Received " + container.getItemCount());
                if (!container.isLastItem())
                    stdout.println("Expected to get the most recent record out of module.");
                Date currDate = new Date();

                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTime -count " + currDate);
                // Reading ten records before the current time; the check requires the last
                // returned timestamp to be strictly earlier than that time.
                container.setByTime(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() + " to be less than currDate " + currts);

                // Time-range checks follow: ANY to ANY should start at the first item, and moving
                // the start to a received timestamp should make the first returned record later.
                stdout.println("byRange ANY ANY");
                container.setTimeRange(ANYts, ANYts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                firstts = container.getBeginningDateTime();

                ets = container.getEndingDateTime();
                stdout.println("byRange " + firstts + " ANY");
                container.setTimeRange(firstts, ANYts);
                doTrends(container);

                CJTimeStamp b1ts1 = container.getBeginningDateTime();
                CJTimeStamp e1ts = container.getEndingDateTime();
                if (!b1ts1.getDate().after(firstts.getDate()))
                    stdout.println("Expected the first retrieved date " + b1ts1 + " to be after requested " + ets);

                stdout.println("byRange " + b1ts1 + " " + e1ts);
                container.setTimeRange(b1ts1, e1ts);
                doTrends(container);
                CJTimeStamp b2ts = container.getBeginningDateTime();
                CJTimeStamp e2ts = container.getEndingDateTime();
                if (!b2ts.getDate().after(b1ts1.getDate()))
                    stdout.println("Requested date " + b1ts1 + " should be before the received date " + b2ts);
                if (e2ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e2ts);
                stdout.println("byRange ANY " + e1ts);
                container.setTimeRange(ANYts, e1ts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp e3ts = container.getEndingDateTime();
                if (e3ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e3ts);

            } else {
                // run tests specific to the new Trends objects
                //
                // 1. Give in old date, get the first records
                stdout.println("byTimeNew +count OLD DATE -- Note: data cannot be ANY according to BTL");
                GregorianCalendar gc = new GregorianCalendar();
                gc.clear();

                // Unlike the first script the start time may come from an argument; without one
                // the cleared calendar's start-of-1970 time is used.
                CJTimeStamp ANYts = nextTimeStampArg(new CJTimeStamp(gc));
                container.setByTimeNew(ANYts, 10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();
                // processTrendResponse sets the ending time only from decoded records, so this
                // guard stops the run before the later steps use ets.
                if (ets == null) {
                    stdout.println("Cannot continue because end time is not correctly set. " + ets);
                    return;
                }
                if (container.getItemCount() == 0) {
                    stdout.println("There are no trends in this trend object.  Cannot continue with this test.");
                    return; // Can't do any other tests because we got no trends.
                }
                //                 2. Give in first date get next 10
                stdout.println("byTimeNew +count " + firstts);
                container.setByTimeNew(firstts, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!b1ts.getDate().after(firstts.getDate()))
                    stdout.println("Expected the first retrieved date " + b1ts + " to be after requested " + firstts);
                //                 3. Give in current date get previous 10 (test using only date)
                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTimeNew -count " + currDate);
                // With a negative count and the current time the script expects the ten newest
                // records, all strictly before that time.
                container.setByTimeNew(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() + " to be less than currDate " + currts);
                //                 4. Give in end last date timestamp and get previous 10
                stdout.println("byTimeNew -count " + ets);
                container.setByTimeNew(ets, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                // Accepts an ending time before or equal to the requested one; only a later
                // timestamp is reported.
                if (!container.getEndingDateTime().getDate().before(ets.getDate()) && (!((container.getEndingDateTime().getDate()).equals(ets.getDate()))))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() + " to be less than or equal to requested " + ets);

            }
        } else {
            stdout.println("Unknown type of request.");
        }
    }

    /**
     * Sends the ReadRange synchronously and then decodes and prints the reply; a request failure
     * is printed to stderr and skips decoding.
     */
    private void doTrends(BACnetReadRangeContainer container) {
        try {
            requestTrends(container);
            processTrendResponse(container);
        } catch (CJException e) {
            stderr.println("Error trends " + e.getMessage());
        }
    }

    /**
     * Parses an optional MM/dd/yyyy/hh:mm:ss argument by splitting on '/' and ':' into six numbers
     * in that order. Without an argument the default is returned, or an empty CJTimeStamp when the
     * default is null; fewer than six fields throw NoSuchElementException and non-digits throw
     * NumberFormatException.
     */
    private CJTimeStamp nextTimeStampArg(CJTimeStamp ts) {
        String time = nextStringArg("");
        if (time.length() > 0) {
            StringTokenizer tok = new StringTokenizer(time, "/:");
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            int sec = Integer.parseInt(tok.nextToken());

            // The month is made zero-based only for GregorianCalendar, used just to compute the
            // day of week; e.g. month field 3 is passed as 2 here while CJDateContent gets 3.
            Calendar c = new GregorianCalendar(year, month - 1, day);
            CJDateContent dc = new CJDateContent(year, month, day, CJDateContent.getCompatibleDayOfWeek(c));
            CJTimeContent tc = new CJTimeContent(hour, min, sec, 0);
            ts = new CJTimeStamp(dc, tc);
        } else if (ts == null) {
            ts = new CJTimeStamp();
        }

        return ts;
    }

    /**
     * The acknowledgement is left in the container's buffer, which processTrendResponse decodes
     * next.
     */
    private void requestTrends(BACnetReadRangeContainer container) throws CJException {
        CJServiceRequest serviceReq = new BACnetServiceRequest(103, 20, container, null); // ReadRange
        vars.getClientService().doSyncRequest(serviceReq, vars.waitTime);
    }

    /**
     * Decodes the ReadRange acknowledgement in the container buffer: result flags (context 3),
     * item count (4), records inside opening tag 5, and an optional first sequence number (6). The
     * record decoder is chosen by the object type in the container's object id; for other types no
     * record is decoded.
     */
    private void processTrendResponse(BACnetReadRangeContainer container) {
        try {
            int obj_type = BACnet.getObjidType(container.getObjid());
            ASNBuffer buffer = (ASNBuffer) container.getBuffer();

            container.setResultFlags((int) buffer.decodeBitStringAsLong(3));

            int itemCount = buffer.decodeUnsigned(4);
            stdout.println("Item Count: " + itemCount);
            // The item count is stored on the container so the test scripts can compare it with
            // the number they asked for.
            container.setItemCount(itemCount);

            if (buffer.isContext(5)) {
                buffer.decodeOpen(5);
                for (int i = 0; i < itemCount; i++) {
                    CoreTrendRecord record = null;
                    switch (obj_type) {
                        case 20: // trend log
                            record = BACnetDecodeLogRecord.decode(buffer);
                            break;
                        case 25: // event log
                            record = BACnetDecodeEventLogRecord.decode(buffer);
                            break;
                        case 27: // trend log multiple
                            record = BACnetDecodeLogMultipleRecord.decode(buffer);
                            break;
                        default:
                            break;
                    }
                    if (record != null) {
                        stdout.println(record.fullToString());
                        // The first decoded record sets the beginning time and every decoded
                        // record overwrites the ending time, so after the loop they hold the first
                        // and last records' timestamps.
                        if (i == 0)
                            container.setBeginningDate(new CJTimeStamp(record.getTimestamp()));
                        container.setEndingDate(new CJTimeStamp(record.getTimestamp()));
                    }
                }

            }
            buffer.decodeClose(5);
            if (buffer.isContext(6)) {
                int firstSequenceNumber = buffer.decodeUnsigned(6);
                stdout.println("firstSequenceNumber=" + firstSequenceNumber);
            }
        } catch (CommException e) {
            // Decode errors are printed with their stack trace on the command's stdout.
            e.printStackTrace(stdout);
        }
    }

    /**
     * Reads network numbers from a text file, one decimal integer per line, and broadcasts them
     * all in one I-Am-Router-To-Network message. Only the 'iamrouter' type does anything; other
     * types return without output.
     */
    private void doBACnetSend() {
        List<Integer> netlist = new ArrayList<Integer>();
        String type = nextStringArg(null);
        String filename = nextStringArg("");
        if ((type == null) || (filename.length() == 0)) {
            stderr.println("Usage: bacnet send iamrouter <netfilename>");
            return;
        }
        if (type.equals("iamrouter")) {
            try {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(filename));
                    String nextLine = reader.readLine();
                    while (nextLine != null) {
                        // A blank or non-numeric line throws NumberFormatException; the outer
                        // catch prints it and nothing is sent, because sending happens only after
                        // the whole file is read.
                        int net = Integer.parseInt(nextLine);
                        netlist.add(net);
                        nextLine = reader.readLine();
                    }
                } finally {
                    // The reader is closed in finally even when parsing fails; a failure while
                    // closing is ignored.
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            // nothing we can do about it now
                        }
                }
                BACnetDataLink dataLayer = (BACnetDataLink) vars.getClientProcessor().getProtocol().getDataLink();
                sendIAMRouter(dataLayer, netlist);
            } catch (Exception ex) {
                stderr.println("Error: " + ex);
            }
        }
    }

    /**
     * Hands packets to the local network layer through PacketInserter: 'iamrouter' simulates an
     * I-Am-Router-To-Network for a network number and MAC, and 'input' inserts raw hex bytes with
     * the data link's own address as source. A missing type makes type.equals throw
     * NullPointerException, which the catch reports.
     */
    private void doBACnetPush() {
        String type = nextStringArg(null);
        try {
            if (type.equals("iamrouter")) {
                int network = nextIntArg(0);
                String mediatype = nextStringArg(null);
                String macAddr = nextStringArg(null);
                if ((mediatype == null) || (macAddr == null)) {
                    stderr.println("You must enter media type and mac address.  bacnet push iamrouter <network> <mediatype> <macaddr>");
                    return;
                }
                // fromString accepts the one-letter media codes as well as full names, and the MAC
                // text is parsed according to that media type.
                byte[] mac = BACnet.parseMacAddressString(macAddr, fromString(mediatype));
                PacketInserter.simulateIAMRouter(vars.getClientProcessor().getProtocol().getNetLayer(), network, mac);
            } else if (type.equals("input")) {
                String input = nextStringArg("");
                if (input.length() == 0) {
                    stderr.println("You need to specify the bytes to push into the network layer.  Format: 0120FF00 etc.");
                    return;
                }
                byte[] bytes = CJIO.stringToByteArray(input);
                BACnetAddress source = (BACnetAddress) vars.getClientProcessor().getProtocol().getDataLink().getAddress();
                PacketInserter.insertPacket(bytes, vars.getClientProcessor().getProtocol().getNetLayer(), source);
            } else {
                stderr.println("Can't push that type packet yet.");
                return;
            }
        } catch (Exception ex) {
            stderr.println("Could not push command " + type + " Error:" + ex.getMessage());
        }
    }

    /**
     * Builds only the three-byte network header; sendIAMRouter appends the network numbers and
     * sets addressing and the BVLC type.
     */
    private BACnetPacket createIAMRouter() throws CommException {
        BACnetPacket p = new BACnetPacket();
        p.writeHeaderByte((byte) 1); // version 1
        byte control = 0; // control is 0
        control |= 0x80;  // bit 7 set: network layer message
        p.writeHeaderByte(control);
        p.writeHeaderByte((byte) 1); //message type: I-Am-Router-To-Network
        return p;
    }

    /**
     * Appends each network number as two big-endian bytes after the header, e.g. networks 5 and
     * 260 add 00 05 01 04, then sends the packet straight through the data link.
     */
    private void sendIAMRouter(BACnetDataLink dataLayer, List<Integer> netList) throws CommException {
        try {
            BACnetPacket p = createIAMRouter();
            // Destination network 0xFFFF with no MAC is the BACnet global broadcast address, so
            // every network that receives it sees the message.
            p.setDLDestinationAddress(new BACnetAddress(0xFFFF, null));

            for (int network : netList) {
                p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
            }
            p.setBVLCType((byte) 0x0B);
            dataLayer.send(p); // this the BACnetDataLink.send method, not send Common Packet
        } catch (CommException e) {
            // A CommException is given extra context text and rethrown to doBACnetSend, which
            // prints it.
            e.addInfo("Could not create IAMROUTER message. ");
            throw e;
        }
    }

    /**
     * Looks up the connection for the current node's connection point and stores it without
     * opening a session; on failure the message is printed and vars keeps its previous connection.
     */
    private void doBACnetInit() {
        try {
            vars.setConnection(ConnectionManager.getConnection(currentNode.findMyConnectionPoint()));
        } catch (CJException ex) {
            stdout.println("Connection failed: " + ex);
        }
    }

    /**
     * Opens a session on the current node and makes it the working session; setConnectionSession
     * disconnects the previous one if it differs, and on failure the old session and connection
     * stay in place.
     */
    private void doBACnetConnect() {
        try {
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        } catch (CJException ex) {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    /**
     * Only the word 'true' enables cache access; anything else, including no argument, turns it
     * off for the current node's field data session.
     */
    private void doCacheAccess() {
        boolean value = nextStringArg("false").equals("true");
        currentNode.getSession().getFieldDataSession().useCacheAccess(value);
        stdout.println("Setting FieldDataSession to useCacheAccess=" + value);
    }

    private void doBACnetDiag() {
        stdout.println(vars.getClientProcessor().getDiagnosticInfo());
    }

    private void doBACnetSettings() {
        CommunicationsInformation.appendBACnetSettings(vars.getClientProcessor(), stdout, currentNode.getSession());
    }

    /**
     * Reads the working object's address-binding property and prints each object id with its
     * address until the closing tag 3 is reached. readProperty falls back to the device when no
     * object is set.
     */
    private void doBACnetDeviceBindingList() {
        try {
            ASNBuffer buffer = (ASNBuffer) readProperty(30, -1);  // PROP_DEVICE_ADDRESS_BINDING
            while (!buffer.isClose(3)) {
                int objectId = buffer.decodeObjectId(-1);
                BACnetAddress addr = buffer.decodeAddress(-1);
                stdout.println("ObjectId=" + BACnet.intToDisplayString(objectId) + " Address=" + addr.toString(MediaType.UNKNOWN));
            }
        } catch (CJException e) {
            stderr.println("doBACnetDeviceBindingList failed with " + e.getMessage());
        }
    }

    /**
     * Needs a working device; ObjectDiscovery supplies the object ids, which are printed one per
     * line in display form.
     */
    private void doBACnetObjectList() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }
            List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), vars.bacnetDevice);
            for (int objectid : list) {
                stdout.println(BACnet.intToDisplayString(objectid));
            }
        } catch (Exception e) {
            stdout.println("Display Object-List failed: " + e);
        }
    }

    /**
     * Passes the node argument and file name (default gcpdebug.txt) to MpxGcpDebugger; the message
     * names the product base directory as where the file lands.
     */
    private void doBACnetGcpDebug() {
        try {
            CoreNode node = nextNodeArg();
            String filename = nextStringArg("gcpdebug.txt");
            MpxGcpDebugger.GcpDebug(node, filename);
            stdout.println("File " + filename + " created in " + CJProduct.getBaseDir());
        } catch (Exception e) {
            stdout.println("GcpDebug failed: " + e);
        }
    }

    // Send who-is message for a specified range of instances. If no specification, use the full instance range.
    private void doBACnetWhois() {
        // Registers a listener that prints each I-Am binding, sends the Who-Is for low..high,
        // waits 2 seconds and unregisters it, so only replies within that window are shown. The
        // default high 4194303 is 2^22 − 1, the largest instance a BACnet object identifier can
        // hold.
        int low, high;
        low = nextIntArg(0);
        high = nextIntArg(4194303);
        // register myself as listener to catch any replies.
        StackListener st = new myIAMStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        vars.getClientProcessor().getClientHelper().testSendWhoIs(low, high);
        stdout.println("Who is sent to " + low + "-" + high);
        delay(2000); // wait for replies.
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);
    }

    // send who-has for a named object with optional range of dev id's. If no range, broadcast to all.
    private void doBACnetWhoHas() {
        int low = -1;
        int high = -1;

        String name = nextStringArg("ai_1");
        // A single instance argument makes high equal low, so 'bacnet whohas ai_1 5' asks only
        // device 5; with neither given both stay -1 and the request goes to every device, matching
        // the printed text.
        low = nextIntArg(-1);
        high = nextIntArg(low);
        // register myself as listener to catch any replies.
        StackListener st = new myIHAVEStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        vars.getClientProcessor().getClientHelper().sendWhoHasByName(low, high, name);
        String devices = ((low == -1 && high == -1) ? "ALL Devices" : ("" + low + "-" + high));
        stdout.println("Who has sent looking for: " + name + " on Devices " + devices);
        delay(2000); // wait for replies.
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);

    }

    // send "Get-Router-Information-Table" request to the device and print the routing table entries
    private void doBACnetGetRoutingInfo() {
        // Finds the binding of device instance devinstance (default 1) in the own device's address
        // binding table with a wait argument of 1, then sends a routing information request to
        // that address and prints each entry returned.
        int devinstance = nextIntArg(1);
        stdout.println("Getting Routing Table from: " + devinstance);
        BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice(); // the SA device
        BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(BACnet.stringToInt("8:" + devinstance), 1);
        // Without a binding there is no address to send to, so the request is skipped.
        if (addrBinding == null) {
            stderr.println("Could not find address binding for device: " + devinstance);
            return;
        }
        BACnetAddress myaddr = addrBinding.getAddress();
        // now we have the address address for the device to communicate with
        List myresult = vars.getClientProcessor().getClientHelper().sendGetRouterInformation(myaddr);
        for (int i = 0; i < myresult.size(); i++) {
            stdout.println(myresult.get(i).toString());
        }
        if (myresult.size() == 0) {
            stdout.println("Routing table was empty.");
        }
        return;
    }

    // send who-is-router-to-network message.
    // if an argument is given, wait up to 2s for a reply, and report result.
    // no response from a network doesn't necessarily indicate an error, the device could be down,
    // the network may be unavailable, or may not exist.
    // if no arguments are given to the method, just gets all the router table entries from its local db.
    // so one must issue this msg to have a valid router table.
    private void doBACnetWhoisRouter() {
        // -1 stands for no argument here and selects the listing of every stored network binding
        // after the wait.
        int networkNumber = nextIntArg(-1);
        vars.getClientProcessor().getClientHelper().sendWhoIsRouter(networkNumber);
        delay(2000); // wait for replies.
        if (networkNumber != -1) {
            // The lookup runs after the 2-second delay so a reply that arrived in that window is
            // already in the processor's router bindings.
            BACnetRouterAddress addr = vars.getClientProcessor().getRouterBinding(networkNumber);
            if (addr != null)
                stdout.println("router to network " + addr.getNetwork() + " is at mac " + CommUtility.createMacAddressString(addr.getMacAddress()));
            else
                stdout.println("No response to Who-Is-Router-To-Network message");
        } else {
            List<BACnetRouterAddress> bindings;
            bindings = vars.getClientProcessor().queryNetworkBindings();
            for (BACnetRouterAddress addr : bindings) {
                stdout.println("router to network " + addr.getNetwork() + " is at mac " + CommUtility.createMacAddressString(addr.getMacAddress()));

            }
        }

    }

    private void doBACnetStatus() {
        try {
            // The node argument must be a CoreHWDevice, otherwise the cast throws
            // ClassCastException and the catch prints it.
            CoreHWDevice device = (CoreHWDevice) nextNodeArg();

            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(vars.getConnection(), device);
            int status = util.checkSystemStatus(device, false);
            stdout.println("System status is " + status);
        } catch (Exception e) {
            stdout.println("Get system status failed: " + e);
        }
    }

    //device communications control - command
    // this is a convenience method to make it easier to invoke through command line
    private void doBACnetDCC() {
        String par = nextStringArg("");
        if (par.length() == 0) {
            stderr.println("You must specify a device instance to control.  ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }
        // The instance becomes a device object id, e.g. '25' gives '8:25'; stringToInt returning
        // -1 is taken as an unparseable instance.
        String strdevid = "8:" + par;
        int devid = BACnet.stringToInt(strdevid);
        if (devid == -1) {
            stderr.println("You must specify a device instance to control. ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }

        // The word or its digit sets the state: enable or 0 gives 0, disable or 1 gives 1,
        // disable_initiation or 2 gives 2; word matches ignore case and anything else is rejected.
        int value = 0;
        String cmd = nextStringArg("enable");
        if (cmd.equalsIgnoreCase("enable") || cmd.equals("0"))
            value = 0;
        else if (cmd.equalsIgnoreCase("disable") || cmd.equals("1"))
            value = 1;
        else if (cmd.equalsIgnoreCase("disable_initiation") || cmd.equals("2"))
            value = 2;
        else {
            stderr.println("DCC Command specified must be one of: enable|disable|disable_initiation");
            return;
        }

        // Timeout defaults to -1 and password to empty when not given.
        int timeout = nextIntArg(-1);
        String password = nextStringArg("");
        try {
            // devid is passed for both of the first two parameters of deviceCommandControl.
            vars.getClientProcessor().getClientHelper().deviceCommandControl(devid, devid, value, timeout, password);
            stdout.println("Device was commanded to be " + ((value == 0) ? "enabled" : ((value == 1) ? "disabled" : "disable_initiation")));
        } catch (CommException ex) {
            stderr.println("Could not command device because of the following error: " + ex.getMessage());
        }
    }

    /**
     * Walks every property id of the local stack device. With no argument (or the default word) it
     * prints the local device's own values; with an instance it sets the working device and object
     * to that remote device and reads each property over the network, so the working ids stay
     * changed afterward.
     */
    private void doBACnetShowDevice() {
        short[] allPropid = vars.getClientProcessor().getProtocol().getDevice().getAllPropids();
        String par = nextStringArg("webctrl");
        String propertyName = "unknown";
        if (par.equals("webctrl")) {
            for (int i = 0; i < allPropid.length; i++) {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);
                stdout.println(propertyName + "[" + allPropid[i] + "]=" + vars.getClientProcessor().getProtocol().getDevice().tsProperty(allPropid[i], -1));
            }
        } else {
            vars.bacnetDevice = "8:" + par;
            vars.bacnetObject = "8:" + par;
            for (int i = 0; i < allPropid.length; i++) {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);
                stdout.print(propertyName + "[" + allPropid[i] + "]= ");
                // A failed read prints an error on stderr after the property name was already
                // printed on stdout, and the loop moves on to the next property.
                try {
                    ASNBuffer buf = (ASNBuffer) readProperty(allPropid[i], -1);
                    String result = buf.decodeAnyIntoString(-1);
                    stdout.println(result);
                } catch (CJException e) {
                    stderr.println("Error trying to read property from device.");
                }
            }
        }
    }

    /**
     * The time zone and daylight-saving flag come from the current node's site; if that lookup
     * fails the zone stays null and DST stays true. An unrecognized zone id makes
     * TimeZone.getTimeZone return GMT.
     */
    private void doBACnetTimeSync() {
        TimeZone timezone = null;
        boolean useDST = true;

        try {
            CoreSiteNode site = (CoreSiteNode) currentNode.findMySite();
            String tz = site.getTimeZone();

            useDST = site.evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);

            if (tz != null) {
                timezone = TimeZone.getTimeZone(tz);
            }
        } catch (CJException e) {
            //  site or timezone not available; keep the defaults
        }

        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            BACnetTimeSyncContainer container;

            // With no arguments the request goes to the working device; otherwise the container is
            // built for the given network, with mac staying null unless both media type and MAC
            // are given.
            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetTimeSyncContainer(vars.bacnetDevice, timezone, useDST);
            } else {
                byte[] mac = null;
                if (mediaType != null && macAddress != null) {
                    mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
                }
                container = new BACnetTimeSyncContainer(network, mac, timezone, useDST);
            }

            try {
                // Request 118 is queued asynchronously, so no reply or device error is printed;
                // only a failure to queue is reported.
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(118, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Same address selection as doBACnetTimeSync, but without time zone or DST data, queued as
     * request 122.
     */
    private void doBACnetUTCTimeSync() {
        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            BACnetUTCTimeSyncContainer container;

            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetUTCTimeSyncContainer(vars.bacnetDevice);
            } else {
                byte[] mac = null;
                if (mediaType != null && macAddress != null) {
                    mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
                }
                container = new BACnetUTCTimeSyncContainer(network, mac);
            }

            try {
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(122, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Prints each entry of the processor's dead list; the entries are cast to String.
     */
    private void doBACnetEnumDead() {
        List mylist = vars.getClientProcessor().enumAllDead();
        if (mylist == null || mylist.isEmpty()) {
            stdout.println("No Items in Dead List");
        } else {
            Iterator iter = mylist.iterator();
            while (iter.hasNext()) {
                stdout.println((String) iter.next());
            }
        }
    }

    /**
     * Clears the processor's dead list without printing anything.
     */
    private void doBACnetUndead() {
        vars.getClientProcessor().clearAllDead();
    }

    /**
     * Derives the working ids from the current node: the device from the node's device driver path
     * and the object from the enclosing object node. Expression failures set the value to null.
     * Then the file check and doBACnetShow follow.
     */
    private void doBACnetHere() { // set dev and object from current node
        try {
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        }
        try {
            vars.bacnetObject = currentNode.eval("~object/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetObject = null;
        }
        try {
            // When an object is found, its own device id replaces the one from the driver path,
            // and a failed lookup clears the device even if the driver path had found one.
            if (vars.bacnetObject != null) {
                CoreObjectNode objnode = (CoreObjectNode) currentNode.evalToNode("~object");
                vars.bacnetDevice = objnode.findMyDeviceId(false);
            }
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        } catch (CoreNotFoundException e) {
            vars.bacnetDevice = null;
        }

        // check if a file
        CoreNode node = currentNode;
        AccessSpecifier access = node.getAccess();
        String method = access.getMethod();
        // Climbs past parents whose access method is 'sub' to the first specifier with another
        // method; if that is 'bfile', its file object becomes the working object.
        while (method.equals("sub")) {
            node = node.getParent();
            access = node.getAccess();
            method = access.getMethod();
        }
        if (method.equals("bfile"))
            vars.bacnetObject = access.getObject();

        doBACnetShow();
    }

    private void doBACnetShow() {
        Connection conn = vars.getConnection();
        if (conn != null) {
            stdout.print("connection=\"" + conn.getName() + "\" ");
        }
        stdout.println("device=" + vars.bacnetDevice + " object=" + vars.bacnetObject);
    }

    /**
     * A bare number gets a 'DEV:' prefix, e.g. '42' becomes 'DEV:42'; with no argument the device
     * becomes '-1:-1'.
     */
    private void doBACnetSetDevice() {
        vars.bacnetDevice = nextStringArg("-1:-1");
        if (vars.bacnetDevice.indexOf(':') == -1)
            vars.bacnetDevice = "DEV:" + vars.bacnetDevice;
        doBACnetShow();
    }

    /**
     * The object id string is stored exactly as typed, e.g. 'AI:1' or '0:1', and is parsed only by
     * the code that later uses it.
     */
    private void doBACnetSetObject() {
        vars.bacnetObject = nextStringArg("-1:-1");
        doBACnetShow();
    }

    /**
     * Prefixes 'FILE:' to the instance, default 3, so 'bacnet file 7' sets the object to 'FILE:7'.
     */
    private void doBACnetSetFile() {
        vars.bacnetObject = "FILE:" + nextStringArg("3");
        doBACnetShow();
    }

    /**
     * Arguments are the property (default present-value), the value (the literal 'java.null' for
     * null), a datatype code (default 2; the help lists 0 to 11) and a priority (default -1). The
     * value is encoded through BACnetAnyType and written with service 102 to index -1 of the
     * working object, after which the container buffer is hex-dumped.
     */
    private void doBACnetWriteProp() {
        try {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));
            int index = -1;
            String value = nextStringArg(null);
            // With no value argument value is null and value.equals throws NullPointerException;
            // that is caught by builtinMain, not here.
            if (value.equals("java.null"))
                value = null;
            int datatype = nextIntArg(2);
            int priority = nextIntArg(-1);
            ASNBuffer buffer = new ASNBuffer(10);
            try {
                BACnetAnyType at = new BACnetAnyType(value, datatype);
                buffer.encodeAny(-1, at);
            } catch (CommException ex) {
                stderr.println("Could not encode the value you entered into " + ex.toString());
                return;
            }
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, index, priority);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null); // WriteProperty
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            hexDump(container.getBuffer().getData(), 0);
        } catch (CJException ex) {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    // The user may specify at most one argument: mac:<net>,<media_type>:<mac-portion>. Without it the current device node is used.
    private void doFindRouterTo() throws CJException {
        // With no argument the current node must be a BACnet hardware device and its address is
        // used; otherwise an optional 'mac:' prefix is dropped and the rest is parsed by the
        // processor's NetworkBindingParser with port 47808, the standard BACnet/IP UDP port.
        String arg = nextStringArg("");
        BACnetAddress ba = null;
        if (arg.isEmpty()) {
            // no argument given, make sure current node is device
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("You must be on the device node to read.");
                return;
            }
            // ok, use the node as device
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) currentNode;
            ba = device.getBACnetAddress();
        } else {
            // argument given
            String mac = arg;
            if (mac.startsWith("mac:")) {
                mac = mac.substring(4);
            }
            BACnetClientRequestProcessor proc = vars.getClientProcessor();
            BACnetClientRequestProcessor.NetworkBindingParser npse = proc.new NetworkBindingParser(mac, 47808);
            ba = new BACnetAddress(npse.getNet(), npse.getMac());
        }
        if (ba != null) {
            stdout.println("Reading who-is-router from: " + ba);
            // The listener lives in the static mystackl field shared with doRouterPortInfo; any
            // earlier one is removed first so replies are not printed twice.
            if (mystackl != null)
                vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
            mystackl = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(mystackl);
            // The Who-Is-Router with -1 goes to that one address, and router replies arriving
            // during the 2-second wait are printed by the listener before it is unregistered.
            vars.getClientProcessor().getClientHelper().sendWhoIsRouter(ba, -1);
            delay(2000); // wait for replies.
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
        }
    }

    // The user may specify at most one argument: mac:<net>,<media_type>:<mac-portion>. Without it the current device node is used.
    private void doFindDeviceId() throws CJException {
        // Reads the object identifier property through the wildcard device instance '8:-1', so the
        // reply shows the device's real identifier.
        short property = (short) 75;  // PROP_object_identifier
        int index = -1;

        String mac = nextStringArg("");
        if (mac.isEmpty()) {
            // no argument given, make sure current node is device
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("Either enter the mac address in form: 'mac:net,media:addr', or be on the device node to read.");
                return;
            }
            // ok, use the node as device
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) currentNode;
            mac = device.getAttribute(CoreNode.MAC_ADDRESS, "");
            String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
            MediaType mediaType = MediaType.fromString(media);
            BACnetAddress ba = device.getBACnetAddress();
            int net = ba.getNetwork();
            // The node's address is turned into the same text form the user could type, e.g.
            // network 5 and MAC 17 give 'mac:5,<media>:17', where the media part is the
            // MediaType's string form.
            mac = "mac:" + net + "," + mediaType.toString() + ":" + mac;
        }
        stdout.println("Reading Object Identifier from: " + mac);

        String objid = "8:-1"; // wildcard device instance
        Buffer buf = RPUtility.readProperty(vars.getConnection(), mac, objid, property, index);
        hexDump(buf.getData(), 0);
        stdout.println(((ASNBuffer) buf).decodeAnyIntoString(-1));
    }

    /**
     * Falls back to the device id when no working object is set and keeps that fallback in vars,
     * so later commands also address the device object.
     */
    private Buffer readProperty(int property, int index) throws CJException {
        if (vars.bacnetObject == null)
            vars.bacnetObject = vars.bacnetDevice;
        return RPUtility.readProperty(vars.getConnection(), vars.bacnetDevice, vars.bacnetObject, (short) property, index);
    }

    /**
     * Reads one property (default present-value, index -1 for no array index) of the working
     * object, hex-dumps the raw reply and prints it decoded as any type.
     */
    private void doBACnetReadProp() {
        try {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));
            int index = nextIntArg(-1);
            Buffer buffer = readProperty(property, index);
            hexDump(buffer.getData(), 0);
            stdout.println(((ASNBuffer) buffer).decodeAnyIntoString(-1));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Static lists shared by every instance and used only by proplistval; each holds one property
     * entry added in the static block below.
     */
    private static List<BACnetMultiplePropertyContainer.PropertyData> reqPropList = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
    private static List<BACnetMultiplePropertyContainer.PropertyData> optPropList = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();

    static {
        reqPropList.add(new BACnetMultiplePropertyContainer.PropertyData(105, -1, -1)); // required
        optPropList.add(new BACnetMultiplePropertyContainer.PropertyData(80, -1, -1));  // optional
    }

    /**
     * Sends two read-property-multiple calls, one per list, and prints every returned value. A
     * value that is not a String is cast to CJException and its message printed instead; the
     * working object defaults to the device.
     */
    private void doBACnetPropListValues() {
        if (vars.bacnetObject == null)
            vars.bacnetObject = vars.bacnetDevice;

        try {
            Map<BACnetMultiplePropertyContainer.PropertyData, Object> reqProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, reqPropList,true);
            Map<BACnetMultiplePropertyContainer.PropertyData, Object> optProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, optPropList,true);

            String propStr;
            String propValue;

            stdout.println("Required Properties:");
            for (BACnetMultiplePropertyContainer.PropertyData pd : reqProps.keySet()) {
                propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = reqProps.get(pd);
                if (value instanceof String)
                    propValue = (String) value;
                else
                    propValue = ((CJException) value).getMessage();
                stdout.println(propStr + " = " + propValue);
            }
            stdout.println("Optional Properties:");
            for (BACnetMultiplePropertyContainer.PropertyData pd : optProps.keySet()) {
                propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = optProps.get(pd);
                if (value instanceof String)
                    propValue = (String) value;
                else
                    propValue = ((CJException) value).getMessage();
                stdout.println(propStr + " = " + propValue);
            }

        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Prints the name of each property id that ObjectDiscovery reports for the working object,
     * which defaults to the device.
     */
    private void doBACnetPropList() {
        if (vars.bacnetObject == null)
            vars.bacnetObject = vars.bacnetDevice;

        try {
            List<BACnetMultiplePropertyContainer.PropertyData> props = ObjectDiscovery.getObjectPropertyList(vars.connection, vars.bacnetDevice, vars.bacnetObject);
            Iterator<BACnetMultiplePropertyContainer.PropertyData> iterator = props.iterator();
            while (iterator.hasNext()) {
                BACnetMultiplePropertyContainer.PropertyData item = iterator.next();
                String propStr = BACnetDebug.tsPropid(item.propid);
                stdout.println(propStr);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Reads the given properties of the working object in one multiple-property call and prints
     * them through displayRPMResults.
     */
    private void readPropertyMult(List<BACnetMultiplePropertyContainer.PropertyData> property) throws CJException {
        if (vars.bacnetObject == null)
            vars.bacnetObject = vars.bacnetDevice;
        Map<BACnetMultiplePropertyContainer.PropertyData, Object> props = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, property,true);
        displayRPMResults(props);
    }

    private void doBACnetReadPropMultRecurse() {
        // The type may be a number or a type name (default AI); a leading digit selects numeric
        // parsing, and -1 matches every type.
        String objTypeStr = nextStringArg("AI");
        int objType = 0;
        if (Character.isDigit(objTypeStr.charAt(0)))
            objType = Integer.parseInt(objTypeStr);
        else
            objType = BACnet.objectTypeStringToInt(objTypeStr);

        if (vars.bacnetDevice == null) {
            stderr.println("Do BACnet here first to set the connection and BACnet device to use.");
            return;
        }

        List<CoreNode> objNodes = null;
        // Object nodes come from the discovered subtree of the current node when it is discovered,
        // otherwise from its equipment; each node is cast to CoreBACnetObjectNode.
        if (currentNode.isDiscovered()) {
            objNodes = CoreNode.findDescendantsOfCategory(currentNode, 16384, true);
        } else {
            try {
                CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
                objNodes = equip.getAllObjectNodes();
            } catch (CoreNotFoundException ex) {
                stderr.println("Could not find equipment for this location: " + currentNode);
                return;
            }
        }

        List<String> myBACnetObjNodes = new ArrayList<String>();
        for (CoreNode obj : objNodes) {
            CoreBACnetObjectNode myob = (CoreBACnetObjectNode) obj;
            String objidstr = myob.getObjectId();
            if (BACnet.getObjidType(BACnet.stringToInt(objidstr)) == objType || (objType == -1)) {
                myBACnetObjNodes.add(objidstr);
            }
        }

        //Now, we have our list of BACnet Object Nodes.
        stdout.println("My BACnet Object Nodes=" + myBACnetObjNodes);

        //Read the property from the device.
        List<BACnetMultiplePropertyContainer.PropertyData> properties = generatePropertiesList();

        //Generate the list of device-object containers to send.
        List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();
        // One container per object, all sharing the same property list from the remaining
        // arguments, so every object is asked for the same properties.
        for (String objstring : myBACnetObjNodes) {
            BACnetMultiplePropertyContainer bopc = new BACnetMultiplePropertyContainer(vars.bacnetDevice, objstring, properties);
            rpmdata.add(bopc);
        }

        //Get results and display per object/property.
        try {
            // All containers go out in a single readPropertyMulti call, and the results come back
            // keyed by object id, which is printed before each object's properties.
            Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> objMap = RPMUtility.readPropertyMulti(vars.connection, rpmdata,true, false);
            for (Map.Entry<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> entry : objMap.entrySet()) {
                stdout.println("Object=" + BACnet.intToString(entry.getKey()));
                displayRPMResults(entry.getValue());
            }
        } catch (CJException e) {
            e.printStackTrace(stderr);
        }
    }

    /**
     * Prints each property with its index when the index is 0 or more, e.g. ' --
     * <name>[3]=<value>'. BACnetException values print their message; values that are neither
     * String nor BACnetException print nothing.
     */
    private void displayRPMResults(Map<BACnetMultiplePropertyContainer.PropertyData, Object> props) {
        for (Map.Entry<BACnetMultiplePropertyContainer.PropertyData, Object> entry : props.entrySet()) {
            BACnetMultiplePropertyContainer.PropertyData item = entry.getKey();
            String propStr = " -- " + BACnetDebug.tsPropid(item.propid);
            if (item.index >= 0)
                propStr += "[" + item.index + "]";
            Object o = props.get(item);
            if (o instanceof BACnetException) {
                stdout.println(propStr + " : " + ((BACnetException) o).getMessage());
            } else if (o instanceof String) {
                stdout.println(propStr + "=" + o.toString());
            }
        }
    }

    /**
     * Consumes all remaining arguments as properties; an '@' suffix gives the array index, e.g.
     * 'priority-array@8' becomes that property with index 8. An '@' at position 0 is not treated
     * as a suffix, a non-numeric index throws NumberFormatException, and with no arguments the
     * list holds property 105 only.
     */
    private List<BACnetMultiplePropertyContainer.PropertyData> generatePropertiesList() {
        List<BACnetMultiplePropertyContainer.PropertyData> properties = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
        while (hasMoreArgs()) {
            String pval = nextStringArg("present-value");
            int piPos = pval.indexOf('@');
            int propIndex = -1;
            if (piPos > 0) {
                propIndex = Integer.parseInt(pval.substring(piPos + 1));
                pval = pval.substring(0, piPos);
            }
            short property = (short) BACnetDebug.fsPropName(pval);
            BACnetMultiplePropertyContainer.PropertyData pd = new BACnetMultiplePropertyContainer.PropertyData(property, propIndex, -1);
            properties.add(pd);
        }
        if (properties.isEmpty())
            properties.add(new BACnetMultiplePropertyContainer.PropertyData(105, -1, -1));
        return properties;
    }

    private void doBACnetReadPropMult() {
        try {
            List<BACnetMultiplePropertyContainer.PropertyData> properties = generatePropertiesList();
            readPropertyMult(properties);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Needs a working device and a working object whose id string starts with '17' or 'SCH'
     * (schedule objects); the module schedules are read through ReadScheduleUtility and printed as
     * text.
     */
    private void doBACnetReadSchedule() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }
            if (vars.bacnetObject == null || (!(vars.bacnetObject.startsWith("17") || vars.bacnetObject.startsWith("SCH")))) {
                stdout.println("Bacnet object is invalid.  Use \"bacnet object\" to set the object to a valid schedule object.");
                return;
            }
            SchedCommContext context = new SchedCommContext(vars.connection);
            String text = ReadScheduleUtility.readModuleSchedules(context, vars.bacnetDevice, vars.bacnetObject);
            stdout.println("Module Schedules: \n" + text);
        } catch (CJException e) {
            stdout.println("readSchedule error: " + e);
        }
    }

    /**
     * 'text', 'access' and 'bin' pick a reader; anything else uses the binary reader, which then
     * reads its offset and length arguments.
     */
    private void doBACnetReadFile() throws IOException {
        if (nextStringArgIs("text")) {
            doBACnetReadTextFile();
        } else if (nextStringArgIs("access")) {
            doBACnetReadAccessFile();
        } else if (nextStringArgIs("bin")) {
            doBACnetReadBinaryFile();
        } else {
            doBACnetReadBinaryFile();
        }
    }

    /**
     * Offset defaults to 0 and size to -1. File concurrency settings for the working file object
     * are set before the read request (106) is sent synchronously, and the bytes are hex-dumped
     * with addresses starting at the offset.
     */
    private void doBACnetReadBinaryFile() {
        try {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null); // AtomicReadFile
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            hexDump(container.getBuffer().getData(), offset);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Prints 16 bytes per row: a 4-digit hex address counted from offset, each byte as 2 hex
     * digits, blanks filling a short last row, then printable ASCII (space through '~') with '.'
     * for the rest. For example 20 bytes at offset 0x100 print rows '0100:' and '0110:', the
     * second with 4 bytes and 12 blank slots.
     */
    private void hexDump(byte[] data, int offset) {
        StringBuffer line = new StringBuffer(80);
        for (int row = 0; row * 16 < data.length; row++) {
            line.setLength(0);
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++)
                if (row * 16 + i < data.length)
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                else
                    line.append("   ");
            for (int i = 0; i < 16; i++)
                if (row * 16 + i < data.length) {
                    byte b = data[row * 16 + i];
                    if (b >= ' ' && b <= '~')
                        line.append((char) b);
                    else
                        line.append('.');
                }

            stdout.println(line.toString());
        }
    }

    /**
     * Same request as the binary reader, but the bytes are turned into text with the ISO-8859-1
     * charset ('8859_1') and printed to stderr.
     */
    private void doBACnetReadTextFile() throws IOException {
        try {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null); // AtomicReadFile
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            stderr.println(new String(container.getBuffer().getData(),"8859_1"));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Walks fixed 18-byte records from offset 0 of a file object whose id ends in '99908' and
     * prints each record's fields. Each record is a 2-byte id followed by four 4-byte big-endian
     * values; the id is shown through the product property 'mbid.<id>' when one exists.
     */
    private void doBACnetReadAccessFile() {
        try {
            int offset = 0;
            int mbmem = 0;
            int size = 14;

            // first make sure we are allowed to run this (make sure object and instance is correct for the multi-byte points mod file.
            if (vars.bacnetObject.endsWith("99908") == false) {
                stdout.println("Can not run access report. Either instance number is not '999' or file selected is not '08'.");
                return;
            }
            size = 18;
            BACnetFileContainer container = null;
            for (; ; ) {
                // Each record is a separate synchronous read of size bytes at the running offset,
                // so a failed read ends the report through the catch below.
                container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
                container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
                BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null); // AtomicReadFile
                vars.getClientService().doSyncRequest(request, vars.waitTime);
                byte[] data = container.getBuffer().getData();
                int mbid = binRead(data, 0, 2);
                int pars = binRead(data, 2, 4);
                int stat = binRead(data, 6, 4);
                int xdata = binRead(data, 10, 4);
                if (size > 14) {
                    mbmem = binRead(data, 14, 4);
                }
                stdout.println("mbid=" + CJProduct.getProperty("mbid." + mbid, ("" + mbid)) + " pars=" + pars + " stat=" + stat + " xdata=" + xdata + " mbmem=" + mbmem);
                // 0xffff in the id field marks the end; that record is still printed before
                // returning.
                if (mbid == 0xffff) {
                    return; // end marker reached
                }
                offset += size;
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Reads size bytes as a big-endian number, e.g. bytes 01 02 give 0x0102, which is 258.
     */
    private int binRead(byte[] data, int offset, int size) {
        int result = 0;
        for (int i = 0; i < size; i++) {
            result <<= 8;
            result |= (data[offset + i] & 0xff);
        }
        return result;
    }

    /**
     * 'text' goes to the text writer, which only prints that it is not implemented; 'bin' or
     * anything else goes to the binary writer.
     */
    private void doBACnetWriteFile() {
        if (nextStringArgIs("text"))
            doBACnetWriteTextFile();
        else if (nextStringArgIs("bin"))
            doBACnetWriteBinaryFile();
        else
            doBACnetWriteBinaryFile();
    }

    private void doBACnetWriteTextFile() {
        stdout.println("not implemented yet!");
    }

    /**
     * Needs an explicit offset (-1 means missing) and hex data; the bytes are written at that
     * offset with service 107, with the container length set to the byte count. Nothing is printed
     * on success.
     */
    private void doBACnetWriteBinaryFile() {
        try {
            int offset = nextIntArg(-1);
            if (offset == -1) {
                stdout.println("must specify offset");
                return;
            }
            String dataString = nextStringArg("");
            if (dataString.equals("")) {
                stdout.println("must specify data");
                return;
            }
            byte[] data = CoreOctetStringNode.stringToByteArray(dataString);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, data.length);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            container.setBuffer(new ASNBuffer(data));
            BACnetServiceRequest request = new BACnetServiceRequest(107, 20, container, null); // AtomicWriteFile
            vars.getClientService().doSyncRequest(request, vars.waitTime);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Checks the connection type, then dispatches the bind subcommands with 'show' as default.
     * Exceptions from them are caught here without output, so builtinMain never sees them.
     */
    private void doBACnetBind() {
        try {
            if (!connectionTypeIsBACnet()) {
                stdout.println("Connection type must be of type BACnet to execute this command.");
                return;
            }
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("device"))
                doBACnetBindDevice();
            else if (subcommand.equals("network"))
                doBACnetBindNetwork();
            else if (subcommand.equals("show"))
                doBACnetBindShow();
            else if (subcommand.equals("establish"))
                doBACnetBindEst();
            else if (subcommand.equals("clear"))
                doBACnetBindClear();
            else
                stdout.println("bind what?");
        } catch (Exception e) {
        }
    }

    /**
     * Resets both the device address bindings and the network (router) bindings of the client
     * processor's table.
     */
    private void doBACnetBindClear() {
        vars.getClientProcessor().getAddressBindingTable().resetAddressBindings();
        vars.getClientProcessor().getAddressBindingTable().resetNetworkBindings();
        stdout.println("Bindings have been cleared.");
    }

    /**
     * Positional arguments are instance, network, media type and MAC, then optional max APDU,
     * segmentation (anything but 'false' counts as true), vendor id and max segments (default
     * 255). With a max APDU the binding is added with all those details, otherwise only the
     * address is bound; the id is 'DEV:' plus the instance.
     */
    private void doBACnetBindDevice() {
        int instance = nextIntArg(-1);
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);
        int max_apdu = nextIntArg(-1);
        boolean segmentation = !nextStringArg("false").equals("false");
        int vendor_id = nextIntArg(-1);
        int max_segs = nextIntArg(255);
        if (instance == -1 || network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind device <instance> <network_number> <media_type> <mac_address>");
            return;
        }
        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
            if (max_apdu != -1) {
                StaticBindingUtility.addDeviceBindingAll(vars.getConnection().getClientService(), "DEV:" + instance, network, mac, segmentation, max_apdu, vendor_id, max_segs);
            } else {
                StaticBindingUtility.addDeviceBinding(vars.getConnection().getClientService(), "DEV:" + instance, network, mac);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * 'details' shows devices with extra detail, and 'all' (the default) shows devices followed by
     * networks.
     */
    private void doBACnetBindShow() {
        try {
            String subcommand = nextStringArg("all").toLowerCase();
            if (subcommand.equals("device"))
                doBACnetBindShowDevices();
            else if (subcommand.equals("network"))
                doBACnetBindShowNetworks();
            else if (subcommand.equals("all"))
                doBACnetBindShowAll();
            else if (subcommand.equals("details"))
                doBACnetBindShowDevices(true);
            else
                stdout.println("show what?");
        } catch (Exception e) {
            stderr.println("Error " + e.getMessage());
        }
    }

    private void doBACnetBindShowAll() {
        doBACnetBindShowDevices();
        doBACnetBindShowNetworks();
    }

    private void doBACnetBindShowNetworks() {
        CommunicationsInformation.appendBACnetBindShowNetworks(vars.getClientProcessor(), stdout);
    }

    private void doBACnetBindShowDevices() {
        doBACnetBindShowDevices(false);
    }

    private void doBACnetBindShowDevices(boolean details) {
        CommunicationsInformation.appendBACnetBindShowDevices(vars.getClientProcessor(), stdout, details);
    }

    /**
     * Adds a static router binding for the network at the parsed MAC; all three arguments are
     * required.
     */
    private void doBACnetBindNetwork() {
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);
        if (network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind network <network_number> <media_type> <mac_address>");
            return;
        }
        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, fromString(mediaType));
            StaticBindingUtility.addNetworkBinding(vars.getConnection().getClientService(), network, mac);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    /**
     * An argument, if given, replaces the working device and is passed unchanged to
     * getModuleStatus; the help allows an address or a device id there.
     */
    private void doBACnetModStat() {
        String parameter = nextStringArg(null);

        if (parameter == null && vars.bacnetDevice == null) {
            stdout.println("Parameter or Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
            return;
        }

        if (parameter == null)
            parameter = vars.bacnetDevice;

        try {
            String result = CommServiceUtility.getModuleStatus(vars.getConnection(), null, parameter);
            stdout.println(result);
        } catch (Exception e) {
            stdout.println("Module Status Exception: " + e);
        }
    }

    /**
     * The folder is the name argument (default 'backuptest') with the device id appended, ':'
     * becoming '_', e.g. device '8:1234' gives 'backuptest8_1234' inside the system directory.
     * Arguments come in the order device, directory, password.
     */
    private void doBACnetBackup() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            directoryName = directoryName + devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());
            File backupTo = new File(Core.getSystemDirectory(), directoryName);
            bbr.backup(devid, backupTo, password);
            stdout.println("Done with backup data in " + backupTo.getCanonicalPath());
        } catch (BackupRestoreException e) {
            stderr.println("Error during backup: " + e.getMessage());
        } catch (IOException e) {
            stderr.println("Error during backup: " + e.getMessage());
        }
    }

    /**
     * Uses the same folder naming as doBACnetBackup, so a restore with the same arguments reads
     * the folder that backup wrote.
     */
    private void doBACnetRestore() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            directoryName = directoryName + devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());
            File restoreFrom = new File(Core.getSystemDirectory(), directoryName);
            bbr.restore(devid, restoreFrom, password);
            stdout.println("Done with restore.");
        } catch (BackupRestoreException e) {
            stderr.println("Error during restore: " + e.getMessage());
        } catch (IOException e) {
            stderr.println("Error during restore: " + e.getMessage());
        }
    }

    /**
     * abort is a static call on BACnetBackupRestore, so no instance or device id is needed.
     */
    private void doBACnetBR_Abort() {
        BACnetBackupRestore.abort();
        stdout.println("Aborted");
    }

    /**
     * The device is a plain instance number, and the object argument is a type:instance id where
     * instance -1 asks for an automatically assigned one, per the help. An unparseable type (-1)
     * is rejected before the device instance is packed with type 8 into a device object id; the
     * optional name follows the object id.
     */
    private void doBACnetCreateObj() {
        try {
            int devid = nextIntArg(-1);
            if (devid == -1) {
                stderr.println("Must supply a device ID");
                return;
            }
            String objtypeStr = nextStringArg("-1:-1");
            String objName = nextStringArg(null);

            int objid = BACnet.stringToInt(objtypeStr);
            int objtype = BACnet.getObjidType(objid);
            int objinst = BACnet.getObjidInstance(objid);

            if (objtype == -1) {
                stderr.println("invalid object type \"" + objtypeStr + "\"");
                return;
            }
            devid = BACnet.makeObjid(8, devid); // device object type
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.createObjectHelper(devid, objtype, objinst, objName);
        } catch (Exception e) {
            stderr.println("Error during CreateObj: " + e);
        }
    }

    /**
     * The device comes from getOptionalDeviceId, so a bare number gets the '8:' prefix; the object
     * id is parsed as given and deleted without a success message.
     */
    private void doBACnetDeleteObj() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int objid = BACnet.stringToInt(nextStringArg("-1"));
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.deleteObject(devid, objid);
        } catch (CommException e) {
            stderr.println("Error during DeleteObj: " + e);
        }
    }

    /**
     * Writes the new id, encoded as an untagged object id, to property 75 of the old object with
     * no index and no priority. All three ids must parse to something other than -1.
     */
    private void doBACnetSetObjId() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int oldObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (oldObjId == -1) {
                stderr.println("Must supply a valid object ID");
                return;
            }
            int newObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (newObjId == -1) {
                stderr.println("Must supply a new valid object ID");
                return;
            }

            int property = 75; // object identifier
            int index = -1;
            int priority = -1;

            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            ASNBuffer buffer = new ASNBuffer(10);
            buffer.encodeObjectId(-1, newObjId);

            bch.writeProperty(devid, oldObjId, property, index, priority, buffer);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    /**
     * Builds caches and bindings from the working connection through StaticBindingUtility, then
     * prints networks followed by devices.
     */
    private void doBACnetBindEst() {
        try {
            new StaticBindingUtility(vars.getConnection()).establishCacheAndBindings();
            doBACnetBindShowNetworks();
            doBACnetBindShowDevices();
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    /**
     * Single letters a, b, m, e and c map to ARCNET, BACNET_IP, MS_TP, ETHERNET and CMNET; any
     * other text is lower-cased and handed to MediaType.fromString.
     */
    private static MediaType fromString(String type) {
        // allow short tags
        type = type.toLowerCase();
        if (type.equals("a"))
            return MediaType.ARCNET;
        if (type.equals("b"))
            return MediaType.BACNET_IP;
        if (type.equals("m"))
            return MediaType.MS_TP;
        if (type.equals("e"))
            return MediaType.ETHERNET;
        if (type.equals("c"))
            return MediaType.CMNET;
        return MediaType.fromString(type);// resort to full string parsing
    }

    /**
     * Command line Reinitialize invocation method that can be called
     * like:  bacnet reinit [<deviceid> <cmd_num> [<password>]]
     */
    private void doBACnetReinitDevice() {
        try {
            // The device follows the getOptionalDeviceId rules, the command number defaults to 1
            // (warmstart in the help) and the password to empty.
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int command = nextIntArg(1); // warmstart
            String password = nextStringArg("");

            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.reinitializeDevice(devid, command, password);
            stdout.println("Reinit device complete");
        } catch (Exception e) {
            stderr.println("Reinit device failed: " + e);
        }
    }

    /**
     * Command line size array method.
     * Writes the given size to index 0 of an array property.
     */
    private void doBACnetSizeArray() {
        // Writes an unsigned size (default 0) to index 0 of the named property on the working
        // object; in BACnet index 0 of an array holds its length, so this resizes the array.
        try {
            String pval = nextStringArg(null);
            if (pval == null) {
                stderr.println("No property specified");
                return;
            }
            int arraySize = nextIntArg(0);
            short property = (short) BACnetDebug.fsPropName(pval);
            ASNBuffer buffer = new ASNBuffer(10);
            buffer.encodeUnsigned(-1, arraySize);

            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, 0, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null); // WriteProperty
            vars.getClientService().doSyncRequest(request, vars.waitTime);
        } catch (CJException ex) {
            stderr.println("cleararray: " + ex.getMessage());
        }
    }

    /**
     * Private method to set the max apdu size that WebCTRL uses for itself
     */
    private void doSetAPDU() {
        // Maps a byte size to the enumerated max APDU code by range: below 128 → 0, 128–205 → 1,
        // 206–479 → 2, 480–1023 → 3, 1024–1475 → 4, 1476 and up → 5, so 1000 gives 3. No argument
        // gives -1, which lands in code 0.
        try {
            short APDUEnum = 0;
            int APDUSize = nextIntArg(-1);

            if (APDUSize < 128) {
                APDUEnum = 0;
            }
            if (APDUSize >= 128 && APDUSize < 206) {
                APDUEnum = 1;
            }
            if (APDUSize >= 206 && APDUSize < 480) {
                APDUEnum = 2;
            }
            if (APDUSize >= 480 && APDUSize < 1024) {
                APDUEnum = 3;
            }
            if (APDUSize >= 1024 && APDUSize < 1476) {
                APDUEnum = 4;
            }
            if (APDUSize >= 1476) {
                APDUEnum = 5;
            }

            // The code is printed back as a byte size through maxResponseTranslationArray, then
            // stored on the local stack device and its own binding is refreshed.
            stdout.println("Setting WebCTRL MaxAPDU =" + BACnet.maxResponseTranslationArray[APDUEnum]);

            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (rp == null || !(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();

            BACnetDevice myDevice = myHelper.getDevice();

            myDevice.setMaxAPDU(APDUEnum);

            myDevice.updateMyBinding();

        } catch (CJException ex) {
            stderr.println("setAPDU: " + ex.getMessage());
        }
    }

    /**
     * Sets the default segmentation window size statically on TSM_Worker (default 5); the value is
     * not range-checked here.
     */
    private void doSetWindowSize() {
        int windowSize = nextIntArg(5);
        TSM_Worker.setDefaultWindowSize(windowSize);
        stdout.println("Window Size set to " + windowSize);
    }

    private void doEnableSegmentation() {
        try {
            // Only the word 'on' enables segmentation; after setting the device value
            // updateMyBinding is called, as in doSetAPDU.
            boolean useSegmentation = (nextStringArg("off").equals("on"));

            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (rp == null || !(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();

            BACnetDevice myDevice = myHelper.getDevice();
            if (useSegmentation) {
                myDevice.setSegmentationSupported(0); // segmented both
            } else {
                myDevice.setSegmentationSupported(3); // no segmentation
            }

            myDevice.updateMyBinding();

        } catch (CJException ex) {
            stderr.println("segmentation: " + ex.getMessage());
        }
    }

    /**
     * Private method to determine the max apdu size for the path to the device
     */
    private void doDetermineMaxAPDU() {
        // Needs a device from the argument or the working device. A new session is opened on the
        // current node, replacing the working one, before the client helper probes the path with
        // the flag true; the max APDU and segmentation support are printed.
        String devid = getOptionalDeviceId();
        if (devid == null || "".equals(devid)) {
            stderr.println("You must either have done 'bacnet here' to set the device or specify one.");
            return;
        }
        doBACnetConnect();
        BACnetClientRequestProcessor rp = vars.getClientProcessor();
        DeviceInfo devInfo = rp.getClientHelper().determinePathMaxAPDU(BACnet.stringToInt(devid), true);

        int maxAPDU = devInfo.getMaxAPDU();
        boolean segSupported = devInfo.isSegmentationSupported();

        stdout.println("MaxAPDU = " + maxAPDU);
        stdout.println("SegSupported = " + segSupported);

    }

    /**
     * Command line file export method that can be called
     * like:  bacnet export <deviceid> file/all <directory> [<password>]]
     */
    private void doExportFiles() {
        // Arguments are device, file id or 'all' (default), folder name and an ignored password.
        // 'all' keeps the device's objects of type 10, and a failure listing them stops the
        // export.
        try {
            String devid = getOptionalDeviceId();
            String enteredfileid = nextStringArg("all");
            List<String> fileList = new ArrayList<String>(1);

            // "all" collects the file objects (type 10) of the given device.
            if ("all".equals(enteredfileid)) {
                try {
                    stdout.println("Adding the following files to our list: ");
                    List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), devid);
                    for (int objectid : list) {
                        if (BACnet.getObjidType(objectid) == 10) { // file object
                            fileList.add(BACnet.intToDisplayString(objectid));
                            stdout.println(BACnet.intToDisplayString(objectid));
                        }
                    }

                } catch (CJException ex) {
                    ex.printStackTrace();
                    stderr.println("Could not get object list.  Please specify each file individually.");
                    return;
                }

            } else {
                fileList.add(enteredfileid);
            }
            String directoryName = nextStringArg("exporttest");
            directoryName = directoryName + devid.replace(':', '_');
            nextStringArg(""); // password argument, not used

            // The path's max APDU is found once and passed to every file read.
            DeviceInfo devinfo = vars.getClientProcessor().getClientHelper().determinePathMaxAPDU(BACnet.stringToInt(devid), false);

            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());
            File backupTo = new File(Core.getSystemDirectory(), directoryName);

            // The export folder, named like backup's, is created if missing; mkdir makes only the
            // last level.
            if (!backupTo.exists())
                backupTo.mkdir();

            for (String fileid : fileList) {
                bbr.readAndSaveFile(devid, fileid, backupTo, devinfo.getMaxAPDU());
                stdout.println("Done with file save in " + backupTo.getCanonicalPath());
            }

            // After all files are saved, device_info.properties is written in the same folder from
            // device properties.
            doCreateDeviceInfoProperties(devid, backupTo);

        } catch (BackupRestoreException e) {
            stderr.println("Error during file save: " + e.getMessage());
        } catch (IOException e) {
            stderr.println("Error during file save: " + e.getMessage());
        } catch (CJException ex) {
            stderr.println("Error during file save: " + ex.getMessage());
        }

    }

    /**
     * Overwrites the working device and object with devid so readProperty targets the device
     * object; they stay set after the export. The serial number may be missing, while model name,
     * firmware revision and object name must read, or the file is not written.
     */
    private void doCreateDeviceInfoProperties(String devid, File backupTo) {
        try {
            vars.bacnetObject = devid;
            vars.bacnetDevice = devid;

            int property = 4153; // serial number
            int index = -1;
            ASNBuffer buffer;
            String serial_number = "";
            try {
                buffer = (ASNBuffer) readProperty(property, index);
                // A CommException while reading the serial number leaves it empty and the other
                // properties are still read.
                serial_number = buffer.decodeCharacterString(-1);
            } catch (CommException ex) {
                //if the serial number cant be read don't panic just make it blank
            }

            property = 70; // model name
            buffer = (ASNBuffer) readProperty(property, index);
            String model_name = buffer.decodeCharacterString(-1);

            property = 44; // firmware revision
            buffer = (ASNBuffer) readProperty(property, index);
            String firmware_revision = buffer.decodeCharacterString(-1);

            property = 77; // object name
            buffer = (ASNBuffer) readProperty(property, index);
            String object_name = buffer.decodeCharacterString(-1);

            //here we want to create the Properties file
            File propertyFile = new File(backupTo, "device_info.properties");
            // The file is created if absent, then loaded, given the four keys and saved back, so
            // keys already present from other sources are kept.
            if (!propertyFile.exists()) {
                propertyFile.createNewFile();
            }
            Properties properties = FileHelper.loadPropertyFile(propertyFile);

            //set the values read above
            properties.setProperty("Object_Name", object_name);
            properties.setProperty("Serial_Number", serial_number);
            properties.setProperty("Model_Name", model_name);
            properties.setProperty("Firmware_Revision", firmware_revision);
            //we are done, save it
            FileHelper.updatePropertyFile(propertyFile, properties);

        } catch (IOException ex) {
            stderr.println("Error during device info file create: " + ex.getMessage());
        } catch (CJException ex) {
            stderr.println("Error during device info file create: " + ex.getMessage());
        }
    }

    /**
     * Prints the recipient lists of the notification class objects in the current device
     */
    public void doAlarmRecipients() {
        // Reads the recipient lists of the working device's notification class objects through
        // ObjectUtility and prints each entry.
        try {
            List<ObjectUtility.AlarmRecipients> lalmr = ObjectUtility.getAlarmRecipients(vars.getConnection(), vars.bacnetDevice);
            stdout.println("Alarm Recipients found: ");
            for (ObjectUtility.AlarmRecipients almr : lalmr) {
                stdout.println(almr);
            }
        } catch (CJException ex) {
            stderr.println("Error: Could not retrieve recipient-list from NC objects: " + ex.getMessage());
        }
    }

    private void doShowTSMs() {
        // Prints the TSM layer's text listing of outstanding transactions.
        String tsms = vars.getClientProcessor().getProtocol().getTSMLayer().showOutstandingTSMs();
        stdout.println(tsms);
    }

    /**
     * Method that shows the index file (file object 94) contents in text format.
     * An optional argument is passed on to the index command.
     */
    public void doShowIndex() {
        // Runs the index builtin as 'index show', adding the optional argument as a third word,
        // e.g. 'bacnet showindex v' runs 'index show v'.
        String option = nextStringArg("");
        allowBuiltins();

        String[] args = new String[2];
        if (!option.isEmpty())
            args = new String[3];
        args[0] = "index";
        args[1] = "show";
        if (!option.isEmpty())
            args[2] = option;

        simpleExec("index", args);
    }

    // Return the endian to use, get this from the device.
    private Buffer.Endian getEndian(CoreNode node) {
        // Uses the endian of the node's device, or big-endian when no device is found.
        Buffer.Endian endian = null;

        try {
            endian = ((CoreHWDevice) node.findMyDevice()).getEndian();
        } catch (CoreNotFoundException e) {
            endian = Buffer.Endian.Big;
        }
        return endian;
    }

    public void doShowParstamps() throws Exception {
        // Finds equipment under the current node, with limit (default 100) given to
        // EquipmentFinder, and prints for each the database par stamp beside the one read from the
        // device, formatted with the operator's locale and date and time formats.
        int limit = nextIntArg(100);
        Locale locale = currentNode.getSession().getOperator().getUserLocale();
        int timeFormat = currentNode.getSession().getUserSession().getTimeFormat();
        int dateFormat = currentNode.getSession().getUserSession().getDateFormat();

        EquipmentFinder tw = new EquipmentFinder(limit);
        tw.start(currentNode);
        List<CoreNode> equips = tw.results;

        for (CoreNode beq : equips) {
            doShowParstampEquipment((CoreEquipmentNode)beq, locale, timeFormat, dateFormat);
        }
    }

    /**
     * Special Equipment Finder using the TreeWalker
     * that finds the equipment nodes below a given node.
     */
    private class EquipmentFinder extends TreeWalker {
        /**
         * Nodes in category 256 that are also in category 8192 or 1048576 are collected and not
         * descended into; other nodes are walked through their children of category 48. done()
         * reports completion once count exceeds a positive limit, and a limit of 0 or less never
         * stops early.
         */
        protected List<CoreNode> results = new ArrayList<CoreNode>();
        protected int count = 0;
        protected int limit = 0;

        EquipmentFinder(int limit) {
            super(true); // force discovered mode
            this.limit = limit;
        }

        protected void process(CoreNode node) throws Exception {
            if (node.isInCategory(256) && (node.isInCategory(8192) || node.isInCategory(1048576))) {
                count++;
                results.add(node);
            } else {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }

        protected boolean done() {
            return ((limit > 0) && (count > limit));
        }

    }

    private void doShowParstampEquipment(CoreEquipmentNode beq, Locale locale, int timeFormat, int dateFormat) throws Exception {

        // Reads the access specifier of the equipment's program/par_stamp node to get device,
        // object, offset and size; an instance of -1 in the device id means the equipment is not
        // attached.
        CoreNode parstamp = beq.getChild("program").getChild("par_stamp");
        AccessSpecifier ac = parstamp.getAccess();

        int offset = ac.getOffset();
        int size = ac.getSize();
        String bo = ac.getObject();
        String bd = ac.getDevice();
        if (BACnet.getObjidInstance(BACnet.stringToInt(bd)) == -1) {
            stdout.println("Equipment " + beq + " is not attached.");
            return;
        }
        // convert from long to format
        String dbresult = CoreBACnetEquipmentNode.convertParStampToString(locale, beq.getParStampValue(), dateFormat, timeFormat);

        stdout.println("Equipment: " + beq.getReferenceName() + " Device: " + bd + " Object: " + bo);
        stdout.println("Db     Parstamp: " + beq.getParStampValue() + " : " + dbresult);

        ConnectionSession cs = null;
        try {
            cs = ConnectionManager.connectTo(beq);
            Service s = cs.getConnection().getClientService();

            // The device value comes from an atomic stream file read with a fixed 1000 wait, read
            // as unsigned bytes in the device's endian and then sign-extended from size bytes,
            // e.g. a 2-byte 0xFFFE becomes -2.
            BACnetServiceUtility.StreamContainer st = BACnetServiceUtility.readAtomicStreamFile(s, new TuningParameter("waitTime", 1000), bd, bo, offset, size);
            long value = st.getBuffer().readUnsBytesIntoLong(size, getEndian(beq));
            long extended = Buffer.signExtendBytes(value, size);
            stdout.print("Device Parstamp: " + extended);

            String result = CoreBACnetEquipmentNode.convertParStampToString(locale, "" + extended, dateFormat, timeFormat);
            stdout.println(" : " + result);
        } catch (CJException e) {
            stderr.println("Device error: " + e.getMessage());
        } finally {
            // A session opened here is disconnected unless it is the working session, so the
            // working connection stays open.
            if (cs != null && cs != vars.getConnectionSession())
                cs.disconnect();
        }
        stdout.println();
    }

    /**
     * Prints the binding carried by stack events of type 7 and ignores every other type; the
     * argument is cast without a type check.
     */
    private static class myIAMStackListener implements StackListener {
        CoreWriter out;

        public myIAMStackListener(CoreWriter out) {
            this.out = out;
        }

        public void stackEvent(int type, Object argument) {
            if (type == 7) { // I-Am received
                BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                out.println(binding);
            }
        }
    }

    /**
     * Prints the object binding carried by stack events of type 9 and ignores every other type.
     */
    private static class myIHAVEStackListener implements StackListener {
        CoreWriter out;

        public myIHAVEStackListener(CoreWriter out) {
            this.out = out;
        }

        public void stackEvent(int type, Object argument) {
            if (type == 9) { // I-Have received
                BACnetObjectBinding binding = (BACnetObjectBinding) argument;
                out.println(binding);
            }
        }
    }

    /**
     * Handles two network-layer events: type 8 prints router info fields and each port's network,
     * media type and routing flag, and type 2 prints the responding router's MAC and the network
     * it routes to.
     */
    private static class myNetworkStackListener implements StackListener {
        CoreWriter out;

        public myNetworkStackListener(CoreWriter out) {
            this.out = out;
        }

        public void stackEvent(int type, Object argument) {
            if (type == 8) { // router port info received
                ALCRouterInfo routerInfo = (ALCRouterInfo) argument;

                BACnetAddress address = routerInfo.getHomeAddress();
                int deviceInstance = routerInfo.getDeviceInstance();
                String subnetMask = routerInfo.getSubnetMask();
                String defGatewayIpAddress = routerInfo.getDefaultGatewayAddress();
                String rotaryAddress = String.valueOf(routerInfo.getRotaryAddress());
                String devSerialNumber = routerInfo.getSerialNumber();
                String modelName = routerInfo.getModelName();
                int vendorId = routerInfo.getDeviceVendorId();

                out.println("Address=" + address + " instance=" + deviceInstance);
                out.println("subnet=" + subnetMask + " gateway=" + defGatewayIpAddress + " rotary=" + rotaryAddress);
                out.println("SN=" + devSerialNumber + " MN=" + modelName + " VID=" + vendorId);
                out.println("Ports: ");
                List portInfoList = routerInfo.getPortInfoList();
                for (Object obj : portInfoList) {
                    ALCRouterInfo.PortInfo portInfo = (ALCRouterInfo.PortInfo) obj;
                    int portNet = portInfo.getRoutingNet();
                    MediaType mt = portInfo.getMediaType();
                    boolean isRouting = portInfo.isPortRouting();
                    out.println(" Port: net=" + portNet + " mt=" + mt + " routing?:" + isRouting);
                }
                out.println();
            } else if (type == 2) { // I-Am-Router-To-Network received
                BACnetRouterAddress address = (BACnetRouterAddress) argument;
                int netNumber = address.getNetwork();
                String addr = null;
                try {
                    // The MAC is formatted with port 47808; if formatting fails the address's own
                    // toString is printed.
                    addr = CJCommUtility.createMacAddressString(address.getMacAddress(), MediaType.UNKNOWN, 47808);
                } catch (CJException e) {
                    addr = address.toString();
                }
                out.print("device: " + addr + " answers ");
                out.println("I-AM-ROUTER to: " + netNumber);
            }
        }
    }

    /**
     * Static, so one network listener is shared by every instance; doFindRouterTo and
     * doRouterPortInfo unregister the previous one before registering another.
     */
    private static StackListener mystackl = null;

    /**
     * 'register' installs a new listener that prints to this command's stdout, 'send' requests
     * router port info for the network (default -1), and 'unregister' removes the current
     * listener. Replies are printed whenever they arrive while the listener stays registered.
     */
    private void doRouterPortInfo() {
        // 2 parameters: action, network number
        String cmd = nextStringArg("");
        if (cmd.isEmpty()) {
            stderr.println("You must specify a command: register, send, unregister");
            return;
        }
        int net = nextIntArg(-1);
        if (cmd.equals("register")) {
            if (mystackl != null)
                vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
            mystackl = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(mystackl);
        } else if (cmd.equals("send")) {
            vars.getClientProcessor().getClientHelper().sendRequestRouterPortInfo(net);
        } else if (cmd.equals("unregister")) {
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
        }
    }

    /**
     * Copies the local stack device's objects into the test device properties, then writes them to
     * the default device properties file or to the named file in the restore folder. An existing
     * file is updated in place; a new file is written whole.
     */
    private void doSaveObjects() throws Exception {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.saveDevice(device, props);
        String filename = nextStringArg("");
        File device_prop_file;
        if (filename.isEmpty()) {
            device_prop_file = ObjectHelper.getDevicePropertiesFile();
        } else {
            File deviceSource = ObjectHelper.getRestoreFrom(ObjectHelper.getDeviceDir());
            device_prop_file = new File(deviceSource, filename);
        }
        // a new file is written with its keys in sorted order
        try {
            if (device_prop_file.exists()) {
                PropertyFileUtils.updatePropertyFile(device_prop_file, props);
            } else {
                // keys() returns an enumeration over a sorted TreeSet copy of the key set.
                Properties tmp = new Properties() {
                    @Override
                    public synchronized Enumeration<Object> keys() {
                        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
                    }
                };
                tmp.putAll(props);
                // The stream is closed in finally whether or not store succeeds.
                FileOutputStream writer = new FileOutputStream(device_prop_file);
                try {
                    tmp.store(writer, null);
                } finally {
                    writer.close();
                }
            }
            stdout.println("Done with save");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the test device properties and applies them to the local stack device; no file name
     * argument is read here.
     */
    private void doRestoreObjects() throws Exception {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.restoreDevice(device, props);
        stdout.println("Done with Restore.");
    }
}
