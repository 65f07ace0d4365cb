/*
 * Runs each client request against a one-connection server socket on the session's default
 * address, whose port goes into the BasePort preference before each test. serve() accepts one
 * connection on the single-thread executor, writes the opening bytes and reads the whole request
 * header, sizing it from a little-endian short in its first 12 bytes, then hands the socket to an
 * Exchange. frame() builds the reply frames the exchanges write. Each test checks the call's
 * result and what the fake node read back, waiting up to five seconds on the Future.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Node requests against a node that the test serves on the address the app's settings give
 * (default_ip_address, as node names do not resolve) and on the BasePort preference.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeRequestTest
{
	/**
	 * Bound fresh for each test with a backlog of one; closing it within a test makes later
	 * requests find no node.
	 */
	private ServerSocket node;
	/**
	 * One thread, so at most one serve() runs at a time and a test's exchanges happen in order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, which the next line reads back.
		node = new ServerSocket(0, 1, InetAddress.getByName(Session.DefaultIPAddress));
		Preferences.setInt(Preference.BasePort, node.getLocalPort());
		Preferences.setBoolean(Preference.AllowFailover, false);
		Preferences.setString(Preference.TerminalID, "TERMINAL01");
	}

	@After
	public void tearDown() throws IOException
	{
		// shutdownNow comes first so no queued exchange starts; closing the socket then ends any
		// accept() still waiting, since accept does not react to interrupts.
		executor.shutdownNow();
		node.close();
	}

	@Test
	public void checkIfRegisteredReadsOnlineUsersFromTheReplyFrames() throws Exception
	{
		Future<byte[]> served = serve(new Exchange() {
			public byte[] run(Socket client, byte[] header) throws IOException {
				OutputStream out = client.getOutputStream();
				// The status byte goes out ahead of the frame.
				out.write(NodeStatus.OK.getProtocolValue());
				// The reply part carries the online list 111,333; the generic parts "444" and an
				// empty one are not counted as online, as the assertion below shows.
				out.write(frame("111,333", "444", ""));
				// header[12] is the first byte after the fixed 12-byte part, checked to be
				// instruction 5; the second byte is the client's next write after the reply.
				return new byte[] { header[12], (byte) client.getInputStream().read() };
			}
		});

		long[] online = ServerHub_v2.V2_CheckIfRegistered(new Long[] { 111L, 333L, 444L });

		assertArrayEquals(new long[] { 111L, 333L }, online);
		// Instruction 5 went out, and the client closed the exchange with CloseSocket.
		assertArrayEquals(new byte[] { 5, NodeStatus.CloseSocket.getProtocolValue() }, served.get(5, TimeUnit.SECONDS));
		assertTrue(NodeRequest.requestIsNotInProgress());
	}

	@Test
	public void registrationKeepsTheSocketOpenAndTakesTheUserInfo() throws Exception
	{
		final String userInfo = "1;12.5;1;0;0;0;0;0;-1;0;0;0;0;0;0;-1;1;0;0;0;0;0;1;2";
		Future<byte[]> served = serve(new Exchange() {
			public byte[] run(Socket client, byte[] header) throws IOException {
				OutputStream out = client.getOutputStream();
				out.write(NodeStatus.KeepOpen.getProtocolValue());
				out.write(frame("", userInfo));
				// The client's answer to KeepOpen, expected to echo KeepOpen.
				int keepOpen = client.getInputStream().read();
				out.write(NodeStatus.OK.getProtocolValue());
				// A read that times out after 500 ms shows the client still holds the socket; a
				// read that returns, with data or end of stream, fails the test.
				client.setSoTimeout(500);
				try {
					client.getInputStream().read();
					fail("the push socket was closed");
				} catch (SocketTimeoutException expected) {
				}
				return new byte[] { (byte) keepOpen };
			}
		});

		assertEquals(NodeStatus.OK, ServerHub_v2.V2_RegisterRequest(Preferences.getLong(Preference.UserExt), false, false));

		assertArrayEquals(new byte[] { NodeStatus.KeepOpen.getProtocolValue() }, served.get(5, TimeUnit.SECONDS));
		// 12.5 is the second semicolon field of userInfo, read back as the credit balance.
		assertEquals(12.5f, ServerHub.userInfo.GetCreditBalance(), 0.001f);
	}

	@Test
	public void errorStatusReachesTheCallerWithItsGenericData() throws Exception
	{
		Future<byte[]> served = serve(new Exchange() {
			public byte[] run(Socket client, byte[] header) throws IOException {
				client.getOutputStream().write(NodeStatus.Error.getProtocolValue());
				// The Error status comes with the generic part "-7,Database error"; the client is
				// still expected to close with CloseSocket.
				client.getOutputStream().write(frame("", "-7,Database error"));
				return new byte[] { (byte) client.getInputStream().read() };
			}
		});
		DbAdminNodeRequest request = new DbAdminNodeRequest(DbAdminSubInstruction.RecordStatistics, "stats");

		assertEquals(NodeStatus.Error, request.SendRequest());
		assertEquals(NodeStatus.Error, request.getNodeResponse().getStatus());
		assertEquals("-7,Database error", request.getNodeResponse().getGenericData().get(0));
		assertArrayEquals(new byte[] { NodeStatus.CloseSocket.getProtocolValue() }, served.get(5, TimeUnit.SECONDS));

		// With no node listening the request fails without a response.
		node.close();
		request = new DbAdminNodeRequest(DbAdminSubInstruction.RecordStatistics, "stats");
		// Connecting fails before any status is read, so SendRequest reports Error and keeps no
		// response object.
		assertEquals(NodeStatus.Error, request.SendRequest());
		assertNull(request.getNodeResponse());
	}

	@Test
	public void groupDetailsWithoutAnOwnerStillGiveTheNameAndMembers() throws Exception
	{
		Future<byte[]> served = serve(new Exchange() {
			public byte[] run(Socket client, byte[] header) throws IOException {
				client.getOutputStream().write(NodeStatus.OK.getProtocolValue());
				// Generic parts in order: group id 999123, name Friends, an empty owner, and
				// members as id=permission pairs; 222=3 is the pair the test reads back.
				client.getOutputStream().write(frame("", "999123", "Friends", "", "111=3,222=3"));
				return new byte[] { (byte) client.getInputStream().read() };
			}
		});
		GroupAdminNodeRequest request = new GroupAdminNodeRequest(GroupAdminSubInstruction.GetGroupDetails, "999123");

		assertEquals(NodeStatus.OK, request.SendRequest());
		assertEquals("Friends", request.getPrettyName());
		assertEquals(Integer.valueOf(3), request.getUserPermissions().get(222L));
		assertArrayEquals(new byte[] { NodeStatus.CloseSocket.getProtocolValue() }, served.get(5, TimeUnit.SECONDS));
	}

	/**
	 * Scripts one node reply: it gets the accepted socket and the full request header, and returns
	 * bytes for the test to check.
	 */
	private interface Exchange
	{
		byte[] run(Socket client, byte[] header) throws IOException;
	}

	/**
	 * Accepts one connection, sends version and salt, reads the request header, then runs the
	 * exchange.
	 */
	private Future<byte[]> serve(final Exchange exchange)
	{
		return executor.submit(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				// try-with-resources closes the client socket once the exchange returns or throws.
				try (Socket client = node.accept()) {
					client.getOutputStream().write(new byte[] { 0, 2, 2, 2, 1, 2, 3, 4 });
					DataInputStream in = new DataInputStream(client.getInputStream());
					byte[] miniHeader = new byte[12];
					in.readFully(miniHeader);
					// The first 12 bytes end in a little-endian short at offset 10 giving how many
					// header bytes follow; a value of 20 makes a 32-byte header.
					byte[] header = new byte[12 + ByteBuffer.wrap(miniHeader, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort()];
					System.arraycopy(miniHeader, 0, header, 0, 12);
					// readFully blocks until the rest arrives, so the exchange always sees the
					// whole header.
					in.readFully(header, 12, header.length - 12);
					return exchange.run(client, header);
				}
			}
		});
	}

	/**
	 * A final reply frame: sizes, generic count and final flag, then the obfuscated reply and
	 * generic parts.
	 */
	private static byte[] frame(String reply, String... generics)
	{
		DataMessageObfuscator obfuscator = new DataMessageObfuscator();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Length is taken in chars; the strings here are ASCII, so chars and bytes agree.
		data.write(obfuscator.obfuscateByteArray(reply.getBytes()), 0, reply.length());
		for (String generic : generics) {
			// Each generic part is preceded by its length as two little-endian bytes: "Friends"
			// gives 7, 0.
			data.write(generic.length() & 0xFF);
			data.write(generic.length() >> 8);
			data.write(obfuscator.obfuscateByteArray(generic.getBytes()), 0, generic.length());
		}
		// Eight header bytes: an int data size, a short reply length, a byte generic count and a
		// final flag of 1, all little-endian; frame("", "-7,Database error") is 8 + 2 + 17 = 27
		// bytes.
		ByteBuffer frame = ByteBuffer.allocate(8 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(data.size()).putShort((short) reply.length()).put((byte) generics.length).put((byte) 1);
		return frame.put(data.toByteArray()).array();
	}
}
