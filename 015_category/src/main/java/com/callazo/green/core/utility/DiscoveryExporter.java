package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreObjectNode;

import java.io.PrintWriter;

/**
 * Writes what BACnet discovery found below a node (its site, networks, devices and their objects:
 * the nodes with a LAST_SCAN) as XML of the project's own:
 * <pre>
 * &lt;discovery file="..."&gt;
 *   &lt;node name="network0" path="..." display-name="Local Network" network-number="0" media-type="..."&gt;
 *     &lt;node name="device4100" ... instance-number="4100" mac-address="..."&gt;
 *       &lt;node name="av1" ... object-identifier="2:1"/&gt;
 * </pre>
 * A node that was not discovered is left out, but the discovered nodes below it are written.
 */
public class DiscoveryExporter {
    private final PrintWriter stdout;
    private final PrintWriter stderr;

    /** @param stdout where progress is told; stderr where problems are */
    public DiscoveryExporter(PrintWriter stdout, PrintWriter stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    /** Writes the discovered nodes at and below the node to out, as the file of that name. */
    public void export(CoreNode node, PrintWriter out, String fileName) {
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<discovery file=\"" + escape(fileName) + "\">");
        int count = write(node, out, "  ");
        out.println("</discovery>");
        out.flush();
        if (out.checkError())
            stderr.println("Error writing " + fileName);
        stdout.println(count + " discovered nodes written.");
    }

    private int write(CoreNode node, PrintWriter out, String indent) {
        boolean discovered = node.hasAttribute(CoreNodeConstants.LAST_SCAN);
        StringBuilder children = new StringBuilder();
        java.io.StringWriter below = new java.io.StringWriter();
        PrintWriter belowOut = new PrintWriter(below);
        int count = 0;
        for (CoreNode child : node.getSortedChildren())
            count += write(child, belowOut, discovered ? indent + "  " : indent);
        belowOut.flush();
        children.append(below);
        if (!discovered) {
            out.print(children);
            return count;
        }
        StringBuilder element = new StringBuilder(indent).append("<node name=\"").append(escape(node.getReferenceName()))
                .append("\" path=\"").append(escape(node.getPath())).append("\" display-name=\"").append(escape(node.getDisplayName())).append('"');
        attribute(element, "network-number", node.getAttribute(CoreNodeConstants.NETWORK_NUMBER));
        attribute(element, "media-type", node.getAttribute(CoreNodeConstants.MEDIA_TYPE));
        attribute(element, "instance-number", node.getAttribute(CoreNodeConstants.INSTANCE_NUMBER));
        attribute(element, "mac-address", node.getAttribute(CoreNodeConstants.MAC_ADDRESS));
        if (node instanceof CoreObjectNode)
            attribute(element, "object-identifier", ((CoreObjectNode) node).getObjectId());
        if (children.length() == 0) {
            out.println(element.append("/>"));
        } else {
            out.println(element.append('>'));
            out.print(children);
            out.println(indent + "</node>");
        }
        return count + 1;
    }

    private static void attribute(StringBuilder element, String name, String value) {
        if (value != null && !value.trim().isEmpty())
            element.append(' ').append(name).append("=\"").append(escape(value.trim())).append('"');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
