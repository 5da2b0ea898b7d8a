/*
 * Keeps a registry of AsyncTask objects under string keys so callers can see whether a key is in
 * use, cancel a running task by key, and drop entries when tasks end. The registry is a static
 * TreeMap created by the first getInstance call, so getInstance must run before any other method,
 * including the static getAsyncTaskSize. Registering a task does not execute it.
 */
package com.norratec;

import android.os.AsyncTask;

import java.util.Map;
import java.util.TreeMap;

public class AsyncTaskManager {

    private static AsyncTaskManager instance;
    private static Map<String, AsyncTask<?, ?, ?>> asynMap;

    private AsyncTaskManager() {
    }

    public static AsyncTaskManager getInstance() {
        if (instance == null) {
            instance = new AsyncTaskManager();
            asynMap = new TreeMap<>();
        }
        return instance;
    }


    /**
     * Records the task and returns STARTED only when the key is free; an existing key yields
     * ALREADY_RUNNING and the stored task is left in place.
     */
    public Status startTask(AsyncTask<?, ?, ?> asynTask, String taskKey, boolean replace) {
        Status status = null;
        if (taskKey == null) {
            // A null key gets a generated negative key from the current size: with 0 entries it is
            // "-1001", with 2 entries "-1003".
            taskKey = String.valueOf(-(asynMap.size() + 1001));// for auto starting request no cancel key but need fake taskkey
        }
        status = asynMap.containsKey(taskKey) ? Status.ALREADY_RUNNING : Status.STARTED;
        if (status == Status.STARTED) {
            addTask(taskKey, asynTask);
        }
        return status;
    }

    public void addTask(String taskKey, AsyncTask<?, ?, ?> asynTask) {
         AsyncTaskManager.asynMap.put(taskKey, asynTask);
    }

    /**
     * if key not mapped then return {@link Status#ALREADY_CANCELLED}
     *
     * @return the resulting status, or null if the task was not cancelled
     */
    public Status cancelTask(String taskkey) {
        Status status = null;
        if (AsyncTaskManager.asynMap.containsKey(taskkey)) {
            AsyncTask<?, ?, ?> asynTask = AsyncTaskManager.asynMap.get(taskkey);
            // Only a RUNNING task is cancelled and removed; a task that is pending or finished
            // stays registered, and the method returns null.
            if (asynTask.getStatus() == AsyncTask.Status.RUNNING) {
                asynTask.cancel(true);
                removeTaskByKey(taskkey);

                // CANCELLED is reported only if cancel took effect; otherwise the entry is already
                // gone but null is returned.
                if (asynTask.isCancelled()) {
                    status = Status.CANCELLED;
                }
            }
        } else {// taskkey not present in map neither it is running
            status = Status.ALREADY_CANCELLED;
        }
        return status;
    }

    public void removeTaskByKey(String taskkey) {
        if (AsyncTaskManager.asynMap.containsKey(taskkey)) {
            AsyncTaskManager.asynMap.remove(taskkey);
        }
    }

    /**
     * Scans every entry; if the same task is stored under several keys, only the last match in
     * ascending key order is removed.
     */
    public void removeTaskByAsyncTask(AsyncTask<?, ?, ?> asynTask) {
        if (AsyncTaskManager.asynMap.containsValue(asynTask)) {
            String taskkey = null;
            for (Map.Entry<String, AsyncTask<?, ?, ?>> t : AsyncTaskManager.asynMap.entrySet()) {
                if (asynTask.equals(t.getValue())) {
                    taskkey = t.getKey();
                }
            }
            AsyncTaskManager.asynMap.remove(taskkey);
        }
    }

    /**
     * Same lookup and removal as removeTaskByAsyncTask.
     */
    public void removeTask(AsyncTask<?, ?, ?> asynTask) {
        if (AsyncTaskManager.asynMap.containsValue(asynTask)) {
            String taskkey = null;
            for (Map.Entry<String, AsyncTask<?, ?, ?>> t : AsyncTaskManager.asynMap.entrySet()) {
                if (asynTask.equals(t.getValue())) {
                    taskkey = t.getKey();
                }
            }
            AsyncTaskManager.asynMap.remove(taskkey);
        }
    }

    public static int getAsyncTaskSize(){
        return asynMap.size();
    }


}
