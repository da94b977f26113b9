package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;

/**
 * Data a page edits besides the core nodes (for example a controller's table): read anew before
 * the page's values are updated, and written when its changes are committed. A failure to read it
 * is told to the user once (the error's text is kept until a read succeeds).
 */
public interface DataSession {

    void makeFresh(PrimitiveAssociator binder);

    void commit(PrimitiveAssociator binder) throws CJException;

    boolean isMakeFreshErrorReported();

    void setMakeFreshErrorReported(boolean makeFreshErrorReported);

    /**
     * @return the text of the last failure to read, or null
     */
    String getMakeFreshErrorText();
}
