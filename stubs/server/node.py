# Stand-in for the app's node server: binary protocol v2, push channels, data messages, presence, groups, db admin, SMS, call routing.
import base64
import hashlib
import json
import os
import queue
import select
import socket
import struct
import threading
import time

from servers import log, tcp_server, out_of_date, OUT_OF_DATE

VERSION = 0x02020200
MAGIC = b"\x8c\x9e\x8e\x9e"
# NodeStatus protocol values (signed bytes).
OK, KEEP_OPEN, CLOSE_SOCKET, ERROR, INVALID_SIGNATURE = -56, 13, 12, -1, -2
UNKNOWN_INSTRUCTION, INVALID_HEADER, NOT_FOUND, NOT_AVAILABLE = -4, -5, -14, -18
RESERVED_PHONE, RESERVED_LINE, BUSY, RESERVE_BUSY = 2, 3, 4, 14
NO, ACK, RETRY_LATER, ACK_SEEN, ACK_TYPING, NO_SD_CARD = 7, 8, 9, 10, 11, 5
# InstructionsNode values.
REGISTER, REGISTER_REFRESH, PUT_SMS, CHECK_IF_REGISTERED, ROUTE = 1, 2, 3, 5, 6
PUT_DATA, GET_DATA, CHECK_USER_EXT, ADMIN, REROUTED_FLAG = 15, 16, 20, 10000, 1 << 31
# Push instructions on the push channel (v1 mini header byte 5).
PUSH_DATA, PUSH_ACK, PUSH_DATA_HEADER, PUSH_ADMIN, PHONE_SERVER_ROUTING = 8, 9, 10, 60, 1
# DataMessageSegmentType values the node reads.
SEG_TEXT, SEG_CREDIT_TRANSFER, SEG_EMAIL_TO, SEG_EMAIL_SUBJECT, SEG_VOICEMAIL_GREETING, SEG_NEW_JOINER = 0, 0x0C, 0x19, 0x1A, 0x1E, 0x21
# RouteCategory bits: a member may do everything but administer; the owner may do all.
MEMBER, GROUP_ADMIN, GROUP_OWNER = 127, 128, 256
# Bodies above this size are announced with a header and fetched with GetDataMessage.
INLINE_LIMIT = 64 * 1024
# An upload from an out-of-date app: the app's Error_WrongVersion text, then the message and link of its update prompt.
WRONG_VERSION = "Wrong version.;%s;%s" % OUT_OF_DATE
# Account settings (in the store) of what the user info grants; each is granted unless set false.
GRANTS = ("tracking", "dailyAdvert", "instantTopUp", "serverSms", "creditTransfer", "surfing")
# Rates: each exchange the app charges at its TCP rate costs the minimum units (hundredths; no
# per-byte rate); a call costs its quality's units per minute (low, medium, high), at least the
# minimum call time, then each increment begun, as the app counts them.
MIN_UNITS, CALL_COEFS, CALL_MIN_TIME, CALL_INCREMENT = 1, ("0.02", "0.03", "0.05"), 60, 60
# The SMS rate the user info announces: an SMS costs what the app charges it, its TCP minimum.
SMS_UNITS = MIN_UNITS
SEG_DURATION, SEG_PNG, SEG_FROM, SEG_ADVERT = 0x07, 0x04, 0x06, 0x14


def obfuscate(data):
	return bytes((b + i % 255) & 0xFF for i, b in enumerate(data))


def deobfuscate(data):
	return bytes((b - i % 255) & 0xFF for i, b in enumerate(data))


def mini_header(instruction):
	return MAGIC + bytes([4, instruction])


def frame(reply="", generics=(), final=True):
	"""One reply frame as NodeRequestHelper reads it."""
	reply = obfuscate(reply.encode("utf-8"))
	data = reply + b"".join(struct.pack("<h", len(g)) + obfuscate(g) for g in (x.encode("utf-8") for x in generics))
	return struct.pack("<ihbb", len(data), len(reply), len(generics), 1 if final else 0) + data


def response(status, reply="", generics=(), final=True):
	return struct.pack("<b", status) + frame(reply, generics, final)


def received_date():
	return time.strftime("%m%d%H%M%S", time.gmtime())


def recv_exact(sock, count):
	data = b""
	while len(data) < count:
		chunk = sock.recv(count - len(data))
		if not chunk:
			raise ConnectionError("closed")
		data += chunk
	return data


def recv_status(sock):
	return struct.unpack("<b", recv_exact(sock, 1))[0]


def segments(body):
	"""The (type, data) segments of a RawDataMessage_v2 body; [] for any other layout."""
	result = []
	if len(body) < 2 or body[0] != 2:
		return result
	pos = 2
	for _ in range(body[1]):
		if pos + 5 > len(body):
			break
		kind, length = body[pos], struct.unpack_from("<i", body, pos + 1)[0]
		result.append((kind, body[pos + 5:pos + 5 + length]))
		pos += 5 + length
	return result


def segment_body(kind, data):
	return bytes([2, 1, kind]) + struct.pack("<i", len(data)) + data


class Request:
	"""A Header_v2 message: fixed fields, generic strings, registration data and signature."""

	def __init__(self, message):
		self.message = message
		instruction, = struct.unpack_from("<I", message, 12)
		self.rerouted = bool(instruction & REROUTED_FLAG)
		self.instruction = instruction & ~REROUTED_FLAG
		self.terminal = message[16:26].decode("latin-1")
		self.billing, self.sender, self.longitude, self.latitude = struct.unpack_from("<qqff", message, 26)
		self.destination, self.file_size, count = struct.unpack_from("<qib", message, 54)
		pos = 67
		self.generics = []
		for _ in range(max(count, 0)):
			length, = struct.unpack_from("<h", message, pos)
			length = max(length, 0)
			self.generics.append(deobfuscate(message[pos + 2:pos + 2 + length]).decode("utf-8", "replace"))
			pos += 2 + length
		self.registration = message[pos:-20]
		self.signature = message[-20:]

	def generic(self, index):
		return self.generics[index] if index < len(self.generics) else ""

	def registration_message_id(self):
		"""PutDataMessage registration data: messageId, then the recipient."""
		return struct.unpack_from("<q", self.registration)[0] if len(self.registration) >= 8 else 0

	def longs(self):
		return [struct.unpack_from("<q", self.registration, i)[0] for i in range(0, len(self.registration) - 7, 8)]

	def signed_by(self, account, salt):
		"""LibSec.CreateSignature_v2: SHA-1 of the message, the salt, the keys big-endian and the PIN little-endian."""
		data = self.message[:-20] + salt + struct.pack(">qqq", *account["keys"]) + struct.pack("<q", account["pin"])
		return hashlib.sha1(data).digest() == self.signature


class PushChannel:
	"""A registered user's socket after the KeepOpen handover; pushes run one at a time on it."""

	def __init__(self, node, ext, sock):
		self.node = node
		self.ext = ext
		self.sock = sock
		self.jobs = queue.Queue()
		self.alive = True
		# Messages announced with a header (instruction 10) that the app said it will fetch.
		self.fetching = set()

	def run(self):
		self.sock.settimeout(30)
		while self.alive:
			try:
				job = self.jobs.get(timeout=0.5)
			except queue.Empty:
				if self.closed():
					break
				continue
			try:
				job(self)
			except (OSError, ConnectionError, struct.error) as ex:
				log("push to %d failed: %s" % (self.ext, ex))
				break
		self.alive = False
		self.node.drop_channel(self)
		try:
			self.sock.close()
		except OSError:
			pass
		# Jobs left behind learn that the channel is gone.
		while not self.jobs.empty():
			job = self.jobs.get()
			if hasattr(job, "fail"):
				job.fail()

	def closed(self):
		readable, _, _ = select.select([self.sock], [], [], 0)
		if not readable:
			return False
		try:
			return self.sock.recv(1, socket.MSG_PEEK) == b""
		except OSError:
			return True


class NodeServer:
	node_id = 1
	min_version = ""

	def __init__(self, store, relay, port):
		self.store = store
		self.relay = relay
		self.port = port
		self.channels = {}
		self.channels_lock = threading.Lock()
		self.tcp = tcp_server(port, self.handle_connection)

	def start(self):
		threading.Thread(target=self.tcp.serve_forever, name="node", daemon=True).start()

	def stop(self):
		self.tcp.shutdown()

	# Push channels

	def channel(self, ext):
		with self.channels_lock:
			channel = self.channels.get(ext)
			return channel if channel is not None and channel.alive else None

	def drop_channel(self, channel):
		with self.channels_lock:
			if self.channels.get(channel.ext) is channel:
				del self.channels[channel.ext]
		log("push channel of %d closed" % channel.ext)

	def online(self, account):
		return self.channel(account["ext"]) is not None and account.get("shareOnline", True)

	def push(self, ext, job):
		channel = self.channel(ext)
		if channel is not None:
			channel.jobs.put(job)
		return channel is not None

	# Connections

	def handle_connection(self, sock):
		try:
			salt = os.urandom(4)
			sock.sendall(struct.pack("<i", VERSION) + salt)
			# The app leaves some sockets open unused (a GetDataMessage it will not send): they time out.
			sock.settimeout(60)
			header = recv_exact(sock, 12)
			if header[:4] != MAGIC:
				sock.sendall(response(INVALID_HEADER, "", ["-5,Invalid header"]))
				return
			length, = struct.unpack_from("<H", header, 10)
			request = Request(header + recv_exact(sock, length))
			sock.settimeout(30)
			account = self.store.account(request.sender)
			if account is None or "keys" not in account or str(account["ext"]) != str(request.sender) \
					or not request.signed_by(account, salt):
				log("node: bad signature from %d" % request.sender)
				sock.sendall(response(INVALID_SIGNATURE, "", ["-2,Invalid signature"]))
				self.finish(sock)
				return
			if request.instruction in (REGISTER, REGISTER_REFRESH):
				self.register(sock, request, account)
			elif request.instruction == ROUTE:
				self.route(sock, request, account)
			elif request.instruction == GET_DATA:
				self.get_data(sock, request, account)
			else:
				handlers = {PUT_DATA: self.put_data, PUT_SMS: self.put_sms, CHECK_IF_REGISTERED: self.check_if_registered,
					CHECK_USER_EXT: self.check_user_ext, ADMIN: self.admin}
				handler = handlers.get(request.instruction)
				if handler is None:
					answer = (UNKNOWN_INSTRUCTION, "", ["-4,Unknown instruction"])
				else:
					answer = handler(sock, request, account)
				sock.sendall(response(*answer))
				self.charge(account["ext"], SMS_UNITS if request.instruction == PUT_SMS else MIN_UNITS)
				self.finish(sock)
		except (OSError, ConnectionError, struct.error, ValueError) as ex:
			log("node connection ended: %s" % ex)
		finally:
			try:
				sock.close()
			except OSError:
				pass

	def finish(self, sock):
		"""After a final response the app writes CloseSocket (12) and closes."""
		try:
			sock.settimeout(5)
			sock.recv(1)
		except OSError:
			pass

	def register(self, sock, request, account):
		with self.store.lock:
			# From the first user info on, the new device knows the rates and charges by them.
			account["lastRegistration"], account["rated"] = time.time(), True
			account["deviceInfo"] = request.generic(2)
			account["gps"] = [request.latitude, request.longitude]
			self.store.save()
		sock.sendall(response(KEEP_OPEN, "", [self.user_info(account)]))
		# The app charges the registration after it has read the balance.
		self.charge(account["ext"], MIN_UNITS)
		if recv_status(sock) != KEEP_OPEN:
			return
		sock.sendall(struct.pack("<b", OK))
		channel = PushChannel(self, account["ext"], sock)
		with self.channels_lock:
			old = self.channels.get(account["ext"])
			self.channels[account["ext"]] = channel
		if old is not None:
			old.alive = False
		log("push channel of %d open" % account["ext"])
		channel.jobs.put(self.ask_share_online)
		self.send_adverts(account)
		self.deliver_waiting(account["ext"])
		channel.run()

	def user_info(self, account):
		"""The ';' user-info string NodeUserInfo(String[]) parses (29 fields or more)."""
		capabilities = self.capabilities(account)
		grant = self.grants(account)
		units = "%.2f" % (MIN_UNITS / 100.0)
		fields = [200, "%.2f" % (account["credit"] / 100.0), 1, 0, units, 0, 0, 0,
			"%.2f" % (SMS_UNITS / 100.0) if grant["serverSms"] else -1, CALL_MIN_TIME, CALL_INCREMENT, 0, 0, 0, 0,
			2 ** 63 - 1 - (0 if grant["creditTransfer"] else 1 << SEG_CREDIT_TRANSFER), 1, int(grant["instantTopUp"]),
			4 * 1024 * 1024, int(grant["tracking"]), 0, 4, 6, 8, ",".join(self.numbers(account)), 0, 800, 24, 0, "",
			capabilities, 0, 2, 60000, self.node_id, "", "credit_500,credit_1000", 60]
		return ";".join(str(field) for field in fields)

	def capabilities(self, account):
		"""appCapabilities bits: rejoin, in-app purchase, voicemail box (and whether it is on), custom
		ringing tone, statistics, voucher top-up; surfing and the daily advert as granted."""
		grant = self.grants(account)
		return 2 | 4 | 8 | 32 | 64 | 128 | 256 | (16 if account.get("vmbox") else 0) \
			| (1 if grant["surfing"] else 0) | (512 if grant["dailyAdvert"] else 0)

	def numbers(self, account):
		"""The account's numbers, its caller IDs (the user info's DID list): its own by default, and any
		others the store gives it (the account setting numbers)."""
		with self.store.lock:
			return [str(number) for number in account.setdefault("numbers", [account["ext"]])]

	def grants(self, account):
		with self.store.lock:
			return {name: account.setdefault(name, True) for name in GRANTS}

	def charge(self, ext, hundredths):
		"""Takes what the app reckons from a prepaid balance, which goes no lower than 0."""
		with self.store.lock:
			account = self.store.account(ext)
			if account is not None and hundredths > 0 and account.get("rated", True):
				account["credit"] = max(0, account["credit"] - hundredths)
				self.store.save()

	def call_units(self, quality_at, seconds):
		"""IpPhone_v2's count in hundredths: the minimum time at once, then each increment from its
		end, each at the quality in force when it is counted (quality_at(seconds into the call));
		rounded up."""
		ticks = [(0, CALL_MIN_TIME)] + [(at, CALL_INCREMENT) for at in range(CALL_MIN_TIME, int(seconds) + 1, CALL_INCREMENT)]
		units = sum(float(CALL_COEFS[min(max(quality_at(at), 0), 2)]) * length / 60 for at, length in ticks)
		return int(-(-round(units * 100, 5) // 1))

	def send_adverts(self, account):
		"""Each advert the account has not had yet, as a data message from its sponsor."""
		with self.store.lock:
			# Each advert's credit left for this account, in hundredths, by advert id.
			had = account.setdefault("adverts", {})
			new = [a for a in self.store.data["adverts"] if str(a["id"]) not in had]
			had.update((str(a["id"]), a["credit"]) for a in new)
			self.store.save()
		for advert in new:
			# Expiry in .NET ticks (100 ns since 0001-01-01).
			expiry = 621355968000000000 + int(advert["expires"] * 10 ** 7)
			parts = [(SEG_ADVERT, struct.pack("<qiq", advert["id"], advert["credit"], expiry)),
				(SEG_TEXT, advert["text"].encode()), (SEG_DURATION, struct.pack("<i", advert["duration"])),
				(SEG_PNG, base64.b64decode(advert["picture"])), (SEG_FROM, advert["sponsor"].encode())]
			body = bytes([2, len(parts)]) + b"".join(bytes([k]) + struct.pack("<i", len(d)) + d for k, d in parts)
			self.store_message(advert["sponsorExt"], account["ext"], self.store.next_token(), body)

	def ask_share_online(self, channel):
		"""Admin push 0x12: the app answers 0x12 when it shares its online status, 0x17 when not."""
		channel.sock.sendall(mini_header(PUSH_ADMIN) + bytes([0x12]) + struct.pack(">h", 0))
		answer = recv_exact(channel.sock, 1)[0]
		with self.store.lock:
			account = self.store.account(channel.ext)
			account["shareOnline"] = answer == 0x12
			self.store.save()

	# Data messages

	def store_message(self, sender, recipient, message_id, body, group=None):
		with self.store.lock:
			record = {"id": self.store.next_count("message"), "messageId": message_id, "cdr": self.store.next_token(),
				"sender": sender, "recipient": recipient, "group": group, "received": received_date(),
				"body": base64.b64encode(body).decode(), "headerId": 0}
			self.store.data["messages"].append(record)
			self.store.save()
		self.push(recipient, MessagePush(self, record["id"]))

	def deliver_waiting(self, ext):
		with self.store.lock:
			waiting = [m["id"] for m in self.store.data["messages"] if m["recipient"] == ext]
			acks = [a["id"] for a in self.store.data["acks"] if a["to"] == ext]
		for message in waiting:
			self.push(ext, MessagePush(self, message))
		for ack in acks:
			self.push(ext, AckPush(self, ack))

	def message(self, record_id):
		for message in self.store.data["messages"]:
			if message["id"] == record_id:
				return message
		return None

	def delivered(self, message, receipt):
		"""Removes a delivered message; a receipt (Ack, AckSeen, AckTyping) becomes an ack for its sender."""
		with self.store.lock:
			if message in self.store.data["messages"]:
				self.store.data["messages"].remove(message)
			ack = None
			if receipt in (ACK, ACK_SEEN, ACK_TYPING):
				ack = {"id": self.store.next_count("ack"), "to": message["sender"], "from": message["recipient"],
					"messageId": message["messageId"], "typing": {ACK: -1, ACK_SEEN: 0, ACK_TYPING: 1}[receipt],
					"received": received_date()}
				self.store.data["acks"].append(ack)
			self.store.save()
		if ack is not None:
			self.push(ack["to"], AckPush(self, ack["id"]))

	def put_data(self, sock, request, account):
		sock.sendall(struct.pack("<b", OK))
		body = deobfuscate(recv_exact(sock, request.file_size))
		if out_of_date(account.get("deviceInfo"), self.min_version):
			return ERROR, "", [WRONG_VERSION]
		parts = segments(body)
		kinds = [kind for kind, _ in parts]
		destination = request.destination
		if destination == 0:
			if SEG_VOICEMAIL_GREETING in kinds:
				with self.store.lock:
					account["greeting"] = base64.b64encode(body).decode()
					self.store.save()
				return OK, "", ["200,Greeting stored"]
			if SEG_EMAIL_TO in kinds:
				return self.email(account, dict(parts))
			return ERROR, "", ["-14,Invalid number"]
		if str(destination).startswith("999"):
			with self.store.lock:
				group = self.store.data["groups"].get(str(destination))
				if group is None:
					return ERROR, "", ["-101,Group does not exist"]
				if str(account["ext"]) not in group["members"]:
					return ERROR, "", ["-103,You are not a member of this group"]
				members = [int(m) for m in group["members"] if int(m) != account["ext"]]
			for member in members:
				self.store_message(account["ext"], member, request.registration_message_id(), body, destination)
			return OK, "", ["200,Sent to %d members" % len(members)]
		recipient = self.store.account(destination)
		if recipient is None:
			return ERROR, "", ["-14,Invalid number"]
		if SEG_CREDIT_TRANSFER in kinds:
			if not self.grants(account)["creditTransfer"]:
				return ERROR, "", ["-18,Credit transfer is not granted to this account"]
			amount = int(request.generic(1) or 0)
			with self.store.lock:
				if amount <= 0 or account["credit"] < amount:
					return ERROR, "", ["-11,Insufficient credit"]
				account["credit"] -= amount
				recipient["credit"] += amount
				self.store.save()
		self.store_message(account["ext"], recipient["ext"], request.registration_message_id(), body)
		return OK, "", ["200,Stored"]

	def email(self, account, parts):
		"""Hands an e-mail on for the mail server, which can't be had here: printed and kept."""
		address, subject, text = (parts.get(kind, b"").decode("utf-8", "replace") for kind in (SEG_EMAIL_TO, SEG_EMAIL_SUBJECT, SEG_TEXT))
		with self.store.lock:
			self.store.data["emails"].append({"from": account["ext"], "to": address, "subject": subject, "text": text,
				"time": time.time()})
			self.store.save()
		log("EMAIL to %s: %s | %s" % (address, subject, text))
		return OK, "", ["200,Sent"]

	def send_new_joiner(self, joiner, ext):
		"""Tells a user that one of their contacts has joined (NewJoiner segment)."""
		self.store_message(joiner, ext, self.store.next_token(), segment_body(SEG_NEW_JOINER, struct.pack("<q", joiner)))

	def get_data(self, sock, request, account):
		header_id, message_id, _, sender = struct.unpack_from("<qqqq", request.registration)
		with self.store.lock:
			found = [m for m in self.store.data["messages"] if m["recipient"] == account["ext"]
				and m["messageId"] == message_id and m["headerId"] == header_id]
		if not found:
			sock.sendall(struct.pack("<i", 0))
			return
		body = base64.b64decode(found[0]["body"])
		sock.sendall(struct.pack("<i", len(body)) + obfuscate(body))
		receipt = recv_status(sock)
		if receipt != NO_SD_CARD:
			self.delivered(found[0], receipt)
		sock.sendall(response(OK, "", []))
		self.finish(sock)

	def put_sms(self, sock, request, account):
		if out_of_date(account.get("deviceInfo"), self.min_version):
			return ERROR, "", [WRONG_VERSION]
		recipient = self.store.account(request.destination)
		if not self.grants(account)["serverSms"]:
			return ERROR, "", ["-18;SMS is not granted to this account"]
		text = "".join(request.generics)
		if recipient is None:
			# The node is the app's SMS gateway; the carrier behind it can't be had, so the SMS is printed and kept.
			with self.store.lock:
				self.store.data["sms"].append({"from": account["ext"], "to": request.destination, "text": text, "time": time.time()})
				self.store.save()
			log("SMS to %d: %s" % (request.destination, text))
			return OK, "", ["200;Sent"]
		text = text.encode("utf-8")
		self.store_message(account["ext"], recipient["ext"], self.store.next_token(), segment_body(SEG_TEXT, text))
		return OK, "", ["200;Delivered in the app"]

	# Presence

	def check_if_registered(self, sock, request, account):
		online, strangers = [], []
		for number in request.longs():
			user = self.store.account(number)
			if user is None:
				strangers.append(str(number))
			elif self.online(user):
				online.append(str(number))
		return OK, ",".join(online), [",".join(strangers), ""]

	def check_user_ext(self, sock, request, account):
		return (OK, "", []) if self.store.account(request.destination) is not None else (RESERVED_LINE, "", [])

	# Admin: groups (100-109) and the db (111-113)

	def admin(self, sock, request, account):
		code = request.generic(0)
		if code in ("111", "112", "113"):
			with self.store.lock:
				if code == "111":
					account["vmbox"] = not account.get("vmbox")
				else:
					self.store.data["statistics" if code == "113" else "errorReports"].append(
						{"ext": account["ext"], "time": time.time(), "text": request.generic(1)})
				self.store.save()
			return OK, "", [("1" if account.get("vmbox") else "0") if code == "111" else "200"]
		with self.store.lock:
			answer = self.group_admin(code, request, account)
			self.store.save()
		return answer

	def group_admin(self, code, request, account):
		me = str(account["ext"])
		groups = self.store.data["groups"]
		if code == "100":
			gid = "999%07d" % self.store.next_count("group")
			members = {me: MEMBER | GROUP_ADMIN | GROUP_OWNER}
			for ext in request.longs():
				user = self.store.account(ext)
				if user is not None:
					members.setdefault(str(user["ext"]), MEMBER)
			groups[gid] = {"name": request.generic(1), "owner": account["ext"], "members": members}
			return OK, "", ["100", gid, request.generic(1), self.permissions(groups[gid]), str(account["ext"])]
		if code == "106":
			mine = ["%s:%s" % (gid, g["name"].replace(",", " ").replace(":", " "))
				for gid, g in groups.items() if me in g["members"]]
			return OK, "", ["106", ",".join(mine)]
		gid = request.generic(1)
		group = groups.get(gid)
		if group is None:
			return ERROR, "", ["-101,Group does not exist"]
		if me not in group["members"]:
			return ERROR, "", ["-103,You are not a member of this group"]
		privileged = group["members"][me] & (GROUP_ADMIN | GROUP_OWNER)
		if code == "104":
			return OK, "", self.details(gid, group)
		if code == "103":
			leaver = request.generic(2) or me
			if leaver != me and not privileged:
				return ERROR, "", ["-102,Insufficient privileges"]
			group["members"].pop(leaver, None)
			self.after_leaving(gid, group)
			return OK, "", []
		if not privileged:
			return ERROR, "", ["-102,Insufficient privileges"]
		affected = [str(ext) for ext in request.longs()]
		if code == "101":
			for ext in affected:
				user = self.store.account(ext)
				if user is None:
					return ERROR, "", ["-14,Invalid number"]
				group["members"].setdefault(str(user["ext"]), MEMBER)
		elif code == "102":
			for ext in affected:
				if int(ext) != group["owner"]:
					group["members"].pop(ext, None)
		elif code == "105":
			del groups[gid]
			return OK, "", []
		elif code in ("107", "108", "109"):
			bits = int(request.generic(2) or 0)
			for ext in affected:
				if ext in group["members"]:
					old = group["members"][ext]
					group["members"][ext] = {"107": bits, "108": old | bits, "109": old & ~bits}[code]
		else:
			return UNKNOWN_INSTRUCTION, "", ["-4,Unknown admin instruction"]
		return OK, "", self.details(gid, group)

	def after_leaving(self, gid, group):
		if not group["members"]:
			del self.store.data["groups"][gid]
		elif str(group["owner"]) not in group["members"]:
			heir = sorted(group["members"], key=lambda ext: -group["members"][ext])[0]
			group["owner"] = int(heir)
			group["members"][heir] |= GROUP_ADMIN | GROUP_OWNER

	def permissions(self, group):
		return ",".join("%s=%d" % item for item in group["members"].items())

	def details(self, gid, group):
		return [gid, group["name"], "", self.permissions(group), str(group["owner"])]

	# Calls

	def route(self, sock, request, account):
		callee = self.store.account(request.destination)
		if request.generic(0).startswith("ClientRoutingSurf:"):
			self.surf_route(sock, request, account)
			return
		if callee is None:
			sock.sendall(response(NOT_FOUND, "", ["-14,Not found"], final=False))
		elif callee["ext"] == account["ext"] or self.channel(callee["ext"]) is None:
			sock.sendall(response(NOT_AVAILABLE, "", ["-18,Not available"], final=False))
		else:
			# The caller ID the app chose, if it is one of the account's numbers.
			caller_id = request.generic(3) if request.generic(3) in self.numbers(account) else str(account["ext"])
			call = self.relay.new_call(account, callee, request.destination, int(caller_id))
			# A sponsored call names its advert; the reply gives what is left of its credit.
			call.advert = request.generic(4) if request.generic(4) in account.get("adverts", {}) else None
			balance = account["adverts"][call.advert] if call.advert else 0
			routing = RoutingPush(call, self.relay.tcp_port, self.capabilities(account))
			answer = routing.answer(25) if self.push(callee["ext"], routing) else None
			if answer == RESERVED_PHONE:
				reply = "%d,127.0.0.1,%s,%d,%d,%d,%d" % (call.conversation, ",".join(CALL_COEFS), balance, callee["ext"],
					self.relay.tcp_port, call.caller_id)
				sock.sendall(response(RESERVED_PHONE, reply, [], final=False))
				sock.sendall(response(OK, "", []))
			elif answer == BUSY:
				self.relay.end_call(call)
				sock.sendall(response(RESERVE_BUSY, "", [], final=False))
				sock.sendall(response(OK, "", []))
			else:
				self.relay.end_call(call)
				sock.sendall(response(NOT_AVAILABLE, "", ["-18,Not available"], final=False))
		self.finish(sock)

	def surf_route(self, sock, request, account):
		"""A Surf reservation: the surf server's address and port and the session's conversation id, as a
		reserved line is answered (ReservedPhone, then the final OK), if the user info grants surfing."""
		if not self.capabilities(account) & 1:
			sock.sendall(response(NOT_AVAILABLE, "", ["-18,Not available"], final=False))
		else:
			conversation = self.surf.reserve(account)
			log("surf reserved for %d: %s" % (account["ext"], request.generic(0)[len("ClientRoutingSurf:"):]))
			reply = "%d,127.0.0.1,0,0,0,%d,0,%d,%d" % (conversation, account["credit"], self.surf.port, account["ext"])
			sock.sendall(response(RESERVED_PHONE, reply, [], final=False))
			sock.sendall(response(OK, "", []))
		self.finish(sock)


class MessagePush:
	"""Pushes one stored message: inline (instruction 8) or as a header the app fetches (10)."""

	def __init__(self, node, record_id):
		self.node = node
		self.record_id = record_id

	def __call__(self, channel):
		store = self.node.store
		with store.lock:
			message = self.node.message(self.record_id)
			if message is None or message["recipient"] != channel.ext or self.record_id in channel.fetching:
				return
			body = base64.b64decode(message["body"])
			message["headerId"] = store.next_token()
			store.save()
		instruction = PUSH_DATA if len(body) <= INLINE_LIMIT else PUSH_DATA_HEADER
		data = obfuscate(json.dumps({"messageReceivedDate": message["received"]}).encode())
		channel.sock.sendall(mini_header(instruction) + struct.pack("<qqqqqiih", message["recipient"], message["sender"],
			message["headerId"], message["messageId"], message["cdr"], self.node.node_id, len(body), len(data)) + data)
		answer = recv_status(channel.sock)
		if instruction == PUSH_DATA and answer == OK:
			channel.sock.sendall(obfuscate(body))
			receipt = recv_status(channel.sock)
			if receipt != NO_SD_CARD:
				self.node.delivered(message, receipt)
		elif answer == NO:
			self.node.delivered(message, NO)
		elif answer == RETRY_LATER:
			# The app fetches it with GetDataMessage on a new connection.
			channel.fetching.add(self.record_id)


class AckPush:
	"""Pushes an ack (instruction 9) to the sender of a message its recipient has received."""

	def __init__(self, node, ack_id):
		self.node = node
		self.ack_id = ack_id

	def __call__(self, channel):
		store = self.node.store
		with store.lock:
			acks = [a for a in store.data["acks"] if a["id"] == self.ack_id]
			if not acks:
				return
			ack = acks[0]
			header_id = store.next_token()
		fields = {"messageReceivedDate": ack["received"]}
		if ack["typing"] >= 0:
			fields["typingSignal"] = ack["typing"]
		data = obfuscate(json.dumps(fields).encode())
		channel.sock.sendall(mini_header(PUSH_ACK) + struct.pack("<qqqqih", ack["to"], header_id, ack["messageId"],
			ack["from"], self.node.node_id, len(data)) + data)
		if recv_status(channel.sock) != NO_SD_CARD:
			self.node.charge(ack["to"], MIN_UNITS)
			with store.lock:
				if ack in store.data["acks"]:
					store.data["acks"].remove(ack)
				store.save()


class RoutingPush:
	"""The incoming-call push (ServerRouting, 53 bytes and JSON); the callee answers ReservedPhone or Busy."""

	def __init__(self, call, tcp_port, caller_capabilities):
		self.call = call
		self.tcp_port = tcp_port
		self.caller_capabilities = caller_capabilities
		self.done = threading.Event()
		self.result = None

	def __call__(self, channel):
		try:
			call = self.call
			# With callerAppPermissions set the callee sends the caller its own ringing tone, if it has one.
			data = obfuscate(json.dumps({"dnis": call.dialled, "callerAppPermissions": self.caller_capabilities}).encode())
			address = bytes([4, 127, 0, 0, 1]) + bytes(14)
			channel.sock.sendall(mini_header(PHONE_SERVER_ROUTING) + struct.pack("<q", call.caller_id) + address
				+ struct.pack("<qqhh", call.conversation, call.dialled, self.tcp_port, len(data)) + data)
			status, conversation = struct.unpack("<bq", recv_exact(channel.sock, 9))
			if conversation == call.conversation:
				self.result = status
		finally:
			self.done.set()

	def fail(self):
		self.done.set()

	def answer(self, timeout):
		self.done.wait(timeout)
		return self.result
