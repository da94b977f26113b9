package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.LogicBlock;

/**
 * Something that can write Java source that builds it again, for tests.
 */
public interface TestSetupGenerator {

    /**
     * Adds source that builds this item in the named test foundation and logic block.
     */
    void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock);

    /**
     * Collects the generated source and the names of the variables used in it.
     */
    interface GeneratorInteraction {

        /**
         * @return true when the item is selected in the given logic block.
         */
        boolean isSelected(Object item, LogicBlock parentLogicBlock);

        /**
         * @return the next index for variables of this base name.
         */
        int getVariableIndex(String variableBaseName);

        void incrementVariableIndex(String variableBaseName);

        void addString(String source);

        /**
         * @return the indent of the lines written at the current level.
         */
        String getLineIndentionString();

        /** Lines written from now on sit one level deeper. */
        void incrememntIndentionLevel();

        /** Lines written from now on sit one level less deep. */
        void decrememntIndentionLevel();
    }
}
