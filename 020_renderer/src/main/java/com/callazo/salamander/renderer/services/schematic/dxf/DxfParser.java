/*
 * Reads the library's DXF drawing for an equipment, filters it and returns the new text, or null
 * when there is none. filter walks the drawing two lines at a time and copies each pair straight
 * to the output. Inside ENTITIES, it buffers each entity's pairs and passes them to writeEntity,
 * which drops the entity or writes it back with user point names filled in. The drop decisions
 * come from SchematicUtility.
 */
package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes an equipment's DXF schematic from the library's drawing. A DXF file is a list of
 * group-code/value line pairs; in its ENTITIES section every entity (group code 0) names its
 * layer with group code 8. Entities on layers that SchematicUtility removes are dropped, and the
 * text (group code 1) of TEXT and MTEXT entities on a "user_definedN" layer becomes the name of
 * that user point. Everything else is kept as it is.
 */
public class DxfParser {

    /**
     * Null when the library has no DXF schematic for the equipment.
     */
    public String getSchematic(SalConnection connection, Equipment equipment, PointList userPoints,
                               boolean isCSB, boolean removeFrame) throws Exception {
        InputStream stream = connection.getSchematicAsStream(equipment.getType(), equipment.getVersion(), SchematicType.dxf);
        if (stream == null) {
            return null;
        }
        String drawing;
        try {
            // ISO-8859-1 maps every byte to exactly one character, so decoding never fails or
            // merges bytes.
            drawing = new String(StringUtility.getBytesFromInputStream(stream), StandardCharsets.ISO_8859_1);
        } finally {
            // Closed in finally so the stream is released even if reading throws.
            stream.close();
        }
        return filter(drawing, equipment, userPoints, isCSB, removeFrame);
    }

    String filter(String drawing, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) throws Exception {
        // The whole output uses CRLF if any line of the input does.
        String newline = drawing.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps a trailing empty string. A drawing ending in a newline, such as
        // "0\nEOF\n", splits into three items, and the last one is removed below so the pairs line
        // up.
        String[] lines = drawing.split("\r?\n", -1);
        if (lines.length % 2 == 1 && lines[lines.length - 1].length() == 0) {
            String[] trimmed = new String[lines.length - 1];
            System.arraycopy(lines, 0, trimmed, 0, trimmed.length);
            lines = trimmed;
        }
        // Each group code needs a value line, so a line left over means the pairs cannot be
        // matched.
        if (lines.length % 2 != 0) {
            throw new Exception("Malformed DXF schematic for " + equipment.getType() + ": odd number of lines");
        }
        StringBuilder out = new StringBuilder(drawing.length());
        boolean inEntities = false;
        boolean expectSectionName = false;
        List<String[]> entity = null;
        for (int i = 0; i < lines.length; i += 2) {
            String code = lines[i].trim();
            String value = lines[i + 1];
            if (code.equals("0")) {
                // A group code 0 always ends the entity being buffered, so that entity is written
                // before this pair is handled.
                if (entity != null) {
                    writeEntity(out, entity, equipment, userPoints, isCSB, removeFrame, newline);
                    entity = null;
                }
                String name = value.trim();
                if (name.equals("SECTION")) {
                    expectSectionName = true;
                } else if (name.equals("ENDSEC")) {
                    inEntities = false;
                } else if (inEntities) {
                    entity = new ArrayList<String[]>();
                    entity.add(new String[]{lines[i], value});
                    // Skips the direct copy below; writeEntity writes the entity's start pair
                    // together with the rest of it.
                    continue;
                }
            } else if (code.equals("2") && expectSectionName) {
                inEntities = value.trim().equals("ENTITIES");
                expectSectionName = false;
            } else if (entity != null) {
                entity.add(new String[]{lines[i], value});
                continue;
            }
            out.append(lines[i]).append(newline).append(value).append(newline);
        }
        // Writes an entity that is still buffered when the drawing ends without an ENDSEC.
        if (entity != null) {
            writeEntity(out, entity, equipment, userPoints, isCSB, removeFrame, newline);
        }
        return out.toString();
    }

    private void writeEntity(StringBuilder out, List<String[]> entity, Equipment equipment, PointList userPoints,
                             boolean isCSB, boolean removeFrame, String newline) {
        // The first pair is the group code 0 pair, so its value is the entity type, such as TEXT.
        String type = entity.get(0)[1].trim();
        String layer = null;
        for (String[] pair : entity) {
            if (pair[0].trim().equals("8")) {
                layer = pair[1].trim();
                break;
            }
        }
        Point userPoint = null;
        // An entity with no layer pair is kept unchanged.
        if (layer != null) {
            if (SchematicUtility.shouldRemoveLayer(equipment, layer, userPoints, isCSB, removeFrame)) {
                return;
            }
            if (layer.startsWith(SchematicUtility.USER_DEFINED_PREFIX)) {
                // Example: with two user points, the layer user_defined2 maps to the second point,
                // while user_defined3 has already been dropped above.
                userPoint = SchematicUtility.getPointFromLayerName(layer, userPoints);
            }
        }
        boolean isText = type.equals("TEXT") || type.equals("MTEXT");
        for (String[] pair : entity) {
            String value = pair[1];
            if (userPoint != null && isText && pair[0].trim().equals("1")) {
                value = userPoint.getDisplayName();
            }
            // The group code line is written untrimmed, so its original padding is kept.
            out.append(pair[0]).append(newline).append(value).append(newline);
        }
    }
}
