/*
 * Reserves a route to a destination extension by exchanging requests with a node over TCP and
 * fanning out into parallel threads. The first run connects to the node stored in preferences and
 * reads a stream of replies. It starts one extra run of this same object per reroute node id, and
 * one calling request per reserved phone or line reply. All these threads share this object's
 * queues, counters and flags, so cancellation, busy markers and the ringing deadline are seen by
 * each of them. Reroute runs wait on a finish queue until the first run releases them, and a
 * scheduled timer polls once a second to end the attempt with an error. SendRequest is the entry
 * point: it gates the start on CheckCanSend and hands run to its own thread.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.ReserveNodeType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.ErrorResponseHelper;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.ReserveNodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance is one reservation attempt, and run executes more than once on it (the first run
 * plus one per reroute node), so per-run state lives in locals and shared state in fields.
 */
public class ReserveNodeRequest extends NodeRequest implements Runnable
{
	// data
	protected final boolean allowLine;
	/**
	 * Cleared only by the exception path of multiRingCall; every run's response loop checks it, so
	 * one failing run stops the other runs at their next loop turn.
	 */
	private volatile boolean callIsActive;
	/**
	 * Counts reserved phone or line replies across all runs and is never decremented here; once
	 * above zero, the final-reply error is not posted and the timer can start.
	 */
	private final AtomicInteger activeCallThreadCount;
	/**
	 * Incremented once per reroute node before that node's thread starts; run reads it to tell the
	 * first run (zero) from a reroute run.
	 */
	private final AtomicInteger activeRerouteThreadCount;
	/**
	 * Receives one abort reason per cancel call from cancelAndAbort; it is also handed to each
	 * CallingRequest and exposed through getConnectedCallQueue.
	 */
	private final BlockingQueue<UdpDetails> connectedCallQueue;
	/**
	 * Holds busy markers; allBusy drains it, so each check consumes whatever was queued before it.
	 */
	private final BlockingQueue<Byte> statusQueue;
	private final BlockingQueue<String> rerouteQueue;
	/**
	 * Tokens that let reroute runs return after their final reply; only the first run adds them.
	 */
	private final BlockingQueue<String> rerouteThreadCanFinishQueue;
	private final BlockingQueue<INodeReserveResponse> surfResponseQueue;
	private final List<CallingRequest> callingThreads;
	/**
	 * Set by every cancel method and never cleared; once set, reroute, busy and reserved replies
	 * are no longer acted on.
	 */
	private volatile boolean cancelIssued;
	private final ErrorResponseHelper errorResponseHelper;
	/**
	 * Message shown when the attempt ends by exception or timer; it changes to no answer once
	 * ringing begins.
	 */
	private volatile String timeOutError;
	/**
	 * Deadline in epoch milliseconds, shared by all runs and the timer.
	 */
	private volatile long timeOutTime;
	private final BlockingQueue<Integer> triggerRingingQueue;
	private final boolean isForcedCollectCall;
	private final String advertId;
	private final ReserveNodeType reserveNodeType;
	/**
	 * Goes into the request data, so setSurfUrl must be called before the run that builds the
	 * request.
	 */
	private String surfUrl;
	public void setSurfUrl(String surfUrl) {
		this.surfUrl = surfUrl;
	}

	/**
	 * Read and set only inside the synchronized spinTimeoutThread, so at most one timer is
	 * scheduled per instance.
	 */
	private boolean timeoutThreadStarted;
	private static final String logTag = ReserveNodeRequest.class.getName();
	private static final Object reserveNodeRequestLock = new Object();
	/**
	 * Static, so cancel calls on any instance are serialized against each other; each takes this
	 * lock before the callingThreads monitor.
	 */
	private static final Object lock = new Object();

	public BlockingQueue<INodeReserveResponse> getSurfResponseQueue() {
		return surfResponseQueue;
	}
	// constructor
	public ReserveNodeRequest(
			long destinationUserExt, boolean allowLine,
			BlockingQueue<Integer> triggerRingingQueue, boolean isForcedCollectCall,
			String advertId, ReserveNodeType reserveNodeType
	)
	{
		super(
				destinationUserExt, InstructionsNode.Route,
				DataMessageSegmentType.Unknown.getProtocolValue()
		);

		this.allowLine = allowLine;
		callIsActive = true;
		this.activeCallThreadCount = new AtomicInteger(0);
		this.activeRerouteThreadCount = new AtomicInteger(0);
		this.connectedCallQueue = new LinkedBlockingQueue<>();
		this.statusQueue = new LinkedBlockingQueue<>();
		this.rerouteQueue = new LinkedBlockingQueue<>();
		this.rerouteThreadCanFinishQueue = new LinkedBlockingQueue<>();
		this.surfResponseQueue = new LinkedBlockingQueue<>();
		// Iterating still needs the list's monitor, which noWinner, allCancelled and the cancel
		// methods take explicitly.
		this.callingThreads = Collections.synchronizedList(new ArrayList<>());
		this.cancelIssued = false;
		this.timeOutError = AppStrings.Error_Not_Available;
		errorResponseHelper = new ErrorResponseHelper();
		this.timeoutThreadStarted = false;
		this.triggerRingingQueue = triggerRingingQueue;
		this.isForcedCollectCall = isForcedCollectCall;
		this.advertId = advertId;
		this.reserveNodeType = reserveNodeType;
		this.surfUrl = "";
	}

	/**
	 * Cancels every request that has not won, leaving a connected winner alone; runs call it when
	 * they end in error so the other ringing branches stop.
	 */
	public void cancelAllExceptWinner()
	{
		synchronized (lock)
		{
			boolean abortSent = false;
			cancelIssued = true;

			synchronized (callingThreads)
			{
				for (CallingRequest callingRequest : callingThreads)
				{
					if (!callingRequest.isWinner())
					{
						abortSent = cancelAndAbort(abortSent, callingRequest, UdpDetails.ABORTED);
					}
				}
			}
		}
	}

	/**
	 * Cancels every calling request, winner included, with the plain aborted reason; the exception
	 * path of multiRingCall uses it.
	 */
	public void cancelAll()
	{
		synchronized (lock)
		{
			boolean abortSent = false;
			cancelIssued = true;
			synchronized (callingThreads)
			{
				for (CallingRequest callingRequest : callingThreads)
				{
					abortSent = cancelAndAbort(abortSent, callingRequest, UdpDetails.ABORTED);
				}
			}
		}
	}

	/**
	 * Same as cancelAll, but queues the caller-timeout reason.
	 */
	public void cancelAllNoConnection()
	{
		synchronized (lock)
		{
			boolean abortSent = false;
			cancelIssued = true;
			synchronized (callingThreads)
			{
				for (CallingRequest callingRequest : callingThreads)
				{
					abortSent = cancelAndAbort(
							abortSent, callingRequest, UdpDetails.ABORTED_TIMEOUT_CALLER
					);
				}
			}
		}
	}

	/**
	 * Queues the callee-timeout reason; the timer uses it both on ringing expiry and when all
	 * answers were busy.
	 */
	public void cancelAllNoAnswer()
	{
		synchronized (lock)
		{
			boolean abortSent = false;
			cancelIssued = true;
			synchronized (callingThreads)
			{
				for (CallingRequest callingRequest : callingThreads)
				{
					abortSent = cancelAndAbort(
							abortSent, callingRequest, UdpDetails.ABORTED_TIMEOUT_CALLEE
					);
				}
			}
		}
	}

	public void cancelAllBusy()
	{
		synchronized (lock)
		{
			boolean abortSent = false;
			cancelIssued = true;
			synchronized (callingThreads)
			{
				for (CallingRequest callingRequest : callingThreads)
				{
					abortSent = cancelAndAbort(abortSent, callingRequest, UdpDetails.ABORTED_BUSY);
				}
			}
		}

	}

	/**
	 * Cancels one request but queues the reason only while abortSent is false, then returns true.
	 * Threaded through the loops, a cancel call over three requests queues one reason, and one
	 * over an empty list queues none.
	 */
	private boolean cancelAndAbort(
			boolean abortSent, CallingRequest callingRequest, UdpDetails udpDetails
	)
	{
		callingRequest.setCancelled(true);

		if (!abortSent)
		{
			connectedCallQueue.offer(udpDetails);
			abortSent = true;
		}

		return abortSent;
	}

	/**
	 * The exchange with the node is driven by multiRingCall, so this hook writes nothing and
	 * reports OK.
	 */
	@Override
	protected NodeStatus SendMessageData(
			TCPSocket nodeSocket, NodeRequestData message
	) throws SocketTimeoutException, IOException
	{
		// do nothing
		return NodeStatus.OK;
	}

	/**
	 * Called from multiRingCall with the salt read from the node; the request data also carries
	 * whether this is a reroute run.
	 */
	@Override
	protected NodeRequestData CreateNodeRequest(
			byte[] salt, long destinationUserExt, boolean isReroute
	)
	{
		return new ReserveNodeRequestData(
				salt, destinationUserExt, allowLine, isReroute, isForcedCollectCall, advertId, surfUrl
		);
	}

	/**
	 * Replies are read in the response loop of multiRingCall, so nothing is handled here.
	 */
	@Override
	protected void HandleNodeReply(String response)
	{
		// do nothing
	}

	@Override
	protected MinUnitsType GetMinUnitsType()
	{
		return MinUnitsType.Tcp;
	}

	// runs the reserve request on its own thread once CheckCanSend allows it
	@Override
	public NodeStatus SendRequest()
	{
		NodeStatus resultCode;
		resultCode = CheckCanSend();

		// A status other than OK from CheckCanSend is returned unchanged and no thread starts; on
		// OK this returns at once while the reservation proceeds in the background.
		if (resultCode == NodeStatus.OK)
		{
			// A new single-thread executor per request; it shuts down once its task ends.
			ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
			threadExecutor.execute(this);
			threadExecutor.shutdown();
			resultCode = NodeStatus.OK;
		}

		return resultCode;

	}

	@Override
	public void run()
	{
		// The first run sees zero here because reroute threads are only started after the count
		// has been incremented.
		boolean isRerouted = activeRerouteThreadCount.get() > 0;
		String primaryIp;
		String backupIp;

		if (isRerouted)
		{
			try
			{
				//take does a blocking wait
				String ip = rerouteQueue.take();
				// The queued string holds "primary,backup".
				String[] ips = ip.split(",");
				primaryIp = ips[0];
				backupIp = ips[1];
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and ends this reroute run without connecting.
				Thread.currentThread().interrupt();
				return;
			}
		}
		else
		{
			// The first run resolves the main and failover addresses of the node id stored in
			// preferences.
			long nodeId = Preferences.getLong(Preference.NodeID);
			primaryIp = DNSHelper.ipFromNodeId(nodeId);
			backupIp = DNSHelper.failoverIpFromNodeId(nodeId);
		}

		Session.logMessage(
				logTag,
				"Routing: Starting multi-ring thread.  rerouted: " + isRerouted + ", serverIp: "
				+ primaryIp + ", serverIpFailover: " + backupIp
		);

		multiRingCall(isRerouted, primaryIp, backupIp);
	}

	/**
	 * Computes a charge only for advert-backed requests (non-empty advertId), but refreshes the
	 * settings screen for any non-null socket.
	 */
	@Override
	protected void ChargeTransaction(TCPSocket nodeSocket)
	{
		if(nodeSocket != null)
		{
			if (!advertId.equals(""))
			{
				float ChargeTotalDataCost = ServerHub.userInfo
						.ChargeTotalDataCost(nodeSocket, MinUnitsType.Tcp, DataCoefType.RealTime);
				// Logged in hundredths and truncated: a cost of 0.125 logs as 12.
				int totalCost = (int) (ChargeTotalDataCost * 100);
				Session.logMessage(
						GetLogTag(),
						"Routing: Charge = " + totalCost + " (" + ChargeTotalDataCost + ")"
				);

				float currentBalance = ServerHub.userInfo.GetCreditBalance();
				Session.logMessage(
						GetLogTag(), "Routing: Reserve Request Complete.  Current Balance: " + currentBalance
				);
			}

			SettingsFragment.UpdateScreen();
		}
	}

	/**
	 * Handles one node connection. It sends the request, then loops over replies until one of
	 * these: a final or error reply, a null reply, a passed deadline, or callIsActive going false.
	 * Along the way it spawns reroute and calling threads, and afterwards closes the socket and
	 * starts the ringing timer.
	 */
	private void multiRingCall(boolean isRerouted, String serverIp, String serverIpFailover)
	{
		long timeAfterFirstResponse;
		TCPSocket nodeSocket = null;
		try
		{
			int baseport = Preferences.getInt(Preference.BasePort);
			boolean allowFailover = Preferences.getBoolean(Preference.AllowFailover);

			// Failover hands both addresses to the socket; otherwise only the primary is used. A
			// stored base port of zero falls back to the default, and the connect timeout gets
			// 3000 ms on top of the standard one.
			if (allowFailover)
			{
				if (baseport == 0)
					baseport = ServerHub_v2.DefaultBasePort;
				nodeSocket = new TCPSocket(
						serverIp, serverIpFailover, baseport, TCPSocket.ConnectionTimeout + 3000
				);
			}
			else
			{
				if (baseport == 0)
					baseport = ServerHub_v2.DefaultBasePort;
				nodeSocket = new TCPSocket(
						serverIp, baseport, TCPSocket.ConnectionTimeout + 3000
				);
			}

			//SEND VERSION
			byte[] salt = nodeRequestHelper.GetVersionAndSalt(nodeSocket);
			// The salt returned by the version exchange is embedded in the request data.
			NodeRequestData request = CreateNodeRequest(salt, destinationUserExt, isRerouted);
			nodeSocket.Send(request.GetHeader());

			INodeReserveResponse response = nodeRequestHelper.ReceiveResponse(nodeSocket);

			ServerHub.callDetails.SetAdvertBalance(response.getCreditBalance());
			timeAfterFirstResponse = System.currentTimeMillis();
			// The first deadline is the standard receive timeout after the first reply; a reserved
			// reply later replaces it with the ringing timeout.
			timeOutTime = timeAfterFirstResponse + TCPSocket.ReceiveTimeout;
			timeOutError = AppStrings.Error_Not_Available;

			while (callIsActive)
			{
				long currentTime = System.currentTimeMillis();

				boolean responseNull = null == response;
				// The deadline is checked only between replies, so a reply read after timeOutTime
				// ends the loop without being handled.
				boolean overshotCurrentTime = response != null && currentTime > timeOutTime;

				if (responseNull || overshotCurrentTime)
				{
					break;
				}
				else
				{
					boolean responseNotNull = response != null;
					boolean finalResponse = responseNotNull && response.isFinalResponse();

					// A final reply ends this run: its generic data goes to the base class, the
					// request is charged, and the socket is closed or handed on.
					if (finalResponse)
					{
						Session.logMessage(
								logTag,
								"Routing: FINAL response received: " + response.getStatus()
								+ (isRerouted ? "(reroute thread)" : "")
						);

						int genericDataSize = 0;
						if (response.getGenericData() != null)
						{
							genericDataSize = response.getGenericData().size();
						}

						super.HandleGenericData(genericDataSize, response.getGenericData());
						ChargeTransaction(nodeSocket);
						// A reroute run drops its socket and then blocks until the first run posts
						// a token, so it cannot return before the first run has had its own final
						// reply or ended.
						if (isRerouted)
						{
							Session.logMessage(
									logTag,
									"Routing: FINAL response received: Closing request socket (not replacing as it is a reroute)"
							);
							nodeSocket.Close();
							nodeSocket = null;

							// wait for main thread to let us finish
							rerouteThreadCanFinishQueue.take();
							Session.logMessage(
									logTag,
									"Routing: FINAL response received: Reroute thread received signal to finish"
							);
						}
						else
						{
							// Only KeepOpen keeps the connection; any other final status closes
							// it.
							if (response.getStatus() == NodeStatus.KeepOpen)
							{
								Session.logMessage(
										logTag,
										"Routing: FINAL response received: Swapping socket. Status: "
										+ response.getStatus()
								);
								// With KeepOpen the socket is handed on and not closed here; once
								// swapped in it is nulled so the close after the loop and the
								// charge in finally skip it.
								if (RegistrationThread_v2.SwapSocket(nodeSocket))
									nodeSocket = null;
							}
							else
							{
								Session.logMessage(
										logTag,
										"Routing: FINAL response received: NOT Swapping socket. Status: "
										+ response.getStatus()
								);
								nodeSocket.Close();
								nodeSocket = null;
							}

							// Releases one reroute thread blocked on the finish queue; the finally
							// block adds one token per reroute thread for the non-rerouted run
							// even after this one.
							rerouteThreadCanFinishQueue.put("");
							Session.logMessage(
									logTag,
									"Routing: FINAL response received: Reroute thread signaled to finish from main thread"
							);

						}

						// post an error when no calling or other reroute thread is left to do it
						if (activeCallThreadCount.get() <= 0 && (activeRerouteThreadCount.get() <= 0
						|| (activeRerouteThreadCount.get() > 0 && isRerouted)))
						{
							// Example: the first run gets its final reply with two reroute runs
							// live and no call reserved, so it posts nothing; a reroute run
							// reaching this point with the same counts does post.
							Session.logMessage(
									logTag,
									"Routing: response received: " + response.getStatus()
									+ (isRerouted ? "(reroute thread)" : "") + ". Posting error message."
							);
							String errorParameter = "";
							if (response.getGenericData().size() > 0)
							{
								errorParameter = response.getGenericData().get(0);
							}
							// Since allBusy drains statusQueue, the busy message is chosen only if
							// at least one marker was queued and all were busy.
							String errorMessage = errorResponseHelper.extractErrorMessage(
									allBusy() ? NodeStatus.ReserveBusy : NodeStatus.NotAvailable,
									errorParameter
							);
							IpPhone_v2.StopCallTone();
							if (reserveNodeType == ReserveNodeType.Call)
							{
								CallActivity.SetErrorMessageFromOtherThread(errorMessage, true);
							}
							// cancel any running threads
							cancelAllExceptWinner();
						}

						// The surfResponseQueue consumer is told that this run produced no usable
						// response.
						if(ReserveNodeType.Surf == reserveNodeType){
							surfResponseQueue.offer(NodeResponse.NO_SURF_RESPONSE);
						}

						break;
					}
					else if (!cancelIssued && !isRerouted && response.getStatus()

							== NodeStatus.Rereoute)
					{

						// Reroutes are acted on only by the first run and only before any cancel;
						// the loop keeps reading replies afterwards.
						Session.logMessage(
								logTag,
								"Routing: response received: " + response.getStatus()
								+ (isRerouted ? "(reroute thread)" : "")
						);

						// The second generic data entry holds comma-separated node ids; for
						// example "12,34" starts two reroute runs, each connecting to one node's
						// main and failover address.
						String extraFields = "";
						if (response.getGenericData() != null)
							extraFields = response.getGenericData().get(1);

						if (extraFields != null && !extraFields.equals(""))
						{
							String[] nodes = extraFields.split(",");

							for (int i = 0; i < nodes.length; i++)
							{
								activeRerouteThreadCount.incrementAndGet();
								// One address pair is queued per node id and each new thread takes
								// exactly one, so the queue and the thread count stay matched.
								long rerouteNodeId = Long.parseLong(nodes[i]);
								String ip = DNSHelper.ipFromNodeId(rerouteNodeId) + ","
										+ DNSHelper.failoverIpFromNodeId(rerouteNodeId);
								rerouteQueue.offer(ip);

								// one reroute thread per node
								ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
								threadExecutor.execute(this);
								threadExecutor.shutdown();
							}
						}
					}
					else if (!cancelIssued && response.getStatus() == NodeStatus.ReserveBusy)
					{
						// A busy node does not end the loop; its marker only matters when allBusy
						// picks an error message.
						Session.logMessage(
								logTag,
								"Routing: response received: " + response.getStatus()
								+ (isRerouted ? "(reroute thread)" : "")
						);

						// 4 marks a busy response for allBusy()
						statusQueue.offer((byte) 4);
					}
					else if (
							!cancelIssued && (response.getStatus() == NodeStatus.ReservedPhone
							|| response.getStatus() == NodeStatus.ReservedLine)
							)
					{
						// Each reserved reply restarts the shared deadline from now: with a
						// ringing timeout of 30, the loop and timer allow 30000 ms more, and
						// expiry then reports no answer.
						long ringTime = Preferences.getInt(Preference.RingingTimeout);
						timeOutTime = System.currentTimeMillis() + (1000L * ringTime);
						timeOutError = AppStrings.Error_No_Answer;

						Session.logMessage(
								logTag,
								"Routing: response received: " + response.getStatus()
								+ (isRerouted ? "(reroute thread)" : "")
						);

						// Counted before any thread starts, so the timer check after the loop
						// already sees it.
						activeCallThreadCount.incrementAndGet();
						if (reserveNodeType == ReserveNodeType.Call)
						{
							// addNewCallingThread runs on this thread, so the request is in
							// callingThreads before the executor starts it.
							ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
							threadExecutor.execute(addNewCallingThread(response));
							threadExecutor.shutdown();
						}
						else if (reserveNodeType == ReserveNodeType.Surf)
						{
							// Surf starts no calling thread; the reply goes to whoever reads
							// getSurfResponseQueue.
							surfResponseQueue.offer(response);

						}

					}
					else if (response.getStatus().isError())
					{

						// An error ends this run; only the first run shows the message and cancels
						// the others, while reroute-run errors are just logged.
						Session.logMessage(
								logTag,
								"Routing: response received: " + response.getStatus()
								+ (isRerouted ? "(reroute thread)" : "")
						);

						if (!isRerouted)
						{
							String errorParameter = "";
							if (response.getGenericData().size() > 0)
							{
								errorParameter = response.getGenericData().get(0);
							}
							String errorMessage = errorResponseHelper.extractErrorMessage(
									response.getStatus(), errorParameter
							);

							IpPhone_v2.StopCallTone();
							if (reserveNodeType == ReserveNodeType.Call)
							{
								CallActivity.SetErrorMessageFromOtherThread(errorMessage, true);
							}
							// cancel any running threads
							cancelAllExceptWinner();
						}

						break;
					}

					response = nodeRequestHelper.ReceiveResponse(nodeSocket);
					Session.logMessage(
							logTag,
							"Routing: next response consumed from socket: " + response.getStatus()
							+ (isRerouted ? "(reroute thread)" : "")
					);
				}
			}

			// Sockets still open here, for example after the deadline or a null reply, are closed
			// without being charged.
			if (null != nodeSocket)
			{
				nodeSocket.Close();
				nodeSocket = null;
			}

			// watch for ringing timeout or a winner on a scheduled thread
			spinTimeoutThread(timeAfterFirstResponse);
		}
		catch (Exception e)
		{
			// Any failure, including a connect error or an interrupted wait, cancels every calling
			// request and reports timeOutError; clearing callIsActive stops the other runs' loops.
			cancelAll();
			if (reserveNodeType == ReserveNodeType.Call)
			{
				CallActivity.SetErrorMessageFromOtherThread(timeOutError, true);
			}
			IpPhone_v2.StopCallTone();
			Session.logMessage(GetLogTag(), "NodeRequest Send() Exception:", e);
			callIsActive = false;
		}
		finally
		{
			// A socket is still set here only when an exception cut the run short, so it is
			// charged once.
			if (null != nodeSocket)
			{
				ChargeTransaction(nodeSocket);
			}

			// Ensures every waiting reroute thread is released even when the first request ends by
			// exception or without a final reply.
			if (!isRerouted)
			{
				try
				{
					// Posts one token per reroute run counted so far; tokens beyond the runs
					// actually waiting stay queued.
					for (int i = 0; i < activeRerouteThreadCount.get(); i++)
					{
						rerouteThreadCanFinishQueue.put("");
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * True only when at least one marker is queued and every one equals 4: [4, 4] gives true,
	 * while [4, 2] or an empty queue gives false. It empties the queue either way, so an immediate
	 * second call returns false.
	 */
	private boolean allBusy()
	{
		boolean allBusy = true;

		if (statusQueue.isEmpty())
		{
			allBusy = false;
		}

		while (!statusQueue.isEmpty())
		{
			if (statusQueue.poll() != 4)
			{
				allBusy = false;
			}
		}
		return allBusy;
	}

	private synchronized void spinTimeoutThread(final long timeAfterFirstResponse)
	{
		// timeoutThreadStarted is set when the first timer starts, so later runs reaching this
		// point do not start another.
		if (activeCallThreadCount.get() > 0 && !timeoutThreadStarted)
		{
			timeoutThreadStarted = true;
			// One scheduled thread per attempt, shut down from inside the task once the outcome is
			// decided.
			final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

			final ReserveNodeRequest reserveRequest = this;

			final Runnable checkNoWinner = new Runnable()
			{
				@Override
				public void run()
				{
					long currentTime = System.currentTimeMillis();

					// Acts on expiry or when every calling request is cancelled without a winner;
					// for Surf the timer stops at its first check.
					if (reserveNodeType == ReserveNodeType.Call
					&& (currentTime > timeOutTime && noWinner()
					|| noWinner() && allCancelled()))
					{
						// Busy answers take priority, so the busy message is used even when
						// ringing ran out.
						if (allBusy())
						{
							reserveRequest.cancelAllNoAnswer();
							timeOutError = NodeStatus.ReserveBusy.getCallActivityErrorMessage(
									MainActivity.getInstance()
							);
						}
						else
						{
							if (activeCallThreadCount.get() > 0)
							{
								reserveRequest.cancelAllNoAnswer();
							}
							else
							{
								reserveRequest.cancelAllNoConnection();
							}
						}
						CallActivity.SetErrorMessageFromOtherThread(timeOutError, true);
						IpPhone_v2.StopCallTone();

						Session.logMessage(
								GetLogTag(),
								"After final response: current time: " + currentTime
								+ ", timeOutTime: " + timeOutTime + ", originally set at: "
								+ timeAfterFirstResponse + ", timer ran for: "
								+ (currentTime - timeAfterFirstResponse)
						);

						// Stops the timer after reporting, so the error is posted only once.
						executor.shutdownNow();
					}
					else if (reserveNodeType != ReserveNodeType.Call || thereIsAWinner())
					{
						executor.shutdownNow();
					}

				}

			};

			// First check one second after scheduling, then every second.
			executor.scheduleAtFixedRate(checkNoWinner, 1, 1, TimeUnit.SECONDS);

		}
	}

	/**
	 * The request is listed before it is returned, so cancel and winner checks cover it even
	 * before its thread starts.
	 */
	private Runnable addNewCallingThread(INodeReserveResponse response)
	{
		CallingRequest newCallingRequest = new CallingRequest(
				response, connectedCallQueue, statusQueue, triggerRingingQueue
		);

		callingThreads.add(newCallingRequest);
		return newCallingRequest;
	}

	public BlockingQueue<UdpDetails> getConnectedCallQueue()
	{
		return connectedCallQueue;
	}

	/**
	 * Returns true for an empty list, as allCancelled also does, so the timer's noWinner and
	 * allCancelled condition holds at once when no calling request exists.
	 */
	private boolean noWinner()
	{
		boolean noWinner = true;

		synchronized (callingThreads)
		{
			for (CallingRequest callingRequest : callingThreads)
			{
				if (callingRequest.isWinner())
				{
					noWinner = false;
					break;
				}
			}
		}

		return noWinner;
	}

	private boolean thereIsAWinner()
	{
		return !noWinner();
	}

	private boolean allCancelled()
	{
		boolean allCancelled = true;

		synchronized (callingThreads)
		{
			for (CallingRequest callingRequest : callingThreads)
			{
				if (!callingRequest.isCancelled())
				{
					allCancelled = false;
					break;
				}
			}
		}
		return allCancelled;
	}

	/**
	 * Returns the static lock, the same object for every instance.
	 */
	@Override
	public Object getNoParallelRequestLock()
	{
		return reserveNodeRequestLock;
	}

}
