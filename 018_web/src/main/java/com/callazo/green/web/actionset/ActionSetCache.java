/*
 * Keeps one current ActionSet and decides on each request whether to reuse it, build a new one, or
 * refresh it in place. It opens its own data session and watch context, receives the node watches
 * that ActionSet registers, and sets a changed flag from every node, child, attribute, property
 * and time-machine active-state callback. getActionSet compares a key made of location, type, UI
 * type and link flag: a different key builds a new set, while the changed flag or a changed polled
 * watcher triggers a refresh. close releases the watch context, the watchers and the session.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Caches the current ActionSet and marks it as changed when one of its registered nodes changes.
 */
public class ActionSetCache extends AbstractChangeWatcher implements TimelineListener {

    private static final CJTrace trace = new CJTrace(ActionSetCache.class);

    private ActionSet currentActionSet;

    private CoreDataSession session;
    private boolean changed = false;
    ChangeWatchContext notifier;

    List<PolledChangeWatcher> watchers = new ArrayList<PolledChangeWatcher>();

    /**
     * If opening fails, the trace is printed and both fields stay null; register and
     * clearRegistrations then skip the watch context.
     */
    public ActionSetCache() {
        try {
            this.session = CoreDataSession.open();
            this.notifier = ChangeWatchContext.getWatchContext(session);
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
        }

    }

    public ActionSet getActionSet(final CoreNode node, String actiontype) {
        final String actionSetKey=getKey(node,actiontype);
        // A null cached set gives an empty key, which a node key, always containing "." and "_",
        // never matches.
        if (!actionSetKey.equalsIgnoreCase(getKey(currentActionSet))) {
            if (trace.detail) {
                trace.info("Creating new actionset for " + actionSetKey);
            }
            // changed is reset only after construction, so callbacks raised while the new set is
            // being built are discarded.
            clearRegistrations();
            currentActionSet = new ActionSet(node, actiontype, this);
            changed = false;
        } else if (isChanged()) {
            if (trace.detail) {
                trace.info("Refreshing cached actionset for " + actionSetKey);
            }
            // The refresh uses the requesting node's session, not the cache's own session.
            refreshCurrentAction(node.getSession());
        } else {
            if (trace.detail) {
                trace.info("Using cached actionset for " + actionSetKey);
            }

        }

        return currentActionSet;
    }

    public void refreshCurrentAction(CoreDataSession cs) {
        if (currentActionSet != null) {
            clearRegistrations();
            currentActionSet.refresh(cs);
        }
        changed = false;
    }

    public boolean isChanged() {
        // The flag is checked first; only when it is false are the polled watchers asked, stopping
        // at the first that reports a change, and polling never sets the flag.
        boolean result = changed;
        if (!result) {
            synchronized (watchers) {
                for (PolledChangeWatcher watcher : watchers) {
                    if (watcher.hasChanged()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void markChanged() {
        changed = true;
    }

    public void close() {
        if (notifier != null) notifier.close();
        closeWatchers();
        currentActionSet=null;
        if (session!=null) session.close();
    }

    public void clear() {
        if (trace.detail) trace.info("Registered value cleared");
        clearRegistrations();
        currentActionSet = null;
    }

    private String getKey(ActionSet as) {
        if (as==null) return "";
        // Must match the node form for the same request; for example, location /a, type
        // action-set, UI type x, built from a link, gives "/a.action-set_x_true".
        return as.getLocationPath()+"."+as.getType()+"_"+as.getUiType()+"_"+as.fromLinkNode();
    }

    private String getKey(CoreNode node,String actiontype){
        // Resolves a link to its target as the ActionSet constructor does, and uses the target's
        // path.
        boolean isLink=false;
        if (node.isInCategory(268435456)) {
            try {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
                isLink=true;
                if (trace.general) trace.info("node is a LINK, creating action set using it's TARGET");
            } catch (CoreNotFoundException e) {
                trace.error("Target node for link not found ", e);
            }
        }
        return node.getPath()+"."
            +actiontype+"_"
            +node.getSession().getUserSession().getUITypeString()+"_"
            +isLink;
    }

    protected void register(Long dbid, Set<NodeAttribute> attrs, boolean structural) {
        // All watches use the key "ActionSetCache" with this cache as the listener.
        if (notifier != null) notifier.addWatch("ActionSetCache",dbid,attrs,this,structural);
    }

    public void clearRegistrations() {
        if (notifier != null) notifier.removeAllWatches();
        closeWatchers();
    }


    public void addWatcher(PolledChangeWatcher watcher) {
        synchronized (watchers) {
            watchers.add(watcher);
        }
    }

    private void closeWatchers() {
        synchronized (watchers) {
            // Each watcher is closed on its own, so one failure does not stop the others, and the
            // list is emptied afterwards.
            for (PolledChangeWatcher watcher : watchers) {
                try {
                    watcher.close();
                } catch (Exception ignored) {
                    // ignore failures while closing watchers
                }
            }
            watchers.clear();
        }
    }

    public void childChange(Object parentKey, Long parentDbid) {
        if (trace.detail) {
            trace.info("Registered node had child changed");
        }
        // Like every watch callback below, this only sets the flag; the next getActionSet call
        // performs the refresh.
        changed = true;
    }

    public void nodeReload(Object registrationKey, Long parentDbid, NodeAttribute attr) {
        if (trace.detail) {
            trace.info("Registered node had child changed");
        }
        changed = true;
    }

    public void nodeDelete(Object nodeKey, Long nodeDbid) {
        if (trace.detail) {
            trace.info("Registered node deleted");
        }
        changed = true;
    }

    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
        if (trace.detail) {
            trace.info("Registered value changed");
        }
        changed = true;
    }

    public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes) {
        if (trace.detail) {
            trace.info("Registered property changed");
        }
        changed = true;
    }

    /**
     * Changes to the time position or range do not mark the set changed; only the active state
     * does, since the time-lapse placeholder depends on it.
     */
    @Override
    public void timeChanged(Timeline timeline) {
    }

    @Override
    public void rangeChanged(Timeline timeline) {
    }

    @Override
    public void activeStateChanged(Timeline timeline) {
        if (trace.detail) {
            trace.info("TimeMachine - activeStateChanged");
        }
        changed = true;

    }
}
