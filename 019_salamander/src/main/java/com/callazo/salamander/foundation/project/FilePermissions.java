/*
 * Immutable record of whether upload, download, logic viewing and editing are allowed for one file
 * type; there are no setters, so each flag is fixed when the object is built.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PermissionsFileType;

/**
 * This records the file permissions for a specific file type.
 */
public class FilePermissions
{
   private PermissionsFileType fileType;
   private boolean permitUpload;
   private boolean permitDownload;
   private boolean permitViewLogic;
   private boolean permitEdit;

   /**
    * The four booleans are positional, in the order upload, download, view logic, edit, so callers
    * must keep that order.
    */
   public FilePermissions(PermissionsFileType fileType,
                          boolean permitUpload,
                          boolean permitDownload,
                          boolean permitViewLogic,
                          boolean permitEdit)
   {
      this.fileType = fileType;
      this.permitUpload = permitUpload;
      this.permitDownload = permitDownload;
      this.permitViewLogic = permitViewLogic;
      this.permitEdit = permitEdit;
   }

   public PermissionsFileType getFileType()
   {
      return fileType;
   }

   public boolean isPermitUpload()
   {
      return permitUpload;
   }

   public boolean isPermitDownload()
   {
      return permitDownload;
   }

   public boolean isPermitViewLogic()
   {
      return permitViewLogic;
   }

   public boolean isPermitEdit()
   {
      return permitEdit;
   }
}
