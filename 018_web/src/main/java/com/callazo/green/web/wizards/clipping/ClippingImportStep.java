package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.text.MessageFormat;

/**
 * Monitor the finishing process of the import clipping wizard.
 * 
 * This step launches the computation-heavy import clipping process in a
 * background worker and displays a Please Wait screen. It receives progress
 * feedback from the library container and writes an audit log of the import.
 */
public class ClippingImportStep extends WebWizardStep implements LongOperationInteractionInterface  {
	// A reference to the callback controller class, ClippingImportWebWizard.java
	ClippingImportWebWizard clippingWizard;

	// Variables needed by the updating Java Script that controls the progress bar.
	private int total_steps =  0;
	private int current_step_number = 0;
	private String status;
	private long startTime = System.currentTimeMillis();
	SwingWorker worker = null;

	/**
	 * Set up members as necessary.
	 */
	public ClippingImportStep(WebWizard wiz) {

		super(wiz);
		clippingWizard = (ClippingImportWebWizard) wizard;
		// Registers this step for the library container's progress feedback through addSteps and
		// stepComplete.
		clippingWizard.libraryContainer.setFeedback(this);
		titleKey = "Import_Step";
	}

	/*Getters*/
	/**
	 * Gets total step count.
	 */
	public int getTotal_steps() {
		return total_steps;
	}

	/**
	 * Gets current step count.
	 */
	public int getCurrent_step_number() {
		return current_step_number;
	}

	/**
	 * Gets starting time for import.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Gets elapsed time for import.
	 */
	public long getElapsedTime() {
		// Whole seconds, truncated: 2500 ms gives 2.
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	/**
	 * Gets the current status of wizard step.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Things to do at start.
	 *
	 * Clears a previous error when a retry is allowed, skips ahead when an error
	 * is still present, and initializes the progress variables when going forward.
	 */
	public boolean start()  {
		wizard.getWbs().navigated();
		// Clear a previous error when a retry is allowed.
		if (clippingWizard.isAllowRetry()) clippingWizard.getLibraryContainer().clearError();

		// Was an error caught in the handling of the previous clipping?
		if (clippingWizard.libraryContainer.hasErrorOccurred()) {
			// With an error still present, the step moves on at once and progress is not reset.
			clippingWizard.getStepManager().goNext();
			return true;
		}

		clippingWizard.showPreviousButton(false);
		clippingWizard.showNextButton(false);

		// Going backwards keeps the previous progress. current_step_number is reset only by
		// addSteps.
		if (!clippingWizard.getStepManager().isGoingForward()) return true;
		total_steps =  0;
		status = "starting";
        startTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * This function just always returns true by default.
	 */
	public boolean finish() {
		return true;
	}

	/**
	 * Called when this step is displayed.
	 * 
	 *  If we're just going backwards, or an error has occurred, return true.
	 *  Otherwise, return what super returns.
	 */
	public boolean displayed()
	{
		if (!wizard.getStepManager().isGoingForward()) return true;
		// were there any errors? Don't reset.
		if (clippingWizard.libraryContainer.hasErrorOccurred()) return true;

		boolean retVal = super.displayed(); 
		
		if (wizard.getCurrentStep() != this) wizard.changeStep(this);

		status = "importing";
		
		return retVal;
	}

	/**Launch the import clipping process.*/
	public void launchImport()
	{
		// The import runs off the request thread. The page reads status and the step counters
		// while it runs.
		worker = new SwingWorker(this) {
			public Object construct() {

				// Just for the dramatic pause.
				try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }

				LibraryInfo libraryContainer = clippingWizard.getLibraryContainer();

				AuditLog log = null;

				try {
                    // The session is stored on the wizard so that cancel() and the cleanup path
                    // can close it.
                    clippingWizard.setSession(CoreDataSession.open(5));
					// peform any audit logging
					log = AuditLog.beginTransaction(clippingWizard.getWbs().getOperator(), null,
																		 "performing import clipping from " + clippingWizard.getClippingFileName());

					performImport(libraryContainer, log);

					// return success flag
					return true;

				} catch (CoreNodeLockedException ex) {
					status = "error";
					PropertyResource pr = new PropertyResource(wizard.getWbs().getOperator().getUserLocale(), "StaticText");

					// A locked node is the only failure that allows a retry.
					libraryContainer.setError(pr.lookup("Another_user_is_trying"));
					clippingWizard.setAllowRetry(true);
					return false;

				} catch (CJException ex) {
					// Display any error messages and return false
					status = "error";
					libraryContainer.setError(ex.getMessage());
					return false;
					
				} catch (CJRuntimeException ex) {
					// If the browser session is no longer active, cleanup closes everything and no
					// error is recorded.
					if (!neededCleanup()) {
						// Display any error messages and return false
						status = "error";
						libraryContainer.setError(ex.getMessage());
					}
					return false;
										
				} catch (Exception ex) {
					ex.printStackTrace();
					status = "error";
					libraryContainer.setError(ex.toString());
					return false;
					
				} finally {
					// Once a log is open it is always closed. The error detail is added only when
					// status is "error", so a PasteException handled in performImport is not
					// logged here twice.
					if (log != null) {
						if ("error".equalsIgnoreCase(status)) {
							log.addDetail(libraryContainer.getError());
							log.flush();
						}
						log.close();
					}
				}
			}
			
			public void finished()
			{
				neededCleanup();
			}
			
			private boolean neededCleanup()
			{
				// Returns true when cleanup was done, meaning the browser session is gone. The
				// NullPointerException is ignored because close() may already have set
				// clippingWizard to null.
				boolean retVal = (clippingWizard != null && clippingWizard.getWbs() != null && clippingWizard.getWbs().isActive());
				
				if (!retVal) {
					try {
						clippingWizard.closeSession();
						clippingWizard.componentStep.cancel();
					} catch (NullPointerException ex) {
						// ignored
					}
				}
				
				return !retVal;
			}
		};

		worker.start();
	}

	/**
	 * Resolves conflicts and pastes the clipping, logging each stage.
	 */
	private void performImport(LibraryInfo libraryContainer, AuditLog log) throws Exception {
		// Order: file conflicts, then alarm templates, then stop field communication and paste. A
		// template failure is recorded, but the paste still goes ahead.
		if (libraryContainer.resolveFileConflicts(clippingWizard.getSession())) {
			log.addDetail("reloading updated definitions");
			log.flush();
		}
		try {
			if (libraryContainer.resolveEventTemplates(clippingWizard.getSession())) {
				log.addDetail("pasted alarm template list");
				log.flush();
			}
		} catch (PasteException pe) {
			String error = MessageFormat.format("Unable to import selected alarm templates (Reason: {0}).", new String[] {pe.toString() });
			libraryContainer.setError(error);
			log.addDetail(error);
			log.flush();
		}
		// Before the import clipping begins, stop field communications.
		log.addDetail("begin paste of clipping");
		log.flush();

        clippingWizard.stopFieldCommunication();
        libraryContainer.applySystemClippingWithoutLock(clippingWizard.getSession());

		status = "finished";
		log.addDetail("paste of clipping finished");
		log.flush();
	}

	/** If the user attempts to cancel, terminate everything our program has begun thus far. */
	public boolean cancel() {
		// Interrupts the worker first, then closes the session it uses.
		if (worker != null) worker.interrupt();
		clippingWizard.closeSession();
		return clippingWizard.componentStep.cancel();
	}

	/**
	 * Returns the URL of the Please Wait page.
	 */
	public Object getUI() 
	{
		StringBuffer buff  = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
		buff.append("import.jsp?wbs=");
		buff.append(wizard.getWbs().getId());
		buff.append("&pageCount=");
		buff.append(wizard.getWbs().get("com.callazo.pageCount"));
		return buff.toString();
	}

	/** Always return false. The wizard can never go backwards. */
	public boolean previous() {
		return false;
	}

	/** Returns the ID of the Help text for this particular step. */
	public String getHelpID() {
		return "import_clipping_import";
	}

	/**
	 * Causes the total number of steps for the wizard to be increased by the
	 * specified amount. Note that, even if a negative value is specified, the total
	 * number of steps will never be less than 1.
	 *
	 * @param numberOfSteps the number of steps by which to increase the total
	 * step count.
	 */
	public void addSteps(int numberOfSteps) {
		// Updating the current step number and adding the desired number of total
		// steps may cause a problem where the percentage complete is higher than
		// 100 percent, so we reset the current_step_number and make sure that the
		// Javascript updating will not have to check if the value is over 99. This
		// will make the round-and-toString calculation easier.
		current_step_number = 0;
		numberOfSteps += total_steps;
		// Example: with a total of 5, addSteps(3) gives 8 and addSteps(-10) gives 1. Either way
		// the current step goes back to 0.
		total_steps = (numberOfSteps > 0 ? numberOfSteps : 1);
	}

	/**
	 * Advances the current step count.
	 */
	public void stepComplete()
	{
		current_step_number++;
	}
	
	/**
	 * Note: These functions are included to fulfill the requirements of LongOperationInteractionInterface.java, and
	 * are not implemented.
	 */
	public void endingOperation() {
	}

	public boolean hasCancelled() {
		return false;
	}
	
	/**
	 * No-op required by LongOperationInteractionInterface.java.
	 */
	public void operationHasBeenCanceled()
	{
	}

	public void close() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		
		// A worker that is still running may reach this null in neededCleanup, which catches the
		// NullPointerException.
		clippingWizard = null;
		super.closeStep();
	}
}
