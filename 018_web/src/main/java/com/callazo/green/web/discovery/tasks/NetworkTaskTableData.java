/*
 * Keeps a sortable table of network task groups and their tasks in step with a shared group list,
 * and serves it to a web client as XML. The constructor registers one content handler per
 * attribute and a sorter for each, then fills the table from every group. After that, listener
 * calls (add, update, replaced) rebuild group rows and the task rows under them, and each row
 * change sets a dirty flag that getTableChanges reads. Client edits come in through applyChanges,
 * and only the expanded flag is acted on; toggling it changes which task rows are shown. Row
 * access is guarded by synchronizing on the data source object.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.web.cjx.DataSetListener;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryDataSource;
import com.callazo.green.web.data.GenericContentHandler;
import com.callazo.green.web.data.GenericDataEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NetworkTaskTableData implements Closeable, NetworkTaskListener {
    private final static CJTrace trace = new CJTrace(NetworkTaskTableData.class);
    public static final String TABLE_NAME = "tasks";

    /**
     * Holds the rows and is also the lock object for every synchronized block in this class, so it
     * must be assigned before anything synchronizes on it.
     */
    private DataEntryDataSource tableData;
    private NetworkTaskGroupList groupList;
    NetworkTaskItemFactory factory;
    /**
     * Set by initialize and cleared by close; isClosed reports its inverse, and initialize skips
     * its work while it is true.
     */
    private boolean initialized;
    /**
     * Dirty flag set by every row add, rebuild or delete and cleared when the full table or the
     * change set is read, so getTableChanges can return an empty change element without asking the
     * data source.
     */
    private boolean changed;
    /**
     * Ids of groups whose tasks are all listed; a group that is not in this set shows only its
     * active tasks (see isTaskShown).
     */
    private Set<NetworkTaskId> expandedGroups = new HashSet<NetworkTaskId>();
    private PropertyResource resource;

    public NetworkTaskTableData(NetworkTaskItemFactory factory, Locale locale) {
        this.factory = factory;
        groupList = factory.getGroupList();

        resource = new PropertyResource(locale, "network-messages");

        List<GenericContentHandler> tableHandlers = new ArrayList<GenericContentHandler>();
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.STATE_DISPLAY.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.STATE_DETAILS.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.SORT.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.IS_NETWORK.attr()));
        // The expand flag may be edited only on group rows, which updateRow(NetworkTaskGroup)
        // marks with IS_NETWORK "true"; task rows carry "false".
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.IS_EXPANDED.attr()){
            @Override
            public boolean isEditable(DataEntry entry) {
                return "true".equals(entry.getAttribute(NetworkTaskAttribute.IS_NETWORK.attr()));
            }
        });
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.MODEL.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.GROUP_ID.attr()));
        tableHandlers.add(new GenericContentHandler(NetworkTaskAttribute.LOCATION.attr()));

        // Client adds are refused by returning null and deletes by returning false; updates are
        // accepted and used only to toggle group expansion.
        DataSetListener changer = new DataSetListener() {
            @Override
            public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) {
                return null;
            }

            @Override
            public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) {
                return false;
            }

            @Override
            public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
                    throws AbstractDataSourceCallbackException {
                NetworkTaskId id = null;
                synchronized (tableData) {
                    // Maps the client's row id back to the NetworkTaskId that the entry was
                    // created with.
                    id = (NetworkTaskId) tableData.getEntryIdForRow(currentRow.getId());
                }

                if (id == null)
                    throw new AbstractDataSourceCallbackException("Could not find entry in device table for row " + currentRow.getId());

                for (XmlChangeValue changeValue : atomicUpdateTransaction.getLinearValueList()) {
                    // Enum valueOf throws IllegalArgumentException when the primitive id matches
                    // no NetworkTaskAttribute name.
                    NetworkTaskAttribute attribute = NetworkTaskAttribute.valueOf(changeValue.getPrimitiveId());
                    if (attribute == NetworkTaskAttribute.IS_EXPANDED) {
                        boolean expanded = "true".equals(changeValue.getPrimitiveValue());
                        setExpandedById(id, expanded);
                    }
                }

                // The update is accepted even when it changed no IS_EXPANDED value or the group
                // lookup in setExpandedById failed.
                return true;
            }

            @Override
            public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table) {
            }
        };

        //noinspection unchecked
        tableData = new DataEntryDataSource(TABLE_NAME, changer, tableHandlers, true);

        Comparator stringComparator = new StringWithNumbersComparator(locale);

        // Every column gets the same comparator, so the client can sort on any attribute.
        for (GenericContentHandler tableHandler : tableHandlers) {
            //noinspection unchecked
            tableData.getTable().addSorter(tableHandler.getKey(), stringComparator);
        }
        tableData.getTable().setCurrentSortOrderAscending();
        // Default order is SORT ascending. A group row's SORT is its priority, and each task's is
        // the group priority, an underscore, then its own priority; for a group of priority 3 that
        // gives "3", "3_1", "3_2", so the task values share the group's prefix.
        tableData.getTable().setCurrentSort(new String[]{NetworkTaskAttribute.SORT.toString()});

        // Fills the table from the group list now, so a new instance is ready to be served at
        // once.
        initialize();
    }

    /**
     * A null group is ignored. Nothing happens when the requested state is already set; otherwise
     * the set is changed and the group row and all its task rows are rebuilt, so hidden tasks are
     * added or removed.
     */
    public void setExpanded(NetworkTaskGroup group, boolean expanded) {
        if (group == null)
            return;

        boolean changed = (expanded != expandedGroups.contains(group.getId()));
        if (changed) {
            if (expanded) {
                if (trace.general) trace.info("Expanding " + group.getId());
                expandedGroups.add(group.getId());
            } else {
                if (trace.general) trace.info("Collapsing " + group.getId());
                expandedGroups.remove(group.getId());
            }

            updateRowAndTasks(group);
        }
    }

        /**
         * An unknown id makes getTaskGroupById throw, and the exception is dropped, so the
         * client's toggle has no effect.
         */
        private void setExpandedById(NetworkTaskId id, boolean expanded) {
        try {
            setExpanded(getTaskGroupById(id), expanded);
        } catch (CJException e) {
            // Not going to worry about it
        }
    }

    /**
     * Runs only while the initialized flag is false, under the table lock. Sorting and then
     * clearing recorded changes means the first rows reach the client through getTableString
     * rather than as a change set.
     */
    private void initialize() {
        synchronized (tableData) {
            if (!initialized) {
                initialized = true;

                if (trace.general) trace.info("Initializing table with " + groupList.getGroups().size() + " rows");
                for (NetworkTaskGroup group : groupList.getGroups()) {
                    updateRowAndTasks(group);
                }
                tableData.getTable().sort();
                tableData.getDataSet().clearChanges();
            }
        }
    }

    /**
     * Empties the data set and clears the flag, after which isClosed returns true.
     */
    public void close() {
        synchronized (tableData) {
            tableData.resetDataSet();
            initialized = false;
        }
    }

    public boolean isClosed() {
        return !initialized;
    }

    /**
     * The full XML stands for the whole table, so pending changes are cleared first and the dirty
     * flag is reset; a later getTableChanges then reports only edits made after this call.
     */
    public String getTableString() {
        synchronized (tableData) {
            tableData.getTable().sort();
            tableData.getDataSet().clearChanges();
            final String xml = tableData.getDataSet().asPrettyXml();
            if (trace.detail) trace.info("Getting full table: " + xml);
            changed = false;
            return xml;
        }
    }

    /**
     * When the flag is set, the table is re-sorted so the change set reflects the current order,
     * and the changes are taken and cleared in one call.
     */
    public String getTableChanges() {
        synchronized (tableData) {
            if (changed) {
                tableData.getTable().sort();
                XmlChangeSet changeSet = tableData.getChangesAndClear();
                String xml = changeSet.toString();
                if (trace.detail && changeSet.numberOfChanges() > 0) {
                    trace.info("Getting table changes: " + xml);
                }
                changed = false;
                return xml;
            } else {
                // Nothing has changed since the last read, so an empty change element tagged with
                // the table id is returned.
                return "<CHANGES id=\"" + tableData.getTable().getId() + "\"></CHANGES>";
            }
        }
    }

    public void applyChanges(XmlChangeSet changes) throws AbstractDataSourceCallbackException {
        synchronized (tableData) {
            // Client edits are applied while holding the same lock used by the row updates.
            tableData.getDataSet().applyChanges(changes);
        }
    }
    
    /**
     * The group row is rebuilt before its tasks, then each task is shown or removed by its own
     * visibility check.
     */
    private void updateRowAndTasks(NetworkTaskGroup group) {
        synchronized (tableData) {
            if (trace.verbose) {
                trace.info("Updating row for network " + group);
            }
            updateRow(group);

            for (NetworkTask task : group.getTasks()) {
                updateRow((NetworkTaskItem) task);
            }
        }
    }

    /**
     * A group with a total count of zero loses its row; otherwise a fresh entry is built from the
     * group's current state and handed to addRow.
     */
    private void updateRow(NetworkTaskGroup group) {
        synchronized (tableData) {
            if (group.getTotalCount() > 0) {
                if (trace.verbose) {
                    trace.info("Updating row for network " + group);
                }

                GenericDataEntry entry = new GenericDataEntry(group.getId(), group.getDisplayPath(), null);
                // Shows the current expansion state stored in expandedGroups, so the client's
                // toggle reflects this set.
                entry.setAttribute(NetworkTaskAttribute.IS_EXPANDED.attr(), expandedGroups.contains(group.getId()) ? "true" : "false");
                entry.setAttribute(NetworkTaskAttribute.IS_NETWORK.attr(), "true");
                entry.setAttribute(NetworkTaskAttribute.STATE_DISPLAY.attr(), getWaitStateHtml(group));
                entry.setAttribute(NetworkTaskAttribute.SORT.attr(), group.getPriority() + "");
                entry.setAttribute(NetworkTaskAttribute.GROUP_ID.attr(), group.getId() + "");
                // The display path is escaped with CJIO.html before being placed in the span.
                entry.setAttribute(NetworkTaskAttribute.LOCATION.attr(), "<span class=\"TableCtrl-text\">" + CJIO.html(group.getDisplayPath()) + "</span>");
                tableData.addRow(entry);
            } else {
                if (trace.verbose && tableData.getRowId(group.getId()) != null) {
                    trace.info("Removing row for network " + group);
                }
                deleteRow(group.getId());
            }

            changed = true;
        }
    }

    /**
     * Builds a list of nonzero counts separated by commas. For example, pending 2, paused 0 and
     * failed 1 gives the pending icon with "2", a comma, then the failure icon with "1". When all
     * three counts are zero, only the empty nobr element is returned.
     */
    private String getWaitStateHtml(NetworkTaskGroup group) {
        int pendingCount = group.getPendingCount();
        int suspendedCount = group.getPausedCount();
        int failedCount = group.getFailedCount();
        
        StringBuilder stateStr = new StringBuilder("<nobr class=\"TableCtrl-text group\">");

        if (pendingCount > 0) appendStateCountHml(NetworkWaitState.pending, pendingCount, stateStr);

        if (suspendedCount > 0) {
            if (pendingCount > 0)
                stateStr.append(", ");
            
            appendStateCountHml(NetworkWaitState.suspended, suspendedCount, stateStr);
        }

        if (failedCount > 0) {
            if (pendingCount > 0 || suspendedCount > 0)
                stateStr.append(", ");
            
            appendStateCountHml(NetworkWaitState.failure, failedCount, stateStr);
        }


        stateStr.append("</nobr>");
        return stateStr.toString();
    }

    /**
     * Writes the icon, the count and a localized label looked up under "NetworkWaitState_"
     * followed by the state's enum name.
     */
    private void appendStateCountHml(NetworkWaitState state, int count, StringBuilder builder) {
        builder.append("<img class=\"TableCtrl-state-icon\" src=\"").append(getStateIcon(state)).append("\"/> ").append(count).append(" ")
                .append(resource.lookup("NetworkWaitState_" + state.name()));
    }

    /**
     * Only pending, active, suspended and failure have their own icon; any other state gets the
     * blank image.
     */
    public static String getStateIcon(NetworkWaitState state) {
        switch(state) {
            case pending:
                return "/_common/lvl5/graphics/icons/download/pending.png";
            case active:
                return "/_common/lvl5/graphics/icons/download/download.png";
            case suspended:
                return "/_common/lvl5/graphics/icons/download/onhold.png";
            case failure:
                return "/_common/lvl5/graphics/icons/download/failure.png";
            default:
                return "/_common/lvl5/graphics/main/blank.gif";
        }
    }

    /**
     * Same mapping as getStateIcon but returns the "_dis" image for each state, again falling back
     * to the blank image.
     */
    public static String getStateIconDisabled(NetworkWaitState state) {
        switch(state) {
            case pending:
                return "/_common/lvl5/graphics/icons/download/pending_dis.png";
            case active:
                return "/_common/lvl5/graphics/icons/download/download_dis.png";
            case suspended:
                return "/_common/lvl5/graphics/icons/download/onhold_dis.png";
            case failure:
                return "/_common/lvl5/graphics/icons/download/failure_dis.png";
            default:
                return "/_common/lvl5/graphics/main/blank.gif";
        }
    }

    /**
     * Each call either rebuilds the task's row from scratch or deletes it, and marks the table
     * changed in both cases.
     */
    private void updateRow(NetworkTaskItem task) {
        synchronized (tableData) {
            if (isTaskShown(task)) {
                if (trace.verbose) {
                    trace.info("Updating or Adding row for device " + task);
                }

                GenericDataEntry entry = new GenericDataEntry(task.getId(), task.getName(), null);
                entry.setAttribute(NetworkTaskAttribute.STATE_DISPLAY.attr(), getWaitStateHtml(task));
                entry.setAttribute(NetworkTaskAttribute.STATE_DETAILS.attr(), task.getFailureDetails());
                entry.setAttribute(NetworkTaskAttribute.GROUP_ID.attr(), task.getGroup().getId() + "");
                entry.setAttribute(NetworkTaskAttribute.IS_NETWORK.attr(), "false");
                // A composite key of group priority, an underscore and task priority, which gives
                // task rows the group row's SORT value as their prefix.
                entry.setAttribute(NetworkTaskAttribute.SORT.attr(), task.getGroup().getPriority() + "_" + task.getPriority());
                entry.setAttribute(NetworkTaskAttribute.MODEL.attr(), task.getModel());
                // The task name is escaped with CJIO.html; the icon path is inserted as returned
                // by getIcon.
                entry.setAttribute(NetworkTaskAttribute.LOCATION.attr(), "<img src=\"" + task.getIcon() + "\" class=\"TableCtrl-icon\">" +
                        "<span class=\"TableCtrl-text \">" + CJIO.html(task.getName()) + "</span>");

                tableData.addRow(entry);

                changed = true;
            } else {
                if (trace.verbose && tableData.getRowId(task.getId()) != null) {
                    trace.info("Removing row for device " + task);
                }

                deleteRow(task.getId());
                changed = true;
            }
        }
    }

    /**
     * A task is shown only if its group is expanded or the task itself is active, its wait state
     * is not unqueued, and it belongs to this user (isMine).
     */
    private boolean isTaskShown(NetworkTaskItem task) {
        return (isExpanded(task.getGroup()) || task.isActive()) &&
                !task.getWaitState().isUnqueued() &&
                task.isMine();
    }

    /**
     * Returns an empty string when isAny() is false; otherwise a localized label keyed by
     * "TaskSet_" plus the task set's string form.
     */
    private String getTaskSetString(TaskSet taskSet) {
        if (!taskSet.isAny())
            return "";

        StringBuilder b = new StringBuilder(50);
        b.append(resource.lookup("TaskSet_" + taskSet));
        return b.toString();
    }

    /**
     * Layout depends on the wait state. Pending and suspended show icon and task set; active adds
     * the percent as text and as the width of a progress bar, plus a localized stage name; failure
     * adds a hover handler and a localized, escaped failure reason; any other state prints its raw
     * value.
     */
    private String getWaitStateHtml(NetworkTaskItem task) {
        String taskString = getTaskSetString(task.getTaskSet());
        String icon = "<img class=\"TableCtrl-state-icon\" src=\"" + getStateIcon(task.getWaitState()) + "\"/>";
        switch (task.getWaitState()) {
            case pending:
            case suspended:
                return "<div class=\"task\"><nobr class=\"TableCtrl-text\">"
                        + icon + " " + taskString + "</nobr></div>";
            case active:
                String stageString = resource.lookup("NetworkStage_"+task.getStage().name());

                return  "<div class=\"task\"><div class=\"TableCtrl-state-text\"><nobr>" + icon  + task.getPercent() + "% " + taskString+ " - "+"</nobr>"
                        + "<nobr>" + stageString + "</nobr></div>"
                        + "<div class=\"TableCtrl-state-bar\"><div class=\"TableCtrl-state-pct\" style=\"width:"
                        + task.getPercent() + "%;\"></div></div>"
                        + "</div>";
            case failure:
                String hoverHandler = "onmouseover=\"stateRowHandler_HoverText(this)\"";
                String failReason = resource.lookup("NetworkFailureType_"+task.getFailureType());
                return "<div class=\"task\"><div class=\"TableCtrl-text\" " + hoverHandler + ">"
                        + "<nobr>" + icon + " " + CJIO.html(taskString) + " - " + "</nobr>"
                        + "<nobr><span class=\"TableCtrl-state-fail\">" + CJIO.html(failReason) + "</span></nobr></div></div>";
            default:
                return "<div class=\"task\"><nobr class=\"TableCtrl-text\">"+task.getWaitState()+" " + taskString + "</nobr></div>";
        }
    }

    /**
     * All row removals go through here so the dirty flag is always set along with the delete.
     */
    private void deleteRow(NetworkTaskId id) {
        synchronized (tableData) {
            tableData.deleteRow(id);
            changed = true;
        }
    }

    /**
     * Uses the first group in list order and throws CJException if there are no groups or, through
     * getFirstTask(group), if that group has no tasks.
     */
    public NetworkTaskItem getFirstTask() throws CJException {
        synchronized (tableData) {
            List<NetworkTaskGroup> groups = groupList.getGroups();
            if (groups.size() > 0)
                return getFirstTask(groups.get(0));
            throw new CJException("Task list is empty");
        }
    }

    /**
     * Mirror of getFirstTask: uses the last group's last task.
     */
    public NetworkTaskItem getLastTask() throws CJException {
        synchronized (tableData) {
            List<NetworkTaskGroup> groups = groupList.getGroups();
            if (groups.size() > 0)
                return getLastTask(groups.get(groups.size() - 1));
            throw new CJException("Task list is empty");
        }
    }

    public NetworkTaskItem getFirstTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
            List<NetworkTask> tasks = group.getTasks();
            if (tasks.size() > 0)
                return (NetworkTaskItem) tasks.get(0);
            throw new CJException("Group's task list is empty");
        }
    }

    /**
     * Returns the first task whose wait state is not active, in group order, and throws the same
     * exception when every task is active as when there are none.
     */
    public NetworkTaskItem getFirstInactiveTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
            for (NetworkTask task : group.getTasks()) {
                if (!task.getWaitState().isActive())
                    return (NetworkTaskItem) task;
            }
            throw new CJException("Group's task list is empty");
        }
    }

    public NetworkTaskItem getLastTask(NetworkTaskGroup group) throws CJException {
        synchronized (tableData) {
           List<NetworkTask> tasks = group.getTasks();
           if (tasks.size() > 0)
                return (NetworkTaskItem) tasks.get(tasks.size() - 1);
            throw new CJException("Group's task list is empty");
        }
    }

    public NetworkTaskItem getTaskById(NetworkTaskId id) throws CJException {
        return groupList.getTaskById(id);
    }

    /**
     * Collects this user's tasks across all groups, in group order and then task order, whether or
     * not their rows are shown.
     */
    public List<NetworkTaskItem> getTasks() {
        List<NetworkTaskItem> tasks = new ArrayList<NetworkTaskItem>();
        for (NetworkTaskGroup group : groupList.getGroups()) {
            for (NetworkTask task : group.getTasks()) {
                if (((NetworkTaskItem)task).isMine())
                    tasks.add((NetworkTaskItem)task);
            }
        }
        return tasks;
    }

    /**
     * A null row id is rejected before the lookup.
     */
    public NetworkTaskItem getTaskByRowId(String rowId) throws CJException {
        synchronized (tableData) {
            if (rowId == null)
                throw new CJException("row id can't be null when looking up task");
            NetworkTaskId targetId = (NetworkTaskId) tableData.getEntryIdForRow(rowId);
            return getTaskById(targetId);
        }
    }

    public NetworkTaskGroup getTaskGroupById(NetworkTaskId id) throws CJException {
        return groupList.getGroupById(id);
    }

    public NetworkTaskGroup getTaskGroupByRowId(String rowId) throws CJException {
        synchronized (tableData) {
            if (rowId == null)
                throw new CJException("row id can't be null when looking up task group");
            NetworkTaskId targetId = (NetworkTaskId)tableData.getEntryIdForRow(rowId);
            return getTaskGroupById(targetId);
        }
    }

    private boolean isExpanded(NetworkTaskGroup group) {
        return expandedGroups.contains(group.getId());
    }

    public NetworkTaskItem getNetworkTask(NetworkTaskId taskId) {
        return factory.getNetworkTask(taskId);
    }

    /**
     * Tasks not owned by this user are ignored, so they never get a row.
     */
    public void add(NetworkTask task) {
        if (isMine(task))
            update(task);
    }

    private boolean isMine(NetworkTask task) {
        return ((NetworkTaskItem)task).isMine();
    }

    /**
     * Only the task being replaced is refreshed; the replacing task is not passed to update here.
     */
    public void replaced(NetworkTask replacedTask, NetworkTask replacedByTask) {
        if (replacedTask != null) {
            update(replacedTask);
        }
    }

    /**
     * An unqueued task is removed from its group and the table, then the group is rebuilt if tasks
     * remain or dropped entirely if it is now empty. Otherwise the group row is rebuilt first so
     * its counts are current, then the task row.
     */
    public void update(NetworkTask task) {
        NetworkTaskItem myTask = (NetworkTaskItem)task;
        if (myTask == null)
            new Exception("NULL!!!!!!").printStackTrace();
        NetworkTaskGroup myGroup = myTask.getGroup();
        if (myTask.getWaitState().isUnqueued()) {
            removeTask(myTask);
            if (myGroup.getTasks().size() > 0)
                updateRowAndTasks(myGroup);
            else
                removeTaskGroup(myGroup);
        } else {
            updateRow(myGroup);
            updateRow(myTask);
        }
    }

    /**
     * Drops the group from the shared list as well as its table row, so later lookups by that id
     * go through the list without it.
     */
    private void removeTaskGroup(NetworkTaskGroup group) {
        groupList.removeGroup(group);
        this.deleteRow(group.getId());
    }

    /**
     * Removes the task from its group's list as well as its row, so the group's task count that
     * update checks next is already reduced.
     */
    private void removeTask(NetworkTaskItem task) {
        NetworkTaskGroup group = task.getGroup();
        group.removeTask(task);
        this.deleteRow(task.getId());
    }
}
