/*
 * Prints help for the command line. With no argument or "all" it lists one line per command class;
 * with any other argument it shows that one command's description and usage. Both paths read each
 * class's CoreProcInfo through CoreExecutables and hide developer-only commands unless the user is
 * a developer. Names come from displayName.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreExecutables;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the commands of the command line, or tells about one of them.
 */
public class Help extends CoreCommandBase {
    /**
     * The help data of this command itself. The static block below fills it once, and getProcInfo
     * hands back this same object.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Lists the commands, or shows the usage of one";
        info.usage = "help ............ lists the common commands\r\n"
                + "help all ........ lists all commands\r\n"
                + "help <command> .. shows what the command does and its usage";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int commandMain() {
        String arg = nextStringArg(null);
        boolean developer = CoreProduct.isDeveloper(getUser());
        // Any argument other than none or exactly "all" is taken as a command name further down.
        if (arg == null || arg.equals("all")) {
            boolean all = arg != null;
            // one line per command class, under its last (full) name
            Map<Class<? extends CoreProcess>, String> listed = new LinkedHashMap<Class<? extends CoreProcess>, String>();
            // A class with several names shows up once per name in this map. Keying by class keeps
            // one line for it, at the place its first name is met. Each later put stores the same
            // display name again.
            for (Map.Entry<String, Class<? extends CoreProcess>> entry : CoreExecutables.getCommands().entrySet()) {
                CoreProcInfo procInfo = CoreExecutables.getProcInfo(entry.getValue());
                // A class with no proc info is never listed.
                if (procInfo != null && isListed(procInfo, all, developer))
                    listed.put(entry.getValue(), displayName(entry.getValue(), procInfo));
            }
            for (Map.Entry<Class<? extends CoreProcess>, String> entry : listed.entrySet()) {
                // Only the first line of the description is shown. For example, "Lists x\nmore"
                // becomes "Lists x".
                String description = CoreExecutables.getProcInfo(entry.getKey()).description.trim();
                int lineEnd = description.indexOf('\n');
                if (lineEnd >= 0)
                    description = description.substring(0, lineEnd).trim();
                // %-16s pads the name to 16 columns. A longer name is not cut; it pushes the
                // description to the right.
                stdout.println(String.format("%-16s %s", entry.getValue(), description));
            }
            if (!all)
                stdout.println("Type 'help all' for all commands, 'help <command>' for one.");
            return 0;
        }
        Class<? extends CoreProcess> type = CoreExecutables.find(arg);
        CoreProcInfo procInfo = type == null ? null : CoreExecutables.getProcInfo(type);
        // A developer command asked for by a non-developer gets the same message and status 2 as
        // an unknown name. Only userType is checked here, so a command hidden from the lists can
        // still be shown by name.
        if (procInfo == null || (procInfo.userType == CoreProcInfo.USERTYPE_DEVELOPER && !developer)) {
            stderr.println("help: no command " + arg);
            return 2;
        }
        stdout.println(displayName(type, procInfo) + " - " + procInfo.description.trim());
        // When cliOptions are set, the usage is built from them and the usage text is ignored.
        String usage = procInfo.cliOptions != null ? procInfo.getCliUsage() : procInfo.usage;
        if (usage != null && !usage.isEmpty())
            stdout.println("usage: " + usage);
        return 0;
    }

    /**
     * Hidden commands are never listed and developer commands only in developer mode; plain help
     * lists the shell's own and the common commands.
     */
    static boolean isListed(CoreProcInfo procInfo, boolean all, boolean developer) {
        if (procInfo.helpType == CoreProcInfo.HELPTYPE_HIDDEN)
            return false;
        if (!developer && (procInfo.userType == CoreProcInfo.USERTYPE_DEVELOPER || procInfo.helpType == CoreProcInfo.HELPTYPE_DEVELOPER))
            return false;
        return all || procInfo.helpType == CoreProcInfo.HELPTYPE_COMMON || procInfo.helpType == CoreProcInfo.HELPTYPE_INTRINSIC;
    }

    /**
     * Example: commandNames "gsh, shell" splits into two names and gives "shell". Without
     * commandNames, class Help gives "help".
     */
    private static String displayName(Class<?> type, CoreProcInfo procInfo) {
        if (procInfo.commandNames == null)
            return type.getSimpleName().toLowerCase();
        String[] names = procInfo.commandNames.split(",");
        return names[names.length - 1].trim();
    }
}
