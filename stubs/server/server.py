#!/usr/bin/env python3
# Stand-in for the app's servers: its own API (ApiConfig.BASE_URL, apiRest and the requests/TMDB-config calls),
# the app settings server (AppSettingsManager), the catalogue search (RequestsApiService), TMDB search/multi and
# images (TmdbApiService), and the image/media hosts. One process, routed by path; data from catalog.json, state in
# memory. Payments are never confirmed: a Pix charge stays pending and no user has a subscription.
# Usage: python3 stubs/server/server.py [PORT]  (0 = a free port; prints "PORT <n>" once listening)
import binascii
import email.parser
import email.policy
import hashlib
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

import media

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)

LOCK = threading.Lock()
USERS = {u["id"]: dict(u) for u in CATALOG["users"]}
REQUESTS = [dict(r, voters=set()) for r in CATALOG["requests"]]
CHARGES = {}   # txid -> charge
CHATS = {}     # chat user id -> conversation id
UPLOADS = {}   # file name -> (content type, bytes)
POSTERS = {p["id"]: p for p in CATALOG["posters"]}
PAGE = 10


class HttpError(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def norm(text):
    text = unicodedata.normalize("NFD", text or "").encode("ascii", "ignore").decode()
    return re.sub(r"\s+", " ", text.lower()).strip()


def matches(term, *texts):
    return norm(term) in " | ".join(norm(t) for t in texts if t)


def public(poster):
    return {k: v for k, v in poster.items() if k not in ("seasons", "views", "genres")}


def channel_json(channel):
    return {k: v for k, v in channel.items() if k != "categories"}


def episodes():
    """Every episode of every series as a LatestEpisode, newest (highest id) first."""
    out = []
    for p in CATALOG["posters"]:
        for sn, season in enumerate(p.get("seasons", []), 1):
            for en, e in enumerate(season["episodes"], 1):
                out.append({"id": e["id"], "title": e["title"], "image": e["image"], "serie_id": p["id"],
                            "poster_id": p["id"], "series_title": p["title"], "poster_title": p["title"],
                            "episode_number": str(en), "season_number": str(sn)})
    return sorted(out, key=lambda e: -e["id"])


def genre_posters(gid):
    if gid == 0:
        return sorted(CATALOG["posters"], key=lambda p: -p["views"])[:20]
    if gid == -1:
        return sorted(CATALOG["posters"], key=lambda p: -p["imdb"])
    return [p for p in CATALOG["posters"] if gid in p["genres"]]


def home():
    sections = [{"id": 0, "title": "Mais Vistos"}] + CATALOG["genres"] + [{"id": -1, "title": "Mais Avaliados"}]
    genres = [dict(g, posters=[public(p) for p in genre_posters(g["id"])]) for g in sections]
    slides = [public(POSTERS[i]) for i in CATALOG["slides"]]
    for s in slides:
        s["image"] = s["cover"]
    return {"slides": slides, "channels": [channel_json(c) for c in CATALOG["channels"]], "genres": genres}


def page_of(items, page):
    return items[page * PAGE:(page + 1) * PAGE]


def user_by_id(uid):
    return USERS.get(int_arg(uid, None))


def user_by_token(token):
    return next((u for u in USERS.values() if token and u["token"] == token), None)


def api_response(code, message, values=None):
    body = {"code": code, "message": message}
    if values is not None:
        body["values"] = [{"name": k, "value": str(v)} for k, v in values]
    return body


def login(form):
    u = next((u for u in USERS.values() if u["email"].lower() == form.get("email", "").strip().lower()), None)
    if u is None or u["password"] != form.get("password"):
        return api_response(401, "E-mail ou senha incorretos")
    return api_response(200, "Login efetuado", [("id", u["id"]), ("name", u["name"]), ("username", u["email"]),
                                                 ("token", u["token"]), ("image", u["image"]), ("type", u["type"]),
                                                 ("salt", u["salt"]), ("subscribed", "FALSE")])


def edit_profile(form, files):
    u = user_by_id(form.get("id"))
    if u is None or u["token"] != form.get("key"):
        return api_response(403, "Usuário ou chave inválidos")
    name = form.get("name", "").strip()
    if name:
        u["name"] = name
    values = [("name", u["name"])]
    if "uploaded_file" in files:
        ctype, data = files["uploaded_file"]
        fname = "user_%d_%s.jpg" % (u["id"], hashlib.sha1(data).hexdigest()[:12])
        UPLOADS[fname] = (ctype or "image/jpeg", data)
        u["image"] = "{base}/uploads/" + fname
        values.append(("url", u["image"]))
    return api_response(200, "Perfil atualizado", values)


def change_password(form):
    u = user_by_id(form.get("id"))
    if u is None:
        return api_response(404, "Usuário não encontrado")
    if u["password"] != form.get("old_password"):
        return api_response(400, "old password incorrect")
    new = form.get("new_password", "")
    if len(new) < 6:
        return api_response(400, "A nova senha deve ter ao menos 6 caracteres")
    u["password"], u["token"] = new, secrets.token_hex(32)
    return api_response(200, "Senha alterada", [("token", u["token"])])


def edit_token(form):
    u = user_by_id(form.get("id"))
    if u is None or u["token"] != form.get("key"):
        return api_response(403, "Usuário ou chave inválidos")
    u["fcm_token"] = form.get("token_f", "")
    return api_response(200, "Token atualizado")


def chat_status(query):
    uid = query.get("user_id")
    if not uid or uid == "0":
        uid = str(9000 + len(CHATS) + 1)  # a new anonymous chat user
    conv = CHATS.setdefault(uid, "conv-" + secrets.token_hex(4))
    c = CATALOG["chat"]
    return {"chatStatus": c["chatStatus"], "chatHideInApp": c["chatHideInApp"], "unreadMessages": 0,
            "chatUrl": "{base}/chat?user_id=" + uid, "user_id": uid, "conversation_id": conv,
            "premiumSupport": c["premiumSupport"], "freeSupport": c["freeSupport"]}


def emv(tag, value):
    return "%s%02d%s" % (tag, len(value), value)


def crc16(data):
    crc = 0xFFFF
    for b in data.encode():
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1) & 0xFFFF
    return "%04X" % crc


def generate_pix(form):
    u = user_by_token(form.get("key"))
    if u is None:
        raise HttpError(404, {"success": False, "message": "Token inválido"})
    plan = next((p for p in CATALOG["plans"] if str(p["id"]) == form.get("plan_id")), None)
    if plan is None:
        return {"success": False, "message": "Plano não encontrado"}
    pix, txid = CATALOG["pix"], secrets.token_hex(12)
    payload = (emv("00", "01") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", pix["key"])) + emv("52", "0000")
               + emv("53", "986") + emv("54", "%.2f" % plan["price"]) + emv("58", "BR") + emv("59", pix["merchant"])
               + emv("60", pix["city"]) + emv("62", emv("05", txid)) + "6304")
    payload += crc16(payload)
    CHARGES[txid] = {"txid": txid, "user_id": u["id"], "plan_id": plan["id"], "status": "pending",
                     "created": time.time()}
    return {"success": True, "message": "PIX gerado", "txid": txid, "qr_code": payload,
            "qr_code_base64": "data:image/png;base64," + binascii.b2a_base64(png(txid), newline=False).decode()}


def pix_status(query):
    charge = CHARGES.get(query.get("txid", ""))
    if charge is None:
        raise HttpError(404, {"success": False, "message": "Cobrança não encontrada"})
    return {"paid": False, "status": charge["status"], "txid": charge["txid"]}


def request_json(r):
    return {k: v for k, v in r.items() if k != "voters"}


def pending_list():
    return {"requests": [request_json(r) for r in sorted(REQUESTS, key=lambda r: -r["votes"])]}


def add_vote(r, voter):
    if voter in r["voters"]:
        return False
    r["voters"].add(voter)
    r["votes"] += 1
    if r["status"] == "pending" and r["votes"] >= CATALOG["request_rules"]["votes_to_approve"]:
        r["status"] = "approved"
    return True


def create_request(body, voter):
    title, rtype = str(body.get("title") or "").strip(), body.get("type")
    if not title or rtype not in CATALOG["request_rules"]["types"]:
        raise HttpError(400, {"error": "title e type (movie/serie) são obrigatórios"})
    tmdb_id = int(body.get("tmdb_id") or 0)
    r = next((r for r in REQUESTS if (tmdb_id and r["tmdb_id"] == tmdb_id) or norm(r["title"]) == norm(title)), None)
    if r is None:
        r = {"id": max([x["id"] for x in REQUESTS] + [0]) + 1, "title": title, "type": rtype, "tmdb_id": tmdb_id,
             "overview": body.get("overview") or "", "poster_url": body.get("poster_url") or "",
             "release_date": body.get("release_date") or "", "status": "pending", "votes": 0, "active": True,
             "voters": set()}
        REQUESTS.append(r)
    add_vote(r, voter)
    return {"request": request_json(r)}


def vote(body, voter):
    r = next((r for r in REQUESTS if r["id"] == body.get("request_id")), None)
    if r is None:
        raise HttpError(404, {"error": "Pedido não encontrado"})
    counted = add_vote(r, voter)
    return {"success": counted, "message": "Voto registrado" if counted else "Voto já registrado",
            "new_vote_count": r["votes"]}


def catalog_search(term):
    found = [public(p) for p in CATALOG["posters"] if matches(term, p["title"], p["description"])]
    return {"movies": [p for p in found if p["type"] == "movie"], "series": [p for p in found if p["type"] == "serie"]}


def tmdb_search(query):
    if query.get("api_key") != CATALOG["tmdb"]["config"]["api_key"]:
        raise HttpError(401, {"status_code": 7, "status_message": "Invalid API key: You must be granted a valid key.",
                              "success": False})
    term, page = query.get("query", ""), max(1, int(query.get("page") or 1))
    hits = [r for r in CATALOG["tmdb"]["results"]
            if term and matches(term, r.get("title"), r.get("name"), r.get("original_title"), r.get("original_name"))]
    return {"page": page, "results": hits[(page - 1) * 20:page * 20], "total_results": len(hits),
            "total_pages": (len(hits) + 19) // 20}


def png(key):
    """A 32x32 PNG of one colour chosen by the key."""
    r, g, b = hashlib.md5(key.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 32 for _ in range(32))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def int_arg(value, default=0):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def api_get(path, q):
    if path == "home":
        return home()
    if path == "episodes/latest":
        return {"episodes": page_of(episodes(), 0)}
    if path == "episodes/all":
        return {"episodes": page_of(episodes(), int_arg(q.get("page")))}
    if path == "banners":
        return CATALOG["banners"]
    if path == "ads/video":
        return CATALOG["video_ads"]
    if path == "ads/config":
        return dict(CATALOG["ads_config"], timestamp=time.strftime("%Y-%m-%d %H:%M:%S"))
    if path == "chat/status":
        return chat_status(q)
    if path == "subscription/check":
        return {"has_subscription": False}
    if path == "plans":
        return CATALOG["plans"]
    if path == "pix/status":
        return pix_status(q)
    if path == "cast/proxy":
        return CATALOG["proxy_config"]
    if path == "requests/list":
        return pending_list()
    if path == "tmdb/config":
        return {"success": True, "config": CATALOG["tmdb"]["config"]}
    m = re.fullmatch(r"app/settings/[^/]+", path)
    if m:
        return CATALOG["app_settings"]
    m = re.fullmatch(r"search/([^/]*)/[^/]*/[^/]*/?", path)
    if m:
        return catalog_search(unquote(m.group(1)))
    m = re.fullmatch(r"series/(-?\d+)/seasons", path)
    if m and int(m.group(1)) in POSTERS:
        return POSTERS[int(m.group(1))].get("seasons", [])
    m = re.fullmatch(r"posters/(-?\d+)", path)
    if m and int(m.group(1)) in POSTERS:
        return public(POSTERS[int(m.group(1))])
    m = re.fullmatch(r"channels/(-?\d+)", path)
    channel = m and next((c for c in CATALOG["channels"] if c["id"] == int(m.group(1))), None)
    if channel:
        return channel_json(channel)
    m = re.fullmatch(r"genres/(-?\d+)/posters", path)
    if m:
        return [public(p) for p in page_of(genre_posters(int(m.group(1))), int_arg(q.get("page")))]
    m = re.fullmatch(r"categories/(-?\d+)/posters", path)
    if m:
        chans = [c for c in CATALOG["channels"] if int(m.group(1)) in c["categories"]]
        return [channel_json(c) for c in page_of(chans, int_arg(q.get("page")))]
    raise HttpError(404, {"error": "not found"})


def api_post(path, form, files, body, voter):
    if path == "user/login":
        return login(form)
    if path == "user/edit":
        return edit_profile(form, files)
    if path == "user/password":
        return change_password(form)
    if path == "user/token":
        return edit_token(form)
    if path == "pix/generate":
        return generate_pix(form)
    if path == "requests/create":
        return create_request(body, voter)
    if path == "requests/vote":
        return vote(body, voter)
    raise HttpError(404, {"error": "not found"})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def send(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        text = json.dumps(obj, ensure_ascii=False).replace("{base}", self.base())
        self.send(status, text.encode(), "application/json; charset=utf-8")

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        form, files, body = {}, {}, {}
        if ctype.startswith("application/x-www-form-urlencoded"):
            form = {k: v[0] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}
        elif ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files[name] = (part.get_content_type(), part.get_payload(decode=True))
                else:
                    form[name] = part.get_payload(decode=True).decode()
        elif raw:
            body = json.loads(raw.decode())
        return form, files, body

    def handle_request(self):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            form, files, body = self.read_body() if self.command == "POST" else ({}, {}, {})
            if path == "/media/live.ts":
                return self.send_live()
            if path.startswith("/media/") and os.path.basename(path) in media.FILES:
                ctype, make = media.FILES[os.path.basename(path)]
                return self.send(200, make(), ctype)
            if path.startswith("/media/"):
                raise HttpError(404, {"error": "not found"})
            if path.startswith("/uploads/"):
                item = UPLOADS.get(os.path.basename(path))
                if item is None:
                    raise HttpError(404, {"error": "not found"})
                return self.send(200, item[1], item[0])
            if path == "/chat":
                page = "<html><body><h1>Suporte</h1><p>Conversa de %s</p></body></html>" % q.get("user_id", "")
                return self.send(200, page.encode(), "text/html; charset=utf-8")
            if path == "/3/search/multi":
                return self.send_json(200, tmdb_search(q))
            if path.startswith("/t/p/") or re.search(r"\.(png|jpe?g|webp|gif)$", path, re.I):
                return self.send(200, png(path), "image/png")
            if path.startswith("/api/"):
                voter = body.get("user_id") or self.client_address[0]
                with LOCK:
                    if self.command == "POST":
                        result = api_post(path[5:], form, files, body, voter)
                    else:
                        result = api_get(path[5:], q)
                return self.send_json(200, result)
            raise HttpError(404, {"error": "not found"})
        except HttpError as e:
            self.send_json(e.status, e.body)
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.send_json(400, {"error": "bad request: %s" % e})

    def send_live(self):
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            for chunk in media.live():
                self.wfile.write(chunk)
        except OSError:
            pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
