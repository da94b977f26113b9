/*
 * Holds one client's profile data and manages that client's sessions, which are stored as one file
 * each in a Sessions folder under the client's data directory and named from the session date. The
 * profile is written to profile.dat through Store, which calls saveData and loadData.
 * reloadSessionList rebuilds a date-sorted list of SessionListItems from the file names; that list
 * backs the Swing ListModel, the session and report iterators, and every lookup by date.
 * SessionListItem.get loads a session only when asked and caches it in _loadedSessions through a
 * WeakReference, so unused sessions can be collected and reloaded later. Session changes lock the
 * Client, and moves between clients first take a lock on the Client class.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.FileUtils;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.store.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * As a ListModel, its elements are the SessionListItems in date order, and listeners hear
 * CONTENTS_CHANGED after every reloadSessionList.
 */
public class Client implements Savable, Comparable, ListModel
{
	// Various constants
	public static final int MALE = 0;
	public static final int FEMALE = 1;
	
	// Ivars which aren't actually saved straight
	ClientDB _db;
	/**
	 * Not written by saveData; load and _setDataDir set it after the profile is read or the folder
	 * moves.
	 */
	File _dataDir;
	
	// Main information fields
	private String _firstName = "";
	private String _lastName = "";
	private int _sex;
	private SimpleDate _birthDate = null;
	private String _curFuncLevel = "";
	private String _schedule = "";
	private String _notes = "";
	private String _progressNotes = "";
	private String _referPhys = "";
	private String _refPhysicianID = "";
	private String _refPhysicianAddress = "";
	private LinkedList _diagnoses = new LinkedList(); // Strings
	private String _prognosis = "";
	private ArrayList _insuranceList = new ArrayList(); // InsuranceInfos
	private SimpleDate _firstDay = null;
	private SimpleDate _evalDay = null;
	private PropertyMap _pluginData = new PropertyMap();
	
	// Some other info
	private ArrayList _sessionList = new ArrayList(); // SessionListItems
	/**
	 * Keyed by SimpleDate, so SimpleDate must be comparable. Values are WeakReferences, so an
	 * entry can point to a collected session; readers check for null and prune or reload.
	 */
	private TreeMap _loadedSessions = new TreeMap(); // WeakRefs to Sessions
	private EventListenerList _listListeners = new EventListenerList();
	
	// Names inside the client's data directory
	static final String PROFILE_FILE = "profile.dat";
	static final String SESSION_DIR = "Sessions";
	
		
	
	// Methods -----------------------------------------------------
	
	Client(ClientDB db, File dataDir, String fName, String lName, SimpleDate birthday, String sched)
	{
		// Names and schedule are trimmed here, so null arguments throw NullPointerException.
		_db = db;
		_dataDir = dataDir;
		_firstName = fName.trim();
		_lastName = lName.trim();
		_birthDate = birthday;
		_schedule = sched.trim();
	}
	private Client() { }
	
	
	public File getDataDir()
	{
		return _dataDir;
	}
	
	/**
	 * Returns the existing session for the date if there is one, or else creates and saves a new
	 * one.
	 */
	public Session addSession(SimpleDate date) throws IOException
	{
		Session s = null;
		synchronized(this) {
			// A session that is listed but can't be read is reported as an error rather than
			// replaced by a new empty session.
			try { s = getSession(date); }
			catch(SessionLoadException e) {
				// getSession throws both when no session is listed and when a listed one fails to
				// load; only the listed case is an error here, and the unlisted case falls through
				// to creating a session.
				if(getSessionListItemFor(date) != null)
					throw (IOException)new IOException("Couldn't load the existing session: " + e.getMessage()).initCause(e);
			}
		
			if(s != null) {
				CMLogger.logDebug("Client " + getName()
					+ ": addSession(): Returning "
					+ " pre-existing session "
					+ s.getDate().toString());
				return s;
			}
		
			s = new Session(this, date);
			// Registering the new session before saving means a get for this date during the rest
			// of this call returns this object instead of loading the file again.
			_loadedSessions.put(date, new WeakReference(s));
			_setSessionDataFile(s);
			// The file must exist before reloadSessionList runs, since the list is built only from
			// files on disk.
			s.save(); // Creates the file
			CMLogger.logDebug("Client " + getName()
				+ ": addSession(): Returning new for "
				+ date.toString());
		}
		// Runs outside the lock so that listeners are notified without this client held.
		reloadSessionList();
		return s;
	}
	public void removeSession(SimpleDate date)
	{
		synchronized(this) {
			// The path is dataDir/Sessions/<date.toFilename()>, the same one _setSessionDataFile
			// builds. The cached entry is dropped so a later get cannot return the deleted
			// session.
			File sessionFile = FileUtils.getChild(FileUtils.getChild(_dataDir, SESSION_DIR), date.toFilename());
			CMLogger.logDebug("Client " + getName() + ": Removing session " + date);
			_loadedSessions.remove(date);
			if(sessionFile != null)
				sessionFile.delete();
		}
		reloadSessionList();
	}
	public void removeSession(Session s)
	{
		removeSession(s.getDate());
	}
	private synchronized void _setSessionDataFile(Session s)
	{
		synchronized(s) {
			File sdir = FileUtils.getChild(_dataDir, SESSION_DIR);
			// For example, a date whose toFilename() is N maps to dataDir/Sessions/N;
			// reloadSessionList parses that name back into the date.
			s._dataFile = FileUtils.getChild(sdir, s.getDate().toFilename());
		}
	}
	public synchronized File getStorageDir(Game g)
	{
		// Per-client folder "Saved Data". A non-null game gets a subfolder named after its title,
		// and a null game gets the shared folder. Both are created on first request.
		File dir = FileUtils.getChild(_dataDir, "Saved Data");
		if(g != null) {
			dir = FileUtils.getChild(dir, g.getTitle());
		}
		if(!dir.isDirectory()) dir.mkdirs();
		return dir;
	}
	public synchronized PropertyMap getPluginData(Game g)
	{
		// Entries are keyed by game ID and created empty on first request. Because they sit in
		// _pluginData, they are written with the profile in saveData.
		PropertyMap pm = (PropertyMap)_pluginData.get(g.getID());
		if(pm == null) {
			pm = new PropertyMap();
			_pluginData.put(g.getID(), pm);
		}
		return pm;
	}

	/**
	 * Gets an Iterator of SessionListItems. Sessions can be quite
	 * resource-intensive to load; each item only loads its session
	 * when it's requested.
	 * @return
	 * a non-null Iterator.
	 */
	public Iterator sessionIterator()
	{
		return _sessionList.iterator();
	}
	
	/**
	 * Gets an Iterator of AbstractReport objects; this is basically
	 * all the reports for this client.
	 */
	public Iterator reportIterator()
	{
		return new _ReportIterator();
	}
	
	/**
	 * Retrieves a Session by its date. Synchronized.
	 * @param date
	 * the date of the session to find. This must be exactly
	 * the date the session was created with.
	 * @throws SessionLoadException
	 * if, for some reason, the session with this date couldn't
	 * be retrieved.
	 */
	public synchronized Session getSession(SimpleDate date) throws SessionLoadException
	{
		SessionListItem sli = getSessionListItemFor(date);
		if(sli == null) {
			throw new SessionLoadException(null, this, "This client has no session at that date/time");
		}
		return sli.get();
	}
	public synchronized Session getFirstSession() throws SessionLoadException
	{
		// _sessionList is sorted by date in reloadSessionList, so index 0 is the earliest session
		// and the last index is the latest.
		if(_sessionList.size() == 0) return null;
		return ((SessionListItem)_sessionList.get(0)).get();
	}
	public synchronized Session getLastSession() throws SessionLoadException
	{
		if(_sessionList.size() == 0) return null;
		return ((SessionListItem)_sessionList.get(_sessionList.size()-1)).get();
	}
	public synchronized SimpleDate getFirstSessionDate()
	{
		if(_sessionList.size() == 0) return null;
		return ((SessionListItem)_sessionList.get(0)).getDate();
	}
	public synchronized SimpleDate getLastSessionDate()
	{
		if(_sessionList.size() == 0) return null;
		return ((SessionListItem)_sessionList.get(_sessionList.size()-1)).getDate();
	}
	/**
	 * Scans in date order and returns at the first session with a report for the game. Each
	 * session it passes is loaded, so one that can't be read stops the scan with
	 * SessionLoadException.
	 */
	public synchronized SimpleDate getFirstSessionDate(Game game)
	throws SessionLoadException
	{
		Iterator i = sessionIterator();
		while(i.hasNext()) {
			Session s = ((SessionListItem)i.next()).get();
			if(s.hasReportForGame(game)) return s.getDate();
		}
		// When no session has a report for the game, this falls back to the first session overall,
		// and that gives null if the client has no sessions.
		return getFirstSessionDate();
	}
	public synchronized SimpleDate getLastSessionDate(Game game)
	throws SessionLoadException
	{
		// Unlike the forward scan, this loads every session and keeps the latest date that has a
		// report, falling back to the overall last date.
		Iterator i = sessionIterator();
		SimpleDate last = null;
		while(i.hasNext()) {
			Session s = ((SessionListItem)i.next()).get();
			if(s.hasReportForGame(game)) last = s.getDate();
		}
		return last != null? last : getLastSessionDate();
	}
	public synchronized SimpleDate[] getAllSessionDates(Game g)
	throws SessionLoadException
	{
		// Sized for all sessions and then trimmed to the number found. For example, 5 sessions
		// with 2 matching give a 2-element result in date order.
		SimpleDate[] arr = new SimpleDate[_sessionList.size()];
		int i = 0;
		for(Iterator itr = sessionIterator(); itr.hasNext(); ) {
			SessionListItem sli = (SessionListItem)itr.next();
			Session s = sli.get();
			if(s.hasReportForGame(g)) {
				arr[i++] = s.getDate();
			}
		}
		SimpleDate[] ret = new SimpleDate[i];
		System.arraycopy(arr, 0, ret, 0, i);
		return ret;
	}

	/* %%% Accessors %%% */
	
	/*
	nulls aren't allowed.
	*/
	synchronized void _setName(String first, String last)
	{
		// Both arguments are trimmed, so null throws NullPointerException.
		_firstName = first.trim();
		_lastName = last.trim();
	}
	public String getName()
	{
		// An empty first or last name leaves no stray space because the joined string is trimmed.
		return (_firstName + " " + _lastName).trim();
	}
	/**
	 * With first name F and last name L, the last-first preference gives "L, F" and otherwise "F
	 * L". A blank first or last name returns only the other name. Preferences are checked for
	 * null, so this also works before they are loaded.
	 */
	public String toString() {
		if(_firstName.trim().equals("")) return _lastName.trim();
		if(_lastName.trim().equals("")) return _firstName.trim();
		if(ClientManager.getPrefs() != null
			&& ClientManager.getPrefs().getClientListLastFirst()
		) {
			return (_lastName + ", " + _firstName).trim();
		} else {
			return (_firstName + " " + _lastName).trim();
		}
	}
	
	public String getFirstName()
	{
		return _firstName;
	}
	public String getLastName()
	{
		return _lastName;
	}
	
	public void setSex(int sex)
	{
		// Only the two constants are accepted; any other int throws IllegalArgumentException and
		// leaves the value unchanged.
		switch(sex) {
			case FEMALE:
			case MALE:
				_sex = sex;
				break;
			default:
				throw new IllegalArgumentException("Sex must be "
					+ "Client.MALE or Client.FEMALE");
		}
	}
	public int getSex()
	{
		return _sex;
	}
	
	public void setBirthDate(SimpleDate bd)
	{
		_birthDate = bd;
	}
	public SimpleDate getBirthDate()
	{
		return _birthDate;
	}
	/**
	 * Divides elapsed milliseconds by 31,536,000,000, so 730 days gives 2.0. Leap days are not
	 * counted. A null birth date throws NullPointerException.
	 */
	public double getAge() {
		// Age in 365-day years.
		long t1 = new Date().getTime();
		long t2 = _birthDate.toDate().getTime();
		return (t1 - t2) / (365.0 * 24 * 60 * 60 * 1000);
	}
	
	/**
	 * Retrieves an immutable list of InsuranceInfos for this Client.
	 */
	public List getInsuranceList() {
		// The returned view reads through to the live list, so later additions show up in it, but
		// it cannot be changed through the view.
		return Collections.unmodifiableList(_insuranceList);
	}
	/**
	 * Adds <code>provider</code> to the end of this client's list
	 * of insurance providers.
	 */
	public void addInsurance(InsuranceInfo provider) {
		_insuranceList.add(provider);
	}
	/**
	 * Removes <code>provider</code> from the client's list of
	 * insurance providers
	 */
	public void removeInsurance(InsuranceInfo provider) {
		_insuranceList.remove(provider);
	}
	/**
	 * Clears the list of insurance providers for this client.
	 */
	public void removeAllInsurance() {
		_insuranceList.clear();
	}
	/**
	 * Sets the default insurance for the client and moves it to
	 * the beginning of the list. <code>provider</code> must be in
	 * the list.
	 */
	public void setDefaultInsurance(InsuranceInfo provider)
	{
		// Moving the entry to index 0 is what makes it the default; getDefaultInsurance reads only
		// index 0.
		if(!_insuranceList.contains(provider))
			throw new IllegalArgumentException("Provider isn't in the client's list");
		_insuranceList.remove(provider);
		_insuranceList.add(0, provider);
	}
	public InsuranceInfo getDefaultInsurance()
	{
		if(_insuranceList.size() > 0)
			return (InsuranceInfo)_insuranceList.get(0);
		return null;
	}
	/**
	 * Readers pass false, so reading fields when there is no insurance returns values from a
	 * throwaway empty InsuranceInfo and does not add it. Setters pass true, so the new entry is
	 * stored and becomes the default.
	 */
	private InsuranceInfo _insurance(boolean add) {
		InsuranceInfo i = getDefaultInsurance();
		if(i == null) {
			i = new InsuranceInfo();
			if(add) addInsurance(i);
		}
		return i;
	}
	
	/**
	 * Sets the default insurance provider subscriber's name.
	 */
	public void setSubscriber(String subsc)
	{
		_insurance(true).setSubscriber(subsc);
	}
	public String getSubscriber()
	{
		return _insurance(false).getSubscriber();
	}
	public void setSubscriberBirthdate(SimpleDate date)
	{
		_insurance(true).setSubscriberBirthdate(date);
	}
	public SimpleDate getSubscriberBirthdate()
	{
		return _insurance(false).getSubscriberBirthdate();
	}
	
	public void setSchedule(String sched)
	{
		_schedule = sched;
	}
	public String getSchedule()
	{
		return _schedule;
	}
	
	public void setCurFuncLevel(String cfl)
	{
		_curFuncLevel = cfl;
	}
	public String getCurFuncLevel()
	{
		return _curFuncLevel;
	}

	public void setNotes(String notes)
	{
		_notes = notes;
	}
	public String getNotes()
	{
		return _notes;
	}

	public void setProgressNotes(String notes)
	{
		_progressNotes = notes;
	}
	public String getProgressNotes()
	{
		return _progressNotes;
	}

	public void setReferringPhysician(String rp)
	{
		_referPhys = rp;
	}
	public String getReferringPhysician()
	{
		return _referPhys;
	}
	public void setRefPhysicianID(String id)
	{
		_refPhysicianID = id;
	}
	public String getRefPhysicianID()
	{
		return _refPhysicianID;
	}
	public void setRefPhysicianAddress(String address)
	{
		_refPhysicianAddress = address;
	}
	public String getRefPhysicianAddress()
	{
		return _refPhysicianAddress;
	}
	public LinkedList diagnosisList()
	{		
		// Returns the live list, not a copy, so changes by the caller are the client's diagnoses
		// and are saved.
		return _diagnoses;
	}
	// Looks the diagnoses up in the ICD quickfill list only.
	public String getDiagnosisString()
	{
		// Reads preferences without a null check, unlike toString, so it needs preferences to be
		// loaded.
		QuickFillList icds = ClientManager.getPrefs().getQuickFillICD();

		String list = "";
		for(Iterator i = _diagnoses.iterator(); i.hasNext(); ) {
			Object icd = i.next();
			String x = icd.toString();
			// A diagnosis found in the list prints as "value - name" and one not found prints as
			// its raw text, one per line. For example, one known code K named N followed by an
			// unknown X gives "K - N\nX".
			QuickFillList.Item it = icds.findItemWithValue(x);
			if(it != null) {
				if(list.equals("")) {
					list = "" + it.getValue() + " - " + it.getName();
				} else {
					list += "\n" + it.getValue() + " - " + it.getName();
				}
			} else {
				if(list.equals("")) {
					list = "" + x;
				} else {
					list += "\n" + x;
				}
			}
		}
		return list;
	}
	public void setPrognosis(String pr)
	{
		_prognosis = pr;
	}
	public String getPrognosis()
	{
		return _prognosis;
	}
	
	public void setInsuranceCompany(String name)
	{
		_insurance(true).setCompany(name);
	}
	public String getInsuranceCompany()
	{
		return _insurance(false).getCompany();
	}
	/**
	 * Sets the ID number for the insurance.
	 */
	public void setInsuranceID(String id)
	{
		_insurance(true).setID(id);
	}
	/**
	 * Retrieves the ID number for the insurance company.
	 */
	public String getInsuranceID()
	{
		return _insurance(false).getID();
	}
	public void setGroupCode(String gc)
	{
		_insurance(true).setGroupCode(gc);
	}
	public String getGroupCode()
	{
		return _insurance(false).getGroupCode();
	}
	public void setPriorAuthNum(String pan)
	{
		_insurance(true).setPriorAuthNum(pan);
	}
	public String getPriorAuthNum()
	{
		return _insurance(false).getPriorAuthNum();
	}
	public void setInsurancePhone(String phone)
	{
		_insurance(true).setPhone(phone);
	}
	public String getInsurancePhone()
	{
		return _insurance(false).getPhone();
	}
	public void setInsuranceAddress(String addr)
	{
		_insurance(true).setAddress(addr);
	}
	public String getInsuranceAddress()
	{
		return _insurance(false).getAddress();
	}

	public void setFirstDay(SimpleDate fd)
	{
		_firstDay = fd;
	}
	public SimpleDate getFirstDay()
	{
		return _firstDay;
	}
	public void setEvalDay(SimpleDate ed)
	{
		_evalDay = ed;
	}
	public SimpleDate getEvalDay()
	{
		return _evalDay;
	}
	
	public synchronized int compareTo(Object o)
	{
		Client otherC = (Client)o;
		// Orders by the "last first" string and ignores birth date, so two clients with the same
		// names compare as 0 even when equals calls them different.
		return (_lastName + " " + _firstName).compareTo(
			otherC._lastName + " " + otherC._firstName);
	}
	/**
	 * Clients are equal when their names and birth dates match.
	 */
	public synchronized boolean equals(Object o)
	{
		Client otherC;
		// The cast succeeds for null, so the null check below is still needed.
		try { otherC = (Client)o; }
		catch(ClassCastException cce) { return false; }
		
		if(otherC == null) return false;
		if(otherC == this) return true;
	
		// A client missing a birth date equals no client other than itself.
		return _firstName.equals(otherC._firstName)
			&& _lastName.equals(otherC._lastName)
			&& _birthDate != null
			&& (otherC._birthDate != null)
			&& _birthDate.equals(otherC._birthDate);
	}
	
	// A package access function.
	synchronized void _setDataDir(File newDataDir)
	{
		// Each loaded session keeps its file name but is moved to the new Sessions folder; a null
		// folder clears its data file. References whose sessions were collected are pruned along
		// the way.
		Iterator si = _loadedSessions.values().iterator();
		_dataDir = newDataDir;
		while(si.hasNext()) {
			WeakReference ref = (WeakReference)si.next();
			Session s = ref != null? (Session)ref.get() : null;
			if(s != null) {
				if(_dataDir != null) {
					File sdir = FileUtils.getChild(_dataDir, SESSION_DIR);
					String name = s._dataFile.getName();
					s._dataFile = FileUtils.getChild(sdir, name);
				} else {
					s._dataFile = null;
				}
			} else {
				si.remove();
			}
		}
	}
	
	/* %%% Managing Sessions %%% */
	
	public void reloadSessionList()
	{
		Object[] lis = _listListeners.getListeners(ListDataListener.class);
		ListDataEvent ev;

		// With no data directory the list is left as it was and no listeners are notified.
		if(_dataDir == null) {
			return;
		}
		synchronized(this) {
			File sessionDir = FileUtils.getChild(_dataDir, SESSION_DIR);
			String[] sessionFiles = sessionDir.list();
			// A new list is assigned instead of clearing the old one, so iterators taken earlier
			// keep walking the old list without a ConcurrentModificationException.
			_sessionList = new ArrayList();
			if(sessionFiles != null) {
				for(int i = 0; i < sessionFiles.length; i++) {
					File f = FileUtils.getChild(
						sessionDir, sessionFiles[i]);
					try {
						// Ignore hidden files
						if(!sessionFiles[i].startsWith(".")
							&& !f.isHidden()
							&& f.isFile() // Ignore dirs
						) {
							// The SessionListItem constructor parses the file name as a date;
							// names that fail to parse throw ParseException and are skipped below.
							_sessionList.add(
							  new SessionListItem(
								sessionFiles[i]));
						}
					} catch(ParseException pe) {
						// Not a session file; skip it
					}
				}
				// Uses SessionListItem.compareTo, so the order is by session date, not by file
				// name text.
				Collections.sort(_sessionList);
			}
		}
		// For an empty list the end index is -1.
		ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED,
			0, _sessionList.size() - 1);
		for(int i = 0; i < lis.length; i++)
			((ListDataListener)lis[i]).contentsChanged(ev);
	}
	
	/**
	 * A package-only function for moving Session sess from its
	 * current client to this one. All it does is shuffle some
	 * pointers and operate on the actual data files.
	 */
	// Lock on both clients before doing anything
	void _moveSession(Session sess, SimpleDate date)
	throws IOException
	{
		Client oldClient = sess.getClient();
		
		// The idiot's way out :-)
		synchronized(clientClass == null?
			(clientClass = classForName("com.taltevex.clientmanager.model.Client"))
			: clientClass
		) {
			if(oldClient != null) {
				synchronized(oldClient) {
					// When moving within the same client, oldClient is this and the nested lock is
					// simply re-entered.
					synchronized(this) {
					_reallyMoveSession(sess, date);
					}
				}
			} else {
				synchronized(this) {
				_reallyMoveSession(sess, date);
				}
			}
		}
		// Both lists are rebuilt from disk after the locks are released; the check avoids
		// reloading the same client twice.
		if(oldClient != null && oldClient != this) {
			oldClient.reloadSessionList();
		}
		reloadSessionList();
	}
	// Separated for readability
	private void _reallyMoveSession(Session sess, SimpleDate date)
	throws IOException
	{
		synchronized(sess) {
			Client oldClient = sess.getClient();
			SimpleDate oldDate = sess.getDate();
			File oldDataFile = sess._dataFile;
		
			try {
				// The session's new fields are set first so that _setSessionDataFile can compute
				// the target path. Any IOException below puts all three fields back.
				sess._client = this;
				sess._date = date;
				_setSessionDataFile(sess);

				// Make sure the new spot is free
				try {
					// A successful load means the date is taken. A load failure still means it is
					// taken if the date is listed, since the file exists but can't be read. The
					// IOException thrown inside passes through the inner catch and reaches the
					// outer restore.
					getSession(date);
					throw new IOException("There is already a session with that date/time");
				} catch(SessionLoadException _sle) {
					if(getSessionListItemFor(date) != null)
						throw new IOException("There is already a session with that date/time");
				}
				
				// Reassign references and move
				// the actual file. If this file
				// doesn't exist, it's a non-saved
				// session.
				if(oldDataFile.exists()
					&& !oldDataFile.renameTo(sess._dataFile)
				) {
					throw new IOException("Couldn't move session: rename failed");
				}
				// The cache entry moves from the old key to the new one, so neither client returns
				// a stale session for either date.
				if(oldClient != null)
					oldClient._loadedSessions.remove(oldDate);
				_loadedSessions.put(date, new WeakReference(sess));
			} catch(IOException e) {
				sess._client = oldClient;
				sess._date = oldDate;
				sess._dataFile = oldDataFile;
				throw e;
			}
		}
	}
	
	/* %%% List management %%% */
	
	public void addListDataListener(ListDataListener l)
	{
		_listListeners.add(ListDataListener.class, l);
	}
	public void removeListDataListener(ListDataListener l)
	{
		_listListeners.remove(ListDataListener.class, l);
	}
	/**
	 * The size of the list last built by reloadSessionList, which is 0 before the first reload.
	 */
	public int getSize() { return _sessionList.size(); }
	public synchronized Object getElementAt(int i)
	{
		return _sessionList.get(i);
	}
	
	public synchronized SessionListItem getSessionListItemFor(SimpleDate s)
	{
		// A linear scan matching the exact date with equals; returns null when no listed file has
		// that date.
		for(Iterator i = sessionIterator(); i.hasNext(); ) {
			SessionListItem sli = (SessionListItem)i.next();
			if(sli.getDate().equals(s)) {
				return sli;
			}
		}
		return null;
	}

	/* %%% Storage interface %%% */
	
	/**
	 * Saves this client to its current data directory.
	 */
	public synchronized void save() throws Exception
	{
		File profileInfo = FileUtils.getChild(_dataDir, PROFILE_FILE);
		File sessionDir = FileUtils.getChild(_dataDir, SESSION_DIR);
		if(_dataDir == null) {
			throw new FileNotFoundException("Conflicting changes were made; this version is outdated");
		}
		
		try {
			// Folders are created on demand. The profile is written before the sessions, so a
			// failure in a session leaves the profile already saved.
			if(!_dataDir.exists()) _dataDir.mkdirs();
			if(!sessionDir.exists()) sessionDir.mkdir();
			Store.save(profileInfo, this);
		
			// Save the sessions too
			for(Iterator i = _loadedSessions.values().iterator();
				i.hasNext();
			) {
				WeakReference ref = (WeakReference)i.next();
				// Only sessions still held in memory are saved; cleared references are removed
				// from the cache.
				Session s = ref != null? (Session)ref.get() : null;
				if(s != null) {
					s.save();
				} else {
					i.remove();
				}
			}
		} catch(Exception e) {
			// Any failure is rewrapped with the client name and folder path, and the original is
			// kept as the cause.
			Exception ex = new Exception("While saving client '"
				+ toString() + "' to '" + _dataDir.getAbsolutePath()
				+ "': "
				+ e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
	public static Client load(File clientDir) throws ClientLoadException
	{
		try {
			File profileData = FileUtils.getChild(clientDir, PROFILE_FILE);
			// Store reads the profile through loadData; the data directory is then set so that
			// reloadSessionList can find the Sessions folder. Any failure, including a missing
			// file, becomes a ClientLoadException named after the folder.
			Client c = (Client)Store.load(profileData, ClientManager.getGamePlugins());
			
			/* Now for some internal preparations */
			c._dataDir = clientDir;
			c.reloadSessionList();
			return c;
		} catch(Exception e) {
			throw new ClientLoadException(e, clientDir.getName());
		}
	}

	/**
	 * Saves into an ObjectData file; this basically translates
	 * for backwards compatibility.
	 */
	public void saveData(ObjectData f)
	{
		String[] diagnoses = new String[_diagnoses.size()];
		Iterator iter = _diagnoses.iterator();
		
		f.put("firstName", _firstName);
		f.put("lastName", _lastName);
		f.put("birthDate", _birthDate);
		// Sex is stored as the text "male" or "female", not as the int constant; loadData converts
		// it back.
		f.put("sex", _sex == MALE? "male" : "female");
		f.put("curFuncLevel", _curFuncLevel);
		f.put("schedule", _schedule);
		f.put("notes", _notes);
		f.put("progressNotes", _progressNotes);
		f.put("referringPhysician", _referPhys);
		f.put("refPhysicianID", _refPhysicianID);
		f.put("refPhysicianAddress", _refPhysicianAddress);
		// The iterator and the array have the same length, so next() is called exactly once per
		// diagnosis; each one is stored as its toString text.
		for(int i = 0; i < diagnoses.length; i++) {
			diagnoses[i] = iter.next().toString(); }
		f.put("diagnoses", diagnoses);
		f.put("prognosis", _prognosis);
		f.put("insuranceList", _insuranceList.toArray());
		f.put("firstDay", _firstDay);
		f.put("evalDay", _evalDay);
		f.put("pluginData", _pluginData);
	}
	
	/**
	 * Loads from an ObjectData file; this basically translates
	 * for backwards compatibility.
	 */
	public void loadData(ObjectData f)
	{
		String s;
		_firstName = f.getString("firstName", "");
		_lastName = f.getString("lastName", "");
		// A missing value defaults to "male", and any value other than "male" loads as FEMALE.
		s = f.getString("sex", "male");
		if(s.equals("male")) {
			_sex = MALE;
		} else {
			_sex = FEMALE;
		}
		// getNonNull supplies a fixed SimpleDate when the birth date is absent, so a loaded client
		// always has a birth date and getAge does not fail on it.
		_birthDate = (SimpleDate)
			f.getNonNull("birthDate", simpleDateClass == null?
			(simpleDateClass = classForName("com.taltevex.clientmanager.model.SimpleDate"))
			: simpleDateClass, new SimpleDate(1, 1, 1970));
		_curFuncLevel = f.getString("curFuncLevel", "");
		_schedule = f.getString("schedule", "");
		_notes = f.getString("notes", "");
		_progressNotes = f.getString("progressNotes", "");
		_referPhys = f.getString("referringPhysician", "");
		_refPhysicianID = f.getString("refPhysicianID", "");
		_refPhysicianAddress = f.getString("refPhysicianAddress", "");
		String[] diagnoses = (String[])f.get("diagnoses",
			stringArrayClass == null? (stringArrayClass = classForName("[Ljava.lang.String;"))
				: stringArrayClass, null);
		// Data without a diagnoses array falls back to the single "icd9Code" value. Values are
		// appended to the existing list, which starts empty.
		if(diagnoses == null) {
			String code = f.getString("icd9Code", null);
			if(code != null) _diagnoses.add(code);
		} else {
			for(int i = 0; i < diagnoses.length; i++) {
				_diagnoses.add(diagnoses[i]);
			}
		}
		_prognosis = f.getString("prognosis", "");
		Object[] insuranceList = (Object[])
			f.get("insuranceList",
				objectArrayClass == null? (objectArrayClass = classForName("[Ljava.lang.Object;")) :
				objectArrayClass, null);
		// Data without an insurance list is rebuilt as one InsuranceInfo from the separate
		// per-field keys; "certification" is used as the ID when "insuranceID" is absent. That
		// single entry becomes the default.
		if(insuranceList == null) {
			InsuranceInfo insurance = new InsuranceInfo();
			insurance.setSubscriber(f.getString("subscriber", ""));
			insurance.setSubscriberBirthdate(
				(SimpleDate)f.get("subscriberBirthdate",
				simpleDateClass == null? (simpleDateClass = classForName("com.taltevex.clientmanager.model.SimpleDate"))
				: simpleDateClass, null));
			insurance.setCompany(f.getString("insuranceCompany", ""));
			insurance.setID(f.getString(
				"insuranceID", null));
			if(insurance.getID() == null) {
				insurance.setID(f.getString("certification", ""));
			}
			insurance.setPriorAuthNum(f.getString("priorAuthNum", ""));
			insurance.setPhone(f.getString("insurancePhone", ""));
			insurance.setAddress(f.getString("insuranceAddress", ""));
			insurance.setGroupCode(f.getString("groupCode", ""));
			addInsurance(insurance);
		} else {
			for(int i = 0; i < insuranceList.length; i++) {
				// Entries that are not InsuranceInfo objects are skipped instead of failing the
				// load.
				if(insuranceList[i] instanceof InsuranceInfo)
					addInsurance((InsuranceInfo)insuranceList[i]);
			}
		}
		_firstDay = (SimpleDate)
			f.get("firstDay", simpleDateClass == null? (simpleDateClass = classForName("com.taltevex.clientmanager.model.SimpleDate"))
				: simpleDateClass, null);
		_evalDay = (SimpleDate)
			f.get("evalDay", simpleDateClass == null? (simpleDateClass = classForName("com.taltevex.clientmanager.model.SimpleDate"))
				: simpleDateClass, null);
		_pluginData = (PropertyMap)
			f.getNonNull("pluginData", propertyMapClass == null?
			(propertyMapClass = classForName("com.taltevex.clientmanager.model.PropertyMap"))
			: propertyMapClass, new PropertyMap());
	}


	/* %%% Cached versions of common Class objects %%% */
	
	static Class classForName(String classname)
	{
		try {
			// A missing class becomes NoClassDefFoundError with the original as its cause, so
			// callers need no checked exception. The static fields below cache the results, each
			// filled on first use.
			return Class.forName(classname);
		} catch(ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
	static Class clientClass;
	static Class simpleDateClass;
	static Class stringArrayClass;
	static Class objectArrayClass;
	static Class propertyMapClass;
	
	/* %%% Classes %%% */
		
	public class SessionListItem implements Comparable
	{
		private SimpleDate _sessionDate;
		private String _filename;
		
		SessionListItem(String sessionKey) throws ParseException
		{
			// The file name is the key, and its parse as a date gives the sort order and lookup
			// key; a name that isn't a date throws ParseException.
			_sessionDate = new SimpleDate(sessionKey);
			_filename = sessionKey;
		}
		
		public String toString()
		{
			return _sessionDate.toString();
		}
		
		/**
		 * Gets the Session implied by this SessionListItem
		 */
		public Session get() throws SessionLoadException
		{
			// Locks the owning client, the same lock as the synchronized Client methods, so the
			// cache check and the load happen as one step.
			synchronized(Client.this) {
				WeakReference ref = (WeakReference)_loadedSessions.get(_sessionDate);
				// A cleared reference is treated like a missing one and the session is loaded
				// again from its file.
				Session s = ref != null? (Session)ref.get() : null;
				if(s == null) {
					File sessionDir = FileUtils.getChild(_dataDir, SESSION_DIR);
					File sessionFile = FileUtils.getChild(sessionDir, _filename);
					if(sessionFile == null) {
						throw new SessionLoadException(
							null, Client.this,
							"Can't load a session from an out-of-date client");
					}
					s = Session._load(Client.this, sessionFile);
					_loadedSessions.put(_sessionDate,
						new WeakReference(s));
				}
				return s;
			}
		}
		
		/**
		 * Retrieves the date of the referenced session.
		 * Quicker than having to load the session.
		 */
		public SimpleDate getDate()
		{
			return _sessionDate;
		}

		/**
		 * Gets the key of the referenced session (which
		 * is the filename - not terribly important)
		 */
		public String getKey()
		{
			return _filename;
		}

		public int compareTo(Object o2)
		{
			return _sessionDate.compareTo(
				((SessionListItem)o2)._sessionDate);
		}
	}


	private class _ReportIterator implements Iterator
	{
		private Iterator _si; // sessions iterator
		private Iterator _ri; // reports
		_ReportIterator()
		{
			// Reports are given session by session in date order, each session's reports in the
			// order returned by getReports.
			_si = sessionIterator();
		}
		public Object next()
		{
			_setupRI();
			return _ri.next();
		}
		public boolean hasNext()
		{
			// _setupRI throws NoSuchElementException when the session iterator runs out, which is
			// the only way this returns false. Calling hasNext may load sessions.
			try { _setupRI(); return true; }
			catch(NoSuchElementException e) { return false; }
		}
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		private void _setupRI()
		{
			// Advances past sessions that have no reports left or none at all, until a report is
			// ready or no sessions remain.
			while(_ri==null || !_ri.hasNext()) {
				try {
					SessionListItem sli = (SessionListItem)_si.next();
					Session s = sli.get();
					// A session that fails to load is skipped and the loop moves on, so its
					// reports are left out without an error.
					_ri = s.getReports().iterator();
				} catch(SessionLoadException ex) {
					// Just ignore this one
				}
			}
		}
		
	}
}
