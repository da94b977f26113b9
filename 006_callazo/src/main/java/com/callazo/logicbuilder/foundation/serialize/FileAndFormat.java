package com.callazo.logicbuilder.foundation.serialize;

import java.io.File;

/**
 * A struct class to hold a file and a specific format.
 */
public class FileAndFormat {
    public File file;
    /**
     * Raw Class of the serializer meant to handle the file; nothing here checks its type.
     */
    public Class fileSerializerClass;

    public FileAndFormat(File file, Class fileSerializerClass) {
        this.file = file;
        this.fileSerializerClass = fileSerializerClass;
    }

    public String toString(){
        return "file=" + file + " fileSerializerClass=" + fileSerializerClass;
    }
}
