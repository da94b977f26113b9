/*
 * Implements the about command, which prints sections of system information to the command's
 * stdout: JVM properties, license and version text, heap and uptime figures, applied updates, and
 * database product details. builtinMain parses the arguments against the static options with the
 * Commons CLI parser, then parseArgumentsAndExecute prints each selected section in a fixed order,
 * printing all of them when no option is given. An exception from parsing or from a section makes
 * builtinMain print the usage text and return 2; the update section alone catches its own errors
 * and prints only their message.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJAboutHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJStringTokenizer;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.UpdateInfo;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * System information, as Similar to about box.
 *
 */
public class About extends CoreBuiltinBase {
    /**
     * Static descriptor shared by every run; the static block fills in its options, help data and
     * command names.
     */
    public final static CoreProcInfo info = new CoreProcInfo();

    static {
        info.cliOptions = new Options();
        info.cliOptions.addOption("j", "jvm", false,      "....................... lists JVM system properties");
        info.cliOptions.addOption("l", "license", false,  "....................... lists licensing information");
        info.cliOptions.addOption("p", "patch", false,    "........................... lists patch information");
        info.cliOptions.addOption("m", "memory", false,   "... lists memory usage and availability information");
        info.cliOptions.addOption("d", "databases", false,"................ lists database product information");

        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Displays system information as similar to the interactive about box.";
        // Either "ab" or "about" invokes this command.
        info.commandNames = "ab,about";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {

        try {
            // Unknown options and exceptions thrown by the sections both land in the catch, so
            // usage may follow output already printed.
            CommandLine cmdLine = info.parser.parse(info.cliOptions, getArgs());
            parseArgumentsAndExecute(cmdLine);
        }
        catch (Exception e) {
            stdout.println(info.getCliUsage());
            return 2;
        }

        return 0;
    }

    /**
     * Sections print in the order jvm, license, memory, patch, databases, whatever the order of
     * the options on the command line.
     */
    private void parseArgumentsAndExecute(CommandLine cmdLine) throws CJException {

        // use 'show all if no arguments
        boolean noOptions = cmdLine.getOptions().length == 0;

        // jvm
        if (cmdLine.hasOption('j') || noOptions)
            showJvmProperties();
        // license
        if (cmdLine.hasOption('l') || noOptions)
            showLicenseProperties();
        //memory
        if (cmdLine.hasOption('m') || noOptions)
            showMemoryProperties();
        // patch
        if (cmdLine.hasOption('p') || noOptions)
            showUpdateProperties();
        // databases
        if (cmdLine.hasOption('d') || noOptions)
            showDatabaseProductInfo();
    }

    /**
     * Prints a two-column table; each property name and value is split by CJStringTokenizer and
     * the table uses as many rows as the longer split, padding the missing column with blanks.
     */
    private void showJvmProperties() {

        CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();

        //----------------------------------------------------------------------
        printSectionHeader("JVM Properties");

        for (Object[] jvmProp : jvmInfo.getOrderedJavaProperties()) {

            // Split widths 29 and 50 against pad widths 30 and 50 leave one extra cell after the
            // name column.
            String[] jvmAtt = CJStringTokenizer.split((String)jvmProp[0], 29);
            String[] jvmVal = CJStringTokenizer.split((String)jvmProp[1], 50);

            for (int i = 0; i < Math.max(jvmAtt.length, jvmVal.length); i++) {

                if (i < jvmAtt.length) {
                    stdout.print(CJIO.formatToLength(jvmAtt[i], 30, true));
                }
                else {
                    // A name that splits into one piece beside a value that splits into three
                    // gives three rows, the last two with a blank 30-cell first column.
                    stdout.print(CJIO.formatToLength("", 30, true));
                }

                if (i < jvmVal.length) {
                    stdout.print(CJIO.formatToLength(jvmVal[i], 50, true));
                }
                else {
                    stdout.print(CJIO.formatToLength("", 50, true));
                }

                stdout.println();
            }
        }
    }

    private void showLicenseProperties() {

        CJAboutHelper.LicenseInfo licenseInfo = new CJAboutHelper.LicenseInfo();
        //----------------------------------------------------------------------
        printSectionHeader("License and Product Version Information");

        stdout.println(licenseInfo.getOwnerText());
        stdout.println();
        stdout.println(licenseInfo.getVersionAndDescText());
        stdout.println();

        // Each entry is a label and a value; a label of "\n" is printed without a colon, and the
        // value is printed without a trailing newline.
        for (Object[] licenseProp : licenseInfo.getLicenseObjectArray()) {

            stdout.println(licenseProp[0]+ (licenseProp[0].equals("\n") ? "" : ":") );
            stdout.print(licenseProp[1]);
        }
    }

    private void showMemoryProperties() {

        CJAboutHelper.JvmInfo jvmInfo = new CJAboutHelper.JvmInfo();
        CJAboutHelper.SystemResourceCalculator resourceCalculator = new CJAboutHelper.SystemResourceCalculator();
        resourceCalculator.calculateResourceUsages();
        // Uptime is computed from Core.getSystemUptime before the header is printed.
        resourceCalculator.calculateUptime(Core.getSystemUptime());
        //----------------------------------------------------------------------
        printSectionHeader("JVM and Resource Information");

        stdout.println("JVM: "+jvmInfo.getJvmInfoText());
        stdout.println("Used heap: "+resourceCalculator.getUsedMText());
        stdout.println("Allocated heap: "+resourceCalculator.getTotalMText());
        stdout.println("Maximum heap: "+resourceCalculator.getMaxMText());
        stdout.println("Total processors: "+resourceCalculator.getNumProcsText());
        stdout.println("Up time : "+resourceCalculator.getUptimeText());
    }

    private void showUpdateProperties() {

        // Any failure here prints only the exception message, so the database section still runs.
        try {
            UpdateManager updMgr = UpdateManagerFactory.getSingletonInstance();

            //----------------------------------------------------------------------
            printSectionHeader("System Updates and Patch Information");
            stdout.println();

            for (UpdateType updateType: UpdateType.values()) {

                List<UpdateInfo> updatesByType = updMgr.getUpdateInfo().getSortedUpdateInfoOfType(updateType);

                // Update types with no entries get no banner at all.
                if (updatesByType != null && updatesByType.size() > 0) {

                    stdout.println("=================== Updates of type:" + updateType.name() + "===================");
                    stdout.println();

                    for (UpdateInfo nextUpdInfo : updatesByType) {
                        stdout.println("Update  : " + nextUpdInfo.getFileName());
                        stdout.println("Created : " + nextUpdInfo.getCreatedDate());
                        stdout.println("Applied : " + nextUpdInfo.getDateApplied());
                        stdout.println("Notes   : " + nextUpdInfo.getNotes());
                        stdout.println();
                    }
                }
            }
        }
        catch (Exception e) {
            stdout.println(e.getMessage());
        }
    }

    /**
     * A DatabaseException is not caught here and reaches builtinMain, which then prints usage and
     * returns 2.
     */
    private void showDatabaseProductInfo() throws DatabaseException {
        for (BaseDB db : CoreDatabaseServer.getAllDBs()) {
            stdout.println("Statistics for " + db.getName() + " database:");
            // This local info hides the static CoreProcInfo field inside the loop.
            BaseDB.DatabaseInfo info = db.getInfo();
            stdout.println("   Product: " + info.databaseProductName + " version " + info.databaseProductVersion);
            stdout.println("   Driver:  " + info.driverName + " version " + info.driverVersion);
            stdout.println("   URL:     " + info.url);
            stdout.println();
        }
    }

    private void printSectionHeader(String name) {
        stdout.println();
        stdout.println("-----------------------------------------------------");
        stdout.println("-     " + name);
        stdout.println("-----------------------------------------------------");
    }
}
