/*
 * Maps command names from requests to Command classes and builds a fresh instance on each lookup.
 * The table is filled once when the class loads and is only read afterwards. Each getCommand call
 * therefore returns its own command object, and command instances are not shared between requests.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.web.command.RepairScheduleCategories;

import java.util.HashMap;
import java.util.Map;

public class CommandFactory
{
    /**
     * Capacity 50 rounds up to a 64-slot table. With load factor 0.9, it resizes only past 57
     * entries, above the 40 registered below.
     */
    private static Map commands = new HashMap(50,.9f);
    /**
     * Keys are matched exactly and case-sensitively, and their casing is mixed: clearLocks finds
     * nothing, only clearlocks does. Adding a command means adding its class here, and the class
     * needs a public no-argument constructor.
     */
    static
    {
        commands.put("buildBlockedDeviceList", BuildBlockedDeviceList.class);
        commands.put("canOperViewStartLocation", CanViewStartLocation.class);
        commands.put("clearDeviceAndPagingIds", ClearIds.class);
        commands.put("clearlocks", ClearLocks.class);
        commands.put("clearReportsAndPreferences", ClearReportsAndPreferences.class);
        commands.put("cleartrend", ClearTrend.class);
        commands.put("storetrendsnow", StoreTrendsNow.class);
        commands.put("ccnDiscoverTables",CcnDiscoverTables.class);
        commands.put("connections", Connections.class);
        commands.put("create", Create.class);
        commands.put("deleteoldauditdbentries", DeleteAuditDBEntries.class);
        commands.put("deleteclosedevents", DeleteClosedEvents.class);
        commands.put("deleteexpiredhistoricaltrends", DeleteExpiredHistoricalTrends.class);
        commands.put("deleteexpiredschedules", DeleteExpiredSchedules.class);
        commands.put("deletenode", DeleteNode.class);
        commands.put("deleteunused", DeleteUnused.class);
        commands.put("download", Download.class);
        commands.put("expirepasswords", ExpirePasswords.class);
        commands.put("launchLogicPopup", LaunchLogicPopup.class);
        commands.put("loguisystemerror", LogSystemError.class);
        commands.put("modems", Modems.class);
        commands.put("navigateBackInHistory", NavigateBack.class);
        commands.put("notifyuser", NotifyUser.class);
        commands.put("print", Print.class);
        commands.put("repairschedulecategories", RepairScheduleCategories.class);
        commands.put("runAlarmSimulate", RunAlarmSim.class);
        commands.put("runRTNSimulate", RunRTNSim.class);
        commands.put("airflowbalancemode", SetAirflowBalanceMode.class);
        commands.put("systemsecurity", SystemSecurity.class);
        commands.put("runtimesync", TimeSync.class);
        commands.put("trendview", TrendView.class);
        commands.put("navigatetoserver", NavigateToServer.class);
        commands.put("updatedstdates", UpdateDstDates.class);
        commands.put("addCategory",AddCategory.class);
        commands.put("syncoperators",SynchOperators.class);
        commands.put("highlightlabels",HighlightLogic.class);
        commands.put("modstat",Modstat.class);
        commands.put("showbindings",ShowBindings.class);
        commands.put("processCommonHeaderButton",ProcessCommonHeaderButton.class);
        commands.put("updatefromlibrary",UpdateFromLibrary.class);
    }

    public Command getCommand(String command)
            throws CJException
    {
        // A null name never matches, because no null key is stored, and ends in Command not found.
        if(commands.containsKey(command))
        {
            Class clazz = (Class)commands.get(command);
            try
            {
                // Class.newInstance runs the no-argument constructor, so each call yields a new
                // object.
                return (Command)clazz.newInstance();
            }
            catch(Exception e)
            {
                // Any failure creating the instance, including an exception thrown by the
                // constructor, becomes this fixed message without its cause.
                throw new CJException("Command failed to instanciate");
            }
        }
        throw new CJException("Command not found");
    }
}
