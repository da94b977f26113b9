/*
 * Implements the index shell command, which either prints the index file of the current hardware
 * device or saves a new index file built from it. builtinMain takes the subcommand from the next
 * argument, defaulting to show, and hands off to doShowIndex or doSaveIndex. Showing reads a
 * modification date from the device over a connection session, then uploads the index file and
 * prints its debug properties in sorted key order. Saving may first store a model name on the
 * device node, then writes the index file to disk through SourceFileHelper and commits the
 * device's session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.gcp.SourceFileHelper;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class index extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(index.class);
    /**
     * Command metadata returned by getProcInfo; filled in once by the static block, with usage
     * taken from getHelp.
     */
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "Index File Commands";
        
        info.usage = getHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Builds the usage text; the type argument is not consulted, so every user type gets the same
     * three lines.
     */
    static String getHelp(CoreProcInfo.UserType type)
    {
        final StringBuffer buf = new StringBuffer();
        buf.append("index .....................................shows index of current device.\r\n" +
                   "index show [v].............................shows index of current device.\r\n" +
                   "index save [<model-name>] ..................creates index based on device\r\n"
            );

        return(buf.toString());
    }

    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }

    /**
     * The return value is 0 in every case, including unknown subcommands and caught exceptions,
     * whose stack trace text goes to stdout.
     */
    @Override
    public int builtinMain()
    {
        try
        {
            // Get request command
            final String subcommand = nextStringArg("show").toLowerCase();
            // Matching is done on the lower-cased argument, so SHOW or Save are accepted too.
            if (subcommand.equals("show"))
            {
                doShowIndex();
            }
            else if (subcommand.equals("save"))
            {
                doSaveIndex();
            }
            else
            {
                stdout.println("index What?");
            }
        }
        catch (Exception e)
        {
            stdout.println(CJIO.traceToString(e));
        }

        return(0);
    }

    /**
     * Works only when the current node is a CoreHWDevice; other nodes get a message on stderr. A
     * CJException while reading the modification date is reported and the listing still goes on,
     * while a CJException from creating or uploading the index file ends the method with a generic
     * error.
     */
    public void doShowIndex()
    {
        try
        {
            // Assert we're on a HW Device
            if (currentNode instanceof CoreHWDevice)
            {
                /* Next arg tells if we are going to show the file details as well.
                 * Note the default value for the arg is the empty string, which
                 * is what is typically passed if the user hasn't put any arg in.
                 * Used in the below code to determine whether to show the
                 * summary-marker property.
                 */
                String option = nextStringArg("");

                // Read the modification date of the index file object from the device.
                CoreNode node = currentNode;
                // The device is reached through findMyDevice rather than by casting currentNode
                // directly.
                CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                try
                {
                    final ConnectionSession cs = ConnectionManager.connectTo(device);
                    final Connection c = cs.getConnection();
                
                    // Reads one property of the device's index file object over the session's
                    // connection; the returned buffer is decoded as a date-time.
                    ASNBuffer buffer = RPUtility.readProperty(c,
                        device.getDeviceId(),
                        "FILE:94",
                        (short)0x47,
                        -1);

                    CJTimeStamp mod_date = (buffer.decodeDateTime(-1));
                    stdout.println("modification-date = " + mod_date);
                }
                catch (CJException ex)
                {
                    // Only a CJException is caught here, so the property listing below still runs
                    // when the date read fails.
                    stdout.println("Did not find index in device to read modification-date.");
                }
                
                // Retrieve the index file
                IndexSourceFile ifile = SourceFile.createIndexSourceFile(device);

                // Upload the file to ensure we're working with the latest data
                ifile.uploadFileContents(null, null);

                Properties myProps = ifile.getDebugProperties();

                // Hand-sort the keys of the output
                final Vector v = new Vector(myProps.keySet());
                // Properties has no defined iteration order, so the keys are copied into a Vector
                // and sorted to give an alphabetical listing; the sort needs the keys to be
                // mutually Comparable.
                Collections.sort(v);

                // Iterate through the properties and output 'em darlin'
                Enumeration e = v.elements();
                while (e.hasMoreElements())
                {
                    String key = (String)e.nextElement();
                    String val = (String)myProps.get(key);
                    
                    // By default the summary marker is hidden
                    if ((key.equals("summary-marker")) && !(option.equals("v")))
                    {
                        continue;
                    }
                    
                    stdout.println(key + " = " + val);
                }
            }
            else
            {
                stderr.println("Current location must be on a device node to generate an index file.");
            }
        }
        catch (CJException ex)
        {
            stderr.println("Error: Could not read index file from device " + 
                currentNode);
        }
    }
    
    /**
     * Unlike doShowIndex, this casts currentNode directly. The model name is set before
     * saveIndexFileToDisk runs, and commit comes after the save; if either throws, commit is
     * skipped and the exception is printed to stderr without a trailing newline.
     */
    private void doSaveIndex()
    {
        try
        {
            // Assert we're on a HW Device
            if (currentNode instanceof CoreHWDevice)
            {
                CoreHWDevice device = (CoreHWDevice)currentNode;
                SourceFileHelper sfh = new SourceFileHelper(device);
                
                // Optionally set the model-name if requested by user
                String model_name = nextStringArg("");
                // An empty argument, the default when none is given, leaves the existing model
                // name as it was.
                if (!model_name.isEmpty())
                {
                    device.setAttribute(CoreNode.MODEL_NAME, model_name);
                }

                sfh.saveIndexFileToDisk();
                device.getSession().commit();
                
                stdout.println("Index File Saved for: " + currentNode.toString());
            }
            else
            {
                stderr.println("Current location must be on a device node to generate an index file.");
            }
        }
        catch (CJException e)
        {
            stderr.print(e);
        }
        catch (MpxException ex)
        {
            stderr.print(ex);
        }
    }
}
