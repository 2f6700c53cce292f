/*
 * Runs queued Runnable tasks on new threads, with at most MAX_CONNECTIONS running at once. push
 * adds a task to the pending queue and starts the oldest one while fewer than five are active.
 * Each task must call didComplete when it ends, which frees its slot and starts the next pending
 * task. All instance methods lock the manager, so both lists change under one lock.
 * releaseInstance cancels everything and clears the static reference, so the next getInstance
 * builds a new manager.
 */
package kr.co.priretec.remonsdk.network;

import java.util.ArrayList;

import kr.co.priretec.remonsdk.util.Log;

public class ConnectionManager {

	private static ConnectionManager instance = null;

	public static final int MAX_CONNECTIONS = 5;
	/**
	 * Holds tasks handed to a thread but not yet reported through didComplete; its size is checked
	 * against MAX_CONNECTIONS.
	 */
	private ArrayList<Runnable> activeTasks = new ArrayList<Runnable>();
	/**
	 * Works as a first-in, first-out queue, because startNextTask always takes index 0.
	 */
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	private String logTag = ConnectionManager.class.getName();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public static synchronized void releaseInstance() {
		if (instance != null) {
			synchronized (instance) {
				instance.cancel();
				instance.activeTasks = null;
				instance.pendingTasks = null;
			}
			ConnectionManager.instance = null;
		}
	}

	public static synchronized boolean isLiveInstance() {
		return !(instance == null);
	}

	public synchronized void push(Runnable connection) {
		pendingTasks.add(connection);
		// With five tasks active, the new task only waits in pendingTasks until a didComplete call
		// starts it.
		if (activeTasks.size() < MAX_CONNECTIONS) {

			Log.getInstance().d(logTag, "active.size() : " + activeTasks.size());
			startNextTask();
		}
	}

	private synchronized void startNextTask() {
		if (pendingTasks == null || pendingTasks.isEmpty()) {
			return;
		}

		if (pendingTasks.size() > 0) {
			try {
				Runnable run = pendingTasks.get(0);

				pendingTasks.remove(0);
				// The task is counted as active before its thread starts, so the next push already
				// sees the slot taken.
				activeTasks.add(run);
				Thread thread = new Thread(run);
				thread.start();
			} catch (Exception ex) {
				Log.getInstance().e(logTag, ex.toString());
			}
		}
	}

	public synchronized void didComplete(Runnable connection) {
		activeTasks.remove(connection);
		startNextTask();
	}

	/**
	 * Drops one queued task; a running one finishes without its handler and frees its slot itself.
	 */
	public synchronized void cancel(Runnable connection) {
		pendingTasks.remove(connection);
	}

	/**
	 * Casts every entry to RemonHttpConnection, so only those tasks may be queued when this runs.
	 * Each one's cancel calls back into cancel(Runnable) under the same reentrant lock.
	 */
	public synchronized void cancel() {
		while (!pendingTasks.isEmpty()) {
			if (pendingTasks == null)
				break;
			RemonHttpConnection connection = (RemonHttpConnection) pendingTasks.get(0);
			connection.cancel();

			pendingTasks.remove(connection);
			Log.getInstance().i("ConnectionManager", "queue delete");
		}
		while (!activeTasks.isEmpty()) {
			if (activeTasks == null)
				break;
			RemonHttpConnection connection = (RemonHttpConnection) activeTasks.get(0);
			connection.cancel();
			activeTasks.remove(connection);
			Log.getInstance().i("ConnectionManager", "active delete");
		}
	}

}
