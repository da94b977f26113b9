/*
 * Shell command that uploads the index source file of the enclosing device and decodes its summary
 * marker. It prints the supported vendors and, for the first marker, the author and the upload and
 * download permission values. When the device reports no marker, a short notice is printed. Any
 * exception, including one from finding the device or decoding the marker, is printed on stdout,
 * and the command returns -1.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Permissions extends CoreBuiltinBase 
{
   public static final CoreProcInfo info = new CoreProcInfo() ;
   static
   {
      info.userType = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType = CoreProcInfo.HELPTYPE_COMMON;
      info.description = "Retrieves and displays permissions from a module.";
      info.usage = "permissions  \r\n";
   }

   public static final CoreProcInfo getProcInfo()
   {
      return info;
   }

   @Override
   public int builtinMain()
   {
      try
      {
         // Throws when the current node has no device above it; the catch reports it.
         CoreHWDevice device = (CoreHWDevice) this.currentNode.findMyDevice();
         IndexSourceFile sourceFile = SourceFile.createIndexSourceFile(device);
         // The upload runs on this source file object before getSummaryMarker is read from it.
         sourceFile.uploadFileContents(null,null);
         final String cipheredSummaryMarker = sourceFile.getSummaryMarker();
         // A null marker prints a notice and still returns 0.
         if(cipheredSummaryMarker != null)
         {
            final FromDeviceSummaryMarker deviceSummaryMarker = Manager.getFromDeviceSummaryMarkerFromEncryptedString(cipheredSummaryMarker);
            final SupportedVendors supportedVendors = deviceSummaryMarker.getSupportedDriverVendors();
            final Marker[] markers = deviceSummaryMarker.getMarkers();

            // Only the first marker is shown; an empty array throws here and ends in the catch
            // with -1.
            final Marker marker = markers[0];
            this.stdout.println("-------------------------------------------------");
            this.stdout.println("Device = " + device);
            this.stdout.println("Channels = " + supportedVendors);
            this.stdout.println("Author Name = " + marker.getAuthorName());
            this.stdout.println("Permissions Id = " + marker.getAuthorId());
            this.stdout.println("Permit Upload = " + marker.getPermissionsValue(PermissionsType.PermitUpload));
            this.stdout.println("Permit Download = " + marker.getPermissionsValue(PermissionsType.PermitDownload));
            this.stdout.println("-------------------------------------------------");
         }
         else
         {
            this.stdout.println("No permissions found on device.");
         }
         return 0;
      }
      catch(Exception e)
      {
         this.stdout.println("Error getting device permissions! " + e.getMessage());
         // Errors are written to stdout, not stderr, and the exit value is -1.
         return -1;
      }
   }

}
