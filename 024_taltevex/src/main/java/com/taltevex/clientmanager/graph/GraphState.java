package com.taltevex.clientmanager.graph;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GameConfig;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * This class represents enough of the state of a Graph that it can
 * store and recreate it.
 */
abstract public class GraphState implements Savable
{
    /** Title for this graph */
    private String _title = "";
    
    /** Game ID for the graph */
    private String _gameID;
    
    /** Subgame for the graph */
    private String _subgame;
    
    /** Start date for graph constraint, "null" if unconstrained */
    private Date _startDate;
    
    /** End date for graph constraint, "null" if unconstrained */
    private Date _endDate;
    
    /**
     * For sorting GraphStates by title.
     */
    static public class TitleComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return ((GraphState) o1).getTitle()
                    .compareTo(((GraphState) o2).getTitle());
        }
    }
    
    /**
     * Creates a new GraphState. This class has a default constructor
     * but client code may not call it.
     */
    protected GraphState() {} // empty constructor
    
    /**
     * Creates a new GraphState for a graph built on a particular
     * Game with a particular subgame.
     *
     * @param game Stats game name.
     * @param subgame Subgame for stats
     */
    public GraphState(Game game, String subgame)
    {
        // Only the game's ID is stored, and getGame looks it up again each time, so the state
        // stays valid when the game plugins are reloaded.
        this();
        _gameID = game.getID();
        _subgame = subgame;
    }
    
    /**
     * Returns the title for this graph.
     */
    public String getTitle()
    {
        return _title;
    }
    
    /**
     * Set the title for this graph.
     *
     * @param title New title.
     */
    public void setTitle(final String title)
    {
        // Titles are trimmed, so two titles differing only in surrounding spaces count as the
        // same; title is the sort and duplicate key in GraphStateList and must not be null.
        _title = title.trim();
    }
    
    /**
     * Returns the Game for this graph.
     */
    public Game getGame()
    {
        // Returns null when no plugin has this ID; callers such as GraphStateList check for that.
        return ClientManager.getGamePlugins().getGameWithID(_gameID);
    }
    
    /**
     * Returns the subgame for this graph.
     */
    public String getSubgame()
    {
        return _subgame;
    }
    
    /**
     * Returns "true" if this graph is date-constrained, "false"
     * otherwise.
     *
     * @see #getStartDate()
     * @see #getEndDate()
     */
    public boolean isDateConstrained()
    {
        // Both ends must be set; a state with only a start or only an end date counts as
        // unconstrained.
        return _startDate != null && _endDate != null;
    }
    
    /**
     * Remove any date constraints on this graph.
     */
    public void dontConstrainDate()
    {
        _endDate = null;
        _startDate = null;
    }
    
    /**
     * Returns the start date of the period being graphed, or
     * <tt>null</tt> if it is not set.
     */
    public Date getStartDate()
    {
        return _startDate;
    }
    
    /**
     * Sets a new start date of the period being graphed.
     *
     * @param d New start date. Set to <tt>null</tt> for no constraint.
     */
    public void setStartDate(Date d)
    {
        _startDate = d;
    }
    
    /**
     * Returns the end date of the period being graphed, or
     * <tt>null</tt> if it is not set.
     */
    public Date getEndDate()
    {
        return _endDate;
    }
    
    /**
     * Sets the end date of the period being graphed.
     *
     * @param d New end date; may be null for no end date.
     */
    public void setEndDate(Date d)
    {
        _endDate = d;
    }
    
    /**
     * Return a new GraphBuilder for a Client that has the state's values.
     *
     * @param subj Client for which the new graph should be created.
     */
    abstract public GraphBuilder makeGraphBuilder(Client subj);
    
    /**
     * Returns the graph state's title.
     */
    public String toString()
    {
        return _title;
    }
    
    /* **************************************************
     *
     * Methods for loading/saving state
     *
     * ************************************************** */
    
    // Automatic update of graphs
    static {
        // Registered once, when the class is loaded, so merge and save handlers exist before any
        // game config is used.
        GameConfig.addMergeHandler(
            new GameConfig.MergeHandler()
            {
                public void onMerge(Object o)
                {
                    if (o instanceof GraphState)
                    {
                        // Here we have to make sure we don't
                        // replace any current graphs -- just keep
                        // all the old ones
                        GraphStateList gsl
                                = ClientManager.getPrefs().getSavedGraphs();
                        GraphState gs = (GraphState) o;
                        
                        // On merge, a graph whose title already exists is kept and the incoming
                        // one is dropped, so user edits survive.
                        if (!gsl.hasGraph(gs.getTitle()))
                            gsl.add(gs);
                    }
                }
            }
        );
        
        GameConfig.addSaveHandler(
            new GameConfig.SaveHandler()
            {
                public void onSave(Game game, GameConfig conf)
                {
                    // Add all GraphStates matching the Game given
                    GraphStateList gsl
                                = ClientManager.getPrefs().getSavedGraphs();
                    
                    // Holding the list's lock while iterating keeps add and remove from changing
                    // the set during the walk.
                    synchronized (gsl)
                    {
                        Iterator i = gsl.getGraphs().iterator();
                        
                        while (i.hasNext())
                        {
                            GraphState gs = (GraphState) i.next();
                            
                            // Games are compared by identity, which works because getGame returns
                            // the plugin registry's shared instance.
                            if (gs.getGame() == game)
                                conf.add(gs);
                        }
                    }
                }
            }
        );
    }
    
    /**
     * Load a GraphState from a Map of Objects.
     */
    public void loadData(ObjectData d)
    {
        _title = d.getString("title", "");
        _gameID = d.getString("game", "");
        _subgame = d.getString("subgame", "");
        
        // Load the date period
        
        long datePeriod = d.get("datePeriod", 0L);
        
        // A period of zero, or a missing key, means no date constraint.
        if (datePeriod == 0)
        {
            _startDate = null;
            _endDate = null;
        }
        else
        {
            _endDate = new Date();
            // Only the length of the period is stored, so on load the window ends now: 7 days
            // gives a start 7 × 86,400,000 ms before the load time.
            _startDate = new Date(_endDate.getTime()
                                    - (datePeriod * 86400000));
        }
    }
    
    /**
     * Save a GraphState to a Map of Objects.
     */
    public void saveData(ObjectData d)
    {
        // Save the date period
        
        long datePeriod = 0;
        
        if (_endDate == null || _startDate == null)
            datePeriod = 0;
        else
            datePeriod = (_endDate.getTime() - _startDate.getTime())
                            / 86400000;
        
        // Save the data
        
        d.put("title", _title);
        d.put("game", _gameID);
        d.put("subgame", _subgame);
        d.put("datePeriod", datePeriod);
    }
}
