# Stand-in for the app's HTTPS web services: first touch, register, activate, re-register, invite, contact check, voucher top-up, receipt check.
import base64
import hashlib
import http.server
import json
import random
import ssl
import struct
import threading
import time
import urllib.parse

from servers import log, out_of_date

# AbstractRESTfulTask's Basic credentials.
SERVICE_USER = "HorizonSvc"
SERVICE_PASSWORD = "YOUR_SERVICE_PASSWORD"
# Products of the in-app purchase screen (user info field 36) with their credit in hundredths.
PRODUCTS = {"credit_500": 500, "credit_1000": 1000}
INVITE_CANCELLED, INVITE_PENDING, INVITE_ACCEPTED = 0, 1, 2
# The pages the app opens in its web view: the account's own ones (by cli and pin), the others.
ACCOUNT_PAGES = {"/me": "My account", "/rates": "Rates", "/invite": "Invite friends", "/share": "Share",
	"/history": "History", "/feedback": "Feedback", "/about": "About", "/purchase_did": "Purchase a number",
	"/expired": "Account expired", "/tracker": "Tracker"}
OTHER_PAGES = {"/": "HorizonCall", "/faq": "Help", "/eula": "End user licence agreement", "/gpc": "Instant top-up"}
EULA = {"en": "The app is licensed, not sold, to you, for your own calls and messages; calls are charged from your credit at the rates shown."}


def query_signature(signed_text, account):
	"""LibSec.CreateSignature(text, key1, key2, key3): SHA-1 of the UTF-8 text, then the keys big-endian."""
	keys = struct.pack(">qqq", *account["keys"])
	return hashlib.sha1(signed_text.encode("utf-8") + keys).hexdigest()


def signed_query(raw_query):
	"""Splits "a=1&b=2&sig=HEX" into the text the app signed ("?a=1&b=2"), the signature and the fields."""
	head, _, sig = raw_query.rpartition("&sig=")
	text = "?" + urllib.parse.unquote(head)
	fields = dict(urllib.parse.parse_qsl(head, keep_blank_values=True))
	sig = "".join(urllib.parse.unquote(sig).split()).lower()
	return text, sig, fields


class WebServer:
	min_version = ""

	def __init__(self, store, node_server, port, cert, key):
		self.store = store
		self.node = node_server
		handler = type("Handler", (Handler,), {"web": self})
		self.httpd = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
		self.httpd.daemon_threads = True
		context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
		context.load_cert_chain(cert, key)
		# The handshake runs in each connection's own thread (on its first read), not in accept().
		self.httpd.socket = context.wrap_socket(self.httpd.socket, server_side=True, do_handshake_on_connect=False)

	def start(self):
		threading.Thread(target=self.httpd.serve_forever, name="web", daemon=True).start()

	def stop(self):
		self.httpd.shutdown()

	# Each page takes the request's JSON (or form or query fields) and gives what the app reads.

	def first_touch(self, request):
		with self.store.lock:
			token = random.randrange(1, 2 ** 31)
			while str(token) in self.store.data["devices"]:
				token = random.randrange(1, 2 ** 31)
			self.store.data["devices"][str(token)] = {key: request.get(key) for key in ("DeviceUniqueId",
				"StorePlatform", "ClientIpAddress", "LicenceStatus", "LicenceTimeStamp", "BrandName")}
			self.store.data["devices"][str(token)]["time"] = time.time()
			self.store.save()
		return {"DownloadToken": token}

	def register(self, request):
		phone = int(request.get("PhoneNumber") or 0)
		if phone < 100000:
			return {"Result": "Error", "Text": "Invalid phone number."}
		voucher = str(request.get("VoucherCode") or "")
		with self.store.lock:
			if voucher and self.store.data["vouchers"].get(voucher, {"usedBy": "none"})["usedBy"]:
				return {"Result": "Error", "Text": "Invalid voucher code."}
			code = "%06d" % random.randrange(10 ** 6)
			self.store.data["pending"][str(phone)] = {"code": code, "voucher": voucher,
				"downloadToken": request.get("DownloadToken"), "time": time.time()}
			self.store.save()
		# No SMS here: the code is given out on this console, in the text an SMS would carry.
		log("ACTIVATION CODE for %d: %s (SMS text: valnorix://provision?webtoken=%s)" % (phone, code, code))
		return {"Result": "Success", "Text": "An activation code has been sent to +%d." % phone}

	def activate(self, request):
		phone = int(request.get("PhoneNumber") or 0)
		with self.store.lock:
			pending = self.store.data["pending"].get(str(phone))
			if pending is None or pending["code"] != str(request.get("RegistrationCode")):
				return {"Result": "Error", "Message": "The activation code is not valid."}
			del self.store.data["pending"][str(phone)]
			account = self.store.account(phone)
			if account is None:
				account = {"ext": phone, "phone": phone, "pin": random.randrange(100000, 1000000),
					"credit": 0, "vmbox": False, "shareOnline": True, "greeting": None}
				self.store.data["accounts"][str(phone)] = account
			# A new activation is a new device: new terminal, billing id and keys.
			terminals = {a["terminal"] for a in self.store.data["accounts"].values() if "terminal" in a}
			terminal = "T%09d" % random.randrange(10 ** 9)
			while terminal in terminals:
				terminal = "T%09d" % random.randrange(10 ** 9)
			account.update({"terminal": terminal, "billing": random.randrange(10 ** 8, 10 ** 9),
				"keys": [random.randrange(1, 2 ** 63) for _ in range(3)],
				"device": self.store.next_count("device"), "deviceInfo": request.get("DeviceInfo", ""), "rated": False})
			voucher = self.store.data["vouchers"].get(pending.get("voucher") or "")
			if voucher and not voucher["usedBy"]:
				voucher["usedBy"] = account["ext"]
				account["credit"] += voucher["amount"]
			self.store.save()
			log("ACTIVATED %d terminal %s" % (account["ext"], account["terminal"]))
			return dict(self.account_fields(account), Result="Success", Message="Activation successful.", PhoneNumber=phone)

	def account_fields(self, account):
		return {"Cli": account["ext"], "Pin": account["pin"], "CreditBalance": account["credit"],
			"TerminalId": account["terminal"], "BillingId": account["billing"], "SecKey1": account["keys"][0],
			"SecKey2": account["keys"][1], "SecKey3": account["keys"][2], "NodeId": self.node.node_id,
			"DeviceId": account["device"], "CordX": "0.0", "CordY": "0.0", "GPC": self.node.grants(account)["instantTopUp"],
			"NodeBasePort": self.node.port}

	def login(self, cli, pin):
		account = self.store.account(str(cli).strip())
		if account is None or str(account["ext"]) != str(cli).strip() or str(account["pin"]) != str(pin).strip():
			return None
		return account

	def reregister(self, request):
		account = self.login(request.get("Cli", ""), request.get("Pin", ""))
		if account is None or "terminal" not in account:
			return {"Result": "Error", "Message": "Wrong number or PIN."}
		return dict(self.account_fields(account), Result="Success", Message="Welcome back.")

	def invite_user(self, requests):
		answers = []
		for request in requests:
			account = self.login(request.get("Cli", ""), request.get("Pin", ""))
			number = "".join(ch for ch in str(request.get("InviteNumber", "")) if ch.isdigit()).lstrip("0")
			if account is None:
				answers.append({"InvitationCode": "", "InvitationStatus": INVITE_CANCELLED, "Text": "Wrong number or PIN."})
				continue
			with self.store.lock:
				if number and self.store.account(number) is not None:
					status, text = INVITE_ACCEPTED, "+%s already uses the app." % number
				else:
					status, text = INVITE_PENDING, "Your invitation to +%s has been sent." % number
				code = "%08d" % random.randrange(10 ** 8)
				self.store.data["invites"].append({"code": code, "from": account["ext"], "number": number,
					"text": request.get("Text", ""), "status": status, "time": time.time()})
				self.store.save()
			log("INVITE from %d to +%s: %s" % (account["ext"], number, request.get("Text", "")))
			answers.append({"InvitationCode": code, "InvitationStatus": status, "Text": text})
		return answers

	def contacts_checker(self, form):
		account = self.login(form.get("cli", ""), form.get("pin", ""))
		if account is None:
			return "Error"
		entries = []
		found = []
		with self.store.lock:
			for number in form.get("users", "").split(";"):
				number = number.strip()
				user = self.store.account(number) if number.isdigit() else None
				if user is None or user["ext"] == account["ext"]:
					continue
				# A plain entry is a user's own number; "alias,ext" maps a phone number to its extension.
				entries.append(number if str(user["ext"]) == number else "%s,%d" % (number, user["ext"]))
				found.append(user["ext"])
		if form.get("notify") == "1":
			for ext in found:
				self.node.send_new_joiner(account["ext"], ext)
		return ";".join(["OK"] + entries)

	def topup(self, raw_query):
		text, sig, fields = signed_query(raw_query)
		account = self.store.account(fields.get("cli", ""))
		if account is None or "keys" not in account or account["terminal"] != fields.get("tid"):
			return "ERROR;Unknown account."
		if query_signature(text, account) != sig:
			return "ERROR;Invalid signature."
		with self.store.lock:
			voucher = self.store.data["vouchers"].get(fields.get("vc", "").strip())
			if voucher is None:
				return "ERROR;Invalid voucher code."
			if voucher["usedBy"]:
				return "ERROR;This voucher has already been used."
			voucher["usedBy"] = account["ext"]
			account["credit"] += voucher["amount"]
			self.store.save()
		return "SUCCESS;Your account has been credited.;%d" % voucher["amount"]

	def validate_receipt(self, raw_query):
		text, sig, fields = signed_query(raw_query)
		account = self.store.account(fields.get("cli", ""))
		if account is None or "keys" not in account or account["terminal"] != fields.get("terminalId"):
			return "ERROR,Unknown account."
		if query_signature(text, account) != sig:
			return "ERROR,Invalid signature."
		with self.store.lock:
			# Only a purchase the store holds as paid counts; nothing here can take a payment.
			purchase = self.store.data["purchases"].get(fields.get("token", ""))
			product = fields.get("productId", "")
			if purchase is None or purchase.get("consumed") or purchase.get("productId") != product or product not in PRODUCTS:
				return "ERROR,The purchase could not be verified."
			purchase["consumed"] = account["ext"]
			account["credit"] += PRODUCTS[product]
			self.store.save()
			return "OK,Thank you for your purchase.,%d" % account["credit"]

	def web_page(self, path, fields):
		"""A plain HTML page: the account's number, balance and the page's name; an error page for a wrong PIN."""
		title = ACCOUNT_PAGES.get(path) or OTHER_PAGES[path]
		if path in ACCOUNT_PAGES:
			account = self.login(fields.get("cli", ""), fields.get("pin", ""))
		else:
			account = self.store.account(fields["userextension"]) if fields.get("userextension", "").isdigit() else None
		if path == "/eula":
			text = EULA.get(fields.get("lang", "").split("_")[0], EULA["en"])
		elif account is not None:
			text = "+%d, balance %d.%02d" % (account["ext"], account["credit"] // 100, account["credit"] % 100)
		elif path in ACCOUNT_PAGES or path == "/gpc":
			title, text = "Error", "Wrong number or PIN."
		else:
			text = "Calls and messages over the internet."
		log("PAGE %s %s: %s" % (path, title, text))
		return "<!DOCTYPE html><html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>" % (title, title, text)


class Handler(http.server.BaseHTTPRequestHandler):
	web = None
	protocol_version = "HTTP/1.1"

	def log_message(self, form, *args):
		log("web " + form % args)

	def reply(self, body, content_type, status=200):
		data = body.encode("utf-8")
		self.send_response(status)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def authorised(self):
		value = self.headers.get("Authorization", "")
		if value.startswith("Basic "):
			try:
				if base64.urlsafe_b64decode(value[6:] + "==").decode() == SERVICE_USER + ":" + SERVICE_PASSWORD:
					return True
			except ValueError:
				pass
		self.send_response(401)
		self.send_header("Content-Length", "0")
		self.end_headers()
		return False

	def do_POST(self):
		path = urllib.parse.urlsplit(self.path).path
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
		if path == "/contacts_checker":
			form = dict(urllib.parse.parse_qsl(body, keep_blank_values=True))
			return self.reply(self.web.contacts_checker(form), "text/plain; charset=utf-8")
		pages = {"/first_touch": self.web.first_touch, "/register": self.web.register, "/activate": self.web.activate,
			"/reregister": self.web.reregister, "/invite_user": self.web.invite_user}
		if path not in pages:
			return self.send_error(404)
		if not self.authorised():
			return
		try:
			request = json.loads(body)
		except ValueError:
			return self.send_error(400)
		# An out-of-date app is answered 203, as the app reads it.
		old = isinstance(request, dict) and out_of_date(request.get("DeviceInfo"), self.web.min_version)
		self.reply(json.dumps(pages[path](request)), "application/json", 203 if old else 200)

	def do_GET(self):
		parts = urllib.parse.urlsplit(self.path)
		pages = {"/topup": self.web.topup, "/validate_receipt": self.web.validate_receipt}
		if parts.path in ACCOUNT_PAGES or parts.path in OTHER_PAGES:
			fields = dict(urllib.parse.parse_qsl(parts.query))
			return self.reply(self.web.web_page(parts.path, fields), "text/html; charset=utf-8")
		if parts.path not in pages:
			return self.send_error(404)
		self.reply(pages[parts.path](parts.query), "text/plain; charset=utf-8")
