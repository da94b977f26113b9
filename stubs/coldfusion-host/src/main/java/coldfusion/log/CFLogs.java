// Stand-in for the host runtime's log registry (coldfusion.log.CFLogs): named logs over java.util.logging.
package coldfusion.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CFLogs {

    public static final Log SERVER_LOG = new Log("coldfusion.server");
    public static final Log MONITOR_LOG = new Log("coldfusion.monitor");

    private CFLogs() {
    }

    public static final class Log {
        private final Logger logger;

        Log(String name) {
            logger = Logger.getLogger(name);
        }

        public void info(String message) {
            logger.info(message);
        }

        public void debug(String message) {
            logger.fine(message);
        }

        public void error(String message) {
            logger.severe(message);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        }
    }
}
