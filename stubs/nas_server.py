#!/usr/bin/env python3
"""Stand-in for the home NAS media server that the app talks to.

This is NOT that server and not part of the app: it is a small working replacement, written from the app's
callers, so the app's jobs and tests have a real HTTP server on this machine. Python 3 standard library only.
It keeps its own state (users, tokens, favorites, history, downloads, logs, chat, index) in memory, or in one
JSON file given with --state (for example beside the media root), and indexes a media folder given on the
command line.

  python3 stubs/nas_server.py --make-sample /tmp/media            # a small sample media folder
  python3 stubs/nas_server.py --port 8080 --media /tmp/media --admin-user adminmy --admin-password secret
        [--admin-id 27] [--token-ttl 3600] [--state /tmp/media.state.json] [--scan-delay 0]
        [--apk FILE] [--update-code 19] [--update-name 1.19] [-v]

It listens on 127.0.0.1 only (--port 0 picks a free port) and prints its base URL on the first line.
Every /api/ call except login and refresh needs "Authorization: Bearer <access_token>" and gets 401 without
it or once the token is older than --token-ttl seconds; a wrong login password gets 400. The update check is
served without auth at /downloads/version.json, with the APK it names under /downloads/.
"""
import argparse, base64, datetime, hashlib, hmac, io, ipaddress, json, math, mimetypes, os, random, re, secrets
import struct, sys, threading, time, traceback, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

KINDS = {"video": "mp4 m4v mov mkv avi webm flv ts wmv 3gp rm rmvb", "image": "jpg jpeg png bmp webp heic heif",
         "gif": "gif", "txt": "txt md epub"}
EXT_KIND = {e: k for k, v in KINDS.items() for e in v.split()}
QUERY_KIND = {"video": "video", "image": "image", "gif": "gif", "txt": "txt", "text": "txt", "novel": "txt"}
MIME = {".mkv": "video/x-matroska", ".webm": "video/webm", ".ts": "video/mp2t", ".flv": "video/x-flv",
        ".md": "text/markdown", ".epub": "application/epub+zip", ".webp": "image/webp", ".heic": "image/heic",
        ".apk": "application/vnd.android.package-archive"}
LOG_TYPES = ("login", "access", "media", "favorite", "search", "download")
LOG_ALIAS = {"history": "media", "download/action": "download"}
LOG_TIME = {"login": "login_time", "access": "created_at", "media": "played_at", "favorite": "favorite_time",
            "search": "search_time", "download": "created_at"}
ONLINE_SECONDS = 90
RANDOM_PAGE = 10


def iso(ts=None):
    return datetime.datetime.fromtimestamp(time.time() if ts is None else ts).astimezone().isoformat(timespec="seconds")


def kind_of(name):
    return EXT_KIND.get(os.path.splitext(name)[1].lower().lstrip("."), "other")


def to_int(v, default=0):
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return default


def b64u(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def err(code, msg):
    return {"code": code, "message": msg, "error": msg}


def paged(rows, page, size):
    """Slices rows for a 1-based page; size 0 means everything."""
    total = len(rows)
    chunk = rows[(page - 1) * size: page * size] if size > 0 else rows
    pages = max(1, math.ceil(total / size)) if size > 0 else 1
    return chunk, total, pages, size > 0 and page * size < total


def uptime_text(sec):
    d, h, m = sec // 86400, sec % 86400 // 3600, sec % 3600 // 60
    return ((f"{d}天 " if d else "") + (f"{h}小时 " if h or d else "") + f"{m}分钟") if sec > 0 else ""


class Reply(Exception):
    def __init__(self, code, msg, **extra):
        super().__init__(msg)
        self.code, self.body = code, {**err(code, msg), **extra}


class Store:
    """All server state. Every change happens under self.lock."""

    def __init__(self, a):
        self.a, self.lock = a, threading.RLock()
        self.media = os.path.realpath(a.media)
        if not os.path.isdir(self.media):
            sys.exit(f"media root not found: {a.media}")
        self.s = {}
        if a.state and os.path.exists(a.state):
            with open(a.state, encoding="utf-8") as f:
                self.s = json.load(f)
        s = self.s
        s.setdefault("secret", secrets.token_hex(32))
        for k in ("seq", "users", "refresh", "media_ids", "favorites", "history", "downloads"):
            s.setdefault(k, {})
        s.setdefault("logs", {})
        s.setdefault("chat", [])
        for t in LOG_TYPES:
            s["logs"].setdefault(t, [])
        s.setdefault("index", {"version": 0, "lastSyncedAt": "", "root": "/", "visibleRoot": "/"})
        s.setdefault("nas", {"power": "on", "since": time.time()})
        self.files, self.by_id, self.updating = [], {}, False
        self.sync = {"status": "idle", "progress": 0, "processed": 0, "total": 0, "newlyAdded": 0, "missingCount": 0,
                     "visitedDirs": 0, "httpErrors": 0, "timeoutCount": 0, "filesFound": 0, "updated": 0,
                     "startedAt": "", "finishedAt": "", "error": "", "etaSeconds": 0}
        self.apk_bytes = self.make_apk()
        self.ensure_admin()
        self.updating = True
        self.run_sync(0)

    # ── persistence, ids, paths ──
    def save(self):
        if not self.a.state:
            return
        tmp = self.a.state + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.s, f, ensure_ascii=False)
        os.replace(tmp, self.a.state)

    def next(self, name):
        self.s["seq"][name] = self.s["seq"].get(name, 0) + 1
        return self.s["seq"][name]

    def abs_of(self, p):
        """A path as the app names it ("/a/b", relative to the media root) to a real path inside the root."""
        full = os.path.realpath(os.path.join(self.media, str(p).strip().strip("/")))
        if full != self.media and not full.startswith(self.media + os.sep):
            raise Reply(400, "路径超出媒体根目录")
        return full

    def rel_of(self, full):
        rel = os.path.relpath(full, self.media).replace(os.sep, "/")
        return "/" if rel == "." else "/" + rel

    def rel_visible(self, rel):
        vr = self.s["index"]["visibleRoot"].strip("/")
        return rel[len(vr) + 1:] if vr and rel.startswith(vr + "/") else rel

    # ── users and tokens ──
    def find_user(self, key):
        key = str(key).strip()
        u = self.s["users"].get(key)
        return u or next((x for x in self.s["users"].values() if x["username"] == key), None)

    def add_user(self, name, pw, role, remark="", uid=None):
        if uid is None or str(uid) in self.s["users"]:
            uid = max([0] + [x["id"] for x in self.s["users"].values()]) + 1
        u = {"id": uid, "username": name, "role": role, "remark": remark, "created": time.time(), "tv": 0}
        self.set_password(u, pw)
        self.s["users"][str(uid)] = u
        return u

    @staticmethod
    def set_password(u, pw):
        salt = secrets.token_hex(8)
        u["pw"] = salt + "$" + hashlib.sha256((salt + pw).encode()).hexdigest()

    @staticmethod
    def password_ok(u, pw):
        salt, _, digest = u["pw"].partition("$")
        return hmac.compare_digest(digest, hashlib.sha256((salt + pw).encode()).hexdigest())

    def ensure_admin(self):
        u = self.find_user(self.a.admin_user) or self.add_user(self.a.admin_user, "", "admin", uid=self.a.admin_id)
        u["role"] = "admin"
        self.set_password(u, self.a.admin_password)

    def sign(self, head_body):
        return b64u(hmac.new(self.s["secret"].encode(), head_body.encode(), hashlib.sha256).digest())

    def access_token(self, u):
        now = int(time.time())
        body = {"sub": str(u["id"]), "uid": u["id"], "username": u["username"], "role": u["role"],
                "is_admin": u["role"] == "admin", "ver": u["tv"], "iat": now, "exp": now + self.a.token_ttl}
        hb = b64u(b'{"alg":"HS256","typ":"JWT"}') + "." + b64u(json.dumps(body, separators=(",", ":")).encode())
        return hb + "." + self.sign(hb)

    def check_token(self, tok):
        parts = tok.split(".")
        if len(parts) != 3 or not hmac.compare_digest(self.sign(parts[0] + "." + parts[1]), parts[2]):
            return None
        try:
            p = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
        except ValueError:
            return None
        u = self.s["users"].get(str(p.get("uid")))
        return u if u and p.get("exp", 0) >= time.time() and u["tv"] == p.get("ver") else None

    def revoke(self, uid):
        gone = [t for t, r in self.s["refresh"].items() if r["uid"] == uid]
        for t in gone:
            del self.s["refresh"][t]
        return len(gone)

    # ── media index ──
    def run_sync(self, delay):
        """Re-scans the index root; ids stay bound to relative paths across scans."""
        st = self.sync
        try:
            root, paths, dirs = self.abs_of(self.s["index"]["root"]), [], 0
            state = os.path.realpath(self.a.state) if self.a.state else None
            for d, subs, names in os.walk(root):
                subs[:] = sorted(x for x in subs if not x.startswith("."))
                dirs += 1
                paths += [os.path.join(d, n) for n in sorted(names) if not n.startswith(".")
                          and os.path.isfile(os.path.join(d, n)) and os.path.realpath(os.path.join(d, n)) != state]
            old = {f["rel"]: f for f in self.files}
            st.update(status="running", total=len(paths), filesFound=len(paths), visitedDirs=dirs, processed=0,
                      progress=0, newlyAdded=0, updated=0, missingCount=0, error="")
            files = []
            for i, p in enumerate(paths):
                rel, info = self.rel_of(p).lstrip("/"), os.stat(p)
                with self.lock:
                    mid = self.s["media_ids"].get(rel) or self.s["media_ids"].setdefault(rel, self.next("media"))
                f = {"id": mid, "rel": rel, "name": os.path.basename(p), "size": info.st_size,
                     "mtime": int(info.st_mtime), "type": kind_of(p)}
                prev = old.get(rel)
                if prev is None:
                    st["newlyAdded"] += 1
                elif (prev["size"], prev["mtime"]) != (f["size"], f["mtime"]):
                    st["updated"] += 1
                files.append(f)
                st.update(processed=i + 1, progress=(i + 1) * 100 // len(paths),
                          etaSeconds=math.ceil((len(paths) - i - 1) * delay))
                if delay:
                    time.sleep(delay)
            with self.lock:
                st["missingCount"] = len(set(old) - {f["rel"] for f in files})
                self.files, self.by_id = files, {f["id"]: f for f in files}
                idx = self.s["index"]
                idx["version"] += 1
                idx["lastSyncedAt"] = iso()
                st.update(status="done", progress=100, finishedAt=idx["lastSyncedAt"], etaSeconds=0)
                self.save()
        except Exception as e:  # a failed scan keeps the old index
            st.update(status="failed", error=f"扫描失败: {e}", finishedAt=iso())
        finally:
            self.updating = False

    def visible(self, kind=None):
        """(path relative to the visible root, file) for indexed files under the visible root."""
        vr = self.s["index"]["visibleRoot"].strip("/")
        return [(f["rel"][len(vr) + 1:] if vr else f["rel"], f) for f in self.files
                if (not vr or f["rel"].startswith(vr + "/")) and (kind is None or f["type"] == kind)]

    def media_of(self, body):
        mid = to_int(body.get("mediaId", body.get("media_id", body.get("id"))), -1)
        f = self.by_id.get(mid)
        if not f:
            raise Reply(404, "媒体不存在")
        return f

    def media_row(self, mid, snap):
        f = self.by_id.get(mid)
        src = f or snap
        return {"id": mid, "name": src["name"], "path": self.rel_visible(src["rel"]), "type": src["type"],
                "size": src["size"], "status": "ok" if f else "missing"}

    # ── logs ──
    def log(self, kind, u, **fields):
        row = {"id": self.next("log"), "ts": time.time(), "user_id": u["id"], "username": u["username"], **fields}
        self.s["logs"][kind].append(row)
        return row

    def log_json(self, kind, r):
        out = {k: v for k, v in r.items() if k not in ("ts", "done", "task_id")}
        u = self.s["users"].get(str(r["user_id"]))
        out.update({LOG_TIME[kind]: iso(r["ts"]), "created_at": iso(r["ts"]), "remark": u.get("remark", "") if u else ""})
        if kind == "download":
            out["completed_at"] = iso(r["done"]) if r.get("done") else ""
        return out

    def make_apk(self):
        if self.a.apk:
            with open(self.a.apk, "rb") as f:
                return f.read()
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            z.writestr(zipfile.ZipInfo("README.txt", (2024, 1, 1, 0, 0, 0)),
                       f"Stand-in update package, version {self.a.update_name} ({self.a.update_code}).\n")
        return buf.getvalue()


ROUTES = []


def route(methods, pattern, auth="user", locked=True):
    def deco(fn):
        ROUTES.append((methods.split(), re.compile(pattern), fn, auth, locked))
        return fn
    return deco


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandInNas/1.0"

    def log_message(self, fmt, *args):
        if ARGS.verbose:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

    def dispatch(self):
        u = urlsplit(self.path)
        path = re.sub("/+", "/", u.path).strip("/")
        self.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = to_int(self.headers.get("Content-Length"), 0)
        raw = self.rfile.read(n) if n > 0 else b""
        try:
            self.body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            return self.reply(400, err(400, "请求体不是合法的 JSON"))
        self.body = self.body if isinstance(self.body, dict) else {}
        known = False
        for methods, rx, fn, auth, locked in ROUTES:
            m = rx.fullmatch(path)
            if not m:
                continue
            known = True
            if self.command not in methods:
                continue
            try:
                if auth and not self.authorize(auth):
                    return
                if locked:
                    with S.lock:
                        res = fn(self, *m.groups())
                        S.save()
                else:
                    res = fn(self, *m.groups())
                if res is not None:
                    self.reply(*res)
            except Reply as e:
                self.reply(e.code, e.body)
            except (BrokenPipeError, ConnectionResetError):
                pass
            except Exception as e:
                traceback.print_exc()
                self.reply(500, err(500, f"服务器内部错误: {e}"))
            return
        self.reply(405 if known else 404, err(405, "方法不支持") if known else err(404, "接口不存在"))

    def authorize(self, auth):
        h = self.headers.get("Authorization", "")
        with S.lock:
            u = S.check_token(h[7:].strip() if h[:7].lower() == "bearer " else "")
            if u:
                u["last_seen"] = time.time()
        if not u:
            self.reply(401, err(401, "未登录或登录已过期"), {"WWW-Authenticate": "Bearer"})
            return False
        if auth == "admin" and u["role"] != "admin":
            self.reply(403, err(403, "需要管理员权限"))
            return False
        self.user = u
        return True

    def reply(self, code, obj, headers=None):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def send_blob(self, src, name, ctype):
        """Sends a file path or bytes, honouring a single "Range: bytes=" request with 206."""
        with (open(src, "rb") if isinstance(src, str) else io.BytesIO(src)) as f:
            size = f.seek(0, 2)
            start, end, code = 0, size - 1, 200
            m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
            if m and m.group(1) + m.group(2):
                a, b = m.groups()
                start, end = (max(0, size - int(b)), size - 1) if a == "" else (int(a), min(int(b or size - 1), size - 1))
                if start > end or start >= size:
                    return self.reply(416, err(416, "请求范围无效"), {"Content-Range": f"bytes */{size}"})
                code = 206
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(end - start + 1))
            self.send_header("Accept-Ranges", "bytes")
            self.send_header("Content-Disposition", "inline; filename*=UTF-8''" + quote(name, safe=""))
            if code == 206:
                self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
            self.end_headers()
            if self.command == "HEAD":
                return
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)
                time.sleep(ARGS.stream_delay)

    def device(self):
        g = lambda k: self.headers.get(k, "")
        try:
            ip = ipaddress.ip_address(self.client_address[0])
            where = "本机" if ip.is_loopback else "局域网" if ip.is_private else ""
        except ValueError:
            where = ""
        return {"ip": self.client_address[0], "location": where, "device": g("User-Agent"),
                "device_model": g("X-Device-Model"), "device_brand": g("X-Device-Brand"),
                "os_version": g("X-OS-Version"), "app_version": g("X-App-Version"), "network": g("X-Network"),
                "screen": g("X-Screen"), "language": g("X-Language")}

    def page_args(self, default_size=0):
        return max(1, to_int(self.q.get("page"), 1)), max(0, to_int(self.q.get("size"), default_size))


def updating():
    """While a sync runs the media lists answer 503 with an "updating" body and an ETA, as the app expects."""
    if S.updating:
        raise Reply(503, "索引更新中", status="updating", etaSeconds=max(1, S.sync["etaSeconds"]))


# ── auth / session ──
def tokens_for(u, refresh, message):
    admin = u["role"] == "admin"
    return {"code": 200, "message": message, "access_token": S.access_token(u), "refresh_token": refresh,
            "token_type": "Bearer", "expires_in": S.a.token_ttl, "role": u["role"], "is_admin": admin,
            "user": {"id": u["id"], "username": u["username"], "role": u["role"], "is_admin": admin}}


@route("POST", "api/login", auth=None)
def login(h):
    u = S.find_user(str(h.body.get("username", "")).strip())
    if not u or not S.password_ok(u, str(h.body.get("password", ""))):
        # 400, not 401: the app's OkHttp client treats every 401 as an expired session (token refresh)
        return 400, err(400, "用户名或密码错误")
    rt = secrets.token_urlsafe(32)
    S.s["refresh"][rt] = {"uid": u["id"], "exp": time.time() + 30 * 86400}
    u["last_seen"] = time.time()
    S.log("login", u, **h.device())
    return 200, tokens_for(u, rt, "登录成功")


@route("POST", "api/(?:auth/)?refresh", auth=None)
def refresh(h):
    rt = str(h.body.get("refresh_token") or h.body.get("refreshToken") or "")
    r = S.s["refresh"].get(rt)
    u = r and r["exp"] > time.time() and S.s["users"].get(str(r["uid"]))
    if not u:
        return 401, err(401, "refresh token 无效或已过期")
    return 200, tokens_for(u, rt, "令牌已刷新")


@route("POST", "api/user/app-open")
def app_open(h):
    S.log("access", h.user, source=h.headers.get("X-App-Launch", ""), **h.device())
    return 200, {"code": 200, "message": "ok"}


@route("POST", "api/user/heartbeat")
def heartbeat(h):
    return 200, {"code": 200, "message": "ok", "online": True, "server_time": iso()}


@route("GET", "api/user/profile")
def profile(h):
    u = h.user
    d = {"username": u["username"], "nickname": u["username"], "avatar": None, "role": u["role"],
         "roles": [u["role"]], "is_admin": u["role"] == "admin", "isAdmin": u["role"] == "admin",
         "created_at": iso(u["created"])}
    return 200, {"code": 200, "message": "ok", **d, "data": d}


@route("POST", "api/user/change-password")
def change_password(h):
    old, new = str(h.body.get("old_password", "")), str(h.body.get("new_password", ""))
    if not S.password_ok(h.user, old):
        return 400, err(400, "原密码错误")
    if not new.strip():
        return 400, err(400, "新密码不能为空")
    S.set_password(h.user, new)
    return 200, {"code": 200, "message": "密码修改成功"}


@route("POST", "api/user/location")
def user_location(h):
    b = h.body
    if not all(isinstance(b.get(k), (int, float)) for k in ("latitude", "longitude")):
        return 400, err(400, "缺少经纬度")
    h.user["location"] = {"latitude": b["latitude"], "longitude": b["longitude"],
                          "location_source": str(b.get("source", "")), "location_updated_at": iso()}
    return 200, {"code": 200, "message": "ok"}


# ── media ──
@route("GET", "api/media/list")
def media_list(h):
    updating()
    kind = QUERY_KIND.get(h.q.get("type", "").strip().lower())
    d = h.q.get("path", "").strip().strip("/")
    page, size = h.page_args()
    files, dirs = [], {}
    for rel, f in S.visible(kind):
        if d and not rel.startswith(d + "/"):
            continue
        sub = rel[len(d) + 1:] if d else rel
        if "/" in sub:
            top = sub.split("/", 1)[0]
            dirs[top] = dirs.get(top, 0) + 1
        files.append(("/" in sub, sub.lower(), rel, f))
    files.sort(key=lambda t: t[:2])  # files right in the folder first, then those below it
    chunk, total, _, more = paged(files, page, size)
    rows = [{"": f["id"], "id": f["id"], "name": f["name"], "type": f["type"], "path": rel, "size": f["size"]}
            for _, _, rel, f in chunk]
    if h.q.get("v") == "2":
        return 200, {"code": 200, "message": "ok", "data": rows, "path": "/" + d, "page": page, "size": size,
                     "total": total, "hasMore": more, "indexVersion": S.s["index"]["version"],
                     "dirs": [{"name": n, "fileCount": c} for n, c in sorted(dirs.items())]}
    folders = [{"name": n, "path": f"{d}/{n}" if d else n, "type": "folder", "is_dir": True, "count": c}
               for n, c in sorted(dirs.items())]
    return 200, {"code": 200, "message": "ok", "data": {"list": rows, "folders": folders, "total": total,
                                                         "page": page, "size": size, "has_next_page": more}}


@route("GET", "api/media/random")
def media_random(h):
    """Videos in an order shuffled once per index version; a page starts at its slot, or after after_id."""
    updating()
    order = sorted(S.visible("video"), key=lambda t: t[1]["id"])
    random.Random(S.s["index"]["version"]).shuffle(order)
    page, size = max(1, to_int(h.q.get("page"), 1)), max(1, to_int(h.q.get("size"), RANDOM_PAGE))
    n = len(order)
    ids = [f["id"] for _, f in order]
    after = to_int(h.q.get("after_id"), -1)
    start = ids.index(after) + 1 if after in ids else (page - 1) * size
    rows = [order[(start + i) % n] for i in range(min(size, n))]
    return 200, {"code": 200, "message": "ok", "page": page, "size": size, "total": n,
                 "data": [{"id": f["id"], "": f["id"], "name": f["name"], "path": rel, "type": f["type"],
                           "size": f["size"]} for rel, f in rows]}


@route("GET", "api/media/search")
def media_search(h):
    updating()
    kw = h.q.get("keyword", "").strip()
    kind = QUERY_KIND.get(h.q.get("type", "").strip().lower())
    page, size = h.page_args(20)
    size = size or 20
    hits = sorted(((rel, f) for rel, f in S.visible(kind) if f["type"] != "other" and kw.lower() in f["name"].lower()),
                  key=lambda t: t[0].lower())
    chunk, total, pages, more = paged(hits, page, size)
    if kw and page == 1:
        S.log("search", h.user, keyword=kw, result_count=total)
    rows = [{"": f["id"], "id": f["id"], "name": f["name"], "type": f["type"], "path": rel, "size": f["size"]}
            for rel, f in chunk]
    return 200, {"code": 200, "message": "ok", "total": total, "totalPages": pages, "page": page, "size": size,
                 "has_next_page": more, "data": {"list": rows, "total": total, "totalPages": pages,
                                                 "has_next_page": more}}


@route("GET HEAD", r"api/media/stream/(\d+)", locked=False)
def media_stream(h, mid):
    with S.lock:
        f = S.by_id.get(int(mid))
    path = f and S.abs_of(f["rel"])
    if not f or not os.path.isfile(path):
        raise Reply(404, "文件不存在")
    ext = os.path.splitext(f["name"])[1].lower()
    ctype = MIME.get(ext) or mimetypes.guess_type(f["name"])[0] or "application/octet-stream"
    if ctype.startswith("text/"):
        with open(path, "rb") as fh:
            head = fh.read(65536)
        try:
            head.decode("utf-8")
            charset = "utf-8"
        except UnicodeDecodeError as e:
            charset = "utf-8" if e.start >= len(head) - 3 else "gb18030"
        ctype += "; charset=" + charset
    h.send_blob(path, f["name"], ctype)


@route("GET", "api/media/index/status")
def index_status(h):
    idx = S.s["index"]
    return 200, {"code": 200, "message": "ok", "root": idx["root"], "visibleRoot": idx["visibleRoot"],
                 "index": {**idx, "updating": S.updating, "etaSeconds": S.sync["etaSeconds"] if S.updating else 0,
                           "fileCount": len(S.files)}}


# ── favorites ──
def my(kind, h):
    return S.s[kind].setdefault(str(h.user["id"]), [])


def snap(f):
    return {"name": f["name"], "rel": f["rel"], "type": f["type"], "size": f["size"]}


@route("GET POST DELETE", "api/favorites")
def favorites(h):
    lst = my("favorites", h)
    if h.command == "POST":
        f = S.media_of(h.body)
        if not any(x["mediaId"] == f["id"] for x in lst):
            lst.append({"mediaId": f["id"], "snap": snap(f), "created": time.time()})
            S.log("favorite", h.user, media_id=f["id"], media_name=f["name"])
        return 200, {"code": 200, "message": "已收藏", "mediaId": f["id"]}
    if h.command == "DELETE":
        n = len(lst)
        lst.clear()
        return 200, {"code": 200, "message": "已清空", "deleted": n}
    rows = []
    for x in sorted(lst, key=lambda x: -x["created"]):
        m = S.media_row(x["mediaId"], x["snap"])
        rows.append({"mediaId": x["mediaId"], "id": x["mediaId"], "name": m["name"], "type": m["type"],
                     "path": m["path"], "size": m["size"], "status": m["status"], "created_at": iso(x["created"]),
                     "media": m})
    return 200, {"code": 200, "message": "ok", "data": rows, "total": len(rows)}


@route("DELETE", r"api/favorites/([^/]+)")
def favorite_delete(h, mid):
    lst = my("favorites", h)
    keep = [x for x in lst if str(x["mediaId"]) != mid]
    removed, lst[:] = len(lst) - len(keep), keep
    return 200, {"code": 200, "message": "已取消收藏", "deleted": removed}


# ── history / progress ──
def touch_history(h, f):
    lst = my("history", h)
    e = next((x for x in lst if x["mediaId"] == f["id"]), None)
    if not e:
        e = {"id": S.next("history"), "mediaId": f["id"], "snap": snap(f), "duration": 0, "position": 0}
        lst.append(e)
    e["watched"] = time.time()
    return e


@route("GET POST DELETE", "api/history")
def history(h):
    lst = my("history", h)
    if h.command == "POST":
        f = S.media_of(h.body)
        e = touch_history(h, f)
        S.log("media", h.user, media_id=f["id"], media_name=f["name"], duration=0)
        return 200, {"code": 200, "message": "ok", "id": e["id"], "mediaId": f["id"]}
    if h.command == "DELETE":
        n = len(lst)
        lst.clear()
        return 200, {"code": 200, "message": "已清空", "deleted": n}
    rows = []
    for e in sorted(lst, key=lambda x: -x["watched"]):
        m = S.media_row(e["mediaId"], e["snap"])
        rows.append({"id": e["id"], "mediaId": e["mediaId"], "name": m["name"], "type": m["type"], "path": m["path"],
                     "size": m["size"], "status": m["status"], "duration": e["duration"], "position": e["position"],
                     "watched_at": iso(e["watched"]), "media": m})
    return 200, {"code": 200, "message": "ok", "data": rows, "total": len(rows)}


@route("DELETE", r"api/history/([^/]+)")
def history_delete(h, hid):
    lst = my("history", h)
    keep = [e for e in lst if str(e["id"]) != hid]
    if len(keep) == len(lst):
        return 404, err(404, "记录不存在")
    lst[:] = keep
    return 200, {"code": 200, "message": "已删除"}


@route("POST", "api/media/progress")
def media_progress(h):
    f = S.media_of(h.body)
    delta = max(0, to_int(h.body.get("duration"), 0))
    e = touch_history(h, f)
    e["duration"] += delta
    if "position" in h.body:
        e["position"] = max(0, to_int(h.body.get("position"), 0))
    logs = [r for r in S.s["logs"]["media"] if r["user_id"] == h.user["id"] and r["media_id"] == f["id"]]
    row = logs[-1] if logs else S.log("media", h.user, media_id=f["id"], media_name=f["name"], duration=0)
    row["duration"] += delta
    return 200, {"code": 200, "message": "ok", "duration": e["duration"], "position": e["position"]}


# ── downloads ──
def task_of(h, tid):
    t = next((t for t in my("downloads", h) if str(t["id"]) == tid), None)
    if not t:
        raise Reply(404, "下载任务不存在")
    return t


def set_task(t, status):
    t["status"], t["updated"] = status, time.time()
    row = next((r for r in S.s["logs"]["download"] if r["id"] == t["log"]), None)
    if row:
        row["status"] = status
        row["LocalPath"] = t.get("localPath", "")
        if status == "completed":
            row["done"] = t["completed"]


def task_json(t):
    m = S.media_row(t["mediaId"], t["snap"])
    total = t["totalSize"] or m["size"]
    frac = 1.0 if t["status"] == "completed" else round(min(1.0, t["downloaded"] / total), 4) if total else 0
    return {"id": t["id"], "mediaId": t["mediaId"], "fileName": m["name"], "name": m["name"], "type": m["type"],
            "status": t["status"], "progress": frac, "totalSize": total, "downloaded": t["downloaded"],
            "speed": t["speed"], "created_at": iso(t["created"]), "updated_at": iso(t["updated"]),
            "completed_at": iso(t["completed"]) if t.get("completed") else "", "localPath": t.get("localPath", ""),
            "media": m}


@route("GET POST DELETE", "api/downloads")
def downloads(h):
    lst = my("downloads", h)
    if h.command == "POST":
        f = S.media_of(h.body)
        if any(t["mediaId"] == f["id"] for t in lst):
            return 409, err(409, "下载任务已存在")
        now = time.time()
        folder = f["rel"].rsplit("/", 2)[-2] if "/" in f["rel"] else os.path.splitext(f["name"])[0]
        t = {"id": S.next("download"), "mediaId": f["id"], "snap": snap(f), "status": "downloading", "downloaded": 0,
             "totalSize": f["size"], "speed": 0, "created": now, "updated": now}
        t["log"] = S.log("download", h.user, media_id=f["id"], media_name=f["name"], file_name=f["name"],
                         filename=f["name"], novel=folder, status="downloading", task_id=t["id"])["id"]
        lst.append(t)
        j = task_json(t)
        return 200, {"code": 200, "message": "已加入下载队列",
                     "data": {"downloadId": t["id"], "downloadUrl": f"/api/media/stream/{f['id']}", **j}}
    if h.command == "DELETE":
        n = len(lst)
        lst.clear()
        return 200, {"code": 200, "message": "已清空", "deleted": n}
    return 200, {"code": 200, "message": "ok", "data": [task_json(t) for t in sorted(lst, key=lambda t: -t["created"])]}


@route("PUT", r"api/downloads/([^/]+)/(pause|resume|progress|complete)")
def download_action(h, tid, action):
    t = task_of(h, tid)
    b = h.body
    if action == "progress":
        t["downloaded"] = max(0, to_int(b.get("downloaded"), t["downloaded"]))
        t["totalSize"] = to_int(b.get("totalSize"), 0) or t["totalSize"]
        t["speed"] = max(0, to_int(b.get("speed"), 0))
        st = str(b.get("status", "")).lower()
        if t["status"] != "completed":  # a late "downloading" report does not undo pause or completion
            set_task(t, "failed" if "fail" in st else "downloading" if t["status"] == "failed" and st else t["status"])
    elif action == "complete":
        t["completed"], t["localPath"] = time.time(), str(b.get("localPath", ""))
        t["downloaded"], t["speed"] = t["totalSize"], 0
        set_task(t, "completed")
    elif t["status"] != "completed":
        set_task(t, "paused" if action == "pause" else "downloading")
    return 200, {"code": 200, "message": "ok", "data": task_json(t)}


@route("DELETE", r"api/downloads/([^/]+)")
def download_delete(h, tid):
    t = task_of(h, tid)
    my("downloads", h).remove(t)
    return 200, {"code": 200, "message": "已删除"}


# ── admin: users, stats, logs ──
def user_json(u):
    seen = u.get("last_seen", 0)
    return {"id": u["id"], "username": u["username"], "role": u["role"], "is_admin": u["role"] == "admin",
            "remark": u.get("remark", ""), "created_at": iso(u["created"]),
            "online": bool(seen) and time.time() - seen < ONLINE_SECONDS, "last_seen_at": iso(seen) if seen else "",
            **u.get("location", {})}


@route("GET POST", "api/admin/users", auth="admin")
def admin_users(h):
    if h.command == "GET":
        users = sorted(S.s["users"].values(), key=lambda u: u["id"])
        return 200, {"code": 200, "message": "ok", "data": [user_json(u) for u in users], "total": len(users)}
    name, pw = str(h.body.get("username", "")).strip(), str(h.body.get("password", ""))
    if not name or not pw:
        return 400, err(400, "用户名和密码不能为空")
    if S.find_user(name):
        return 409, err(409, "用户名已存在")
    u = S.add_user(name, pw, "user", str(h.body.get("remark", "")).strip())
    return 200, {"code": 200, "message": "创建成功", "data": user_json(u)}


def user_at(key):
    u = S.find_user(key)
    if not u:
        raise Reply(404, "用户不存在")
    return u


@route("DELETE", r"api/admin/users/([^/]+)", auth="admin")
def admin_user_delete(h, key):
    u = user_at(key)
    if u["id"] == h.user["id"]:
        return 400, err(400, "不能删除当前登录的账号")
    uid, sk = u["id"], str(u["id"])
    stats = {k: len(S.s[src].pop(sk, [])) for k, src in
             (("favorites", "favorites"), ("histories", "history"), ("downloads", "downloads"))}
    for key_name, t in (("play_logs", "media"), ("login_logs", "login"), ("access_logs", "access"),
                        ("search_logs", "search"), ("favorite_logs", "favorite"), ("download_logs", "download")):
        rows = S.s["logs"][t]
        rows[:], stats[key_name] = [r for r in rows if r["user_id"] != uid], sum(r["user_id"] == uid for r in rows)
    chat = S.s["chat"]
    chat[:], stats["chat_messages"] = [m for m in chat if uid not in (m["from"], m["to"])], sum(
        uid in (m["from"], m["to"]) for m in chat)
    stats["tokens"] = S.revoke(uid)
    del S.s["users"][sk]
    return 200, {"code": 200, "message": "用户已删除", "deleted_stats": stats}


@route("PUT", r"api/admin/users/([^/]+)/remark", auth="admin")
def admin_user_remark(h, key):
    u = user_at(key)
    u["remark"] = str(h.body.get("remark", h.body.get("remarks", ""))).strip()
    return 200, {"code": 200, "message": "备注已更新", "data": user_json(u)}


@route("PUT", r"api/admin/users/([^/]+)/reset-password", auth="admin")
def admin_user_reset(h, key):
    u = user_at(key)
    pw = "".join(secrets.choice("abcdefghjkmnpqrstuvwxyz23456789") for _ in range(8))
    S.set_password(u, pw)
    if u["id"] != h.user["id"]:  # the user's own sessions end; the admin doing this keeps theirs
        u["tv"] += 1
        S.revoke(u["id"])
    return 200, {"code": 200, "message": "密码已重置", "new_password": pw}


@route("PUT", r"api/admin/users/([^/]+)/sub-wallet-password", auth="admin")
def admin_user_wallet(h, key):
    u, pw = user_at(key), str(h.body.get("password", ""))
    u["wallet_pw"] = hashlib.sha256(pw.encode()).hexdigest() if pw else ""  # empty: no wallet lock
    return 200, {"code": 200, "message": "子钱包密码已更新" if pw else "子钱包密码已删除"}


@route("GET", "api/admin/stats/today", auth="admin")
def admin_stats(h):
    start = datetime.datetime.now().astimezone().replace(hour=0, minute=0, second=0, microsecond=0).timestamp()
    admins = {u["id"] for u in S.s["users"].values() if u["role"] == "admin"} if h.q.get("exclude_admins") == "1" else set()
    rows = {t: [r for r in S.s["logs"][t] if r["user_id"] not in admins] for t in LOG_TYPES}
    today = {t: [r for r in rs if r["ts"] >= start] for t, rs in rows.items()}
    active = {r["user_id"] for rs in today.values() for r in rs} | {
        u["id"] for u in S.s["users"].values() if u.get("last_seen", 0) >= start and u["id"] not in admins}
    return 200, {"loginUsers": len({r["user_id"] for r in today["login"]}), "loginCount": len(today["login"]),
                 "loginTotal": len(rows["login"]), "mediaDistinct": len({r["media_id"] for r in today["media"]}),
                 "mediaViews": len(today["media"]), "mediaTotal": len(rows["media"]),
                 "favorites": len(today["favorite"]), "favoriteTotal": len(rows["favorite"]),
                 "searches": len(today["search"]), "searchTotal": len(rows["search"]),
                 "downloads": len(today["download"]), "downloadTotal": len(rows["download"]), "activeUsers": len(active)}


@route("GET", r"api/admin/logs/(\w+|download/action)", auth="admin")
def admin_logs(h, kind):
    kind = LOG_ALIAS.get(kind, kind)
    if kind not in LOG_TYPES:
        return 404, err(404, "未知日志类型")
    rows = S.s["logs"][kind]
    who = h.q.get("user_id", "").strip()
    if who:
        u = S.find_user(who)
        rows = [r for r in rows if str(r["user_id"]) == str(u["id"] if u else who)]
    rows = sorted(rows, key=lambda r: (r["ts"], r["id"]), reverse=True)
    sort = h.q.get("sort", "")
    if kind == "media" and sort in ("duration_desc", "duration_asc"):
        rows.sort(key=lambda r: r["duration"], reverse=sort == "duration_desc")
    page, size = h.page_args()
    chunk, total, pages, _ = paged(rows, page, size)
    return 200, {"code": 200, "message": "ok", "data": [S.log_json(kind, r) for r in chunk], "total": total,
                 "page": page, "size": size, "totalPages": pages}


def delete_logs(kinds, ids):
    n = 0
    for t in kinds:
        rows = S.s["logs"][t]
        keep = [r for r in rows if ids is not None and r["id"] not in ids]
        n += len(rows) - len(keep)
        rows[:] = keep
    return n


def log_kinds(h):
    t = LOG_ALIAS.get(h.q.get("type", "").strip(), h.q.get("type", "").strip())
    if t and t not in LOG_TYPES:
        raise Reply(404, "未知日志类型")
    return [t] if t else list(LOG_TYPES)


@route("DELETE", r"api/admin/logs/(\d+)", auth="admin")
def admin_log_delete(h, lid):
    if not delete_logs(log_kinds(h), {int(lid)}):
        return 404, err(404, "日志不存在")
    return 200, {"code": 200, "message": "已删除", "deleted": 1}


@route("DELETE", "api/admin/logs", auth="admin")
def admin_logs_delete(h):
    ids = h.q.get("ids")
    wanted = None if ids is None else {to_int(x, -1) for x in ids.split(",") if x.strip()}
    return 200, {"code": 200, "message": "已删除", "deleted": delete_logs(log_kinds(h), wanted)}


# ── admin: NAS folders, visible root, sync ──
@route("GET", "api/admin/nas/dirs", auth="admin")
def nas_dirs(h):
    base = S.abs_of(h.q.get("path", "/"))
    if not os.path.isdir(base):
        return 404, err(404, "目录不存在")
    rows = []
    for n in sorted(os.listdir(base)):
        p = os.path.join(base, n)
        if n.startswith(".") or not os.path.isdir(p):
            continue
        count, kids = 0, False
        for d, subs, names in os.walk(p):
            subs[:] = [x for x in subs if not x.startswith(".")]
            kids = kids or (d == p and bool(subs))
            count += sum(not x.startswith(".") for x in names)
        rows.append({"name": n, "path": S.rel_of(p), "hasChildren": kids, "fileCount": count})
    return 200, {"code": 200, "message": "ok", "path": S.rel_of(base), "data": rows}


@route("PUT", "api/admin/nas/(visible-root|root)", auth="admin")
def nas_root(h, which):
    full = S.abs_of(h.body.get("root", "/") or "/")
    if not os.path.isdir(full):
        return 404, err(404, "目录不存在")
    idx = S.s["index"]
    idx["visibleRoot"] = S.rel_of(full)
    if which == "root":
        idx["root"] = idx["visibleRoot"]
    return 200, {"code": 200, "message": "已更新", "root": idx["root"], "visibleRoot": idx["visibleRoot"]}


@route("POST", "api/admin/nas/sync", auth="admin")
def nas_sync(h):
    if not S.updating:
        S.updating = True
        S.sync.update(status="running", progress=0, processed=0, startedAt=iso(), finishedAt="", error="")
        threading.Thread(target=S.run_sync, args=(S.a.scan_delay,), daemon=True).start()
    return 200, {"code": 200, "message": "同步已开始", "status": "running"}


@route("GET", "api/admin/nas/sync/status", auth="admin")
def nas_sync_status(h):
    return 200, {"code": 200, **S.sync, "indexVersion": S.s["index"]["version"]}


# ── NAS power (a plain stand-in state: this server commands no machine) ──
@route("GET", "api/nas/status")
def nas_status(h):
    n = S.s["nas"]
    on = n["power"] == "on"
    up = int(time.time() - n["since"]) if on else 0
    d = {"status": "online" if on else "offline", "power": n["power"], "is_online": on, "uptime": uptime_text(up),
         "uptime_seconds": up}
    return 200, {"code": 200, "message": "ok", **d, "data": d}


@route("POST", "api/nas/(poweron|poweroff)")
def nas_power(h, action):
    n, want = S.s["nas"], "on" if action == "poweron" else "off"
    if n["power"] == want:
        return 200, {"code": 200, "message": "NAS 已处于开机状态" if want == "on" else "NAS 已处于关机状态"}
    n["power"], n["since"] = want, time.time()
    return 200, {"code": 200, "message": "开机指令已发送" if want == "on" else "关机指令已发送"}


# ── chat ──
def msg_json(m, me):
    sender = S.s["users"].get(str(m["from"]))
    return {"id": m["id"], "sender_id": m["from"], "receiver_id": m["to"],
            "sender_username": sender["username"] if sender else "", "content": m["content"],
            "created_at": iso(m["ts"]), "is_self": m["from"] == me, "is_read": m["read"]}


def my_msgs(me, partner=None):
    return [m for m in S.s["chat"] if me not in m["hidden"] and me in (m["from"], m["to"])
            and (partner is None or partner in (m["from"], m["to"]))]


@route("GET POST", "api/chat/messages")
def chat_messages(h):
    me = h.user["id"]
    if h.command == "POST":
        b = h.body
        to = S.find_user(next((b[k] for k in ("user_id", "receiver_id", "to_user_id", "to") if b.get(k) is not None), ""))
        text = str(next((b[k] for k in ("content", "text", "message") if b.get(k) is not None), "")).strip()
        if not to or to["id"] == me:
            return 404, err(404, "接收用户不存在")
        if not text:
            return 400, err(400, "消息内容不能为空")
        m = {"id": S.next("message"), "from": me, "to": to["id"], "content": text, "ts": time.time(), "read": False,
             "hidden": []}
        S.s["chat"].append(m)
        return 200, {"code": 200, "message": "ok", "data": msg_json(m, me)}
    partner = user_at(h.q.get("user_id", ""))
    msgs = sorted(my_msgs(me, partner["id"]), key=lambda m: (-m["ts"], -m["id"]))
    for m in msgs:
        if m["to"] == me:
            m["read"] = True
    return 200, {"code": 200, "message": "ok", "data": [msg_json(m, me) for m in msgs], "total": len(msgs)}


@route("GET", "api/chat/sessions")
def chat_sessions(h):
    me, by = h.user["id"], {}
    for m in sorted(my_msgs(me), key=lambda m: m["ts"]):
        by.setdefault(m["to"] if m["from"] == me else m["from"], []).append(m)
    rows = []
    for pid, msgs in by.items():
        p = S.s["users"].get(str(pid)) or {}
        unread = sum(m["to"] == me and not m["read"] for m in msgs)
        rows.append({"user_id": pid, "username": p.get("username", ""), "remark": p.get("remark", ""),
                     "role": p.get("role", ""), "is_admin": p.get("role") == "admin",
                     "last_message": msgs[-1]["content"], "last_time": iso(msgs[-1]["ts"]), "unread_count": unread,
                     "ts": msgs[-1]["ts"]})
    rows.sort(key=lambda r: -r.pop("ts"))
    return 200, {"code": 200, "message": "ok", "data": rows, "total": len(rows),
                 "unread_total": sum(r["unread_count"] for r in rows)}


@route("DELETE", "api/chat/session")
def chat_session_delete(h):
    me, partner = h.user["id"], user_at(h.q.get("user_id", ""))
    msgs = my_msgs(me, partner["id"])
    for m in msgs:
        m["hidden"].append(me)
    return 200, {"code": 200, "message": "已删除会话", "deleted": len(msgs)}


@route("DELETE", r"api/chat/messages/([^/]+)")
def chat_message_delete(h, mid):
    m = next((m for m in S.s["chat"] if str(m["id"]) == mid), None)
    if not m or h.user["id"] not in (m["from"], m["to"]):
        return 404, err(404, "消息不存在")
    if m["from"] != h.user["id"]:
        return 403, err(403, "只能删除自己发送的消息")
    S.s["chat"].remove(m)
    return 200, {"code": 200, "message": "已删除"}


# ── app update (not under the API base; no auth) ──
def apk_name():
    return os.path.basename(S.a.apk) if S.a.apk else f"app-v{S.a.update_name}.apk"


@route("GET", r"downloads/version\.json", auth=None)
def version_json(h):
    host = h.headers.get("Host") or f"127.0.0.1:{h.server.server_port}"
    return 200, {"versionCode": S.a.update_code, "versionName": S.a.update_name,
                 "apkUrl": f"http://{host}/downloads/{quote(apk_name())}", "apkSize": len(S.apk_bytes),
                 "apkSha256": hashlib.sha256(S.apk_bytes).hexdigest(),
                 "releaseNotes": f"版本 {S.a.update_name} 更新说明（替身服务器）", "forceUpdate": False,
                 "minSupportedVersion": 0, "publishedAt": iso(STARTED)}


@route("GET HEAD", r"downloads/([^/]+)", auth=None, locked=False)
def apk_file(h, name):
    if name != apk_name():
        raise Reply(404, "文件不存在")
    h.send_blob(S.apk_bytes, name, MIME[".apk"])


# ── sample media ──
def png(w, h, pixel):
    rows = b"".join(b"\x00" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def gif(w, h, frames, palette, delay=20):
    """Animated GIF with a 4-colour table; LZW kept at 3-bit codes by a clear code before every two pixels."""
    out = [b"GIF89a", struct.pack("<HHBBB", w, h, 0x91, 0, 0), bytes(c for rgb in palette for c in rgb),
           b"\x21\xFF\x0BNETSCAPE2.0\x03\x01\x00\x00\x00"]
    for frame in frames:
        codes = []
        for i in range(0, len(frame), 2):
            codes += [4] + frame[i:i + 2]
        codes.append(5)
        acc = bits = 0
        data = bytearray()
        for c in codes:
            acc |= c << bits
            bits += 3
            while bits >= 8:
                data.append(acc & 0xFF)
                acc, bits = acc >> 8, bits - 8
        if bits:
            data.append(acc)
        blocks = b"".join(bytes([len(data[i:i + 255])]) + data[i:i + 255] for i in range(0, len(data), 255))
        out += [b"\x21\xF9\x04\x04" + struct.pack("<H", delay) + b"\x00\x00",
                b"\x2C" + struct.pack("<HHHHB", 0, 0, w, h, 0), b"\x02", blocks, b"\x00"]
    return b"".join(out + [b"\x3B"])


def mp4_like(seconds_of_data, seed):
    """No encoder on this machine: an ISO-BMFF-shaped file (ftyp, free, mdat) with filler, for stream tests."""
    body = random.Random(seed).randbytes(seconds_of_data * 32 * 1024)
    box = lambda t, d: struct.pack(">I", 8 + len(d)) + t + d
    return box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isomiso2avc1mp41") + box(b"free", b"") + box(b"mdat", body)


def make_sample(root):
    chapter = "第{}章 木鱼声声\n\n清晨，小镇的钟声还没有响，老人已经坐在门口敲起了木鱼。一下，两下，功德加一。\n" \
              "他说，日子就像这声音，不急也不慢。孩子们围过来，听他讲山那边的故事。\n\n"
    files = {
        "cover.png": png(32, 32, lambda x, y: (240, 180, 40)),
        "hello.txt": "你好，这是替身服务器的示例文本。\nHello from the sample media folder.\n".encode("utf-8"),
        "视频/短片-01.mp4": mp4_like(8, 1),
        "视频/clip-02.mp4": mp4_like(3, 2),
        "图片/red.png": png(64, 48, lambda x, y: (220, 30, 30)),
        "图片/gradient.png": png(64, 64, lambda x, y: (x * 4, y * 4, 128)),
        "图片/旅行/sunset.png": png(48, 32, lambda x, y: (250, 120 + y * 3, 60)),
        "动图/blink.gif": gif(16, 16, [[0] * 256, [1] * 256], [(0, 0, 0), (255, 255, 255), (255, 0, 0), (0, 0, 255)]),
        "动图/stripes.gif": gif(16, 16, [[(x // 4 + k) % 4 for y in range(16) for x in range(16)] for k in range(4)],
                              [(255, 0, 0), (0, 160, 0), (0, 0, 255), (240, 240, 0)]),
        "小说/第一章.txt": "".join(chapter.format(i) for i in range(1, 31)).encode("utf-8"),
        "小说/旧书-gbk.txt": "".join(chapter.format(i) for i in range(1, 11)).encode("gbk"),
        "其他/data.bin": bytes(range(256)) * 4,
    }
    for rel, data in files.items():
        p = os.path.join(root, *rel.split("/"))
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, "wb") as f:
            f.write(data)
    print(f"sample media written to {root} ({len(files)} files)")


def main():
    global ARGS, S, STARTED
    p = argparse.ArgumentParser(description="Stand-in for the home NAS media server (not the real server).")
    p.add_argument("--make-sample", metavar="DIR", help="write a small sample media folder and exit (unless --media)")
    p.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1 (0 picks a free one)")
    p.add_argument("--media", metavar="DIR", help="media root folder to index")
    p.add_argument("--admin-user", help="admin account name")
    p.add_argument("--admin-password", help="admin account password")
    p.add_argument("--admin-id", type=int, default=27, help="id for a new admin account (default 27: the id the app opens chat with for non-admin users)")
    p.add_argument("--token-ttl", type=int, default=3600, help="access-token lifetime in seconds")
    p.add_argument("--state", metavar="FILE", help="JSON file to keep state in; default: memory only")
    p.add_argument("--scan-delay", type=float, default=0.0, help="seconds per file during a sync (to watch it run)")
    p.add_argument("--stream-delay", type=float, default=0.0, help="seconds after each 64 KB sent (to watch a download run)")
    p.add_argument("--apk", metavar="FILE", help="APK served by the update check (default: a generated stand-in)")
    p.add_argument("--update-code", type=int, default=19, help="versionCode the update check offers")
    p.add_argument("--update-name", default="1.19", help="versionName the update check offers")
    p.add_argument("-v", "--verbose", action="store_true", help="log each request to stderr")
    ARGS = p.parse_args()
    if ARGS.make_sample:
        make_sample(ARGS.make_sample)
        if not ARGS.media:
            return
    if not (ARGS.media and ARGS.admin_user and ARGS.admin_password):
        p.error("--media, --admin-user and --admin-password are required to serve")
    STARTED = time.time()
    S = Store(ARGS)
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print(f"http://127.0.0.1:{server.server_address[1]}/ stand-in NAS server, media {S.media}, "
          f"{len(S.files)} files, admin {ARGS.admin_user}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
