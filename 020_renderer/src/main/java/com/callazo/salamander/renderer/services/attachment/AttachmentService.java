/*
 * Runs ATTACHMENT requests. run reports the start of the request to its observer, checks that the
 * request can supply an attachment, writes the bytes, stores the result on the request and then
 * reports completion. Any exception while writing becomes an unsuccessful result, so the observer
 * hears requestComplete whether or not a file was written. A request of another kind gets a
 * serviceError instead, and no result is stored on it.
 */
package com.callazo.salamander.renderer.services.attachment;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;

/**
 * Writes an equipment attachment, as held in the library, to the request's destination file.
 */
public class AttachmentService implements Service {

    private Type myType = Type.ATTACHMENT;
    /**
     * The last request that run accepted; it stays set after run returns and is what getRequest
     * reports.
     */
    private Request myRequest;
    private boolean busy;

    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver observer) {
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        // The request's own progress is 0 here; the overall figure comes from the pass, so 3 of 4
        // requests done gives 75.
        observer.reportProgress(request, 0, progress.getOverallComplete());
        busy = true;
        if (request instanceof Request) {
            myRequest = (Request) request;
            RendererResult result;
            try {
                result = writeAttachment(myRequest);
            } catch (Exception e) {
                result = new ServiceResult(myType, "Failed to write attachment", e);
            }
            // Stored before requestComplete so the observer can already read the result when it is
            // notified.
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            observer.serviceError(myType, new ServiceResult(myType, "incorrect request is being made to the AttachmentService", exception));
        }
        busy = false;
    }

    private RendererResult writeAttachment(Request request) throws Exception {
        Attachment attachment = request.getAttachment();
        // Missing content is an ordinary failure with no exception, so nothing is written and no
        // folder is created.
        if (attachment == null || attachment.getData() == null) {
            return new ServiceResult(myType, "The attachment has no content", null);
        }
        File destinationFile = request.getDestinationFile();
        // Creates any missing parent folders so the write does not fail on a new path.
        destinationFile.getAbsoluteFile().getParentFile().mkdirs();
        StringUtility.saveByteArray(attachment.getData(), destinationFile);
        return new ServiceResult(myType, destinationFile);
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return myRequest;
    }

    @Override
    public Type getType() {
        return myType;
    }

    public interface Request extends BaseRequest {
        Attachment getAttachment();
    }
}
