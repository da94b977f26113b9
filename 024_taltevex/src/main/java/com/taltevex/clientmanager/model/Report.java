package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.export.ReportExporter;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;
import com.taltevex.clientmanager.ui.ReportView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a single record of a game.
 * Basic information stored in a record includes the game, date, notes and trials.
 */
public abstract class Report implements Savable, Comparable
{

    /**
     * Package-private and left null by the constructor; it is expected to be set by
     * Session.addReport. Until then getClient throws NullPointerException.
     */
    Session _session;
    private String _gameID;
    private String _subgame;
    private SimpleDate _date;
    private String _summary;
    private String _notes;
    private boolean _printNotes;
    private List _trials;

    // <editor-fold defaultstate="collapsed" desc=" CONSTRUCTOR ">
    protected Report()
    {
	_trials = new ArrayList();
    }

    /**
     * game must be non-null and subgame is trimmed, so a null subgame throws here.
     */
    protected Report(Session session, SimpleDate date, Game game, String subgame)
    {
	_session = null;
	_date = date;
	_gameID = game.getID();
	// Trimmed so that a whitespace-only subgame equals "" and getTitle falls back to the plain
	// game title.
	_subgame = subgame.trim();
	_notes = "";
	_printNotes = true;
	_trials = new ArrayList();
        if (session != null) {
            session.addReport(this);
		}
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" ACCESSOR METHODS ">
    /**
     * The original game associated with this record type, that resulted in
     * this instance.
     */
    public Game getGame()
    {
	// Looked up by ID on every call, so it returns null if no plugin with that ID is registered.
	return ClientManager.getGamePlugins().getGameWithID(_gameID);
    }
    
    /**
     * Returns the (optional) subgame with which this report is associated.
     * The subgame specified in this object is the value without the abbreviated
     * title.  Check <i>getGame()</i> for the stem of the game.
     *
     * <p><b>See also: </b> <code>getTitle(), getGame()</code>
     */
    public String getSubgameName()
    {
	return _subgame;
    }

    /**
     * Returns the full name of this record type, including the abbreviated
     * title to uniquely identify this type from others.
     */
    public String getTitle()
    {
	// With a subgame the title combines the abbreviated game title and the subgame, e.g. "ABC:
	// Level 2"; without one, the full game title is used.
	if (getSubgameName().equals(""))
	    return getGame().getTitle();
	else
	    return new StringBuffer()
	    	.append(getGame().getAbbrevTitle())
	    	.append(": ")
	    	.append(getSubgameName())
	    	.toString();
    }

    /**
     * Associate this record with a short 1-line summary
     */
    public void setSummary(String summary)
    {
	_summary = summary;
    }

    /**
     * Returns the short 1-line summary previously associated with this
     * record
     */
    public String getSummary()
    {
	return _summary;
    }

    /**
     * Returns the session that this record is associated with.
     */
    public Session getSession()
    {
	return _session;
    }

    /**
     * Returns the <code>Client</code> instance that this record is associated
     * with.
     */
    public Client getClient()
    {
	return getSession().getClient();
    }

    /**
     * Returns the date associated with this record.
     */
    public SimpleDate getDate()
    {
	return _date;
    }

    /**
     * Returns the plain text note associated with this record.
     */
    public String getNotes()
    {
	return _notes;
    }

    /**
     * Set notes associated with this record.
     */
    public void setNotes(String n)
    {
	_notes = n;
    }

    public boolean getPrintNotes()
    {
	return _printNotes;
    }

    public void setPrintNotes(boolean p)
    {
	_printNotes = p;
    }

    /**
     * Add a trial to this record.
     */
    public synchronized void addTrial(Trial trial)
    {
	// Adding a trial to its own report again is a no-op, so a trial is never listed twice in one
	// report.
	if (trial._report == this)
	    return;
	// A trial belongs to at most one report; removeTrial does not clear trial._report, so a
	// removed trial cannot be added elsewhere.
	if (trial._report != null)
	    throw new RuntimeException(
		    "Tried to add a trial to more than one report");
	trial._report = this;
	_trials.add(trial);
    }

    public synchronized void removeTrial(Trial t)
    {
	_trials.remove(t);
    }

    /**
     * Returns an iterator over all trial objects that have been associated
     * with this record.
     */
    public Iterator trialIterator()
    {
	// Not synchronized and not read-only; the iterator can remove trials without clearing their
	// owner, and it fails if addTrial runs during iteration.
	return _trials.iterator();
    }

    /**
     * Returns an unmodifiable view of all trials.
     */
    public synchronized List getTrials()
    {
	return Collections.unmodifiableList(_trials);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" ABSTRACT METHODS ">
    /**
     * Create a specific user interface panel to display the contents of this
     * report.  Concrete implementations decide what it should look like.
     */
    public abstract ReportView createView();

    /**
     * Factory method to create an exporter capable of exporting this report
     * to other formats.
     */
    public abstract ReportExporter createExporter();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" IMPLEMENTATION ">
    public String toString()
    {
	return getTitle();
    }

    /**
     * Reports without a date sort after dated ones; equal dates fall back to title order.
     */
    public synchronized int compareTo(Object o)
    {
	// Two undated reports both return 1 in either direction, which breaks the sign symmetry that
	// sorting expects.
	if (_date == null)
	    return 1;
	if (((Report) o)._date == null)
	    return -1;
	int c = _date.compareTo(((Report) o)._date);
	if (c == 0)
	    return getTitle().compareTo(((Report) o).getTitle());
	else
	    return c;
    }

    public void loadData(ObjectData f)
    {
	// The trials list is replaced first, so repeated loads never accumulate trials; a trial
	// already owned by another report makes addTrial throw.
	_trials = new ArrayList();
	_gameID = f.getString("Report.gameID", "");
	_subgame = f.getString("Report.subgame", "");
	_date = (SimpleDate) f.getNonNull("Report.date", SimpleDate.class,
		new SimpleDate());
	_summary = f.getString("Report.summary", "");
	_notes = f.getString("Report.notes", "");
	_printNotes = f.get("Report.printNotes", true);

	Object[] trials = (Object[]) f.getNonNull("Report.trials",
		(new Object[]
	{
	}).getClass(),
		new Object[]
	{
	});

	// Fails fast on an unknown game ID, before any trials are attached; the scalar fields above
	// are already overwritten by then.
	Game g = ClientManager.getGamePlugins().getGameWithID(_gameID);
	if (g == null)
	{
	    throw new RuntimeException(
		    "Game plugin for this report was not found\nPlugin: "
		    + _gameID);
	}
	else
	{

	    for (int i = 0; i < trials.length; i++)
	    {
		if (trials[i] instanceof Trial)
		    addTrial((Trial) trials[i]);
	    }
	}
    }

    public void saveData(ObjectData f)
    {
	f.put("Report.gameID", _gameID);
	f.put("Report.subgame", _subgame);
	// The date is stored as the object itself, matching the SimpleDate class that loadData expects
	// back.
	f.put("Report.date", _date);
	f.put("Report.summary", _summary);
	f.put("Report.notes", _notes);
	f.put("Report.printNotes", _printNotes);
	f.put("Report.trials", _trials.toArray());
    }
    // </editor-fold>
}
