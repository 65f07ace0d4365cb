/*
 * Sends one administrative database sub-instruction to a node under the Admin instruction, with
 * destination extension 0 and an optional data string. Whether data is present decides which
 * payload form is built. Reply text and generic data get no handling beyond the base class, and no
 * extra message data is sent.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

public class DbAdminNodeRequest extends NodeRequest {

	private static final Object dbAdminNodeRequestLock = new Object();

	/**
	 * Kept so callers can read back through getInstruction which admin operation this request
	 * carried.
	 */
	private final DbAdminSubInstruction instruction;
	private final String data;

	public DbAdminNodeRequest(DbAdminSubInstruction instruction, String data) {
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		this.data = data;
	}

	public DbAdminNodeRequest(DbAdminSubInstruction instruction) {
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		// Empty rather than null, so CreateNodeRequest builds the form without data.
		this.data = "";
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes,
			long destinationUserExt, boolean isRerouted) {
		DbAdminNodeRequestData dbAdmin = null; 
		// Both null and empty data select the constructor without data, so a blank string is never
		// sent as a value.
		if(Strings.isNullOrEmpty(data)){
			dbAdmin = new DbAdminNodeRequestData(saltBytes, instruction);
		}else{
			dbAdmin = new DbAdminNodeRequestData(saltBytes, instruction, data);
		}
		return dbAdmin;
	}

	@Override
	protected void HandleNodeReply(String nodeReply) {

	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void HandleGenericData(int genericCount, List<String> genericData){
		// Only delegates; no admin-specific generic data is read here.
		super.HandleGenericData(genericCount, genericData);
	}
	
	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Tcp;
	}

	public DbAdminSubInstruction getInstruction() {
		return instruction;
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket tcpSocket,
			NodeRequestData servicesRequest)
			throws SocketTimeoutException, IOException {
		// No further bytes are written and the result is always OK.
		return NodeStatus.OK;		
	}

	@Override
	public Object getNoParallelRequestLock() {
		// Static lock shared by every admin request instance.
		return dbAdminNodeRequestLock;
	}
}
