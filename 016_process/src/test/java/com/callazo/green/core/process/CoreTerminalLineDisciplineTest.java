package com.callazo.green.core.process;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CoreTerminalLineDisciplineTest {
    private final StringWriter screen = new StringWriter();

    private CoreTerminalLineDiscipline terminal(String typed) {
        return new CoreTerminalLineDiscipline(new CoreReader(new StringReader(typed), "keys"),
                new CoreWriter(screen, "screen", CoreWriter.Type.TTY));
    }

    @Test
    void editsTheLineWithCursorKeysAndBackspace() {
        // "ac", left, "b", then "xy", backspace, ESC [ D (left), CTRL-D deletes the 'x' under the cursor
        CoreTerminalLineDiscipline t = terminal("ac\u0002b\u0005xy\b\u001b[D\u0004\r\n");
        assertEquals("abc", t.readLine());
        assertEquals("(eof)", t.readLine());
    }

    @Test
    void downKeyMovesForwardInHistory() {
        CoreBufferedReader.HistoryBuffer history = new CoreBufferedReader.HistoryBuffer(5);
        // up, up, then CTRL-N (down) picks the newer line again
        CoreTerminalLineDiscipline t = terminal("one\ntwo\n\u0010\u0010\u000e\n\u001b[A\n");
        assertEquals("one", t.readLine(history));
        assertEquals("two", t.readLine(history));
        assertEquals("two", t.readLine(history));
        assertEquals("two", t.readLine(history));
    }

    @Test
    void noEchoWhileEchoIsOff() {
        CoreTerminalLineDiscipline t = terminal("secret\n");
        t.setEcho(false);
        assertEquals("secret", t.readLine());
        assertEquals("", screen.toString());
    }

    @Test
    void ctrlCInterruptsAndDropsTheLine() {
        CoreTerminalLineDiscipline t = terminal("ab\u0003cd\n");
        assertThrows(CoreProcessInterruptException.class, t::readLine);
        assertEquals("cd", t.readLine());
    }
}
