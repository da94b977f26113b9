package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;

/**
 * Writes the daylight saving dates of this year and the nine after it, as the server's time zone
 * has them, into the DST settings (instance overrides, see Viewdstinfo) of the devices at and
 * below the node of the request's "id" (else the session's location). How many devices took
 * them is shown.
 */
public class UpdateDstDates extends AbstractCommand
{
    public void execute()
    {
        String result;
        try (CoreDataSession session = CoreDataSession.open(webBrowserSession, 1))
        {
            CoreNode node = getNodeOrLocation(session);
            LocalDate[][] dates = dstDates();
            int count = 0;
            for (CoreNode device : CoreHWDevice.getAllDevices(session))
            {
                if ((device.equals(node) || node.isAncestorOf(device)) && update((CoreHWDevice) device, dates))
                    count++;
            }
            session.commit();
            result = "Updated the DST dates of " + count + " devices";
        }
        catch (CJException e)
        {
            result = "Cannot update the DST dates: " + e.getMessage();
        }
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }

    /** The start and end of daylight saving of this year and the nine after it; null where the year has none. */
    private static LocalDate[][] dstDates()
    {
        ZoneRules rules = ZoneId.systemDefault().getRules();
        int year = LocalDate.now().getYear();
        LocalDate[][] dates = new LocalDate[10][];
        for (int i = 0; i < 10; i++)
        {
            LocalDate start = null;
            LocalDate end = null;
            ZoneOffsetTransition t = rules.nextTransition(LocalDate.of(year + i, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
            for (int n = 0; n < 2 && t != null && t.getDateTimeBefore().getYear() == year + i; n++)
            {
                if (t.isGap())
                    start = t.getDateTimeBefore().toLocalDate();
                else
                    end = t.getDateTimeBefore().toLocalDate();
                t = rules.nextTransition(t.getInstant());
            }
            dates[i] = new LocalDate[] {start, end};
        }
        return dates;
    }

    /** Whether the device has DST settings (it took the dates). */
    private static boolean update(CoreHWDevice device, LocalDate[][] dates) throws CJException
    {
        boolean any = false;
        for (int i = 0; i < dates.length; i++)
        {
            any |= set(device, InstanceOverrideParameter.valueOf("DS_START_DATE_" + i), dates[i][0]);
            any |= set(device, InstanceOverrideParameter.valueOf("DS_END_DATE_" + i), dates[i][1]);
        }
        return any;
    }

    /** A date as a date node keeps it, "year-month-day (day of week)"; all 0 (any) for none. */
    private static boolean set(CoreHWDevice device, InstanceOverrideParameter parameter, LocalDate date) throws CJException
    {
        CoreNode setting = InstanceOverride.getInstanceOverrideNode(device, parameter);
        if (setting == null)
            return false;
        setting.setValueString(date == null ? "0-0-0 (0)"
                : date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth() + " (" + date.getDayOfWeek().getValue() + ")");
        return true;
    }
}
