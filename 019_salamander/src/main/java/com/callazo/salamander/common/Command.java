package com.callazo.salamander.common;

/**
 * One step of work (for example reading or writing one part of a project file) with a title,
 * a name and an error message for the user.
 */
public interface Command {

    public void execute() throws Exception;

    public String getTitle();

    public String getName();

    public String getErrorMessage();
}
