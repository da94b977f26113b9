package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.comm.bacnet.SetupException;
import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

/**
 * Drives a serial connection to a device module through a SetupManager, with builtinMain
 * dispatching on the first argument to one handler per subcommand. The port settings handlers only
 * change fields in a SetupVars object, and doInitPort is the only method that reads them. Baud,
 * parity, data bits and stop bits must therefore be set before initport to take effect. The
 * SetupVars object is stored under setup.vars by the running CoreProcess and fetched again on each
 * call, so the manager and the chosen settings carry over between setup commands in that process.
 * builtinMain prints any exception that escapes a handler instead of passing it on.
 */
public class Setup extends CoreBuiltinBase
{
    /**
     * Assigned from getSetupVars at the start of each builtinMain call; every handler reads it, so
     * no handler may run before that assignment.
     */
    private SetupVars vars;

    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Performs the initial setup of devices using a serial connection to the access port connection.";
        info.usage =   "setup initport <port name>..............................................................Initializes the serial port\r\n"
                      +"setup params <baud rate(2400..38400)> <data bits(5,6,7,8)> <parity(N,O,E)> <stop bits(1,15,2)>.......Sets the port parameters to use for the serial port\r\n"
                      +"setup baud <baud rate> ...............................................Sets the baud rate to use for the serial port\r\n"
                      +"setup parity <parity> ...................................................Sets the parity to use for the serial port\r\n"
                      +"setup databits <data bits> ...........................................Sets the Data Bits to use for the serial port\r\n"
                      +"setup stopbits <stop bits>............................................Sets the stop bits to use for the serial port\r\n"
                      +"setup initlge...<ip address:port><subnet mask><default gateway>............Initializes the LGE to these pparameters\r\n"
                      +"setup getports..........................................................Returns a list of COM ports on the computer\r\n"
                      +"setup close..................................................................................Closes the serial port\r\n"
                      +"setup reset.....................................................................Sends a reset command to the module\r\n"
                      +"setup modstat ................................................Sends a Modstat command to the connected ExecB module\r\n"
                      +"setup modstat [<module number>] ..............................Sends a Modstat command to the connected Exec6 module\r\n"
                      +"setup getip....................................................................Returns the IP Address of the module\r\n"
                      +"setup getsm..................................................................Returns the subnet mask for the module\r\n"
                      +"setup getudp.....................................................................Returns the UDP Port for the modul\r\n"
                      +"setup getgw..............................................................Returns the default gateway for the module\r\n"
                      +"setup getall...............................Returns the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n"
                      +"setup deleteip................................................................Deletes the IP Address for the module\r\n"
                      +"setup deletesm...............................................................Deletes the subnet mask for the module\r\n"
                      +"setup deleteudp.................................................................Deletes the UDP Port for the module\r\n"
                      +"setup deletegw...........................................................Deletes the default gateway for the module\r\n"
                      +"setup deleteall............................Deletes the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n"
                      +"setup cmnet <command> ........................... allows entry of any cmnet command\r\n";
    }


    /**
     * Called by Core to get a list of the commands supported by this process
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Holds the chosen serial settings and the SetupManager for one process. The field defaults of
     * 38400 baud, 8 data bits, 1 stop bit and no parity apply until a settings subcommand changes
     * them.
     */
    public static class SetupVars
    {
        public SetupManager setup;
        public int baudRate = 38400; //default
        public int dataBits = 8;
        public NumericConstant stopBits = NetworkEapiProtocol.STOPBITS_1;
        public NumericConstant parity = NetworkEapiProtocol.PARITY_NONE;
    }

    public static SetupVars getSetupVars()
    {
        // The cast requires the caller to run on a CoreProcess thread; on any other thread it
        // throws ClassCastException.
        CoreProcess process = (CoreProcess)Thread.currentThread();
        SetupVars vars = (SetupVars) process.getObjectVar("setup.vars", null);
        // The first call in a process creates the holder and stores it under setup.vars, so later
        // calls get the same object back.
        if (vars == null)
        {
            vars = new SetupVars();
            process.setLocalObjectVar("setup.vars", vars);
        }
        // Checked apart from the holder, so a stored holder whose manager is null still gets one
        // before any handler uses it.
        if (vars.setup == null)
            vars.setup = new SetupManager();
        return vars;
    }
    /**
     * Called by CoreProcess to execute process. This is where process can put its logic
     */
    public int builtinMain()
    {
        vars = getSetupVars();

        try
        {
            // An absent subcommand becomes the empty string, which matches no branch and is
            // reported as an unknown command.
            String subcommand = nextStringArg("").toLowerCase();

            if (subcommand.equalsIgnoreCase("initport"))
                doInitPort();
            else if (subcommand.equalsIgnoreCase("close"))
                doClosePort();
            else if (subcommand.equalsIgnoreCase("initlge"))
                doInitLGE();
            else if (subcommand.equalsIgnoreCase("getports"))
                doGetPorts();
            else if (subcommand.equalsIgnoreCase("reset"))
                doReset();
            else if (subcommand.equalsIgnoreCase("modstat"))
                doModstat();
            else if (subcommand.equalsIgnoreCase("params"))
                doParams();
            else if (subcommand.equalsIgnoreCase("baud"))
                doBaud();
            else if (subcommand.equalsIgnoreCase("databits"))
                doDatabits();
            else if (subcommand.equalsIgnoreCase("stopbits"))
                doStopbits();
            else if (subcommand.equalsIgnoreCase("parity"))
                doParity();
            else if (subcommand.equalsIgnoreCase("getip"))
                doGetIP();
            else if (subcommand.equalsIgnoreCase("getsm"))
                doGetSubnet();
            else if (subcommand.equalsIgnoreCase("getudp"))
                doGetUDP();
            else if (subcommand.equalsIgnoreCase("getgw"))
                doGetGateway();
            else if (subcommand.equalsIgnoreCase("getall"))
                doGetAll();
            else if (subcommand.equalsIgnoreCase("deleteip"))
                doDeleteIP();
            else if (subcommand.equalsIgnoreCase("deletesm"))
                doDeleteSubnet();
            else if (subcommand.equalsIgnoreCase("deleteudp"))
                doDeleteUDP();
            else if (subcommand.equalsIgnoreCase("deletegw"))
                doDeleteGateway();
            else if (subcommand.equalsIgnoreCase("deleteall"))
                doDeleteAll();
            else if (subcommand.equalsIgnoreCase("cmnet"))
                doCMnet();
            else
                stdout.println("Unknown command: "+subcommand);
        }
        catch (Exception e)
        {
            // Catches whatever the handlers let through, including failures from calls made
            // outside their SetupException catches, so the command still returns 0.
            stdout.println("Exception occured:"+ e.toString());
        }
        return 0;
    }

    private void doInitPort()
    {
        try
        {
            String portName = nextStringArg("");
            if (portName.equals(""))
            {
                stdout.println("Usage: setup initport <port name>");
            }
                else
            {
                // The settings are read at this moment and passed as plain values, so settings
                // changed later reach the port only through another initport.
                vars.setup.initializeSerialPort(portName, vars.baudRate, vars.dataBits, vars.stopBits.intValue(), vars.parity.intValue());
                stdout.println("Successfully initialized port " + portName);
            }
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doClosePort()
    {
        vars.setup.closeSerialPort();
    }

    private void doInitLGE()
    {
        // Missing arguments arrive as empty strings and are passed to the manager unchanged.
        String ipAddress = nextStringArg("");
        String subnetMask = nextStringArg("");
        String defaultGateway = nextStringArg("");
        try
        {
            vars.setup.initializeLGE(ipAddress, subnetMask, defaultGateway);
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doBaud()
    {
        // A missing argument defaults to 38400 and is accepted without a warning. Only the five
        // listed rates are kept; any other value, such as 1200, prints a warning and falls back to
        // 38400.
        int bRate = nextIntArg(38400);
        switch (bRate)
        {
            case 2400:
                vars.baudRate = 2400;
                break;
            case 4800:
                vars.baudRate = 4800;
                break;
            case 9600:
                vars.baudRate = 9600;
                break;
            case 19200:
                vars.baudRate = 19200;
                break;
            case 38400:
                vars.baudRate = 38400;
                break;
            default:
                stdout.println("Invalid baud rate: Using 38400.");
                vars.baudRate = 38400;
                break;
        }
    }

    private void doDatabits()
    {
        // Accepts 5 to 8, and a missing argument quietly gives 8; any other value, such as 9,
        // prints a warning and also uses 8.
        int dBits = nextIntArg(8);
        switch (dBits)
        {
            case 5:
                vars.dataBits = 5;
                break;
            case 6:
                vars.dataBits = 6;
                break;
            case 7:
                vars.dataBits = 7;
                break;
            case 8:
                vars.dataBits = 8;
                break;
            default:
                stdout.println("Invalid data bits value. Using 8.");
                vars.dataBits = 8;
                break;
        }
    }

    private void doStopbits()
    {
        // The usage writes 1.5 stop bits as 15, so an argument of 15 selects STOPBITS_1_5. A
        // missing argument gives 1, and other values warn and use 1.
        int sBits = nextIntArg(1);
        switch (sBits)
        {
            case 1:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1;
                break;
            case 2:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_2;
                break;
            case 15:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1_5;
                break;
            default:
                stdout.println("Invalid stop bits value. Using 1.");
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1;
            break;
        }
    }

    private void doParity()
    {
        // Letters are matched without regard to case, so e selects even parity; a missing argument
        // defaults to N.
        String prty = nextStringArg("N");
        if (prty.equalsIgnoreCase("N"))
        {
            vars.parity = NetworkEapiProtocol.PARITY_NONE;
        }
        else if (prty.equalsIgnoreCase("O"))
        {
            vars.parity = NetworkEapiProtocol.PARITY_ODD;
        }
        else if (prty.equalsIgnoreCase("E"))
        {
            vars.parity = NetworkEapiProtocol.PARITY_EVEN;
        }
        else
        {
            stdout.println("Invalid parity. Using None.");
            vars.parity = NetworkEapiProtocol.PARITY_NONE;
        }
    }

    private void doParams()
    {
                // Each call takes the next argument, so this order fixes the argument order of
                // setup params. For example, setup params 9600 7 sets 9600 baud and 7 data bits
                // and leaves stop bits 1 and parity none through the defaults.
                doBaud();
                doDatabits();
                doStopbits();
                doParity();
    }

    private void doReset()
    {
        try
        {
            String reply = vars.setup.sendResetCommand();
            // Only a reply equal to this string, ignoring case, gets the success note; any other
            // reply is printed as it came.
            if(reply.equalsIgnoreCase("<e0 6a>"))
            {
                reply = reply + ": Reset Successful";
            }

            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doCMnet()
    {
        // With no argument the fixed default message is sent as the command.
        String msg = nextStringArg("[010HD=]");
        String reply = vars.setup.sendCMnetCommand(msg);
        stdout.println(reply.toString());
    }

    private void doModstat()
    {
        try
        {
            // Defaults to -1 when absent. A module number above zero sends the module-specific
            // modstat, while zero, negatives or no argument send the plain one.
            int module = nextIntArg(-1);
            String reply = "no answer";

            if(module > 0)
                reply = vars.setup.sendCMnetModstat(module);
            else
                reply = vars.setup.sendModstatCommand();

            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetPorts()
    {
        // Each entry is printed through its string form, one Port= line per entry.
        List comPorts = vars.setup.getAllComPorts();

        for(int i = 0; i<comPorts.size(); i++)
        {
            stdout.println("Port="+comPorts.get(i));
        }


    }

    private void doGetIP()
    {
        try
        {
            String reply = vars.setup.sendGetIPCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

        private void doGetSubnet()
    {
        try
        {
            String reply = vars.setup.sendGetSubnetCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetUDP()
    {
        try
        {
            String reply = vars.setup.sendGetUDPPortCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetGateway()
    {
        try
        {
            String reply = vars.setup.sendGetDefaultGatewayCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetAll()
    {
        // Each call catches its own SetupException, so a failed query prints its error and the
        // remaining queries still run.
        doGetIP();
        doGetSubnet();
        doGetUDP();
        doGetGateway();
    }

    private void doDeleteIP()
    {
        try
        {
            String reply = vars.setup.sendDeleteIPCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

        private void doDeleteSubnet()
    {
        try
        {
            String reply = vars.setup.sendDeleteSubnetCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteUDP()
    {
        try
        {
            String reply = vars.setup.sendDeleteUDPPortCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteGateway()
    {
        try
        {
            String reply = vars.setup.sendDeleteDefaultGatewayCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteAll()
    {
        // As with getall, a failed delete is reported and the next one still runs, in the order
        // IP, subnet mask, UDP port, gateway.
        doDeleteIP();
        doDeleteSubnet();
        doDeleteUDP();
        doDeleteGateway();
    }


}
