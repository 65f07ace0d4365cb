/*
 * Keeps the device registered with a server node over one long-lived TCP socket (`v2Socket`) and
 * handles everything that node pushes down it. `doInBackground` runs the connect–poll–back-off
 * loop. While registered, each readable header goes to `ProcessData`, which sends it to one of
 * four paths: the admin-check reply, incoming data messages (`handleIncomingMessage` and
 * `DownloadMessage`), message acks (`handleIncomingAck`), or incoming calls
 * (`handleIncomingCall`). A second thread running `run()` waits on futures for long downloads that
 * finish later. Both threads report to the screens by passing instruction strings to
 * `publishProgress`, and `onProgressUpdate` handles them. The volatile flags set by the public
 * setters are the only way other code steers or stops the loop.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageIncomingEmail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.layout.GoogleInAppPurchasesActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.RingingActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.protocol.Reply;
import com.peltadex.android.horizoncalllibrary.protocol.RequestClientUnregister;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PollingSocketRequest;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushAck;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the background task that owns the registration loop and the Runnable run on a
 * separate executor by `startLongMessageDownloadablePoller`. Both threads share `shouldWork`, so
 * `Shutdown` ends both loops.
 */
public class RegistrationThread_v2 extends AbstractAsyncTask<Void, String, Integer> implements Runnable {
    private static final String logTag = RegistrationThread_v2.class.getName();

    /**
     * One socket is shared by every instance because it is static. It is closed and cleared at the
     * start of each registration attempt, and `SwapSocket` replaces it; the inner polling loop
     * stops as soon as it is null.
     */
    protected static TCPSocket v2Socket;
    protected static final Object Lock = new Object();
    protected static boolean ShouldPing = false;
    /**
     * Instruction codes are passed as the first element of a `publishProgress` array and compared
     * case-insensitively in `onProgressUpdate`.
     */
    protected static final String InstructionErrorSDCard = "1001";
    public static final String InstructionUpdateConversations = "1002";
    protected static final String InstructionShowMessages = "1003";
    protected static final String InstructionRinging = "1004";
    protected static final String InstructionUpdateStatus = "1005";
    protected static final String InstructionPromptAutoRegister = "1006";
    protected static final String InstructionWrongVersion = "1007";
    protected static final String InstructionShowWarning = "10009";
    protected static final String InstructionHideWarning = "10010";
    protected static final String InstructionNotifyAdvert = "10011";
    public static final String InstructionNotifyUser = "1008";
    /**
     * Measured in nanoseconds, because `TimeToPing` compares it with `System.nanoTime()`: 10 × 60
     * × 1000 × 1,000,000 = 600,000,000,000 ns, which is ten minutes.
     */
    protected static final long PingInterval = 10L * 60L * 1000L * 1000000L;
    /**
     * Rewritten before every registration attempt from the stored node id and base port. An empty
     * value makes the status display report -6 and show the connection warning.
     */
    public static String V2ServerIP = "";
    public static int V2Port = 3010;
    /**
     * The four flags are volatile because setters called from other threads write them while the
     * registration loop and the poller thread read them without locking.
     */
    protected volatile boolean shouldWork = false;
    protected volatile boolean networkAvailable = false;
    protected volatile boolean shouldRegister = false;
    protected volatile boolean shouldReconnect = false;
    protected long lastSentPing = 0;
    /**
     * Maps a push header id to the single-thread executor downloading that message from the
     * sender's node. A repeat push for the same header id can then tell whether the earlier
     * download is still running.
     */
    private static final Map<Long, ExecutorService> getDataMessageThreads = new ConcurrentHashMap<Long, ExecutorService>();
    /**
     * Holds the header ids of the last 100 acks, so a resent ack is answered OK without being
     * counted again.
     */
    private final DiscardingList<Long> recentAcks = new DiscardingList<Long>(100);
    /**
     * Producer is `handleIncomingMessage`, for downloads not yet done when first checked; consumer
     * is `run()`, which notifies once each future completes.
     */
    private final BlockingQueue<Future<IDbMessage>> longDownloadNotificationQueue;
    private final DataMessageSegmentHelper dataMessageSegmentHelper;

    /**
     * Starts with working set, network availability taken from the session, and registration
     * enabled unless do-not-disturb is stored. The ping timer starts at construction, so the first
     * `TimeToPing` is true only after ten minutes.
     */
    public RegistrationThread_v2() {
        shouldWork = true;
        networkAvailable = Session.IsOnline();
        shouldRegister = !Preferences.getBoolean(Preference.DoNotDisturb);
        shouldReconnect = false;
        lastSentPing = System.nanoTime();
        longDownloadNotificationQueue = new LinkedBlockingQueue<Future<IDbMessage>>();
        dataMessageSegmentHelper = new DataMessageSegmentHelper();
    }

    /**
     * Reports only the three flags, not whether `v2Socket` is open or the last registration
     * succeeded.
     */
    public boolean IsConnected() {
        return networkAvailable && shouldWork && shouldRegister;
    }

    /**
     * The short back-off starts at a 500 ms pause with multiplier 1 and doubles the multiplier
     * after each failed pass. The multiplier stops growing once it reaches 120 or more, so it goes
     * 1, 2, 4 … 64, 128, and the longest short wait is 500 × 128 = 64,000 ms.
     */
    public static final int DEFAULT_BACK_OFF_PAUSE = 500;
    public static final int DEFAULT_BACK_OFF_MULTIPLIER = 1;
    public static final int MAXIMUM_BACK_OFF_MULTIPLIER_RESULT = 120;
    public static int backOffPause = 500;
    public static int backOffMultiplier = 1;
    /**
     * Range in milliseconds for the long random pause (5 s to 10 min). It is chosen once
     * registration has been failing for more than `MILLISECONDS_BEFORE_BACKOFF` (60 s).
     */
    private static final int MIN_BACK_OFF = 5000;
    private static final int MAX_BACK_OFF = 600000;

    /**
     * Static so that `doInBackground` can release the locks acquired in `acquireWifiAndWakeLocks`
     * when its loop ends.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static final int MILLISECONDS_BEFORE_BACKOFF = 60000;
    private static final int NO_CARBON_COPY_NUMBER = 0;

    /**
     * Runs until `Shutdown` clears `shouldWork`. Each pass closes any old socket, registers, then
     * polls the socket every 100 ms until an error, a reconnect request or a five-minute
     * re-registration deadline. It then publishes the status and waits out the back-off before the
     * next pass. It returns -1 whenever the loop ends.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        Thread.currentThread().setName("RegistrationThread");
        // The poller thread starts first, so downloads queued during the first poll already have a
        // consumer.
        startLongMessageDownloadablePoller();

        acquireWifiAndWakeLocks();

        // The back-off values are static and may still hold values from an earlier task, so each
        // new task starts from the defaults.
        backOffPause = DEFAULT_BACK_OFF_PAUSE;
        backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
        boolean isRefresh;
        // Zero means "never connected". If the very first registration fails, now − 0 exceeds
        // 60,000 ms, so the long random pause is chosen straight away.
        long lastSuccessfulConnectTime = 0L;
        while (shouldWork) {
            try {
                // try to connect
                if (networkAvailable && shouldRegister) {
                    // Each attempt starts on a fresh connection; a socket left from the last pass
                    // is closed so it is never polled again.
                    if (v2Socket != null) {
                        v2Socket.Close();
                        v2Socket = null;
                    }
                    // Sets the forced re-registration deadline: 300,000 ms, or five minutes, after
                    // this attempt starts. Once it passes, the inner loop breaks and the outer
                    // loop registers again.
                    long nextRegisterTime = System.currentTimeMillis() + 300000L;
                    V2Port = Preferences.getInt(Preference.BasePort);
                    V2ServerIP = DNSHelper.ipFromNodeId(Preferences.getLong(Preference.NodeID));
                    shouldReconnect = false;
                    // A refresh registration is requested until one succeeds, because
                    // `ProcessRegistration` sets `RegisterRefreshCompleted` only after an OK reply
                    // with `isRefresh` true.
                    isRefresh = !Preferences.getBoolean(Preference.RegisterRefreshCompleted);
                    boolean success = ProcessRegistration(isRefresh, false);
                    if (success) {
                        lastSuccessfulConnectTime = System.currentTimeMillis();

                        // A success resets both back-off values, so a later failure begins again
                        // at 500 ms × 1 rather than continuing a long pause.
                        backOffPause = DEFAULT_BACK_OFF_PAUSE;
                        backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
                        Session.logMessage(logTag, "backOffPause: reset the back off pause now that we have successfully registered: " + backOffPause);

                        shouldReconnect = false;

                        publishProgress(new String[]{InstructionHideWarning});
                        // Polling loop. A positive byte count goes to `ProcessData`, zero just
                        // refreshes the settings screen, and a negative count marks a broken
                        // socket and breaks. A false return from `ProcessData` also breaks, which
                        // makes the outer loop reconnect.
                        while (shouldWork) {
                            if (networkAvailable && shouldRegister) {
                                if (v2Socket != null) {
                                    int bytesAvail = v2Socket.IsAvailable();
                                    if (bytesAvail > 0) {
                                        if (!ProcessData(v2Socket)) {
                                            Session.logMessage(logTag, "ProcessData() failed. Breaking inner loop...");
                                            break;
                                        }
                                    } else if (bytesAvail == 0) {
                                        // acceptable
                                        SettingsFragment.UpdateScreen();
                                    } else if (bytesAvail < 0) {   // broken socket
                                        Session.logMessage(logTag, "IsAvailable() detected broken socket. Reconnecting...");
                                        break;
                                    }

                                    // Only clears the request flag set by `SetShouldPing`.
                                    if (ShouldPing) {
                                        ShouldPing = false;
                                    }

                                } else {
                                    break;
                                }

                                // `shouldReconnect` may be set from another thread through
                                // `SetShouldReconnect`. The 100 ms sleep bounds how quickly the
                                // request or the expired deadline is noticed.
                                if (shouldReconnect || nextRegisterTime < System.currentTimeMillis()) {
                                    Session.logMessage(logTag, "ShouldReconnect / Registration period expired has been set. Breaking inner loop...");
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {
                                        Session.logMessage(logTag, "100ms Sleep failed in RegistrationThread.", ex);
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } else {// register failed
                        // A failed registration only enters the long pause when two things hold:
                        // the last success was over 60 s ago, and no long pause is already set,
                        // which is checked by `backOffPause` still being the default. An ongoing
                        // failure streak therefore keeps the same random pause instead of drawing
                        // a new one each pass.
                        shouldReconnect = true;
                        Session.logMessage(logTag, "ProcessRegistration() failed.");
                        if ((System.currentTimeMillis() - lastSuccessfulConnectTime > MILLISECONDS_BEFORE_BACKOFF) && (backOffPause == DEFAULT_BACK_OFF_PAUSE)) {
                            backOffPause = randomIntInRange(MIN_BACK_OFF, MAX_BACK_OFF);
                            backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
                            Session.logMessage(logTag, "Registration has been failing for longer than " + MILLISECONDS_BEFORE_BACKOFF + ", setting backOffPause to " + backOffPause);
                        }
                    }
                }
                // Runs after every pass, successful or not. It publishes a user status: -6 with no
                // server address; 1 when offline, without a socket or in do-not-disturb; otherwise
                // 200. Every case except 200 also shows the connection warning.
                try {
                    if (Strings.isNullOrEmpty(V2ServerIP)) {
                        ServerHub.userInfo.setUserStatus(-6);
                        publishProgress(new String[]{InstructionShowWarning});
                    } else if (!networkAvailable || v2Socket == null || Preferences.getBoolean(Preference.DoNotDisturb)) {
                        ServerHub.userInfo.setUserStatus(1);
                        publishProgress(new String[]{InstructionShowWarning});
                    } else {
                        ServerHub.userInfo.setUserStatus(200);
                    }
                    SettingsFragment.UpdateScreen();
                    // Do not increase the back off multiplier while waiting out a long pause
                    if (backOffPause > DEFAULT_BACK_OFF_PAUSE) {
                        // A long pause is slept in 500 ms steps until the measured elapsed time
                        // reaches `backOffPause`, and the multiplier is left alone.
                        long startTime = System.currentTimeMillis();
                        long pauseTime = 0;
                        while (pauseTime < backOffPause) {
                            Thread.sleep(DEFAULT_BACK_OFF_PAUSE);
                            pauseTime = System.currentTimeMillis() - startTime;
                        }
                    } else {
                        // Short back-off sleeps in steps of `backOffPause` until `backOffPause ×
                        // backOffMultiplier` ms have passed. For example, with 500 and 4 it sleeps
                        // four or more 500 ms steps, about 2000 ms, and then the multiplier
                        // becomes 8.
                        long startTime = System.currentTimeMillis();
                        long pauseTime = 0;
                        while(pauseTime < (backOffPause * backOffMultiplier)) {
                            Thread.sleep(backOffPause);
                            pauseTime = System.currentTimeMillis() - startTime;
                        }
                        if(backOffMultiplier < MAXIMUM_BACK_OFF_MULTIPLIER_RESULT){ backOffMultiplier *= 2; }
                    }
                } catch (InterruptedException ex) {
                    Session.logMessage(logTag, backOffPause + "ms Sleep failed in RegistrationThread.", ex);
                }
            } catch (IOException ex) {
                // An IOException skips the normal status and back-off block and waits one
                // `backOffPause` before retrying.
                Session.logMessage(logTag, "IOException in RegistrationThread", ex);
                try {
                    Thread.sleep(backOffPause);
                } catch (InterruptedException iex) {
                    Session.logMessage(logTag, backOffPause + "ms Sleep failed in RegistrationThread.", iex);
                }
            } catch (Exception ex) {
                // Any other exception is logged and the loop retries at once, with no sleep.
                Session.logMessage(logTag, "Generic Exception in RegistrationThread", ex);
            }
        }

        // Both locks were created not reference-counted, so one `release()` each frees them
        // however many times `acquire` ran.
        Session.logMessage(logTag, "Releasing wifi and wake locks");
        wifiLock.release();
        wakeLock.release();

        // Leaves the connection warning visible after the loop stops, since the device is no
        // longer registered.
        publishProgress(new String[]{InstructionShowWarning});
        Session.logMessage(logTag, "+++ Leaving the loop! +++");

        return -1;
    }

    /**
     * Returns a pseudorandom int between min and max.
     * @param min inclusive lower bound
     * @param max inclusive upper bound
     * @return pseudorandom result
     */
    public int randomIntInRange(int min, int max) {

        Random rand = new Random();
        // `nextInt(bound)` returns 0 to bound − 1, so adding `min` gives min to max inclusive. For
        // example, (5000, 600000) draws from 595,001 values, giving 5000 to 600000.
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Keeps the CPU awake and Wi-Fi in high-performance mode for the lifetime of the loop. Each
     * lock is acquired only if not already held, and both are non-reference-counted so a single
     * release undoes them.
     */
    private void acquireWifiAndWakeLocks() {    // Keep the CPU and wifi on while registered
        wakeLock = ((PowerManager)Session.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistrationThreadWakeLock" );
        wakeLock.setReferenceCounted(false);
        if ( !wakeLock.isHeld() ) {
            wakeLock.acquire();
        }
        wifiLock = ((WifiManager)Session.getContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock( WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RegistrationThreadWifiLock" );
        wifiLock.setReferenceCounted(false);
        if ( !wifiLock.isHeld() ) {
            wifiLock.acquire();
        }
    }

    /**
     * Runs this object's `run()` on its own thread. `shutdown()` here lets that one task keep
     * running but accepts no more, so the thread ends once `run()` returns after `shouldWork` is
     * cleared.
     */
    private void startLongMessageDownloadablePoller() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
        executor.shutdown();
    }

    /**
     * Maps each instruction code to a screen action. `InstructionNotifyAdvert` expects the contact
     * number at index 1. `InstructionNotifyUser` expects contact number, message text and an
     * optional group number or email at indexes 1–3, and is ignored with fewer than three values.
     * Unknown codes do nothing.
     */
    @Override
    protected void onProgressUpdate(String... vals) {
        super.onProgressUpdate(vals);
        if (vals.length >= 1) {
            String instruction = vals[0];
            if (instruction.equalsIgnoreCase(InstructionUpdateStatus)) {
                SettingsFragment.UpdateScreen();
            } else if (instruction.equalsIgnoreCase(InstructionErrorSDCard)) {
                MainActivity.ShowMessageWithOk(AppStrings.Error_SD_Card);
            } else if (instruction.equalsIgnoreCase(InstructionUpdateConversations)) {
                MessageConversationsFragment.UpdateScreen();
            } else if (instruction.equalsIgnoreCase(InstructionShowWarning)) {
                MainActivity.ShowConnectionWarning(true);
            } else if (instruction.equalsIgnoreCase(InstructionHideWarning)) {
                MainActivity.ShowConnectionWarning(false);
            } else if (instruction.equalsIgnoreCase(InstructionNotifyAdvert)) {
                String contactNumber = vals[1];
                UserNotification.NotifyAdvertMessage(Session.getContext(), contactNumber);
            } else if (instruction.equalsIgnoreCase(InstructionNotifyUser)) {
                //Notify the user when receiving a new text message
                if (vals.length >= 3) {
                    String contactNumber = vals[1];
                    String message = vals[2];
                    String groupNumber = "";
                    if (vals.length > 3) {
                        // Only a fourth value starting with "00999" or "999" is taken as a group
                        // number. For example, "00999123" selects the group, and the later
                        // `Long.parseLong` turns it into 999123.
                        if (vals[3].startsWith("00999") || vals[3].startsWith("999")) {
                            groupNumber = vals[3];
                        }
                    }
                    // Mute preferences are keyed per conversation: a group message uses
                    // "NotificationsEnabled" plus the group number, and any other uses the contact
                    // number.
                    String conversationKeyForDisplayAndPrefs = "NotificationsEnabled" + (Strings.isNullOrEmpty(groupNumber) ? contactNumber : groupNumber);
                    boolean notificationsForConversationAreNotMuted = Preferences.getBoolean(conversationKeyForDisplayAndPrefs);

                    boolean messagesViewInVisible = MessagesActivity.IsHidden;

                    String addressBookNameOrContactNumber = "";
                    // A fourth value that is an email address, from an inbound email, is shown as
                    // the notification title instead of the contact number.
                    if (vals.length > 3 && ViewContactActivity.isAnEmailAddress(vals[3])) {
                        addressBookNameOrContactNumber = vals[3];
                    }
                    if (Strings.isNullOrEmpty(addressBookNameOrContactNumber)) {
                        addressBookNameOrContactNumber = contactNumber;
                    }

                    // An empty open-conversation user ext becomes "0", and an empty `groupId`
                    // becomes 0, so the comparisons below never parse an empty string.
                    String userExtOfCurrentConversation = MessagesActivity.GetContactUserext();
                    if (Strings.isNullOrWhitespace(userExtOfCurrentConversation)) {
                        userExtOfCurrentConversation = "0";
                    }
                    long groupIdOfCurrentConversation = Long.parseLong(Strings.isNullOrWhitespace(MessagesActivity.groupId) ? "0" : MessagesActivity.groupId);
                    boolean thisMessageNumberIsNotTheSameAsCurrentlyOpenDialogue;
                    if (Strings.isNotNullAndNotEmpty(groupNumber)) {
                        thisMessageNumberIsNotTheSameAsCurrentlyOpenDialogue = Long.parseLong(groupNumber) != groupIdOfCurrentConversation;
                    } else {
                        thisMessageNumberIsNotTheSameAsCurrentlyOpenDialogue = !Session.ReplaceInvalidDigits(contactNumber).equals(userExtOfCurrentConversation);
                    }
                    // Reduces to: not muted and (messages view hidden or message not for the open
                    // conversation). For example, with group 999123 open and visible, a message
                    // for 999123 is not notified but still refreshes the screens.
                    boolean shouldShowNotification = notificationsForConversationAreNotMuted && (messagesViewInVisible || (!messagesViewInVisible && thisMessageNumberIsNotTheSameAsCurrentlyOpenDialogue));
                    if (shouldShowNotification) {
                        String messageForNotification = message;
                        // Text starting with "<B>" loses everything through the first newline, and
                        // "<BR/>" becomes a newline. For example, "<B>Subject:
                        // Hi\nline1<BR/>line2" is shown as "line1\nline2".
                        if ((messageForNotification != null) && messageForNotification.startsWith("<B>")) {
                            messageForNotification = messageForNotification.substring((messageForNotification.indexOf('\n')) + 1).replace("<BR/>", "\n");
                        }
                        UserNotification.NotifyTextMessage(Session.getContext(), Strings.isNullOrEmpty(groupNumber) ? addressBookNameOrContactNumber : groupNumber, messageForNotification);
                        // Both branches publish `InstructionShowMessages`, so the conversation
                        // list and message view refresh whether or not a notification was shown.
                        publishProgress(new String[]{InstructionShowMessages});
                    } else {
                        //Update the conversation chat
                        publishProgress(new String[]{InstructionShowMessages});
                    }
                }
            } else if (instruction.equalsIgnoreCase(InstructionShowMessages)) {
                MessageConversationsFragment.UpdateScreen();
                MessagesActivity.UpdateScreen();
            }
        }
    }

    /**
     * Only logs the result before the base-class handling; the loop's exit work is done at the end
     * of `doInBackground`.
     */
    @Override
    protected void onPostExecute(Integer result) {
        Session.logMessage(logTag, "onPostExecute() Called with " + result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        Session.logMessage(logTag, "onCancelled() Called");
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Integer result) {
        Session.logMessage(logTag, "onCancelled(result) Called with " + result);
        super.onCancelled(result);
    }

    /**
     * Reads one pushed packet from `socket`, always the registration socket in the shown caller.
     * It returns false when the polling loop should break and reconnect: a cancel, a read timeout
     * or IO error, a call whose bytes could not be read, or a call reply with protocol value 6.
     * Byte 5 of the header selects the path, and each path reads the rest of its fixed-size block
     * into the same 2048-byte buffer.
     */
    protected boolean ProcessData(TCPSocket socket) {

        boolean bReturn = true;
        byte[] socketData = new byte[2048];
        //get the messagetype.
        int nRead = 0;

        try {
            //always look for at least the header
            nRead = socket.Receive(socketData, MiniHeader.Length, 0);
            int instruction = socketData[5];

            // A first byte of 5 is a cancel. Storing do-not-disturb and clearing `shouldRegister`
            // means the outer loop will not register again until a setter re-enables it.
            if (socketData[0] == 5) {
                Session.logMessage(logTag, "Cancel received from server. Disable Auto-register.");
                Preferences.setBoolean(Preference.DoNotDisturb, true);
                shouldRegister = false;
                Session.logMessage("CancelReceived", "Bytes Out: " + socket.GetByteCountOut());
                Session.logMessage("CancelReceived", "Bytes In : " + socket.GetByteCountIn());
                return false;
            } else if (instruction == 60) {
                // this is an AdminCheckIfRegisteredCommand
                // and it will come in as follows:
                // 1. byte 0x3c
                // 2. byte sub-instruction -- for instance, 0x12 is a 'share online status' packet
                // 3. byte data-size -- a 16 bit int that indicates the size of the data part, if any
                // 4. the actual generic data, if any
                byte adminCommand = socket.ReadByte();
                // The two-byte size is read big-endian, the default for `ByteBuffer`. For example,
                // bytes 0x01 0x00 give 256. A value above 32767 reads as negative and no payload
                // is read.
                byte[] genericDataSize = new byte[2];
                socket.Receive(genericDataSize, 2, TCPSocket.ReceiveTimeout);
                ByteBuffer wrapped = ByteBuffer.wrap(genericDataSize);
                short num = wrapped.getShort();
                if(num > 0) {
                    byte[] genericData = new byte[num];
                    v2Socket.Receive(genericData, num, TCPSocket.ReceiveTimeout);
                    DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
                    String obfuscatedDataString = new String(dataMessageObfuscator.deObfuscateByteArray(genericData), "UTF-8");
                    PollingSocketRequest checkIfRegisteredCommand = new PollingSocketRequest();
                    checkIfRegisteredCommand.parseJson(obfuscatedDataString, false);
                    ServerHub.PrintDataUsage("AdminCommand (CheckIfRegistered)", socket, MinUnitsType.Tcp, DataCoefType.Default);
                }
                // Only sub-instruction 0x12 gets a reply: 0x12 if the user shares online status,
                // 0x17 otherwise.
                if(adminCommand == 0x12) {
                    if (Preferences.getBoolean(Preference.ShareOnlineStatus)) {
                        socket.Send((byte) 0x12);
                    } else {
                        socket.Send((byte) 0x17);
                    }
                }
                Session.logMessage("AdminCommand", "Bytes Out: " + socket.GetByteCountOut());
                Session.logMessage("AdminCommand", "Bytes In : " + socket.GetByteCountIn());
            }

            else if (instruction == 8 || instruction == 10) {
                Session.logMessage(logTag, "Incoming Data Message.  Instruction: " + instruction);
                // `nRead` already counts the header bytes. Receiving continues at that offset
                // until 56 bytes are in the buffer, the size `handleIncomingMessage` parses with
                // `PushDataHeader`.
                while (nRead < 56) {
                    nRead += socket.Receive(socketData, nRead, 56 - nRead, TCPSocket.ReceiveTimeout);
                }
                handleIncomingMessage(socketData, instruction);
            } else if (instruction == 9) {
                Session.logMessage(logTag, "Incoming Data Message Ack.");
                // Acks use a 44-byte block, read the same way before `PushAck` parses it.
                while (nRead < 44) {
                    nRead += socket.Receive(socketData, nRead, 44 - nRead, TCPSocket.ReceiveTimeout);
                }
                handleIncomingAck(socketData);
            } else {
                // We assume this is a call and process it
                Session.logMessage(logTag, "(1) Incoming Call!");
                // Anything not matched above is treated as a call and read up to 53 bytes. A
                // failure here returns false, which forces a reconnect, instead of throwing to the
                // outer handler.
                while (nRead < 53) {
                    try {
                        Session.logMessage(logTag, "(2) Read call bytes");
                        nRead += socket.Receive(socketData, nRead, (53 - nRead), TCPSocket.ReceiveTimeout);
                    } catch (Exception ex) {
                        //if we get here it is probably not a call but got confused somewhere.... this may not be a real error
                        Session.logMessage(logTag, "Error processing incoming call ... may not even have been a call.  instruction was " + instruction, ex);
                        return false;
                    }
                }
                NodeStatus status = handleIncomingCall(socketData, instruction);
                Session.logMessage(logTag, "Call handled with reply " + status.getProtocolValue());
                // Protocol value 6 from the call handling breaks the polling loop. Value 4 is
                // recorded as a missed call and produces a missed-call notification.
                if (status.getProtocolValue() == 6) {
                    return false;
                }
                if (status.getProtocolValue() == 4) {
                    //Handle missed call
                    //Extract the number before overwriting
                    long recipAlias = Session.getAliasMappedToUserExt(Long.valueOf(ServerHub.callDetails.GetPhoneNumber()));
                    String completeInboundPhoneNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(recipAlias));

                    Session.SaveNumberToDb(new RecentCall(CallType.MISSED, completeInboundPhoneNumber, 0, 0, 0));
                    UserNotification.NotifyMissedCall(Session.getContext(), completeInboundPhoneNumber);
                }

                ServerHub.PrintDataUsage("IncomingCall", socket, MinUnitsType.Tcp, DataCoefType.RealTime);
            }
        } catch (SocketTimeoutException ex) {
            // Both handlers return false so the polling loop breaks and the outer loop
            // re-registers on a fresh socket.
            Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
            bReturn = false;
        } catch (IOException ex) {
            Session.logMessage(logTag, "Timout during ProcessData() receive.", ex);
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Finishes reading an ack: the optional payload is read and decoded, then the ack is answered.
     * A header id already in `recentAcks` is answered OK without counting again. A new one is
     * counted through `Session.incrementAckCount`, and if that returns false the answer is Error.
     * With no SD card the answer is byte 5 and nothing is counted.
     */
    protected void handleIncomingAck(byte[] pollingSocketData) throws IOException {
        PushAck pushAck = new PushAck(pollingSocketData);
        short num = pushAck.getGenericDataSize();
        if(num > 0) {
            byte[] genericData = new byte[num];
            v2Socket.Receive(genericData, num, TCPSocket.ReceiveTimeout);
            DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
            String obfuscatedDataString = new String(dataMessageObfuscator.deObfuscateByteArray(genericData), "UTF-8");
            pushAck.parseGenericData(obfuscatedDataString);
        }
        Session.logMessage(logTag, pushAck.toString());
        CallManager.UpdateLastActive();

        // Only take the ack if an SD card is available
        if (!FileSystem.IsSDCardAvailable()) {
            publishProgress(new String[]{InstructionErrorSDCard});
            v2Socket.Send((byte) 5);
        } else {

            // Count each ack only once per header id
            boolean updateCount;
            // `recentAcks` is checked before counting, so a resent ack with the same header id
            // never increments the count twice.
            if(recentAcks.contains(pushAck.getHeaderId())) {
                updateCount = false;
            } else {
                updateCount = Session.incrementAckCount(pushAck.getMessageId());
            }

            if (!updateCount && !recentAcks.contains(pushAck.getHeaderId())) {
                v2Socket.Send(NodeStatus.Error.getProtocolValue());

                // The header id is recorded whichever reply was sent, so a retry of an ack that
                // got Error is later answered OK.
                recentAcks.add(pushAck.getHeaderId());
            } else {
                v2Socket.Send(NodeStatus.OK.getProtocolValue());
                recentAcks.add(pushAck.getHeaderId());
            }

            // `Session.typingSignal` drives the typing indicator: any value of 0 or more means a
            // typing/seen state is present, and exactly 1 means typing.
            boolean containsTypingSignal = Session.typingSignal >= 0 ? true : false;
            publishProgress(new String[]{InstructionUpdateConversations});
            publishProgress(new String[]{InstructionShowMessages});
            if(containsTypingSignal) {
                String receivedDateString = Session.messageReceivedDate;
                Date receivedDate = new Date();
                Date sentDate = new Date();
                MessagesActivity.FormatDate(receivedDateString, receivedDateString, receivedDate);
                if(pushAck.getHeaderId() != 0) {
                    MessagesActivity.FormatDateFromHeaderId(pushAck.getHeaderId(), sentDate);
                }

                // The indicator counts as fresh when it arrived less than 5000 ms after it was
                // sent, or apparently before it was sent. For example, sent at 10:00:00 and
                // received at 10:00:03 gives 3000 < 5000, which is fresh; received at 10:00:07 is
                // stale. A header id of 0 leaves the send time at "now".
                boolean sentAndReceivedWithinTimeFrame = ((receivedDate.getTime() - sentDate.getTime() < 5000L) || receivedDate.getTime() < sentDate.getTime());

                boolean isTypingSignal = Session.typingSignal == 1 ? true : false;

                String userExtReceiver = String.valueOf(pushAck.getRecipientUserExt());
                String userExtSender = MessagesActivity.GetContactUserext();
                if (Strings.isNullOrEmpty(userExtSender)) {
                    userExtSender = "";
                } else {
                    // The open conversation's user ext has invalid digits replaced and is then
                    // parsed as a long to strip leading zeros, so "00123" matches a recipient ext
                    // of "123". Anything unparseable becomes "" and matches no recipient.
                    userExtSender = Session.ReplaceInvalidDigits(userExtSender);
                }
                try {
                    userExtSender = String.valueOf(Long.parseLong(userExtSender));
                } catch (Exception e) {
                    userExtSender = "";
                }

                // The typing indicator is shown when the open conversation is a group chat, or
                // when its user ext equals the ack's recipient.
                boolean messageIsAppropriateToBeShownOnCurrentMessageActivity = (GroupTextMessage.IsGroupMessage(MessagesActivity.GetContactUserext()) || userExtSender.equals(userExtReceiver));
                if (messageIsAppropriateToBeShownOnCurrentMessageActivity && isTypingSignal && sentAndReceivedWithinTimeFrame) {
                    MessagesActivity.typingHandler.sendMessage(Message.obtain(null, 0, AppStrings.Text_Typing));
                }

                long chatid = Session.GetConversationId(userExtReceiver);
                Session.UpdateChatLatestMessageDate(chatid, Convert.GetGMTString(pushAck.getReceivedDate()));

                //Clear typing status when message received and typing and seen are false
                if (userExtSender.equals(userExtReceiver) && !isTypingSignal) {
                    // A non-typing signal for the open conversation clears its typing status
                    // through `seenHandler`.
                    MessagesActivity.seenHandler.sendMessage(Message.obtain());
                }
            }

            // Successfully received push ack so log the usage
            ServerHub.PrintDataUsage("PushAck", v2Socket, MinUnitsType.Tcp, DataCoefType.Default);
        }
    }

    /**
     * Routes the notify through the shared `CallManager.registrationThread`, not necessarily this
     * instance. The empty fourth value means `onProgressUpdate` treats the message as neither a
     * group message nor an email.
     */
    public void handleGeneratedMessage(String number, String message) {
        publishProgress(new String[]{InstructionUpdateConversations});
        CallManager.registrationThread.publishProgress(new String[]{InstructionNotifyUser, number, message, ""});
    }

    /**
     * Reads the optional payload of a 56-byte push header, then lets `DownloadMessage` accept or
     * refuse the message. If a message object comes back, the user is notified now when its
     * content is ready. Otherwise its future goes on `longDownloadNotificationQueue` for `run()`.
     * A null result, such as a refused or duplicate push, produces no notification.
     */
    protected void handleIncomingMessage(byte[] pollingSocketData, int instruction) throws IOException {

        PushDataHeader pushData = new PushDataHeader(pollingSocketData);
        short num = pushData.getGenericDataSize();
        if(num > 0) {
            byte[] genericData = new byte[num];
            v2Socket.Receive(genericData, num, TCPSocket.ReceiveTimeout);
            DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
            String obfuscatedDataString = new String(dataMessageObfuscator.deObfuscateByteArray(genericData), "UTF-8");
            pushData.parseGenericData(obfuscatedDataString);
        }
        CallManager.UpdateLastActive();

        // Only take the message if an SD card is available
        if (!FileSystem.IsSDCardAvailable()) {
            publishProgress(new String[]{InstructionErrorSDCard});
            // Without an SD card the push is refused with byte 5 before any message bytes are
            // read, so `DownloadMessage` is never called.
            v2Socket.Send((byte) 5);
        } else {

            IDbMessage newMessage = DownloadMessage(pushData);
            String contactNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(pushData.getCallerId()));

            if (newMessage != null) {
                // The sentinel messages, and any message without a pending future, were handled
                // inside `DownloadMessage`, so they are notified straight away. Adverts use the
                // advert notification.
                if (newMessage == DbMessage.NEW_JOINER_MESSAGE || newMessage == DbMessage.RECALL_MESSAGE || newMessage == DbMessage.TYPING_MESSAGE
                        || newMessage.getFutureMessageResult() == null) {
                    publishProgress(new String[]{InstructionUpdateConversations});
                    if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
                        publishProgress(new String[]{InstructionNotifyUser, emailOrContactNumber(contactNumber, newMessage), newMessage.getMessage(), newMessage.getNumber()});
                    } else {
                        publishProgress(new String[]{InstructionNotifyAdvert, emailOrContactNumber(contactNumber, newMessage), newMessage.getMessage(), newMessage.getNumber()});
                    }
                } else {
                    try {
                        // A long download that has already finished is notified here. While the
                        // messages view has a group pretty name set, the notification uses that
                        // view's group id as the contact.
                        if(newMessage.getFutureMessageResult().isDone()){
                            IDbMessage newMessageFinishedDownloading = newMessage.getFutureMessageResult().get();
                            if(newMessageFinishedDownloading != null){
                                publishProgress(new String[]{InstructionUpdateConversations});
                                if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
                                    publishProgress(new String[]{InstructionNotifyUser, Strings.isNotNullAndNotEmpty(MessagesActivity.groupPrettyName) ? MessagesActivity.groupId : emailOrContactNumber(contactNumber, newMessage), newMessageFinishedDownloading.getMessage(), newMessage.getNumber()});
                                } else {
                                    publishProgress(new String[]{InstructionNotifyAdvert, Strings.isNotNullAndNotEmpty(MessagesActivity.groupPrettyName) ? MessagesActivity.groupId : emailOrContactNumber(contactNumber, newMessage), newMessageFinishedDownloading.getMessage(), newMessage.getNumber()});
                                }
                            }
                        } else {
                            // An unfinished download is handed to `run()`, which blocks on it, so
                            // the registration loop never waits for the download.
                            longDownloadNotificationQueue.put(newMessage.getFutureMessageResult());
                        }
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        Session.logMessage(logTag, "Exception while fetching future result for GetDataMessage s", e);
                    }
                }
            }
        }
    }

    private String emailOrContactNumber(String contactNumber, IDbMessage newMessage) {
        // A message beginning "<B>Subject" is an inbound external email, so its own number, the
        // sender address, replaces the caller-derived contact number.
        if (newMessage.getMessage().startsWith("<B>Subject")) {//Its an inbound  email from external
            return newMessage.getNumber();
        } else {
            return contactNumber;
        }
    }

    /**
     * Loop for the poller thread. The poll times out after `TCPSocket.ReceiveTimeout` ms so
     * `shouldWork` is rechecked even when the queue is empty. `get()` then blocks until that
     * download completes, and the message is notified with its own number as both contact and
     * fourth value.
     */
    @Override
    public void run() {
        while (shouldWork) {
            try {
                Future<IDbMessage> newFuture = longDownloadNotificationQueue.poll(TCPSocket.ReceiveTimeout, TimeUnit.MILLISECONDS);
                if (newFuture != null) {
                    IDbMessage newMessage = newFuture.get();
                    if (newMessage != null) {
                        publishProgress(new String[]{InstructionUpdateConversations});
                        if (newMessage.getType() != DataMessageSegmentType.Advert.getProtocolValue()) {
                            publishProgress(new String[]{InstructionNotifyUser, newMessage.getNumber(), newMessage.getMessage(), newMessage.getNumber()});
                        } else {
                            publishProgress(new String[]{InstructionNotifyAdvert, newMessage.getNumber(), newMessage.getMessage(), newMessage.getNumber()});
                        }
                    }
                }
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Session.logMessage(logTag, "Exception while polling progress for GetDataMessage s", e);
            }
        }
    }

    /**
     * Handles a push header and returns the stored message, a sentinel, a `DbMessage` wrapping a
     * pending download future, or null. Instruction 8 carries the data on this socket. Instruction
     * 10 means the data must be fetched from the sender's node. Every exit runs the data-usage
     * print in `finally`, and IOExceptions are logged and rethrown to `ProcessData`.
     */
    protected IDbMessage DownloadMessage(PushDataHeader pushData) throws IOException {
        try {

            int nReceivedTotal = 0;
            int nDataSize = pushData.GetFileSize();
            long greatestHeaderId = Session.getGreatestHeaderId();
            boolean messageIdAlreadyExisitingInIncomingTable = Session.isMessageIdExistingIncoming(pushData.GetMessageId());
            // Instruction 8 data is accepted only if its header id is newer than any seen and its
            // message id is not already stored. The greatest id is recorded before the data is
            // read. An older or duplicate push gets `NodeStatus.No` and null.
            if (nDataSize > 0 && pushData.GetInstruction() == 8) {
                if (pushData.GetHeaderId() > greatestHeaderId && !messageIdAlreadyExisitingInIncomingTable) {
                    Session.UpdateGreatestHeaderId(pushData.GetHeaderId());
                    v2Socket.Send(NodeStatus.OK.getProtocolValue());


                    byte[] messageData = new byte[nDataSize];

                    int receivedType = DataMessageSegmentType.Unknown.getProtocolValue();
                    // Read the data bytes
                    int nReadBlock = 0;
                    // Keeps receiving into the remaining part of `messageData` until exactly
                    // `GetFileSize()` bytes have arrived.
                    while (nReceivedTotal < nDataSize) {
                        nReadBlock = v2Socket.Receive(messageData, nReceivedTotal, (nDataSize - nReceivedTotal), TCPSocket.ReceiveTimeout);
                        nReceivedTotal += nReadBlock;
                    }

                    // de-obfuscate the message data
                    DataMessageObfuscator obfuscator = new DataMessageObfuscator();
                    // Decoding happens only after the full payload is in, because the decode step
                    // is given the whole array.
                    messageData = obfuscator.deObfuscateByteArray(messageData);

                    Calendar calendarObject = pushData.getReceivedDate();
                    String currentDateTimeString = Convert.GetGMTString(calendarObject);
                    // The caller id may come from the header or the message segments, so every
                    // later lookup and stored sender uses `callerNumber`, not
                    // `pushData.getCallerId()`.
                    long callerNumber = dataMessageSegmentHelper.determineCallerId(pushData, messageData);
                    String callerNumberString = Long.toString(callerNumber);

                    //Create new Data Message
                    RawDataMessage_v2 dataMessage = new RawDataMessage_v2(callerNumberString, messageData);

                    DataMessage message = dataMessage.GetMessage(callerNumberString);
                    boolean isCarbonCopy = dataMessageSegmentHelper.determineIsCarbonCopyFromCarbonCopySegment(messageData, callerNumber, pushData.GetRecipientUserExt(), dataMessage);
                    // A carbon copy is stored against the number from its carbon-copy segment
                    // instead of the caller. `NO_CARBON_COPY_NUMBER` (0) fills the field
                    // otherwise.
                    long carbonCopyNumber = isCarbonCopy ? dataMessageSegmentHelper.determineCarbonCopyFromCarbonCopyNumber(messageData, callerNumber, pushData.GetRecipientUserExt(), dataMessage) : NO_CARBON_COPY_NUMBER;
                    byte responseToReadReceiptSegment = dataMessageSegmentHelper.determineResponseFromReceiptSegment(messageData, callerNumber, pushData.GetRecipientUserExt(), dataMessage, isCarbonCopy);
                    // The read-receipt reply byte is sent before the message is parsed further, so
                    // the sender gets its answer even when the message is null or a control type.
                    v2Socket.Send(responseToReadReceiptSegment);

                    if (message == null) {
                        //Got Ack or no and not wanting anything else.
                        return null;
                    }

                    long dbId;
                    String messageString = message.toString();
                    byte messageType = message.GetType();
                    int messageStatus = 0;
                    String path = message.GetPath();
                    String from = message.GetFrom();
                    long userext = callerNumber;
                    dbId = -1;

                    //Create a new message object with the data given in the signal.
                    IDbMessage dbMessage = null;

                    // A metadata request only marks that this caller is owed metadata; the message
                    // itself continues down the branches below.
                    if(dataMessageSegmentHelper.containsMetaDataRequest(dataMessage)){
                        Session.markMetaDataNeedsToBeSentForUserExt(callerNumber);
                    }

                    // The branches are tested in this order, and the first match wins. Email,
                    // group-chat and plain messages are written to the database. Recall,
                    // typing/seen, metadata, progress-media and new-joiner messages return early
                    // without the shared advert and chat updates at the end.
                    if (dataMessageSegmentHelper.isIncomingEmail(dataMessage)) {
                        // Inbound emails are never carbon copies. They are stored with `EmailFrom`
                        // as the type and the email sender as the number, and their chat is looked
                        // up by destination ext.
                        isCarbonCopy = false;
                        messageType = DataMessageSegmentType.EmailFrom.getProtocolValue();
                        DataMessageIncomingEmail incomingEmailSegment = (DataMessageIncomingEmail) message;
                        dbMessage = new DbMessage(incomingEmailSegment.getEmailFrom(),
                                0,
                                messageString,
                                messageType,
                                currentDateTimeString,
                                messageStatus,
                                true/*inbound*/,
                                path,
                                incomingEmailSegment.getEmailSubject(), pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
                        dbId = Session.WriteMessageToDb(dbMessage);
                        long chatid = Session.GetConversationId(incomingEmailSegment.GetDestinationExt());
                        if (from != null)
                            Session.UpdateChatFromField(chatid, from);
                        Session.UpdateChatLatestMessageDate(chatid, currentDateTimeString);
                    } else if (dataMessageSegmentHelper.isRecallMessage(dataMessage)) {
                        dataMessageSegmentHelper.handleIncomingRecallMessage(message, pushData);
                        dbMessage = DbMessage.RECALL_MESSAGE;
                        return dbMessage;
                    } else if (dataMessageSegmentHelper.isTypingOrSeenMessage(dataMessage)) {
                        DataMessageTypingOrSeen typingSignal = (DataMessageTypingOrSeen) message;
                        Session.logMessage(logTag, "TypingOrSeen: Received. TypingAndSeen: " + typingSignal.getTypingOrSeenSegment().getTypingAndSeen());
                        Date receivedDate = new Date();
                        Date sentDate = new Date();
                        MessagesActivity.FormatDate(currentDateTimeString, currentDateTimeString, receivedDate);
                        if(pushData.GetHeaderId() != 0) {
                            MessagesActivity.FormatDateFromHeaderId(pushData.GetHeaderId(), sentDate);
                        }

                        // Same freshness rule as for acks: fresh if received less than 5000 ms
                        // after sending, or before it. A header id of 0 leaves the send time at
                        // "now".
                        boolean sentAndReceivedWithinTimeFrame = ((receivedDate.getTime() - sentDate.getTime() < 5000L) || receivedDate.getTime() < sentDate.getTime());

                        boolean isTypingSignal = typingSignal.getTypingOrSeenSegment().getTypingAndSeen();
                        String userExtReceiver = "";
                        // A typing signal in a group is matched against the group id; otherwise it
                        // is matched against the destination ext.
                        if (dataMessageSegmentHelper.isNewGroupMessage(dataMessage)) {
                            userExtReceiver = dataMessageSegmentHelper.determineGroupId(dataMessage);
                        } else {
                            userExtReceiver = message.GetDestinationExt();
                        }
                        String userExtSender = MessagesActivity.GetContactUserext();
                        if (Strings.isNullOrEmpty(userExtSender)) {
                            userExtSender = "";
                        } else {
                            userExtSender = Session.ReplaceInvalidDigits(userExtSender);
                        }
                        try {
                            userExtSender = String.valueOf(Long.parseLong(userExtSender));
                        } catch (Exception e) {
                            userExtSender = "";
                        }

                        if (userExtSender.equals(userExtReceiver) && isTypingSignal && sentAndReceivedWithinTimeFrame) {
                            MessagesActivity.typingHandler.sendMessage(Message.obtain(null, 0, AppStrings.Text_Typing));
                        }

                        long chatid = Session.GetConversationId(userExtReceiver);
                        Session.UpdateChatLatestMessageDate(chatid, Convert.GetGMTString(pushData.getReceivedDate()));

                        //Clear typing status when message received and typing and seen are false
                        if (userExtSender.equals(userExtReceiver) && !isTypingSignal) {
                            MessagesActivity.seenHandler.sendMessage(Message.obtain());
                        }
                        // The message id is recorded even though nothing is written to the
                        // messages table. The returned `dbMessage` is still null here, so the
                        // caller publishes no notification.
                        Session.pushRecentMessageId(pushData.GetMessageId());
                        return dbMessage;
                    } else if (dataMessageSegmentHelper.isMetaDataMessage(dataMessage)) {
                        dbMessage = dataMessageSegmentHelper.handleIncomingMetaData(message, pushData);
                        return dbMessage;
                    } else if (dataMessageSegmentHelper.isProgressMediaMessage(dataMessage)) {
                        dbMessage = dataMessageSegmentHelper.handleIncomingProgressMedia(message, callerNumberString, pushData);
                        return dbMessage;

                    } else if (dataMessageSegmentHelper.isNewJoinerMessage(dataMessage)) {
                        dataMessageSegmentHelper.handleIncomingNewJoinerMessage(message, pushData);
                        return dbMessage;
                    } else if (dataMessageSegmentHelper.isNewGroupMessage(dataMessage)) {
                        // only determine affected user and alter the message body if not creating group -- x is now admin only applies to when a group is changing, not being created
                        // also, only do it if this is a details packet -- group deletion doesn't need this
                        if(!dataMessageSegmentHelper.isCreateGroup(dataMessage) && messageType == DataMessageSegmentType.GroupDetails.getProtocolValue()) {
                            // For a group details change that does not create the group, the
                            // stored and new permission strings are compared to find the affected
                            // member. The message text is then rebuilt so it names that member.
                            Map<Long, Integer> oldMap = GroupAdminSubInstruction.mapFromUserPermissions(Session.GetPermissionStringFromGroupPrettyName(dataMessageSegmentHelper.determineGroupPrettyName(dataMessage)));
                            Map<Long, Integer> newMap = GroupAdminSubInstruction.mapFromUserPermissions(dataMessageSegmentHelper.determineGroupPermissions(dataMessage));
                            String affectedMember = GroupAdminSubInstruction.findAffectedMember(oldMap, newMap);
                            dataMessage.setAffectedMember(affectedMember);
                            message = dataMessage.GetMessage(callerNumberString);
                            messageString = message.toString();
                        }
                        // write a regular message to the db
                        dbMessage = new GroupTextMessage(dataMessageSegmentHelper.determineGroupId(dataMessage), 0,
                                messageString, messageType, currentDateTimeString,
                                currentDateTimeString, messageStatus,
                                true/*inbound*/, path, String.valueOf(callerNumber), pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
                        // Permissions are stored only for a group details message; other group
                        // updates pass an empty permission string.
                        Session.WriteMessageToDb(dbMessage, dataMessageSegmentHelper.determineGroupPrettyName(dataMessage), messageType == DataMessageSegmentType.GroupDetails.getProtocolValue() ? dataMessageSegmentHelper.determineGroupPermissions(dataMessage) : "");
                        if (dataMessageSegmentHelper.isCreateGroup(dataMessage)) {
                            // Confirm joining the newly created group
                            dataMessageSegmentHelper.sendJoinedGroup(dataMessage);
                        }
                    } else if (GroupTextMessage.IsGroupMessage(callerNumberString)) {
                        //Group Chat Messsages
                        dbMessage = new GroupTextMessage(callerNumberString, userext, messageString,
                                messageType, currentDateTimeString, messageStatus,
                                true, path, pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);

                        // A group chat message's conversation key is the group number, and the
                        // individual sender comes from the segment.
                        dbId = Session.WriteMessageToDb(dbMessage, dataMessageSegmentHelper.determineFrom(dataMessage));
                    } else {
                        //Regular Messages
                        dbMessage = new DbMessage(isCarbonCopy ? String.valueOf(carbonCopyNumber) : callerNumberString, 0,
                                messageString, messageType, currentDateTimeString, messageStatus,
                                true/*inbound*/, path, "", pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
                        dbId = Session.WriteMessageToDb(dbMessage);
                    }
                    // Unpack any advert from the message segments and store it
                    dataMessageSegmentHelper.unpackAdvert(message, dbId);

                    // For group updates the chat is keyed by group id instead of the caller, so
                    // the chat-list update below targets the group conversation.
                    if (dataMessageSegmentHelper.isNewGroupMessage(dataMessage)) {
                        callerNumberString = dataMessageSegmentHelper.determineGroupId(dataMessage);
                    }
                    long chatid = Session.GetConversationId(callerNumberString);
                    if (from != null) {
                        Session.UpdateChatFromField(chatid, from);
                    }
                    Session.UpdateChatLatestMessageDate(chatid, currentDateTimeString);
                    return dbMessage;
                } else {
                    v2Socket.Send(NodeStatus.No.getProtocolValue());
                }
            } else if (pushData.GetInstruction() == 10){
                // A repeat push for a header id with a download already running waits up to one
                // second for that executor to finish. If it finished, the map entry is dropped and
                // the greatest id and message-exists check are read again, since the finished
                // download may have changed them.
                long headerId = pushData.GetHeaderId();
                Session.logMessage(logTag, "PushDataHeader for headerId: " + headerId);

                ExecutorService existingExecutorService = getDataMessageThreads.get(headerId);
                boolean executorFinished = false;
                if(existingExecutorService != null) {
                    try {
                        executorFinished = existingExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        executorFinished = true;
                        Thread.currentThread().interrupt();
                    }
                    if(executorFinished) {
                        getDataMessageThreads.remove(headerId);
                    }

                    greatestHeaderId = Session.getGreatestHeaderId();
                    messageIdAlreadyExisitingInIncomingTable = Session.isMessageIdExistingIncoming(pushData.GetMessageId());
                }

                byte continueResult = NodeStatus.OK.getProtocolValue();
                // `&&` binds tighter than `||`, so this asks RetryLater in three cases: an earlier
                // download is still running, the header is newer and its message is not stored, or
                // no earlier download exists and the message is not stored. Otherwise the answer
                // is No. With a download still running it returns null right after asking the
                // sender to retry.
                if(existingExecutorService != null && !executorFinished
                        || headerId > greatestHeaderId && !messageIdAlreadyExisitingInIncomingTable
                        || (existingExecutorService == null && !messageIdAlreadyExisitingInIncomingTable)) {

                    v2Socket.Send(NodeStatus.RetryLater.getProtocolValue());
                    if (existingExecutorService != null && !executorFinished) {
                        return null;
                    }
                } else {
                    Session.logMessage(logTag, "REPLYING NO TO MESSAGE: existingExecutor != null ? " + (existingExecutorService != null) + ", wasFinished: " + executorFinished + ", headerId (" + headerId + ")> greatestHeaderId (" + greatestHeaderId + "): " + (headerId > greatestHeaderId) + ", !messageIdExists" + (!messageIdAlreadyExisitingInIncomingTable));
                    continueResult = NodeStatus.No.getProtocolValue();
                    v2Socket.Send(NodeStatus.No.getProtocolValue());
                }

                TCPSocket getDataMessageSocket;
                long nodeId = pushData.GetSenderNodeId();
                String getDataMessageNodeIp = DNSHelper.ipFromNodeId(nodeId);
                // The message body is fetched from the sender's own node, found from its node id
                // with the same base port as the registration socket.
                getDataMessageSocket = new TCPSocket(getDataMessageNodeIp, Preferences.getInt(Preference.BasePort));
                if(getDataMessageSocket.IsConnected() && continueResult != NodeStatus.No.getProtocolValue()){
                    // Each long download gets its own single-thread executor, registered under the
                    // header id so a repeat push can find it. `shutdown()` only stops new tasks;
                    // the submitted download still runs.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    LongMessageDownloadCallable longMessageDownloadCallable = new LongMessageDownloadCallable(getDataMessageSocket, pushData, continueResult);
                    Future<IDbMessage> downloadingMessage = executor.submit(longMessageDownloadCallable);
                    executor.shutdown();
                    getDataMessageThreads.put(headerId, executor);
                    IDbMessage dbMessage = new DbMessage(downloadingMessage);
                    return dbMessage;
                }
                getDataMessageSocket.Close();
            } else {
                // An empty new data message is refused; other instructions are ignored
                if (nDataSize == 0 && pushData.GetInstruction() == 8) {
                    // Refuses an empty instruction-8 message. An instruction that is neither 8 nor
                    // 10 gets no reply.
                    v2Socket.Send(NodeStatus.No.getProtocolValue());
                }
                return null;
            }
        } catch (IOException ex) {
            Session.logMessage(logTag, "Exception Auto-Downloading Voicemail", ex);
            throw ex;
        } finally {
            ServerHub.PrintMTDataUsage("PushDataMessage", v2Socket);
        }
        return null;
    }

    /**
     * Hands the call setup to `Session.Server` on the registration socket. If routing and ringing
     * both return OK, it normalises the caller number and launches the ringing screen. The status
     * from the first step that is not OK is returned to `ProcessData`.
     */
    protected NodeStatus handleIncomingCall(byte[] pollingSocketData, int instruction) {
        //Delegate function to respective hubs.
        NodeStatus routingReply = Session.Server.ServerRouting(v2Socket, pollingSocketData);
        Session.logMessage(logTag, "(6) Routing completed with " + routingReply);

        NodeStatus status = routingReply;

        if (routingReply != NodeStatus.OK) {
            Session.logMessage(logTag, "(6) ServerRouting Failed - Error Code: " + routingReply);
            return status;
        }
        status = Session.Server.Ringing();
        if (status != NodeStatus.OK) {
            Session.logMessage(logTag, "(13) Ringing Failed - Error Code: " + status);
        } else {
            //Handle Ringing screen
            Session.logMessage(logTag, "(13) Ringing finished with " + status);
            String callerNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(ServerHub.callDetails.GetPhoneNumber());
            ServerHub.callDetails.SetPhoneNumber(callerNumber);
            // Instructions 11 and 12 mark the call as local; every other instruction reaching here
            // is not.
            ServerHub.callDetails.isLocalCall = (instruction == 11) || (instruction == 12);

            Context context = Session.getContext();
            Session.logMessage(logTag, "(14) Showing ringing screen");
            Intent callIntent = new Intent(context, RingingActivity.class);
            callIntent.putExtra("PhoneNumber", callerNumber);
            // `FLAG_ACTIVITY_NEW_TASK` is required to start an activity from a context that may
            // not be an activity.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
        }
        return status;
    }

    /**
     * Returns true at most once per 600-second interval and restarts the interval when it does.
     * `nanoTime` is used so changes to the wall clock do not affect it.
     */
    protected boolean TimeToPing() {
        long time = System.nanoTime();
        if (time > (lastSentPing + PingInterval)) {
            Session.logMessage(logTag, "Sending Ping...");
            lastSentPing = time;
            return true;
        }
        return false;
    }

    public static void SetShouldPing() {
        ShouldPing = true;
    }

    /**
     * Sends two ping bytes one second apart on the registration socket. It returns false only on
     * an IOException; an interrupted sleep is logged and the second ping is still sent.
     */
    protected boolean SendPing() {
        boolean bReturn = true;
        try {

            Session.logMessage(logTag, "Sending Ping...");
            v2Socket.SendPingByte();


            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Session.logMessage(logTag, "Thread failed to sleep during SendPing()", ex);
            }

            v2Socket.SendPingByte();

        } catch (IOException ex) {
            Session.logMessage(logTag, "Exception sending ping to server.", ex);
            bReturn = false;

        }

        return bReturn;
    }

    protected void StartSync() {
        boolean sync = Preferences.getBoolean(Preference.SendSyncPacket);
        if (sync) {
            Session.AutoSendUnsentMessages();
        }
    }

    /**
     * Sends an unregister request on a new router connection, using the failover address when the
     * preference allows. It returns the reply byte as an int, or -1 when there is no registration
     * socket or anything fails. The `finally` block always clears `shouldRegister`, so the
     * registration loop stops registering even if the request failed.
     */
    public int Unregister() {

        //Current Error pattern = -1
        //Success Pattern = 200
        int returnStatus = -1;

        TCPSocket socket = null;

        try {
            if (v2Socket == null) {
                return returnStatus;
            }

            String terminalID = Preferences.getString(Preference.TerminalID);
            long billingID = Preferences.getLong(Preference.BillingID);
            RequestClientUnregister packet = new RequestClientUnregister(
                    ServerHub.userInfo.sessionId,
                    ServerHub.userInfo.GetUserExt(),
                    terminalID,
                    billingID);

            boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);
            if (allowFailover) {
                socket = new TCPSocket(ServerHub.ServerIP, ServerHub.ServerIPFailover, ServerHub.GetVoipRouterPort());
            } else {
                socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
            }

            // sent Unregister Request packet
            socket.Send(packet.data);

            // handle reply code
            byte replycode = socket.ReadByte();
            returnStatus = Convert.ByteToInt(replycode);
            // The user status is set to 1 only on an OK reply; a failed unregister leaves the
            // status unchanged.
            if (returnStatus == Reply.OK) {
                ServerHub.userInfo.setUserStatus(1);
                SettingsFragment.UpdateScreen();
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "Unregister", ex);
            returnStatus = -1;
        } finally {
            shouldRegister = false;
            if (socket != null) {
                ServerHub.PrintDataUsage("Unregister", socket, MinUnitsType.Tcp, DataCoefType.Default);
                socket.Close();
                socket = null;
            }
        }

        return returnStatus;
    }

    /**
     * Adopts an already-connected socket as the registration socket only if it answers KeepOpen
     * with OK. The old socket is then closed and the back-off reset. A null socket or a non-OK
     * reply returns false, and the new socket is not closed here.
     */
    public static boolean SwapSocket(TCPSocket newSocket) throws IOException {
        boolean returnStatus = false;

        // new socket already connected, and sent KeepOpen request
        // now send KeepOpen to routingHub
        if (newSocket != null) {
            newSocket.Send(NodeStatus.KeepOpen.getProtocolValue());
            byte statusByte = newSocket.ReadByte();
            NodeStatus replyCode = ServerHub.GetReplyCode(statusByte);
            if (replyCode == NodeStatus.OK) {
                if (v2Socket != null) {
                    v2Socket.Close();
                }
                v2Socket = newSocket;
                backOffPause = DEFAULT_BACK_OFF_PAUSE;
                backOffMultiplier = DEFAULT_BACK_OFF_MULTIPLIER;
                returnStatus = true;
            }
        }

        return returnStatus;
    }

    /**
     * Returns true only when the register request gets an OK reply. If setup is not finished or
     * do-not-disturb is on, it clears `shouldRegister` without contacting the server. Every failed
     * request sleeps 10 s before returning, on top of the main loop's back-off.
     */
    protected boolean ProcessRegistration(boolean isRefresh, boolean isReregister) {
        boolean bReturn = false;
        if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
            shouldRegister = false;
        } else {
            //Check for "Do Not Disturb"?
            if (Preferences.getBoolean(Preference.DoNotDisturb)) {
                shouldRegister = false;
            } else {
                CallManager.SetReregisterTimestamp();
                long userExt = Preferences.getLong(Preference.UserExt);

                NodeStatus replyCode = NodeStatus.Unknown;

                // 'isReregister' marks a re-register request
                replyCode = ServerHub_v2.V2_RegisterRequest(userExt, isRefresh, isReregister);

                // An empty server address is reported as -6; otherwise the user status is the
                // reply's protocol value.
                if (Strings.isNullOrEmpty(V2ServerIP)) {
                    ServerHub.userInfo.setUserStatus(-6);
                } else {
                    int statusCode = Convert.ByteToInt(replyCode.getProtocolValue());
                    ServerHub.userInfo.setUserStatus(statusCode);
                }

                SettingsFragment.UpdateScreen();

                if (replyCode == NodeStatus.OK) {
                    if(!Preferences.getBoolean(Preference.LicenceCheckSuccessful)){
                        MainActivity.CheckLicence();
                    }
                    //Check if there are pending purchases and show the activity again if some of them are not processed.
                    boolean hasPendingGooglePurchases = Preferences.getBoolean(Preference.HasPendingGooglePurchases);
                    // If in-app purchases are still pending, the purchase activity is reopened to
                    // finish them after a successful registration.
                    if(hasPendingGooglePurchases){
                        Intent billingIntent = new Intent(MainActivity.getInstance(), GoogleInAppPurchasesActivity.class);
                        billingIntent.putExtra("EXTRA_COMPLETE_PURCHASE", true);
                        MainActivity.getInstance().startActivity(billingIntent);
                    }
                    publishProgress(new String[]{InstructionHideWarning});
                    if(isRefresh){
                        Preferences.setBoolean(Preference.RegisterRefreshCompleted, true);
                    }
                    //Play sound
                    MainActivity.PlayRegistrationSound();
                    // Status 200 overrides the status just set from the reply code, so a
                    // successful registration always shows as registered.
                    ServerHub.userInfo.setUserStatus(200);
                    bReturn = true;
                } else {
                    publishProgress(new String[]{InstructionShowWarning});
                    // Sleep to avoid thrashing if some unexepected error occurred (e.g. invalid server ip)
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException iex) {
                        Session.logMessage(logTag, "Unable to sleep after socket fail.", iex);
                    }
                }
            }
        }

        return bReturn;
    }

    /**
     * Setting true breaks the polling loop within about 100 ms, closing the socket and registering
     * again.
     */
    public void SetShouldReconnect(boolean shouldReconnect) {
        this.shouldReconnect = shouldReconnect;
    }

    /**
     * Setting false stops new registrations; the polling loop also exits on its next check.
     */
    public void SetShouldRegister(boolean shouldRegister) {
        this.shouldRegister = shouldRegister;
    }

    /**
     * Setting false breaks the polling loop and leaves the outer loop cycling through status
     * updates and back-off.
     */
    public void SetNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    /**
     * Ends both loops. The registration loop exits only after finishing its current sleep or
     * network call.
     */
    public void Shutdown() {
        shouldWork = false;
    }

    // List bounded to its initial capacity; the oldest entry is dropped once full
    class DiscardingList<E> extends ArrayList<E> {
        private static final long serialVersionUID = 1L;
        private final Object discardLock = new Object();
        /**
         * Counts the free slots. It starts at the constructor capacity and drops by one per add
         * until zero, after which every add evicts one entry.
         */
        private volatile int discardCapacity;
        public DiscardingList() { discardCapacity = 0; }
        public DiscardingList(int initialCapaity) {
            super(initialCapaity);
            discardCapacity = initialCapaity;
        }

        /**
         * Inserts the newest item at index 0. Once full, the last element, the oldest, is removed
         * first. For example, with capacity 100 the 101st add evicts the first id added, so
         * `contains` for it becomes false.
         */
        @Override
        public boolean add(E item) {
            synchronized(discardLock) {
                if(discardCapacity == 0) {
                    remove(size()-1);
                } else {
                    discardCapacity--;
                }
                super.add(0, item);
                return true;
            }
        }

        @Override
        public boolean contains(Object object) {
            // Takes the same lock as `add`, so a lookup never sees the list while an eviction and
            // insert are half done.
            synchronized (discardLock) {
                return super.contains(object);
            }
        }
    }
}
