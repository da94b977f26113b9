/*
 * Developer command that lists, sets or shows the value set of the equipment at the current
 * location. builtinMain treats the first argument as a subcommand and calls the no-argument method
 * of that name by reflection. list prints a definition's value sets in two columns, set assigns
 * one by reference name, and get prints the name of the current one. The two helpers find the
 * equipment or its definition from the current node and print a message before rethrowing when
 * none is found.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ValueSetMap;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Provides value set helpers for testing.
 */
public class Vs extends CoreBuiltinBase
{
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Testing helpers for valueset development.";
        info.usage = "Usage: vs [list | set <refname> | get]";

    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Exit codes: 127 for a missing or unknown command, 2 for an access error or an exception
     * inside the subcommand, the returned value if it is an Integer, and 0 otherwise; "vs list"
     * runs list(), which is void, so it returns 0.
     */
    @Override
    public int builtinMain()
    {
        String cmd = nextStringArg(null);
        if (cmd == null)
        {
            stdout.println(info.usage);
            return(127);
        }
        try
        {
            // The command name selects the declared method of the same name
            Method cmdMethod = this.getClass().getDeclaredMethod(cmd, null);
            // An exception thrown inside the subcommand arrives wrapped in
            // InvocationTargetException, and its cause is printed below.
            Object retVal = cmdMethod.invoke(this, null);
            if( retVal != null && retVal instanceof Integer)
                return((Integer)retVal);
            else
                return(0);
        }
        catch(NoSuchMethodException e)
        {
            stdout.println("command \""+cmd+"\" is unknown");
            return(127);
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace(stdout);
            return(2);
        }
        catch(InvocationTargetException e)
        {
            e.getCause().printStackTrace(stdout);
            return(2);
        }
    }

    /**
     * Prints each value set's reference name padded to 16 columns, followed by its display name.
     */
    private void list() throws CoreNotFoundException
    {
        CoreEquipmentNode eqDef = getDefinitionHelper();
        List<ValueSetMap> valueSets = eqDef.getValueSets();

        stdout.println("Definition " + eqDef + " has the following value sets: ");
        stdout.println();
        stdout.println("Ref Name:       Display Name:  ");
        stdout.println("--------------  ---------------");
        final int length = 16;

        for (ValueSetMap valueSetMap : valueSets)
        {
            String vsRefName = valueSetMap.getVsRefName();
            String name = valueSetMap.getName();
            String output;

            // A name of 16 or more characters is cut to 15 plus one space, and a shorter one is
            // padded; "fan" gets 13 spaces, so the display name always starts at column 16.
            if (vsRefName.length() >= length)
                output = vsRefName.substring(0, length-1) + " " + name;
            else
            {
                int extra = length - vsRefName.length();

                StringBuffer buf = new StringBuffer(length);
                while (buf.length() < extra)
                    buf.append(" ");
                buf.append(name);
                output = vsRefName.concat(buf.toString());
            }

            stdout.println(output);
        }

        stdout.println();
    }

    private void set() throws Exception
    {
        CoreEquipmentNode eq = getEquipmentHelper();
        // A missing argument becomes ""; "default" in any case becomes null before being passed to
        // setValueSet.
        String vs = nextStringArg("");
        if(vs.equalsIgnoreCase("default")) vs = null;
        eq.setValueSet(vs);
    }
    private void get() throws Exception
    {
        CoreEquipmentNode eq = getEquipmentHelper();
        ValueSetMap map = eq.getValueSet();
        stdout.println(map.getName());
    }

    /**
     * Uses the current node itself if it is in category 2105344, and otherwise the node returned
     * by findMyEquipment.
     */
    private CoreEquipmentNode getEquipmentHelper() throws CoreNotFoundException
    {
        try
        {
            CoreEquipmentNode eq;
            if(currentNode.isInCategory(2105344))
                eq = (CoreEquipmentNode)currentNode;
            else
                eq = (CoreEquipmentNode)currentNode.findMyEquipment();
            return eq;
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Could not find an equipment node associated with your current location.";
            stdout.println(msg);
            // The message is printed first and the new exception keeps the original as its cause;
            // through builtinMain this also prints a stack trace and gives exit code 2.
            throw new CoreNotFoundException(msg, e);
        }
    }
    /**
     * A node in category 4202496 is used as the definition directly; a node in category 2105344
     * gives its DEFINITION attribute; any other node uses the DEFINITION of the node returned by
     * findMyEquipment.
     */
    private CoreEquipmentNode getDefinitionHelper() throws CoreNotFoundException
    {
        try
        {
            CoreEquipmentNode eqDef;
            if (currentNode.isInCategory(4202496))
                eqDef = (CoreEquipmentNode) currentNode;
            else if (currentNode.isInCategory(2105344))
                eqDef = (CoreEquipmentNode)currentNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            else
            {
                eqDef = (CoreEquipmentNode) currentNode.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            return eqDef;
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Could not find an equipment node associated with your current location.";
            stdout.println(msg);
            throw new CoreNotFoundException(msg, e);
        }
    }
}
