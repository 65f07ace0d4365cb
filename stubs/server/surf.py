# Stand-in for the app's surf server (lean browser): MacsClient's session, its batches of requests and its deflate; each request is fetched from the host it names.
import socket
import struct
import threading
import zlib

from servers import log, tcp_server

MAGIC = b"\x8c\x9e\x8e\x9e"
OK, REFUSED = 0xC8, 0xFF
# Request instruction: flags in the top three bits, the peer's index below them.
NEW_HOST, TLS_TUNNEL, NEW_REQUEST, INDEX = 0x80, 0x40, 0x20, 0x1F
# Response instruction flags: a deflated packet, and the go-ahead of a tunnel.
COMPRESSED, RESUME = 0x80, 0x40
# Each response packet stays well inside MacsClient's 16-bit size field.
CHUNK = 16 * 1024


def recv_exact(sock, count):
	data = b""
	while len(data) < count:
		chunk = sock.recv(count - len(data))
		if not chunk:
			raise ConnectionError("closed")
		data += chunk
	return data


def deflate(data, level):
	packer = zlib.compressobj(level, zlib.DEFLATED, -15)
	return packer.compress(data) + packer.flush()


class SurfServer:
	def __init__(self, store, port):
		self.store = store
		self.port = port
		# Conversation ids the node has reserved, with the extension each is for.
		self.reserved = {}
		self.lock = threading.Lock()
		self.tcp = tcp_server(port, lambda sock: Session(self, sock).run())

	def start(self):
		threading.Thread(target=self.tcp.serve_forever, name="surf", daemon=True).start()

	def stop(self):
		self.tcp.shutdown()

	def reserve(self, account):
		"""A surf session for the account (the node's Surf reservation); returns its conversation id."""
		conversation = self.store.next_token()
		with self.lock:
			self.reserved[conversation] = account["ext"]
		return conversation


class Session:
	"""One MacsClient connection: its session header, then batches of request packets for its peers
	(the browser's connections), each carried to its host and answered packet by packet."""

	def __init__(self, surf, sock):
		self.surf = surf
		self.sock = sock
		self.send_lock = threading.Lock()
		self.level = 6
		self.peers = {}

	def run(self):
		try:
			if not self.open():
				return
			while True:
				self.batch()
		except (OSError, ConnectionError, struct.error, zlib.error) as ex:
			log("surf session of %d ended: %s" % (self.ext, ex))
		finally:
			for peer in list(self.peers.values()):
				peer.close()
			self.sock.close()

	def open(self):
		"""Header.setSessionHeader: magic, version, compression level + 64, extension, terminal, billing id, conversation id."""
		self.ext = 0
		header = recv_exact(self.sock, 40)
		self.ext, terminal, billing, conversation = struct.unpack_from("<q10sqq", header, 6)
		with self.surf.lock:
			reserved = self.surf.reserved.pop(conversation, None)
		account = self.surf.store.account(self.ext)
		if header[:4] != MAGIC or reserved != self.ext or account is None or account.get("terminal") != terminal.decode("latin-1") \
				or account.get("billing") != billing:
			log("surf: refused session of %d (conversation %d)" % (self.ext, conversation))
			self.sock.sendall(bytes([REFUSED]))
			return False
		# Compression levels 1 (none) to 4 (most).
		self.level = [0, 0, 1, 6, 9][min(max(header[5] - 64, 0), 4)]
		log("surf session of %d open (conversation %d)" % (self.ext, conversation))
		self.sock.sendall(bytes([OK]))
		return True

	def batch(self):
		"""count, then its packets: raw, or count + 128, size and the packets deflated; 0 sets the compression level."""
		count = recv_exact(self.sock, 1)[0]
		if count == 0:
			level = recv_exact(self.sock, 2)[0]
			self.level = [0, 0, 1, 6, 9][min(level, 4)]
			return
		if count < 128:
			for _ in range(count):
				instruction, session, size = struct.unpack("<BbH", recv_exact(self.sock, 4))
				self.packet(instruction, session, recv_exact(self.sock, size))
			return
		size, = struct.unpack("<H", recv_exact(self.sock, 2))
		data = zlib.decompressobj(-15).decompress(recv_exact(self.sock, size))
		pos = 0
		for _ in range(count - 128):
			instruction, session, size = struct.unpack_from("<BbH", data, pos)
			self.packet(instruction, session, data[pos + 4:pos + 4 + size])
			pos += 4 + size

	def packet(self, instruction, session, data):
		index = instruction & INDEX
		peer = self.peers.get(index)
		if peer is not None and (peer.session != session or instruction & NEW_HOST):
			peer.close()
			peer = None
		if instruction & NEW_HOST:
			host = data[1:1 + data[0]].decode("latin-1")
			data = data[1 + data[0]:]
			peer = Peer(self, index, session, host, 443 if instruction & TLS_TUNNEL else 80)
		elif peer is None or (instruction & NEW_REQUEST and peer.closed):
			# Another request on a connection whose host closed its side: the same host again.
			host = peer.host if peer is not None else None
			if host is None:
				return self.send(index, session, b"")
			peer = Peer(self, index, session, host, 80)
		self.peers[index] = peer
		if peer.upstream is None and not peer.connect():
			del self.peers[index]
			return self.send(index, session, b"")
		if instruction & TLS_TUNNEL and instruction & NEW_HOST:
			log("surf: %d CONNECT %s:%d" % (self.ext, peer.address[0], peer.address[1]))
			self.send(index | RESUME, session, b"")
		elif instruction & NEW_REQUEST:
			log("surf: %d %s %s" % (self.ext, peer.host, data.split(b"\r\n", 1)[0].decode("latin-1")))
		try:
			if data:
				peer.upstream.sendall(data)
		except OSError:
			peer.close()
			self.send(index, session, b"")

	def send(self, instruction, session, data):
		"""One response packet; an empty one stops the peer (or, with RESUME, opens its tunnel)."""
		if data:
			packed = deflate(struct.pack("<H", len(data)) + data, self.level) if self.level else data
			if len(packed) < len(data):
				instruction, data = instruction | COMPRESSED, packed
		with self.send_lock:
			self.sock.sendall(struct.pack("<BbH", instruction, session, len(data)) + data)


class Peer:
	"""One browser connection's host connection; what the host sends goes back to the browser."""

	def __init__(self, session, index, session_id, host, port):
		self.owner = session
		self.index = index
		self.session = session_id
		name, _, number = host.partition(":")
		self.host = host
		self.address = (name, int(number) if number.isdigit() else port)
		self.upstream = None
		self.closed = False

	def connect(self):
		try:
			self.upstream = socket.create_connection(self.address, timeout=10)
			self.upstream.settimeout(None)
		except OSError as ex:
			log("surf: %d cannot reach %s:%d: %s" % (self.owner.ext, self.address[0], self.address[1], ex))
			return False
		threading.Thread(target=self.relay, name="surf-peer", daemon=True).start()
		return True

	def relay(self):
		try:
			while True:
				data = self.upstream.recv(CHUNK)
				if not data:
					break
				self.owner.send(self.index, self.session, data)
		except OSError:
			pass
		if not self.closed:
			self.closed = True
			try:
				self.owner.send(self.index, self.session, b"")
			except OSError:
				pass

	def close(self):
		self.closed = True
		if self.upstream is not None:
			try:
				self.upstream.close()
			except OSError:
				pass
