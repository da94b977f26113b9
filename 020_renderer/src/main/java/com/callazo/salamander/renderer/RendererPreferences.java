package com.callazo.salamander.renderer;

import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.renderer.services.Service;

/**
 * Lets the host decide which renderer services start, and which logic and view renderers are used.
 * Either renderer may be null.
 */
public interface RendererPreferences {

  /**
   * Implementors should return true if the service should be started, and false otherwise
   * @param serviceType the type of service
   * @return true if the service type should be started, false otherwise
   */
  public boolean shouldStartService(Service.Type serviceType);

  /**
   * @return the logic renderer to use, or null
   */
  public LogicRendererAPI getLogicRenderer();

  /**
   * @return the view renderer to use, or null
   */
  public ViewRendererAPI getViewRenderer();
}
