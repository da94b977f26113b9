/*
 * Applies a batch of submitted id/value pairs to a ContentSubmitManager and builds the script list
 * sent back to the browser. submitValues stops with a short script when the location was deleted
 * or reloaded or the system is busy. Otherwise it checks each field's readiness, may ask for a
 * change reason, writes the audit log, sets every value, validates every value, and then commits
 * or reports the failures. Both the success and failure paths append the core's current changes
 * through a PrimitiveUpdateHandler built from the same request.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.ContentSubmitManager;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.util.JscriptClearChangedFlag;
import com.callazo.green.web.servlets.lvl5.util.JscriptMarkInvalidFlag;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Responsible for setting primitive values submitted from the UI, validating them, and returning corresponding update scripts.
 */
public class PrimitiveSubmitHandler {

	private static final CJTrace trace = new CJTrace(PrimitiveSubmitHandler.class);
	/**
	 * Request whose parameters drive every step; the PrimitiveUpdateHandler in getChanges is built
	 * from it too, since a SubmitRequest is also an UpdateRequest.
	 */
	SubmitRequest req;

	public PrimitiveSubmitHandler(SubmitRequest req) {
		setReq(req);
	}

	public void setReq(SubmitRequest req) {
		this.req = req;
	}

	public void submitValues(ContentSubmitManager submitManager, ContentUpdateManager updateManager, UserSession wbs, JscriptMsgList list) {
		// If the location has been deleted then return a script to notify the user of the error condition.
		if (updateManager.isLocationDeleted()) {
			list.addItem(new JscriptSimple("frameManager.locationDeleted();"));
			return;
		}
		if (updateManager.isLocationReloaded()) {
			list.addItem(new JscriptSimple("frameManager.locationReloaded();"));
			return;
		}
		// Busy only when input is restricted during download or DiscoveryUtility reports Rnet in
		// use, and NetworkStatus also reports activity; the client is told the post was invalid
		// and nothing is set.
		if (isTooBusyToAcceptChanges()) {
			final PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
			list.addItem(new JscriptSimple("frameManager.postInvalid(false);"));
			list.addItem(new JscriptSimple("alert('" + CJIO.js(pr.lookup("System_Changes_in_Progress")) + "');"));
			return;
		}

		// Parameter ids with the control keys removed, in sorted order; the readiness check,
		// change-reason check, setValues and validate all walk this same list.
		final List<String> parameterList = req.processParameters();
		final ArrayList<String> invalids = new ArrayList<String>();

			// First check to make sure that the core is in a state to allow changes to be made.  If not then return the result back to the remote call.
			if (!isFieldReadyForChanges(parameterList, submitManager)) {
				final PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
				list.addItem(new JscriptSimple("frameManager.postInvalid(false);"));
				list.addItem(new JscriptSimple("alert('" + CJIO.js(pr.lookup("System_Changes_in_Progress")) + "');"));
				return;
			}

			// A change reason is demanded only on committing submits; the prompt path returns
			// without auditing, setting or validating anything, so the client must repost with a
			// reason.
			if (req.doesDoCommit() && requiresChangeReason(parameterList, submitManager, req.getAuditReason())) {
				promptUserForChangeReason(list);
			} else {
				if (req.doesDoCommit()) {
					logAuditLogInfo(wbs, submitManager, req.getAuditReason());
				}

				// First we set all values.
				setValues(parameterList, req, submitManager);

				// Now we validate all the values in serial.
				if (validate(wbs, parameterList, req, submitManager, req.doesDoCommit(), list, invalids)) {
					// Complete the commit as necessary
					if (req.doesDoCommit()) {
						// Reached only when every id validated, so a single failure skips the
						// commit.
						submitManager.commit();
						if (trace.general) {
							trace.info("Changes commited");
						}
					}

					getChanges(updateManager, list);
					if (req.doesDoCommit()) {
						list.addItem(new JscriptSimple("frameManager.postComplete();"));
					}

					if (req.getAfterSubmitCallback() != null) {
						list.addItem(new JscriptSimple(req.getAfterSubmitCallback()));
					}
				} else {
					// The failure path still sends the core's current values so the client view
					// stays in step, then marks the post invalid.
					getChanges(updateManager, list);
					list.addItem(new JscriptSimple("frameManager.postInvalid();"));

					// Messages are joined with newlines, e.g. ["Limit too high", "Delay out of
					// range"] becomes "Limit too high\nDelay out of range"; an id whose validation
					// threw appears here as the bare id.
					if (invalids.size() > 0) {
						StringBuffer errorList = new StringBuffer();
						Iterator errorIter = invalids.iterator();
						while (errorIter.hasNext()) {
							if (errorList.length() > 0) {
								errorList.append("\n");
							}
							errorList.append((String) errorIter.next());
						}
						list.addItem(new JscriptSimple("main.DisplayError.coreError('" +
								CJIO.js(ErrorNumber.numberToText(3045)) + "', '" +
								CJIO.js(errorList.toString()) + "', " + "false)"));
					}
				}
			}
	}

	protected boolean isTooBusyToAcceptChanges() {
		return (CoreProduct.doesRestrictInputDuringDownload() || DiscoveryUtility.isUsingRnet()) && new NetworkStatus().isAnythingBusy();
	}

	/**
	 * Validates every id without stopping at the first failure, so all failure messages and client
	 * actions are gathered in one pass. Returns false if any id has no association, fails or
	 * throws; each id that reached validation also gets a mark-invalid script, plus a
	 * clear-changed script on commit when it passed.
	 */
	private boolean validate(UserSession wbs, List params, ParameterRequest req, ContentSubmitManager submitManager, boolean doCommit, JscriptMsgList list, List<String> invalidMessage) {
		boolean retVal = true;
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			String value = req.getInternationalParameter(id);
			if (!submitManager.hasAssociation(id)) {
				trace.error("Cannot validate value=" + value + " for id =" + id + "\", could not find the association\n");
				retVal = false;
				continue;
			}

			try {
				if (trace.verbose) {
					trace.info("Validating value=" + value + " for id =" + id);
				}

				ValidationDetails validationDetails = submitManager.validate(id, value);
				if (validationDetails.isFailure()) {
					// Generate the failure message if there is one
					if (validationDetails.hasFailureMessage()) {
						invalidMessage.add(validationDetails.createFailureMessage(wbs));
					}

					// Mark the value as invalid on the client side
					for (JscriptMsg jscriptMsg : validationDetails.getFailureActions(wbs)) {
						list.addItem(jscriptMsg);
					}

					retVal = false;
				} else {
					if (doCommit) {
						list.addItem(new JscriptClearChangedFlag(id));
					}
				}
				list.addItem(new JscriptMarkInvalidFlag(id, validationDetails.isInvalid()));
			} catch (Exception ex) {
				// The id is added in place of a message so the failure is still listed to the
				// user.
				invalidMessage.add(id);
				trace.error("Cannot validate value=" + value + " for id =" + id + "\"\n", ex);
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * Returns false at the first id whose field is not ready; an empty list counts as ready.
	 */
	private boolean isFieldReadyForChanges(List params, ContentSubmitManager submitManager) {
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			if (!submitManager.isFieldValueReadyForChange(id)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Exceptions from setValue are only logged, so one bad id does not stop the rest being set
	 * before validation.
	 */
	private void setValues(List params, ParameterRequest req, ContentSubmitManager submitManager) {
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			String value = req.getInternationalParameter(id);
			try {
				if (trace.verbose) {
					trace.info("Setting id=" + id + " to value=" + value);
				}

				submitManager.setValue(id, value);
			} catch (Exception ex) {
				trace.error("Cannot set id=\"" + id + "\" to value \"" + value + "\"\n" + ex);
			}
		}
	}

	/**
	 * Appends the core's changed values, an action-set update request when the request asks for it
	 * and the action set changed, and finally clears the client busy flag.
	 */
	private void getChanges(ContentUpdateManager update, JscriptMsgList list) {
		new PrimitiveUpdateHandler(req).getChangesFromCore(update, list);

		if (req.doesUpdateActionSet() && update.isActionSetChanged()) {
			list.addItem(new JscriptSimple("frameManager.messageManager.requestActionSetUpdate();"));
		}

		list.addItem(new JscriptSimple("main.setActBusy(false);"));
	}

	/**
	 * auditEnabled is passed on only when explicitly false; true and absent both keep the
	 * manager's default. Without an audit string nothing is logged; with no details a plain log is
	 * written with a null reason turned into "", otherwise the details are split on "|" and the
	 * reason is passed as is.
	 */
	private void logAuditLogInfo(UserSession wbs, ContentSubmitManager submitManager, String reason) {
		Boolean auditEnabled = req.doesAuditEnabled();
		if (auditEnabled != null && !auditEnabled) {
			submitManager.setAuditEnabled(auditEnabled);
		}
		if (req.getAuditString() != null && !req.getAuditString().isEmpty()) {
			if (req.getAuditDetails() == null || req.getAuditDetails().isEmpty()) {
				submitManager.createAuditLog(wbs, req.getAuditString(), (reason != null ? reason : ""));
			} else {
				submitManager.createAuditLogEntry(wbs, req.getAuditString(), getDetailsList(req.getAuditDetails()), reason);
			}
		}
	}

	// Parse out all tokens in auditDetails delimited by "|"
	private List<String> getDetailsList(String auditDetails) {
		// StringTokenizer drops empty tokens, so "a||b|" yields ["a", "b"]; null or empty input
		// gives an empty list.
		List<String> list = new ArrayList<String>();
		if (auditDetails == null || auditDetails.isEmpty()) {
			return list;
		}

		StringTokenizer tokens = new StringTokenizer(auditDetails, "|");

		try {
			int n = tokens.countTokens();
			for (int i = 0; i < n; i++) {
				list.add(tokens.nextToken());
			}
		} catch (NoSuchElementException ex) {
			if (trace.general) trace.error("String token not found! Exception: " + ex);
		}
		return list;
	}

	protected void promptUserForChangeReason(JscriptMsgList list) {
		list.addItem(new JscriptSimple("window.promptAndRepost();"));
	}

	// Return true if at least one ID/value requires a change reason, otherwise false.
	protected boolean requiresChangeReason(List<String> params, ContentSubmitManager submitManager, String reason) {
		// Any non-null reason, even an empty one, counts as already given; without security
		// domains no reason is ever required.
		if (reason != null || !CoreProduct.doesSecurityDomains()) {
			return false;
		}

		for (String id : params) {
			if (submitManager.requiresChangeReason(id)) {
				return true;
			}
		}

		return false;
	}

}
