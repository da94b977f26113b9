/*
 * Runs the first-start setup of the system database from the values in a StartupInfo. Static
 * helpers build a StartupInfo from defaults, or from the database when restoring a backup, update
 * it from request parameters and decide the StartupMode. process() opens a core data session and,
 * by mode, either prebuilds the database, activates the language, creates the installer operator
 * and sets names and time, or for a restore only resets time and the embedded driver type. Error
 * text gathers in a shared buffer that process() returns, so an empty result means success.
 */
package com.callazo.green.web.startup;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSystem;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.LinuxTimeZoneData;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.controller.proxy.PrebuildConfiguration;
import com.callazo.green.controller.proxy.PrebuildDatabase;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.RestoreModeHelper;
import com.callazo.green.web.cjx.xml.CvuMgtAuthHandler;
import com.callazo.green.web.util.SimpleConverter;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each private helper relies on process() having opened cs and auditLog first; msg is never
 * cleared, so text from an earlier call would stay in front of new text.
 */
public class StartupProcessor
{
    private static final CJTrace trace = new CJTrace(StartupProcessor.class);

    /**
     * Setup values supplied by the caller; read by process() and every helper, never changed here.
     */
    private StartupInfo info;

    /**
     * Opened at the start of process() and closed in its finally block; the helpers use it only
     * while process() is running.
     */
    private CoreDataSession cs = null;
    private AuditLog auditLog = null;
    /**
     * Localized text table built by initialize() for the chosen language; it supplies every
     * message that is looked up by resource key.
     */
    private PropertyResource pr = null;
    /**
     * Collects error text across the helpers; a failing helper appends its own message before
     * rethrowing, and process() returns the result.
     */
    private StringBuffer msg = new StringBuffer(0);

    /**
     * Display name given to the operator made by createOperator().
     */
    public static final String DEFAULT_DISPLAY_NAME = "Installer";

    public StartupProcessor(StartupInfo info)
    {
        this.info = info;
        // initialize() runs in the constructor so pr is ready before any message is looked up.
        initialize();
    }

    private void initialize()
    {
        CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
        // findLangInfo's result is used without a null check, so the language code must be one the
        // manager knows; updateStartupInfo only accepts a requested code that findLangInfo
        // resolves.
        LanguageManager.LangInfo lang = langManager.findLangInfo(info.getLanguage());
        Locale currentLocale = lang.getLangLocale();
        pr = new PropertyResource(currentLocale, "StaticText");
    }

    /**
     * Returns an empty string on success, pr's Failed_Setup text in direct mode, and otherwise the
     * text in msg. A CJException from any step is logged and reported through msg. The session is
     * closed in all cases, and it is committed only after every step of the chosen branch has
     * succeeded.
     */
    public String process()
    {
        try
        {
            cs = CoreDataSession.open(1);
            // Per-change auditing is turned off and one audit transaction is attached instead;
            // createOperator adds its detail line to it.
            cs.setAuditEnabled(false);
            auditLog = AuditLog.beginTransaction(cs.getOperator(), (CoreNode)null, "Initial operator Creation");
            cs.setAuditLog(auditLog);

            StartupMode startupMode = getStartupMode(cs);
            if (startupMode == StartupMode.ivu)
            {
                PrebuildDatabase builder = new PrebuildDatabase(cs);

                // Only a non-empty rate string is parsed. For internal BACnet the MSTP rate is set
                // after the CCN rate, so when both flags hold, the MSTP value is the one left on
                // the builder.
                if(info.getPrebuildConfig().isInternalCcn() && info.getCcnBaudRate().length()>0)
                {
                    builder.setBaudRate(Integer.parseInt(info.getCcnBaudRate()));
                }
                if(info.getPrebuildConfig().isInternalBacnet() && info.getMstpBaudRate().length()>0)
                {
                    builder.setBaudRate(Integer.parseInt(info.getMstpBaudRate()));
                }
                if(info.getPrebuildConfig().isInternalBacnet() && info.getRotaryAddress().length()>0)
                {
                    builder.setRotaryAddress(Integer.parseInt(info.getRotaryAddress()));
                }

                builder.setCcnTimeBroadcast(info.getCcnTimeBroadcast());
                builder.setMetric(info.isUseMetric());

                // With CCN in use, the gateway address comes from the device's own CvuSettings for
                // internal CCN, and otherwise from the integrator address the user entered.
                if(info.getPrebuildConfig().usesCcn())
                {
                    if(info.getPrebuildConfig().isInternalCcn())
                    {
                        CvuSettings settings = new CvuSettings();
                        // The gateway address is read before the firmware type is changed on the
                        // same settings object.
                        builder.setGatewayIpAddress(settings.getGatewayAddress());
                        settings.setFirmwareType("ccnGateway");
                    }
                    else
                    {
                        builder.setGatewayIpAddress(info.getIntegratorAddress());
                    }
                }
                if(info.getPrebuildConfig().isInternalBacnet())
                {
                    CvuSettings settings = new CvuSettings();
                    builder.setBacnetIpAddress(settings.getGatewayAddress());
                    settings.setFirmwareType("bacnetRouter");
                }
                try
                {
                    builder.build(info.getPrebuildConfig());
                }
                catch(CJException buildException)
                {
                    // Recording the builder's message here means the catch in process() finds msg
                    // non-empty and does not replace it with the generic database text.
                    msg.append(buildException.getMessage());
                    throw buildException;
                }

                // The language is activated before assignSystemName, which writes the display name
                // under the system locale.
                assignLanguage();

                createOperator();

                // assignMachineName can block while it waits for the new host name to take effect.
                assignMachineName();
                assignSystemName();
                assignTimeInfo();
                // Restore mode is cleared only after all earlier steps succeeded; an exception
                // skips both this and the commit.
                RestoreModeHelper.clearRestoreMode();
            }
            else if (startupMode == StartupMode.ivu_restore_from_backup)
            {
                // In restore mode no prebuild or operator is made; only the time settings and the
                // embedded driver type are written.
                assignTimeInfo();

                List<CoreNode> devices = CoreHWDevice.getAllDevices(cs);
                // Only the first BACnet device that reports an embedded CCN gateway matters: the
                // driver type is set to ccn once and the loop stops.
                for (CoreNode device : devices)
                {
                    if (!(device instanceof CoreBACnetHWDevice))
                        continue;
                    CoreBACnetHWDevice bnetDevice = (CoreBACnetHWDevice)device;
                    if (bnetDevice.isEmbeddedCcnGateway())
                    {
                        CoreNode driverType = cs.getRoot().evalToNode("/trees/config/system/ccn_settings/embedded_driver_type");
                        driverType.setValueString("ccn");
                        break;
                    }
                }

                RestoreModeHelper.clearRestoreMode();
            }
            else
            {
                // Returning here skips the commit, so the database is left untouched, and finally
                // still closes the session.
                return pr.lookup("Failed_Setup");
            }
            cs.commit();
        }
        catch (CJException e)
        {
            CJProduct.logFault("Exception occurred processing startup data.", e);
            // The generic Unable_Open_Database text is used only when no step has already recorded
            // a more specific message.
            if(msg.length() == 0)
                msg.append(pr.lookup("Unable_Open_Database"));
            trace.error("Exception occurred processing startup data.",e);
        }
        finally
        {
            // cs is still null when CoreDataSession.open failed, so there is nothing to close.
            if (cs != null)
                cs.close();
        }

        return msg.toString();
    }

    /**
     * Finds the known language whose extension equals info's language code, activates it and makes
     * it the system locale. Each catch appends its own localized message plus the code and
     * rethrows. A CoreDatabaseException, whether from a failed match or from activation, gets the
     * unmatched-language message, and any other exception is wrapped in a CJException with an
     * empty message.
     */
    private void assignLanguage() throws CJException
    {
        try
        {
            LanguageManager.LangInfo entry = null;
            CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
            List knownLangs = langManager.getKnownLanguages();
            Iterator iter = knownLangs.iterator();
            while (iter.hasNext())
            {
                LanguageManager.LangInfo nextEntry = (LanguageManager.LangInfo) iter.next();
                if (info.getLanguage().equals(nextEntry.getLangExt()))
                {
                    entry = nextEntry;
                    break;
                }
            }
            if (entry != null)
            {
                langManager.activateLanguage(entry);
                langManager.setSystemLocale(info.getLanguage());
            }
            else
            {
                throw new CoreDatabaseException("");//no message, use Resource String
            }
        }
        catch (CoreDatabaseException e)
        {
            msg.append(pr.lookup("Unable_Match_Known_Language")).append(info.getLanguage());
            throw e;
        }
        catch (CJException e)
        {
            msg.append(pr.lookup("System_Language_Activiation_Error")).append(info.getLanguage());
            throw e;
        }
        catch(Exception e)
        {
            msg.append(pr.lookup("Language_Activiation_Error")).append(info.getLanguage());
            throw new CJException("", e);
        }
    }

    /**
     * Adds the installer operator by cloning the first child of the operator list's definition
     * under a unique reference name, then fills in its key, password, locale, start location and
     * role. The role entry is a clone of the first child of the roles definition, pointed at the
     * installer role. If the operator definition has no children, nothing is created, but the
     * authorization file check still runs. The listed exceptions append their message and a
     * newline to msg; CJRuntimeException is wrapped in a CJException.
     */
    private void createOperator() throws CJException
    {
        try
        {
            CoreNode cloneNode = null;
            CoreNode listNode = cs.getExpectedNode("/trees/config/operators/operatorlist");

            CoreNode operatorDefinition = listNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            List<CoreNode> listElements = operatorDefinition.getChildren();

            if (listElements.size() > 0)
            {
                cloneNode = listElements.get(0);
            }

            if (cloneNode != null)
            {
                // makeUniqueRefName derives an unused name under listNode from the template's
                // name, and RefName.validate checks it before the clone is made.
                String newCloneRefName = listNode.makeUniqueRefName(cloneNode.getReferenceName());

                com.callazo.green.common.RefName.validate(newCloneRefName);
                CoreNode newChildNode = cloneNode.clone(listNode, newCloneRefName);

                newChildNode.setDisplayName(DEFAULT_DISPLAY_NAME);

                // The user id becomes the operator's KEY attribute.
                newChildNode.setAttribute(CoreNode.KEY, info.getUserId());

                auditLog.addDetail("Creating Operator="+info.getUserId()+" in System="+info.getSystemName());

                //set password
                CoreNode passwordChildNode = newChildNode.getExpectedChild("password");
                SimpleConverter converter = new SimpleConverter();
                // What is stored is the output of SimpleConverter.revert on the entered password,
                // not the entered text.
                String encryptedPw = converter.revert(info.getPassword());
                passwordChildNode.setValueString(encryptedPw);

                //set language
                CoreNode localeChildNode = newChildNode.evalToNode("preferences/locale");
                localeChildNode.setValueString(info.getLanguage());

                CoreNode startLocChildNode = newChildNode.evalToNode("preferences/startlocation");
                startLocChildNode.setValueString("/trees/network");

                //set role for operator.  Use Installer
                CoreNode rolesListChildNode = newChildNode.getExpectedChild("roles");

                CoreNode roleDefinition = rolesListChildNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                listElements = roleDefinition.getChildren();

                if (listElements.size() > 0)
                {
                    cloneNode = listElements.get(0);
                }

                if (cloneNode != null)
                {
                    newCloneRefName = rolesListChildNode.makeUniqueRefName(cloneNode.getReferenceName());

                    com.callazo.green.common.RefName.validate(newCloneRefName);
                    CoreNode newRolesNode = cloneNode.clone(rolesListChildNode, newCloneRefName);

                    // The installer role is found by absolute path and set as the TARGET of the
                    // new role entry.
                    CoreNode installerRole = newRolesNode.evalToNode("/trees/config/roles/installer");
                    newRolesNode.setCoreNodeAttribute(CoreNode.TARGET, installerRole);
                }
            }
            // This runs after the operator is added, so the handler sees the operators tree
            // including any operator just created.
            CvuMgtAuthHandler.checkAndCreateCvuAuthFile(cs.getRoot().evalToNode("/trees/config/operators"));
        }
        catch(CoreNotFoundException e)
        {
            msg.append(e.getMessage()).append("\n");
            throw e;
        }
        catch (CJDataValueException e)
        {
            msg.append(e.getMessage()).append("\n");
            throw e;
        }
        catch (CoreExpressionException e)
        {
            msg.append(e.getMessage()).append("\n");
            throw e;
        }
        catch(CJRuntimeException e)
        {
            msg.append(e.getMessage()).append("\n");
            throw new CJException("",e);//no message, use Resource String
        }
    }

    /**
     * Writes the chosen time and date formats into the system config. On platforms other than
     * Windows it also builds a Calendar from info, in the zone resolved from tzGroup and timeZone,
     * and passes it to CJSystem.setDateAndTimeOnSystemExit. A failure there is only logged, so
     * setup continues.
     */
    private void assignTimeInfo()
    {
        CoreNode coreNode = cs.getExpectedNode("/trees/config/system/time_format");
        coreNode.setValueString(info.getTimeFormat());

        coreNode = cs.getExpectedNode("/trees/config/system/date_format");
        coreNode.setValueString(info.getDateFormat());

        if(!CJProduct.isOsWindows())
        {
            LinuxTimeZoneData tzData = LinuxTimeZoneData.getTimeZoneData(info.getTzGroup(), info.getTimeZone());
            Calendar curCal = info.getCalendar(tzData.getTimeZone());

            try
            {
                CJSystem.setDateAndTimeOnSystemExit(curCal);
            }
            catch(Exception e)
            {
                String errMsg = "Unable to set System Date and Time during Startup Process. ";
                trace.error(errMsg, e);
            }
        }

    }

    /**
     * The host name is changed only when it differs from the current one, ignoring case; e.g.
     * MyHost against myhost leaves it as it is.
     */
    private void assignMachineName()
    {
        CvuSettings cVuStartupProps = new CvuSettings();
        if (!info.getMachineName().equalsIgnoreCase(cVuStartupProps.getHostname()))
        {
                cVuStartupProps.setHostname(info.getMachineName());
                verifyMachineNameChange();
        }
    }

    /**
     * Reads a fresh CvuSettings each second until its host name matches the requested name,
     * ignoring case, then sleeps ten more seconds before returning. An interrupt only restarts the
     * loop, so the method returns only after a match is seen.
     */
    private void verifyMachineNameChange()
    {
        CvuSettings cVuStartupProps;
        boolean stillProcessing = true;
        while(stillProcessing)
        {
            try
            {
                 cVuStartupProps = new CvuSettings();
                 if(info.getMachineName().equalsIgnoreCase(cVuStartupProps.getHostname()))
                 {
                    stillProcessing = false;
                    Thread.sleep(10000);
                 }
                 else
                 {
                     Thread.sleep(1000);
                 }
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Sets the display name of /trees/geographic, in the current system locale, to info's system
     * name.
     */
    private void assignSystemName()
    {
        try
        {
            CoreNode geoNode = cs.getRoot().evalToNode("/trees/geographic");
            geoNode.setAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME,
                LanguageManager.getSystemLocale()), info.getSystemName());
        }
        catch(Exception e)
        {
            // A failure to set the system name is only logged.
            trace.error("Unable to set System Name during Startup Process",e);
        }
    }

    /**
     * Returns the extension of the only known language, or null when the list is null, empty or
     * longer than one; e.g. with only en known it returns en.
     */
    public static String getSingleKnownLanguage()
    {
        String knownLanguage = null;
        CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
        List knownLangs = langManager.getKnownLanguages();
        if (knownLangs != null && knownLangs.size() == 1)
        {
            LanguageManager.LangInfo info = (LanguageManager.LangInfo) knownLangs.get(0);
            knownLanguage = info.getLangExt();
        }
        return knownLanguage;
    }

    /**
     * Maps a locale to its language extension; findLangInfoForLocale's result is used without a
     * null check.
     */
    public static String getSpecificLanguage(Locale locale)
    {
        CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
        LanguageManager.LangInfo info = langManager.findLangInfoForLocale(locale);
        return info.getLangExt();
    }

    /**
     * process() performs no setup for direct, a full first-time setup for ivu, and a reduced setup
     * for ivu_restore_from_backup.
     */
    public enum StartupMode {
        direct, ivu, ivu_restore_from_backup;
    }

    /**
     * The operator-list check comes first, so a system in restore mode whose list has no children
     * of type 16 still gets ivu. A missing node or any other exception yields direct.
     */
    public static StartupMode getStartupMode(CoreDataSession cs)
    {
        try
        {
            CoreNode operatorListNode = cs.getExpectedNode("/trees/config/operators/operatorlist");
            // no operators defined yet: initial setup is needed
            if (!operatorListNode.hasChildrenOfType((short) 16))
                return StartupMode.ivu;
            else if (RestoreModeHelper.isInRestoreMode())
                return StartupMode.ivu_restore_from_backup;
        }
        catch(Exception e)
        {
            // we're happy to ignore exceptions. we'll just return direct.
        }
        return StartupMode.direct;
    }

	/**
	 * Starts from fixed defaults: the USA zone group, the current host name, rotary address 0,
	 * baud rates 9600 and 76800, and Internal_Open. In restore mode it overlays values read from
	 * the database. If one of those reads throws a CJException, fields already copied keep their
	 * database values and the rest keep the defaults.
	 */
	public static StartupInfo createStartupInfo(CoreDataSession cs)
    {
        CvuSettings cVuStartupProps = new CvuSettings();
        String host = cVuStartupProps.getHostname();

        StartupInfo startupInfo = new StartupInfo();
        startupInfo.setTzGroup("USA");
        startupInfo.setMachineName(host);
        startupInfo.setRotaryAddress("0");
        startupInfo.setCcnBaudRate("9600");
        startupInfo.setMstpBaudRate("76800");
        startupInfo.setPrebuildConfig(PrebuildConfiguration.Internal_Open);

        try
        {
            if (getStartupMode(cs) == StartupMode.ivu_restore_from_backup)
            {
                startupInfo.setSystemName(cs.getExpectedNode("/trees/geographic").getDisplayName(LanguageManager.getSystemLocale()));
                startupInfo.setDateFormat(cs.getExpectedNode("/trees/config/system/date_format").getValueString());
                startupInfo.setTimeFormat(cs.getExpectedNode("/trees/config/system/time_format").getValueString());
                startupInfo.setUseMetric(cs.getExpectedNode("/trees/config/system/ccn_settings/use_metric").getBooleanAttribute(CoreNode.VALUE));
                startupInfo.setPrebuildConfig(PrebuildConfiguration.getCurrentConfiguration(cs));
                CoreBACnetHWDevice ccnGateway = CcnGatewaySettings.findCcnGatewayInBNet(cs);
                startupInfo.setIntegratorAddress(ccnGateway.getAttribute(CoreNode.MAC_ADDRESS));
            }
        }
        catch(CJException e)
        {
        }
        return startupInfo;
    }

    /**
     * Copies the first value of each parameter that is present into startupInfo; parameters that
     * are absent leave their fields unchanged.
     */
    public static void updateStartupInfo(StartupInfo startupInfo, Map<String, String[]> parameterMap)
    {
        if(parameterMap.get("language") != null)
        {
            String lang = (parameterMap.get("language"))[0];

            CoreLanguageManager langManager = CoreLanguageManager.getCoreLanguageManager();
            // A requested language is taken only when findLangInfo resolves it; otherwise the
            // earlier value stays, with en as the fallback below.
            LanguageManager.LangInfo info = langManager.findLangInfo(lang);
            if (info != null)
                startupInfo.setLanguage(lang);
        }
        // assume English if no language is detected.
        if (startupInfo.getLanguage() == null || startupInfo.getLanguage().length() == 0)
            startupInfo.setLanguage("en");

        if(parameterMap.get("userId") != null)
            startupInfo.setUserId((parameterMap.get("userId"))[0]);
        if(parameterMap.get("password") != null)
            startupInfo.setPassword((parameterMap.get("password"))[0]);
        if(parameterMap.get("group") != null)
            startupInfo.setTzGroup((parameterMap.get("group"))[0]);
        if(parameterMap.get("timeZone") != null)
            startupInfo.setTimeZone((parameterMap.get("timeZone"))[0]);
        if(parameterMap.get("timeFormat") != null)
            startupInfo.setTimeFormat((parameterMap.get("timeFormat"))[0]);
        if(parameterMap.get("dateFormat") != null)
            startupInfo.setDateFormat((parameterMap.get("dateFormat"))[0]);
        if(parameterMap.get("ccnBaudRate") != null)
            startupInfo.setCcnBaudRate((parameterMap.get("ccnBaudRate"))[0]);
        if(parameterMap.get("mstpBaudRate") != null)
            startupInfo.setMstpBaudRate((parameterMap.get("mstpBaudRate"))[0]);
        if(parameterMap.get("addressBase") != null)
            startupInfo.setRotaryAddress((parameterMap.get("addressBase"))[0]);
        if(parameterMap.get("machineName") != null)
            startupInfo.setMachineName((parameterMap.get("machineName"))[0]);
        if(parameterMap.get("systemName") != null)
            startupInfo.setSystemName((parameterMap.get("systemName"))[0]);
        if(parameterMap.get("day") != null)
            startupInfo.setDay((parameterMap.get("day"))[0]);
        if(parameterMap.get("month") != null)
            startupInfo.setMonth((parameterMap.get("month"))[0]);
        if(parameterMap.get("year") != null)
            startupInfo.setYear((parameterMap.get("year"))[0]);
        if(parameterMap.get("minute") != null)
            startupInfo.setMinute((parameterMap.get("minute"))[0]);
        if(parameterMap.get("second") != null)
            startupInfo.setSecond((parameterMap.get("second"))[0]);
        // These two flags are true only for yes in any letter case, while useLink below needs
        // exactly true.
        if(parameterMap.get("ccnTimeBroadcaster") != null)
            startupInfo.setCcnTimeBroadcast("yes".equalsIgnoreCase((parameterMap.get("ccnTimeBroadcaster"))[0]));
        if(parameterMap.get("useMetric") != null)
            startupInfo.setUseMetric("yes".equalsIgnoreCase((parameterMap.get("useMetric"))[0]));
        if(parameterMap.get("integratorAddress") != null)
            startupInfo.setIntegratorAddress(parameterMap.get("integratorAddress")[0]);
        if(parameterMap.get("useLink") != null)
            startupInfo.setUseLink("true".equals(parameterMap.get("useLink")[0]));
        if(parameterMap.get("embedOption") != null)
            startupInfo.setPrebuildConfig(PrebuildConfiguration.valueOf(parameterMap.get("embedOption")[0]));

        // When AM/PM is shown, convert the 12-hour value and its AM/PM marker to a 0-23 hour.
        // A value that is not a number is kept as it is.
        if(parameterMap.get("hour") != null)
        {
            try
            {
                int hour = Integer.parseInt(parameterMap.get("hour")[0]);
                if(startupInfo.showAMPM())
                {
                    // For example 3 PM becomes 15 and 12 AM becomes 0, while 12 PM and 3 AM stay
                    // 12 and 3.
                    if(hour < 12 && "PM".equals(parameterMap.get("AMPM")[0]))
                        hour+=12;
                    else if(hour == 12 && "AM".equals(parameterMap.get("AMPM")[0]))
                        hour = 0;
                }
                startupInfo.setHour(String.valueOf(hour));
            }
            catch(NumberFormatException e)
            {
                startupInfo.setHour(parameterMap.get("hour")[0]);
            }
        }
    }
}
