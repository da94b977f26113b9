package com.callazo.green.core.utility;

import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Puts the message bundles (.properties files) of a directory of the system into the form every
 * properties reader reads: a bundle written in UTF-8 gets its characters beyond ASCII as \\uXXXX
 * escapes. Bundles already in that form (or in Latin-1) are left as they are.
 */
public class ConvertResources {
    private ConvertResources() {
    }

    /**
     * Converts the bundles of the directory (a path below the base directory, or an absolute one).
     * @param recurse whether the directories below it are converted too
     * @return how many bundles were converted
     */
    public static int convertResourcesInDirectory(String directory, boolean recurse) {
        File dir = new File(directory);
        if (!dir.isAbsolute())
            dir = new File(CJProductDirectories.getBaseDir(), directory);
        return convert(dir, recurse);
    }

    private static int convert(File dir, boolean recurse) {
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        int converted = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                if (recurse)
                    converted += convert(file, true);
            } else if (file.getName().endsWith(".properties") && convertFile(file)) {
                converted++;
            }
        }
        return converted;
    }

    /** Whether the file was UTF-8 with characters beyond ASCII (and is now escaped). */
    private static boolean convertFile(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return false; // Latin-1, as a properties reader takes it
            }
            StringBuilder escaped = new StringBuilder(text.length());
            boolean changed = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c > 0x7e) {
                    escaped.append(String.format("\\u%04x", (int) c));
                    changed = true;
                } else {
                    escaped.append(c);
                }
            }
            if (changed)
                Files.write(file.toPath(), escaped.toString().getBytes(StandardCharsets.ISO_8859_1));
            return changed;
        } catch (IOException e) {
            return false;
        }
    }
}
