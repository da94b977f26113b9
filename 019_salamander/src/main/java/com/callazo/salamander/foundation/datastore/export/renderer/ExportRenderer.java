/*
 * Supplies export code with both a logic renderer and a view renderer.
 */
package com.callazo.salamander.foundation.datastore.export.renderer;

import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;

public interface ExportRenderer {
    public LogicRendererAPI getLogicRenderer();

    public ViewRendererAPI getViewRenderer();
}
