/*
 * Replaces both lookups of the default resolver. The allowed tree types are always the single
 * entry that availableTreesInCore holds for key 2. Starting locations come from a ProtocolMapper
 * built on treeLocation, so the base class's cached sourceRestrictions is never used.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.protocolmapping.ProtocolMapper;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMappingLocationResoler extends DefaultLocationResolver {


    public ProtocolMappingLocationResoler(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation) {
        super(layoutDefinition, treeLocation);

    }

    @Override
    public List getAllowedTreeTypes() {

        ArrayList allowedTreeTypes = new ArrayList();
        allowedTreeTypes.add(availableTreesInCore.get(new Integer(2)));
        return allowedTreeTypes;
    }

    @Override
    public synchronized List getStartingLocations() {
        // A new mapper is created on every call, so the result is not cached between calls.
        ProtocolMapper protocolMapper=new ProtocolMapper(treeLocation);
        return protocolMapper.getBobjrefList();
    }
}
