package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol mappings of a location: its protocol children (node type 503, as the protocol
 * mapping action shows them; "bacnet" maps nothing) and their mapping entries, each of which names
 * the BACnet object it maps by its TARGET attribute (a path, as report locations are named).
 */
public class ProtocolMapper {
    private final CoreNode location;

    public ProtocolMapper(CoreNode location) {
        this.location = location;
    }

    /** The paths of the mapped BACnet objects, each once, in the protocols' and entries' order. */
    public List getBobjrefList() {
        List bobjrefs = new ArrayList();
        for (CoreNode protocol : CoreNode.sort(location.getChildrenByType((short) 503))) {
            if (protocol.getReferenceName().equals("bacnet"))
                continue;
            for (CoreNode entry : protocol.getSortedChildren()) {
                String target = entry.getAttribute(CoreNodeConstants.TARGET, "").trim();
                if (target.length() > 0 && !bobjrefs.contains(target))
                    bobjrefs.add(target);
            }
        }
        return bobjrefs;
    }
}
