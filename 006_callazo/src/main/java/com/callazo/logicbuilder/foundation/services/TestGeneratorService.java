package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;

import java.util.HashMap;

/**
 * Service to handle the generation of the unit test code
 */
public class TestGeneratorService {

    /**
     * The object name of the ControlProgram (or rather ControlLogicFoundation) object that is used in the generated code. 
     */
    private static final String TEST_FOUNDATION_NAME = "creator";

    /**
     * The (starting) logic block
     */
    private static final String STARTING_LOGIC_BLOCK_TEXT = "controlProgram.getLogicBlock()";
    private ServiceDirector serviceDirector;

    /**
     * Constructs the service object
     * @param serviceDirector The service director.
     */
    public TestGeneratorService(ServiceDirector serviceDirector) {
        this.serviceDirector = serviceDirector;
    }

    /**
     * Generates the code.
     * @param controlProgram The control program for which we are generating code
     * @param addSelection Directs the code generator to add extra code to support the active selection
     * @return The code.
     */
    public String generateCode(ControlProgram controlProgram, boolean addSelection) {
        TestSetupGeneratorInteraction interaction = new TestSetupGeneratorInteraction();
        String testFoundationName = TEST_FOUNDATION_NAME;
        String logicBlockName = STARTING_LOGIC_BLOCK_TEXT;
        LogicBlock logicBlock = controlProgram.getLogicBlock();

        // All three generators write into the same interaction, so the output follows this order,
        // and the names and counters set by one are visible to the ones after it.
        controlProgram.getValueSetLord().generateTestSetupCode(testFoundationName, logicBlockName, interaction, logicBlock);
        logicBlock.generateTestSetupCode(testFoundationName, logicBlockName, interaction, logicBlock);
        controlProgram.getGraphicInfo().generateTestSetupCode(testFoundationName, logicBlockName, interaction, logicBlock);

        // Selection code is appended last, after the whole program has been generated.
        if (addSelection) {
            addSelection(logicBlock, interaction);
        }
        return interaction.toString();
    }

    /**
     * Generates the code of the current selection. 
     * @param controlProgram  The control program for which we are generating code.
     * @param rootLogicBlock The logic block that contains the selection.
     * @return  The code.
     */
    public String generateCodeForSelection(ControlProgram controlProgram, LogicBlock rootLogicBlock) {
        TestSetupGeneratorInteraction interaction = new TestSetupGeneratorInteraction();
        String testFoundationName = TEST_FOUNDATION_NAME;
        String logicBlockName = STARTING_LOGIC_BLOCK_TEXT;

        controlProgram.getValueSetLord().generateTestSetupCode(testFoundationName, logicBlockName, interaction, rootLogicBlock);
        // Unlike generateCode, neither graphic info nor the whole logic block is emitted here;
        // only the value sets and the selection held by rootLogicBlock.
        rootLogicBlock.getSelectionLord().generateTestSetupCode(testFoundationName, logicBlockName, interaction, rootLogicBlock);
        return interaction.toString();
    }

    /**
     * Adds the code to support the current selection.
     * @param logicBlock The root logic block
     * @param interaction General interaction object to facilitate all of the aspects of code generation.
     */
    private void addSelection(LogicBlock logicBlock, TestSetupGeneratorInteraction interaction) {
        // With nothing selected, no SelectionService is looked up and nothing is appended.
        if (logicBlock.getSelectionLord().isEmpty())
            return;

        SelectionService service = serviceDirector.getService(SelectionService.class);
        service.generateTestSetupCode(TEST_FOUNDATION_NAME, STARTING_LOGIC_BLOCK_TEXT, interaction, logicBlock);
    }


    /**
     * Holds the generated text and the naming state for one run; each generate method makes a new
     * instance, so names and counters never carry over between calls.
     */
    protected class TestSetupGeneratorInteraction
            implements TestSetupGenerator.GeneratorInteraction {
        HashMap<Object, String> variableNamesMap;
        HashMap<String, Integer> variableCounterMap;
        StringBuffer buffer;
        private int indention;
        private String indentionString;

        public TestSetupGeneratorInteraction() {
            variableNamesMap = new HashMap<Object, String>();
            variableCounterMap = new HashMap<String, Integer>();
            buffer = new StringBuffer();
            indention = 0;
            indentionString = "";
            resetIndentionString();
        }

        /**
         * The first lookup of a name stores and returns 1; later lookups return the stored value
         * without changing it.
         */
        public int getVariableIndex(String name) {
            Integer i = variableCounterMap.get(name);
            if (i == null) {
                // The variable counter map starts at "1" for everything
                i = new Integer(1);
                variableCounterMap.put(name, new Integer(1));
            }

            return i.intValue();
        }

        /**
         * A name not yet seen becomes 1 here, the same value a first lookup would give; otherwise
         * it goes up by one, e.g. 1 then 2.
         */
        public void incrementVariableIndex(String name) {
            Integer i = variableCounterMap.get(name);
            if (i == null)
                i = new Integer(0);
            int value = i.intValue();
            value++;
            variableCounterMap.put(name, new Integer(value));
        }

        public void addString(String text) {
            buffer.append(text);
        }

        public String toString() {
            return buffer.toString();
        }


        public void incrememntIndentionLevel() {
            indention++;
            resetIndentionString();
        }

        public void decrememntIndentionLevel() {
            indention--;
            resetIndentionString();        
        }

        /**
         * Three spaces per level, so level 2 gives six spaces; a level of zero or below gives an
         * empty string.
         */
        private void resetIndentionString() {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<indention; i++) {
                sb.append("   ");
            }
            indentionString = sb.toString();
        }

        public String getLineIndentionString() {
            return indentionString;
        }

        /**
         * Null for an object that has not been named yet; keys match by equals and hashCode.
         */
        public String getVariableName(Object object) {
            return variableNamesMap.get(object);
        }

        public void setVariableName(Object object, String variableName) {
            variableNamesMap.put(object,  variableName);
        }

        /**
         * Membership is checked in the selection of the given parent block, not of the root block.
         */
        public boolean isSelected(Object object, LogicBlock parentLogicBlock) {
            return parentLogicBlock.getSelectionLord().contains(object);
        }

        
    }

    /**
     * Escapes a string property so that it can be displayed as multiple 
     * lines in a Java String. An example of the output of this function would be
     * <pre>
     * Output is
     * Line 1\n" + 
     * Line 2"
     * </pre>
     * @param propertyValue The property value to escape
     * @param indentionString The baseline indention level used by this method to generate extra strings if needed. The
     * generated code for each newline is placed 3 chars further after this baseline indention (for Java reasons).
     * @return The escaped string.
     */
    public static String escapePropertyString(String propertyValue, String indentionString) {
        // Continuation lines sit three spaces beyond the caller's indention, and the caller
        // supplies the opening and closing quotes. Example: "A\r\nB" with an empty indention gives
        // A\r\n" + , a line break, three spaces, then "B.
        indentionString = indentionString + "   ";
        StringBuffer sb = new StringBuffer(propertyValue.length() + 30); // Just an estimate
        for (int i=0; i<propertyValue.length(); i++) {
            char ch = propertyValue.charAt(i);
            if (ch == '\n') {
                sb.append("\\n\" + \n").append(indentionString).append("\"");
            }
            else if (ch == '\r') {
                // Need to look ahead one character to handle the \r\n pair
                boolean addIndention = false;
                // A \r directly followed by \n stays on the same line, so the pair makes only one
                // line break, the one written for the \n. A lone \r breaks the line itself.
                if (i+1 < propertyValue.length() &&
                        propertyValue.charAt(i+1) == '\n') {
                    addIndention = true;
                }

                if (addIndention)
                    sb.append("\\r");
                else
                    sb.append("\\r\" + \n").append(indentionString).append("\"");
            }
            else if (ch == '\t') {
                sb.append("\\t");
            }
            else if (ch == '\\') {
                sb.append("\\\\");
            }
            else if (ch == '\"') {
                sb.append("\\\"");
            }
            else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }
}
