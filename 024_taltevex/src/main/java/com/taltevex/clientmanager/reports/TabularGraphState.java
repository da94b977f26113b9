/*
 * Holds the settings of a graph drawn from tabular report trials: one x axis (a date axis by
 * default), a list of y axes and a group-by column ID. Each nested Axis is bound to a schema
 * column and turns a Trial into a double, widening its own range as values arrive when
 * auto-ranging is on. Both Axis and the state persist through ObjectData. After loading, the state
 * binds its axes to the current report type in a task queued on the Swing event thread. If no
 * report type is found, that task removes the graph from the saved graphs.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.graph.GraphState;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

import java.awt.Color;
import java.awt.EventQueue;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Graph state for tabular reports; makeGraphBuilder hands it to a TabularGraphBuilder for
 * plotting.
 */
public class TabularGraphState extends GraphState {

//--------------------------------------------------------------
//  Axis
//--------------------------------------------------------------
    public static class Axis extends com.taltevex.libgraph.sampled.Axis implements Savable {

//  Instance variables -------------------------------------------
        private TabularSchema.ReportType _rtype;
        /**
         * The column this axis plots; reset and _setupAxis may replace it with the report type's
         * current instance that has the same identifier.
         */
        private TabularSchema.Column _column;
        private boolean _drawConnectorLines = true;
        private boolean _autoColor = true;
        private boolean _autoRange = true;
        /**
         * Unpadded data range tracked for auto-ranging; the visible range is this plus a 2% margin
         * on each side.
         */
        protected double realRangeStart, realRangeEnd;  // used in autoRange

//  ----------------------------------------------------------------
//  Ctor
//  ----------------------------------------------------------------
        protected Axis() {
            // Used when loading saved data; the column stays null until loadData or _setupAxis
            // supplies one, and getID needs it set.
            super("");
        }

        public Axis(TabularSchema.Column col) {
            super(col.getTitle());
            _column = col;
            _rtype = col.getReportType();
            // Sets the initial range from the column's typical values, if auto-ranging, before the
            // default tick increments are applied.
            reset();
            setMajorIncrement(1.0);
            setMidIncrement(0.5);
            setMinorIncrement(0.1);
        }
        
    //  ----------------------------------------------------------------
    //  getID
    //  ----------------------------------------------------------------
        public final String getID() {
            return _column.getIdentifier();
        }

    //  ----------------------------------------------------------------
    //  reset
    //  Resets the render and values of the axis, useful to recompute 
    //    reference range and recompute _column
    //  ----------------------------------------------------------------
        public void reset() {

            // When bound to a report type, re-fetches the column by identifier so the axis follows
            // schema changes; an unknown identifier keeps the current column.
            if (_rtype != null) {
                TabularSchema.Column col = _rtype.getColumn(_column.getIdentifier());
                if (col != null) _column = col;
            }

            if (isAutoRange()) {
                realRangeStart = _column.getMinTypicalValue();
                realRangeEnd = _column.getMaxTypicalValue();
                // Example: typical values 0 to 100 give a margin of 2 and a visible range of -2 to
                // 102.
                double margin = 0.02 * (realRangeEnd - realRangeStart);
                setRangeStart(realRangeStart - margin);
                setRangeEnd(realRangeEnd + margin);
            }
        }

    //  ----------------------------------------------------------------
    //  valueFor
    //  Grab the trial's value for this column
    //  ----------------------------------------------------------------
        public double valueFor(Object obj) {

            // Any failure (not a Trial, missing value, non-numeric value, infinite or NaN) is
            // rethrown as NoSuchElementException with the original as cause.
            try {
                TabularReport.Trial t = (TabularReport.Trial)obj;
                Number n = (Number)t.get(_column.getIdentifier());
                double v = n.doubleValue();
                if (Double.isInfinite(v) || Double.isNaN(v)) throw new IllegalStateException("Value is infinite or NaN");
                // Only finite values reach this point, so the range never widens to infinity.
                if (_autoRange) checkAutoRange(v);
                return v;
            }
            catch (Exception e) {
                RuntimeException ex = new NoSuchElementException();
                ex.initCause(e);
                throw ex;
            }
        }

    //  ----------------------------------------------------------------
    //  get/setDrawConnectorLines
    //  ----------------------------------------------------------------
        public boolean getDrawConnectorLines() {
            return _drawConnectorLines;
        }

        public void setDrawConnectorLines(boolean draw) {
            _drawConnectorLines = draw;
        }

    //  ----------------------------------------------------------------
    //  get/setAutoColor
    //  ----------------------------------------------------------------
        public boolean getAutoColor() {
            return _autoColor;
        }

        public void setAutoColor(boolean auto) {
            _autoColor = auto;
        }

    //  ----------------------------------------------------------------
    //  check/set/isAutoRange
    //  ----------------------------------------------------------------
        protected final void checkAutoRange(double v) {
            // Only the start is floored. Example: a range of 10 to 20 and a value of 7.6 give 7 to
            // 20, a margin of 0.26 and a visible range of 6.74 to 20.26.
            if (Math.floor(v) < realRangeStart) realRangeStart = Math.floor(v);
            if (v > realRangeEnd) realRangeEnd = v;
            double margin = 0.02 * (realRangeEnd - realRangeStart);
            setRangeStart(realRangeStart - margin);
            setRangeEnd(realRangeEnd + margin);
        }

        public final void setAutoRange(boolean auto) {
            _autoRange = auto;
        }

        public final boolean isAutoRange() {
            return _autoRange;
        }

    //  ----------------------------------------------------------------
    //  getRangeStart/End
    //  ----------------------------------------------------------------
        public final double getRangeStart() {
            return getOrigin();
        }

        public final double getRangeEnd() {
            return getOrigin() + getLength();
        }

    //  ----------------------------------------------------------------
    //  setRangeStart/End
    //  ----------------------------------------------------------------
        public final void setRangeStart(double start) {
            // The end is read before the origin moves so that it stays fixed; the length absorbs
            // the change.
            double end = getRangeEnd();
            setOrigin(start);
            setLength(end-start);
        }

        public final void setRangeEnd(double end) {
            // Keeps the start fixed and changes only the length.
            setLength(end - getRangeStart());
        }

    //  ----------------------------------------------------------------
    //  toString
    //  ----------------------------------------------------------------
        public String toString() {
            return getTitle();
        }

    //  ----------------------------------------------------------------
    //  Savable
    //  ----------------------------------------------------------------
        public void loadData(ObjectData data) {
            // The title, colours and flags fall back to defaults when absent; the column stays
            // null if none was saved.
            String fmt = data.getString("format", "");
            _column = (TabularSchema.Column) data.get("column", TabularSchema.Column.class, null);
            setTitle(data.getString("title", ""));
            _drawConnectorLines = data.get("drawConnectorLines", true);
            _autoColor = data.get("autoColor", true);
            setColor(new Color(data.get("color", 0)));
            if (!fmt.equals("")) {
                try {
                    setFormat(new DecimalFormat(fmt));
                }
                catch (IllegalArgumentException e) { /* invalid pattern: keep the current format */ }
            }

            // Saved bounds are restored only for fixed-range axes; auto-ranging axes recompute
            // them on reset.
            _autoRange = data.get("autoRange", true);
            if (!_autoRange) {
                setRangeStart(data.get("rangeStart", 0));
                setRangeEnd(data.get("rangeEnd", 100));
            }

            setMajorIncrement(data.get("incrMajor", 1.0));
            setMidIncrement(data.get("incrMid", 0.5));
            setMinorIncrement(data.get("incrMinor", 0.1));

            // Non-numeric or null entries in the saved target list are skipped.
            Object[] targets = (Object[]) data.get("targets", Object[].class, null);
            if (targets != null) {
                for (int i=0; i<targets.length; i++) {
                    if (targets[i] != null && targets[i] instanceof Number) {
                        addTarget(((Number) targets[i]).doubleValue());
                    }
                }
            }
        }

        public void saveData(ObjectData data) {
            // For auto-ranging axes this replaces a range widened by data with the one derived
            // from the column's typical values.
            reset();    // ensure that start/end is up to date
            data.put("column", _column);
            data.put("title", this.getTitle());
            data.put("drawConnectorLines", _drawConnectorLines);
            data.put("autoColor", _autoColor);
            data.put("color", this.getColor().getRGB());
            if (this.getFormat() instanceof DecimalFormat) {
                data.put("format", ((DecimalFormat)this.getFormat()).toPattern());
            }
            data.put("autoRange", _autoRange);
            data.put("rangeStart", getRangeStart());
            data.put("rangeEnd", getRangeEnd());
            data.put("incrMajor", getMajorIncrement());
            data.put("incrMid", getMidIncrement());
            data.put("incrMinor", getMinorIncrement());
            data.put("targets", getTargets().toArray());
        }
    }

//--------------------------------------------------------------
//  Axis classes
//--------------------------------------------------------------
    public static class DateAxis extends Axis {

        /**
         * Shared pseudo-column for the report date, whose typical range starts inverted (min is
         * the largest double, max the most negative). When checkAutoRange sees its first value,
         * both tracked ends collapse to that value.
         */
        public final static TabularSchema.Column COLUMN = new TabularSchema.Column("__date__", "Date", Date.class);
        static {
            COLUMN.setMinTypicalValue(Double.MAX_VALUE);
            COLUMN.setMaxTypicalValue(-Double.MAX_VALUE);
        }

        public DateAxis() {
            super(COLUMN);
            setMajorIncrement(1.0);
            // Date axes use whole-day ticks only.
            setMidIncrement(0.0);
            setMinorIncrement(0.0);
        }

        public double valueFor(Object obj) {
            TabularReport.Trial t = (TabularReport.Trial) obj;
            // Milliseconds since the epoch shifted to local time, so whole days fall on local
            // midnights.
            long ms = t.getReport().getDate().toDate().getTime() + _zoneOff;
            // Example: a local timestamp of 129,600,000 ms gives 1.5 days.
            double v = ms / (24.0 * 60 * 60 * 1000);  // days
            if (isAutoRange()) checkAutoRange(v);
            return v;
        }

        public String label(double v) {
            if (_df == null) {
                // Created from the date-format preference on the first call and reused after that,
                // shared by all date axes.
                _df = new SimpleDateFormat(ClientManager.getPrefs().getDateFormat());
            }
            // Reverses valueFor: days back to milliseconds, then the local offset is removed.
            Date d = new Date((long)(v * 60*60*24*1000 - _zoneOff));
            return _df.format(d);
        }

        public void loadData(ObjectData data) {
            super.loadData(data);
            if (isAutoRange()) {
                // Replaces any saved bounds with an inverted range; checkAutoRange then resets the
                // visible range from the values seen.
                setOrigin(Double.MAX_VALUE / 2);
                setLength(-Double.MAX_VALUE);
            }
        }

        private static DateFormat _df;
        private static Calendar _curZone = new GregorianCalendar();
        /**
         * Zone plus daylight-saving offset, taken once when the class loads from the current date
         * and time.
         */
        private static long _zoneOff = _curZone.get(Calendar.ZONE_OFFSET)
              + _curZone.get(Calendar.DST_OFFSET);
    }

    public static class OrdinalAxis extends Axis {

        /**
         * Shared pseudo-column for the trial's position; it keeps the default auto-range handling
         * of Axis.
         */
        public final static TabularSchema.Column COLUMN = new TabularSchema.Column("__ordinal__", "Trial Number", Integer.class);

        public OrdinalAxis() {
            super(COLUMN);
            setMajorIncrement(1.0);
            setMidIncrement(0.0);
            setMinorIncrement(0.0);
        }
    }

//--------------------------------------------------------------
//  Instance variables
//--------------------------------------------------------------
    private String    _groupBy;
    /**
     * Defaults to a DateAxis; loadData may set it to null when it cannot be bound to the report
     * type.
     */
    private Axis      _xAxis;
    /**
     * Y axes in display order; addYAxis skips an axis whose ID is already present.
     */
    private ArrayList _yAxes;

//--------------------------------------------------------------
//  Ctor
//--------------------------------------------------------------
    protected TabularGraphState() {
        _groupBy = "";
        _xAxis = new DateAxis();
        _yAxes = new ArrayList();
    }
    
    public TabularGraphState(Game game, String subgame) {
        super(game, subgame);
        _groupBy = "";
        _xAxis = new DateAxis();
        _yAxes = new ArrayList();
    }

//--------------------------------------------------------------
//  Getters and setters
//--------------------------------------------------------------
    public String getGroupByID()  { return _groupBy; }
    public Axis   getXAxis()      { return _xAxis;   }
    
    public void setGroupByID(String groupBy) { 
        if (groupBy == null) throw new NullPointerException();
        _groupBy = groupBy;
    }
    
    public void setXAxis(Axis axis) { _xAxis = axis; }

//--------------------------------------------------------------
//  getYAxes
//--------------------------------------------------------------
    public Collection getYAxes() {
        // Read-only view; changes go through addYAxis, removeYAxis and clearYAxes.
        return Collections.unmodifiableCollection(_yAxes);
    }

//--------------------------------------------------------------
//  axisForField
//--------------------------------------------------------------
    public Axis axisForField(String fieldID) {
        // Linear search by column identifier; the first match wins and null means none.
        for (Iterator i = _yAxes.iterator(); i.hasNext();) {
            Axis axis = (Axis) i.next();
            if (axis.getID().equals(fieldID)) return axis;
        }
        return null;
    }
    
//--------------------------------------------------------------
//  addYAxis
//--------------------------------------------------------------
    public void addYAxis(Axis axis) {
        // An axis whose column ID is already plotted is ignored rather than added twice.
        if (axisForField(axis.getID()) == null) _yAxes.add(axis);
    }

//--------------------------------------------------------------
//  removeYAxis
//--------------------------------------------------------------
    public void removeYAxis(Axis axis) {
        _yAxes.remove(axis);
    }

    public void removeYAxis(String id) {
        _yAxes.remove(axisForField(id));
    }

//--------------------------------------------------------------
//  clearYAxes
//--------------------------------------------------------------
    public void clearYAxes() { 
        _yAxes.clear(); 
    }

//--------------------------------------------------------------
//  makeGraphBuilder
//  Return builder that can plot this graph state for a client.
//--------------------------------------------------------------
    public GraphBuilder makeGraphBuilder(Client client) {
        return new TabularGraphBuilder(client, this);
    }

//--------------------------------------------------------------
//  ObjectData
//--------------------------------------------------------------
    public void loadData(ObjectData data) {
        super.loadData(data);
        
        _groupBy = data.getString("groupBy", "");
        
        // A missing x axis becomes a column-less Axis, which _setupAxis cannot bind, so the queued
        // task later sets it to null.
        _xAxis = (Axis) data.get("xAxis", Axis.class, new Axis());
        // Non-Axis entries in the saved array are dropped.
        Object[] yAxes = (Object[]) data.getNonNull("yAxes", Object[].class, new Object[0]);
        _yAxes.clear();
        for (int i=0; i<yAxes.length; i++) {
            if (yAxes[i] instanceof Axis) {
                Axis axis = (Axis) yAxes[i];
                _yAxes.add(axis);
            }
        }
        
        // Binding waits for the event thread, so until this task runs the axes keep their loaded
        // columns and have no report type.
        EventQueue.invokeLater(new Runnable() {
        
            public void run() {
                TabularSchema.ReportType rtype = null;
                Iterator i;

                i = _yAxes.iterator();
                if (getGame() != null) {
                    rtype = TabularSchema.get().getReportType(getGame().getID(), getSubgame());
                }
                if (rtype == null) {
                    // Without a matching report type the graph cannot be drawn, so it is removed
                    // from the saved graphs.
                    ClientManager.getPrefs().getSavedGraphs().remove(TabularGraphState.this);
                }
                else {
                    // An x axis whose column cannot be resolved is discarded, and so is any such y
                    // axis in the loop below.
                    if (!_setupAxis(rtype, _xAxis)) _xAxis = null;
                    while (i.hasNext()) {
                        Axis axis = (Axis) i.next();
                        if (axis._column == null || !_setupAxis(rtype, axis)) {
                            i.remove();
                        }
                    }
                }
            }
        });
    }

    public void saveData(ObjectData data) {
        super.saveData(data);
        data.put("groupBy", _groupBy);
        data.put("xAxis", _xAxis);
        data.put("yAxes", _yAxes.toArray());
    }

    private boolean _setupAxis(TabularSchema.ReportType rtype, Axis axis) {
        // Looks up the report type's column with the same identifier; an axis without a column
        // gets nothing.
        TabularSchema.Column col = axis._column == null ? null : rtype.getColumn(axis._column.getIdentifier());
        axis._rtype = rtype;
        // A column missing from the report type keeps the saved instance, so the axis survives
        // with its stored settings.
        if (col != null) axis._column = col;
        if (axis._column == null) return false;
        // Recomputes the column and auto-range against the newly attached report type.
        axis.reset();
        return true;
    }

} // class TabularGraphState
