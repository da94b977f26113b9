/*
 * Holds the application-wide state as static members: the client database, the preferences and
 * access to the game plugins. getDatabase and getPrefs return null until init has run. init
 * performs setup on the AWT event dispatch thread and blocks the caller until it is done. save
 * then writes the preferences and clients, reporting each failure through an error dialog.
 */
package com.taltevex.clientmanager;

import com.taltevex.clientmanager.model.ClientDB;
import com.taltevex.clientmanager.model.GamePluginManager;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.ui.ErrorMessages;

import java.awt.EventQueue;
import java.io.File;

public class ClientManager
{
    /** The version string for the Client Manager. */
    static public final String VERSION = "2.2.0";
    static public final boolean IS_BETA_VERSION = false;

    /**
     * Returns true if running on a Windows OS, false otherwise.
     */
    static public boolean isRunningOnWindows()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Returns true if running on a Mac OS, false otherwise.
     */
    static public boolean isRunningOnMac()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    /**
     * Wrapper for GamePluginManager.get()
     */
    static public GamePluginManager getGamePlugins()
    {
        return GamePluginManager.get();
    }

    /**
     * Database of Clients
     */
    static private ClientDB _clientDB = null;
    static public ClientDB getDatabase()
    {
        return _clientDB;
    }

    /**
     * Saved Client Manager preferences (excluding Clients list)
     */
    static private Preferences _prefs = null;
    static public Preferences getPrefs()
    {
        return _prefs;
    }
    
    
    /**
     * Saves the Client Manager prefs and all modified Clients to disk.
     */
    static public void save()
    {
        // Preferences and clients are saved in separate try blocks, so a failure in one still lets
        // the other be written.
        try
        {
            _prefs.save();
        }
        catch(Exception e)
        {
            ErrorMessages.showCouldntSaveSettings(e);
        }

        try
        {
            _clientDB.saveAllClients();
        }
        catch(Exception e)
        {
            ErrorMessages.showCouldntSaveData(e);
        }
    }


    protected static void init()
    {
        // Calling invokeAndWait from the dispatch thread itself would throw, so setup runs
        // directly on that thread.
        if(EventQueue.isDispatchThread())
        {
            _init();
        }
        else
        {
            try
            {
                EventQueue.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            _init();
                        }
                    });
            }
            catch(Exception e)
            {
                // Checked failures from invokeAndWait are rethrown unchecked with the original
                // kept as cause, so callers of init need no throws clause.
                RuntimeException ex = new RuntimeException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }
    }
    
                
    private static void _init()
    {
        // Per-user files live under a Data folder in the user data directory. Plugins come from
        // the shared data directory, which is null off Windows; in that case File resolves Plugins
        // relative to the working directory.
        File prefsDir = 
            new File(FileUtils.getUserDataDir(), "Data");
        File prefsFile =
            new File(FileUtils.getUserDataDir(), "Data" + FileUtils.pathSep() + "prefs.dat");
        File gamesFile =
            new File(FileUtils.getUserDataDir(), "Data" + FileUtils.pathSep() + "games.dat");
        File pluginDir =
            new File(FileUtils.getSharedDataDir(), "Plugins");
        prefsDir.mkdirs();
        pluginDir.mkdirs();

        CMLogger.logDebug("Initializing client database");
        _clientDB = new ClientDB(prefsDir);

        CMLogger.logDebug("Initially loading game plugins");
        // The manager is not kept here; later lookups go through GamePluginManager.get().
        new GamePluginManager(pluginDir, gamesFile);

        try
        {
            CMLogger.logDebug("Initially loading preferences");
            _prefs = Preferences.load(prefsFile);
        }
        catch(Exception e)
        {
            // A failed load is reported and replaced with fresh preferences tied to the same file,
            // so _prefs is never left null after _init.
            ErrorMessages.showCouldntLoadSettings(e);
            _prefs = new Preferences(prefsFile);
        }
    }
}
