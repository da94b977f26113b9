/*
 * Turns a command name into a runnable command object. commandFactory asks the generator for a
 * node path. initializer then loads that node's children once through a core data session, mapping
 * each child's lowercased reference name to the class named by its value, and caches the map per
 * lowercased path in a static table. The generator builds the command from the class it looks up,
 * and the context is set before the command is returned to be executed.
 */
package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractCommand {

	public final static int EXEC_OK = 0;
	public final static int EXEC_BAD_COMMAND = 1;
	public final static int EXEC_FAIL = 2;

	protected  AbstractCommandContext commandContext;

	/**
	 * Loads and caches the map of command names to command classes
	 * found below the given commands node path.
	 */
	private static Hashtable initializer(String commandNodePath){
		CoreDataSession session = null;

		// The first lookup takes no lock. The second lookup inside the lock stops two threads from
		// loading the same path twice. Keys are lowercased, so "Debug" and "debug" find the same
		// map.
		Hashtable retVal = (Hashtable)commandSuiteMap.get(commandNodePath.toLowerCase());
		if(retVal == null){
			synchronized(commandSuiteMap){
				if((retVal = (Hashtable)commandSuiteMap.get(commandNodePath.toLowerCase())) == null){
					try{
						session = CoreDataSession.open();
						CoreNode.ExpInfo uiCommandExpInfo = session.getRoot().evalToExpInfo(commandNodePath);
						ArrayList directChildren = (ArrayList)uiCommandExpInfo.node.getChildren();
						retVal = new Hashtable();
						for(int i = 0; i < directChildren.size(); i++){
							CoreNode cmdNode = (CoreNode)directChildren.get(i);
							Object cmdClass = null;
							try{
								// A class name that cannot be loaded is stored as a plain Object,
								// so the name still has an entry and the generator decides what to
								// make of it.
								cmdClass =  Class.forName(cmdNode.getValueString());
							}
							catch(Exception excp){
								// We return a garbage object as a failsafe.
								cmdClass = new Object();
							}
							retVal.put(cmdNode.getReferenceName().toLowerCase(), cmdClass);
						}
						// A map is cached only when loading succeeds. On a database or expression
						// error nothing is cached, null is returned, and the next call tries
						// again.
						commandSuiteMap.put(commandNodePath.toLowerCase(),retVal);
					}
					catch(CoreDatabaseException excp){
						// retVal remains null
					}
					catch(CoreExpressionException excp){
						// retVal remains null
					}
					finally{
						if(session != null) session.close();
					}
				}
			}
		}
		return retVal;
	}

	public static AbstractCommand commandFactory(AbstractCommandGenerator commandGenerator,AbstractCommandContext commandContext) throws Exception{
		Hashtable commandMap = initializer(commandGenerator.getCommandNodePath());
		if(commandMap == null) throw new Exception("Unable to create commandMap for : ["+commandGenerator.getCommandNodePath());
		// A name missing from the map gives a null class, which is still passed to the generator.
		// A null result from generate is then reported as an unknown command.
		Object cmdClass = commandMap.get(commandContext.getCommand().toLowerCase());
		AbstractCommand retVal = commandGenerator.generate(cmdClass);
		if(retVal == null) throw new Exception("Unknown command name : " + commandContext.getCommand());
		retVal.setCommandContext(commandContext);
		return retVal;
	}

	private static Hashtable commandSuiteMap = new Hashtable();

	// The default constructor (no args) is the only one that
	// should ever be used.
	protected AbstractCommand(){
	}

	protected void setCommandContext(AbstractCommandContext abCtx) {
		commandContext = abCtx;
	}

	public abstract int execute() throws Exception;



}
