package com.taltevex.cmapp;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.ErrorReport;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GameConfig;
import com.taltevex.clientmanager.model.GamePluginManager;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.cmapp.ui.LoginScreen;
import com.taltevex.cmapp.ui.ManagerFrame;
import com.taltevex.cmapp.ui.ManagerMenu;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * The CMApplication class is the application class for ClientManager.
 * It provides an [de]initialization sequence for the application, handles creation
 * of the initial frame, and provides a collection of static methods for handling
 * the main window.
 *
 * @see ClientManager
 */

public class CMApplication extends ClientManager
  {
  /**
   * Entry point of application.
   * 
   * @param args command-line parameters
   */
  public static void main(String args[])
    {
    // -verbose is checked before init so that debug logging is already on during startup.
    for (int i = 0; i < args.length; i++)
      if (args[i].equals("-verbose"))
      	CMLogger.printDebugMessages = true;
    
    try
      {
      // Make sure our data dir is there
      File prefsDir = new File (FileUtils.getUserDataDir(), "Data");
      // The return value of mkdirs is not checked; a failure only shows up later when run.lock is
      // written.
      if (!prefsDir.exists()) prefsDir.mkdirs();
        
      // Make sure there isn't another instance of the program running...
      _checkForOtherInstance(prefsDir, args);

      // Initialize ClientManager before anything...
      ClientManager.init();
      
      // Pushing the queue routes every later AWT event through CMEventQueue, so uncaught UI
      // exceptions reach the error dialog.
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(new CMEventQueue());
      
      // Handle Apple-specific stuff
      if (ClientManager.isRunningOnMac()) _setupMacBarHandler();

      // Handle any cmd-line args
      if (args.length > 0) _handleCmdLineArgs(args);

      // Check the Java Path...
      CMLogger.logDebug("java.class.path = "+System.getProperty("java.class.path"));

      // Start up...
      new LoginScreen(false);
      }

    catch (Exception e)
      { CMLogger.logException(e); }
    }
  
  
  /**
   * Fetch the main window's contents.
   * @return ManagerFrame shown in the main window, if one exists; otherwise null
   */
  public static ManagerFrame getMainWindow()
    { if (_window != null) return (ManagerFrame)_window.getContents(); else return null; }
  
  
  /**
   * Show the main window.
   * 
   * @param ls the LoginScreen its parent window object.
   */
  public static void showMainWindow(LoginScreen ls)
    {
    // Create the window if it doesn't already exist...
    if (_window == null) _window = new CMWindow(new ManagerFrame());

    // If we were called by the login screen, dismiss it...
    if (ls != null) ls.clear();

    // Bring the window to front
    _window.setVisible(true);
    // The first-run prompt needs the window visible, because it uses the window as its dialog
    // parent.
    _window.requestFocus();

    // If this is the first run, and we have no games, ask the user to
    // search for them...
    if (getPrefs().isFirstRun() && 
        getGamePlugins().getAllGames().size() == 0)
      {
      int r = JOptionPane.showConfirmDialog(_window,
        "Client Manager does not know about any games on your\n"+
        "computer.  Would you like to search your computer\n"+
        "for Client Manager-enabled games?\n\n"+
        "You can always add games later from the 'Titles' menu.\n",
        "Search for Games", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      // Search as requested
      if (r == JOptionPane.YES_OPTION)
        new ManagerMenu.SearchGameListener().actionPerformed(null);
      }
    }
  
  
  /**
   * Launch the game for the selected client and the specified game.  This
   * method also creates a session object for the client.
   * 
   * @param game game to launch
   */
  public static void launchGame(Game game)
    {
    Client client;
    try
      {
      ManagerFrame win = getMainWindow();
      // With no main window, the guest path is used and the dialog has no parent.
      client = win != null ? win.getSelectedClient() : null;
      if (client == null)
        {
        int result = JOptionPane.showOptionDialog(win, 
          "You didn't select a client from the list.  Client Manager\n"+
          "will create a 'Guest' client for you, and play the game\n"+
          "using the guest client.", "No client selected", 
          JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, 
          null, new String[] { "Play as Guest", "Cancel" }, "Play as Guest");
        // Index 1 is "Cancel" in the option array. Closing the dialog gives -1, which falls
        // through to playing as guest.
        if (result == 1) return;

        try
          { client = ClientManager.getDatabase().getGuestClient(); }
          
        catch (Exception e)
          { throw new ClientLoadException(e, "Guest"); }
        }
      }

    catch (ClientLoadException e)
      {
      ErrorMessages.showCouldntLoadClient(e);
      return;
      }
      
    // Now, create a session...
    try
      {
      // A new session is added to the chosen client, dated today, before the two-argument launch
      // runs.
      Session s = client.addSession(new SimpleDate());
      launchGame(game, s);
      }
    catch (Exception e)
      { ErrorMessages.showCouldntStartGame(e, game); }
    }
  
  
  /**
   * Launch the specified game with the given session.
   * 
   * @param game game to launch
   * @param session session object to use
   */
  public static void launchGame(Game game, Session session)
    {
    // If we need to log out, do so...
    LoginScreen ls = null;
    // After logout the main window is gone, so getMainWindow is only used in the else branch.
    if (ClientManager.getPrefs().getLogOutOnLaunch())
      {
      ls = logout();
      // null means the frame refused to log out, so the launch is abandoned.
      if (ls == null) return;

      // tell the LS what's going on...
      ls.showSessionAfterLogin(session);
      }

    // Otherwise, save it.
    else if (getMainWindow() != null && getMainWindow().hasUnsavedData())
      getMainWindow().save();

    // Now, launch the game!
    try
      {
      game.launchInBackground(session);
      }
    catch (Exception e)
      { ErrorMessages.showCouldntStartGame(e, game);    	}
    }
  
  
  /**
   * Log out of the main window.  This method closes the main window, and
   * returns a new login screen.
   * 
   * @return new LoginScreen window, or null if the logout didn't happen
   */
  public static LoginScreen logout()
    {
    // First save the client's data...
    ClientManager.save();

    // Now switch to the LoginScreen...
    if (((ManagerFrame)_window.getContents()).logout())
      {
      // The reference is cleared so that the next showMainWindow builds a fresh ManagerFrame.
      _window = null;
      return new LoginScreen(true);
      }
    else return null;
    }
  
  
  /**
   * Close all windows and terminate the application.
   */
  public static void quit()
    {
    // Save everything first
    ClientManager.save();
    
    // Now kill it
    System.exit(0);
    }
  
  
  /**
   * Returns the SVN revision for this build
   * @return SVN revision for the project
   */
  public static String getSVNRevision()
    {
    // getResource returns null if the file is not bundled; rev.openStream would then throw a
    // NullPointerException, which is not caught here.
    URL rev = CMApplication.class.getResource("svn-version.txt");
    BufferedReader rsrc = null;
    StringBuffer buf = new StringBuffer();
    try
      {    
      rsrc = new BufferedReader(
                new InputStreamReader(rev.openStream()));
    
      String l;
      while ((l = rsrc.readLine()) != null)
        {
        // Lines are joined with "\n" and no trailing newline; for example, lines "12" and "3" give
        // "12\n3".
        if (!buf.toString().equals("")) buf.append("\n");
        buf.append(l);
        }
      
      return buf.toString();
      }
    
    catch (IOException e)
      { return ""; }
    
    // Always close...
    finally
      {
      // The close error is swallowed so that it cannot replace the value already returned.
      if (rsrc != null)
        try
          { rsrc.close(); }
        catch (IOException e)
          {}
      }
    }
  
  
  /**
   * Create an error report object for an error.
   * @param t error to report
   * @return ErrorReport object
   */
  public static ErrorReport makeErrorReport(Throwable t)
    {
    // Only the revision part of the version string changes at run time.
    return new ErrorReport("com.taltevex.clientmanager",
      "2.2.0 (rev "+getSVNRevision()+")", t);
    }
  
  
  /**
   * This method reads the command-line parameters and executes the
   * specified operation.
   * 
   * @param args command-line parameters
   */
  private static void _handleCmdLineArgs(String[] args)
    {
    try
      {
      boolean wantHelp = false;
      
      // First, handle flags
      int firstAction = 0;
      // charAt(0) throws on an empty argument; the outer catch reports it and exits with status 1.
      while (firstAction < args.length && args[firstAction].charAt(0) == '-')
        {
        if (args[firstAction].equals("-verbose"))
        	CMLogger.printDebugMessages = true;
        else
          wantHelp = true;
        // Any flag other than -verbose, including an unknown one, asks for help.
        firstAction++;
        }
      
      // Fetch the command-line argument
      if (firstAction < args.length)
        {
        // addGame
        if (args[firstAction].toLowerCase().equals("addgame"))
          {
          // A missing jarfile argument throws ArrayIndexOutOfBoundsException and exits with 1
          // through the catch below.
          GamePluginManager gpm = getGamePlugins();

          // Get the file associated with the game...
          File p = new File(args[firstAction+1]);

          // Add the plugin
          Game g = gpm.addPlugin(p);
          if (g == null)
            {
        	  System.out.println("ClientManager could not load the specified game plugin.");
            System.exit(1);
            }
          
          // Wait for an updated GPM and save things...
          EventQueue.invokeAndWait(new Runnable()
            {
            public void run()
              {
              ClientManager.save();
              System.exit(0);
              }
            });
          }

        // saveConfig
        else if (args[firstAction].toLowerCase().equals("saveconfig"))
          {
          GamePluginManager gpm = getGamePlugins();
          Game g = gpm.getGameWithID(args[firstAction+1]);
          File f = new File(args[firstAction+2]);
          GameConfig conf = new GameConfig();

          // Make sure that this game exists
          if (g == null)
            {
        	  System.out.println("The specified game does not exist");
            System.exit(1);
            // exit never returns; the return only satisfies flow analysis for g below.
            return;
            }

          // Now write the data
          CMLogger.logDebug("Saving game configuration for "+g.getID());
          // The config is filled from the game first and only then written to f.
          conf.save(g);
          conf.write(f);
          System.exit(0);
          }

        // Error...
        else wantHelp = true;
        }

      // If we need to, print the help...
      if (wantHelp)
        {
        // Help also exits with status 1, so scripts treat it as a failure.
        System.out.print(
          "Usage: java -jar ClientManager.jar [options] [action [argument ...]]\n\n"+
          "Options:\n"+
          "  -verbose -- Make ClientManager print debugging information to the\n"+
          "              console.\n\n"+
          "Actions:\n"+
          "  help -- Print this message.\n"+
          "  addGame jarfile -- Adds the /jarfile/ game plugin to ClientManager\n"+
          "  saveConfig gameID file -- Saves game-specific configuration data\n"+
          "                            to the specified file.\n");
        System.exit(1);
        }
      }

    catch (Exception e)
      { 
      CMLogger.logException(e);
      System.out.println(e.getMessage());
      System.exit(1);
      }
    }

  
  /**
   * This method sets up the menu bar handler for macs
   */
  private static void _setupMacBarHandler()
    {
        
    // The mac handler is loaded by name because it only works if it isn't
    // referenced on another platform

    try
      {
      CMLogger.logDebug("Using an Apple Machine");
      try
        {
        // The class is loaded by name because it only works when it is not referenced on other
        // platforms. Only its first public constructor is used.
        Class cl = Class.forName("com.taltevex.cmapp.ui.macBarHandler");
        Constructor co = cl.getConstructors()[0];
        co.newInstance();
        }
      // In case we compile this with a Java VM whose classes don't have this
      // class, handle this quietly and don't crash...
      catch (Exception e)
        { CMLogger.logDebug("No mac bar handler"); e.printStackTrace(System.out); }
      }

    catch (Exception e)
        { e.printStackTrace(System.out); }
    }

  /**
   * Check to see if another instance of the program (i.e. another user) is
   * already running CM.  If so, let the user know and quit.
   * @param prefsDir System-wide CM preferences directory.
   * @param args command-line arguments
   */
  private static void _checkForOtherInstance(File prefsDir, String args[])
    {
    // Do we have a run.lock file?
    File lock = FileUtils.getChild(prefsDir, "run.lock");
    // A stale lock whose port refuses connections throws IOException. That is ignored, and a new
    // server overwrites the lock.
    if (lock.exists())
      {
      // Open that file; get the port to which it directs us...
      try
        {
        FileInputStream fd = new FileInputStream(lock);
        BufferedReader rdr = new BufferedReader(new InputStreamReader(fd));
        Socket sock = null;
        try
          {
          // A missing or non-numeric first line throws NumberFormatException, which is treated
          // like a stale lock.
          int port = Integer.parseInt(rdr.readLine());

          // Now, connect!
          sock = new Socket(InetAddress.getLocalHost(), port);
          DataOutputStream out = new DataOutputStream(sock.getOutputStream());
          DataInputStream in = new DataInputStream(sock.getInputStream());

          // Say hi...
          out.writeUTF("Hi, Client Manager!");
          String sig = in.readUTF();
          // The handshake check guards against an unrelated program now listening on a reused
          // port.
          if (!sig.equals("Client Manager"))
            {
            sock.close();
            throw new IOException("Other process isn't CM");
            }

          // Ok, we have verified that the other process is another instance
          // of Client Manager...
          JOptionPane.showMessageDialog(null,
            "It appears that Client Manager is already running.\n"+
            "Please use the already-running version.",
            "Client Manager", JOptionPane.INFORMATION_MESSAGE);

          // Close the connection and quit...
          sock.close();
          // exit runs inside the try, so the finally below does not close the reader.
          System.exit(1);
          }

        // Always...
        finally
          {
          rdr.close();
          fd.close();
          if (sock != null) sock.close();
          }
        }

      catch (IOException e)
        {}
      catch (NumberFormatException e)
        {}
      }

    // Spawn a server process...
    _spawnInstanceServer(prefsDir);
    }
  
  
  /**
   * Set up a server which listens for new ClientManager processes.  This way,
   * we can prevent users from running multiple instances of the program at once.
   * @param prefsDir System-wide CM preferences directory.
   */
  private static void _spawnInstanceServer(File prefsDir)
    {
    try
      {
      // Port 0 lets the system choose a free port, which is then published in run.lock.
      final ServerSocket listener = new ServerSocket(0);

      // Create our lockfile...
      File lock = FileUtils.getChild(prefsDir, "run.lock");
      FileOutputStream fd = new FileOutputStream(lock);
      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fd));
      // The lock holds just the port number followed by a newline, for example "50123\n".
      w.write(""+listener.getLocalPort()+"\n");
      w.close();
      fd.close();

      // Start up our thread, which goes into a loop waiting for other instances...
      Thread server = new Thread()
        {
        public void run()
          {
          // The loop never ends; because the thread is a daemon, it does not keep the JVM alive.
          while (true)
            {
            Socket sock = null;
            try
              {
              sock = listener.accept();
              DataOutputStream out = new DataOutputStream(sock.getOutputStream());

              // Pull our window to the top...
              if (_window != null)
                _window.requestFocus();

              // Identify ourselves...
              out.writeUTF("Client Manager");
              out.close();
              sock.close();
              }

            // Continue loop...
            catch (IOException e)
              {
              try
                { if (sock != null) sock.close(); }
              catch (IOException e2)
                {}
              }
            }
          }
        };
      server.setDaemon(true);
      server.start();
      }

    catch (IOException e)
      {
      JOptionPane.showMessageDialog(null,
        "Couldn't activate the instance server.\n\n"+
        "Please make sure you are running Client Manager from the\n"+
        "hard disk, not the CD.  If you get this message again,\n"+
        "try temporarily disabling the firewall software on your\n"+
        "computer, and make sure you have permission to save files\n"+
        "to Client Manager's folder.\n\n"+
        "If you still get this message, please contact Example\n"+
        "Software for assistance.",
        "Couldn't Start Client Manager", JOptionPane.ERROR_MESSAGE);

      // Now, die.
      System.exit(1);
      }
    }
  
  
  /**
   * Reference to our main window
   */
  private static CMWindow _window;
  }
