// Stand-in for the host runtime's runtime service: where the runtime's lib directory is.
package coldfusion.server;

public class RuntimeService {

    /** The lib directory, from the setting coldfusion.lib.dir (default: lib under the working directory). */
    public String getLibDir() {
        return System.getProperty("coldfusion.lib.dir", "lib");
    }
}
