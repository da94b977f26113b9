package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Prints the page shown in the main frame (the browser's print).
 */
public class Print extends AbstractCommand
{
    public void execute()
    {
        jScriptMessageList.addItem(new JscriptSimple(prefix_main + "focus(); " + prefix_main + "print();"));
    }
}
