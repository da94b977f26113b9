/*
 * Implements an administrator-only console command that rewrites JSP files in place for CSS3
 * standards mode. builtinMain reads one argument and resolves it to one of three targets: the
 * keyword "all" (the graphics directory), a single file, or a directory. It hands that target to a
 * StandardsModeConverter, whose progress messages go through UpdateJspReporter to both the trace
 * log and stdout. Conversion errors collected in the UpdateResult go only to the trace log, and
 * any exception ends the run with a message on stderr.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.ui.css.standards.StandardsModeConverter;
import com.callazo.green.core.ui.css.standards.UpdateException;
import com.callazo.green.core.ui.css.standards.UpdateReporter;
import com.callazo.green.core.ui.css.standards.UpdateResult;
import com.callazo.green.core.ui.css.validations.CSS3Validator;

import java.io.File;

/**
 * This manual/console command will update a jsp page, or all jsp pages under a directory, to use CSS3 standards mode.
 * The existing files are overwritten, so it is advised to always have a backup before updating.
 */
public class Upgradejsp extends CoreBuiltinBase {
    /**
     * Shared by builtinMain and the reporter: reporter messages, conversion errors and, when
     * general tracing is on, caught exceptions are logged through it.
     */
    private static final CJTrace trace = new CJTrace(Upgradejsp.class);
    public static final CoreProcInfo info = new CoreProcInfo();

    /**
     * Compared case-insensitively, so "ALL" or "All" also select the full upgrade.
     */
    private final String fullUpgradeSyntax = "all";

    /**
     * Returns the CoreProcInfo structure associated with this class.
     *
     * @return The CoreProcInfo structure for this class.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        // The static block fills the shared info once when the class loads; its usage text is also
        // what printHelpInfo prints.
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Upgrade JSP";
        info.usage = "=========================================[ Upgrade JSP ]================================================\r\n\r\n" +
                "                     WARNING: THIS COMMAND MAY TAKE SEVERAL MINUTES TO COMPLETE!                  \r\n" +
                "This manual command will attempt to update older jsp files to be CSS3 Standards Mode compliant. This   \r\n" +
                "will resolve many of the problems but may not resolve all problems. This does overwrite the existing file\r\n" +
                "and it is advised to backup your file before proceeding.\r\n" +
                "-------------------------------------------------------------------------------------------------------- \r\n" +
                "upgradejsp [<File Path>] .................. Updates a frontpage jsp file using an absolute path\r\n" +
                "upgradejsp [<Directory Path>] ............. Updates all jsp files underneath the directory\r\n" +
                "upgradejsp all ............................ Updates all jsp files in your working system's graphics jsp directory\r\n" +
                "Examples: upgradejsp c:\\user\\mysystem\\webctrl\\graphics\\lvl5\\myfile.jsp";

    }

    /**
     * Returns 0 in every case (success, refusal for lack of administrator rights, or failure), so
     * the outcome is reported only as text.
     */
    public int builtinMain() {
        try {
            // A missing argument yields the empty string, which is not "all" and names no existing
            // path, so the help text is printed.
            String arg = nextStringArg("");

            UpdateResult result;
            if (getOperator().isAdministrator()) {
                boolean doFullUpgrade = fullUpgradeSyntax.equalsIgnoreCase(arg);
                // Built even for "all"; in that case it is replaced by the graphics directory
                // before use.
                File file = new File(arg);

                if (!doFullUpgrade && !file.exists()) {
                    printHelpInfo();
                } else {
                    UpdateReporter reporter = new UpdateJspReporter(trace, stdout);
                    StandardsModeConverter updater = new StandardsModeConverter(new CSS3Validator());
                    updater.setUpdateReporter(reporter);
                    reporter.updateMessage("=============================[ Begin JSP Update ]=============================\r\n");

                    if (doFullUpgrade) {
                        // The tilde path is resolved by getRelativeFile; the usage text describes
                        // it as the working system's graphics JSP directory.
                        file = getRelativeFile("~/graphics/lvl5/");
                        result = updater.upgradeFilesInDirectory(file);
                    } else {
                        if (file.isFile()) {
                            result = updater.upgradeSingleFile(file);
                        } else if (file.isDirectory()) {
                            result = updater.upgradeFilesInDirectory(file);
                        } else {
                            // Reached when the path exists but is neither a regular file nor a
                            // directory; the exception is caught below and reported on stderr, and
                            // the end banner is not printed.
                            throw new IllegalArgumentException("Path provided was not a valid file or directory!");
                        }
                    }

                    // The console user sees only the banners and reporter messages, because error
                    // details are written to the trace log alone.
                    if (!result.isValid()) {
                        for (UpdateException error : result.getErrors()) {
                            trace.error(error.getMessage(), error);
                        }
                    }

                    reporter.updateMessage("\r\n=============================[  End JSP Update  ]=============================");
                }
            } else {
                stdout.println("This manual command requires administrator privileges.");
            }
        } catch (Exception e) {
            if(trace.general)
                trace.error("Upgrade JSP failed.", e);
            stderr.println("Upgrade JSP failed: " + e);
        }
        return 0;
    }

    /**
     * Copies each converter message into the log at info level and onto the command's stdout, so
     * progress is visible both live and in the log.
     */
    private class UpdateJspReporter implements UpdateReporter {
        private CJTrace log;
        private CoreWriter out;

        public UpdateJspReporter(CJTrace logger, CoreWriter writer) {
            this.log = logger;
            this.out = writer;
        }

        @Override
        public void updateMessage(String message) {
            log.info(message);
            out.println(message);
        }
    }

    /**
     * Prints the usage text of this command to stdout.
     */
    private void printHelpInfo() {
        stdout.println(info.usage);
    }
}
