/*
 * Records how long each screen other than the main activity stays open, turns finished visits into
 * a text log and sends it to the node. onPageStart adds an entry holding a start timestamp and
 * onPageEnd turns it into a duration, merging back-to-back visits; both hold the class lock, which
 * sendNode also takes while draining the list. pendingToNode starts a scheduler that calls
 * sendNode, and a listener that polls preferences each second and restarts that scheduler when the
 * publishing interval changes. Text that cannot be sent offline is kept in a file on external
 * storage and read back in the next cycle.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.SystemClock;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DbAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.UserStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking all activity's usage times
 * 
 * 
 */
@SuppressLint("SimpleDateFormat")
public class MainStatistical {

	/**
	 * Logtag message
	 */
	private static final String TAG = "MainStatistical";

	/**
	 * The instance of executePending
	 */
	private static ScheduledExecutorService executor;

	/**
	 * The instance of statisticsPublishingIntervalChangeListener
	 */
	private static ScheduledExecutorService listener;

	/**
	 * The content of history
	 */
	public static StringBuilder history = new StringBuilder();

	/**
	 * Sending interval
	 */
	public static int pendingCycle = 1000 * 60 * 60;

	/**
	 * Start date
	 */
	private static long startDate = 0;

	/**
	 * End date
	 */
	private static long endDate = 0;

	/**
	 * The history routing
	 */
	private static List<HistoryRouting> historyRoutings = new ArrayList<HistoryRouting>();

	/**
	 * Statistics Publishing Interval
	 */
	private static int orginalStatisticsPublishingInterval = 0;

	/**
	 * Acts only for names other than StatisticsConstants.MainActivity, and string must be non-null
	 * because equals is called on it. When isOnPause is false the list is left unchanged, but it
	 * is still logged as JSON.
	 */
	public static synchronized void onPageEnd(String string, boolean isOnPause) {

		if (!(string.equals(StatisticsConstants.MainActivity))) {

			endDate = System.currentTimeMillis();

			if (isOnPause) {

				// If the last two entries name the same screen, the open entry is folded into the
				// earlier one. For example, with the earlier entry holding 5000 ms and the last
				// holding start 100000, an end at 103000 gives 5000 + 3000 = 8000, and the last
				// entry is removed.
				if (historyRoutings.size() >= 2
						&& historyRoutings.get(historyRoutings.size() - 1)
								.getActivityName().equals(
										historyRoutings.get(
												historyRoutings.size() - 2)
												.getActivityName())) {

					historyRoutings.get(historyRoutings.size() - 2).setSessionTime(
							(historyRoutings.get(historyRoutings.size() - 2)
									.getSessionTime() + (endDate - (historyRoutings.get(
									historyRoutings.size() - 1).getSessionTime()))));

					historyRoutings.remove(historyRoutings.size() - 1);

				} else if (historyRoutings.size() >= 1) {

					// Otherwise the last entry's start timestamp is replaced by its duration,
					// endDate minus start. With an empty list nothing happens.
					historyRoutings.get(historyRoutings.size() - 1).setSessionTime(
							(endDate - (historyRoutings.get(
									historyRoutings.size() - 1).getSessionTime())));

				}

				startDate = System.currentTimeMillis();
			}

			String jsonString = ConvertToJsonString(historyRoutings);

			 Session.logMessage(TAG, jsonString);

		}

	}

	/**
	 * Convert objects to the string
	 * 
	 */
	private static String ConvertToJsonString(List<HistoryRouting> hr) {

		// Each entry becomes an object with keys an and st. If put throws JSONException, the loop
		// stops and the array built so far is returned.
		JSONArray jsonArray = new JSONArray();

		try {
			for (HistoryRouting r : hr) {

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("an", r.getActivityName());
				jsonObject.put("st", r.getSessionTime());
				jsonArray.put(jsonObject);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray.toString();
	}

	/**
	 * The start of activity life cycle
	 * 
	 * @param string
	 *            the name of activity
	 * @param isOnResume
	 *            on resume
	 */
	public static synchronized void onPageStart(String string, boolean isOnResume) {

		// Entries are added only on resume, so a plain start updates startDate alone. The stored
		// session time stays an epoch timestamp until onPageEnd replaces it with a duration.
		if (!(string.equals(StatisticsConstants.MainActivity))) {
			startDate = System.currentTimeMillis();

			if (isOnResume) {

				HistoryRouting historyRouting = new HistoryRouting(string,
						startDate);

				historyRoutings.add(historyRouting);

			}
		}

	}

	/**
	 * Send statistics had change the listener
	 * 
	 */
	public static void pendingToNode() {

		try {

			// The listener is started first. If that fails, the exception is logged and the send
			// schedule below still starts.
			statisticsPublishingIntervalChangeListener();

		} catch (Exception e) {
			 Session.logMessage(TAG,
			 "statisticsPublishingInterval change exception" + e);

		}

		executePending();

	}

	/**
	 * Pending to send the data to the node
	 * 
	 */
	public static void executePending() {
		Session.logMessage(TAG,
				"listening...executePending1:" + pendingCycle);
		// Each call creates a new scheduler and overwrites the field, so the listener shuts down
		// the old one before calling this again.
		executor = Executors.newScheduledThreadPool(1);

		// The first run is immediate (delay 0), then one runs every pendingCycle ms. The period is
		// read once here, so a later change to pendingCycle needs a new call. scheduleAtFixedRate
		// rejects a period of zero or less.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Session.logMessage(TAG, "executePending2...");
				sendNode(historyRoutings);
			}
		}, 0, pendingCycle, TimeUnit.MILLISECONDS);
	}

	/**
	 * Send statistics had change the listener
	 * 
	 */
	private static void statisticsPublishingIntervalChangeListener() {

		listener = Executors.newScheduledThreadPool(1);

		listener.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

				Session.logMessage(TAG, "listening...");

				// Polled once per second. Nothing changes while gathering is turned off.
				boolean gatherStatistics = Preferences
						.getBoolean(Preference.GatherStatistics);

				Session.logMessage(TAG, "listening...gatherStatistics:"
						+ gatherStatistics);

				if (gatherStatistics) {

					int statisticsPublishingInterval = Preferences
							.getInt(Preference.StatisticsPublishingInterval);
					Session.logMessage(TAG,
							"listening...statisticsPublishingInterval:"
									+ statisticsPublishingInterval);

					// orginalStatisticsPublishingInterval starts at 0, so the first nonzero
					// preference value counts as a change. The preference is in minutes: 30 gives
					// pendingCycle 30 * 60 * 1000 = 1,800,000 ms, and dividing back stores 30.
					if (statisticsPublishingInterval != orginalStatisticsPublishingInterval) {
						pendingCycle = Preferences
								.getInt(Preference.StatisticsPublishingInterval)
								* 60 * 1000;

						 Session.logMessage(TAG,
						 "listening...pendingCycle:" + pendingCycle);

						orginalStatisticsPublishingInterval = pendingCycle / (60 * 1000);

						// Restarting applies the new period and, because of the zero delay, sends
						// at once. If the send schedule was never started, only pendingCycle
						// changes.
						if (executor != null) {
							executor.shutdown();
							executePending();
						}

					}

				}

			}
		}, 0, 1000, TimeUnit.MILLISECONDS);

	}

	/**
	 * Change the cycle
	 * 
	 * @param cycle
	 *            The cycle
	 */
	public static void changePendingCycle(int cycle) {

		// Takes effect only when executePending is next called, since a running schedule keeps its
		// period.
		pendingCycle = cycle;

	}

	/**
	 * Close executePending and statisticsPublishingIntervalChangeListener
	 * 
	 */
	public static void Close() {

		// shutdown stops future runs but lets a run already in progress finish.
		if (executor != null) {
			executor.shutdown();
		}

		if (listener != null) {
			listener.shutdown();
		}

	}

	/**
	 * Save the content of current to local
	 * 
	 */
	@SuppressLint({ "SdCardPath" })
	public static void saveToLocal() {

		// Writes only when external storage is mounted; otherwise nothing is written.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			try {

				String fileName = "history.log";
				String path = "/mnt/sdcard/history/";

				File dir = new File(path);

				if (!dir.exists()) {

					dir.mkdirs();

				}

				// The stream is opened without append, so the file is replaced by the full current
				// history text, encoded with the platform default charset.
				FileOutputStream fos = new FileOutputStream(path + fileName);

				fos.write(history.toString().getBytes());

				fos.close();

			} catch (Exception e) {
				 Session.logMessage(TAG,
				 "an error occured while writing file...", e);
			}
		}
	}

	/**
	 * Get the content of current from local
	 * 
	 */
	@SuppressLint({ "SdCardPath" })
	public static String getFromLocal() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			try {
				String fileName = "history.log";
				String path = "/mnt/sdcard/history/";
				FileInputStream fis = new FileInputStream(path + fileName);

				// The buffer is sized by available() and filled with a single read, then decoded
				// with the platform default charset.
				byte[] b = new byte[fis.available()];

				fis.read(b);
				fis.close();
				 Session.logMessage(TAG,
				 "Read file successfully:" + new String(b));
				return new String(b);
			} catch (Exception e) {
				 Session.logMessage(TAG, "Read file failed");
			}

		} else {
			 Session.logMessage(TAG,
			 "At this point SDcard does not exist or can not read and write operations");
		}

		// An empty string means unmounted storage, a missing file or a read error, and sendNode
		// treats it as no saved log.
		return "";
	}

	/**
	 * Delete the file from local
	 * 
	 */
	@SuppressLint({ "SdCardPath" })
	public static void deleteFromLocal(File file) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Directories are emptied recursively before the final delete, because File.delete
			// only removes empty directories.
			if ((file).exists()) {

				if ((file).isFile()) {

					(file).delete();

				} else if ((file).isDirectory()) {

					File files[] = (file).listFiles();

					for (int i = 0; i < files.length; i++) {

						deleteFromLocal(files[i]);

					}
				}

				(file).delete();
			}

		}
	}

	/**
	 * Send the data to node
	 * 
	 */
	@SuppressLint({ "SdCardPath" })
	public static void sendNode(List<HistoryRouting> hs) {

		// An empty list skips the whole cycle, including reading back any saved log.
		if (hs.size() > 0) {

			String log = getFromLocal();

			if (!"".equals(log)) {

				Session.logMessage(TAG,
						"start to send the log to the node..");

				// Saved text replaces the in-memory history. The file is deleted only when online,
				// since the text is then about to be sent.
				history = new StringBuilder(log);

				if (Session.IsOnline()) {

					String fileName = "history.log";
					String path = "/mnt/sdcard/history/";

					File file = new File(path + fileName);

					deleteFromLocal(file);

				}
			}

			// Takes the same lock as onPageStart and onPageEnd, so the list cannot change while it
			// is drained. Finished entries are appended as Name[duration];, for example
			// Login[5300];.
			synchronized (MainStatistical.class) {
			HistoryRouting temp = null;

			for (HistoryRouting routing : hs) {

				// An entry not earlier than the device boot time still holds a raw start timestamp,
				// not a duration, so it is kept for the next cycle rather than sent; only the last
				// such entry survives the clear below.
				if (routing.getSessionTime() >= System.currentTimeMillis() - SystemClock.elapsedRealtime()) {
					temp = routing;
					startDate = System.currentTimeMillis();
				} else {
					history.append(routing.getActivityName()).append("[")
							.append(String.valueOf(routing.getSessionTime()))
							.append("];");
				}

			}

			historyRoutings.clear();

			if (null != temp) {
				historyRoutings.add(temp);
			}
			}

			 Session.logMessage(TAG, history.toString());

			// When online, the text is sent and cleared only on success. When offline, it is
			// written to the file, which then holds all unsent text because the saved log was read
			// back above, and memory is cleared.
			if (Session.IsOnline()) {

				executeSend();

			} else {

				saveToLocal();
				history = new StringBuilder();
			}

		} else {
			return;
		}

	}

	/**
	 * Send the content to node
	 * 
	 */
	private static void executeSend() {

		// A separate single-thread executor lets the send be bounded by a timeout.
		ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

		Future<NodeStatus> future = executor
				.submit(new Callable<NodeStatus>() {

					@Override
					public NodeStatus call() throws Exception {

						DbAdminNodeRequest sendStatisticalDataRequest = new DbAdminNodeRequest(
								DbAdminSubInstruction.RecordStatistics,
								history.toString());

						sendStatisticalDataRequest.SendRequest();

						// A missing response counts as Error, the same as an Error status.
						return sendStatisticalDataRequest.getNodeResponse() == null
								|| sendStatisticalDataRequest
										.getNodeResponse().getStatus() == NodeStatus.Error ? NodeStatus.Error
								: NodeStatus.OK;

					}
				});

		try {

			// Waits at most TCPSocket.ReceiveTimeout ms. A timeout or failure is caught below, and
			// history stays in memory to be sent with the next cycle's text.
			NodeStatus result = future.get(TCPSocket.ReceiveTimeout,
					TimeUnit.MILLISECONDS);

			// On success the user status becomes Registered and the sent text is discarded.
			if (!(result == null || result == NodeStatus.Error)) {
				ServerHub.userInfo
						.setUserStatus(UserStatus.Registered);
				history = new StringBuilder();

			}

		} catch (Exception ex) {
			 Session.logMessage("exception", "Exception send hisitory. ", ex);
		}
		// shutdown does not interrupt a request still running after a timeout; it only stops the
		// executor from taking new work.
		executor.shutdown();
	}

}
