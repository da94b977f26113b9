package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes control programs in the file formats. So far it holds the helpers the formats
 * share: the choice of the ciphered format, backups while saving and file extensions.
 */
public class FileSerializationService {

    /**
     * Hands out the interaction of saving a file once the format it is saved in is known.
     */
    public interface SerializeOutUnknownInteraction {
        /** The answer to whether an existing file is overwritten. */
        enum OverwriteState {
            Overwrite,
            Cancel
        }

        NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction();

        /** @return true to ask for the file even when the program already has one */
        boolean forceFilePrompt();

        /** @return the file and format the program was last opened or saved as, or null */
        FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram);

        /** @return the file to save to and the serializer class to save with; null when the user chose none */
        FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters, File suggestedFile);

        OverwriteState shouldOverwrite(File file);

        void warnUserFileIsReadOnly(File file);
    }

    /**
     * Hands out the interaction of opening a file once the format it is read in is known.
     */
    public interface SerializeInUnknownInteraction {
        LanguageInfo getLanguageInfo();

        /**
         * @return the file to open and, when known, the serializer class to read it with; null
         *         when the user chose none
         */
        FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters);

        /** A file that no allowed format reads is refused through this before reading starts. */
        void reportPreSerializationError(ErrorHolder errorHolder);

        NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction();

        XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction();
    }
    /**
     * Saves the program to the file it has or, when it has none or the interaction forces it, to
     * the file the interaction names, with the serializer named (else the first of the allowed
     * serializers, the application's save serializers when none are given). An existing file is
     * overwritten only when the interaction agrees; a read-only one is refused.
     * @return the file and format saved to, or null when nothing was saved
     */
    public FileAndFormat serializeOutUnknownFileType(ControlProgram controlProgram, Class[] allowedSerializerClasses, SerializeOutUnknownInteraction interaction,
                                                     LanguageLocaleCorrelator languageLocaleCorrelator, String lastEditedBy) {
        List<Class> serializerClasses = new ArrayList<Class>(Arrays.asList(allowedSerializerClasses));
        if (serializerClasses.isEmpty())
            serializerClasses.addAll(applicationContext.getOutFileSerializers());
        List<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();
        for (Class serializerClass : serializerClasses) {
            Object serializer = formatLord.getSerializer(serializerClass);
            if (serializer instanceof FileSerializer)
                fileFilters.addAll(((FileSerializer) serializer).getSaveFileFilters());
        }
        FileAndFormat fileAndFormat = interaction.forceFilePrompt() ? null : interaction.getCurrentFileAndFormat(controlProgram);
        if (fileAndFormat == null)
            fileAndFormat = interaction.promptForOutFile(controlProgram, fileFilters, null);
        if (fileAndFormat == null || fileAndFormat.file == null)
            return null;
        if (fileAndFormat.file.exists()) {
            if (interaction.shouldOverwrite(fileAndFormat.file) != SerializeOutUnknownInteraction.OverwriteState.Overwrite)
                return null;
            if (!fileAndFormat.file.canWrite()) {
                interaction.warnUserFileIsReadOnly(fileAndFormat.file);
                return null;
            }
        }
        Class serializerClass = fileAndFormat.fileSerializerClass != null ? fileAndFormat.fileSerializerClass : serializerClasses.isEmpty() ? null : serializerClasses.get(0);
        Object serializer = serializerClass == null ? null : formatLord.getSerializer(serializerClass);
        if (!(serializer instanceof NativeSerializer))
            return null;
        boolean saved = ((NativeSerializer) serializer).serializeOutUsingCorrectInteraction(fileAndFormat, controlProgram, interaction, languageLocaleCorrelator, lastEditedBy);
        return saved ? fileAndFormat : null;
    }

    /** The suffix of the backup a file is moved to while it is saved again. */
    public static final String BACKUP_SUFFIX = ".bak";

    private final FormatLord formatLord;
    private final Foundation.ApplicationContext applicationContext;

    public FileSerializationService(FormatLord formatLord, Foundation.ApplicationContext applicationContext) {
        this.formatLord = formatLord;
        this.applicationContext = applicationContext;
    }

    /**
     * @return the serializer of exactly this class, or null when the foundation made none (a
     *         format the licence does not offer)
     */
    public <T> T getSerializerForClass(Class<T> serializerClass) {
        return formatLord.getSerializer(serializerClass);
    }

    /**
     * Opens the file the interaction names, with the serializer it names or else the first of the
     * allowed serializers (the application's open serializers when none are given) whose files
     * carry the file's extension. A file no allowed serializer reads is refused before reading.
     * @return the program read, or null when the user chose no file or the file was refused
     */
    public ControlProgram serializeInUnknownFileType(Class[] allowedSerializerClasses, LanguageInfo languageInfo, boolean addToControlProgramLord,
                                                     SerializeInUnknownInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     SerializationContext serializationContext) {
        List<Class> serializerClasses = new ArrayList<Class>(Arrays.asList(allowedSerializerClasses));
        if (serializerClasses.isEmpty())
            serializerClasses.addAll(applicationContext.getInFileSerializers());
        List<FileSerializer> serializers = new ArrayList<FileSerializer>();
        List<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();
        for (Class serializerClass : serializerClasses) {
            Object serializer = formatLord.getSerializer(serializerClass);
            if (serializer instanceof FileSerializer) {
                serializers.add((FileSerializer) serializer);
                fileFilters.addAll(((FileSerializer) serializer).getOpenFileFilters());
            }
        }
        FileAndFormat fileAndFormat = interaction.promptForInFile(null, fileFilters);
        if (fileAndFormat == null || fileAndFormat.file == null)
            return null;
        Object chosen = fileAndFormat.fileSerializerClass == null ? null : formatLord.getSerializer(fileAndFormat.fileSerializerClass);
        for (int i = 0; chosen == null && i < serializers.size(); i++) {
            if (serializers.get(i).canSerializeIn(fileAndFormat.file))
                chosen = serializers.get(i);
        }
        if (chosen instanceof NativeSerializer)
            return ((NativeSerializer) chosen).serializeInSpecificFile(fileAndFormat.file, addToControlProgramLord, interaction.getNativeSerializerInteraction(),
                    languageLocaleCorrelator, serializationContext);
        interaction.reportPreSerializationError(new ErrorHolder(languageInfo.getText("file-type-not-supported") + "\n" + fileAndFormat.file.getAbsolutePath(),
                (String) null, ErrorLevel.FATAL));
        return null;
    }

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
