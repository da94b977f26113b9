package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test input for the controller rules: a library of named definitions, and microblocks of those
 * definitions with named receptacles and property values.
 */
final class RuleLogic {
    private final Map<String, MicroblockDefinition> definitions = new LinkedHashMap<>();

    MicroblockDefinition define(String name, MicroblockCategory category, InvocationHandler more) {
        MicroblockDefinition definition = (MicroblockDefinition) Proxy.newProxyInstance(RuleLogic.class.getClassLoader(), new Class<?>[]{MicroblockDefinition.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinitionName": return name;
                        case "getDisplayNameResourceKey": return name + "-name";
                        case "getRestrictionLevel": return RestrictionLevel.None;
                        case "getMicroblockDefinitionFlags": return new MicroblockDefinitionFlags(category);
                        case "toString": return name;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default:
                            if (more != null) return more.invoke(proxy, method, args);
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        definitions.put(name, definition);
        return definition;
    }

    MicroblockDefinition define(String name) {
        return define(name, null, null);
    }

    Librarian librarian() {
        return (Librarian) Proxy.newProxyInstance(RuleLogic.class.getClassLoader(), new Class<?>[]{Librarian.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinition": return definitions.get(args[0]);
                        case "getAllMicroblocks": return new ArrayList<>(definitions.values());
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * A microblock of the definition with the named inputs and outputs; values maps property
     * paths to their values (in every value set).
     */
    static Microblock block(String referenceName, Definition definition, List<String> inputs, List<String> outputs, Map<Path, String> values) {
        final List<Receptacle> inputList = new ArrayList<>();
        final List<Receptacle> outputList = new ArrayList<>();
        final Map<Path, String> properties = values == null ? new HashMap<>() : values;
        Microblock block = (Microblock) Proxy.newProxyInstance(RuleLogic.class.getClassLoader(), new Class<?>[]{Microblock.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReferenceName": return referenceName;
                        case "getDefinitionName": return definition.getDefinitionName();
                        case "getDefinition":
                        case "getMicroblockDefinition": return definition;
                        case "getDisplayNameKey": return definition.getDefinitionName() + "-name";
                        case "getInputReceptacles": return inputList;
                        case "getOutputReceptacles": return outputList;
                        case "getPropertyValue": return properties.get(args[0]);
                        case "getShortDescription": return "microblock " + referenceName;
                        case "isMultiblock": return false;
                        case "getBounds": return new Rectangle(0, 0, 30, 20);
                        case "toString": return referenceName;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        for (int i = 0; i < inputs.size(); i++) {
            inputList.add(new MicroblockReceptacle(block, new ReceptacleDefinition(true, i, i, inputs.get(i), "", new Type("analog"), null, null, true, null, null, null, null), new Point(0, 5 * i)));
        }
        for (int i = 0; i < outputs.size(); i++) {
            outputList.add(new MicroblockReceptacle(block, new ReceptacleDefinition(false, i, i, outputs.get(i), "", new Type("analog"), null, null, true, null, null, null, null), new Point(30, 5 * i)));
        }
        return block;
    }

    static Microblock block(String referenceName, Definition definition) {
        return block(referenceName, definition, Collections.emptyList(), Collections.emptyList(), null);
    }

    static Receptacle input(Microblock microblock, String name) {
        return find(microblock.getInputReceptacles(), name);
    }

    static Receptacle output(Microblock microblock, String name) {
        return find(microblock.getOutputReceptacles(), name);
    }

    private static Receptacle find(List<Receptacle> receptacles, String name) {
        for (Receptacle receptacle : receptacles) {
            if (receptacle.getDefinition().getName().equals(name)) return receptacle;
        }
        throw new IllegalArgumentException(name);
    }

    /** An m$ocl microblock holding its text in the default value set. */
    static final class OclBlock extends OclMicroblockInstance {
        private final MicroblockDefinition definition;
        private final String oclText;

        OclBlock(MicroblockDefinition definition, String oclText) {
            this.definition = definition;
            this.oclText = oclText;
        }

        public ValueSetIdentifier getDefaultValueSetIdentifier() { return null; }
        public String getPropertyValue(Path path, ValueSetIdentifier valueSetIdentifier) { return OCL_TEXT_PATH.equals(path) ? oclText : null; }
        public boolean isOverridden(Path path, ValueSetIdentifier valueSetIdentifier) { return false; }
        public String getDefinitionName() { return definition.getDefinitionName(); }
        public MicroblockDefinition getMicroblockDefinition() { return definition; }
        public Definition getDefinition() { return definition; }
        public String getDisplayNameKey() { return "ocl-name"; }
        public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty) { return null; }
        public void setNonUserEditablePropertyValue(Path path, String value, ValueSetIdentifier valueSetIdentifier) { throw new UnsupportedOperationException(); }
        public List<Receptacle> getInputReceptacles() { return Collections.emptyList(); }
        public List<Receptacle> getOutputReceptacles() { return Collections.emptyList(); }
        public boolean isMultiblock() { return false; }
        public boolean isMetaMicroblock() { return false; }
        public float getMinimumVersion() { return 0; }
        public long getUniqueID() { return 1; }
        public void setUniqueID(long uniqueID) { throw new UnsupportedOperationException(); }
        public List<com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance> getMetaMicroblocks() { return new ArrayList<>(); }
        public void addMetaMicroblock(com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance metaMicroblock) { throw new UnsupportedOperationException(); }
        public com.callazo.logicbuilder.foundation.properties.GQLProperty getGQLProperty(Path path, boolean create) { throw new UnsupportedOperationException(); }
        public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) { return getPropertyValue(path, valueSetIdentifier); }
        public String getReferenceName() { return "ocl1"; }
        public String toString() { return "ocl1"; }
        public void setReferenceName(String referenceName) { throw new UnsupportedOperationException(); }
        public Rectangle getBounds() { return new Rectangle(0, 0, 30, 20); }
        public java.awt.Point getLocation() { return new java.awt.Point(); }
        public void setLocation(java.awt.Point newLocation) { throw new UnsupportedOperationException(); }
        public String getShortDescription(ValueSetIdentifier valueSetIdentifier) { return "ocl1"; }
        public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) { return "ocl1"; }
        public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) { }
        public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock) { }
    }
}
