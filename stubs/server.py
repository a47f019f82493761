#!/usr/bin/env python3
"""Stand-in replacement for the app's backend, for local runs and tests.

    python3 stubs/server.py --port 8080 [--host 127.0.0.1] [--no-sim] [--pairing-ttl 600] [--quiet]

Python 3 standard library only; all state in memory, seed data from stubs/data/*.json. It serves what
data/Api.kt and core/CatalogSync.kt call under /api/v1, the walkie relay and radar under /walkie/, and small
HTML pages (pairing claim, web handoff). It does the real work from what the app sends: sessions,
vehicles, log, records, documents, expenses, entries, head-unit and simulated events, live readings, code
explanations from the catalog, reminders, outlook, battery, last scans, catalog files with real hashes, inbox, relay.

Plain stand-ins, with no real service behind them:
  - sign-in: accounts with salted password hashes in memory; a pairing is claimed on this server's own
    HTML forms (GET/POST /pair/<id> from the QR, /pair with the typed code); a web handoff link opens a stub
    page once;
  - billing: GET /api/v1/me/entitlements is ALWAYS unpaid (plan free, status none, no trial, no features);
  - ads: banners come from seed data, taps are only counted;
  - assistant: keyword intents answered from the vehicle's stored records and expenses, no model;
  - push: registrations and "opened" reports are only recorded, nothing is ever sent;
  - store: the control document's store link is a made-up https address, only shown and opened.

Admin endpoint (no auth, for tests): PUT /admin/control with a JSON body replaces the `app` object that
GET /api/v1/diagnostics/guide serves (a body of the form {"app": {...}} is unwrapped). PUT
/api/v1/vehicles/{id}/photo (image bytes, the owner's token) stands for the owner's web account sending a
vehicle photo. The catalog's placeholder images and tap sound are the files of data/assets/, named by asset id.
"""
import argparse, gzip, hashlib, html, json, math, os, queue, random, re, secrets, select, socket, struct, sys
import threading, time, urllib.parse, uuid
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
ASSET_TYPES = {".png": ("image/png", "image"), ".wav": ("audio/wav", "sound")}
DTC = re.compile(r"^[PCBU][0-9A-F]{4}([0-9A-F]{2})?$")
SERVICE_CATEGORIES = ("oil_service", "cabin_filter", "air_filter", "brakes", "tires", "battery_12v",
                      "traction_battery", "coolant", "spark_plugs", "transmission", "inspection", "other")
DOC_KINDS = ("registration", "insurance", "driving_license", "inspection", "ownership", "other")
EXPENSE_CATEGORIES = ("fuel", "charging", "insurance", "registration", "wash", "tires", "parking", "fine",
                      "accessories", "repair", "other")
SCENARIOS = ("reading", "stale_reading", "known_code", "unknown_code", "alert_no_dtc", "clear_last",
             "device_offline", "auth_expired", "link_restore")
OPTS = argparse.Namespace(no_sim=False, pairing_ttl=600, quiet=False)
LOCK = threading.RLock()  # every API handler runs under it; the relay has its own lock
CAT, SEED = None, {}


class ApiError(Exception):
    def __init__(self, status, code, message=None, extra=None):
        super().__init__(message or code)
        self.status, self.code, self.message, self.extra = status, code, message or code, extra or {}


def bad(message):
    return ApiError(422, "validation_failed", message)


def not_found(what):
    return ApiError(404, "not_found", "no such " + what)


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_time(s):
    try:
        dt = datetime.fromisoformat(s.strip().replace("Z", "+00:00"))
    except (AttributeError, ValueError):
        return None
    return (dt if dt.tzinfo else dt.replace(tzinfo=timezone.utc)).astimezone(timezone.utc)


def parse_day(s):
    try:
        return date.fromisoformat(s[:10])
    except (TypeError, ValueError):
        return None


def add_months(d, months):
    y, m = divmod(d.month - 1 + months, 12)
    for day in (d.day, 30, 29, 28):
        try:
            return date(d.year + y, m + 1, day)
        except ValueError:
            pass


def pick(texts, lang):
    """A {lang: text} map read for one language, falling back to English, then to any text."""
    if not isinstance(texts, dict):
        return texts
    return texts.get(lang) or texts.get("en") or next((v for v in texts.values() if v), None)


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def dumps(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":")).encode("utf-8")


def sha256(b):
    return hashlib.sha256(b).hexdigest()


def metres(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 12742000.0 * math.asin(min(1.0, math.sqrt(h)))


def bearing(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    y = math.sin(lo2 - lo1) * math.cos(la2)
    x = math.cos(la1) * math.sin(la2) - math.sin(la1) * math.cos(la2) * math.cos(lo2 - lo1)
    return int(round(math.degrees(math.atan2(y, x)))) % 360


def fields(b, spec):
    """Reads request fields by a spec like "title:s300 odometerKm:n spentOn:d! fullTank:b items:l data:o".
    Types: s string (max length), n number >= 0, d date, b boolean, o object, l list of objects; ! = required.
    A missing key and an explicit JSON null both read as None."""
    out = {}
    for item in spec.split():
        name, t = item.split(":")
        v, need, kind, size = b.get(name), t.endswith("!"), t[0], int(t[1:].rstrip("!") or 0)
        if v is None or (need and v == ""):
            if need:
                raise bad(name + " is required")
        elif (kind == "s" and (not isinstance(v, str) or len(v) > size)) or \
                (kind == "n" and (isinstance(v, bool) or not isinstance(v, (int, float)) or v < 0 or v > 1e12)) or \
                (kind == "b" and not isinstance(v, bool)) or (kind == "o" and not isinstance(v, dict)) or \
                (kind == "l" and (not isinstance(v, list) or not all(isinstance(x, dict) for x in v))) or \
                (kind == "d" and (not isinstance(v, str) or not re.match(r"^\d{4}-\d{2}-\d{2}", v) or not parse_day(v))):
            raise bad("%s is not a valid %s" % (name, {"s": "text", "n": "number", "b": "boolean", "o": "object",
                                                      "l": "list of objects", "d": "date (2025-01-31)"}[kind]))
        out[name] = v
    return out


# --- catalog: bundle, world-cars tier, code lookup

class Catalog:
    def __init__(self):
        self.doc = load("catalog.json")
        self.revision = self.doc["revision"]
        self.bundle = dumps(self.doc)
        self.bundle_sha = sha256(self.bundle)
        self.defs = self.doc.get("codeDefinitions", [])
        self.makes = {m["id"]: m.get("names", {}) for m in self.doc["makes"]}
        self.models = {m["id"]: {"makeId": m["makeId"], "names": m.get("names", {})} for m in self.doc["models"]}
        self.variants = {v["id"]: v for v in self.doc["variants"]}
        world = self.build_world(load("worldcars.json"))
        # sha256 -> (id, bytes, mime, kind): the world-cars tier and the placeholder files of data/assets,
        # each under its file name (the ids that the seed catalog's models and themes name).
        self.assets = {sha256(world): ("world-cars", world, "application/gzip", "cars")}
        for name in sorted(os.listdir(os.path.join(DATA, "assets"))):
            with open(os.path.join(DATA, "assets", name), "rb") as f:
                b = f.read()
            self.assets[sha256(b)] = (os.path.splitext(name)[0], b) + ASSET_TYPES[os.path.splitext(name)[1]]
        self.published = iso(now())

    def build_world(self, seed):
        """The gzipped tier core/WorldCars.kt reads: {format:1, makes, models, variants} as rows."""
        makes = [[m["id"], m["en"], m.get("ar", ""), m.get("aliases", []), 1 if m.get("near") else 0] for m in seed["makes"]]
        make_row = {m[0]: i for i, m in enumerate(makes)}
        models = [[m["id"], make_row[m["make"]], m["en"], m.get("ar", ""), m.get("aliases", []), m.get("body", "")]
                  for m in seed["models"]]
        model_row = {m[0]: i for i, m in enumerate(models)}
        variants = [[v["id"], model_row[v["model"]], v["from"], v["to"], v["powertrain"], v.get("en", ""), v.get("ar", ""),
                     v.get("engine", "")] for v in seed["variants"]]
        # The server also knows these cars, so vehicles on them get a snapshot and a code-lookup scope.
        for m in seed["makes"]:
            self.makes.setdefault(m["id"], {"en": m["en"], "ar": m.get("ar") or m["en"]})
        for m in seed["models"]:
            self.models.setdefault(m["id"], {"makeId": m["make"], "names": {"en": m["en"], "ar": m.get("ar") or m["en"]}})
        for v in seed["variants"]:
            label = " · ".join(x for x in (v.get("en"), v.get("engine")) if x) or "All versions"
            self.variants.setdefault(v["id"], {"id": v["id"], "modelId": v["model"], "yearFrom": v["from"], "yearTo": v["to"],
                                               "trim": {"en": label}, "powertrain": v["powertrain"], "market": "WW"})
        return gzip.compress(dumps({"format": 1, "makes": makes, "models": models, "variants": variants}), mtime=0)

    def manifest(self):
        return {"revision": self.revision, "schemaVersion": self.doc.get("schemaVersion", 1), "minClientContract": 1,
                "publishedAt": self.published,
                "bundle": {"url": "/api/v1/catalog/bundle/%d.json" % self.revision, "sha256": self.bundle_sha},
                "assets": [{"id": a, "url": "/api/v1/catalog/assets/" + sha, "sha256": sha, "bytes": len(b), "mime": mime,
                            "kind": kind} for sha, (a, b, mime, kind) in self.assets.items()]}

    def context(self, variant_id):
        """make/model/variant/powertrain of a variant id, as core/VehicleContext does."""
        v = self.variants.get(variant_id)
        if not v:
            return {"makeId": None, "modelId": None, "variantId": variant_id, "powertrain": None}
        return {"makeId": self.models.get(v["modelId"], {}).get("makeId"), "modelId": v["modelId"], "variantId": v["id"],
                "powertrain": v.get("powertrain")}

    def snapshot(self, variant_id):
        v = self.variants.get(variant_id)
        if not v:
            return None
        m = self.models.get(v["modelId"], {})
        return {"archived": False, "make": self.makes.get(m.get("makeId"), {}), "model": m.get("names", {}),
                "trim": v.get("trim", {}), "yearFrom": v.get("yearFrom"), "yearTo": v.get("yearTo"),
                "powertrain": v.get("powertrain"), "market": v.get("market")}

    def has_code(self, code):
        return any(d["code"].strip().upper() in (code, code[:5]) for d in self.defs)

    @staticmethod
    def normalize(raw):
        """As core/CodeLookup.normalize: upper case, no spaces or dashes, P0420-1A -> base P0420 + suffix 1A."""
        n = raw.strip().upper().replace(" ", "").replace("-", "")
        return (n, n[:5], n[5:] or None) if DTC.match(n) else (n, n, None)

    def suggest(self, n):
        """A likely typo (letter O for zero, letter I for one) whose corrected code is in the catalog."""
        fixed = n[:1] + n[1:].replace("O", "0").replace("I", "1")
        if fixed != n and not DTC.match(n) and DTC.match(fixed) and self.has_code(fixed):
            return {"correctedCode": fixed, "reason": "o_zero_confusion" if "O" in n[1:] else "i_one_confusion"}

    def explanation(self, d, lang, level):
        """As core/Explanation.fromDefinition: the asked language, else the original, English, any."""
        texts, src = d.get("text", {}), d.get("source") or {}
        key = next((k for k in (lang, d.get("originalLocale"), "en") if k in texts), next(iter(texts), None))
        t = texts.get(key, {})
        out = {k: t.get(k) for k in ("title", "meaning", "proves", "manual", "technician")}
        out.update(definitionId=d["id"], definitionVersion=d.get("version", 1), code=d["code"], kind=d["kind"],
                   urgency=d.get("urgency"), simulated=bool(d.get("simulated")), matchLevel=level,
                   locale=key or d.get("originalLocale") or "en", causes=t.get("causes", []), steps=t.get("steps", []),
                   translationStatus=(t.get("translationStatus") or "draft") if lang in texts else "fallback",
                   originalText=d.get("originalText"), originalLocale=d.get("originalLocale"), reviewedAt=d.get("reviewedAt"),
                   source={"title": src.get("title"), "version": src.get("version"), "url": src.get("url")})
        return out

    def lookup(self, raw, kind, ctx, ecu, lang):
        """The decision core/CodeLookup.lookup makes: matched, no_reference, not_applicable or ambiguous."""
        n, base, sfx = self.normalize(raw)
        out = {"result": "no_reference", "normalizedCode": n, "baseCode": base, "suffix": sfx, "needsField": None,
               "suggestion": self.suggest(n), "explanation": None}
        sc = lambda d, k: (d.get("scope") or {}).get(k)
        cands = [d for d in self.defs if d["code"].strip().upper() in (n, base) and kind in (None, d["kind"])]
        if not cands:
            return out
        cands = [d for d in cands if all(sc(d, k) in (None, ctx[k]) for k in ("makeId", "modelId", "variantId"))]
        if not cands:
            out["needsField"] = "variant" if ctx["variantId"] is None else None
            return out
        if ctx["powertrain"]:
            cands = [d for d in cands if sc(d, "powertrains") is None or ctx["powertrain"] in sc(d, "powertrains")]
            if not cands:
                out["result"] = "not_applicable"
                return out
        rank = lambda d: 3 if sc(d, "variantId") else 2 if sc(d, "modelId") else 1 if sc(d, "makeId") else 0
        top_rank = max(map(rank, cands))
        top = [d for d in cands if rank(d) == top_rank]
        if len(top) > 1 and len({d["kind"] for d in top}) > 1:
            return dict(out, result="ambiguous", needsField="kind")
        if len(top) > 1 and len({sc(d, "ecu") for d in top}) > 1:
            if not (ecu or "").strip():
                return dict(out, result="ambiguous", needsField="ecu")
            top = [d for d in top if (sc(d, "ecu") or "").lower() == ecu.strip().lower()] or [d for d in top if not sc(d, "ecu")]
            if not top:
                return out
        chosen = sorted(top, key=lambda d: (d["code"].strip().upper() == n, d.get("version", 1)), reverse=True)[0]
        level = {3: "variant", 2: "model", 1: "make"}.get(top_rank, "standard")
        return dict(out, result="matched", explanation=self.explanation(chosen, lang, level))


# --- in-memory state

class Store:
    def __init__(self):
        self.users, self.emails, self.devices, self.tokens = {}, {}, {}, {}
        self.vehicles = {}                                 # id -> vehicle (with _owner, _deleted)
        self.rows = {k: {} for k in ROW_KINDS}             # kind -> vehicle id -> row id -> row
        self.events, self.event_keys, self.providers = {}, {}, {}
        self.inbox, self.push, self.push_opened = {}, {}, []
        self.pairings, self.handoffs, self.tickets, self.banner_taps = {}, {}, {}, {}
        self.control = None                                # the app object set by PUT /admin/control
        self.counter = 0                                   # one increasing number: rev, seq, notification ids

    def next(self):
        self.counter += 1
        return self.counter


def session(uid, device, device_new=False):
    token = secrets.token_urlsafe(24)
    DB.tokens[token] = {"user": uid, "device": device}
    u = DB.users[uid]
    return {"token": token, "deviceNew": device_new,
            "user": {"id": uid, "isGuest": u["guest"], "email": u["email"], "name": u["name"]}}


def new_user(guest, email=None, name=None, password=None):
    uid = "u_" + uuid.uuid4().hex[:12]
    DB.users[uid] = {"id": uid, "guest": guest, "email": email, "name": name, "pw": None}
    if password is not None:
        set_password(DB.users[uid], password)
    return uid


def set_password(u, password):
    salt = secrets.token_hex(8)
    u["pw"] = (salt, sha256((salt + password).encode()))


def password_ok(uid, password):
    pw = DB.users[uid]["pw"] if uid else None
    return bool(pw) and secrets.compare_digest(sha256((pw[0] + password).encode()), pw[1])


def notify(uid, kind, title, body):
    DB.inbox.setdefault(uid, []).append({"id": DB.next(), "type": kind, "locale": "en", "title": title,
                                         "body": body, "createdAt": iso(now())})


def owned(req, vid):
    v = DB.vehicles.get(vid)
    if not v or v["_owner"] != req.user or v["_deleted"]:
        raise not_found("vehicle")
    return v


def ctx_of(v):
    return CAT.context(v.get("variantId")) if v and v.get("variantId") else CAT.context(None)


def vehicle_out(v):
    out = {k: v.get(k) for k in ("id", "variantId", "unknownVariant", "nickname", "vin", "odometerKm", "odometerUpdatedAt",
                                 "usageCountry", "createdAt", "updatedAt", "rev")}
    return dict(out, provider=DB.providers.get(v["id"]), variantSnapshot=CAT.snapshot(v.get("variantId")),
                photo={"sha256": sha256(v["_photo"][0])} if v.get("_photo") else None, lastScan=v.get("_lastScan"))


def rows(kind, vid):
    return DB.rows[kind].setdefault(vid, {})


def live_rows(kind, vid):
    return [r for r in rows(kind, vid).values() if not r.get("deletedAt")]


def stamp(row, old):
    """rev from the global counter; createdAt kept from a live earlier version."""
    t = iso(now())
    return dict(row, rev=DB.next(), createdAt=old["createdAt"] if old and not old.get("deletedAt") else t,
                updatedAt=t, deletedAt=None)


# --- routing and responses

ROUTES = []


def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn, auth))
        return fn
    return deco


class Raw:
    def __init__(self, status, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.status, self.body, self.ctype, self.headers = status, body, ctype, headers or {}


NO_CONTENT = Raw(204)


def page_html(status, title, inner):
    doc = ("<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
           "<title>%s</title></head><body style='font-family:sans-serif;max-width:28em;margin:2em auto'><h1>%s</h1>"
           "%s<p><small>Local stand-in server page.</small></p></body></html>") % (html.escape(title), html.escape(title), inner)
    return Raw(status, doc.encode("utf-8"), "text/html; charset=utf-8")


def with_etag(req, obj):
    """JSON with an ETag; 304 when If-None-Match already names it."""
    body = dumps(obj)
    tag = '"%s"' % sha256(body)[:24]
    if req.headers.get("If-None-Match", "").replace("W/", "").strip() == tag:
        return Raw(304, headers={"ETag": tag})
    return Raw(200, body, headers={"ETag": tag})


# --- public reads and the control document

@route("GET", "/api/v1/health", auth=False)
def health(req):
    return {"ok": True, "simEnabled": not OPTS.no_sim}


@route("GET", "/api/v1/catalog/manifest", auth=False)
def catalog_manifest(req):
    return with_etag(req, CAT.manifest())


@route("GET", r"/api/v1/catalog/bundle/(\d+)\.json", auth=False)
def catalog_bundle(req, rev):
    if int(rev) != CAT.revision:
        raise not_found("catalog revision")
    return Raw(200, CAT.bundle)


@route("GET", r"/api/v1/catalog/assets/([0-9a-f]{64})", auth=False)
def catalog_asset(req, sha):
    if sha not in CAT.assets:
        raise not_found("asset")
    return Raw(200, CAT.assets[sha][1], CAT.assets[sha][2])


@route("GET", "/api/v1/service-centers", auth=False)
def service_centers(req):
    return with_etag(req, SEED["directory"])


@route("GET", "/api/v1/banners", auth=False)
def banners(req):
    return {"banners": [dict(b, taps=DB.banner_taps.get(b["id"], 0)) for b in SEED["banners"]["banners"]]}


@route("POST", r"/api/v1/banners/(\d+)/tap", auth=False)
def banner_tap(req, bid):
    if not any(b["id"] == int(bid) for b in SEED["banners"]["banners"]):
        raise not_found("banner")
    DB.banner_taps[int(bid)] = DB.banner_taps.get(int(bid), 0) + 1
    return NO_CONTENT


@route("GET", "/api/v1/diagnostics/guide", auth=False)
def guide(req):
    return with_etag(req, {"app": DB.control if DB.control is not None else SEED["control"]["app"]})


@route("PUT", "/admin/control", auth=False)
def admin_control(req):
    b = req.json()
    DB.control = b["app"] if set(b) == {"app"} and isinstance(b["app"], dict) else b
    return {"app": DB.control}


# --- devices, accounts, pairing

@route("POST", "/api/v1/devices/register", auth=False)
def register_device(req):
    b = req.json()
    f = fields(b, "deviceId:s100! deviceSecret:s200! platform:s40 appVersion:s40 locale:s20")
    if len(f["deviceSecret"]) < 16:
        raise bad("deviceSecret is too short")
    digest, d = sha256(f["deviceSecret"].encode()), DB.devices.get(f["deviceId"])
    if d and d["secret"] != digest:
        raise ApiError(403, "forbidden", "this device id is registered with another secret")
    if d:  # the same device again: a new token for the user it is signed in as
        return session(d["user"], f["deviceId"])
    uid = new_user(guest=True)
    DB.devices[f["deviceId"]] = dict(f, deviceSecret=None, secret=digest, user=uid)
    notify(uid, "welcome", "Welcome", "Your car's data is kept for this device until you sign in.")
    return session(uid, f["deviceId"], True)


def credentials(req):
    f = fields(req.json(), "email:s200! password:s200! name:s100")
    email = f["email"].strip().lower()
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        raise bad("email is not valid")
    return email, f["password"], f["name"]


@route("POST", "/api/v1/auth/register")
def auth_register(req):
    email, password, name = credentials(req)
    if len(password) < 6:
        raise bad("password must have at least 6 characters")
    if email in DB.emails:
        raise ApiError(409, "email_taken", "an account with this email exists")
    u = DB.users[req.user]
    if u["guest"]:  # the guest becomes the account and keeps its vehicles
        u.update(guest=False, email=email, name=name)
        set_password(u, password)
        uid = req.user
    else:
        uid = new_user(False, email, name, password)
    DB.emails[email] = uid
    DB.devices.get(req.device, {})["user"] = uid
    notify(uid, "welcome", "Account created", "Signed in as %s." % email)
    return session(uid, req.device)


@route("POST", "/api/v1/auth/login")
def auth_login(req):
    email, password, _ = credentials(req)
    uid = DB.emails.get(email)
    if not password_ok(uid, password):
        raise ApiError(401, "invalid_credentials", "wrong email or password")
    DB.devices.get(req.device, {})["user"] = uid
    return session(uid, req.device)


@route("POST", "/api/v1/auth/logout", auth=False)
def auth_logout(req):
    DB.tokens.pop(req.token or "", None)
    return NO_CONTENT


@route("POST", "/api/v1/pairing")
def pairing_start(req):
    pid = uuid.uuid4().hex[:16]
    p = {"id": pid, "code": "%06d" % secrets.randbelow(10 ** 6), "secret": secrets.token_hex(16),
         "url": "http://%s/pair/%s" % (req.host, pid), "expires": now() + timedelta(seconds=OPTS.pairing_ttl),
         "device": req.device, "session": None}
    DB.pairings[pid] = p
    return {"id": pid, "code": p["code"], "secret": p["secret"], "url": p["url"], "expiresAt": iso(p["expires"])}


@route("POST", r"/api/v1/pairing/([0-9a-f]+)/status", auth=False)
def pairing_status(req, pid):
    p = DB.pairings.get(pid)
    if not p:
        raise not_found("pairing")
    if not secrets.compare_digest(str(req.json().get("secret") or ""), p["secret"]):
        raise ApiError(403, "forbidden", "wrong pairing secret")
    if p["session"]:
        return {"state": "claimed", "session": p["session"]}
    return {"state": "expired" if now() >= p["expires"] else "pending"}


@route("GET", r"/pair/([0-9a-f]+)", auth=False)
def pair_page(req, pid, error=None):
    p = DB.pairings.get(pid)
    if not p:
        return page_html(404, "Unknown link", "<p>This pairing link does not exist.</p>")
    if p["session"]:
        return page_html(409, "Already linked", "<p>This pairing link was already used.</p>")
    if now() >= p["expires"]:
        return page_html(410, "Link expired", "<p>Start the pairing again on the car.</p>")
    return page_html(401 if error else 200, "Link your car", (
        "%s<p>Check that the car shows the code <b style='font-size:1.4em'>%s</b>, then sign in to link it.</p>"
        "<form method='post'>%s</form>") % (fault(error), html.escape(p["code"]), SIGN_IN))


SIGN_IN = ("<p><label>Email<br><input name='email' type='email' required></label></p>"
           "<p><label>Password<br><input name='password' type='password' required></label></p>"
           "<p><button type='submit'>Link the car</button></p>")


def fault(error):
    return "<p style='color:#a00'>%s</p>" % html.escape(error) if error else ""


@route("GET", "/pair", auth=False)
def pair_code_page(req, error=None):
    """The pairing page on the web: the code that the car shows, typed with the account's email and password."""
    return page_html(401 if error else 200, "Link your car", (
        "%s<p>Enter the code that the car shows, then sign in to link it.</p><form method='post'>"
        "<p><label>Code<br><input name='code' inputmode='numeric' required></label></p>%s</form>") % (fault(error), SIGN_IN))


@route("POST", "/pair", auth=False)
def pair_code_claim(req):
    code = (urllib.parse.parse_qs(req.body.decode("utf-8", "replace")).get("code") or [""])[0].strip()
    p = next((p for p in DB.pairings.values() if p["code"] == code and not p["session"] and now() < p["expires"]), None)
    return claim(req, p, lambda error: pair_code_page(req, error)) if p else pair_code_page(req, "No car shows this code.")


@route("POST", r"/pair/([0-9a-f]+)", auth=False)
def pair_claim(req, pid):
    p = DB.pairings.get(pid)
    if not p or p["session"] or now() >= p["expires"]:
        return pair_page(req, pid)
    return claim(req, p, lambda error: pair_page(req, pid, error))


def claim(req, p, again):
    """Signs the pairing's device in as the account of the form's email and password; else [again] with the error."""
    form = urllib.parse.parse_qs(req.body.decode("utf-8", "replace"))
    email = (form.get("email") or [""])[0].strip().lower()
    if not password_ok(DB.emails.get(email), (form.get("password") or [""])[0]):
        return again("Wrong email or password.")
    uid = DB.emails[email]
    DB.devices.get(p["device"], {})["user"] = uid
    p["session"] = session(uid, p["device"])
    return page_html(200, "Car linked", "<p>The car is now signed in as %s. You can close this page.</p>" % html.escape(email))


# --- vehicles and their rows: log, records, documents, expenses, entries

@route("GET", "/api/v1/vehicles")
def vehicles_list(req):
    return {"data": [vehicle_out(v) for v in DB.vehicles.values() if v["_owner"] == req.user and not v["_deleted"]]}


@route("PUT", r"/api/v1/vehicles/([^/]+)")
def vehicle_put(req, vid):
    old = DB.vehicles.get(vid)
    if old and old["_owner"] != req.user:
        raise not_found("vehicle")
    old = old if old and not old["_deleted"] else None
    v = fields(req.json(), "variantId:s100 unknownVariant:o nickname:s80 vin:s32 odometerKm:n usageCountry:s8")
    if v["unknownVariant"] is not None:
        v["unknownVariant"] = fields(v["unknownVariant"], "makeText:s100 modelText:s100 year:n")
    v.update(id=vid, usageCountry=(v["usageCountry"] or "IQ").upper(), _owner=req.user, _deleted=False,
             _photo=(old or {}).get("_photo"), _lastScan=(old or {}).get("_lastScan"))
    moved = v["odometerKm"] is not None and (not old or old["odometerKm"] != v["odometerKm"])
    v["odometerUpdatedAt"] = iso(now()) if moved else (old or {}).get("odometerUpdatedAt")
    DB.vehicles[vid] = v = stamp(v, old)
    return vehicle_out(v)


@route("DELETE", r"/api/v1/vehicles/([^/]+)")
def vehicle_delete(req, vid):
    owned(req, vid).update(_deleted=True, deletedAt=iso(now()), rev=DB.next())
    return NO_CONTENT


@route("GET", r"/api/v1/vehicles/([^/]+)/photo")
def vehicle_photo(req, vid):
    photo = owned(req, vid).get("_photo")
    if not photo:
        raise not_found("photo")
    return Raw(200, *photo)


@route("PUT", r"/api/v1/vehicles/([^/]+)/photo")
def vehicle_photo_put(req, vid):
    """The owner's photo as the web account sends it (the app uploads none): the image bytes, kept in memory."""
    v = owned(req, vid)
    if not req.body:
        raise bad("the body must be the image bytes")
    v["_photo"] = (req.body, req.headers.get("Content-Type") or "application/octet-stream")
    return {"sha256": sha256(req.body)}


def check_record(req, vid, rid, row, old):
    """Categories, duplicates (same day and category) and the owner's corrections."""
    if row["category"] not in SERVICE_CATEGORIES:
        raise bad("unknown category")
    row["items"] = [fields(i, "kind:s40 name:s200 quantity:n amount:n") for i in row["items"] or []]
    row["fieldSources"] = row["fieldSources"] or {}
    row["allowDuplicate"] = bool(row["allowDuplicate"] or (old and old["allowDuplicate"]))
    day = (row["performedOn"] or "")[:10]
    if day and not row["allowDuplicate"] and (not old or (old["performedOn"], old["category"]) != (row["performedOn"], row["category"])):
        dup = [r["id"] for r in live_rows("records", vid) if r["id"] != rid and r["category"] == row["category"]
               and (r["performedOn"] or "")[:10] == day]
        if dup:
            raise ApiError(409, "duplicate", "a %s record on %s exists" % (row["category"], day), {"duplicateOf": dup})
    row.update(confirmedBy=None, workshopConfirmedAt=None, simulated=False, corrections=[])
    if old:
        changes = {k: [old[k], row[k]] for k in ("performedOn", "odometerKm", "category", "title", "notes", "workshopName",
                                                  "totalAmount", "currency") if old[k] != row[k]}
        row.update(confirmedBy=old["confirmedBy"], workshopConfirmedAt=old["workshopConfirmedAt"],
                   corrections=old["corrections"] + ([{"at": iso(now()), "by": "owner", "changes": changes}] if changes else []))


def check_choice(name, allowed):
    def check(req, vid, rid, row, old):
        if row[name] not in allowed:
            raise bad("unknown " + name)
        if name == "category":  # expenses: liters and full tank belong to fuel only
            row.update(liters=row["liters"] if row[name] == "fuel" else None,
                       fullTank=row["fullTank"] if row[name] == "fuel" else None, simulated=False)
    return check


def check_entry(req, vid, rid, row, old):
    if row["kind"] not in ("workitem", "shift") or row["data"] is None:
        raise bad("an entry needs kind workitem or shift and a data object")
    if row["kind"] == "workitem":
        fields(row["data"], "k:s40! a:n!")


# kind -> (request fields, extra check, paged with tombstones)
ROW_KINDS = {
    "log": ("type:s40 occurredAt:s40 title:s300 body:s10000 code:s40 codeKind:s40 eventId:s100 definitionId:s100 "
            "definitionVersion:n origin:s40 simulated:b deviceId:s100", None, True),
    "records": ("performedOn:d odometerKm:n category:s40 title:s300 notes:s10000 workshopName:s200 totalAmount:n "
                "currency:s8 items:l attachmentId:s100 fieldSources:o allowDuplicate:b", check_record, True),
    "documents": ("kind:s40! title:s200 number:s100 issuedOn:d expiresOn:d note:s2000", check_choice("kind", DOC_KINDS), False),
    "expenses": ("spentOn:d! category:s40! amount:n! currency:s8! odometerKm:n liters:n fullTank:b note:s2000",
                 check_choice("category", EXPENSE_CATEGORIES), False),
    "entries": ("kind:s20! data:o", check_entry, False),
}
KIND_PATH = "(" + "|".join(ROW_KINDS) + ")"


@route("GET", r"/api/v1/vehicles/([^/]+)/" + KIND_PATH)
def rows_list(req, vid, kind):
    """log and records page by rev (rows with rev > after, tombstones included, cursor = last rev);
    documents, expenses and entries come whole, without deleted rows (their parsers read no deletedAt)."""
    owned(req, vid)
    if not ROW_KINDS[kind][2]:
        return {"data": sorted(live_rows(kind, vid), key=lambda r: r["rev"])}
    try:
        after, limit = int(req.query.get("after") or 0), max(1, min(500, int(req.query.get("limit") or 200)))
    except ValueError:
        raise bad("after and limit must be numbers")
    data = sorted((r for r in rows(kind, vid).values() if r["rev"] > after), key=lambda r: r["rev"])[:limit]
    return {"data": data, "cursor": data[-1]["rev"] if data else after}


@route("PUT", r"/api/v1/vehicles/([^/]+)/" + KIND_PATH + "/([^/]+)")
def row_put(req, vid, kind, rid):
    owned(req, vid)
    spec, check, _ = ROW_KINDS[kind]
    row = dict(fields(req.json(), spec), id=rid, **({} if kind == "entries" else {"vehicleId": vid}))
    old = rows(kind, vid).get(rid)
    old = old if old and not old.get("deletedAt") else None
    if kind == "log":
        row.update(type=row["type"] or "note", simulated=bool(row["simulated"]))
    if kind == "records":
        row["category"] = row["category"] or "other"
    if check:
        check(req, vid, rid, row, old)
    rows(kind, vid)[rid] = row = stamp(row, old)
    return row


@route("DELETE", r"/api/v1/vehicles/([^/]+)/" + KIND_PATH + "/([^/]+)")
def row_delete(req, vid, kind, rid):
    owned(req, vid)
    r = rows(kind, vid).get(rid)
    if not r or r.get("deletedAt"):
        raise not_found("row")
    r.update(deletedAt=iso(now()), updatedAt=iso(now()), rev=DB.next())
    return NO_CONTENT


# --- events: head unit, simulator, paging, live

EVENT_FIELDS = ("id", "seq", "type", "origin", "simulated", "code", "baseCode", "suffix", "codeKind", "ecu", "codeStatus",
                "rawText", "readings", "clearedEventId", "measuredAt", "receivedAt")


def event_out(e, v, lang):
    """Explanations are made at read time, in the asking language."""
    out = dict({k: e.get(k) for k in EVENT_FIELDS}, explanation=None, explainResult=None)
    if e["type"] in ("dtc", "alert") and e["code"]:
        r = CAT.lookup(e["code"], e["_kind"], ctx_of(v), None, lang)
        out.update(explanation=r["explanation"], explainResult=r["result"])
    return out


def add_event(v, etype, origin, simulated, measured, key=None, code=None, kind=None, status=None, raw=None,
              readings=None, cleared=None, signal=None, vitals=None):
    e = {"id": "ev_" + uuid.uuid4().hex[:16], "seq": DB.next(), "type": etype, "origin": origin, "simulated": simulated,
         "code": None, "baseCode": None, "suffix": None, "codeKind": None, "codeStatus": status, "rawText": raw,
         "readings": readings, "clearedEventId": cleared, "measuredAt": measured, "receivedAt": iso(now()),
         "_kind": kind, "_signal": signal, "_vitals": vitals}
    if code:
        n, base, sfx = CAT.normalize(code)
        ex = CAT.lookup(code, kind, ctx_of(v), None, "en")["explanation"] or {}
        e.update(code=n, baseCode=base, suffix=sfx, codeKind=kind or ex.get("kind") or ("dtc_standard" if DTC.match(n) else None))
        notify(v["_owner"], "alert", "%s (%s)" % (ex.get("title") or "Code", n), ex.get("meaning") or raw or "")
    # A simulated reading never overwrites the owner's number (core/Stats.shownOdometer): only a real one raises it.
    if not simulated and (readings or {}).get("odometerKm") and readings["odometerKm"] > (v.get("odometerKm") or 0):
        v.update(odometerKm=readings["odometerKm"], odometerUpdatedAt=iso(now()))
    DB.events.setdefault(v["id"], []).append(e)
    if key:
        DB.event_keys.setdefault(v["id"], {})[key] = e["id"]
    return e


def record_scan(v, simulated, at):
    """A read of the car (head unit or simulator) is the vehicle's last scan: the codes it holds open now."""
    v["_lastScan"] = {"scannedAt": at, "centerName": None, "answered": True, "lampOn": None, "simulated": simulated,
                      "codes": [{"code": e["code"]} for e in active_alerts(v["id"])
                                if e["type"] == "dtc" and e["simulated"] == simulated]}


def set_provider(vid, key, status, contact=None, reading=None):
    old = DB.providers.get(vid) or {}
    DB.providers[vid] = {"key": key, "status": status, "lastContactAt": contact or iso(now()),
                         "lastReadingAt": reading or (old.get("lastReadingAt") if old.get("key") == key else None)}


def active_alerts(vid):
    evs = DB.events.get(vid, [])
    cleared = {e["clearedEventId"] for e in evs if e["type"] == "cleared"}
    return [e for e in evs if e["type"] in ("dtc", "alert") and e["id"] not in cleared]


def readings_of(vid, key=None):
    return [e for e in DB.events.get(vid, []) if e["type"] == "reading" and e["readings"]
            and (key is None or e["readings"].get(key) is not None)]


@route("GET", r"/api/v1/vehicles/([^/]+)/events")
def events_list(req, vid):
    v = owned(req, vid)
    try:
        after, limit = int(req.query.get("after") or 0), max(1, min(200, int(req.query.get("limit") or 50)))
    except ValueError:
        raise bad("after and limit must be numbers")
    evs = [e for e in DB.events.get(vid, []) if e["seq"] > after][:limit]
    return {"data": [event_out(e, v, req.lang) for e in evs], "cursor": evs[-1]["seq"] if evs else after,
            "provider": DB.providers.get(vid)}


@route("POST", r"/api/v1/vehicles/([^/]+)/head-unit/events")
def head_unit_events(req, vid):
    v = owned(req, vid)
    b = req.json()
    if not isinstance(b.get("events"), list) or len(b["events"]) > 50:
        raise bad("events must be a list of at most 50")
    sim = b.get("environment") == "emulator"
    keys, by_id = DB.event_keys.setdefault(vid, {}), {e["id"]: e for e in DB.events.get(vid, [])}
    ack, last_reading = [], None
    for h in b["events"]:
        h = h if isinstance(h, dict) else {}
        key, etype, at = h.get("eventKey"), h.get("type"), h.get("measuredAt")
        text = lambda k: h.get(k) if isinstance(h.get(k), str) else None
        if not isinstance(key, str) or not key or etype not in ("reading", "alert", "dtc", "cleared") or not parse_time(at):
            continue
        if keys.get(key) in by_id:  # a batch sent again gets the stored events back
            e = by_id[keys[key]]
        elif etype == "reading":
            rd = h.get("readings") if isinstance(h.get("readings"), dict) else {}
            rd = {k: rd[k] for k in ("fuelPercent", "socPercent", "rangeKm", "odometerKm")
                  if isinstance(rd.get(k), (int, float)) and not isinstance(rd.get(k), bool)}
            e, last_reading = add_event(v, "reading", "vehicle", sim, at, key, readings=rd), at
        elif etype == "cleared":
            e = add_event(v, "cleared", "vehicle", sim, at, key, cleared=keys.get(text("clearedEventKey")), raw=text("rawText"))
        else:  # a screen-alert rule (signal) is stored under its stable code, as VehicleRules.CODES has it
            signal = text("signal")
            code = SEED["rules"]["signals"].get(signal) or text("code")
            e = add_event(v, etype, "vehicle", sim, at, key, code=code, kind="screen_alert" if signal else None,
                          status=text("codeStatus") or "active", raw=text("rawText"), signal=signal)
        by_id[e["id"]] = e
        ack.append(dict(event_out(e, v, req.lang), eventKey=key))
    if ack:
        record_scan(v, sim, max(e["measuredAt"] for e in ack))
    set_provider(vid, "head_unit", "connected", reading=last_reading)
    return {"events": ack, "provider": DB.providers[vid]}


def sim_reading(v, rnd, at, moving=True, **override):
    """A plausible next reading: odometer on, fuel or charge down by the distance, vitals for /live."""
    pt = ctx_of(v)["powertrain"] or "ice"
    prev = (readings_of(v["id"]) or [{"readings": {}}])[-1]["readings"]
    dist, moving = round(rnd.uniform(4, 45), 1), moving and rnd.random() > 0.3
    rd = {"odometerKm": round(max(v.get("odometerKm") or 0, prev.get("odometerKm") or 0) + dist, 1), "parked": not moving}
    if pt in ("bev", "phev"):
        cap = SEED["rules"]["battery"].get(v.get("variantId"), SEED["rules"]["battery"]["default"])["capacityKwh"]
        soc = prev.get("socPercent") or rnd.uniform(60, 95)
        soc = 90.0 if soc < 20 else soc - dist * rnd.uniform(14, 19) / cap  # 14-19 kWh per 100 km
        rd.update(socPercent=round(soc, 1), rangeKm=round(soc * cap / 16.5))
    if pt != "bev":
        fuel = prev.get("fuelPercent") or rnd.uniform(40, 90)
        rd["fuelPercent"] = round(85.0 if fuel < 12 else fuel - dist * rnd.uniform(0.12, 0.2), 1)
    rd.update(override)
    ice = pt != "bev"
    # Now and then a vital leaves its usual range, as /live's warnings (LIVE_LIMITS) are there to tell.
    odd = lambda usual, unusual: rnd.uniform(*unusual) if rnd.random() < 0.1 else rnd.uniform(*usual)
    vitals = {"rpm": (round(rnd.uniform(1400, 2600)) if moving else 0) if ice else None,
              "speed": round(odd((30, 95), (100, 140))) if moving else 0,
              "coolant": round(odd((86, 96), (104, 124))) if ice else None,
              "oil": round(odd((92, 108), (120, 140))) if ice else None, "engine": moving,
              "minutes": round(dist / rnd.uniform(0.4, 0.9)),
              "volt": round(odd((13.8, 14.4), (14.8, 15.6)) if moving else odd((12.3, 12.7), (11.4, 12.1)), 1)}
    return add_event(v, "reading", "simulator", True, iso(at), readings=rd, vitals=vitals)


@route("POST", r"/api/v1/sim/vehicles/([^/]+)/trigger")
def sim_trigger(req, vid):
    """Builds the events of one simulator scenario (the app's scenario_* ids) for the vehicle."""
    if OPTS.no_sim:
        raise ApiError(403, "sim_disabled", "the simulator is turned off on this server")
    v = owned(req, vid)
    b = req.json()
    scenario = fields(b, "scenario:s40!")["scenario"]
    if scenario not in SCENARIOS:
        raise bad("unknown scenario; known: " + ", ".join(SCENARIOS))
    seed = b.get("seed") if isinstance(b.get("seed"), (int, str)) and not isinstance(b.get("seed"), bool) else None
    rnd, t, ctx, out = random.Random(seed), now(), ctx_of(v), []
    sim = lambda etype, **kw: add_event(v, etype, "simulator", True, iso(t), **kw)
    if scenario in ("reading", "link_restore"):
        if scenario == "link_restore":
            out.append(sim("link_status", status="connected", raw="simulator: link restored"))
        out.append(sim_reading(v, rnd, t))
        set_provider(vid, "simulator", "connected", reading=iso(t))
    elif scenario == "stale_reading":
        out.append(sim_reading(v, rnd, t - timedelta(hours=6), moving=False))
        set_provider(vid, "simulator", "stale", contact=iso(t - timedelta(hours=6)), reading=iso(t - timedelta(hours=6)))
    elif scenario in ("known_code", "unknown_code"):
        code = rnd.choice([d["code"] for d in CAT.defs if d["kind"] == "dtc_standard"
                           and CAT.lookup(d["code"], None, ctx, None, "en")["result"] == "matched"]
                          if scenario == "known_code" else [c for c in SEED["rules"]["unknownCodes"] if not CAT.has_code(c)])
        out.append(sim("dtc", code=code, status="stored", raw="freeze frame " + iso(t)))
        record_scan(v, True, iso(t))
    elif scenario == "alert_no_dtc":  # a screen alert from a vehicle signal, with no trouble code
        alerts = SEED["rules"]["simAlerts"]
        signal = rnd.choice([k for k, a in alerts.items() if (ctx["powertrain"] or "ice") in a.get("powertrains", ["ice"])])
        if alerts[signal].get("reading"):  # the reading that set the alert off comes first
            out.append(sim_reading(v, rnd, t, moving=False, **alerts[signal]["reading"]))
        out.append(sim("alert", code=SEED["rules"]["signals"][signal], kind="screen_alert", status="active",
                       raw=alerts[signal]["rawText"], signal=signal))
    elif scenario == "clear_last":  # clears the newest open alert or code, if any
        last = (active_alerts(vid) or [None])[-1]
        if last:
            out.append(sim("cleared", cleared=last["id"], raw="cleared " + (last["code"] or last["type"])))
    else:
        status = {"device_offline": "offline", "auth_expired": "auth_expired"}[scenario]
        out.append(sim("link_status", status=status, raw="simulator: " + status))
        set_provider(vid, "simulator", status, contact=iso(t - timedelta(hours=2)) if status == "offline" else None)
    if vid not in DB.providers:
        set_provider(vid, "simulator", "connected")
    return {"events": [event_out(e, v, req.lang) for e in out], "provider": DB.providers[vid]}


# The vitals' warnings on /live, in ui/LiveParts.kt's kinds: kind -> (vital, warns at, urgent at).
LIVE_LIMITS = {"coolant": ("coolant", lambda x: x >= 105, lambda x: x >= 115), "oil": ("oil", lambda x: x >= 125, None),
               "volt_low": ("volt", lambda x: x < 12.2, None), "volt_high": ("volt", lambda x: x > 15.0, None),
               "speed": ("speed", lambda x: x > 120, None)}
COOLANT_FAST = 15  # degrees up since the reading before: heating up fast


@route("GET", r"/api/v1/vehicles/([^/]+)/live")
def live(req, vid):
    v = owned(req, vid)
    rs = readings_of(vid)
    if not rs:
        raise not_found("reading")
    last, vit = rs[-1], rs[-1]["_vitals"] or {}
    latest = lambda k: (readings_of(vid, k) or [{"readings": {k: None}}])[-1]["readings"][k]
    data = dict({k: vit.get(k) for k in ("rpm", "speed", "coolant", "oil", "volt", "minutes")}, per100=None,
                fuel=latest("fuelPercent"), km=latest("odometerKm"), simulated=last["simulated"],
                engine=bool(vit.get("engine", not last["readings"].get("parked", True))), alerts=[])
    for e in active_alerts(vid):
        if e["type"] == "alert":
            ex = CAT.lookup(e["code"], e["_kind"], ctx_of(v), None, "en")["explanation"] if e["code"] else None
            data["alerts"].append({"kind": e["_signal"] or "code", "code": e["code"],
                                   "level": "urgent" if (ex or {}).get("urgency") in ("urgent", "stop_safely") else "warn",
                                   "value": {"fuel_low": data["fuel"], "battery_low": latest("socPercent")}.get(e["_signal"])})
    for kind, (key, warns, urgent) in LIVE_LIMITS.items():
        if vit.get(key) is not None and warns(vit[key]):
            data["alerts"].append({"kind": kind, "code": None, "value": vit[key],
                                   "level": "urgent" if urgent and urgent(vit[key]) else "warn"})
    before = (rs[-2]["_vitals"] or {}).get("coolant") if len(rs) > 1 else None
    if vit.get("coolant") is not None and before is not None and vit["coolant"] - before >= COOLANT_FAST:
        data["alerts"].append({"kind": "coolant_fast", "code": None, "value": vit["coolant"], "level": "warn"})
    age = (now() - (parse_time(last["measuredAt"]) or now())).total_seconds()
    return {"data": data, "ageSeconds": max(0, int(age))}


@route("POST", "/api/v1/codes/explain")
def codes_explain(req):
    f = fields(req.json(), "code:s40! kind:s40 vehicleId:s100 variantId:s100 ecu:s40")
    v = DB.vehicles.get(f["vehicleId"] or "")
    ctx = ctx_of(v) if v and v["_owner"] == req.user and not v["_deleted"] else CAT.context(f["variantId"])
    return CAT.lookup(f["code"], f["kind"], ctx, f["ecu"], req.lang)


# --- reminders, outlook, battery

def compute_reminders(v, lang):
    """Each plan item against the vehicle's newest record of its categories and its odometer."""
    plan, today, pt, odo = SEED["rules"]["plan"], now().date(), ctx_of(v)["powertrain"], v.get("odometerKm")
    items = []
    for it in plan["items"]:
        if pt and pt not in it.get("powertrains", [pt]):
            continue
        done = [r for r in live_rows("records", v["id"]) if r["category"] in it["categories"]
                and (r["performedOn"] or r["odometerKm"] is not None)]
        last = max(done, key=lambda r: ((r["performedOn"] or "")[:10], r["odometerKm"] or 0), default=None) or {}
        basis = {"type": "plan", "source": plan["source"], "intervalKm": it.get("intervalKm"),
                 "intervalMonths": it.get("intervalMonths"), "lastPerformedOn": last.get("performedOn"),
                 "lastOdometerKm": last.get("odometerKm")}
        due_km = last["odometerKm"] + it["intervalKm"] if last.get("odometerKm") is not None and it.get("intervalKm") else None
        due_on = add_months(parse_day(last["performedOn"]), it["intervalMonths"]) \
            if parse_day(last.get("performedOn")) and it.get("intervalMonths") else None
        docs = [d for d in live_rows("documents", v["id"]) if d["kind"] == it.get("document") and parse_day(d["expiresOn"])]
        if docs:  # the owner's own document says when it runs out
            doc = max(docs, key=lambda d: d["expiresOn"])
            due_on = parse_day(doc["expiresOn"])
            basis.update(type="owner", source={"title": doc["title"] or "Document", "documentDate": doc["issuedOn"]})
        rem_km = round(due_km - odo, 1) if due_km is not None and odo is not None else None
        rem_days = (due_on - today).days if due_on else None
        left = [x for x in ((rem_km, plan["soonKm"]), (rem_days, plan["soonDays"])) if x[0] is not None]
        state = "no_baseline" if due_km is None and due_on is None else "overdue" if any(x < 0 for x, _ in left) \
            else "due_soon" if any(x <= soon for x, soon in left) else "upcoming"
        items.append({"id": it["key"], "key": it["key"], "title": pick(it["title"], lang), "state": state, "dueKm": due_km,
                      "dueOn": due_on and due_on.isoformat(), "remainingKm": rem_km, "remainingDays": rem_days,
                      "basis": basis, "_record": last.get("id")})
    seen = parse_time(v.get("odometerUpdatedAt"))
    stale = odo is None or not seen or (now() - seen).days > plan["odometerStaleDays"]
    return items, {"km": odo, "updatedAt": v.get("odometerUpdatedAt"), "needsUpdate": stale}


@route("GET", r"/api/v1/vehicles/([^/]+)/reminders")
def reminders(req, vid):
    items, odo = compute_reminders(owned(req, vid), req.lang)
    return {"data": [{k: x for k, x in i.items() if k != "_record"} for i in items],
            "plan": {"source": SEED["rules"]["plan"]["source"]}, "odometer": odo}


@route("GET", r"/api/v1/vehicles/([^/]+)/outlook")
def outlook(req, vid):
    """The seed watch list for the powertrain; an open code makes an item likely (and known)."""
    v = owned(req, vid)
    pt, odo = ctx_of(v)["powertrain"], v.get("odometerKm")
    open_codes = {c for e in active_alerts(vid) for c in (e["code"], e["baseCode"]) if c}
    soc = (readings_of(vid, "socPercent") or [{"readings": {"socPercent": None}}])[-1]["readings"]["socPercent"]
    items = []
    for w in SEED["rules"]["watch"]:
        if pt and pt not in w.get("powertrains", [pt]):
            continue
        known, level = any(c in open_codes for c in w["codes"]), w["level"]
        if known or (w.get("socBelow") and soc is not None and soc < w["socBelow"]):
            level = "likely"
        elif level == "possible" and w.get("atKm") and odo is not None and odo >= w["atKm"]:
            level = "watch"
        items.append({"id": w["id"], "name": pick(w["name"], req.lang), "signs": pick(w["signs"], req.lang),
                      "urgency": w["urgency"], "level": level, "routine": bool(w.get("routine")), "known": known})
    return {"items": items}


@route("GET", r"/api/v1/vehicles/([^/]+)/battery")
def battery(req, vid):
    """Charge from the newest reading, health from seed data, consumption from charge drops over distance."""
    v = owned(req, vid)
    pt = ctx_of(v)["powertrain"]
    if pt not in ("bev", "phev"):
        return {"applicable": False, "powertrain": pt, "reason": "not_electric" if pt else "unknown_powertrain"}
    seed = SEED["rules"]["battery"].get(v.get("variantId"), SEED["rules"]["battery"]["default"])
    rs = readings_of(vid, "socPercent")
    soc = {"percent": None, "rangeKm": None, "measuredAt": None, "origin": None, "simulated": False, "reason": "no_reading"}
    if rs:
        soc = {"percent": rs[-1]["readings"]["socPercent"], "rangeKm": rs[-1]["readings"].get("rangeKm"), "reason": None,
               "measuredAt": rs[-1]["measuredAt"], "origin": rs[-1]["origin"], "simulated": rs[-1]["simulated"]}
    energy = distance = drops = 0
    for a, b in zip(rs, rs[1:]):
        a, b = a["readings"], b["readings"]
        if a["socPercent"] > b["socPercent"]:  # no charging in between
            drops += 1
            if (b.get("odometerKm") or 0) > (a.get("odometerKm") or 1e12):
                energy += (a["socPercent"] - b["socPercent"]) / 100 * seed["capacityKwh"]
                distance += b["odometerKm"] - a["odometerKm"]
    cons = {"unit": "kWh/100km", "value": round(energy / distance * 100, 1) if distance else None,
            "distanceKm": round(distance, 1) if distance else None,
            "reason": None if distance else "missing_distance" if drops else "needs_charges",
            "from": rs[0]["measuredAt"] if rs else None, "to": rs[-1]["measuredAt"] if rs else None}
    return {"applicable": True, "reason": None, "powertrain": pt, "soc": soc, "soh": dict(seed["soh"], reason=None),
            "sohTrend": seed["sohTrend"], "consumption": cons}


# --- account extras: entitlements, themes, AI pack, assistant, inbox, push, handoff

@route("GET", "/api/v1/me/entitlements")
def entitlements(req):
    return {"plan": "free", "status": "none", "trialEndsAt": None, "features": []}  # always unpaid, never a trial


@route("GET", "/api/v1/me/themes")
def my_themes(req):
    return SEED["themes"]


@route("GET", "/api/v1/ai/pack")
def ai_pack(req):
    pack = SEED["aipack"]
    return with_etag(req, {"version": pack["version"], "locale": req.lang,
                           "cases": [dict(c, answer=pick(c["answer"], req.lang)) for c in pack["cases"]]})


def cite(r, kind):
    rec = kind == "record"
    label = (r["title"] or r["category"].replace("_", " ")) if rec else r["category"] + (": " + r["note"] if r["note"] else "")
    return {"type": kind, "id": r["id"], "attachmentId": r.get("attachmentId"), "label": label,
            "at": r["performedOn" if rec else "spentOn"], "amount": r["totalAmount" if rec else "amount"],
            "currency": r["currency"], "origin": "manual", "simulated": r["simulated"]}


@route("POST", r"/api/v1/vehicles/([^/]+)/assistant")
def assistant(req, vid):
    """Assistant stand-in: keyword intents answered from the vehicle's own records and expenses."""
    v = owned(req, vid)
    q = fields(req.json(), "question:s1000!")["question"].lower()
    recs = sorted(live_rows("records", vid), key=lambda r: ((r["performedOn"] or "")[:10], r["rev"]), reverse=True)
    exps = sorted(live_rows("expenses", vid), key=lambda x: (x["spentOn"], x["rev"]), reverse=True)
    # English words, then the quick questions' words in Arabic, Sorani, French and Spanish.
    if any(w in q for w in ("spend", "spent", "cost", "how much", "total", "money", "pay",
                            "أنفقت", "خەرج", "dépensé", "gastado")):
        cites = [cite(r, "record") for r in recs if r["totalAmount"]] + [cite(x, "expense") for x in exps]
        totals = {}
        for c in cites:
            totals[c["currency"] or "?"] = totals.get(c["currency"] or "?", 0) + c["amount"]
        money = ", ".join(("{:,.0f} {}" if a == int(a) else "{:,.2f} {}").format(a, c) for c, a in sorted(totals.items()))
        answer = "You have spent %s on this car: %d priced service record(s) and %d expense(s)." % (
            money, len(cites) - len(exps), len(exps)) if cites else "No spending is recorded for this car yet."
        return {"intent": "spend", "locale": "en", "answer": answer,
                "citations": sorted(cites, key=lambda c: c["at"] or "", reverse=True)[:8]}
    if any(w in q for w in ("next", "due", "upcoming", "soon", "التالية", "داهاتوو", "prochain", "continuación")):
        order = {"overdue": 0, "due_soon": 1, "upcoming": 2}
        items = sorted((i for i in compute_reminders(v, req.lang)[0] if i["state"] in order),
                       key=lambda i: (order[i["state"]], i["remainingKm"] if i["remainingKm"] is not None else 1e12,
                                      i["remainingDays"] if i["remainingDays"] is not None else 1e9))
        if not items:
            return {"intent": "next_due", "locale": "en", "citations": [],
                    "answer": "Nothing can be planned yet: add a service record first."}
        i = items[0]
        when = " or ".join(x for x in ("at {:,.0f} km".format(i["dueKm"]) if i["dueKm"] is not None else "",
                                       "on " + i["dueOn"] if i["dueOn"] else "") if x)
        return {"intent": "next_due", "locale": "en", "answer": "Next: %s, %s (due %s)." % (
            i["title"], i["state"].replace("_", " "), when),
            "citations": [cite(rows("records", vid)[i["_record"]], "record")] if i["_record"] else []}
    cats = {c for w, cs in SEED["rules"]["assistantWords"].items() if w in q for c in cs}
    hits = [r for r in recs if not cats or r["category"] in cats]
    if not hits:
        return {"intent": "last_service", "locale": "en", "citations": [],
                "answer": "No matching service record is stored for this car."}
    r = hits[0]
    extra = "".join(x for x in (", at {:,.0f} km".format(r["odometerKm"]) if r["odometerKm"] is not None else "",
                                ", by " + r["workshopName"] if r["workshopName"] else "") if x)
    return {"intent": "last_service", "locale": "en", "citations": [cite(r, "record")],
            "answer": "Last %s: %s%s." % ((r["title"] or r["category"].replace("_", " ")).lower(),
                                          r["performedOn"] or "date unknown", extra)}


@route("GET", "/api/v1/me/notifications")
def notifications(req):
    return {"data": sorted(DB.inbox.get(req.user, []), key=lambda n: n["id"], reverse=True)[:100]}


@route("PUT", "/api/v1/me/push")
def push_put(req):
    DB.push[req.user] = dict(fields(req.json(), "kind:s20 token:s4096! offers:b"), at=iso(now()))
    return NO_CONTENT


@route("DELETE", "/api/v1/me/push")
def push_delete(req):
    DB.push.pop(req.user, None)
    return NO_CONTENT


@route("POST", "/api/v1/me/push/opened")
def push_opened(req):
    DB.push_opened.append(dict(fields(req.json(), "id:n!"), user=req.user, at=iso(now())))
    return NO_CONTENT


@route("POST", "/api/v1/me/web-handoff")
def web_handoff(req):
    tok, exp = secrets.token_urlsafe(18), now() + timedelta(minutes=5)
    DB.handoffs[tok] = {"user": req.user, "expires": exp, "used": False}
    return {"url": "http://%s/web/handoff/%s" % (req.host, tok), "expiresAt": iso(exp)}


@route("GET", r"/web/handoff/([A-Za-z0-9_-]+)", auth=False)
def web_handoff_open(req, tok):
    h = DB.handoffs.get(tok)
    if not h:
        return page_html(404, "Unknown link", "<p>This link does not exist.</p>")
    if h["used"] or now() >= h["expires"]:
        return page_html(410, "Link used up", "<p>This link works once. Ask the app for a new one.</p>")
    h["used"] = True
    return page_html(200, "Signed in", "<p>Signed in on the web as %s.</p>" % html.escape(DB.users[h["user"]]["email"] or "a guest"))


# --- walkie: ticket, relay stream, send, radar

@route("POST", "/api/v1/walkie/ticket")
def walkie_ticket(req):
    if DB.users[req.user]["guest"]:
        raise ApiError(403, "account_needed", "sign in to use the internet link")
    tok = secrets.token_urlsafe(24)
    DB.tickets[tok] = req.user
    return {"relay": "http://" + req.host, "ticket": tok}


class Relay:
    """Streams and positions per (channel, session), both as lower-case hex without leading zeros."""
    FRESH = 30  # seconds a session without an open stream still shows on the radar

    def __init__(self):
        self.lock = threading.Lock()
        self.streams = {}   # key -> queue of records for that stream
        self.sessions = {}  # key -> {"at": (lat, lon) or None, "seen", "show", "car"}

    def touch(self, key, at):
        s = self.sessions.setdefault(key, {"at": None, "seen": 0, "show": False, "car": None})
        s["seen"], s["at"] = time.time(), at or s["at"]
        return s

    def peers(self, key):
        return min(255, sum(1 for k in self.streams if k[0] == key[0] and k != key))

    @staticmethod
    def offer(q, rec):
        try:
            q.put_nowait(rec)
        except queue.Full:
            pass  # a stalled reader loses records

    def counts(self, channel):
        for k, q in self.streams.items():
            if k[0] == channel:
                self.offer(q, struct.pack(">HB", 0, self.peers(k)))

    def join(self, key, q):
        with self.lock:
            if key in self.streams:
                self.offer(self.streams[key], None)  # a reopened stream replaces the old one
            self.streams[key] = q
            self.counts(key[0])

    def leave(self, key, q):
        with self.lock:
            if self.streams.get(key) is q:
                del self.streams[key]
                self.counts(key[0])

    def forward(self, key, frames):
        with self.lock:
            here = self.sessions.get(key, {}).get("at")
            for k, q in self.streams.items():
                if k[0] == key[0] and k != key:
                    there = self.sessions.get(k, {}).get("at")
                    d = min(254, int(round(metres(here, there) / 10))) if here and there else 0xFF
                    for f in frames:
                        self.offer(q, struct.pack(">HB", len(f), d) + f)

    def near(self, key, show, car):
        """Reciprocity: only a shown session sees the shown ones within 500 m; the rest count as hidden."""
        with self.lock:
            me = self.touch(key, None)
            me.update(show=show, car=car if show else None)
            spots, hidden = [], 0
            for k, s in self.sessions.items():
                if k[0] != key[0] or k == key or not me["at"] or not s["at"] or \
                        (k not in self.streams and time.time() - s["seen"] > self.FRESH) or metres(me["at"], s["at"]) > 500:
                    continue
                if show and s["show"]:
                    spots.append({"id": k[1], "m": int(round(metres(me["at"], s["at"]))), "b": bearing(me["at"], s["at"]),
                                  "car": s["car"] or None})
                else:
                    hidden += 1
            return {"shown": show, "near": spots, "hidden": hidden}


RELAY = Relay()


def walkie_key(h):
    with LOCK:
        if not DB.tickets.get((h.get("Authorization") or "")[7:].strip()):
            raise ApiError(401, "unauthenticated", "unknown ticket")
    ch, sess = h.get("X-Walkie-Channel") or "", h.get("X-Walkie-Session") or ""
    try:
        if len(ch) <= 8 and len(sess) <= 16:
            return "%x" % int(ch, 16), "%x" % int(sess, 16)
    except ValueError:
        pass
    raise bad("X-Walkie-Channel and X-Walkie-Session must be hex")


def walkie_at(h):
    try:
        lat, lon = (float(x) for x in (h.get("X-Walkie-At") or "").split(","))
        return (lat, lon) if abs(lat) <= 90 and abs(lon) <= 180 else None
    except ValueError:
        return None


# --- HTTP plumbing

class Req:
    def __init__(self, handler, path, query, body):
        self.headers, self.path, self.body, self.user, self.device = handler.headers, path, body, None, None
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(query).items()}
        self.host = handler.headers.get("Host") or "%s:%d" % handler.server.server_address[:2]
        tag = (handler.headers.get("Accept-Language") or "en").split(",")[0].split(";")[0].strip().lower()
        self.lang = re.split(r"[-_]", tag)[0] or "en"
        auth = handler.headers.get("Authorization") or ""
        self.token = auth[7:].strip() if auth[:7].lower() == "bearer " else None

    def json(self):
        """The body as a JSON object; any Content-Type, an empty body reads as {}."""
        try:
            j = json.loads(self.body.decode("utf-8", "replace").strip() or "{}")
        except ValueError:
            raise bad("the body is not JSON")
        if not isinstance(j, dict):
            raise bad("the body must be a JSON object")
        return j


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInServer/1"

    def log_message(self, fmt, *args):
        if not OPTS.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n > 4 << 20:
            raise ApiError(413, "too_large", "body too large")
        return self.rfile.read(n) if n > 0 else b""

    def send(self, res):
        self.send_response(res.status)
        for k, val in dict(res.headers, **{"Cache-Control": "no-store"}).items():
            self.send_header(k, val)
        if res.status not in (204, 304):
            self.send_header("Content-Type", res.ctype)
            self.send_header("Content-Length", str(len(res.body)))
        self.end_headers()
        self.wfile.write(res.body)

    def dispatch(self, method):
        url = urllib.parse.urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        try:
            body = self.read_body()
            if path in ("/walkie/stream", "/walkie/send", "/walkie/near"):
                return self.walkie(method, path, body)
            req, allowed = Req(self, path, url.query, body), False
            for m, rx, fn, auth in ROUTES:
                hit = rx.match(path)
                allowed = allowed or bool(hit)
                if not hit or m != method:
                    continue
                with LOCK:
                    if auth:
                        t = DB.tokens.get(req.token or "")
                        if not t:
                            raise ApiError(401, "unauthenticated", "missing or unknown token")
                        req.user, req.device = t["user"], t["device"]
                    res = fn(req, *map(urllib.parse.unquote, hit.groups()))
                return self.send(res if isinstance(res, Raw) else Raw(200, dumps(res)))
            raise ApiError(405, "method_not_allowed", "wrong method") if allowed else not_found("endpoint: " + path)
        except ApiError as e:
            self.send(Raw(e.status, dumps(dict(e.extra, error={"code": e.code, "message": e.message}))))
        except OSError:
            pass  # the client went away
        except Exception as e:  # keep serving; tell the caller and the log
            sys.stderr.write("error on %s %s: %r\n" % (method, self.path, e))
            self.send(Raw(500, dumps({"error": {"code": "server_error", "message": repr(e)}})))

    def walkie(self, method, path, body):
        key, at = walkie_key(self.headers), walkie_at(self.headers)
        if (method, path) == ("GET", "/walkie/near"):
            car = urllib.parse.unquote(self.headers.get("X-Walkie-Car") or "").strip()[:40]
            return self.send(Raw(200, dumps(RELAY.near(key, self.headers.get("X-Walkie-Show") == "1", car))))
        if (method, path) == ("POST", "/walkie/send"):  # records u16 len | frame; an empty body refreshes presence
            frames, i = [], 0
            while i + 2 <= len(body):
                n = struct.unpack(">H", body[i:i + 2])[0]
                f, i = body[i + 2:i + 2 + n], i + 2 + n
                # A well-formed frame must carry the channel and session of its headers; other bytes pass.
                if 1 <= n <= 600 and len(f) == n and not (n >= 21 and f[:3] == b"OW\x01" and (
                        "%x" % struct.unpack(">I", f[5:9])[0], "%x" % struct.unpack(">Q", f[9:17])[0]) != key):
                    frames.append(f)
            with RELAY.lock:
                RELAY.touch(key, at)
            RELAY.forward(key, frames)
            return self.send(NO_CONTENT)
        if (method, path) != ("GET", "/walkie/stream"):
            raise ApiError(405, "method_not_allowed", "wrong method")
        # The stream: headers at once, then close-delimited records u16 len | u8 x | frame, unbuffered.
        q = queue.Queue(maxsize=512)
        with RELAY.lock:
            RELAY.touch(key, at)
        self.send_response(200)
        for k, val in (("Content-Type", "application/octet-stream"), ("Cache-Control", "no-store, no-transform"),
                       ("X-Accel-Buffering", "no"), ("Connection", "close")):
            self.send_header(k, val)
        self.end_headers()
        self.close_connection = True
        RELAY.join(key, q)
        last = time.time()
        try:
            while True:
                try:
                    rec = q.get(timeout=1)
                except queue.Empty:
                    r, _, _ = select.select([self.connection], [], [], 0)
                    if r and not self.connection.recv(1, socket.MSG_PEEK):
                        break  # the client closed the stream
                    if time.time() - last < 10:
                        continue
                    with RELAY.lock:
                        RELAY.touch(key, None)
                        rec = struct.pack(">HB", 0, RELAY.peers(key))
                if rec is None:
                    break
                self.wfile.write(rec)
                last = time.time()
        except OSError:
            pass
        finally:
            RELAY.leave(key, q)


for _m in ("GET", "POST", "PUT", "DELETE"):
    setattr(Handler, "do_" + _m, lambda self, m=_m: self.dispatch(m))


DB = Store()


def main():
    global CAT
    p = argparse.ArgumentParser(description="Stand-in replacement for the app's backend, for local runs and tests.")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--no-sim", action="store_true", help="turn the simulator off (trigger answers 403 sim_disabled)")
    p.add_argument("--pairing-ttl", type=int, default=600, help="seconds a pairing code stays valid")
    p.add_argument("--quiet", action="store_true", help="do not log each request")
    args = p.parse_args()
    OPTS.no_sim, OPTS.pairing_ttl, OPTS.quiet = args.no_sim, args.pairing_ttl, args.quiet
    CAT = Catalog()
    for name in ("directory", "banners", "rules", "aipack", "themes", "control"):
        SEED[name] = load(name + ".json")
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    srv.daemon_threads = True
    print("stand-in server on http://%s:%d (catalog revision %d, simulator %s)" % (
        args.host, srv.server_address[1], CAT.revision, "off" if args.no_sim else "on"), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
