/*
 * Holds a program's chosen graphic properties and their comment, and writes them out as Java
 * source for a test program. generateTestSetupCode first emits one setComments line when a comment
 * is set. It then emits one addPropertyForGraphic call for each top-level property, with every
 * string escaped through TestGeneratorService and every line prefixed with the interaction's
 * indentation.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The graphic properties of one control program and the comment on them.
 */
public class GraphicInfoInstance implements GraphicPropertyService.GraphicInfo {

    private static final String COMMENTS_FORMAT = "{0}controlProgram.getGraphicInfo().setComments(\"{1}\");\n";

    /**
     * One property of a top-level microblock, added the way a file read adds it: path (or null),
     * type, view builder control, reference name, id, comment.
     */
    private static final String PROPERTY_FORMAT =
        "{0}{1}.getService(GraphicPropertyService.class).addPropertyForGraphic({2}, {3}, {4}, \"{5}\", {6}L, controlProgram, new java.util.ArrayList<Multiblock>(), {7});\n";

    /**
     * Kept in the order added; getGraphicProperties hands out this list itself, so a caller's
     * removals change it.
     */
    private final List<GraphicPropertyService.GraphicProperty> graphicProperties = new ArrayList<GraphicPropertyService.GraphicProperty>();
    private String comments;

    public List<GraphicPropertyService.GraphicProperty> getGraphicProperties() {
        return graphicProperties;
    }

    public void addAll(List<GraphicPropertyService.GraphicProperty> properties) {
        graphicProperties.addAll(properties);
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Properties of microblocks inside multiblocks are left out, as the native file leaves them
     * out.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        String indention = interaction.getLineIndentionString();
        // No line is written for a null comment, so the generated program keeps its comment null
        // as well.
        if (comments != null) {
            interaction.addString(MessageFormat.format(COMMENTS_FORMAT, indention, TestGeneratorService.escapePropertyString(comments, indention)));
        }
        for (GraphicPropertyService.GraphicProperty graphicProperty : graphicProperties) {
            if (!graphicProperty.getMultiblockHeritage().isEmpty()) {
                continue;
            }
            // A null path becomes the bare word null. Otherwise it becomes a PathInstance of the
            // escaped path and attribute: path a with attribute b gives new PathInstance("a",
            // "b").
            String path = graphicProperty.getPath() == null ? "null"
                    : "new PathInstance(" + quoted(graphicProperty.getPath().getPath(), indention) + ", " + quoted(graphicProperty.getPath().getAttribute(), indention) + ")";
            // Arguments are inserted as plain strings, so quotes or braces in them are not read as
            // format syntax. The id is passed as a string because MessageFormat would group a long
            // number (12345 would become 12,345), and the generated literal would then not
            // compile.
            interaction.addString(MessageFormat.format(PROPERTY_FORMAT, indention, testFoundationName, path,
                    quoted(graphicProperty.getType(), indention), quoted(graphicProperty.getViewBuilderControl(), indention),
                    TestGeneratorService.escapePropertyString(graphicProperty.getMicroblock().getReferenceName(), indention),
                    Long.toString(graphicProperty.getMicroblock().getUniqueID()), quoted(graphicProperty.getComment(), indention)));
        }
    }

    /**
     * A null gives the bare word null, so the generated call receives a null argument rather than
     * the string "null".
     */
    private static String quoted(String text, String indention) {
        return text == null ? "null" : "\"" + TestGeneratorService.escapePropertyString(text, indention) + "\"";
    }
}
