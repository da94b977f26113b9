/*
 * Builds microblocks and multiblocks as dynamic proxies, joins containers at junctions, and
 * gathers blocks onto a LogicBlock page. Each proxy answers a fixed set of interface methods from
 * state captured in create, and throws UnsupportedOperationException for any other method. create
 * first makes a definition proxy, then a block proxy that returns it, and only then fills the
 * block's receptacle lists, because each MicroblockReceptacle needs the finished block. The static
 * nextX counter is shared by every call, so block positions depend on the order of creation across
 * all callers.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test input: microblocks of a given definition name with numbered receptacles, joined by
 * junctions, placed on logic pages. The microblocks answer only what the logic needs of them.
 */
public final class TestLogic {
    /**
     * Holds the x of the last block made. Each create adds 40 before using it, so the first block
     * gets x 40, the second x 80, and so on; no shown code resets it.
     */
    private static int nextX = 0;

    private TestLogic() {
    }

    /**
     * Gives a plain block with the given numbers of input and output receptacles, no inner logic
     * block, and empty allowed and disallowed classification lists.
     */
    public static Microblock microblock(String referenceName, String definitionName, int inputs, int outputs) {
        return (Microblock) create(Microblock.class, referenceName, definitionName, inputs, outputs, null, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Gives a block with no receptacles whose definition reports the given allowed and disallowed
     * equipment classifications.
     */
    public static Microblock microblock(String referenceName, String definitionName, List<EquipmentClassification> allowed, List<EquipmentClassification> disallowed) {
        return (Microblock) create(Microblock.class, referenceName, definitionName, 0, 0, null, allowed, disallowed);
    }

    /**
     * Uses the literal definition name multiblock. isMultiblock answers inside != null, so passing
     * a null inside gives a Multiblock proxy that reports false.
     */
    public static Multiblock multiblock(String referenceName, LogicBlock inside) {
        return (Multiblock) create(Multiblock.class, referenceName, "multiblock", 0, 0, inside, Collections.emptyList(), Collections.emptyList());
    }

    private static Object create(Class<?> kind, String referenceName, String definitionName, int inputs, int outputs, LogicBlock inside,
                                 List<EquipmentClassification> allowed, List<EquipmentClassification> disallowed) {
        // A one-element array lets the lambda both read and replace the name; a plain local would
        // have to be effectively final.
        final String[] name = {referenceName};
        final List<Receptacle> inputList = new ArrayList<>();
        final List<Receptacle> outputList = new ArrayList<>();
        // Bounds are fixed at creation: x from the shared counter, y 0, width 30, height 20. For
        // example, the third block made gets x 120, and its outputs sit at x 150.
        final Rectangle bounds = new Rectangle(nextX += 40, 0, 30, 20);
        MicroblockDefinition definition = (MicroblockDefinition) Proxy.newProxyInstance(TestLogic.class.getClassLoader(), new Class<?>[]{MicroblockDefinition.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinitionName": return definitionName;
                        // String.replace is literal, not a regex, so m$add gives the prefix add,
                        // and a name without m$ comes back unchanged.
                        case "getReferenceNamePrefix": return definitionName.replace("m$", "");
                        case "getRestrictionLevel": return RestrictionLevel.None;
                        case "getAllowedEquipmentClassifications": return allowed;
                        case "getDisallowedEquipmentClassifications": return disallowed;
                        case "toString": return definitionName;
                        // Any other call throws with the method name as its message, which shows
                        // which method the calling code needed.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        Object block = Proxy.newProxyInstance(TestLogic.class.getClassLoader(), new Class<?>[]{kind},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReferenceName": return name[0];
                        // The setter writes into the shared array, so later getReferenceName and
                        // toString calls return the new name.
                        case "setReferenceName": name[0] = (String) args[0]; return null;
                        case "getDefinitionName": return definitionName;
                        case "getMicroblockDefinition":
                        case "getDefinition": return definition;
                        case "getInputReceptacles": return inputList;
                        case "getOutputReceptacles": return outputList;
                        case "isMultiblock": return inside != null;
                        case "getLogicBlock": return inside;
                        // Returns a copy, so a caller that changes the rectangle cannot move the
                        // block.
                        case "getBounds": return new Rectangle(bounds);
                        case "isLockedFromUser": return false;
                        case "znRulesAreOverridden": return false;
                        case "toString": return name[0];
                        // Equality and hash code are by identity, so two blocks with the same
                        // reference name stay distinct as keys in hash collections.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        // The lambda captured these lists while they were empty; they are filled only now because
        // each receptacle needs the block proxy. Inputs lie on the left edge at y 5, 10, 15 and so
        // on.
        for (int i = 0; i < inputs; i++) {
            inputList.add(new MicroblockReceptacle((Microblock) block, receptacle(true, i), new Point(bounds.x, bounds.y + 5 + 5 * i)));
        }
        // Outputs use the same y steps on the right edge, at bounds.x + 30.
        for (int i = 0; i < outputs; i++) {
            outputList.add(new MicroblockReceptacle((Microblock) block, receptacle(false, i), new Point(bounds.x + bounds.width, bounds.y + 5 + 5 * i)));
        }
        return block;
    }

    private static ReceptacleDefinition receptacle(boolean input, int index) {
        // Names are one-based: index 0 gives in1 or out1.
        String name = (input ? "in" : "out") + (index + 1);
        return new ReceptacleDefinition(input, index, index, name, "", new Type("analog"), null, null, true, null, null, null, null);
    }

    /** Joins the containers at one new junction. */
    public static Junction join(JunctionContainer... containers) {
        // Every junction starts at the origin. Containers are connected in argument order, and
        // with no arguments the junction comes back unconnected.
        Junction junction = new Junction(new Point(0, 0));
        for (JunctionContainer container : containers) {
            junction.connect(container);
        }
        return junction;
    }

    /**
     * Adds the blocks to a new logic list in argument order and wraps that list as a page.
     */
    public static LogicBlock page(Microblock... microblocks) {
        LogicListInstance list = new LogicListInstance();
        for (Microblock microblock : microblocks) {
            list.addMicroblock(microblock);
        }
        return new LogicBlock(list);
    }
}
