/*
 * Saves a program as an equipment file whose native source is written by the inherited serializer,
 * then adds a PNG preview of the page and a compiled XML program. The compiled program is built by
 * working out the execution order of the blocks and writing each block, in that order, through a
 * microblock writer under a "blocks" directory. When the order can't be worked out, its errors
 * become save warnings and only the compiled entry is left out. Any exception while painting,
 * compiling or writing fails the save with a fatal error.
 */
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
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledValueSetInfo;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.MicroblockReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;
import org.jdom.Document;
import org.jdom.Element;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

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

    /**
     * Runs after the inherited write, so the preview and compiled entries go into the same
     * outputter as the source entries.
     */
    @Override
    protected boolean writeOutControlProgramContents(String equipmentName, DataOutputterEx dataOutputter, ControlProgram controlProgram,
                                                     LogicList logicListToWriteOut, NativeSerializerInfo serializerInfo,
                                                     NativeOutSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     String lastEditedBy) {
        // When the native source could not be written, nothing more is added and the failure is
        // passed on.
        if (!super.writeOutControlProgramContents(equipmentName, dataOutputter, controlProgram, logicListToWriteOut, serializerInfo, interaction,
                languageLocaleCorrelator, lastEditedBy))
            return false;
        try {
            // The preview is optional and depends on the interaction; it is written before the
            // compiled program.
            if (interaction.shouldIncludePreviewImage())
                dataOutputter.writeEntry(NativeCompiledConstants.PREVIEW_ENTRY, paintPreview(controlProgram, logicListToWriteOut));
            // A null result means the execution order failed; the save still succeeds, only
            // without the compiled entry.
            Document compiledProgram = compile(equipmentName, controlProgram, logicListToWriteOut, interaction);
            if (compiledProgram != null) {
                ByteArrayOutputStream compiled = new ByteArrayOutputStream();
                // The XML is serialized to memory first, because the outputter takes whole byte
                // arrays per entry.
                JDOMHelper.saveXML(compiledProgram, compiled);
                // The entry is named after the equipment, for example "Pump" gives "Pump.xml".
                dataOutputter.writeEntry(equipmentName + NativeCompiledConstants.COMPILED_EXTENSION, compiled.toByteArray());
            }
            return true;
        } catch (Exception e) {
            // Any exception from painting, compiling or writing is reported as fatal, and false
            // tells the caller the save failed.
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
        // Painting works on a new LogicListInstance filled by copyTo, not on the list passed in.
        LogicListInstance logicList = new LogicListInstance();
        logicListToWriteOut.copyTo(logicList);
        Rectangle rectangle = logicList.calculateSmallestRectangle(false);
        // An empty page has no smallest rectangle, so a 50 by 50 image is used instead.
        if (rectangle == null)
            rectangle = new Rectangle(0, 0, 50, 50);
        // The image has exactly the rectangle's size, so the preview is cropped to the page's
        // contents.
        BufferedImage image = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setColor(Color.black);
        graphics.fill(rectangle);
        // Shifts drawing so the rectangle's corner lands at the image origin; for a rectangle at
        // (100, 40) sized 300 by 200, a block at (100, 40) is drawn at (0, 0) of a 300 by 200
        // image.
        graphics.translate(-rectangle.x, -rectangle.y);
        // The dirty region covers the whole rectangle so everything in it is painted, using the
        // default value set's texts.
        logicList.paint(graphics, 1.0f, new RectangularDirtyRegion(rectangle), controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", bytes);
        return bytes.toByteArray();
    }

    /**
     * The compiled program: its name, classification and whether it is generic, and in its
     * "blocks" directory each block in execution order as the compiled format writes it (its
     * inputs named by the execution places of their sources, its values in the default value set
     * and what each other value set overrides).
     *
     * @return the compiled program, or null when its execution order can't be worked out (an
     *         input fed by no block or by several): the file is then saved without it, and what
     *         was found is told as warnings of the save
     */
    private Document compile(String equipmentName, ControlProgram controlProgram, LogicList logicList,
                             SerializeErrorInteraction interaction) {
        // The root's attributes hold the name the file is saved under, not one stored in the
        // program.
        Element root = new Element("compiled-program");
        root.setAttribute("name", equipmentName);
        root.setAttribute("classification", String.valueOf(controlProgram.getEquipmentClassification()));
        root.setAttribute("generic", String.valueOf(controlProgram.isGeneric()));
        Element blocks = NativeFormatConstants.addDirectoryElement(root, "blocks");
        // The program's own logic block is reused when the list being saved is its list; any other
        // list is wrapped in a new LogicBlock so ordering and writing both see that list.
        LogicBlock logicBlock = logicList == controlProgram.getLogicBlock().getLogicList() ? controlProgram.getLogicBlock() : new LogicBlock(logicList);
        // Ordering errors go to their own collector, so they can be turned into warnings instead
        // of reaching the caller's interaction as they are.
        BasicSerializeErrorInteraction executionOrderErrors = new BasicSerializeErrorInteraction(interaction.getLanguageInfo());
        List<DetermineExecutionOrderEditor.MicroblockLink> executionOrder = new DetermineExecutionOrderEditor().generateExecutionOrder(logicBlock,
                executionOrderErrors, controlProgram);
        // When there is any fatal error, every collected error, fatal or not, is reported as a
        // warning with its message in the interaction's language and its sources.
        if (executionOrderErrors.hasFatalErrors()) {
            for (ErrorHolder error : executionOrderErrors.getErrors()) {
                ErrorHolder warning = new ErrorHolder(error.getMessage(interaction.getLanguageInfo()), ErrorLevel.WARNING);
                for (ErrorHolder.Source source : error.getSources())
                    warning.addSource(source.getSource(), source.getHeritage());
                interaction.reportSerializationError(warning);
            }
            return null;
        }
        // Built from the same execution order the loop below writes.
        OSpaceCalculator oSpaceCalculator = new OSpaceCalculator(executionOrder);
        MicroblockReaderWriter microblockReaderWriter = new MicroblockReaderWriter(false, applicationContext, controlProgram.getLibrarian().getChoiceLord());
        CompiledValueSetInfo compiledValueSetInfo = new CompiledValueSetInfo(controlProgram.getValueSetLord());
        // Units follow the default value set and are applied to every block written.
        boolean metric = controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();
        ReferenceNameMangler referenceNameMangler = new ReferenceNameMangler();
        // The names map is built once over the whole list before any block is written, so every
        // block's write uses the same map.
        referenceNameMangler.buildReferenceNamesMap(logicList);
        for (DetermineExecutionOrderEditor.MicroblockLink link : executionOrder) {
            // Every block is written with compile version FiveZero at origin (0, 0) and with a
            // fresh heritage stack rooted at the logic block.
            microblockReaderWriter.write(CompileVersion.FiveZero, blocks, link.getMicroblock(), interaction, oSpaceCalculator, new Point(0, 0), metric,
                    logicBlock, referenceNameMangler, new MultiblockHeritageStack(logicBlock), compiledValueSetInfo);
        }
        return new Document(root);
    }
}
