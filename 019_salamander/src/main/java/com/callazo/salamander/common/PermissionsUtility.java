/*
 * Static helpers that read the permissions in force, write flag values into a Permissions object,
 * and attach permissions, vendors and an author id to a Marker through Manager.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;

public class PermissionsUtility
{
  /**
   * Falls back to the license's permissions when target vendors are not supported, or when
   * fetching them throws a PermissionsException. The sv argument is only reassigned locally, so
   * the caller's reference does not change.
   */
  public static Permissions getPermissions (SupportedVendors sv)
  {
    Permissions permissions;
    Permissions authorPermissions;

    permissions = License.getPermissions();
    authorPermissions = permissions;
    if (License.supportsTargetVendors())
    {
      try
      {
        sv = Manager.getSupportedVendors();
        authorPermissions = sv.getActivePermissions();
      }
      catch(PermissionsException e)
      {
        e.printStackTrace();
        authorPermissions = permissions;
      }
    }
    return authorPermissions;
  }


  /**
   * The parameter order puts canViewLogic before canEdit, unlike PermissionsHolder's constructor,
   * so callers must match the order here.
   */
  public static void applySettingsFromSal(Permissions permissions, boolean canUpload, boolean canDownload, boolean canViewLogic, boolean canEdit)
  {
    Manager.setPermission(PermissionsType.PermitUpload, permissions, canUpload);
    Manager.setPermission(PermissionsType.PermitDownload, permissions, canDownload);
    Manager.setPermission(PermissionsType.PermitSeeLogic, permissions, canViewLogic);
    Manager.setPermission(PermissionsType.PermitEdit, permissions, canEdit);
  }

  public static void setPermissions (Marker marker, SupportedVendors sv, PermissionsId pid, Permissions authorPermissions, ProcessIdentity editorId)
  {
    // The license id is set first as a default; a non-empty pid below replaces it, so this order
    // must be kept.
    Manager.setTargetAuthorId(marker, License.getPermissionsId());
    Manager.setPermissions(marker, authorPermissions, editorId);
    if (sv != null)
    {
      // The vendors are given the same author permissions as the marker before they are attached
      // to it.
      sv.setActivePermissions(authorPermissions);
      Manager.setSupportedVendors(marker, sv);
    }
    if(pid != null)
    {
      if(pid.getId() != null && pid.getId().length() > 0)
      {
        Manager.setTargetAuthorId(marker, pid);
      }
    }
  }
}
