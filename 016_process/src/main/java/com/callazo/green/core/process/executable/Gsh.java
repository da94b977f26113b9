/*
 * Runs a small command interpreter with pipes, redirection and variables, on top of CoreShellBase.
 * shellMain reads the options in a fixed order and then picks one input source: a -c command line,
 * a script file, redirected stdin or interactive input. Each line goes through
 * interpretCommandLine to parseCommandLine, which scans characters with a pushback reader and
 * fills one CommandContext per command. execute runs that command at each ';', '|' or end of line.
 * Words expand %variables, quotes and backquotes, and a backquote runs a nested gsh -c.
 * lastReturnValue is shared state that each command updates and that %? reads.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBufferedReader;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CorePushbackReader;
import com.callazo.green.core.process.CoreShellBase;
import com.callazo.green.core.process.CoreWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a simple extensible command line interpreter for Green Control Java
 * command line environment.
 */
public class Gsh extends CoreShellBase {
    /**
     * Logging in execute, evaluateCommandLine and ParseException only happens when this tracer's
     * detail or verbose flag is set.
     */
    private static final CJTrace trace = new CJTrace(Gsh.class);

    /**
     * This metadata object is shared by every Gsh instance; the static block fills it once, when
     * the class loads.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "The Green SHell (a bash wannabe)";
        // This usage text lists the options in the same order that shellMain checks them, which is
        // why they must appear in that order.
        info.usage = "gsh [<options>]\r\n"
                + "    starts an interactive shell\r\n"
                + "gsh [<options>] -c <commandline>  \r\n"
                + "    evaluates command line after -c then exits\r\n"
                + "gsh [<options>] <filename> [<args...>] \r\n"
                + "    reads lines from file then exits\r\n"
                + "gsh [<options>] <with redirected or piped input>\r\n"
                + "    reads lines from stdin then exits\r\n"
                + "<options> = [-b | -s <id>] [-n <path>] [-z <filepath>]\r\n"
                + "  -b           = use builtin mode (uses parent's enviromnent)\r\n"
                + "  -s <id>      = use existing data session #<id>\r\n"
                + "  -n <path>    = positions current node at <path>\r\n"
                + "  -w           = use web responses\r\n"
                + "Note: -b and -s are mutually exclusive.\r\n"
                + "      All options must appear in the order specified.\r\n";
    }

    /**
     * Returns the shared static info object itself, not a copy, so any change a caller makes is
     * seen everywhere.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Set only by the -w option; in the shown code it only changes the help hint that a command
     * line error prints.
     */
    boolean useWebResponse = false;
    String dirToZip = null;
    String zipFileName = null;
    boolean removeZipDir = false;

    @Override
    protected String makePromptString() {
        // A PROMPT shell variable replaces the default template. Each %NAME is expanded through
        // getShellVariable, so %PWXN gives the node name or the directory name depending on
        // shell.mode, and %HASHDOLLAR gives '#' for administrators.
        return evaluatePrompt(getShellVariable("PROMPT",
                "[%USER@%HOSTNAME %PWXN]%BORROWED%CLOSED%PENDING%HASHDOLLAR "));
    }

    @Override
    public int shellMain() {
        // Options are checked one after another, each at most once, so an option given out of
        // order is not seen as an option and falls through to the filename or -c checks.
        if (nextStringArgIs("-s")) {
            // -2 is the fallback nextIntArg returns here, so it marks a missing or unparsable
            // session number after -s.
            int sessionId = nextIntArg(-2);
            if (sessionId == -2) {
                stderr.println("gsh: bad session ID given for -s option");
                return usageError();
            }
            // The data session is opened, or builtin mode claimed, before -n, because -n resolves
            // its path from getCurrentNode.
            openDataSession(sessionId);
        } else if (nextStringArgIs("-b"))
            claimBuiltinMode();
        else
            openDataSession();
        allowBuiltins();
        if (nextStringArgIs("-n")) {
            String path = nextStringArg(null);
            if (path == null) {
                stderr.println("gsh: no argument given for the -n option");
                return usageError();
            }
            try {
                // The path is resolved relative to the current node; a CJException from resolving
                // it makes the shell exit with 2 instead of going on.
                setCurrentNode(getCurrentNode().evalToNode(path));
            } catch (CJException e) {
                stderr.println("gsh: can't change to node path " + path);
                return 2;
            }
        }
        if (nextStringArgIs("-w")) {
            useWebResponse = true;
        }
        if (nextStringArgIs("-c")) {
            // With -c, everything that nextArgs returns is run as one command line, and its result
            // becomes the shell's exit code.
            return interpretCommandLine(nextArgs());
        }
        // The first argument left after the options is taken as a script filename; a null from
        // nextStringArg means there are no more arguments.
        String fileName = nextStringArg(null);
        if (fileName != null) {
            // read commands from file
            return doFileInput(fileName);
        }
        if (isStdinRedirected()) {
            // read commands from redirected or piped input
            return interpretRedirInput();
        }
        // read commands from interactive user
        return interpretUserInput();
    }

    @Override
    protected int interpretCommandLine(String commandLine) {
        try {
            // Any ParseException from the parser, or from nested quote, variable and backquote
            // handling, lands in the catch below. A syntax error therefore never ends the shell;
            // the line just reports 127.
            return parseCommandLine(commandLine);
        } catch (ParseException e) {
            stderr.println("Command line error: "
                    + e.getLocalizedMessage()
                    + "\r\n"
                    + "Type "
                    + (useWebResponse ? "'shell help'" : "'help'")
                    + " for a list of available commands.");
            return 127;
        }
    }

    /**
     * Holds the code of the last command that execute ran, including commands in the middle of a
     * pipe chain; %? reports its lower 7 bits.
     */
    int lastReturnValue;

    /**
     * Scans the line one character at a time. Words build up the current CommandContext, '<' and
     * '>' set its redirections, and ';', '|' or end of line run it through execute. A pipe chain
     * runs each stage to completion before the next starts: the output goes to a temporary file
     * named pipe<PID>.<depth>, and the next stage reads that file. Example for "a | b | c": a
     * writes pipeP.1; b reads pipeP.1, writes pipeP.2, and pipeP.1 is deleted; at the end of the
     * line c reads pipeP.2, which is then deleted.
     */
    private int parseCommandLine(String commandLine) throws ParseException {

        // we allow limited commenting if the line starts with one
        if (commandLine.trim().startsWith("#"))
            return 0;

        // The pushback buffer of 200 lets the parser put back characters it has peeked at, such as
        // the character after a run of '>'.
        CorePushbackReader reader = new CorePushbackReader(new StringReader(
                commandLine), 200);
        CommandContext context = new CommandContext();
        int ch;
        // Counts the '|' seen so far in the current pipe chain; it is reset to 0 only at ';',
        // because each '|' stage gets a fresh context but the chain keeps going.
        int pipeDepth = 0;
        while (true) {
            skipWhiteSpace(reader);
            ch = reader.read();
            switch (ch) {
            case -1:
                // no more commands
                if (pipeDepth != 0) {
                    // on a pipe chain
                    context.pipeIn = "pipe" + getPID() + "." + pipeDepth;
                }
                // The exit code of the last command on the line, or 0 if the line had no command,
                // becomes the result of the whole line.
                int retCode = execute(context);
                lastReturnValue = retCode;
                if (context.pipeIn != null) {
                    // delete the pipe in file if we created it
                    getRelativeFile(context.pipeIn).delete();
                }
                return retCode;

            case ';':
                // A null commandName also follows a VAR=value assignment, because parseCommandName
                // returns null for it.
                if (context.commandName == null)
                    throw new ParseException(
                            "can't start a command line with ';' found at column "
                                    + reader.column);
                if (pipeDepth != 0) {
                    // on a pipe chain
                    context.pipeIn = "pipe" + getPID() + "." + pipeDepth;
                }
                // launch the command (or group)
                lastReturnValue = execute(context);
                if (context.pipeIn != null) {
                    // delete the pipe in file if we created it
                    getRelativeFile(context.pipeIn).delete();
                }
                // A fresh context makes sure redirections and arguments from the previous command
                // do not carry over to the next one.
                context = new CommandContext();
                pipeDepth = 0;
                break;

            case '|':
                if (context.commandName == null)
                    throw new ParseException(
                            "can't start a command line with '|' found at column "
                                    + reader.column);

                // The first '|' only sets an output pipe. Later ones read the file from the stage
                // before (depth - 1) and write a new file for this depth, e.g. the second '|'
                // reads pipeP.1 and writes pipeP.2.
                ++pipeDepth;
                if (pipeDepth == 1)
                    context.pipeOut = "pipe" + getPID() + "." + pipeDepth;
                else {
                    // not the first or last command
                    context.pipeIn = "pipe" + getPID() + "."
                            + (pipeDepth - 1);
                    context.pipeOut = "pipe" + getPID() + "." + pipeDepth;
                }
                // lastReturnValue, which %? reports, is assigned from each executed command.
                lastReturnValue = execute(context);
                if (context.pipeIn != null) {
                    // delete the pipe in file if we created it
                    getRelativeFile(context.pipeIn).delete();
                }
                context = new CommandContext();
                break;

            case '<':
                context.redirIn = parseFileName(reader);
                break;

            case '>':
                // count consecutive '>' characters:
                // > stdout, >> stderr, >>> append stdout, >>>> append stderr
                int ch2 = '>';
                int redirMode = 0;
                // The loop starts with the '>' already read and keeps reading while more follow.
                // For ">>x" it counts 2, reads 'x' and stops, and 'x' is pushed back so the
                // filename parse sees it.
                while (ch2 == '>') {
                    ++redirMode;
                    ch2 = reader.read();
                }
                reader.unread(ch2);
                switch (redirMode) {
                case 1:
                    context.redirOut = parseFileName(reader);
                    break;
                case 2:
                    context.redirErr = parseFileName(reader);
                    break;
                case 3:
                    context.redirOut = parseFileName(reader);
                    context.appendOut = true;
                    break;
                // Four or more consecutive '>' all select appending to stderr.
                default:
                    context.redirErr = parseFileName(reader);
                    context.appendErr = true;
                    break;
                }
                break;

            case '&':
                throw new ParseException(
                        "This is not a job control shell.  What's with the '&' at column "
                                + reader.column + "?");

            // An '=' after a command name is taken as an ordinary argument; the fall through sends
            // it to parseArg, which keeps '=' as text.
            case '=':
                if (context.commandName == null)
                    throw new ParseException(
                            "can't start a command line with '=' found at column "
                                    + reader.column);
                // fall through to the default

            default:
                // handle var assignment and starting substitutions
                reader.unread(ch);
                // The first word becomes the command and is also args[0], so the child receives
                // its own name first, like a conventional argv.
                if (context.commandName == null) {
                    context.commandName = parseCommandName(reader);
                    if (context.commandName != null)
                        context.args.add(context.commandName);
                } else
                    context.args.add(parseArg(reader));
                break;
            }
        }
    }

    /**
     * Returns 0 without running anything for a null or empty command name, which covers blank
     * lines and lines that are only assignments. The command's stdin, stdout and stderr default to
     * this shell's own streams; redirections and pipe files replace them, then the child is
     * started and waited for. File streams opened here are closed on every path, and a failure
     * becomes a ParseException.
     */
    private int execute(CommandContext context) throws ParseException {
        if (context.commandName == null)
            return 0;

        if (context.commandName.equals(""))
            return 0;

        if (trace.detail)
            trace.info("execute(" + context.commandName + ","
                    + context.args + ","
                    + context.pipeIn + "," + context.pipeOut + ","
                    + context.redirIn + "," + context.redirOut + ","
                    + context.redirErr + ")");

        CoreBufferedReader in = stdin;
        CoreWriter out = stdout;
        CoreWriter err = stderr;
        FileReader fileIn = null;
        FileWriter fileOut = null;
        FileWriter fileErr = null;
        // The starting value 2 is replaced by the child's exit code or left behind by an
        // exception, so it is never returned.
        int retCode = 2;

        // compute the input stream
        if (context.redirIn != null) {
            // input from file
            try {
                fileIn = new FileReader(getRelativeFile(context.redirIn));
            } catch (FileNotFoundException e) {
                throw new ParseException("input file " + context.redirIn
                        + " not found");
            }
            in = new CoreBufferedReader(fileIn, context.redirIn);
        } else if (context.pipeIn != null) {
            // input from pipe
            try {
                fileIn = new FileReader(getRelativeFile(context.pipeIn));
                in = new CoreBufferedReader(fileIn, context.pipeIn);
            } catch (FileNotFoundException e) {
                in = new CoreBufferedReader();
            }
        }

        // compute the output stream
        if (context.redirOut != null) {
            // output to file
            try {
                fileOut = redirectOutput(context.redirOut, context.appendOut);
            } catch (IOException e) {
                // Only the files already opened are passed for closing; null is passed for the
                // streams not yet opened at this point.
                closeFiles(fileIn, null, null);
                throw new ParseException("could not open output file "
                        + context.redirOut + " " + e);
            }
            // Redirected files are wrapped with the same PIPE writer type as real pipes.
            out = new CoreWriter(fileOut, context.redirOut, CoreWriter.Type.PIPE);
        } else if (context.pipeOut != null) {
            // output to pipe
            try {
                fileOut = redirectOutput(context.pipeOut, false);
            } catch (IOException e) {
                closeFiles(fileIn, null, null);
                throw new ParseException("could not open output pipe "
                        + context.pipeOut + " " + e);
            }
            out = new CoreWriter(fileOut, context.pipeOut, CoreWriter.Type.PIPE);
        }

        // compute the error stream
        if (context.redirErr != null) {
            // error to file
            try {
                fileErr = redirectOutput(context.redirErr, context.appendErr);
            } catch (IOException e) {
                closeFiles(fileIn, fileOut, null);
                throw new ParseException("could not open error file "
                        + context.redirErr + " " + e);
            }
            err = new CoreWriter(fileErr, context.redirErr, CoreWriter.Type.PIPE);
        }

        // create newArgs to run the command
        String newArgs[] = new String[context.args.size()];
        context.args.toArray(newArgs);

        // execute command, wait for the return value
        try {
            // Child process lookup and creation failures are turned into ParseExceptions below, so
            // interpretCommandLine reports them and returns 127.
            CoreProcess child = exec(context.commandName, newArgs, null, 1);

            // connect the streams, start the child, and wait for it's
            // return value
            child.stdin = in;
            child.stdout = out;
            child.stderr = err;
            // The streams have to be assigned before start, so the child writes to the redirected
            // destinations from its first output.
            child.start();
            retCode = child.waitFor();
        } catch (CoreProcessNotFoundException e) {
            closeFiles(fileIn, fileOut, fileErr);
            throw new ParseException(e.getLocalizedMessage());
        } catch (CoreProcessCreationException e) {
            closeFiles(fileIn, fileOut, fileErr);
            throw new ParseException(e.getLocalizedMessage());
        } catch (InterruptedException e) {
            closeFiles(fileIn, fileOut, fileErr);
            throw new ParseException("[process interrupted]");
        }

        // close files
        ParseException fileException = null;
        if (fileIn != null)
            try {
                fileIn.close();
            } catch (IOException e) {
                fileException = new ParseException("could not close input file");
            }
        if (fileOut != null)
            try {
                fileOut.close();
            } catch (IOException e) {
                fileException = new ParseException(
                        "could not close output file");
            }
        if (fileErr != null)
            try {
                fileErr.close();
            } catch (IOException e) {
                fileException = new ParseException("could not close error file");
            }
        if (fileException != null)
            throw fileException;

        return retCode;
    }

    /**
     * Used on the error paths of execute so that file handles opened before the failure are
     * released before the ParseException is thrown.
     */
    private void closeFiles(FileReader fileIn, FileWriter fileOut, FileWriter fileErr) {
        FileHelper.closeQuiet(fileIn);
        FileHelper.closeQuiet(fileOut);
        FileHelper.closeQuiet(fileErr);
    }

    /**
     * Resolves the name against the shell's current directory through getRelativeFile; append
     * selects the '>>>'/'>>>>' modes instead of truncating. It is protected, so a subclass can
     * change where output files go.
     */
    protected FileWriter redirectOutput(String relativeDestFile, boolean append)
            throws IOException {
        return new FileWriter(getRelativeFile(relativeDestFile), append);
    }

    private String parseFileName(CorePushbackReader reader) throws ParseException {
        // true means '=' is kept as part of the word, so "a=b" after a command is a single
        // argument.
        return parseWord(reader, true);
    }

    private String parseArg(CorePushbackReader reader) throws ParseException {
        return parseWord(reader, true);
    }

    /**
     * Reads a word that stops at '='. If an '=' follows, the line starts with an assignment: "X=5"
     * stores 5 in local variable X, and "X=" followed by blank or end of line stores "". Returning
     * null tells parseCommandLine that no command was started.
     */
    private String parseCommandName(CorePushbackReader reader)
            throws ParseException {
        String commandName = parseWord(reader, false);
        int ch = reader.peek();
        if (ch == '=') {
            reader.read();
            ch = reader.peek();
            if (ch == -1 || Character.isWhitespace((char) ch))
                setLocalObjectVar(commandName, "");
            else
                setLocalObjectVar(commandName, parseWord(reader, true));
            return null;
        }
        return commandName;
    }

    /**
     * Builds one word until a blank, end of input or operator character is reached, putting the
     * operator back so parseCommandLine sees it. Quoted parts and expansions are joined on the
     * spot, so ab'c d'%X forms one word.
     */
    private String parseWord(CorePushbackReader reader, boolean ignoreEquals)
            throws ParseException {
        skipWhiteSpace(reader);
        StringBuffer out = new StringBuffer();
        while (true) {
            int ch = reader.read();
            switch (ch) {
            case -1:
                return out.toString();
            case ' ':
            case '\r':
            case '\n':
            case '\f':
            case '\t':
            // '&' also ends a word, so parseCommandLine reaches its '&' case and rejects job
            // control.
            case '&':
            case '|':
            case ';':
            case '<':
            case '>':
                reader.unread(ch);
                return out.toString();
            case '%':
                out.append(parseVar(reader));
                break;
            case '`':
                out.append(parseBackQuotedString(reader));
                break;
            case '\'':
                out.append(parseSingleQuotedString(reader));
                break;
            case '"':
                out.append(parseDoubleQuotedString(reader));
                break;
            case '=':
                if (ignoreEquals) {
                    out.append((char) ch);
                    break;
                }
                reader.unread(ch);
                return out.toString();
            // A caret takes the next character literally, e.g. ^| gives a plain '|' inside a word;
            // a caret at end of input is an error.
            case '^':
                int ch2 = reader.read();
                if (ch2 == -1)
                    throw new ParseException(
                            "expected char following ^ at column "
                                    + reader.column + ", found EOF");
                out.append((char) ch2);
                break;
            default:
                out.append((char) ch);
                break;
            }
        }
    }

    /**
     * Called after the opening quote has been read. Variables and backquotes are expanded inside.
     * A backslash removes itself only before \, %, " and `; before any other character both are
     * kept, so "\n" stays as two characters.
     */
    private String parseDoubleQuotedString(CorePushbackReader reader)
            throws ParseException {
        StringBuffer out = new StringBuffer();
        while (true) {
            int ch = reader.read();
            switch (ch) {
            case -1:
                throw new ParseException(
                        "expected closing double quote at column "
                                + reader.column + ", found EOF instead");
            case '"':
                return out.toString();
            case '%':
                out.append(parseVar(reader));
                break;
            case '`':
                out.append(parseBackQuotedString(reader));
                break;
            case '\\':
                int ch2 = reader.read();
                if (ch2 == -1)
                    throw new ParseException(
                            "expected char following \\ at column "
                                    + reader.column + ", found EOF instead");
                if (ch2 == '\\' || ch2 == '%' || ch2 == '\"' || ch2 == '`')
                    out.append((char) ch2);
                else {
                    out.append('\\');
                    out.append((char) ch2);
                }
                break;
            default:
                out.append((char) ch);
                break;
            }
        }
    }

    /**
     * Collects the text up to the closing backquote and runs it as a nested command line; the
     * output replaces the whole quoted part. Inside, \\, \% and \` are unescaped, and other
     * backslashes are passed through to the nested shell.
     */
    private String parseBackQuotedString(CorePushbackReader reader)
            throws ParseException {
        StringBuffer out = new StringBuffer();
        while (true) {
            int ch = reader.read();
            switch (ch) {
            case -1:
                throw new ParseException("expected closing back quote at column "
                        + reader.column + ", found EOF instead");
            case '`':
                // The nested line is parsed again by a child gsh, so %variables inside backquotes
                // are expanded there rather than here.
                return evaluateCommandLine(out.toString());
            case '\\':
                int ch2 = reader.read();
                if (ch2 == -1)
                    throw new ParseException(
                            "expected char following \\ at column "
                                    + reader.column + ", found EOF instead");
                if (ch2 == '\\' || ch2 == '%' || ch2 == '`')
                    out.append((char) ch2);
                else {
                    out.append('\\');
                    out.append((char) ch2);
                }
                break;
            default:
                out.append((char) ch);
                break;
            }
        }
    }

    /**
     * Single quotes take every character literally up to the closing quote: no %, backquote or
     * backslash handling.
     */
    private String parseSingleQuotedString(CorePushbackReader reader)
            throws ParseException {
        StringBuffer out = new StringBuffer();
        while (true) {
            int ch = reader.read();
            if (ch == -1)
                throw new ParseException(
                        "expected closing single quote at column "
                                + reader.column + ", found EOF instead");
            if (ch == '\'')
                return out.toString();
            out.append((char) ch);
        }
    }

    /**
     * Collects everything parsed for one command: name, arguments, pipe file names and redirection
     * targets. parseCommandLine replaces it after each ';' or '|'.
     */
    private class CommandContext {
        String commandName;
        String pipeIn;
        String pipeOut;
        String redirIn;
        String redirOut;
        String redirErr;
        boolean appendOut = false;
        boolean appendErr = false;
        /**
         * Holds the expanded words in order, with the command name first.
         */
        List args = new ArrayList();
    }

    /**
     * Called after '%' has been read. A digit run is an argument index, e.g. %1 gives args[1], and
     * an index past the end gives "". A letter, '.' or '_' starts a variable name. The special
     * names are ? (last code), # (argument count) and * (all arguments).
     */
    private String parseVar(CorePushbackReader reader) throws ParseException {
        // parse the leading int or identifer
        int ch = reader.read();
        if (ch == -1)
            throw new ParseException("no var name after '%' at column "
                    + reader.column);
        if (ch >= '0' && ch <= '9') {
            reader.unread(ch);
            // parseDecimal reads every consecutive digit, so %12 is index 12, while in %1x the 'x'
            // is put back and becomes ordinary word text.
            int i = parseDecimal(reader);
            if (i < args.length)
                return args[i];
            return "";
        }
        if (Character.isLetter((char) ch) || ch == '.' || ch == '_') {
            reader.unread(ch);
            String varName = parseIdentifier(reader);
            return getShellVariable(varName, "");
        }
        switch (ch) {
        case '?':
            // return the lower 7 bits of the last recorded return value
            return Integer.toString(lastReturnValue & 0x7f);
        case '#':
            // return number of arguments
            return Integer.toString(args.length - 1);
        case '*':
            StringBuffer out = new StringBuffer();
            // Joins args[1] onward with single spaces and no trailing space; if args holds only
            // index 0 it gives "".
            for (int i = 1; i < args.length; i++) {
                out.append(args[i]);
                if (i < args.length - 1)
                    out.append(" ");
            }
            return out.toString();
        default:
            throw new ParseException(
                    "no valid var name found after '%' at column "
                            + reader.column);
        }
    }

    /**
     * Reads one character that must be a letter, '.' or '_', then any further letters, digits, '.'
     * or '_'; the first other character is put back for the caller.
     */
    private String parseIdentifier(CorePushbackReader reader)
            throws ParseException {
        StringBuffer out = new StringBuffer();
        int ch = reader.read();
        if (ch == -1)
            throw new ParseException("expected identifier, found EOF at column "
                    + reader.column);
        if (!(Character.isLetter((char) ch) || ch == '.' || ch == '_')) {
            reader.unread(ch);
            throw new ParseException("expected identifier, found '"
                    + ch + "' at column " + (reader.column + 1));
        }
        out.append((char) ch);
        while (true) {
            ch = reader.read();
            if (ch == -1) break;
            if (Character.isLetter((char) ch) || ch == '.' || ch == '_'
                    || (ch >= '0' && ch <= '9'))
                out.append((char) ch);
            else {
                reader.unread(ch);
                break;
            }
        }
        return out.toString();
    }

    /**
     * Reads a run of ASCII digits and puts back the character that ended it. Digits too large for
     * an int, e.g. 99999999999, cause Integer.parseInt to fail, which is reported as a
     * ParseException.
     */
    private int parseDecimal(CorePushbackReader reader) throws ParseException {
        StringBuffer out = new StringBuffer();
        int ch = reader.read();

        if (ch == -1)
            throw new ParseException(
                    "expected decimal number, found EOF at column "
                            + reader.column);
        if (ch >= '0' && ch <= '9') {
            out.append((char) ch);
            while (true) {
                ch = reader.read();
                if (ch >= '0' && ch <= '9')
                    out.append((char) ch);
                else
                    break;
            }
            if (ch != -1) reader.unread(ch);
            try {
                return Integer.parseInt(out.toString());
            } catch (NumberFormatException e) {
                throw new ParseException(
                        "cound not parse decimal number '" + out.toString()
                                + "' ending at column " + reader.column);
            }
        } else {
            if (ch != -1) reader.unread(ch);
            throw new ParseException("expected decimal number, found '"
                    + ((char) ch) + "' at column " + (reader.column + 1));
        }
    }

    /**
     * Expands quotes, backquotes, %variables and backslash escapes in the prompt template; a
     * backslash here makes any next character literal. Blanks are copied as they are, not used as
     * separators. On any parse error it prints the error and falls back to "$ ", so a bad PROMPT
     * never stops the shell.
     */
    private String evaluatePrompt(String prompt) {

        try {
            CorePushbackReader reader = new CorePushbackReader(
                    new StringReader(prompt), 100);
            StringBuffer out = new StringBuffer();
            int ch;
            while (true) {
                ch = reader.read();
                switch (ch) {
                case -1:
                    return out.toString();
                case '\"':
                    out.append(parseDoubleQuotedString(reader));
                    break;
                case '\'':
                    out.append(parseSingleQuotedString(reader));
                    break;
                case '`':
                    out.append(parseBackQuotedString(reader));
                    break;
                case '%':
                    out.append(parseVar(reader));
                    break;
                case '\\':
                    int ch2 = reader.read();
                    if (ch2 == -1)
                        throw new ParseException(
                                "expected char following \\ at column "
                                        + reader.column + ", found EOF");
                    out.append((char) ch2);
                    break;
                default:
                    out.append((char) ch);
                    break;
                }
            }
        } catch (ParseException e) {
            stderr.println("prompt evaluation error: " + e);
            return "$ ";
        }
    }

    /**
     * Starting with ' ' makes the loop read at least once; the first non-blank character is put
     * back, while end of input is not.
     */
    private void skipWhiteSpace(CorePushbackReader reader) {
        int ch = ' ';
        while (Character.isWhitespace((char) ch))
            ch = reader.read();
        if (ch != -1) reader.unread(ch);
    }

    /**
     * Some names are computed on every lookup instead of stored: node path (PWN*), directory
     * (PWD*), either one depending on shell.mode (PWX*), user, host, system directory and status
     * markers. Names ending in P add a trailing separator, and names ending in N give just the
     * last component. Any other name is looked up with getStringVar, using defaultValue when it is
     * not set.
     */
    private String getShellVariable(String name, String defaultValue) {
        if (name.equals("PWN"))
            return getCurrentNodePath();
        if (name.equals("PWNP")) {
            String p = getCurrentNodePath();
            if (!p.endsWith("/")) p = p + "/";
            return p;
        }
        if (name.equals("PWNN"))
            return getCurrentNodeName();
        if (name.equals("PWD"))
            return getCurrentDirectory().getAbsolutePath();
        if (name.equals("PWDP")) {
            String p = getCurrentDirectory().getAbsolutePath();
            if (!p.endsWith(File.separator)) p = p + File.separator;
            return p;
        }
        if (name.equals("PWDN")) {
            // A root directory has an empty File name, so its absolute path is shown instead of an
            // empty string.
            if (getCurrentDirectory().getName().length() == 0)
                return getCurrentDirectory().getAbsolutePath();
            else
                return getCurrentDirectory().getName();
        }
        if (name.equals("PWX")) {
            // shell.mode defaults to "node", so the node path is used unless that variable is set
            // to something else.
            if (getStringVar("shell.mode", "node").equals("node"))
                return getCurrentNodePath();
            else
                return getCurrentDirectory().getAbsolutePath();
        }
        if (name.equals("PWXP")) {
            if (getStringVar("shell.mode", "node").equals("node")) {
                String p = getCurrentNodePath();
                if (!p.endsWith("/")) p = p + "/";
                return p;
            } else {
                String p = getCurrentDirectory().getAbsolutePath();
                if (!p.endsWith(File.separator)) p = p + File.separator;
                return p;
            }
        }
        if (name.equals("PWXN"))
            if (getStringVar("shell.mode", "node").equals("node"))
                return getCurrentNodeName();
            else if (getCurrentDirectory().getName().length() == 0)
                return getCurrentDirectory().getAbsolutePath();
            else
                return getCurrentDirectory().getName();
        if (name.equals("USER") || name.equals("USERNAME"))
            return getOperator().getLoginName();
        if (name.equals("HOSTNAME"))
            return CJProduct.getHostName();
        if (name.equals("HOME") || name.equals("SYSTEM"))
            return Core.getSystemDirectory().getAbsolutePath();
        if (name.equals("HASHDOLLAR"))
            return getOperator().isAdministrator() ? "#" : "$";
        if (name.equals("CLOSED"))
            return getCurrentNode().getSession().isHealthy() ? "" : "(closed)";
        if (name.equals("PENDING"))
            try {
                return getCurrentNode().getSession().hasModifiedNode() ? "(pending)"
                        : "";
            } catch (Exception e) {
                return "";
            }
        if (name.equals("BORROWED"))
            return borrowedSession ? "(borrowed)" : "";
        return getStringVar(name, defaultValue);
    }

    private String setShellVariable(String name, String value) {
        // The old value is read through getShellVariable, so for a computed name it is the
        // computed value, not what was stored before.
        String oldValue = getShellVariable(name, "");
        setLocalObjectVar(name, value);
        return oldValue;
    }

    /**
     * Runs the text as "gsh -c <text>" in a child process, collects the child's stdout in memory,
     * and returns it without trailing CR/LF characters. For example, output "abc\r\n" becomes
     * "abc". The child's exit code is not recorded in lastReturnValue.
     */
    public String evaluateCommandLine(String in) throws ParseException {

        if (trace.verbose) {
            trace.info(this + " interpreting (part) ["
                    + in + "]");
        }

        // evaluate the new command line
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        try {
            CoreProcess child = exec("gsh", new String[] { "gsh", "-c", in }, null, 1);

            // direct all of the output back into our private pipe
            child.stdout = new CoreWriter(results, getPID() + ":temp",
                    CoreWriter.Type.PIPE);
            child.start();
            child.waitFor();
        } catch (CoreProcessNotFoundException e) {
            throw new ParseException("backquote: command not found: " + e);
        } catch (CoreProcessCreationException e) {
            throw new ParseException(
                    "backquote: could not create process for command: " + e);
        } catch (InterruptedException e) {
            throw new ParseException(
                    "backquote: interrupted waiting for command: " + e);
        }
        // ByteArrayOutputStream.toString decodes the collected bytes with the platform default
        // charset.
        StringBuffer buf = new StringBuffer(results.toString());

        // trim trailing line breaks
        while (buf.length() != 0) {
            char ch = buf.charAt(buf.length() - 1);
            if ((ch == '\r') || (ch == '\n'))
                buf.deleteCharAt(buf.length() - 1);
            else
                break;
        }
        return buf.toString();
    }

    /**
     * Declared inside Gsh so the parsing methods can throw it and interpretCommandLine can catch
     * it and turn it into code 127; the trace call records each one when detail tracing is on.
     */
    private class ParseException extends CJException {
        private ParseException(String s) {
            super(s);
            if (trace.detail)
                trace.error("ParseException: " + s);
        }
    }

}
