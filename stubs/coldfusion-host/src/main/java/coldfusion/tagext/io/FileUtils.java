// Stand-in for the host runtime's file helpers: Unix permission bits given as octal digits (600).
package coldfusion.tagext.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the mode's decimal digits as octal owner, group and others triples (640 gives owner rw,
 * group r) and applies them; non-POSIX systems are skipped.
 */
public final class FileUtils {

    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };

    private FileUtils() {
    }

    /** Sets the modes on a POSIX file system and does nothing elsewhere. */
    public static void setUnixModes(String path, int modes) throws IOException {
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        String digits = String.format("%03d", modes);
        if (digits.length() != 3 || !digits.matches("[0-7]{3}")) {
            throw new IOException("Invalid mode " + modes);
        }
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < 3; i++) {
            int d = digits.charAt(i) - '0';
            for (int b = 0; b < 3; b++) {
                if ((d & (4 >> b)) != 0) {
                    perms.add(BITS[i * 3 + b]);
                }
            }
        }
        Files.setPosixFilePermissions(Paths.get(path), perms);
    }
}
