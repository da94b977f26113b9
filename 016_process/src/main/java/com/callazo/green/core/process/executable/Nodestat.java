/*
 * Developer shell command whose subcommands print the device/equipment status list or report
 * whether the current node can be read from the field, written to the field or edited in the
 * database. builtinMain stores the current node in this class's own currentNode field, picks a
 * subcommand and calls one helper; the can-read, can-write and can-edit helpers rely on that field
 * being set first. Any exception from a helper is printed on stdout, and the command still returns
 * 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Nodestat extends CoreBuiltinBase
{
   /**
    * Declared in this class and assigned at the start of builtinMain; the can-read, can-write and
    * can-edit helpers read this field.
    */
   public CoreNode currentNode;


   public static final CoreProcInfo info = new CoreProcInfo();
   static
   {
      info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
      info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
      info.description = "nodestat related commands.";
      info.usage = "nodestat list...........................shows the Device/Equipment status list.\r\n"
                +  "nodestat add [status] ......adds this node to the Device/Equipment status list.\r\n"
                +  "nodestat readfield .....shows if we can read a nodes parameters from the field.\r\n"
                +  "nodestat writefield .....shows if we can write a nodes parameters to the field.\r\n"
                +  "nodestat editdb ..............shows if we can edit a nodes database parameters.\r\n"
                ;
   }

   public static final CoreProcInfo getProcInfo()
   {
      return info;
   }


   @Override
   public int builtinMain()
   {

      currentNode = getCurrentNode();
      // With no argument the subcommand defaults to list; the lowercase step makes matching
      // case-insensitive.
      String subcommand = nextStringArg("list");
      subcommand = subcommand.toLowerCase();

      try
      {
         if(subcommand.equals("list"))
         {
            doShowList();
         }
         else if(subcommand.equals("add"))
         {
            doAdd();
         }

         else if(subcommand.equals("readfield"))
         {
            doCanRead();
         }
         else if(subcommand.equals("writefield"))
         {
            doCanWrite();
         }
         else if(subcommand.equals("editdb"))
         {
            doCanEdit();
         }
         else
         {
            stdout.println("Say what?");
         }
      }
      catch(Exception e)
      {
         stdout.println(e.toString());
      }

      // Always 0, also for unknown subcommands and caught exceptions.
      return 0;
   }


   private void doShowList()
   {
      List list = DeviceEquipmentStatusList.enumStatusMap();

      // A null list and an empty list both print List is empty.
      if(list == null || list.size() == 0)
      {
         stdout.println("List is empty.");
      }
      else
      {
         for(int i=0; i<list.size(); i++)
         {
            stdout.println("List entry: " + list.get(i));
         }
      }
   }

   private void doAdd()
   {
      try
      {
         String statusFlags = nextStringArg("");
         // Uppercasing makes m and M equivalent; any argument other than M, P, U or V leaves
         // status null.
         statusFlags = statusFlags.toUpperCase();

         DeviceEquipmentStatus status = null;

         if(statusFlags.equals("M"))
         {
            status = DeviceEquipmentStatus.DISABLED_M;
         }
         else if(statusFlags.equals("P"))
         {
            status = DeviceEquipmentStatus.READ_EDIT_P;
         }
         else if (statusFlags.equals("U"))
         {
            status = DeviceEquipmentStatus.READ_ONLY_U;
         }
         else if (statusFlags.equals("V"))
         {
            status = DeviceEquipmentStatus.READ_ONLY_V;
         }
      }
      catch(Exception e)
      {
         String message = "Exception caught adding removing node from list: " + e.toString();
      }
   }

   private void doCanRead()
   {
      try
      {
         // canReadFromField may throw CoreNotFoundException, which is reported on stdout rather
         // than stderr; the write and edit helpers below do the same.
         stdout.println("Can read from field: " + currentNode.canReadFromField());
      }
      catch(CoreNotFoundException e)
      {
         stdout.println("Exception: " + e.toString());
      }
   }

   private void doCanWrite()
   {
      try
      {
         stdout.println("Can write to field: " + currentNode.canWriteToField());
      }
      catch(CoreNotFoundException e)
      {
         stdout.println("Exception: " + e.toString());
      }
   }

   private void doCanEdit()
   {
      try
      {
         stdout.println("Can edit the database: " + currentNode.canEditParameters());
      }
      catch(CoreNotFoundException e)
      {
         stdout.println("Exception: " + e.toString());
      }
   }


}
