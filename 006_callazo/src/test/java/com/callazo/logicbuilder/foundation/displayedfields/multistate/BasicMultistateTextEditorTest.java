/*
 * Drives one BasicMultistateTextEditor through a full edit. The CRLF-separated text is split into
 * states, the states are edited one by one, a state is added up to the limit given to the
 * constructor, and the states and enabled flags are joined back into Results. Validation is then
 * checked after the states are replaced.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A multistate text edited state by state: a text changed, a state added and one disabled, the
 * text and enabled flags built again; too many states are refused.
 */
class BasicMultistateTextEditorTest {

    @Test
    void statesAreEditedAndJoinedAgain() {
        // Allows at most 3 states. Only one enabled flag is given for two states, yet the results
        // below report both of them enabled.
        BasicMultistateTextEditor editor = new BasicMultistateTextEditor(true, "Off\r\nOn", new boolean[]{true}, 3);
        assertEquals(2, editor.getSize());

        // setValue returns null when it accepts a value. A newline is refused, and the first state
        // keeps Off, as the joined text shows.
        assertNull(editor.getStateText(1).getBaseTextField().setValue("Running"));
        assertNotNull(editor.getStateText(0).getBaseTextField().setValue("Off\nStopped"), "a state is one line");
        BasicMultistateTextEditor.StateText third = editor.addNewBlankState();
        third.getBaseTextField().setValue(" ");
        third.getStateEnabledField().setValue(false);
        assertFalse(editor.canAddNewBlankState(), "three at most");
        assertNull(editor.validate());

        BasicMultistateTextEditor.Results results = editor.buildResults();
        // The results join states with LF even though the input used CRLF, and the blank third
        // state is written as its one-based number, 3.
        assertEquals("Off\nRunning\n3", results.getMultistateText(), "a blank state is known by its number");
        assertArrayEquals(new boolean[]{true, true, false}, results.getEnabled());

        // Four states against a limit of 3 fail with TooManyStates; text made only of blank lines
        // fails because at least one state is required.
        editor.updateStates("A\nB\nC\nD");
        assertEquals(BasicMultistateTextEditor.Error.TooManyStates, ((com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError) editor.validate()).getErrorCode());
        editor.updateStates(" \n");
        assertEquals("You must define at least one state.", editor.validate().getMessage());
    }
}
