/*
 * Shows the program's error dialogs: each show method pairs a fixed explanation and title with the
 * failure and hands them to showError. showError logs the throwable, then shows a modal dialog
 * with the explanation, the exception's class name and its message, and two choices. If the user
 * picks the bug report choice, an error report is built from the throwable and shown in a new
 * CMWindow wrapping an ErrorReportWindow. Callers only pass in the context each message needs,
 * such as a game, file, client name or exporter.
 */
package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ErrorReport;
import com.taltevex.clientmanager.export.Exporter;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.SessionLoadException;
import com.taltevex.cmapp.CMApplication;

import java.io.File;

import javax.swing.JOptionPane;

/** Shows the standard error dialogs. **/
public class ErrorMessages {
  public static void showCouldntStartGame(Exception e, Game ourGame) {
    // Start failures are logged here with the game title as context; showError then passes the
    // same exception to the logger again, without that context.
    CMLogger.logException("While starting " + ourGame.getTitle() + ":", e);

    showError(
          "There was a problem starting the game.  The most likely reason\n" +
          "for this is the game was moved from the location where it was\n" +
          "originally installed.  Try adding the game again using the\n" +
          "\"Add Game\" menu option in the \"Titles\" menu.",
          "Couldn't start " + ourGame.getTitle(),
          e);
  }

  public static void showCouldntLoadGame(File selectedGame, Exception e) {
    // Only the file's name, not its full path, goes into the message.
    showError(
          "The game plugin you chose -- " + selectedGame.getName() +
          " -- could not be\n" +
          "loaded.  This may be because it is not a game\n" +
          "plugin, or because it is too new or too old for\n" +
          "this version of Client Manager.",
          "Couldn't Load Game Plugin", e);
  }

  public static void showCouldntLoadSettings(Exception e) {
    showError(
          "Client Manager couldn't load your settings.  It is\n" +
          "likely that this is a problem with the configuration\n" +
          "of your computer.  If this problem persists, please\n" +
          "contact Quillfern technical support.",
          "Couldn't load settings", e);
  }

  public static void showCouldntSaveSettings(Exception e) {
    showError(
          "Client Manager couldn't save your settings.  It is\n" +
          "likely that this is a problem with the configuration\n" +
          "of your computer.  If this problem persists, please\n" +
          "contact Quillfern technical support.",
          "Couldn't save settings", e);
  }

  public static void showCouldntLoadClient(ClientLoadException e) {
    showError(
          "Client Manager couldn't load data for '" + e.getClientKey() + "'.\n" +
          "You might try restarting Client Manager to see if that\n" +
          "helps.  If this problem persists, please contact Quillfern\n" +
          "technical support.",
          "Couldn't load client data", e);
  }

  public static void showCouldntSaveData(Exception e) {
    showError(
          "Client Manager couldn't save some client data.\n" +
          "You might try restarting Client Manager to see if that\n" +
          "helps.  If this problem persists, please contact Quillfern\n" +
          "technical support.",
          "Couldn't save client data", e);
  }

  public static void showCouldntRenameClient(Exception e, String oldName,
    String newName)
  {
    showError(
          "Client Manager couldn't rename your client '" + oldName +
          "' to '" + newName + "'.",
          "Couldn't rename client", e);
  }

  public static void showCouldntLoadSession(SessionLoadException e) {
    // When the exception carries no client, the text falls back to "some session data", so the
    // sentence still reads whole; the title is the same one used for client load failures.
    showError(
          "Client Manager couldn't load " +
          (e.getClient() != null ? ("data for '" + e.getClient().getName() + "'.\n") : "some session data.\n") +
          "You might try restarting Client Manager to see if that\n" +
          "helps.  If this problem persists, please contact Quillfern\n" +
          "technical support.",
          "Couldn't load client data", e);
  }

  public static void showCouldntSaveSession(Exception e) {
    showError(
          "Client Manager couldn't save some session data.\n" +
          "You might try restarting Client Manager to see if that\n" +
          "helps.  If this problem persists, please contact Quillfern\n" +
          "technical support.",
          "Couldn't save session data", e);
  }
 
  public static void showCouldntExport(Exporter ex, Exception e) {
    showError(
          "Client Manager couldn't save '" + ex.getTitle() + "'.\n" +
          "You might try restarting Client Manager to see if that\n" +
          "helps.  If this problem persists, please contact Quillfern\n" +
          "technical support.",
          "Couldn't export file", e);
  }

  public static void showCouldntSaveRawData(Exception e) {
    showError(
          "Client Manager couldn't save your raw data.  You might\n" +
          "want to try saving it in a different place, or clearing\n" +
          "more space on your hard disk.",
          "Couldn't save raw data", e);
  }

  public static void showCouldntSaveImage(Exception e) {
    showError(
          "Client Manager couldn't save your image.  You might\n" +
          "want to try saving it in a different place, or clearing\n" +
          "more space on your hard disk.",
          "Couldn't save image", e);
  }

  public static void showCouldntParseReport(String errString) {
    // There is no exception object here, so the error string is wrapped in a new Exception to give
    // showError something to log and display; the dialog will then show java.lang.Exception as the
    // type.
    showError(
          "Client Manager can't understand a report which was provided\n" +
          "by a game.  The report's information may have been forgotten.\n" +
          "This isn't usually supposed to happen; please contact Quillfern\n" +
          "technical support for assistance.",
          "Couldn't read report", new Exception(errString));
  }

  public static void showCouldntShowGraph(Exception e) {
    showError("Client Manager couldn't display the graph you requested.",
              "Couldn't show graph", e);
  }

  public static void showCouldntShowRawData(Exception e) {
    showError("Client Manager couldn't display the raw data you requested.",
              "Couldn't show raw data", e);
  }

  public static void showCouldntOpenStorage(Exception e) {
    showError(
          "Client Manager couldn't open the client's saved files.\n" +
          "This is usually due to a problem with the configuration\n" +
          "of your computer.  Please contact Quillfern technical\n" +
          "support for assistance.",
          "Couldn't open saved files", e);
  }

  /** Called whenever we get a Throwable we don't specifically know how to handle. **/
  public static void showUnexpectedError(Throwable t) {
    // Accepts any Throwable, Errors included, and shows them all under the same generic title and
    // advice.
    showError(
            "An unexpected error has occurred.  You may be able to\n" +
            "continue using the program, however we recommend you save\n" +
            "your work and restart the program.\n\n" +
            "If this same error occurs again, please contact technical\n" +
            "support.  We're sorry for the inconvenience.",
            "Oops!", t);
  }

  /** Shows an error message with the specified title bar text and
   ** error message, plus the exception's message and type. **/
  public static void showError(String message, String title, Throwable t) {
    int response;
    
    // Logging comes before the dialog, so the failure is recorded even while the modal dialog is
    // still waiting for the user.
    CMLogger.logException(t);

    // With two custom labels, showOptionDialog returns the index of the chosen label: 0 for "OK",
    // 1 for "Report as Bug", or -1 (CLOSED_OPTION) if the dialog is closed; the null parent means
    // the dialog is not tied to any window.
    response = JOptionPane.showOptionDialog(null,
                 message + "\n\n" +
                 "The error given by the computer was:\n\n" +
                 t.getClass().getName() + "\n" +
                 t.getMessage(),
                 title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, 
                 null, new String[] { "OK", "Report as Bug" }, "OK");

    // NO_OPTION equals 1, the index of "Report as Bug"; OK (0) and closing the dialog (-1) both
    // fall through and do nothing more.
    if (response == JOptionPane.NO_OPTION) { // They actually clicked on Report as Bug.
      ErrorReport rpt = CMApplication.makeErrorReport(t);
      // The report window never gets setParentWindow, so it stands alone rather than as a child of
      // any CMWindow; its constructor already calls reloadData, so only making it visible is left.
      final CMWindow rptWin = new CMWindow(new ErrorReportWindow(rpt));

      rptWin.setVisible(true);
    }
  }
}
