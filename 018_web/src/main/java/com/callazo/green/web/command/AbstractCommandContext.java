package com.callazo.green.web.command;

/**
 * What a command is run with: at least the name of the command.
 */
public abstract class AbstractCommandContext {

    /**
     * @return the name of the command to run, as listed below the command node path
     */
    public abstract String getCommand();
}
