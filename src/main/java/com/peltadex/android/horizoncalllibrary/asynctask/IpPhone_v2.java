/*
 * Runs one voice call as an asynchronous task. Outgoing calls first reserve a route through
 * ServerHub_v2 while a parallel thread plays progress tones; after that, both directions open a
 * UDP socket, start the audio track and microphone, and loop in doInBackground. Each unheld pass
 * drains incoming datagrams into a circular playback queue and reads one microphone frame. It then
 * hands that frame and the queued packet to the native codec, writes one decoded or silent frame
 * to the speaker, and sends an encoded packet every fifth frame. Hold, resume, meta commands,
 * charging and display changes travel as publishProgress instruction strings handled on the UI
 * thread, while much state (recorder, tone players, quality, rejoin flags) is static and shared
 * with helper threads. KillPhone in the finally block and then onPostExecute tear everything down,
 * debit the units used and record the call.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.AutomaticGainControl;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.UDP;
import com.peltadex.android.horizoncalllibrary.network_v2.CallReservationDetails;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.network_v2.RejoinRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.ReserveNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.UdpDetails;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCommand;
import com.peltadex.android.horizoncalllibrary.protocol.Reply;
import com.peltadex.android.horizoncalllibrary.support.CallDetails;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.ChargeType;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.peltadex.android.horizoncalllibrary.support.Speex;
import com.peltadex.android.horizoncalllibrary.support.WatchDog;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Generic arguments: no input, progress as String arrays whose first element is an instruction and
 * whose optional second element is its argument, and an Integer result code (0 for a normal end,
 * negative codes for setup failures).
 */
public class IpPhone_v2 extends AbstractAsyncTask<Void, String, Integer>{
    /**
     * Values stored in status and returned by GetStatus; Status_Call_Setup (0) is assigned by
     * InitIpPhone before any of these.
     */
    public static final int Status_Wait_For_Answer = 0x01;
    public static final int Status_Call_Started = 0x02;
    public static final int Status_Call_Finished = 0x03;
    /**
     * Quality level shared by all instances: 0, 1 and any other value select the low, medium and
     * high coefficients. It is set from preferences, by SetQuality and by incoming quality meta
     * packets.
     */
    public static int quality;

    private static String logTag = IpPhone_v2.class.getName();

    private CallReservationDetails activeCallee;
    /**
     * Sent with rejoin requests; the constructors overwrite it with Callee for incoming and Caller
     * for outgoing calls.
     */
    private CallRole callRole = CallRole.Caller;
    /**
     * Set by triggerRejoin from any thread and consumed by CheckSocket on the audio thread;
     * volatile so the loop sees the change without locking.
     */
    protected volatile static boolean rejoinNeeded;
    // Whether call rejoining is allowed, read from preferences.
    protected volatile static boolean allowCallRejoining;
    /**
     * Exposed through the static getter and setter; CheckSocket clears it after each rejoin
     * attempt, whatever the result.
     */
    private volatile static boolean rejoinInProgress = false;

    /**
     * Gate for progress tones: both constructors set it true and StopCallTone sets it false under
     * callingLock, so no tone is started once the call has connected or ended.
     */
    private volatile static boolean customProgressCanBePlayed = true;

    /**
     * First element of each publishProgress call. onProgressUpdate compares with equals and treats
     * any unlisted string as an error message, so these values must differ from every error text
     * that is published.
     */
    protected static final String InstructionShowMessage = "ShowMessage";
    protected static final String InstructionHoldCall = "HoldCall";
    protected static final String InstructionResumeCall = "Resumed!";
    protected static final String InstructionStartTimer = "StartTimer";
    protected static final String InstructionProcessMetaPacket = "ProcessMeta";
    protected static final String InstructionUpdateQuality = "UpdateQuality";
    protected static final String InstructionUpdateDataCounter = "UpdateData";
    protected static final String InstructionUpdateUnitCounter = "UpdateUnits";
    protected static final String InstructionUpdateChargeRate = "UpdateChargeRate";
    protected static final String InstructionSetConnecting = "InstructionSetConnecting";
    protected static final String InstructionSetCalling = "InstructionSetCalling";
    protected static final String InstructionSetRinging = "InstructionSetRinging";
    protected static final String InstructionStartCounting = "StartCounting";

    // Play ringtone constants
    private final static int STOP_RINGING = -1;

    /**
     * Set only by the incoming-call constructor; the socket in doInBackground is opened from the
     * address in ServerHub.callDetails.
     */
    protected int serverPort;
    protected String serverIP;

    protected CallActivity callActivity;
    protected ChargeType chargeType;
    /**
     * True for outgoing calls. It chooses CreateCall in doInBackground, the caller versus callee
     * coefficient, the second init-packet byte and which number is shown on resume.
     */
    private final boolean canCreateCall;
    /**
     * When false, startCounting does nothing until a StartCounting meta packet sets it true;
     * CreateCall copies the server's choice from UdpDetails.
     */
    protected boolean startChargingImmediately = true;
    protected CallType callType;
    /**
     * Ensures a StartCounting meta packet starts the timer only once, even if the packet is
     * repeated.
     */
    private boolean countingStarted;

    protected AudioTrack track = null;
    /**
     * Static and guarded by the class lock in CheckRecordingBuffer and ReleaseMic, because
     * HoldCall may release it from the phone-state receiver while the audio loop is reading.
     */
    public static AudioRecord recorder = null;
    /**
     * Looping progress-tone player; it is replaced and released only while callingLock is held.
     */
    protected static MediaPlayer calling = new MediaPlayer();
    private static final Object callingLock = new Object();
    protected static VoicemailPlayer spxPlayer;
    /**
     * SoundPool with the line-call and standby tones. StopCallTone releases it and sets it null,
     * and the hold instruction reloads it when it is missing.
     */
    protected static SoundPool sounds;
    protected static int lineCallToneStream;
    protected static int lineCallTone, standByTone, standByToneStream;
    protected static int soundPriority = 1;
    /**
     * Both values are seconds loaded from the account in InitIpPhone: the minimum billed time and
     * the billing increment. startCounting uses them as the first delay and the period of the
     * billing timer.
     */
    protected static int minCallTime = 1;
    protected static int timerUpdateUIInterval = 1;

    /**
     * Cancelled in onPostExecute; a cancelled java.util.Timer cannot be scheduled again, so each
     * call needs its own instance.
     */
    protected Timer timerUpdateUI = new Timer();
    protected static AudioManager audioManager;
    protected static AutomaticGainControl AGC;
    protected static float userVolume;

    public static final int Status_Call_Setup=0;
    /**
     * elapsedRealtime at which charging started, 0 before counting and after onPostExecute; only a
     * non-zero value makes onPostExecute compute a duration.
     */
    public long startTime = 0;
    protected long lastUIUpdate = 0;

    protected long intervalCallTime;
    protected long minCallTimeMillis;
    /**
     * Wall-clock time captured at the top of each loop pass and reused by CheckPlaybackBuffer to
     * time playback adjustments.
     */
    private static long currentTicks;
    /**
     * While the call is held, a keep-alive (a standby or silence packet) goes out at most once per
     * 5000 ms.
     */
    protected static long sendStandbyPacketInterval = 5000;
    protected static long previousStandbyPacketSent = System.currentTimeMillis();
    /**
     * Added per datagram by CountSent and CountReceived: a 20-byte IPv4 header plus an 8-byte UDP
     * header.
     */
    protected final int udpOverhead = 28;

    protected int status;

    protected Speex speex = new Speex();
    /**
     * Updated on every empty receive in CheckSocket and stopped whenever a datagram arrives; once
     * IsTimedOut reports true, the loop is stopped and the call is shown as ended.
     */
    protected WatchDog watchDog = new WatchDog(30000);

    /**
     * Fallback sizes used when the platform's minimum buffer size is below BufferTooSmall (800
     * bytes).
     */
    protected static final int DefaultRecordingBufferSize = 2240;
    protected static final int DefaultPlayerBufferSize = 1280;
    /**
     * 8000 Hz, 16-bit mono: a 320-byte frame holds 160 samples, which is 20 ms. A packet of 5
     * frames (PacketSize 1600 bytes) therefore covers 100 ms.
     */
    protected static final int SampleRate = 8000;
    protected static final int Format = AudioFormat.CHANNEL_IN_MONO;
    protected static final int Encoding = AudioFormat.ENCODING_PCM_16BIT;
    protected static final int FramesInPacket = 5;
    protected static final int FrameSize = 320;
    protected static final int MaxMinFrames = 2;
    protected static final int BufferTooSmall = 800;
    protected static final int PacketSize = FramesInPacket * FrameSize;
    protected static final int encodedSilenceLength = 4;
    /**
     * Capacity of the circular PlaybackQueue in packets; at 100 ms per packet that is 1.8 s of
     * audio.
     */
    protected static final int queueLength = 18;

    /**
     * Shared static work buffers: one microphone frame, the encoder output, a whole decoded packet
     * and the echo-cancelled frame. The remaining arrays hold zero-filled silence for the speaker
     * and for the network.
     */
    protected static byte[] recordingBuffer = new byte[FrameSize];
    protected static byte[] encodedBuffer = new byte[UDP.maxCompressedPacketSize];
    protected static byte[] decodedBuffer = new byte[PacketSize];
    protected static byte[] echoCancelledBuffer = new byte[FrameSize];
    protected static byte[] SilenceFrame = new byte[FrameSize];
    protected static byte[] SilencePacket = new byte[PacketSize];
    /**
     * Sent with length SpeexSilenceLength (4) as the DTX marker and as the remote-hold keep-alive;
     * a received datagram shorter than 9 bytes is treated as DTX by CheckSocket.
     */
    protected static byte[] SpeexSilencePacket = new byte[UDP.maxCompressedPacketSize];
    protected static int SpeexSilenceLength = 4;
    protected static int standBys = 0;
    /**
     * Replaced in CheckSocket on rejoin and closed and nulled in KillPhone; helper threads in
     * SetQuality, SendDTMF and EndCall read it concurrently.
     */
    protected UDP socket = null;
    DatagramPacket packet;

    /**
     * Accumulated charge units, truncated to 5 decimals at each step; KillPhone debits the rounded
     * value and onPostExecute records it in hundredths.
     */
    protected float voipUnitsConsumed = 0.0f;
    protected int runningCountTotal = 0;
    protected int totalCountSent = 0;
    protected int totalCountReceived = 0;
    /**
     * Byte totals including the UDP overhead; their sum is what the data counter and the call
     * history show.
     */
    protected int totalDataSent = 0;
    protected int totalDataReceived = 0;
    protected float runningBalance;
    protected float newVoipUnitsConsumed;
    protected boolean isCallHeld = false;
    protected boolean putOnHold = false;
    protected boolean stopped = false;
    protected boolean allowTransmutation = true;
    protected boolean isEchoCancel = false;
    protected String callDate;
    /**
     * Written only by determineLowLatencyParameters, which sets it false, so InitPlayer creates
     * the AudioTrack and the loop writes to it.
     */
    protected static volatile boolean hasLowLatencyAudio = false;
    int minBufferedPacket;

    protected static volatile int nativeSampleRate = 0;
    protected static volatile int nativeFramesPerBuffer = 0;
    /**
     * Computed by InitMic and reused by ResetAudioSource, which relies on InitMic having run
     * first.
     */
    private static int recordingBufferSize = -1;
    private static int trackBufferSize = -1;

    protected static int RecordingBufferPackets;
    protected static int PlaybackBufferPackets;
    protected static int PlaybackBufferFrames;
    /**
     * Playback starts only when more than MinPacketsToPlay packets are queued, so the default 1
     * needs 2 packets (200 ms). The value also enlarges the echo buffer passed to speex.
     */
    protected static int DEFAULT_MIN_PACKETS_TO_PLAY = 1;
    protected static int DEFAULT_MIN_PACKETS = 2;
    protected static int MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY;
    /**
     * Target minimum depth: AdjustPlayback drops packets that stayed queued above it for a whole
     * analysis period.
     */
    protected static int MaxMinPackets = DEFAULT_MIN_PACKETS;

    /**
     * Queue depth in packets and frames. PushPacket adds 1 and 5; CheckPlaybackBuffer removes one
     * frame per pass and pops a packet whenever the frame count reaches a multiple of 5.
     */
    private static int bufferedPacketCount;
    private static int bufferedFrameCount;

    long timeInLoop;
    long timeToSleep;
    /**
     * Running sum and count of the per-minute coefficient, sampled once a second by the loop;
     * GetAverageCoef divides one by the other.
     */
    protected double coefsTaken = 0;
    protected double aggregatedCoefs = 0;
    /**
     * Static; true when the call is shown as a data counter rather than billed in units, and
     * recomputed on every UpdateUI.
     */
    public static boolean isDataCount;
    protected boolean isSponsoredCall = false;
    protected float startingCreditBalance;
    protected float sponsorCredit = 0;
    /**
     * Registered in InitIpPhone for PHONE_STATE broadcasts and unregistered in KillPhone. A
     * ringing GSM call holds this call and releases the microphone; the return to idle resumes it.
     */
    private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a state extra are ignored, and any state other than ringing or
            // idle (such as off-hook) leaves the call unchanged.
            if(intent.hasExtra(TelephonyManager.EXTRA_STATE))
            {
                //If any state change has occurred
                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

                if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)){
                    HoldCall();
                }
                else if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)){
                    // ResumeCall runs on the thread that delivers the broadcast and, after a local
                    // hold, waits 2 seconds there before reopening the microphone.
                    ResumeCall();
                }


            }
        }
    };


    //==============================================================================================================
    // This section introduces implementation of DTX (Discontinuous Transmission).  By implementing this, the VOIP
    // client can suppress encoding + transmitting of audio in the event the user stops talking.  A "skip count"
    // value (dtxSkipCounter) is incremented every time a call to JNI (the DLL) yields an encoded buffer less than
    // 9 in size.
    //==============================================================================================================
    protected boolean receivedDTX = false;
    /**
     * Byte count returned by the native call for the current frame; SendPacket checks the value
     * left by the fifth frame of each packet.
     */
    protected int encodedBytes = 0;
    /**
     * Frames fed to the encoder since the last send, 0 to 5; SendPacket resets it at 5.
     */
    protected int encodedFrameCount = 0;
    /**
     * Which of the 5 frames of the packet at head is being decoded; it wraps from 4 back to 0.
     */
    protected int decodedFrameIndex = 0;
    protected boolean playbackBufferWasEmpty = false;  // this flag indicates hitherto no packets have been pushed to the playback buffer.
    /**
     * Set by CheckSocket from the queue depth; it chooses between the decode path and the silence
     * path in JNI and CheckPlaybackBuffer.
     */
    protected boolean shouldPlayback = false;
    /**
     * Read once at construction from preferences: the number of silent packets that may be skipped
     * in a row after a DTX marker.
     */
    private int dtxSkipMax = Preferences.getInt(Preference.DtxSkip);
    private int dtxSkipCounter = 0; // this field keeps track of the number of times the DLL returns an empty output buffer.
    private boolean sendDTX = false;
    /**
     * Circular queue: PushPacket stores at tail, JNI reads the slot at head and PopPacket advances
     * head. Slots are replaced by each packet's getData array, so the preallocated arrays serve
     * only until the first packets arrive.
     */
    protected byte[][] PlaybackQueue = new byte[queueLength][UDP.maxCompressedPacketSize];
    protected int head = 0;
    protected int tail = 0;
    /**
     * Lowest depth seen since the last adjustment, in packets and in frames. It starts at the full
     * capacity (18 packets, 90 frames), so the first observation replaces it.
     */
    protected int minPacketsInPlaybackBuffer = queueLength;
    protected int minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;
    /**
     * Milliseconds between AdjustPlayback runs, measured against previousCheckAdjustPlayback.
     */
    long analysePeriod = 6000;
    long previousCheckAdjustPlayback = System.currentTimeMillis();

    //==============================================================================================================

    // Incoming Call
    public IpPhone_v2(CallActivity activity, String ipAddress, int udpPort, byte callQuality) throws UnknownHostException, SocketException{
        // Incoming-call setup. InitIpPhone runs before callRole and the server address are
        // assigned; because isSponsoredCall is false, the starting balance comes from the user's
        // credit.
        startChargingImmediately = true;
        customProgressCanBePlayed = true;
        rejoinInProgress = false;
        callActivity = activity;
        canCreateCall=false;
        callType = CallType.ANSWERED;
        // Overwritten by InitIpPhone two lines later with the stored preference, or with 0 in the
        // satellite app.
        quality = callQuality;
        isSponsoredCall = false;
        InitIpPhone();
        this.serverIP = ipAddress;
        this.serverPort = udpPort;
        callRole = CallRole.Callee;
        rejoinNeeded = false;
        allowCallRejoining = Preferences.getBoolean(Preference.AllowCallRejoining);
    }

    // Outgoing Call
    public IpPhone_v2(CallActivity activity, boolean allowTransmutation) {
        // Outgoing-call setup. isSponsoredCall must be read before InitIpPhone, which takes the
        // starting balance from the advert credit when it is set.
        SetCallActivity(activity);
        startChargingImmediately = true;
        customProgressCanBePlayed = true;
        rejoinInProgress = false;
        canCreateCall = true;
        callType = CallType.DIALLED;
        this.allowTransmutation = allowTransmutation;
        rejoinNeeded = false;
        allowCallRejoining = Preferences.getBoolean(Preference.AllowCallRejoining);
        isSponsoredCall = ServerHub.callDetails.IsSponsoredCall();
        CallManager.UpdateLastActive();
        callRole = CallRole.Caller;
        InitIpPhone();
    }
    
    public boolean isStartChargingImmediately(){
        return startChargingImmediately;
    }

    /**
     * Called about once a second from the audio loop while the call is not held, so the average
     * covers the unheld seconds of the call.
     */
    protected void AggregateCoefs(){
        coefsTaken += 1;
        aggregatedCoefs += GetCoefValue();
    }

    /**
     * Mean of the sampled coefficients; for example, samples 0.5, 0.5 and 1.0 give 2.0 / 3 ≈
     * 0.667.
     */
    public double GetAverageCoef(){
        return aggregatedCoefs / coefsTaken;
    }
    /**
     * Creates a fresh SoundPool on the music stream and queues both tones for loading. The stored
     * values are sample IDs for play, while the *Stream fields hold the stream IDs that play
     * returns.
     */
    @SuppressWarnings("deprecation")
    private void LoadSounds(){
        sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
        lineCallTone = sounds.load(Session.getContext(), R.raw.signal_warning, soundPriority);
        standByTone = sounds.load(Session.getContext(), R.raw.voice_quality, soundPriority);
        sounds.setVolume(lineCallTone, 1, 1);
    }
    /**
     * True (show data, no unit billing) for an outgoing local call, an outgoing call at rate 0,
     * any non-prepaid account, or an incoming call when the account does not use MT charging.
     * Example: a prepaid user dialling a non-local number at a non-zero rate gets false and is
     * billed in units.
     */
    public static boolean IsCountingData(boolean isClientCallingLine){
        return (( isClientCallingLine && ServerHub.callDetails.isLocalCall)
                || (isClientCallingLine && GetCoefValue() == 0)
                || !ServerHub.userInfo.isPrepaid
                || (!isClientCallingLine && !ServerHub.userInfo.UsesMTCharging()));
    }
    /**
     * Per-call reset of shared static state (quality, silence buffers, queue thresholds, billing
     * times) plus receiver and sound registration. Because this state is static, constructing a
     * second instance also resets it for any running one.
     */
    @SuppressLint("InlinedApi")
    protected void InitIpPhone(){
        // Now that we initialize before loading call activity, there is a warning that the call hasn't started yet.
        publishProgress(InstructionSetConnecting);

    	if(!Session.isSatelliteApp){
    		quality = Preferences.getInt(Preference.CallQuality);
    	}
    	else{
    		quality = 0;
    	}
        status = Status_Call_Setup;
        isEchoCancel = Preferences.getBoolean(Preference.EchoCancel);

        //Set the call balance
        if(isSponsoredCall){
            // Advert credit is an integer count of hundredths; for example, 250 becomes 2.5.
            int advertCredit = Session.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
            startingCreditBalance = ((float)advertCredit/100);
        }
        else
            startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

        callDate = Convert.GetGMTString(Calendar.getInstance());

        // Start listening for phone calls
        audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        // If registration fails, the call proceeds without automatic hold on GSM calls, and the
        // later unregister in KillPhone fails and is logged too.
        try{
            Session.getContext().registerReceiver(incomingCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        }
        catch (Exception ex){
            Session.logMessage(logTag, "Unable to register IncomingCallReceiver", ex);
        }
        // Init the sound pool and load our ringing tone and standby tone
        LoadSounds();

        // Uses the quality just loaded, since the outgoing rate depends on it.
        isDataCount = IsCountingData(isCanCreateCall());
        bufferedPacketCount=0;

        RecordingBufferPackets = 1;
        PlaybackBufferPackets = 1;
        PlaybackBufferFrames = 1;

        // Clears the shared silence buffers so each call starts from all-zero silence data.
        int x = 0;
        for(x=0; x < PacketSize; x++){
            SilencePacket[x] = 0;
        }
        for(x=0; x < SilenceFrame.length; x++){
            SilenceFrame[x] = 0;
        }
        for(x=0; x < SpeexSilencePacket.length; x++){
            SpeexSilencePacket[x] = 0;
        }

        // Both are seconds; startCounting multiplies them by 1000 for the timer.
        minCallTime = ServerHub.userInfo.GetCallMinTime();
        timerUpdateUIInterval = ServerHub.userInfo.GetCallIncrementalTime();

        // Set queue variables to their default values
        MinPacketsToPlay = DEFAULT_MIN_PACKETS_TO_PLAY;
        MaxMinPackets = DEFAULT_MIN_PACKETS;
    }

    /**
     * Creates and starts a streaming voice-call AudioTrack at 8000 Hz mono 16-bit and raises both
     * the stream volume and the track volume to their maxima. It returns false if the track fails
     * to initialize.
     */
    @SuppressLint("NewApi")
    public boolean InitPlayer(){
        boolean initSuccessful = true;
        trackBufferSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, Encoding);
        // A platform minimum below 800 bytes is replaced by 1280; for example, a reported 640
        // becomes 1280, while larger values are used as reported.
        if(trackBufferSize < BufferTooSmall){
            trackBufferSize = DefaultPlayerBufferSize;
        }
        // hasLowLatencyAudio is false after determineLowLatencyParameters, so in the shown flow
        // this branch runs and track is created.
        if (!hasLowLatencyAudio) {
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,SampleRate, AudioFormat.CHANNEL_OUT_MONO,Encoding,trackBufferSize,AudioTrack.MODE_STREAM);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
            float trackMaxVolume = AudioTrack.getMaxVolume();
            // AudioTrack.setVolume exists from API 21; older releases use setStereoVolume with the
            // same value for both channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                track.setVolume(trackMaxVolume);
            } else {
                track.setStereoVolume(trackMaxVolume, trackMaxVolume);
            }
            if (track.getState() != AudioTrack.STATE_INITIALIZED){
                initSuccessful = false;
                Session.logMessage(logTag,"AudioTrack initialization failed with error: "+track.getState());
            }
            else {
                track.play();
            }
        }
        return initSuccessful;
    }

    /**
     * Static so that ResumeCall can reopen the microphone after a hold; sizes below 800 bytes are
     * replaced by 2240.
     */
    public static boolean InitMic(){
        boolean sucess = true;
        recordingBufferSize = AudioRecord.getMinBufferSize(SampleRate, Format, Encoding);
        if(recordingBufferSize < BufferTooSmall){
            recordingBufferSize = DefaultRecordingBufferSize;
        }
        int preference;

        // Tries audio sources 7 down to 0 and keeps the first AudioRecord that initializes.
        // Higher-numbered sources are tried first. If none works, recorder is left holding the
        // last failed instance, already released, and false is returned.
        for(preference = 7; preference >= 0;preference--){ // This order is important decreasing...
            recorder = new AudioRecord(preference, SampleRate, Format,Encoding, recordingBufferSize);
            if (recorder.getState()!=AudioRecord.STATE_INITIALIZED){
                sucess = false;
                Session.logMessage(logTag,"AudioRecord init failed with error: "+recorder.getState() + " for source: "+preference);
                recorder.release();
            }
            else{
                sucess = true;
                break;
            }
        }
        // Recording starts here, so the first blocking read in CheckRecordingBuffer already
        // receives audio.
        if (sucess) {
            recorder.startRecording();
        }
        return sucess;
    }

    /**
     * Stops and releases the current recorder, then repeats InitMic's source search from 7 down to
     * 0 with the buffer size InitMic computed. It requires recorder to be non-null and reports no
     * result.
     */
    public static void ResetAudioSource(){
        if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
            recorder.stop();
        }
        recorder.release();
        int preference;
        for(preference = 7; preference >= 0;preference--){
            recorder = new AudioRecord(preference, SampleRate, Format,Encoding, recordingBufferSize);
            if (recorder.getState()==AudioRecord.STATE_INITIALIZED){
                recorder.startRecording();
                break;
            }
            else{
                Session.logMessage(logTag,"AudioRecord init failed with error: "+recorder.getState() + " for source: "+preference);
            }
        }
    }

    /**
     * Numbers starting with ## or # are not line calls, and every other string is. Examples:
     * "##123" gives false, "#55" false, "0044123" true and "12345" true; a null number throws.
     */
    protected boolean IsLineCall(String PhoneNumber){
        boolean isLineCall = false;
        // Consider Line Calls any international number or local number
        if(PhoneNumber.startsWith("##")){
            isLineCall = false;
        }
        else if(PhoneNumber.startsWith("00") || PhoneNumber.startsWith("+")){
            isLineCall = true;
        }
        else if(PhoneNumber.startsWith("#")){
            isLineCall = false;
        }
        else{
            isLineCall = true;
        }
        return isLineCall;
    }
    /**
     *
     * @param customMediaPath
     * Note: Currently support .spx and .mp3
     */

    public static void PlayCustomCallTone(String customMediaPath){
        // Replaces any current progress tone with a custom one chosen by extension: .mp3 through a
        // looping MediaPlayer on the voice-call stream, .spx through VoicemailPlayer, and any
        // other extension plays nothing. StopCallTone, called first, clears
        // customProgressCanBePlayed, so later calls play nothing until a new IpPhone_v2 is
        // constructed.
        Session.logMessage(logTag, "Will attempt to play custom progress media: " + customMediaPath);
        try{
            if(customProgressCanBePlayed){
                StopCallTone();
                if(customMediaPath.endsWith(".mp3")){
                    Uri customMp3Uri = Uri.parse(customMediaPath);
                    synchronized(callingLock){
                        calling = new MediaPlayer();
                        if(calling != null){
                            calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            calling.setDataSource(Session.getContext(), customMp3Uri);
                            calling.prepare();
                            calling.setLooping(true);
                            calling.start();
                        }
                    }
                }
                else if(customMediaPath.endsWith(".spx")){
                    synchronized(callingLock){
                        spxPlayer = new VoicemailPlayer(-1, 1, false, 0, customMediaPath);
                        spxPlayer.Execute();
                    }
                }
            }
        }
        catch (IllegalArgumentException e) {
            Session.logMessage(logTag, "PlayCustomCallTone Exception", e);
        } catch (SecurityException e) {
            Session.logMessage(logTag, "PlayCustomCallTone Exception", e);
        } catch (IllegalStateException e) {
            Session.logMessage(logTag, "PlayCustomCallTone Exception", e);
        } catch (IOException e) {
            Session.logMessage(logTag, "PlayCustomCallTone Exception", e);
        }
    }

    /**
     * Runs on the ringing thread. The vibrate-only path vibrates for 500 ms and plays nothing.
     * Otherwise, a prepaid account with a non-zero rate, or a non-prepaid untransmuted line call,
     * first hears the line-call tone and a 2-second pause. The two conditions exclude each other
     * on isPrepaid, so that tone plays at most once before the looping calling tone.
     */
    @SuppressWarnings("deprecation")
    protected void PlayCallTone(boolean isClientCallingLine, boolean shouldTransmute, boolean shouldProperlyVibrate){
        // Either just vibrate, or play the line call tone where applicable followed by the looping calling tone.
        if(shouldProperlyVibrate){
            // A missing vibrator service or a refused vibration is only logged.
            try{
                ((Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
            }
            catch(Exception ex){
                Session.logMessage(logTag,"Exception vibrating phone",ex);
            }
        }
        else{
            try{
                if(ServerHub.userInfo.isPrepaid && getChargeRate() > 0){
                    PlayLineCallTone();
                    try{
                        // wait with a timeout acts as an interruptible 2-second pause, and holding
                        // the monitor is required for wait; an interrupt is logged and the tone
                        // continues.
                        synchronized(this){
                            this.wait(2000);
                        }
                    }
                    catch(InterruptedException ex){
                        Session.logMessage(logTag, "Error during wait()", ex);
                    }
                }

                if(!ServerHub.userInfo.isPrepaid && isClientCallingLine && !shouldTransmute){
                    PlayLineCallTone();
                    try{
                        synchronized(this){
                            this.wait(2000);
                        }
                    }
                    catch(InterruptedException ex){
                        Session.logMessage(logTag, "Error during wait()", ex);
                    }
                }
                // The default looping tone is the app's raw resource named calling, addressed by
                // an android.resource URI built from the package name.
                Uri customMp3Uri = Uri.parse("android.resource://" + Session.PackageName + "/raw/calling");
                synchronized(callingLock){
                    // We've got to check again as it might have changed during the wait for outbound call or received while ringing...
                    if(customProgressCanBePlayed){
                        calling = new MediaPlayer();
                        calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        calling.setDataSource(Session.getContext(), customMp3Uri);
                        calling.prepare();
                        calling.setLooping(true);
                        calling.start();
                    }
                }

            }
            catch(IllegalArgumentException exIllegalArgument) {
                Session.logMessage(logTag, "PlayRingtone Exception", exIllegalArgument);
            }
            catch(SecurityException exSecurity) {
                Session.logMessage(logTag, "PlayRingtone Exception", exSecurity);
            }
            catch(IllegalStateException exIllegalState) {
                Session.logMessage(logTag, "PlayRingtone Exception", exIllegalState);
            }
            catch(IOException exIO) {
                Session.logMessage(logTag, "PlayRingtone Exception", exIO);
            }
        }
    }

    /**
     * Stops and frees every progress sound under callingLock and clears customProgressCanBePlayed
     * so no tone starts later in this call. Repeated calls find the players already null and only
     * clear the flag. If stop throws IllegalStateException, the rest of the block is skipped and
     * the exception is only logged.
     */
    public static void StopCallTone() {
        try{
            synchronized(callingLock){
                customProgressCanBePlayed = false;
                if(calling!=null){
                    calling.stop();
                    calling.release();
                    calling=null;
                }
                if(sounds!=null){
                    sounds.stop(lineCallToneStream);
                    sounds.stop(standByTone);
                    sounds.unload(lineCallToneStream);
                    sounds.unload(standByToneStream);
                    sounds.release();
                    sounds=null;
                }
                if(spxPlayer != null){
                    spxPlayer.Stop();
                    spxPlayer = null;
                }
            }
        }
        catch(IllegalStateException ex){
            Session.logMessage(logTag,"StopTone",ex);
        }
    }
    /**
     * Worker-thread call lifecycle. Return codes are -2 when the reservation failed, -4 when no
     * microphone source initializes, -3 when the recorder is not initialized, and 0 otherwise,
     * including after an exception. The finally block runs on every path, so KillPhone also runs
     * after the early returns, before any socket exists.
     */
    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected Integer doInBackground(Void... arg0) {
        try{
            // Urgent-audio priority keeps the per-frame read, encode and write cycle from being
            // delayed by ordinary threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            if(isSponsoredCall){
                int advertCredit = Session.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
                startingCreditBalance = ((float)advertCredit/100);
            }
            else
                startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

            // Reset the EndCall indicator (used by CallBack)
            Session.SetCallEnded(false);

            if(isCanCreateCall()){
                boolean success = CreateCall(allowTransmutation);
                if(!success){
                    StopCallTone();
                    return -2;
                }
                // The progress tone is also stopped after a successful reservation, before any
                // call audio starts.
                StopCallTone();
                socket = new UDP(ServerHub.callDetails.GetUDPIP(),ServerHub.callDetails.GetUDPPort(),10);
            }
            else{
                socket = new UDP(ServerHub.callDetails.GetUDPIP(),ServerHub.callDetails.GetUDPPort(),10);
            }

            Session.SetCallInProgress(true);
            audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);

            // Devices flagged by PhoneModel get MODE_IN_CALL, and others from Honeycomb (API 11)
            // up get MODE_IN_COMMUNICATION; UnmuteMic revisits the mode 500 ms later.
            if(PhoneModel.ChangeVoIPProfile()){
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(false);

            // Must run before InitPlayer, which branches on hasLowLatencyAudio.
            determineLowLatencyParameters();
            InitPlayer();
            boolean micInitOk = InitMic();

            if(!micInitOk){
                publishProgress("Not Supported");
                return -4;
            }

            // Initialize NAT before the main loop
            SendInitPacket();

            // Only reached after InitMic succeeded, so this rechecks the same recorder before
            // counting starts.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED){
                publishProgress(CallActivity.Error_Audio_Error);
                return -3;
            }
            // Starts the timer and billing now unless the server deferred charging. The first
            // UpdateUI runs synchronously, so a unit-billed call is charged its minimum at
            // connect.
            startCounting();

            //Initialize SPEEX
            int relativeQuality = Session.GetRelativeQuality(quality);
            int echoTailLength = Preferences.getInt(Preference.EchoTailLength);
            // Echo delay buffer = preference value + frames queued before playback starts; for
            // example, a preference of 10 with MinPacketsToPlay 1 gives 10 + 5 = 15 frames.
            int echoBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize) + (MinPacketsToPlay * FramesInPacket);
            speex.Start(relativeQuality, echoTailLength, echoBufferSize, hasLowLatencyAudio, true);

            publishProgress(InstructionUpdateQuality);
            publishProgress(InstructionUpdateChargeRate);

            status = Status_Call_Started;

            // Update the call states every second
            long LastUpdatedCallState = 0;
            long UpdateCallStateInterval = 1000;
            // Returns immediately; the unmute and mode change happen on a scheduler thread 500 ms
            // later.
            UnmuteMic();
            // Each active pass handles one 320-byte frame in a fixed order. JNI must follow the
            // microphone read and precede CheckPlaybackBuffer and SendPacket, because those two
            // consume the buffers and counters it updates. The loop ends when stopped is set or
            // the session's call flag clears.
            while (!stopped && Session.IsCallInProgress()) {

                currentTicks = System.currentTimeMillis();

                if(!isCallHeld && !putOnHold){
                    CheckSocket();
                    CheckRecordingBuffer();
                    JNI();
                    CheckPlaybackBuffer();
                    SendPacket();
                    if(currentTicks >= LastUpdatedCallState + UpdateCallStateInterval){
                        AggregateCoefs();
                        LastUpdatedCallState = currentTicks;
                    }
                }
                else{
                    // While held, each pass waits 500 ms and only every 5 s sends a keep-alive. A
                    // local hold sends a standby meta packet. A remote hold sends a 4-byte silence
                    // packet and also drains the socket, so arriving audio can resume the call.
                    if(currentTicks >= previousStandbyPacketSent + sendStandbyPacketInterval){
                        if(isCallHeld)
                            SendStandBy();
                        else if(putOnHold){
                            socket.SendPacket(SpeexSilencePacket, SpeexSilenceLength);
                            CountSent(SpeexSilenceLength);

                            // Even though we're on hold, keep checking the socket.
                            CheckSocket();
                        }
                        previousStandbyPacketSent = System.currentTimeMillis();
                    }
                    // poll every half second
                    synchronized(this){
                        // An interrupt during this wait lands in the catch below and ends the
                        // call.
                        this.wait(500);
                    }
                }
            }
        }
        catch(Exception ex){
            // Any exception from setup or the loop ends the call; the task still returns 0.
            stopped = true;
            Session.logMessage(logTag, "IpPhone Main", ex);
        }
        finally{
            // ServerHub_v2.CancelActiveCall runs before KillPhone, which releases audio, closes
            // the socket, debits the units and unregisters the receiver.
            Session.SetCallInProgress(false);
            status = Status_Call_Finished;
            ServerHub_v2.CancelActiveCall();

            stopped = true;
            KillPhone();
        }
        return 0;
    }

    /**
     * Data-counted calls refresh every second from time 0. Unit-billed calls wait minCallTime
     * seconds, then repeat every timerUpdateUIInterval seconds; for example, minimum 60 and
     * interval 30 charge at connect, then at 60 s, 90 s, 120 s and so on. Later UpdateUI runs
     * happen on the Timer's thread.
     */
    private void startCounting(){
        if(startChargingImmediately){
            countingStarted = true;
            startTime = SystemClock.elapsedRealtime();
            publishProgress(InstructionStartTimer);
            UpdateUI();
            // Offset of the last UI update from startTime, close to 0 right after the synchronous
            // UpdateUI.
            lastUIUpdate = SystemClock.elapsedRealtime() - startTime;
            //Code to update data counter
            if(isDataCount){
                timerUpdateUI.scheduleAtFixedRate(new TimerTask(){                 
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                }, 0, 1000);
            }
            else{
                timerUpdateUI.scheduleAtFixedRate(new TimerTask(){                 
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                }, minCallTime * 1000, timerUpdateUIInterval * 1000);
            }
        }
    }

    /**
     * Resets the shared native-rate fields to 0 and logs them; this is the only writer of
     * hasLowLatencyAudio in the class.
     */
    @SuppressLint("NewApi")
    private void determineLowLatencyParameters() {
        // Low-latency audio is currently always disabled
        nativeSampleRate = 0;
        nativeFramesPerBuffer = 0;
        hasLowLatencyAudio = false;

        Session.logMessage(logTag, "determineLowLatencyParameters(): nativeSampleRate==" + nativeSampleRate + ", nativeFramesPerBuffer==" + nativeFramesPerBuffer);

    }

    /**
     * Opens the media path with a 2-byte datagram: the conversation id, then 0 for the caller
     * (left zero by new byte[2]) or 1 for the callee. It is skipped when the id is -1, which
     * onPostExecute assigns after each call, and it is sent again after a rejoin.
     */
    public void SendInitPacket(){
        if(CallDetails.conversationId!=-1){
            byte[] eightByteConversationId = null;
            if(isCanCreateCall()){
                eightByteConversationId = new byte[2];
                eightByteConversationId[0]=CallDetails.conversationId;
                Session.logMessage(logTag, "Sending Init Packet: { " + CallDetails.conversationId + ", 0 }");
            }
            else{
                eightByteConversationId = new byte[]{CallDetails.conversationId, 1};
                Session.logMessage(logTag, "Sending Init Packet: { " + CallDetails.conversationId + ", 1 }");
            }
            socket.SendPacket(eightByteConversationId, eightByteConversationId.length);
        }
    }

    /**
     * Schedules one task 500 ms later on a one-thread executor; shutdown still lets the delayed
     * task run and then ends the thread. Only devices flagged by PhoneModel.ChangeVoIPProfile are
     * changed: the microphone is unmuted, the mode reapplied by SDK level, and the suggested
     * stream raised 20 steps.
     */
    @SuppressWarnings("deprecation")
    private void UnmuteMic(){
        // Unmute the mic and set the audio mode after 500 millis
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new Runnable() {
            // Captures the static audioManager at scheduling time, so a later reassignment does
            // not affect this task.
            private final AudioManager am = audioManager;
            @SuppressLint("InlinedApi")
            @Override
            public void run() {
                if(PhoneModel.ChangeVoIPProfile()){
                    am.setMicrophoneMute(false);
                    // Build.VERSION.SDK is the string form of the API level, parsed here to an
                    // int.
                    int SDK = Integer.valueOf(Build.VERSION.SDK).intValue();
                    if(SDK >= Build.VERSION_CODES.HONEYCOMB){
                        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                    else{
                        am.setMode(AudioManager.MODE_IN_CALL); 

                    }
                    am.setMicrophoneMute(false); 
                    for(int i = 0; i < 20; i++){
                        am.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, 0);
                    }
                }
            }
        }, 500, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    /**
     * Handles a pending rejoin, then drains every datagram currently available. A packet under 9
     * bytes while nothing is queued marks DTX. A packet of exactly maxCompressedPacketSize carries
     * a meta command, and any other packet ends a remote hold and is queued. shouldPlayback is
     * then derived from the queue depth.
     */
    protected void CheckSocket(){
        do {
            // A successful rejoin replaces the socket with one to the address now in
            // ServerHub.callDetails and resends the init packet. Both flags clear whatever the
            // result, so each trigger produces one attempt.
            if (rejoinNeeded && allowCallRejoining) {
                RejoinRequest request = new RejoinRequest(callRole);
                boolean result = request.rejoin();
                Session.logMessage(logTag, "Rejoin: Result:" + result);
                if (result) {
                    socket.Close();
                    socket = null;
                    String rejoinUdpIp = ServerHub.callDetails.GetUDPIP();
                    int rejoinUdpPort = ServerHub.callDetails.GetUDPPort();
                    socket = new UDP(rejoinUdpIp, rejoinUdpPort, 10);
                    // Ensure media path correctly established.
                    SendInitPacket();
                    Session.logMessage(logTag, "Rejoin: Wifi state changed.  Rejoining call as " + callRole + ", using udp ip " + rejoinUdpIp + ", and port " + rejoinUdpPort);
                } else {
                    Session.logMessage(logTag, "Rejoin: Permission not given to rejoin as " + callRole + " from the server, or the request failed.");
                }
                rejoinInProgress = false;
                rejoinNeeded = false;
            }
            // A null result means no datagram was waiting, which is the drain's normal exit.
            packet = socket.RecievePacket(UDP.maxCompressedPacketSize);
            if(packet == null){
                // Empty receives keep feeding the watchdog, so a long stretch with no incoming
                // data ends the call and shows it as ended.
                watchDog.Update();
                if(watchDog.IsTimedOut()){
                    stopped = true;
                    publishProgress(CallActivity.Text_Call_Ended);
                }
                // Both paths leave the drain; an empty queue also records that playback ran dry,
                // which the DTX handling below checks.
                if(bufferedPacketCount == 0){
                    playbackBufferWasEmpty = true;
                    break;
                }
                break;
            }
            // Any datagram, meta or audio, stops the watchdog that empty receives keep updating.
            if(watchDog.IsStarted()){
                watchDog.Stop();
            }
            int packetLength = packet.getLength();
            CountReceived(packetLength);
            // A short packet counts as DTX only when the queue is empty; with packets queued it
            // falls through and is queued like audio.
            if(packetLength < 9 && bufferedPacketCount == 0){
                receivedDTX = true;
            }
            else{
                // Full-size packets carry meta commands
                if(packetLength == UDP.maxCompressedPacketSize){
                    // Only byte 0 is read as the command, and the packet is not queued.
                    ProcessMetaPacket(packet.getData()[0]);
                }
                else{
                    // Audio from the far side ends a hold it requested.
                    if(putOnHold){
                        ResumeCall();
                    }
                    PushPacket(packet);
                }
            }

        } while (packet != null);


        // Is the queue big enough to playback?  Set flag.
        if(bufferedPacketCount > MinPacketsToPlay){
            // Strictly greater than MinPacketsToPlay: with the default 1, playback begins once 2
            // packets (200 ms) are queued. Once set, the flag stays on while any packet remains.
            shouldPlayback = true;
        }
        // Have we received a DTX packet in a loop where the queue is used up?  If so, playback only 1 more packet (if available), and then reset the playback flag so we can start queueing up again.
        if(playbackBufferWasEmpty && receivedDTX && MinPacketsToPlay == 0){
            // With MinPacketsToPlay 0, playback pauses for this pass; if a packet did arrive, both
            // flags clear so playback resumes on the next pass.
            shouldPlayback = false;
            if(bufferedPacketCount > 0) {
                receivedDTX = false;
                playbackBufferWasEmpty = false;
            }
        }
        // if no packets to play back are available, clear the shouldPlayback flag
        if(bufferedPacketCount == 0) {
            shouldPlayback = false;
        }

    }
    /**
     * Blocking read of exactly one 320-byte frame into the shared buffer, under the class lock so
     * ReleaseMic cannot free the recorder mid-read. With a null recorder, the previous frame stays
     * in the buffer.
     */
    public void CheckRecordingBuffer(){
        synchronized (IpPhone_v2.class) {
            if (recorder != null) {
                recorder.read(recordingBuffer, 0, FrameSize);
            }
        }
    }
    /**
     * One native call per frame with the microphone frame and, while playing, the packet at head,
     * plus the encoder and decoder output buffers that SendPacket and CheckPlaybackBuffer then
     * use. The ninth argument is true when no playback data is passed, and the tenth mirrors the
     * current microphone mute state.
     */
    public void JNI(){
        if(!shouldPlayback){
            // there is nothing to playback.  So don't waste clock cycles sending a payload;  just cancel echo.
            if(audioManager.isMicrophoneMute()){
                encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, true);
            }
            else{
                encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, true, false);
            }
        }
        else{
            if(audioManager.isMicrophoneMute()){
                encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, true);
            }
            else{
                encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameIndex, echoCancelledBuffer, isEchoCancel, false, false);
            }
            decodedFrameIndex++;
            // check for ZERO'ing index...
            if(decodedFrameIndex == FramesInPacket) decodedFrameIndex = 0;
        }
        encodedFrameCount++;
    }
    /**
     * Writes one frame per pass to the track: a decodedBuffer slice at decodedFrameIndex while
     * playing, otherwise a silent frame so the stream keeps flowing.
     */
    public void CheckPlaybackBuffer(){
        if(shouldPlayback){
            if(!hasLowLatencyAudio){
                track.write(decodedBuffer, decodedFrameIndex * FrameSize, FrameSize);
            }
            // Each written frame uses one buffered frame, and a multiple of 5 marks a used-up
            // packet; for example, 10 frames (2 packets) reach 5 after five writes and one packet
            // is popped.
            bufferedFrameCount--;
            if(bufferedFrameCount < minFramesInPlaybackBuffer){
                minFramesInPlaybackBuffer = bufferedFrameCount;
            }
            if(bufferedFrameCount % FramesInPacket == 0){
                PopPacket();
                // Adjustment is considered only at packet boundaries and at most once per
                // analysePeriod (6000 ms).
                if(currentTicks >= previousCheckAdjustPlayback + analysePeriod){
                    AdjustPlayback();
                }
            }
            // reset the DTX flag and playback buffer empty flag since we have now processed the packet received in last iteration of the loop.
            receivedDTX = false;
            playbackBufferWasEmpty = false;
        }
        else if(!hasLowLatencyAudio){
            track.write(SilenceFrame, 0, FrameSize);
        }
    }
    /**
     * Acts once per five encoded frames, judging silence by the fifth frame's byte count below 9.
     * The first silent packet sends the 4-byte marker, and later silent packets are skipped while
     * the counter rises. At dtxSkipMax, the next one is sent as-is and the counter resets. Example
     * with dtxSkipMax 3: marker, skip, skip, skip, send, marker, and so on. With dtxSkipMax 0 or
     * less, every packet is sent.
     */
    protected void SendPacket(){
        if(encodedFrameCount == FramesInPacket){
            encodedFrameCount = 0;
            // if no data encoded and the DTX skip limit isn't reached, send DTX once, then squelch transmission
            if(encodedBytes < 9 && dtxSkipCounter < dtxSkipMax){
                if(!sendDTX){
                    socket.SendPacket(SpeexSilencePacket,SpeexSilenceLength);
                    CountSent(SpeexSilenceLength);
                    sendDTX = true;
                }else{
                    dtxSkipCounter++;
                }
            }
            else{
                sendDTX = false;
                socket.SendPacket(encodedBuffer,encodedBytes);
                CountSent(encodedBytes);
                dtxSkipCounter = 0;
            }
        }
    }
    /**
     * Trims latency using the lowest depth seen during the last period. Packets above
     * MaxMinPackets are popped, and any remaining excess frames above MaxMinFrames are added to
     * bufferedFrameCount. Example: a minimum of 5 packets and 25 frames with both limits at 2 pops
     * 3 packets, then FramesToRemove = (25 − 15) − 2 = 8. The minima then reset to the full
     * capacity.
     */
    protected void AdjustPlayback(){
        int PacketsToRemove = minPacketsInPlaybackBuffer - MaxMinPackets;
        int FramesToRemove = minFramesInPlaybackBuffer - MaxMinFrames;

        Log.i(logTag, "Adjust: MIN: " + MaxMinPackets + "  MinPacketsInBuffer: " + minPacketsInPlaybackBuffer + "  PacketsToRemove: " + PacketsToRemove);

        if(PacketsToRemove > 0){
            for(int i = 0; i < PacketsToRemove; i++){
                PopPacket();
            }
            // subtract the cost of that
            FramesToRemove = (minFramesInPlaybackBuffer - (PacketsToRemove * FramesInPacket)) - MaxMinFrames;
        }
        if(FramesToRemove > 0){
            // It seems too involved to process the buffer here, so we'll just increment the bufferedFrameCount.  that should ensure that our buffer never goes negative.
            // no crackles should happen as a result of this because after we make this adjustment, we continue with the main loop as normal.
            bufferedFrameCount += FramesToRemove;
        }

        previousCheckAdjustPlayback = System.currentTimeMillis();
        minPacketsInPlaybackBuffer = queueLength;
        minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;
    }
    /**
     * Advances head around the 18-slot ring (17 wraps to 0) and records a new lowest depth
     * together with the frame count at that moment.
     */
    protected void PopPacket(){
        head++;
        if(head>=queueLength){
            head-= queueLength;
        }
        bufferedPacketCount--;
        if(minPacketsInPlaybackBuffer > bufferedPacketCount){
            minPacketsInPlaybackBuffer = bufferedPacketCount;
            minFramesInPlaybackBuffer = bufferedFrameCount;
        }
    }
    /**
     * Appends at tail when there is room; when 18 packets are already queued, the datagram is
     * dropped.
     */
    protected void PushPacket(DatagramPacket packet){
        if(bufferedPacketCount < queueLength){
            PlaybackQueue[tail] = packet.getData();
            tail++;
            if(tail>=queueLength)
                tail-= queueLength;
            bufferedPacketCount++;
            bufferedFrameCount += FramesInPacket;
        }
    }
    /**
     * Adds one billing step per tick, priced per minute with the outgoing or incoming coefficient.
     * While the call is younger than minCallTime the step is minCallTime seconds, afterwards
     * timerUpdateUIInterval seconds. Example: minimum 60, interval 30, coef 0.5 adds 0.5 at
     * connect, then 0.25 per tick; runningBalance is the total rounded up to cents.
     */
    protected void UpdateUnitsConsumed(){
        float coef = isCanCreateCall() ? GetCoefValue() : GetMTCoefValue();
        long voipDuration = (SystemClock.elapsedRealtime() - startTime) / 1000;

        if(voipDuration >= minCallTime){
            newVoipUnitsConsumed = (float)timerUpdateUIInterval / (float)60 * coef;
            newVoipUnitsConsumed = RemoveInsignificantDigits(newVoipUnitsConsumed);
        }else{
            newVoipUnitsConsumed = (float)minCallTime / (float)60 * coef;
        }
        voipUnitsConsumed += newVoipUnitsConsumed;
        voipUnitsConsumed = RemoveInsignificantDigits(voipUnitsConsumed);

        runningBalance = Round(voipUnitsConsumed);

        Session.logMessage(logTag, "Units " + newVoipUnitsConsumed + "      Total Consumed: " + voipUnitsConsumed);
    }

    /**
     * Truncates toward zero at 5 decimals, working on the float's decimal string to avoid binary
     * expansion digits; for example, 0.1234567 becomes 0.12345.
     */
    public static float RemoveInsignificantDigits(float input){
        return new BigDecimal(Float.toString(input)).setScale(5, BigDecimal.ROUND_DOWN).floatValue();
    }

    /**
     * Rounds up at 2 decimals, so any fraction of a cent is charged as a full cent; for example,
     * 0.12301 becomes 0.13 and 1.5 stays 1.5.
     */
    public static float Round(float input){
        return new BigDecimal(Float.toString(input)).setScale(2, BigDecimal.ROUND_CEILING).floatValue();
    }

    /**
     * Runs from startCounting and then on the Timer thread. The data-versus-units choice is
     * recomputed each time because quality, and with it the rate, can change mid-call.
     */
    public void UpdateUI(){
        isDataCount = IsCountingData(isCanCreateCall());
        if(isDataCount){
            publishProgress(InstructionUpdateDataCounter);
        }
        else{
            UpdateUnitsConsumed();
            publishProgress(InstructionUpdateUnitCounter);
        }
    }
    /**
     * Maps quality 0 to the low, 1 to the medium and any other value to the high per-minute
     * coefficient; CreateCall zeroes these session values for forced collect calls.
     */
    private static float GetCoefValue(){
        float coef = quality == 0 ? Session.lowCoef :
        		     quality == 1 ? Session.mediumCoef : Session.highCoef;

        return coef;
    }
    /**
     * Incoming-call (MT) coefficients with the same quality mapping.
     */
    private static float GetMTCoefValue(){
        float coef = quality == 0 ? Session.lowMTCoef :
        		     quality == 1 ? Session.mediumMTCoef : Session.highMTCoef;
        
        return coef;
    }
    /**
     * Outgoing calls use the caller rate, incoming calls the MT rate.
     */
    public float getChargeRate(){
        return isCanCreateCall() ? GetCoefValue() : GetMTCoefValue();
    }
    /**
     * UI-thread dispatcher for the instruction strings: values[0] selects the action, and
     * values[1] carries the argument for meta quality and show-message. Exceptions are logged and
     * swallowed.
     */
    @Override
    protected void onProgressUpdate(String ...values) {
        try{
            String update = values[0];
            if(update.equals(InstructionUpdateDataCounter)){
                int TotalData = totalDataReceived + totalDataSent;
                callActivity.UpdateDataCounter(TotalData);
            }
            else if(update.equals(InstructionUpdateUnitCounter)){
                // Passes the running total and the last step, both rounded up to cents.
                CallActivity.UpdateUnitCounter(runningBalance, Round(RemoveInsignificantDigits(newVoipUnitsConsumed)), true);
            }
            else if(update.equals(InstructionSetConnecting)){
            	CallActivity.SetCallStatus(false, AppStrings.Text_Connecting);
            }
            else if(update.equals(InstructionSetCalling)){
                CallActivity.SetCallStatus(false, AppStrings.Text_Calling);
            }
            else if(update.equals(InstructionSetRinging)){
                CallActivity.SetCallStatus(false, AppStrings.Text_Ringing);
            }
            else if(update.equals(InstructionStartTimer)){
                Session.SetCallInProgress(true);
                callActivity.StartCallTimer(startTime);
            }
            else if(update.equals(InstructionProcessMetaPacket)){
                // Quality from a peer meta packet arrives as a decimal string; it replaces the
                // shared quality and triggers a charge-rate refresh through a nested
                // publishProgress.
                Integer quality = Integer.parseInt(values[1]);
                callActivity.UpdateQualityDisplay(quality);
                IpPhone_v2.quality = quality;
                publishProgress(InstructionUpdateChargeRate);
            }
            else if(update.equals(InstructionUpdateQuality)){
                // No action needed
            }
            else if(update.equals(InstructionUpdateChargeRate)){
                callActivity.UpdateChargeRate();
            }
            else if (update.equals(IpPhone_v2.InstructionStartCounting)){
                // Deferred charging: a StartCounting meta packet runs startCounting here on the UI
                // thread, including its first UpdateUI.
                startCounting();
                callActivity.UpdateChargeRate();
            }
            else if(update.equals(IpPhone_v2.InstructionHoldCall)){
                // StopCallTone releases the SoundPool after setup, so it is reloaded on the first
                // hold; SoundPool loads asynchronously, so a freshly reloaded tone may be
                // unavailable for this play.
                if(sounds == null){
                    LoadSounds();
                }
                standByToneStream = sounds.play(standByTone, 1, 1, 1, 0, 1f);
                callActivity.ShowMessage(CallActivity.Text_On_Hold);
            }
            else if(update.equals(IpPhone_v2.InstructionShowMessage)){
                String message = values[1];
                if(message != null){
                    callActivity.ShowMessage(message);
                }
            }
            else if(update.equals(IpPhone_v2.InstructionResumeCall)){
                // Restores the displayed number after a resume. Dialling rules are applied first;
                // a result that parses as a long is replaced by its mapped alias and prefixed with
                // 00, while a non-numeric result is shown as the rules left it.
                String rawNumber;
                if(canCreateCall){
                    rawNumber = ServerHub.callDetails.GetDialledNumber();
                }
                else{
                    rawNumber = ServerHub.callDetails.GetPhoneNumber();
                }
                try{
                    rawNumber = ServerHub.callDetails.ApplyDiallingRules(rawNumber);
                    long longNumber = Long.parseLong(rawNumber);
                    rawNumber = String.valueOf(Session.getAliasMappedToUserExt(longNumber));
                    if(!rawNumber.startsWith("00")){
                        rawNumber = "00" + rawNumber;
                    }
                }
                catch(NumberFormatException ex){
                    // Do nothing
                }
                callActivity.SetPhoneNumber(rawNumber);
                if(audioManager == null){
                    audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
                }
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20, 0);
            }
            // Any other update is treated as an error message
            else{
                // Error texts such as node-status messages and audio errors arrive here; the timer
                // stops before the message is shown.
                callActivity.StopCallTimer();
                CallActivity.SetErrorMessage(update);
            }
        }
        catch(Exception ex){
            Session.logMessage(logTag, "Progress Update", ex);
        }
    }
    /**
     * Runs on the UI thread after doInBackground, so after KillPhone. It records the call with its
     * duration, units in hundredths and total bytes, settles sponsor credit and resets per-call
     * session state. Example: 75 s after startTime with 0.75 units gives duration 75 and units 75.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        int duration = 0;
        if(startTime > 0){
            duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        }

        int units = (int)(Round(voipUnitsConsumed) * 100);
        int totalData = totalDataReceived + totalDataSent;
        RecentCall recent = new RecentCall(callType, ServerHub.callDetails.GetDialledNumber(), duration, units, totalData);
        // log the call
        Session.SaveNumberToDb(recent);
        DialpadFragment.UpdateScreen();

        // Sponsor settlement in hundredths: the remainder is starting balance × 100 − units, so a
        // starting 2.50 and 75 units leave 175.
        if(ServerHub.callDetails.IsSponsoredCall()){
            int fullRunningSponsorBalance = (int)(startingCreditBalance * 100);
            int sponsorCredit = fullRunningSponsorBalance - units;
            Session.UpdateAdvertCredit(ServerHub.callDetails.GetAdvertID(), sponsorCredit);
            ServerHub.callDetails.ResetSponsoredCall();

            Session.logMessage(logTag, "Remaining Sponsor Credit: " + IpPhone_v2.this.sponsorCredit);
            Session.logMessage(logTag, "Remaining Sponsor Credit Integer: " + sponsorCredit);
        }

        // The -1 id makes SendInitPacket do nothing until a new id is assigned.
        CallDetails.conversationId = -1;
        StopCallTone();
        Session.SetCallInProgress(false);
        timerUpdateUI.cancel();

        callActivity.StopCallTimer();

        DialpadFragment.UpdateCallButton();

        startTime = 0;
        StopCallTone();
    }

    /**
     * Returns a string equal to the input; a null number throws from the StringBuilder
     * constructor.
     */
    protected String NumberReplacement(String number){
        StringBuilder sb = new StringBuilder(number);
        return sb.toString();
    }

    /**
     * Outgoing setup on the worker thread: classifies the number, starts the ringing thread and
     * blocks in V2_Reserve, which receives the ringing queue. Any result other than Reserved marks
     * a missed outbound call, clears sponsorship, publishes the error and returns false. On
     * success it adopts the server's charging mode, normalises untransmuted numbers, notifies the
     * server, refreshes the starting balance and stops the ringing thread.
     */
    protected boolean CreateCall(boolean allowTransmutation){
        NodeStatus nodeStatus = NodeStatus.Error;
        boolean isClientCallingLine;
        String phoneNumber = ServerHub.callDetails.GetPhoneNumber();
        // A line call only when the number qualifies and transmutation is allowed; a ## prefix
        // also forces a collect call.
        isClientCallingLine = (IsLineCall(phoneNumber) && allowTransmutation);
        boolean isForcedCollectCall = phoneNumber.startsWith("##");
        String callNumber = ServerHub.callDetails.ApplyDiallingRules(phoneNumber);

        status = Status_Wait_For_Answer;
        BlockingQueue<Integer> playRingingQueue = PlayRingtoneOnProgessInParallel(isClientCallingLine);

        String sponsorAdvertiserID = "";
        if(isSponsoredCall)
            sponsorAdvertiserID = String.valueOf(ServerHub.callDetails.GetAdvertID());

        nodeStatus = ServerHub_v2.V2_Reserve(callNumber, isClientCallingLine, playRingingQueue, isForcedCollectCall, sponsorAdvertiserID);
        publishProgress(InstructionSetCalling);

        if(nodeStatus != NodeStatus.Reserved){
            callType = CallType.MISSED_OUTBOUND;
            ServerHub.callDetails.ResetSponsoredCall();
            isSponsoredCall = false;
            // Indicate to caller activity the error that has occurred.
            String errorMessage = nodeStatus.getCallActivityErrorMessage(MainActivity.getInstance());
            publishProgress(errorMessage);
            return false;
        }

        // Forced collect calls must not be billed, so the rate is set to 0.
        if(isForcedCollectCall){
            Session.lowCoef = 0;
            Session.mediumCoef = 0;
            Session.highCoef = 0;
        }

        UdpDetails details = ServerHub_v2.getConnectedCallDetails();
        // When the server defers charging, startCounting in doInBackground does nothing until a
        // StartCounting meta packet arrives.
        startChargingImmediately = details.isStartChargingImmediately();
        publishProgress(InstructionUpdateChargeRate);

        AudioManager audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20, 0);

        // Normalise the number format for non-transmuted calls
            if(!allowTransmutation){
                // Examples: "0044123" becomes "+44123", "+44123" stays as it is, "44123" becomes
                // "+44123", and numbers starting with # are untouched.
                if(callNumber.startsWith("00")){
                    callNumber = callNumber.replaceFirst("00", "+");
                }
                else if(callNumber.startsWith("+")){
                    callNumber = callNumber.replaceFirst("\\+", "+");
                }
                else if(!callNumber.startsWith("#")){
                    callNumber = "+" + callNumber;
                }
                ServerHub.callDetails.SetPhoneNumber(callNumber);
                // Called directly rather than through publishProgress, so this display update runs
                // on the worker thread.
                this.onProgressUpdate(InstructionResumeCall, callNumber);
            }

            if(!allowTransmutation){
                // Checks the original phoneNumber, not the normalised one; cleaning failures are
                // logged and setup continues.
                if(!Session.IsAppUser(phoneNumber)){
                    String cleanedNumber;
                    try{
                        cleanedNumber = Session.RemoveInvalidLongDigits(phoneNumber);
                        cleanedNumber = Session.ReplaceInvalidDigits(cleanedNumber);
                        Session.AddNumberToAppUsers(cleanedNumber);
                    }
                    catch(Exception ex){
                        Session.logMessage(logTag, "Invalid Long", ex);
                    }
                }
            }

            Session.Server.ClientCalling(details);

            if(isSponsoredCall)
                startingCreditBalance = ServerHub.callDetails.GetAdvertBalance();
            else
                startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

            Session.logMessage(logTag, "CreateCall: startingCreditBalance: " + startingCreditBalance);
            try {
                // put on an unbounded LinkedBlockingQueue does not block; the -1 ends the ringing
                // thread's polling, and that thread stops any tone it started.
                playRingingQueue.put(STOP_RINGING);
            } catch (InterruptedException e) {
                Session.logMessage(logTag, "Error stopping ring tone.");
            }
        return true;
    }

    /**
     * Starts a single-use thread that turns progress signals into tones and returns the queue
     * feeding it. With no first signal within RingingTimeout seconds, nothing plays. Any signal
     * shows Ringing; 0 or more also plays PlayCallTone. Polling continues while values are
     * positive, and the tone stops on a non-positive value or a timeout. Example: 5, 5, -1 plays
     * once and stops at -1.
     */
    public BlockingQueue<Integer> PlayRingtoneOnProgessInParallel(final boolean isClientCallingLine){
        final BlockingQueue<Integer> playRingingQueue = new LinkedBlockingQueue<Integer>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable(){
            final IpPhone_v2 ipPhoneV2 = IpPhone_v2.this;
            final BlockingQueue<Integer> triggerRingingQueue = playRingingQueue;
            @Override
            public void run(){
                try {
                    boolean isPlaying = false;
                    int ringingTimeout = Preferences.getInt(Preference.RingingTimeout);
                    Integer msg = triggerRingingQueue.poll(ringingTimeout, TimeUnit.SECONDS);
                    if(msg != null){
                        ipPhoneV2.publishProgress(InstructionSetRinging);
                        if (msg >= 0) {
                            // A signal of 27 requests vibration only
                            ipPhoneV2.PlayCallTone(isClientCallingLine, IpPhone_v2.this.allowTransmutation, msg==Reply.TalkingOnProgressNoCharge);
                            isPlaying = true;
                        }
                        while (msg != null && msg > 0) {
                            msg = triggerRingingQueue.poll(ringingTimeout, TimeUnit.SECONDS);
                        }
                        if (isPlaying) {
                            StopCallTone();
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the executor thread sees the interruption.
                    Thread.currentThread().interrupt();  //to outer level
                }
            }
        });
        // shutdown lets the submitted task finish and then ends the executor's thread.
        executor.shutdown();
        return playRingingQueue;
    }

    /**
     * Plays the line-call sample at full volume with loop count 1 (so twice) and vibrates for 500
     * ms; a null SoundPool lands in the catch and is only logged.
     */
    protected static void PlayLineCallTone() {
        try{
            lineCallToneStream = sounds.play(lineCallTone, 1, 1, 1, 1, 1);
            ((Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }catch(Exception ex){
            Session.logMessage("IpPhone", "PlayBusyTone Exception", ex);
        }
    }

    /**
     * Adds payload plus 28 header bytes; for example, a 4-byte silence marker counts as 32.
     */
    protected void CountSent(int count){
        totalDataSent += (count + udpOverhead);
    }

    protected void CountReceived(int count){
        totalDataReceived += (count + udpOverhead);
    }



    /**
     * Applies a locally chosen quality: the meta packet goes out on a new thread, while the shared
     * quality, the stored preference and the encoder setting change here on the caller's thread.
     */
    public void SetQuality(final int q){
        if(speex != null){
            publishProgress(InstructionUpdateChargeRate);
            // Send meta packets on non-core thread
            Thread changeQualityThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    socket.SendMetaPacket(q);
                    totalCountSent++;
                }
            });
            changeQualityThread.start();

            quality = q;
            Preferences.setInt(Preference.CallQuality, q);
            SetRelativeQuality(q);
        }
    }

    protected void SetRelativeQuality(int quality){
        int relativeQuality = Session.GetRelativeQuality(quality);
        speex.setQuality(relativeQuality);
    }

    public int GetQuality(){
        return quality;
    }

    /**
     * Decodes the command from the first byte. Values up to Quality_9 set the encoder quality and
     * update the display, and values up to DTMF_HASH go to ProcessDTMF. The range checks rely on
     * quality codes lying below the DTMF codes. Out-of-credit, start-counting, standby and stop
     * are matched exactly, and anything else is ignored.
     */
    private void ProcessMetaPacket(byte packet){
        Session.logMessage(logTag, "Received meta packet " + packet);
        int metaPacket = Convert.ByteToInt(packet);
        if(metaPacket <= MetaCommand.Quality_9){
            if(speex != null){
                SetRelativeQuality(metaPacket);
                String[] progressUpdatedArray = new String[]{InstructionProcessMetaPacket, Integer.toString(metaPacket)};
                publishProgress(progressUpdatedArray);
            }
        }
        else if(metaPacket <= MetaCommand.DTMF_HASH){
            ProcessDTMF(metaPacket);
        }
        else if(metaPacket == MetaCommand.OutOfCredit){
            stopped  = true;
            publishProgress(AppStrings.Error_Out_Of_Credit);
        }
        else if(metaPacket == MetaCommand.StartCounting){
            Session.logMessage(logTag, "StartCounting Received.  countingStarted: " + countingStarted);
            if(!countingStarted){
                startChargingImmediately = true;
                publishProgress(InstructionStartCounting);
                countingStarted = true;
            }
        }
        else if(metaPacket == MetaCommand.StandBy){
            Session.logMessage(logTag, "StandBy Received");

            publishProgress(InstructionHoldCall);
            // The loop switches to silence keep-alives until audio arrives or ResumeCall runs.
            putOnHold = true;
        }
        else if(metaPacket == MetaCommand.Stop){
            stopped = true;

            publishProgress(CallActivity.Text_Call_Ended);

            if(callActivity != null){
                callActivity.Close();
            }
        }
    }
    /**
     * Sends the digit as an offset from DTMF_0 on a new thread, so digit 3 sends DTMF_0 + 3;
     * nothing is sent before the socket exists.
     */
    public void SendDTMF(final int dtmf){
        if(socket != null){
            Thread sendDtmfThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    socket.SendMetaPacket(MetaCommand.DTMF_0 + dtmf);
                    totalCountSent++;
                }
            });
            sendDtmfThread.start();
        }
    }

    /**
     * Received DTMF codes are accepted and produce no action.
     */
    private void ProcessDTMF(int dtmf){
    }
    /**
     * Sent every 5 s from the hold branch of the loop while this side holds the call; the sent
     * counter grows by 20 per call.
     */
    public void SendStandBy(){
        if(socket != null){
            socket.SendMetaPacket(MetaCommand.StandBy);
            totalCountSent += 20;
        }
    }
    public int GetStatus(){
        return status;
    }
    public boolean IsTalking(){
        return speex == null ? false : speex.started;
    }
    /**
     * Local hold triggered by a ringing GSM call: the microphone is released at once, and the loop
     * switches to standby packets on its next pass.
     */
    public void HoldCall(){
        // Release mic
        ReleaseMic();
        Session.logMessage(logTag, "Call Held");
        isCallHeld = true;
    }
    public void PutOnHold(){
        Session.logMessage(logTag, "Put On Hold");
        putOnHold = true;
    }
    /**
     * After a local hold, waits 2 seconds on this object's monitor and reopens the microphone with
     * InitMic. In every case it publishes the resume instruction (restoring the displayed number
     * and volume) and clears both hold flags. It is called from the phone-state receiver and from
     * CheckSocket on the audio thread.
     */
    public void ResumeCall(){
        Session.logMessage(logTag, "Call Resumed");
        if (isCallHeld){
            synchronized(this){
                try {
                    this.wait(2000);
                } catch (InterruptedException ex) {
                    Session.logMessage(logTag, "Wait failed on ResumeCall()", ex);
                }
            }
            InitMic();
        }
        publishProgress(InstructionResumeCall);
        putOnHold = false;
        isCallHeld = false;
        standBys = 0;
    }
    public void SetCallActivity(CallActivity callActivity){
        this.callActivity = callActivity;
    }

    public boolean IsCallHeld(){
        return isCallHeld;
    }
    public boolean IsOnHold(){
        return putOnHold;
    }
    /**
     * User hang-up: the stop meta packet goes out on a new thread, tones stop, and the call flags
     * clear so the loop exits on its next check. Pending reservation requests are cancelled.
     */
    public void EndCall(){
        if(socket != null){
            Thread endCallThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    // Checked again inside the thread because KillPhone may close and null the
                    // socket before the thread runs.
                    if(socket != null){
                        socket.SendMetaPacket(MetaCommand.Stop);
                        totalCountSent++;
                    }
                }
            });
            endCallThread.start();
        }
        StopCallTone();
        DialpadFragment.UpdateCallButton();
        Session.SetCallInProgress(false);
        stopped = true;
        ReserveNodeRequest activeCall = ServerHub_v2.activeCall;
        if(activeCall != null){
            activeCall.cancelAll();
        }

    }

    /**
     * Sends meta command 24 on a new thread and sets stopped; unlike EndCall, it leaves the
     * session flag to the finally block.
     */
    public void EndReceivedCallOutOfCredit(){
        if(socket != null){
            Thread endCallThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    Session.logMessage(logTag, "Sending Out of Credit meta packet");
                    socket.SendMetaPacket(24);
                    totalCountSent++;
                }
            });
            endCallThread.start();
        }
        StopCallTone();
        stopped = true;
    }

    /**
     * Tells the peer that credit ran out, then stops tones and ends the loop.
     */
    public void EndCallOutOfCredit(){
        if(socket != null){
            Thread endCallThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    socket.SendMetaPacket(MetaCommand.OutOfCredit);
                    totalCountSent++;
                }
            });
            endCallThread.start();
        }
        StopCallTone();
        stopped = true;
    }
    /**
     * Stops the track only if it is not already stopped, then releases it; the null afterwards
     * makes repeated calls do nothing.
     */
    private void ReleasePlayer(){
        if(track != null){
            if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
                track.stop();
            }
            track.release();
            track = null;
        }
    }

    /**
     * Takes the class lock shared with CheckRecordingBuffer and stops only an instance that is
     * recording before releasing it.
     */
    private void ReleaseMic(){
        synchronized (IpPhone_v2.class) {
            if (recorder!=null){
                if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
                recorder = null;
            }
        }
    }
    
    /**
     * Final teardown from doInBackground's finally block. It silences tones, frees the microphone
     * and track, restores the audio mode where it was changed for this device, and debits the
     * rounded units. It then closes the socket after logging packet counts, unregisters the
     * receiver and stops the codec. Example: 0.7512 consumed units debits 0.76.
     */
    protected void KillPhone(){
        StopCallTone();
        ReleaseMic();
        ReleasePlayer();

        if(Session.isSatelliteApp){
        	// The satellite app resets the stored quality to 0 after each call.
        	Preferences.setInt(Preference.CallQuality, 0);
        }
        
        UserNotification.ClearOngiongCallNotification(callActivity);

        if(PhoneModel.ChangeVoIPProfile() || PhoneModel.ShouldSetModeInCommunication()){
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        Session.DeactivateBluetooth(audioManager);

        ServerHub.userInfo.DecreaseCredit(Round(voipUnitsConsumed));

        if(socket != null){
            Session.logMessage(logTag, "Packets In : " + socket.GetPacketCountIn());
            Session.logMessage(logTag, "Packets Out: " + socket.GetPacketCountOut());
            socket.Close();
            socket = null;
        }

        try{
            Session.getContext().unregisterReceiver(incomingCallReceiver);
        }
        catch(Exception ex){
            Session.logMessage(logTag, "Unable to unregister IncomingCallReceiver", ex);
        }

        if(speex != null){
            speex.Stop();
        }
    }
    protected boolean isCanCreateCall() {
        return canCreateCall;
    }

    public CallReservationDetails getActiveCallee(){
        return activeCallee;
    }
    public void setActiveCallee(CallReservationDetails reservationDetails){
        this.activeCallee = reservationDetails;
    }

    /**
     * Static so network-change code can request a rejoin without a reference to the task.
     * CheckSocket acts on it in its next pass only if rejoining is allowed by preference;
     * otherwise the flag stays set.
     */
    public static void triggerRejoin(){
        rejoinNeeded = true;
    }

    /**
     * Read and written from outside the task; CheckSocket resets it to false after every rejoin
     * attempt.
     */
    public static boolean getRejoinInProgress(){
        return rejoinInProgress;
    }
    public static void setRejoinInProgress(boolean rejoinInProgress){
        IpPhone_v2.rejoinInProgress = rejoinInProgress;
    }
}
