package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Adds a schedule category: the request's "name" is its reference name (made unique), its
 * "displayname" its display name (the name when none is given). The page is shown again.
 */
public class AddCategory extends AbstractCommand
{
    public void execute()
    {
        String name = request.getParameter("name");
        String displayName = request.getParameter("displayname");
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            if (name == null || name.trim().length() == 0)
                throw new CJException("No category name given");
            CoreNode base = ScheduleCategory.getScheduleCategoryBase(session);
            CoreNode category = base.createNewChild(base.makeUniqueRefName(name.trim()));
            category.setDisplayName(displayName == null || displayName.trim().length() == 0 ? name.trim() : displayName.trim());
            session.commit();
            jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage();"));
        }
        catch (CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js("Cannot add the category: " + e.getMessage()) + "\")"));
        }
    }
}
