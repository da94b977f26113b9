/*
 * Implements the "wiretrace" command, which runs wire-trace queries against the equipment that
 * contains the current node and prints the results. builtinMain reads one subcommand word and
 * passes control to a single do* method. Each do* method first finds the enclosing equipment, then
 * builds a WireTracer for it, and then asks the tracer for trends, color or prime status, or wire
 * connections. Errors are printed to stderr inside each handler, and the command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.FindByAttributeWalker;
import com.callazo.green.core.field.WireTracer;
import com.callazo.green.core.field.WireTracerBACnet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process Wiretrace Commands
 */
@SuppressWarnings("unused")
public class Wiretrace extends CoreBuiltinBase {
    /**
     * Built once in the static block; the command framework reads it through getProcInfo.
     */
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 211;
        info.description = "Wire Trace Utilities";
        // The usage text is the same help text that is printed when a subcommand is not
        // recognized.
        info.usage = getWireTraceHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Returns a fixed listing of the subcommands; the text is the same whatever type is passed in.
     */
    static String getWireTraceHelp(final CoreProcInfo.UserType type) {
        final StringBuffer b = new StringBuffer();
        b.append("wiretrace ..................................... Shows trends and associated mbs\r\n" +
                "wiretrace show ................................ Shows trends and associated mbs\r\n" +
                "wiretrace findmytrend ........ Uses wire trace logic to locate associated trend\r\n" +
                "wiretrace iscolortrended ................. Uses wire trace logic to color trend\r\n" +
                "wiretrace isprimetrended ................. Uses wire trace logic to prime trend\r\n" +
                "wiretrace iscolortype ... Must be on trend node.  Determines if it trends color\r\n" +
                "wiretrace connections ..... Shows wire outputs/inputs and all connections found\r\n");

        return b.toString();
    }


    /**
     * Reads the first argument as the subcommand, defaulting to the empty string, so a bare
     * "wiretrace" runs doShow. The method always returns 0, even when a handler hits an error or
     * the word is not recognized.
     */
    @Override
    public int builtinMain() {
        // analyze parameters
        final String what = nextStringArg("");

        try {
	        // dispatch
	        if (what.equals("findmytrend")) {
                doFindMyTrend();
            } else if (what.equals("iscolortrended")) {
                doFindMyColorTrend();
            } else if (what.equals("iscolortype")) {
                doIsMyTrendColorType();
            } else if (what.equals("isprimetrended")) {
                doFindMyPrimeTrend();
            } else if (what.equals("show") || what.isEmpty()) {
                doShow();
            } else if (what.equals("connections")) {
                doShowAllConnections();
            } else {
                stdout.println("Command not recognized.");
                stdout.println(getWireTraceHelp(CoreProcInfo.USERTYPE_DEVELOPER));
            }
        } catch (final Throwable e) {
            throw e;
        }

        return 0; // all done!
    }

    private void doFindMyTrend() {
        try {
            // The result is cast to CoreEquipmentNode; a failed cast is not a CJException, so this
            // handler does not catch it.
            CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            WireTracer wt = WireTracer.createWireTracer(equip);
            CoreNode node = wt.findRelevantTrend(currentNode);
            stdout.println(node);

        } catch (CJException e) {
            // The stack trace goes to stderr and the method returns normally, so builtinMain still
            // reports 0.
            e.printStackTrace(stderr);
        }
    }

    private void doIsMyTrendColorType() {
        try {
            // Unlike the other handlers, this one needs no equipment or tracer; it works directly
            // from an adapter for the current node.
            TrendAdapter ta = TrendAdapter.getMyAdapter(currentNode);
            stdout.println(" Trend " + (ta.isColorType() ? "IS" : "IS NOT") + " Color Type.");

        } catch (IllegalArgumentException e) {
            e.printStackTrace(stderr);
        }
    }

    private void doFindMyColorTrend() {
        try {
            CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            WireTracer wt = WireTracer.createWireTracer(equip);
            // The check is made against the equipment's DEFINITION node, while the trend lookup
            // below uses the equipment instance itself.
            final boolean result = wt.isNoColorSetOrTrended((CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION));
            stdout.println(result);
            if (result) {
                // Only looked up when the check printed true, so a false result prints just
                // "false".
                final CoreNode trend = wt.getColorTrend(equip);
                stdout.println("Trend: " + trend);
            }
        } catch (CJException e) {
            e.printStackTrace(stderr);
        }
    }

    private void doFindMyPrimeTrend() {
        try {
            CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            WireTracer wt = WireTracer.createWireTracer(equip);
            // Same flow as the color case: the check runs on the definition, and the trend is
            // fetched from the instance only when the check is true.
            final boolean result = wt.isNoPrimeSetOrTrended((CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION));
            stdout.println(result);
            if (result) {
                final CoreNode trend = wt.getPrimeTrend(equip);
                stdout.println("Trend: " + trend);
            }
        } catch (CJException e) {
            e.printStackTrace(stderr);
        }
    }

    public void doShow() {
        try {
            CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            WireTracer wt = WireTracer.createWireTracer(equip);
            // Maps each trend node to the microblock or expression nodes the tracer associates
            // with it.
            Map<CoreNode, List<CoreNode>> nodes = wt.findRelevantNodes(equip);
            stdout.println("Trend Node --> Associated microblock/expression nodes");
            stdout.println("==========     ======================================");
            for (CoreNode trendNode : nodes.keySet()) {
                // A leading "*" marks trend nodes whose COLOR_TREND attribute is true; nodes
                // without the attribute get no mark.
                if (trendNode.hasAttribute(CoreNode.COLOR_TREND) &&
                        trendNode.getBooleanAttribute(CoreNode.COLOR_TREND, false)) {
                    stdout.print("*");
                }
                if (nodes.size() > 0) {
                    stdout.print(trendNode.getRelativePath(equip) + " --> ");
                }
                // Each associated path is followed by ", ", including the last one, and then the
                // line is ended.
                for (CoreNode node : nodes.get(trendNode)) {
                    stdout.print(node.getRelativePath(equip));
                    stdout.print(", ");
                }
                stdout.println("");
            }
        } catch (Exception e) {
            // Any Exception, including a failed cast, is reduced to its message on stderr.
            stderr.println(e.getMessage());
        }
    }

    public void doShowAllConnections() {
        try {
            // The equipment instance is used for the wire lists, and its DEFINITION node is used
            // for the trend and attribute searches further down.
            CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
            WireTracer wt = WireTracer.createWireTracer(equip);
            // Only the BACnet tracer provides the output and input wire lists, so for any other
            // tracer type this subcommand prints nothing.
            if (wt instanceof WireTracerBACnet) {
                WireTracerBACnet bwt = (WireTracerBACnet) wt;

                // Keyed by output index 0 to n-1; each list holds the output wire first, followed
                // by the input wires matched to it.
                Map<Integer, List<CoreNode>> connections = new HashMap<>();

                List<CoreNode> wires = bwt.getOutputList(equip);
                List<CoreNode> inwires = bwt.getInputList(equip);


                stdout.println("Wires: ");
                for (CoreNode w : wires) {
                    stdout.println("   " + w.getRelativePath(equip) + " - " + w.getAccessString());
                }
                stdout.println("InWires: ");
                for (CoreNode w : inwires) {
                    stdout.println("   " + w.getRelativePath(equip) + " - " + w.getAccessString());
                }
                // Establish connections from inwires to wires
                for (int i = 0; i < wires.size(); i++) {
                    List<CoreNode> conn = new ArrayList<CoreNode>();
                    connections.put(i, conn);
                    conn.add(wires.get(i));
                    // Matching is by access offset alone. For example, outputs at offsets 3 and 5
                    // with inputs at 5, 5 and 7 give Output 0 = [out0] and Output 1 = [out1, in0,
                    // in1]; the offset-7 input appears in no list.
                    int myOffset = wires.get(i).getAccess().getOffset();
                    for (CoreNode wire : inwires) {
                        AccessSpecifier access = wire.getAccess();
                        // Input wires without an access specifier cannot be matched by offset, so
                        // they are left out of every connection.
                        if (access == null) {
                            continue;
                        }
                        int offset = access.getOffset();
                        if (offset == myOffset) {
                            conn.add(wire);
                        }
                    }
                }
                stdout.println("Connections: ");
                for (int i = 0; i < wires.size(); i++) {
                    // Every index from 0 to wires.size()-1 was filled in by the loop above, so
                    // each lookup finds a list.
                    List<CoreNode> conn = connections.get(i);
                    stdout.println(" Output " + i);
                    for (CoreNode w : conn) {
                        stdout.println("   " + w.getRelativePath(equip));
                    }
                }

                //Show all of the trend nodes found
                stdout.println("\r\nAll Trends Found: ");
                CoreEquipmentNode equipDef = (CoreEquipmentNode) equip.getCoreNodeAttribute(CoreNode.DEFINITION);
                // Trend paths are printed relative to the definition node, not the instance.
                List<CoreNode> trends = wt.getAllTrendNodes(equipDef);
                for (CoreNode trend : trends) {
                    stdout.println("   " + trend.getRelativePath(equipDef));
                }

                stdout.println("Show nodes with WIRETRACE attribute");
                // Walks the definition tree from its root; each node that is found is printed with
                // its WIRETRACE value, or an empty string if it has none.
                FindByAttributeWalker fw = new FindByAttributeWalker(CoreNode.WIRETRACE, null);
                fw.start(equipDef);
                List<CoreNode> results = fw.getResults();
                for (CoreNode wtnode : results) {
                    stdout.println("   " + wtnode.getRelativePath(equipDef) + " --> " +
                            wtnode.getAttribute(CoreNode.WIRETRACE, ""));
                }

                stdout.println("Show nodes with wt_reference attribute");
                // A second walk, the same as the one above, but for the WT_REFERENCE attribute.
                FindByAttributeWalker fw1 = new FindByAttributeWalker(CoreNode.WT_REFERENCE, null);
                fw1.start(equipDef);
                List<CoreNode> results2 = fw1.getResults();
                for (CoreNode wtnode2 : results2) {
                    stdout.println("   " + wtnode2.getRelativePath(equipDef) + " --> " +
                            wtnode2.getAttribute(CoreNode.WT_REFERENCE, ""));
                }
            }
        } catch (Exception e) {
            stderr.println(e.getMessage());
        }
    }
}
