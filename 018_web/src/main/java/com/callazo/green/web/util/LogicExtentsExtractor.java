/*
 * Looks up the logic extents of a named item in the GcpFile of a location's equipment definition.
 * The constructor resolves the definition once, and getExtents searches that file's image info by
 * reference name.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GcpFile;

import java.util.ArrayList;
import java.util.List;

public class LogicExtentsExtractor {
    GcpFile file;

    public LogicExtentsExtractor(CoreNode location) {
        String defName = null;
        try {
            defName = location.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
        } catch (CoreNotFoundException e) {
            // Ignore
        }
        // file stays null when the equipment or its definition cannot be found, and getExtents
        // then always returns an empty list.
        file = (defName == null ? null : new GcpFile(defName, false));
    }


    public List<GcpFile.MBLogicExtents> getExtents(String refName) throws CJException {
        List<GcpFile.MBLogicExtents> list = new ArrayList<GcpFile.MBLogicExtents>();  // Empty list
        if (file != null) {
            for (GcpFile.MBImageInfo info : file.getAllMBImageInfo()) {
                // Matching ignores case and stops at the first match. With no match, the empty
                // list is returned.
                if (info.getRefName().equalsIgnoreCase(refName)) {
                    list = info.getExtents();  // Extents list for this MB
                    break;
                }
            }
        }

        return list;
    }



}
