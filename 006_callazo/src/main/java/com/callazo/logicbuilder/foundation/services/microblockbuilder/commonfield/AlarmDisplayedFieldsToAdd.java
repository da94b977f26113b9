/*
 * Builds the alarm section of a microblock's displayed fields. It finds an 'alarm_source'
 * property, takes that property's parent as the alarm container, and appends one row for each
 * expected alarm child that exists. add lets the displayed field editor pick the starting property
 * from the candidates. It then collects row pieces through the two addRow overloads and
 * addRow2LevelsDeep, which skip any child they cannot find. Headings and spacers split the rows
 * into alarm, return and fault groups, and the whole list is handed to addEditorDisplayedFields in
 * one call at the end.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state: every call to add builds its own row list, so one instance can serve repeated
 * requests.
 */
public class AlarmDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd
{
    @Override
    public String getName()
    {
        return "Alarm Information";
    }

    @Override
    public String toString()
    {
        // Returns the name, so anything that renders this object by toString shows "Alarm
        // Information".
        return getName();
    }

    @Override
    public String getDescription()
    {
        return "This adds all the stuff that is typically on the Alarm tab of a microblock. Such as potential " +
            "alarm source" +
            "critical, category, template, low limit enable, alarm text, return text, fault enabled and a whole lot more!" +
            "\n\nNote: this works for both binary and analog alarms.\n\nThis information will be appended to the end of the current tab.";
    }

    @Override
    public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor,
        MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor,
        MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction)
    {
        // Every property with reference name alarm_source is a candidate; with none, an error is
        // reported and add returns false before anything is built.
        List<Property> alarmSources = editor.getAllPropertiesWithReferenceName("alarm_source");
        if (alarmSources.isEmpty())
        {
            commonFieldsInteraction.reportError("No 'alarm_source' element found.");
            return false;
        }

        // A null choice ends the operation with false, and no rows are added to the tab.
        Property alarmSource = displayedFieldEditor.getStartingPropertyForCommonFields("Select an 'alarm_source' object",
            alarmSources, commonFieldsInteraction);
        if (alarmSource == null)
            return false;

        // All later lookups search the children of this parent, so the alarm fields must be
        // siblings of the chosen alarm_source.
        Property alarmProperty = alarmSource.getParent();

        List<EditorDefinitionPiece> rowPieces = new ArrayList<>();

        // The boolean results of addRow are ignored here, so a missing child simply drops its row
        // while the remaining rows are still built.
        addRow(editor, rowPieces, alarmProperty, "alarm_source", "alarm_source",
            "value", EditorType.BOOL, "alarm_source");

        addRow(editor, rowPieces, alarmProperty, "critical", "critical",
            "value", EditorType.BOOL, "critical");

        addRow(editor, rowPieces, alarmProperty, "category", "category",
            "value", EditorType.ENUM, "category");

        addRow(editor, rowPieces, alarmProperty, "template", "template",
            "value", EditorType.ENUM, "template");

        rowPieces.add(new VerticalSpacerEditorPiece());
        // A row with a null key holding only the static text "alarm", used as a group heading
        // after the spacer.
        rowPieces.add(new RowPiece(null, new StaticTextEditorPiece("alarm", true, true, null)));

        // This is the only result that is kept: it follows alarm → limit_enable →
        // low_limit_enabled → value, and whether it was found picks the branch below.
        boolean hasLowLimit = addRow2LevelsDeep(editor, rowPieces, alarmProperty, "low_limit_enable",
            "limit_enable", "low_limit_enabled", "value", EditorType.BIT, "low_limit_enable");

        addRow(editor, rowPieces, alarmProperty, "low_limit", "low_limit",
            "value", EditorType.REAL, "low_limit");

        addRow2LevelsDeep(editor, rowPieces, alarmProperty, "high_limit_enable",
            "limit_enable", "high_limit_enabled", "value", EditorType.BIT, "high_limit_enable");

        addRow(editor, rowPieces, alarmProperty, "high_limit", "high_limit",
            "value", EditorType.REAL, "limit");

        // without a low limit enable, show the alarm enable and alarm state rows instead of a spacer
        if (!hasLowLimit)
        {
            // Reads the BIT at event_enable → to_offnormal → value; it is shown only when the low
            // limit enable row was not found.
            addRow2LevelsDeep(editor, rowPieces, alarmProperty, "alarm_enabled",
                "event_enable", "to_offnormal", "value", EditorType.BIT, "alarm_enabled");

            // The row key is alarm_state, but the child looked up is the one whose reference name
            // is alarm_value.
            addRow(editor, rowPieces, alarmProperty, "alarm_state", "alarm_value",
                "value", EditorType.ENUM, "alarm_state");
        }
        else
        {
            // When low limit enable exists, a spacer takes the place of the two rows, keeping
            // deadband after a gap.
            rowPieces.add(new VerticalSpacerEditorPiece());
        }

        addRow(editor, rowPieces, alarmProperty, "deadband", "deadband",
            "value", EditorType.REAL, "deadband");

        // The row key is Delay_Seconds, but it binds to the time_delay child as an UNSIGNED_LONG.
        addRow(editor, rowPieces, alarmProperty, "Delay_Seconds", "time_delay",
            "value", EditorType.UNSIGNED_LONG, "Delay_Seconds");

        // Passes the "alarm-text" hint, which goes through the nine-argument overload and is
        // converted by EditorType.CHRSTR.
        addRow(editor, rowPieces, alarmProperty, "alarm_text", "alarm_text",
            "value", EditorType.CHRSTR, "alarm_text", "alarm-text");

        addRow(editor, rowPieces, alarmProperty, "alarm_acked", "alarm_acked",
            "value", EditorType.BOOL, "alarm_acked");

        rowPieces.add(new VerticalSpacerEditorPiece());
        rowPieces.add(new RowPiece(null, new StaticTextEditorPiece("return", true, true, null)));

        // The return group uses the same event_enable child as alarm_enabled, but its to_normal
        // sub-child.
        addRow2LevelsDeep(editor, rowPieces, alarmProperty, "return_enabled",
            "event_enable", "to_normal", "value", EditorType.BIT, "return_enabled_setting_label");

        addRow(editor, rowPieces, alarmProperty, "return_text", "return_text",
            "value", EditorType.CHRSTR, "return_text", "alarm-text");

        addRow(editor, rowPieces, alarmProperty, "return_acked", "return_acked",
            "value", EditorType.BOOL, "return_acked");

        rowPieces.add(new VerticalSpacerEditorPiece());
        rowPieces.add(new RowPiece(null, new StaticTextEditorPiece("Fault", true, true, null)));

        // The fault group's only row reads event_enable → to_fault → value.
        addRow2LevelsDeep(editor, rowPieces, alarmProperty, "fault_enabled",
            "event_enable", "to_fault", "value", EditorType.BIT, "fault_enabled");

        // Rows are added only after every lookup has run, in a single call. If no alarm child
        // matched, the list still holds the spacers and the three headings.
        displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rowPieces);

        return true;
    }

    private boolean addRow(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> pieces, Property parent,
        String displayedFieldKey, String referenceNameForNeededChild,
        String valueAttributeName, EditorType editorType, String helpID)
    {
        // Forwards with a null hint, so no hint conversion happens for these rows.
        return addRow(editor, pieces, parent, displayedFieldKey, referenceNameForNeededChild,
            valueAttributeName, editorType, helpID, null);
    }

    private boolean addRow(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> pieces, Property parent,
        String displayedFieldKey, String referenceNameForNeededChild,
        String valueAttributeName, EditorType editorType, String helpID, String editorTypeHint)
    {
        // getChild returns the first direct child with this reference name, or null, so a
        // duplicate sibling is never used.
        Property child = TrendDisplayedFieldsToAdd.getChild(parent, referenceNameForNeededChild);
        if (child == null)
            return false;

        Object hint = null;
        // The hint is converted only when one is given; the conversion depends on the editor type,
        // e.g. "alarm-text" with CHRSTR.
        if (editorTypeHint != null)
            hint = editorType.convertHintStringToObject(editorTypeHint);

        Path xPath = editor.getXPath(child, valueAttributeName);
        // The read-only-markable flag comes from the editor's default for this exact path rather
        // than a fixed value.
        PropertyDisplayedFieldPiece piece = new PropertyDisplayedFieldPiece(
            xPath, editorType, hint, helpID, false, true, editor.shouldBeReadOnlyMarkableByDefault(xPath), null,
            null,
            null);

        pieces.add(new RowPiece(displayedFieldKey, piece));

        return true;
    }

    /**
     * Same as addRow but with a two-step lookup, parent → child1 → child2, and no hint. It returns
     * false as soon as either level is missing, e.g. when alarm has no event_enable child, or
     * event_enable has no to_fault.
     */
    private boolean addRow2LevelsDeep(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> pieces, Property parent,
        String displayedFieldKey, String referenceNameForNeededChild, String subChildReferenceName,
        String valueAttributeName, EditorType editorType, String helpID)
    {
        Property child1 = TrendDisplayedFieldsToAdd.getChild(parent, referenceNameForNeededChild);
        if (child1 == null)
            return false;
        Property child2 = TrendDisplayedFieldsToAdd.getChild(child1, subChildReferenceName);
        if (child2 == null)
            return false;

        Path xPath = editor.getXPath(child2, valueAttributeName);
        PropertyDisplayedFieldPiece piece = new PropertyDisplayedFieldPiece(
            xPath, editorType, null, helpID, false, true, editor.shouldBeReadOnlyMarkableByDefault(xPath), null, null,
            null);

        pieces.add(new RowPiece(displayedFieldKey, piece));

        return true;
    }
}
