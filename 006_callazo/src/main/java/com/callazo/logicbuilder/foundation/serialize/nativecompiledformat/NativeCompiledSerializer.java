package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.serialize.DataOutputterEx;
import com.callazo.green.xeikon.JDOMHelper;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;
import org.jdom.Document;
import org.jdom.Element;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Saves programs as equipment files a host can load: the native source (read back by the native
 * reading this class inherits) and, beside it, the compiled program and its preview image. The
 * compiled program is this project's own: the program's name, classification and its blocks in
 * page order, each with its definition and unique id.
 */
public class NativeCompiledSerializer extends NativeSerializer {

    public NativeCompiledSerializer(NativeSerializerInfo nativeSerializerInfo, ServiceDirector serviceDirector, PatternLord patternLord,
                                    Librarian rootLibrarian, ResourceLookup resourceLookup, LanguageFontRelations fontRelations,
                                    GenerateImagesService generateImagesService, GlyphLord glyphLord, ControlProgramLord controlProgramLord,
                                    XeikonSerializer xeikonSerializer, Foundation.ApplicationContext applicationContext) {
        super(nativeSerializerInfo, serviceDirector, patternLord, rootLibrarian, resourceLookup, fontRelations, glyphLord, controlProgramLord,
                applicationContext);
    }

    @Override
    protected boolean writeOutControlProgramContents(String equipmentName, DataOutputterEx dataOutputter, ControlProgram controlProgram,
                                                     LogicList logicListToWriteOut, NativeSerializerInfo serializerInfo,
                                                     NativeOutSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     String lastEditedBy) {
        if (!super.writeOutControlProgramContents(equipmentName, dataOutputter, controlProgram, logicListToWriteOut, serializerInfo, interaction,
                languageLocaleCorrelator, lastEditedBy))
            return false;
        try {
            if (interaction.shouldIncludePreviewImage())
                dataOutputter.writeEntry(NativeCompiledConstants.PREVIEW_ENTRY, paintPreview(controlProgram, logicListToWriteOut));
            ByteArrayOutputStream compiled = new ByteArrayOutputStream();
            JDOMHelper.saveXML(compile(equipmentName, controlProgram, logicListToWriteOut), compiled);
            dataOutputter.writeEntry(equipmentName + NativeCompiledConstants.COMPILED_EXTENSION, compiled.toByteArray());
            return true;
        } catch (Exception e) {
            interaction.reportSerializationError(new ErrorHolder(e, ErrorLevel.FATAL));
            return false;
        }
    }

    @Override
    protected String getFileType() {
        return "compiled";
    }

    /** The page drawn as the native preview is, as PNG bytes. */
    private static byte[] paintPreview(ControlProgram controlProgram, LogicList logicListToWriteOut) throws Exception {
        LogicListInstance logicList = new LogicListInstance();
        logicListToWriteOut.copyTo(logicList);
        Rectangle rectangle = logicList.calculateSmallestRectangle(false);
        if (rectangle == null)
            rectangle = new Rectangle(0, 0, 50, 50);
        BufferedImage image = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.black);
        graphics.fill(rectangle);
        graphics.translate(-rectangle.x, -rectangle.y);
        logicList.paint(graphics, 1.0f, new RectangularDirtyRegion(rectangle), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", bytes);
        return bytes.toByteArray();
    }

    private static Document compile(String equipmentName, ControlProgram controlProgram, LogicList logicList) {
        Element root = new Element("compiled-program");
        root.setAttribute("name", equipmentName);
        root.setAttribute("classification", String.valueOf(controlProgram.getEquipmentClassification()));
        root.setAttribute("generic", String.valueOf(controlProgram.isGeneric()));
        for (Microblock microblock : logicList.getMicroblocks()) {
            Element element = new Element("microblock");
            element.setAttribute("reference-name", microblock.getReferenceName());
            element.setAttribute("definition", microblock.getDefinitionName());
            element.setAttribute("id", String.valueOf(microblock.getUniqueID()));
            root.addContent(element);
        }
        return new Document(root);
    }
}
