package com.taltevex.clientmanager.graph;

import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.libgraph.Graph;

import javax.swing.table.TableModel;

/**
 * Not only a factory for a particular graph, but an Editor for it
 * as well.
 */
abstract public class GraphBuilder
{
    /** Client for whom this graph will be made */
    private Client _client;
    
    /** Game for the graph */
    private Game _game;
    
    /** Subgame for the graph */
    private String _subgame;
    
    /**
     * Thrown when a GraphBuilder does not have sufficient information.
     */
    static public class ValidationException extends Exception
    {
        public ValidationException(String msg)
        {
            super(msg);
        }
        
        public ValidationException(String msg, Exception cause)
        {
            // The cause is attached only when one is given, so passing null behaves like the
            // one-argument constructor.
            super(msg);
            
            if (cause != null)
                initCause(cause);
        }
    }
    
    /**
     * Constructs a GraphBuilder.
     */
    protected GraphBuilder(Client client, Game game, String subgame)
    {
        _game = game;
        _subgame = subgame;
        _client = client;
    }
    
    /**
     * Returns the Client for which this GraphBuilder was created.
     */
    public final Client getClient()
    {
        return _client;
    }
    
    /**
     * Returns the Game
     */
    public final Game getGame()
    {
        return _game;
    }
    
    /**
     * Returns the subgame
     */
    public final String getSubgame()
    {
        return _subgame;
    }
    
    /**
     * Constructs a graph itself.
     *
     * @throws ValidationException if some of the parameters are
     * missing.
     */
    abstract public Graph makeGraph()
                            throws ValidationException;
    
    /**
     * Generates and returns a GraphState for this GraphBuilder's
     * settings. This will return a fully-formed and usable GraphState.
     */
    abstract public GraphState getState();
    
    /**
     * Creates an editor for this GraphState's properties.
     * All GraphBuilders usually provide this; the ones that don't
     * just return null here.
     */
    abstract public CMWindow.Savable makeEditor();
    
    /**
     * If this GraphBuilder also supports a raw data table view, this
     * function returns it. Otherwise it returns null.
     */
    public TableModel makeRawData() throws ValidationException
    {
        // The default offers no raw data view; subclasses that have a table override this.
        return null;
    }
 }
