// Stand-in for the host runtime's virtual file systems: a path with a scheme other than file: is virtual.
package coldfusion.vfs;

public final class VFSFileFactory {

    private VFSFileFactory() {
    }

    public static boolean checkIfVFile(String path) {
        if (path == null) {
            return false;
        }
        int i = path.indexOf("://");
        return i > 1 && path.substring(0, i).matches("[A-Za-z][A-Za-z0-9+.-]*")
                && !path.regionMatches(true, 0, "file", 0, i);
    }
}
