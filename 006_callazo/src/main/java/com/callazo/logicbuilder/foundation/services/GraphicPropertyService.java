package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.List;

/**
 * The service that keeps the graphic properties (colors, fonts) of logic items.
 */
public interface GraphicPropertyService {

    /**
     * The graphic properties new items are made with.
     */
    interface GraphicInfo {

        /**
         * @return the properties of the program chosen for graphics; the list may be changed
         *         (items removed while iterating).
         */
        List<GraphicProperty> getGraphicProperties();

        /**
         * Adds the given properties after those already there.
         */
        void addAll(List<GraphicProperty> graphicProperties);

        /**
         * @return the comment on the graphic properties as a whole, or null for none.
         */
        String getComments();

        void setComments(String comments);

        /**
         * Adds the source that gives a test program the same comment and graphic properties.
         */
        void generateTestSetupCode(String testFoundationName, String logicBlockName, com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator.GeneratorInteraction interaction, com.callazo.logicbuilder.foundation.LogicBlock parentLogicBlock);
    }

    /**
     * One property of a microblock chosen for use in graphics. It is found by a path in the
     * microblock's properties or, when there is no path, by a view builder control.
     */
    interface GraphicProperty {

        Microblock getMicroblock();

        /**
         * @return the multiblocks the microblock sits in, outermost first; empty when it sits in
         *         the top-level block.
         */
        List<Multiblock> getMultiblockHeritage();

        /**
         * @return the path of the property, or null when it is found by view builder control.
         */
        Path getPath();

        /**
         * @return the GQL expression set for this property in place of the microblock's own, or
         *         null to use the microblock's.
         */
        String getOverridenGqlExpression();

        /**
         * @return the type of the property as written in files, or null.
         */
        String getType();

        String getViewBuilderControl();

        String getComment();

        /**
         * @return true when the other is the same property of the same-named microblock in the
         *         same-named multiblocks (of this program or another), with the same type, view
         *         builder control and comment
         */
        default boolean isEquivalent(GraphicProperty other) {
            List<Multiblock> heritage = getMultiblockHeritage();
            List<Multiblock> otherHeritage = other.getMultiblockHeritage();
            if (heritage.size() != otherHeritage.size())
                return false;
            for (int i = 0; i < heritage.size(); i++) {
                if (!java.util.Objects.equals(heritage.get(i).getReferenceName(), otherHeritage.get(i).getReferenceName()))
                    return false;
            }
            return java.util.Objects.equals(getMicroblock().getReferenceName(), other.getMicroblock().getReferenceName())
                    && java.util.Objects.equals(String.valueOf(getPath()), String.valueOf(other.getPath()))
                    && java.util.Objects.equals(getOverridenGqlExpression(), other.getOverridenGqlExpression())
                    && java.util.Objects.equals(getType(), other.getType())
                    && java.util.Objects.equals(getViewBuilderControl(), other.getViewBuilderControl())
                    && java.util.Objects.equals(getComment(), other.getComment());
        }
    }

    /**
     * Adds a graphic property read from a file to the program: the microblock is looked up by
     * reference name (and unique id) inside the innermost of the given multiblocks, or in the
     * top-level block when the list is empty.
     */
    void addPropertyForGraphic(PathInstance path, String type, String viewBuilderControl, String microblockReferenceName, long id, ControlProgram controlProgram, List<Multiblock> multiblockHeritage, String comment);

    /**
     * @return the editor that chooses the microblock's properties for graphics. Those choices are
     *         made in the logic builder's window, which a headless foundation has not.
     * @throws UnsupportedOperationException from a service without that window
     */
    default GraphicPropertiesForMicroblockEditor createGraphicPropertyEditorForMicroblock(ControlProgram controlProgram, Microblock microblock, List<Multiblock> multiblockHeritage,
                                                                                        com.callazo.green.common.foundation.languages.LanguageInfo languageInfo) {
        throw new UnsupportedOperationException("Graphic properties are chosen in the logic builder's window");
    }
}
