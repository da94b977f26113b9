package com.callazo.green.web.servlets.lvl5.commands;

/**
 * A menu command of the web UI, named in a request and built by {@link CommandFactory}.
 */
public interface Command
{
    void execute();
}
