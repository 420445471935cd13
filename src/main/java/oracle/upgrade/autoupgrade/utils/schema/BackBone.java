/*
 * Wraps one Job taken from the global jobs table and publishes its progress to observers.
 * Subclasses call the update methods, and each one writes fields on the shared Job, pulses it and
 * then notifies observers through java.util.Observable. setJobId must run first because it binds
 * the job and registers the global jobs monitor as the observer. Before that, every method that
 * touches the job fails on a null reference. The context, group-name and end-time helpers only
 * pulse the job and do not notify anyone.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.time.LocalDateTime;
import java.util.Observable;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class BackBone extends Observable {

	private String T_NAME = null;
	private Job job = null;

	/**
	 * addObserver ignores an observer that is already registered, so calling this again with
	 * another id swaps the job but keeps a single monitor registration.
	 */
	protected void setJobId(int jobId) {
		this.job = AutoUpgMain.jobsTable.get(jobId);
		this.addObserver(AutoUpgMain.jobsMonitor);
	}

	public Job getJob() {
		return this.job;
	}

	protected void setName(String T_NAME) {
		this.T_NAME = T_NAME;
	}

	public String getName() {
		return this.T_NAME;
	}

	protected void pulse() {
		this.job.pulse();
	}
	
	/**
	 * Update the stage and set operation and status to PREPARING, RUNNING respectively.
	 * 
	 * @param stage
	 */
	protected void updateStage(Stage stage) {
		// Moving to a new stage closes the old one and opens the new one. Going from stage A to B
		// records an end mark for A and a start mark for B, while repeating the current stage only
		// resets its start mark.
		if (stage != this.job.getStage()) {
			this.job.setEndMark(this.job.getStage());
			this.job.setStartMark(stage);
		} else {
			this.job.setStartMark(stage);
		}
		
		job.setStage(stage);
		// A stage always starts as PREPARING/RUNNING with message, details and error details
		// cleared to empty strings. This keeps text from the previous stage from showing under the
		// new one.
		job.setOperation(Operation.PREPARING);
		job.setStatus(Status.RUNNING);
		
		job.setMessage("");
		job.setDetails("");
		job.setErrorDetails("");
		setChangedAndNotify();
	}

	/**
	 * Update stage operation which breaks down further what is actually happening in the stage
	 * 
	 * @param operation
	 */
	protected void updateOperation(Operation operation) {
		job.setOperation(operation);
		setChangedAndNotify();
	}

	/**
	 * Update stage status
	 * 
	 * @param status
	 */
	protected void updateStatus(Status status) {
		job.setStatus(status);
		setChangedAndNotify();
	}

	/**
	 * Update status details
	 * 
	 * @param details
	 */
	protected void updateDetails(String details) {
		job.setDetails(details);
		setChangedAndNotify();
	}

	/**
	 * Update ErrorDetails with error report
	 * 
	 * @param errorDetails
	 */
	protected void updateErrorDetails(String errorDetails) {
		job.setErrorDetails(errorDetails);
		setChangedAndNotify();
	}
	
	/**
	 * Update both stage operation and status in one go
	 * 
	 * @param operation
	 * @param status
	 */
	protected void updateOperationAndStatus(Operation operation, Status status) {
		job.setOperation(operation);
		job.setStatus(status);
		setChangedAndNotify();
	}

	/**
	 * Update both stage operation and status and message accordingly in one go
	 * 
	 * @param operation
	 * @param status
	 * @param message
	 */
	protected void updateOperationAndStatusAndMessage(Operation operation, Status status, String message) {
		job.setOperation(operation);
		job.setStatus(status);
		job.setMessage(message);
		setChangedAndNotify();
	}

	protected void updateStatusAndMessage(Status status, String message) {
		job.setStatus(status);
		job.setMessage(message);
		setChangedAndNotify();
	}

	/**
	 * Update job message which explains the status in more details
	 * 
	 * @param message
	 */
	protected void updateMessage(String message) {
		job.setMessage(message);
		setChangedAndNotify();
	}

	protected void updateMessageAndDetails(String message, String details) {
		job.setMessage(message);
		job.setDetails(details);
		setChangedAndNotify();
	}

	/**
	 * Update all fields at once - Stage, Stage Status, Stage Operation,
	 * Stage Details
	 * 
	 * @param stage
	 * @param operation
	 * @param status
	 * @param details
	 */
	protected void updateAllFields(Stage stage, Operation operation, Status status, String details) {
		// Unlike updateStage, this sets the stage without start or end marks and leaves the
		// current message and error details in place.
		job.setStage(stage);
		job.setOperation(operation);
		job.setStatus(status);
		job.setDetails(details);
		setChangedAndNotify();
	}
	
	/**
	 * End time, context and group-name changes only pulse the job, so observers see them only with
	 * the next update call.
	 */
	protected void setJobEndTime() {
		job.setEndTime(LocalDateTime.now());
		pulse();
	}

	protected void resetJobEndTime() {
		job.setEndTime(null);
		pulse();
	}

	protected void addJobContext(String key, String value) {
		this.job.addJobContext(key, value);
		pulse();
	}

	protected String getJobContext(String key) {
		return this.job.getJobContext(key);
	}

	protected boolean jobContextContainsKey(String key) {
		return this.job.containsKey(key);
	}

	protected void addGrpName(String conName, String name) {
		this.job.addGrpName(conName, name);
		pulse();
	}
	
	protected void rmGrpName(String conName) {
		this.job.rmGrpName(conName);
		pulse();
	}

	/**
	 * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
	 * is set. notifyObservers then clears the flag, so each update call produces exactly one
	 * notification.
	 */
	private void setChangedAndNotify() {
		pulse();
		this.setChanged();
		this.notifyObservers();
	}

	/**
	 * Sets the flag on the job without pulsing or notifying observers.
	 */
	protected void setNonCDBToPDBSameVersion(boolean sameVersionValid) {
		job.setSameVerCnvCDB(sameVersionValid);
	}

}
