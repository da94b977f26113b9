/*
 * Models one equipment of a project and gathers its ICE structure into the views other tools read.
 * Categories are created through addIceCategory; global ICEs the library allows are registered
 * with addValidGlobalICE, and copies are put into use with addGlobalICE. getAllIces lists category
 * ICEs first, then the in-use global ICEs, and most lookups walk that order. setIceSelection
 * changes a selection and raises three dirty flags for logic, graphic and schematic. The sequence,
 * point list and alarm list are rebuilt from the selected and included ICEs on every call.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One equipment of a project, made from an equipment definition of a library: its ICE categories
 * with the user's selections, the global ICEs in use, the user's overrides, and what the library
 * holds for it (logic, graphics, BACview, schematics, drivers...).
 */
public class Equipment extends EquipmentBase {
    private Locale locale = Locale.ENGLISH;
    private Sal salID = Sal.UNKNOWN;
    private String restriction = "";
    private String selectedDriverName = "";
    private String selectedLonMappingFileName = "";
    /**
     * Replaced wholesale by setValidDriverNames, so the list held is the very object the caller
     * passed.
     */
    private List<String> validDriverNames = new ArrayList<String>();
    private boolean hasDriver;
    private long sortOrder;
    private boolean markedForZN;
    private boolean useUnitaryNaming;
    private String equipmentCategoryReferenceName;
    private String icon;
    private boolean internationalized;
    /**
     * Both start true; only their setters turn them off.
     */
    private boolean useInCtrlSpecBuilder = true;
    private boolean useInEngineering = true;
    private FilePermissionsGroup permissionsGroup;
    private SelectionMappingManager selectionMappingManager;

    /**
     * Identifier lists for library content; each only grows through its add method, which appends
     * the whole given list, duplicates included.
     */
    private final List<LogicIdentifier> logicTypes = new ArrayList<LogicIdentifier>();
    private final List<GraphicIdentifier> graphicTypes = new ArrayList<GraphicIdentifier>();
    private final List<BacviewIdentifier> bacviewTypes = new ArrayList<BacviewIdentifier>();
    private final List<BacviewFileIdentifier> bacviewFileTypes = new ArrayList<BacviewFileIdentifier>();
    private final List<EquipmentTouchIdentifier> equipmentTouchTypes = new ArrayList<EquipmentTouchIdentifier>();
    private final List<SchematicIdentifier> schematicTypes = new ArrayList<SchematicIdentifier>();
    private final List<ParseFileIdentifier> parseFileTypes = new ArrayList<ParseFileIdentifier>();

    private final List<ICECategory> iceCategories = new ArrayList<ICECategory>();
    /**
     * validGlobalICEs are the templates the library allows; globalICEs hold clones of them
     * actually in use, so selection state on a clone does not touch its template.
     */
    private final List<ICE> validGlobalICEs = new ArrayList<ICE>();
    private final List<ICE> globalICEs = new ArrayList<ICE>();
    /**
     * A Vector that getOverrides returns and the sequence builder is given directly.
     */
    private final List<Overridable> overrides = new Vector<Overridable>();
    private final List<BacviewText> bacviewTexts = new ArrayList<BacviewText>();

    private String logicImageUrl;
    private String graphicImageUrl;
    private String schematicImageUrl;
    /**
     * All three start true and are set again by every successful setIceSelection; only their
     * setters clear them.
     */
    private boolean selectionsModifiedForLogic = true;
    private boolean selectionsModifiedForGraphic = true;
    private boolean selectionsModifiedForSchematic = true;

    public Equipment() {
    }

    public Equipment(String typeDisplayName, String type, String version) {
        // The type display name doubles as the initial display name.
        setTypeDisplayName(typeDisplayName);
        setDisplayName(typeDisplayName);
        setType(type);
        setVersion(version);
    }

    /** Applies the links of the ICEs selected by default, so what they include is marked included. */
    public void initialize() {
        // Calls setSelection(true, true) on each ICE already marked selected, the second argument
        // following its links; call it after categories and global ICEs are added, since
        // getAllIces is read only once here.
        for (ICE ice : getAllIces()) {
            if (ice.isSelected())
                ice.setSelection(true, true);
        }
    }

    /** Equipment of a generic type (type name starting with "generic") keeps all ICE categories in every tool. */
    public boolean isGeneric() {
        // A null type is not generic; the check lowercases with the default locale, so
        // "GenericAHU" and "generic_vav" both match.
        return getType() != null && getType().toLowerCase().startsWith("generic");
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Sal getSal() {
        return salID;
    }

    public void setSalID(Sal salID) {
        this.salID = salID;
    }

    public String getRestriction() {
        return restriction;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    public String getSelectedDriverName() {
        return selectedDriverName;
    }

    public void setSelectedDriverName(String selectedDriverName) {
        this.selectedDriverName = selectedDriverName;
    }

    public String getSelectedLonMappingFileName() {
        return selectedLonMappingFileName;
    }

    public void setSelectedLonMappingFileName(String selectedLonMappingFileName) {
        this.selectedLonMappingFileName = selectedLonMappingFileName;
    }

    public List<String> getValidDriverNames() {
        return validDriverNames;
    }

    public void setValidDriverNames(List<String> validDriverNames) {
        this.validDriverNames = validDriverNames;
    }

    public boolean hasDriver() {
        return hasDriver;
    }

    public void setHasDriver(boolean hasDriver) {
        this.hasDriver = hasDriver;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isMarkedForZN() {
        return markedForZN;
    }

    public void setMarkedForZN(boolean markedForZN) {
        this.markedForZN = markedForZN;
    }

    public boolean isUseUnitaryNaming() {
        return useUnitaryNaming;
    }

    public void setUseUnitaryNaming(boolean useUnitaryNaming) {
        this.useUnitaryNaming = useUnitaryNaming;
    }

    public String getEquipmentCategoryReferenceName() {
        return equipmentCategoryReferenceName;
    }

    public void setEquipmentCategoryReferenceName(String equipmentCategoryReferenceName) {
        this.equipmentCategoryReferenceName = equipmentCategoryReferenceName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isInternationalized() {
        return internationalized;
    }

    public void setInternationalized(boolean internationalized) {
        this.internationalized = internationalized;
    }

    public boolean isUseInCtrlSpecBuilder() {
        return useInCtrlSpecBuilder;
    }

    public void setUseInCtrlSpecBuilder(boolean useInCtrlSpecBuilder) {
        this.useInCtrlSpecBuilder = useInCtrlSpecBuilder;
    }

    public boolean isUseInEngineering() {
        return useInEngineering;
    }

    public void setUseInEngineering(boolean useInEngineering) {
        this.useInEngineering = useInEngineering;
    }

    public FilePermissionsGroup getPermissionsGroup() {
        return permissionsGroup;
    }

    public void setPermissionsGroup(FilePermissionsGroup permissionsGroup) {
        this.permissionsGroup = permissionsGroup;
    }

    public SelectionMappingManager getSelectionMappingManager() {
        return selectionMappingManager;
    }

    public void setSelectionMappingManager(SelectionMappingManager selectionMappingManager) {
        this.selectionMappingManager = selectionMappingManager;
    }

    public void addLogicTypes(List<LogicIdentifier> types) {
        // Appends all given identifiers; a null list throws, since addAll is called on it.
        logicTypes.addAll(types);
    }

    public List<LogicIdentifier> getLogicTypes() {
        return logicTypes;
    }

    public void addGraphicTypes(List<GraphicIdentifier> types) {
        graphicTypes.addAll(types);
    }

    public List<GraphicIdentifier> getGraphicTypes() {
        return graphicTypes;
    }

    public void addBacviewTypes(List<BacviewIdentifier> types) {
        bacviewTypes.addAll(types);
    }

    public List<BacviewIdentifier> getBacviewTypes() {
        return bacviewTypes;
    }

    public void addBacviewFileTypes(List<BacviewFileIdentifier> types) {
        bacviewFileTypes.addAll(types);
    }

    public boolean hasBacviewFile() {
        // True once any BACview file identifier has been added; that list itself has no getter.
        return !bacviewFileTypes.isEmpty();
    }

    public void addEquipmentTouchTypes(List<EquipmentTouchIdentifier> types) {
        equipmentTouchTypes.addAll(types);
    }

    public boolean hasEquipmentTouch() {
        return !equipmentTouchTypes.isEmpty();
    }

    public void addSchematicTypes(List<SchematicIdentifier> types) {
        schematicTypes.addAll(types);
    }

    public List<SchematicIdentifier> getSchematicTypes() {
        return schematicTypes;
    }

    public void addParseFileTypes(List<ParseFileIdentifier> types) {
        parseFileTypes.addAll(types);
    }

    public List<ParseFileIdentifier> getParseFileTypes() {
        return parseFileTypes;
    }

    public ICECategory addIceCategory(String referenceName, String displayName, boolean isMultiSelect,
                                      boolean showInSpec, boolean showInEngineering) {
        // The category gets this equipment as its owner, and categories keep the order they were
        // added in.
        ICECategory category = new ICECategory(this, referenceName, displayName, isMultiSelect, showInSpec,
                showInEngineering);
        iceCategories.add(category);
        return category;
    }

    public List<ICECategory> getAllIceCategories() {
        return iceCategories;
    }

    /** The ICEs of all categories, then the global ICEs in use. */
    public List<ICE> getAllIces() {
        // A fresh list on each call, so adding to it changes nothing here; category ICEs come
        // first, in category order, then the global ICEs in use.
        List<ICE> ices = new ArrayList<ICE>();
        for (ICECategory category : iceCategories)
            ices.addAll(category.getIces());
        ices.addAll(globalICEs);
        return ices;
    }

    /** The selected ICEs of all categories and in use as global ICEs; see ICECategory.getSelectedIces. */
    public List<ICE> getSelectedIces(boolean includeIncluded) {
        // Category selection rules are delegated; a global ICE counts when selected, or when
        // included and includeIncluded is true. Valid global ICEs not in use never appear.
        List<ICE> selected = new ArrayList<ICE>();
        for (ICECategory category : iceCategories)
            selected.addAll(category.getSelectedIces(includeIncluded));
        for (ICE ice : globalICEs) {
            if (ice.isSelected() || (includeIncluded && ice.isIncluded()))
                selected.add(ice);
        }
        return selected;
    }

    /** The ICE with this reference name among the categories and the global ICEs in use, or null. */
    public ICE getIce(String referenceName) {
        // The first match in getAllIces order wins, so a category ICE shadows a global ICE with
        // the same reference name; valid global ICEs not in use are not searched.
        for (ICE ice : getAllIces()) {
            if (ice.getReferenceName().equals(referenceName))
                return ice;
        }
        return null;
    }

    public ICE getIceByReferenceName(String referenceName) {
        // Falls back to the library's allowed global ICEs, which getIce does not search, and then
        // returns the template itself rather than an in-use copy.
        ICE ice = getIce(referenceName);
        if (ice == null) {
            for (ICE valid : validGlobalICEs) {
                if (valid.getReferenceName().equals(referenceName))
                    return valid;
            }
        }
        return ice;
    }

    /** The ICEs whose include links point at the given ICE. */
    public List<ICE> getWhoIncludes(ICE target) {
        List<ICE> sources = new ArrayList<ICE>();
        // Each source ICE is added at most once, because the inner loop breaks on its first
        // matching link; matching is by reference name, so the target need not be the same object.
        for (ICE ice : getAllIces()) {
            for (Link link : ice.getIncludes()) {
                if (link.getTargetReferenceName().equals(target.getReferenceName())) {
                    sources.add(ice);
                    break;
                }
            }
        }
        return sources;
    }

    /** Unselects and un-includes every ICE, without following links. */
    public void resetIceSelections() {
        // Flags are cleared directly on every ICE; the logic, graphic and schematic dirty flags
        // are not raised here, unlike in setIceSelection.
        for (ICE ice : getAllIces()) {
            ice.setSelection(false, false);
            ice.setIncluded(false);
        }
    }

    /** Selects or unselects the ICE (following its links); false when there is no such ICE. */
    public boolean setIceSelection(String referenceName, boolean selection) {
        ICE ice = getIce(referenceName);
        if (ice == null)
            return false;
        // The one-argument setSelection follows links, unlike the two-argument calls in initialize
        // and resetIceSelections; any successful change marks all three generated views as
        // modified.
        ice.setSelection(selection);
        selectionsModifiedForLogic = true;
        selectionsModifiedForGraphic = true;
        selectionsModifiedForSchematic = true;
        return true;
    }

    /** A global ICE the library allows for this equipment. */
    public void addValidGlobalICE(ICE ice) {
        // Binds the template to this equipment; addGlobalICE binds each clone again after copying.
        ice.setEquipment(this);
        validGlobalICEs.add(ice);
    }

    public List<ICE> getValidGlobalICEs() {
        return validGlobalICEs;
    }

    /**
     * Puts a copy of the allowed global ICE with this reference name into use at the index (at the
     * end when the index is past it). Null when the library allows no such global ICE.
     */
    public ICE addGlobalICE(String referenceName, int index) {
        // Only the first allowed ICE with the name is cloned, and nothing checks globalICEs first,
        // so the same name can be added several times, each as a new copy.
        for (ICE valid : validGlobalICEs) {
            if (valid.getReferenceName().equals(referenceName)) {
                ICE ice;
                try {
                    ice = (ICE) valid.clone();
                } catch (CloneNotSupportedException e) {
                    // A failed clone is reported as null, just like an unknown reference name.
                    return null;
                }
                ice.setEquipment(this);
                // Selected without following links.
                ice.setSelection(true, false);
                // The index is clamped into 0..size: -3 inserts at the front, and 10 with two ICEs
                // in use appends at position 2.
                globalICEs.add(Math.max(0, Math.min(index, globalICEs.size())), ice);
                return ice;
            }
        }
        return null;
    }

    public List<ICE> getGlobalICEs() {
        return globalICEs;
    }

    public void addOverride(Override override) {
        overrides.add(override);
    }

    public void addOverride(String type, String name, String value, boolean isMetric) {
        // Builds an Override from its parts and appends it; entries are not deduplicated by name.
        overrides.add(new Override(type, name, value, isMetric));
    }

    public List<Overridable> getOverrides() {
        return overrides;
    }

    public void addBacviewText(BacviewText bacviewText) {
        bacviewTexts.add(bacviewText);
    }

    /** The equipment's own text for a BACview screen (ignoring case), or null. */
    public BacviewText getBacviewText(String screenName) {
        // The first match wins; a text with a null screen name never matches, and a null
        // screenName argument throws.
        for (BacviewText text : bacviewTexts) {
            if (screenName.equalsIgnoreCase(text.getScreenName()))
                return text;
        }
        return null;
    }

    /** The BACview alarms of all selected (and included) ICEs, in order. */
    public List<ViewRendererAPI.GenericBacviewAlarm> buildBacviewAlarmList() {
        List<ViewRendererAPI.GenericBacviewAlarm> alarms = new ArrayList<ViewRendererAPI.GenericBacviewAlarm>();
        // Alarms follow the ICE order of getSelectedIces(true); an ICE that returns null adds
        // nothing.
        for (ICE ice : getSelectedIces(true)) {
            List<BacviewAlarm> iceAlarms = ice.getBacviewAlarms();
            if (iceAlarms != null)
                alarms.addAll(iceAlarms);
        }
        return alarms;
    }

    /** The sequence of operation made of the selected ICEs' sequences with the equipment's overrides. */
    @java.lang.Override
    public SequenceOfOperation getSequenceOfOperation() {
        // A new sequence on each call: the equipment's overrides are attached first, then each
        // selected or included ICE appends its text in the equipment's unit system.
        SequenceOfOperation sequence = new SequenceOfOperation(getConnection());
        sequence.setOverrides(overrides);
        sequence.setUserDefined(false);
        for (ICE ice : getSelectedIces(true))
            ice.addSequenceText(sequence, isMetric());
        return sequence;
    }

    /** The points of the selected (and included) ICEs. */
    @java.lang.Override
    public PointList getPoints() {
        // Skips ICEs that return null; the result is a new PointList built on each call, so edits
        // to it are not kept.
        PointList points = new PointList();
        for (ICE ice : getSelectedIces(true)) {
            PointList icePoints = ice.getPoints();
            if (icePoints != null)
                points.addPoints(icePoints);
        }
        return points;
    }

    /** The equipment as its project-file element (see EquipmentWriter); null when writing fails. */
    public Element toXML() {
        // The element belongs to a fresh document of its own.
        Element equipmentElement = DocumentHelper.createDocument().addElement("equipment");
        try {
            new EquipmentWriter(equipmentElement, this).execute();
        } catch (Exception e) {
            // Any writer failure is printed and turned into a null result rather than thrown.
            e.printStackTrace();
            return null;
        }
        return equipmentElement;
    }

    public InputStream toInputStream() {
        Element xml = toXML();
        // A null XML result becomes an empty stream; otherwise the element's text is encoded as
        // UTF-8.
        return new ByteArrayInputStream((xml == null ? "" : xml.asXML()).getBytes(StandardCharsets.UTF_8));
    }

    public String getLogicImageUrl() {
        return logicImageUrl;
    }

    public void setLogicImageUrl(String logicImageUrl) {
        this.logicImageUrl = logicImageUrl;
    }

    public String getGraphicImageUrl() {
        return graphicImageUrl;
    }

    public void setGraphicImageUrl(String graphicImageUrl) {
        this.graphicImageUrl = graphicImageUrl;
    }

    public String getSchematicImageUrl() {
        return schematicImageUrl;
    }

    public void setSchematicImageUrl(String schematicImageUrl) {
        this.schematicImageUrl = schematicImageUrl;
    }

    public boolean isSelectionsModifiedForLogic() {
        return selectionsModifiedForLogic;
    }

    public void setSelectionsModifiedForLogic(boolean modified) {
        this.selectionsModifiedForLogic = modified;
    }

    public boolean isSelectionsModifiedForGraphic() {
        return selectionsModifiedForGraphic;
    }

    public void setSelectionsModifiedForGraphic(boolean modified) {
        this.selectionsModifiedForGraphic = modified;
    }

    public boolean isSelectionsModifiedForSchematic() {
        return selectionsModifiedForSchematic;
    }

    public void setSelectionsModifiedForSchematic(boolean modified) {
        this.selectionsModifiedForSchematic = modified;
    }

    private com.callazo.green.common.foundation.equipment.EquipmentClassification equipmentClassification;

    /** The classification its control program is made with; null until set. */
    public com.callazo.green.common.foundation.equipment.EquipmentClassification getEquipmentClassification() {
        return equipmentClassification;
    }

    public void setEquipmentClassification(com.callazo.green.common.foundation.equipment.EquipmentClassification equipmentClassification) {
        this.equipmentClassification = equipmentClassification;
    }

    /** The size of the equipment's view of that graphic: large when the library says so, else small. */
    public com.callazo.salamander.common.renderer.ViewSize getViewSize(GraphicIdentifier identifier) {
        // A null connection gives small without asking the library.
        boolean large = getConnection() != null && getConnection().isEquipmentViewLarge(getType(), getVersion(), identifier);
        return large ? com.callazo.salamander.common.renderer.ViewSize.large : com.callazo.salamander.common.renderer.ViewSize.small;
    }

    /** The library's attachment of the equipment with exactly this name, or null. */
    public Attachment findAttachment(String attachmentName) {
        // A null connection or name gives null; otherwise the first attachment whose name matches
        // exactly, case included, is returned.
        if (getConnection() == null || attachmentName == null)
            return null;
        for (Attachment attachment : getConnection().getAttachments(getType(), getVersion())) {
            if (attachmentName.equals(attachment.getName()))
                return attachment;
        }
        return null;
    }

    /** The equipment's BACview: the library's screens for it, in its unit system. */
    public Bacview getBacview() {
        // A new Bacview is built on every call; nothing is cached on the equipment.
        Bacview bacview = new Bacview(getConnection());
        bacview.createScreens(this, isMetric());
        return bacview;
    }
}
