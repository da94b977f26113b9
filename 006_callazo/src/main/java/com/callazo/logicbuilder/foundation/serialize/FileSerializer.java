package com.callazo.logicbuilder.foundation.serialize;

import java.io.File;
import java.util.List;

/**
 * Reads and writes control programs as files of one format, which its file filters name.
 */
public interface FileSerializer {
    /** True when the file has an extension this serializer saves. */
    boolean canSerializeIn(File file);

    List<FileFilterEx> getSaveFileFilters();

    List<FileFilterEx> getOpenFileFilters();
}
