/*
 * Lists the links of one ICE. The ICE is found by reference name and equipment version, split into
 * major and minor, and each of its LinkDefs becomes a Link. The Link carries the link type, the
 * requested ICE name as its source and the target's reference name.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Link;

import java.util.List;
import java.util.Vector;

public class LinkFactory {
    public static List<Link> getLinks(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, SALCrossDatabase salCrossDatabase) {
        List<Link> links = new Vector<Link>();
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentVersion);

        ICEDef iceDef = ICEMapper.findByReferenceNameAndVersion(salCrossDatabase, iceReferenceName,
                equipmentReferenceName, versionHandler.getMajorVersion(), versionHandler.getMinorVersion());

        List<LinkDef> linkDefs = iceDef.getLinks();

        for (LinkDef linkDef : linkDefs) {
            String type = linkDef.getType();
            // Only the target's reference name is kept, not the target definition itself.
            String targetReferenceName = linkDef.getLinkTo().getReferenceName();

            // The source is the requested iceReferenceName, used for every link in the list.
            Link link = new Link(type, iceReferenceName, targetReferenceName);
            links.add(link);
        }

        return links;
    }
}
