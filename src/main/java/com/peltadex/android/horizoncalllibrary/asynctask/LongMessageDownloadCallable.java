/*
 * Downloads one pushed data message from the node, answers it with a receipt byte, and turns the
 * payload into a stored message or a side effect. call sends a 34-byte GetDataMessage request
 * built from the PushDataHeader, reads a length-prefixed payload, decodes it, and lets
 * DataMessageSegmentHelper work out the caller, the carbon-copy status and the reply byte. The
 * message is then routed by kind: email, recall, new joiner, typing/seen, metadata, media
 * progress, group, group-addressed or plain. Stored kinds also update the chat record. One static
 * lock is shared by every instance, so these downloads run one at a time.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.os.Message;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageIncomingEmail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.Header_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

public class LongMessageDownloadCallable implements Callable<IDbMessage> {
	
	private static final String logTag = LongMessageDownloadCallable.class.getName();

	private final TCPSocket getDataMessageSocket;
	private final PushDataHeader pushData;
	private final byte subInstruction;

	/**
	 * Static, so it is shared by all instances; call holds it for the whole exchange, including
	 * socket I/O and database writes.
	 */
	private static final Object dontSendMultipleGetRequestsInParallelLock = new Object();

	private final DataMessageSegmentHelper dataMessageSegmentHelper;

	/**
	 * Milliseconds between send time and receive time within which a typing notice is still shown.
	 */
	public static final long MAX_TYPING_AGE = 5000L;

	public LongMessageDownloadCallable(TCPSocket getDataMessageSocket,
			PushDataHeader pushData, byte subInstruction) {
		this.getDataMessageSocket = getDataMessageSocket;
		this.pushData = pushData;
		this.subInstruction = subInstruction;
		dataMessageSegmentHelper = new DataMessageSegmentHelper();
	}

	@Override
	public IDbMessage call() throws Exception {

		synchronized (dontSendMultipleGetRequestsInParallelLock) {

			// Checked inside the lock, so the check cannot interleave with another instance's
			// download; a known id returns null before anything is sent.
			if (Session.containsRecentMessageId(pushData.GetMessageId())) {
				return null;
			}

			try {

				// The stored node id is a long preference narrowed to one byte so it can be
				// compared with the sender's node byte and written into the request.
				byte nodeId = (byte) Preferences.getLong(Preference.NodeID);

				byte sourceNodeId = (byte) pushData.GetSenderNodeId();

				NodeRequestHelper nodeRequest = new NodeRequestHelper();

				byte version[] = nodeRequest.GetVersionAndSalt(getDataMessageSocket);

				// 34 bytes hold four 8-byte longs (32) plus the node id byte and the
				// sub-instruction byte, all little-endian.
				byte byteArray[] = new byte[34];

				ByteBuffer openUserBB = ByteBuffer.wrap(byteArray).order(
						ByteOrder.LITTLE_ENDIAN);

				openUserBB.putLong(pushData.GetHeaderId());

				openUserBB.putLong(pushData.GetMessageId());

				openUserBB.putLong(pushData.GetCdrToken());

				openUserBB.putLong(pushData.GetSenderUserExt());

				openUserBB.put(nodeId);

				openUserBB.put(subInstruction);

				Header_v2 registerUserRequest = new Header_v2(version, InstructionsNode.GetDataMessage,
						0, 0, (byte) 0x00, null, openUserBB.array(), false);

				getDataMessageSocket.Send(registerUserRequest.getData());

				// With the "No" sub-instruction the node sends no payload, so no length is read;
				// the final response is still handled when the sender is on this node.
				if (subInstruction == NodeStatus.No.getProtocolValue()) {
					if (nodeId == sourceNodeId) {
						nodeRequest.HandleFinalResponse(getDataMessageSocket, true, NodeStatus.OK);
					}
					return null;
				}

				// A 4-byte little-endian length precedes the payload; zero or a negative value
				// skips everything and returns null.
				byte[] bytes = new byte[4];
				getDataMessageSocket.Receive(bytes, 4,
						TCPSocket.ReceiveTimeout);
				ByteBuffer bb = ByteBuffer.wrap(bytes).order(
						ByteOrder.LITTLE_ENDIAN);
				int fileSize = bb.getInt();

				if (fileSize > 0) {
					int pos = 0;
					int bytesToReceive = fileSize;
					byte[] data_obsfucated = new byte[bytesToReceive];

					// Receive may return fewer bytes than asked, so the loop advances pos until
					// the whole declared length has arrived.
					while (pos < bytesToReceive) {
						int bytesReceived = getDataMessageSocket.Receive(
								data_obsfucated, pos, bytesToReceive - pos,
								TCPSocket.ReceiveTimeout);
						pos += bytesReceived;
					}

					if (pos == fileSize) {
						DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
						byte[] data = dataMessageObfuscator.deObfuscateByteArray(data_obsfucated);
						Calendar cal = pushData.getReceivedDate();

						String sentString = Convert.GetGMTString(cal);

						// The caller id is derived from both the push header and the payload, and
						// its decimal string is used as the address for parsing and storage.
						long longAddress = dataMessageSegmentHelper.determineCallerId(pushData, data);

						String address = Long.toString(longAddress);

						RawDataMessage_v2 newDataMessageRaw = new RawDataMessage_v2(address, data);
						DataMessage newDataMessage = newDataMessageRaw.GetMessage(address);

						// For a carbon copy the receipt byte is computed with the carbon-copy flag
						// set, and carbonCopyNumber later becomes the stored address; otherwise
						// carbonCopyNumber stays 0.
						boolean isCarbonCopy = dataMessageSegmentHelper.determineIsCarbonCopyFromCarbonCopySegment(data, longAddress, pushData.GetRecipientUserExt(), newDataMessageRaw);
						byte ackOrOk;
						long carbonCopyNumber = 0;
						if (isCarbonCopy) {
							carbonCopyNumber = dataMessageSegmentHelper.determineCarbonCopyFromCarbonCopyNumber(data, longAddress, pushData.GetRecipientUserExt(), newDataMessageRaw);
							ackOrOk = dataMessageSegmentHelper.determineResponseFromReceiptSegment(data, longAddress, pushData.GetRecipientUserExt(), newDataMessageRaw, true);
						} else {
							ackOrOk = dataMessageSegmentHelper.determineResponseFromReceiptSegment(data, longAddress, pushData.GetRecipientUserExt(), newDataMessageRaw, false);
						}

						// The receipt goes out before the message is classified, so the sender is
						// answered even when parsing yields null or the message is a control kind.
						getDataMessageSocket.Send(ackOrOk);

						if (nodeId == sourceNodeId) {
							nodeRequest.HandleFinalResponse(getDataMessageSocket, true, NodeStatus.OK);
						}
						
						// A payload that does not parse returns null only after the reply and the
						// final response have been sent.
						if(newDataMessage == null) {
							return null;
						}

						String messageText = newDataMessage.toString();
						byte messageType = newDataMessage.GetType();	
						String chatPath = newDataMessage.GetPath();
						String from = newDataMessage.GetFrom();
						String sentTo = address;

						// A metadata request only flags the sender; processing continues with
						// whatever kind the message also is.
						if (dataMessageSegmentHelper.containsMetaDataRequest(newDataMessageRaw)) {
							Session.markMetaDataNeedsToBeSentForUserExt(longAddress);
						}

						IDbMessage dbMessage = null;
						long id;
						
						// The branch order matters: the first matching kind wins, so a message
						// that is both a new-group and a typing message is handled as typing.
						if(dataMessageSegmentHelper.isIncomingEmail(newDataMessageRaw)) {
							DataMessageIncomingEmail email = (DataMessageIncomingEmail) newDataMessage;
														
							dbMessage = new DbMessage(email.getEmailFrom(), 0,
									messageText, messageType, sentString, 0,
									true, chatPath, "", pushData.GetMessageId(),
									pushData.GetHeaderId(), false);
							
							id = Session.WriteMessageToDb(dbMessage);
						} else if (dataMessageSegmentHelper.isRecallMessage(newDataMessageRaw)) {
							dataMessageSegmentHelper.handleIncomingRecallMessage(newDataMessage, pushData);
							// Recall returns the shared RECALL_MESSAGE value rather than null, so
							// the caller can tell it apart from a dropped message.
							return DbMessage.RECALL_MESSAGE;
						} else if (dataMessageSegmentHelper.isNewJoinerMessage(newDataMessageRaw)) {
							dataMessageSegmentHelper.handleIncomingNewJoinerMessage(newDataMessage, pushData);
							return null;
						} else if(dataMessageSegmentHelper.isTypingOrSeenMessage(newDataMessageRaw)) {
							DataMessageTypingOrSeen dataMessageTypingOrSeen = (DataMessageTypingOrSeen) newDataMessage;							
							
							Session.logMessage(logTag, "TypingOrSeen: Received. TypingAndSeen: " + dataMessageTypingOrSeen.getTypingOrSeenSegment().getTypingAndSeen());
							
							Date receiveDate = new Date();
							Date sendDate = new Date();
							// receiveDate is filled from the received time and, when the header id
							// is non-zero, sendDate from the header id; with a zero header id
							// sendDate stays at the current time.
							MessagesActivity.FormatDate(sentString, sentString, receiveDate);
							
							if (pushData.GetHeaderId() != 0) {								
								MessagesActivity.FormatDateFromHeaderId(pushData.GetHeaderId(), sendDate);
							}
							
							boolean isReceivedDateWithinInterval = true;
							// Shown as fresh if under 5000 ms old or if the clocks put receive
							// before send; e.g. sent at 10:00:00.000 and received at 10:00:03.000
							// gives 3000 < 5000, so within.
							if ((receiveDate.getTime() - sendDate.getTime() < MAX_TYPING_AGE) || (receiveDate.getTime() < sendDate.getTime())) {
								isReceivedDateWithinInterval = true;
							} else {
								isReceivedDateWithinInterval = false;
							}
							
							boolean isTyping = dataMessageTypingOrSeen.getTypingOrSeenSegment().getTypingAndSeen();
							
							String incomingNumber;
							// Group typing notices are matched by group id, one-to-one notices by
							// destination ext.
							if (dataMessageSegmentHelper.isNewGroupMessage(newDataMessageRaw)) {
								incomingNumber = dataMessageSegmentHelper.determineGroupId(newDataMessageRaw);
							} else {							
								incomingNumber = newDataMessage.GetDestinationExt();
							}							
							
							String currentFrontNumber;
							if (Strings.isNullOrEmpty(MessagesActivity.GetContactUserext())) {
								currentFrontNumber = "";
							} else {
								currentFrontNumber = Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext());							
							}
							
							// Parsing and reprinting normalises the open contact's number, e.g.
							// "00123" becomes "123"; a value that is not a number becomes "" and
							// never matches.
							try {
								currentFrontNumber = String.valueOf(Long.parseLong(currentFrontNumber));
							} catch (Exception e) {
								currentFrontNumber = "";
							}							
							
							// The typing indicator is posted only for the conversation currently
							// open, when the notice is typing and still fresh.
							if (currentFrontNumber.equals(incomingNumber) && isTyping && isReceivedDateWithinInterval) {								
								MessagesActivity.typingHandler.sendMessage(Message.obtain(null, 0, AppStrings.Text_Typing));
							}
							
							long conversationId = Session.GetConversationId(incomingNumber);
							Session.UpdateChatLatestMessageDate(conversationId, Convert.GetGMTString(pushData.getReceivedDate()));
							
							// A seen notice is not age-checked; it only needs the open
							// conversation to match.
							if (currentFrontNumber.equals(incomingNumber) && !isTyping) {
								MessagesActivity.seenHandler.sendMessage(Message.obtain());
							}
							
							// Only typing/seen messages record their id here, in this method.
							Session.pushRecentMessageId(pushData.GetMessageId());
							
							return null;
						} else if (dataMessageSegmentHelper.isMetaDataMessage(newDataMessageRaw)) {
							return dataMessageSegmentHelper.handleIncomingMetaData(newDataMessage, pushData);
						} else if (dataMessageSegmentHelper.isProgressMediaMessage(newDataMessageRaw)) {
							return dataMessageSegmentHelper.handleIncomingProgressMedia(newDataMessage, address, pushData);
						} else if (dataMessageSegmentHelper.isNewGroupMessage(newDataMessageRaw)) {
							if (!dataMessageSegmentHelper.isCreateGroup(newDataMessageRaw)) {
								// A GroupDetails update compares the stored permissions with the
								// new ones to find which member changed, then reparses the message
								// so its text includes that member.
								if (messageType == DataMessageSegmentType.GroupDetails
										.getProtocolValue()) {

									Map<Long, Integer> oldPermissions = GroupAdminSubInstruction
											.mapFromUserPermissions(Session
													.GetPermissionStringFromGroupPrettyName(dataMessageSegmentHelper.determineGroupPrettyName(newDataMessageRaw)));
									
									Map<Long, Integer> newPermissions = GroupAdminSubInstruction
											.mapFromUserPermissions(dataMessageSegmentHelper.determineGroupPermissions(newDataMessageRaw));
									
									String affectedMember = GroupAdminSubInstruction
											.findAffectedMember(oldPermissions,
													newPermissions);

									newDataMessageRaw.setAffectedMember(affectedMember);
									newDataMessage = newDataMessageRaw
											.GetMessage(address);
									messageText = newDataMessage.toString();

								}
							}
							
							dbMessage = new GroupTextMessage(dataMessageSegmentHelper.determineGroupId(newDataMessageRaw), 0,
									messageText, messageType, sentString, sentString,
									0, true, chatPath, String.valueOf(longAddress),
									pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
							// Permissions are saved with the group only for GroupDetails messages;
							// other group messages pass an empty string.
							id = Session
									.WriteMessageToDb(
											dbMessage,
											dataMessageSegmentHelper.determineGroupPrettyName(newDataMessageRaw),
											(messageType == DataMessageSegmentType.GroupDetails
													.getProtocolValue() ? dataMessageSegmentHelper.determineGroupPermissions(newDataMessageRaw)
													: ""));							
							
							// After the create-group message is stored, a joined notice is sent
							// back.
							if (dataMessageSegmentHelper.isCreateGroup(newDataMessageRaw)) {
								dataMessageSegmentHelper.sendJoinedGroup(newDataMessageRaw);
							}						

						} else if (GroupTextMessage.IsGroupMessage(address)) {							
							dbMessage = new GroupTextMessage(address, longAddress,
									messageText, messageType, sentString, 0,
									true, chatPath, pushData.GetMessageId(),
									pushData.GetHeaderId(), isCarbonCopy);
							id = Session
									.WriteMessageToDb(dbMessage,
											dataMessageSegmentHelper.determineFrom(newDataMessageRaw));							
						} else {
							// A carbon copy is filed under the carbon-copy number instead of the
							// caller's address.
							dbMessage = new DbMessage((isCarbonCopy ? String.valueOf(carbonCopyNumber) : address), 0,
									messageText, messageType, sentString, 0,
									true, chatPath, "", pushData.GetMessageId(),
									pushData.GetHeaderId(), isCarbonCopy);
							id = Session.WriteMessageToDb(dbMessage);							
						}

						// Runs for every stored kind, after the database id is known.
						dataMessageSegmentHelper.unpackAdvert(newDataMessage, id);

						// Group messages update the group's conversation; others use the caller's
						// address.
						if (dataMessageSegmentHelper.isNewGroupMessage(newDataMessageRaw)) {
							sentTo = dataMessageSegmentHelper.determineGroupId(newDataMessageRaw);
						}

						long chatId = Session.GetConversationId(sentTo);						
						
						if (from != null)
							Session.UpdateChatFromField(chatId, from);
						
						Session.UpdateChatLatestMessageDate(chatId, sentString);
						
						// Reached only after a message is stored; the other branches returned
						// earlier.
						Session.UpdateGreatestHeaderId(pushData.GetHeaderId());
						
						return dbMessage;
					}
				}

			} catch (Exception e) {
				// Any failure, including a receive timeout, is logged and turns into null.
				Session.logMessage(logTag, "Exception while executing a get message", e);
				return null;
			}
			return null;

		}

	}
}
