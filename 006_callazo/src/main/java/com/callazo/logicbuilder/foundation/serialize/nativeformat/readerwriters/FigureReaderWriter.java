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
import com.callazo.logicbuilder.foundation.figures.Figure;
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
import org.jdom.Element;

import java.util.List;

/**
 * Reads and writes the figures of a program's source. The figure kinds (text, lines, boxes,
 * images) are not in the tree yet, so a figure is neither written nor read: each one met is
 * reported as left out.
 */
public class FigureReaderWriter implements DOMReaderWriter {
    private final PatternLord patternLord;
    private final Foundation.ApplicationContext applicationContext;

    public FigureReaderWriter(PatternLord patternLord, Foundation.ApplicationContext applicationContext) {
        this.patternLord = patternLord;
        this.applicationContext = applicationContext;
    }

    public void write(Element directory, Object item, NativeSerializer.NativeOutSerializerInteraction interaction, List<ValueSetIdentifier> valueSets) {
        interaction.reportSerializationError(new ErrorHolder("The figure " + ((Figure) item).getReferenceName() + " is left out: figures can't be saved yet", ErrorLevel.WARNING));
    }

    public void read(Element element, ServiceDirector serviceDirector, AddService addService, Librarian librarian, LogicBlock logicBlock,
                     DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord,
                     NativeSerializer.NativeInSerializerInteraction interaction, ResourceInputter resourceInputter, MultiblockHeritageStack heritage,
                     ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo,
                     ControlProgram controlProgram) {
        interaction.reportSerializationError(new ErrorHolder("A figure is left out: figures can't be read yet", ErrorLevel.WARNING));
    }
}
