/*
 * Implements the developer-only ccn builtin command. It reads subcommands from its arguments and
 * runs CCN device discovery, table discovery, table dumps and several one-off setup-tree checks,
 * printing results to the process's stdout and stderr. builtinMain dispatches on the first
 * argument, and each handler opens or reuses a data session and calls helpers such as
 * SetupTreeHelper, TableDiscovery or CVuDiscovery. The inner DiscoveryObserver classes report
 * discovery progress on the enclosing command's streams and read its sigint and sigquit flags to
 * report cancellation. Most handlers catch and print their own exceptions, and builtinMain catches
 * the rest, so a failing subcommand still ends normally.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.core.ccn.AddressRange;
import com.callazo.green.core.ccn.CVuDiscovery;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnFormat;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.CcnPropertiesQuery;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.ccn.CvuDiscoveryUtility;
import com.callazo.green.core.ccn.DiscoveredDevice;
import com.callazo.green.core.ccn.SetupTreeHelper;
import com.callazo.green.core.ccn.TableDiscovery;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.EquipmentNodeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a processes test.
 **/
public class ccn extends CoreBuiltinBase {

    /**
     * Receives one audit detail line for each network or device node the find-or-make helpers
     * create; it must be non-null before those helpers run, or they throw NullPointerException.
     */
    private AuditLog auditLog;

	/**
	 * Session in which the find-or-make helpers look up, create and commit network and device
	 * nodes; it must be non-null before they are called.
	 */
	private CoreDataSession noFDSSession;

    /**
     * Static registration data returned by getProcInfo; the static block below limits the command
     * to developer users at privilege 251 and supplies the help text.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.userPriv    = 251;
        info.description = "ccn - executes carrier discovery or table commands via connection.";
        // The usage text lists only part of what builtinMain accepts: discover here, extract,
        // devs, delete, generic, links, unique, test, graphics, decision and fixgw are dispatched
        // as well.
        info.usage       = "ccn discover devices <bus> <startaddr> <endaddr> .. discovers devices for range\r\n" +
                           "ccn discover tables ..................... discovers tables under current driver\r\n" +
                           "ccn discover extables ................... discovers tables under current driver\r\n" +
                           "ccn discover mtables ...... ............. discovers tables under current driver\r\n"+
                           "ccn table [format | list].................. displays info for the current table\r\n"+
                           "ccn ivu ............................................. finds all ivu integrators\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Has no fields; getCCNVars keeps one instance per process under the key "ccn.vars".
     */
    public static class CCNVars { }

    private CCNVars vars;

    /**
     * Reads the "ccn.vars" object variable of the running process, creating and storing a new
     * CCNVars locally when none is found, so repeated calls in the same process return the same
     * instance. The current thread must be a CoreProcess, or the cast throws ClassCastException.
     */
    public static CCNVars getCCNVars() {
        CoreProcess process = (CoreProcess) Thread.currentThread();
        CCNVars vars;
        vars = (CCNVars) process.getObjectVar("ccn.vars", null);
        if ( vars == null ) {
            vars = new CCNVars();
            process.setLocalObjectVar("ccn.vars", vars);
        }
        return vars;
    }

    /**
     * Dispatches on the first argument, which is empty when absent; for discover it also reads a
     * second argument that defaults to devices. Returns 2 only for an unrecognised discover type.
     * Every other path returns 0, including unknown subcommands and any exception caught here,
     * which is printed as a full trace to stdout rather than stderr.
     */
    public int builtinMain() {
        vars = getCCNVars();
        try {
            String subcommand = nextStringArg("");
            if ( subcommand.equals("discover") ) {
                String type = nextStringArg("devices");
                if ( type.equals("devices") ) {
					testCViewDeviceDiscovery();
                    return 0;
                }
                else if ( type.equals("extables") ) {
                    doCCNDiscoverExtraTables();
                    return 0;
                }
                else if ( type.equals("mtables") ) {
                    doCCNDiscoverMenuTables();
                    return 0;
                }
                else if ( type.equals("tables") ) {
                    doCCNDiscoverTables();
                    return 0;
                }
                else if ( type.equals("here")){
                    doCCNDiscoverTablesFromHere();
                    return 0;
                }
                stderr.println("Discover what? Use either 'device', 'tables', or 'extables'.");
                return 2;
            }
            else if ( subcommand.equals("extract") ) {
                doTableExtract();
                return 0;
            }
            else if ( subcommand.equals("table") ) {
                doCCNTable();
                return 0;
            } 
            else if (subcommand.equals("devs")){
                // This and the subcommands after it have no return of their own and fall through
                // to the shared return 0 after the try block.
                findAssignedDevices();
            }
			else if (subcommand.equals("delete")){
				deleteDeviceInTree();
			}
			else if (subcommand.equals("generic")){
				createGenericEquipment();
			}
			else if (subcommand.equals("links")){
				findIvuLinks();
			}
			else if (subcommand.equals("unique")){
				testUniqueAddress();
			}
			else if (subcommand.equals("test")){
				testChangeAddress();
			}
			else if (subcommand.equals("graphics")){
				testCanUserAssignGraphics();
			}
			else if (subcommand.equals("decision")){
				testGetDecisionPoints();
			}
			else if (subcommand.equals("fixgw")){
				 validateCcnGateway();
			}
			else {
                stderr.println("Unknown command: "+subcommand);
            }
        }
        catch (Exception e) {
            stdout.println(CJIO.traceToString(e));
        }

        return 0;
    }

	/**
	 * Runs the gateway validation with false as its only argument. A CJException is printed twice:
	 * as a stack trace on the JVM's standard error and as a trace on the command's stderr.
	 */
	private void validateCcnGateway(){
		try {
			CcnGatewaySettings.validateCcnGateway(false);
		} catch (CJException e) {
			e.printStackTrace();
			stderr.println(CJIO.traceToString(e));

		}
	}

	/**
	 * Opens its own data session and prints each iVu Link that SetupTreeHelper finds, with a fixed
	 * "0," before the device's element number. The session is closed in finally even when the
	 * search throws, and a CJException appears only as a stack trace on the JVM's standard error.
	 */
	private void findIvuLinks() {
		CoreDataSession cds = null;
		try{
			cds = CoreDataSession.open();
			List<CoreBACnetHWDevice> iVuLinks = SetupTreeHelper.findIvuLinks(cds);
			for (CoreBACnetHWDevice device : iVuLinks) {
				stdout.println("Found iVu Link at 0," + device.getCCNElementNumber());
			}
			
		} catch(CJException e) {
			e.printStackTrace();
		}finally{
			if (cds != null) cds.close();
		}
	}

	private void testGetDecisionPoints() {
		  // The PIC type comes from the next argument and defaults to "35---2"; each property
		  // returned for it under the system locale is printed with its table and point names.
		  String PICtype = nextStringArg("35---2");
		  CcnPropertiesQuery query;
		  try {
			  query = new CcnPropertiesQuery();
			  try {
			  List<CcnProperties> props = query.getCcnProperties(PICtype, LanguageManager.getSystemLocale());
			  for (CcnProperties myProperty : props){
			      stdout.println("Table Name: " + myProperty.getTableName()+" Point Name: " + myProperty.getPointName());
			  }
			  } finally {
			  // The connection is closed whether or not the query and the printing throw an
			  // exception.
			  query.closeConnection();
			  }
		  } catch  (Exception e) {
			  // Catches failures both from constructing the query and from running it; only the
			  // message is printed.
			  stderr.println(e.getMessage());
		  }
		
	}

    /*
     * Tests can user assign graphics api method
     */
	private void testCanUserAssignGraphics(){
		// Works on the current node without opening a session. Only node type 207 is accepted; any
		// other type prints a hint and returns.
		CoreNode curNode = getCurrentNode();
		if (!(curNode.getNodeType() == 207)){
			stdout.println("Current node should be equipment (BEQU)");
			return;
		}
		try{
			// Wraps the node in an EquipmentNodeHelper and prints the boolean it reports for the
			// current user.
			boolean canAssignGraphics = new EquipmentNodeHelper((CoreEquipmentNode)curNode).canUserAssignGraphics();
			stdout.println("User can assign graphics to equipment " + curNode.getDisplayName() + " is " + canAssignGraphics);
		}catch(CJException e){
			stderr.println(e.getMessage());
		}
	}

	private void testChangeAddress(){
		CoreDataSession session = null;
		try{
			// Opens a session with argument 9 and maps the current node into it, so the change is
			// made and committed in that session rather than in the shell's session.
			session = CoreDataSession.open(9);
			CoreNode curNode = getCurrentNode();
			if (!(curNode.getNodeType() == 207)){
				stdout.println("Current node should be equipment (BEQU)");
				// This return still passes through finally, so the session opened above is closed.
				return;
			}
			CoreEquipmentNode eq = (CoreEquipmentNode)session.getCorrespondingCoreNode(curNode);
			// Reassigns the equipment to address 7,1 and passes its current definition name
			// unchanged; the commit below stores the change.
			SetupTreeHelper.assignToCcnDevice(eq, 7, 1, eq.getDefinitionName());
			session.commit();
		}catch(CJException e){
			stderr.println(e.getMessage());
		}finally{
			if (session != null) session.close();
		}
	}

	private void testUniqueAddress(){
		try {
			// Checks addresses 0,145 and 0,212 twice each, first with both boolean flags false and
			// then with both true. Each printed line pairs the actual result with the result the
			// test expects.
			boolean isGatewayUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 145, false, false);
			stdout.println("Gateway 0,145 is excluded. Unique = " + isGatewayUnique + " Expected true");
			boolean isWSUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 212, false, false);
			stdout.println("Workstation 0,212 is excluded. Unique = " + isWSUnique + " Expected true");
			isGatewayUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 145, true, true);
			stdout.println("Gateway 0,145 is included. Unique = " + isGatewayUnique + " Expected false");
			isWSUnique = CoreHWDevice.isUniqueCcnBusAndElement(currentNode.getSession(), 0, 212, true, true);
			stdout.println("Workstation 0,212 is included. Unique = " + isWSUnique + " Expected false");
		} catch (CJException e) {
			stderr.println(e.getMessage());
		}
	}

	private void createGenericEquipment(){
		CoreDataSession session = null;
		try {
			// Works in a session opened with argument 1 and creates the generic equipment directly
			// under /trees/geographic.
			session = CoreDataSession.open(1);
			CoreNode geoRoot = session.getExpectedNode("/trees/geographic");
			CoreEquipmentNode newEq = SetupTreeHelper.createGenericEquipment(geoRoot);
			// Committed before the assignment, so the new node is already stored if
			// assignToCcnDevice throws; the second commit stores the address and control program.
			session.commit();
			stdout.println("Created new equipment " + newEq.getDisplayName());
			SetupTreeHelper.assignToCcnDevice(newEq, 11, 7, "equipment_2006_01_20_14_25_12_792");
			session.commit();
			stdout.println("Set address to 11,7 and control program to equipment_2006_01_20_14_25_12_792.equipment");
		}catch(CJException e){
			stderr.println(e.getMessage());
			e.printStackTrace();
		}finally{
			if (session != null) session.close();
		}

	}

	private void doCCNDiscover() {
		@SuppressWarnings("unused")
		int bus = nextIntArg(0);
		@SuppressWarnings("unused")
		int startElem = nextIntArg(1);
		@SuppressWarnings("unused")
		int endElem = nextIntArg(240);
		stdout.println("NOT IMPLEMENTED");
    }

    /**
     * Runs standard, extra and menu table discovery for every device of the active CCN group in
     * the current node's session, starting from each device's DRIVER child. Every device must be a
     * CoreCcnHWDevice. A failed cast or a missing driver ends the loop with only the exception
     * message printed, so the devices after it are not discovered.
     */
    private void doCCNDiscoverTablesFromHere() {
        try {
            CoreNode node = getCurrentNode();
            String baseNodePath = node.getFullPath();

            stdout.println(baseNodePath);
            stdout.println();
            CoreCcnGroup ccnGroup = CoreCcnGroup.findActiveCcnGroup(node.getSession());
            List<CoreNode> devices = ccnGroup.findMyDevices();
            for ( CoreNode devNode : devices ) {
                CoreCcnHWDevice device = (CoreCcnHWDevice)devNode;
                CoreNode driver = device.getExpectedChild(RefName.DRIVER);
                stdout.println("Discovering Tables for Device at "+device.getCcnAddress());
                doCcnDiscoverTable(driver, true, true, true);
            }
        } catch (Exception ex) {
            stderr.println(ex.getMessage());
        }
    }

    /**
     * Shared worker behind every table discovery subcommand; the three flags choose which kinds of
     * tables TableDiscovery looks for. The node must be a CoreEquipmentNode. When the node is not
     * in category 3145728, the driver is reached through its control device instead.
     */
    private void doCcnDiscoverTable(CoreNode testdriver, boolean table, boolean extra, boolean menu) {
        if(!(testdriver instanceof CoreEquipmentNode)){
            stderr.println("Current node must be a driver to create tables.");
            return;
        }
        try {
            if (!testdriver.isInCategory(3145728)){
                //Try and get the driver
                testdriver = testdriver.findMyControlDevice().findMyDriver();
            }
            UserSession userSession = testdriver.getSession().getUserSession();
            // Discovery is addressed by the driver's full path and runs under the user session
            // that owns the driver's data session.
            TableDiscovery discovery = new TableDiscovery(userSession, testdriver.getFullPath());
            DiscoveryObserver observer = new TableDiscoveryObserver();

            CJTimer timer = new CJTimer();
            discovery.discover(observer, table, extra, menu);
            // The elapsed time covers only the discover call, because the timer is started just
            // before it.
            stdout.println("Time to discover all tables " + timer.elapsed());
        } catch (Throwable e) {
            stderr.println("Exception occurred while discovering tables");
            e.printStackTrace(stderr);
        }
    }

    private void doCCNDiscoverTables() {
        CoreNode testdriver = getCurrentNode();
        // Looks for standard tables only, starting from the current node.
        doCcnDiscoverTable(testdriver, true, false, false);
    }

    private void doCCNDiscoverExtraTables() {
        CoreNode testdriver = getCurrentNode();
        // Looks for extra tables only, starting from the current node.
        doCcnDiscoverTable(testdriver, false, true, false);
    }

    private void doCCNDiscoverMenuTables() {
        CoreNode testdriver = getCurrentNode();
        // Looks for menu tables only, starting from the current node.
        doCcnDiscoverTable(testdriver, false, false, true);
    }


    /**
     * Walks down from the current node and prints each table it reaches through extractData.
     * Descent follows only the node types handled in process: 105 goes to children of type 599,
     * 599 to 601 and 602, those to children in category 1048576, and 603 or 617 to 604, 618 and
     * 617. Types 604 and 618 are printed as tables, and any other type ends descent there.
     */
    private void doTableExtract() throws CJException {
        try {
            class MyTreeWalker extends TreeWalker {
                protected void process(CoreNode node) throws Exception {
                    switch ( node.getNodeType() ) {
                    case 105:
                        walkChildrenList(node.getChildrenByType((short) 599));
                        break;
                    case 599:
                        short[] eTypes = { 601, 602 };
                        walkChildrenList(node.getChildrenByType(eTypes));
                        break;
                    case 601:
                    case 602:
                        walkChildrenList(node.getChildrenByCategory(1048576));
                        break;
                    case 603:
                        short[] tTypes = { 604, 618, 617 };
                        walkChildrenList(node.getChildrenByType(tTypes));
                        break;
                    // Type 617 descends into the same three types as 603, so nested 617 nodes are
                    // walked recursively.
                    case 617:
                        short[] texTypes = { 604, 618, 617 };
                        walkChildrenList(node.getChildrenByType(texTypes));
                        break;
                    case 604:
                    case 618:
                        extractData(node);
                        break;
                    default:
                    }
                }
            };
            MyTreeWalker walker = new MyTreeWalker();
            CoreNode node = getCurrentNode();
            String baseNodePath = node.getFullPath();

            stdout.println(baseNodePath);
            stdout.println();
            walker.start(node);
        } catch (Exception ex) {
            stderr.println(ex.getMessage());
        }
    }

    /**
     * Prints a one-line table header of name, type, instance and number at widths 9, 5, 8 and 5.
     * For tables that are not alarm tables it then prints one line per row; alarm tables get only
     * the header.
     */
    private void extractData(CoreNode node) throws CJException {

        CcnTable table = CcnTable.getTable(node);

        stdout.println("Name      Type Instance Number");
        stdout.println("--------- ---- -------- ------");
        stdout.println();
        stdout.print(CJIO.formatToLength(table.getName(),9,false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getType(),5,false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getInstance(),8,false));
        stdout.print(' ');
        stdout.print(CJIO.formatToLength(table.getNumber(),5,false));

        stdout.println();
        List rows = table.getRows();
        if ( !table.isAlarmTable() ) {
            stdout.println("Value     Type Units Low    High   Name");
            stdout.println("--------- ---- ----- ------ ------ ----------");
            stdout.println();
            for ( int i = 0; i < rows.size(); i++ ) {
                CcnRow row = (CcnRow) rows.get(i);
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE),9,false));
                stdout.print(' ');
                // The data type is numeric and becomes text through string concatenation before it
                // is padded.
                stdout.print(CJIO.formatToLength(""+row.getFormat().getDataType(),5,true));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.UNITS),5,true));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.getLowLimit(),6,false));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.getHighLimit(),6,false));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(row.get(CcnColumn.NAME),10,true));
                stdout.println();
            }
        }
    }

    /**
     * Prints the table bound to the current node in one of three views chosen by the optional next
     * argument. No argument gives the value listing, format gives each row's format details, and
     * list gives each row's list definition; format and list are matched ignoring case. Any other
     * word prints an error line, and a CJException from getTable propagates to builtinMain.
     */
    private void doCCNTable() throws CJException {

        String type = nextStringArg(null);

        CcnTable table = CcnTable.getTable(currentNode);
        stdout.println("Name     : "+table.getName());
        stdout.println("Type     : "+table.getType());
        stdout.println("Instance : "+table.getInstance());
        stdout.println("Number   : "+table.getNumber());
        stdout.println();
        List rows = table.getRows();
        if ( type == null ) {
            // Tables that are not alarm tables show point columns with description, value, status
            // and limits; alarm tables show one line per alarm with its device, bus, element, time
            // and text.
            if ( !table.isAlarmTable() ) {
                stdout.println("Description              Value     Units Status     F Low    High   Name");
                stdout.println("------------------------ --------- ----- ---------- - ------ ------ ----------");
                stdout.println();
                for ( int i = 0; i < rows.size(); i++ ) {
                    CcnRow row = (CcnRow) rows.get(i);
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DESCRIPTION),24,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE),9,false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.UNITS),5,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.STATUS),10,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.FORCE_LEVEL),1,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.getLowLimit(),6,false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.getHighLimit(),6,false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.NAME),10,true));
                    stdout.println();
                }
            }
            else {
                stdout.println("Device   Bus Elm Type  Source   Lvl       Time  Date       Text");
                stdout.println("-------- --- --- ----- -------- --------- ----- ---------- ------------------------------");
                stdout.println();
                for ( int i = 0; i < rows.size(); i++ ) {
                    CcnRow row = (CcnRow) rows.get(i);
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DEVICE_NAME),8,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.BUS),3,false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.ELEMENT),3,false));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.TYPE),5,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.SOURCE),9,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.LEVEL),9,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.TIME),5,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.DATE),10,true));
                    stdout.print(' ');
                    // The alarm text falls back from custom text to indexed text. When both are
                    // null, it is built from the alarm variable, the set definition path and the
                    // alarm value; for example, variable SPT, path /x and value 75 give "SPT /x
                    // (75)".
                    String text = row.get(CcnColumn.CUSTOM_TEXT);
                    if ( text == null )
                        text = row.get(CcnColumn.INDEXED_TEXT);
                    if ( text == null )
                        text = row.get(CcnColumn.ALARM_VARIABLE)+" "+row.getFormat().getSetDefPath()+" ("+row.get(CcnColumn.ALARM_VALUE)+")";
                    stdout.print(CJIO.formatToLength(text,28,true));
                    stdout.println();
                }
            }
        }
        else if ( type.equalsIgnoreCase("format") ) {
            //Value     Type  Magnitude Precision Size  GQL Exp  / list
            //--------- ----- --------- --------- ----- ---------------------------------

            stdout.println("Value     Type  Magnitude Precision Size  GQL Exp  / list                  ");
            stdout.println("--------- ----- --------- --------- ----- ---------------------------------");
            stdout.println();
            for ( int i = 0; i < rows.size(); i++ ) {
                CcnRow row = (CcnRow) rows.get(i);
                CcnFormat format = row.getFormat();
                // Alarm tables show the alarm value in the first column and, further on, N/A in
                // place of the format length.
                if ( table.isAlarmTable() ) {
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.ALARM_VALUE),9,false));
                }
                else {
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE),9,false));
                }
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(Short.toString(format.getDataType()),5,true));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(Integer.toString(format.getMagnitude()),9,false));
                stdout.print(' ');
                stdout.print(CJIO.formatToLength(Integer.toString(format.getPrecision()),9,false));
                stdout.print(' ');
                if ( table.isAlarmTable() ) {
                    stdout.print(CJIO.formatToLength("N/A",5,false));
                }
                else {
                    stdout.print(CJIO.formatToLength(Integer.toString(format.getLength()),5,false));
                }
                stdout.print(' ');
                // The last column depends on the format: discrete formats show their set
                // definition path, data type 14 shows its definition map, and every other format
                // shows na.
                if ( format.isDiscrete() ) {
                    stdout.print(CJIO.formatToLength(format.getSetDefPath(),33,true));
                }
                else if ( format.getDataType() == 14 ) {
                    // The list is built as "<(key) value,(key) value>" in the map's iteration
                    // order. For example, {1=On, 0=Off} gives "<(1) On,(0) Off>". An empty map
                    // gives "<>", because the closing ">" is added after the loop.
                    Map defList = format.getDefMap();
                    StringBuffer lst = new StringBuffer();
                    lst.append("<");
                    Iterator iter = defList.keySet().iterator();
                    while ( iter.hasNext() ) {
                        String key = (String)iter.next();
                        String value = (String)defList.get(key);
                        lst.append("("+key+") "+value);
                        if ( iter.hasNext() )
                            lst.append(",");
                    }
                    lst.append(">");
                    stdout.print(CJIO.formatToLength(lst.toString(),33,true));
                }
                else {
                    stdout.print(CJIO.formatToLength("na",33,true));
                }

                stdout.println();
            }
        }
        else if ( type.equalsIgnoreCase("list") ) {
            stdout.println("          List                                                             ");
            stdout.println("Value     Size List  or List Source                                    Dep ");
            stdout.println("--------- ---- ------------------------------------------------------ -----");
            stdout.println();
            for ( int i = 0; i < rows.size(); i++ ) {
                CcnRow row = (CcnRow) rows.get(i);
                CcnFormat format = row.getFormat();

                // As in the format view, alarm tables show the alarm value in the first column.
                if ( table.isAlarmTable() ) {
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.ALARM_VALUE),9,false));
                }
                else {
                    stdout.print(CJIO.formatToLength(row.get(CcnColumn.VALUE),9,false));
                }

                stdout.print(' ');
                // The size column is "0" for discrete and other formats and the map's entry count
                // for data type 14.
                if ( format.isDiscrete() ) {
                    stdout.print(CJIO.formatToLength("0",4,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength(format.getSetDefPath(),55,true));
                }
                else if ( format.getDataType() == 14 ) {
                    Map defList = format.getDefMap();
                    stdout.print(CJIO.formatToLength(""+defList.size(),4,true));
                    stdout.print(' ');
                    StringBuffer lst = new StringBuffer();
                    // Built the same way as in the format view, giving "<(key) value,...>" in map
                    // iteration order.
                    lst.append("<");
                    Iterator iter = defList.keySet().iterator();
                    while ( iter.hasNext() ) {
                        String key = (String)iter.next();
                        String value = (String)defList.get(key);
                        lst.append("("+key+") "+value);
                        if ( iter.hasNext() )
                            lst.append(",");
                    }
                    lst.append(">");
                    String org = lst.toString();
                    int length = org.length();
                    for ( int j = 0; j <= length/55; j++ ){
                        String tmp = org.substring(j*55,length);
                        stdout.print(CJIO.formatToLength(tmp,55,true));
                        if (tmp.length() > 55) {
                            stdout.println();
                            stdout.print(CJIO.formatToLength("",15,true));
                        }
                    }
                }
                else {
                    stdout.print(CJIO.formatToLength("0",4,true));
                    stdout.print(' ');
                    stdout.print(CJIO.formatToLength("na",55,true));
                }

                stdout.print(' ');
                // Every row ends with the format's dependency value, whichever branch printed the
                // columns before it.
                stdout.print(CJIO.formatToLength(""+format.getDependency(),4,true));

                stdout.println();
            }
        }
        else {
            stdout.println(type+" is not a valid table type option.");
        }
        // A blank line ends the output for every view, including after the invalid-option message.
        stdout.println();
    }


    /**
     * Returns the site's child named "network" plus the number, creating it from the new_network
     * prototype when it is absent; for example, 3 looks for or creates network3. A new node gets
     * the display name "Network 3" and its network number attribute, is logged to auditLog and is
     * committed at once. An existing node is returned without a commit.
     */
    private CoreNode findOrMakeNetworkNode(int networkNumber) throws CJException {
        // The site is found from the current node but mapped into noFDSSession, so the lookups,
        // the creation and the commit all happen in that session.
        CoreNode site = noFDSSession.getCorrespondingCoreNode(currentNode.findMySite());
        if (true == site.hasChild("network" + networkNumber)) {
            return site.evalToNode("network" + networkNumber);
        } else {
        	CoreNode network = makeNode(site, "/defs/master/carrier/new_network", "network"+networkNumber, "Network " + networkNumber);
        	network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(networkNumber));
        	auditLog.addDetail(network.getFullPath()+" added");
            noFDSSession.commit();
            return network;
        }
    }

    /**
     * Finds or creates the device named "device" plus the number under the network for
     * networkNumber; type 1 selects the router prototype, and any other value selects the plain
     * device prototype. A new device gets its instance number, the MAC bytes as a string and the
     * latest driver definition on its driver child. noFDSSession is committed on both paths, and
     * the returned node belongs to that session.
     */
    private CoreNode findOrMakeDeviceNode(int networkNumber, int deviceNumber, byte[] macAddress, int type) throws CJException{
    	CoreNode network = findOrMakeNetworkNode(networkNumber);
    	CoreNode device = null;
    	if (true == network.hasChild("device" + deviceNumber)) {
    		device = network.evalToNode("device" + deviceNumber);
    	} else {
    	    if (type == 1){
    	    	device = makeNode(network, "/defs/master/carrier/new_device_router", "device" + deviceNumber, "Device "+deviceNumber);
    	    }else{
        	    device = makeNode(network, "/defs/master/carrier/new_device", "device" + deviceNumber, "Device "+deviceNumber);
    	    }
        	
        	device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(deviceNumber));
        	device.setAttribute(CoreNode.MAC_ADDRESS, CoreOctetStringNode.byteArrayToString(macAddress));
            // The device is cast to CoreHWDevice and its "driver" child to
            // CoreBACnetEquipmentNode, so the prototype must produce nodes of those types.
            String realDriverName = ((CoreHWDevice)device).getLatestDriverDefinition();
            CoreBACnetEquipmentNode driver = (CoreBACnetEquipmentNode)device.getChild("driver");
            // Root-session auditing is turned off only for the setDefinition call and turned back
            // on right after it.
            CoreDataSession.getRootSession().setAuditEnabled(false);
            driver.setDefinition(realDriverName);
            CoreDataSession.getRootSession().setAuditEnabled(true);

        	auditLog.addDetail(device.getFullPath()+" added");
    	}
        noFDSSession.commit();
        // The mapped node is discarded; only the mapping and the commit that follows act on the
        // current node's session.
        getCurrentNode().getSession().getCorrespondingCoreNode(device);
        getCurrentNode().getSession().commit();
        return device;
    }

    /*
     * Convenience method for consistency with other methods
     */
    private CoreNode getNode(CoreNode relativeTo, String path) throws CoreExpressionException {
        return relativeTo.evalToNode(path);
    }

    /**
     * If you are unsure a node exists, get it with this.  You can test for null
     * return value instead of catching exceptions.
     *
     * @param relativeTo node for expression
     * @param path expression
     * @return node or null if not found
     */
    private CoreNode tryToGetNode(CoreNode relativeTo, String path) {
        // Only CJException is turned into null; other runtime exceptions still propagate.
        try {
            return getNode(relativeTo, path);
        }
        catch (CJException e) {
            return null;
        }
    }

    /**
     * Makes a new node, clones the def and assigns the display name
     *
     * @param parent to place node in
     * @param prototypePath definition
     * @param referenceName for child
     * @param displayName to assign
     * @return new node
     * @throws CoreExpressionException
     * @throws CJDataValueException
     */
    private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName) 
    throws CoreExpressionException, CJDataValueException 
    {
        // The prototype is found by evaluating its path against the parent, and the clone is
        // placed under the parent with the given reference name.
        CoreNode prototype = parent.evalToNode(prototypePath);
        CoreNode child = prototype.clone(parent, referenceName);
        // A null display name leaves the clone with whatever display name it already has.
        if ( displayName != null )
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        return child;
}

    /**
     * Takes the site's first child of type 599 as the CCN group and returns that group's CCN IP
     * connection.
     */
    private Connection getConnection() throws CoreNotFoundException, ConnectionException{
    	CoreNode site = getCurrentNode().findMySite();
    	CoreCcnGroup ccnGroup = (CoreCcnGroup)site.getChildByType((short) 599);
    	return ccnGroup.findMyCcnIPConnection();
    }

    /**
     * Builds the same two address ranges as the discovery test and constructs a CVuDiscovery over
     * them without keeping it. It then prints each address that CvuDiscoveryUtility.findAssigned
     * reports. Exceptions appear only as stack traces on the JVM's standard error.
     */
    private void findAssignedDevices(){
    	try{
        	Connection conn = getConnection();
        	List<AddressRange> addresses = new ArrayList<AddressRange>();
        	AddressRange range1 = new AddressRange(75, 77, 1, 2);
        	AddressRange range2 = new AddressRange(76, 76, 91, 92);
        	addresses.add(range1);
        	addresses.add(range2);
        	new CVuDiscovery(addresses, conn,  this.getCurrentNode().getSession().getUserSession(), null, true);
			List <DiscoveredDevice> assignedDevices = CvuDiscoveryUtility.findAssigned();
			for (DiscoveredDevice bean : assignedDevices){
				stdout.println("Found assigned CCN device with address " + bean.addressToString());
			}
    	} catch (CJException e){
			e.printStackTrace();
		}
    }

    /**
     * Discovers devices in two fixed address ranges over the site's CCN IP connection and collects
     * each found device in a DeviceObserver. Because autoCreateNew is fixed at true, the second
     * loop runs and prints each device's state by code: 1 EXISTING, 3 MODEL_MISMATCH, 2 NO_COMM,
     * and any other value UNPLANNED.
     */
    private void testCViewDeviceDiscovery(){
		try {
			Connection conn = getConnection();
			boolean autoCreateNew = true;
			List<AddressRange> addresses = new ArrayList<AddressRange>();
			AddressRange range1 = new AddressRange(75, 77, 1, 2);
			AddressRange range2 = new AddressRange(76, 76, 91, 92);
			addresses.add(range1);
			addresses.add(range2);

			CVuDiscovery discovery = new CVuDiscovery(addresses,
													  conn,
													  this.getCurrentNode().getSession().getUserSession(),
													  null, true); 
			DiscoveryObserver observer = new DeviceObserver();
			observer.skipElement(75, 2);
			discovery.discover(observer);
			// getBeans exists only on DeviceObserver, hence the cast back from the interface type.
			List myBeans = ((DeviceObserver)observer).getBeans();
			// When autoCreateNew is false, each device's usage is changed by its state and then
			// applied. State 1 moves usage 1 to 0 and usage 0 to 2. State 0 gets usage 0 when it
			// has no default equipment definition; otherwise it gets the geographic location, the
			// integrator reference and usage 1. The printed messages read 1 as integrator, 0 as
			// tables only and 2 as delete.
			if (autoCreateNew == false){
				DiscoveredDevice bean;
				for (Iterator it = myBeans.iterator(); it.hasNext();){
					bean = (DiscoveredDevice)it.next();
					if (bean.getState() == 1){
						if (bean.getUsage() == 1){
							stdout.println("Changing bean " + bean.addressToString() + "from use_integrator to use_tables.");
							bean.setUsage(0);
							discovery.applyChanges(bean,observer);
							stdout.println("Device " + bean.addressToString() + " should be changed to have tables only");
						} else if (bean.getUsage() == 0){
							// tables only. Delete
							stdout.println("Changing bean " + bean.addressToString() + " from use_tables for delete.");
							bean.setUsage(2);
							discovery.applyChanges(bean,observer);
							stdout.println("Device " + bean.addressToString() + " should be deleted from database");
						}
					} else if (bean.getState() == 0){
						// force create new
						if (bean.getDefaultEquDef().equals("")){
							stdout.println("Setting bean " + bean.addressToString() + " for create for_tables.");
							// generic equipment
							bean.setUsage(0);
							
							discovery.applyChanges(bean,observer);
							stdout.println("Device " + bean.addressToString() + " should be created without equipment");
						} else {
							stdout.println("Setting bean " + bean.addressToString() + " to create for_integrator");
							// iVu equipment
							bean.setGeoGqlLoc("/trees/geographic");
							bean.setEquDef(bean.getEquDef());
							bean.setIvuIntegrator("#ivuintegrator");
							bean.setUsage(1);
							discovery.applyChanges(bean,observer);
							stdout.println("Device " + bean.addressToString() + " should be created with equipment");
						}
					}
				}
			}else{
				DiscoveredDevice bean;
				for (Iterator it = myBeans.iterator(); it.hasNext();){
					bean = (DiscoveredDevice)it.next();
					if (bean.getState() == 1){
						stdout.println("Device " + bean.addressToString() + " is in state EXISTING");
					} else if (bean.getState() == 3){
						stdout.println("Device " + bean.addressToString() + " is in state MODEL_MISMATCH");
					}else if (bean.getState() == 2){
						stdout.println("Device " + bean.addressToString() + " is in state NO_COMM");
					} else {
						stdout.println("Oops - state of device " + bean.addressToString() + " is UNPLANNED");
					}
				}
			}
		} catch (CJException e) {
			// The stack trace goes to the JVM's standard error, while the message goes to the
			// command's stdout.
			e.printStackTrace();
			stdout.println(e.getMessage());
		}
	}

	private void deleteDeviceInTree(){
		// Deletes the current node's device through SetupTreeHelper only when the node has type
		// 207; any other type prints a hint. No session is opened or committed here.
		if (this.currentNode.getNodeType() == 207){
			try {
				SetupTreeHelper.deleteDevice((CoreEquipmentNode)this.currentNode);
			} catch (CJException e) {
				stderr.println(e.getMessage());
			}
		}else {
			stdout.println("Location node has to be Bacnet equipment");
		}
	}

    /**
     * Observer for device discovery that prints each event with timings and keeps every found
     * device for getBeans. start, attempt, update and failed all reset lastRegisteredTime, so each
     * printed delta is the time since the previous event. For example, events 1000 ms and 1250 ms
     * after start report 1000 and 250.
     */
    private class DeviceObserver implements DiscoveryObserver{
        long startTime = 0;
		private List beans = new ArrayList();
		long lastRegisteredTime;
		/**
		 * Counts calls to attempt, not found devices; complete reports this count as the number of
		 * devices.
		 */
		int beanCount = 0;
		public void start(){
			this.startTime = System.currentTimeMillis();
			stdout.println("Started discovering devices at " + absTime());
		}
		public void attempt(Object status){
			beanCount++;
			long delta = relativeTime();
			stdout.println("Attempting to discover device " + status);
		}
		public void update(Object changedSubject)throws CJException {
			// The subject must be a DiscoveredDevice, or the cast throws ClassCastException.
			DiscoveredDevice bean = (DiscoveredDevice) changedSubject;
			long delta = relativeTime();
			stdout.println("Found device " + bean.addressToString() + " after " + delta + " ms.");
			beans.add(bean);
		}            
		public void updateOnApplyChanges(String msg, Object changedSubject) throws CJException{}
		public void failed(Object address, String message){
			long delta = relativeTime();
			stdout.println("Failed after: " + delta + " ms. " + message);
		}
		public void complete(){
			// The total is measured from startTime, independently of the per-event timer.
			stdout.println("Completed discovering devices. Spent " + (System.currentTimeMillis() - this.startTime) +" ms discovering " + beanCount + " devices.");
		}
		public void notifyUser(String msg, Object[] args, boolean isKey){}        
		public void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result){
		}
		public void reportProgress (int total, int complete){
		    stdout.println("Total to discover: " + total +" Discovered: " + complete);
		}
		/**
		 * This observer starts no table discovery of its own, returns -1 for getEntireBus and
		 * returns an empty address array from getDeviceAddress.
		 */
		public DiscoveryObserver startTableDiscovery(Object device){
			return null;
		}      
        public void skipBus(int busNumber) {}
        public void skipElement(int busNumber, int elementNumber) {}
        public void skippedDevice(Object address) {}
		public int getEntireBus(){
			return -1;
		}
		public int[] getDeviceAddress(){
			return new int[0];
		}
        public boolean hasCancelled() {
            // Reports cancellation when the enclosing command has received either sigint or
            // sigquit.
            return sigint || sigquit;
        }
		public void operationHasBeenCanceled() {
			stdout.println("Operation has been cancelled by user");
		}
		private String absTime(){
			// Also sets the baseline that the first relativeTime call measures from.
			this.lastRegisteredTime = System.currentTimeMillis();
			return new Date().toString();
		}
		private long  relativeTime(){
			// Returns the milliseconds since the previous timed event and moves the baseline to
			// now.
			long curTime = System.currentTimeMillis();
			long delta = curTime - this.lastRegisteredTime;
			this.lastRegisteredTime = curTime;
			return delta;
		}
		public List getBeans(){
			return beans;
		}
        
    }

    /**
     * Observer for table discovery that prints the start, each attempt, each found table and
     * completion; failures, progress and skip notices are ignored.
     */
    private class TableDiscoveryObserver implements DiscoveryObserver{
        public void start(){
            stdout.println("Started discovering tables");
        }
        public void attempt(Object status){
            stdout.println("Attempting to discover table " + status);
        }
        public void update(Object changedSubject)throws CJException {
            stdout.println("Found table " + changedSubject);
        }
        public void updateOnApplyChanges(String msg, Object changedSubject) throws CJException {}
        public void failed(Object address, String message){}
        public void complete(){
            stdout.println("Completed discovering tables");
        }
        public void notifyUser(String msg, Object[] args, boolean isKey){}
        public void notifyOfReachingLimit(CcnAddress address, SystemLimitsCheckResult result){
        }
        public void reportProgress (int total, int complete){}
        public DiscoveryObserver startTableDiscovery(Object device){
            return null;
        }
        public void skipBus(int busNumber) {}
        public void skipElement(int busNumber, int elementNumber) {}
        public void skippedDevice(Object address) {}
        public int getEntireBus(){
            return -1;
        }
        public int[] getDeviceAddress(){
            return new int[0];
        }
        public boolean hasCancelled() {
            // Uses the same cancellation check as DeviceObserver, reading the enclosing command's
            // sigint and sigquit flags.
            return sigint || sigquit;
        }
        public void operationHasBeenCanceled() {
            stdout.println("Operation has been cancelled by user");
        }
    }

}
