/*
 * Keeps one user's window of event records in step with live event changes, so a web client can
 * page through them and fetch only what changed. setupContext builds an EventView and EventFilter
 * from the request, and the cache is filled with addRecordsToCache or setCache. changedRecords
 * then merges each incoming EventChangeNotification into the sorted cache, the location counts and
 * a pending queue that getEventChanges drains. All mutable state is guarded by one lock, and after
 * close every accessor that calls checkHealth throws IllegalStateException. getEventRangeContext
 * creates the instance lazily and stores it on the PlatformUserSession.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.event.EventRangeListener;
import com.callazo.green.core.event.EventView;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.events.EventContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class EventRangeContext implements EventRangeListener
{
    /**
     * Holds the sort order and the filter; it is null until setupContext runs and again after
     * close.
     */
    private EventView view = null;
    /**
     * Records kept in the view's sort order; findRecordInCache depends on that order for its
     * binary search.
     */
    private List<CoreEventRecordUnmodifiable> cache = new ArrayList<CoreEventRecordUnmodifiable>();
    /**
     * Notifications waiting for the client; getEventChanges hands them out and starts a new list.
     */
    private ArrayList<EventChangeNotification> changes = new ArrayList<EventChangeNotification>();
    /**
     * Upper bound on cache size, taken from the first EventContext passed to setupContext; 0 until
     * then.
     */
    private int maxSize = 0;
    /**
     * Record IDs at the two ends of the filtered range; 0 means unknown, and getStartId or
     * getEndId then fetch the value from the event database.
     */
    private long startId = 0;
    private long endId = 0;
    /**
     * Last known totals, system-wide and for the filtered location, in the layout used by
     * setCounts.
     */
    private int systemWaitingForRTNCount = 0;
    private int systemWaitingForACKCount = 0;
    private int systemClosedCount = 0;
    private int locationWaitingForRTNCount = 0;
    private int locationWaitingForACKCount = 0;
    private int locationClosedCount = 0;
    /**
     * Display names indexed by state key, filled by setStateText.
     */
    private String[] stateTextArray;
    private CoreDataSession coreDataSession;
    /**
     * Guards every mutable field; public methods lock on it, and the private helpers called from
     * changedRecords run while it is already held.
     */
    private final Object lock = new Object();
    private boolean healthy = true;
    /**
     * Key of the state whose reference name is normal, or -1 when no such state was loaded.
     */
    public int stateNormal = -1;
    private static final CJTrace trace = new CJTrace(EventRangeContext.class);

    /**
     * Outcome of findRecordInCache: pos is a cache index, and rel is the sign of the searched
     * record compared with the record at pos (negative before, zero equal, positive after).
     */
    protected class SearchResult
    {
        public int pos = 0;
        public int rel = 0;

        public SearchResult()
        {
        }
    }

    /**
     * Opens a data session for the user; close releases it.
     */
    public EventRangeContext(UserSession session) throws CoreDatabaseException {
        coreDataSession = CoreDataSession.open(session);
    }

    public EventRangeContext()
    {
    }

    public CoreDataSession getCoreDataSession()
    {
        synchronized(lock)
        {
            checkHealth();
            return coreDataSession;
        }
    }

    public boolean isHealthy() {
        synchronized (lock) {
            return healthy;
        }
    }

    /**
     * Tells whether a request needs a fresh context. It returns true when no view is set up, when
     * the requested location differs from the filter's, or when the location is the system root,
     * which therefore always counts as changed.
     */
    public boolean hasLocationChanged(EventContext ec) {
        synchronized (lock) {
            checkHealth();
            if (view == null || getFilter() == null) return true;
            int oldLocation = getFilter().getLocationDbid();
            if ((int)ec.locationDbid != oldLocation) return true;
            long realRootDbid = coreDataSession.getSystemLocation().getDbid();
            return (ec.locationDbid == realRootDbid);
        }
    }

    public EventFilter getFilter()
    {
        synchronized(lock)
        {
            checkHealth();
            return view.getFilter();
        }
    }

    public int getSortView() {
        synchronized(lock)
        {
            checkHealth();
            return view.getType();
        }
    }

    public long getStartId()
    {
        synchronized(lock)
        {
            checkHealth();
            // The start ID is fetched lazily; a failed lookup leaves it at 0, so the next call
            // tries again.
            if (startId == 0) startId = getFirstRecordId(getFilter());
            return startId;
        }
    }
    /**
     * Logs database errors and returns 0 rather than throwing.
     */
    protected long getFirstRecordId(EventFilter filter) {
        long id = 0;
        try {
            id = CoreDatabaseServer.getEventDB().selectFirstRecordId(filter);
        } catch (DatabaseException e) {
            CJProduct.logFault(e.getMessage(), e);
        }
        return id;
    }
    
    public long getEndId()
    {
        synchronized(lock)
        {
            checkHealth();
            // Same lazy fetch as getStartId, for the last record.
            if (endId == 0) endId = getLastRecordId(getFilter());
            return endId;
        }
    }
    protected long getLastRecordId(EventFilter filter) {
        long id = 0;
        try {
            id = CoreDatabaseServer.getEventDB().selectLastRecordId(filter);
        } catch (DatabaseException e) {
            CJProduct.logFault(e.getMessage(), e);
        }
        return id;
    }

    /**
     * Adopts the caller's list as the cache, and later merges change it in place. The list must
     * already be sorted by the view's sort order for the binary search to work.
     */
    public void setCache(List<CoreEventRecordUnmodifiable> c)
    {
        synchronized(lock)
        {
            checkHealth();
            cache = c;
        }
    }

    /**
     * Empties the cache and forgets both range ends, so they are fetched again on next use.
     */
    public void purgeCache()
    {
        synchronized(lock)
        {
            checkHealth();
            cache = new ArrayList<CoreEventRecordUnmodifiable>();
            startId = 0;
            endId = 0;
        }
    }

    /**
     * Expects at least six entries: the system return-pending, ack-pending and closed counts, then
     * the same three for the location.
     */
    public void setCounts(int[] countArray)
    {
        synchronized(lock)
        {
            checkHealth();
            systemWaitingForRTNCount = countArray[0];
            systemWaitingForACKCount = countArray[1];
            systemClosedCount = countArray[2];
            locationWaitingForRTNCount = countArray[3];
            locationWaitingForACKCount = countArray[4];
            locationClosedCount = countArray[5];
        }
    }

    public int[] getCounts() {

        synchronized(lock)
        {
            checkHealth();
            int[] counts = new int[6];
            counts[0] = systemWaitingForRTNCount;
            counts[1] = systemWaitingForACKCount;
            counts[2] = systemClosedCount;
            counts[3] = locationWaitingForRTNCount;
            counts[4] = locationWaitingForACKCount;
            counts[5] = locationClosedCount;

            return counts;
        }

    }

    /**
     * Merges a batch of notifications. It tests isHealthy instead of calling checkHealth, so a
     * closed context ignores late notifications rather than throwing.
     */
    public void changedRecords(List v)
    {
        synchronized(lock)
        {
            if (isHealthy())
            {
                if (!v.isEmpty())
                {
                    // System-wide totals are read fresh from EventInfo once per non-empty batch;
                    // location totals are adjusted record by record below.
                    updateSystemwideCounts();
                }

                Iterator iter = v.iterator();
                while (iter.hasNext())
                {
                    EventChangeNotification ecn = (EventChangeNotification) iter.next();

                    // A type 4 notification resets everything. The cache and location counts are
                    // cleared, the queue is replaced by just this notification, and any later
                    // notifications in the same batch are dropped.
                    if (ecn.type == 4)
                    {
                        purgeCache();
                        resetLocationCounts();
                        changes = new ArrayList<EventChangeNotification>();
                        changes.add(ecn);
                        return;
                    }
                    else if (isInAncestry(ecn.record))
                    {
                        // Records outside the filter's location subtree are skipped; for the rest,
                        // the search finds where the record sits in the cache.
                        SearchResult result = findRecordInCache(ecn.record);
                        switch (ecn.type)
                        {
                        // Types 0, 6 and 8 insert or update a record.
                        case 0:
                        case 6:
                        case 8:
                            addToCounts(ecn.record);
                            // In sort view 2, a record that is closed and whose incident is closed
                            // removes its whole incident instead of being inserted.
                            if (getSortView() == 2 && ecn.record.getClosed() && ecn.record.getIncidentClosed())
                            {
                                removeIncident(ecn.record);
                            }
                            else if (isInFilter(ecn.record))
                            {
                                // An equal record (rel 0) is already cached, so it is neither
                                // inserted nor queued.
                                if (result.rel < 0)
                                {
                                    // Inserts before pos and tells the client the new neighbours.
                                    // Example: for cache IDs [10, 20, 30] with the record landing
                                    // at pos 2 with rel < 0, previousId is 20, nextId is 30, and
                                    // the cache becomes [10, 20, new, 30].
                                    if (result.pos > 0)
                                    {
                                        ecn.nextId = cache.get(result.pos).getRecordID();
                                        ecn.previousId = cache.get(result.pos - 1).getRecordID();
                                        cache.add(result.pos, ecn.record);
                                        changes.add(ecn);
                                    }
                                    else
                                    {
                                        // At the head there is no previous record; if the old head
                                        // was the range start, the new record becomes the start.
                                        ecn.nextId = cache.get(result.pos).getRecordID();
                                        ecn.previousId = 0;

                                        if (ecn.nextId == getStartId())
                                        {
                                            startId = ecn.record.getRecordID();
                                        }

                                        cache.add(0, ecn.record);
                                        changes.add(ecn);
                                    }
                                }
                                else if (result.rel > 0)
                                {
                                    // Inserts after pos; on an empty cache the search leaves pos 0
                                    // and rel 1, so no previous record is read.
                                    ecn.previousId = 0;
                                    ecn.nextId = 0;

                                    if (cache.size() > 0)
                                    {
                                        ecn.previousId = cache.get(result.pos).getRecordID();
                                    }

                                    // When pos is not the last slot, the record after it becomes
                                    // the next neighbour.
                                    if (result.pos < cache.size() - 1)
                                    {
                                        ecn.nextId = cache.get(result.pos + 1).getRecordID();
                                        cache.add(result.pos + 1, ecn.record);
                                    }
                                    else
                                    {
                                        // Appended at the tail; if the old tail was the range end,
                                        // the new record takes over. With an empty cache and endId
                                        // 0, this also sets endId.
                                        cache.add(ecn.record);

                                        if (ecn.previousId == endId)
                                        {
                                            endId = ecn.record.getRecordID();
                                        }
                                    }

                                    changes.add(ecn);
                                }

                                // Each insertion adds one record, so one record is dropped from
                                // the front to keep the size bound.
                                if (cache.size() > maxSize)
                                {
                                    cache.remove(0);
                                }
                            }
                            break;
                        // Types 1, 5 and 7 remove a record; the notification is queued whether or
                        // not the record was cached.
                        case 1:
                        case 5:
                        case 7:
                            removeFromCounts(ecn.record);
                            if (result.rel == 0)
                            {
                                cache.remove(result.pos);
                                changes.add(ecn);
                            }
                            else {
                                changes.add(ecn);
                            }

                            // Removing an end record forgets that end, so it is fetched again.
                            if (ecn.record.getRecordID() == startId)
                            {
                                startId = 0;
                            }
                            if (ecn.record.getRecordID() == endId)
                            {
                                endId = 0;
                            }
                            // In sort view 2, removing a record whose incident is closed also
                            // removes the rest of that incident.
                            if (getSortView() == 2 && ecn.record.getIncidentClosed())
                            {
                                removeIncident(ecn.record);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the queued notifications as a Vector and starts an empty queue, so each notification
     * is handed out once.
     */
    public Vector getEventChanges()
    {
        synchronized(lock)
        {
            checkHealth();
            Vector v = new Vector(changes);
            changes = new ArrayList<EventChangeNotification>();

            return v;
        }
    }

    /**
     * Merges a page of records into the sorted cache and skips ones already present. It then trims
     * the cache: after true drops records from the front, otherwise from the back.
     */
    public void addRecordsToCache(List<CoreEventRecordUnmodifiable> newRecords, boolean after)
    {
        synchronized(lock)
        {
            checkHealth();
            int newRecordsSize = newRecords.size();

            for (int i = 0; i < newRecordsSize; i++)
            {
                CoreEventRecordUnmodifiable newRecord = newRecords.get(i);
                SearchResult result = findRecordInCache(newRecord);

                if (result.rel < 0)
                {
                    cache.add(result.pos, newRecord);
                }
                else if (result.rel > 0)
                {
                    // On a non-empty cache, rel > 0 leaves pos on a valid index; on an empty
                    // cache, pos is 0 and size - 1 is -1, so the record is appended.
                    if (result.pos <= cache.size() - 1)
                    {
                        cache.add(result.pos + 1, newRecord);
                    }
                    else
                    {
                        cache.add(newRecord);
                    }
                }
            }
            if (cache.size() > getMaxSize()) resizeCache(after);
        }
    }

    /**
     * value is a state key and must be below the number of loaded states; returns null when no
     * state text was loaded.
     */
    public String getStateText(int value) {
        synchronized(lock) {
            checkHealth();
            String returnVal = null;
            if (stateTextArray != null)
                returnVal = stateTextArray[value];
            return returnVal;
        }
    }

    /**
     * Uses double-checked creation under the session's monitor, so two threads cannot create two
     * contexts for one session. The new context loads state text and is stored on the session
     * before setupContext configures its filter.
     */
    public static EventRangeContext getEventRangeContext(EventContext ec) throws CoreExpressionException, CoreDatabaseException {
        EventRangeContext erc;
        PlatformUserSession session = ec.getSession();

        if ((erc=session.getEventRangeContext()) == null)
        {
            synchronized(session)
            {
                if ((erc=session.getEventRangeContext()) == null)
                {
                    erc = new EventRangeContext(session);
                    erc.setStateText(erc.getCoreDataSession());
                    session.setEventRangeContext(erc);
                    erc.setupContext(ec);
                }
            }
        }

        return erc;
    }

    public static boolean hasEventRangeContext(EventContext ec) {
        PlatformUserSession session = ec.getSession();
        return (session.getEventRangeContext() != null);
    }

    /**
     * Builds a new filter and view from the request, replacing any earlier view but keeping the
     * cache; maxSize is taken only while it is still 0.
     */
    public void setupContext(EventContext ec)
    {
        synchronized(lock)
        {
            checkHealth();
            EventFilter filter = new EventFilter();
            // A location dbid of 0 leaves the filter without a location.
            if (ec.locationDbid != 0) {
                filter.setLocationDbid((int) ec.locationDbid);
                long realRootRootDbid = coreDataSession.getSystemLocation().getDbid();
                // With the geo-root flag set, isInAncestry accepts every record.
                if (ec.locationDbid == realRootRootDbid)
                    filter.setIsOnGeoRoot(true);
            }

            List alarmTypes = ec.getAlarmTypes();
            filter.setAlarmTypes(alarmTypes);

            filter.setViewType(ec.view);

            filter.setStartRecordId(ec.getStartID());

            // Times of 0 or less set no date bound.
            if (ec.getStartTime() > 0)
                filter.setStartDate(new Date(ec.getStartTime()));

            if (ec.getEndTime() > 0)
                filter.setEndDate(new Date(ec.getEndTime()));

            filter.setStartIncidentId(ec.getStartIncidentId());
            filter.setStartToDo(ec.getStartToDo());

            filter.setDirectionTimeIncreasing(ec.after);

            view = new EventView(ec.getView());
            view.setFilter(filter);
            if (getMaxSize() == 0) setMaxSize(ec.maxSize);
        }
    }

    /**
     * Marks the context unhealthy first, so callers waiting on the lock fail in checkHealth. It
     * then detaches the context from record updates and releases the data session.
     */
    public void close()
    {
        synchronized(lock)
        {
            if (trace.general)
            {
                trace.info("Closing EventRangeContext :" + this);
            }

            healthy = false;

            CoreEventRecordManager.unregisterRangeListener(this);
            
            view = null;
            cache = null;
            changes = null;
            if (coreDataSession != null)
            {
                coreDataSession.close();
                coreDataSession = null;
            }
        }
    }

    /**
     * Called with the lock held; isHealthy takes the same lock again, which Java monitors allow.
     */
    private void checkHealth()
    {
        if (!isHealthy())
        {
            throw new IllegalStateException("The EventRangeContext object has been closed.");
        }
    }

    private void resetLocationCounts()
    {
        locationWaitingForRTNCount = 0;
        locationWaitingForACKCount = 0;
        locationClosedCount = 0;
    }

    private void updateSystemwideCounts()
    {
        systemWaitingForRTNCount = EventInfo.getInfo().getTotalReturnPending();
        systemWaitingForACKCount = EventInfo.getInfo().getTotalAckPending();
        systemClosedCount = EventInfo.getInfo().getTotalClosed();
    }

    private void setMaxSize(int val) {
        maxSize = val;
    }

    private int getMaxSize() {
        return maxSize;
    }

    /**
     * Builds stateTextArray from the state nodes. Each node's KEY attribute is parsed as an int
     * and used as the array index, so keys must run from 0 to one less than the node count. The
     * first node with reference name normal sets stateNormal.
     */
    private void setStateText(CoreDataSession cs) throws CoreExpressionException {
        List stateTextNodes = cs.getRoot().evalToNodes("$dbad/BACnetEventState");
        stateTextArray = new String[stateTextNodes.size()];
        Iterator iter = stateTextNodes.iterator();
        while (iter.hasNext()) {
            CoreNode state = (CoreNode)iter.next();
            stateTextArray[Integer.parseInt(state.getAttribute(CoreNode.KEY))] = state.getDisplayName();
            if (stateNormal == -1 && state.getReferenceName().equals("normal")) {
                stateNormal = Integer.parseInt(state.getAttribute(CoreNode.KEY));
            }
        }
    }

    /**
     * Trims the cache to maxSize: after true removes from the front and keeps the tail, otherwise
     * removes from the back and keeps the head.
     */
    private void resizeCache(boolean after) {
        synchronized(lock) {
            int currSize = cache.size();
            if (currSize <= maxSize) return;
            int difference = currSize - maxSize;
            if (after) {
                for (int i = 0 ; i < difference ; i++) {
                    cache.remove(0);
                }
            } else {
                for (int i = 0 ; i < difference ; i++) {
                    cache.remove(cache.size()-1);
                }
            }
        }
     }

    // Binary search of the sorted cache; rel tells whether the record belongs before, at or after pos.
    private SearchResult findRecordInCache(CoreEventRecordUnmodifiable record)
    {
        // Example with 5 records: pos starts at 2; if the record sorts before it, the range
        // shrinks to 0..1 and pos becomes 1. The loop ends when the remaining size is 0, leaving
        // pos on the last record compared with rel from that comparison. An empty cache gives pos
        // 0 and rel 1.
        SearchResult result = new SearchResult();

        int currentSize = cache.size();
        int startPos = 0;
        int endPos = currentSize - 1;

        result.pos = startPos + (int) Math.floor(currentSize / 2);
        result.rel = 1;

        while (currentSize > 0)
        {
            CoreEventRecordUnmodifiable currRecord = cache.get(result.pos);
            result.rel = difference(view.getSortOrder(), record, currRecord);

            if (result.rel == 0)
            {
                return result;
            }
            else if (result.rel < 0)
            {
                currentSize = result.pos - startPos;

                if (currentSize > 0)
                {
                    endPos = result.pos - 1;
                    result.pos = startPos + (int) Math.floor(currentSize / 2);
                }
            }
            else
            {
                currentSize = endPos - result.pos;

                if (currentSize > 0)
                {
                    startPos = result.pos + 1;
                    result.pos = startPos + (int) Math.floor(currentSize / 2);
                }
            }
        }

        return result;
    }

    /**
     * Compares two records by a list of signed column codes and returns the first non-zero result,
     * or 0. The absolute value picks the column (8 record ID, 10 incident start ID, 9 to-do sort),
     * a positive sign means ascending, and other codes are skipped. Example: sortOrder {-8} with
     * IDs 5 and 3 returns -1, so 5 sorts first.
     */
    public static int difference(int[] sortOrder, CoreEventRecordUnmodifiable r1, CoreEventRecordUnmodifiable r2)
    {
        for (int i = 0; i < sortOrder.length; i++)
        {
            int index = Math.abs(sortOrder[i]);
            boolean order = (sortOrder[i] > 0);

            switch (index)
            {
            case 8:
                long id1 = r1.getRecordID();
                long id2 = r2.getRecordID();
                if (id1 != id2)
                {
                    if (order)
                    {
                        return (id1 > id2) ? 1 : -1;
                    }
                    else
                    {
                        return (id1 < id2) ? 1 : -1;
                    }
                }

                break;
            case 10:
                id1 = r1.getIncidentStartRecordID();
                id2 = r2.getIncidentStartRecordID();
                if (id1 != id2)
                {
                    if (order)
                    {
                        return (id1 > id2) ? 1 : -1;
                    }
                    else
                    {
                        return (id1 < id2) ? 1 : -1;
                    }
                }

                break;
            case 9:
                // To-do sort runs the other way: with a positive code, the smaller value compares
                // as greater.
                int td1 = r1.getToDoSort();
                int td2 = r2.getToDoSort();
                if (td1 != td2)
                {
                    if (order)
                    {
                        return (td1 < td2) ? 1 : -1;
                    }
                    else
                    {
                        return (td1 > td2) ? 1 : -1;
                    }
                }
                break;
            }
        }

        return 0;
    }

    /**
     * Walks the record's location levels until a match or a 0 entry, which ends the list.
     */
    private boolean isInAncestry(CoreEventRecordUnmodifiable record) {
        if (getFilter().getIsOnGeoRoot()) return true;
        long locationDbid = getFilter().getLocationDbid();
        long[] levels = record.getLevels();
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == locationDbid) return true;
            if (levels[i] == 0) return false;
        }
        return false;
    }

    private void addToCounts(CoreEventRecordUnmodifiable record) {
        if (record.getAckPending()) locationWaitingForACKCount++;
        if (record.getReturnPending()) locationWaitingForRTNCount++;
        if (record.getClosed()) locationClosedCount++;
    }

    /**
     * Counts are never taken below zero.
     */
    private void removeFromCounts(CoreEventRecordUnmodifiable record) {
        if (record.getAckPending() && locationWaitingForACKCount > 0) locationWaitingForACKCount--;
        if (record.getReturnPending() && locationWaitingForRTNCount > 0) locationWaitingForRTNCount--;
        if (record.getClosed() && locationClosedCount > 0) locationClosedCount--;
    }

    /**
     * A record passes when its category matches one of the filter's alarm types, ignoring case (an
     * empty list accepts all), and the view type's rule holds.
     */
    private boolean isInFilter(CoreEventRecordUnmodifiable record) {
        // check category filter
        EventFilter filter = getFilter();
        List alarmTypes = filter.getAlarmTypes();
        boolean passTypeFilter = false;
        if (alarmTypes.isEmpty()) passTypeFilter = true;
        else {
            Iterator it = alarmTypes.iterator();
            while (it.hasNext()) {
                String type = (String) it.next();
                if (record.getCategory().equalsIgnoreCase(type)) passTypeFilter = true;
            }
        }
        if (!passTypeFilter) return false;

        // check view type filter
        boolean passViewFilter = false;
        int viewType = filter.getViewType();
        // View type 2 keeps only records whose incident has no closed time; view type 1 excludes
        // to-do sort value 6.
        if (viewType == 2) {
            if (record.getIncidentClosedTime() == null) passViewFilter = true;
        } else if (viewType == 1) {
            if (record.getToDoSort() != 6) passViewFilter = true;
        } else {
            passViewFilter = true;
        }
        if (!passViewFilter) return false;
        return true;
    }

    /**
     * Removes every cached record of the same incident and queues a type 1 notification for each;
     * the index advances only when nothing was removed.
     */
    private void removeIncident(CoreEventRecordUnmodifiable record) {
        int i = 0;
        long incidentStartId = record.getIncidentStartRecordID();
        while (i < cache.size()) {
            CoreEventRecordUnmodifiable current = cache.get(i);
            if (current.getIncidentStartRecordID() == incidentStartId) {
                EventChangeNotification ecn = new EventChangeNotification(current, 1);
                changes.add(ecn);
                cache.remove(i);
                if (current.getRecordID() == startId) {
                    startId = 0;
                }
                if (current.getRecordID() == endId) {
                    endId = 0;
                }
            } else {
                i++;
            }
        }
    }
}
