package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import java.io.File;

/**
 * Reads and writes control programs in the file formats. So far it holds the helpers the formats
 * share: the choice of the ciphered format, backups while saving and file extensions.
 */
public class FileSerializationService {

    /**
     * Hands out the interaction of saving a file once the format it is saved in is known.
     */
    public interface SerializeOutUnknownInteraction {
        NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction();
    }

    /**
     * Hands out the interaction of opening a file once the format it is read in is known.
     */
    public interface SerializeInUnknownInteraction {
        NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction();
    }
    /** The suffix of the backup a file is moved to while it is saved again. */
    public static final String BACKUP_SUFFIX = ".bak";

    /**
     * True when the program is saved in the format with permissions, whose entries are ciphered
     * and which carries a permissions marker.
     */
    public static boolean isEncryptedFileFormat(ControlProgram controlProgram) {
        return controlProgram.getFormatVersion() == FormatVersion.WithPermissions;
    }

    /**
     * Moves an existing file aside (to the same name with BACKUP_SUFFIX, replacing an older
     * backup) so a failed save can put it back.
     * @return the backup, or null when there was no file to back up or it could not be moved
     */
    public static File makeBackup(File file) {
        if (!file.exists())
            return null;
        File backupFile = new File(file.getPath() + BACKUP_SUFFIX);
        if (backupFile.exists() && !backupFile.delete())
            return null;
        return file.renameTo(backupFile) ? backupFile : null;
    }

    /**
     * The file with an allowed extension: a file that has one of them keeps it (written as the
     * allowed extension is written when correctCase is true); any other file gets the default
     * extension added.
     */
    public static File ensureFileHasCorrectExtension(File file, String defaultExtension, String[] allowedExtensions, boolean correctCase) {
        String name = file.getName();
        for (String extension : allowedExtensions) {
            if (name.length() > extension.length() && name.toLowerCase().endsWith(extension.toLowerCase())) {
                if (!correctCase || name.endsWith(extension))
                    return file;
                return new File(file.getParentFile(), name.substring(0, name.length() - extension.length()) + extension);
            }
        }
        return new File(file.getParentFile(), name + defaultExtension);
    }

    /**
     * A program read locked from the user loses its lock when the file it was read from no longer
     * has the name it was last saved under (the file was renamed outside the application). A
     * program without a recorded name or file keeps its lock. The context is not consulted.
     */
    public static void clearUserLockIfFileHasBeenRenamedInOS(ControlProgram controlProgram, Foundation.ApplicationContext applicationContext) {
        if (!controlProgram.isLockedFromUser() || controlProgram.getLastSavedFileName() == null || controlProgram.getFile() == null)
            return;
        if (!controlProgram.getLastSavedFileName().equals(controlProgram.getFile().getName()))
            controlProgram.setLockedFromUser(ControlProgram.LockedState.unlocked);
    }
}
