/*
 * Console command that translates 'bacnet:' URLs into 'exp:' URLs by handing nodes to
 * UrlTranslator. builtinMain picks the scope from its one argument: "trans" works on the equipment
 * containing the current node or else on its device, and "transall" works on every hardware device
 * listed through a fresh data session. Each path either prints a completion line and returns 0, or
 * prints an error and returns 2. Any other argument does nothing and returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.bacnet.discovery.UrlTranslator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Url extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static CoreProcInfo getProcInfo() {return info;}

    /**
     * The platform line separator is used to build the help text and messages, so output breaks
     * lines the host's way.
     */
    private static String LS = System.getProperty("line.separator");
    private final String TRANSLATION_COMPLETE = LS + "Translation complete." + LS;

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = LS +
                           "This command finds all 'bacnet:' format URLs in given device(s) or equipment and" + LS +
                           "translates them into 'exp:' format URLs.  It will not translate a URL if its" + LS +
                           "referent is not already in the database." + LS;
        
        info.usage = "url trans ........................ Translate URLs for all equipment in the current or nearest up-tree device node." +  LS +
                     "                                   Or, if you are on or below an equipment node, it translates URLs in that equipment" + LS +
                     "url transall ..................... Translate URLs for all equipment in all devices in the system"  + LS;
    }


    public int builtinMain()
    {
        int executionStatus = 0;

        final String option = nextStringArg("");
        // Options match case-insensitively; an empty or unknown option leaves executionStatus at 0
        // and prints nothing.
        if ("trans".equalsIgnoreCase(option)) executionStatus = fixupUrlsFromHere();
        else if ("transall".equalsIgnoreCase(option)) executionStatus = fixupUrlsForAllDevices();

        return executionStatus;
    }

    private int fixupUrlsFromHere()
    {
        final CoreNode currentNode = getCurrentNode();
        try
        {
            // Equipment takes precedence: if the node is in that category or sits inside
            // equipment, only that equipment is translated, even though it also belongs to a
            // device.
            if (currentNode.isInCategory(8192) || currentNode.isInEquipment())
            {
                final CoreEquipmentNode eqNode = (CoreEquipmentNode)currentNode.findMyEquipment();
                UrlTranslator.fixupUrls(eqNode);
            }
            else
            {
                // Reached for nodes outside equipment; a CoreNotFoundException from either this
                // lookup or the equipment lookup lands in the catch below and returns 2.
                final CoreHWDevice myDevice = (CoreHWDevice)currentNode.findMyDevice();
                UrlTranslator.fixupUrls(myDevice);
            }
        }
        catch (CoreNotFoundException e)
        {
            stderr.println(LS + "Failed to fix up URLS: execute command on a node that is either:" + LS +
                                "1) a device or equipment" + LS + "-- or --" + LS +
                                "2) has an ancestor that is a device or equipment." + LS);
            return 2;
        }

        stdout.println(TRANSLATION_COMPLETE);
        return 0;
    }

    private int fixupUrlsForAllDevices()
    {
        CoreDataSession session = null;
        try
        {
            // The session is used only to list devices; the finally block closes it on both the
            // success return and the error return.
            session = CoreDataSession.open(4);
            final List hwDevices = CoreHWDevice.getAllDevices(session);
            UrlTranslator.fixupUrls(hwDevices);
            stdout.println(TRANSLATION_COMPLETE);
            return 0;
        }
        catch (CoreDatabaseException e)
        {
            stderr.println("Failed to open database session: " + e.getMessage());
            return 2;
        }
        finally
        {
            if (session != null) session.close();
        }
    }
}
