/*
 * Reads a palette layout XML stream and turns it into a list of PaletteSectionDefinition objects.
 * Each palette element becomes one section with its keys, order, conditional and restriction
 * level. Each child element becomes an item descriptor: a definition item looked up through the
 * Librarian, a spacer or an expandable gap. The only state kept between calls is the application
 * context given to the constructor.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reader for the XML document that provides palette layout.
 */
public class PaletteReader {
	/**
	 * Element and attribute names expected in the palette XML; the root element's own name is not
	 * checked against PALETTE_ROOT_TAG.
	 */
	static final String PALETTE_ROOT_TAG = "palettes";
	static final String PALETTE_TAG = "palette";
	static final String ITEM_TAG = "item";
	static final String SPACER_TAG = "spacer";
    static final String EXPANDABLE_GAP = "expandable-gap";
	static final String RESOURCE_KEY = "display-name-key";
	static final String IMAGE_KEY = "image-key";
	static final String MNEMONIC_KEY = "mnemonic-key";
	static final String DEFINITION = "definition";
	static final String CONDITIONAL = "conditional";
	static final String ORDER_ATTRIBUTE = "order";

	/**
	 * Appended to image keys read from the XML, so an image-key of "x" becomes "x.png".
	 */
	public static final String IMAGE_SUFFIX = ".png";
    private Foundation.ApplicationContext applicationContext;

    /**
     * Constructor.
     * @param applicationContext non-null context
     */
    public PaletteReader(Foundation.ApplicationContext applicationContext) {
        // Used only by supports() to ask whether a restriction level is allowed.
        this.applicationContext = applicationContext;
    }

	/**
	 * Creates the palette definitions.
	 * @param librarian librarian used to look up definitions
	 * @param paletteXMLStream palette XML. Null not permitted.
	 * @param libraryName name of the library the palettes belong to
	 * @return list of palettes, or null if the XML could not be read.
	 */
	public List<PaletteSectionDefinition> initializePalettes(Librarian librarian, InputStream paletteXMLStream, String libraryName) {
		// External general and parameter entities are switched off before parsing, so the document
		// is built only from the given stream.
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document;
		try {
			// Any parse or I/O failure prints the stack trace and returns null rather than an
			// empty list, so callers must handle null.
			document = builder.build(paletteXMLStream);
		} catch (Exception exception)  {
			exception.printStackTrace();
			return null;
		}

		// Return List of PaletteSectionDefinitions
		List<PaletteSectionDefinition> paletteSections = new ArrayList<PaletteSectionDefinition>();
		Element root = document.getRootElement();
		// Only direct children named "palette" are read; other root children are ignored, and the
		// result keeps document order.
		for (final Object element : root.getChildren(PALETTE_TAG)) {
			Element paletteElement = (Element)element;
			PaletteSectionDefinition palette = processPaletteDefinition(librarian, paletteElement, libraryName);
			// A section is added only when processPaletteDefinition returns a non-null value.
			if (palette != null) {
				paletteSections.add(palette);
			}
		}

		return paletteSections;
	}

	// Process a palette definition element
	protected PaletteSectionDefinition processPaletteDefinition(Librarian librarian, Element paletteElement, String libraryName) {
        // Missing attributes come back from JDOM as null; the restriction falls back to None and a
        // missing conditional falls back to Always.
        RestrictionLevel restrictionLevel = getRestrictionLevel(paletteElement);
        String conditionalString = paletteElement.getAttributeValue(CONDITIONAL);
		String paletteNameKey = paletteElement.getAttributeValue(RESOURCE_KEY);
		String paletteImageKey = paletteElement.getAttributeValue(IMAGE_KEY) + IMAGE_SUFFIX;
		String mnemonicKey = paletteElement.getAttributeValue(MNEMONIC_KEY);
		// -1 is passed as the fallback when the order attribute is absent.
		int order = JDomUtility.getAttributeAsInt(paletteElement, ORDER_ATTRIBUTE, -1);

        PaletteSectionDefinition.Conditional conditional = getConditional(conditionalString);

        List<PaletteItemDescriptor> items = new ArrayList<PaletteItemDescriptor>();
		// Every child element is handed to processPaletteItem, which adds nothing for names it
		// does not know, so the items keep document order.
		for (Object e: paletteElement.getChildren()) {
			Element i = (Element)e;
			processPaletteItem(librarian, i, items);
		}
		return new PaletteSectionDefinition(paletteNameKey, paletteImageKey, mnemonicKey, items, order, conditional, libraryName, restrictionLevel);
	}

    /**
     * Reads the "restriction" attribute and uses None whenever the lookup returns null, so callers
     * never receive null from here.
     */
    protected RestrictionLevel getRestrictionLevel(Element element) {
        String restrictionLevelString = element.getAttributeValue("restriction");
        RestrictionLevel restrictionLevel = RestrictionLevel.getRestrictionLevelFromSerializationText(restrictionLevelString);
        if (restrictionLevel == null) {
            restrictionLevel = RestrictionLevel.None;
        }
        return restrictionLevel;
    }

    /**
     * Returns the first constant whose isID accepts the string. Always matches only null, so a
     * missing attribute gives Always; "developer-only" gives Developer. Any other string matches
     * nothing and also falls back to Always.
     */
    protected PaletteSectionDefinition.Conditional getConditional(String conditionalString) {
        PaletteSectionDefinition.Conditional[] conditionals = PaletteSectionDefinition.Conditional.values();
        for (PaletteSectionDefinition.Conditional conditional : conditionals) {
            if (conditional.isID(conditionalString)) {
                return conditional;
            }
        }

        return PaletteSectionDefinition.Conditional.Always;
    }

    /**
     * A null level counts as supported without asking the application context.
     */
    protected boolean supports(RestrictionLevel restrictionLevel) {
        return restrictionLevel == null || applicationContext.supports(restrictionLevel);
    }

    /**
     * Dispatches on the element name: "item", "spacer" and "expandable-gap" each add one
     * descriptor, and any other name adds nothing.
     */
    protected void processPaletteItem(Librarian librarian, Element imageElement, List<PaletteItemDescriptor> items) {
		String itemName = imageElement.getName();
		if (itemName.equals(ITEM_TAG)) {
			addDefinition(librarian, imageElement, items);
		} else if (itemName.equals(SPACER_TAG)) {
			addSpacer(imageElement, items);
        } else if (itemName.equals(EXPANDABLE_GAP)) {
            addExpandableGap(imageElement, items);
        }
	}

	// Process a definition item element
	protected void addDefinition(Librarian librarian, Element imageElement, List<PaletteItemDescriptor> sections) {
		String _definitionName = imageElement.getAttributeValue(DEFINITION);
		Definition             _definition     = librarian.getDefinition(_definitionName);

		// An unknown definition name is reported on standard output and skipped, so the palette
		// simply lacks that item.
		if (_definition == null) {
			System.out.println("Can't find microblock " + _definitionName + " for palette (PaletteReader)");
		} else {
            PaletteItemDescriptor item;
            // Microblock definitions get the subclass descriptor, which takes its restriction
            // level from the definition; other definitions get the base descriptor, which always
            // reports RestrictionLevel.None.
            if (_definition instanceof MicroblockDefinition) {
                item = new MicroblockDefinitionPaletteItemDescriptor((MicroblockDefinition)_definition);
            } else {
                item = new DefinitionPaletteItemDescriptor(_definition);
            }

            sections.add(item);
		}
	}

	// Process a spacer item element
	protected void addSpacer(Element imageElement, List items) {
		String displayNameResourceKey = imageElement.getAttributeValue(RESOURCE_KEY);
		String imageKey = imageElement.getAttributeValue(IMAGE_KEY);
		RestrictionLevel restrictionLevel = getRestrictionLevel(imageElement);
		// The suffix is added only when an image key is present, so a spacer without an image
		// keeps a null key.
		if (imageKey != null) {
			imageKey += IMAGE_SUFFIX;
        }
		
		items.add(new SpacerPaletteItemDescriptor(displayNameResourceKey, imageKey, restrictionLevel));
	}

    /**
     * The element's attributes are not read; every gap is a fresh descriptor with no settings.
     */
    protected void addExpandableGap(Element itemElement, List<PaletteItemDescriptor> items) {
        items.add(new ExpandableGapPaletteItemDescriptor());
    }
}
