/*
 * Holds a list of state objects that are read from and written to XML, plus static handler lists
 * that let other code act on them. merge passes every state object to every registered merge
 * handler, and save passes the game and this config to every save handler. read and write use the
 * store's XML streams; read wraps any failure in an IOException. The handler lists are static, so
 * a handler registered once applies to every config.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.store.XMLInputStream;
import com.taltevex.clientmanager.store.XMLOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the config data for one Game.
 * Includes the data in defaults.xml files.
 */
public class GameConfig implements Savable {
	/**
	 * Shared by every GameConfig; handlers run in the order they were added.
	 */
	private static LinkedList _mergeHandlers = new LinkedList();
	private static LinkedList _saveHandlers = new LinkedList();
	
	private LinkedList _stateObjects = new LinkedList();
	
	public static void addMergeHandler(MergeHandler m) {
		GameConfig._mergeHandlers.add(m);
	}
	
	public static void addSaveHandler(SaveHandler s) {
		GameConfig._saveHandlers.add(s);
	}
	
	/**
	 * The game is only handed on to the handlers; the config does no writing of its own here.
	 */
	public void save(Game game) {
		for (Iterator i = GameConfig._saveHandlers.iterator(); i.hasNext();) {
			SaveHandler h = (SaveHandler)i.next();
			h.onSave(game, this);
		}
	}
	
	/**
	 * Loops over state objects on the outside, so two state objects and three handlers make six
	 * onMerge calls, grouped by state object.
	 */
	public void merge() {
		for (Iterator si = this._stateObjects.iterator(); si.hasNext();) {
			Object state = si.next();
			
			for (Iterator mi = GameConfig._mergeHandlers.iterator(); mi.hasNext();) {
				MergeHandler h = (MergeHandler)mi.next();
				h.onMerge(state);				
			}
		}
	}
	
	public void add(Savable o) {
		_stateObjects.add(o);
	}
	
	public List getState() { return _stateObjects; }
	
	/*--  File I/O  ------------------------------------------------------*/
	public void write(File file) throws IOException {
		if (!file.exists())
			file.createNewFile();
		
		FileOutputStream fd = new FileOutputStream(file);
		try {
			XMLOutputStream w = new XMLOutputStream(fd);
			w.writeObject(this);
			w.close();
		} finally {
			fd.close();
		}
	}
	
	public static GameConfig read(File file) throws IOException {
		try {
			FileInputStream fd = new FileInputStream(file);
			try {
				XMLInputStream r = new XMLInputStream(fd, ClientManager.getGamePlugins());
				return (GameConfig)r.readObject();
			} finally {
				fd.close();
			}
		} catch (Exception e) {
			// Any failure, including a ClassCastException when the root object is not a
			// GameConfig, is rethrown as an IOException with the original as its cause.
			IOException ex = new IOException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
	
	/**
	 * Reads a config from a resource, such as a plugin's defaults.xml.
	 */
	public static GameConfig read(URL rsrc) throws IOException {
		try {
			InputStream fd = rsrc.openStream();
			try {
				XMLInputStream r = new XMLInputStream(fd, ClientManager.getGamePlugins());
				return (GameConfig)r.readObject();
			} finally {
				fd.close();
			}
		} catch (Exception e) {
			IOException ex = new IOException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
	
	/*--  Savable interface  ---------------------------------------------*/
	public void loadData(ObjectData od) {
		// When no array comes back, the list is left as it is; loaded entries are appended after
		// any already present.
		Object[] state = (Object[])od.get("stateObjects", Object[].class, null);
		if (state != null) {
			for (int i=0; i<state.length; i++) {
				_stateObjects.add(state[i]);
			}
		}
	}
	
	public void saveData(ObjectData od) {
		// Stored as an array, matching the Object[] type that loadData asks for.
		od.put("stateObjects", _stateObjects.toArray());
	}
	
	public interface SaveHandler {
		void onSave(Game game, GameConfig config);
	}

	public interface MergeHandler {
		void onMerge(Object state);
	}
}
