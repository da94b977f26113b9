package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.GameConfig;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.PropertyMap;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.event.EventListenerList;

/** Stores and manages the schemas of tabular reports. */
public class TabularSchema implements Savable {
    /** Listens for changes to a report type. */
    public interface TypeListener extends EventListener {
        public void typeChanged (ReportType type);
    }

    /** A column in the tabular report. */
    public static class Column implements Savable {
        /** Instantiates a blank column. Intended for use by the Savable
            interface only. */
        protected Column () { }

        /** Instantiates a new Column with the specified identifier,
            title and class.
            @param ident The identifier.
            @param title The title.
            @param cls The class. */
        public Column (String ident, String title, Class cls) {
            _identifier = ident;
            _title = title;
            _type = cls;
        }

        /** Copy constructor. */
        public Column (Column c) {
            // Delegating to the three-argument constructor copies identifier, title and type; the
            // copy starts with no parent, so it can be added to another ReportType.
            this(c.getIdentifier(), c.getTitle(), c.getType());
            _visible = c._visible;
            _width   = c._width;
            _minTypicalValue = c._minTypicalValue;
            _maxTypicalValue = c._maxTypicalValue;
        }

        /** Returns the parent report type. */
        public ReportType getReportType () { return _parent; }

        /** Sets the column identifier. */
        public void setIdentifier (String ident) { _identifier = ident; }

        /** Returns the column identifier. */
        public String getIdentifier () { return _identifier; }

        /** Sets the column title. */
        public void setTitle (String title) { _title = title; _notify(); }
        /** Returns the column title. */
        public String getTitle () { return _title; }

        /** Sets the column value class. */
        public void setType (Class cls) {
            // The lock makes the write exclusive with merge, defaultTypicalRange and
            // loadData/saveData, which hold the same monitor. Listeners are notified outside it.
            synchronized (this) { _type = cls; }
            _notify();
        }

        /** Returns the column value class. */
        public Class getType () { return _type; }

        /** Sets whether this column is visible. */
        public Column setVisible (boolean v) {
            _visible = v;
            _notify();
            return this;
        }

        /** Returns true if this column is visible. */
        public boolean isVisible () { return _visible; }

        /** Sets the preferred width of this column. */
        public Column setWidth (int width) {
            synchronized (this) { _width = width; }
            _notify();
            return this;
        }

        /** Returns the preferred width of this column. */
        public int getWidth () { return _width; }

        /** Sets the minimum "typical" value for the column. This is the
            minimum value that is neither obviously low nor high when
            viewed in the context of the typical range of values. For
            example, imagine a graph where the x-axis is the value and
            the y-axis is the frequency with which that value occurs. The
            peak would be the "typical" range, and we would set that min
            and max value accordingly. */
        public Column setMinTypicalValue (double value) {
            synchronized (this) { _minTypicalValue = value; }
            _notify();
            return this;
        }

        /** Returns the minimum "typical" value for the column. This is
            the minimum value that is neither obviously low nor high
            when viewed in the context of the typical range of values. See
            setMinTypicalValue for more information. */
        public double getMinTypicalValue () { return _minTypicalValue; }

        /** Sets the maximum "typical" value for the column. This is the
            maximum value that is neither obviously low nor high when
            viewed in the context of the typical range of values. See
            setMinTypicalValue for more information. */
        public Column setMaxTypicalValue (double value) {
            synchronized (this) { _maxTypicalValue = value; }
            _notify();
            return this;
        }

        /** Returns the maximum "typical" value for the column. This is
            the maximum value that is neither obviously low nor high when
            viewed in the context of the typical range of values. See
            setMinTypicalValue for more information. */
        public double getMaxTypicalValue () { return _maxTypicalValue; }

        /** Sets the typical value range for the column. See
            setMinTypicalValue for more information. */
        public Column setTypicalRange (double min, double max) {
            synchronized (this) {
                _minTypicalValue = min;
                _maxTypicalValue = max;
            }
            _notify();
            return this;
        }

        /** Sets the default typical value range for the column. This has
            no effect unless the typical range is already (0, 0). */
        public Column defaultTypicalRange (double min, double max) {
            boolean notify = false;

            synchronized (this) {
                // A range of (0, 0) is what a new column or loadData without stored values starts
                // with, so it is taken as "never set". A range deliberately set to (0, 0) is also
                // overwritten.
                if (_minTypicalValue == 0 && _maxTypicalValue == 0) {
                    _minTypicalValue = min;
                    _maxTypicalValue = max;
                    notify = true;
                }
            }
            // Listeners are only told when the range actually changed, and only after the lock is
            // released.
            if (notify) _notify();
            return this;
        }

        /** Merges this column with the specified one according to the
            following rules:
            <ul>
            <li>If the other is authorative, then its type and typical
            range are adopted, and its width unless that is 1.</li>
            <li>Otherwise, if the current width is 1 (the default), then
            the other's width is adopted, the typical minimum value is the
            minimum of both minima and the typical maximum value is the
            maximum of both maxima.</li>
            </ul>

            @param c The column.
            @param otherAuth True if the other column is authorative. */
        public void merge (Column c, boolean otherAuth) {
            // Only this column is locked; c is read through its getters without taking its
            // monitor.
            synchronized (this) {
                if (otherAuth) {
                    _type            = c.getType();
                    // A width of 1 is the unset default, so an authoritative column that never had
                    // a width keeps the local one.
                    if (c.getWidth() != 1) _width = c.getWidth();
                    _minTypicalValue = c.getMinTypicalValue();
                    _maxTypicalValue = c.getMaxTypicalValue();
                } else {
                    // In the non-authoritative case the range only widens. For example, local (10,
                    // 20) merged with (5, 15) gives (5, 20).
                    if (_width == 1) _width = c.getWidth();
                    if (c.getMinTypicalValue() < _minTypicalValue) _minTypicalValue = c.getMinTypicalValue();
                    if (c.getMaxTypicalValue() > _maxTypicalValue) _maxTypicalValue = c.getMaxTypicalValue();
                }
            }
            // Listeners are notified even when no field changed.
            _notify();
        }

        /** Returns the column title. */
        public String toString () { return getTitle(); }

        /* inherit doc comment */
        public synchronized void loadData (ObjectData od) {
            _identifier = od.getString("identifier", "");
            _title      = od.getString("title",      "");

            // An unknown or missing class name falls back to Object.class, so loading never fails
            // on the type.
            try { _type = Class.forName(od.getString("type", "")); }
            catch (ClassNotFoundException e) { _type = Object.class; }

            _visible     = od.get("visible",          true);
            _width       = od.get("width",            1);
            _minTypicalValue = od.get("minTypicalValue", 0.0);
            _maxTypicalValue = od.get("maxTypicalValue", 0.0);
        }

        /* inherit doc comment */
        public synchronized void saveData (ObjectData od) {
            od.put("identifier", _identifier);
            od.put("title",      _title);
            od.put("type",       _type.getName());
            od.put("visible",    _visible);
            od.put("width",      _width);
            od.put("minTypicalValue", _minTypicalValue);
            od.put("maxTypicalValue", _maxTypicalValue);
        }

        /**
         * A column that is not attached to a ReportType changes silently.
         */
        private void _notify () {
            if (_parent != null) _parent.fireTypeChanged();
        }

        private ReportType _parent;
        private String _identifier;
        private String _title;
        private Class _type;
        private boolean _visible = true;
        private int _width = 1;
        private double _minTypicalValue = 0;
        private double _maxTypicalValue = 0;
    }

    /** A report type, which defines the data structure information for a
        type and subtype of game. */
    public static class ReportType implements Savable {
        static {
            // This runs once, when the ReportType class is first initialized. The handlers are not
            // in place before that.
            CMLogger.logDebug("registering ReportType config handlers");
            GameConfig.addMergeHandler(new GameConfig.MergeHandler() {
                public void onMerge (Object obj) {
                    CMLogger.logDebug("ReportType merge handler");
                    // Merged config entries are authoritative, so stored types, widths and ranges
                    // override the local schema.
                    if (obj instanceof ReportType) {
                        CMLogger.logDebug("merging report");
                        get().mergeReportType((ReportType) obj, true);
                    }
                }
            });
            GameConfig.addSaveHandler(new GameConfig.SaveHandler() {
                public void onSave (Game game, GameConfig conf) {
                    TabularSchema s = get();
                    // Every report type of the game being saved is written into its GameConfig,
                    // one Savable per subgame.
                    if (s._games.containsKey(game.getID())) {
                        Map m = (Map) s._games.get(game.getID());
                        for (Iterator i = m.values().iterator(); i.hasNext(); ) {
                            conf.add((Savable) i.next());
                        }
                    }
                }
            });
        }

        /** Creates a blank report type. For use by the Savable interface
            only. */
        protected ReportType () { }

        /** Instantiates a ReportType with the specified game ID and
            subgame name. */
        ReportType (String gameID, String subgameName) {
            _gameID      = gameID;
            _subgameName = subgameName;
        }

        /** Adds a TypeListener to receive notification when this ReportType
            changes. */
        public void addTypeListener (TypeListener l) {
            _listeners.add(TypeListener.class, l);
        }

        /** Removes a TypeListener again. */
        public void removeTypeListener (TypeListener l) {
            _listeners.remove(TypeListener.class, l);
        }

        /** Returns the game ID. */
        public String getGameID () { return _gameID; }
        /** Returns the subgame name. */
        public String getSubgameName () { return _subgameName; }

        /** Adds a new column with the specified identifier, title and class,
            returning the new one. If a column with that identifier already
            exists, then an IllegalArgumentException is thrown.
            @param ident The identifier.
            @param title The title.
            @param cls The class. */
        public Column addColumn (String ident, String title, Class cls) {
            Column c = new Column(ident, title, cls);
            addColumn(c);
            return c;
        }

        /** Adds an existing column to the end of the ReportType. If the
            column is already attached to a ReportType, or a column with its
            identifier already exists, then an IllegalArgumentException is
            thrown.
            @param c The column. */
        public void addColumn (Column c) { addColumn(c, getNumColumns()); }

        /** Adds an existing column to the ReportType at the specified
            position. If the column is already attached to a ReportType, or
            a column with its identifier already exists, then an
            IllegalArgumentException is thrown.
            @param c The column.
            @param before Add before the column at this index. */
        public void addColumn (Column c, int before) {
            // The parent check happens before the lock. The duplicate-identifier scan and the
            // insert are done together under the lock, so no two columns in one type share an
            // identifier.
            if (c._parent != null) throw new IllegalArgumentException("Cannot" +
                " add the same column to more than one type");
            synchronized (this) {
                for (Iterator i = _columns.iterator(); i.hasNext(); ) {
                    Column cl = (Column) i.next();
                    if (cl.getIdentifier().equals(c.getIdentifier())) {
                        throw new IllegalArgumentException("There is already a" +
                            " column with identifier '" + c.getIdentifier() +
                            "'");
                    }
                }
                // before must be between 0 and getNumColumns() inclusive; otherwise ArrayList
                // throws IndexOutOfBoundsException.
                _columns.add(before, c);
                c._parent = this;
            }
            // Listeners run outside the lock, so they can call back into this type without a
            // deadlock against other threads.
            fireTypeChanged();
        }

        /** Removes the specified column, which must be owned by the
            ReportType being targeted.
            @param c The column. */
        public void removeColumn (Column c) {
            synchronized (this) {
                // The parent is cleared and listeners are fired even if c is not in this type.
                _columns.remove(c);
                c._parent = null;
            }
            fireTypeChanged();
        }

        /** Removes all columns. */
        public void removeAllColumns () {
            synchronized (this) {
                for (Iterator i = _columns.iterator(); i.hasNext(); ) {
                    ((Column) i.next())._parent = null;
                }
                _columns.clear();
            }
            fireTypeChanged();
        }

        /** Returns the number of columns that have been registered. */
        public synchronized int getNumColumns () { return _columns.size(); }

        /** Returns the column with the specified index, in the current
            column order of the ReportType.
            @param ix The column index. */
        public synchronized Column getColumn (int ix) {
            return (Column) _columns.get(ix);
        }

        /** Returns the column with the specified identifier, or null if
            none.
            @param ident Column identifier. */
        public synchronized Column getColumn (String ident) {
            for (int i = 0; i < _columns.size(); i++) {
                if (((Column) _columns.get(i)).getIdentifier().equals(ident))
                    return (Column) _columns.get(i);
            }
            return null;
        }

        /** Returns the columns registered for this report type. */
        public synchronized Column[] getColumns () {
            Iterator iter = _columns.iterator();
            int j = 0;
            Column[] cols = new Column[_columns.size()];

            while (iter.hasNext()) {
                Column c = (Column) iter.next();
                cols[j++] = c;
            }
            return cols;
        }

        /** Returns only the visible columns. */
        public synchronized Column[] getVisibleColumns () {
            Iterator iter = _columns.iterator();
            ArrayList l = new ArrayList(_columns.size());

            while (iter.hasNext()) {
                Column c = (Column) iter.next();
                if (c.isVisible()) l.add(c);
            }
            Column[] cols = new Column[l.size()];
            for (int j = 0; j < l.size(); j++) cols[j] = (Column) l.get(j);
            return cols;
        }

        /** Tells all TypeListeners that this ReportType has changed. */
        protected void fireTypeChanged () {
            // The listener array is a snapshot, so listeners can add or remove listeners during
            // notification.
            EventListener[] ls = _listeners.getListeners(TypeListener.class);
            for (int i = 0; i < ls.length; i++)
                ((TypeListener) ls[i]).typeChanged(this);
        }

        /* inherit doc comment */
        public void loadData (ObjectData od) {
            _gameID = od.getString("gameID", "");
            _subgameName = od.getString("subgameName", "");
            Object[] columns = (Object[]) od.get("columns", Object[].class,
                null);
            // Columns with duplicate identifiers or an existing parent are skipped silently. The
            // first column with an identifier wins.
            if (columns != null) for (int i = 0; i < columns.length; i++) {
                if (columns[i] instanceof Column) try {
                    addColumn((Column) columns[i]);
                } catch (IllegalArgumentException e) { /* ignore */ }
            }
        }

        /* inherit doc comment */
        public synchronized void saveData (ObjectData od) {
            od.put("gameID",      _gameID);
            od.put("subgameName", _subgameName);
            od.put("columns",     _columns.toArray());
        }

        private String _gameID;
        private String _subgameName;
        private ArrayList _columns = new ArrayList();
        private EventListenerList _listeners = new EventListenerList();
    }

    /** Returns the TabularSchema stored in the preferences, creating and
        storing a new one if there is none yet. */
    public static TabularSchema get () {
        // The schema lives in the preferences, so every call returns the same stored instance once
        // it exists.
        Preferences p = ClientManager.getPrefs();
        TabularSchema s = (TabularSchema) p.getClassPrefs(TabularSchema.class).safeGet(
            "schema", TabularSchema.class, null);

        if (s == null) {
            s = new TabularSchema();
            p.getClassPrefs(TabularSchema.class)
                .put("schema", s);
        }
        return s;
    }

    /** Instantiates a blank TabularSchema. */
    protected TabularSchema () { }

    /** Lists all of the report types for the specified game as an
        unmodifiable view, or returns an empty list if there are none. */
    public synchronized Collection listReportTypes (String gameID) {
        if (_games.containsKey(gameID)) {
            return Collections.unmodifiableCollection(((Map) _games.get(gameID)).values());
        }
        // When there are no types, a fresh modifiable list is returned, unlike the unmodifiable
        // view returned otherwise.
        return new ArrayList();
    }

    /** Returns the report type for the specified game ID and subgame name,
        or null if none. */
    public synchronized ReportType getReportType (String gameID, String subgame) {
        if (_games.containsKey(gameID)) {
            Map m = (Map) _games.get(gameID);
            if (m.containsKey(subgame)) return (ReportType) m.get(subgame);
        }
        return null;
    }

    /** Returns the existing ReportType, or makes and adds a new one. */
    public synchronized ReportType getOrMakeReportType (String gameID, String subgame) {
        ReportType type = getReportType(gameID, subgame);
        if (type == null) {
            type = new ReportType(gameID, subgame);
            if (!_games.containsKey(type.getGameID())) {
                _games.put(type.getGameID(), new HashMap());
            }
            Map m = (Map) _games.get(type.getGameID());
            m.put(type.getSubgameName(), type);
        }
        return type;
    }

    /** Merges the specified report type with the one in the schema. See the
        Column.merge method for details. If no type currently exists, then
        the provided type is blindly added.
        @return The merged result. */
    public synchronized ReportType mergeReportType (ReportType type) {
        return mergeReportType(type, false);
    }

    /** Merges the specified report type with the one in the schema. See the
        Column.merge method for details. If no type currently exists, then
        the provided type is blindly added.

        @param type The type to merge.
        @param useAuth True if the given type's column data should be
        authorative.
        @return The merged result. */
    public synchronized ReportType mergeReportType (ReportType type, boolean useAuth) {
        // Passing the type already registered for that game and subgame merges each column with
        // itself.
        ReportType authType = getReportType(type.getGameID(),
            type.getSubgameName());
        // When nothing is registered yet, the given object itself is stored rather than a copy, so
        // its columns stay attached to it.
        if (authType == null) {
            if (!_games.containsKey(type.getGameID())) {
                _games.put(type.getGameID(), new HashMap());
            }
            Map m = (Map) _games.get(type.getGameID());
            m.put(type.getSubgameName(), type);
            return type;
        }

        for (int i = 0; i < type.getNumColumns(); i++) {
            Column c = type.getColumn(i);
            Column authc = authType.getColumn(c.getIdentifier());
            if (authc == null) {
                // A copy is added because c still belongs to type and addColumn rejects columns
                // that already have a parent.
                authType.addColumn(new Column(c));
            } else {
                authc.merge(c, useAuth);
            }
        }
        return authType;
    }

    /** Removes a report type, if it is the one registered for its game and
        subgame. */
    public synchronized void removeReportType (ReportType type) {
        if (_games.containsKey(type.getGameID())) {
            Map m = (Map) _games.get(type.getGameID());
            if (m.get(type.getSubgameName()) == type) {
                m.remove(type.getSubgameName());
            }
        }
    }

    /* inherit doc comment */
    public void loadData (ObjectData od) {
        Object[] games = (Object[]) od.get("reportTypes", Object[].class, null);
        if (games != null) for (int i = 0; i < games.length; i++) {
            // Types are merged non-authoritatively, so a duplicate game and subgame pair widens
            // the ranges of the first instead of replacing it.
            if (games[i] instanceof ReportType) mergeReportType((ReportType) games[i]);
        }
    }

    /* inherit doc comment */
    public void saveData (ObjectData od) {
        // The types of all games are flattened into one array. gameID and subgameName inside each
        // type are enough to rebuild the map on load.
        LinkedList l = new LinkedList();
        synchronized (this) {
            for (Iterator i = _games.values().iterator(); i.hasNext(); ) {
                Map e = (Map) i.next();
                l.addAll(e.values());
            }
        }
        od.put("reportTypes", l.toArray());
    }

    private PropertyMap _games = new PropertyMap();
}
