package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.InternationalizedText;

/**
 * Helpers shared by the file formats.
 */
public class SerializerFormat {
    private SerializerFormat() {
    }

    /**
     * The file filter of a serializer: its description is the text of the language key, and it
     * accepts files with any of the extensions.
     */
    public static FileFilterEx getAppropriateFileFilter(FileSerializer fileSerializer, String descriptionResourceKey, String... extensions) {
        return new FileFilterEx(new InternationalizedText(descriptionResourceKey), fileSerializer, extensions);
    }
}
