package com.callazo.green.core.process;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * What a command tells about itself: who it is for, how help shows it, the privilege it needs,
 * its description and usage, and the names it is run by. Each command class holds one in a
 * static field and returns it from its static getProcInfo().
 */
public class CoreProcInfo {
    /** Who a command is meant for: everyone, or developers (help lists these in developer mode only). */
    public enum UserType {
        NORMAL, DEVELOPER
    }

    /** How help shows a command. */
    public enum HelpType {
        /** part of the shell itself */
        INTRINSIC,
        /** listed by plain help */
        COMMON,
        /** listed by "help all" */
        UNCOMMON,
        /** listed by "help all" in developer mode */
        DEVELOPER,
        /** never listed */
        HIDDEN
    }

    public static final UserType USERTYPE_NORMAL = UserType.NORMAL;
    public static final UserType USERTYPE_DEVELOPER = UserType.DEVELOPER;

    public static final HelpType HELPTYPE_INTRINSIC = HelpType.INTRINSIC;
    public static final HelpType HELPTYPE_COMMON = HelpType.COMMON;
    public static final HelpType HELPTYPE_UNCOMMON = HelpType.UNCOMMON;
    public static final HelpType HELPTYPE_DEVELOPER = HelpType.DEVELOPER;
    public static final HelpType HELPTYPE_HIDDEN = HelpType.HIDDEN;

    public UserType userType = USERTYPE_NORMAL;
    public HelpType helpType = HELPTYPE_COMMON;
    /** The functional privilege an operator needs to run the command; 0 for none. */
    public int userPriv = 0;
    public String description = "";
    public String usage = "";
    /**
     * The names the command is run by, comma-separated (e.g. "ab,about"); null means the class
     * name in lower case.
     */
    public String commandNames;
    /** The command's options, for commands that parse their arguments with commons-cli. */
    public Options cliOptions;
    public CommandLineParser parser = new DefaultParser();

    /** The usage text made from cliOptions (the last, full command name, then each option). */
    public String getCliUsage() {
        if (cliOptions == null)
            return usage;
        String name = commandNames == null ? "command" : commandNames.split(",")[commandNames.split(",").length - 1].trim();
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        new HelpFormatter().printHelp(pw, 80, name + " [options]", description, cliOptions, 1, 3, null);
        pw.flush();
        return out.toString();
    }
}
