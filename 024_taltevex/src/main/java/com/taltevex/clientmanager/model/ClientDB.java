/*
 * Keeps a directory of per-client folders as a sorted Swing list model, caching loaded clients
 * through weak references keyed by lowercased name. refresh saves every cached client still in
 * memory, rescans the data directory for folders holding a profile.dat, rebuilds the sorted item
 * list and then notifies listeners. Adding, renaming and removing a client update both its folder
 * on disk and the cache, then call refresh. getClient first checks the cache; when the entry is
 * absent or cleared, it loads the client from disk, attaches it to this database and caches it.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;

public class ClientDB extends AbstractListModel {
	private File _dataDir;
	/**
	 * Maps lowercased name keys to WeakReferences of Client, so lookups ignore case and unused
	 * clients can be collected; cleared entries are pruned by saveAllClients.
	 */
	private Map _db = new TreeMap();
	/**
	 * Sorted ClientListItem entries, one per folder containing profile.dat, rebuilt wholesale on
	 * each refresh; list indexes refer to this list.
	 */
	private List _clientKeyList;
	
	public ClientDB(File dbDir) {
		_dataDir = dbDir;
		if (!_dataDir.exists())
			_dataDir.mkdirs();
		// refresh lists _dataDir, so the directory is created first; a null listing would make
		// Arrays.sort throw.
		this.refresh();
	}
	
	/**
	 * Trims each part, joins them with one space, then trims again so an empty part leaves no
	 * stray space; e.g. " Ann ", "Lee" gives "Ann Lee", and "", "Lee" gives "Lee".
	 */
	public static String getKeyForClientName(String firstName, String lastName) {
		return new StringBuffer()
		.append(firstName.trim())
		.append(" ")
		.append(lastName.trim()).toString().trim();
	}
	
	public File getDataDir() {
		return _dataDir;
	}
	
	/**
	 * Probes "New 1 Client", "New 2 Client" and so on until getClient throws ClientLoadException,
	 * then creates the client with the first free number.
	 */
	public Client addClient() throws Exception {
		int i = 1;
		try {
			while (true) {
				getClient(ClientDB.getKeyForClientName("New " + i, "Client"));
				i++;
			}
		} catch (ClientLoadException e) {
		}
		
		return addClient("New " + i, "Client", new SimpleDate(1,1,1970), "");
	}
	
	/**
	 * If a client with this key already exists, it is returned unchanged and the other arguments
	 * are ignored; otherwise the new client is saved before refresh rescans the directory.
	 */
	public synchronized Client addClient(String firstName, String lastName, 
			SimpleDate birthdate, String sched) throws Exception {
		String key = getKeyForClientName(firstName, lastName);
		File clientDir = FileUtils.getChild(_dataDir, key);
		Client c;
		try {
			c = getClient(key);
		} catch (ClientLoadException e) {
			c  = new Client(this, clientDir, firstName, lastName,
				birthdate, sched);
			
			c.save();
	
			_db.put(key.toLowerCase(), new WeakReference(c));
			this.refresh();
		}
		
		return c;		
	}
	
	public synchronized void renameClient(Client c, String firstName, String lastName) 
	throws Exception {
		synchronized (c) {
			String oldKey = ClientDB.getKeyForClientName(c.getFirstName(), c.getLastName());		
			String newKey = ClientDB.getKeyForClientName(firstName, lastName);		
			File newDataDir = FileUtils.getChild(_dataDir, newKey);

			// Names are compared exactly after trimming, so a change in letter case alone still
			// goes on to a rename.
			if ((c.getFirstName().trim().equals(firstName.trim()))
			&& (c.getLastName().trim().equals(lastName.trim())))
			{
				return; 
			}
			
			if (c._db != this)
				throw new Exception("Client does not belong to this database");
			
			try {
				// If a client by this name already exists, don't allow a rename
				Client otherClient = getClient(newKey);
				// Cache keys ignore case, so finding c itself under the new key (a case-only
				// change) is allowed.
				if (otherClient != null && otherClient != c)
					throw new Exception("A client with the new name already exists");
			} catch (ClientLoadException e) {
				// A ClientLoadException is OK here: it means that a client
				// with the new name doesn't exist.
			}
			
			// The folder is renamed before the in-memory name changes, so a failed rename leaves
			// the client and the cache untouched.
			if (c._dataDir.exists())
				if (!c._dataDir.renameTo(newDataDir))
					throw new IOException("Client's data file could not be renamed");
			
			c._setName(firstName, lastName);
			c._setDataDir(newDataDir);
			
			// The cache is re-keyed after the name change; refresh then rebuilds the list from the
			// renamed folder.
			_db.remove(oldKey.toLowerCase());
			_db.put(newKey.toLowerCase(), new WeakReference(c));
			this.refresh();
		}
	}
	
	public synchronized void removeClient(Client c) {
		synchronized (c) {
			if (c._db != this)
				throw new RuntimeException("Client doesn't belong to this database");
			
			if (c._dataDir != null)
				FileUtils.deleteDirectory(c._dataDir);
			
			_db.remove(ClientDB.getKeyForClientName(
					c.getFirstName(), c.getLastName()).toLowerCase());
			this.refresh();
		}
	}
	
	/**
	 * Detaches the client by clearing its data directory and dropping its cache entry, without
	 * touching disk or refreshing the list.
	 */
	public synchronized void invalidateClient(Client c) {
		c._setDataDir(null);
		_db.remove(ClientDB.getKeyForClientName(
				c.getFirstName(), c.getLastName()).toLowerCase());	
	}
	
	/**
	 * Each item's display text is the client's toString when it loaded and the folder name
	 * otherwise; null entries become empty strings.
	 */
	public synchronized String[] getNames() {
		Object[] n = _clientKeyList.toArray();
		String[] names = new String[n.length];
		for (int i=0; i<n.length; i++)
			names[i] = (n[i] != null ? n[i].toString() : "");
		
		return names;
	}
		
	/**
	 * Checks only the cache, so a client that exists on disk but has not been loaded, or whose
	 * entry was pruned, reports false.
	 */
	public synchronized boolean hasClient(Client c) {
		return _db.keySet().contains(
			ClientDB.getKeyForClientName(c.getFirstName(), c.getLastName()).toLowerCase()
			);
	}

	/**
	 * The name serves both as the lowercased cache key and, as given, as the folder name under the
	 * data directory.
	 */
	public synchronized Client getClient(String name) 
	throws ClientLoadException {
		Client curr = null;
		WeakReference ref = (WeakReference)_db.get(name.toLowerCase());
		
		CMLogger.logDebug("Looking for client: " + name);
		
		if (ref != null) {
			curr = (Client)ref.get();
			if (curr != null)
			{
				CMLogger.logDebug("    Found in memory");
				return curr;
			}
		}
			
		File clientDir = FileUtils.getChild(_dataDir, name);
		
		CMLogger.logDebug("    Trying to load from disk: " + 
				clientDir.getAbsolutePath());
		
		curr = Client.load(clientDir);
		curr._db = this;
		_db.put(name.toLowerCase(), new WeakReference(curr));		
		CMLogger.logDebug("    Finished loading.");
		return curr;
	}
	
	/**
	 * Creates a guest with a birthdate five years before today, or returns the existing "Guest
	 * Client" unchanged.
	 */
	public Client getGuestClient() throws Exception {
		Calendar tempCal = new GregorianCalendar();
		tempCal.add(Calendar.YEAR, -5);
		return addClient("Guest", "Client", new SimpleDate(tempCal, false), "");	
	}
	
	/**
	 * Goes through the item's get, so a client that failed to load during refresh is tried again
	 * here.
	 */
	public Client getClient(int num) throws ClientLoadException {
		return ((ClientListItem)_clientKeyList.get(num)).get();
	}
	
	public synchronized int getSize() {
		return _clientKeyList.size();
	}
	
	/**
	 * Saves each live cached client and removes entries whose referent was collected; the first
	 * save failure ends the loop.
	 */
	public synchronized void saveAllClients() throws Exception {
		for (Iterator i = _db.values().iterator(); i.hasNext();) {
			WeakReference ref = (WeakReference)i.next();
			Client c = (ref != null ? (Client)ref.get() : null);
			if (c != null)
				c.save();
			else
				i.remove();
		}
	}
	
	public synchronized Object getElementAt(int i) {
		return _clientKeyList.get(i);
	}
	
	/**
	 * Compares with the case-sensitive stored key, i.e. the folder name, and returns -1 when no
	 * item matches.
	 */
	public synchronized int getIndexOf(Client c) {
		String key = ClientDB.getKeyForClientName(c.getFirstName(), c.getLastName());
		for (int numItr = 0; numItr < _clientKeyList.size(); numItr++) {
			ClientListItem cli = (ClientListItem)_clientKeyList.get(numItr);
			if (cli.getKey().equals(key))
				return numItr;
		}
		
		return -1;
	}
	
	/**
	 * Save errors are only logged, so the directory rescan and list rebuild still happen.
	 */
	public synchronized void refresh() {
		try {
			this.saveAllClients();
		} catch (Exception e) {
			CMLogger.logException("While refreshing the ClientDB:", e);
		}

		String[] files = _dataDir.list();
		Arrays.sort(files);
		
		_clientKeyList = new ArrayList(files.length);
		
		for (int i=0; i<files.length; i++) {
			String key = files[i];
			File clientDir = FileUtils.getChild(_dataDir, key);
			File profile = FileUtils.getChild(clientDir, "profile.dat");
			if (profile.exists())
				_clientKeyList.add(new ClientListItem(key));
		}
		
		// Sorting the names first does not fix the final order: this sort uses
		// ClientListItem.compareTo, which compares display text.
		Collections.sort(_clientKeyList);

		this.fireContentsChanged(this, 0, _clientKeyList.size() - 1);
	}
	
	/**
	 * Each item tries to load its client at construction so it can display and sort by the
	 * client's own text; if loading fails, it shows the folder key and get tries again later.
	 */
	public class ClientListItem implements Comparable {
		private String _key;
		private Client _client;
		
		ClientListItem(String key) {
			_key = key;
			try {
				_client = ClientDB.this.getClient(key);
			} catch (ClientLoadException e) {
				// If the client cannot be loaded, we just display the key.
			}
		}
		
		public String getKey() { return _key; }
		
		public Client get() throws ClientLoadException {
			if (_client == null)
				_client = ClientDB.this.getClient(_key);
			
			return _client;
		}
		
		public String toString() {
			if (_client != null)
				return _client.toString();
			else
				return _key;
		}
		
		public int compareTo(Object o) {
			return this.toString().compareTo(o.toString());
		}
	}
}
