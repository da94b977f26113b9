package com.taltevex.cmapp;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GamePluginManager;
import com.taltevex.clientmanager.model.PluginInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class searches entire hard drives, registering new or updated
 * game plugins.  It's a thread so that it can take place in the background.
 */
public class GameSearcher extends Thread
  {
  /**
   * The constructor starts the thread and then blocks in setVisible when the dialog is modal. run
   * hides the dialog when the search ends.
   */
  public GameSearcher(JDialog d, JButton stopBtn)
    {
    _progressDlg = d;
    _foundAPlugin = false;
    _cancel = false;
    // _cancel is read by the worker thread without synchronization; the worker only checks it
    // between directories and files.
    stopBtn.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent evt)
        { _cancel = true; }
      });
    start();

    // Show the window...
    _progressDlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    _progressDlg.setVisible(true);
    }


  public void run()
    {
    try
      {
      // On Windows, look in the program folders of every drive...
      if (ClientManager.isRunningOnWindows())
        {
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++)
          {
          // Folders that do not exist give null from listFiles and are skipped.
          File programFiles = new File(roots[i], "Program Files");
          File programFilesX86 = new File(roots[i], "Program Files (x86)");
          _searchForNew(programFiles, 1);
          _searchForNew(programFilesX86, 1);
          }
        }

      // Elsewhere, we look in the following directories:
      // --> The current working directory
      // --> The 'Applications' folder
      // --> The '/Users' and '/home' folders
      else {
        File current = new File(System.getProperty("user.dir"));
        File applications = new File("/Applications");
        File users = new File("/Users");
        File home = new File("/home");
        _searchForNew(current, 1);
        _searchForNew(applications, 1);
        _searchForNew(users, 1);
        _searchForNew(home, 1);
        }
      }

    catch (InterruptedException e)
      { _foundAPlugin = true; }

    // Tell the user...
    if (!_foundAPlugin)
      JOptionPane.showMessageDialog(null,
        "ClientManager did not find any new games during its search.\n\n"+
        "If you have installed a new game, please use the\n"+
        "\"Add Game\" menu option from the \"Titles\" menu to\n"+
        "locate the game.", "No New Games Found", JOptionPane.INFORMATION_MESSAGE);

    // Hide the window, on the event thread: a search that ends before the constructor shows the
    // modal dialog then still closes it once it is shown
    SwingUtilities.invokeLater(() -> _progressDlg.setVisible(false));
    }


  /**
   * Search a directory for new plugins.  If one is found, attempt to load it.
   */
  @SuppressWarnings("unchecked")
private void _searchForNew(File dir, int depth)
    throws InterruptedException
    {
    File[] list = dir.listFiles();
    // Depth is capped at 20, which also stops loops through symlinked directories. listFiles has
    // already run by this point.
    if (depth > 20) return;
    if (_cancel) throw new InterruptedException();
    if(list == null)
    	return;
    // Don't look through ClientManager's plugin directory; we've already
    // found all the games there...
    if (dir.getAbsoluteFile().equals(_pm.getPluginDir().getAbsoluteFile()))
      return;

    // Sort it...
    Arrays.sort(list, new Comparator()
      {
      // The order is by name only and is case-sensitive, so it is deterministic but not
      // alphabetical across cases.
      public int compare(Object o1, Object o2)
        {
        File f1 = (File)o1;
        File f2 = (File)o2;
        return f1.getName().compareTo(f2.getName());
        }
      });

    // Go through everything, but skip things which start with
    // '.'...
    for (int i = 0; i < list.length; i++)
      {
      if (_cancel) throw new InterruptedException();
      if (!list[i].getName().startsWith(".")) {
        if (list[i].isDirectory())
          _searchForNew(list[i], depth + 1);
        else if (list[i].getName().endsWith(".jar"))
          _tryLoadingPlugin(list[i]);
      }
      }
    }


  /**
   * Try to load a plugin file, if it's a game we don't already know about.
   */
  private void _tryLoadingPlugin(File plugin)
    throws InterruptedException
    {
    try
      {
      PluginInfo pinfo = new PluginInfo(plugin, plugin);

      // Try to load it, if we don't know about it already...
      if (_pm.getGameWithID(pinfo.getGameClassName()) == null)
        {

        Game g = _pm.addPlugin(plugin);
        _foundAPlugin = true;
        // Declining to continue ends the search through the same path as cancelling.
        if (!_continue(g)) throw new InterruptedException();
        }
      }

    catch (Exception e)
      {
      // InterruptedException must pass through; other errors from a single jar are logged and the
      // search goes on.
      if (e instanceof InterruptedException) throw (InterruptedException)e;
      CMLogger.logException("While loading plugin from search: "+
        plugin.getAbsolutePath(), e);
      }
    }


  /**
   * Let the user know about the game we just found, and let them continue, or not.
   */
  private boolean _continue(Game g)
    {
    String gameTitle = g.getTitle();

    // Only a game that can launch prompts the user; others are registered silently.
    if (g.canLaunch())
      {
      int r = JOptionPane.showConfirmDialog(null,
        "Client Manager found the game: "+gameTitle+"\n\n"+
        "Would you like to continue searching?",
        "New Game Found", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      // Let them continue if they want...
      return (r == JOptionPane.YES_OPTION);
      }

    // If the game can't be launched, just keep searching.
    else
      return true;
    }


  private boolean _cancel, _foundAPlugin;
  /**
   * The field is set when the object is created, before the constructor runs, so run can use it.
   */
  private GamePluginManager _pm = ClientManager.getGamePlugins();
  private JDialog _progressDlg;
  }
