/*
 * Runs a queue of server sync actions one at a time for each start request, and reports progress
 * and outcome by broadcast. onStartCommand reads the SyncInput and flags from the extras,
 * filterActions expands or extends the action list, and asyncDataDownloader picks the next action
 * by a fixed priority and starts that action's task singleton with ServerSynchHandler. Each task
 * reports back through that handler, where handleCompletionCalls removes the finished action,
 * counts it, and then either starts the next action or calls endProcess on a terminal status.
 * endProcess sends the final broadcast, may record the last sync time, and stops the service.
 */
package excel.serversync;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import excel.k12teacherapp.sqliteHelper;
import excel.sco_player.learningtools.LearningTools;
import excel.serversync_contactdetails.ContactDetails;
import excel.serversync_disclaimers.Disclaimer;
import excel.serversync_license.License;
import excel.serversync_notification.Notification;
import excel.serversync_prepackage.Prepackage;
import excel.serversync_servertime.ServerTime;
import excel.serversync_subjectdetails.SubjectDetails;
import excel.serversync_userdata.User;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ServerSyncService extends Service {

	/**
	 * Request read from the intent extras; its actions list shrinks as each action finishes, so it
	 * holds the work still pending.
	 */
	SyncInput syncInputObj;
	/**
	 * When false, neither progress broadcasts nor final broadcasts are sent; handleCompletionCalls
	 * forces it to true for login and license outcomes the UI must see.
	 */
	boolean callbackForUIRequired;
	private final static String TAG = "SyncService";
	/**
	 * Read by endProcess, which writes LastSyncTime only when this is set and the status is still
	 * SYNC_SUCCESS.
	 */
	boolean isSyncStatusUpdateRequired = false;// flag sets only when
												// in-operation type is ALL.
	boolean isAppInitialization = false;
	/**
	 * When true, percentage broadcasts are skipped; the final broadcast is not affected.
	 */
	boolean isOnlineSyncTrigger;
	/**
	 * Size of the action list after filterActions; it is the denominator for overall progress.
	 */
	int totalActionsCount = 0;
	/**
	 * Actions finished so far; handleCompletionCalls increments it once for each non-INPROGRESS
	 * report of an action still pending.
	 */
	int completedActionsCount = 0;

	// To Broadcast error information to the current activity if any failure
	// or exception cases
	Constants.ServerSyncBroadcastAction sync_status = Constants.ServerSyncBroadcastAction.SYNC_SUCCESS;

	private int progressPercentage = 0;
	//ServerSyncActions, represents the percentage of the action (see prepareActionsPercentage)
	private HashMap<Constants.ServerSyncAction, Integer> actionsPercentage;
	//JSON string, holds exception information if any
	private String errorLogObject = "";
	/**
	 * Kept so that endProcess stops only this start request.
	 */
	int startId;
	/**
	 * When null and the request is not ALL, filterActions appends SERVER_TIME.
	 */
	private String serverSyncSpecificType;
	/**
	 * Forwarded unchanged to Prepackage.getInstance.
	 */
	private String classID;
	
	/**
	 * Copy of the filtered list, taken before any action is removed, so prepareActionsPercentage
	 * weighs every requested action.
	 */
	private ArrayList<Constants.ServerSyncAction> actionsLocal;
	int totalPercentage;
	private enum serverSyncType {
	    General, Specific
	}

	/**
	 * Last start intent; onDestroy clears it.
	 */
	Intent intent;

	@Override
	public IBinder onBind(Intent arg0) {
		print("Service onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		print("Service onStartCommand");
		Log.d("text","text",null);
		this.intent = intent;
		this.startId = startId;
		isSyncStatusUpdateRequired = false;
		sync_status = Constants.ServerSyncBroadcastAction.SYNC_SUCCESS;
		errorLogObject = "";

		// get serialized object back
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				syncInputObj = extras.getParcelable("methods");
				callbackForUIRequired = extras
						.getBoolean("CallbackForUIRequired");
				isOnlineSyncTrigger = extras.getBoolean("isOnlineSyncTrigger");
				isAppInitialization = extras.getBoolean("isAppInitialization",
						false);// this flag is used for app initialization
				serverSyncSpecificType = extras
						.getString("serverSyncType", null);

				// Checked before filterActions replaces ALL with the concrete actions, so the flag
				// remembers that a full sync was asked for.
				if (syncInputObj.actions
						.contains(Constants.ServerSyncAction.ALL)) {
					isSyncStatusUpdateRequired = true;
				}
				classID = extras.getString("classID", null);
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		Log.d("syncInputOb",syncInputObj.actions+"");
		filterActions();
		actionsLocal = new ArrayList<Constants.ServerSyncAction>(syncInputObj.actions);
		Log.d("syncInputObj.actions",syncInputObj.actions+"");
		prepareActionsPercentage();
		asyncDataDownloader();

		// Return Service.START_NOT_STICKY(2),
		// Service.START_REDELIVER_INTENT(3)
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Maps each requested action to a weight: 50 for PRE_PACKAGE, 8 for SUBJECT_DETAILS and 7 for
	 * each other listed case. An action without a case gets no entry. The weights feed only the
	 * per-action progressPecentage extra, not the overall total.
	 */
	private void prepareActionsPercentage() {
		actionsPercentage = new HashMap<Constants.ServerSyncAction, Integer>();
		for (Constants.ServerSyncAction action : actionsLocal) {
			switch (action) {
			case SERVER_TIME:
				actionsPercentage.put(action, 7);
				break;
			case USER_DETAILS:
				actionsPercentage.put(action, 7);
				break;
			case LICENSE:
				actionsPercentage.put(action, 7);
				break;
			case SUBJECT_DETAILS:
				actionsPercentage.put(action, 8);
				break;
			case PRE_PACKAGE:
				actionsPercentage.put(action, 50);
				break;
			case CONTANCT_DETAILS:
				actionsPercentage.put(action, 7);
				break;
			case NOTIFICATION_COUNT:
				actionsPercentage.put(action, 7);
				break;
			case DISCLAIMER:
				actionsPercentage.put(action, 7);
				break;
			case LEARNING_TOOL:
				actionsPercentage.put(action, 7);
				break;
			}
		}
	}

	/**
	 * Besides the default teardown, this stops a pre-package task that is still INPROGRESS and
	 * clears the intent and handler fields.
	 */
	@Override
	public void onDestroy() {
		print("Service is destroyed");
		super.onDestroy();
		//Pre-package is holding the file download method.when app is closed while its running. stop download explicitly
		Prepackage preobj = Prepackage.getInstanceIfExists();
		if((preobj != null) && (preobj.getStatus() == Constants.ServerSyncStatus.INPROGRESS)) {
			preobj.forceStop();
		}
		
		intent = null;
		ServerSynchHandler = null;
	}

	/**
	 * Writes each message to standard output, prefixed with TAG, and to the Android log at error
	 * level.
	 */
	private void print(String text) {
		System.out.println(TAG + text);
		Log.e(TAG, text);
	}

	/**
	 * Starter that runs off the main thread and prefers USER_DETAILS, then LICENSE, then the first
	 * listed action. When it finishes, it ends the run without a forced final broadcast if no
	 * actions remain.
	 */
	private class AsyncDataDownloader extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (validInput()) {
				if (syncInputObj.actions
						.contains(Constants.ServerSyncAction.USER_DETAILS)) {
					startDataDownload(Constants.ServerSyncAction.USER_DETAILS);
				} else if (syncInputObj.actions
						.contains(Constants.ServerSyncAction.LICENSE)) {
					startDataDownload(Constants.ServerSyncAction.LICENSE);
				} else {
					startDataDownload(syncInputObj.actions.get(0));
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!validInput()) {
				endProcess(false);
			}

		}
	}

	/**
	 * Picks the next action by fixed priority: SERVER_TIME, USER_DETAILS, LICENSE,
	 * SUBJECT_DETAILS, NOTIFICATION_COUNT, CONTANCT_DETAILS, DISCLAIMER, LEARNING_TOOL, and
	 * otherwise whatever is first in the list, which is how PRE_PACKAGE is reached. It is called
	 * again after each finished action, so an empty list ends the run through endProcess(false).
	 * Example: [PRE_PACKAGE, LICENSE, SERVER_TIME] runs SERVER_TIME, then LICENSE, then
	 * PRE_PACKAGE.
	 */
	private void asyncDataDownloader() {
		Log.d("asyncDataDownloader",syncInputObj.actions+"");
		if (validInput()) {
			if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.SERVER_TIME)) {
				startDataDownload(Constants.ServerSyncAction.SERVER_TIME);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.USER_DETAILS)) {
				startDataDownload(Constants.ServerSyncAction.USER_DETAILS);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.LICENSE)) {
				startDataDownload(Constants.ServerSyncAction.LICENSE);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.SUBJECT_DETAILS)) {
				startDataDownload(Constants.ServerSyncAction.SUBJECT_DETAILS);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.NOTIFICATION_COUNT)) {
				startDataDownload(Constants.ServerSyncAction.NOTIFICATION_COUNT);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.CONTANCT_DETAILS)) {
				startDataDownload(Constants.ServerSyncAction.CONTANCT_DETAILS);
			} else if (syncInputObj.actions
							.contains(Constants.ServerSyncAction.DISCLAIMER)) {
				startDataDownload(Constants.ServerSyncAction.DISCLAIMER);
			} else if (syncInputObj.actions
					.contains(Constants.ServerSyncAction.LEARNING_TOOL)) {
				startDataDownload(Constants.ServerSyncAction.LEARNING_TOOL);
			}
			else {
				startDataDownload(syncInputObj.actions.get(0));
			}
		} else {
			endProcess(false);
		}
	}

	/**
	 * Gets the task singleton for the action and starts it, passing ServerSynchHandler so the
	 * task's reports return to this service. PRE_PACKAGE also receives the init flag and classID.
	 */
	private void startDataDownload(Constants.ServerSyncAction item) {
		switch (item) {
		case SERVER_TIME:
			ServerTime svrTime = ServerTime.getInstance(this,
					ServerSynchHandler);
			// A task left INPROGRESS (e.g. after a force close) is reset to
			// YET_TO_START so that it can run again.
			if (callbackForUIRequired
					&& svrTime.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				svrTime.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			svrTime.start();
			break;
		case NOTIFICATION_COUNT:
			Notification notifyCount = Notification.getInstance(this,
					ServerSynchHandler);
			if (callbackForUIRequired
					&& notifyCount.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				notifyCount.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			notifyCount.start();
			break;
		case DISCLAIMER:
			Disclaimer disclaim = Disclaimer.getInstance(this,
					ServerSynchHandler);
			if (callbackForUIRequired
							&& disclaim.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				disclaim.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			disclaim.start();
			break;
		case CONTANCT_DETAILS:
			ContactDetails ctdet = ContactDetails.getInstance(this,
					ServerSynchHandler);
			if (callbackForUIRequired
					&& ctdet.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				ctdet.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			ctdet.start();
			break;
		case USER_DETAILS:
			User userdet = User.getInstance(this, ServerSynchHandler);
			if (callbackForUIRequired
					&& userdet.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				userdet.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			userdet.start();
			break;
		case LICENSE:
			License lsnc = License.getInstance(this, ServerSynchHandler);
			if (callbackForUIRequired
					&& lsnc.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				lsnc.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			lsnc.start();
			break;
		case PRE_PACKAGE:
			Prepackage perpackage = Prepackage.getInstance(this,
					ServerSynchHandler, isAppInitialization, classID);
			// A pre-package task left INPROGRESS (e.g. after a force close)
			// is reset so that it restarts from 0%
			if (callbackForUIRequired
					&& perpackage.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				perpackage.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			perpackage.start();
			break;
		case SUBJECT_DETAILS:
			SubjectDetails subject = SubjectDetails.getInstance(this,
					ServerSynchHandler);
			if (callbackForUIRequired
					&& subject.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
				subject.setStatus(Constants.ServerSyncStatus.YET_TO_START);
			subject.start();
			break;
		case LEARNING_TOOL:
		    LearningTools learningTool = LearningTools.getInstance(this, ServerSynchHandler);
		    if(callbackForUIRequired &&
					learningTool.getStatus() == Constants.ServerSyncStatus.INPROGRESS)
		        learningTool.setStatus(Constants.ServerSyncStatus.YET_TO_START);
		    learningTool.start();
		    break;
		}
	}

	
	/**
	 * Receives task reports in which what is the action's ordinal in ServerSyncAction and obj is
	 * an optional TaskResult; a what beyond the enum range is dropped. A non-empty errorCode
	 * starting with "N" marks a network warning and any other code marks an exception log; in both
	 * cases the error JSON is kept for the final broadcast.
	 */
	private Handler ServerSynchHandler = new Handler() {
		public void handleMessage(Message message) {
			TaskResult taskResult;
			if (message != null && message.what < Constants.ServerSyncAction.values().length) {
				int actionID = message.what;
				Constants.ServerSyncAction actionTriggered = Constants.ServerSyncAction.values()[actionID];
				if (message.obj != null) {
					taskResult = (TaskResult) message.obj;
				} else {
					taskResult = null;
				}
				if (taskResult != null && !"".equals(taskResult.errorCode)) {
					if (taskResult.errorCode.substring(0, 1).equals("N"))
						sync_status = Constants.ServerSyncBroadcastAction.NETWORK_WARNING;
					else
						sync_status = Constants.ServerSyncBroadcastAction.EXCEPTION_LOG;
					errorLogObject = taskResult.errorLogJSONObject.toString();
				}
				// percentage broadcast is skipped for online-triggered syncs
				if (!isOnlineSyncTrigger && taskResult != null && (taskResult.status == Constants.ServerSyncStatus.INPROGRESS || taskResult.status == Constants.ServerSyncStatus.COMPLETED)) {
					calculateAndSendCompletionPercentage(actionTriggered, taskResult);
				}
				// Progress is sent before completion handling, so the last percentage reaches the
				// UI before the next action starts or the final broadcast goes out.
				if (actionTriggered != null) {
					handleCompletionCalls(actionTriggered, message);
				}
			}
		}
	};

	/**
	 * Broadcasts SYNC_PROGRESS_UPDATE with the current action's progress and the overall run
	 * progress, but only when callbackForUIRequired is set; a zero completionPercentage sends
	 * nothing. The overall value counts finished actions as full shares plus the current action's
	 * fraction. Example: with 3 actions, 1 finished and the current one at 50, each share is 33.33
	 * and the total is 33.33 + 16.67 = 50.
	 */
	private void calculateAndSendCompletionPercentage(Constants.ServerSyncAction currentAction, TaskResult taskResult) {
		if(currentAction == null || actionsPercentage == null || taskResult.completionPercentage == 0) {
			return;
		}
		int i = 0;

		// For an action without a weight, unboxing the null throws; the exception is caught and
		// the weight stays 0.
		try{
            i = actionsPercentage.get(currentAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
		double temp = i;
		// Example: weight 7 at completionPercentage 50 gives 7 + 700 / 50 = 21.
		int actionPercentage = (int) (temp + temp * 100.0 / taskResult.completionPercentage);

		// overall progress: completed actions plus the share of the current one
		DecimalFormat df = new DecimalFormat("#");
		Double actionShare = 100.0 / totalActionsCount;
		Double currentShare = actionShare * taskResult.completionPercentage / 100.0;
		// The "#" pattern formats with no fraction digits, so the total is rounded to a whole
		// number before it is parsed back.
		Double totalCompletionPercentage = Double.parseDouble(df.format(completedActionsCount * actionShare + currentShare));

		Intent intent = new Intent();
		intent.setAction(Constants.SERVER_SYNC_BROADCAST);
		intent.putExtra("status", Constants.ServerSyncBroadcastAction.SYNC_PROGRESS_UPDATE);
		intent.putExtra("serverSyncTotal", totalActionsCount);
		String syncActionDesc;
		if (isAppInitialization) {
			syncActionDesc = currentAction.showInitActionDescription();
		} else {
			syncActionDesc = currentAction.showSyncActionDescription();
		}
		intent.putExtra("serverSyncItemProgressName", syncActionDesc);
		intent.putExtra("serverSyncItemProgress", taskResult.completionPercentage);
		intent.putExtra("progressPecentage", actionPercentage);
		intent.putExtra("totalPercentageAction", totalCompletionPercentage);
		intent.putExtra("planClassID", taskResult.planClassID);
		intent.putExtra("subjectCompletion", taskResult.subjectProgress);
		intent.putExtra("isAppInitialization", isAppInitialization);
		// progress details are logged only in debuggable builds
		boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (isDebuggable) {
			Log.d("SyncService Progress", "completedActionsCount: " + completedActionsCount + ", --- totalActionsCount: " + totalActionsCount
					+ " --- action : " + syncActionDesc + ""
					+ " --- serverSyncItemProgress : "	+ taskResult.completionPercentage
					+ " --- actionPercentage : " + actionPercentage
					+ " --- totalCompletionPercentage : " + totalCompletionPercentage);
		}
		if (callbackForUIRequired) {
			sendBroadcast(intent);
		}
	}

	/**
	 * Validates the request. It then either replaces ALL with every other ServerSyncAction or, for
	 * a general sync lacking SERVER_TIME, appends SERVER_TIME. The resulting size fixes
	 * totalActionsCount for the run. Example: [LICENSE] with no serverSyncType becomes [LICENSE,
	 * SERVER_TIME] with a total of 2, and SERVER_TIME still runs first because of
	 * asyncDataDownloader's priority.
	 */
	private void filterActions() {
		Log.d("filteraction",syncInputObj.actions+"");
		if (!validInput()) {
			endProcess(false);
			return;
		}
		if (syncInputObj.actions
				.contains(Constants.ServerSyncAction.ALL)) {
			// Wrapped in a new ArrayList because the list from Arrays.asList is fixed-size, and
			// remove on it would throw.
			syncInputObj.actions = new ArrayList<Constants.ServerSyncAction>(
					Arrays.asList(Constants.ServerSyncAction.values()));
			syncInputObj.actions
					.remove(Constants.ServerSyncAction.ALL);
		} else {
			// SERVER_TIME
			if (serverSyncSpecificType == null
					&& !syncInputObj.actions
							.contains(Constants.ServerSyncAction.SERVER_TIME)) {
				syncInputObj.actions
						.add(Constants.ServerSyncAction.SERVER_TIME);
			}
		}
		completedActionsCount = 0;
		totalActionsCount = syncInputObj.actions.size();
	}

	/**
	 * Handles every report of a known action. An INPROGRESS report returns at once; any other
	 * status removes every copy of the action from the pending list and counts it once. Failure,
	 * cancellation, no network and the listed status codes end the run with a final broadcast of
	 * the matching sync_status. Any other result starts the next action.
	 */
	private void handleCompletionCalls(Constants.ServerSyncAction actionTriggered, Message msg) {
		boolean isContinueToDownload = true;
		// When the message carries no TaskResult, a default instance is used so the status checks
		// below have an object to read.
		TaskResult taskResult = new TaskResult();
		if (msg.obj != null) {
			taskResult = (TaskResult) msg.obj;
		}
		if (taskResult.status == Constants.ServerSyncStatus.INPROGRESS)
			return;
		// The contains check stops a repeated report for an action already removed from being
		// counted twice.
		if (validInput()
				&& syncInputObj.actions
						.contains(actionTriggered)) {
			syncInputObj.actions
					.removeAll(Collections.singletonList(actionTriggered));
			completedActionsCount = completedActionsCount + 1;
		}

		switch (actionTriggered) {
		case SERVER_TIME:
		case SUBJECT_DETAILS:
		case PRE_PACKAGE:
		case CONTANCT_DETAILS:
		case NOTIFICATION_COUNT:
		case DISCLAIMER:
		case LEARNING_TOOL:
			if (taskResult.status == Constants.ServerSyncStatus.FAILED
					|| taskResult.status == Constants.ServerSyncStatus.CANCELLED) {
				isContinueToDownload = false;
				// This overrides any status the handler derived from errorCode.
				sync_status = Constants.ServerSyncBroadcastAction.EXCEPTION_LOG;
				endProcess(true);
				break;
			} else if (taskResult.status == Constants.ServerSyncStatus.NONETWORK) {
				isContinueToDownload = false;
				sync_status = Constants.ServerSyncBroadcastAction.NETWORK_WARNING;
				endProcess(true);
				break;
			}
			break;
		case USER_DETAILS:
			if (taskResult.status == Constants.ServerSyncStatus.FAILED
					|| taskResult.status == Constants.ServerSyncStatus.CANCELLED) {
				isContinueToDownload = false;
				sync_status = Constants.ServerSyncBroadcastAction.EXCEPTION_LOG;
				endProcess(true);
				break;
			} else if (taskResult.status == Constants.ServerSyncStatus.NONETWORK) {
				isContinueToDownload = false;
				sync_status = Constants.ServerSyncBroadcastAction.NETWORK_WARNING;
				endProcess(true);
				break;
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.E001) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.LOGIN_AUTH_FAILED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.E002) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.LOGIN_AUTH_FAILED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.E003) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.LOGIN_PASS_AUTH_FAILED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.S003) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.USER_DETAILS_PROMOTED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.S004) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.USER_DETAILS_DEMOTED;
				endProcess(true);
			}
			break;
		case LICENSE:
			if (taskResult.status == Constants.ServerSyncStatus.FAILED
					|| taskResult.status == Constants.ServerSyncStatus.CANCELLED) {
				isContinueToDownload = false;
				sync_status = Constants.ServerSyncBroadcastAction.EXCEPTION_LOG;
				endProcess(true);
				break;
			} else if (taskResult.status == Constants.ServerSyncStatus.NONETWORK) {
				isContinueToDownload = false;
				sync_status = Constants.ServerSyncBroadcastAction.NETWORK_WARNING;
				endProcess(true);
				break;
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.S002) {
				// grace period only notifies the UI, the sync goes on
				if (callbackForUIRequired) {
					Intent intent = new Intent();
					intent.setAction(Constants.SERVER_SYNC_BROADCAST);
					intent.putExtra(
							"status",
							Constants.ServerSyncBroadcastAction.LICENSE_IN_GRACE_PERIOD);
					sendBroadcast(intent);
				}
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.S003) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.LICENSE_SCHOOL_NOT_STARTED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.S004) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.LICENSE_EXPIRED;
				endProcess(true);
			} else if (taskResult.statusCode == Constants.ServerSyncStatusCodes.U001) {
				isContinueToDownload = false;
				callbackForUIRequired = true;
				sync_status = Constants.ServerSyncBroadcastAction.DEVICE_TIME_CHANGED;
				endProcess(true);
			}
			break;
		}
		// After a terminal result, endProcess has already asked the service to stop, so no further
		// action is started.
		if (isContinueToDownload) {
			asyncDataDownloader();
		}
	}

	/**
	 * Sends the final status broadcast, with any stored error JSON under errorLogInformation, and
	 * then stops the service. The broadcast is built when the request was manual or
	 * isfinalBroadCast is set, and is sent only if callbackForUIRequired is set. Because && binds
	 * tighter than ||, a final broadcast is built even with no SyncInput.
	 */
	private void endProcess(boolean isfinalBroadCast) {
		if (syncInputObj != null && syncInputObj.isTriggerManually
				|| isfinalBroadCast) {
			Intent intent = new Intent();
			intent.setAction(Constants.SERVER_SYNC_BROADCAST);
			intent.putExtra("status", sync_status);
			if (!errorLogObject.equals("")) {
				intent.putExtra("errorLogInformation", errorLogObject);
			}

			if (sync_status == Constants.ServerSyncBroadcastAction.SYNC_SUCCESS) {
				// After a successful full sync, record the last sync time for the user
				sqliteHelper db2 = new sqliteHelper(getApplicationContext());
				SQLiteDatabase sqliteObj = db2.getDBBackgroundProcess(
						"K12MyClass", getApplicationContext());
				// The update runs only after a full ALL sync; it copies LastActivityTime into
				// LastSyncTime for the logged-in user's row.
				if (isSyncStatusUpdateRequired && (sqliteObj != null)) {
					try {
						JSONObject userObj = Constants
								.getUserLoginDetailsDataDecrypt(ServerSyncService.this);
						StringBuilder appVersion = new StringBuilder();
						appVersion.append("update UserActivity set LastSyncTime = LastActivityTime ");
						appVersion.append("where UserID =");
						// sqlEscapeString quotes the user id as an SQL string literal before it is
						// joined into the statement.
						appVersion.append(DatabaseUtils.sqlEscapeString(userObj.getString("UserId")));
						db2.ExecQuery(appVersion.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (callbackForUIRequired) {
				sendBroadcast(intent);
			}
		}
		Log.e(TAG, "Stop sync service");
		// stopSelf(startId) stops the service only if no newer start request has arrived; a
		// startId of 0 falls back to an unconditional stop.
		if (startId != 0)
			stopSelf(startId);
		else
			stopSelf();
	}

	/**
	 * True only for a request whose action list is non-null and non-empty; an empty list is how
	 * the end of the queue is detected.
	 */
	private boolean validInput() {
		if (syncInputObj != null && syncInputObj.actions != null
				&& !syncInputObj.actions.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
}
