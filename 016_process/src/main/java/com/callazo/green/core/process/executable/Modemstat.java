/*
 * Prints modem status to the console by letting `CommunicationsInformation` write directly to
 * stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Modemstat extends CoreBuiltinBase
{

    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 0xfc;
        info.description = "Displays modem information.";
        info.usage = "modemstat";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain()
    {
        // Takes no arguments and always returns 0, whatever the status text says.
        CommunicationsInformation.appendModemStatus(stdout);
        return 0;
    }

}
