/*
 * Command that edits system.properties in the current directory to switch a BBMD override on or
 * off. builtinMain resolves the file path into the SYSTEM_PROPERTIES field first, then calls
 * addProperties or removeProperties, each of which passes a two-entry property set to
 * FileHelper.updatePropertyFile. Adding writes the address of the first BACnet/IP connection found
 * as event_recipient_override and sets override_auto_bbmd to true; removing blanks the address and
 * sets the flag to false.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class ivubbmdoverride extends CoreBuiltinBase
{
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description = "Updates the system.properties file with two new properties to prevent BBMD downloads.";
        
        info.usage = "ivubbmdoverride [remove] .............. adds or removes new properties.";
    }
    
    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }

    /**
     * Set on each run by builtinMain before either helper is called; both helpers read it, so they
     * must not run before that assignment.
     */
    private File SYSTEM_PROPERTIES;

    /**
     * Only the exact word "remove" resets. Any other argument, including a mistyped one, adds the
     * properties. Returns 2 if the file cannot be written or, when adding, no BACnet/IP connection
     * is found.
     */
    @Override
    public int builtinMain() 
    {
        // Default action is to add the override properties; "remove" clears them.
        String arg = nextStringArg("");

        // Printing the directory shows the operator which system.properties file will be changed.
        String dir = getCurrentDirectory().getAbsolutePath();
        stdout.println("current directory: " + dir);
        SYSTEM_PROPERTIES = new File(dir, "system.properties");

        try
        {
            if (arg.equals("remove"))
            {
                removeProperties();
            }
            else
            {
                addProperties();
            }
            stdout.println("Done updating the system.properties file for BBMD override.");
        }
        catch(IOException ex)
        {
            stderr.println("Could not update system.properties file. " + ex.toString());
            return 2;
        }

        return(0);
    }

    /**
     * Removal does not delete the two keys: it writes an empty recipient and a false flag through
     * the same update call used for adding.
     */
    private void removeProperties() throws IOException
    {
        CJProperties newProperties = new CJProperties();
        newProperties.put("event_recipient_override", "");
        newProperties.put("override_auto_bbmd", "false");
        FileHelper.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
    }


    private void addProperties() throws IOException
    {
        CJProperties newProperties = new CJProperties();

        //Use the first BACnet/IP connection found to build the
        //event recipient address.
        BACnetIPConnection myConnection = null;
        // Connections are scanned in iterator order and the loop stops at the first BACnet/IP
        // match, so with several such connections only the first one's address is used.
        Iterator iter = ConnectionManager.getConnectionsIterator();
        while(iter.hasNext())
        {
            Connection test = (Connection) iter.next();
            if(test instanceof BACnetIPConnection)
            {
                myConnection = (BACnetIPConnection) test;
                break;
            }
        }

        if(myConnection == null)
        {
            stderr.println("Could not find a valid BACnet IP Connection to use.  Properties were not updated.");
            // Throwing IOException routes this case to builtinMain's catch, which prints a second
            // message and returns 2; the file is not written.
            throw new IOException("No BACnet/IP connection found.");
        }

        BACnetAddress baddr = myConnection.getMyAddress();

        //Convert an address starting with "local" to start with "0" instead.
        String str_baddr = baddr.toString();
        // String.replace substitutes every occurrence of local in the text, not only the leading
        // one.
        if(str_baddr.startsWith("local"))
        {
            str_baddr = str_baddr.replace("local", "0");
        }

        newProperties.put("event_recipient_override", str_baddr);
        newProperties.put("override_auto_bbmd", "true");
        FileHelper.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
    }
}
