package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.reports.TabularGraphBuilder;
import com.taltevex.clientmanager.ui.ErrorMessages;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

public abstract class Game {
	private String _title;
	private String _abbrevTitle;
	
	private PluginInfo _pluginInfo;
	
	public Game(String title, String abbrevTitle, PluginInfo pi) {
		_title = title;
		_abbrevTitle = abbrevTitle;
		_pluginInfo = pi;
		
		// A null title falls back to the abbreviated title, or to "" if both are null.
		if (_title == null)
			if (_abbrevTitle == null)
				_title = "";
			else
				_title = _abbrevTitle;
		
		// Uses the constructor argument, so when both are null the abbreviated title stays null
		// rather than "".
		if (_abbrevTitle == null)
			_abbrevTitle = title;
		
		// The plugin info must not be null; its path is read here.
		CMLogger.logDebug("Plugin title = \"" + title + "\", file = "
				+ pi.getOriginalPath().getAbsolutePath());

        CMLogger.logDebug("  jar's dir = " + pi.getOriginalPath().getAbsolutePath());
	}
	
	/**
	 * Returns an identifier for this game; by default, this is the
	 * class name of the game plugin.
	 * 
	 * @return the Game plugin's ID
	 */
	public String getID() {
		return this.getClass().getName();
	}
	
	public final String getTitle()  { return this._title; }
	public final String getAbbrevTitle()  { return this._abbrevTitle; }

	public final PluginInfo getPluginInfo()  { return this._pluginInfo; }
	
	public final String toString() {
		return this.getTitle();
	}
	
	/**
	 * Defaults are read now but merged later on the event thread, so merging runs after this
	 * method has returned.
	 */
	public void onInstall(PluginInfo oldPI) throws Exception {
		// By default, if the plugin has a defaults.xml file we merge it
		// into the current configuration.

		URL rsrc = this.getClass().getResource("defaults.xml");
		
		if (oldPI != null) {
			CMLogger.logDebug(this.getClass().getName() 
					+ ": onInstall: upgrading from interface " + oldPI.getMajorVersion() + "." 
					+ oldPI.getMinorVersion() + " version " + oldPI.getPluginVersion());
		} else {
			CMLogger.logDebug(this.getClass().getName() + ": onInstall: fresh install");
		}
		
		if (rsrc != null) {
			final GameConfig gc = GameConfig.read(rsrc);
			EventQueue.invokeLater(new Runnable() { public void run() {
				CMLogger.logDebug("onInstall: Loading defaults for " + Game.this.getClass().getName());
				gc.merge();
			}});
		}
	}
	
	public abstract boolean canLaunch();
	
	/**
	 * Launches the game package.  This method MAY NOT execute in the UI
	 * thread.  It will be called from within a new thread and should not
	 * return until the game has finished running.
	 * 
	 * @param session The session fired up for this play of this game.
	 * 
	 * @throws IOException if this method cannot run the game program
	 */
	public void launch(Session session)
	throws IOException {
		throw new IOException("Game plugin developer did not provide a launch() method");
	}
	
	public void launchInBackground(Session session) {
		(new _DefaultBgThread(session)).start();
	}
	
	public JMenu getToolsMenuItems() {
		return null;
	}

	public Collection getClientProfilePages(Client client) {
		return null;
	}
	
	public GraphBuilder makeGraphBuilder(Client client, String subgame) {
		return new TabularGraphBuilder(client, this, subgame);
	}
	
	protected Process defaultRunProgram(String gameExeName) throws IOException {
		File exe = defaultFindProgram(gameExeName);
		if (exe == null)
			throw new IOException("Could not find the game's program");
		return runProgram(exe);
	}

	protected Process runProgram(File program) throws IOException {
        Process gameProc = null;

        // Any platform other than Windows is treated as a Mac and launched through "open".
        if (ClientManager.isRunningOnWindows()) {
            String exeName = program.getAbsolutePath();

            CMLogger.logDebug(getID() + ": Windows: Starting " + exeName);
			// Quoted so a path with spaces stays one command.
			gameProc = Runtime.getRuntime().exec("\"" + exeName + "\"");
        } else {
            String exeName = program.getAbsolutePath();

            CMLogger.logDebug(getID() + ": Mac: Starting " + exeName);
            gameProc = 
                Runtime.getRuntime().exec(new String[] 
                    { "open", exeName });
        }

		if (gameProc == null)
			throw new IOException("Could not create game process");
		
		CMLogger.logDebug("Runtime call finished OK");
		
		return gameProc;
	}
	
	protected boolean defaultCanLaunch(String gameExeName) {
		File exe = defaultFindProgram(gameExeName);
		return (exe != null);
	}
	
	/**
	 * Looks in the plugin jar's folder for name.exe on Windows or name.app elsewhere; otherwise
	 * checks whether that folder is Contents/Resources inside a .app bundle and returns the
	 * bundle.
	 */
	protected File defaultFindProgram(String gameExeName) {
		File gameDir = this.getPluginInfo().getOriginalPath().getParentFile();
		
		CMLogger.logDebug("Searching for " + gameExeName + " in: " 
			+ gameDir.getAbsolutePath());
		
		if (ClientManager.isRunningOnWindows()) {
			File exe = FileUtils.getChild(gameDir, gameExeName + ".exe");
			CMLogger.logDebug("  as: " + exe.getAbsolutePath());
			if (exe.exists()) {
				CMLogger.logDebug("    found");
				return exe;
			} else {
				CMLogger.logDebug("    not found");
				return null;
			}
		} else {
			File app = FileUtils.getChild(gameDir, gameExeName + ".app");
			CMLogger.logDebug("  as: " + app.getAbsolutePath());
			if (app.exists()) {
				CMLogger.logDebug("    found");
				return app;
			} else {
				// The plugin's directory may itself be the Resources
				// directory inside a .app; if so, that .app is the program.
				
				File resourcesDir = gameDir;
				File contentsDir = resourcesDir.getParentFile();
				File appDir = (contentsDir != null? contentsDir.getParentFile() : null);
				
				CMLogger.logDebug("Couldn't find it, checking to see if we're in a .app:");
				CMLogger.logDebug("    expecting: "
					+ (appDir != null? appDir.getAbsolutePath() : "null"));
				
				if ((appDir != null) 
					&& (appDir.getName().endsWith(".app"))
					&& (appDir.exists()))
				{
					CMLogger.logDebug("    yes");
					return appDir;
				}
				else
				{
					CMLogger.logDebug("    no");
					return null;
				}
			}
		}
	}
	
	/**
	 * A non-zero exit status becomes an IOException. On the Mac, "open" returns before the game
	 * ends, so a modal dialog blocks until the user confirms.
	 */
	protected static void waitForGame(Process game) throws IOException {
		try {
			if (game.waitFor() != 0)
				throw new IOException("Game exited with status " + game.exitValue());
		} catch (InterruptedException e) {
			// we never interrupt ourselves, so there's nothing for us to do here.
		}
		CMLogger.logDebug("Game process exited");

        // On the Mac, a modal dialog lets the user tell us when the game
        // has finished.

        if (ClientManager.isRunningOnMac()) {
            JOptionPane.showOptionDialog(null,
                    "When you have finished playing, please click the button.",
                    "Waiting for game to finish",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new Object[] { "I'm Finished Playing" },
                    null);
        }
	}

	private class _DefaultBgThread extends Thread {
		private Session _sess;
		
		_DefaultBgThread(Session s) { _sess = s; }
		
		/**
		 * The session is saved only if launch succeeds; the join is queued in either case.
		 */
		public void run() {
			try {
				try {
					Game.this.launch(_sess);
				} catch (IOException e) {
					ErrorMessages.showCouldntStartGame(e, Game.this);
					return;
				}
				
				try {
					_sess.save();
				} catch (IOException e) {
					ErrorMessages.showCouldntSaveSession(e);
				}
			} finally {
				EventQueue.invokeLater(new _Joiner(this));
			}
		}
	}
	
	/**
	 * Joins the given thread from the event queue.
	 */
	private static class _Joiner implements Runnable {
		private Thread _t;
		
		_Joiner(Thread t) { _t = t; }
		
		public void run() {
			try {
				_t.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
