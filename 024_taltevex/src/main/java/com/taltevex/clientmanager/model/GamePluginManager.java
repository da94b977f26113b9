package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads TalteVex Client Manager plugins.
 * A plugin is a jar file that looks like:
 * <pre>
 * [JAR file]
 *  /com/foo/my/game/MyGame.class
 *  /etc/otherfile.dat
 *  /META-INF/MANIFEST.MF
 * </pre>
 *
 * The MANIFEST.MF should have an attribute
 * <code>X-TalteVex-Game-Class</code> specifying the
 * name of the game class, e.g. <code>com.foo.my.game.MyGame</code>.
 <p>
 * The manifest must also contain these attributes:<br>
 * <b><code>X-TalteVex-Version-Major</code></b>: integer: the major version of Client Manager required in order for this plugin to work.<br>
 * <b><code>X-TalteVex-Version-Minor</code></b>: integer: the minor version of Client Manager required in order for this plugin to work.<br>
 * It may also contain:<br>
 * <b><code>X-Plugin-Version</code></b>: (optional) integer: the version of this plugin,
 * for use in choosing between duplicate versions of the same plugin. If the versions are equal,
 * the more recently modified file is used.
 *
 <p>
 * When initially loading plugins, GPM reads the plugin list file given to the constructor. It is a text file in
 * which each line specifies the {@link Game} class name to load, a single space, and the path to the plugin.
 * (This forces the plugin to be updated, if an update is available.)
 <p>
 * GPM also loads all the plugin files in the plugin directory,
 * as determined by the return value of {@link #getPluginDir()}.
 <p>
 * Afterwards the plugin list file is rewritten to contain every loaded plugin.
 * @see Game#onInstall(PluginInfo)
 **/

public class GamePluginManager extends ClassLoader
{

	public static final int PLUGIN_MAJOR_VERSION = 2;
	public static final int PLUGIN_MINOR_VERSION = 1;
	private File _pluginListFile;
	private File _pluginDir;
	private Map _games;
	private Map _gamePluginLocations;
	private static GamePluginManager _manager;
	/**
	 * Creates a new GPM which loads plugins from the specified directory.
	 * (Plugins may also be loaded outside the specified directory.)
	 **/
	public GamePluginManager(File pluginDir, File pluginList)
	{
		super();
		_pluginListFile = pluginList;
		_pluginDir = pluginDir;
		_games = new TreeMap();
		_gamePluginLocations = new TreeMap();
		if (!_pluginDir.exists()) {
			CMLogger.logDebug("Creating plugin dir: " + _pluginDir.getAbsolutePath());
			_pluginDir.mkdirs();
		} else {
			CMLogger.logDebug("Plugin dir is " + _pluginDir.getAbsolutePath());
		}
		// Cleanup runs before any loading so that every jar in the directory is already named
		// after its game class; the directory scan below relies on that name to skip plugins
		// already loaded from the list.
		_cleanupPluginDir(_pluginDir);
		// Set before loading so that plugin constructors and onInstall can reach this manager
		// through get().
		_manager = this;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(pluginList));
			for (String pluginLine = reader.readLine(); pluginLine != null; pluginLine = reader.readLine()) {
				// Each line is the game class name, one space, then the plugin path; the path may
				// itself contain spaces because everything after the first space is kept. A line
				// with no space is skipped.
				if (pluginLine.indexOf(" ") < 0) continue;
				String pluginClass = pluginLine.substring(0, pluginLine.indexOf(" "));
				String pluginPath = pluginLine.substring(pluginLine.indexOf(" ") + 1, pluginLine.length());
				try {
					_loadPlugin(pluginClass, new File(pluginPath), false);
				} catch (Exception e) {
					CMLogger.logException("While initially loading plugin \"" + pluginPath + "\": ", e);
				}
			}
			reader.close();
		} catch (IOException e) {
			CMLogger.logException("While loading plugins from games.dat:", e);
		} finally {
			if (reader != null) try { reader.close(); } catch (IOException ignored) {}
		}
		File[] pluginsInDir = _pluginDir.listFiles();
		if (pluginsInDir != null) {
			for (int i = 0; i < pluginsInDir.length; i++) {
				// The file name minus ".jar" is taken as the game class, which holds only after
				// the cleanup above has renamed the files.
				String pluginClass = pluginsInDir[i].getName().replaceFirst("\\.jar$", "");
				if (!_games.containsKey(pluginClass)) {
					try {
						_loadPlugin(pluginClass, pluginsInDir[i], true);
					} catch (Exception e) {
						CMLogger.logException("While initially loading plugin \"" + pluginsInDir[i] + "\": ", e);
					}
				}
			}
		}
		// A failure to rewrite the list is ignored, so the constructor always completes with
		// whatever plugins did load.
		try { savePluginList(); } catch (IOException ignored) {}
	}

	/**
	 * Returns the current GPM. */
	public static GamePluginManager get()
	{
		return _manager;
	}

	/**
	 * Returns all games managed by this GPM.
	 **/
	public Collection getAllGames()
	{
		return Collections.unmodifiableCollection(_games.values());
	}

	/**
	 * Returns a collection of all installed games that can be launched,
	 * according to {@link Game#canLaunch()}.
	 **/
	public Collection getLaunchableGames()
	{
		Iterator i = _games.values().iterator();
		ArrayList games = new ArrayList(_games.size());
		while (i.hasNext()) {
			Game g = (Game)i.next();
			if (g.canLaunch()) games.add(g);
		}
		return games;
	}

	public File getPluginDir()
	{
		return _pluginDir;
	}
	/**
	 * Gets the game instance registered under this game ID (its game class name).
	 * If no such plugin is loaded, NULL is returned.
	 **/
	public Game getGameWithID(String id)
	{
		try {
			return (Game)_games.get(id);
		} catch (ClassCastException e) {
			CMLogger.logException("GPM.getGameWithID("+id+"):", e);
			return null;
		}
	}

	public Game addPlugin(File jarPath) throws IOException
	{
		String className = (new PluginInfo(jarPath, jarPath)).getGameClassName();
		Game g = _loadPlugin(className, jarPath.getAbsoluteFile(), true);
		savePluginList();
		return g;
	}

	/**
	 * Keeps a copy of each plugin in the plugin directory named after its game class. If the
	 * original jar is newer than the cached copy it is loaded, installed and copied over the
	 * cache; the game is then loaded again from the cached copy, which is the instance that stays
	 * registered.
	 */
	private Game _loadPlugin(String pluginClass, File originalJarPath, boolean doInstall) throws IOException
	{
		File cachedJarPath = FileUtils.getChild(_pluginDir, pluginClass+".jar");
		PluginInfo origPI = null;
		PluginInfo cachedPI = null;
		PluginInfo usePI = null;
		IOException updateError = null;
		CMLogger.logDebug("Loading plugin: " + pluginClass);
		try {
			origPI = new PluginInfo(originalJarPath, originalJarPath);
		} catch (IOException e) {}
		try {
			cachedPI = new PluginInfo(originalJarPath, cachedJarPath);
		} catch (IOException e) {}
		// Both reads failing means neither the original nor the cached jar is a readable plugin.
		if (origPI == null && cachedPI == null) throw new IOException("No plugin found");
		usePI = _choosePlugin(origPI, cachedPI);
		Game g;
		if (usePI == origPI) {
			assert origPI != null;
			CMLogger.logDebug("Updating plugin: " + pluginClass + " from \"" + originalJarPath.getAbsolutePath() + "\"");
			try {
				g = _loadPlugin(originalJarPath, originalJarPath);
				// The cached copy's info is passed as the previous installation, or null on a
				// first install.
				_doInstall(g, cachedPI);
				// Already installed from the original, so it is not installed a second time after
				// the reload below.
				doInstall = false;
				cachedJarPath.delete();
				// The cache name comes from the manifest's class, which can differ from the name
				// the caller passed.
				cachedJarPath = FileUtils.getChild(_pluginDir, origPI.getGameClassName()+".jar");
				FileUtils.copyFile(originalJarPath, cachedJarPath);
			} catch (IOException e) {
				CMLogger.logException("Plugin update failed for "+pluginClass, e);
				updateError = e;
			}
		}
		try {
			g = _loadPlugin(cachedJarPath, originalJarPath);
		} catch (IOException e) {
			// When the update also failed, its error is thrown in place of the reload error
			// because it is the earlier cause.
			if (updateError != null) throw updateError;
			throw e;
		}
		if (doInstall) _doInstall(g, cachedPI);
		return g;
	}
	private Game _loadPlugin(File jarFile, File originalJarPath) throws IOException
	{
		PluginInfo pi = new PluginInfo(originalJarPath, jarFile);
		if (!_isVersionOK(pi)) throw new IOException("Plugin is version "+pi.getMajorVersion()+"."+pi.getMinorVersion()+", but Client Manager only supports version "+PLUGIN_MAJOR_VERSION+"."+PLUGIN_MINOR_VERSION);
		Game game;
		try {
			// Each plugin gets its own class loader, so classes from different jars stay separate.
			ClassLoader gameCL = new URLClassLoader(new URL[]{new URL("file", null, -1, jarFile.getAbsolutePath())});
			Class gameClass = gameCL.loadClass(pi.getGameClassName());
			Constructor gameConstr = gameClass.getConstructor(new Class[]{PluginInfo.class});
			gameConstr.setAccessible(true);
			game = (Game)gameConstr.newInstance(new Object[]{pi});
		} catch (Exception e) {
			IOException e2 = new IOException(e.getMessage());
			CMLogger.logException("While loading game class '"+pi.getGameClassName()+"' from plugin: ", e);
			e2.initCause(e);
			throw e2;
		}
		// Keyed by game class name, so a later load under the same class replaces the earlier
		// game.
		_games.put(pi.getGameClassName(), game);
		_gamePluginLocations.put(pi.getGameClassName(), originalJarPath);
		return game;
	}
	private void _doInstall(Game g, PluginInfo oldPI) throws IOException
	{
		try {
			g.onInstall(oldPI);
		} catch (Exception e) {
			// A game whose install fails is taken out of the loaded games, but its entry in the
			// location map stays and is still written to the list file.
			Iterator i = _games.entrySet().iterator();
			IOException ex = new IOException(e.getMessage());
			while (i.hasNext()) {
				Map.Entry ent = (Map.Entry)i.next();
				if (ent.getValue() == g) i.remove();
			}
			ex.initCause(e);
			throw ex;
		}
	}

	public void savePluginList() throws IOException
	{
		Iterator iter = _gamePluginLocations.entrySet().iterator();
		BufferedWriter writer = new BufferedWriter(new FileWriter(_pluginListFile));
		try {
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				writer.write(((String)entry.getKey())+" "+((File)entry.getValue()).getAbsolutePath()+"\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Looks in the system class loader first, then in each loaded game's loader in game class name
	 * order; the first one that finds the class wins.
	 */
	public Class loadClass(String className) throws ClassNotFoundException
	{
		try { return ClassLoader.getSystemClassLoader().loadClass(className); }
		catch (ClassNotFoundException e) { }
		Iterator i = _games.values().iterator();
		while (i.hasNext()) {
			Game g = (Game)i.next();
			try { return g.getClass().getClassLoader().loadClass(className); }
			catch (ClassNotFoundException e) { }
		}
		throw new ClassNotFoundException(className);
	}

	private void _cleanupPluginDir(File pluginDir)
	{
		File[] plugins = pluginDir.listFiles();
		if (plugins == null) return;
		for (int i = 0; i < plugins.length; i++) {
			try {
				PluginInfo pi = new PluginInfo(plugins[i]);
				File newFile = FileUtils.getChild(pluginDir, pi.getGameClassName()+".jar");
				// Only jars whose file name differs from their game class are touched. Of two jars
				// with the same class, the one _choosePlugin prefers keeps the name and the other
				// is deleted.
				if (!newFile.getName().equals(plugins[i].getName())) {
					if (newFile.exists()) {
						PluginInfo existingPI = new PluginInfo(newFile);
						if (_choosePlugin(pi, existingPI) == existingPI) { plugins[i].delete(); continue; }
						newFile.delete();
					}
					plugins[i].renameTo(newFile);
				}
			} catch (IOException e) {
				CMLogger.logException(plugins[i].getName(), e);
			}
		}
	}

	/**
	 * Returns the "better" plugin: a if b is <tt>null</tt>, b if a is <tt>null</tt>. */
	private PluginInfo _choosePlugin(PluginInfo a, PluginInfo b)
	{
		if (a == null) return b;
		if (b == null) return a;
		// A copy with an unsupported version always loses; if both are unsupported, b is returned.
		if (!_isVersionOK(a)) return b;
		if (!_isVersionOK(b)) return a;
		// The major version is not compared, because any copy that passes _isVersionOK has the
		// same major version.
		if (a.getMinorVersion() > b.getMinorVersion()) return a;
		if (a.getMinorVersion() < b.getMinorVersion()) return b;
		if (a.getPluginVersion() > b.getPluginVersion()) return a;
		if (a.getPluginVersion() < b.getPluginVersion()) return b;
		// On a tie in modification time, b wins.
		return (a.getJarPath().lastModified() > b.getJarPath().lastModified() ? a : b);
	}

	static boolean _isVersionOK(PluginInfo pi)
	{
		// Example: with support for 2.1, plugins 2.0 and 2.1 pass, while 2.2 and 3.0 fail.
		return (pi.getMajorVersion() == PLUGIN_MAJOR_VERSION && pi.getMinorVersion() <= PLUGIN_MINOR_VERSION);
	}
}
