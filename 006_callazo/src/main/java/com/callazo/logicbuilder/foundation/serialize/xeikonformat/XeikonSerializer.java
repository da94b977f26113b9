package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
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
     * What reading a program in is told and asks.
     */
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
