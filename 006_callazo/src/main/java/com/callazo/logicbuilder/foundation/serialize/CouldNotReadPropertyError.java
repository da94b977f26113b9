/*
 * Builds a warning for a microblock whose properties could not be read, from a list of
 * per-property ErrorInformation entries. The constructor records the microblock as the error
 * source, checks whether any entry is user editable, and formats details that list every entry. If
 * at least one entry is editable the warning is correctable, and correctError passes the
 * microblock, the logic block of the first recorded source and the whole entry list to the
 * ErrorCorrectionInteraction for manual editing.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.List;

/**
 * Warning reported when one or more properties of a microblock could not be read in correctly.
 */
public class CouldNotReadPropertyError extends ErrorHolder {

    private List<ErrorInformation> errorInformation;
    /**
     * Set in the constructor and true once any entry is user editable; isCorrectable and
     * correctError both depend on it.
     */
    private boolean hasCorrectableErrors = false;
    private Microblock microblock;

    public CouldNotReadPropertyError( Microblock microblock, List<ErrorInformation> errorInformation, MultiblockHeritageStack heritageStack, final LanguageInfo languageInfo) {
        super( ErrorLevel.WARNING );
        this.microblock = microblock;
        addSource( microblock, heritageStack );
        this.errorInformation = errorInformation;

        determineIfHasCorrectableErrors();
        // The extra sentence is fixed English text passed as the first template argument; without
        // an editable entry it is empty.
        String preferredCase = "";
        if(hasCorrectableErrors){
            preferredCase = ". Use Correct to edit the property manually";
        }

        details = languageInfo.getText( "The-following-properties-were-not-read-in-correctly-0-1", preferredCase, convertPropertyListToString( errorInformation, languageInfo ) );
    }

    /**
     * Stops at the first user-editable entry so a later non-editable one cannot reset the flag; an
     * empty list leaves it false.
     */
    private void determineIfHasCorrectableErrors() {
        final Iterator<ErrorInformation> iterator = errorInformation.iterator();
        while ( iterator.hasNext() && ! hasCorrectableErrors ){
             ErrorInformation next = iterator.next();
            hasCorrectableErrors = next.isUserEditable;
        }
    }

    private Microblock getMicroblock() {
        return microblock;
    }

    public String getMessage(final LanguageInfo languageInfo) {
        // Fills the template with the translated display name of the microblock and its reference
        // name.
        return languageInfo.getText("Failed-to-read-property-for-0-1", languageInfo.getText( getMicroblock().getDisplayNameKey()), getMicroblock().getReferenceName() );
    }

    /**
     * For each entry this appends the useful name, a space, the translated "attempted-to-set-to"
     * text, the value, a newline, then the translated "Error-" text, the message and a newline.
     */
    private static String convertPropertyListToString(List<ErrorInformation> propertyList, LanguageInfo languageInfo) {
        StringBuffer buffer = new StringBuffer();
        for (ErrorInformation errorInformation : propertyList) {
            buffer.append(errorInformation.getUsefulPropertyName()).append( ' ' )
                    .append( languageInfo.getText( "attempted-to-set-to" ) )
                    .append( errorInformation.getValue() ).append( "\n" )
                    .append( languageInfo.getText( "Error-" ) ).append( errorInformation.getErrorMessage() ).append( "\n" );
        }
        return buffer.toString();
    }

    public boolean isCorrectable() {
        return hasCorrectableErrors;
    }

    public void correctError( ErrorCorrectionInteraction errorCorrectionActions ){
        // Does nothing without an interaction, without an editable entry or without a recorded
        // source; only the first source's logic block is used.
        if( errorCorrectionActions != null && hasCorrectableErrors && (! sourcesInLogicBlockList.isEmpty())){
            ErrorHolder.SourcesInLogicBlock sourcesInLogicBlock = sourcesInLogicBlockList.get( 0 );
            LogicBlock logicBlock = sourcesInLogicBlock.getLogicBlock();
           errorCorrectionActions.editMicroblockProperty( getMicroblock(), logicBlock, errorInformation );
        }
    }

    /**
     * This holds information about the property that could not be set.
     */
    public static class ErrorInformation {
        private String eikonProperty;
        private Path webctrlPath;
        private String errorMessage;
        private boolean isUserEditable;
        private ValueSetIdentifier valueSetIdentifier;
        private String value;

        public ErrorInformation(String eikonProperty, com.callazo.logicbuilder.foundation.interfaces.Path webctrlPath, String value, String errorMessage, boolean isUserEditable, ValueSetIdentifier valueSetIdentifier ) {
            this.value = value;
            this.eikonProperty = eikonProperty;
            this.webctrlPath = webctrlPath;
            this.errorMessage = errorMessage;
            this.isUserEditable = isUserEditable;
            this.valueSetIdentifier = valueSetIdentifier;
        }

        public boolean isUserEditable() {
            return isUserEditable;
        }

        public String getEikonProperty() {
            return eikonProperty;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getValue() {
            return value;
        }

        public Path getWebctrlPath() {
            return webctrlPath;
        }

        public ValueSetIdentifier getValueSetIdentifier() {
            return valueSetIdentifier;
        }

        /**
         * Falls back to the raw property when the path gives no last-node reference name, and
         * leaves out the attribute when it is "value". Example: reference "ai1", property "p"
         * gives "ai1 (p)" for attribute "value" and "ai1.units (p)" for attribute "units".
         */
        public String getUsefulPropertyName(){
            String referenceName = PathInstance.getLastNodeReferenceName( webctrlPath );
            if(referenceName == null){
                return eikonProperty;
            }
            else{
                if(! webctrlPath.getAttribute().equals( "value" )){
                    return referenceName + "." + webctrlPath.getAttribute() + " (" + eikonProperty + ")";
                }
                else{
                    return referenceName + " (" + eikonProperty + ")";
                }
            }
        }

        public String toString(){
            // Example: name "ai1 (p)" and value 5 give ai1 (p) = "5", with the value quoted.
            return getUsefulPropertyName() + " = \"" + getValue() + "\"";
        }
    }

    public List<ErrorInformation> getErrorInformation() {
        return errorInformation;
    }
}
