package com.callazo.green.core.process;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A process of the core's command line: one command running in its own thread, with arguments,
 * standard input, output and error, and an environment (user, data session, current node,
 * current directory, variables). A process starts others with exec; they are found by name (see
 * CoreExecutables). The first process is init, the server itself, whose streams are the console.
 * <p>
 * A command (CoreCommandBase, CoreShellBase) gets a copy of its parent's environment; a builtin
 * (CoreBuiltinBase) works in its parent's environment itself, so it may only be started by a
 * process that allows builtins (a shell).
 */
public abstract class CoreProcess extends Thread {
    private static final CJTrace trace = new CJTrace(CoreProcess.class);

    /** exec flag: the caller connects the streams and calls start itself. */
    public static final int EXEC_NO_START = 1;
    /** The status a command ends with when the user interrupted it. */
    public static final int STATUS_INTERRUPTED = 130;

    private static final AtomicInteger nextPid = new AtomicInteger(0);
    /** Data sessions opened by processes, by the id of the process that opened them. */
    private static final Map<Integer, CoreDataSession> dataSessions = new ConcurrentHashMap<Integer, CoreDataSession>();

    /** The first process: the server. Its streams are the console. */
    public static final CoreProcess init = new Init();

    public String[] args;
    public CoreBufferedReader stdin;
    public CoreWriter stdout;
    public CoreWriter stderr;
    /** The terminal the process runs at, if any. */
    public CoreTelnetTty ctty;

    /** The node the process is at (see getCurrentNode), kept for commands that read it as a field. */
    protected CoreNode currentNode;
    /** Set when the process has been sent SIGINT or SIGQUIT; long commands poll them to stop. */
    protected volatile boolean sigint;
    protected volatile boolean sigquit;

    /** Whether the data session was borrowed from another process (gsh -s). */
    protected boolean borrowedSession;

    private final int pid;
    private CoreProcess parentProcess;
    private Environment env;
    private boolean builtinsAllowed;
    private int argIndex = 1;
    private volatile int exitCode;
    private final Map<Integer, CoreSignalHandler> handlers = new ConcurrentHashMap<Integer, CoreSignalHandler>();

    protected CoreProcess() {
        pid = nextPid.getAndIncrement();
        env = new Environment(null);
        setDaemon(true);
    }

    /**
     * Reads the user's answer to a yes/no question from standard input: true for a line that
     * starts with 'y' or 'Y', false for any other line or when input has ended.
     */
    protected boolean getYesNo() {
        String line = stdin == null ? null : stdin.readLine();
        return line != null && line.trim().toLowerCase().startsWith("y");
    }

    /** The command's work; returns its status (0 for success). */
    public abstract int main();

    @Override
    public final void run() {
        setName("core process " + pid + " (" + getCommandName() + ")");
        int status = 2;
        try {
            currentNode = getCurrentNode();
            status = main();
        } catch (CoreProcessInterruptException e) {
            status = STATUS_INTERRUPTED;
        } catch (Throwable t) {
            if (trace.on)
                trace.error(getCommandName() + " failed", t);
            if (stderr != null)
                stderr.println(getCommandName() + ": " + (t.getMessage() != null ? t.getMessage() : t.toString()));
        } finally {
            exitCode = status;
            if (stdout != null)
                stdout.flush();
            if (stderr != null)
                stderr.flush();
            CoreDataSession own = dataSessions.remove(pid);
            if (own != null)
                own.close();
            if (parentProcess != null)
                parentProcess.signal(new CoreSignal(CoreSignal.CHILD_EXIT, this));
        }
    }

    /**
     * Waits for the process to end.
     * @return its status
     */
    public int waitFor() throws InterruptedException {
        join();
        return exitCode;
    }

    /**
     * Makes a child process of the command with the given name and starts it.
     * @see #exec(String, String[], String[], int)
     */
    public CoreProcess exec(String name, String[] args, String[] envVars)
            throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException {
        return exec(name, args, envVars, 0);
    }

    /**
     * Makes a child process of the command with the given name (a command name, or the full name
     * of a process class). The child gets this process's streams, terminal and user.
     * @param args    the arguments, the command name first; null for the name alone
     * @param envVars "name=value" variables set in the child; may be null
     * @param flags   EXEC_NO_START to leave the start to the caller (after it connects the
     *                streams); 0 to start the child now
     * @throws CoreProcessNotFoundException when there is no such command
     * @throws CoreProcessCreationException when it may not be run from here or by this user
     */
    public CoreProcess exec(String name, String[] args, String[] envVars, int flags)
            throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
        Class<? extends CoreProcess> type = CoreExecutables.find(name);
        if (type == null)
            throw new CoreProcessNotFoundException(name + ": command not found");
        boolean builtin = CoreBuiltinBase.class.isAssignableFrom(type);
        if (builtin && !builtinsAllowed)
            throw new CoreProcessCreationException(name + ": a builtin command can only be run from a shell");
        CoreProcInfo info = CoreExecutables.getProcInfo(type);
        UserSession user = getUser();
        if (info != null && info.userPriv != 0 && user != null && !user.getOperator().hasFunctionalPrivilege(info.userPriv))
            throw new CoreProcessCreationException(name + ": requires the privilege " + PrivilegeSet.getPrivilegeDisplayName(info.userPriv));
        CoreProcess child;
        try {
            child = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new CoreProcessCreationException(name + ": " + e, e);
        }
        child.parentProcess = this;
        child.args = args != null ? args : new String[] {name};
        child.env = builtin ? env : new Environment(env);
        child.builtinsAllowed = builtin && builtinsAllowed;
        if (envVars != null) {
            for (String var : envVars) {
                int eq = var.indexOf('=');
                if (eq > 0)
                    child.env.vars.put(var.substring(0, eq), var.substring(eq + 1));
            }
        }
        child.stdin = stdin;
        child.stdout = stdout;
        child.stderr = stderr;
        child.ctty = ctty;
        if ((flags & EXEC_NO_START) == 0)
            child.start();
        return child;
    }

    /** Runs signal handlers: the handler set for the signal's number, if any. */
    public int signal(CoreSignal signal) {
        if (signal.getNumber() == CoreSignal.SIGINT)
            sigint = true;
        else if (signal.getNumber() == CoreSignal.SIGQUIT)
            sigquit = true;
        CoreSignalHandler handler = handlers.get(signal.getNumber());
        return handler == null ? 0 : handler.handle(signal);
    }

    /** Sets the handler of a signal number; null removes it. */
    public void setHandler(int signalNumber, CoreSignalHandler handler) {
        if (handler == null)
            handlers.remove(signalNumber);
        else
            handlers.put(signalNumber, handler);
    }

    public int getPID() {
        return pid;
    }

    public CoreProcess getParentProcess() {
        return parentProcess;
    }

    /** The process that started this one (see getParentProcess); null for init. */
    public CoreProcess getParent() {
        return parentProcess;
    }

    /** The name the process was started by (its first argument). */
    public String getCommandName() {
        return args != null && args.length > 0 ? args[0] : getClass().getSimpleName().toLowerCase();
    }

    public CoreBufferedReader getStdin() {
        return stdin;
    }

    public CoreWriter getStdout() {
        return stdout;
    }

    public CoreWriter getStderr() {
        return stderr;
    }

    /** Whether standard input is a terminal the user types at. */
    public boolean isInteractive() {
        return !isStdinRedirected();
    }

    /** Whether standard input is a file or pipe rather than a terminal. */
    public boolean isStdinRedirected() {
        return stdin == null || !stdin.isTerminal();
    }

    // ---- arguments

    /** The whole argument vector: the command name, then its arguments (args[1] is the first). */
    public String[] getArgs() {
        return args == null ? new String[0] : args.clone();
    }

    public boolean hasMoreArgs() {
        return args != null && argIndex < args.length;
    }

    /** The next argument, or defaultValue when there are no more. */
    public String nextStringArg(String defaultValue) {
        return hasMoreArgs() ? args[argIndex++] : defaultValue;
    }

    /** Takes the next argument if it is the given text; whether it was. */
    public boolean nextStringArgIs(String text) {
        if (hasMoreArgs() && args[argIndex].equals(text)) {
            argIndex++;
            return true;
        }
        return false;
    }

    /** Takes the next argument if it is a whole number; otherwise leaves it and gives defaultValue. */
    public int nextIntArg(int defaultValue) {
        if (!hasMoreArgs())
            return defaultValue;
        try {
            int value = Integer.parseInt(args[argIndex].trim());
            argIndex++;
            return value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The node the next argument names, evaluated from the current node; defaultNode when there
     * are no more arguments.
     * @throws com.callazo.green.common.CJRuntimeException when the argument names no node (the command ends with status 2)
     */
    public CoreNode nextNodeArg(CoreNode defaultNode) {
        if (!hasMoreArgs())
            return defaultNode;
        String expression = args[argIndex++];
        try {
            return getCurrentNode().evalToNode(expression);
        } catch (com.callazo.green.core.data.CoreExpressionException e) {
            throw new com.callazo.green.common.CJRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The node the next argument names, evaluated from the current node; the current node when
     * there are no more arguments.
     * @throws com.callazo.green.common.CJRuntimeException when the argument names no node (the command ends with status 2)
     */
    public CoreNode nextNodeArg() {
        return nextNodeArg(getCurrentNode());
    }

    /** Takes all remaining arguments, joined by single spaces ("" when there are none). */
    public String nextArgs() {
        StringBuilder out = new StringBuilder();
        while (hasMoreArgs()) {
            if (out.length() > 0)
                out.append(' ');
            out.append(args[argIndex++]);
        }
        return out.toString();
    }

    /** Prints the command's usage to stderr; returns status 2. */
    public int usageError() {
        CoreProcInfo info = CoreExecutables.getProcInfo(getClass());
        if (info != null && info.usage != null && !info.usage.isEmpty())
            stderr.println("usage: " + info.usage);
        else
            stderr.println(getCommandName() + ": bad arguments");
        return 2;
    }

    // ---- environment

    /** The user the process works for; null for the server itself. */
    public UserSession getUser() {
        return env.user;
    }

    public void setUser(UserSession user) {
        env.user = user;
    }

    /** The user's operator; the system's own operator when there is no user. */
    public Operator getOperator() {
        UserSession user = getUser();
        return user != null ? user.getOperator() : Operator.getRootOperator();
    }

    /**
     * Runs the command as a child process with the arguments (the command name first) and waits
     * for it; a command that can't be started is told on stderr.
     * @return the child's status; 127 when it could not be started
     */
    public int simpleExec(String name, String[] args) {
        try {
            return exec(name, args, null).waitFor();
        } catch (CoreProcessNotFoundException | CoreProcessCreationException e) {
            stderr.println(e.getMessage());
            return 127;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 127;
        }
    }

    /** Lets this process start builtins, which then work in its environment. */
    protected void allowBuiltins() {
        builtinsAllowed = true;
    }

    /** Works in the parent's environment itself (its data session, node, directory and variables). */
    protected void claimBuiltinMode() {
        if (parentProcess != null)
            env = parentProcess.env;
    }

    /**
     * Opens a data session of this process's own for its operator, closed when the process ends, and positions
     * the current node at the inherited one's path (the root when there is none).
     * @throws CJRuntimeException when the core database is not available
     */
    protected void openDataSession() {
        CoreDataSession session;
        try {
            session = CoreDataSession.open(getUser(), 0);
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException("could not open a data session: " + e.getMessage());
        }
        dataSessions.put(pid, session);
        useSession(session);
    }

    /**
     * Works in the data session that process #id opened (borrowing it).
     * @throws CJRuntimeException when there is no such session
     */
    protected void openDataSession(int id) {
        CoreDataSession session = dataSessions.get(id);
        if (session == null)
            throw new CJRuntimeException("no data session #" + id);
        borrowedSession = true;
        useSession(session);
    }

    private void useSession(CoreDataSession session) {
        CoreNode inherited = env.currentNode;
        env.session = session;
        env.currentNode = null;
        if (inherited != null) {
            try {
                env.currentNode = session.getRoot().evalToNode(inherited.getPath());
            } catch (CoreExpressionException e) {
                // the inherited node is gone: start at the root
            }
        }
        currentNode = getCurrentNode();
    }

    /** The node the process is at: the data session's root unless set. Null without a session. */
    public CoreNode getCurrentNode() {
        if (env.currentNode == null && env.session != null)
            env.currentNode = env.session.getRoot();
        return env.currentNode;
    }

    public void setCurrentNode(CoreNode node) {
        env.currentNode = node;
        currentNode = node;
    }

    /** The current node's path; "" without a session. */
    public String getCurrentNodePath() {
        CoreNode node = getCurrentNode();
        return node == null ? "" : node.getPath();
    }

    /** The last element of the current node's path ("/" at the root). */
    public String getCurrentNodeName() {
        String path = getCurrentNodePath();
        if (path.equals("/") || path.isEmpty())
            return path;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The directory relative file names start from: the system directory unless set. */
    public File getCurrentDirectory() {
        if (env.currentDirectory == null) {
            File system = Core.getSystemDirectory();
            env.currentDirectory = system.isDirectory() ? system : new File(System.getProperty("user.dir")).getAbsoluteFile();
        }
        return env.currentDirectory;
    }

    public void setCurrentDirectory(File dir) {
        env.currentDirectory = dir.getAbsoluteFile();
    }

    /** The file of the name: below the system directory for "~/", else relative to the current directory unless absolute. */
    public File getRelativeFile(String name) {
        if (name.startsWith("~/"))
            return new File(Core.getSystemDirectory(), name.substring(2));
        File file = new File(name);
        return file.isAbsolute() ? file : new File(getCurrentDirectory(), name);
    }

    /** A variable of this process, or else of the process it inherited its environment from. */
    public Object getObjectVar(String name) {
        for (Environment e = env; e != null; e = e.inherited) {
            Object value = e.vars.get(name);
            if (value != null)
                return value;
        }
        return null;
    }

    /** A variable of this process (see getObjectVar); the default when it is unset. */
    public Object getObjectVar(String name, Object defaultValue) {
        Object value = getObjectVar(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Ends the command when the user interrupted it (see signal).
     * @throws CoreProcessInterruptException after SIGINT or SIGQUIT
     */
    protected void checkAbort() {
        if (sigint || sigquit)
            throw new CoreProcessInterruptException();
    }

    /** Waits the milliseconds; an interrupt ends the wait early and stays set. */
    protected void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The value in upper-case hexadecimal, at least digits long (padded with zeros). */
    protected String toHex(int value, int digits) {
        String hex = Integer.toHexString(value).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < digits; i++)
            sb.append('0');
        return sb.append(hex).toString();
    }

    /** The byte (0 to 255) in upper-case hexadecimal, at least digits long. */
    protected String toHex(byte value, int digits) {
        return toHex(value & 0xFF, digits);
    }

    public String getStringVar(String name, String defaultValue) {
        Object value = getObjectVar(name);
        return value == null ? defaultValue : value.toString();
    }

    /** Sets a variable in this process's environment (the parent's too, for a builtin). */
    public void setLocalObjectVar(String name, Object value) {
        if (value == null)
            env.vars.remove(name);
        else
            env.vars.put(name, value);
    }

    /** User, data session, current node and directory, variables. */
    private static final class Environment {
        final Environment inherited;
        final Map<String, Object> vars = new ConcurrentHashMap<String, Object>();
        UserSession user;
        CoreDataSession session;
        CoreNode currentNode;
        File currentDirectory;

        Environment(Environment from) {
            inherited = from;
            if (from != null) {
                user = from.user;
                session = from.session;
                currentNode = from.currentNode;
                currentDirectory = from.currentDirectory;
            }
        }
    }

    /** The server itself: the parent of the processes it starts, never run. */
    private static final class Init extends CoreProcess {
        Init() {
            args = new String[] {"init"};
            stdin = new CoreBufferedReader(new InputStreamReader(System.in), "console");
            stdout = new CoreWriter(System.out, "console", CoreWriter.Type.CONSOLE);
            stderr = new CoreWriter(System.err, "console", CoreWriter.Type.CONSOLE);
        }

        @Override
        public int main() {
            return 0;
        }
    }
}
