package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.serialize.CompressedArchiveDataInputter;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionFlags;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.skins.WireSkin;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The librarian of the microblock libraries (*.mbs files in Foundation.MICROBLOCK_LIBRARY_DIRECTORY).
 * A library is a compressed archive holding:
 * <ul>
 * <li>manifest.xml: {@code <manifest><definition path="m$add.xml"/>...</manifest>}, the
 * definitions of the library;</li>
 * <li>each definition: {@code <microblock-definition name="m$add" display-name-key=".."
 * menu-image-key=".." reference-name-prefix="add" restriction="LevelC" category="Setpoint"
 * default-reference-name="..">} (a definition without a default reference name gives each
 * microblock a new one)
 * with {@code <allowed classification="ZN"/>}, {@code <disallowed classification=".."/>}, its
 * receptacles in order ({@code <input name="in1" type="analog" description=".."/>},
 * {@code <output name="out1" type="binary"/>}), where its well-known properties are kept
 * ({@code <well-known-property name="display-name" path=".." attribute="value"/>}) and a
 * {@code <properties>} tree of defaults; a {@code <multiblock-definition definition-prefix="mb"
 * minimum-logic-builder-version="6.0" secure="false" ..>} is a multiblock definition;</li>
 * <li>override-defaults_NAME.xml (optional): {@code <override-defaults><definition name="m$add">
 * <property path="DIR[@reference-name='x']/REAL[@reference-name='y']" attribute="value" value=".."/>
 * </definition></override-defaults>}, the defaults a channel's application replaces;</li>
 * <li>palette.xml (optional, read by PaletteReader) and the resources/ folder.</li>
 * </ul>
 * A library whose manifest or any of whose definitions can't be read is left out whole, with a
 * message.
 */
public class LibrarianInstance implements Librarian {
    protected GlyphLord glyphLord;
    protected Foundation.ApplicationContext applicationContext;
    private final ChoiceLord choiceLord = new ChoiceLord();
    private final ImageLord imageLord = new ImageLord();
    private final DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord = new DisplayedFieldRuleReaderWriterLord();
    private final MicroblockDefinitionReader definitionReader = new MicroblockDefinitionReader(choiceLord, displayedFieldRuleReaderWriterLord, imageLord);

    /** The definitions of the libraries loaded, in load order. */
    protected List<MicroblockDefinition> microblockDefinitions = new ArrayList<MicroblockDefinition>();

    /** Every definition by name. */
    protected Map<String, Definition> definitionsMap = new HashMap<String, Definition>();

    /** The palette sections of the libraries loaded. */
    protected List<PaletteSectionDefinition> paletteSectionDefinitions = new ArrayList<PaletteSectionDefinition>();

    /** The application the library serves, whose licence decides what of it may be used. */
    public Foundation.ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public LibrarianInstance(GlyphLord glyphLord, Foundation.ApplicationContext applicationContext) {
        this.glyphLord = glyphLord;
        this.applicationContext = applicationContext;
    }

    /** A librarian holding the same definitions and palettes as the other (the lists are copied). */
    public LibrarianInstance(LibrarianInstance librarianToCopy) {
        this(librarianToCopy.glyphLord, librarianToCopy.applicationContext);
        microblockDefinitions.addAll(librarianToCopy.microblockDefinitions);
        definitionsMap.putAll(librarianToCopy.definitionsMap);
        paletteSectionDefinitions.addAll(librarianToCopy.paletteSectionDefinitions);
    }

    /**
     * Forgets what was loaded before and loads every library; afterwards each loaded definition is
     * found by name.
     */
    public void loadDefinitions(ResourceLord resourceLord, LanguageInfo languageInfo) {
        microblockDefinitions.clear();
        definitionsMap.clear();
        paletteSectionDefinitions.clear();

        loadDynamicDefinitions(resourceLord);

        for (MicroblockDefinition definition : microblockDefinitions)
            definitionsMap.put(definition.getDefinitionName(), definition);
        // the logic builder's own definitions, beside the libraries'
        definitionsMap.put(WireDefinition.NAME, new WireDefinition(new WireSkin()));
        definitionsMap.put(TextFigureDefinition.NAME, new TextFigureDefinition());
        definitionsMap.put(ImageFigureDefinition.NAME, new ImageFigureDefinition());
    }

    /**
     * Loads each *.mbs file of the library directory (name matched without regard to case); a
     * missing directory loads nothing.
     */
    protected void loadDynamicDefinitions(ResourceLord resourceLord) {
        File[] files = Foundation.MICROBLOCK_LIBRARY_DIRECTORY.listFiles(new FileFilter() {
            public boolean accept(File pathName) {
                return pathName.getName().toLowerCase().endsWith(".mbs");
            }
        });
        if (files == null)
            return;

        PaletteReader paletteReader = new PaletteReader(applicationContext);
        for (File file : files)
            loadSingleMicroblockLibrary(paletteReader, file, resourceLord);
    }

    /**
     * Loads one library with the default overrides the application names. A library that can't
     * be read is reported and left out.
     */
    protected void loadSingleMicroblockLibrary(PaletteReader paletteReader, File libraryFile, ResourceLord resourceLord) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(libraryFile);
            bis = new BufferedInputStream(fis);
            DataInputter dataInputter = new CompressedArchiveDataInputter(bis);

            HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = new HashMap<String, List<OverriddenPropertyInfo>>();
            String overridesName = applicationContext.getMicroblockDefinitionDefaultOverridesName();
            if ((overridesName != null) && !overridesName.equals(""))
                readDefaultOverridesInternal(dataInputter, overriddenDefaults, "override-defaults_" + overridesName + ".xml");

            EntryInputStreamInfo manifest = dataInputter.getInputStream("manifest.xml");
            if (manifest == null) {
                System.out.println("Couldn't load library: " + libraryFile.getName() + " (it has no manifest.xml)");
                return;
            }
            boolean defsRead = readDefinitionsFromManifest(dataInputter, manifest.inputStream, overriddenDefaults);
            FileHelper.closeQuiet(manifest.inputStream);

            if (defsRead) {
                EntryInputStreamInfo palette = dataInputter.getInputStream("palette.xml");
                if (palette != null) {
                    List<PaletteSectionDefinition> sections = paletteReader.initializePalettes(this, palette.inputStream, Utility.getFileNameMinusExtension(libraryFile.getName()));
                    if (sections != null)
                        paletteSectionDefinitions.addAll(sections);
                    FileHelper.closeQuiet(palette.inputStream);
                }
                resourceLord.addCompressedArchiveResource(libraryFile, "resources");
            } else {
                System.out.println("Couldn't load library: " + libraryFile.getName());
            }
            dataInputter.close();
        } catch (Exception e) {
            System.out.println("Couldn't load library: " + libraryFile.getName() + " (" + e.getMessage() + ")");
        } finally {
            FileHelper.closeQuiet(bis);
            FileHelper.closeQuiet(fis);
        }
    }

    /**
     * Reads every definition the manifest lists. They join this librarian (the list and the map)
     * only when all of them are read.
     *
     * @return false, with a message, when the manifest or one of its definitions can't be read
     */
    protected boolean readDefinitionsFromManifest(DataInputter dataInputter, InputStream manifestStream, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        Element manifest;
        try {
            manifest = parse(manifestStream).getRootElement();
        } catch (Exception e) {
            System.out.println("Couldn't read manifest.xml: " + e.getMessage());
            return false;
        }
        List<MicroblockDefinition> definitions = new ArrayList<MicroblockDefinition>();
        for (Object child : manifest.getChildren("definition")) {
            String path = ((Element) child).getAttributeValue("path");
            EntryInputStreamInfo entry = path == null ? null : dataInputter.getInputStream(path);
            if (entry == null) {
                System.out.println("Couldn't read definition " + path + ": the library has no such entry");
                return false;
            }
            MicroblockDefinition definition = instantiateMicroblockDefinition(entry.inputStream, path, overriddenDefaults);
            FileHelper.closeQuiet(entry.inputStream);
            if (definition == null)
                return false;
            definitions.add(definition);
        }
        for (MicroblockDefinition definition : definitions) {
            microblockDefinitions.add(definition);
            definitionsMap.put(definition.getDefinitionName(), definition);
        }
        return true;
    }

    /**
     * Adds the overrides of the named entry to the map; a library without that entry adds none,
     * and an entry that can't be read adds none, with a message.
     */
    protected HashMap<String, List<OverriddenPropertyInfo>> readDefaultOverridesInternal(DataInputter libraryDataInputter, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults, String soughtEntryName) {
        EntryInputStreamInfo entry = libraryDataInputter.getInputStream(soughtEntryName);
        if (entry == null)
            return overriddenDefaults;
        try {
            Element root = parse(entry.inputStream).getRootElement();
            for (Object definitionChild : root.getChildren("definition")) {
                Element definitionElement = (Element) definitionChild;
                String definitionName = definitionElement.getAttributeValue("name");
                List<OverriddenPropertyInfo> overrides = overriddenDefaults.get(definitionName);
                if (overrides == null) {
                    overrides = new ArrayList<OverriddenPropertyInfo>();
                    overriddenDefaults.put(definitionName, overrides);
                }
                for (Object propertyChild : definitionElement.getChildren("property")) {
                    Element property = (Element) propertyChild;
                    String attribute = property.getAttributeValue("attribute");
                    overrides.add(new OverriddenPropertyInfo(new PathInstance(property.getAttributeValue("path"), attribute == null ? "value" : attribute),
                            property.getAttributeValue("value")));
                }
            }
        } catch (Exception e) {
            System.out.println("Couldn't read " + soughtEntryName + ": " + e.getMessage());
        } finally {
            FileHelper.closeQuiet(entry.inputStream);
        }
        return overriddenDefaults;
    }

    public MicroblockDefinition instantiateMicroblockDefinition(InputStream definitionStream, String path, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        Element root;
        try {
            root = parse(definitionStream).getRootElement();
        } catch (Exception e) {
            System.out.println("Couldn't read definition " + path + ": " + e.getMessage());
            return null;
        }
        return definitionReader.read(root, path, overriddenDefaults);
    }

    private static Document parse(InputStream inputStream) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder.build(inputStream);
    }

    public ChoiceLord getChoiceLord() {
        return choiceLord;
    }

    public ImageLord getImageLord() {
        return imageLord;
    }

    public DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord() {
        return displayedFieldRuleReaderWriterLord;
    }

    public Definition getDefinition(String definitionName) {
        return definitionsMap.get(definitionName);
    }

    public List<MicroblockDefinition> getAllMicroblocks() {
        return Collections.unmodifiableList(microblockDefinitions);
    }

    /** The palette sections of the libraries loaded, in the order they were read. */
    public List<PaletteSectionDefinition> getPaletteSectionDefinitions() {
        return Collections.unmodifiableList(paletteSectionDefinitions);
    }

    /**
     * The libraries hold no multiblocks: a program's MultiblockManagingLibrarian makes them.
     *
     * @return null
     */
    public MultiblockDefinition instantiateNewMultiblockDefinition(String definitionName) {
        return null;
    }

    public void mergeInto(Librarian destinationLibrarian) {
        for (MicroblockDefinition definition : new ArrayList<MicroblockDefinition>(microblockDefinitions)) {
            if (destinationLibrarian.getDefinition(definition.getDefinitionName()) == null)
                destinationLibrarian.addDefinitionManually(definition);
        }
    }

    public void addDefinitionManually(MicroblockDefinition definition) {
        Definition previous = definitionsMap.put(definition.getDefinitionName(), definition);
        if (previous != null)
            microblockDefinitions.remove(previous);
        microblockDefinitions.add(definition);
    }

    /**
     * A librarian of one channel keeps its definitions whatever the program's classification.
     */
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification newEquipmentClassification) {
    }
}
