/*
 * Tracks which associations of a bound core node have changed, so callers can fetch the changes in
 * batches. Changes arrive by three routes. The inner watcher reacts to core data events. The
 * field-polling and no-core-node methods refresh values on request. Registered observables report
 * through cjObservableValueChanged. Association changes all go through
 * makeSynchronizedAddOrChangeValueChange, which appends to valueChanges under valueChangesLock
 * without duplicates. getPrimitiveValueChanges then swaps that list out, so each queued change is
 * delivered once. Observable changes are kept in a separate list that getObservableChanges drains.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.web.coreaccess.valuebinders.Committer;
import com.callazo.green.web.coreaccess.valuebinders.FieldBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PrimitiveBinder extends PrimitiveAssociator implements CJObserver, ContentSubmitManager, ContentUpdateManager {
    private final static CJTrace trace = new CJTrace(PrimitiveBinder.class);

    /**
     * Maps each registered observable to its id. It is created on the first register call and
     * stays null until then.
     */
    private Hashtable observables;
    /**
     * Observables reported since the last getObservableChanges call, in report order and with
     * repeats; null when none were reported.
     */
    private List changedObservables;
    /**
     * Associations queued for delivery, each at most once, in the order they were first queued.
     * getPrimitiveValueChanges replaces the whole list, and valueChangesLock guards it.
     */
    private List valueChanges;

    /**
     * Receives core data events for every watch registered in addAssociation. The association
     * itself is the registration key, so each callback casts the key back and hands it to
     * somethingChanged.
     */
    private class PrimitiveChangeWatcher extends AbstractChangeWatcher implements ChangeSetWatcher
    {
        @Override
        public void preChanges() {
            // Runs before each batch of changes. If the binder's own node can no longer be found,
            // it sets locationDeleted, and somethingChanged then ignores every later event.
            try {
                getCoreDataSession().getNode(getNode().getDbid());
            } catch (CoreNotFoundException ignored) {
                locationDeleted=true;
            }
        }

        @Override
        public void postChanges() {
        }

        @Override
        public void childChange(Object parentKey, Long parentDbid)
        {
            // Child changes, deletes and moves carry no attribute list. Passing null makes
            // somethingChanged queue the association even when its value reads the same.
            somethingChanged((Association)parentKey, null);
        }

        @Override
        public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes)
        {
            somethingChanged((Association)registrationKey, changedAttributes);            
        }

        @Override
        public void nodeDelete(Object nodeKey, Long nodeDbid)
        {
            somethingChanged((Association)nodeKey, null);
        }

        @Override
        public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid)
        {
            somethingChanged((Association)nodeKey, null);
        }

        public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr)
        {
            // A reload matching the binder's own node sets locationReloaded. Like locationDeleted,
            // this stops somethingChanged from queuing anything.
            if (getNode().getDbid() == nodeDbid)
                locationReloaded=true;
        }


        /**
         * Decides whether an event is worth queuing. A PrimitiveAssociation is re-read and queued
         * when its value differs from the previous one. If the value is equal, it is still queued
         * when the event had no attribute list or listed the association's attribute. For example,
         * a last value of "5", a new value of "5" and a change to some other attribute queue
         * nothing. SetDefinitionAssociation events always queue.
         */
        private void somethingChanged(Association assoc, List<NodeAttribute> whatChanged)
        {
            if (!locationDeleted && !locationReloaded)
                if (assoc instanceof PrimitiveAssociation)
                {
                    PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
                    String value = null;
                    String lastValue = primAssoc.getLastValue();
                    try
                    {
                        // Without a node the value stays null, which counts as a change whenever
                        // the previous value was non-null.
                        if (primAssoc.getNode() != null)
                            value = primAssoc.getLatestValue();
                    }
                    catch (CoreExpressionException ex)
                    {
                        trace.error("Cannot get attribute \"" + primAssoc.getAttribute() + "\" for node " + primAssoc.getNode() + ":" + ex);
                        // A failing expression is treated as a null value rather than aborting the
                        // event.
                        value = null;
                    }
                    if (!Objects.equals(value, lastValue))
                    {
                        makeSynchronizedAddOrChangeValueChange(assoc);
                    }
                    else if (whatChanged==null || whatChanged.contains(primAssoc.getExpInfo().attribute))
                        makeSynchronizedAddOrChangeValueChange(assoc);
                }
                else if (assoc instanceof SetDefinitionAssociation)
                {
                    makeSynchronizedAddOrChangeValueChange(assoc);
                }
        }
    }

    /**
     * Guards valueChanges and changedObservables; every swap of and append to those lists happens
     * inside it.
     */
    private Object valueChangesLock = new Object();
    /**
     * One watcher instance serves all registrations; events are told apart by their registration
     * key.
     */
    ChangeWatcher coreWatcher = new PrimitiveChangeWatcher();

    ChangeWatchContext notifier = null;
    /**
     * True from construction until the first call to getPrimitiveValueChanges drains the queue.
     */
    private boolean needFirstUpdate;
    /**
     * Zero means refreshes do not wait. Any other value is passed as the wait time to field
     * refreshes and deferred-node fetches in getPrimitiveValueChangesFromField.
     */
    private long timeToWaitForUpdate=0;

    public void setTimeToWaitForUpdate(long timeToWaitForUpdate)
    {
        this.timeToWaitForUpdate = timeToWaitForUpdate;
    }

    public PrimitiveBinder(CoreNode where) {
        super(where);
        if (trace.general)
            trace.info("PrimitiveBinder constructed");
        valueChanges = new ArrayList();
        needFirstUpdate = true;
        // The watch context comes from the node's session. addAssociation and removeAssociation
        // add and drop watches through it, and close closes it.
        notifier = ChangeWatchContext.getWatchContext(where.getSession());
    }

    protected void addAssociation(Association assoc)
    {
        associations.put(assoc);
        if (assoc instanceof CoreAssociation)
        {
            // Watches every attribute of the association's node, keyed by the association object,
            // so removeAssociation must pass the same object and dbid to undo it.
            notifier.addWatchForAllAttributes(assoc, ((CoreAssociation) assoc).getNode().getDbidObject(), null, coreWatcher, true);
        }
    }

    protected void removeAssociation(Association assoc)
    {
        associations.removeById(assoc.getId());
        if (assoc instanceof CoreAssociation)
        {
            notifier.removeWatch(assoc, ((CoreAssociation) assoc).getNode().getDbidObject());
        }
    }

    public boolean needsFirstUpdate() {
        return needFirstUpdate;
    }

    /**
     * Maps the observable to its id and subscribes this binder, so the observable's later changes
     * land in changedObservables.
     */
    public void register(CJObservableValue observable, String id) {
        if(observables == null)
            observables = new Hashtable();
        observables.put(observable, id);
        observable.addObserver(this);
    }

    /**
     * Hands over the reported observables and resets the list, so each report is returned once.
     * Returns null when nothing was reported since the last call.
     */
    public List getObservableChanges()
    {
        List rval = null;
        synchronized (valueChangesLock) {
            rval = changedObservables;
            changedObservables = null;
        }
        return rval;
    }

    /**
     * Needs at least one earlier register call; before that, observables is null and this throws
     * NullPointerException.
     */
    public String getObservableId(CJObservableValue object) {
        return (String) observables.get(object);
    }

    public void cjObservableValueChanged(CJObservableValue object) {
        synchronized(valueChangesLock) {
            if(changedObservables == null)
               changedObservables = new ArrayList(observables.size());        
            changedObservables.add(object);
        }
    }

    public Association reRegister(String id, String expression)
            throws CoreExpressionException, NotAccessible, IdNotFound, SkipExpression {
        Association regprim = super.reRegister(id, expression);
        // Queued so the new expression's value is sent on the next drain even if no core event
        // follows.
        makeSynchronizedAddOrChangeValueChange(regprim);
        return regprim;
    }

    /**
     * Put a change in a synchronized way on the value changes list
     * @param assoc the Association for which you're making a value change
     */
    public void makeSynchronizedAddOrChangeValueChange(Association assoc) {
        // The lock is held for the whole fan-out, so a drain never sees a set definition queued
        // without its users. Each user has its drop-list updater refreshed from the set definition
        // and is then queued as well. A change to a set definition therefore resends every
        // association recorded as using it.
        synchronized(valueChangesLock) {
            addOrChangeValueChange(valueChanges, assoc);
            if (assoc instanceof SetDefinitionAssociation)
            {
                SetDefinitionAssociation setDefAssoc = (SetDefinitionAssociation) assoc;
                // getWhoUses returns a copy, so addWhoUses may run while the users are iterated.
                Collection<Association> whoUses=setDefAssoc.getWhoUses().values();
                for(Association association: whoUses) {
                    association.refreshDropListUpdater(setDefAssoc);
                    addOrChangeValueChange(valueChanges, association);
                }
            }
        }
    }

    /**
     * Swaps in a fresh list rather than copying, so the caller owns the returned list. The list is
     * empty, never null, when nothing changed. Draining also clears needFirstUpdate.
     */
    public List getPrimitiveValueChanges() {
        List rval;
        synchronized(valueChangesLock)
        {
            rval = valueChanges;
            valueChanges = new ArrayList();
            if (trace.verbose)
                trace.info("NUM CHANGES="+rval.size());
            needFirstUpdate=false;
        }
        return rval;
    }
    
    /**
     * Polls only associations that are not CoreAssociations. It then drains the whole queue, which
     * may also hold changes queued earlier by core events.
     */
    public List<Association> getChangesForNoCoreNodeAssociations(boolean pollForUpdates) {
        Enumeration      e = getAssociations();
        CoreDataSession session = null;
        while(e.hasMoreElements()) {
            Association assoc = (Association)e.nextElement();
            if(!(assoc instanceof CoreAssociation))
                getNoCoreNodeValueChange(assoc, pollForUpdates);            
        }
        return getPrimitiveValueChanges();
    }

    /**
     * Refreshes every association from its source and then drains the queue. Method-call
     * associations are compared and queued here. Field-bound and VALUE associations are only
     * refreshed, and non-core associations are polled with pollForUpdates true.
     */
    public List<Association> getPrimitiveValueChangesFromField(boolean updateDeferredValues)
    {
        int flags = 0;
        // Bit 1 is set only when a wait time is configured and deferred values are not being
        // fetched now. For example, timeToWaitForUpdate 500 with updateDeferredValues false gives
        // flags 1; with true it gives 0.
        if (timeToWaitForUpdate!=0 && !updateDeferredValues)
            flags |= 1;

        // The extra data session, when present, is refreshed before any association is read.
        if (getExtraDataSession() !=null)
            getExtraDataSession().makeFresh(this);
        Enumeration e  = getAssociations();
        CoreDataSession session=null;
        while(e.hasMoreElements())
        {
            Association assoc = (Association)e.nextElement();
            if (assoc instanceof CoreAssociation)
            {
                CoreAssociation coreAssoc = (CoreAssociation) assoc;
                // Every CoreAssociation is cast to SingleValuedAssociation here to reach its
                // cached lastValue.
                SingleValuedAssociation sva = (SingleValuedAssociation)assoc;
                try {
                    if(coreAssoc.isMethodCall())
                    {
                        String currentValue = coreAssoc.callMethod();

                        if (!Objects.equals(sva.lastValue, currentValue))
                        {
                            // The cache is updated before queuing, so the next poll compares
                            // against this value.
                            sva.lastValue = currentValue;
                            makeSynchronizedAddOrChangeValueChange(sva);
                        }
                    }
                    else
                    {
                        try
                        {
                            if (assoc.getValueBinder() instanceof FieldBinder) {
                                // Keeps the session of the last association refreshed this way;
                                // deferred nodes are later fetched from that one session only.
                                session=coreAssoc.getNode().getSession();
                                ((FieldBinder)assoc.getValueBinder()).refreshFieldValue(coreAssoc, flags, timeToWaitForUpdate);
                            }
                            else if (coreAssoc.getAttribute()==CoreNode.VALUE) {
                                session=coreAssoc.getNode().getSession();
                                coreAssoc.getNode().makeFresh(flags, timeToWaitForUpdate);
                            }
                        }
                        catch(CoreNodeDeletedException e1)
                        {
                            // A deleted node sets locationReloaded, which silences the watcher's
                            // later events. The loop then continues with the next association.
                            locationReloaded=true;
                            trace.info("Attempted to retrieve data on deleted node.  Message: " + e1.getMessage());
                        }
                    }

                }
                catch (CJException e1)
                {
                    // A failure for one association is logged and does not stop the loop.
                    trace.error("Cannot refresh value for association " + assoc.getId() + ":" + e1);
                }

            } //it's not a core node, but NoCoreNodeValueBinders need to do something
            else
                getNoCoreNodeValueChange(assoc, true);
        }
        try {
            // Deferred nodes are fetched only when requested and when at least one field or VALUE
            // refresh supplied a session. With no wait time the call passes -1 and false;
            // otherwise it passes the wait time and true. Failures here are dropped, and the queue
            // is still drained.
            if (session!=null && updateDeferredValues) {
                if (timeToWaitForUpdate==0)
                    session.getDeferredNodes(-1, false, false, FieldPriority.DEFAULT);
                else
                    session.getDeferredNodes(timeToWaitForUpdate, false, true, FieldPriority.DEFAULT);
            }
        }
        catch (CJException e1) {}
        return getPrimitiveValueChanges();
    }

    /**
     * Queues the association when its no-core-node binder reports a change. For a
     * SingleValuedAssociation it first refreshes the cached value; a failed refresh leaves the old
     * value. Otherwise a SingleValuedSetDefinitionAssociation is checked through its
     * set-definition binder. Its constructor passes a null value binder, so it reaches that
     * branch.
     */
    public void getNoCoreNodeValueChange(Association assoc, boolean pollForUpdates) {
        if(assoc.getValueBinder() instanceof NoCoreNodeValueBinder) {
            if(((NoCoreNodeValueBinder)assoc.getValueBinder()).hasChanged(assoc, pollForUpdates))
            {
                if (assoc instanceof SingleValuedAssociation)
                {
                    try {
                        ((SingleValuedAssociation)assoc).getLatestValue();
                        //Refresh the cached value from the latest data
                    } catch (CoreExpressionException e1) {}
                }
                makeSynchronizedAddOrChangeValueChange(assoc);
            }

        } else if(assoc instanceof SingleValuedSetDefinitionAssociation) {
            SingleValuedSetDefinitionAssociation setDefAssoc = (SingleValuedSetDefinitionAssociation)assoc;
            if(setDefAssoc.getSetDefinitionValueBinder() instanceof NoCoreNodeValueBinder &&
                    ((NoCoreNodeValueBinder) setDefAssoc.getSetDefinitionValueBinder()).hasChanged(assoc, pollForUpdates)) {
                makeSynchronizedAddOrChangeValueChange(assoc);
            }
        }
    }

    public void close() {
        // The watch context is closed before the inherited close. Then observable reports are
        // discarded and every registered observable is unsubscribed.
        notifier.close();
        super.close();
        if (changedObservables!=null)
            changedObservables.clear();
        changedObservables = null;
        if(observables != null) {
            for(Enumeration en = observables.keys(); en.hasMoreElements();) {
                CJObservableValue o = (CJObservableValue)en.nextElement();
                o.removeObserver(this);
            }
            observables.clear();
        }
    }

    /**
     * Given a primitive ID, begins the proper procedure to notify that it has changed.
     * @param primIds list of IDs, of type String, that have changed
     */
    public void changedPrimIds(List primIds) {
        // Unknown ids are logged and skipped, so the rest of the list is still processed.
        Iterator primIdEnum = primIds.iterator();
        while(primIdEnum.hasNext()) {
            String currentPrimId = (String) primIdEnum.next();
            Association assoc = getAssociationById(currentPrimId);
            if(assoc != null) {
                makeSynchronizedAddOrChangeValueChange(assoc);
            } else {
                trace.error("Primitive ID \"" + currentPrimId + "\" is not registered"); 
            }
        }
    }

    /**
     * Search for the Association associated with updateId.
     */
    public Association findAssociationByUpdateId(String updateId) {
        // Returns the first association, in enumeration order, that has an updater with a matching
        // id. Returns null for a null id or when nothing matches.
        Association assoc = null;
        if(updateId != null) {
            Enumeration<Association> associations = getAssociations();
            while(associations.hasMoreElements()) {
                assoc = associations.nextElement();
                for(Updater updater : assoc.associatedUpdaters) {
                    if(updateId.equals(updater.getId())) {
                        return assoc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Private utility to add the provided Association to the indicated list, unless the list already
     * contains that same Association.
     * @param vec the list in which to search for or add the Association
     * @param assoc the Association to record a value change for
     */
    private void addOrChangeValueChange(List vec, Association assoc) {
        // Compares by identity, not equals, so two distinct association objects with equal content
        // are both queued. Callers must hold valueChangesLock.
        Iterator en = vec.iterator();
        boolean  found = false;
        while(en.hasNext()) {
            Association changedAssoc = (Association)en.next();
            if(changedAssoc == assoc) {
                found = true;
                break;
            }
        }
        if(!found)
            vec.add(assoc);
        if (trace.detail) {
            trace.info("addOrChangeValueChange: id="+assoc.getId()+" "+assoc+" found=" + found + " vec size=" + vec.size());
        }
    }

    public void commit() {
        // The inherited commit runs first. Then each association whose value binder is a Committer
        // is committed through it, in enumeration order.
        super.commit();

        // now tell each individual ValueBinder to commit, if it supports it
        Enumeration<Association> en = getAssociations();

        while(en.hasMoreElements()) {
            Association assoc = en.nextElement();
            if(assoc.getValueBinder() instanceof Committer) {
                Committer realVb = (Committer)assoc.getValueBinder();
                realVb.commit(assoc);
            }
        }
    }
}
