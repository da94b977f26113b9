/*
 * Maps the formatter names used in report layouts to formatter classes and builds formatter
 * instances for columns. The name table is a static map filled once when the class loads.
 * createFormatter looks a name up, falls back to CharacterTypeFormatter for unknown names, and
 * creates the instance reflectively with the manager's report context. getListItems is a static
 * XPath helper that fetches the items of a named child list, and noValue is the sentinel
 * formatters return after writing their output directly to the renderer.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * The formatter manager manages the creation of the various formatters used to
 * render character output (text) for the reporting framework.
 *
 */
public class TypeFormatterManager {
    private static final CJTrace trace = new CJTrace(TypeFormatterManager.class);
    protected ReportContext reportContext;
    /**
     * NetworkAddressFormatter, ScheduleDescriptionTypeFormatter and ShortAlarmTypeFormatter return
     * this from format once they have drawn their cell, to mark that no text value comes back.
     */
    public static String noValue = "__NOVALUE__";

    /**
     * Maps each name to a formatter Class and is written only in the static block below. Every
     * listed class needs a public constructor taking a ReportContext, because createFormatter
     * creates instances through that constructor.
     */
    private static HashMap formatterClassMap = new HashMap();

    static
    {
        formatterClassMap.put("char",CharacterTypeFormatter.class);
        // Several names share a class: flat and fullpath both use LocationTypeFormatter, and date,
        // time, datetime and hh:mm all use DateTimeFormatter.
        formatterClassMap.put("flat",LocationTypeFormatter.class);
        formatterClassMap.put("displayName", DisplayNameFormatter.class);
        formatterClassMap.put("shortAlarm",ShortAlarmTypeFormatter.class);
        formatterClassMap.put("lockedValue",LockedValueTypeFormatter.class);
        formatterClassMap.put("scheduleDescription",ScheduleDescriptionTypeFormatter.class);
        formatterClassMap.put("effectiveSchedule",EffectiveScheduleFormatter.class);

        formatterClassMap.put("fullpath",LocationTypeFormatter.class);
        formatterClassMap.put("areapath",AreaPathFormatter.class);
        formatterClassMap.put("refpath",ReferenceNamePathFormatter.class);
        formatterClassMap.put("equname",EquipmentNameFormatter.class);
        formatterClassMap.put("calibrationTable",CalibrationTableFormatter.class);
        formatterClassMap.put("designFlows",DesignFlowsFormatter.class);
        formatterClassMap.put("damperMotor",DamperMotorFormatter.class);
        formatterClassMap.put("descriptionDetail",AuditRecordDescriptionDetailFormatter.class);

        formatterClassMap.put("moduleStatusAndColor",ModuleStatusAndColorFormatter.class);
        formatterClassMap.put("alarmMessageFormatter",AlarmMessageFormatter.class);
        formatterClassMap.put("alarmActionFormatter",AlarmActionFormatter.class);
        formatterClassMap.put("trendSampleIntervalFormatter",TrendSampleIntervalFormatter.class);
        formatterClassMap.put("custom_general",CustomGeneralFormatter.class);
        formatterClassMap.put("custom_number",CustomNumberFormatter.class);
        formatterClassMap.put("checkFormatter",CheckFormatter.class);


        formatterClassMap.put("date", DateTimeFormatter.class);
        formatterClassMap.put("time", DateTimeFormatter.class);
        formatterClassMap.put("datetime", DateTimeFormatter.class);
        formatterClassMap.put("hh:mm", DateTimeFormatter.class);
        formatterClassMap.put("net-address-list", NetworkAddressFormatter.class);
        formatterClassMap.put("color", ColorFormatter.class);
        formatterClassMap.put("alarmDetails", AlarmDetailsFormatter.class);
        formatterClassMap.put("validOrError",ValidOrErrorFormatter.class);
        formatterClassMap.put("multiline",MultiLineFormatter.class);
        
        formatterClassMap.put("downloadOption", DownloadOptionFormatter.class);
    }

    public TypeFormatterManager(ReportContext reportContext) {
        this.reportContext = reportContext;
    }

    /**
     * Create a new formatter for the given column.
     *
     * @param curColumn - ReportColumn
     * @param formatterName - String
     * @return  AbstractTypeFormatter
     * @throws org.jdom.JDOMException
     * @throws com.callazo.green.common.CJException
     */
    public AbstractTypeFormatter createFormatter(ReportColumn curColumn, String formatterName)
                                throws JDOMException, CJException {

        // Lookup is by exact, case-sensitive key, and a null or unknown name yields null here.
        Class  formatterClass   = (Class)formatterClassMap.get(formatterName);

        AbstractTypeFormatter typeFormatter = null;
        if(formatterClass == null) {
            // If we didnt find a formatter matching the one in the report layout document, use
            // the default 'char' formatter.
            formatterClass = CharacterTypeFormatter.class;
            // The log shows the column's own formatter setting, not the formatterName argument.
            trace.info("Unrecognized formatter [" + curColumn.getFormatter() +
                    "]: using the default formatter for this column");
        }

        try {
            // A missing ReportContext constructor, or a constructor that throws, is caught below
            // and rethrown as a CJException carrying the cause.
            Constructor constructor = formatterClass.getConstructor(ReportContext.class);
            typeFormatter = (AbstractTypeFormatter)constructor.newInstance(reportContext);

            if(typeFormatter == null) {
                throw new CJException("Unable to create formatter instance for format specifier [" +
                        curColumn.getFormatter() + "]");
            }
        }
        catch(Exception e) {
            throw new CJException("Unexpected exception while formatting using [" +
                    curColumn.getFormatter() + "] :", e);
        }
        return typeFormatter;
    }

    /**
     * Returns the list items of the named child list of the given element.
     *
     * @param listName - String
     * @param listElement - Element
     * @return java.util.List
     * @throws CJException
     */
    public static List getListItems(String listName, Element listElement) throws CJException {
        try
        {
            // The list name is placed between single quotes in the expression, so it must not
            // contain a single quote. For listName "points", the path selects the list-item
            // children of the child list named points.
            XPath listItemListXpath = XPath.newInstance("child::list[@name='" + listName + "']/list-item");
            return listItemListXpath.selectNodes(listElement);
        }
        catch(JDOMException e)
        {
            // Only the message is kept; the original JDOMException is not attached as the cause.
            throw new CJException(e.getMessage());
        }
    }

  /**
   * These values equal the date and time keys in the formatter map.
   */
  public static final String DATE_FORMAT      = "date";
  public static final String TIME_FORMAT      = "time";
  public static final String DATE_TIME_FORMAT = "datetime";
  public static final String HOUR_MINUTE_FORMAT = "hh:mm";

}
