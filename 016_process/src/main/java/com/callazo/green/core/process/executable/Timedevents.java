/*
 * Implements a command that prints the current time and then one line per scheduled TimedEvent,
 * each preceded by its key in the priority queue. writeTimedEventQueue is static so the listing
 * can be written to any PrintWriter. Each queue value is either one TimedEvent or a List of events
 * that share a key.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class Timedevents extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Lists all timed events on the server.";
        info.usage = "timedevents         lists all timed events.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        stdout.println("Current time is :"+ CJIO.currentDate());
        writeTimedEventQueue(stdout);
         return 0;
    }

    /**
     * Entries come out in the SortedMap's key order, and each line is the key, five spaces and the
     * event name.
     */
    public static void writeTimedEventQueue(PrintWriter pw)
    {
        SortedMap queue = TimedEvent.getPriorityQueue();
        Iterator it = queue.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            Object value = entry.getValue();
            // A List value prints one line per event, each repeating the same key.
            if (value instanceof List)
            {
                List mylist = (List)value;
                Iterator iter = mylist.iterator();
                while (iter.hasNext())
                {
                    TimedEvent event = (TimedEvent)iter.next();
                    pw.println(entry.getKey() +"     "+ event.getName());
                }

            }
            else pw.println(entry.getKey() + "     "+ ((TimedEvent)entry.getValue()).getName());
        }
    }
}
