/*
 * Sends a message built from the command arguments to each interactive user session that accepts
 * broadcasts, and also through PopupRARequestProcessor. The caller must hold at least one of two
 * functional privileges, but that check runs only when at least one interactive session exists.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.repactions.PopupRARequestProcessor;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

public class Notify extends CoreBuiltinBase {

   public static final CoreProcInfo info = new CoreProcInfo();

   static
   {
      info.userType    = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
      info.description = "Sends a notification message to all users";
      info.usage       = "Notify \"Message\"\r\n";
   }

   public static final CoreProcInfo getProcInfo()
   {
      return info;
   }

   @Override
   public int builtinMain()
   {
      // args[0] is skipped when the message is built, so at least one word must follow it.
      if (args.length < 2)
      {
         stderr.println("Error - not enough arguments.  Syntax is 'Notify \"Message\"'");
         return 2;
      }
      List sessionList = UserSession.getAllInteractiveUserSessions();
      // With no interactive sessions nothing is sent, and the command returns 0 without checking
      // privileges.
      if (!sessionList.isEmpty())
      {
         Operator operator = getCurrentNode().getSession().getOperator();
         // Holding either functional privilege is enough; the command is refused only when both
         // are missing.
         if (!operator.hasFunctionalPrivilege(5) && (!operator.hasFunctionalPrivilege(214)))
         {
            stderr.println("Operator is not an Administrator or does not have privilege " + PrivilegeSet.getPrivilegeDisplayName(214));
            return 2;
         }

         PropertyResource pr = new PropertyResource( operator.getUserLocale(), "StaticText");
         StringBuffer message = new StringBuffer();
         // The prefix comes from the sender's locale. Example: args Notify, hi, all give the
         // prefix, then " name: ", then "hi all " with a trailing space.
         message.append(pr.lookup("broadcast_message_from"));
         message.append(" " + operator.getDisplayName() + ": ");
         for (int i=1; i < args.length ; i++)
            message.append(args[i] + " ");
         Iterator iter = sessionList.iterator();
         while (iter.hasNext())
         {
            UserSession session = (UserSession) iter.next();
            // Sessions that do not implement BroadcastNotificationHandler are skipped without
            // notice.
            if (session instanceof BroadcastNotificationHandler)
            ((BroadcastNotificationHandler) session).broadcastMessage(message.toString());
         }
         PopupRARequestProcessor.sendMessageToAll(message.toString());
      }
      return 0;
   }
}
