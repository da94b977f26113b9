/*
 * Describes one engineering option of an ICE and fetches its content on demand. Its identity
 * (reference name, display name, default flag, owning ICE's reference name, rule flag) is fixed in
 * the constructor, while the owning ICE object is attached later with setIce. Every content getter
 * reaches the library connection and the equipment through that ICE, so setIce must come first.
 * Each getter passes the equipment type and version, the ICE reference name and this option's
 * reference name to the connection. The has... flags are plain stored values that the getters do
 * not consult.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.List;

/**
 * One engineering option of an ICE: an alternative whose content (sequence, configuration text,
 * points, help, program spec, BACview, logic, graphic) replaces the ICE's own where the option
 * has it. The content is read from the ICE's library when asked for.
 */
public class EngineeringOption extends Instance {
    private final boolean isDefault;
    private final String iceReferenceName;
    private final boolean breaksZNRules;
    private boolean selected;
    private ICE ice;
    private boolean hasPointList;
    private boolean hasSequenceOfOperation;
    private boolean hasConfigurationText;
    private boolean hasHelpText;
    private boolean hasProgramSpec;
    private boolean hasLogic;
    private boolean hasGraphic;
    private boolean hasBacview;
    private boolean hasBacviewAlarm;

    public EngineeringOption(String referenceName, String displayName, boolean isDefault, String iceReferenceName,
                             boolean breaksZNRules) {
        // Reference and display names are kept through the Instance setters, not in fields of this
        // class.
        setReferenceName(referenceName);
        setDisplayName(displayName);
        this.isDefault = isDefault;
        this.iceReferenceName = iceReferenceName;
        this.breaksZNRules = breaksZNRules;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getIceReferenceName() {
        return iceReferenceName;
    }

    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ICE getIce() {
        return ice;
    }

    public void setIce(ICE ice) {
        this.ice = ice;
    }

    /**
     * Both helpers go through the attached ICE, so calling any content getter before setIce throws
     * a NullPointerException.
     */
    private SalConnection connection() {
        return ice.getConnection();
    }

    private Equipment equipment() {
        return ice.getEquipment();
    }

    public PointList getPoints() {
        return connection().getPointList(equipment().getType(), equipment().getVersion(), iceReferenceName, getReferenceName());
    }

    public String getSequenceText() {
        // A missing sequence comes back as an empty string, so callers never get null from this
        // getter.
        String text = connection().getSequenceText(equipment().getType(), equipment().getVersion(), iceReferenceName, getReferenceName());
        return text == null ? "" : text;
    }

    public ConfigurationText getConfigurationText() {
        // Configuration text, help and program spec also pass whether the ICE is global; the point
        // list, sequence, BACview and alarm lookups do not.
        String text = connection().getConfigurationText(equipment().getType(), equipment().getVersion(), iceReferenceName,
                getReferenceName(), ice.isGlobalIce());
        // Wrapped with the equipment's unit system and the connection so the text can render its
        // overrides in English or metric units; a null text becomes an empty ConfigurationText.
        return new ConfigurationText(text, equipment().isMetric(), connection());
    }

    public IceHelp getIceHelp() {
        return new IceHelp(connection().getHelpText(equipment().getType(), equipment().getVersion(), iceReferenceName,
                getReferenceName(), ice.isGlobalIce()));
    }

    public ProgramSpec getProgramSpec() {
        return new ProgramSpec(connection().getProgramSpecText(equipment().getType(), equipment().getVersion(),
                iceReferenceName, getReferenceName(), ice.isGlobalIce()));
    }

    /** The option's text for a BACview screen, or null when it has none. */
    public BacviewText getBacviewText(String screenName) {
        String text = connection().getBacviewText(equipment().getType(), equipment().getVersion(), iceReferenceName,
                getReferenceName(), screenName);
        // Null or empty text gives null without parsing; non-empty text that fails to parse also
        // gives null, because createBacviewText catches the error.
        return text == null || text.length() == 0 ? null : BacviewText.createBacviewText(screenName, text);
    }

    public List<BacviewAlarm> getBacviewAlarms() {
        // The alarm list is returned straight from the connection, with no null substitution.
        return connection().getBacviewAlarms(equipment().getType(), equipment().getVersion(), iceReferenceName, getReferenceName());
    }

    /**
     * The has... flags hold whatever callers set and are independent of what the content getters
     * actually return.
     */
    public boolean hasPointList() {
        return hasPointList;
    }

    public void setHasPointList(boolean hasPointList) {
        this.hasPointList = hasPointList;
    }

    public boolean hasSequenceOfOperation() {
        return hasSequenceOfOperation;
    }

    public void setHasSequenceOfOperation(boolean hasSequenceOfOperation) {
        this.hasSequenceOfOperation = hasSequenceOfOperation;
    }

    public boolean hasConfigurationText() {
        return hasConfigurationText;
    }

    public void setHasConfigurationText(boolean hasConfigurationText) {
        this.hasConfigurationText = hasConfigurationText;
    }

    public boolean hasHelpText() {
        return hasHelpText;
    }

    public void setHasHelpText(boolean hasHelpText) {
        this.hasHelpText = hasHelpText;
    }

    public boolean hasProgramSpec() {
        return hasProgramSpec;
    }

    public void setHasProgramSpec(boolean hasProgramSpec) {
        this.hasProgramSpec = hasProgramSpec;
    }

    public boolean hasLogic() {
        return hasLogic;
    }

    public void setHasLogic(boolean hasLogic) {
        this.hasLogic = hasLogic;
    }

    public boolean hasGraphic() {
        return hasGraphic;
    }

    public void setHasGraphic(boolean hasGraphic) {
        this.hasGraphic = hasGraphic;
    }

    public boolean hasBacview() {
        return hasBacview;
    }

    public void setHasBacview(boolean hasBacview) {
        this.hasBacview = hasBacview;
    }

    public boolean hasBacviewAlarm() {
        return hasBacviewAlarm;
    }

    public void setHasBacviewAlarm(boolean hasBacviewAlarm) {
        this.hasBacviewAlarm = hasBacviewAlarm;
    }
}
