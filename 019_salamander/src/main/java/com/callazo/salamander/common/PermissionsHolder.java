/*
 * Holds one fixed set of upload, download, edit and view-logic flags for a permissions file type,
 * set at construction and read through getters.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.types.PermissionsFileType;

public class PermissionsHolder
{
  private PermissionsFileType fileType;
  private boolean canUpload = false;
  private boolean canDownload = false;
  private boolean canEdit = false;
  private boolean canViewLogic = false;

  public PermissionsHolder(PermissionsFileType fileType, boolean canUpload,  boolean canDownload, boolean canEdit, boolean canViewLogic)
  {
    this.fileType = fileType;
    this.canUpload = canUpload;
    this.canDownload = canDownload;
    this.canEdit = canEdit;
    // The view-logic flag is kept only for the logic file type; for any other type it stays false,
    // whatever value is passed.
    if (fileType == PermissionsFileType.logic)
    {
      this.canViewLogic = canViewLogic;
    }
  }

  public PermissionsFileType getFileType ()
  {
    return fileType;
  }

  public boolean canUpload()
  {
    return canUpload;
  }

  public boolean canDownload()
  {
    return canDownload;
  }

  public boolean canEdit()
  {
    return canEdit;
  }

  public boolean canViewLogic()
  {
    return canViewLogic;
  }
}
