/*
 * Writes a program's figures to XML elements and reads them back: text figures as a single element
 * with position, text, colours, font and direction, and images as an element that names a program
 * resource holding their bytes. Writing and reading both pick their path by figure kind, using the
 * "type" attribute on read, so the names and type values used here must match on both sides. Any
 * other figure, or an element of unknown type, is reported as a warning and skipped instead of
 * failing. Figures that are read are added to the logic block's list through the add service.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.ImageFigureInstance;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.green.common.foundation.JDomUtility;
import org.jdom.Element;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;

import java.util.List;

/**
 * Reads and writes the figures of a program's source. Text is written as
 * {@code <figure type="text-figure" reference-name=".." x=".." y=".." text=".." foreground="rgb"
 * background="rgb" transparent-background="true" font=".." style="0" size="12" direction="normal"/>};
 * an image as {@code <figure type="image" reference-name=".." x=".." y=".." resource=".."/>}, its
 * bytes being the program's resource of that name (written with the program's resources). The
 * other figure kinds (lines, boxes) are not in the tree yet, so such a figure is neither written
 * nor read: each one met is reported as left out.
 */
public class FigureReaderWriter implements DOMReaderWriter {
    /**
     * Both the type value written for text figures and the key the librarian is asked for the text
     * figure definition when reading.
     */
    private static final String TEXT_FIGURE = "text-figure";
    private final PatternLord patternLord;
    private final Foundation.ApplicationContext applicationContext;

    public FigureReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    /**
     * The item must be a Figure; images are handled first, and any figure that is neither image
     * nor text is only warned about.
     */
    public void write(Element directory, Object item, NativeSerializer.NativeOutSerializerInteraction interaction, List<ValueSetIdentifier> valueSets) {
        if (item instanceof ImageFigure) {
            writeImage(directory, (ImageFigure) item);
            return;
        }
        if (!(item instanceof TextFigure)) {
            // The cast assumes every item given here is a Figure; any other object would throw.
            interaction.reportSerializationError(new ErrorHolder("The figure " + ((Figure) item).getReferenceName() + " is left out: figures can't be saved yet", ErrorLevel.WARNING));
            return;
        }
        TextFigure figure = (TextFigure) item;
        Element element = new Element("figure");
        directory.addContent(element);
        element.setAttribute("type", TEXT_FIGURE);
        // The reference name is written only when set; reading an element without it then yields a
        // null name.
        if (figure.getReferenceName() != null)
            element.setAttribute("reference-name", figure.getReferenceName());
        element.setAttribute("x", Integer.toString(figure.getLocation().x));
        element.setAttribute("y", Integer.toString(figure.getLocation().y));
        element.setAttribute("text", figure.getText());
        // Colours are stored as packed ARGB ints from getRGB, so opaque white is -1; reading
        // rebuilds them with alpha on, so transparency survives.
        element.setAttribute("foreground", Integer.toString(figure.getForeground().getRGB()));
        element.setAttribute("background", Integer.toString(figure.getBackground().getRGB()));
        element.setAttribute("transparent-background", Boolean.toString(figure.isBackgroundTransparent()));
        // The glyph set is stored as font name, style and size, the three values reading uses to
        // get the glyph set again.
        Font font = figure.getGlyphSet().getFont();
        element.setAttribute("font", font.getName());
        element.setAttribute("style", Integer.toString(font.getStyle()));
        element.setAttribute("size", Integer.toString(font.getSize()));
        element.setAttribute("direction", figure.getDirection());
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock logicBlock,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
                     NativeSerializer.NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                     ControlProgram controlProgram) {
        // Images are recognised by the image definition's name, before the text check.
        if (ImageFigureDefinition.NAME.equals(element.getAttributeValue("type"))) {
            readImage(element, librarian, addService, logicBlock, displayedFieldEditorInfo, interaction, resourceDirector, graphicInfo);
            return;
        }
        String text = element.getAttributeValue("text");
        // Any other type, or a text figure without a text attribute, is warned about and skipped.
        if (!TEXT_FIGURE.equals(element.getAttributeValue("type")) || text == null) {
            interaction.reportSerializationError(new ErrorHolder("A figure is left out: figures can't be read yet", ErrorLevel.WARNING));
            return;
        }
        // Missing coordinates fall back to 0.
        TextFigure figure = new TextFigure(librarian.getDefinition(TEXT_FIGURE),
                new Point(JDomUtility.getAttributeAsInt(element, "x", 0), JDomUtility.getAttributeAsInt(element, "y", 0)));
        figure.setReferenceName(element.getAttributeValue("reference-name"));
        figure.setText(text);
        // Missing attributes fall back to opaque black text on white, a transparent background, a
        // plain 12-point sans serif font and the normal direction.
        figure.setForeground(new Color(JDomUtility.getAttributeAsInt(element, "foreground", Color.black.getRGB()), true));
        figure.setBackground(new Color(JDomUtility.getAttributeAsInt(element, "background", Color.white.getRGB()), true));
        figure.setBackgroundTransparent(JDomUtility.getAttributeAsBoolean(element, "transparent-background", true));
        figure.setGlyphSet(GlyphLordPlus.getInstance().getGlyphSet(element.getAttributeValue("font", Font.SANS_SERIF),
                JDomUtility.getAttributeAsInt(element, "style", Font.PLAIN), JDomUtility.getAttributeAsInt(element, "size", 12)));
        figure.setDirection(element.getAttributeValue("direction", TextFigure.NORMAL));
        // The figure is dropped only when it has neither a reference name nor a definition.
        if (figure.getReferenceName() == null && figure.getDefinition() == null) {
            interaction.reportSerializationError(new ErrorHolder("The text " + text + " is left out: it has no reference name", ErrorLevel.WARNING));
            return;
        }
        // Added to the logic block's own list with a null first argument.
        addService.addFigure(null, logicBlock.getLogicList(), figure, displayedFieldEditorInfo, logicBlock, resourceDirector, graphicInfo);
    }

    private void writeImage(Element directory, ImageFigure figure) {
        Element element = new Element("figure");
        directory.addContent(element);
        element.setAttribute("type", ImageFigureDefinition.NAME);
        if (figure.getReferenceName() != null)
            element.setAttribute("reference-name", figure.getReferenceName());
        // The position comes from the figure's bounds; its size is not stored, since reading
        // rebuilds the figure from the resource bytes.
        element.setAttribute("x", Integer.toString(figure.getBounds().x));
        element.setAttribute("y", Integer.toString(figure.getBounds().y));
        // Only the resource name is stored; the image bytes must be saved with the program's
        // resources for reading to find them.
        element.setAttribute("resource", figure.getResourceName());
    }

    /** An image whose resource is missing or holds no image is reported and left out. */
    private void readImage(Element element, Librarian librarian, AddService addService, LogicBlock logicBlock, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                           NativeSerializer.NativeInSerializerInteraction interaction, ResourceDirector resourceDirector,
                           GraphicPropertyService.GraphicInfo graphicInfo) {
        // A missing attribute gives an empty name, which is still looked up, and a null result is
        // then reported as a missing resource.
        String resourceName = element.getAttributeValue("resource", "");
        byte[] data = resourceDirector.getResource(resourceName);
        if (data == null) {
            interaction.reportSerializationError(new ErrorHolder("The image " + resourceName + " is left out: the program has no such resource", ErrorLevel.WARNING));
            return;
        }
        ImageFigureInstance figure;
        // The constructor can fail with an IOException, for instance when the bytes are not an
        // image, and that is reported as a warning with its cause.
        try {
            figure = new ImageFigureInstance(librarian.getDefinition(ImageFigureDefinition.NAME),
                    new Point(JDomUtility.getAttributeAsInt(element, "x", 0), JDomUtility.getAttributeAsInt(element, "y", 0)), resourceName, data);
        } catch (IOException e) {
            interaction.reportSerializationError(new ErrorHolder("The image " + resourceName + " is left out", e, ErrorLevel.WARNING));
            return;
        }
        // The reference name is set after construction and may be null when the element has none.
        figure.setReferenceName(element.getAttributeValue("reference-name"));
        addService.addFigure(null, logicBlock.getLogicList(), figure, displayedFieldEditorInfo, logicBlock, resourceDirector, graphicInfo);
    }
}
