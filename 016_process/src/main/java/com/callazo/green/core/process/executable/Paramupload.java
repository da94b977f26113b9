/*
 * Shell command that uploads parameters from the field into the database for each equipment node
 * reached from the current location. builtinMain reads the -force, -onlyUD and -details flags into
 * fields, moves the start point up to a driver or equipment ancestor when one exists, and runs an
 * UploadWalker from there. The walker passes through non-equipment nodes and hands each equipment
 * node whose field status allows it to uploadEquipment. uploadEquipment then chooses a manual
 * upload, a download-service upload or a listing of differences, based on the flags. Per-node
 * errors are printed and the walk goes on; only a walk-level failure sets walkFailed and makes the
 * command return 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;

public class Paramupload extends CoreBuiltinBase 
{
   public static final CoreProcInfo info = new CoreProcInfo() ;
   static
   {
      info.userType = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType = CoreProcInfo.HELPTYPE_COMMON;
      info.userPriv = 251;
      info.description = "Initiate a parameter upload from the field for all equipment here and below.";
      info.usage = "paramupload [-onlyUD] [-details]: uploads parameters from the field.\r\n"            +
                   "   *** Use of -details lists the field/database differences but does not commit to db.";
   }

   public static final CoreProcInfo getProcInfo()
   {
      return info;
   }


   /**
    * These flags are set once in builtinMain and read by uploadEquipment during the walk.
    */
   private boolean force = false;
   private boolean onlyUD = false;
   private boolean details = false;
   /**
    * Set only when the walk itself throws a TreeWalkerException; per-node CJExceptions are caught
    * inside process and leave it false.
    */
   private boolean walkFailed = false;



   private class UploadWalker extends TreeWalker
   {
      protected void process(CoreNode node) throws Exception
      {
         try
         {
            // Nodes of type 2 or 71 are replaced by the node in their TARGET attribute before the
            // category checks, so the walk acts on the target.
            if (node.getNodeType() == 2
                    || node.getNodeType() == 71)
            {
               node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }

            // Matching equipment nodes are handled but not descended into; children are walked
            // only in the else branch.
            if (node.isInCategory(8192)||
                    node.isInCategory(1048576))
            {
            	// I'm not sure if I should get the eq node off an instance differently.
            	CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();

	            FieldStatus status = eqNode.getFieldStatus();
	            // Only GOOD and PARAMETER_MISMATCH proceed; any other status is printed, and this
	            // equipment is skipped.
	            if (status != FieldStatus.GOOD && status != FieldStatus.PARAMETER_MISMATCH)
	            {
	               stdout.println("Cannot upload parameters for " + eqNode + ", " + status);
	            }
	            else
	            {
	               uploadEquipment(eqNode);
	            }
            }
            else
            {
               // The child category followed depends on the tree: category 32 in tree 2, category
               // 16 in tree 1, and none elsewhere.
               if (node.isInTree(2))
                  walkChildrenList(node.getChildrenByCategory(32));

               else if (node.isInTree(1))
                  walkChildrenList(node.getChildrenByCategory(16));
               // else we do not know where we are and cannot continue.

            }
         }
         catch (CJException ex)
         {
            // A CJException for this node is printed and swallowed, so the walk continues with the
            // next node.
            stderr.println(ex.toString());
         }
      }
   }


   @Override
   public int builtinMain()
   {

      force = nextStringArgIs("-force");
      // -force is refused without a developer license, returning 1 before anything is walked.
      if (force && !CoreProduct.isDeveloper(getUser()))
      {
         stdout.println("Use of the -force option requires a developer license");
         return 1;
      }
      onlyUD = nextStringArgIs("-onlyUD");
      details = nextStringArgIs("-details");

      try
      {
         // A CJException from the ancestor lookup ends the command with 2.
         CoreNode startNode = walkUpIfNeeded(getCurrentNode());
         doUpload(startNode);
         if (walkFailed)
         {
            return 2;
         }
      }
      catch (CJException e)
      {
         stderr.println(e.getMessage());
         return 2;
      }

      return 0;
   }


   private void doUpload(CoreNode startNode)
   {
      final TreeWalker walker = new UploadWalker();

      try
      {
         walker.start(startNode);
      }
      catch (TreeWalkerException ex)
      {
         stderr.println(ex.toString());
         walkFailed = true;

      }

   }

   private void uploadEquipment(CoreEquipmentNode eqNode)
   {
      try
      {
         // A sync result above 1 marks the whole device for memory download and skips the upload
         // for this equipment.
         if(eqNode.areParametersInSync(eqNode) > 1)
         {
            final String msg = "Control Program " + eqNode + " version in device does not match version in database, marking for memory download.";
            stdout.println(msg);
            final CoreHWDevice device = (CoreHWDevice) eqNode.findMyDevice();
            ParameterUpload.markForMemoryDownload(device, msg);
            return;
         }

         FieldStatus status = eqNode.getFieldStatus();
         // The status is checked again here, after the sync test and before any upload.
         if (status != FieldStatus.GOOD && status != FieldStatus.PARAMETER_MISMATCH){
            stdout.println("Cannot upload parameters for " + eqNode + ", the device is marked for download.");
         }else if (details) {
            stdout.println("Uploading parameter differences for " + eqNode + "");

            // Details mode only lists the differences; the usage text says it does not commit them
            // to the database.
            ArrayList detailsList = ParameterUpload.getDetailsList(eqNode, force, onlyUD, null);
            for (int i=0; i < detailsList.size(); i++) {
               stdout.println("" + detailsList.get(i));
            }
         } else {
            stdout.println("Uploading parameters for " + eqNode + "");

            // Either flag selects the manual upload and passes both flags on; with neither, the
            // download-service path is used.
            if (force || onlyUD) {
               ParameterUpload.uploadParametersManually(eqNode, force, onlyUD);
            } else {
               ParameterUpload.uploadParametersUsingDownloadService(eqNode, true);
            }

            stdout.println("Parameter upload complete.");
         }
      }
      catch (CJException ex)
      {
         // Upload errors are printed per equipment and do not set walkFailed.
         stderr.println("Cannot upload parameters for " + eqNode + ". " + ex.getMessage());
      }
   }

   /**
    * Walks up the tree only if it is needed.
    *
    * @return the original node.. or a node of category driver or equipment in the ancestor tree.
    */
   private CoreNode walkUpIfNeeded(CoreNode node) throws CJException
   {
      // The ancestor is searched twice, once to test for it and once to fetch it, with the same
      // two category masks.
      if (hasDriverOrEquipmentAncestor(node))
      {
         return getDriverOrEquipmentAncestor(node);
      }
      return node;
   }

   private boolean hasDriverOrEquipmentAncestor(CoreNode node)
   {
      try
      {
         int[] catMasks = {3145728, 2105344};
         node.findAncestorOfCategories(catMasks);
      }
      catch (CoreNotFoundException e)
      {
         return false;
      }
      return true;
   }

   private CoreNode getDriverOrEquipmentAncestor(CoreNode node)
   {
      try
      {
         int[] catMasks = {3145728, 2105344};
         return node.findAncestorOfCategories(catMasks);
      }
      catch (CoreNotFoundException e)
      {
         // Reached only if the second search fails after the first one succeeded for the same
         // node.
         throw new RuntimeException("This should never happen as we already verified node '" + node + "' has ancestor of category driver or equipment instance");
      }
   }
}
