package com.callazo.salamander.renderer.services.schematic.svg;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Makes an equipment's SVG schematic from the library's drawing. The drawing's layers are its
 * groups (g), named by their inkscape:label, or else their id. Groups on layers that
 * SchematicUtility removes are dropped, and the text elements of a "user_definedN" group show the
 * name of that user point.
 */
public class SvgGenerator {

    private static final String INKSCAPE_NAMESPACE = "http://www.inkscape.org/namespaces/inkscape";

    /**
     * Null when the library has no SVG schematic for the equipment.
     */
    public String getSchematic(SalConnection connection, Equipment equipment, PointList userPoints,
                               boolean isCSB, boolean removeFrame) throws Exception {
        InputStream stream = connection.getSchematicAsStream(equipment.getType(), equipment.getVersion(), SchematicType.svg);
        if (stream == null) {
            return null;
        }
        Element root;
        try {
            root = Dom4JUtility.loadXMLDocument(stream);
        } finally {
            stream.close();
        }
        if (root == null) {
            return null;
        }
        for (Node node : (List<Node>) root.selectNodes("//*[local-name()='g']")) {
            Element group = (Element) node;
            if (group.getParent() == null && group != root) {
                continue;
            }
            String layerName = getLayerName(group);
            if (layerName == null) {
                continue;
            }
            if (SchematicUtility.shouldRemoveLayer(equipment, layerName, userPoints, isCSB, removeFrame)) {
                if (group.getParent() != null) {
                    group.detach();
                }
            } else if (layerName.startsWith(SchematicUtility.USER_DEFINED_PREFIX)) {
                Point point = SchematicUtility.getPointFromLayerName(layerName, userPoints);
                for (Node textNode : (List<Node>) group.selectNodes(".//*[local-name()='text']")) {
                    Element text = (Element) textNode;
                    text.clearContent();
                    text.setText(point.getDisplayName());
                }
            }
        }
        return root.asXML();
    }

    private static String getLayerName(Element group) {
        for (Object attribute : group.attributes()) {
            org.dom4j.Attribute a = (org.dom4j.Attribute) attribute;
            if ("label".equals(a.getName()) && INKSCAPE_NAMESPACE.equals(a.getNamespaceURI())) {
                return a.getValue();
            }
        }
        return group.attributeValue("id");
    }
}
