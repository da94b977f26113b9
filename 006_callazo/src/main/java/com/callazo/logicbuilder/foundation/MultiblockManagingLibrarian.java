/*
 * Wraps another librarian and keeps multiblock definitions in its own name-keyed map, answering
 * lookups from the wrapped librarian first and from that map second. New multiblocks are built
 * from the multiblock-base.xml template, named either by the caller or with a generated free name,
 * and stored locally. When merged into another librarian, each local multiblock is renamed if its
 * name is already taken there, then added, and after that the base class merges the rest. Manually
 * added multiblock definitions go to the local map, and all other definitions go to the base
 * class.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.FileHelper;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MultiblockManagingLibrarian extends DelegatingLibrarian {

    private static final File MULTIBLOCK_DEFINITION_FILE = new File(Foundation.RESOURCES_DIRECTORY, "multiblock-base.xml");

    /**
     * Holds only multiblock definitions, keyed by definition name; entries are renamed in place
     * during merges.
     */
    private HashMap<String, MultiblockDefinition> multiblockDefinitionsMap = new HashMap<String, MultiblockDefinition>();


    public MultiblockManagingLibrarian(Librarian parentLibrarian) {
        super(parentLibrarian);
    }

    public Librarian getRealLibrarian() {
        return realLibrarian;
    }

    @Override
    public Definition getDefinition(String referenceName) {
        // The wrapped librarian wins when both hold the same name.
        Definition definition = super.getDefinition(referenceName);
        if (definition == null) {
            definition = multiblockDefinitionsMap.get(referenceName);
        }
        return definition;
    }

    @Override
    public MultiblockDefinition instantiateNewMultiblockDefinition(String originalDefinition) {
        File multiblockDefinitionFile = MULTIBLOCK_DEFINITION_FILE;
        FileInputStream fis = null;
        BufferedInputStream inputStream = null;
        try {
            fis = new FileInputStream(multiblockDefinitionFile);
            inputStream = new BufferedInputStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
            FileHelper.closeQuiet(inputStream);
            FileHelper.closeQuiet(fis);
            return null;
        }
        MultiblockDefinition definition = (MultiblockDefinition) instantiateMicroblockDefinition(inputStream, multiblockDefinitionFile.getAbsolutePath(), new HashMap<>());
        if (definition != null) {
            String uniqueDefinitionName = originalDefinition;
            if (originalDefinition == null) {
                // No extra names are needed because this librarian's getDefinition already checks
                // both the wrapped librarian and the local map.
                uniqueDefinitionName = generateUnqiueDefinitionName(this, definition.getDefinitionPrefix(), Collections.<String>emptySet());
            }
            definition.setDefinitionName(uniqueDefinitionName);
            multiblockDefinitionsMap.put(uniqueDefinitionName, definition);
        }
        FileHelper.closeQuiet(inputStream);
        FileHelper.closeQuiet(fis);
        return definition;
    }

    /**
     * The prefix is lowercased and numbered from 1 upward, taking the first free name: prefix
     * "Abc" gives "abc1", then "abc2" if "abc1" is taken, by the librarian or among alsoTaken.
     */
    private static String generateUnqiueDefinitionName(Librarian librarian, String prefix, Set<String> alsoTaken) {
        int number = 1;
        prefix = prefix.toLowerCase();
        String proposedNewReferenceName = prefix + number;

        while (librarian.getDefinition(proposedNewReferenceName) != null || alsoTaken.contains(proposedNewReferenceName)) {
            number++;
            proposedNewReferenceName = prefix + number;
        }

        return proposedNewReferenceName;
    }

    /**
     * Covers local multiblock names only, sorted alphabetically.
     */
    public List<String> getDefinitionsForDebugPurposesOnly() {
        List<String> definitionNames = new ArrayList<String>(multiblockDefinitionsMap.keySet());
        Collections.sort(definitionNames);
        return definitionNames;
    }

    @Override
    public void mergeInto(Librarian destinationLibrarian) {
        // Iterates over a copy of the keys because mergeDefinition may remove and re-add entries
        // in the map.
        List<String> definitionNames = new ArrayList<String>(multiblockDefinitionsMap.keySet());
        for (String multiblockDefinitionName : definitionNames) {
            mergeDefinition(destinationLibrarian, multiblockDefinitionName);
        }
        super.mergeInto(destinationLibrarian);
    }

    /**
     * Example: if the destination already has "mb1" and the local names are mb1 and mb2, "mb1" is
     * taken and "mb2" is a local key, so the multiblock becomes "mb3" if the destination lacks it.
     * The definition object itself is renamed and re-keyed before it is added.
     */
    private void mergeDefinition(Librarian destinationLibrarian, String multiblockDefinitionName) {
        MultiblockDefinition multiblockDefinition = multiblockDefinitionsMap.get(multiblockDefinitionName);
        if (destinationLibrarian.getDefinition(multiblockDefinitionName) != null) {
            String originalName = multiblockDefinition.getDefinitionName();
            String newDefinitionName = generateUnqiueDefinitionName(destinationLibrarian, multiblockDefinition.getDefinitionPrefix(), multiblockDefinitionsMap.keySet());
            multiblockDefinition.setDefinitionName(newDefinitionName);
            multiblockDefinitionsMap.remove(originalName);
            multiblockDefinitionsMap.put(newDefinitionName, multiblockDefinition);
        }
        destinationLibrarian.addDefinitionManually(multiblockDefinition);
    }

    @Override
    public void addDefinitionManually(MicroblockDefinition definition) {
        // Multiblocks never reach the base class through this method.
        if (definition instanceof MultiblockDefinition) {
            multiblockDefinitionsMap.put(definition.getDefinitionName(), (MultiblockDefinition) definition);
        } else {
            super.addDefinitionManually(definition);
        }
    }
}
