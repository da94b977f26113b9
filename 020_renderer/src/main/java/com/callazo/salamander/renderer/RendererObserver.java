package com.callazo.salamander.renderer;

import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;

/**
 * Told by the services what they are doing. Every request carries the observer it reports to.
 */
public interface RendererObserver {

    public void startingService(Service.Type serviceType);

    /**
     * @param requestComplete how far the request itself has come, in percent
     * @param overallComplete how far the whole render pass has come, in percent
     */
    public void reportProgress(BaseRequest request, int requestComplete, int overallComplete);

    /**
     * The request is done and its result is set, successful or not.
     */
    public void requestComplete(BaseRequest request);

    /**
     * The service could not handle a request or hit an error on its way.
     */
    public void serviceError(Service.Type serviceType, RendererResult result);
}
