package com.galvovo.uimodel;

import com.galvovo.properties.Messages;
import com.galvovo.ui.AppDefaults;
import com.galvovo.ui.Command;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Holds the Swing models shared by the views, so state changed here shows in every bound
 * component. SUMO is the single shared instance used by the table model.
 */
public class SudokuUIModel {

  /** The bundle... */
  private static final String BUNDLE_NAME = "com.galvovo.properties.actions"; //$NON-NLS-1$

  /** The shared UI model instance. */
  public static final SudokuUIModel SUMO = new SudokuUIModel();

  /** Applications defaults. */
  private AppDefaults defaults = null;

  /** The input type doc is set to value or candidate mode. */
  private PlainDocument inputTypeDoc = null;

  /** The level model keeps the difficulty level that should be applied. */
  private DefaultListSelectionModel levelModel = null;

  /** Set this to mark possible cells for this digit. */
  private PlainDocument markDigitDoc = null;

  /** Displays messages. */
  private PlainDocument messageDoc = null;

  /** The level doc. */
  private PlainDocument levelDoc = null;

  /** The load/create model. Holds the progress of the current task. */
  private DefaultBoundedRangeModel progressModel = null;

  /**
   * Selection state of the tracker checkbox, read through isTracking.
   */
  private DefaultButtonModel trackerModel = null;

  /** The final value validation. */
  private DefaultButtonModel validateModel = null;

  /** The candidate mode value.*/
  private DefaultButtonModel candidateModel = null;

  /** Timer to reset the message field after some seconds. */
  private Timer messageTimer = null;

  /**
   * Instantiates a new sudoku ui model.
   */
  public SudokuUIModel() {
    inputTypeDoc = new PlainDocument();
    messageDoc = new PlainDocument();
    markDigitDoc = new PlainDocument();
    progressModel = new DefaultBoundedRangeModel();
    trackerModel = new DefaultButtonModel();
    levelModel = new DefaultListSelectionModel();
    levelDoc = new PlainDocument();
    validateModel = new DefaultButtonModel();
    candidateModel = new DefaultButtonModel();
    defaults = new AppDefaults();
    defaults.addResourceBundle(BUNDLE_NAME);
    // Fires once 10000 ms after a message, running resetMessage through Command, which stops the
    // timer again.
    messageTimer = new Timer(10000, new Command(this, "resetMessage", defaults));
  }

  /** @category Plumbing Utilities
  * Replaces the value in 'doc' with the content of 'value'.
  */
  private void changePlainDoc(PlainDocument doc, String value) {
    try {
      // Replacing from offset 0 over the whole length swaps the text in one edit, so listeners see
      // one change and an empty value clears the document.
      doc.replace(0, doc.getLength(), value, null);
    } catch (BadLocationException e) {
      // A failed replace leaves the old text and is only logged, so callers never see an
      // exception.
      System.err.println("Couldn't set message=" + value); //$NON-NLS-1$
      e.printStackTrace();
    }
  }

  /** Resets the message field to the value kept in the levelDoc. */
  public void resetMessage() {
    // Falls back to the empty string when levelDoc cannot be read, so the message field is then
    // cleared.
    String reset = ""; //$NON-NLS-1$
    try {
      reset = levelDoc.getText(0, levelDoc.getLength());
    } 
    catch (BadLocationException e) {
      // Cannot reset ...
    }
    // Stopped here because the timer repeats by default, and resetMessage is its own action.
    messageTimer.stop();
    changePlainDoc(messageDoc, reset);
  }

  // BEGIN_MODEL ACCESSORS
  public DefaultButtonModel getCandidateModel() {
    return candidateModel;
  }

  public AppDefaults getDefaults() {
    return defaults;
  }

  public PlainDocument getInputTypeDoc() {
    return inputTypeDoc; 
  }

  public PlainDocument getMarkDigitDoc() {
    return markDigitDoc;
  }
  
  public PlainDocument getLevelDoc() {
    return levelDoc;
  }

  public DefaultListSelectionModel getLevelModel() {
    return levelModel;
  }
 
  public PlainDocument getMessageDoc() {
    return messageDoc; 
  }

  public DefaultBoundedRangeModel getProgressModel() {
    return progressModel;
  }

  public DefaultButtonModel getTrackerModel() {
    return trackerModel;
  }

  public DefaultButtonModel getValidateModel() {
    return validateModel;
  }
  // END_MODEL ACCESSORS

  /**
   * Inits the progress model. Set the value and the maximum.
   * 
   * @param value
   *          the value
   * @param maximum
   *          the maximum
   */
  public void initProgressModel(final int value, final int maximum) {
    // The value is set before the maximum, and a bounded range model clamps the value to its
    // current range, so a value above the old maximum is cut down.
    progressModel.setValue(value);
    progressModel.setMaximum(maximum);
  }

  /** Update the candidate mode text. 
   * @param text The text to display.
   */
  public void inputType(final String text) {
    changePlainDoc(inputTypeDoc, text);
  }

  /** Indicates whether candidate mode is selected.
   * @return the state of the candidate selector.
   */
  public boolean isCandidateMode() {
    return candidateModel.isSelected();
  }

  /**Show the progress. 
   * @return The state of the tracker checkbox
   * */
  public boolean isTracking(){
    return trackerModel.isSelected();
  }
  
  /**
   * Is validate on run selected.
   *
   * @return true, if is validate selected
   */
  public boolean isValidateSelected() {
    return validateModel.isSelected();
  }

  /**
   * Message.
   * 
   * @param value
   *          the value
   */
  public void message(final String value) {
    changePlainDoc(messageDoc, value);
    // Only a non-empty message starts the countdown, so clearing the field leaves the timer alone;
    // value must not be null.
    if (value.length() > 0) {
      messageTimer.restart();
    }
  }

  /**
   * Sets the mark digit.
   *
   * @param markDigit the new mark digit
   */
  public void setMarkDigit(String markDigit) {
    changePlainDoc(markDigitDoc, markDigit);
  }

  /**
   * Sets the progress of the current calculation.
   * Make sure to stop the progress at 100%.
   *
   * @param progress the new progress
   */
  public void setProgress(int progress) {
    // Values at or above the maximum are ignored, so the bar stops short of full until
    // initProgressModel sets it.
    if(progress < progressModel.getMaximum()) {
      progressModel.setValue(progress);
    }
  }
  
  /**
   * Toggle candidate mode.
   */
  public void toggleCandidateMode() {
    // The label is chosen from the state after the flip, so the text always matches the new mode.
    candidateModel.setSelected(!isCandidateMode());      
    inputType(Messages.getString(isCandidateMode() ?
        "SudokuTable.EnterCandidate" : "SudokuTable.EnterValue")); //$NON-NLS-1$
  }

  /**
   * Sets the candidate mode.
   */
  public void setCandidateMode() {
    candidateModel.setSelected(true);
    inputType(Messages.getString("SudokuTable.EnterCandidate")); //$NON-NLS-1$
    
  }

  /**
   * Sets the value mode.
   */
  public void setValueMode() {
    candidateModel.setSelected(false);
    inputType(Messages.getString("SudokuTable.EnterValue")); //$NON-NLS-1$    
  }

  /**
   * Toggle show tracker.
   */
  public void toggleShowTracker() {
    trackerModel.setSelected( !trackerModel.isSelected());      
  }

  /**
   * Toggle validate on run.
   */
  public void toggleValidateOnRun() {
    validateModel.setSelected( !validateModel.isSelected());      
  }

  /**
   * Sets the validate on run.
   *
   * @param value the new validate on run
   */
  public void setValidateOnRun(boolean value) {
    validateModel.setSelected(value);
  }
}
