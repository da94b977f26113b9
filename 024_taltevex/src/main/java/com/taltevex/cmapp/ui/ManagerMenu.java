/*
 * Builds the application's menu bar. compose fills one shared JMenuBar with File, Game, Client,
 * Session, Tools and Help menus, and each menu comes from its own factory method. Nearly every
 * item forwards to a static CMApplication call or to the main window, so the only state the class
 * keeps is the bar and the platform shortcut mask. The Game and Tools menus are read from the game
 * plugins when they are built. The two nested listeners add a plugin or search for games, then log
 * out and, when a login screen comes back, show the main window again.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GamePluginManager;
import com.taltevex.clientmanager.model.PluginInfo;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.ErrorReportWindow;
import com.taltevex.clientmanager.ui.SimpleFileFilter;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.CMApplication;
import com.taltevex.cmapp.GameSearcher;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class ManagerMenu
{
	private JMenuBar bar = new JMenuBar();
	
	/**
	 * Modifier used by every Ctrl/Command shortcut below. The instance initializer sets it to
	 * META_MASK (Command) on Mac and CTRL_MASK elsewhere, so Save is Command-S on Mac and Ctrl-S
	 * on other systems.
	 */
	private final int MASK;
	{
		if (ClientManager.isRunningOnMac())
			MASK = KeyEvent.META_MASK;
		else
			MASK = KeyEvent.CTRL_MASK;
	}

	/**
	 * Appends the six menus to the bar field and returns it. The bar is not cleared first, so a
	 * second call on the same instance adds six more menus.
	 */
	public JMenuBar compose()
	{
		bar.add(makeFileMenu("File", 'f'));
		bar.add(makeGameMenu("Game", 'a'));
		bar.add(makeClientMenu("Client", 'c'));
		bar.add(makeSessionMenu("Session", 's'));
		bar.add(makeToolsMenu("Tools", 't'));
		bar.add(makeHelpMenu("Help", 'h'));
		
		return bar;
	}

	/********** Menu definitions **********/

	private JMenu makeFileMenu(String title, char mnemonic)
	{
		JMenu fileMenu = new JMenu(title);
		fileMenu.setMnemonic(mnemonic);

		JMenuItem saveItem = new JMenuItem("Save", 's');
		saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, MASK, false));
		saveItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ClientManager.save();
			}
		});

		JMenuItem prefsItem = new JMenuItem("Preferences...", 'p');
		prefsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().openPrefsWindow();
			}
		});

		JMenuItem logoutItem = new JMenuItem("Log-out", 'l');
		logoutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, MASK, false));
		logoutItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.logout();
			}
		});

		JMenuItem exitItem = new JMenuItem("Quit", 'q');
		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MASK, false));
		exitItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.quit();
			}
		});

		fileMenu.add(saveItem);
		fileMenu.add(prefsItem);
		fileMenu.addSeparator();
		fileMenu.add(logoutItem);
		fileMenu.add(exitItem);

		return fileMenu;
	}

	/**
	 * With no session, each launch item calls the one-argument CMApplication.launchGame.
	 */
	public JMenu makeGameMenu(String title, char mnemonic)
	{
		return makeGameMenu(title, mnemonic, null);
	}

	/**
	 * Public so a caller can build a game menu tied to a session. Each launch item captures the
	 * final game and sess, and calls the two-argument launchGame when sess is non-null.
	 */
	public JMenu makeGameMenu(String title, char mnemonic, final Session sess)
	{
		JMenu gameMenu = new JMenu(title);
		gameMenu.setMnemonic(mnemonic);

		Collection /* Games */ arr = ClientManager.getGamePlugins().getLaunchableGames();
		int num = 0;

		JMenuItem searchForGames = new JMenuItem("Search Computer for Games...", 's');
		JMenuItem addGamePlugin = new JMenuItem("Add Game...", 'a');

		Iterator /* Games */ itr = arr.iterator();
		// num counts the items added, and the limit is checked before each one, so at most 21
		// games are listed. With 30 launchable games, items are added for num 0 through 20, and
		// the loop stops once num reaches 21.
		for (; itr.hasNext() && (num <= 20); num++)
		{
			final Game game = (Game) itr.next();
			JMenuItem launchItem = new JMenuItem(game.getTitle());
			launchItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					if (sess == null)
						CMApplication.launchGame(game);
					else
						CMApplication.launchGame(game, sess);
				}
			});
			gameMenu.add(launchItem);
		}

		// num stays 0 only when the launchable collection is empty; in that case a disabled
		// placeholder stands in for the game list.
		if (num == 0)
		{
			JMenuItem nogameItem = new JMenuItem("No Games Installed");
			nogameItem.setEnabled(false);
			gameMenu.add(nogameItem);
		}

		// The Search and Add items follow the separator whether or not any games exist, and both
		// use the static listener classes below.
		gameMenu.addSeparator();
		searchForGames.addActionListener(new SearchGameListener());
		gameMenu.add(searchForGames);
		addGamePlugin.addActionListener(new AddGameListener());
		gameMenu.add(addGamePlugin);

		return gameMenu;
	}

	/**
	 * Each Client item looks up the main window at click time, not when the menu is built, and
	 * calls the matching action on it.
	 */
	private JMenu makeClientMenu(String title, char mnemonic)
	{
		JMenu clientsMenu = new JMenu(title);
		clientsMenu.setMnemonic(mnemonic);
		
		JMenuItem addItem = new JMenuItem("New...", 'n');
		addItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().createClient();
			}
		});
		
		JMenuItem viewItem = new JMenuItem("View/Edit Profile...", 'v');
		viewItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().showClientProfile();
			}
		});

		JMenuItem delItem = new JMenuItem("Remove", 'r');
		delItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().removeClient();
			}
		});
		
		JMenuItem showStorage = new JMenuItem("Show Saved Files...", 'f');
		showStorage.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().showStorageDir();
			}
		});
		
		JMenuItem servicesSummary = new JMenuItem("Services Summary...", 's');
		servicesSummary.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().showServicesSummary();
			}
		});
		
		JMenuItem archive = new JMenuItem("Archive Client...", 'a');
		archive.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().archiveClient();
			}
		});
		
		JMenuItem restore = new JMenuItem("Restore Client...", 'r');
		restore.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().restoreClient();
			}
		});
		
		clientsMenu.add(addItem);
		clientsMenu.add(viewItem);
		clientsMenu.add(delItem);
		clientsMenu.addSeparator();
		clientsMenu.add(showStorage);
		clientsMenu.addSeparator();
		clientsMenu.add(servicesSummary);
		clientsMenu.addSeparator();
		clientsMenu.add(archive);
		clientsMenu.add(restore);
		
		return clientsMenu;
	}
	
	/**
	 * The Session items follow the same click-time lookup of the main window and are grouped by
	 * separators into edit, merge and graph sections.
	 */
	private JMenu makeSessionMenu(String title, char mnemonic)
	{
		JMenu sessMenu = new JMenu(title);
		JMenuItem add = new JMenuItem("New...", 'n');
		JMenuItem view = new JMenuItem("View...", 'v');
		JMenuItem remove = new JMenuItem("Remove", 'r');
		JMenuItem merge = new JMenuItem("Merge Sessions", 'm');
		JMenuItem graphList = new JMenuItem("Graphs...", 'g');
		
		sessMenu.setMnemonic(mnemonic);
		
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().createSession();
			}
		});
		
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().showSessions();
			}
		});
		
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().removeSessions();
			}
		});
		
		merge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().mergeSessions();
			}
		});
		
		graphList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMApplication.getMainWindow().showGraphList();
			}
		});
		
		sessMenu.add(add);
		sessMenu.add(view);
		sessMenu.add(remove);
		sessMenu.addSeparator();
		sessMenu.add(merge);
		sessMenu.addSeparator();
		sessMenu.add(graphList);
		
		return sessMenu;
	}
	
	/**
	 * Holds one submenu for each game that supplies one, taken from every game in getAllGames
	 * rather than only the launchable list.
	 */
	private JMenu makeToolsMenu(String title, char mnemonic)
	{
		JMenu toolsMenu = new JMenu(title);
		toolsMenu.setMnemonic(mnemonic);
		GamePluginManager gpm = ClientManager.getGamePlugins();
		
		Iterator /* Game */ gi = gpm.getAllGames().iterator();
		while (gi.hasNext())
		{
			Game g = (Game) gi.next();
			JMenu submenu = null;
			// A plugin that throws here is logged with its class name and skipped, so the
			// remaining games still get their submenus.
			try {
				submenu = g.getToolsMenuItems();
			} catch (Exception e)
			{
				CMLogger.logException("getToolsMenuItems for "+g.getClass().getName(), e);
			}
			if (submenu != null)
			{
				// The game's title replaces whatever label the plugin gave its submenu.
				submenu.setText(g.getTitle());
				toolsMenu.add(submenu);
			}
		}
		
		return toolsMenu;
	}
	
	private JMenu makeHelpMenu(String title, char mnemonic)
	{
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(mnemonic);

		JMenuItem aboutItem = new JMenuItem("About...", 'a');
		aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, MASK, false));
		aboutItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				new AboutDialog();
			}
		});
		helpMenu.add(aboutItem);

		JMenuItem copyrightItem = new JMenuItem("Copyright Notices...", 'c');
		copyrightItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, MASK, false));
		copyrightItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The dialog's owner is the bar's top-level window cast to Frame, so the bar must
				// sit in a Frame when this item is clicked.
				new CopyrightDialog((Frame) bar.getTopLevelAncestor());
			}
		});
		helpMenu.add(copyrightItem);

		helpMenu.addSeparator();

		JMenuItem contentsItem = new JMenuItem("Help Contents...", 'h');
		// On Mac the shortcut is Shift plus Command plus slash; adding the two masks gives the
		// same value as OR-ing them, because they are distinct bits. Other systems use bare F1
		// with no modifier.
		contentsItem.setAccelerator(ClientManager.isRunningOnMac() ? 
				KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.SHIFT_MASK + MASK, false) :
				KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
		contentsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				try {
					// Manual.pdf is looked up relative to the working directory first, then at a
					// path inside an application bundle. The second file is passed on without
					// checking that it exists.
					File f = new File("Manual.pdf");
					if (!f.exists())
						f = new File("Client Manager.app/Contents/Resources/Manual.pdf");
					UIUtils.openExternalFile(f);
				} catch (Exception e)
				{
					// Any failure to open the manual is rethrown unchecked with its cause kept,
					// whereas the Website item below only logs its failure.
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		});
		helpMenu.add(contentsItem);
		
		JMenuItem websiteItem = new JMenuItem("Website...", 'i');
		websiteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, MASK, false));
		websiteItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				try {
					UIUtils.openExternalURL("http://www.vendor.example");
				} catch (Exception e)
				{
					CMLogger.logException(e);
				}
			}
		});
		helpMenu.add(websiteItem);

		helpMenu.addSeparator();

		JMenuItem bugItem = new JMenuItem("Report Bug...", 'r');
		bugItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, MASK, false));
		bugItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Each click builds a new error report window from
				// CMApplication.makeErrorReport(null).
				CMWindow win = new CMWindow(new ErrorReportWindow(CMApplication.makeErrorReport(null)));
				win.setVisible(true);
			}
		});
		helpMenu.add(bugItem);

		JMenuItem errorItem = new JMenuItem("Save Error Log...", 'e');
		errorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, MASK, false));
		errorItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The log is copied only if the exception log file exists; otherwise an
				// information box says there is nothing to save.
				if (CMLogger.getExceptionLog().exists())
				{
					// The save dialog suggests the name client-manager-error and filters to .log
					// files.
					File log = UIUtils.showSaveDialog(null,
							"Save Error Log", null, "client-manager-error", new SimpleFileFilter[] {new SimpleFileFilter("log", "Logs")});
					// Null means the user cancelled, so nothing is copied.
					if (log == null) return;
					try {
						FileUtils.copyFile(CMLogger.getExceptionLog(), log);
					} catch (IOException exc)
					{
						ErrorMessages.showError("Client Manager couldn't save the error log.", "Couldn't Save Error Log", exc);
					}
				}
				else
					JOptionPane.showMessageDialog(null,
							"There is no error log to save.", "No Error Log", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		helpMenu.add(errorItem);

		return helpMenu;
	}
	
	/**
	 * Listens for requests from the game menu to add a new game plugin to the system.
	 */
	public static class AddGameListener implements ActionListener
	{
		/**
		 * Chooser filter that accepts directories, so the user can navigate, and accepts only
		 * plugin files that PluginInfo can read.
		 */
		private static class _JarFileFilter extends FileFilter
		{
			public boolean accept(File f)
			{
				File pluginFile = f;
				
				// The .app test runs before the directory test, so a bundle is accepted only when
				// Contents/Resources/CMPlugin.jar exists and also passes the jar check below.
				if (f.getName().endsWith(".app"))
				{
					File contentsDir = FileUtils.getChild(f, "Contents");
					File resourcesDir = FileUtils.getChild(contentsDir, "Resources");
					pluginFile = FileUtils.getChild(resourcesDir, "CMPlugin.jar");
					
					if (!pluginFile.exists())
						return false;
				}
				else if (f.isDirectory())
					return true;
				
				// A .jar is accepted only if constructing a PluginInfo from it succeeds; an
				// IOException rejects it, and files with any other ending are rejected too.
				if (pluginFile.getName().endsWith(".jar"))
				{
					try {
						new PluginInfo(pluginFile);
						return true;
					} catch (IOException e)
					{
						return false;
					}
				}
				else
					return false;
			}

			public String getDescription()
			{
				return "ClientManager Game Files";
			}
		}
		
		public void actionPerformed(ActionEvent evt)
		{
			// A null result means the dialog was cancelled.
			File plugin = UIUtils.showOpenDialog(null, "Add Game", null, new _JarFileFilter());
			if (plugin == null) return;
			// A chosen bundle is replaced by its inner CMPlugin.jar, the same path the filter
			// checked.
			if (plugin.getName().endsWith(".app"))
			{
				plugin = FileUtils.getChild(plugin, "Contents");
				plugin = FileUtils.getChild(plugin, "Resources");
				plugin = FileUtils.getChild(plugin, "CMPlugin.jar");
			}
			try {
				// The user is logged out before the plugin is added. A non-null login screen lets
				// the main window be shown again right away; without one, a warning tells the user
				// to log out and back in.
				LoginScreen ls = CMApplication.logout();
				ClientManager.getGamePlugins().addPlugin(plugin);
				if (ls != null)
				{
					CMApplication.showMainWindow(ls);
					return;
				}
				
				JOptionPane.showMessageDialog(null,
						"You will have to log out and back in to see your new game.",
						"Add Game", JOptionPane.WARNING_MESSAGE);
			} catch (IOException e)
			{
				// Reached when addPlugin fails after logout has already run, so the main window is
				// not shown again here.
				ErrorMessages.showCouldntLoadGame(plugin, e);
			}
		}
	}
	
	/**
	 * Shows a modal wait box while GameSearcher looks for games, then logs out and shows the main
	 * window again, as AddGameListener does.
	 */
	public static class SearchGameListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			// Modal dialog with no owner frame. It is laid out here but not made visible here; it
			// is handed to GameSearcher together with the Stop button.
			JDialog d = new JDialog((JFrame)null, "Please wait...", true);
			Box b = Box.createVerticalBox();
			Box btnbox = Box.createHorizontalBox();
			JProgressBar status = new JProgressBar();
			JButton stop = new JButton("Stop");

			b.add(new JLabel("Client Manager is searching your computer for new"));
			b.add(new JLabel("games.  This process may take several minutes."));
			b.add(Box.createVerticalStrut(16));
			status.setIndeterminate(true);
			b.add(status);
			b.add(Box.createVerticalStrut(16));
			btnbox.add(Box.createHorizontalGlue());
			btnbox.add(stop);
			b.add(btnbox);

			d.getContentPane().add(UIUtils.padLayout(b, 10));
			d.setSize(400, 155);
			UIUtils.centerWindow(d);

			GameSearcher gs = new GameSearcher(d, stop);
			try {
				// actionPerformed runs on the Swing event thread, so that thread waits here until
				// the search ends. An interrupt ends the wait early and is ignored.
				gs.join();
			} catch (InterruptedException e) {}

			// Logout and reopening happen whatever the search found, including when Stop was
			// pressed.
			LoginScreen ls = CMApplication.logout();
			if (ls == null)
				JOptionPane.showMessageDialog(null,
						"You will have to log out and back in to see your new games.",
						"Search for New Games", JOptionPane.WARNING_MESSAGE);
			else
				CMApplication.showMainWindow(ls);
		}
	}
}
