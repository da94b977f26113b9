/*
 * Turns characters read one at a time from a CoreReader into edited lines, echoing each edit to a
 * CoreWriter so the screen keeps matching the buffer. readLine runs a three-state machine that
 * separates plain keys from ESC [ cursor sequences. Plain keys edit the shared line buffer at the
 * column cursor, and the private cursor helpers move the terminal cursor by writing backspaces or
 * by re-emitting buffered characters. The line and column fields persist between calls and are
 * cleared when a completed line is returned, on CTRL-C and at end of input. An optional
 * HistoryBuffer ring gets each non-empty line and feeds up and down navigation.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

/**
 *
 * This class is used in conjunction with interactive shell sessions
 * to provide special line discipline *above* the TTY.
 *
 */
public class CoreTerminalLineDiscipline implements CoreLineDiscipline {
    private static final CJTrace trace = new CJTrace(CoreTerminalLineDiscipline.class);

    private CoreReader ttyIn;
    private CoreWriter ttyOut;
    /**
     * Controls only the echo of typed characters, deletes, backspace, CR and LF; cursor moves,
     * home, end and history redraws write to ttyOut whatever this flag holds.
     */
    private boolean echo = true;
    /**
     * Holds the line being edited; it is kept across readLine calls until a line completes, CTRL-C
     * is read or input ends.
     */
    private StringBuffer line = new StringBuffer();
    /**
     * Insertion point in line, kept within 0..line.length(), and the terminal cursor's offset from
     * the start of the line.
     */
    private int column = 0;

    /**
     * States of the escape parser in readLine: plain input, ESC read, and ESC followed by '['.
     */
    private static final int BUILDING_LINE = 0;
    private static final int ESCAPE_SEEN = 1;
    private static final int ESCAPE_BRACKET_SEEN = 2;

    public CoreTerminalLineDiscipline(CoreReader ttyIn, CoreWriter ttyOut) {
        this.ttyIn = ttyIn;
        this.ttyOut = ttyOut;
    }

    //
    // Interact with the ttyIn and ttyOut only in
    // ways allowed by the LineDiscipline interface.
    // 
    public boolean getEcho() {
        return echo;
    }

    /**
     * Returns the previous setting so a caller can restore it afterwards.
     */
    public boolean setEcho(boolean f) {

        boolean temp = this.echo;
        this.echo = f;
        return temp;
    }

    /*
      * Here we do most of the emulation of a simple
      * terminal: line editing, cursor movement and
      * history selection.
      */
    public String readLine() {
        return readLine(null);
    }


    /**
     * Returns the text before a line feed, returns "(eof)" for CTRL-D on an empty line or at end
     * of input, and throws CoreProcessInterruptException on CTRL-C; history may be null, which
     * turns off history storage and navigation.
     */
    public String readLine(CoreBufferedReader.HistoryBuffer history) {
        if (trace.verbose)
            trace.info("readLine() called by " + Thread.currentThread());
        int state = BUILDING_LINE;
        for (; ; ) {
            char ch = (char) ttyIn.read();
            if (trace.verbose)
                trace.info(this.toString() + " ttyIn read " + ch + "(" +Integer.toString(ch)+ ")");
            if (ch == '\uffff' || ch == -1)
                break;
            // Simple state machine to figure out escapes
            switch (state) {

                // After ESC only '[' continues the sequence; any other character is dropped and
                // parsing returns to plain input.
                case ESCAPE_SEEN:
                    if (ch == '[') {
                        state = ESCAPE_BRACKET_SEEN;
                        // continue goes straight to the next read, so the '[' is never inserted
                        // into the line.
                        continue;
                    }
                    // not a bracketed sequence: drop the character
                    state = BUILDING_LINE;
                    break;
                case BUILDING_LINE:
                    switch (ch) {
                        // CTRL-D on an empty line reports end of input; otherwise it deletes the
                        // character under the cursor, like forward delete.
                        case 4:        //CTRL-D
                            if (line.length() == 0)
                                return "(eof)";
                            if (column < line.length()) {
                                removeCharAt(column);
                            }
                            break;
                        case 3:        //CTRL-C
                            line = new StringBuffer();
                            column = 0;
                            // The buffer is cleared before throwing so the next readLine starts
                            // with an empty line.
                            throw new CoreProcessInterruptException();

                        case 127:        // forward delete
                            if (column < line.length()) {
                                removeCharAt(column);
                            }
                            break;

                        // One BS moves the cursor left, then removeCharAt redraws the tail; for
                        // "abc" at column 3 it writes BS, deletes 'c', then a space and a BS blank
                        // the old 'c'.
                        case 8:        // backspace
                            if (column != 0) {
                                if (echo)
                                    ttyOut.write(8);
                                removeCharAt(--column);
                            }
                            break;
                        case 5 /*end*/:
                            doEnd();
                            break;
                        case 6 /*right arrow*/ :
                            doRight();
                            break;
                        case 2 /*left arrow*/ :
                            doLeft();
                            break;
                        case 16 /*up arrow*/ :
                            doUp(history);
                            break;
                        case 14 /*down arrow*/ :
                            doDown(history);
                            break;
                        case 1 /*home arrow*/ :
                            doHome();
                            break;
                        // Carriage return is only echoed; a line completes on a line feed alone.
                        case '\r':    //  CARRIAGE_RETURN
                            if (echo)
                                ttyOut.write(ch);
                            break;
                        case '\n':    //  LINE_FEED
                            if (echo)
                                ttyOut.write(ch);
                            // Here we need to decide to push the line
                            // on the history list.
                            String returnValue = line.toString();
                            // Only non-empty lines are stored; the slot after the new entry is set
                            // to null so doUp and doDown stop there, which leaves the ring holding
                            // at most length minus one lines. With length 3 and historyIndex 2,
                            // the line goes to slot 2, historyIndex wraps to 0, slot 0 is nulled
                            // and becomes the selection.
                            if (history != null && line.length() != 0) {
                                history.commandHistory[history.historyIndex] = line.toString();
                                if (++history.historyIndex >= history.commandHistory.length) {
                                    history.historyIndex = 0;
                                }
                                // null marker for testing at get.
                                history.commandHistory[history.historyIndex] = null;
                                history.selectedIndex = history.historyIndex;
                            }
                            line = new StringBuffer();
                            column = 0;
                            return returnValue;
                        case 27:    // ESC
                            state = ESCAPE_SEEN;
                            break;

                        default:
                            // Inserts and redraws the tail; for "ac" at column 1, typing 'b' gives
                            // "abc", writes "bc" and one BS, leaving the cursor after 'b' with
                            // column 2.
                            line.insert(column, ch);

                            // Emit updated tail end
                            // and then back to the intended position.
                            if (echo) {
                                for (int i = column; i < line.length(); i++) {
                                    ttyOut.write(line.charAt(i));
                                }
                                for (int i = column + 1;  i < line.length(); i++) {
                                    ttyOut.write(8);
                                }
                            }
                            column++;
                    }
                    break;

                // ESC [ A, B, C and D map to up, down, right and left; any other final character
                // is ignored, and the state returns to plain input in every case.
                case ESCAPE_BRACKET_SEEN:
                    if (ch == 'A')
                        doUp(history);
                    else if (ch == 'B')
                        doDown(history);
                    else if (ch == 'C')
                        doRight();
                    else if (ch == 'D')
                        doLeft();
                        // ignore everything else
                    state = BUILDING_LINE;
            }
        }
        // Errors for read operations:
        // throw away the line being built.
        if (line.length() != 0)
            line = new StringBuffer();
        // End of input drops the partial line and gives the same "(eof)" string as CTRL-D on an
        // empty line.
        column = 0;
        return "(eof)";
    }

    /**
     * Moves the selection back one slot, wrapping from 0 to the last slot, and moves only if that
     * slot is non-null, so navigation stops at the null marker or at slots never filled.
     */
    private void doUp(CoreBufferedReader.HistoryBuffer history) {
        if (history != null) {
            int newSelection = history.selectedIndex;
            if (--newSelection < 0)
                newSelection = history.commandHistory.length - 1;
            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    /**
     * Moves the selection forward one slot, wrapping to 0 past the end, with the same non-null
     * test as doUp.
     */
    private void doDown(CoreBufferedReader.HistoryBuffer history) {
        if (history != null) {
            int newSelection = history.selectedIndex;
            newSelection++;
            if (newSelection >= history.commandHistory.length) {
                newSelection = 0;
            }
            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    /**
     * Blanks the displayed line by going home, writing one space per buffered character and going
     * home again; the buffer is untouched and column ends at 0.
     */
    private void doErase() {
        // get out
        doHome();
        while (column < line.length()) {
            ttyOut.write(' ');
            column++;
        }
        // then back in
        doHome();
    }

    /**
     * Redraws the whole line with doLine, leaving the cursor and column at the end.
     */
    private void doEnd() {
        doLine();
    }

    private void doHome() {
        for (int i = 0; i < column; i++) {
            ttyOut.write(8);
        }
        column = 0;
    }

    /**
     * Erases while the old line is still in the buffer, so exactly the old text is blanked, then
     * loads the chosen entry and draws it with the cursor at its end.
     */
    private void selectHistoryLine(CoreBufferedReader.HistoryBuffer history, int index) {
        history.selectedIndex = index;
        doErase();
        line = new StringBuffer(history.commandHistory[history.selectedIndex]);
        doLine();
    }

    /**
     * Erases, then writes every buffered character, so column ends equal to line.length().
     */
    private void doLine() {
        doErase();
        while (column < line.length()) {
            ttyOut.write(line.charAt(column));
            column++;
        }
    }

    private void doLeft() {
        if (column != 0) {
            ttyOut.write(8);
            column--;
        }
    }

    private void doRight() {
        if (column < line.length()) {
            ttyOut.write(line.charAt(column));
            column++;
        }
    }

    /**
     * For "abcd" with the cursor at index 1, deleting gives "acd", writes "cd", a space to blank
     * the old last cell, one BS, then two BS, bringing the cursor back to index 1.
     */
    private void removeCharAt(int index) {
        line.deleteCharAt(index);
        if (echo) {
            for (int i = index; i < line.length(); i++) {
                ttyOut.write(line.charAt(i));
            }
            // We now have: . . . remaining_char <gap> <char under cursor>. . .
            // Output a <space> to obscure the <gap> then a <bs> to move as we desire.
            ttyOut.write(' ');
            ttyOut.write(8);
            // Slide from previous content to empty column.

            for (int i = index; i < line.length(); i++) {
                ttyOut.write(8);
            }
        }
    }
}
