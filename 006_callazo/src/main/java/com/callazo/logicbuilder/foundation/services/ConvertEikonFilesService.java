/*
 * Turns each given file into a native program file written beside it. convert sorts the list by
 * name, ignoring case, reports progress before each file, and reads the file with the
 * XeikonSerializer. If the read reports errors or yields no program, those are passed to the
 * EikonInteraction and the file is skipped. Otherwise the contents may be shifted toward the
 * origin through the MoveService. The program is then written with SymbolSerializer for ".sym"
 * inputs and NativeCompiledSerializer for all others, and an existing output is kept unless
 * overwriting is requested.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConvertEikonFilesService
{
    private FileSerializationService fileSerializationService;
    private MoveService moveService;

    public ConvertEikonFilesService(FileSerializationService fileSerializationService, MoveService moveService)
    {
        this.moveService = moveService;
        this.fileSerializationService = fileSerializationService;
    }

    /**
     * Converts the files one at a time in sorted order, reporting at most one error list per file;
     * an empty list does nothing and divides by nothing.
     */
    public void convert(List<File> eikonFiles, boolean overwriteExisting, LanguageInfo languageInfo, boolean resetOrigin, EikonInteraction eikonInteraction, LanguageLocaleCorrelator correlator)
    {
        sortFiles(eikonFiles);
        int currentIndex = 0;

        for (File eikonFile : eikonFiles)
        {
            // Progress is the share of files already finished, so the first file reports 0 and 100
            // is never sent; with 3 files the values are 0, 33 (0.333 × 100 truncated) and 66.
            float percentageCompleteFloat = ((float) currentIndex) / ((float) eikonFiles.size());
            int percentageCompleteInt = (int) (percentageCompleteFloat * 100.0f);

            eikonInteraction.reportProgress(eikonFile, percentageCompleteInt);
            convertEikonFile(eikonFile, overwriteExisting, languageInfo, resetOrigin, eikonInteraction, correlator);

            ++currentIndex;
        }
    }

    /**
     * Sorts the caller's list in place, so it must be mutable and its order changes; "b.eik" lands
     * after "A.eik" because case is ignored.
     */
    private void sortFiles(List<File> eikonFiles)
    {
        Collections.sort(eikonFiles, new Comparator<File>()
        {
            public int compare(File o1, File o2)
            {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Output goes to the source file's own directory, so input and output sit side by side.
     */
    private void convertEikonFile(File eikonFile, boolean overwriteExisting, LanguageInfo languageInfo, boolean resetOrigin, EikonInteraction interaction, LanguageLocaleCorrelator correlator)
    {
        File destinationDirectory = eikonFile.getParentFile();
        XeikonSerializer xeikonSerializer = fileSerializationService.getSerializerForClass(XeikonSerializer.class);

        MyXeikonInSerializerInteraction serializeInInteraction = new MyXeikonInSerializerInteraction(languageInfo);
        ControlProgram controlProgram = xeikonSerializer.serializeInSpecificFile(eikonFile, false, serializeInInteraction, correlator);

        // Collected read errors take priority: a program that was built but has any reported error
        // is still not saved.
        if (serializeInInteraction.getErrors() != null && !serializeInInteraction.getErrors().isEmpty())
        {
            interaction.reportErrors(eikonFile, serializeInInteraction.getErrors());
        }
        else if (controlProgram == null)
        {
            // This generic fatal error covers a null program that came with no collected errors.
            interaction.reportErrors(eikonFile, new ErrorList(new ErrorHolder("Unknown error occurred", ErrorLevel.FATAL)));
        }
        else
        {
            if (resetOrigin)
            {
                resetOrigin(controlProgram);
            }

            saveControlProgram(eikonFile, controlProgram, destinationDirectory, overwriteExisting, languageInfo, interaction, correlator);
        }
    }

    /**
     * Picks the writer from the input's extension, compared in lower case, so ".SYM" also selects
     * SymbolSerializer.
     */
    private void saveControlProgram(File eikonFile, ControlProgram controlProgram, File destinationDirectory, boolean overwriteExisting, LanguageInfo languageInfo, EikonInteraction interaction, LanguageLocaleCorrelator correlator)
    {
        NativeSerializer serializer = null;
        if (eikonFile.getName().toLowerCase().endsWith(".sym"))
        {
            serializer = fileSerializationService.getSerializerForClass(SymbolSerializer.class);
        }
        else
        {
            serializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
        }

        // The output keeps the input's name, and the serializer adjusts its extension and case for
        // the chosen format.
        File outputFile = serializer.ensureFileHasCorrectExtensionAndCase(new File(destinationDirectory, eikonFile.getName()));

        // An existing output without overwriteExisting is skipped silently, with no error
        // reported.
        if (!outputFile.exists() || overwriteExisting)
        {
            MyNativeOutFileSerializerInteraction serializeOutInteraction = new MyNativeOutFileSerializerInteraction(controlProgram, languageInfo);
            boolean successful = serializer.serializeOutToSpecificFile(outputFile, controlProgram, serializeOutInteraction, correlator, "Convert Eikon Service");

            // Errors the interaction collected win over the return value; the generic fatal error
            // is used only when writing failed with nothing collected.
            if (serializeOutInteraction.getErrors() != null && !serializeOutInteraction.getErrors().isEmpty())
            {
                interaction.reportErrors(eikonFile, serializeOutInteraction.getErrors());
            }
            else if (!successful)
            {
                interaction.reportErrors(eikonFile, new ErrorList(new ErrorHolder("Unknown error occurred", ErrorLevel.FATAL)));
            }
        }
    }
    /**
     * Collects read errors for convertEikonFile to inspect afterwards; the import warning hook
     * does nothing, so nothing interrupts the batch.
     */
    private class MyXeikonInSerializerInteraction extends BasicSerializeErrorInteraction implements XeikonSerializer.XeikonInSerializerInteraction
    {
        public MyXeikonInSerializerInteraction(LanguageInfo languageInfo)
        {
            super(languageInfo);
        }

        @Override
        public void showEiwImportWarning()
        {

        }
    }

    /**
     * Supplies the whole top-level block of the converted program and all its value sets to the
     * writer, includes a preview image and refuses pound signs in file names.
     */
    private class MyNativeOutFileSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction
    {
        private ControlProgram controlProgram;

        public MyNativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo)
        {
            super(languageInfo);
            this.controlProgram = controlProgram;
        }

        @Override
        public void warnUserFileNameIsIllegal(String fileName, String reason)
        {
            // An illegal name becomes a collected fatal error, which saveControlProgram then hands
            // to the EikonInteraction instead of prompting anyone.
            reportSerializationError(new ErrorHolder("Invalid file name: '" + fileName + "' \n" + reason, ErrorLevel.FATAL));
        }

        public boolean shouldUpdateCurrentControlProgram()
        {
            return false;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut()
        {
            return this.controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut()
        {
            return this.controlProgram.getLogicBlock().getLogicList();
        }

        public List<ValueSetIdentifier> getValueSets()
        {
            return this.controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public boolean shouldIncludePreviewImage()
        {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
        {
            return false;
        }

        @Override
        public boolean allowPoundSignsInFileName()
        {
            return false;
        }
    }

    /**
     * Moves every top-level item so the content's bounding box starts at (8, 8). For a box
     * starting at (-40, -20), the start point is (-40, -20) and the end point (8, 8), a shift of
     * (48, 28). The move goes through the program's own undo list.
     */
    private void resetOrigin(ControlProgram controlProgram)
    {
        Rectangle rectangle = controlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);

        // the origin is only adjusted if all contents start in the negative x and y;
        // otherwise the rerouting move editor cannot be used and wires and labels
        // would have to be adjusted manually
        if (rectangle.x < 0 && rectangle.y < 0)
        {
            // A fresh selection holding every item of the top-level list makes the move editor
            // shift everything at once.
            SelectionLord selectionLord = new SelectionLord();
            selectionLord.addAll(controlProgram.getLogicBlock().getLogicList());

            ReroutingMoveEditor editor = moveService.move(controlProgram.getLogicBlock().getLogicList(), controlProgram.getUndoLord(), selectionLord, new DummyEditorInteraction(), controlProgram);
            editor.setStartingLocation(new Point(rectangle.x, rectangle.y));
            editor.setFinalLocation(new Point(8, 8), false);
        }
    }

    /**
     * No editor is shown during conversion, so the stop and repaint callbacks from the move are
     * ignored.
     */
    private class DummyEditorInteraction implements EditorInteraction
    {
        public void editingStopped(DirtyRegion dirtyRegion)
        {

        }

        public void needsRepainting(DirtyRegion dirtyRegion)
        {

        }
    }

    /**
     * Callback for the caller of convert: reportProgress comes before each file, and reportErrors
     * comes at most once per file that fails to read or write.
     */
    public interface EikonInteraction
    {

        public abstract void reportProgress(File eikonFile, int percentageComplete);

        public abstract void reportErrors(File eikonFile, ErrorList errors);
    }
}
