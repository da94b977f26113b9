/*
 * Implements the Ajaxdebug command, which sets where capture output goes for three channels:
 * request, response and betwixt. The static captureTable holds each channel's output stream, file
 * name and realm filter, and setAjaxOptions changes it from the command arguments. The static get
 * methods let other code fetch a channel's stream, getting null when capture is off or the realm
 * filter doesn't match. Being static, the table is shared by every instance and outlives a single
 * command run.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Ajaxdebug extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    /**
     * Indexes into captureTable, one per channel.
     */
    private static int REQUEST_INDEX = 0;
    private static int RESPONSE_INDEX = 1;
    private static int BETWIXT_INDEX = 2;

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 212;
        info.description = "Allows the content of the ajax message traffic to be captured to a file or the console.";
        info.usage =
                "Ajaxdebug [on|clear|off|request|response|betwixt] [filename|stdout]" +
                        "Ajaxdebug id <realmid>  - limits the debug messages to just the realm id you are interested in";
    }


    public final static CoreProcInfo getProcInfo() {
        return info;
    }

    private static class CaptureData {
        public OutputStream contentStream;
        public String fileName;
        public String realmId;
    }

    /**
     * Every field starts null, so each channel starts with capture off and no realm filter.
     */
    static CaptureData[] captureTable = {new CaptureData(), new CaptureData(),new CaptureData()};

    /**
     * A null filter matches any id; with filter "7", id "7" gets the stream and id "8" gets null.
     */
    public static OutputStream getRequestOutputStream(String messageTypeId) {
        if (captureTable[REQUEST_INDEX].realmId == null || captureTable[REQUEST_INDEX].realmId.equals(messageTypeId))
            return captureTable[REQUEST_INDEX].contentStream;
        return null;
    }

    public static OutputStream getResponseOutputStream(String realmId) {
        if (captureTable[RESPONSE_INDEX].realmId == null || captureTable[RESPONSE_INDEX].realmId.equals(realmId))
            return captureTable[RESPONSE_INDEX].contentStream;
        return null;
    }

    public static OutputStream getBetwixtOutputStream(String realmId) {
        if (captureTable[BETWIXT_INDEX].realmId == null || captureTable[BETWIXT_INDEX].realmId.equals(realmId))
            return captureTable[BETWIXT_INDEX].contentStream;
        return null;
    }

    @Override
    public int builtinMain() {
        try {
            // No argument gives "", which selects the capture-everything branch.
            String subcommand = nextStringArg("");
            return setAjaxOptions(subcommand);
        } catch (Exception e) {
            stdout.println("Exception occured:" + e.toString());
            return 2;
        }
    }

    /**
     * Returns 2 only when a capture file can't be opened; unknown commands print a message and
     * still return 0.
     */
    private int setAjaxOptions(String command) {
        int captureIndex = -1;
        String messageTypeId = null;
        // allow for evaluating against lower case.
        command = command.toLowerCase();
        // we are turning on a particular type of tracing....
        if (command.equals("request"))
            captureIndex = REQUEST_INDEX;
        else if (command.equals("response"))
            captureIndex = RESPONSE_INDEX;
        else if (command.equals("betwixt"))
            captureIndex = BETWIXT_INDEX;
        else if (command.equals("id"))
                messageTypeId = nextStringArg("");

        // Switching one channel closes its old stream before opening the new one and leaves that
        // channel's realm filter unchanged.
        if (captureIndex != -1) {
            captureTable[captureIndex].fileName = nextStringArg("stdout");
            turnoff(captureTable[captureIndex].contentStream);
            // The target name is matched ignoring case, so "STDOUT" also selects the console.
            if (captureTable[captureIndex].fileName.equalsIgnoreCase("stdout"))
                captureTable[captureIndex].contentStream = System.out;
            else {
                try {
                    captureTable[captureIndex].contentStream = new FileOutputStream(captureTable[captureIndex].fileName);
                } catch (FileNotFoundException e) {
                    // On failure the channel is off, but fileName keeps the name that failed.
                    captureTable[captureIndex].contentStream = null;
                    stdout.println("Unable to open capture file: " + e.toString());
                    return 2;
                }
            }
            // if they just entered the 1st option....capture everything
        } else if (command.length()==0 || command.equals("id")) {
            // Every channel goes to System.out with the filter set to the given id, or cleared to
            // null when no argument was given.
            for (int i=0; i<captureTable.length; i++) {
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = System.out;
                captureTable[i].fileName = "stdout";
                captureTable[i].realmId = messageTypeId;
            }
             // we are clearing a particular type of tracing
        } else if (command.equals("clear")) {
            // Channel names after "clear" are compared case-sensitively, unlike the subcommand
            // itself.
            String clearWhat = nextStringArg("");
            if (clearWhat.equals("request"))
                captureIndex = REQUEST_INDEX;
            else if (clearWhat.equals("response"))
                captureIndex = RESPONSE_INDEX;
            else if (clearWhat.equals("betwixt"))
                captureIndex = BETWIXT_INDEX;
            if (captureIndex != -1) {
                // Closes the stream and deletes its file before forgetting the channel; a console
                // channel is neither closed nor deleted.
                emptyOut(captureTable[captureIndex].contentStream, captureTable[captureIndex].fileName);
                captureTable[captureIndex].contentStream = null;
                captureTable[captureIndex].fileName = null;
                captureTable[captureIndex].realmId = null;
            }
            else {
                stdout.println("Clear either the 'request', 'response', or 'betwixt'.");
            }
            // we are turning everything off
        } else if (command.equals("off")) {
            // Turns all three channels off and clears their names and filters.
            for (int i=0; i<captureTable.length; i++) {
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = null;
                captureTable[i].fileName = null;
                captureTable[i].realmId = null;
            }
        } else {
            stdout.print("Unknown reporttrace command [" + command + "]");
        }
        return 0;
    }

    /**
     * System.out is never closed because it is shared with the rest of the process; close errors
     * are ignored.
     */
    private void turnoff(OutputStream outputWriter) {
        if (outputWriter != null) {
            if (outputWriter != System.out) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Like turnoff, but also deletes the capture file named by filename once it is closed.
     */
    private void emptyOut(OutputStream outputWriter, String filename) {
        if (outputWriter != null) {
            if (outputWriter != System.out) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                }
                File deleteMe = new File(filename);
                deleteMe.delete();
            }
        }
    }

}
