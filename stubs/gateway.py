#!/usr/bin/env python3
"""Stand-in for the FenvaBex gateway that Zerocode talks to, for runs by hand on this machine.
GET /api/models and GET /api/skills[?chat_id=..] serve gateway-data.json beside this file;
POST /api/skills/<id> with {"enabled": .., "chat_id": ..} switches a skill for that chat, kept in
memory until the stub stops. Usage: python3 stubs/gateway.py PORT"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "gateway-data.json")) as f:
    DATA = json.load(f)
SWITCHED = {}  # chat id ("" without one) -> {skill id: enabled}


class Gateway(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/models":
            return self.answer(200, {"models": DATA["models"]})
        if url.path == "/api/skills":
            switched = SWITCHED.get(parse_qs(url.query).get("chat_id", [""])[0], {})
            return self.answer(200, {"skills": [dict(s, enabled=switched.get(s["id"], s["enabled"])) for s in DATA["skills"]]})
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        skill = urlparse(self.path).path.removeprefix("/api/skills/")
        if skill not in {s["id"] for s in DATA["skills"]}:
            return self.answer(404, {"error": "unknown skill"})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        SWITCHED.setdefault(body.get("chat_id") or "", {})[skill] = bool(body.get("enabled"))
        self.answer(200, {"id": skill, "enabled": bool(body.get("enabled"))})


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Gateway).serve_forever()
