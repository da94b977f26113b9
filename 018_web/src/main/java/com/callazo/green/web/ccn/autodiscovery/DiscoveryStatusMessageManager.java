/*
 * Collects keyed status messages and renders them as HTML fragments. Each entry has an optional
 * start text and end text, and each is stamped with the time it was set. Callers open an entry
 * with startMessage and later close it under the same key with endMessage or endMessageWithError.
 * singleMessage and errorMessage replace any entry under their key with a fresh one-line entry.
 * Entries keep the order in which their keys were first added, and toHtmlWithTimestamp walks that
 * order forward or backward.
 */
package com.callazo.green.web.ccn.autodiscovery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryStatusMessageManager
{
    /**
     * Insertion-ordered, so rendering follows the order keys were first added; putting an existing
     * key again keeps its original position.
     */
    private Map<Object, MessageEntry> messageMap = new LinkedHashMap<Object, MessageEntry>();

    /**
     * Holds one status line; the start and end texts share the entry, and each setter records the
     * wall-clock time in milliseconds.
     */
    private static class MessageEntry
    {
        String startMessage;
        String endMessage;
        long startTime;
        long endTime;
        /**
         * Selects the error CSS class when rendered; the code here only ever sets it to true,
         * never back to false.
         */
        boolean error;

        public String getStartMessage()
        {
            return startMessage;
        }

        public void setStartMessage(String startMessage)
        {
            startTime = new Date().getTime();
            this.startMessage = startMessage;
        }

        public String getEndMessage()
        {
            return endMessage;
        }

        public void setEndMessage(String endMessage)
        {
            endTime = new Date().getTime();
            this.endMessage = endMessage;
        }

        public boolean isError()
        {
            return error;
        }

        public void setError(boolean error)
        {
            this.error = error;
        }
    }

    /**
     * Builds one HTML string in which each entry becomes a div of class error or standard, holding
     * timestamped start text then end text, with a trailing <BR/> at the end. With reverse true
     * the most recently added key comes first. An empty map yields just "<BR/>".
     */
    public String toHtmlWithTimestamp(boolean reverse)
    {
        Object[] messageArray = messageMap.entrySet().toArray();
        StringBuffer fullMessage = new StringBuffer("");

        // One loop serves both directions: for 3 entries, reverse visits indexes 2, 1, 0,
        // otherwise 0, 1, 2.
        for(int i = reverse ? messageArray.length - 1 : 0;
            reverse ? i >= 0 : i < messageArray.length;
            i = reverse ? i-1 : i+1)
        {
            MessageEntry message = ((Map.Entry<Object, MessageEntry>)messageArray[i]).getValue();
            // hh is the 12-hour clock with no AM/PM marker, so 13:05:00 prints as 01:05:00.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
            // An entry that has both a start and an end gets a line break before its div, which
            // separates finished steps from the ones before them.
            if(message.getStartMessage() != null && message.getEndMessage() != null )
                fullMessage.append("<BR/>");
            if(message.isError())
                fullMessage.append("<div class=\"error\">");
            else
                fullMessage.append("<div class=\"standard\">");
            if(message.startMessage != null)
            {
                String timestamp = "[" + formatter.format(new Date(message.startTime)) + "] ";
                fullMessage.append(timestamp);
                fullMessage.append(message.startMessage);
            }
            if(message.endMessage != null)
            {
                String timestamp = "[" + formatter.format(new Date(message.endTime)) + "] ";
                fullMessage.append(timestamp);
                fullMessage.append(message.endMessage);
            }
            fullMessage.append("</div>");
        }
        fullMessage.append("<BR/>");

        return fullMessage.toString();
    }

    public void startMessage(Object key, String value)
    {
        // The ellipsis marks the step as ongoing, so "Scanning" is shown as "Scanning... " until
        // an end text follows it.
        value = value + "... ";
        // Reusing an existing entry keeps its end message and error flag and only resets the start
        // text and start time.
        if(messageMap.get(key) != null)
            messageMap.get(key).setStartMessage(value);
        else
        {
            MessageEntry message = new MessageEntry();
            message.setStartMessage(value);
            messageMap.put(key, message);
        }
    }

    public void endMessage(Object key, String value)
    {
        // An end with no prior start still creates an entry, and that entry renders only the end
        // text.
        if(messageMap.get(key) != null)
            messageMap.get(key).setEndMessage(value);
        else
        {
            MessageEntry message = new MessageEntry();
            message.setEndMessage(value);
            messageMap.put(key, message);
        }
    }

    public void endMessageWithError(Object key, String value)
    {
        MessageEntry msg = messageMap.get(key);
        if(msg != null)
        {
            msg.setEndMessage(value);
            msg.setError(true);
        }
        else
        {
            MessageEntry message = new MessageEntry();
            message.setEndMessage(value);
            message.setError(true);
            messageMap.put(key, message);
        }
    }
    
    /**
     * Unlike startMessage, this adds no ellipsis and replaces any existing entry under the key
     * whole, dropping its end message and error flag.
     */
    public void singleMessage(String key, String value)
    {
        MessageEntry message = new MessageEntry();
        message.setStartMessage(value);
        messageMap.put(key, message);
    }

     public void errorMessage(String key, String value)
    {
        MessageEntry message = new MessageEntry();
        message.setStartMessage(value);
        message.setError(true);
        messageMap.put(key, message);
    }
}
