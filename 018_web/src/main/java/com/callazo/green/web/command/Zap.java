/*
 * Forwards the command as the action "shell zap". It copies the current context, sets that action,
 * builds the matching command through the shared generator and returns that command's result.
 */
package com.callazo.green.web.command;

public class Zap extends AbstractCommand {
    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();

    @Override
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        ManualCommandContext mCtx = new ManualCommandContext(thisContext);
        mCtx.setAction("shell zap");
        try {
            return AbstractCommand.commandFactory(cmdGenerator, mCtx).execute();
        }
        catch(Exception excp){
            throw excp;
        }
    }
}
