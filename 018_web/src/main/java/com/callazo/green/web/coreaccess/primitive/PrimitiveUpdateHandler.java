/*
 * Turns a ContentUpdateManager's changed values into scripts for the browser. getUpdates serves
 * refreshes: it stops early on a deleted or reloaded location, gathers changed associations only
 * on a first update or once the manager no longer needs one, then adds busy-flag, resize, header
 * and completion scripts. getChangesFromCore is also used by the submit path; under a lock on the
 * manager it writes one script for all changed associations and one per observable change.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.web.commonheader.StatusUpdateManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.SetDefUpdater;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSetMasterValue;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.CharArrayWriter;
import java.util.Date;
import java.util.List;

public class PrimitiveUpdateHandler {

	private static final CJTrace trace = new CJTrace(PrimitiveUpdateHandler.class);
	/**
	 * Its flags pick where values come from, whether deferred values are included, and whether
	 * timing scripts are added.
	 */
	UpdateRequest req;

	public PrimitiveUpdateHandler(UpdateRequest req) {
		setReq(req);
	}

	public void setReq(UpdateRequest req) {
		this.req = req;
	}


	public JscriptMsgList getUpdates(ContentUpdateManager updateManager, StatusUpdateManager headerMgr) {
		final Date startTime = new Date();

		if (updateManager.isLocationDeleted()) {
			JscriptMsgList list = new JscriptMsgList();
			list.addItem(new JscriptSimple("frameManager.locationDeleted();"));
			return list;
		}
		if (updateManager.isLocationReloaded()) {
			JscriptMsgList list = new JscriptMsgList();
			list.addItem(new JscriptSimple("frameManager.locationReloaded();"));
			return list;
		}

		JscriptMsgList list = new JscriptMsgList();
		if (req.doesShowPerformance()) {
			// Declares a client-side startTime that the metrics script at the end reads back.
			list.addItem(new JscriptSimple("\nvar startTime = new Date();"));
		}

		boolean hasChanges = false; // True if any changes have occurred
		int numChanges = 0;
		// For each location to check on the page, requests all changes in values since the last update.
		if (updateManager != null && (req.doesFirstUpdate() || !updateManager.needsFirstUpdate())) {
			if (trace.detail) {
				trace.info("gettingChangesFromCore - getValuesFromField=" + req.doesGetValuesFromField() + " updateDeferredValues=" + req.doesUpdateDeferredValues());
			}

            List<Association> changedAssociations  = getChangedAssociations(updateManager);

			getChangesFromCore(updateManager, changedAssociations, list);

            numChanges = changedAssociations.size();

            if (trace.general) {
                trace.info("Updating " + numChanges + " primitives");
            }

			// Only association changes count here; observable changes handled in
			// getChangesFromCore are not included in the number passed to updateFinished.
			hasChanges = numChanges > 0;  
			  list.addItem(new JscriptSimple("window.ControlBase.notifyPostUpdates();"));
		}

		// Flag the end of updating so it can continue to accept responses for changes.
		list.addItem(new JscriptSimple("main.setActBusy(false);"));

		// If a change has been detected update the size of the action frame.
		if (hasChanges) {
			list.addItem(new JscriptSimple("frameManager.actionFrameResize();"));
		}

		// If the header manager has been set then we have to check to see if there are any updates.
		if (headerMgr != null) {
			if (headerMgr.isCollectorValid()) {
				String info = headerMgr.getHeaderUpdates();
				if (info != null) {
					list.addItem(new JscriptSimple("if ((window) && (window.processHeaderChanges)) window.processHeaderChanges(" + info + ");"));
				}
			}
		}

		// Let the form know that the update is complete.
		if (req.getAfterUpdateCallback() != null) {
			list.addItem(new JscriptSimple(req.getAfterUpdateCallback() + "();"));
		} else {
			list.addItem(new JscriptSimple("window.updateFinished(" + numChanges + ");"));
		}

		if (req.doesShowPerformance()) {
			// The first argument is the server time in milliseconds measured here, the second a
			// client expression using the earlier startTime; e.g. 40 ms and 5 changes give
			// "window._Performance_detailedUpdateMetrics( 40, new
			// Date().getTime()-startTime.getTime(), 5 );".
			list.addItem(new JscriptSimple("\nwindow._Performance_detailedUpdateMetrics( " +
					(new Date().getTime() - startTime.getTime()) +
					", new Date().getTime()-startTime.getTime(), " +
					numChanges + " );"));
		}

		return list;
	}

	public int getChangesFromCore(ContentUpdateManager updateManager, JscriptMsgList list) {
		List<Association> changedAssociations  = getChangedAssociations(updateManager);
		return getChangesFromCore(updateManager, changedAssociations, list);
	}

	private int getChangesFromCore(ContentUpdateManager binder, List<Association> changes, JscriptMsgList list) {
		// The lock is the manager object itself, so calls for the same manager run one at a time.
		synchronized (binder) {
			int numChanges = 0;

			try {
				// Get the primitive values from the core and set them in the client variables.
				int size = changes.size();
				// The count is taken up front, so a CoreNodeDeletedException part way through
				// still returns the full association count; e.g. 3 associations and 2 observable
				// changes return 5.
				numChanges += size;

				CharArrayWriter writer = new CharArrayWriter();
				for (int index = 0; index < size; index++) {
					Association assoc = changes.get(index);

					// Associations with updaters write their own script; others get set-definition
					// code, only once initialised, or a master-value set from the last value. An
					// exception for one association is printed and skipped so the rest still go
					// out.
					if (assoc.hasUpdaters()) {
						assoc.generateUpdate(writer);
					} else {
						try {
							if (assoc instanceof SetDefinitionAssociation) {
								if (assoc.isInitialized()) writer.write(getSetDefUpdateCode((SetDefinitionAssociation) assoc).getText());
							} else {
								writer.write(getUpdateCode((SingleValuedAssociation) assoc).getText());
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// All association scripts go out as one message, added even when it is empty.
				list.addItem(new JscriptSimple(writer.toString()));

				// Loop through any observable changes and set those values.
				List<CJObservableValue> observableChanges = binder.getObservableChanges();
				if (observableChanges != null) {
					numChanges += observableChanges.size();
					for (CJObservableValue observableChange : observableChanges) {
						String id = binder.getObservableId(observableChange);
						list.addItem(new JscriptSetMasterValue(id, observableChange.toString()));
					}
				}
			} catch (CoreNodeDeletedException e) {
				trace.info("Attempted to retrieve data on deleted node.  Message: " + e.getMessage());
			}
			return numChanges;
		}
	}

    /**
     * Field mode asks for primitive value changes with or without deferred values; otherwise only
     * associations without a core node are checked, with false passed.
     */
    private List<Association> getChangedAssociations(ContentUpdateManager binder) {
        List<Association> changes;
        if (req.doesGetValuesFromField()) {
            changes = binder.getPrimitiveValueChangesFromField(req.doesUpdateDeferredValues());
        } else {
            changes = binder.getChangesForNoCoreNodeAssociations(false);
        }
        return changes;
    }

    private JscriptSimple getUpdateCode(SingleValuedAssociation assoc) {
		return new JscriptSetMasterValue(assoc.getId(), assoc.getLastValue());
	}

	private JscriptSimple getSetDefUpdateCode(SetDefinitionAssociation assoc) {
		return new JscriptSimple(SetDefUpdater.getSetDefUpdateCode(assoc));
	}

}
