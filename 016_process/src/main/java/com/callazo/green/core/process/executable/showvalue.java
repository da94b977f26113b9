/*
 * Developer command that walks the node tree from the current node and prints the value of each
 * node whose reference name equals the given name, optionally only where the value equals a match
 * string, ignoring case. builtinMain parses the arguments into fields that the inner FindWalker
 * reads as it visits each node, and with -v each printed value is prefixed by the node's full
 * path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class showvalue extends CoreBuiltinBase
{
    public final static CoreProcInfo info;
    /**
     * Set in builtinMain before the walk starts and read by FindWalker; matchValue stays null when
     * no match string is given, which turns off value filtering.
     */
    private boolean verbose;
    private String matchValue;
    private NodeAttribute attr;

    static
    {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Final all values of node asked for from here and below";
        info.usage = "showvalue -v <ref-name> [ <must match string> ]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return (info);
    }

    private class FindWalker extends TreeWalker
    {
        String refname = "";

        FindWalker(String refname)
        {
            this.refname = refname;
        }

        protected void process(CoreNode node) throws Exception
        {
            if (node.getReferenceName().equals(refname))
            {
                String value = node.getValueString();

                if (matchValue == null ||
                    matchValue.equalsIgnoreCase(value))
                {
                    if (verbose)
                        stdout.print(node.getFullPath() + "=");

                    stdout.println(value);
                }
            }

            // Children are walked whether or not this node matched, so matches at every depth
            // below the start node are found.
            walkChildrenList(node.getChildren());
        }
    }

    @Override
    public int builtinMain()
    {
        // The -v flag is checked before the reference name, which defaults to object_identifier
        // when omitted.
        verbose = nextStringArgIs("-v");

        String refname = nextStringArg("object_identifier");

        matchValue = nextStringArg(null);

        FindWalker walker = new FindWalker(refname);

        try
        {
            walker.start(getCurrentNode());
        }
        catch (TreeWalkerException ex)
        {
            ex.printStackTrace();
            stderr.println(ex.toString());
        }

        return (0);
    }
}
