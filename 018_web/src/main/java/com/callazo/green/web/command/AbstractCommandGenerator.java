package com.callazo.green.web.command;

/**
 * Makes the commands of one suite: the children of its command node name the commands (reference
 * name) and the classes that carry them out (value).
 */
public interface AbstractCommandGenerator {

    /**
     * @return the path of the node whose children list the suite's commands
     */
    String getCommandNodePath();

    /**
     * @param cmdClass the class listed for the command (an Object when it could not be loaded), or
     *                 null if the command is not listed
     * @return the command, or null if there is none of that name
     */
    AbstractCommand generate(Object cmdClass) throws Exception;
}
