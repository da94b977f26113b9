/*
 * Holds the logic and view renderers passed to initialize and returns them through its getters;
 * both getters return null until initialize has run.
 */
package com.callazo.salamander.common.renderer;

public class ApplicationHolder {
    private LogicRendererAPI logicRenderer;
    private ViewRendererAPI viewRendererAPI;

    public void initialize(LogicRendererAPI logicRenderer, ViewRendererAPI viewRendererAPI) {
        this.logicRenderer = logicRenderer;
        this.viewRendererAPI = viewRendererAPI;
    }

    public LogicRendererAPI getLogicRenderer() {
        return logicRenderer;
    }

    public ViewRendererAPI getViewRenderer() {
        return viewRendererAPI;
    }
}
