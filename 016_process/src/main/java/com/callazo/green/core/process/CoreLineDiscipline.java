package com.callazo.green.core.process;

/**
 * Line editing above a terminal: reads one edited line at a time and echoes what is typed.
 */
public interface CoreLineDiscipline {
    boolean getEcho();

    /**
     * @return the previous setting
     */
    boolean setEcho(boolean f);

    /**
     * @return the line without its terminator, or "(eof)" when input ends
     */
    String readLine();

    /**
     * Like readLine, recording the line in history and letting the user pick earlier lines; a
     * null history records nothing.
     */
    String readLine(CoreBufferedReader.HistoryBuffer history);
}
