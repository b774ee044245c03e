#!/usr/bin/env python3
"""Stand-in for the download engine that the app boots and calls under /api/ (the real engine is
not part of this project). A small HTTP server on loopback that does the real work for each call
the app makes:

  GET  /api/settings        the saved settings          POST /api/settings       save them
  POST /api/probe           fetch the page at a link: title, author, cover, video and image URLs
  POST /api/downloads/add   fetch a URL into FOLDER/downloads, with the saved workers and retries
  GET  /api/downloads       every task: id, name, status, size, downloaded, speed, error
  GET  /                    a plain page for the classic UI's WebView; other paths serve FOLDER's files

Usage: python3 stubs/engine.py PORT FOLDER
"""
import json
import mimetypes
import os
import re
import sys
import threading
import time
import urllib.parse
import urllib.request
import uuid
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, FOLDER = int(sys.argv[1]), os.path.abspath(sys.argv[2])
SETTINGS = os.path.join(FOLDER, "settings.json")
PAGE = """<!doctype html><meta charset="utf-8"><title>Zhexi</title>
<h1>Zhexi 引擎（替身）</h1><p id="targets"></p>
<script>if (window.ZxAudio) targets.textContent = '导出格式：' + ZxAudio.supportedTargets();</script>"""

tasks = []
running = 0
slots = threading.Condition()


def load_settings():
    try:
        with open(SETTINGS, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


class Page(HTMLParser):
    """Collects a page's title, author, cover and the video and image URLs it holds."""

    def __init__(self, base):
        super().__init__()
        self.base, self.meta, self.items, self.title, self.in_title, self.poster = base, {}, [], "", False, ""

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        if tag == "title":
            self.in_title = True
        elif tag == "meta":
            self.meta[a.get("property") or a.get("name") or ""] = a.get("content") or ""
        elif tag == "video" and a.get("poster"):
            self.poster = self.poster or urllib.parse.urljoin(self.base, a["poster"])
        if tag in ("video", "source", "img") and a.get("src"):
            url = urllib.parse.urljoin(self.base, a["src"])
            if all(i["url"] != url for i in self.items):
                name = os.path.basename(urllib.parse.urlparse(url).path) or "media%d" % (len(self.items) + 1)
                self.items.append({"type": "image" if tag == "img" else "video", "quality": "",
                                   "size": 0, "name": name, "url": url})

    def handle_endtag(self, tag):
        if tag == "title":
            self.in_title = False

    def handle_data(self, data):
        if self.in_title:
            self.title += data


def probe(text):
    found = re.search(r"https?://\S+", text or "")
    if not found:
        return {"ok": False, "error": "没有找到链接"}
    url = found.group(0)
    try:
        with urllib.request.urlopen(url, timeout=20) as r:
            if "html" not in r.headers.get("Content-Type", ""):
                return {"ok": False, "error": "链接不是网页：" + r.headers.get("Content-Type", "")}
            page = Page(r.geturl())
            page.feed(r.read().decode(r.headers.get_content_charset() or "utf-8", "replace"))
    except Exception as e:
        return {"ok": False, "error": "打开链接失败：%s" % e}
    if not page.items:
        return {"ok": False, "error": "页面里没有视频或图片"}
    images = [i["url"] for i in page.items if i["type"] == "image"]
    cover = page.meta.get("og:image") or page.poster or (images[0] if images else "")
    return {"ok": True, "title": (page.meta.get("og:title") or page.title).strip(),
            "author": page.meta.get("author", ""), "createTime": "", "duration": "",
            "cover": cover and urllib.parse.urljoin(page.base, cover),
            "items": page.items, "hint": ""}


def download(task, headers):
    """Waits for one of the saved number of workers, then fetches with the saved retries."""
    global running
    with slots:
        slots.wait_for(lambda: running < task["workers"])
        running += 1
    path = os.path.join(FOLDER, "downloads", task["id"] + "-" + re.sub(r"[/\\\0]", "_", task["name"]))
    try:
        for attempt in range(task["retries"] + 1):
            task.update(status="running", error="", downloaded=0, speed=0)
            try:
                with urllib.request.urlopen(urllib.request.Request(task["url"], headers=headers), timeout=30) as r, \
                        open(path, "wb") as out:
                    task["size"] = int(r.headers.get("Content-Length") or 0)
                    start = time.time()
                    while chunk := r.read(64 * 1024):
                        out.write(chunk)
                        task["downloaded"] += len(chunk)
                        task["speed"] = int(task["downloaded"] / max(time.time() - start, 0.001))
                task.update(status="done", size=task["size"] or task["downloaded"], speed=0)
                return
            except Exception as e:
                task.update(status="error", error=str(e), speed=0, attempts=attempt + 1)
    finally:
        with slots:
            running -= 1
            slots.notify_all()


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path
        if path == "/api/settings":
            return self.answer(200, {"ok": True, "settings": load_settings()})
        if path == "/api/downloads":
            return self.answer(200, {"ok": True, "tasks": [dict(t) for t in list(tasks)]})
        if path == "/":
            return self.answer(200, PAGE.encode(), "text/html; charset=utf-8")
        file = os.path.normpath(os.path.join(FOLDER, urllib.parse.unquote(path).lstrip("/")))
        if not file.startswith(FOLDER + os.sep) or not os.path.isfile(file):
            return self.answer(404, {"ok": False, "error": "没有这个文件"})
        with open(file, "rb") as f:
            self.answer(200, f.read(), mimetypes.guess_type(file)[0] or "application/octet-stream")

    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.answer(400, {"ok": False, "error": "请求不是 JSON"})
        if self.path == "/api/settings":
            with open(SETTINGS, "w", encoding="utf-8") as f:
                json.dump({**load_settings(), **req}, f, ensure_ascii=False)
            return self.answer(200, {"ok": True})
        if self.path == "/api/probe":
            return self.answer(200, probe(req.get("url")))
        if self.path == "/api/downloads/add":
            if not req.get("url"):
                return self.answer(400, {"ok": False, "error": "缺少 url"})
            s = load_settings()
            task = {"id": uuid.uuid4().hex[:12], "url": req["url"], "platform": req.get("platform", ""),
                    "name": req.get("name") or os.path.basename(urllib.parse.urlparse(req["url"]).path) or "download",
                    "status": "queued", "size": 0, "downloaded": 0, "speed": 0, "error": "",
                    "workers": max(1, int(s.get("workers", 4))), "retries": max(0, int(s.get("retries", 1)))}
            tasks.append(task)
            threading.Thread(target=download, args=(task, req.get("headers") or {}), daemon=True).start()
            return self.answer(200, {"ok": True, "id": task["id"]})
        self.answer(404, {"ok": False, "error": "未知接口 " + self.path})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    os.makedirs(os.path.join(FOLDER, "downloads"), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("engine stand-in on http://127.0.0.1:%d, folder %s" % (PORT, FOLDER), flush=True)
    server.serve_forever()
