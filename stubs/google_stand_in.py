#!/usr/bin/env python3
"""Stand-in for Google sign-in and Google Drive's app data folder, for this machine only.

It is not Google: it approves every sign-in at once and keeps the files it is given in a
folder on disk, so that two data folders of the program sync through it as two computers
would through Drive. It serves just what the program calls:
  GET  /o/oauth2/v2/auth            sign-in page: redirects at once to redirect_uri with a code
  POST /token                       code or refresh token -> access token
  GET  /drive/v3/files              list by name and trashed, ordered by createdTime
  GET  /drive/v3/files/<id>?alt=media
  POST /upload/drive/v3/files?uploadType=multipart       create (metadata + content)
  POST /upload/drive/v3/files/<id>?uploadType=media      update content   (X-HTTP-Method-Override: PATCH)
  POST /drive/v3/files/<id>                              metadata patch   (X-HTTP-Method-Override: PATCH)

Start:  python3 stubs/google_stand_in.py [--port 8765] [--dir FOLDER]
then run the program with -Dzen.google.client=stand-in -Dzen.google.at=http://127.0.0.1:PORT
It listens on the loopback address only. Port 0 picks a free one; the first line printed
names the address.
"""
import argparse, json, os, re, secrets, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, urlencode

lock = threading.Lock()
codes, refresh_tokens, access_tokens = set(), set(), set()
folder = None


def index():
    path = os.path.join(folder, "index.json")
    return json.load(open(path)) if os.path.exists(path) else []


def save_index(files):
    json.dump(files, open(os.path.join(folder, "index.json"), "w"))


def new_access():
    token = secrets.token_urlsafe(24)
    access_tokens.add(token)
    return token


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=b"", kind="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def signed_in(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer ") and auth[7:] in access_tokens:
            return True
        self.reply(401, {"error": {"code": 401, "message": "Invalid Credentials"}})
        return False

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/o/oauth2/v2/auth":
            code = secrets.token_urlsafe(16)
            with lock:
                codes.add(code)
            back = q["redirect_uri"] + "?" + urlencode({"code": code, "state": q.get("state", "")})
            return self.reply(302, b"", "text/plain", [("Location", back)])
        if not self.signed_in():
            return
        with lock:
            files = index()
        if url.path == "/drive/v3/files":
            name = re.search(r"name = '([^']*)'", q.get("q", ""))
            trashed = re.search(r"trashed = (true|false)", q.get("q", ""))
            found = [f for f in files
                     if (not name or f["name"] == name.group(1))
                     and (not trashed or f["trashed"] == (trashed.group(1) == "true"))]
            found.sort(key=lambda f: f["createdTime"])
            found = found[: int(q.get("pageSize", 100))]
            return self.reply(200, {"files": [{"id": f["id"], "createdTime": f["createdTime"]} for f in found]})
        m = re.fullmatch(r"/drive/v3/files/([\w-]+)", url.path)
        if m and q.get("alt") == "media" and any(f["id"] == m.group(1) for f in files):
            return self.reply(200, open(os.path.join(folder, m.group(1)), "rb").read())
        self.reply(404, {"error": {"code": 404, "message": "File not found"}})

    def do_POST(self):
        url = urlsplit(self.path)
        data = self.body()
        patch = self.headers.get("X-HTTP-Method-Override") == "PATCH"
        if url.path == "/token":
            form = {k: v[0] for k, v in parse_qs(data.decode()).items()}
            with lock:
                if form.get("grant_type") == "authorization_code" and form.get("code") in codes:
                    codes.discard(form["code"])
                    refresh = secrets.token_urlsafe(24)
                    refresh_tokens.add(refresh)
                    return self.reply(200, {"access_token": new_access(), "expires_in": 3600,
                                            "refresh_token": refresh, "token_type": "Bearer"})
                if form.get("grant_type") == "refresh_token" and form.get("refresh_token") in refresh_tokens:
                    return self.reply(200, {"access_token": new_access(), "expires_in": 3600, "token_type": "Bearer"})
            return self.reply(400, {"error": "invalid_grant", "error_description": "Bad code or token."})
        if not self.signed_in():
            return
        with lock:
            files = index()
            if url.path == "/upload/drive/v3/files" and not patch:
                boundary = re.search(r"boundary=(.+)", self.headers.get("Content-Type", "")).group(1)
                parts = [p.split(b"\r\n\r\n", 1)[1].rstrip(b"\r\n")
                         for p in data.split(b"--" + boundary.encode())[1:-1]]
                meta = json.loads(parts[0])
                entry = {"id": secrets.token_hex(8), "name": meta["name"], "trashed": False,
                         "createdTime": "%.6f" % time.time()}
                open(os.path.join(folder, entry["id"]), "wb").write(parts[1])
                save_index(files + [entry])
                return self.reply(200, entry)
            m = re.fullmatch(r"(/upload)?/drive/v3/files/([\w-]+)", url.path)
            entry = next((f for f in files if m and f["id"] == m.group(2)), None)
            if patch and entry:
                if m.group(1):
                    open(os.path.join(folder, entry["id"]), "wb").write(data)
                else:
                    entry.update({k: v for k, v in json.loads(data).items() if k in ("trashed", "name")})
                save_index(files)
                return self.reply(200, entry)
        self.reply(404, {"error": {"code": 404, "message": "File not found"}})

    def log_message(self, *args):
        pass


def main():
    global folder
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=8765)
    args.add_argument("--dir", default=None)
    a = args.parse_args()
    folder = a.dir or tempfile.mkdtemp(prefix="drive-stand-in-")
    os.makedirs(folder, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("listening on http://127.0.0.1:%d (files in %s)" % (server.server_port, folder), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
