package com.taltevex.clientmanager.graph;

import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientStats;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * Active list of GraphState objects. This class implicitly
 * sorts its data by graph title.
 */
public class GraphStateList implements Savable
{
    /** Internal list itself */
    private TreeSet _list = new TreeSet(new GraphState.TitleComparator());
    
    /** List of models -- weak keys, and each model held by a WeakReference */
    private WeakHashMap _models = new WeakHashMap();
    
    /**
     * Add a GraphState to the list. Some ListModels may notice this.
     */
    public void add(GraphState gs)
    {
        Object[] models = null;
        
        synchronized (this)
        {
            // The models are copied under the lock and updated outside it, so listeners run by the
            // update are not called while the list is locked.
            models = _models.values().toArray();
            // The set is ordered by title, so adding a state whose title matches an existing one
            // leaves the set unchanged.
            _list.add(gs);
        }
        
        _updateModels(models);
    }
    
    /**
     * Remove a GraphState from the list. Some ListModels may notice this.
     */
    public void remove(GraphState gs)
    {
        Object[] models = null;
        
        synchronized (this)
        {
            models = _models.values().toArray();
            // Removal also matches by title alone, so any state with an equal title is removed.
            _list.remove(gs);
        }
        
        _updateModels(models);
    }
    
    /**
     * Returns "true" if a graph with given title exists, "false"
     * otherwise.
     */
    public synchronized boolean hasGraph(String title)
    {
        Iterator i = _list.iterator();
        
        while (i.hasNext())
        {
            GraphState gs = (GraphState) i.next();
            
            if (gs.getTitle().equals(title))
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns a <b>read-only</b> set of the graphs.
     */
    public synchronized Set getGraphs()
    {
        return Collections.unmodifiableSet(_list);
    }
    
    /**
     * Returns an active ListModel of the list that's filled only with
     * GraphState objects that work for the specified Client. This
     * GraphState list very weakly holds a reference to the model and
     * may reclaim it at any time.
     */
    public synchronized ListModel listModel(Client c)
    {
        // Models are keyed weakly by Client and held weakly, since a model refers to its Client;
        // once no one else refers to the model, it may disappear and a new one is built on the
        // next call.
        WeakReference ref = (WeakReference) _models.get(c);
        _Model m = ref == null ? null : (_Model) ref.get();
        
        if (m == null)
            _models.put(c, new WeakReference(m = new _Model(c)));
        
        return m;
    }
    
    /**
     * Load a list of saved graph information.
     */
    public void loadData(ObjectData d)
    {
        // First just create the basic list
        
        GraphState[] states
                = (GraphState[]) d.getNonNull(
                                        "states", 
                                        graphStateArrayClass == null 
                                            ? (graphStateArrayClass 
                                              = classForName(
                                                  "[Lcom.taltevex.clientmanager.graph.GraphState;"))
                                            : graphStateArrayClass, 
                                        new GraphState[0]);
        
        // Not synchronized, unlike saveData; loading is expected before the list is shared, and no
        // models are told about the loaded states.
        for (int i = 0; i < states.length; i++)
            _list.add(states[i]);
    }
    
    /**
     * Write this list to a set of objects.
     */
    public synchronized void saveData(ObjectData d)
    {
        GraphState[] states = new GraphState[_list.size()];
        Iterator iter = _list.iterator();
        
        for (int i = 0; i < states.length; i++)
            states[i] = (GraphState) iter.next();
        
        // The array is built in title order, so the saved states are always sorted.
        d.put("states", states);    }
    
    /**
     * Update all models with a new list of models -- this should be
     * called after changing the list somehow. This function uses
     * an unusual locking system so that it can be called safely
     * outside synchronized blocks.
     *
     * @param models Array of WeakReferences to Models to update. Must be
     * called like "_updateModels(_models.values().toArray())".
     */
    private void _updateModels(Object[] models)
    {
        for (int i = 0; i < models.length; i++)
        {
            _Model m = (_Model) ((WeakReference) models[i]).get();
            if (m != null)
                m.update();
        }
    }
    
    /**
     * Used for list of modifiable GraphState list
     */
    private class _Model extends AbstractListModel
    {
        /** Client for which to keep data */
        private Client _client;
        
        /** List of GraphState objects */
        private ArrayList _states;
        
        /**
         * Construct a new model for the specified client
         */
        _Model(Client c)
        {
            _client = c;
            _states = new ArrayList();
            
            update();
        }
        
        /**
         * Rebuilds the list of graphs available for the client.
         */
        void update()
        {
            // The list is read and this model rebuilt under the list's lock, so adds, removes
            // and other updates wait; the listeners are told after it is released.
            ClientStats cs = new ClientStats(_client);
            synchronized (GraphStateList.this)
            {
                // Recompute list of allowed Games & subgames
            
                Iterator i = _list.iterator();
            
                _states.clear();
                _states.ensureCapacity(_list.size());
            
                // Add games matching this client's games & subgames
            
                while (i.hasNext())
                {
                    GraphState gs = (GraphState) i.next();
                
                    if (gs.getGame() != null)
                    {
                        ClientStats.GameStats gst 
                                = new ClientStats.GameStats(gs.getGame(),
                                                            gs.getSubgame());
                    
                        // A graph is listed only if the client has stats for both its game and its
                        // subgame.
                        if (cs.getGames().contains(gst))
                            _states.add(gs);
                    }
                }
            }            
            
            // Notify that data changed
            
            fireContentsChanged(this, 0, _list.size());
        }
        
        /**
         * Returns GraphState at a particular index
         */
        public Object getElementAt(int index)
        {
            return _states.get(index);
        }
        
        /**
         * Returns size of the model
         */
        public int getSize()
        {
            return _states.size();
        }
    }
    
    // Cached GraphState array class, looked up by name.
    static Class graphStateArrayClass;
    static Class classForName( final String className ) {
      try { return Class.forName( className ); }
      catch( final ClassNotFoundException cause )
      {
        // A missing GraphState array class is a broken build, so it is rethrown as an Error with
        // the lookup failure kept as its cause.
        throw (NoClassDefFoundError)
          new NoClassDefFoundError().initCause( cause );
      }
    }
}
