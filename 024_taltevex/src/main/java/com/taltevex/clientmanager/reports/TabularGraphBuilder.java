package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.graph.GraphState;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.libgraph.Graph;
import com.taltevex.libgraph.GraphScale;
import com.taltevex.libgraph.GraphStack;
import com.taltevex.libgraph.SingleLegend;
import com.taltevex.libgraph.sampled.Axis;
import com.taltevex.libgraph.sampled.DataSeries;
import com.taltevex.libgraph.sampled.SampledGraph;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A <tt>GraphBuilder</tt> for creating graphs from series of {@link
 * TabularReport} instances.
 */
public class TabularGraphBuilder extends GraphBuilder {

    /**
     * Construct a new <tt>TabularGraphBuilder</tt> for the specified
     * {@link Game}  and subgame name.
     */
    public TabularGraphBuilder (Client inClient, Game inGame, String inSubgame){
        super(inClient, inGame, inSubgame);
        _state = new TabularGraphState(inGame, inSubgame);
    }

    /**
     * Construct a <tt>TabularGraphBuilder</tt> for the specified
     * {@link Client} which will use the specified {@link
     * TabularGraphState} as its graph-building instructions.  The
     * "game" and "subgame" settings are read from the state object.
     */
    public TabularGraphBuilder (Client inClient, TabularGraphState inState){
        this(inClient, inState.getGame(), inState.getSubgame());
        // The delegated constructor builds a fresh state from the same game and subgame; it is
        // replaced here so the given state is the one used.
        _state = inState;
    }
    
    /**
     * Returns the {@link TabularGraphState} underlying this builder.
     */
    public GraphState getState () {
        return _state;
    }

    /* A List of colors to use for new series. */
    private final Color _COLORS[] = new Color[]{
        new Color(0, 0, 255),
        new Color(255, 0, 0),
        new Color(0, 192, 0),
        new Color(0, 192, 192),
        new Color(192, 0, 192)
    };
    
    public CMWindow.Savable makeEditor ()
    {
        return new TabularGraphEditor(this, _state);
    }

    public Graph makeGraph() throws ValidationException
    {
        _validate();
        // The stack takes its horizontal scale from the state's X axis at draw time, so all
        // stacked graphs share one X scale.
        GraphStack gs = new GraphStack(){
            public GraphScale makeHorizontalScale() {
                return _state.getXAxis();
            }
        };
        TabularGraphState.Axis xAxis = _state.getXAxis();
        Object yAxes[] = _state.getYAxes().toArray();
        Collection series = _collectPoints();

        // Configure stack policy
        gs.useScaleSize(true);
        gs.setVerticalScalePolicy(2);
        // Filtering runs on the same series objects built above, so removed points also disappear
        // from the series handed to every SampledGraph below.
        _filterSeries(series);

        // Reset axes before building the graphs.
        xAxis.reset();
        int i;
        // All Y axes are reset before any graph is built; resetting inside the build loop would
        // clear state a previous graph's axis had already set.
        for (i = 0; i < yAxes.length; i ++) {
            ((TabularGraphState.Axis)yAxes[i]).reset();
        }
        for (i = 0; i < yAxes.length; i ++) {
            TabularGraphState.Axis y = 
                (TabularGraphState.Axis)(yAxes[i]);
            
            SingleLegend legend = new SingleLegend(y.getTitle());
            SampledGraph g = new SampledGraph(xAxis, y, legend);
            Iterator si = series.iterator();
            g.useScaleSize(true);
            
            // Configure series.
            g.setDrawLines(y.getDrawConnectorLines());
            if (y.getAutoColor()) {
                // Colors cycle through the five entries, so the sixth auto-colored Y axis repeats
                // the first color.
                g.setColor(_COLORS[i % _COLORS.length]);
            } else {
                g.setColor(y.getColor());
            }

            // Every Y-axis graph receives the same series, so each graph draws all groups against
            // its own Y axis.
            while (si.hasNext()) {
                DataSeries ds = (DataSeries) si.next();
                g.addSeries(ds);
            }
            
            gs.add(g);
        }
        // This runs after the graphs are built, so it changes only the X axis color and no Y
        // graph's color.
        if (xAxis.getAutoColor()) {
            // An auto-colored X axis is drawn in black.
            xAxis.setColor(Color.BLACK);
        }
        return gs;
    }
    
    public TableModel makeRawData () throws ValidationException
    {
        _validate();
        Collection series = _collectPoints();
        
        DefaultTableModel table = new DefaultTableModel(){
            public boolean isCellEditable (int row, int col) { return false; }
        };
        TabularGraphState.Axis xAxis = _state.getXAxis();
        Object yAxes[] = _state.getYAxes().toArray();
        // An empty group-by ID means no grouping; a null ID would throw here.
        boolean grouping = !_state.getGroupByID().equals("");
        Iterator si = series.iterator();
        
        // Build the columns: optional group-by column, X axis, then Y axes.
        if (grouping) {
            // This column is null when no matching report has a String column with the saved ID;
            // the row still reserves its slot.
            table.addColumn(_groupByColumn(_state.getGroupByID()));
        }
        table.addColumn(xAxis);
        int i;
        for (i = 0; i < yAxes.length; i ++) {
            table.addColumn(yAxes[i]);
        }
        
        int rowlen = table.getColumnCount();
        while (si.hasNext()) {
            DataSeries ds = (DataSeries) si.next();
            // Rows come out series by series, not sorted across groups by X.
            Iterator pi = ds.getPoints(xAxis).iterator();
            
            while (pi.hasNext()) {
                TabularReport.Trial tr = (TabularReport.Trial) pi.next();
                Object [] row = new Object[rowlen];
                i = 0;

                if (grouping) {
                    try {
                        // A missing group value leaves the cell null instead of dropping the row,
                        // so every trial gets a row in the raw table.
                        row[i] = tr.get(_state.getGroupByID());
                    } catch (NoSuchElementException e ) {}
                    i++;
                }
                try {
                    row[i] = tr.get(xAxis.getID());
                    if (row[i] == null) {
                        // A column with no stored value, such as the date or ordinal axis, falls
                        // back to the axis's label for its computed value.
                        row[i] = xAxis.label(xAxis.valueFor(tr));
                    }
                } catch (NoSuchElementException e) {}
                // The index advances even when the lookup failed, keeping each value under its own
                // column.
                i ++;
                for (int j = 0; j < yAxes.length; j ++) {
                    try {
                        row[i] = tr.get(((TabularGraphState.Axis)yAxes[j]).getID());
                        if (row[i] == null) {
                            row[i] = ((Axis)yAxes[j]).label(((Axis)yAxes[j]).valueFor(tr));
                        }
                    } catch(NoSuchElementException ex) {}
                    i++;
                }
                table.addRow(row);
            }
        }
        return table;
    }

    /**
     * Returns a <tt>Collection</tt> of String-typed columns found in
     * the {@link TabularReport}s of this <tt>GraphBuilder</tt>'s
     * {@link Client} that fit its game and subgame name.
     */
    public Collection groupByColumns () {
        Iterator i = getClient().reportIterator();
        TreeMap fields = new TreeMap();

        while (i.hasNext()) {
            /* Get a list of all the unique field names, and store in map. */
            Report r = (Report) i.next();
            // Games are compared by identity, so reports must hold the same Game instance as this
            // builder.
            if (r.getGame() != getGame() ||
                !r.getSubgameName().equals(getSubgame()) ||
                !(r instanceof TabularReport))
            {
                continue;
            }
            TabularReport tr = (TabularReport) r;
            TabularSchema.ReportType rtype = tr.getReportType();
            
            for (int ci = 0; ci < rtype.getNumColumns(); ci ++) {
                TabularSchema.Column c = rtype.getColumn(ci);
                // Only String columns are offered for grouping; keying the TreeMap by identifier
                // keeps one column per ID, the last one seen, in sorted ID order.
                if (String.class.isAssignableFrom(c.getType())) {
                    fields.put(c.getIdentifier(), c);
                }
            }
        }
        return fields.values();
    }

    /**
     * Returns a <tt>Collection</tt> of numeric columns found in the
     * {@link TabularReport}s of this <tt>GraphBuilder</tt>'s
     * {@link Client} that fit its game and subgame name.
     */
    public Collection axisColumns () {
        Iterator i = getClient().reportIterator();
        TreeMap fields = new TreeMap();

        while (i.hasNext()) {
            /* Get a list of all the unique field names, and store in map. */
            Report r = (Report) i.next();
            if (r.getGame() != getGame() ||
                !r.getSubgameName().equals(getSubgame()) ||
                !(r instanceof TabularReport))
            {
                continue;
            }
            TabularReport tr = (TabularReport) r;
            TabularSchema.ReportType rtype = tr.getReportType();
            
            for (int ci = 0; ci < rtype.getNumColumns(); ci ++) {
                TabularSchema.Column c = rtype.getColumn(ci);
                // Only numeric columns are offered as axes; duplicates across report types keep
                // the last one seen.
                if (Number.class.isAssignableFrom(c.getType())) {
                    fields.put(c.getIdentifier(), c);
                }
            }
        }
        return fields.values();
    }

    /**
     * Creates an axis for the given column, using the special date and
     * ordinal axes for their respective columns.
     */
    public TabularGraphState.Axis makeAxisForColumn (TabularSchema.Column c) {
        // The date and ordinal columns are matched by identity against their shared constants, so
        // an equal but separate column gets a plain Axis.
        if (c == TabularGraphState.DateAxis.COLUMN) {
            return new TabularGraphState.DateAxis();
        }
        if (c == TabularGraphState.OrdinalAxis.COLUMN) {
            return new TabularGraphState.OrdinalAxis();
        }
        return new TabularGraphState.Axis(c);
    }
    
    /**
     * Determine whether our graph has enough information to be built.
     * This entails an X axis and at least one Y axis.
     *
     * @throws ValidationException if the graph is invalid.
     */
    private void _validate () throws ValidationException {
        if (_state.getXAxis() == null) {
            throw new ValidationException("You must select an X axis.");
        }
        // An empty Y-axis list is refused because makeGraph would return an empty stack and
        // makeRawData would hold only an X column.
        if (_state.getYAxes().size() <= 0) {
            throw new ValidationException("You must select one or more Y axes.");
        }
    }

    /**
     * Walks through the client's collection of {@link Report}s
     * collecting all the {@link TabularReport}s that have the game and
     * subgame values of this builder (and fall within the date range,
     * if constrained), and adds their trials to {@link DataSeries}.
     * The {@link DataSeries} are partitioned by the grouping column,
     * so the data is already chunked by the time this method returns.
     * Each trial is also numbered with a running ordinal.
     *
     * @return a <tt>Collection</tt> of {@link DataSeries} objects.
     */
    private Collection _collectPoints () {
        // Collect the points we'll be displaying, organized by
        // distinct series.
        HashMap series = new HashMap();
        Iterator ri = getClient().reportIterator();
        boolean dateConstrained = false;
        boolean grouping = !_state.getGroupByID().equals("");
        SimpleDate startDate = null;
        SimpleDate endDate = null;
        DataSeries ds = null;
        int count = 0;

        if (_state.isDateConstrained()) {
            dateConstrained = true;
            startDate = new SimpleDate(_state.getStartDate(), false);
            endDate = new SimpleDate(_state.getEndDate(), false);
        }
        // The series under the null key takes every trial when not grouping; when grouping it
        // stays in the result empty, so callers get at least one series.
        ds = new DataSeries("");
        series.put(null, ds);
        while (ri.hasNext()) {
            Report r = (Report) ri.next();
            // Dates are compared by day only, so both the start and end days are included in the
            // range.
            if ((dateConstrained &&
                 (r.getDate().compareDayTo(startDate) < 0 ||
                  r.getDate().compareDayTo(endDate) > 0)) ||
                !(r instanceof TabularReport) ||
                r.getGame() != getGame() ||
                !r.getSubgameName().equals(getSubgame()))
            {
                continue;
            }
            TabularReport tr = (TabularReport) r;
            Iterator ti = tr.trialIterator();
            /* Associate this report's trials with DataSeries. */
            while (ti.hasNext()) {
                TabularReport.Trial t = (TabularReport.Trial) ti.next();
                if (grouping) {
                    // A trial missing the group-by value yields a null key, which reuses the
                    // default null-keyed series rather than reaching toString on null.
                    Object skey = t.get(_state.getGroupByID()); 
                    if (!series.containsKey(skey)) {
                        // The series is named by the group value's text, so two distinct keys with
                        // equal text give two series with the same name.
                        ds = new DataSeries(skey.toString());
                        series.put(skey, ds);
                    } else {
                        ds = (DataSeries) series.get(skey);
                    }
                }
                count ++;
                // The ordinal is written into each trial and keeps rising across all matching
                // reports, so the OrdinalAxis numbers points in report-iterator order; it is
                // reassigned on every call, so repeated graph builds renumber the same trials.
                t.put("__ordinal__", new Integer(count));
                ds.add(t);
            }
        }
        return series.values();
    }

    /**
     * Removes any points from these series which have no value on the
     * X axis or no value on any of the Y axes.
     */
    private void _filterSeries (Collection series) {
        TabularGraphState.Axis xAxis = _state.getXAxis();
        Object yAxes[] = _state.getYAxes().toArray();
        
        Iterator si = series.iterator();
        
        while (si.hasNext()) {
            DataSeries ds = (DataSeries) si.next();
            Iterator pi = ds.getPoints().iterator();
            while (pi.hasNext()) {
                Object o = pi.next();
                boolean hasYValue = false;
                
                try {
                    // The value is read only to see whether it throws; a point lacking the X value
                    // is dropped at once.
                    xAxis.valueFor(o);
                } catch (NoSuchElementException ex) {
                    pi.remove();
                    continue;
                }
                // One present Y value is enough to keep the point, and the loop stops at the first
                // one found.
                for (int i = 0; i < yAxes.length; i ++) {
                    try {
                        ((TabularGraphState.Axis)yAxes[i]).valueFor(o);
                        hasYValue = true;
                    } catch (NoSuchElementException e) {
                        continue;
                    }
                    break;
                }
                if (!hasYValue) {
                    pi.remove();
                }
            }
        }
    }
    
    /**
     * Find a {@link TabularSchema.Column} from the {@link
     * #groupByColumns()} for a given ID.
     *
     * @return the {@link TabularSchema.Column} with the given
     * identifier, or <tt>null</tt> if no such column can be found.
     */
    private TabularSchema.Column _groupByColumn (String id) {
        // This rescans all the client's reports on every call.
        Iterator i = groupByColumns().iterator();
        while (i.hasNext()) {
            TabularSchema.Column c = (TabularSchema.Column) i.next();
            if (c.getIdentifier().equals(id)) {
                return c;
            }
        }
        return null;
    }
    
    /** Internal reference to the state used by this builder. */
    private TabularGraphState _state;
}
