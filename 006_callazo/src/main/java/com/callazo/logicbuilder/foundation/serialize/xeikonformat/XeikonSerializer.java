package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;

/**
 * The reader of the legacy (xeikon) program format. So far it holds what the other formats share
 * with it: the interaction of reading a program in and the displayed-field editor info that
 * readers set property values through.
 */
public class XeikonSerializer {

    /**
     * Made only where the licence offers the import of legacy files (Feature.ImportFromEikonForWebCTRL).
     */
    public XeikonSerializer(ServiceDirector serviceDirector, PatternLord patternLord, Librarian rootLibrarian, ResourceLookup resourceLookup,
                            LanguageFontRelations fontRelations, GlyphLord glyphLord, ControlProgramLord controlProgramLord,
                            Foundation.ApplicationContext applicationContext) {
    }

    /**
     * Reads a legacy program from a buffer. The legacy format's layout is not in the tree, so the
     * program is refused with a fatal error naming the file.
     * @return null
     */
    public ControlProgram serializeInFromBuffer(byte[] equipmentData, String equipmentName, boolean addToControlProgramLord,
                                                XeikonInSerializerInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator,
                                                LanguageInfo languageInfo) {
        interaction.reportSerializationError(new ErrorHolder("The legacy program format cannot be read: " + equipmentName, ErrorLevel.FATAL));
        return null;
    }
    /**
     * Reads a legacy program file (.eiw, or a .sym symbol). The legacy format's layout is not in
     * the tree, so the file is refused with a fatal error naming it.
     * @return null
     */
    public ControlProgram serializeInSpecificFile(java.io.File file, boolean addToControlProgramLord, XeikonInSerializerInteraction interaction,
                                                  LanguageLocaleCorrelator languageLocaleCorrelator) {
        interaction.reportSerializationError(new ErrorHolder("The legacy program format cannot be read: " + file.getName(), ErrorLevel.FATAL));
        return null;
    }

    /**
     * What reading a program in is told and asks.
     */
    /** How saving in the format reports its errors (this serializer only reads the format). */
    public interface XeikonOutSerializerInteraction extends SerializeErrorInteraction {
    }

    public interface XeikonInSerializerInteraction extends SerializeErrorInteraction {
        /** Tells the user that an imported file may need checking. */
        void showEiwImportWarning();
    }

    /**
     * The editor info that values read from a file are set through: nothing is repainted, the
     * values read do not mark anything modified, nothing read is locked from the user, and it is
     * design time (files are read in the builder).
     */
    public static final DisplayedFieldEditorInfo dummyDisplayedFieldEditorInfo = new DisplayedFieldEditorInfo(
            new EditorInteraction() {
                public void needsRepainting(DirtyRegion dirtyRegion) {
                }

                public void editingStopped(DirtyRegion dirtyRegion) {
                }
            },
            new Modifiable() {
                public void setModified(boolean modified, int changeType) {
                }

                public boolean isModified() {
                    return false;
                }

                public int getModifiedType() {
                    return 0;
                }
            },
            new LockedFromUser() {
                public boolean isLockedFromUser() {
                    return false;
                }
            },
            new BasicDesignTimeEnabled(true),
            null);
}
