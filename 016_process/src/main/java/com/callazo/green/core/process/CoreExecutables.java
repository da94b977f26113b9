package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Finds the process class of a command name. The commands are the classes of the executable
 * package named in the resource "commands.list" beside this class (one simple class name a
 * line, '#' starts a comment). Each is run by the names in its CoreProcInfo.commandNames, or by
 * its class name in lower case; names are matched without regard to case. A name with a '.' is
 * taken as the full name of a process class.
 */
public final class CoreExecutables {
    private static final CJTrace trace = new CJTrace(CoreExecutables.class);
    static final String PACKAGE = "com.callazo.green.core.process.executable";
    static final String LIST = "commands.list";

    private static SortedMap<String, Class<? extends CoreProcess>> byName;

    private CoreExecutables() {
    }

    /** The class of the command, or null when there is none of that name. */
    public static Class<? extends CoreProcess> find(String name) {
        if (name == null || name.isEmpty())
            return null;
        if (name.indexOf('.') > 0)
            return loadProcessClass(name);
        return commands().get(name.toLowerCase(Locale.ROOT));
    }

    /** Every command name with its class, in name order. */
    public static SortedMap<String, Class<? extends CoreProcess>> getCommands() {
        return Collections.unmodifiableSortedMap(commands());
    }

    /** What the class tells about itself through its static getProcInfo(); null when it has none. */
    public static CoreProcInfo getProcInfo(Class<?> type) {
        try {
            Method method = type.getMethod("getProcInfo");
            Object info = method.invoke(null);
            return info instanceof CoreProcInfo ? (CoreProcInfo) info : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static synchronized SortedMap<String, Class<? extends CoreProcess>> commands() {
        if (byName != null)
            return byName;
        SortedMap<String, Class<? extends CoreProcess>> map = new TreeMap<String, Class<? extends CoreProcess>>();
        InputStream list = CoreExecutables.class.getResourceAsStream(LIST);
        if (list == null)
            trace.error("command list " + LIST + " not found", null);
        else {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int hash = line.indexOf('#');
                    String className = (hash >= 0 ? line.substring(0, hash) : line).trim();
                    if (className.isEmpty())
                        continue;
                    Class<? extends CoreProcess> type = loadProcessClass(PACKAGE + "." + className);
                    if (type != null)
                        register(map, type);
                }
            } catch (IOException e) {
                trace.error("cannot read command list " + LIST, e);
            }
        }
        byName = map;
        return map;
    }

    private static void register(Map<String, Class<? extends CoreProcess>> map, Class<? extends CoreProcess> type) {
        CoreProcInfo info = getProcInfo(type);
        String names = info != null && info.commandNames != null ? info.commandNames : type.getSimpleName();
        for (String name : names.split(",")) {
            String key = name.trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty())
                continue;
            Class<? extends CoreProcess> old = map.put(key, type);
            if (old != null && old != type)
                trace.error("command name " + key + " of " + type.getName() + " hides " + old.getName(), null);
        }
    }

    private static Class<? extends CoreProcess> loadProcessClass(String className) {
        try {
            Class<?> type = Class.forName(className);
            if (CoreProcess.class.isAssignableFrom(type))
                return type.asSubclass(CoreProcess.class);
            trace.error(className + " is no process class", null);
        } catch (ClassNotFoundException | LinkageError e) {
            if (trace.on)
                trace.error("command class " + className + " not available", e);
        }
        return null;
    }
}
