/*
 * Turns on the server setting to use CCN, and only when the SuperSet feature is supported;
 * otherwise it does nothing and still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ccnon extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "";
        info.usage = "ccnon";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        if (Feature.SuperSet.isSupported()) {
            try {
                // try-with-resources closes the session even when setUseCcn or commit throws, and
                // the CJException is then reported on stdout.
                try (CoreDataSession session = CoreDataSession.open(1)) {
                    ServerSettings.setUseCcn(session, true);
                    session.commit();
                }
            } catch (CJException e) {
                stdout.println("Error running command ccnon: " + e.getMessage());
            }
        }
        return 0;
    }
}
