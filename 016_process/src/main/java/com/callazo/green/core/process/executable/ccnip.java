/*
 * Implements the ccnip shell command, which reads the first argument as a subcommand (default
 * show) and dispatches to a private handler that talks to a device through a CcnHelperTest
 * connection. The connection and the target device live in a CCNIPVars object kept as a process
 * variable, so 'ccnip here' or 'ccnip todevice' in one invocation sets the helper, bus and address
 * that later invocations use. The subcommands here, help, clear, todevice, show and timesync run
 * without a helper, and all others require that 'here' stored one first. Each handler pulls its
 * own further arguments with nextIntArg or nextStringArg, falling back to the stored bus and
 * address or to fixed defaults.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnAlarmHistTable;
import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnIPAddressBlock;
import com.callazo.green.comm.ccn.CcnLangTextTable;
import com.callazo.green.comm.ccn.CcnMenuTable;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnRouteTable;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTimeTable;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.comm.connection.CCNIPCommandInterface;
import com.callazo.green.core.comm.connection.IPCommandInterface;
import com.callazo.green.core.comm.connection.IPCommands;
import com.callazo.green.core.comm.tests.CcnHelperTest;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builtin whose static block registers privilege, description and usage. builtinMain is the entry
 * point and always returns 0, so failures are reported as printed text rather than as an exit
 * status.
 */
public class ccnip extends CoreBuiltinBase {
	private static final CJTrace trace=new CJTrace(ccnip.class);

	/**
	 * Shared descriptor filled once in the static block and returned by getProcInfo; usage comes
	 * from getCCNIPHelp, so the help subcommand and the registered usage print the same text.
	 */
	public final static CoreProcInfo info=new CoreProcInfo();

	static {
		info.userType=CoreProcInfo.USERTYPE_NORMAL;
		info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv=211;
		info.description="ccnip - executes carrier table commands.";
		info.usage=getCCNIPHelp();
	}

	public static final CoreProcInfo getProcInfo() {
		return(info);
	}

	static String getCCNIPHelp() {
		StringBuffer buffer=new StringBuffer();
		buffer.append(
			"ccnip here .................... attaches to existing connection and sets device\r\n"+
			"ccnip todevice <bus> <address> ........ sets device location for communications\r\n"+
			"ccnip show ....................................... shows current device setting\r\n"+
			"ccnip readdevice [<bus> <address>] ........... Read the device table via ccn ip\r\n"+
			"ccnip dtable <type> <instance> <block> . Dump requested block of current device\r\n"+
			"ccnip dtable 0 <tablename> <block> ..... Dump requested block of current device\r\n"+
			"ccnip rtable <type> <instance> <block> ............ Decodes the specified block\r\n"+
			"ccnip rtable 0 <tablename> <block> ................ Decodes the specified block\r\n"+
			"ccnip readvalues <type> <instance> ............... Displays first 20 parameters\r\n"+
			"ccnip readvalues 0 <table name> .................. Displays first 20 parameters\r\n"+
			"ccnip readvalues 0 <pocdefname> <datatablename> .. Displays first 20 parameters\r\n"+
			"ccnip readalarms <instance> ............................ Displays alarm history\r\n"+
			"ccnip tablelist <bus> <address> [<type>] ....... List the tables in this device\r\n"+
			"ccnip devicelist <bus> <startaddr> <endaddr> ....... Lists the devices in range\r\n"+
			"ccnip bind ..................................... Shows current address bindings\r\n"+
			"ccnip time [<bus> <address>] ................. Display current device time date\r\n"+
			"ccnip clear [table] ............................... Reset the cached table list\r\n"+
			"ccnip vars show <type> <instance> ................ Show all variables by number\r\n"+
			"ccnip vars auto <name|number> [<level>] ................... Auto given variable\r\n"+
			"ccnip vars force <name|number> <value> [<level>] ........... Force var to value\r\n"+
			"ccnip etable <type> ..................... read the extended table for this type\r\n"+
			"ccnip ltable <instance> .......................... read the language text table\r\n"+
			"ccnip mtable <instance> ................................... read the menu table\r\n"+
			"ccnip set <bus> <element> ............ puts new bus and element in device table\r\n"+
			"ccnip timesync [all] ...................sends a network wide timesync broadcast\r\n"+
			"ccnip routetable ................. shows the router table of the current device\r\n"+
			"ccnip register ........................................... registers to gateway\r\n"+
			""
			);
		return (buffer.toString());
	}

	/**
	 * Per-process session state: the local address reported by the helper, the target bus and
	 * address used by most handlers, and the helper itself, which stays null until 'ccnip here'
	 * succeeds. The target starts at bus 0, address 5 until it is changed.
	 */
	public static class CCNIPVars {
		public int myAddress = 239;
        public int tobus = 0;
        public int toaddress = 5;
		public CcnHelperTest helper;

		public void setHelper(CcnHelperTest helper) {
			this.helper = helper;
		}
	}

	/**
	 * Looks up the state stored under "ccnip.vars" on the current CoreProcess, and on first use
	 * creates it and stores it locally, so later lookups in the same process get the same object.
	 * The calling thread must be a CoreProcess, otherwise the cast throws ClassCastException.
	 */
	public static CCNIPVars getCCNVars() {
		CoreProcess process = (CoreProcess)Thread.currentThread();
		CCNIPVars vars = (CCNIPVars) process.getObjectVar("ccnip.vars",null);
		if (vars == null) {
			vars = new CCNIPVars();
			process.setLocalObjectVar("ccnip.vars",vars);
		}
		return (vars);
    }

    /**
     * Set at the start of each builtinMain call; every handler reads and writes the session
     * through this field.
     */
    private CCNIPVars vars;
	public int builtinMain() {
		vars = getCCNVars();
		try {
			// With no argument the subcommand defaults to show, and lowercasing makes the match
			// case-insensitive.
			String subcommand=(nextStringArg("show")).toLowerCase();
            if (subcommand.equals("here")) {
                doCCNIPHere();
                // The location is printed after connecting so the user sees whether the node
                // supplied a new bus and address.
                doCCNIPShow();
                return (0);
            }
            else if (subcommand.equals("help")) {
				doCCNIPHelp();
				return (0);
			}
			else if (subcommand.equals("clear")) {
				// Only the value table is acted on: it clears the helper's cached table list and
				// needs a connection first; any other value reaches the error branch.
				String type=nextStringArg("table");
				if (type.equals("table") && vars.helper == null)
					stdout.println("You must connect prior to trying to read tables. Use 'ccnip here'.");
				else if (type.equals("table"))
					vars.helper.resetTableList();
				else
					stderr.println("Unknown type to reset "+type+". Valid values are: device or table");
				return (0);
			}
			else if (subcommand.equals("todevice")) {
				doCCNIPDevice();
				return (0);
			}
			else if (subcommand.equals("show")) {
				doCCNIPShow();
				return (0);
			}
			else if (subcommand.equals("timesync")) {
				doBroadcastTimesync();
				return (0);
			}
			
			// Every subcommand past this point calls through vars.helper, so a prior successful
			// 'ccnip here' is required.
			if (vars.helper == null) {
				stdout.println("You must connect prior to trying to read tables. Use 'ccnip here'.");
				return (0);
			}
					
			if (subcommand.equals("readdevice"))
				doCCNReadDevice();
			else if (subcommand.equals("vars"))
				doCCNVariables();
			else if (subcommand.equals("readvalues"))
				doCCNReadValues();
			else if (subcommand.equals("readalarms"))
				doCCNReadAlarmHistory();
			else if (subcommand.equals("dtable") || subcommand.equals("rtable")) {
				// dtable and rtable share one reader; dump selects a raw hex dump of the block
				// instead of its decoded detail.
				boolean dump=false;
				if (subcommand.equals("dtable"))
					dump=true;
				doCCNReadTable(dump);
			}
			else if (subcommand.equals("etable"))
				doCCNReadExtDataFormatTable();
			else if (subcommand.equals("ltable"))
				doCCNReadLangTextTable();
			else if (subcommand.equals("mtable"))
				doCCNReadMenuTable();
			else if (subcommand.equals("devicelist"))
				doCCNShowDevices();
			else if (subcommand.equals("tablelist"))
				doCCNShowTables();
			else if (subcommand.equals("bind"))
				doShowBindings();
			else if (subcommand.equals("time"))
				doShowTime();
			else if (subcommand.equals("set"))
				doSetDevice();
			else if (subcommand.equals("routetable"))
				doShowRouteTable();
			else if (subcommand.equals("register"))
				doRegister();
			else {
				stderr.println("Unrecognized command.");
                return (0);
			}
        }
		catch(Exception e) {
			// Any exception a handler lets escape is printed here as a stack trace on stdout. This
			// covers a bad float from 'vars force', ClassCastException from a wrong table class,
			// and CJException thrown by the readvalues, readalarms and routetable handlers.
			stdout.println(CJIO.traceToString(e));
		}
		return(0);
	}

	private void doCCNIPHelp() {
		stdout.println(getCCNIPHelp());
	}

	/**
	 * The default argument ccn sends the broadcast through the CCN IP command interface, and "all"
	 * uses the general IP command interface instead. Both send on behalf of currentNode.
	 */
	private void doBroadcastTimesync() {
		String arg = nextStringArg("ccn");
		if (arg.equals("all")) {
			IPCommandInterface ipc = IPCommands.getIPCommandInterface();
			ipc.sendBroadcastTimesync(currentNode);
		} else {
	        CCNIPCommandInterface ccnipc = IPCommands.getCCNIPCommandInterface();
			ccnipc.sendBroadcastTimesync(currentNode);
		}
	}

	/**
	 * Connects the shared helper to the current node, then stores the helper and its local address
	 * in vars. The target is taken from the node's MAC address and network number attributes only
	 * for node types 601 and 602; other nodes keep the previous target and get a hint to use
	 * todevice. If here() throws a CJException, vars is left unchanged.
	 */
	private void doCCNIPHere() {
		try {
			CcnHelperTest helper = CcnHelperTest.getHelper();
			helper.here(currentNode);
			stdout.println("CCN IP Connected");
			vars.myAddress = helper.getMyAddress();
			vars.setHelper(helper);
//			get the device.
			if ((currentNode.getNodeType() == 601) ||(currentNode.getNodeType() == 602)) {
				// A missing attribute yields 0 for either value.
				vars.toaddress = currentNode.getIntAttribute(CoreNode.MAC_ADDRESS,0);
				vars.tobus = currentNode.getIntAttribute(CoreNode.NETWORK_NUMBER,0);
			}
			else {
				stderr.println("Could not set to device.  Use 'ccnip todevice <bus> <element> or navigate to device and run 'ccnip here' again.");
			}
		} catch (CJException e) {
			stderr.println("CCNIP could not connect."+e.getMessage());
		}
	}

	/**
	 * Prints each address binding the client service reports, and prints nothing when the service
	 * is null.
	 */
	private void doShowBindings() {
		CcnClientRequestProcessor service = vars.helper.getClientService ();
		if (service != null) {
			List bindings = service.queryAddressBindings ();
			Iterator iter = bindings.iterator();
			while (iter.hasNext()){
				CcnAddressBinding binding = (CcnAddressBinding) iter.next();
				stdout.println(binding);
			}
		}
	}

	/**
	 * Reads and prints the device table at the current target, then calls
	 * SetupPageContext.moveDevice to move that device from the current target to the given bus and
	 * address. Both arguments default to the current target: with the default vars, 'ccnip set 1'
	 * moves (0,5) to (1,5). vars itself is not updated to the new location.
	 */
	private void doSetDevice() {
		int bus=nextIntArg(vars.tobus);
		int address=nextIntArg(vars.toaddress);
		CcnDiscoveryHelper dh = new CcnDiscoveryHelper(vars.helper.getServiceHelper().getService());
		stdout.println("Reading Device Table from "+vars.tobus+","+vars.toaddress);
		try {
			CcnDeviceTable dt = dh.readDeviceTable(vars.tobus,vars.toaddress);
			stdout.println ("Current Device values: "+dt);
			SetupPageContext.moveDevice(vars.helper.getClientService(),vars.tobus,vars.toaddress,bus,address);
		}
		catch (CJException e)
		{
			stderr.println("Error trying to set bus/element. "+e);
		}
	}

	/**
	 * Requests table type 0x21, instance 1, and casts the result to CcnTimeTable. Bus and address
	 * default to the current target and do not change it.
	 */
	private void doShowTime() {
		int bus=nextIntArg(vars.tobus);
		int address=nextIntArg(vars.toaddress);
		CcnTimeTable tt=null;
		try {
			tt = (CcnTimeTable)vars.helper.getTable(bus,address,0x21,1);
			stdout.println("Device Time is "+tt.getTimeStamp().toString());
		}
		catch(CJException e) {
			stderr.println("Could not read table from <"+bus+","+address+"> Error: "+e);
		}
	}

	/**
	 * Scans the given address range, defaulting to the current bus and addresses 1 through 240,
	 * and prints each device table found.
	 */
	private void doCCNShowDevices() {
		int bus=nextIntArg(vars.tobus);
		int startAddr=nextIntArg(1);
		int endAddr=nextIntArg(240);

		stdout.println("Discover on bus "+bus+". Addresses: "+startAddr+" to "+endAddr);
		stdout.println(".... this may take a while ....");
		try {
			List devices = vars.helper.getDeviceList(bus,startAddr,endAddr);
			for (int i=0;i<devices.size();i++) {
				CcnDeviceTable deviceTable = (CcnDeviceTable)devices.get(i);
				stdout.println(deviceTable.toString());
			}
		}
		catch(CJException e) {
			stderr.println("Discover failed with "+e);
		}

	}

	/**
	 * The second argument selects show, auto or force, and auto and force act on the current
	 * target. The variable is first tried as a number: '12' goes to the numeric overload, while a
	 * name fails Integer.parseInt and is passed as a string. The level argument defaults to 4.
	 */
	private void doCCNVariables() {
		String arg=nextStringArg("show");
		if (arg.equals("show"))
			doCCNVariablesShow();
		else if (arg.equals("auto")) {

			int var=0;
			String variable=nextStringArg("1");
			int force=nextIntArg(4);
			try {
				try {
					var = Integer.parseInt(variable);
					vars.helper.autoVariable(vars.tobus,vars.toaddress,var,force);
				}
				catch (NumberFormatException e) {
					vars.helper.autoVariable(vars.tobus,vars.toaddress,variable,force);
				}
			}
			catch (CJException e) {
				stderr.println("Could not auto the variable given "+variable+": "+e);
			}
		}
		else if (arg.equals("force")) {
			int var=0;
			String variable=nextStringArg("1");
			String valuestr=nextStringArg("1.0");
			// The value is parsed outside the inner try, so a non-numeric value is not handled
			// here and reaches builtinMain's catch.
			float value=Float.parseFloat(valuestr);
			int force=nextIntArg(4);
			try {
				try {
					var = Integer.parseInt (variable);
					vars.helper.forceVariable(vars.tobus,vars.toaddress,var,value,force);
				}
				catch (NumberFormatException e) {
					vars.helper.forceVariable(vars.tobus,vars.toaddress,variable,value,force);
				}
			}
			catch (CJException e) {
				stderr.println("Could not force the variable given "+variable+": "+e);
			}
		}
		else {
			stderr.println("Unknown argument for 'ccnip vars'.");
		}
	}

	/**
	 * Lists only the forcible points of the given table type (default 0x11) and instance (default
	 * 1) in fixed-width Name, Var and Value columns.
	 */
	private void doCCNVariablesShow() {
		int bus = vars.tobus;
		int addr = vars.toaddress;

		// -1 marks an unset target, which can only arise if -1 was entered through todevice,
		// because the defaults are 0 and 5.
		if (bus == -1 || addr == -1)
			stderr.println("You must set your device and address using 'todevice' before using this command.");
		else {
			int type = nextIntArg(0x11);
			int instance = nextIntArg(1);
			try {
				CcnTable table = vars.helper.getTable (bus,addr,type,instance);
				List pointList = table.getPointList (null,null,false);
	//				now list off the points
				stdout.print(CJIO.formatToLength("Name",10,true));
				stdout.print(CJIO.formatToLength("Var",5,true));
				stdout.print(CJIO.formatToLength("Value",10,true));
				stdout.println();
				for (Iterator point = pointList.iterator();point.hasNext();) {
					CcnPoint element = (CcnPoint)point.next();
					if (element.isForcible()) {
						stdout.print (CJIO.formatToLength(element.getName(),10,true));
						stdout.print (CJIO.formatToLength(""+element.getVarNumber(),5,true));
						stdout.print (CJIO.formatToLength(""+element.getValue(),10,true));
						stdout.println();
					}
				}
			}
			catch (CJException e) {
				stderr.println("Error occurred while trying to show variables: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists the tables of the given type at the given bus and address, both defaulting to the
	 * current target, and shows each type as two hex digits. The value 100 is passed to
	 * getTableList as given.
	 */
	private void doCCNShowTables() {
		int bus=nextIntArg(vars.tobus);
		int addr=nextIntArg(vars.toaddress);
		int type=nextIntArg(0);

		try {
			// A type of 0 is passed through as given. Errors are reported on stderr.
			List tables=vars.helper.getTableList(bus,addr,type,100);
			for (Iterator table=tables.iterator();table.hasNext();) {
				CcnTable t = (CcnTable)table.next();
				stdout.println ("Table: "+t.getNumber()+" Name="+t.getName()+" Type="+CJIO.toHex(t.getType(),2));
			}
		} catch (CJException e) {
			stderr.println("Could not read table list. "+e);
		}
	}

	/**
	 * Reads and prints the device table at the given or current location without changing the
	 * stored target.
	 */
	private void doCCNReadDevice() {
		int bus=nextIntArg(vars.tobus);
		int address=nextIntArg(vars.toaddress);

		try {
			CcnDeviceTable deviceTable=vars.helper.readDeviceTable(bus,address);
			String result=deviceTable.toString();
			stdout.println ("Device at ("+bus+","+address+"): "+result);

		}
		catch(CJException e)
		{
			stderr.println("Could not retrieve device table information. "+e);
		}

	}

	/**
	 * Reads instance 1 of the given table type (default 128) from the current target, and prints
	 * it only when the helper returns a CcnLangTextTable, calling uploadTable first.
	 */
	private void doCCNReadExtDataFormatTable() {
		int type=nextIntArg(128);

		try {
			CcnTable table=vars.helper.getTable (vars.tobus,vars.toaddress,type,1);
			if (table instanceof CcnLangTextTable) {
				CcnLangTextTable dt=(CcnLangTextTable)table;
				dt.uploadTable();
				stdout.println ("Table: ");
				stdout.println (dt);
			}
			else
				stderr.println ("Table not of type CcnLangTextTable.");
		}
		catch (CJException e)
		{
			stderr.println("Error: "+e);
		}
	}

	/**
	 * Reads table type 0x91 for the given instance, uploads and prints it, then prints each text
	 * from getTextList for the given position (default 0) and size (default 6). If another table
	 * class comes back, the cast throws ClassCastException, which builtinMain catches.
	 */
	private void doCCNReadLangTextTable() {
		int instance=nextIntArg(1);
		int position=nextIntArg(0);
		int size=nextIntArg(0x06);

		try {
			CcnTable table=vars.helper.getTable (vars.tobus,vars.toaddress,0x91,instance);
			CcnLangTextTable dt=(CcnLangTextTable)table;
			dt.uploadTable();
			stdout.println ("Table: ");
			stdout.println (dt);
			stdout.println ("List for position: "+position+" size="+size);
			List textlist=dt.getTextList(position,size);
			for (Iterator text=textlist.iterator();text.hasNext();)
			{
				String t = (String)text.next();
				stdout.println ("\t"+t);
			}
		}
		catch (CJException e)
		{
			stderr.println("Error: "+e);
		}
	}

	/**
	 * Reads table type 0x99 for the given instance; uploadTable runs before the table is printed.
	 */
	private void doCCNReadMenuTable() {
		int instance=nextIntArg(1);

		try {
			CcnMenuTable mt=(CcnMenuTable)vars.helper.getTable (vars.tobus,vars.toaddress,0x99,instance);
			mt.uploadTable();
			stdout.println ("Table:");
			stdout.println (mt);
		}
		catch (CJException e)
		{
			stderr.println("Error: "+e);
		}
	}

	/**
	 * The arguments are the type, then the instance or, when the type is 0, a table name, then the
	 * block. Defaults are type 32, instance 1 and block 1, so 'dtable 0 <name>' reads block 1 of
	 * that table. Type 0 with no name is rejected before any read.
	 */
	private void doCCNReadTable(boolean dump) {
		String tableName="";
		int tableinst=1;
		int tabletype=nextIntArg(32);
		if (tabletype == 0) {
			tableName=nextStringArg("");
		}
		else
			tableinst=nextIntArg(1);
		int block=nextIntArg(1);

		if ((tabletype == 0) && (tableName.equals(""))) {
			stderr.println("You must specify either a table type and instance or a table name");
			return;
		}

		try {
			CcnBlock ccnblock = null;
			if (tabletype == 0)
				ccnblock=vars.helper.readTableBlock (vars.tobus,vars.toaddress,tableName,0,block);
			else
				ccnblock=vars.helper.readTableBlock (vars.tobus,vars.toaddress,tabletype,block,tableinst);

			// For name lookups the header shows instance 1, because tableinst is not read in that
			// case.
			stdout.println ("Table "+tabletype+" "+tableinst+" Block "+block+" ("+vars.tobus+","+vars.toaddress+"): ");
			if (dump)
				stdout.println (CommUtility.hexDump (ccnblock.getBuffer().getData(),0));
			else
				stdout.println (ccnblock.showBlockDetail());
		}
		catch (Exception e)
		{
			stderr.println("Could not retrieve device table information. "+e);
		}
	}

	/**
	 * Resolves a table either by type and instance (defaults 0x11 and 1) or, with type 0, by an
	 * upper-cased table name plus an optional upper-cased data table name. It then prints the
	 * name, description and value of every point the table returns.
	 */
	private void doCCNReadValues() throws CJException {
		String tableName="";
		int tableinst=1;
		int tabletype=nextIntArg(0x11);
		if (tabletype == 0) {
			tableName=nextStringArg("").toUpperCase();
		}
		else
			tableinst=nextIntArg(1);

		// Read in both forms, but used only when the type is 0.
		String dataName=nextStringArg("").toUpperCase();
		if ((tabletype==0) && (tableName.length()==0)) {
			stderr.println("You must specify either a type and instance or table name");
			return;
		}
		CcnTable table;
		if (tabletype == 0) {
			if (dataName.length()>0)
				table=vars.helper.getTable (vars.tobus,vars.toaddress,tableName,dataName);
			else
				table=vars.helper.getTable (vars.tobus,vars.toaddress,tableName);
		}
		else
			table=vars.helper.getTable (vars.tobus,vars.toaddress,tabletype,tableinst);

		List points=table.getPointList(null,null,false);
		for (int i=0;i<points.size();i++) {
			CcnPoint pt = (CcnPoint)points.get(i);
			stdout.println("Parameter "+i+": ");
			stdout.println("<"+CJIO.formatToLength(pt.getName(),8,true)+"> <"+CJIO.formatToLength(pt.getDescription(),24,true)+"> <"+pt.getValue()+"> ");
		}

	}

	/**
	 * Reads alarm history table type 0x43 for the given instance (default 1) and prints one line
	 * per alarm, including the table's bus and element. A CJException from getTable propagates to
	 * builtinMain.
	 */
	private void doCCNReadAlarmHistory() throws CJException {
		int tabletype=0x43;
		int tableinst=nextIntArg(1);

		CcnTable table=vars.helper.getTable (vars.tobus,vars.toaddress,tabletype,tableinst);
		if (table instanceof CcnAlarmHistTable) {
			CcnAlarmHistTable ahtable = (CcnAlarmHistTable) table;
			List alarms=ahtable.getAlarmList();
			for (int i=0;i<alarms.size();i++) {
				CcnAlarm pt = (CcnAlarm)alarms.get(i);
				stdout.println("<"+CJIO.formatToLength(pt.getDeviceName(),8,true)+"> <"+ahtable.getBus()+","+ahtable.getElement()+"> <"+CJIO.formatToLength(pt.getAlarmTypeAsString(),5,true)+"> <"+CJIO.formatToLength(pt.getAlarmLevelAsText(),10,true)+"> <"+pt.getTime()+" "+pt.getDate()+"> <"+pt.getCustomText()+"> ");
			}
		}
		else
			stderr.println("Expected to get an alarm history table.  Did not. ");
	}

	/**
	 * Sets the target without contacting the device; defaults are bus 0 and address 5.
	 */
	private void doCCNIPDevice() {
		vars.tobus=nextIntArg(0);
		vars.toaddress=nextIntArg(5);
		doCCNIPShow();
	}

	private void doCCNIPShow() {
		stdout.println("Current location ("+vars.tobus+","+vars.toaddress+")");
	}

	/**
	 * Reads table 0x0643, instance 1, and prints each route id with its IP address entry, in the
	 * order of the map's key set.
	 */
	private void doShowRouteTable() throws CJException {
		int tabletype=0x0643;
		int tableinst=1;

		CcnTable table=vars.helper.getTable (vars.tobus,vars.toaddress,tabletype,tableinst);
		if (table instanceof CcnRouteTable) {
			CcnRouteTable rtable=(CcnRouteTable)table;
			Map<Integer,CcnIPAddressBlock.CcnIPAddress> _addresses = rtable.getAddresses();
			Set<Integer> ids = _addresses.keySet ();
			for (Integer element:ids) {
				CcnIPAddressBlock.CcnIPAddress pt = _addresses.get(element);
				stdout.println(element.toString()+" <"+pt.toString()+"> ");
			}
		}
		else
			stderr.println("Expected to get the router table but did not.");
	}

	/**
	 * Registers currentNode through the helper; on failure only the exception message is printed.
	 */
	private void doRegister() {
		try {
			vars.helper.register(currentNode);
			stdout.println ("CCNIP register complete.");
		} catch (CJException e) {
			stderr.println("CCNIP register failed: " + e.getMessage());
		}
	}
}
