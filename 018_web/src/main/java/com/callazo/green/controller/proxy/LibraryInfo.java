package com.callazo.green.controller.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyAopenImporter;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A clipping file to import into the system (the file ProxyAopenMerger writes and
 * ProxyAopenImporter reads: nodes of subtrees and trend samples), what its import found (the post
 * conflicts) and the error that stopped it. The import's progress is told to the feedback.
 */
public class LibraryInfo {

    private final PostConflicts postConflicts = new PostConflicts();
    private LongOperationInteractionInterface feedback;
    private File libraryFile;
    private String error;

    public void setFeedback(LongOperationInteractionInterface feedback) {
        this.feedback = feedback;
    }

    /**
     * Takes the clipping file, read through once to see it is a clipping.
     *
     * @return false, with the error set to why, when it is none
     */
    public boolean read(File file) {
        try {
            new ProxyAopenImporter(null, file, postConflicts, feedback).initializeContext();
            libraryFile = file;
            return true;
        } catch (CJException e) {
            libraryFile = null;
            setError(e.getMessage());
            return false;
        }
    }

    /**
     * @return the clipping file, or null before one was read
     */
    public File getLibraryFile() {
        return libraryFile;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public boolean hasErrorOccurred() {
        return error != null;
    }

    public void clearError() {
        error = null;
    }

    public PostConflicts getPostConflicts() {
        return postConflicts;
    }

    /**
     * Files the clipping brings that the system has otherwise; a clipping carries no files.
     *
     * @return whether definitions were replaced (never)
     */
    public boolean resolveFileConflicts(CoreDataSession session) {
        return false;
    }

    /**
     * Alarm templates the clipping brings; a clipping carries none.
     *
     * @return whether templates were pasted (never)
     */
    public boolean resolveEventTemplates(CoreDataSession session) throws PasteException {
        return false;
    }

    /**
     * Pastes the clipping's nodes and trends into the system (see ProxyAopenImporter); what it
     * goes past is kept in the post conflicts.
     */
    public void applySystemClippingWithoutLock(CoreDataSession session) throws CJException {
        if (libraryFile == null) {
            throw new PasteException("No clipping has been read");
        }
        postConflicts.clear();
        new ProxyAopenImporter(session, libraryFile, postConflicts, feedback).performImport();
    }

    /**
     * What an import found, in the order found.
     */
    public static class PostConflicts implements ProxyConflict {
        private final List<ImportConflict> conflicts = Collections.synchronizedList(new ArrayList<ImportConflict>());

        public List<ImportConflict> getConflicts() {
            synchronized (conflicts) {
                return new ArrayList<ImportConflict>(conflicts);
            }
        }

        void clear() {
            conflicts.clear();
        }

        public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
            conflicts.add(new ImportConflict(code, node, oldValue, newValue));
        }

        public void problemFound(ProxyConflictConstant code, CoreNode node, String message) {
            conflicts.add(new ImportConflict(code, node, message));
        }
    }
}
