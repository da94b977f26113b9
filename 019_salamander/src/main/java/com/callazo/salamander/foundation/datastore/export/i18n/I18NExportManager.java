/*
 * Packs every supported locale's translation files into one zip. For each locale,
 * LanguageFileExporter writes a fresh translation.xml under languagesEB/<locale>, and the stored
 * previous file, if one exists, is written under languagesEB/previous/<locale>. All written paths
 * are gathered in order and zipped into languagesEB.zip beside the scratch tree, and the tree is
 * then deleted. If any locale's export throws, the loop stops, a text file describing the error
 * replaces the bundle, and that file's path is returned instead.
 */
package com.callazo.salamander.foundation.datastore.export.i18n;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.Zipper;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.LastFileDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.LastFileMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class I18NExportManager {
    /**
     * The returned absolute path names either languagesEB.zip or ERROR_MESSAGE.txt, and only the
     * file name tells the two outcomes apart.
     */
    public String createTranslationBundle(File saveDirectory, SALCrossDatabase salCrossDatabase) {
        // Scratch tree that holds the exported files; it is deleted before either return.
        File topDirectory = new File(saveDirectory, "languagesEB");
        File previousFileDirectory = new File(topDirectory, "previous");

        List<SupportedLocaleDef> supportedLocales = SupportedLocaleMapper.findAll(salCrossDatabase);
        List<String> fileList = new ArrayList<>();

        // One exporter serves every locale because each export call first stores the locale it is
        // given.
        LanguageFileExporter languageFileExporter = new LanguageFileExporter();

        for (SupportedLocaleDef supportedLocaleDef : supportedLocales) {
            File langFileDirectory = new File(topDirectory, supportedLocaleDef.getLocaleString());
            String filePath;
            try {
                filePath = languageFileExporter.export(supportedLocaleDef, langFileDirectory, salCrossDatabase);
            } catch (Exception e) {
                // Create an error file instead.
                e.printStackTrace();
                // The error file goes into saveDirectory, not topDirectory, so it survives the
                // deletion that follows.
                filePath = createErrorFile(saveDirectory, supportedLocaleDef, e);

                // Delete the files.
                CJFileUtils.deleteDirectory(topDirectory);

                // Just return the filePath to the error file.
                return filePath;
            }

            // Per locale, the list gets the new file first and then, when present, the previous
            // file.
            fileList.add(filePath);

            // Export the last file
            String lastFilePath = exportLastFile(previousFileDirectory, supportedLocaleDef, salCrossDatabase);

            if (lastFilePath != null) {
                fileList.add(lastFilePath);
            }
        }

        // The zip lives outside topDirectory, so the cleanup below leaves it in place.
        File languagesZip = new File(saveDirectory, "languagesEB.zip");
        Zipper zipper = new Zipper();
        zipper.zip(languagesZip, fileList, topDirectory);

        // Delete the files.
        CJFileUtils.deleteDirectory(topDirectory);

        return languagesZip.getAbsolutePath();
    }

    /**
     * Writes the locale's stored last file to previous/<locale>/translation.xml and returns the
     * path reported by saveToFolder, or null when no record exists or any step throws.
     */
    private String exportLastFile(File previousDirectory, SupportedLocaleDef supportedLocaleDef,
                                  SALCrossDatabase salCrossDatabase) {
        String lastFilePath = null;
        File localeDirectory = new File(previousDirectory, supportedLocaleDef.getLocaleString());
        // The directory is created even when no last file exists; it sits inside the scratch tree,
        // so it is removed with it.
        localeDirectory.mkdirs();

        try {
            LastFileDef lastFileDef = LastFileMapper.findBySupportedLocaleID(salCrossDatabase, supportedLocaleDef.getID());

            if (lastFileDef != null) {
                byte[] lastFileBytes = lastFileDef.getData();
                InputStream lastFileStream = new ByteArrayInputStream(lastFileBytes);
                File lastFile = new File(localeDirectory, "translation.xml");
                lastFilePath = StringUtility.saveToFolder(lastFileStream, lastFile.getAbsolutePath(), true);
                lastFileStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastFilePath;
    }

    /**
     * The message has the locale's display name, a contact line and the full stack trace, with
     * CRLF line endings.
     */
    private String createErrorFile(File saveDirectory, SupportedLocaleDef supportedLocaleDef, Exception error) {
        String fileName = "ERROR_MESSAGE.txt";
        StringBuilder message = new StringBuilder("An error occured creating the language file for locale " + supportedLocaleDef.getLocale().getDisplayName()
                + "\r\n");
        message.append("Please contact tech support staff.\r\n\r\n");
        message.append(StringUtility.getStackTrace(error));

        try {
            StringUtility.saveString(message.toString(), saveDirectory, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is composed from saveDirectory and the fixed name rather than taken from the
        // save call.
        return saveDirectory.getAbsolutePath() + File.separator + fileName;
    }
}
