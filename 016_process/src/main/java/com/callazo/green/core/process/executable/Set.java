/*
 * Lists, filters, sets or clears product properties from a single argument. With none it prints
 * every entry getAllProperties collects. With a bare name it prints the entries whose key starts
 * with that name. With name=value it sets the property, and with name= it removes it from the
 * object CJProduct.getProperties returns. getAllProperties flattens the property layers into a
 * sorted map, and displayProps prints that map with each source right-aligned.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class Set extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;

        info.description = "Set property values";
        info.usage =
                "set..................display all effective properties and their source\r\n"+
                "set <name>...........display the value of all properties starting with <name>\r\n" +
                "set <prop>=[value]...set the value of <prop> to <value>.  If <value> is not\r\n" +
                "                     provided, the value of <prop> is cleared."
                ;
    }

    /**
     * Called by Core to get a list of the commands supported by this process
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Called by CoreProcess to execute process. This is where process can put its logic
     */
    public int commandMain()
    {
        String arg = nextStringArg(null);

        if (arg == null) {
            SortedMap<String,String> props = getAllProperties();
            displayProps(props);
            return 0;
        }
        // Limit 2 splits at the first equals sign only, so a=b=c keeps b=c as the value; with no
        // equals sign val stays null and the command becomes a lookup.
        String[] parts = arg.split("=",2);
        String prop = parts[0];
        String val = parts.length > 1 ?  parts[1] : null;
        if (val == null) {
            SortedMap<String,String> props = getAllProperties();
            // Keys are name=value strings, so this range takes every key starting with prop; for
            // db it runs from db up to but not including dc, which takes in db.url=x.
            SortedMap<String,String> matchingProps = props.subMap(prop, successor(prop));
            if (matchingProps.isEmpty()) stdout.println(prop+" is not defined");
            else  displayProps(matchingProps);
        }
        else if (val.length() > 0) {
            CJProduct.setProperty(prop,val);
            stdout.println(prop+"="+val);
        }
        else  {
            CJProduct.getProperties().remove(prop);
            stdout.println(prop+" has been cleared");
        }
        return 0;
    }

    // determines the successor of a String in the String order of the JVM
    private static String successor(String prop) {
        // Raising the last character by one gives a bound above every string that starts with
        // prop; prop must be non-empty, since charAt(-1) throws.
        return prop.substring(0,prop.length()-1) + (char)(prop.charAt(prop.length()-1)+1);
    }

    private void displayProps(SortedMap<String,String> props) {
        for(Map.Entry<String,String> entry : props.entrySet()) {
            String key = entry.getKey();
            String def = "defined in "+entry.getValue();

            stdout.print(key);
            // Right-aligns the source so it ends at column 79: a 20-character key with a
            // 25-character source gets 34 spaces. At 4 or fewer the source moves to the next line,
            // where a negative count prints no padding.
            int spaces = 79-def.length()-key.length();
            if (spaces <=4) {
                stdout.println();
                spaces = 79-def.length();
            }
            for (int i=0;i<spaces;i++) stdout.print(' ');
            stdout.println(def);
        }
    }

    @SuppressWarnings({"unchecked"})
    public SortedMap<String,String> getAllProperties()  {
        SortedMap<String,String> map = new TreeMap<String,String>();
        Properties props = CJProduct.getProperties();
        // Follows the defaults chain only through CJProperties layers; any other Properties object
        // ends the walk after its own entries.
        while(props != null)
        {
            String source = "Unknown";
            if (props instanceof CJProperties) {
                File sourceFile = ((CJProperties)props).getSourceFile();
                if (sourceFile != null) source = sourceFile.getName();
            }
            else if (props == System.getProperties()) source = "System Properties";

            for(Map.Entry<Object,Object> entry : props.entrySet()) {
                String key = entry.getKey() + "=" + entry.getValue();
                // A name=value pair already seen keeps the source of the earlier layer, yet one
                // name with different values in two layers appears once per value.
                if (!map.containsKey(key)) map.put(key,source);
            }

            if (props instanceof CJProperties) props = ((CJProperties)props).getDefaults();
            else props = null;
        }
        return map;
    }

}
