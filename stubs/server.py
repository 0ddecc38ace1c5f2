#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: serves /mmapp/api.php on the port
that res/values/settings.xml's base_domain names (8089) and answers each request with a JSON
object made from what it was sent. A pushregister's form is kept for its devId and shown again
on that device's next pushregister. Run: python3 stubs/server.py [port]"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

registered = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, form):
        url = urlsplit(self.path)
        if url.path != "/mmapp/api.php":
            self.send_error(404)
            return
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        body = {"r": query.pop("r", ""), "query": query}
        if body["r"] == "pushregister":
            device = query.get("devId", "")
            body["registered_before"] = registered.get(device)
            registered[device] = form
            body["form"] = form
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        posted = parse_qs(self.rfile.read(length).decode(), keep_blank_values=True)
        self.answer({k: v[-1] for k, v in posted.items()})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
