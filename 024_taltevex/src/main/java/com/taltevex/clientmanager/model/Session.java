/*
 * Models one client's visit on a date: subjective, objective, assessment and plan note text,
 * general notes, a billing code, units and charge, plus a sorted set of Reports. addReport links
 * each report back to its session, and every add or remove rebuilds an array snapshot that the
 * Swing ListModel methods read, then notifies ListDataListeners. _load reads a file through Store
 * and attaches the client and file, loadData and saveData map fields to ObjectData keys, and save
 * writes back to the file _load recorded. Sessions order by date, with undated ones last.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.store.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class Session
	implements Savable, Comparable, ListModel
{
	public static final String		DEFAULT_CPT = "92507";
	
	/**
	 * Set only by _load; a session built by the package constructor keeps null here, so its save
	 * throws FileNotFoundException.
	 */
	File							_dataFile = null;
	
	Client							_client = null;
	SimpleDate						_date;
	private String					_subjectiveNotes = "";
	private String					_objectiveNotes = "";
	private String					_assessmentNotes = "";
	private String					_planNotes = "";
	private String					_notes = "";
	private boolean					_printNotes = true;
	private boolean					_includedInSummary = false;

	private String					_cptCode = DEFAULT_CPT;
	private double					_units = 1.0;
	private double					_charge = ClientManager.getPrefs().getDefaultCharge();

	/**
	 * Reports are ordered by their own comparison; a report equal under that ordering to one
	 * already present is not added.
	 */
	private TreeSet					_reports = new TreeSet();
	
	private EventListenerList		_listListeners = new EventListenerList();
	/**
	 * Array copy of _reports, replaced by _updateListModel; getElementAt and getSize read it
	 * without taking the lock.
	 */
	private Report[]				_list = new Report[0];
	
	
	private Session()
	{
	}
	
	Session(Client c, SimpleDate d)
	{
		_dataFile = null;
		_client = c;
		_date = d;
		_printNotes = true;
	}
	
	public Client getClient()	{	return _client;	}
	
	public String getName()
	{
		return toString();
	}
	
	public String toString()
	{
		return "Session on " + _date.toString();
	}
	
	/**
	 * Uses the current date, not the session date, giving "Last, First yyyy-MM-dd"; needs _client
	 * set.
	 */
	public String getTitle()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date today = Calendar.getInstance().getTime();
		String reportDate = df.format(today);

		return _client.getLastName() + ", " + _client.getFirstName() + " " + reportDate;
	}
	
	/**
	 * Locks the session, then the report, so checking and setting the report's back-link happen
	 * together. Re-adding to this session does nothing, a report owned by another session throws,
	 * and listeners are told only after a real add, outside the lock.
	 */
	public void addReport(Report r)
	{
		synchronized (this)
		{
			synchronized (r)
			{
				if (r._session == this)
					return;
				if (r._session != null)
					throw (new RuntimeException("Tried to add a report to more than one session"));
				if (!_reports.add(r))
					return;
				r._session = this;
			}
		}
		_updateListModel();
	}
	
	/**
	 * Returns a read-only view of the live set, not a copy, so it reflects later adds and removes.
	 */
	public synchronized Collection getReports()
	{
		return Collections.unmodifiableSortedSet(_reports);
	}
	
	/**
	 * Linear scan by exact title; the first match in sort order wins, and null means none.
	 */
	public synchronized Report getReport(String name)
	{
		Report r = null;
		
		Iterator itr = _reports.iterator();
		while (itr.hasNext())
		{
			r = (Report)itr.next();
			if (r.getTitle().equals(name))
				return r;
		}
		
		return null;
	}
	
	public void removeReport(String name)
	{
		synchronized (this)
		{
			CMLogger.logDebug(getTitle() + ": Dropping report (by name): " + name);
			// If no report has that title, nothing is removed; a removed report loses its
			// session link, as in removeReport(Report).
			Report r = getReport(name);
			if (r != null)
			{
				_reports.remove(r);
				r._session = null;
			}
		}
		// Listeners are notified even when no report matched.
		_updateListModel();
	}
	
	public void removeReport(Report r)
	{
		synchronized (this)
		{
			if (_reports.contains(r))
			{
				CMLogger.logDebug(getTitle() + ": Dropping report: " + r.getTitle());
				_reports.remove(r);
				r._session = null;
			}
		}
		_updateListModel();
	}
	
	/**
	 * Matches by identity of the Game object, not by equals.
	 */
	public synchronized boolean hasReportForGame(Game g)
	{
		Iterator itr = _reports.iterator();

		while (itr.hasNext())
		{
			Report r = (Report)itr.next();
			if (r.getGame() == g)
				return true;
		}
		
		return false;
	}
	
	public SimpleDate getDate()
	{
		return _date;
	}
	
	/**
	 * A null client means the current one. With no client at all, only the date changes in place;
	 * otherwise the client's _moveSession carries out the move.
	 */
	public void moveTo(Client client, SimpleDate date)
		throws IOException
	{
		if (client == null)
			client = _client;
		if (client == null)
		{
			_date = date;
		}
		else
		{
			client._moveSession(this, date);
		}
	}

	public String getSubjectiveNotes()
	{
		return _subjectiveNotes;
	}

	public void setSubjectiveNotes(String sn)
	{
		_subjectiveNotes = sn;
	}

	public String getObjectiveNotes()
	{
		return _objectiveNotes;
	}

	public void setObjectiveNotes(String on)
	{
		_objectiveNotes = on;
	}

	public void appendToObjectiveNotes(String text)
	{
		_objectiveNotes = _appendToNotes(_objectiveNotes, text);
	}

	public String getAssessmentNotes()
	{
		return _assessmentNotes;
	}

	public void setAssessmentNotes(String an)
	{
		_assessmentNotes = an;
	}

	public void appendToAssessmentNotes(String text)
	{
		_assessmentNotes = _appendToNotes(_assessmentNotes, text);
	}

	public String getPlanNotes()
	{
		return _planNotes;
	}

	public void setPlanNotes(String pn)
	{
		_planNotes = pn;
	}

	public String getNotes()
	{
		return _notes;
	}

	public void setNotes(String n)
	{
		_notes = n;
	}
	
	public boolean getPrintNotes()
	{
		return _printNotes;
	}
	
	public void setPrintNotes(boolean pn)
	{
		_printNotes = pn;
	}
	
	public void setIncludedInSummary(boolean included)
	{
		_includedInSummary = included;
	}
	
	public boolean wasIncludedInSummary()
	{
		return _includedInSummary;
	}
	
	public void setCPTCode(String code)
	{
		_cptCode = code;
	}
	
	public String getCPTCode()
	{
		return _cptCode;
	}
	
	public void setNumUnits(double units)
	{
		_units = units;
	}
	
	public double getNumUnits()
	{
		return _units;
	}
	
	public void setCharge(double charge)
	{
		_charge = charge;
	}
	
	public double getCharge()
	{
		return _charge;
	}
	
	/**
	 * A session with a null date compares greater, so it sorts after dated ones; otherwise order
	 * follows SimpleDate.compareTo at one-second resolution. A non-Session argument throws
	 * ClassCastException.
	 */
	public synchronized int compareTo(Object o)
	{
		if (_date == null)
		{
			return 1;
		}
		if (((Session)o)._date == null)
		{
			return -1;
		}

		return _date.compareTo(((Session)o).getDate());
	}
	
	/**
	 * Trims the new text and returns the notes unchanged if nothing is left. Example: "A" plus " B
	 * " gives "A\n\nB", "A\n" plus "B" gives "A\n\nB", and "" or "A\n\n" take "B" with no extra
	 * newlines.
	 */
	private String _appendToNotes(String notes, String text)
	{
		String toAppend = text.trim();

		if (toAppend.equals("")) return notes;

		// Separate the new text from existing notes by a blank line
		if (notes.equals("") || notes.endsWith("\n\n"));
		else if (!notes.endsWith("\n"))
			toAppend = "\n\n" + toAppend;
		else
			toAppend = "\n" + toAppend;
		
		return notes + toAppend;
	}
	
	/**
	 * Both sessions must share the same Client object. Note fields are joined with _appendToNotes,
	 * notes print only if both allowed it, and units add up (1.0 + 1.0 gives 2.0); charge, code
	 * and summary flag keep this session's values.
	 */
	public void merge(Session sess)
	{
		if (sess.getClient() != this.getClient())
			throw new IllegalArgumentException("Sessions don't belong to same client");
		
		setNotes(_appendToNotes(getNotes(), sess.getNotes()));
		setPrintNotes(getPrintNotes() && sess.getPrintNotes());
		setSubjectiveNotes(_appendToNotes(getSubjectiveNotes(), sess.getSubjectiveNotes()));
		setObjectiveNotes(_appendToNotes(getObjectiveNotes(), sess.getObjectiveNotes()));
		setAssessmentNotes(_appendToNotes(getAssessmentNotes(), sess.getAssessmentNotes()));
		setPlanNotes(_appendToNotes(getPlanNotes(), sess.getPlanNotes()));
		setNumUnits(getNumUnits() + sess.getNumUnits());

		// The iterator is fetched again after each move because removing from the set under the
		// live view would break the old iterator; the loop stops when sess has no reports. Removal
		// must come before addReport, which throws while the report is still linked elsewhere.
		for(Iterator ri = sess.getReports().iterator(); ri.hasNext(); ri = sess.getReports().iterator())
		{
			Report r = (Report)ri.next();
			sess.removeReport(r);
			this.addReport(r);
		}
		
		// The emptied session is dropped from the client last, after all its reports have moved.
		getClient().removeSession(sess);		
	}
	
	// Below are methods to implement the ListModel interface
	
	public void addListDataListener(ListDataListener l)
	{
		_listListeners.add(ListDataListener.class, l);
	}
	
	public void removeListDataListener(ListDataListener l)
	{
		_listListeners.remove(ListDataListener.class, l);
	}
	
	public Object getElementAt(int index)
	{
		return _list[index];
	}
	
	public int getSize()
	{
		return _list.length;
	}
	
	/**
	 * Takes the listener array before locking, swaps in a fresh copy of _reports under the lock,
	 * and calls listeners on the calling thread outside it. The event's upper index is the list
	 * length, not length minus one.
	 */
	private void _updateListModel()
	{
		EventListener[] ls = _listListeners.getListeners(ListDataListener.class);

		synchronized (this)
		{
			_list = (Report[])_reports.toArray(new Report[0]);
		}
		
		ListDataEvent ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, _list.length);
		
		for (int i = 0; i < ls.length; i++)
			((ListDataListener)ls[i]).contentsChanged(ev);
	}
	
	/**
	 * Any failure from Store.load, including a wrong type in the cast, is wrapped with the client
	 * and file name. The client and file are attached after loading, since loadData has no access
	 * to them.
	 */
	static Session _load(Client cli, File sessionFile)
		throws SessionLoadException
	{
		try
		{
			Session s = (Session)Store.load(sessionFile, ClientManager.getGamePlugins());
			s._client = cli;
			s._dataFile = sessionFile;
			return s;
		}
		catch (Exception e)
		{
			throw(new SessionLoadException(e, cli, sessionFile.getName()));
		}
	}
	
	/**
	 * The defaults match the field initializers, so keys missing from older files leave the same
	 * values a new session gets; a missing date becomes the current time.
	 */
	public void loadData(ObjectData f)
	{
		_date = (SimpleDate)f.getNonNull("date", SimpleDate.class, new SimpleDate());
		if (_date == null)
			_date = new SimpleDate();
		_subjectiveNotes = f.getString("subjectiveNotes", "");
		_objectiveNotes = f.getString("objectiveNotes", "");
		_assessmentNotes = f.getString("assessmentNotes", "");
		_planNotes = f.getString("planNotes", "");
		_notes = f.getString("notes", "");
		_printNotes = f.get("printNotes", true);
		_includedInSummary = f.get("includedInSummary", false);

		_cptCode = f.getString("cptCode", DEFAULT_CPT);
		_units = f.get("units", 1.0);
		_charge = f.get("charge", ClientManager.getPrefs().getDefaultCharge());
		
		// Entries that are not Reports are skipped, and each Report is linked through addReport,
		// so a report already owned by another session would throw.
		Object[] reports = (Object[])f.getNonNull("reports", Object[].class, new Object[0]);
		
		for (int i = 0; i < reports.length; i++)
			if (reports[i] instanceof Report)
				addReport((Report)reports[i]);
		
		// Runs even with no reports, so listeners always see the loaded state.
		_updateListModel();
	}
	
	public synchronized void save()
		throws IOException
	{
		CMLogger.logDebug("Saving session: " + toString());
		if (_dataFile == null)
			throw (new FileNotFoundException("Conflicting changes were made; this version is outdated"));

		// Creates missing parent directories before writing.
		_dataFile.getParentFile().mkdirs();
		
		Store.save(_dataFile, this);
	}
	
	/**
	 * Reports are written in set order under the same keys that loadData reads.
	 */
	public void saveData(ObjectData f)
	{
		Object[] reports = _reports.toArray();
		
		f.put("date", _date);
		f.put("subjectiveNotes", _subjectiveNotes);
		f.put("objectiveNotes", _objectiveNotes);
		f.put("assessmentNotes", _assessmentNotes);
		f.put("planNotes", _planNotes);
		f.put("notes", _notes);
		f.put("printNotes", _printNotes);
		f.put("includedInSummary", _includedInSummary);

		f.put("cptCode", _cptCode);
		f.put("units", _units);
		f.put("charge", _charge);
		
		f.put("reports", reports);
	}
}
