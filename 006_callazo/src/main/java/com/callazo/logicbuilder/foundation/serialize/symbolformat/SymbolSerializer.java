package com.callazo.logicbuilder.foundation.serialize.symbolformat;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

/**
 * The serializer of the symbol format (a program saved for use as a symbol): a native file under
 * the symbol format's name and extension. The native serializer tells its files apart by this class.
 */
public class SymbolSerializer extends NativeSerializer {

    public SymbolSerializer(NativeSerializerInfo nativeSerializerInfo, ServiceDirector serviceDirector, PatternLord patternLord, Librarian rootLibrarian,
                            ResourceLookup resourceLookup, LanguageFontRelations fontRelations, GlyphLord glyphLord, ControlProgramLord controlProgramLord,
                            Foundation.ApplicationContext applicationContext) {
        super(nativeSerializerInfo, serviceDirector, patternLord, rootLibrarian, resourceLookup, fontRelations, glyphLord, controlProgramLord,
                applicationContext);
    }
}
