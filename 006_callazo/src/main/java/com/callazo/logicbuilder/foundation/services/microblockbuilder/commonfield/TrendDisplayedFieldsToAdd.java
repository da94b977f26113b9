/*
 * Adds the trend rows to the current tab. It finds the 'log_enable' properties, lets the displayed
 * field editor pick one, and requires three siblings under its parent: log_interval, buffer_size
 * and historical_trending_enable. If any sibling is missing, an error listing the missing ones is
 * reported and nothing is added. Otherwise four rows are built, two of them pairing a field with a
 * static unit label, and appended in one call. The static getChild used here also does child
 * lookup for AlarmDisplayedFieldsToAdd.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrendDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd
{
    @Override
    public String getName()
    {
        return "Trend Information";
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public String getDescription()
    {
        return "This adds trend information. It consists of the following fields:\nEnable Trend Log, Interval, " +
            "Allocate Memory for, and Enable Trend Historian\n\nWe'll locae the Enable property. If there are " +
            "multiples, you will be asked for the Enable property (log_enable) location and this will look for " +
            "trend_enable, buffer_size, and historical_trending_enable as peers" +
            "\n\nThis information will be appended to the end of the current tab.";
    }

    @Override
    public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor,
        MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor,
        MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction)
    {
        // get all the possible places we could get it...
        List<Property> trendInfos = editor.getAllPropertiesWithReferenceName("log_enable");
        // With no log_enable anywhere, add fails before asking the user anything.
        if (trendInfos.isEmpty())
        {
            commonFieldsInteraction.reportError("No 'log_enable' element found.");
            return false;
        }

        // A null choice returns false with no rows added.
        Property enableTrendLog = displayedFieldEditor.getStartingPropertyForCommonFields(
            "Select a 'log_enable' object",
            trendInfos, commonFieldsInteraction);
        if (enableTrendLog == null)
            return false;

        // The other three fields are looked up only as direct children of this parent, so the
        // chosen log_enable decides which trend group is used.
        Property trendProperty = enableTrendLog.getParent();
        Property sampleEvery = getChild(trendProperty, "log_interval");
        Property allocateMemoryFor = getChild(trendProperty, "buffer_size");
        Property enableTrendHistorian = getChild(trendProperty, "historical_trending_enable");

        // we either have all the data or we don't
        if (sampleEvery == null || allocateMemoryFor == null || enableTrendHistorian == null)
        {
            // Names are appended with trailing spaces. E.g. if only buffer_size is missing, the
            // message ends "Missing: buffer_size ".
            String list = "";
            if (sampleEvery == null)
                list += "log_interval ";
            if (allocateMemoryFor == null)
                list += "buffer_size ";
            if (enableTrendHistorian == null)
                list += "historical_trending_enable";
            commonFieldsInteraction.reportError("Not all required fields are present. Missing: " + list);
            return false;
        }

        EditorDefinitionPiece parentPiece = tabOrPanelPiece;

        if (!tabOrPanelPiece.getChildPieces().isEmpty())
            parentPiece = tabOrPanelPiece.getChildPieces().get(tabOrPanelPiece.getChildPieces().size() - 1);

        List<EditorDefinitionPiece> rowPieces = new ArrayList<>();

        // Unlike the alarm rows, every field here passes true for the read-only-markable flag
        // instead of asking the editor.
        Path xPath = editor.getXPath(enableTrendLog, "value");
        rowPieces.add(new RowPiece("enable_trend_log", new PropertyDisplayedFieldPiece(xPath, EditorType.BOOL,
            null, "Trending_enabled", false, true, true, null, null, null)));

        List<EditorDefinitionPiece> pieces;

        // Each multi-piece row gets a fresh list, so the two rows never share pieces.
        pieces = new ArrayList<>();

        xPath = editor.getXPath(sampleEvery, "value");
        pieces.add(new PropertyDisplayedFieldPiece(xPath, EditorType.TREND,
            null, "Interval", false, true, true, null, null, null));
        pieces.add(new StaticTextEditorPiece("hours-minutes-seconds-in-parethesis", true, false, null));

        // A row built from a list: the TREND interval field followed by its static unit text.
        rowPieces.add(new RowPiece("sample_every", pieces));

        pieces = new ArrayList<>();

        xPath = editor.getXPath(allocateMemoryFor, "value");
        pieces.add(new PropertyDisplayedFieldPiece(xPath, EditorType.UNSIGNED_LONG, null,
            "number-of-samples", false, true, true, null, null, null));
        pieces.add(new StaticTextEditorPiece("trend_samples_in_the_module", true, false, null));

        // The buffer_size field is an UNSIGNED_LONG count followed by its static label.
        rowPieces.add(new RowPiece("allocate_memory_for", pieces));

        xPath = editor.getXPath(enableTrendHistorian, "value");
        // This row passes null for the help id.
        rowPieces.add(new RowPiece("enable_trend_historian", new PropertyDisplayedFieldPiece(xPath, EditorType.BOOL,
            null, null, false, true, true, null, null, null)));

        // Called only after all three siblings are confirmed, so the four rows are added together
        // or not at all.
        displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rowPieces);

        return true;
    }

    /**
     * this is meant to be used for a parent-type node where the clean xpath to this element we can tell by looking for
     * the reference name of the child.
     *
     * @param parentProperty the parent
     * @param referenceName  the desired reference name. If MULTIPLE SIBLINGS have the same name, this will return the
     *                       first one
     */
    public static Property getChild(Property parentProperty, String referenceName)
    {
        // Scans the direct children in order and returns the first whose reference-name equals the
        // given name, or null if none does. The call is made on referenceName, so a child with no
        // reference-name attribute never matches, and referenceName must not be null.
        Iterator iterator = parentProperty.getChildren().iterator();
        while (iterator.hasNext())
        {
            Property child = (Property) iterator.next();
            if (referenceName.equals(child.getAttribute("reference-name")))
                return child;
        }
        return null;
    }
}
