package com.callazo.green.web.command;

/**
 * The suite of commands an operator types in the web UI's command line: they are listed below the
 * node /trees/config/system/manual_commands (a child per command: its reference name is the command,
 * its value the AbstractCommand class that carries it out).
 */
public class ManualCommandGeneratorImpl implements AbstractCommandGenerator {

    static final String COMMAND_NODE_PATH = "/trees/config/system/manual_commands";

    private static final ManualCommandGeneratorImpl instance = new ManualCommandGeneratorImpl();

    private ManualCommandGeneratorImpl() {
    }

    public static ManualCommandGeneratorImpl getInstance() {
        return instance;
    }

    @Override
    public String getCommandNodePath() {
        return COMMAND_NODE_PATH;
    }

    @Override
    public AbstractCommand generate(Object cmdClass) throws Exception {
        if (cmdClass instanceof Class && AbstractCommand.class.isAssignableFrom((Class<?>) cmdClass)) {
            return (AbstractCommand) ((Class<?>) cmdClass).getDeclaredConstructor().newInstance();
        }
        return null;
    }
}
