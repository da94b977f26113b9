/*
 * Wraps a logic block supplied by its MultiblockDefinition and reads its lock, unlock and security
 * flags from string property values. The security flag sets the base color of the shape layout,
 * which both securityChanged and setShapeInformation reapply, and it also raises the reported
 * minimum version. generateTestSetupCode emits Java source text through the generator interaction
 * in this order: a declaration, a begin marker, a definition cast, the nested logic block's own
 * setup code one indent level deeper, an end marker and a receptacle refresh call. equals compares
 * properties, security, and optionally the name and location, then compares both logic lists
 * through a small callback object.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListCompareInteraction;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Point;
import java.text.MessageFormat;

/**
 * An implementation of the Multiblock interface for internal use.
 */
public class MultiblockInstance extends MicroblockInstance implements Multiblock {

    // A color for the shape information base color of multiblocks that aren't secure.
    private Color unsecureColor = new Color( 60, 48, 80 );

    // The above color in its secure form.
    private Color secureColor = new Color( 0, 148, 255 );

    /**
     * The path for the security (secure or unsecure) boolean flag value.
     */
    public static final Path SECURITY_PATH = new PathInstance( "DIR[@reference-name='logic-builder']/BOOL[@reference-name='secure']", "value" );

    /**
     * Placeholders: {0}{1} build the variable name from its base name and index, {2} is the test
     * foundation, {3} the quoted reference name, {4} the logic block name, and {5} and {6} the
     * location.
     */
    private static final String NEW_MULTIBLOCK_DECLARATION_FORMAT =
        "Multiblock {0}{1} = {2}.addNewMultiblock( controlProgram, \"{3}\", {4}, " +
        "controlProgram.getUndoLord(), new Point( {5}, {6} ), " +
            "controlProgram, true, true, controlProgram.getResourceDirector(), controlProgram.getGraphicInfo() );\n";

    private static final String MULTIBLOCK_DEFINITION_VARIABLE_NAME = "multiblockDefinition";

    private static final String BEGIN_INNARDS_FORMAT =
        "{0}//Begin multiblock innards ( {1}{2} )\n";

    /**
     * With definition index 0, variable multiblock and index 2, this yields "multiblockDefinition0
     * = (MultiblockDefinition) multiblock2.getDefinition();".
     */
    private static final String MULTIBLOCK_INNARDS_FORMAT =
        "{0}MultiblockDefinition multiblockDefinition{1} = (MultiblockDefinition) {2}{3}.getDefinition();\n\n";

    private static final String END_INNARDS_FORMAT =
        "{0}//End multiblock innards ( {1}{2} )\n";

    /**
     * Emitted after the end marker at the outer indent; it passes the new multiblock variable and
     * the enclosing logic block name.
     */
    private static final String REFRESH_RECEPTACLES =
        "{0}{1}.refreshMultiblockReceptacles( {2}{3}, controlProgram, {4} );\n\n";

    /**
     * Constructs a microblock instance using the microblock definition.
     *
     * @param microblockDefinition the definition to use.
     */
    MultiblockInstance( MicroblockDefinition microblockDefinition, ValueSetIdentifier valueSetIdentifier ) {
        super( microblockDefinition, valueSetIdentifier );
    }

    public LogicBlock getLogicBlock() {
        return ((MultiblockDefinition)getDefinition()).getLogicBlock();
    }

    public String toString() {
        return "Multiblock " + "'" + getReferenceName() + "'" + " "  + "(" + getDefinitionName() + ")";
    }

    public boolean isMultiblock() {
        return true;
    }

    /**
     * A multiblock is locked from the user exactly when the ZN signature property is true.
     */
    public boolean isLockedFromUser() {
        return znRulesAreOverridden();
    }

    public boolean znRulesAreOverridden() {
        return getBooleanProperty( Multiblock.ZN_SIGNATURE_PATH );
    }

    /**
     * Indicates if this multiblock can be unlocked.
     *
     * @return  true if this multiblock can be unlocked.
     */
    public boolean isUnlockable() {
        return getBooleanProperty( Multiblock.IS_UNLOCKABLE_PATH );
    }

    /**
     * Indicates if this microblock is secure.
     * 
     * @return  true if this microblock is secure.
     */
    public boolean isSecure() {
        // Reads from the default value set; parseBoolean gives false for null or any text other
        // than "true" in any letter case.
        String propertyValue = getPropertyValue( SECURITY_PATH, getDefaultValueSetIdentifier() );
        return Boolean.parseBoolean( propertyValue );
    }

    /**
     * Updates the color on the multiblock's shape information when its security changes.
     *
    */
    public void securityChanged() {
        // This recolors the layout and then refreshes receptacles and the image cache for the
        // default value set.
        Color color = isSecure() ? secureColor : unsecureColor;
        ((SimpleLayoutDefinition)shapeLayout.getDefinition()).setBaseColor( color );
        updateReceptaclesAndImageCache( getDefaultValueSetIdentifier() );
    }

    /**
     * Sets the custom shape information for this microblock.  This method must be called so the background of a custom shape multiblock instance
     * is colored appropriately.
     *
     * @param shapeInformation  the shape information to set on this microblock.
     */
    public void setShapeInformation( ShapeInformation shapeInformation ) {
        // This only recolors after the superclass call and does not refresh receptacles or the
        // image cache as securityChanged does.
        super.setShapeInformation( shapeInformation );
        Color color = isSecure() ? secureColor : unsecureColor;
        ((SimpleLayoutDefinition)shapeLayout.getDefinition()).setBaseColor( color );
    }

    /**
     * Uses the property overrides' default value set, whereas isSecure uses
     * getDefaultValueSetIdentifier; a missing or non-"true" value reads as false.
     */
    private boolean getBooleanProperty( Path path ) {
        String value = getPropertyValue( path, propertyOverrides.getDefaultValueSetIdentifier() );
        return Boolean.valueOf( value ).booleanValue();
    }

    /**
     * Returns the major-minor ZN version this multiblock is minimally compatible with.  Override for further content restrictions.
     *
     * @return  the minimum version compatible with this multiblock.
     */
    public float getMinimumVersion() {
        // The order of checks matters: a multiblock that is both secure and overridden reports
        // 6.1, one that is only overridden reports 2.3, and any other multiblock defers to its
        // definition.
        float version;

        // Secured multiblocks are listed as 6.1 or higher.
        if( isSecure() ) version = 6.1f;
        else if( znRulesAreOverridden() ) version = 2.3f;
        else {
            version = ((MultiblockDefinition)getDefinition()).getMinimumVersion();
        }
        return version;
    }

    public void generateTestSetupCode( String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        String multiblockVariableName;
        // Selected multiblocks get their own base name, so they are numbered separately from
        // unselected ones.
        if( interaction.isSelected( this, parentLogicBlock ) ) multiblockVariableName = "selectedMultiblock";
        else multiblockVariableName = "multiblock";

        // The index is read before it is incremented, so the first multiblock becomes multiblock0,
        // the next multiblock1, and so on for each base name.
        int microblockInstance = interaction.getVariableIndex( multiblockVariableName );
        interaction.incrementVariableIndex( multiblockVariableName );
        String microblockIndexAsString = Integer.toString( microblockInstance );

        generateNewMultiblockCode( multiblockVariableName, testFoundationName, logicBlockName, interaction, microblockIndexAsString );

        // The begin marker uses the outer indent, because the indent level is raised only
        // afterwards.
        Object[] beginInnardsArguments = new Object[] { interaction.getLineIndentionString(), multiblockVariableName, microblockIndexAsString };
        String prefix = MessageFormat.format( BEGIN_INNARDS_FORMAT, beginInnardsArguments );
        interaction.addString( prefix );

        // The innards and the nested logic block code are indented one level deeper; the matching
        // decrement comes before the end marker so that both markers line up.
        interaction.incrememntIndentionLevel();

        // Definition variables keep their own counter, separate from the multiblock variable
        // counter.
        int definitionIndex = interaction.getVariableIndex( MULTIBLOCK_DEFINITION_VARIABLE_NAME );
        interaction.incrementVariableIndex( MULTIBLOCK_DEFINITION_VARIABLE_NAME );

        Object[] innardsArguments = new Object[] { interaction.getLineIndentionString(), Integer.toString( definitionIndex ), multiblockVariableName, microblockIndexAsString };
        String innards = MessageFormat.format( MULTIBLOCK_INNARDS_FORMAT, innardsArguments );
        interaction.addString( innards );

        // Recursion: the nested logic block generates its code using the expression
        // "multiblock0.getLogicBlock()" as its logic block name and itself as the parent.
        getLogicBlock().generateTestSetupCode( testFoundationName, multiblockVariableName + microblockIndexAsString + ".getLogicBlock()", interaction, getLogicBlock() );

        interaction.decrememntIndentionLevel();

        Object[] endInnardsArguments = new Object[] { interaction.getLineIndentionString(), multiblockVariableName, microblockIndexAsString };
        String endInnards = MessageFormat.format( END_INNARDS_FORMAT, endInnardsArguments );
        interaction.addString( endInnards );

        Object[] refreshReceptaclesArguments = new Object[] { interaction.getLineIndentionString(), testFoundationName, multiblockVariableName, microblockIndexAsString, logicBlockName };
        String refreshReceptacles = MessageFormat.format( REFRESH_RECEPTACLES, refreshReceptaclesArguments );
        interaction.addString( refreshReceptacles );
    }

    private void generateNewMultiblockCode( String multiblockVariableName, String testFoundationName, String logicBlockName, 
        TestSetupGenerator.GeneratorInteraction interaction, String microblockIndexAsString ) {

        // Coordinates are passed as strings, so MessageFormat inserts them without number
        // formatting such as grouping separators (for example 1200 rather than 1,200).
        Point point = getLocation();
        String[] arguments = new String[] { multiblockVariableName, microblockIndexAsString, testFoundationName, getReferenceName(), logicBlockName,
            Integer.toString( point.x ), Integer.toString( point.y ) };
        
        // The String array is cast to Object[] so that it is passed as the argument array itself.
        String result = MessageFormat.format( NEW_MULTIBLOCK_DECLARATION_FORMAT, (Object[])arguments );
        result = interaction.getLineIndentionString() + result;
        interaction.addString( result );
    }

    public boolean equals( Microblock microblock, boolean ignoreLocation, boolean ignoreReferenceName, boolean ignoreDefinitionForMultiblock ) {
        // This early return guarantees that the casts to MultiblockInstance and Multiblock below
        // are only applied to multiblocks.
        if( !microblock.isMultiblock() ) return false;
        if( !arePropertiesEqual( microblock ) ) return false;

        // The check is one-sided: it fails only when this multiblock is secure and the other is
        // not, so an unsecure multiblock can still equal a secure one here.
        if( isSecure() && !((MultiblockInstance)microblock).isSecure() ) return false;

        if( !ignoreReferenceName ) {
            if( !microblock.getReferenceName().equals( getReferenceName() ) ) return false;
        }

        if( !ignoreLocation ) {
            if( !microblock.getLocation().equals( getLocation() ) ) return false;
        }

        // areEqual starts false and is set only by the callbacks, so if no callback runs the
        // result is false; if several run, the last one decides.
        ComparatorInteraction interaction = new ComparatorInteraction();
        // Both lists are compared starting from the offset point (0, 0).
        Utility.compareLogicLists( getLogicBlock().getLogicList(), ((Multiblock)microblock).getLogicBlock().getLogicList(), 
            new Point( 0, 0 ), interaction );
        return interaction.areEqual;
    }

    /**
     * Records the result of a logic list comparison for equals.
     */
    private class ComparatorInteraction implements LogicListCompareInteraction {

        boolean areEqual;

        public void reportMismatch( String mismatch ) {
            areEqual = false;
        }

        public void sucess() {
            areEqual = true;
        }
    }

}
