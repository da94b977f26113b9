/*
 * Holds one alarm's ID, description and horn flag as a ViewRendererAPI.GenericBacviewAlarm;
 * Bacview's alarm preview reads only getDescription, inserting each description into the ALARM
 * screen markup.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.renderer.ViewRendererAPI;

public class BacviewAlarm implements ViewRendererAPI.GenericBacviewAlarm {
    private String alarmID;
    private String description;
    private boolean useHorn;

    public BacviewAlarm(String alarmID, String description, boolean useHorn){
        this.alarmID = alarmID;
        this.description = description;
        this.useHorn = useHorn;
    }

    public String getAlarmID() {
        return alarmID;
    }

    public void setAlarmID(String alarmID) {
        this.alarmID = alarmID;
    }

    public String getDescription() {
        return description;
    }

    public boolean useHorn() {
        return useHorn;
    }
}
