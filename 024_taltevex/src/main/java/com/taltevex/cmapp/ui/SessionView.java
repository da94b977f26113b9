/*
 * Edits one client session in a Swing panel holding the client name, a date/time spinner,
 * free-text notes with a print flag, the session's game reports and four tabbed note editors
 * (Subjective, Objective, Assessment, Plan). reloadData copies session values into the widgets and
 * hasUnsavedData compares them back. save refuses while any tab has ticked but unadded checkbox
 * phrases, then writes every field to the session, moving it first if the date changed. Buttons
 * drive report viewing and removal, export through SessionExporter, opening the client's storage
 * folder and a game popup menu. The four phrase lists are static, filled once at class load and
 * shared by every view.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.CheckboxListWidget;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.export.SessionExporter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;

/**
 * The CMWindow-facing methods (getWidget, getTitle, getInitialSize, reloadData, save,
 * hasUnsavedData) all work on _session and on the widget fields that _initGUI creates, so _initGUI
 * must have run and _session must be set before any of them is called; the constructor does both,
 * in that order.
 */
public class SessionView
    extends JPanel
    implements CMWindow.Contents, CMWindow.Savable
{
    /**
     * One editor per tab. save checks them for pending checkbox selections, and hasUnsavedData
     * compares them, always in Subjective, Objective, Assessment, Plan order.
     */
    private SOAPNoteEditor _wPNotes;
    private SOAPNoteEditor _wANotes;
    private SOAPNoteEditor _wONotes;
    private SOAPNoteEditor _wSNotes;
    /**
     * Opens the game popup menu; the constructor hides it when this session is dated before the
     * client's most recent session.
     */
    private JButton        _wLaunchGame;
    /**
     * Mirrors the session's print-notes flag; read back in save and compared in hasUnsavedData.
     */
    private JCheckBox      _wPrintNotes;
    private JLabel         _wName;
    /**
     * Its model is the Session object itself (set in reloadData), and the double-click handler
     * casts model elements to Report.
     */
    private JList          _wReportList;
    private JTextArea      _wNotes;
    /**
     * Holds a java.util.Date through a SpinnerDateModel; save and hasUnsavedData both turn its
     * value into a SimpleDate with the same (Date, true) arguments so the two agree on what counts
     * as a change.
     */
    private JSpinner       _wDateTime;
    /**
     * Assigned once in the constructor, after _initGUI, and never replaced; every data method
     * dereferences it, so it must not be null.
     */
    private Session        _session;

    public Session getSession()
    {
        return _session;
    }
    
    public JComponent getWidget()
    {
        // The panel is its own displayed widget; the cast only widens and changes nothing.
        return (JPanel)this;
    }
    
    public String getTitle()
    {
        // Read from the session on every call, so the title follows whatever the session reports
        // at that moment.
        return _session.getTitle();
    }
    
    public Dimension getInitialSize()
    {
        // A fixed 700 by 700 starting size, independent of the widgets' preferred sizes.
        return new Dimension(700, 700);
    }

    /**
     * Overwrites every widget with the session's stored values, discarding any edits not yet
     * saved. It covers the same fields that save writes and hasUnsavedData compares, so a field
     * added to one of the three needs adding to the other two.
     */
    public void reloadData()
    {
        // The session is handed to the JList as its ListModel, so the list shows whatever entries
        // the session exposes; removals in _removeGameReport go through the session, not the list.
        _wReportList.setModel(_session);
        _wName.setText(_session.getClient().getName());
        // The spinner was given a SpinnerDateModel in _initGUI, which is why a java.util.Date from
        // SimpleDate.toDate is the value it accepts.
        _wDateTime.setValue(_session.getDate().toDate());
        _wPrintNotes.setSelected(_session.getPrintNotes());
        _wNotes.setText(_session.getNotes());
        _wSNotes.setText(_session.getSubjectiveNotes());
        _wONotes.setText(_session.getObjectiveNotes());
        _wANotes.setText(_session.getAssessmentNotes());
        _wPNotes.setText(_session.getPlanNotes());
    }

    /**
     * Validates, copies widgets into the session and persists it. Either of the two failure paths
     * shows a dialog first and then throws SaveFailedException, so a caller only needs to react to
     * the exception, not report it again.
     */
    public void save()
        throws SaveFailedException
    {
        // Don't save if there are outstanding checkbox selections.
        if(!_wSNotes.getSelectedCheckboxes().isEmpty())
        {
            JOptionPane.showMessageDialog(
                this,
                "Please add the Subjective notes you have checked " +
                    "before saving.",
                "Can't Save",
                JOptionPane.WARNING_MESSAGE);
            // This exception is thrown outside the try, so it goes straight to the caller instead
            // of being wrapped by the catch below.
            throw new SaveFailedException("Subjective checkboxes not empty");
        }
        if(!_wONotes.getSelectedCheckboxes().isEmpty())
        {
            JOptionPane.showMessageDialog(
                this,
                "Please add the Objective notes you have checked " +
                    "before saving.",
                "Can't Save",
                JOptionPane.WARNING_MESSAGE);
            throw new SaveFailedException("Objective checkboxes not empty");
        }
        if(!_wANotes.getSelectedCheckboxes().isEmpty())
        {
            JOptionPane.showMessageDialog(
                this,
                "Please add the Assessment notes you have checked " +
                    "before saving.",
                "Can't Save",
                JOptionPane.WARNING_MESSAGE);
            throw new SaveFailedException("Assessment checkboxes not empty");
        }
        if(!_wPNotes.getSelectedCheckboxes().isEmpty())
        {
            JOptionPane.showMessageDialog(
                this,
                "Please add the Plan notes you have checked " +
                    "before saving.",
                "Can't Save",
                JOptionPane.WARNING_MESSAGE);
            throw new SaveFailedException("Plan checkboxes not empty");
        }
        
        try
        {
            // Converted with the same constructor arguments hasUnsavedData uses, so a date that
            // passes as unchanged there also compares equal here.
            SimpleDate newDate = new SimpleDate(
                (Date)_wDateTime.getValue(), true);
            // The old and new dates are logged before comparing, which makes a mismatch between
            // spinner and stored date visible in the debug log.
            CMLogger.logDebug("old date = "+_session.getDate());
            CMLogger.logDebug("new date = "+newDate);
            // moveTo is called only when the dates differ; an unchanged date skips it entirely,
            // and it runs before the text setters so the move happens first.
            if(!_session.getDate().equals(newDate))
            {
                _session.moveTo(null, newDate);
            }
            // Each setter copies one widget value onto the session; none of them is compared
            // first, so every field is written even when unchanged.
            _session.setNotes(_wNotes.getText());
            _session.setPrintNotes(_wPrintNotes.isSelected());
            _session.setSubjectiveNotes(_wSNotes.getText());
            _session.setObjectiveNotes(_wONotes.getText());
            _session.setAssessmentNotes(_wANotes.getText());
            _session.setPlanNotes(_wPNotes.getText());
            // Persisting comes last, after every setter, so the stored copy receives all the new
            // values in one call.
            _session.save();
        }
        catch(Exception e)
        {
            // Any exception from moveTo, a setter or the session's own save lands here: it is
            // shown to the user, then wrapped, so callers see only SaveFailedException.
            ErrorMessages.showCouldntSaveSession(e);
            throw new SaveFailedException(e);
        }
    }

    /**
     * Returns true at the first differing field, checked in the order date, notes, print flag,
     * then the four note tabs. Ticked but unadded checkbox phrases and the report list are not
     * considered, so a view with only pending checkboxes reports no unsaved data.
     */
    public boolean hasUnsavedData()
    {
        // The spinner value is pushed through the same SimpleDate conversion as in save, so the
        // comparison is between two SimpleDate objects, not raw Date instances.
        if(!_session.getDate().equals(new SimpleDate(
               (Date)_wDateTime.getValue(), true)))
        {
            return true;
        }
        // equals is called on the session's string, with the widget text as argument; any
        // whitespace difference counts as unsaved.
        if(!_session.getNotes().equals(_wNotes.getText()))
        {
            return true;
        }
        // Booleans are compared directly; toggling the checkbox twice returns to false here.
        if(_session.getPrintNotes() != _wPrintNotes.isSelected())
        {
            return true;
        }
        if(!_session.getSubjectiveNotes().equals(_wSNotes.getText()))
        {
            return true;
        }
        if(!_session.getObjectiveNotes().equals(_wONotes.getText()))
        {
            return true;
        }
        if(!_session.getAssessmentNotes().equals(_wANotes.getText()))
        {
            return true;
        }
        if(!_session.getPlanNotes().equals(_wPNotes.getText()))
        {
            return true;
        }
        // Reached only when all seven comparisons found equal values.
        return false;
    }

    /**
     * Builds the widgets, binds them to the session's formats and shared phrase lists, and decides
     * whether the launch button is shown. It does not copy session values into the widgets;
     * reloadData does that.
     */
    public SessionView(Session s)
    {
        // The pattern is the preferred date format, one space, then the preferred time format;
        // with a date format of "yyyy-MM-dd" and a time format of "HH:mm" the editor would use
        // "yyyy-MM-dd HH:mm".
        String dateTimeFmt = ClientManager.getPrefs().getDateFormat()+" "+
            ClientManager.getPrefs().getTimeFormat();
        
        // Must run first: every following line uses widgets that only exist after it.
        _initGUI();
        _session = s;
        // JSpinner.DateEditor requires the spinner's model to be a SpinnerDateModel, which
        // _initGUI installed, so this line depends on that earlier step.
        _wDateTime.setEditor(new JSpinner.DateEditor(
            _wDateTime, dateTimeFmt));

        // The static models are shared, so every open view lists the same phrases in each tab.
        _wSNotes.setCheckboxModel(_sCheckboxes);
        _wONotes.setCheckboxModel(_oCheckboxes);
        _wANotes.setCheckboxModel(_aCheckboxes);
        _wPNotes.setCheckboxModel(_pCheckboxes);

        // Hide the launch button for sessions older than the client's
        // most recent session.
        if(s.getClient().getLastSessionDate()!=null && 
           s.getDate().compareTo(s.getClient().getLastSessionDate())<0)
        {
            // compareTo below zero means this session comes strictly before the client's last
            // session: with the last session on day 10, a session on day 3 hides the button, while
            // one on day 10 keeps it. A null last-session date keeps the button as well.
            _wLaunchGame.setVisible(false);
        }
    }

    /**
     * Handler for the Create Report button: saves, then starts the export dialog.
     */
    private void _createReport()
    {
        try
        {
            // Saving first makes the session carry the widget values before exportMe reads it.
            save();
        }
        catch(SaveFailedException e){}
        // Reached whether save succeeded or threw, so the export dialog always follows.
        exportMe();
    }

    /**
     * Handler for the View button; passes the single selected entry, cast to Report, and null when
     * nothing is selected.
     */
    private void _viewGameReport()
    {
        openReportWindow((Report)_wReportList.getSelectedValue());
    }

    /**
     * Asks for confirmation, then removes every selected report from the session. The dialog text
     * differs only in singular or plural wording.
     */
    private void _removeGameReport()
    {
        // A placeholder: both branches below overwrite it with the dialog result.
        int response = JOptionPane.CANCEL_OPTION;
        // More than one selected value picks the plural wording; zero or one picks the singular.
        if(_wReportList.getSelectedValues().length>1)
        {
            response = JOptionPane.showOptionDialog(
                this,
                "Are you sure you want to remove these reports?\n"+
                  "This change cannot be undone.",
                "Remove these reports?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new String[]{"Remove","Don't Remove"},
                "Don't Remove");
        }
        else
        {
            response = JOptionPane.showOptionDialog(
                this,
                "Are you sure you want to remove this report?\n"+
                  "This change cannot be undone.",
                "Remove this report?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new String[]{"Remove","Don't Remove"},
                "Don't Remove");
        }
        // showOptionDialog returns the index of the chosen button: 0 is "Remove", 1 is "Don't
        // Remove", and -1 comes from closing the dialog, so only an explicit Remove proceeds.
        if(response==0)
        {
            // The selection is read again after the dialog; with nothing selected the array is
            // empty and the loop removes nothing.
            Object[] selections = _wReportList.getSelectedValues();
            for(int itr = 0; itr<selections.length; itr++)
            {
                // Removal goes through the session, which also serves as the list's model.
                _session.removeReport((Report)selections[itr]);
            }
        }
    }

    /**
     * Builds a game menu for this session on each click and shows its popup under the launch
     * button.
     */
    private void _showLaunchGameMenu()
    {
        // A fresh ManagerMenu is made per click, given an empty label, the character '0' and this
        // session.
        JMenu m = new ManagerMenu().makeGameMenu("", '0', _session);
        JPopupMenu pop = m.getPopupMenu();
        // Position (0, button height) is relative to the button, so the popup's top-left corner
        // sits at the button's bottom-left corner.
        pop.show(_wLaunchGame, 0, _wLaunchGame.getHeight());
    }

    private void _showStorageDir()
    {
        try
        {
            // Opens the client's storage directory with the platform's file handler; getStorageDir
            // receives null here as in exportMe.
            UIUtils.openExternalFile(_session.getClient().getStorageDir(null));
        }
        catch(IOException e)
        {
            // Only IOException is caught; the user gets an error dialog and the view stays open.
            ErrorMessages.showCouldntOpenStorage(e);
        }
    }

    /**
     * Shared by the View button and the double-click handler on the report list.
     */
    public void openReportWindow(Report r)
    {
        try
        {
            // A new ReportWindow and CMWindow are built on every call and handed to
            // CMWindow.raiseOrShow along with this panel.
            CMWindow.raiseOrShow(
                this,
                new CMWindow(
                    new ReportWindow(r)));
        }
        catch(Exception e)
        {
            // Failures are only logged, with no dialog, so a report that fails to open gives the
            // user no message.
            CMLogger.logException(e);
        }
    }
    
    /**
     * Asks for a detail level and exports the session to the client's storage directory. The
     * dialog's button order differs from the exporter's level numbering, so the switch translates
     * one into the other.
     */
    public void exportMe()
    {
        // With DEFAULT_OPTION and a custom options array, the return value is the index of the
        // button pressed (0 Summary, 1 Full, 2 Abbreviated, 3 Cancel) or -1 if the dialog is
        // closed.
        int option = JOptionPane.showOptionDialog(
            this,
            "How much detail would you like in this report?",
            "Create Report",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new String[]{
                "Summary",
                "Full",
                "Abbreviated",
                "Cancel"},
            "Summary");
        SessionExporter se;
        // Exporter detail levels: 0 = summary, 1 = abbreviated, 2 = full.
        switch(option)
        {
            // Closing the dialog with -1 and pressing Cancel with 3 both leave without exporting.
            case -1:
            case 3:
                return;
            // Summary is button 0 and also level 0.
            case 0:
                se = new SessionExporter(
                    _session, 0);
                break;
            // Full is button 1 but level 2.
            case 1:
                se = new SessionExporter(
                    _session, 2);
                break;
            // Abbreviated is button 2 but level 1; swapping these two cases would swap the
            // outputs.
            case 2:
                se = new SessionExporter(
                    _session, 1);
                break;
            // Any other index exports nothing; it also lets the compiler see se as assigned before
            // use below.
            default:
                return;
        }
        // The exporter and the target directory go to UIUtils.export; getStorageDir again receives
        // null.
        UIUtils.export(se, _session.getClient().getStorageDir(null));
    }
    
    /**
     * These four models are static, so they are built once and shared by every SessionView; each
     * is bound to one note editor in the constructor.
     */
    private static DefaultListModel _sCheckboxes = new DefaultListModel();
    private static DefaultListModel _oCheckboxes = new DefaultListModel();
    private static DefaultListModel _aCheckboxes = new DefaultListModel();
    private static DefaultListModel _pCheckboxes = new DefaultListModel();
    /**
     * Java runs static initializers in textual order, so the four models declared just above exist
     * before this block fills them; moving this block above those declarations would make _add
     * receive null.
     */
    static
    {
        // Subjective phrases. Header objects are interleaved with plain strings; _add keeps the
        // order, so each header comes just before its items. Angle-bracket parts and underscores
        // are blanks the user fills in after adding a phrase.
        _add(_sCheckboxes, new Object[]{
"Referral: Dr. <physician> referred <patient> for <speech/language/cognitive/dysphagia> therapy ___ times per week for ___ <weeks/months>.",
"The physician order expires on <date>.",
"Duration: <patient> was seen for ___ sessions (including the evaluation).  This summary is for the reporting period of "+
"____ to ____.",
new CheckboxListWidget.Header("Location: <patient> seen in:"),
"Home",
"Clinic",
"LTC (Long Term Care Facility)",
"TCF (Transitional Care Facility)",
"Acute Care Facility",
"Outpatient/Rehabilitation Facility",
"ICU (Intensive Care Unit)",
"NICU (Neuro Intensive Care Unit)",
"SICU (Surgical Intensive Care Unit)",
"MICU (Medical Intensive Care Unit)",
"CTICU (Cardiothoracic Intensive Care Unit)",
"CCU (Coronary Care Unit)",
"BICU (Burn Intensive Care Unit)",
"VA Hospital",
"Hospice",
"Physician's Office",
new CheckboxListWidget.Header("Behavior/Subjective status:"),
"Feeling weak.  Interventions included: <discussion about recovery period, etc>.",
"Feeling strong",
"Feeling tired.  Interventions included: <discussion about sleeping schedules, naps, education concerning brain fatigue>.",
"Feeling stronger and more alert",
"Feeling confused.  Interventions included: <implementing dayplanner, white board for orientation to day, date, time, memos, family education, etc>.",
"Feeling optimistic and hopeful about recovery",
"Feeling aggressive and angry.  Interventions included: <listing antecedents to address behavioral concerns and consequences, developing a behavior plan, teaching stress reduction strategies, educating patient and family concerning brain changes in impulsivity and self-monitoring, call to physician to medically address the issues, etc>.",
"Feeling excitable and impulsive.  Interventions included: <education about brain changes and executive functioning, safe sex discussions, anger and stress management strategies, etc>.",
"Feeling impatient and irritable.  Interventions included: <discussions about executive functions, sleep schedules, balancing workload, requesting help from others, etc>.",
"Feeling apathetic and having no motivation.  Interventions included: <discussions about executive functions, depression, brain changes post injury, and family roles post injury, etc>.",
"Feeling violent and having thoughts of self-harm.  Interventions included: <referral to physician, social worker, case manager, hospitalization, 911, etc>.",
"Feeling okay, but concerned about the future.  Interventions included: <discussion about recovery period, setting short-term and long-term goals, family education concerning role changes and additional responsibilities>.",
"Feeling better than: ____",
"Feeling fine, but not \"back to normal\"",
"Feeling fine, almost \"back to normal\"",
"Feeling concerned about communication.  Interventions included: <listing specific concerns, problem-solving with client and family, etc>.",
"Feeling happy and successful with communication with staff, friends, and family",
"Feeling concerned that people are talking for him/her.  Interventions included: <teaching a \"wait\" sign to signal to listeners that a message is forthcoming, education of family and friends that communication is slower, but having the opportunity to speak is very important, etc>.",
"Having difficulty completing simple tasks.  Interventions included: <picture cues for ADL's, reminder watches, setting up routines for medications, meals, grooming, etc>.",
"Feeling depressed.  A note to the primary care physician was made.  Other interventions included: <discussions about brain changes, recovery time, stress and anxiety reducing strategies, referral to physician or psychiatrist, call to the RN to be sure client is taking prescribed medication, etc>.",
new CheckboxListWidget.Header("Family/care staff observed:"),
"A significant change in personality.  Interventions included: <documentation of differences and dates of onset, discussion concerning brain changes post injury, etc>.",
"Increased depression and thoughts of self-harm.  Interventions included: <reporting details to the physician/psychiatrist, check to see if patient is taking prescribed medication, establish a check and monitor system, a change in living situation where patient can be monitored, etc>.",
"An inability to engage with others and make decisions.  Interventions included: <education about cognitive, problem solving and communication difficulties post injury, establishing a temporary non-verbal communication system, reinforcement and reward system for attempts at communication, teaching the family how to break large tasks into smaller easier to accomplish steps, develop picture cues for task analysis of ADL's, etc>.",
"Self-talk and apparent hallucinations.  Interventions included: <documentation and report to physician/psychiatrist, recognition that self-talk is a strategy for problem-solving and assist the person with getting to a logical conclusion, etc>.",
"Increased pacing and anxious behavior.  Interventions included: <documentation of possible escalation of negative behaviors, implement the behavior plan, reward pro-social behaviors, implement stress and anxiety reducing strategies, change the environment, etc>.",
"A significant improvement in initiation of conversations",
"An increase in spontaneous, accurate responses to questions",
"An increased ability in following conversations",
"A decreased ability in following conversations.  Interventions included: <getting patient's attention before speaking, addressing patient by name, decreasing the external distractions in the room, moving to a quiet corner, slowing down the speech and using gestures to provide additional clues, pointing and drawing examples, etc>.",
"Increased participation in conversations when given verbal prompts",
"Decreased participation in conversations even when given verbal prompts.  Interventions included: <allowing long processing time between asking questions and waiting for an answer, using sentence starters and allowing the client to complete the sentence, giving forced-choice leading sentences, calling out the patient's name when it is time to answer, \"Jon, what did you think about dessert tonight? Was it too sweet or just right?\" etc>.",
"<patient> participating actively in conversations",
new CheckboxListWidget.Header("Medication:"),
"Unknown",
"None",
"Changes have been significant and have interfered with progress",
"Has not changed and no adverse side effects have been reported",
"Has changed and <patient> has improved more quickly than expected",
"Has changed significantly but progress has not been affected",
"Exceptional and rapidly progressing toward goal completion",
new CheckboxListWidget.Header("Progress toward goals has been:"),
"Measurable, steady and positive",
"Limited due to medical/health setback",
"Limited due to motivation",
"Limited due to depression that is not responding to medication",
"Measurable, exceptional, and rapidly progressing toward goal completion",
new CheckboxListWidget.Header("Changes in the plan of treatment have been:"),
"Necessary due to medication changes",
"Necessary due to lack of progress.  A new Plan of Treatment(POT) has been implemented in order to alleviate the problem.",
"Unnecessary and Plan of Treatment (POT) is valid and functional"
            });
            
        // Objective phrases: each area has a header followed by one multi-line template joined
        // with "\n", holding baseline, present-function and expected-potential lines plus a
        // long-term goal sentence.
        _add(_oCheckboxes, new Object[]{
new CheckboxListWidget.Header("Alaryngeal Communication"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use esophageal speech or an artificial larynx to effectively communicate in vocational, avocational, social, and educational settings.",
new CheckboxListWidget.Header("Articulation/Intelligibility"),
"Baseline as measured on __/__/____: Level ___ \n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use speech to communicate in functional activities of daily living and communicate effectively with caregivers, family, and community.\n",
new CheckboxListWidget.Header("Attention"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to select, sustain, alternate, and divide attention in order to function in the parameters of this individual's daily activities which may include simple and/or complex vocational and/or avocational activities ",
new CheckboxListWidget.Header("Augmentative-Alternative Communication"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use AAC for expression of desires, needs, wants, ideas that improve functional communication and quality of life.",
new CheckboxListWidget.Header("Fluency (Stuttering)"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use strategies that contribute to expressive speech that effectively communicates thought and ideas to others in vocational and avocational situations.",
new CheckboxListWidget.Header("Memory"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use external memory aids and/or cognitive strategies that allow effective and efficient storage and retrieval of details in order to communicate with others.",
new CheckboxListWidget.Header("Pragmatics"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use verbal and nonverbal communication in order to convey an intended message to others in a variety of settings including vocational, avocational and educational situations.",
new CheckboxListWidget.Header("Problem Solving"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use simple/complex problem solving skills and strategies that allow the individual to function as independently as possible in the least restrictive environment maintaining acceptable levels of safety for self and others.",
new CheckboxListWidget.Header("Written Language Comprehension (Reading)"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use written language to function in the individuals typical environment which may include high level comprehension for work related tasks through a continuum of easier written comprehension such as reading reminder notes for prompts which assist with independence.",
new CheckboxListWidget.Header("Written Language Production (Writing)"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use written language at the skill level that allows the individual the maximum amount of independence in vocational and avocational settings.",
new CheckboxListWidget.Header("Spoken Language Comprehension"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to understand speech and engage in communication exchanges that allow the highest level of communication possible for the individual to get needs met with the understanding that communication serves functional, emotional, spiritual, and practical purposes.",
new CheckboxListWidget.Header("Spoken Language Production /Expression (Motor Speech)"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use speech to communicate with the highest level of intelligibility possible for this individual's motor speech, respiratory, and cognitive abilities in vocational and avocational settings. ",
new CheckboxListWidget.Header("Swallowing"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to eat as independently as possible maintaining safety and efficiency for the highest level of food/liquid consistencies as tolerated.",
new CheckboxListWidget.Header("Voice"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use an efficient and effective sounding voice in order to communicate in vocational, avocational, social, and educational settings.",
new CheckboxListWidget.Header("Voice Following Tracheostomy"),
"Baseline as measured on __/__/____: Level ___\n"+
"Present Function as of __/__/____: Level ___\n"+
"Expected Rehabilitation potential: Level ___\n"+
"LTG: Improve ability to use occlusion of the tracheostomy tube to effectively communicate in vocational, avocational, social, and educational settings. Occlusion can be achieved through any means including: digital, tube cap, talking tube or speaking valve)."
            });

        // Assessment phrases: cueing frequency bands with percentage ranges, cueing intensity
        // levels, and a list of non-speech sounds and movements.
        _add(_aCheckboxes, new Object[]{
new CheckboxListWidget.Header("Cueing was:"),
"Consistent. 80-100% cueing was necessary for <referent> to successfully complete the targeted tasks.",
"Usually needed. 50-79% of the time cueing was provided in order for <referent> to successfully complete the targeted tasks.",
"Occasionally needed. 20-49% of the time cueing was provided in order for <referent> to successfully complete the targeted tasks.",
"Rarely needed. Cueing was provided less than 20% of the time.",
new CheckboxListWidget.Header("The intensity of the cueing was:"),
"Maximal. <referent> required multiple obvious cues that included a combination of "+
 "<auditory, visual, pictoral, tactile or written> cues for success.",
"Moderate. <referent> required a combination of cues that included "+
   "<auditory, visual, pictoral, tactile, or written cues> for success.",
"Minimal. <referent> required subtle and only one type of cueing.",
new CheckboxListWidget.Header("Non-speech sounds and movements:"),
  "Belching Noises",
  "Cough",
  "Chronic throat clearing",
  "Talking with food in the mouth",
  "Hiccup",
  "Laugh",
  "Lip smacking",
  "Body movements",
  "Sneezing",
  "Yawning",
  "Place holder \"um\"",
  "Starter \"um\"",
  "Loud breathing",
  "Sighing",
  "Teeth chattering",
  "Humming",
  "Nasal emissions",
  "Idiosyncratic sound effects"
            });

        // Plan phrases, grouped under headers for treatment readiness, voice and speech, follow-up
        // care, and long-term goals for adults and for children or adolescents.
        _add(_pCheckboxes, new Object[]{
new CheckboxListWidget.Header(
            "Treatment Readiness and Client Education"),
"Provide information and education concerning the clinical findings",
"Determine treatment readiness and assess insight and "+
    "motivation for change",
"Determine if the client is unwilling or unable to make "+
    "changes to improve speech, then provide information "+
    "concerning the issues of change",
"Assist client with committing to the need for change",
"Delineate client and clinician goals and roles in treatment",
new CheckboxListWidget.Header("Voice, Respiration, Speech"),
"Modify abnormalities of posture, tone, and strength",
"Modify respirations",
"Modify phonation, voice onset, and voicing",
"Modify resonance",
"Modify volume",
"Modify articulation",
"Modify syllable stress and sequencing",
"Modify rate",
"Modify suprasegmentals, prosody, rhythm, and intonation",
new CheckboxListWidget.Header(
            "Follow-up Care"),
"Provide alternative modes of communication",
"Establish and reinforce a maintenance plan",
"Provide follow-up care and recommendations to necessary "+
    "professionals",
"Determine level of current functioning at discharge",
"Assess for communication satisfaction",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Adults with CVAs"),
"Improve auditory attention and processing as measured by "+
"decreased frequency of repetition of questions or directions.",
"Improve auditory comprehension of abstract and inferential "+
"information, including understanding and use of strategies to "+
"improve comprehension (i.e meta-cognition:  what do I know, what do I "+
"need to know, what don't I know, etc.)",
"Improve functional expressive language with a specific emphasis on "+
"vocabulary and sequencing via verbal production of language.",
"Improve functional expressive language with a specific emphasis on "+
"vocabulary and sequencing via picture-based or "+
"alternative/augmentative communication system.",
"Improve motor programming, articulatory proficiency, speech "+
"intelligibility, and functional prosody following a visual and "+
"auditory cueing hierarchy.",
"Improve oral strength and coordination via oral-motor exercises for "+
"the tongue, lips, and jaw.",
"Improve rate of speech, pitch, loudness, and voice quality for "+
"functional speech.",
"Improve fluency of speech for speaking and reading.",
"Improve swallowing abilities via postures and maneuvers.",
"Improve turn-taking in conversation with increased ability to "+
"sequence information, follow temporal concepts, and increased "+
"question asking or initiation.",
"Improve reading comprehension skills related to understanding of "+
"main ideas, memory and understanding of facts and details, "+
"inferencing and negative questioning.",
"Improve ability to write and spell following a hierarchy of letters, "+
"single words, phrases, sentences, paragraphs, and stories.",
"Improve overall social pragmatic functioning involving body language, "+
"social scenarios and \"scripting\", facial expressions, eye contact, "+
"problem solving, etc.",
"Family training as to methods of facilitating improved language and "+
"social skills.",
"Improve executive functioning with an increased ability to initiate, "+
"plan, prioritize, organize and follow through on multi-step tasks "+
"with self-monitoring.",
"Improve executive functioning with an increased ability to problem "+
"solve tasks involved in Activities of Daily Living.",
"Improve functional memory via internal and external compensatory "+
"strategies.",
new CheckboxListWidget.Header("LTG (Long Term Goal): Children/Adolescent"),
"Attention training with focus on attention to task, task completion, "+
"verbal control, refocusing, organized self-talk, and timed task "+
"mastery.",
"Improve study skills with focus on organization, assignment "+
"calendaring, task completion and delivery, and homework management.",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Children/Adolescent: Increase focus on tasks"),
"Provide enclosed work areas",
"Locate seat near peer role model or teacher",
"Locate seat with less efficient ear next to the wall, ability to "+
"turn head to listen in the direction that the teacher typically "+
"stands. Allowed to sit sideways in seat and adjust position to "+
"locate primary speaker. Do not seat next to noisy peers, air "+
"conditioners, or doorways.",
"Post daily schedule",
"Establish a relaxation zone/planned movement period. Allow standing "+
"in the back of the room for longer lectures.",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Children/Adolescent: Improve Social Skills"),
"Pair with a study-buddy",
"Encourage observation of social detail",
"Establish cooperative groups",
"Limit time/area in classroom",
"Provide scripts and direct instruction for how to behave in "+
"different situations",
"Assume all social skills must be taught",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Children/Adolescent: Think before acting (decrease impulsivity)"),
"Verbalize mental processing (allow individual to problem-solve aloud)",
"Identify/rehearse/practice interactions (encourage metacognitive skills)",
"Practice Stop-Think-Talk-Do (allow silent thinking time without interruption)",
"Identify support people (allow quiet interaction for clarification of directions during class time)",
"Wait before responding (use sticky notes to jot answer if there is a fear of forgetting)",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Children/Adolescent: Promote positive behavior"),
"Develop individualized and consistent behavior (structure and consistency in organizing the environment).",
"Reward behaviors you want to see again.",
"Ignore behaviors you want to extinguish.",
"Teach behaviors you want to see. goals/consequences/rewards",
"Provide frequent feedback (I see _____).",
"Use high stimulation rewards: computer games/sports",
"Establish charting/punch cards for tracking behavior",
"Encourage self-monitoring",
"Use verbal/non-verbal encouragement",
"Provide redirection suggestions",
"Use non-verbal cues",
"Teach acceptable refusal behaviors, \"I prefer ______.\"",
new CheckboxListWidget.Header(
            "LTG (Long Term Goal): Children/Adolescent: Promote consistency in work performance"),
"Give work sheets 1 at a time",
"Establish 3 goals for achievement (recognize and reward completion of goals)",
"Establish simple reward system (keep it consistent between providers)",
"Organize work before leaving school",
"Use 1 three ring binder for all classes",
"Supervise clean desk/notebook at home and in classroom",
"Enforce \"check your work policy\"",
"Provide individual daily organization times with teacher/peer role model",
"Encourage word processing, spell check programs, visual thesaurus, and "+
"electronic dictionaries"
            });
    }

    /**
     * Appends each element in array order, so the order written in the static block is the order
     * shown; an empty array adds nothing.
     */
    private static void _add(DefaultListModel m, Object[] elements)
    {
        for(int i=0; i<elements.length; i++)
        {
            // Elements are stored as given, headers and strings alike; duplicates are not
            // filtered.
            m.addElement(elements[i]);
        }
    }

    /**
     * Builds the widget tree in three stacked rows: an info and games row, the note tabs, and a
     * button row. It only creates and places widgets; values come from reloadData and formats from
     * the constructor.
     */
    private void _initGUI()
    {
        // The outer GridBagLayout stacks rows at gridy 0, 1 and 2, all in column 0.
        this.setLayout(new GridBagLayout());
        {
            JPanel panel = new JPanel();
            // GridLayout with one row and zero columns makes as many equal-width columns as
            // children: info on the left, games on the right, in adding order.
            panel.setLayout(new GridLayout(1, 0));
            GridBagConstraints panelConstraints = new GridBagConstraints();
            panelConstraints.fill = GridBagConstraints.BOTH;
            // Row 0 has weighty 1.0 against 3.0 for the tabs, so extra height is split about 1:3;
            // 400 spare pixels would give roughly 100 here and 300 to the tabs.
            panelConstraints.weighty = 1.0;
            panelConstraints.weightx = 1.0;
            panelConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
            panelConstraints.gridx = 0;
            panelConstraints.gridy = 0;
            this.add(panel, panelConstraints);
            {
                JPanel infoPanel = new JPanel();
                // GridLayout does not use the constraints object passed here; the order of adding
                // alone places the panel.
                panel.add(infoPanel,
                          new GridBagConstraints());
                infoPanel.setLayout(new GridBagLayout());
                {
                    // Row 0, spanning both columns; the "Client Name" text is replaced by the real
                    // name in reloadData.
                    _wName = new JLabel();
                    GridBagConstraints nameConstraints =
                        new GridBagConstraints();
                    nameConstraints.anchor = GridBagConstraints.WEST;
                    nameConstraints.gridwidth = 2;
                    nameConstraints.gridy = 0;
                    nameConstraints.gridx = 0;
                    nameConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    infoPanel.add(_wName, nameConstraints);
                    _wName.setText("Client Name");
                }
                {
                    // Row 1, stretched horizontally across both columns.
                    _wDateTime = new JSpinner();
                    GridBagConstraints dateConstraints =
                        new GridBagConstraints();
                    dateConstraints.weightx = 1.0;
                    dateConstraints.fill = GridBagConstraints.HORIZONTAL;
                    dateConstraints.gridwidth = 2;
                    dateConstraints.gridy = 1;
                    dateConstraints.gridx = 0;
                    dateConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    infoPanel.add(_wDateTime, dateConstraints);
                    // A date model is installed here because the DateEditor set in the constructor
                    // only works with SpinnerDateModel.
                    _wDateTime.setModel(new SpinnerDateModel());
                }
                {
                    JLabel notesLabel = new JLabel();
                    GridBagConstraints notesLabelConstraints =
                        new GridBagConstraints();
                    notesLabelConstraints.anchor = GridBagConstraints.WEST;
                    notesLabelConstraints.gridy = 2;
                    notesLabelConstraints.gridx = 0;
                    notesLabelConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    infoPanel.add(notesLabel, notesLabelConstraints);
                    // The mnemonic works together with setLabelFor below: Alt+N moves focus to the
                    // notes area.
                    notesLabel.setDisplayedMnemonic(KeyEvent.VK_N);
                    notesLabel.setText("Notes:");
                    // Shares row 2 with the Notes label, anchored east in column 1.
                    _wPrintNotes = new JCheckBox();
                    GridBagConstraints printNotesConstraints =
                        new GridBagConstraints();
                    printNotesConstraints.anchor = GridBagConstraints.EAST;
                    printNotesConstraints.gridy = 2;
                    printNotesConstraints.gridx = 1;
                    printNotesConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    infoPanel.add(_wPrintNotes, printNotesConstraints);
                    _wPrintNotes.setMnemonic(KeyEvent.VK_I);
                    _wPrintNotes.setText("Print Notes");
                    {
                        // Row 3 is the only row in the info panel with weighty, so the notes area
                        // takes all extra height.
                        JScrollPane scrollPane = new JScrollPane();
                        GridBagConstraints notesScrollConstraints =
                            new GridBagConstraints();
                        notesScrollConstraints.fill = GridBagConstraints.BOTH;
                        notesScrollConstraints.weighty = 1.0;
                        notesScrollConstraints.weightx = 1.0;
                        notesScrollConstraints.gridwidth = 2;
                        notesScrollConstraints.gridy = 3;
                        notesScrollConstraints.gridx = 0;
                        notesScrollConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        infoPanel.add(scrollPane, notesScrollConstraints);
                        {
                            _wNotes = new JTextArea();
                            // Links the label to the text area so the label's mnemonic targets it.
                            notesLabel.setLabelFor(_wNotes);
                            scrollPane.setViewportView(_wNotes);
                            // Wrapping at word boundaries keeps long notes inside the visible
                            // width instead of scrolling horizontally.
                            _wNotes.setWrapStyleWord(true);
                            _wNotes.setLineWrap(true);
                        }
                    }
                }
                {
                    // Row 4, full width; opens the client's storage directory.
                    JButton showSavedFilesButton = new JButton();
                    GridBagConstraints showSavedFilesConstraints =
                        new GridBagConstraints();
                    showSavedFilesConstraints.weightx = 1.0;
                    showSavedFilesConstraints.fill = GridBagConstraints.HORIZONTAL;
                    showSavedFilesConstraints.gridwidth = 2;
                    showSavedFilesConstraints.gridy = 4;
                    showSavedFilesConstraints.gridx = 0;
                    showSavedFilesConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    infoPanel.add(showSavedFilesButton, showSavedFilesConstraints);
                    showSavedFilesButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            _showStorageDir();
                        }
                    });
                    showSavedFilesButton.setText("Show Saved Files");
                }
            }
            {
                // Second column of the top row; constraints are ignored by its parent's
                // GridLayout, as with the info panel.
                JPanel gamesPanel = new JPanel();
                panel.add(gamesPanel,
                          new GridBagConstraints());
                gamesPanel.setBorder(new TitledBorder(
                    null, "Games:",
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
                gamesPanel.setLayout(new GridBagLayout());
                {
                    // Row 0 spanning both columns, with all extra space in the games panel.
                    JScrollPane reportScrollPane = new JScrollPane();
                    GridBagConstraints reportScrollConstraints =
                        new GridBagConstraints();
                    reportScrollConstraints.gridwidth = 2;
                    reportScrollConstraints.fill = GridBagConstraints.BOTH;
                    reportScrollConstraints.weighty = 1.0;
                    reportScrollConstraints.weightx = 1.0;
                    reportScrollConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    reportScrollConstraints.gridy = 0;
                    reportScrollConstraints.gridx = 0;
                    gamesPanel.add(reportScrollPane, reportScrollConstraints);
                    {
                        _wReportList = new JList();
                        // Only one report can be selected at a time.
                        _wReportList.setSelectionMode(
                            ListSelectionModel.SINGLE_SELECTION);
                        _wReportList.addMouseListener(new MouseAdapter()
                        {
                            public void mouseClicked(MouseEvent evt)
                            {
                                // Only double clicks open a report; single clicks just select.
                                if(evt.getClickCount() == 2)
                                {
                                    JList l = (JList)evt.getSource();
                                    // locationToIndex returns the closest cell, so a double click
                                    // in the empty space below the last entry opens the last
                                    // report; it returns -1 only when the list is empty.
                                    int index = l.locationToIndex(evt.getPoint());
                                    if(index >= 0)
                                    {
                                        // The element is taken from the model at the clicked
                                        // index, not from the selection.
                                        openReportWindow((Report)l.getModel().getElementAt(index));
                                    }
                                }
                            }
                        });
                        reportScrollPane.setViewportView(_wReportList);
                    }
                }
                {
                    JButton viewButton = new JButton();
                    viewButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent evt)
                        {
                            _viewGameReport();
                        }
                    });
                    GridBagConstraints viewConstraints =
                        new GridBagConstraints();
                    // weightx 1.0 with an east anchor pushes View to the right edge of column 0,
                    // so it sits next to Remove.
                    viewConstraints.anchor = GridBagConstraints.EAST;
                    viewConstraints.weightx = 1.0;
                    viewConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    viewConstraints.gridy = 1;
                    viewConstraints.gridx = 0;
                    gamesPanel.add(viewButton, viewConstraints);
                    viewButton.setMnemonic(KeyEvent.VK_V);
                    viewButton.setText("View");
                }
                {
                    // Column 1 of row 1; removes the selected reports after confirmation.
                    JButton removeButton = new JButton();
                    removeButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            _removeGameReport();
                        }
                    });
                    GridBagConstraints removeConstraints =
                        new GridBagConstraints();
                    removeConstraints.anchor = GridBagConstraints.EAST;
                    removeConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                    removeConstraints.gridy = 1;
                    removeConstraints.gridx = 1;
                    gamesPanel.add(removeButton, removeConstraints);
                    removeButton.setMnemonic(KeyEvent.VK_E);
                    removeButton.setText("Remove");
                }
            }

            JTabbedPane tabbedPane;
            {
                tabbedPane = new JTabbedPane();
                GridBagConstraints tabConstraints =
                    new GridBagConstraints();
                tabConstraints.fill = GridBagConstraints.BOTH;
                // weighty 3.0 gives the tabs three times the extra height of the top row.
                tabConstraints.weighty = 3.0;
                tabConstraints.weightx = 1.0;
                tabConstraints.gridx = 0;
                tabConstraints.gridy = 1;
                tabConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                this.add(tabbedPane, tabConstraints);
            
                {
                    // Tabs are added in Subjective, Objective, Assessment, Plan order; the fields'
                    // order here only matters for tab position.
                    _wSNotes = new SOAPNoteEditor();
                    _wSNotes.setInstructions(
                        "<html>Subjective information (e.g., qualitative "+
                            "information, behavior, affect, direct quotes)</html>");
                    tabbedPane.addTab("Subjective", null, _wSNotes, null);
                }
                {
                    _wONotes = new SOAPNoteEditor();
                    _wONotes.setInstructions(
                        "<html>Objective Information (e.g., measurable facts, "+
                            "scores, percentages)</html>");
                    tabbedPane.addTab("Objective", null, _wONotes, null);
                }
                {
                    _wANotes = new SOAPNoteEditor();
                    _wANotes.setInstructions(
                        "<html>Analysis (e.g., your interpretation, impressions, "+
                            "assessment of the S and O)</html>");
                    tabbedPane.addTab("Assessment", null, _wANotes, null);
                }
                {
                    _wPNotes = new SOAPNoteEditor();
                    _wPNotes.setInstructions(
                        "<html>Plan (e.g., new levels for next session, "+
                            "\"continue with reduced prompting\")</html>");
                    tabbedPane.addTab("Plan", null, _wPNotes, null);
                }
            }
            {
                // Row 2 has no weighty, so the button bar keeps its preferred height while the
                // window grows.
                JPanel buttonPanel = new JPanel();
                buttonPanel.setLayout(new GridBagLayout());
                GridBagConstraints buttonPanelConstraints =
                    new GridBagConstraints();
                buttonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                buttonPanelConstraints.weightx = 1.0;
                buttonPanelConstraints.gridx = 0;
                buttonPanelConstraints.gridy = 2;
                buttonPanelConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
                this.add(buttonPanel, buttonPanelConstraints);
                {
                    {
                        JButton createReportButton = new JButton();
                        createReportButton.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent evt)
                            {
                                // Saves and then asks for an export level.
                                _createReport();
                            }
                        });
                        createReportButton.setMnemonic(KeyEvent.VK_R);
                        createReportButton.setText("Create Report...");
                        GridBagConstraints createReportConstraints =
                            new GridBagConstraints();
                        createReportConstraints.gridy = 0;
                        createReportConstraints.gridx = 0;
                        createReportConstraints.anchor =
                            GridBagConstraints.WEST;
                        // weightx 1.0 together with a west anchor keeps Create Report on the left
                        // and lets its cell absorb spare width.
                        createReportConstraints.weightx = 1.0;
                        createReportConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        buttonPanel.add(createReportButton,
                                        createReportConstraints);
                    }
                    {
                        JButton okButton = new JButton();
                        okButton.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent evt)
                            {
                                // OK and Cancel differ only in the boolean passed to
                                // CMWindow.close: true here.
                                CMWindow.close(SessionView.this, true);
                            }
                        });
                        okButton.setText("OK");
                        GridBagConstraints okConstraints =
                            new GridBagConstraints();
                        okConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        okConstraints.gridy = 0;
                        okConstraints.gridx = 1;
                        buttonPanel.add(okButton, okConstraints);
                    }
                    {
                        JButton cancelButton = new JButton();
                        cancelButton.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent evt)
                            {
                                // Same close call as OK, but with false.
                                CMWindow.close(SessionView.this, false);
                            }
                        });
                        cancelButton.setText("Cancel");
                        GridBagConstraints cancelConstraints =
                            new GridBagConstraints();
                        cancelConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        cancelConstraints.gridy = 0;
                        cancelConstraints.gridx = 2;
                        buttonPanel.add(cancelButton, cancelConstraints);
                    }
                    {
                        JPanel launchPanel = new JPanel();
                        launchPanel.setLayout(new BorderLayout());
                        {
                            GridBagConstraints launchConstraints =
                                new GridBagConstraints();
                            launchConstraints.anchor = GridBagConstraints.EAST;
                            launchConstraints.weightx = 1.0;
                            launchConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                            launchConstraints.gridy = 0;
                            // Column 4 leaves column 3 empty; an empty GridBag column takes no
                            // width, and weightx 1.0 with an east anchor pushes the launch button
                            // to the right edge.
                            launchConstraints.gridx = 4;
                            buttonPanel.add(launchPanel, launchConstraints);
                            {
                                // Placed in the center of a BorderLayout panel so hiding it in the
                                // constructor leaves that cell empty.
                                _wLaunchGame = new JButton();
                                launchPanel.add(_wLaunchGame,
                                              BorderLayout.CENTER);
                                _wLaunchGame.addActionListener(new ActionListener()
                                {
                                    public void actionPerformed(ActionEvent evt)
                                    {
                                        _showLaunchGameMenu();
                                    }
                                });
                                // Alt+G opens the game menu, in the same way a click does.
                                _wLaunchGame.setMnemonic(KeyEvent.VK_G);
                                _wLaunchGame.setText("Launch Game...");
                            }
                        }
                    }
                }
            }
        }
    }

}
