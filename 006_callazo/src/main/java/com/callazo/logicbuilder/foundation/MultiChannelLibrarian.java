/*
 * Loads the microblock libraries (.mbs archives in the library directory) once for each supported
 * vendor channel, so each vendor gets its own set of definitions with that vendor's default
 * overrides applied. For each archive and vendor, the inherited microblockDefinitions list is
 * cleared and refilled from manifest.xml. The result is then merged into channelDefinitions and
 * indexed by name in paletteDefinitionsMap, which is shared with the palette reader. After every
 * vendor pass, the archive's palette.xml and resources are registered. Choosing a channel, either
 * directly or through an equipment classification change, replaces the active list and updates
 * definitionsMap from that vendor's stored list.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.serialize.CompressedArchiveDataInputter;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.palette.MultiChannelPaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiChannelLibrarian extends LibrarianInstance {

    /**
     * Per-vendor definitions gathered across every archive loaded so far; a vendor's list is
     * created the first time one of its manifest reads succeeds.
     */
    private Map<VendorIdentifier, List<MicroblockDefinition>> channelDefinitions =
            new HashMap<VendorIdentifier, List<MicroblockDefinition>>();

    /**
     * Definition name to vendor to definition. The same map object is handed to the
     * MultiChannelPaletteReader built in loadDynamicDefinitions.
     */
    private Map<String, Map<VendorIdentifier, MicroblockDefinition>> paletteDefinitionsMap =
            new HashMap<String, Map<VendorIdentifier, MicroblockDefinition>>();

    /**
     * Order matters: after each archive, the first vendor in this list supplies the active
     * definitions.
     */
    protected List<VendorIdentifier> supportedVendors;

    public MultiChannelLibrarian(GlyphLord glyphLord, Foundation.ApplicationContext applicationContext) {
        super(glyphLord, applicationContext);
    }

    public MultiChannelLibrarian(LibrarianInstance librarianToCopy) {
        super(librarianToCopy);
    }

    @Override
    protected void loadDynamicDefinitions(ResourceLord resourceLord) {
        // Matches the .mbs extension case-insensitively. listFiles returns null when the directory
        // is missing or cannot be read, which the next check handles.
        File[] files = Foundation.MICROBLOCK_LIBRARY_DIRECTORY.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                return pathName.getName().toLowerCase().endsWith(".mbs");
            }
        });

        if (files == null)
            return;

        // One reader serves every archive, so all archives share the same palette definition map.
        PaletteReader paletteReader = new MultiChannelPaletteReader(applicationContext, paletteDefinitionsMap);

        for (File file : files)
            loadSingleMicroblockLibrary(paletteReader, file, resourceLord);
    }

    @Override
    protected void loadSingleMicroblockLibrary(PaletteReader paletteReader, File libraryFile, ResourceLord resourceLord) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputter dataInputter = null;
        try {
            fis = new FileInputStream(libraryFile);
            bis = new BufferedInputStream(fis);

            dataInputter = new CompressedArchiveDataInputter(bis);

            // Runs before palette.xml is parsed, so paletteDefinitionsMap already holds this
            // archive's definitions when the palette reader is called.
            boolean defsRead = loadOverridesAndCreateMultiChannelMaps(dataInputter);

            if (defsRead) {
                EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("palette.xml");
                // palette.xml is optional; without it, the archive still contributes definitions
                // and resources.
                if (entryInputStreamInfo != null) {
                    // The library's file name without its extension is passed along with the
                    // palette stream, e.g. "basic" for basic.mbs.
                    List<PaletteSectionDefinition> sections = paletteReader.initializePalettes(this, entryInputStreamInfo.inputStream, Utility.getFileNameMinusExtension(libraryFile.getName()));
                    paletteSectionDefinitions.addAll(sections);
                    entryInputStreamInfo.inputStream.close();
                }

                // Resources are registered only when a manifest read succeeded, and only for the
                // archive's "resources" entries.
                resourceLord.addCompressedArchiveResource(libraryFile, "resources");
            }

            bis.close();
            fis.close();
            dataInputter.close();
        } catch (Exception e) {
            // Each close on this path is quiet, so one close failing does not stop the other
            // streams from being closed.
            if (dataInputter != null) {
                try {
                    dataInputter.close();
                } catch (Exception ignored) {
                }
            }
            FileHelper.closeQuiet(bis);
            FileHelper.closeQuiet(fis);
            e.printStackTrace();
            System.out.println("Couldn't load library: " + libraryFile.getName());
        }
    }

    /**
     * Reads the archive's manifest once per supported vendor, each time with that vendor's default
     * overrides, and stores each successful pass under its vendor.
     */
    private boolean loadOverridesAndCreateMultiChannelMaps(DataInputter dataInputter) {
        boolean defsRead = false;

        // Vendors are filled lazily from the product's channels when loadDefinitions did not
        // supply any.
        if ((supportedVendors == null) || supportedVendors.isEmpty()) {
            createVendorIdentifiersList();
        }

        for (VendorIdentifier vendorIdentifier : supportedVendors) {
            // Clearing first means the list holds only this vendor's pass when it is copied into
            // channelDefinitions and the palette map.
            microblockDefinitions.clear();
            HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaultCollection = readDefaultOverrides(dataInputter, vendorIdentifier);
            // The manifest entry is opened again for every vendor and closed at the end of that
            // vendor's pass.
            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("manifest.xml");
            defsRead = readDefinitionsFromManifest(dataInputter, entryInputStreamInfo.inputStream, overriddenDefaultCollection);
            if (defsRead) {
                List<MicroblockDefinition> definitionList = channelDefinitions.get(vendorIdentifier);
                if (definitionList == null) {
                    definitionList = new ArrayList<MicroblockDefinition>();
                }
                ListUtil.addIfUnique(microblockDefinitions, definitionList);
                channelDefinitions.put(vendorIdentifier, definitionList);

                // Uses the same freshly read list, so palette entries reflect this vendor's
                // overrides.
                addDefinitionsToPaletteMap(vendorIdentifier);
            }
            FileHelper.closeQuiet(entryInputStreamInfo.inputStream);
        }
        // After loading, the active list is a copy of the first supported vendor's accumulated
        // definitions, or empty when that vendor has none yet.
        List<MicroblockDefinition> firstVendorDefinitions = channelDefinitions.get(supportedVendors.get(0));
        microblockDefinitions = (firstVendorDefinitions != null) ? new ArrayList<MicroblockDefinition>(firstVendorDefinitions) : new ArrayList<MicroblockDefinition>();
        // The returned flag reflects only the last vendor read from this archive.
        return defsRead;
    }

    /**
     * Registers each definition under its name and the given vendor; a later archive with the same
     * name replaces that vendor's entry.
     */
    private void addDefinitionsToPaletteMap(VendorIdentifier vendorIdentifier) {
        for (MicroblockDefinition microblockDefinition : microblockDefinitions) {
            String definitionName = microblockDefinition.getDefinitionName();
            Map<VendorIdentifier, MicroblockDefinition> vendorIdentifierMicroblockDefinitionMap = paletteDefinitionsMap.get(definitionName);

            if (vendorIdentifierMicroblockDefinitionMap == null) {
                vendorIdentifierMicroblockDefinitionMap = new HashMap<VendorIdentifier, MicroblockDefinition>();
                paletteDefinitionsMap.put(definitionName, vendorIdentifierMicroblockDefinitionMap);
            }
            vendorIdentifierMicroblockDefinitionMap.put(vendorIdentifier, microblockDefinition);
        }
    }

    /**
     * The vendor list is stored before the base load runs. loadOverridesAndCreateMultiChannelMaps
     * reads it and falls back to the product's channels when it is null or empty.
     */
    public void loadDefinitions(ResourceLord resourceLord, LanguageInfo languageInfo, List<VendorIdentifier> vendorIdentifiers) {
        supportedVendors = vendorIdentifiers;
        super.loadDefinitions(resourceLord, languageInfo);
    }

    /**
     * Builds the list in the field directly; channels whose VendorId does not convert to a
     * VendorIdentifier are skipped.
     */
    private List<VendorIdentifier> createVendorIdentifiersList() {
        supportedVendors = new ArrayList<VendorIdentifier>();
        List<String> supportedChannels = CJProduct.getSupportedChannels();
        for (String supportedChannel : supportedChannels) {
            VendorIdentifier vendorIdentifier = VendorIdentifier.convert(new VendorId(supportedChannel));
            if (null != vendorIdentifier) {
                supportedVendors.add(vendorIdentifier);
            }
        }
        return supportedVendors;
    }

    /**
     * For carrier this looks for the entry override-defaults_express.xml. A vendor with no
     * override name gets an empty map, meaning no defaults are overridden.
     */
    protected HashMap<String, List<OverriddenPropertyInfo>> readDefaultOverrides(DataInputter libraryDataInputter, VendorIdentifier vendorIdentifier) {
        HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = new HashMap<String, List<OverriddenPropertyInfo>>();
        String overrideName = getOverrideName(vendorIdentifier);
        if ((null == overrideName) || overrideName.equals("")) {
            return overriddenDefaults;
        }
        String soughtEntryName = "override-defaults_" + overrideName + ".xml";
        return readDefaultOverridesInternal(libraryDataInputter, overriddenDefaults, soughtEntryName);
    }

    /**
     * Only carrier and oem have override names; every other vendor maps to null.
     */
    private String getOverrideName(VendorIdentifier vendorIdentifier) {
        String overrideName;
        switch (vendorIdentifier) {
            case carrier:
                overrideName = "express";
                break;
            case oem:
                overrideName = "oem";
                break;
            default:
                overrideName = null;
                break;
        }
        return overrideName;
    }

    @Override
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification newEquipmentClassification) {
        if (controlProgram == null) {
            return;
        }
        VendorIdentifier vendorIdentifier = VendorIdentifier.alc;

        if (newEquipmentClassification.isFromCarrierChannel()) {
            vendorIdentifier = VendorIdentifier.carrier;
        }
        swapMicroblockDefinitions(vendorIdentifier);
    }

    public void selectDefinitionsForChannel(VendorIdentifier vendorIdentifier) {
        swapMicroblockDefinitions(vendorIdentifier);
    }

    /**
     * Does nothing before any library has loaded. The stored list is copied, so later clears of
     * the active list leave channelDefinitions intact. Names in definitionsMap are overwritten,
     * but names missing from this vendor's list are left in place.
     */
    private void swapMicroblockDefinitions(VendorIdentifier vendorIdentifier) {
        if (!(channelDefinitions.isEmpty())) {
            microblockDefinitions = new ArrayList<MicroblockDefinition>(channelDefinitions.get(vendorIdentifier));
            for (MicroblockDefinition definition : microblockDefinitions) {
                definitionsMap.put(definition.getDefinitionName(), definition);
            }
        }
    }
}
