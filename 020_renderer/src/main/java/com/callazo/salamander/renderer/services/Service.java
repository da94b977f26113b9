package com.callazo.salamander.renderer.services;

import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.BaseRequest;

/**
 * One kind of rendering work. The Renderer starts a service once, hands it every queued request
 * whose type matches the service's type, and stops it when the renderer shuts down.
 */
public interface Service {

    /**
     * The kinds of requests and of the services that handle them.
     */
    public static enum Type {
        LOGIC,
        VIEW,
        BACVIEW,
        TOUCHVIEW,
        SCHEMATIC,
        SPEC,
        CCN,
        ATTACHMENT,
        DRIVER
    }

    public void startup(RendererObserver observer);

    public void stop(RendererObserver observer);

    /**
     * Handles one request; the result is stored on the request itself.
     */
    public void run(BaseRequest request, ServiceProgress progress);

    public boolean isBusy();

    public BaseRequest getRequest();

    public Type getType();
}
