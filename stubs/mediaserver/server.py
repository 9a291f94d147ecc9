#!/usr/bin/env python3
"""Stand-in for a Jellyfin/Emby media server, run by stubs/up on the test host 198.51.100.2:8096 (plain HTTP).

It answers the REST calls MediaServerClient makes, over a library folder (stubs/run/library, filled at setup):
  POST /Users/AuthenticateByName {Username, Pw} -> {AccessToken, User{Id, Name}, ServerId}
  GET  /Users/{uid}/Views                       -> top folders as CollectionFolders
  GET  /Users/{uid}/Items?ParentId=…            -> children, sorted by SortBy (ParentIndexNumber,IndexNumber,SortName)
  GET  /Users/{uid}/Items?searchTerm=…&Recursive=true&IncludeItemTypes=Movie,Series
  GET  /Users/{uid}/Items/Latest                -> newest Movies/Episodes (array)
  GET  /Users/{uid}/Items/{id}                  -> one item
  GET  /Items/{id}/Images/{Primary|Backdrop}    -> folder's poster.jpg / backdrop.jpg
  GET  /Videos/{id}/stream?static=true&api_key= -> the video file, with Range support
Folders: a top folder is a view; a folder holding a video is a Movie ("Title (Year)"); a folder holding "Season N"
folders is a Series; a Season folder holds Episodes named "S01E02 - Name.ext". One user: viewer / viewerpass.
Python 3 stdlib only.
"""
import hashlib
import json
import os
import re
import secrets
import sys
import time
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RUN = os.environ.get("STUBS_RUN", os.path.join(STUBS, "run"))
sys.path.insert(0, STUBS)
import httpbase  # noqa: E402
ROOT = os.path.join(RUN, "library")
VIDEO = (".mp4", ".mkv", ".m4v", ".ts", ".webm")
USERS = {"viewer": "viewerpass"}
TOKENS = {}  # token -> user name


def uid(name):
    return hashlib.md5(("user:" + name).encode()).hexdigest()


def item_id(rel):
    return hashlib.md5(rel.encode()).hexdigest()


def scan():
    """Walks the library folder into {id: item} with parent links; recomputed per request so edits show at once."""
    items = {}

    def tags(folder):
        t = {}
        if os.path.isfile(os.path.join(folder, "poster.jpg")):
            t["Primary"] = hashlib.md5(folder.encode()).hexdigest()[:8]
        return t

    def add(rel, parent, **fields):
        full = os.path.join(ROOT, rel)
        mtime = os.path.getmtime(full)
        it = {"Id": item_id(rel), "ParentId": parent, "ServerId": "stub", "_path": full, "_mtime": mtime,
              "DateCreated": time.strftime("%Y-%m-%dT%H:%M:%S.0000000Z", time.gmtime(mtime))}
        it.update(fields)
        items[it["Id"]] = it
        return it["Id"]

    for view in sorted(os.listdir(ROOT)) if os.path.isdir(ROOT) else []:
        vpath = os.path.join(ROOT, view)
        if not os.path.isdir(vpath):
            continue
        shows = any(os.path.isdir(os.path.join(vpath, d, s)) and s.lower().startswith("season")
                    for d in os.listdir(vpath) if os.path.isdir(os.path.join(vpath, d))
                    for s in os.listdir(os.path.join(vpath, d)))
        vid = add(view, None, Name=view, Type="CollectionFolder", IsFolder=True, ImageTags=tags(vpath),
                  CollectionType="tvshows" if shows else "movies")
        for title in sorted(os.listdir(vpath)):
            tpath, trel = os.path.join(vpath, title), view + "/" + title
            if not os.path.isdir(tpath):
                continue
            m = re.fullmatch(r"(.*?)\s*\((\d{4})\)", title)
            name, year = (m.group(1), int(m.group(2))) if m else (title, 0)
            common = dict(Name=name, ProductionYear=year, SortName=name.lower(), ImageTags=tags(tpath),
                          BackdropImageTags=["b"] if os.path.isfile(os.path.join(tpath, "backdrop.jpg")) else [],
                          Overview=read_text(os.path.join(tpath, "overview.txt")))
            seasons = sorted(s for s in os.listdir(tpath) if os.path.isdir(os.path.join(tpath, s)))
            videos = sorted(f for f in os.listdir(tpath) if f.lower().endswith(VIDEO))
            if seasons:
                sid = add(trel, vid, Type="Series", IsFolder=True, **common)
                for s in seasons:
                    n = int((re.findall(r"\d+", s) or ["0"])[0])
                    seid = add(trel + "/" + s, sid, Name=s, Type="Season", IsFolder=True, IndexNumber=n,
                               SortName=s.lower(), SeriesId=sid, SeriesName=name, ImageTags={})
                    for f in sorted(os.listdir(os.path.join(tpath, s))):
                        if not f.lower().endswith(VIDEO):
                            continue
                        em = re.match(r"(?i)S(\d+)E(\d+)\s*-?\s*(.*)\.\w+$", f)
                        en = em.group(3) if em and em.group(3) else os.path.splitext(f)[0]
                        add(trel + "/" + s + "/" + f, seid, Name=en, Type="Episode", IsFolder=False,
                            IndexNumber=int(em.group(2)) if em else 0,
                            ParentIndexNumber=int(em.group(1)) if em else n, SortName=en.lower(),
                            SeriesId=sid, SeriesName=name, SeasonId=seid, ImageTags={}, MediaType="Video")
            elif videos:
                mid = add(trel, vid, Type="Movie", IsFolder=False, MediaType="Video", **common)
                items[mid]["_path"] = os.path.join(tpath, videos[0])
                items[mid]["_folder"] = tpath
            else:
                add(trel, vid, Type="Folder", IsFolder=True, **common)
    return items


def read_text(path):
    try:
        with open(path, encoding="utf-8") as f:
            return f.read().strip()
    except OSError:
        return ""


def public(it):
    return {k: v for k, v in it.items() if not k.startswith("_")}


def sort_key(fields):
    def key(it):
        out = []
        for f in fields:
            v = it.get(f)
            out.append((0, v) if isinstance(v, int) else (1, str(v or "").lower()))
        return out
    return key


class Handler(httpbase.Handler):
    server_version = "stub-mediaserver"

    def log_message(self, fmt, *args):
        sys.stderr.write(fmt % args + "\n")

    def token(self, q):
        t = self.headers.get("X-Emby-Token") or q.get("api_key") or ""
        if not t:
            m = re.search(r'Token="([^"]*)"', self.headers.get("X-Emby-Authorization", ""))
            t = m.group(1) if m else ""
        return TOKENS.get(t)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path.lower() != "/users/authenticatebyname":
            return self.send_json(404, {"error": "not found"})
        if "X-Emby-Authorization" not in self.headers and "Authorization" not in self.headers:
            return self.send_json(400, {"error": "missing client authorization header"})
        try:
            o = json.loads(body or b"{}")
        except ValueError:
            return self.send_json(400, {"error": "bad json"})
        name, pw = o.get("Username", ""), o.get("Pw", "")
        if name not in USERS or USERS[name] != pw:
            return self.send_json(401, {"error": "Invalid username or password entered."})
        tok = secrets.token_hex(16)
        TOKENS[tok] = name
        self.send_json(200, {"AccessToken": tok, "ServerId": "stub",
                             "User": {"Id": uid(name), "Name": name, "ServerId": "stub"}})

    def do_GET(self):
        try:
            self.get()
        except (BrokenPipeError, ConnectionResetError):
            pass

    def get(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        low = [p.lower() for p in parts]
        items = scan()
        if len(parts) == 4 and low[0] == "items" and low[2] == "images":
            it = items.get(parts[1])
            folder = it and (it.get("_folder") or it["_path"])
            name = {"primary": "poster.jpg", "backdrop": "backdrop.jpg"}.get(low[3])
            return self.send_file(folder and name and os.path.join(folder, name), "image/jpeg")
        user = self.token(q)
        if user is None:
            return self.send_json(401, {"error": "unauthorized"})
        if len(parts) == 3 and low[0] == "videos" and low[2] == "stream":
            it = items.get(parts[1])
            if not it or it["IsFolder"]:
                return self.send_json(404, {"error": "not found"})
            return self.send_file(it["_path"], "video/mp4")
        if len(parts) < 3 or low[0] != "users" or parts[1] != uid(user):
            return self.send_json(404, {"error": "not found"})
        if low[2] == "views" and len(parts) == 3:
            views = [public(i) for i in items.values() if i["ParentId"] is None]
            return self.send_json(200, {"Items": views, "TotalRecordCount": len(views)})
        if low[2] != "items":
            return self.send_json(404, {"error": "not found"})
        if len(parts) == 4 and low[3] == "latest":
            rows = [i for i in items.values() if i["Type"] in ("Movie", "Episode")]
            rows.sort(key=lambda i: (-i["_mtime"], i["Name"]))
            return self.send_json(200, [public(i) for i in rows[:int(q.get("Limit") or 20)]])
        if len(parts) == 4:
            it = items.get(parts[3])
            return self.send_json(200, public(it)) if it else self.send_json(404, {"error": "not found"})
        rows = list(items.values())
        if q.get("ParentId"):
            rows = [i for i in rows if i["ParentId"] == q["ParentId"]]
        elif q.get("Recursive", "").lower() != "true":
            rows = [i for i in rows if i["ParentId"] is None]
        if q.get("IncludeItemTypes"):
            rows = [i for i in rows if i["Type"] in q["IncludeItemTypes"].split(",")]
        if q.get("searchTerm"):
            rows = [i for i in rows if q["searchTerm"].lower() in i["Name"].lower()]
        rows.sort(key=sort_key(q.get("SortBy", "SortName").split(",")))
        total = len(rows)
        start = int(q.get("StartIndex") or 0)
        rows = rows[start:start + int(q.get("Limit") or 100000)]
        self.send_json(200, {"Items": [public(i) for i in rows], "TotalRecordCount": total, "StartIndex": start})


def main():
    addr, port = (sys.argv[1] if len(sys.argv) > 1 else "0.0.0.0"), int(sys.argv[2] if len(sys.argv) > 2 else 8096)
    httpd = ThreadingHTTPServer((addr, port), Handler)
    httpd.daemon_threads = True
    httpd.serve_forever()


if __name__ == "__main__":
    main()
