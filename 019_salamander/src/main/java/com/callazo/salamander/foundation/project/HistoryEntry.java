/*
 * Records one logged action: when it happened, who did it, on which page, and a message key with
 * format parameters. The page and message text are resolved through a LanguageResource on first
 * request and then cached. Later calls return that cached text even if a different resource is
 * passed, and setParamList does not change a message already built.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.LanguageResource;
import com.callazo.salamander.common.StringUtility;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;

public class HistoryEntry
{
   private long dateAsEpoch;
   private String userName;
   private String sourcePage;
   private String messageReference;
   private List paramList;

   private String completeSourcePage = null;
   private String completeMessage = null;

   public HistoryEntry(String userName, String sourcePage, String messageReference, List paramList)
   {
      // The timestamp defaults to the moment of construction.
      Calendar date = Calendar.getInstance();
      this.dateAsEpoch = date.getTimeInMillis();

      this.userName = userName;
      this.sourcePage = sourcePage;
      this.messageReference = messageReference;
      this.paramList = paramList;
   }

   public HistoryEntry(long date, String userName, String sourcePage, String messageReference, List paramList)
   {
      this(userName, sourcePage, messageReference, paramList);
      // Overwrites the current time set by the delegated constructor with the stored date.
      dateAsEpoch = date;
   }

   public String getDate()
   {
      // Month/day/two-digit year with a 12-hour clock, seconds and an AM/PM marker.
      return StringUtility.formatDate(dateAsEpoch, "MM/dd/yy h:mm:ss a");
   }

   public long getDateAsEpoch()
   {
      return dateAsEpoch;
   }

   public String getUserName()
   {
      // Writes "Guest" back into the field, so the default persists for later calls.
      if ((userName == null) || (userName.length() == 0))
         userName = "Guest";

      return userName;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public List getParamList()
   {
      return paramList;
   }

   public void setParamList(List paramList)
   {
      this.paramList = paramList;
   }

   public String getMessage(LanguageResource resource)
   {
      if (completeMessage == null)
      {
         String locale = resource.getLocaleString(messageReference);
         //leave the message unset when the reference has no resource string
         if (locale != null)
         {
            if (paramList != null)
            {
               // Placeholders take params in list order: pattern "{0} saved {1}" with [Pump, 3]
               // gives "Pump saved 3".
               MessageFormat format = new MessageFormat(locale);
               Object[] param = paramList.toArray();
               completeMessage = format.format(param);
            }
            else
            {
               completeMessage = locale;
            }
         }
      }

      return completeMessage;
   }

   public String getMessageReference()
   {
      return messageReference;
   }

   public String getSourcePage()
   {
      return sourcePage;
   }

   public String getSourcePage(LanguageResource resource)
   {
      if (completeSourcePage == null)
      {
         // An empty or null page shows five HTML non-breaking spaces; a lookup that returns null
         // leaves the cache empty, so the next call looks the page up again.
         if (sourcePage == null || sourcePage.length() == 0)
            completeSourcePage = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
         else
            completeSourcePage = resource.getLocaleString(sourcePage);
      }

      return completeSourcePage;
   }

   public void setSourcePage(String sourcePage)
   {
      this.sourcePage = sourcePage;
   }
}
