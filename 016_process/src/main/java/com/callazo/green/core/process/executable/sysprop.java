/*
 * Developer-only command for reading and editing system.properties in the current directory.
 * builtinMain rejects non-developer users, resolves the file, then picks an action from two
 * optional arguments: no property lists every entry, a property alone shows its value, the value
 * java.null removes it, and any other value adds or replaces it. Changes go through
 * FileHelper.updatePropertyFile and are recorded with AuditLog.logComment under the current
 * operator.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProperties;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class sysprop extends CoreBuiltinBase
{
    public static final CoreProcInfo info;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 251;
        info.description = "Allows changes to be made to system.properties file.  A server restart is usually required after changing a property.";
        
        info.usage = "sysprop ....................... shows list of currently active properties.\r\n" +
                     "        <property> ................ shows current value for this property.\r\n" +
                     "        <property> <value> .. adds or changes the value for this property.\r\n" +
                     "        <property> java.null ......... clears the value for this property.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return(info);
    }

    /**
     * Assigned in builtinMain before any helper runs; all three helpers read it.
     */
    private File SYSTEM_PROPERTIES;

    @Override
    public int builtinMain() 
    {
        // Only available in developer mode
        if(!CoreProduct.isDeveloper(getUser()))
        {
            stderr.println("This manual command is available only in developer mode.");
            return(2);
        }

        String arg = nextStringArg("");
        String value = nextStringArg("");

        String dir = getCurrentDirectory().getAbsolutePath();
        SYSTEM_PROPERTIES = new File(dir, "system.properties");

        try
        {
            // Listing returns early, so Done. is printed only after showing one property, removing
            // or adding.
            if(arg.equals(""))
            {
                readProperties(null);
                return 0;
            }
            // The java.null check comes before the empty-value check, so sysprop x java.null
            // removes x, while any other non-empty value, such as sysprop x 5, sets x to 5.
            if(value.equals("java.null"))
            {
                removeProperties(arg);
            }
            else if(value.equals("")) 
            {
                readProperties(arg);
            }
            else 
            {
                addProperties(arg, value);
            }

            stdout.println("Done.");
        }
        catch(IOException ex)
        {
            stderr.println("Could not update system.properties file. " + ex.toString());
            return 2;
        }

        return(0);
    }

    private void readProperties(String property) throws IOException
    {
        final Properties oldProperties = FileHelper.loadPropertyFile(SYSTEM_PROPERTIES);
        if(property == null)
        {
            // Entries are printed in the key set's iteration order, which is not sorted.
            for(Object name : oldProperties.keySet())
            {
                String prop = (String) name;
                stdout.println(prop + "= " + oldProperties.getProperty(prop));
            }
        }
        else
        {
            String msg;
            if(oldProperties.containsKey(property))
                msg = "Property: " + property + " Current Value: " + oldProperties.get(property);
            else
                msg = "Property: "  + property + " does not exist.";
            stdout.println(msg);
        }
    }

    private void removeProperties(String property) throws IOException
    {
        final Properties oldProperties = FileHelper.loadPropertyFile(SYSTEM_PROPERTIES);
        // A missing key leaves the file unchanged and writes no audit entry.
        if(oldProperties.containsKey(property))
        {
            // The old value is captured first so the audit entry can record what was removed.
            String value = (String)oldProperties.get(property);
            Properties newProperties = new Properties();
            // Removal is requested by passing java.null as the new value to updatePropertyFile,
            // the same marker the user types.
            newProperties.put(property, "java.null");
            FileHelper.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
            stdout.println("Removed property " + property);
            AuditLog.logComment(getUser().getOperator(), null, "Property " + property + " with value of " + value + " was removed from system.properties");
        }
        else
        {
            stdout.println("Property " + property + " does not exist.  Property file not updated.");
        }
    }

    private void addProperties(String property, String value) throws IOException
    {
        // No existence check is made, so this overwrites any earlier value, and the audit entry
        // records only the new value.
        CJProperties newProperties = new CJProperties();
        newProperties.put(property, value);
        FileHelper.updatePropertyFile(SYSTEM_PROPERTIES, newProperties);
        stdout.println("Added property " + property + " with value "+ value);
        AuditLog.logComment(getUser().getOperator(), null, "Property " + property + " with value of " + value + " was added to system.properties");
    }
}
