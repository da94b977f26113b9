/*
 * Warns that a microblock could not be read in at its recorded location, and highlights that spot
 * as the error source. The definition and editor are kept so the user can be sent to editing. Once
 * correction starts, the error no longer offers correction and its message becomes the corrected
 * text.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.HighlightableRectangle;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;

import java.awt.Point;
import java.text.MessageFormat;

/**
 * An illegal location error.
 * The definition can't be null, location can't be null.  The referenceName is optional
 */
public class IllegalLocationError extends ErrorHolder {

    private Definition definition;
    private String referenceName;
    private DefinitionableEditor editor;

    public IllegalLocationError(MultiblockHeritageStack heritageStack, Definition definition, Point locationOfError, String referenceName, DefinitionableEditor editor, final LanguageInfo languageInfo, final Foundation.ApplicationContext applicationContext){
        super(ErrorLevel.WARNING);
        this.definition = definition;
        this.referenceName = referenceName;
        this.editor = editor;
        details = languageInfo.getText("Illegal-Location-Error-Details", applicationContext.getApplicationName());
        // Highlights a 30 by 30 rectangle whose corner is the error location.
        this.addSource(new HighlightableRectangle(locationOfError.x, locationOfError.y, 30, 30), heritageStack);
    }

    public String getMessage(final LanguageInfo languageInfo) {
        if( editor != null ){
            // The definition's display name resource key fills placeholder {0} as it is, without
            // translation.
            return MessageFormat.format( languageInfo.getText("Failed_to_read_in_microblock"), new Object[]{ definition.getDisplayNameResourceKey() } );
        }
        else{
            return languageInfo.getText("Error-Corrected");
        }
    }

    public boolean isCorrectable() {
        return ( editor != null );
    }

    /**
     * Clearing the editor after editing starts makes correction one-shot: isCorrectable turns
     * false and getMessage switches to the corrected text.
     */
    public void correctError(ErrorCorrectionInteraction errorCorrectionActions) {
        if( errorCorrectionActions != null ){
            errorCorrectionActions.startEditing( editor );
            editor = null;
        }
    }

    public String getReferenceName() {
        return referenceName;
    }
}
