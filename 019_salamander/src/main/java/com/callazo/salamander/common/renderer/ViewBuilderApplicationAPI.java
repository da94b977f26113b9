/*
 * Application shell that can be shown and that exposes the view renderer it uses.
 */
package com.callazo.salamander.common.renderer;

public interface ViewBuilderApplicationAPI {
    public void show();
    public ViewRendererAPI getViewRenderer();
}
