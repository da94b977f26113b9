/*
 * One microblock in a control program. It exposes its definition, display and reference names, its
 * description and properties, its trend, alarm and network-visibility flags, its object ID
 * instance and its bounds on the page. Each property can be read or written either on its own or
 * against a given ValueSet. Every set and enable method can fail with LogicRendererException.
 */
package com.callazo.salamander.common.renderer;

import java.awt.Rectangle;

public interface MicroblockDescriptor {
    public String getDefinitionName();
    public String getDisplayName();
    public void setDisplayName(String name) throws LogicRendererException;
    public String getDescription();
    public void setDescription(String description) throws LogicRendererException;

    public void setProperty(String propertyName, String propertyValue, ValueSet valueSet) throws LogicRendererException;
    public void setProperty(String propertyName, String propertyValue) throws LogicRendererException;
    public String getProperty(String propertyName);
    public String getProperty(String propertyName, ValueSet valueSet);

    /**
     * Declared to throw any Exception, unlike the other getters here.
     */
    public boolean isDigitial() throws Exception;
    public boolean isAlarmEnable(ValueSet valueSet);
    public String getReferenceName();
    public void setReferenceName(String name) throws LogicRendererException;

    public void enableTrend(boolean enable) throws LogicRendererException;
    public boolean isTrendEnabled();

    public void enableTrendHistorian(boolean enable) throws LogicRendererException;
    public boolean isTrendHistorianEnabled();

    public void setIsAlarmSource(boolean isAlarmSource) throws LogicRendererException;
    public void setAlarmEnable(boolean alarmEnable) throws LogicRendererException;
    public void setAlarmEnableLowLimit(boolean alarmEnableLowLimit) throws LogicRendererException;
    public void setAlarmEnableHighLimit(boolean alarmEnableHighLimit) throws LogicRendererException;

    public void setNetworkVisible(boolean isVisible) throws LogicRendererException;
    public boolean isNetworkVisible(ValueSet valueSet);
    
    public boolean hasUnits();

    public void setObjectIDInstance(int instance) throws LogicRendererException;

    public Rectangle getBounds();

    public ValueSet getDefaultValueSet();
}
