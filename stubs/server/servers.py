# Stand-in for the app's servers on 127.0.0.1 (web services, node, voice relay): start, shared account store, TLS certificate.
"""Start: python3 stubs/server/servers.py [--data DIR] [--web-port 8443] [--node-port 8000]

One process serves the HTTPS web services (web.py), the node's binary protocol with its push
channels (node.py), the call relay with its UDP voice forwarding (calls.py) and the lean browser's
surf server (surf.py, on the node port + 10). All of them share
one store, DIR/store.json. The TLS certificate is made at every start; the trust store the app's
JVM names (-Djavax.net.ssl.trustStore) is DIR/tls/truststore.p12, password "changeit".
"""
import argparse
import base64
import json
import os
import random
import shutil
import signal
import socketserver
import struct
import subprocess
import sys
import threading
import time
import zlib

TRUST_STORE_PASSWORD = "changeit"
# What an app older than --min-version is told: the message and the link its update prompt opens.
OUT_OF_DATE = ("This version of the app is out of date. Please update it.", "market://details?id=com.valnorix")


def log(text):
	print(time.strftime("%H:%M:%S ") + text, flush=True)


def tcp_server(port, serve):
	"""A threaded TCP server on 127.0.0.1 (not yet serving) that hands each connection's socket to serve."""
	class ConnectionHandler(socketserver.BaseRequestHandler):
		def handle(self):
			serve(self.request)

	server = socketserver.ThreadingTCPServer(("127.0.0.1", port), ConnectionHandler, bind_and_activate=False)
	server.allow_reuse_address = True
	server.daemon_threads = True
	server.server_bind()
	server.server_activate()
	return server


class Store:
	"""The accounts and everything else the servers keep, in one JSON file, saved on each change."""

	def __init__(self, path):
		self.path = path
		self.lock = threading.RLock()
		self.data = {}
		if os.path.exists(path):
			with open(path, encoding="utf-8") as f:
				self.data = json.load(f)
		for key, empty in (("accounts", {}), ("pending", {}), ("devices", {}), ("invites", []),
				("vouchers", {}), ("purchases", {}), ("messages", []), ("acks", []), ("groups", {}),
				("statistics", []), ("errorReports", []), ("counters", {}), ("adverts", []), ("sms", []), ("emails", [])):
			self.data.setdefault(key, empty)

	def save(self):
		with self.lock:
			temp = self.path + ".tmp"
			with open(temp, "w", encoding="utf-8") as f:
				json.dump(self.data, f, indent=1)
			os.replace(temp, self.path)

	def next_count(self, name):
		with self.lock:
			value = self.data["counters"].get(name, 0) + 1
			self.data["counters"][name] = value
			return value

	def account(self, number):
		"""The account whose extension or phone number is the given number, or None."""
		with self.lock:
			key = str(number)
			if key in self.data["accounts"]:
				return self.data["accounts"][key]
			for account in self.data["accounts"].values():
				if str(account["phone"]) == key:
					return account
			return None

	def next_token(self):
		"""A time token in the app's DataMessageId layout (UTC yyMMddHHmmssSSS then 4 digits), always
		larger than the one before: header ids, conversation ids and cdr tokens."""
		with self.lock:
			now = time.time()
			token = int(time.strftime("%y%m%d%H%M%S", time.gmtime(now)) + "%03d" % int(now * 1000 % 1000) + "0000")
			last = self.data["counters"].get("token", 0)
			token = max(token, last + 1)
			self.data["counters"]["token"] = token
			return token


def out_of_date(device_info, min_version):
	"""Whether the app version in a DeviceInfo text (its seventh ';' field) is below min_version."""
	fields = (device_info or "").split(";")
	if not min_version or len(fields) < 7:
		return False
	number = lambda text: [int(part) if part.isdigit() else 0 for part in text.split(".")]
	return number(fields[6]) < number(min_version)


def make_certificate(tls_dir):
	"""Makes a self-signed certificate for 127.0.0.1 and a trust store holding it. One that is still
	valid for a day is kept, so a JVM that has already loaded the trust store goes on trusting it."""
	os.makedirs(tls_dir, exist_ok=True)
	cert = os.path.join(tls_dir, "server.crt")
	key = os.path.join(tls_dir, "server.key")
	trust_store = os.path.join(tls_dir, "truststore.p12")
	if os.path.exists(key) and os.path.exists(trust_store) and subprocess.run(["openssl", "x509", "-checkend",
			"86400", "-noout", "-in", cert], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode == 0:
		return cert, key, trust_store
	subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "30",
		"-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
		"-addext", "subjectAltName=IP:127.0.0.1,DNS:127.0.0.1,DNS:localhost"],
		check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
	if os.path.exists(trust_store):
		os.remove(trust_store)
	if shutil.which("keytool"):
		subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub-server", "-file", cert,
			"-keystore", trust_store, "-storetype", "PKCS12", "-storepass", TRUST_STORE_PASSWORD],
			check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
	else:
		subprocess.run(["openssl", "pkcs12", "-export", "-nokeys", "-in", cert, "-out", trust_store,
			"-jdktrust", "anyExtendedKeyUsage", "-passout", "pass:" + TRUST_STORE_PASSWORD],
			check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
	return cert, key, trust_store


def seed_vouchers(store):
	"""Voucher codes for the top-up page: three new ones whenever none is left unused."""
	with store.lock:
		unused = [code for code, voucher in store.data["vouchers"].items() if not voucher.get("usedBy")]
		while len(unused) < 3:
			code = "%012d" % random.randrange(10 ** 11, 10 ** 12)
			store.data["vouchers"][code] = {"amount": 500, "usedBy": None}
			unused.append(code)
		store.save()
	for code in unused:
		log("VOUCHER %s worth %d (hundredths)" % (code, store.data["vouchers"][code]["amount"]))


def banner(width, height, colour):
	"""A PNG picture: a banner of the colour, with a lighter band across its middle."""
	light = bytes(min(255, c + 80) for c in colour)
	rows = b"".join(b"\0" + (light if height // 3 <= y < 2 * height // 3 else bytes(colour)) * width for y in range(height))
	chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def seed_adverts(store):
	"""Adverts for the gift centre: two new ones whenever none is left unexpired. Each account gets
	each advert once, from its sponsor, with the advert's credit to spend on calls."""
	with store.lock:
		live = [a for a in store.data["adverts"] if a["expires"] > time.time()]
		for colour, credit in (((200, 60, 40), 250), ((40, 90, 200), 500))[len(live):]:
			number = store.next_count("advert")
			advert = {"id": 4700 + number, "credit": credit, "sponsor": "Sponsor %d" % number,
				"sponsorExt": 18005550100 + number, "text": "A gift of %.2f units from Sponsor %d" % (credit / 100.0, number),
				"duration": 5, "expires": time.time() + 30 * 24 * 3600, "pictureSize": "320x100 rgb%s" % (colour,),
				"picture": base64.b64encode(banner(320, 100, colour)).decode()}
			store.data["adverts"].append(advert)
			live.append(advert)
		store.save()
	for advert in live:
		log("ADVERT %d worth %d (hundredths) from %s, picture PNG %s" % (advert["id"], advert["credit"],
			advert["sponsor"], advert["pictureSize"]))


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the app's servers on 127.0.0.1")
	parser.add_argument("--data", default="target/stub-server", help="folder of the store and the certificate")
	parser.add_argument("--web-port", type=int, default=8443)
	parser.add_argument("--node-port", type=int, default=8000)
	parser.add_argument("--relay-port", type=int, default=0, help="call relay TCP port (default node port + 5)")
	parser.add_argument("--udp-port", type=int, default=0, help="voice relay UDP port (default node port + 100)")
	parser.add_argument("--min-version", default="", help="apps older than this version (e.g. 2.0) are told they are out of date")
	parser.add_argument("--surf-port", type=int, default=0, help="surf server TCP port (default node port + 10)")
	args = parser.parse_args()
	args.relay_port = args.relay_port or args.node_port + 5
	args.udp_port = args.udp_port or args.node_port + 100
	args.surf_port = args.surf_port or args.node_port + 10

	sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
	import calls
	import node
	import surf
	import web

	os.makedirs(args.data, exist_ok=True)
	store = Store(os.path.join(args.data, "store.json"))
	cert, key, trust_store = make_certificate(os.path.join(args.data, "tls"))
	seed_vouchers(store)
	seed_adverts(store)

	relay = calls.Relay(store, args.relay_port, args.udp_port)
	node_server = node.NodeServer(store, relay, args.node_port)
	relay.node = node_server
	node_server.surf = surf.SurfServer(store, args.surf_port)
	node_server.surf.start()
	web_server = web.WebServer(store, node_server, args.web_port, cert, key)
	node_server.min_version = web_server.min_version = args.min_version
	for server in (relay, node_server, web_server):
		server.start()
	log("READY web https://127.0.0.1:%d node 127.0.0.1:%d relay tcp %d udp %d store %s trust store %s (password %s)"
		% (args.web_port, args.node_port, args.relay_port, args.udp_port, store.path, trust_store, TRUST_STORE_PASSWORD))

	stop = threading.Event()
	signal.signal(signal.SIGTERM, lambda *a: stop.set())
	signal.signal(signal.SIGINT, lambda *a: stop.set())
	while not stop.is_set():
		stop.wait(1)
	for server in (web_server, node_server, relay):
		server.stop()
	node_server.surf.stop()
	store.save()


if __name__ == "__main__":
	main()
