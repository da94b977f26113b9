package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The clipping file of the import clipping wizard: the upload of the file (its progress is told to
 * the page through getFileUploadStats while the step before is shown), which is then read through
 * to see it is a clipping. Its page shows the file taken, before the import.
 */
public class ClippingUploadStep extends WebWizardStep {

    private final FileUploadStats stats = new FileUploadStats();
    private File tempDir;
    private String fileName;

    public ClippingUploadStep(WebWizard wiz) {
        super(wiz);
        titleKey = "Upload_Step";
    }

    public FileUploadStats getFileUploadStats() {
        return stats;
    }

    /**
     * @return the name of the clipping file uploaded, or null
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Takes the clipping file of the upload (the form's field "file") and reads it through.
     *
     * @return false, with the wizard's error set, when the upload fails or the file is no clipping
     */
    boolean upload(HttpServletRequest req) {
        ClippingImportWebWizard clippingWizard = (ClippingImportWebWizard) wizard;
        clippingWizard.getLibraryContainer().clearError();
        deleteFile();
        stats.begin();
        try {
            tempDir = CJFileUtils.createTempDirectory(new File(CJProduct.getBaseDir(), "temp"), "clipping");
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setProgressListener(stats);
            File file = null;
            for (FileItem item : upload.parseRequest(req)) {
                if (!item.isFormField() && "file".equals(item.getFieldName()) && item.getName() != null && item.getName().length() > 0) {
                    fileName = new File(item.getName().replace('\\', '/')).getName();
                    file = new File(tempDir, fileName);
                    item.write(file);
                }
                item.delete();
            }
            if (file == null) {
                return failed("No clipping file was sent");
            }
            if (!clippingWizard.getLibraryContainer().read(file)) {
                stats.setCurrentStatus("error");
                return false;
            }
            stats.setCurrentStatus("done");
            return true;
        } catch (FileUploadException e) {
            return failed(e.getMessage());
        } catch (IOException e) {
            return failed(e.getMessage());
        } catch (Exception e) {
            return failed(e.toString());
        }
    }

    private boolean failed(String message) {
        stats.setCurrentStatus("error");
        ((ClippingImportWebWizard) wizard).getLibraryContainer().setError(message);
        return false;
    }

    private void deleteFile() {
        if (tempDir != null) {
            try {
                CJFileUtils.delete(tempDir);
            } catch (IOException e) {
                CJProduct.logFault("Cannot delete the clipping file in " + tempDir + ": " + e.getMessage());
            }
            tempDir = null;
        }
    }

    public boolean start() {
        return true;
    }

    /** The wizard moves on to the import only with a clipping read. */
    public boolean finish() {
        return !((ClippingImportWebWizard) wizard).getLibraryContainer().hasErrorOccurred();
    }

    public boolean cancel() {
        deleteFile();
        return true;
    }

    public boolean previous() {
        return true;
    }

    public Object getUI() {
        return "/_common/lvl5/wizards/importclipping/importclipping_upload.jsp?wbs=" + wizard.getWbs().getId()
                + "&pageCount=" + wizard.getWbs().get("com.callazo.pageCount");
    }

    public String getHelpID() {
        return "import_clipping_upload";
    }

    protected void closeStep() {
        deleteFile();
    }

    /**
     * The progress of an upload: reading (bytes read of all), then done or error.
     */
    public static class FileUploadStats implements ProgressListener {
        private volatile String currentStatus = "";
        private volatile long bytesRead;
        private volatile long totalSize;
        private volatile long startTime = System.currentTimeMillis();

        void begin() {
            bytesRead = 0;
            totalSize = 0;
            startTime = System.currentTimeMillis();
            currentStatus = "reading";
        }

        public void update(long pBytesRead, long pContentLength, int pItems) {
            bytesRead = pBytesRead;
            totalSize = pContentLength;
        }

        void setCurrentStatus(String currentStatus) {
            this.currentStatus = currentStatus;
        }

        public String getCurrentStatus() {
            return currentStatus;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getElapsedTimeInSeconds() {
            return (System.currentTimeMillis() - startTime) / 1000;
        }
    }
}
