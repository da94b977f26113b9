/*
 * Adapts one Microblock of a ControlProgram to the renderer's MicroblockDescriptor interface, so
 * the renderer's host can read and change it. Named properties are looked up through
 * EnableTrendHistorian.findProperties and the first path it gives is used. Display name and
 * description go through the block's well-known property paths instead. Flags are kept as the
 * strings "true" and "false". Every write goes through setNonUserEditablePropertyValue and then
 * marks the program modified, so a change made here counts as an edit of the program.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.salamander.common.renderer.LogicRendererException;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.common.renderer.ValueSet;
import org.jdom.Element;

import java.awt.Rectangle;
import java.util.List;

/**
 * One microblock of a program as the renderer's host sees it. Properties are named by their
 * reference names in the block's definition (the first of that name, wherever it sits); a value set
 * not given is the program's default one.
 */
public class MicroblockDescriptorInstance implements MicroblockDescriptor {
    private static final String NETWORK_VISIBLE = "network_visible";
    /** The receptacle type of on/off values (the others are "analog"). */
    private static final String DIGITAL = "digital";
    /**
     * The block this descriptor reads and writes; every property call ends up on it.
     */
    private final Microblock microblock;
    /**
     * Gives the default value set and the other blocks, and is marked modified after each write.
     */
    private final ControlProgram controlProgram;

    public MicroblockDescriptorInstance(Microblock microblock, ControlProgram controlProgram) {
        this.microblock = microblock;
        this.controlProgram = controlProgram;
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public String getDefinitionName() {
        return microblock.getDefinitionName();
    }

    public String getDisplayName() {
        return getWellKnown(WellKnownPropertyConstants.DISPLAY_NAME);
    }

    public void setDisplayName(String name) throws LogicRendererException {
        setWellKnown(WellKnownPropertyConstants.DISPLAY_NAME, name);
    }

    public String getDescription() {
        return getWellKnown(WellKnownPropertyConstants.DESCRIPTION);
    }

    public void setDescription(String description) throws LogicRendererException {
        setWellKnown(WellKnownPropertyConstants.DESCRIPTION, description);
    }

    public void setProperty(String propertyName, String propertyValue, ValueSet valueSet) throws LogicRendererException {
        // Throws through path() when the block has no property of that name, so nothing is written
        // and the program stays unmodified.
        microblock.setNonUserEditablePropertyValue(path(propertyName), propertyValue, (ValueSetIdentifier) valueSet);
        controlProgram.setModified(true, 2);
    }

    public void setProperty(String propertyName, String propertyValue) throws LogicRendererException {
        // The value set is always the program's default one, as with all the flag setters below.
        setProperty(propertyName, propertyValue, getDefaultValueSet());
    }

    /** @return the value in the default value set, or null when the block has no such property */
    public String getProperty(String propertyName) {
        return getProperty(propertyName, getDefaultValueSet());
    }

    public String getProperty(String propertyName, ValueSet valueSet) {
        // The lookup is the same one path() uses, but an unknown name gives null here where the
        // setters throw.
        List<Path> paths = EnableTrendHistorian.findProperties(microblock, propertyName);
        return paths.isEmpty() ? null : microblock.getPropertyValue(paths.get(0), (ValueSetIdentifier) valueSet);
    }

    /** A block is digital when its value, its first output (or input, lacking outputs), is. */
    public boolean isDigitial() throws Exception {
        // Outputs are preferred, so a block with no outputs and one digital input reports true,
        // while a block with an analog output reports false whatever its inputs are.
        List<Receptacle> receptacles = microblock.getOutputReceptacles().isEmpty() ? microblock.getInputReceptacles()
                : microblock.getOutputReceptacles();
        if (receptacles.isEmpty())
            throw new LogicRendererException("The microblock " + getReferenceName() + " has no inputs or outputs");
        // The type name must match "digital" exactly; any other name, such as "analog", gives
        // false.
        return DIGITAL.equals(receptacles.get(0).getDefinition().getType().getName());
    }

    public boolean isAlarmEnable(ValueSet valueSet) {
        // Only the exact string "true" counts; a missing property (null) gives false.
        return "true".equals(getProperty("alarm_enabled", valueSet));
    }

    public String getReferenceName() {
        return microblock.getReferenceName();
    }

    /** A name another block of the program has already is refused. */
    public void setReferenceName(String name) throws LogicRendererException {
        // The check runs before anything is changed, so a refused name leaves the block and the
        // program as they were.
        for (Microblock other : controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            // The comparison ignores case, so "AHU1" clashes with "ahu1". The block itself is
            // skipped by identity, so it may be renamed to a different case of its own name.
            if (other != microblock && name.equalsIgnoreCase(other.getReferenceName()))
                throw new LogicRendererException("The reference name " + name + " is in use by another microblock");
        }
        microblock.setReferenceName(name);
        controlProgram.setModified(true, 2);
    }

    public void enableTrend(boolean enable) throws LogicRendererException {
        setProperty(EnableTrendHistorian.LOG_ENABLE, String.valueOf(enable));
    }

    public boolean isTrendEnabled() {
        return "true".equals(getProperty(EnableTrendHistorian.LOG_ENABLE));
    }

    public void enableTrendHistorian(boolean enable) throws LogicRendererException {
        setProperty(EnableTrendHistorian.HISTORIAN_ENABLE, String.valueOf(enable));
    }

    public boolean isTrendHistorianEnabled() {
        return "true".equals(getProperty(EnableTrendHistorian.HISTORIAN_ENABLE));
    }

    public void setIsAlarmSource(boolean isAlarmSource) throws LogicRendererException {
        setProperty("alarm_source", String.valueOf(isAlarmSource));
    }

    public void setAlarmEnable(boolean alarmEnable) throws LogicRendererException {
        setProperty("alarm_enabled", String.valueOf(alarmEnable));
    }

    public void setAlarmEnableLowLimit(boolean alarmEnableLowLimit) throws LogicRendererException {
        setProperty("low_limit_enable", String.valueOf(alarmEnableLowLimit));
    }

    public void setAlarmEnableHighLimit(boolean alarmEnableHighLimit) throws LogicRendererException {
        setProperty("high_limit_enable", String.valueOf(alarmEnableHighLimit));
    }

    /** The block's "network_visible" property, the one the view's alarms are read by. */
    public void setNetworkVisible(boolean isVisible) throws LogicRendererException {
        setProperty(NETWORK_VISIBLE, String.valueOf(isVisible));
    }

    /** @param valueSet the value set, or null for the default one */
    public boolean isNetworkVisible(ValueSet valueSet) {
        // Unlike the other flag reads, this one ignores case, so "TRUE" also counts as visible.
        return "true".equalsIgnoreCase(getProperty(NETWORK_VISIBLE, valueSet == null ? getDefaultValueSet() : valueSet));
    }

    public boolean hasUnits() {
        // The host must not call this on this class; every call ends in an exception naming the
        // block.
        throw new UnsupportedOperationException("The units of " + getReferenceName() + " are not known to this build");
    }

    /**
     * Gives the block's BACnet object the instance number: the block's first property whose
     * reference name holds "object-identifier" takes it as its "object-instance-number" and is
     * switched from auto-assign to the specific value ("is-value-user-preset"), as the object ID
     * fields of the property page do.
     */
    public void setObjectIDInstance(int instance) throws LogicRendererException {
        // Only a definition of type MicroblockDefinitionInstance can be searched. For any other
        // definition the identifier is null, and the method throws below.
        String objectIdentifier = microblock.getMicroblockDefinition() instanceof MicroblockDefinitionInstance
                ? findObjectIdentifier(((MicroblockDefinitionInstance) microblock.getMicroblockDefinition()).getDefaultProperties(), "") : null;
        if (objectIdentifier == null)
            throw new LogicRendererException("The microblock " + getReferenceName() + " has no object identifier");
        ValueSetIdentifier valueSet = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        // Both values are written to the default value set only. The preset flag is written first,
        // then the number.
        microblock.setNonUserEditablePropertyValue(new PathInstance(objectIdentifier, "is-value-user-preset"), "true", valueSet);
        microblock.setNonUserEditablePropertyValue(new PathInstance(objectIdentifier, "object-instance-number"), Integer.toString(instance), valueSet);
        controlProgram.setModified(true, 2);
    }

    /** The path of the first property (depth first) whose reference name holds "object-identifier". */
    private static String findObjectIdentifier(Element parent, String parentPath) {
        // Depth first: each element is tested before its children, and its children are searched
        // before its later siblings.
        for (Object child : parent.getChildren()) {
            Element element = (Element) child;
            String name = element.getAttributeValue("reference-name");
            // Builds an XPath-like step for each level. For example, a "property" named
            // "bacnet-object-identifier" under a "group" named "g" gives
            // "group[@reference-name='g']/property[@reference-name='bacnet-object-identifier']".
            String path = parentPath + element.getName() + "[@reference-name='" + name + "']";
            // A match only needs to contain the text, so any reference name holding
            // "object-identifier" is taken.
            if (name != null && name.contains("object-identifier"))
                return path;
            String found = findObjectIdentifier(element, path + "/");
            if (found != null)
                return found;
        }
        return null;
    }

    public Rectangle getBounds() {
        return microblock.getBounds();
    }

    public ValueSet getDefaultValueSet() {
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    private Path path(String propertyName) throws LogicRendererException {
        // Used by the setters; unlike getProperty, an unknown name is an error here, not null.
        List<Path> paths = EnableTrendHistorian.findProperties(microblock, propertyName);
        if (paths.isEmpty())
            throw new LogicRendererException("The microblock " + getReferenceName() + " has no property " + propertyName);
        return paths.get(0);
    }

    private String getWellKnown(WellKnownProperty property) {
        Path path = microblock.getWellKnownPropertyXPath(property);
        // Always reads the default value set, and gives null when the definition has no such
        // well-known property.
        return path == null ? null : microblock.getPropertyValue(path, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
    }

    private void setWellKnown(WellKnownProperty property, String value) throws LogicRendererException {
        Path path = microblock.getWellKnownPropertyXPath(property);
        // Throws without writing or marking the program modified.
        if (path == null)
            throw new LogicRendererException("The microblock " + getReferenceName() + " has no " + property.getName());
        microblock.setNonUserEditablePropertyValue(path, value, controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        controlProgram.setModified(true, 2);
    }
}
