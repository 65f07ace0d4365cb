# Stand-in for the app's call relay: caller and callee TCP signalling (calling, ringing, answer, busy, cancel, rejoin) and UDP voice forwarding.
import socket
import struct
import threading
import time

from node import MAGIC, recv_exact
from servers import log, tcp_server

CALLING, RINGING, REJOIN_CALLER, REJOIN_CALLEE = 3, 4, 13, 14
# Single bytes on the relay sockets.
TALKING, BUSY, CANCEL, PROGRESS, OK, REFUSED = 3, 4, 5, 26, 0xC8, 0xFF
CALLER, CALLEE = 0, 1
# An answered call whose voice stops for this long is over (the app itself gives up after 30 s).
IDLE_SECONDS = 60


class Call:
	def __init__(self, conversation, caller, callee, dialled, index, caller_id):
		self.conversation = conversation
		self.caller = caller
		# The number the callee is shown: the caller ID the caller chose among its account's numbers.
		self.caller_id = caller_id
		self.callee = callee
		self.dialled = dialled
		self.index = index
		self.quality = 1
		# (time, quality) of each quality packet of the caller while talking.
		self.qualities = []
		self.sockets = [None, None]
		self.ringing = self.answered = self.ended = self.billed = False
		# The advert whose sponsor pays (its id), and when the answered call began to count.
		self.advert = None
		self.talk_start = 0
		self.voice = [None, None]
		self.last = time.time()
		self.lock = threading.RLock()

	def quality_at(self, seconds):
		"""The caller's quality that many seconds after the answer: the last one it sent by then."""
		return ([quality for when, quality in self.qualities if when <= self.talk_start + seconds] or [self.quality])[-1]


class Relay:
	def __init__(self, store, tcp_port, udp_port):
		self.store = store
		self.node = None
		self.tcp_port = tcp_port
		self.udp_port = udp_port
		self.calls = {}
		self.by_index = {}
		self.addresses = {}
		self.lock = threading.Lock()
		self.tcp = tcp_server(tcp_port, self.handle_connection)
		self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
		self.udp.bind(("127.0.0.1", udp_port))
		self.udp.settimeout(1)
		self.running = True

	def start(self):
		threading.Thread(target=self.tcp.serve_forever, name="relay", daemon=True).start()
		threading.Thread(target=self.forward_voice, name="voice", daemon=True).start()

	def stop(self):
		self.running = False
		self.tcp.shutdown()

	def new_call(self, caller, callee, dialled, caller_id):
		with self.lock:
			# vCallIndex: one byte per call, never 0xFF (the app's "no call").
			index = next(i for i in range(1, 255) if i not in self.by_index)
			call = Call(self.store.next_token(), caller["ext"], callee["ext"], dialled, index, caller_id)
			self.calls[call.conversation] = call
			self.by_index[index] = call
		log("call %d from %d to %d" % (call.conversation, call.caller, call.callee))
		return call

	def end_call(self, call):
		self.bill(call, call.last)
		with self.lock:
			call.ended = True
			self.calls.pop(call.conversation, None)
			if self.by_index.get(call.index) is call:
				del self.by_index[call.index]
			for address in call.voice:
				self.addresses.pop(address, None)
		log("call %d ended" % call.conversation)

	def bill(self, call, end):
		"""Charges an answered call once, as the caller's app counts it: to its sponsor's advert or
		to the caller."""
		with call.lock:
			if not call.answered or call.billed:
				return
			call.billed = True
		units = self.node.call_units(call.quality_at, end - call.talk_start)
		if call.advert is None:
			self.node.charge(call.caller, units)
		else:
			with self.store.lock:
				adverts = self.store.account(call.caller)["adverts"]
				adverts[call.advert] = max(0, adverts[call.advert] - units)
				self.store.save()
		log("call %d: %d hundredths (%d s) charged to %s" % (call.conversation, units, end - call.talk_start,
			"advert " + call.advert if call.advert else str(call.caller)))

	def send(self, call, role, data):
		sock = call.sockets[role]
		if sock is not None:
			try:
				sock.sendall(data)
			except OSError:
				pass

	def answer_bytes(self, call):
		return bytes([TALKING]) + struct.pack("<h", self.udp_port) + bytes([call.index])

	def handle_connection(self, sock):
		try:
			sock.settimeout(30)
			head = recv_exact(sock, 6)
			if head[:4] != MAGIC:
				return
			kind = head[5]
			if kind == CALLING:
				conversation, quality = struct.unpack("<qb", recv_exact(sock, 36)[:9])
				self.caller_side(sock, conversation, quality)
			elif kind == RINGING:
				conversation, = struct.unpack("<q", recv_exact(sock, 26)[:8])
				self.callee_side(sock, conversation)
			elif kind in (REJOIN_CALLER, REJOIN_CALLEE):
				conversation, = struct.unpack("<q", recv_exact(sock, 8))
				sock.sendall(bytes([OK if conversation in self.calls else REFUSED]))
		except (OSError, ConnectionError, struct.error) as ex:
			log("relay connection ended: %s" % ex)
		finally:
			sock.close()

	def caller_side(self, sock, conversation, quality):
		"""CallingRequest: the caller waits for ringing (26), then the answer (3, port, index) or a refusal."""
		call = self.calls.get(conversation)
		if call is None:
			sock.sendall(bytes([CANCEL]))
			return
		with call.lock:
			call.sockets[CALLER] = sock
			call.quality = quality
			if call.ended:
				sock.sendall(bytes([BUSY]))
				return
			if call.answered:
				sock.sendall(self.answer_bytes(call))
				return
			if call.ringing:
				sock.sendall(bytes([PROGRESS]))
		self.read_until_done(sock, call, CALLER)

	def callee_side(self, sock, conversation):
		"""Ringing: the callee gets the voice details, sends ringing (26), then answers (3) or refuses (4)."""
		call = self.calls.get(conversation)
		if call is None:
			sock.sendall(bytes([REFUSED]))
			return
		with call.lock:
			call.sockets[CALLEE] = sock
			sock.sendall(bytes([OK]) + struct.pack("<hbbqb", self.udp_port, call.quality, 0, call.caller_id, call.index))
			if call.ended:
				sock.sendall(bytes([CANCEL]))
				return
		self.read_until_done(sock, call, CALLEE)

	def read_until_done(self, sock, call, role):
		sock.settimeout(1)
		started = time.time()
		while not call.ended and not call.answered and time.time() - started < 180:
			try:
				data = sock.recv(1)
			except socket.timeout:
				continue
			with call.lock:
				if call.ended or call.answered:
					break
				if role == CALLEE and data and data[0] == PROGRESS:
					call.ringing = True
					self.send(call, CALLER, bytes([PROGRESS]))
				elif role == CALLEE and data and data[0] == TALKING:
					call.answered = True
					call.last = call.talk_start = time.time()
					self.send(call, CALLER, self.answer_bytes(call))
					log("call %d answered" % call.conversation)
				elif role == CALLEE:
					# Refused (4) or gone before answering.
					self.send(call, CALLER, bytes([BUSY if data else CANCEL]))
					self.end_call(call)
				elif not data or data[0] == CANCEL:
					self.send(call, CALLEE, bytes([CANCEL]))
					self.end_call(call)

	def forward_voice(self):
		"""Each side's first datagram is [vCallIndex, 0 caller | 1 callee]; every later one goes to the other side."""
		while self.running:
			try:
				data, address = self.udp.recvfrom(2048)
			except socket.timeout:
				self.end_idle_calls()
				continue
			except OSError:
				continue
			if len(data) == 2 and data[1] in (CALLER, CALLEE):
				with self.lock:
					call = self.by_index.get(data[0])
					if call is not None:
						self.addresses.pop(call.voice[data[1]], None)
						call.voice[data[1]] = address
						self.addresses[address] = (call, data[1])
						call.last = time.time()
						log("call %d: %s voice path open" % (call.conversation, ("caller", "callee")[data[1]]))
				continue
			entry = self.addresses.get(address)
			if entry is None:
				continue
			call, role = entry
			call.last = time.time()
			peer = call.voice[1 - role]
			if peer is not None:
				self.udp.sendto(data, peer)
			if len(data) == 229 and data[0] <= 9 and role == CALLER:
				# A quality packet: the caller's count goes on at this quality (the callee can't change it).
				call.qualities.append((call.last, data[0]))
			if len(data) == 229 and data[0] == 255:
				# Stop: the caller's count ends with the hang-up; billed off this thread, which only forwards.
				threading.Thread(target=self.bill, args=(call, call.last), daemon=True).start()

	def end_idle_calls(self):
		now = time.time()
		for call in list(self.calls.values()):
			if now - call.last > (IDLE_SECONDS if call.answered else 180):
				self.end_call(call)
