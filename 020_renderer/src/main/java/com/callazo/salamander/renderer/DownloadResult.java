/*
 * Carries the outcome of an equipment download: the zip path or URL, plus the ZN and compile error
 * lists copied from a logic render result.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.renderer.RenderError;

import java.util.List;
import java.util.Vector;

public class DownloadResult {
  private String equipmentURL;
  /**
   * Both lists start empty, so a download that queued no logic request reports empty lists rather
   * than null.
   */
  private List<RenderError> znErrors = new Vector<RenderError>();
  private List<RenderError> compileErrors = new Vector<RenderError>();

  public String getEquipmentURL() {
    return equipmentURL;
  }

  public void setEquipmentURL(String equipmentURL) {
    this.equipmentURL = equipmentURL;
  }

  public List<RenderError> getZnErrors() {
    return znErrors;
  }

  public void setZnErrors(List<RenderError> znErrors) {
    this.znErrors = znErrors;
  }

  public List<RenderError> getCompileErrors() {
    return compileErrors;
  }

  public void setCompileErrors(List<RenderError> compileErrors) {
    this.compileErrors = compileErrors;
  }
}
