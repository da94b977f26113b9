package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a multiblock: the logic block its multiblocks are made of. A secure one is
 * locked from the user.
 */
public interface MultiblockDefinition extends MicroblockDefinition {
    LogicBlock getLogicBlock();

    /** The oldest builder version that can read this definition. */
    float getMinimumVersion();

    void setMinimumVersion(float minimumVersion);

    boolean isSecure();

    /** The start of the definition names made for new multiblock definitions of this kind. */
    String getDefinitionPrefix();

    /** Renames the definition (a multiblock definition is named by the program it is in). */
    void setDefinitionName(String definitionName);

    /**
     * The definitions of all multiblocks in the logic block and, in turn, in those multiblocks,
     * each once: a definition comes before the definitions used inside it.
     */
    static List<MultiblockDefinition> getAllMultiblockDefinitions(LogicBlock logicBlock) {
        List<MultiblockDefinition> definitions = new ArrayList<MultiblockDefinition>();
        collectMultiblockDefinitions(logicBlock, definitions);
        return definitions;
    }

    private static void collectMultiblockDefinitions(LogicBlock logicBlock, List<MultiblockDefinition> definitions) {
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks()) {
            MultiblockDefinition definition = (MultiblockDefinition) multiblock.getMicroblockDefinition();
            if (!definitions.contains(definition)) {
                definitions.add(definition);
                collectMultiblockDefinitions(definition.getLogicBlock(), definitions);
            }
        }
    }
}
