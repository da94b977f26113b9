/*
 * Collects FilePermissions entries and looks one up by file type, returning null when none
 * matches.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PermissionsFileType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilePermissionsGroup
{
   List<FilePermissions> permissionsList = new ArrayList<FilePermissions>();

   public void addPermissions(FilePermissions permissions)
   {
      permissionsList.add(permissions);
   }

   public FilePermissions getPermissionsByFileType(PermissionsFileType fileType)
   {
      FilePermissions permissions;
      for(Iterator iterator = permissionsList.iterator(); iterator.hasNext(); )
      {
         permissions = (FilePermissions)iterator.next();
         // Matching uses reference equality and returns the first hit, so if one type was added
         // twice, the earliest entry wins.
         if (permissions.getFileType() == fileType)
            return permissions;
      }

      return null;
   }
}
