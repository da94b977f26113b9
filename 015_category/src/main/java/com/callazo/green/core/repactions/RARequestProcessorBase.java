package com.callazo.green.core.repactions;

/**
 * The kinds of alarm actions by their type number, and the names that stand for them in an
 * action's "type" (as reports show them): 0 write to a file, 1 print, 3 send an SNMP trap, 4 run
 * a program, 5 write a value, 8 write to a database.
 */
public class RARequestProcessorBase {
    private static final String[] NAMES = {"file", "print", null, "snmp", "program", "write", null, null, "database"};

    private RARequestProcessorBase() {
    }

    /** The name of the action type; null for a number that is no such type. */
    public static String getName(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : null;
    }
}
