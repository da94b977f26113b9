package com.callazo.green.core.process;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.executable.Telnetd;

import java.io.File;
import java.security.SecureRandom;

/**
 * Runs the core's command line on its own, without the web server: it opens the core's data in
 * the base directory (the working directory, or the system property callazo.green.basedir) and
 * then either listens for telnet logins (port: the setting telnet.port, e.g.
 * -Dtelnet.port=2323) or, with -c, runs one command line as the server and exits.
 * <pre>
 * CoreShellMain                 telnet listener
 * CoreShellMain -c "help all"   one command line
 * </pre>
 * A new installation gets the operator "administrator" with a random password, as the server's
 * start makes it.
 */
public class CoreShellMain {
    private CoreShellMain() {
    }

    public static void main(String[] args) throws Exception {
        CJProductDirectories.createDirectories();
        File systemDir = CoreProduct.getSystemDir();
        if (!systemDir.isDirectory() && !systemDir.mkdirs())
            throw new IllegalStateException("Cannot create " + systemDir);
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        if (!Operator.hasOperators())
            createFirstOperator();

        if (args.length >= 2 && args[0].equals("-c")) {
            String[] gshArgs = new String[args.length + 1];
            gshArgs[0] = "gsh";
            System.arraycopy(args, 0, gshArgs, 1, args.length);
            CoreProcess shell = CoreProcess.init.exec("gsh", gshArgs, null);
            int status = shell.waitFor();
            System.out.flush();
            System.exit(status);
        }
        if (args.length > 0) {
            System.err.println("usage: CoreShellMain [-c <command line>]");
            System.exit(2);
        }
        Telnetd.createTelnetd();
        if (!Telnetd.isTelnetAvailable())
            System.exit(1);
        System.out.println("telnet logins on port " + com.callazo.green.core.main.Core.getIntProperty("telnet.port", 47808));
        Thread.currentThread().join();
    }

    private static void createFirstOperator() throws java.io.IOException {
        final String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        char[] password = new char[16];
        for (int i = 0; i < password.length; i++)
            password[i] = letters.charAt(random.nextInt(letters.length()));
        Operator.addOperator("administrator", "Administrator", password, "*");
        System.out.println("Created operator \"administrator\" with password " + new String(password));
    }
}
