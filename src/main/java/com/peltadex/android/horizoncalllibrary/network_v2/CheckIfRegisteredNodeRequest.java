/*
 * Asks a node which of a set of user extensions are registered and collects them as an array of
 * longs. HandleNodeReply parses the direct reply; HandleGenericData then records non-Horizon users
 * from the first generic entry and, for each node listed in the second, sends a nested rerouted
 * request synchronously and appends its results. GetResults returns the merged array, or null when
 * nothing was parsed.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.CheckIfRegisteredNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class CheckIfRegisteredNodeRequest extends NodeRequest {

	/**
	 * Separator for every list in both the reply and the generic data.
	 */
	protected final static String ResponseSplit = ",";
	/**
	 * Static, so every instance returns the same lock object from getNoParallelRequestLock.
	 */
	private static final Object checkIfRegisteredRequestLock = new Object();
	
	protected Long[] userExts;
	protected long[] onlineUsers;
	protected String[] nonHorizonUsers;
	protected List<Integer> reroutes;

	public CheckIfRegisteredNodeRequest(long destinationUserExt, Long[] userExts){
		super(destinationUserExt, InstructionsNode.CheckIfRegistered, DataMessageSegmentType.Unknown.getProtocolValue());
		this.userExts = userExts;
	}

	public CheckIfRegisteredNodeRequest(long destinationUserExt, Long[] userExts, int reroutedNode){
		super(destinationUserExt, InstructionsNode.CheckIfRegistered, DataMessageSegmentType.Unknown.getProtocolValue());
		this.userExts = userExts;
		this.reroutedNode = reroutedNode;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes,
			long destinationUserExt, boolean isRerouted) {

		return new CheckIfRegisteredNodeRequestData(saltBytes, userExts, isRerouted);

	}

	@Override
	protected void HandleNodeReply(String nodeReply) {

		if(Strings.isNullOrEmpty(nodeReply)) return;

		String[] onlineUsersReply = nodeReply.split(ResponseSplit);

		// split drops trailing empty strings, so a reply such as "," gives an empty array and
		// leaves onlineUsers unchanged.
		if(onlineUsersReply.length == 0) return;

		int numberOfUsers = onlineUsersReply.length;
		
		onlineUsers = new long[numberOfUsers];
		
		for(int index = 0;index < numberOfUsers; index++){
			String user = onlineUsersReply[index];
			// An empty or non-numeric element, as in "1,,2", makes parseLong throw
			// NumberFormatException.
			long userLong = Long.parseLong(user);
			onlineUsers[index] = userLong;
		}
	}

	@Override
	protected void HandleGenericData(int genericCount, List<String> genericData){
		super.HandleGenericData(genericCount, genericData);

		// Entry 0 is a comma list of users outside Horizon; entry 1 lists node numbers to reroute
		// to.
		if(genericCount > 0){
			this.nonHorizonUsers = genericData.get(0).split(ResponseSplit);
		}
		
		if(genericCount > 1){
			
			int i;
			
			if(Strings.isNotNullAndNotEmpty(genericData.get(1))){
				String[] reroutesSplit = genericData.get(1).split(ResponseSplit);
				List<Integer> reroutesList = new ArrayList<Integer> ();
				for(i = 0; i < reroutesSplit.length;i++){
					reroutesList.add(Integer.parseInt(reroutesSplit[i]));
				}
				
				reroutes = reroutesList;
				
				if(reroutes.size() > 0){
					long [] result;
					
					for(int l = 0; l < reroutes.size(); l++){
						// Each nested request carries the same extensions and one rerouted node,
						// and its own HandleGenericData may reroute further.
						CheckIfRegisteredNodeRequest checkIfRegisteredRequest = new CheckIfRegisteredNodeRequest(0, userExts, reroutes.get(l));
						NodeStatus status = checkIfRegisteredRequest.SendRequest();
						// Only an OK status contributes results; other statuses are skipped
						// without error.
						if(status == NodeStatus.OK){
							result = checkIfRegisteredRequest.GetResults();
							if(result != null && result.length > 0){
								// Results are appended, not merged: [101, 102] plus [205] gives
								// [101, 102, 205], and duplicates stay.
								long [] allOnline = new long[(onlineUsers == null? 0:onlineUsers.length) + result.length];
								int index = 0;
								if(onlineUsers != null){
									for(i = 0; i < onlineUsers.length; i++){
										allOnline[index] = onlineUsers[i];
										index++;
									}
								}
								for(int k = 0; k < result.length; k++){
									allOnline[index] = result[k];
									index++;
								}
								
								onlineUsers = allOnline;
							}
						}
					}
				}
 			}
		}
	}
	
	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Tcp;
	}

	public long[] GetResults() {
		return onlineUsers;
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket tcpSocket,
			NodeRequestData servicesRequest)
			throws SocketTimeoutException, IOException {
		// Writes nothing beyond the base request and always reports OK.
		return NodeStatus.OK;		
	}

	@Override
	public Object getNoParallelRequestLock() {
		return checkIfRegisteredRequestLock;
	}
}
