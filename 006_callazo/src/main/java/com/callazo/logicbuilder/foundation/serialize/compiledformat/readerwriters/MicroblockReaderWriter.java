package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledValueSetInfo;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ValueSetReferenceNameInfo;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

///
/// Reader/writer for compiled format microblocks.
///
public class MicroblockReaderWriter
{

    /// when set, the microblock unique id is not written out
    protected boolean useEikonCompatibilityMode;

    private Foundation.ApplicationContext applicationContext;

    /// for properties that use choice lord
    private ChoiceLord choiceLord;

    public MicroblockReaderWriter( boolean useEikonCompatibilityMode, Foundation.ApplicationContext applicationContext,
                                   ChoiceLord choiceLord )
    {
        this.useEikonCompatibilityMode = useEikonCompatibilityMode;
        this.applicationContext = applicationContext;
        this.choiceLord = choiceLord;
    }

    public void read( Element microblockElement, AddService addService, Librarian librarian, LogicBlock target,
                      EditorInteraction editorInteraction, Modifiable modifiable,
                      ValueSetIdentifierLord valueSetIdentifierLord,
                      SerializeErrorInteraction serializeErrorInteraction )
    {
        // Compiled format is write-only here. This prints a notice and adds nothing to target.
        System.out.println( "Do not read compiled format" );
    }


    public void write( CompileVersion destVersion, Element owner, Microblock microblock,
                       SerializeErrorInteraction serializeErrorInteraction, OSpaceCalculator oSpaceCalculator,
                       Point projectPageOffset, boolean defaultEngineeringUnitIsMetric,
                       LogicBlock logicBlockContainingMicroblock, ReferenceNameMangler referenceNameMangler,
                       MultiblockHeritageStack multiblockHeritage,
                       CompiledValueSetInfo compiledValueSetInfo )
    {
        // create the microblock element and add it to the parent container
        Element microblockElem = new Element("BLK");
        // BLK is attached to the owner before any attributes or children are added.
        owner.addContent(microblockElem);

        // mangle the reference name and add the identifier
        String referenceName = referenceNameMangler.getReferenceNameForMicroblock(microblock);
        microblockElem.setAttribute("reference-name", referenceName);
        if (!useEikonCompatibilityMode)
            microblockElem.setAttribute("mb-uid", Long.toString(microblock.getUniqueID()));

        // The default value set supplies the identifier and locale for everything written directly
        // under BLK.
        ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();

        // The definition attribute is set before any child elements are added, and it always uses
        // the default value set and its locale.
        writeOutDefinition(microblockElem, microblock, serializeErrorInteraction, multiblockHeritage, compiledValueSetInfo);

        // The default value set is written directly under BLK with a conditional that accepts
        // every property. Each later VALUESET then carries only the properties overridden in it,
        // so the defaults must stay complete.
        writeOutMicroblockChildrenElements(destVersion, microblockElem, microblock, projectPageOffset,
                serializeErrorInteraction, oSpaceCalculator, projectPageOffset,
                defaultEngineeringUnitIsMetric, logicBlockContainingMicroblock, multiblockHeritage,
                defaultValueSetInfo.getValueSetIdentifier(), defaultValueSetInfo.getValueSetIdentifier().getLanguageInfo().getLocale(), new DefaultValueSetPropertyConditional());

        writeOutValueSets(destVersion, microblockElem, microblock, projectPageOffset, serializeErrorInteraction, oSpaceCalculator, projectPageOffset, defaultEngineeringUnitIsMetric, logicBlockContainingMicroblock, multiblockHeritage, compiledValueSetInfo);
    }

    ///
    /// Write out microblock children
    /// @param parentElement - microblock element for which children are to be written
    /// @param microblock - microblock for which details are written out
    /// @param projectPageOffset - offset in project page containing microblock
    /// @param serializeErrorInteraction - used to report serialization errors
    /// @param oSpaceCalculator - used for retrieving boundary network information
    /// @param pageOffset - offset of page containing microblock
    /// @param useMetricUnits - if true use metric units for engineering units ordinals
    /// @param logicBlockContainingMicroblock - parent LogicBlock of microblock
    /// @param heritageStack - stack of containers between microblock and parent.
    ///
    private void writeOutMicroblockChildrenElements( CompileVersion destVersion, Element parentElement, Microblock microblock,
                                                     Point projectPageOffset, SerializeErrorInteraction serializeErrorInteraction,
                                                     OSpaceCalculator boundaryNetworkCalculator, Point pageOffset,
                                                     boolean useMetricUnits, LogicBlock logicBlockContainingMicroblock,
                                                     MultiblockHeritageStack heritageStack, ValueSetIdentifier valueSetIdentifier, Locale localeIdentifier, PropertyConditional propertyConditional )
    {

        writeExtents( parentElement, microblock, projectPageOffset );

        writeOutEditPrivilege( parentElement, microblock, valueSetIdentifier, localeIdentifier );

        writeOutInputs( parentElement, microblock, boundaryNetworkCalculator );

        writeOutXData( parentElement, microblock, useMetricUnits, valueSetIdentifier, localeIdentifier );

        writeOutTextChild( parentElement, microblock, valueSetIdentifier, localeIdentifier );

        writeOutPropertyPageElement( parentElement, microblock, valueSetIdentifier, localeIdentifier );

        writeOutProperties( destVersion, parentElement, microblock, serializeErrorInteraction, heritageStack, valueSetIdentifier, localeIdentifier, propertyConditional );

        writeOutGCPTextOnMicroblockElement( parentElement, microblock, valueSetIdentifier, localeIdentifier );

    }

    ///
    /// Write out a VALUESET element for each value set of this microblock, containing
    /// only the properties overridden in that value set.
    ///
    protected void writeOutValueSets( CompileVersion destVersion, Element parentElement, Microblock microblock,
                                      Point projectPageOffset, SerializeErrorInteraction serializeErrorInteraction,
                                      OSpaceCalculator boundaryNetworkCalculator, Point pageOffset,
                                      boolean useMetricUnits, LogicBlock logicBlockContainingMicroblock,
                                      MultiblockHeritageStack heritageStack, CompiledValueSetInfo compiledValueSetInfo )
    {
        // Don't do anything before CompileVersion.FiveZero
        if (destVersion.isBefore(CompileVersion.FiveZero))
            return;

        ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();

        // The conditional starts with the default value set's identifier and locale. Each set in
        // the loop then re-targets it through initialize.
        NonDefaultValueSetPropertyConditional propertyConditional = new NonDefaultValueSetPropertyConditional( microblock, defaultValueSetInfo.getValueSetIdentifier(), defaultValueSetInfo.getLocale() );

        Iterator valueSetInfoToWriteIter = compiledValueSetInfo.getValueSetReferenceNameInfo().iterator();

        while (valueSetInfoToWriteIter.hasNext())
        {
            ValueSetReferenceNameInfo valueSetReferenceNameInfo = (ValueSetReferenceNameInfo) valueSetInfoToWriteIter.next();

            // One conditional object is reused for every value set, so it must be re-pointed at
            // the current value set before that set's children are written. Otherwise
            // shouldBeCompiled would test overrides against the previous value set.
            propertyConditional.initialize( valueSetReferenceNameInfo.getValueSetIdentifier(), valueSetReferenceNameInfo.getLocale() );

            // The VALUESET element is named by the value set's reference name, and its children
            // mirror the BLK children for that value set.
            Element valueSetElement = NativeFormatConstants.addElement( parentElement, "VALUESET", valueSetReferenceNameInfo.getReferenceName(), null );

            // Only writeOutSingleCompiledProperty consults the conditional. Extents, editpriv,
            // inputs, xdata, text, property pages, gcp-text and read-only markers are written in
            // full inside every VALUESET element, not just the overridden properties.
            writeOutMicroblockChildrenElements( destVersion, valueSetElement, microblock, projectPageOffset, serializeErrorInteraction, boundaryNetworkCalculator, projectPageOffset, useMetricUnits, logicBlockContainingMicroblock, heritageStack, valueSetReferenceNameInfo.getValueSetIdentifier(), valueSetReferenceNameInfo.getLocale(), propertyConditional );
        }

    }


    ///
    /// Figure out the microblock definition name and write it out.
    /// @param microblockElem - microblock element
    /// @param microblock - microblock for which definition is written out
    /// @param serializeErrorInteraction - used to report serialization error
    /// @param heritageStack - stack of containers between microblock and parent.
    ///
    private void writeOutDefinition( Element microblockElem, Microblock microblock,
                                     SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack heritageStack,
                                     CompiledValueSetInfo compiledValueSetInfo )
    {
        CompiledDefinition compiledDefinition = ((MicroblockDefinition)microblock.getDefinition()).getCompiledDefinition();
        ValueSetReferenceNameInfo defaultValueSetInfo = compiledValueSetInfo.getDefaultValueSetReferenceNameInfo();

        String definitionUniqueID = compiledDefinition.getDefinitionName( microblock, defaultValueSetInfo.getLocale(), defaultValueSetInfo.getValueSetIdentifier() );
        // Any exception from setting the attribute is reported as a FATAL serialization error and
        // writing continues. The BLK element stays in the output without a definition attribute.
        try
        {
            microblockElem.setAttribute( "definition", definitionUniqueID );
        }
        catch (Exception e)
        {
            // Failed to write out microblock definition (Internal Error)
            e.printStackTrace();

            MicroblockDefinition definition = (MicroblockDefinition)microblock.getDefinition();
            ErrorHolder errorHolder = new ErrorHolder( "Failed to write out microblock definition (Internal Error) for '" +
                    microblock.getReferenceName() + "'",
                    microblock.getReferenceName() + "-" + definition.getDefinitionName(), ErrorLevel.FATAL );

            errorHolder.addSource( microblock, heritageStack );
            serializeErrorInteraction.reportSerializationError( errorHolder );
        }
    }


    ///
    /// If the microblock has an edit privilege number record it in the compiled file.
    ///
    ///
    private void writeOutEditPrivilege( Element microblockElement, Microblock microblock,
                                        ValueSetIdentifier valueSetIdentifier,
                                        Locale localeIdentifier )
    {
        Path editPrivilegePath = microblock.getWellKnownPropertyXPath( WellKnownPropertyConstants.EDIT_PRIVILEGE );
        // Without an edit-privilege well-known property, no editpriv element is written at all.
        if (editPrivilegePath == null)
            return;
        String editPrivilege = microblock.getPropertyValue( editPrivilegePath, valueSetIdentifier );
        // An empty privilege normally writes no element. Subclasses that override
        // alwaysWriteOutEditPrivilege get "0" instead.
        if ("".equals( editPrivilege ))
        {
            if (alwaysWriteOutEditPrivilege())
                editPrivilege = "0";
            else
                return;
        }
        Element editPriv = new Element( "CHRSTR" );
        editPriv.setAttribute( "reference-name", "editpriv" );
        editPriv.setAttribute( "value", editPrivilege );
        microblockElement.addContent( editPriv );
    }

    ///
    /// Override this in subclasses.
    /// If true then always write out editpriv even if it is blank.
    /// 
    protected boolean alwaysWriteOutEditPrivilege()
    {
        // The default leaves blank privileges out of the output.
        return false;
    }

    ///
    /// If the microblock has x-data record it in the compiled file.
    ///
    ///
    private void writeOutXData( Element microblockElement, Microblock microblock, 
                                boolean defaultEngineeringUnitIsMetric, 
                                ValueSetIdentifier valueSetIdentifier,
                                Locale localeIdentifier )
    {
        String xData = microblock.getXData( valueSetIdentifier, defaultEngineeringUnitIsMetric );
        // A null x-data writes no element, while an empty string is still written.
        if (xData == null)
            return;
        Element ele = new Element( "CHRSTR" );
        microblockElement.addContent( ele );
        ele.setAttribute( "reference-name", "xdata" );
        ele.setAttribute( "value", xData );
    }


    ///
    /// Write out properties for a single microblock (in a specific value set)
    ///
    ///
    protected void writeOutProperties( CompileVersion destVersion, Element microblockElement, Microblock microblock,
                                       SerializeErrorInteraction serializeErrorInteraction, MultiblockHeritageStack multiblockHeritage,
                                       ValueSetIdentifier valueSetIdentifier,
                                       Locale localeIdentifier, PropertyConditional propertyConditional )
    {
        // If there are no properties then bail
        if (microblock.getMicroblockDefinition().getCompiledProperties().size() == 0)
            return;

        // Once the definition has compiled properties, this DIR is created even if the conditional
        // rejects all of them, so a VALUESET can hold an empty defaults DIR.
        Element propertyDir = NativeFormatConstants.addElement( microblockElement, "DIR", "defaults", null );
        List properties = microblock.getMicroblockDefinition().getCompiledProperties();
        for (Iterator i = properties.iterator(); i.hasNext();)
        {
            CompiledProperty property = (CompiledProperty)i.next();
            writeOutSingleCompiledProperty( destVersion, propertyDir, microblock, property, valueSetIdentifier, serializeErrorInteraction, multiblockHeritage, propertyConditional );
        }

        // Read-only markers go into the same defaults DIR but ignore the conditional. They are
        // also written only when the definition has at least one compiled property, because
        // otherwise the method returned early.
        writeOutReadOnlyProperites( destVersion, microblock, serializeErrorInteraction, valueSetIdentifier, propertyDir );
    }

    /**
     * Decides, per value set, whether a compiled property that has already passed its own version
     * check is written.
     */
    protected interface PropertyConditional
    {
        boolean shouldBeCompiled( CompiledProperty compiledProperty );
    }

    /**
     * Used for the default value set: every property passes, so the defaults DIR under BLK is
     * complete.
     */
    public class DefaultValueSetPropertyConditional implements PropertyConditional
    {
        public boolean shouldBeCompiled( CompiledProperty compiledProperty )
        {
            return true;
        }
    }

    /**
     * Used for non-default value sets: a property passes only if the microblock overrides it in
     * the value set last given to initialize.
     */
    public class NonDefaultValueSetPropertyConditional implements PropertyConditional
    {

        private ValueSetIdentifier defaultValueSetIdentifier;
        private Locale defaultLocale;
        private ValueSetIdentifier currentValueSetIdentifier;
        private Locale currentLocale;
        private Microblock microblock;

        public NonDefaultValueSetPropertyConditional( Microblock microblock, ValueSetIdentifier defaultValueSetIdentifier, Locale defaultLocale )
        {
            this.microblock = microblock;
            this.defaultValueSetIdentifier = defaultValueSetIdentifier;
            this.defaultLocale = defaultLocale;
        }

        public void initialize( ValueSetIdentifier currentValueSetIdentifier, Locale currentLocale )
        {
            this.currentValueSetIdentifier = currentValueSetIdentifier;
            this.currentLocale = currentLocale;
        }

        /**
         * Depends on initialize having been called. The default identifier and locale play no part
         * in this test.
         */
        public boolean shouldBeCompiled( CompiledProperty compiledProperty )
        {
            return microblock.isOverridden( compiledProperty.getPath(), currentValueSetIdentifier );
        }
    }

    ///
    /// Write out a property as a single compiled property.
    ///
    /// @param compileVersion - version to write out
    /// @param parentElement - element for property to be stored under
    /// @param microblock - microblock whose properties we are examining
    /// @param property - particular property to serialize
    /// @param valueSetIdentifier
    /// @param serializeErrorInteraction - used to report errors while serializing properties
    /// @param multiblockHeritage - stack of containers between property instance and parent
    ///
    private void writeOutSingleCompiledProperty( CompileVersion compileVersion, Element parentElement,
                                                 Microblock microblock, CompiledProperty property,
                                                 ValueSetIdentifier valueSetIdentifier,
                                                 SerializeErrorInteraction serializeErrorInteraction,
                                                 MultiblockHeritageStack multiblockHeritage,
                                                 PropertyConditional propertyConditional )
    {
        // If this property shouldn't be compiled for the current version
        // then return with out writting it out to the compile property directory.
        if (!property.shouldBeCompiled( compileVersion, microblock, valueSetIdentifier ))
            return;

        if ( !propertyConditional.shouldBeCompiled( property ) )
            return;

        String value = microblock.getPropertyValue( property.getPath(), valueSetIdentifier );
        String referenceName = property.getReferenceName();
        // The raw stored value is passed through the property's compiler operation, which may
        // rewrite it or return null.
        value = property.getCompilerOperation().process( microblock, property, value, valueSetIdentifier, choiceLord );
        // A null result writes no element. It counts as a FATAL error only when the operation does
        // not declare null to be a legal result; otherwise the property is silently left out.
        if (value == null)
        {
            if (!property.getCompilerOperation().nullIsLegalProcessReturnValue())
            {
                ErrorHolder error = new ErrorHolder( "Internal compiler failure",
                        "Failed to get legal value for '" + property.getGqlExpression() + "' property for " +
                        microblock.getReferenceName() + " (" + microblock.getDefinitionName() + ")",
                        ErrorLevel.FATAL );
                error.addSource( microblock, multiblockHeritage );
                serializeErrorInteraction.reportSerializationError( error );
            }
        }
        else
        {
            Element propertyElement = new Element( "CHRSTR" );
            propertyElement.setAttribute( "value", value );
            propertyElement.setAttribute( "expression", property.getGqlExpression() );
            propertyElement.setAttribute( "reference-name", referenceName );
            parentElement.addContent( propertyElement );
        }
    }

    ///
    /// Write out read only properties.
    ///
    ///
    private void writeOutReadOnlyProperites( CompileVersion compileVersion, Microblock microblock,
                                             SerializeErrorInteraction serializeErrorInteraction,
                                             ValueSetIdentifier valueSetIdentifier,
                                             Element propertyDir )
    {
        // Read-only markers exist only from CompileVersion.FiveZero onward, the same cut-off used
        // for value sets.
        if (!compileVersion.isBefore( CompileVersion.FiveZero ))
        {
            int propCount = 1;
            // propCount advances on every path, including ones skipped with a warning, so the
            // numbering can have gaps. For example, with three paths where the second has no GQL
            // property, only read-only-property-1 and read-only-property-3 are written. Numbers
            // start at 1 and stay unique within one defaults DIR.
            for (Iterator i = microblock.getReadOnlyPropertyPaths().iterator(); i.hasNext(); propCount++)
            {
                Path path = (Path)i.next();
                writeOutSingleReadOnlyProperty( path, propCount, propertyDir, microblock, valueSetIdentifier, serializeErrorInteraction );
            }
        }

    }

    ///
    /// Write out a single read-only marker property, numbered by uniquessIndex.
    ///
    private void writeOutSingleReadOnlyProperty( Path path, int uniquessIndex, Element parentElement,
                                                 Microblock microblock,
                                                 ValueSetIdentifier valueSetIdentifier, SerializeErrorInteraction serializeErrorInteraction )
    {
        // The marker targets the "value" child of the read-only path. Its expression is that
        // property's GQL expression with ".is-readonly" appended, and its value is always "true".
        GQLProperty expression = microblock.getGQLProperty( new PathInstance( path.getPath() , "value"), false );
        // A missing GQL property only produces a WARNING and the marker is skipped; the rest of
        // the microblock is still written.
        if (expression == null)
        {
            String microblockName = microblock.getShortDescription( valueSetIdentifier );
            serializeErrorInteraction.reportSerializationError( new ErrorHolder( "Failed to set read-only property for microblock " + microblockName, ErrorLevel.WARNING ) );
            return;
        }
        Element propertyElement = new Element( "CHRSTR" );
        parentElement.addContent( propertyElement );
        propertyElement.setAttribute( "reference-name", "read-only-property-" + uniquessIndex );
        propertyElement.setAttribute( "value", "true" );
        propertyElement.setAttribute( "expression", expression.getGqlExpression() + "." + "is-readonly" );
    }


    ///
    /// Add the "gcp-text" attribute used for display names.
    /// If there is no display name well known property we will use the microblock's default reference name.
    /// @param microblockElement - microblock element being exported.
    /// @param microblock - microblock being exported.
    /// @param valueSetIdentifier
    /// @param localeIdentifier
    ///
    protected void writeOutGCPTextOnMicroblockElement( Element microblockElement, Microblock microblock,
                                                       ValueSetIdentifier valueSetIdentifier,
                                                       Locale localeIdentifier )
    {
        String gcpText;
        Path displayNamePath = microblock.getWellKnownPropertyXPath( WellKnownPropertyConstants.DISPLAY_NAME );
        if (displayNamePath != null)
        {
            gcpText = microblock.getPropertyValue( displayNamePath, valueSetIdentifier );
            // The reference name is used when there is no display-name property or its value is
            // null or only whitespace. Trimming is used only for this test; a non-blank value is
            // written untrimmed.
            if (gcpText == null || "".equals( gcpText.trim() ))
                gcpText = microblock.getReferenceName();
        }
        else
            gcpText = microblock.getReferenceName();
        microblockElement.setAttribute( "gcp-text", gcpText );
    }


    ///
    /// Write out the text of the microblock.  This text is used to describe the microblock on
    /// the GUI.  (The property page text well known property is used as the description).
    ///
    ///
    protected void writeOutTextChild( Element microblockNode, Microblock microblock,
                                      ValueSetIdentifier valueSetIdentifier,
                                      Locale localeIdentifier )
    {
        Element text = new Element( "CHRSTR" );
        microblockNode.addContent( text );
        text.setAttribute( "reference-name", "text" );
        String textString = getPropertyPageText( microblock, valueSetIdentifier );
        // Only carriage returns become spaces and line feeds are kept. For example, "a\r\nb" is
        // written as "a \nb".
        textString = textString.replace( '\r', ' ' );
        text.setAttribute( "gcp-text", textString );
    }

    // get the text on the property page
    private String getPropertyPageText( Microblock microblock, ValueSetIdentifier valueSetIdentifier )
    {
        String text = "";
        Path pageText = microblock.getWellKnownPropertyXPath( WellKnownPropertyConstants.PROPERTY_PAGE_TEXT );
        // The hidden property-page text is the fallback. If neither well-known property exists,
        // the text is "".
        if (pageText == null)
            pageText = microblock.getWellKnownPropertyXPath( WellKnownPropertyConstants.HIDDEN_PROPERTY_PAGE_TEXT );
        if (pageText != null)
            text = microblock.getPropertyValue( pageText, valueSetIdentifier );
        return text;
    }

    ///
    /// Write out inputs to microblock
    /// @param microblockElem - microblock element being written
    /// @param microblock - microblock being processed
    /// @param boundaryNetworkCalculator - used to get connection indexes
    ///
    private void writeOutInputs( Element microblockElem, Microblock microblock, OSpaceCalculator boundaryNetworkCalculator )
    {
        List receptacleIndices = boundaryNetworkCalculator.getInputReceptacleIndices( microblock );
        // No receptacles means no inputs element rather than one with an empty value.
        if (receptacleIndices.isEmpty())
            return;
        Element inputs = new Element( "CHRSTR" );
        microblockElem.addContent( inputs );
        inputs.setAttribute( "reference-name", "inputs" );

        StringBuffer buffer = new StringBuffer();
        for (Iterator i = receptacleIndices.iterator(); i.hasNext();)
        {
            Integer index = (Integer)i.next();
            buffer.append( index.toString() );
            // A comma goes only between indices, never at the end. For example, indices 2, 5, 7
            // give "2,5,7".
            if (i.hasNext())
                buffer.append( ',' );
        }
        inputs.setAttribute( "value", buffer.toString() );
    }


    ///
    /// Write out the microblocks location on the logic page.
    /// @param microblockElem - microblock element being written
    /// @param microblock - microblock being processed
    /// @param pageOffset - position of page containing the microblock
    ///
    protected void writeExtents( Element microblockElem, Microblock microblock, Point pageOffset )
    {
        // get real position
        Rectangle extents = microblock.getLogicPageBounds();

        // offset by location of offset page
        extents.translate( -pageOffset.x, -pageOffset.y );

        // write it out
        Element extentsElem = new Element( "CHRSTR" );
        microblockElem.addContent( extentsElem );
        extentsElem.setAttribute( "reference-name", "extents" );
        // Corners are written as left,top,right,bottom relative to the page. For example, bounds
        // (110,220,w=40,h=30) with offset (100,200) give "10,20,50,50".
        String value = extents.x + "," + extents.y + "," +
                (extents.x + extents.width) + "," + (extents.y + extents.height);
        extentsElem.setAttribute( "value", value );
    }

    // Add the three bools that tell which property pages (small, medium, large) to choose from
    protected void writeOutPropertyPageElement( Element parent, Microblock microblock,
                                                ValueSetIdentifier valueSetIdentifier, Locale localeIdentifier )
    {
        Element pp = new Element( "DIR" );
        parent.addContent( pp );
        pp.setAttribute( "reference-name", "property_pages" );

        // add the bools
        Element small = new Element( "BOOL" );
        Element medium = new Element( "BOOL" );
        Element large = new Element( "BOOL" );
        small.setAttribute( "reference-name", "small" );
        medium.setAttribute( "reference-name", "medium" );
        large.setAttribute( "reference-name", "large" );
        // The order small, medium, large is the order the BOOLs appear in the DIR. The values are
        // filled in afterwards on the same elements.
        pp.addContent( small );
        pp.addContent( medium );
        pp.addContent( large );

        // get the actual values
        String smallValue = microblock.getPropertyValue( CompiledFormatConstants.SMALL_PATH, valueSetIdentifier );
        String mediumValue = microblock.getPropertyValue( CompiledFormatConstants.MEDIUM_PATH, valueSetIdentifier );
        String largeValue = microblock.getPropertyValue( CompiledFormatConstants.LARGE_PATH, valueSetIdentifier );

        // A missing page-size value is written as "false", so each of the three BOOLs always has a
        // value.
        smallValue = smallValue == null ? "false" : smallValue;
        mediumValue = mediumValue == null ? "false" : mediumValue;
        largeValue = largeValue == null ? "false" : largeValue;

        // post them
        small.setAttribute( "value", smallValue );
        medium.setAttribute( "value", mediumValue );
        large.setAttribute( "value", largeValue );
    }


}
