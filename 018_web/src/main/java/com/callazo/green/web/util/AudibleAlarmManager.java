/*
 * Decides, on each poll, which alarm state to report and which sound an operator should hear,
 * using the pending-acknowledgement counts in an EventInfo snapshot. checkSilence runs first on
 * each request: it starts a five-minute silence when asked, clears an expired one and refreshes
 * the snapshot. getState and getAudio then read that snapshot. getAudio compares it with the
 * counts kept from the previous call to detect new alarms, and it opens a CoreDataSession, so
 * setSession must be called before it.
 */
package com.callazo.green.web.util;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.MessagePayload;

import java.util.Date;

public class AudibleAlarmManager
{
  static final String DEFAULT_WARNING_URL = "/_common/lvl5/sounds/normal_alarm.wav";
  static final String DEFAULT_CRITICAL_URL = "/_common/lvl5/sounds/critical_alarm.wav";
  /**
   * 5 * 60 * 1000 = 300000 milliseconds, compared against Date.getTime values.
   */
  static final int SILENCE_DURATION = 5 * 60 * 1000;  // silence for 5 minutes
  private int currentCriticalAlarms = 0;
  private int currentWarningAlarms = 0;
  private Date startOfSilence;
  EventInfo eventInfo;
  UserSession session;

  public AudibleAlarmManager()
  {
    endSilence();
    eventInfo = EventInfo.getInfo();
    session = null;
  }

  public void setSession(UserSession session)
  {
    this.session = session;
  }

  public void checkSilence(MessagePayload requestPayload)
  {
    // Only the presence of a SILENCE element matters; startSilence keeps an earlier start time, so
    // repeated requests do not extend the silence.
    if (requestPayload.getBody().element("SILENCE") != null)
      startSilence();
    // A silence started on this same call is still running and survives; an expired or absent one
    // is cleared so the next SILENCE request starts a fresh timer.
    if (isActive())
      endSilence();
    eventInfo = EventInfo.getInfo();
  }

  public String getState()
  {
    String menuState;
    if (eventInfo.getCriticalAckPending() > 0)
      menuState = "2";
    else if (eventInfo.getNonCriticalAckPending() > 0)
      menuState = "1";
    else
      menuState = "0";
    return menuState;
  }

  public String getAudio()
  {
    CoreDataSession cs = null;
    try
    {
      cs = CoreDataSession.open(session);
      // Both checks must run before hasEvents, because they store the latest counts that hasEvents
      // reads.
      boolean newCriticalAlarms = checkNewCriticalAlarms();
      boolean newWarningAlarms = checkNewWarningAlarms();
      String soundURL = "";
      if (hasEvents())
        soundURL = getSoundURL(cs, newCriticalAlarms, newWarningAlarms);
      return soundURL;
    } catch (Exception e)
    {
      session.logError(3000, "cannot get audio: " + e.getMessage(), true);
      return "";
    } finally
    {
      if (cs != null)
        cs.close();
    }
  }

  private void startSilence()
  {
    if (startOfSilence == null)
      startOfSilence = new Date();
  }

  private void endSilence()
  {
    startOfSilence = null;
  }

  public boolean isActive()
  {
    // True when no silence is running or it has run out; for a silence started at time t it stays
    // false until now passes t + 300000 ms.
    return startOfSilence == null || (startOfSilence.getTime() + SILENCE_DURATION) < (new Date()).getTime();
  }

  private boolean checkNewCriticalAlarms()
  {
    // Only a rise counts as new, but a drop is stored as well, so after counts of 3 then 1, a
    // count of 2 is reported as new.
    boolean newCriticalEvents = (eventInfo.getCriticalAckPending() > currentCriticalAlarms);
    currentCriticalAlarms = eventInfo.getCriticalAckPending();
    return newCriticalEvents;
  }

  private boolean checkNewWarningAlarms()
  {
    boolean alarms = (eventInfo.getNonCriticalAckPending() > currentWarningAlarms);
    currentWarningAlarms = eventInfo.getNonCriticalAckPending();
    return alarms;
  }

  private boolean hasEvents()
  {
    return hasCriticalAlarms() || hasWarningAlarms();
  }

  private boolean hasCriticalAlarms()
  {
    return currentCriticalAlarms > 0;
  }

  private boolean hasWarningAlarms()
  {
    return currentWarningAlarms > 0;
  }

  private String getSoundURL(CoreDataSession cs, boolean newCriticalAlarms, boolean newWarningAlarms)
  {
    String url = "";
    OperatorPreferences prefs = cs.getOperator().getPreferences(cs);
    // && binds tighter than ||, so new alarms sound even during silence, while alarms already
    // known sound only while isActive; the operator preference gates both.
    boolean playCriticalAlarmAudio = ((newCriticalAlarms || hasCriticalAlarms() && isActive()) && prefs.getBooleanValue("lvl5_critical_alarm"));
    boolean playWarningAlarmAudio = ((newWarningAlarms || hasWarningAlarms() && isActive()) && prefs.getBooleanValue("lvl5_warning_alarm"));
    if (playCriticalAlarmAudio || playWarningAlarmAudio)
    {
      if (playCriticalAlarmAudio)
        url = getCriticalURL(prefs);
      else
        url = getWarningURL(prefs);
      // Playing any sound clears a running silence, so after a new alarm breaks through, known
      // alarms sound again on later polls.
      startOfSilence = null;
    }
    return url;
  }

  private String getCriticalURL(OperatorPreferences prefs)
  {
    String criticalURL = prefs.getStringValue("lvl5_critical_alarm_url");
    if (criticalURL == null || criticalURL.length() == 0)
      criticalURL = DEFAULT_CRITICAL_URL;
    return criticalURL;
  }

  private String getWarningURL(OperatorPreferences prefs)
  {
    String warningURL = prefs.getStringValue("lvl5_warning_alarm_url");
    if (warningURL == null || warningURL.length() == 0)
      warningURL = DEFAULT_WARNING_URL;
    return warningURL;
  }

  /**
   * Releases the event info, session and silence state held by this manager.
   */
  public void close()
  {
    eventInfo = null;
    session = null;
    startOfSilence = null;
  }
}
