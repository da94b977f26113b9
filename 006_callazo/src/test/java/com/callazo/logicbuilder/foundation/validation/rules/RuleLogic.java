/*
 * Builds test fixtures for the validation rules out of dynamic proxies. A RuleLogic instance keeps
 * the definitions made by define() in a map, and librarian() exposes that map, so a validator that
 * looks up a definition by name finds the same proxy the microblocks use. The static block() makes
 * microblock proxies and attaches their receptacles after the proxy exists, because each
 * receptacle needs its owning block. oclBlock() builds a real OCL definition and microblock rather
 * than a proxy.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import org.jdom.Element;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Test input for the controller rules: a library of named definitions, and microblocks of those
 * definitions with named receptacles and property values.
 */
final class RuleLogic {
    /**
     * Insertion order is kept, so getAllMicroblocks lists definitions in the order they were
     * defined. Defining a name a second time replaces the earlier entry.
     */
    private final Map<String, MicroblockDefinition> definitions = new LinkedHashMap<>();

    /**
     * The handler answers naming, restriction, flags and identity calls itself and hands every
     * other call to `more`. Flags are built from `category`, which may be null.
     */
    MicroblockDefinition define(String name, MicroblockCategory category, InvocationHandler more) {
        MicroblockDefinition definition = (MicroblockDefinition) Proxy.newProxyInstance(RuleLogic.class.getClassLoader(), new Class<?>[]{MicroblockDefinition.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinitionName": return name;
                        case "getDisplayNameResourceKey": return name + "-name";
                        case "getRestrictionLevel": return RestrictionLevel.None;
                        case "getMicroblockDefinitionFlags": return new MicroblockDefinitionFlags(category);
                        case "toString": return name;
                        // hashCode and equals go by identity, so two definitions with the same
                        // name are still distinct objects and keys.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default:
                            // The extra handler receives the same proxy and arguments, so it can
                            // return objects tied to this definition.
                            if (more != null) return more.invoke(proxy, method, args);
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        definitions.put(name, definition);
        return definition;
    }

    /**
     * This form has no category and no extra handler, so any call beyond the basic ones throws
     * UnsupportedOperationException.
     */
    MicroblockDefinition define(String name) {
        return define(name, null, null);
    }

    /**
     * Every call makes a new proxy, but each one reads the live map, so definitions added later
     * are still found. An unknown name gives null from getDefinition.
     */
    Librarian librarian() {
        return (Librarian) Proxy.newProxyInstance(RuleLogic.class.getClassLoader(), new Class<?>[]{Librarian.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDefinition": return definitions.get(args[0]);
                        // A fresh list is returned each time, so callers cannot change the library
                        // through it.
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
        // The lists are created before the proxy so its handler can capture them; they are filled
        // once the block exists.
        final List<Receptacle> inputList = new ArrayList<>();
        final List<Receptacle> outputList = new ArrayList<>();
        // The caller's map is used as is, not copied, so later changes to it show through. A null
        // map leaves every property value null.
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
                        // Only the path is used as the key. The value set in args[1] is ignored,
                        // so a value holds in every value set.
                        case "getPropertyValue": return properties.get(args[0]);
                        case "getShortDescription": return "microblock " + referenceName;
                        case "isMultiblock": return false;
                        // The bounds are fixed at 30 by 20, matching receptacle points with inputs
                        // on the left edge (x 0) and outputs on the right edge (x 30).
                        case "getBounds": return new Rectangle(0, 0, 30, 20);
                        case "toString": return referenceName;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        for (int i = 0; i < inputs.size(); i++) {
            // The first argument is true for inputs and false for outputs, and the index i is used
            // for both numeric fields. Receptacles are spaced 5 apart, so the third input sits at
            // (0, 10).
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

    /**
     * Finds an input by its definition name; an unknown name throws IllegalArgumentException
     * carrying that name.
     */
    static Receptacle input(Microblock microblock, String name) {
        return find(microblock.getInputReceptacles(), name);
    }

    static Receptacle output(Microblock microblock, String name) {
        return find(microblock.getOutputReceptacles(), name);
    }

    /**
     * A linear search in which the first receptacle with a matching name wins, so duplicate names
     * hide the later one.
     */
    private static Receptacle find(List<Receptacle> receptacles, String name) {
        for (Receptacle receptacle : receptacles) {
            if (receptacle.getDefinition().getName().equals(name)) return receptacle;
        }
        throw new IllegalArgumentException(name);
    }

    /** An m$ocl block made from an OCL definition, holding the OCL text. */
    static Microblock oclBlock(String oclText) {
        // The definition's property tree holds one CHRSTR element with reference-name "ocl" and an
        // empty value.
        Element properties = new Element("properties").addContent(new Element("CHRSTR").setAttribute("reference-name", "ocl").setAttribute("value", ""));
        OclMicroblockDefinitionInstance definition = new OclMicroblockDefinitionInstance(OclMicroblockDefinitionInstance.NAME, "ocl.name",
                new Property(properties), null, null, "ocl", null, null, null, null, new MicroblockDefinitionFlags(null), null, null, null, null, false,
                null, null, null, RestrictionLevel.None, Collections.emptyList(), Collections.emptyList());
        // The default value set of a fresh identifier lord, with English language info, is used
        // both to create the block and to store its text.
        ValueSetIdentifier values = new ValueSetIdentifierLord(null, new LanguageInfo(Locale.ENGLISH)).getDefaultValueSetIdentifier();
        Microblock block = definition.createMicroblock(values);
        // Every OCL block built here is named "ocl1", so two of them in one program would share a
        // name.
        block.setReferenceName("ocl1");
        // The text is written with the non-user-editable setter at OCL_TEXT_PATH, the path the ZN
        // test reads back.
        block.setNonUserEditablePropertyValue(OclMicroblockInstance.OCL_TEXT_PATH, oclText, values);
        return block;
    }
}
