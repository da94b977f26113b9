/*
 * Keeps a bounded history of CJPageContext entries in an ArrayList. push appends a context unless
 * it equals the newest entry, and drops the oldest entry when the list is full. pop removes the
 * newest entry, peek returns it without removing it, and clear empties the list. curPosition and
 * maxPosition both count the stored entries, and push sets them equal.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;

public class NavigationHistoryManager
{
    private static final CJTrace trace = new CJTrace( NavigationHistoryManager.class );
    private final int ZERO = 0;
    private final int STACK_SIZE;
    private int maxPosition;
    private ArrayList pageContexts;
    private int curPosition;

    public NavigationHistoryManager()
    {
        // The default history holds 10 entries.
        this(10);
    }

   public NavigationHistoryManager(int size)
   {
        STACK_SIZE = size;
        curPosition = ZERO;
        maxPosition = ZERO;
        pageContexts = new ArrayList(STACK_SIZE);
    }

    public int size()
    {
        return maxPosition;
    }

    public boolean push(CJPageContext state)
    {
        final boolean pushed;
        // The duplicate check uses CJPageContext.equals, which ignores extra parameters and the
        // back flag. So a context that differs only in those is not pushed, and push returns
        // false.
        if (curPosition > 0 && ((CJPageContext)pageContexts.get(curPosition-1)).equals(state))
        {
            pushed = false;
        }
        else
        {
            // For example, with size 10 and 10 entries, index 0 is removed and curPosition drops
            // to 9; the add then brings it back to 10.
            if (curPosition == STACK_SIZE)
            {
                pageContexts.remove(ZERO);
                curPosition--;
            }

            pageContexts.add(state);
            curPosition++;
            maxPosition = curPosition;
            pushed = true;
            if (trace.detail) trace.info("Added: "+ state.toString());
        }
        return pushed;
    }

    public void pop()
    {
        if (curPosition == maxPosition)
            curPosition--;

        // The loop below then trims the list down to maxPosition entries, which drops the newest
        // context.
        maxPosition--;

        //remove extra history
        for (int i=pageContexts.size()-1; i>maxPosition-1; i--)
        {
            Object obj = pageContexts.remove(i);
            if (trace.detail) trace.info("Removing: "+ obj.toString());
        }
    }

    public CJPageContext peek()
    {
        // Returns null when the history is empty.
        if (maxPosition > ZERO)
            return (CJPageContext)pageContexts.get(maxPosition-1);
        return null;
    }

    public boolean hasContext()
    {
        if (curPosition > ZERO)
            return true;
        return false;
    }

    public void clear()
    {
        pageContexts.clear();
        curPosition = ZERO;
        maxPosition = ZERO;
    }

    public String toString()
    {
        StringBuffer results = new StringBuffer();
        for (int i=0; i<pageContexts.size(); i++)
        {
            if (i>=curPosition)
                results.append("-OLD-");

            results.append(pageContexts.get(i));
            results.append("\n");
        }
        return results.toString();
    }

}
