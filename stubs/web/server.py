#!/usr/bin/env python3
"""Stand-in for the app's outside web servers, run by stubs/up on the test host 198.51.100.2:443.

One HTTPS server answers for every catalogue-side host name, picked by the Host header (one certificate with
all names): the config documents and repository index, two CMS vod JSON APIs over data files, the media made
by ffmpeg at setup, the JS site's runtime and rule (web/js) and the HTML pages it reads (site.melvito.example,
rendered from data/cms.json), jar files (web/jar, run/jar), the part of
Bilibili's web API the BILI engine calls, TMDB search and images, and the app-update manifest with its release
files. Config documents may say {{md5:NAME}}, filled with the md5 of jar NAME. Every answer is computed from the data files and folders; nothing is canned. Python 3 stdlib only.
"""
import hashlib
import html
import json
import os
import re
import ssl
import struct
import sys
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
RUN = os.environ.get("STUBS_RUN", os.path.join(os.path.dirname(HERE), "run"))
sys.path.insert(0, os.path.dirname(HERE))
import httpbase  # noqa: E402
MEDIA = os.path.join(RUN, "media")
TYPES = {".m3u8": "application/vnd.apple.mpegurl", ".ts": "video/mp2t", ".mp4": "video/mp4", ".m4s": "video/iso.segment",
         ".m4a": "audio/mp4", ".jpg": "image/jpeg", ".png": "image/png", ".json": "application/json",
         ".js": "application/javascript", ".jar": "application/java-archive", ".html": "text/html; charset=utf-8",
         ".apk": "application/vnd.android.package-archive", ".txt": "text/plain; charset=utf-8"}


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def sha256(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return h.hexdigest()


def boxes(path):
    """Top-level MP4 boxes as (type, start, end-exclusive): used for DASH SegmentBase ranges."""
    out, pos, size = [], 0, os.path.getsize(path)
    with open(path, "rb") as f:
        while pos + 8 <= size:
            f.seek(pos)
            n, kind = struct.unpack(">I4s", f.read(8))
            if n == 1:
                n = struct.unpack(">Q", f.read(8))[0]
            elif n == 0:
                n = size - pos
            out.append((kind.decode("latin-1"), pos, pos + n))
            pos += n
    return out


# ---------------------------------------------------------------- CMS (MacCMS vod JSON API)

def cms(data, q):
    """ac=list: categories + brief page; ac=detail|videolist: full records by ids, word, type or page."""
    limit = int(data.get("limit", 20))
    vods = data["vods"]
    ac = q.get("ac", "")
    if ac not in ("list", "detail", "videolist"):
        return 400, {"code": 0, "msg": "bad ac"}
    if q.get("ids"):
        ids = [i for i in q["ids"].split(",") if i]
        vods = [v for v in vods if str(v["vod_id"]) in ids]
    else:
        if q.get("wd"):
            word = q["wd"].lower()
            vods = [v for v in vods if word in v["vod_name"].lower()]
        elif q.get("t"):
            vods = [v for v in vods if str(v["type_id"]) == q["t"]]
    total = len(vods)
    pg = max(1, int(q.get("pg") or 1))
    page = vods if q.get("ids") else vods[(pg - 1) * limit:pg * limit]
    classes = {c["type_id"]: c["type_name"] for c in data["class"]}
    rows = []
    for v in page:
        row = dict(v, type_name=classes.get(v["type_id"], ""))
        if ac == "list":
            row = {k: row[k] for k in ("vod_id", "vod_name", "type_id", "type_name", "vod_remarks", "vod_time",
                                       "vod_play_from") if k in row}
        rows.append(row)
    out = {"code": 1, "msg": "数据列表", "page": pg, "pagecount": max(1, -(-total // limit)), "limit": str(limit),
           "total": total, "list": rows}
    if ac == "list":
        out["class"] = data["class"]
    return 200, out


# ---------------------------------------------------------------- the JS site's web pages

def page_html(title, body):
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>%s</body></html>"
            % (html.escape(title), body))


def cards(vods):
    return "<ul class=\"vodlist\">" + "".join(
        "<li class=\"item\"><a class=\"thumb\" href=\"/vod/%d.html\" title=\"%s\"><img data-src=\"%s\"></a>"
        "<span class=\"remarks\">%s</span><h4 class=\"title\"><a href=\"/vod/%d.html\">%s</a></h4></li>"
        % (v["vod_id"], html.escape(v["vod_name"]), html.escape(v["vod_pic"]), html.escape(v["vod_remarks"]),
           v["vod_id"], html.escape(v["vod_name"])) for v in vods) + "</ul>"


def site_page(path, q):
    """HTML pages over data/cms.json, as a MacCMS-templated site shows them: home, type list, search, detail, play."""
    data = load("cms.json")
    vods, limit = data["vods"], int(data.get("limit", 20))

    def listing(title, rows, pg, link):
        more = pg * limit < len(rows)
        pager = "<div class=\"pager\">%s</div>" % ("<a class=\"next\" href=\"%s\">下一页</a>" % link(pg + 1) if more else "")
        return page_html(title, "<h2>%s</h2>" % html.escape(title) + cards(rows[(pg - 1) * limit:pg * limit]) + pager)
    if path in ("/", "/index.html"):
        nav = "".join("<li><a href=\"/type/%d/1.html\">%s</a></li>" % (c["type_id"], html.escape(c["type_name"]))
                      for c in data["class"])
        return page_html("首页", "<ul class=\"nav\">%s</ul>" % nav + cards(vods[:limit]))
    m = re.fullmatch(r"/type/(\d+)/(\d+)\.html", path)
    if m:
        rows = [v for v in vods if str(v["type_id"]) == m.group(1)]
        return listing("分类", rows, int(m.group(2)), lambda n: "/type/%s/%d.html" % (m.group(1), n))
    if path == "/search.html":
        word = q.get("wd", "")
        rows = [v for v in vods if word and word.lower() in v["vod_name"].lower()]
        return listing("搜索", rows, max(1, int(q.get("pg") or 1)),
                       lambda n: "/search.html?wd=%s&pg=%d" % (quote(word), n))
    m = re.fullmatch(r"/vod/(\d+)\.html", path)
    v = m and next((v for v in vods if str(v["vod_id"]) == m.group(1)), None)
    if v:
        lines = ""
        for li, (name, urls) in enumerate(zip(v["vod_play_from"].split("$$$"), v["vod_play_url"].split("$$$"))):
            eps = "".join("<li><a href=\"/play/%d-%d-%d.html\">%s</a></li>" % (v["vod_id"], li, ei, html.escape(e.split("$")[0]))
                          for ei, e in enumerate(urls.split("#")))
            lines += "<div class=\"line\"><h3>%s</h3><ul class=\"episodes\">%s</ul></div>" % (html.escape(name), eps)
        body = ("<div class=\"detail\"><img class=\"pic\" src=\"%s\"><h1>%s</h1><p class=\"year\">%s</p>"
                "<p class=\"area\">%s</p><p class=\"actor\">%s</p><p class=\"director\">%s</p>"
                "<div class=\"content\">%s</div></div>%s") % (tuple(
            html.escape(x) for x in (v["vod_pic"], v["vod_name"], v["vod_year"], v["vod_area"], v["vod_actor"],
                                     v["vod_director"], v["vod_content"])) + (lines,))
        return page_html(v["vod_name"], body)
    m = re.fullmatch(r"/play/(\d+)-(\d+)-(\d+)\.html", path)
    v = m and next((v for v in vods if str(v["vod_id"]) == m.group(1)), None)
    if v:
        try:
            ep = v["vod_play_url"].split("$$$")[int(m.group(2))].split("#")[int(m.group(3))]
        except IndexError:
            return None
        url = ep.split("$")[-1]
        return page_html(v["vod_name"], "<script>var player_data=%s;</script><video src=\"%s\"></video>"
                         % (json.dumps({"url": url, "from": v["vod_play_from"].split("$$$")[int(m.group(2))]}),
                            html.escape(url)))
    return None


# ---------------------------------------------------------------- TMDB

def tmdb_search(q, headers):
    key = q.get("api_key", "")
    auth = headers.get("Authorization", "")
    if not (re.fullmatch(r"[0-9a-fA-F]{32}", key) or (auth.startswith("Bearer ") and auth[7:].strip())):
        return 401, {"status_code": 7, "status_message": "Invalid API key: You must be granted a valid key.",
                     "success": False}
    words = q.get("query", "").lower().split()
    if not words:
        return 200, {"page": 1, "results": [], "total_pages": 1, "total_results": 0}
    hits = []
    for r in load("tmdb.json")["results"]:
        text = " ".join(r.get(k, "") for k in ("title", "name", "original_title", "original_name")).lower()
        if all(w in text for w in words):
            hits.append(r)
    hits.sort(key=lambda r: -r.get("popularity", 0))
    return 200, {"page": 1, "results": hits, "total_pages": 1, "total_results": len(hits)}


def tmdb_image(path):
    """/t/p/<size>/<file>: a file named in tmdb.json, served from the images made at setup."""
    m = re.fullmatch(r"/t/p/(w\d+|original)(/[\w.-]+)", path)
    if not m:
        return None
    names = set()
    for r in load("tmdb.json")["results"]:
        names.update(x for x in (r.get("poster_path"), r.get("backdrop_path")) if x)
    if m.group(2) not in names:
        return None
    big = m.group(1) == "original" or int(m.group(1)[1:]) >= 780
    return os.path.join(MEDIA, "img", "backdrop.jpg" if big else "poster.jpg")


# ---------------------------------------------------------------- Bilibili web API subset

def bili_brief(v):
    return {"bvid": v["bvid"], "title": v["title"], "pic": v["pic"], "desc": v["desc"], "pubdate": v["pubdate"],
            "owner": v["owner"]}


def bili(path, q):
    data = load("bili.json")
    videos = data["videos"]
    ok = lambda d: (200, {"code": 0, "message": "0", "ttl": 1, "data": d})
    if path == "/x/web-interface/search/type":
        word = q.get("keyword", "").lower()
        hits = [v for v in videos if word and word in v["title"].lower()]
        pn, ps = max(1, int(q.get("page") or 1)), int(q.get("page_size") or 20)
        emph = lambda t: re.sub("(?i)(" + re.escape(q.get("keyword", "")) + ")", r'<em class="keyword">\1</em>', t)
        result = [{"bvid": v["bvid"], "title": emph(v["title"]), "pic": v["pic"].replace("https:", ""),
                   "description": v["desc"], "author": v["owner"]["name"], "pubdate": v["pubdate"]}
                  for v in hits[(pn - 1) * ps:pn * ps]]
        return ok({"numPages": max(1, -(-len(hits) // ps)), "result": result})
    if path == "/x/web-interface/view":
        v = next((v for v in videos if v["bvid"] == q.get("bvid")), None)
        if v is None:
            return 200, {"code": -404, "message": "啥都木有", "ttl": 1}
        d = bili_brief(v)
        d["pages"] = [{"cid": p["cid"], "page": i + 1, "part": p["part"]} for i, p in enumerate(v["pages"])]
        return ok(d)
    if path == "/x/web-interface/popular":
        pn, ps = max(1, int(q.get("pn") or 1)), int(q.get("ps") or 20)
        return ok({"list": [bili_brief(v) for v in videos[(pn - 1) * ps:pn * ps]], "no_more": pn * ps >= len(videos)})
    if path == "/x/player/playurl":
        cid = q.get("cid", "")
        v = next((v for v in videos if any(str(p["cid"]) == cid for p in v["pages"])), None)
        if v is None:
            return 200, {"code": -404, "message": "啥都木有", "ttl": 1}
        part = next(p for p in v["pages"] if str(p["cid"]) == cid)
        return ok(bili_playurl(data, part))
    return None


def bili_playurl(data, part):
    """DASH answer over the fragmented MP4 files made at setup; ranges read from their boxes."""
    def stream(kind, info):
        f = os.path.join(MEDIA, "dash", info["file"])
        bx = boxes(f)
        moov = next(b for b in bx if b[0] == "moov")
        sidx = next(b for b in bx if b[0] == "sidx")
        init, index = "0-%d" % (moov[2] - 1), "%d-%d" % (sidx[1], sidx[2] - 1)
        codecs = info.get("codecs", "")
        with open(f, "rb") as fh:
            head = fh.read(moov[2])
        at = head.find(b"avcC")
        if at > 0:  # avc1.PPCCLL from the avcC record: profile, compatibility, level
            codecs = "avc1." + head[at + 5:at + 8].hex()
        url = "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/dash/%s?cid=%s" % (info["file"], part["cid"])
        s = {"baseUrl": url, "bandwidth": info["bandwidth"], "mimeType": kind + "/mp4", "codecs": codecs,
             "segment_base": {"initialization": init, "index_range": index}}
        if kind == "video":
            s.update(width=info["width"], height=info["height"], frameRate=info["frameRate"])
        return s
    dash = data["dash"]
    return {"dash": {"duration": part["duration"], "minBufferTime": 1.5,
                     "video": [stream("video", x) for x in dash["video"]],
                     "audio": [stream("audio", x) for x in dash["audio"]]}}


# ---------------------------------------------------------------- update manifest

def manifest():
    """data/updates.json with each release's size and sha256 filled in from its file in run/dl."""
    m = load("updates.json")
    for entry in m.values():
        if isinstance(entry, dict) and "file" in entry:
            f = os.path.join(RUN, "dl", entry.pop("file"))
            entry["size"], entry["sha256"] = os.path.getsize(f), sha256(f)
    return m


# ---------------------------------------------------------------- handler

class Handler(httpbase.Handler):
    server_version = "stub-web"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-",
                                      fmt % args))

    def send_file(self, path):
        super().send_file(path, TYPES.get(os.path.splitext(path or "")[1], "application/octet-stream"))

    def jar(self, name):
        p = self.under(os.path.join(RUN, "jar"), name)
        return p if p and os.path.isfile(p) else self.under(os.path.join(HERE, "jar"), name)

    def jar_md5(self, name):
        """{{md5:NAME}} in a config document: the md5 of the jar served as /jar/NAME."""
        with open(self.jar(name), "rb") as f:
            return hashlib.md5(f.read()).hexdigest()

    def under(self, root, rel):
        p = os.path.realpath(os.path.join(root, rel.lstrip("/")))
        return p if p.startswith(os.path.realpath(root) + os.sep) else None

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0].lower()
        url = urlsplit(self.path)
        path = url.path
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            self.route(host, path, q)
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # a data-file fault shows up as a 500 and in the log
            self.log_message("error %r", e)
            self.send_json(500, {"error": str(e)})

    def route(self, host, path, q):
        if host == "conf.melvito.example":
            if path.startswith("/js/"):
                return self.send_file(self.under(os.path.join(HERE, "js"), path[4:]))
            if path.startswith("/jar/"):
                return self.send_file(self.jar(path[5:]))
            doc = self.under(os.path.join(DATA, "configs"), path)
            if not doc or not os.path.isfile(doc):
                return self.send_file(None)
            with open(doc, encoding="utf-8") as f:
                text = re.sub(r"\{\{md5:([\w.-]+)\}\}", lambda m: self.jar_md5(m.group(1)), f.read())
            return self.send_text(200, text, TYPES.get(os.path.splitext(doc)[1], "text/plain; charset=utf-8"))
        if host in ("cms.melvito.example", "cms2.melvito.example"):
            if path.startswith("/broken/"):
                return self.send_json(500, {"code": 0, "msg": "database error"})
            if path.rstrip("/") != "/api.php/provide/vod":
                return self.send_json(404, {"code": 0, "msg": "not found"})
            code, obj = cms(load("cms.json" if host.startswith("cms.") else "cms2.json"), q)
            return self.send_json(code, obj)
        if host == "site.melvito.example":
            page = site_page(path, q)
            return self.send_text(200, page, TYPES[".html"]) if page else self.send_file(None)
        if host == "media.melvito.example":
            return self.send_file(self.under(MEDIA, path))
        if host == "api.themoviedb.org" and path == "/3/search/multi":
            return self.send_json(*tmdb_search(q, self.headers))
        if host == "image.tmdb.org":
            return self.send_file(tmdb_image(path))
        if host in ("api.bilibili.com", "www.bilibili.com"):
            r = bili(path, q)
            if r is not None:
                return self.send_json(*r)
            if host == "www.bilibili.com":
                return self.send_file(None)
        if host == "i0.hdslb.com" and path.startswith("/bfs/archive/"):
            names = {v["pic"].rsplit("/", 1)[1] for v in load("bili.json")["videos"]}
            return self.send_file(os.path.join(MEDIA, "img", "backdrop.jpg")
                                  if path.rsplit("/", 1)[1] in names else None)
        if host == "upos-sz-mirrorcos.bilivideo.com" and path.startswith("/upgcxcode/dash/"):
            return self.send_file(self.under(os.path.join(MEDIA, "dash"), path[len("/upgcxcode/dash/"):]))
        if host == "dl.lumiro.example":
            if path == "/android/stable.json":
                return self.send_json(200, manifest())
            if path.startswith("/android/"):
                return self.send_file(self.under(os.path.join(RUN, "dl"), path[len("/android/"):]))
        return self.send_json(404, {"error": "not found", "host": host, "path": path})


def main():
    addr, port = (sys.argv[1] if len(sys.argv) > 1 else "0.0.0.0"), int(sys.argv[2] if len(sys.argv) > 2 else 443)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "tls", "server.crt"), os.path.join(RUN, "tls", "server.key"))
    httpd = ThreadingHTTPServer((addr, port), Handler)
    httpd.daemon_threads = True
    # The handshake runs in each connection's own thread (first read), so a stalled client blocks no other.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
