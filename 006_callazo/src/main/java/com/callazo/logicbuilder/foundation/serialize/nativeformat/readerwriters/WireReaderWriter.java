/*
 * Converts between a Wire and a wire element holding its optional reference name and its ordered
 * joints. read rebuilds the wire from those joints and hands it to the add service for the logic
 * block's logic list. It also records the wire in the caller's WireOptimizeTracker, grouped by
 * that logic list. Once the whole program is read, the caller can go through the tracker list by
 * list. A wire with no name or with fewer than two joints is reported as a warning and never
 * reaches the add service or the tracker.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import org.jdom.Element;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes a wire of a program's source: {@code <wire reference-name="wire1">} with one
 * {@code <joint x=".." y=".."/>} per point it runs through, from one end to the other.
 */
public class WireReaderWriter {

    /**
     * The wires read, by the logic list they joined, so their joints can be tidied once the whole
     * program is read.
     */
    public static class WireOptimizeTracker {
        /**
         * LinkedHashMap keeps the logic lists in the order they were first seen, so getLogicLists
         * returns them in that order.
         */
        private final Map<LogicList, List<Wire>> wires = new LinkedHashMap<LogicList, List<Wire>>();

        void addWire(LogicList logicList, Wire wire) {
            // A logic list gets its wire list when its first wire is added; later wires are
            // appended in reading order.
            List<Wire> listWires = wires.get(logicList);
            if (listWires == null) {
                listWires = new ArrayList<Wire>();
                wires.put(logicList, listWires);
            }
            listWires.add(wire);
        }

        /**
         * Returns a new list, so the caller can change it without altering the tracker's keys.
         */
        public List<LogicList> getLogicLists() {
            return new ArrayList<LogicList>(wires.keySet());
        }

        /**
         * Returns the tracker's own list for a known logic list, so changes to it show up in the
         * tracker. An unknown logic list gets a fresh empty list that isn't stored.
         */
        public List<Wire> getWiresForLogicList(LogicList logicList) {
            List<Wire> listWires = wires.get(logicList);
            return listWires == null ? new ArrayList<Wire>() : listWires;
        }
    }

    private final Foundation.ApplicationContext applicationContext;

    public WireReaderWriter(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void write(Element directory, Object item, NativeSerializer.NativeOutSerializerInteraction interaction, List<ValueSetIdentifier> valueSets) {
        Wire wire = (Wire) item;
        Element element = new Element("wire");
        directory.addContent(element);
        if (wire.getReferenceName() != null)
            element.setAttribute("reference-name", wire.getReferenceName());
        // Joints are written in the order the wire holds them, which read rebuilds as the same
        // sequence.
        for (Point joint : wire.getJoints()) {
            Element jointElement = new Element("joint");
            jointElement.setAttribute("x", Integer.toString(joint.x));
            jointElement.setAttribute("y", Integer.toString(joint.y));
            element.addContent(jointElement);
        }
    }

    /**
     * Adds the wire the element describes to the logic block, connected to what its ends meet. A
     * wire without a name or with fewer than two joints is reported and left out.
     */
    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock logicBlock,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
                     NativeSerializer.NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                     WireOptimizeTracker wireOptimizeTracker, ControlProgram controlProgram) {
        List<Point> joints = new ArrayList<Point>();
        // Joints are collected before the name check, and a missing x or y becomes 0.
        for (Object child : element.getChildren("joint")) {
            Element joint = (Element) child;
            joints.add(new Point(JDomUtility.getAttributeAsInt(joint, "x", 0), JDomUtility.getAttributeAsInt(joint, "y", 0)));
        }
        String referenceName = element.getAttributeValue("reference-name");
        // Without a reference name the message says "no name", even if there are also fewer than
        // two joints. A wire with at least two joints and a name always passes.
        if (referenceName == null || joints.size() < 2) {
            interaction.reportSerializationError(new ErrorHolder("A wire is left out: it has " + (referenceName == null ? "no name" : "fewer than two joints"), ErrorLevel.WARNING));
            return;
        }
        // The wire is built from the joints in file order, from one end to the other.
        Wire wire = new Wire(joints);
        wire.setReferenceName(referenceName);
        addService.addWire(null, logicBlock.getLogicList(), wire, displayedFieldEditorInfo, logicBlock, resourceDirector, graphicInfo);
        // The wire is tracked under the same logic list it was added to, so tidying later finds it
        // with that list's other wires.
        wireOptimizeTracker.addWire(logicBlock.getLogicList(), wire);
    }
}
