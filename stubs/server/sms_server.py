#!/usr/bin/env python3
"""Stand-in for the app's server, for the inline SMS reply: POST /api/call with
{"fn":"sendSms","args":[{"to","from","body"}]} and "Authorization: Bearer <token>".
It checks the token and the call, records the message it would send (one JSON line
"SENT {...}" on stdout) and answers 200 {"ok":true}; a wrong token gets 401, a bad call 400.

Start it by hand: python3 stubs/server/sms_server.py PORT TOKEN   (listens on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/api/call":
            return self.answer(404, {"error": "not found"})
        if self.headers.get("Authorization") != "Bearer " + self.server.token:
            return self.answer(401, {"error": "bad token"})
        try:
            call = json.loads(raw)
            message = call["args"][0]
            if call["fn"] != "sendSms" or not all(isinstance(message.get(k), str) for k in ("to", "from", "body")):
                raise ValueError("not a sendSms call")
            if not message["to"] or not message["body"]:
                raise ValueError("no recipient or body")
        except (ValueError, KeyError, IndexError, TypeError, AttributeError) as e:
            return self.answer(400, {"error": str(e)})
        print("SENT " + json.dumps({k: message[k] for k in ("to", "from", "body")}), flush=True)
        self.answer(200, {"ok": True})

    def log_message(self, *args):
        pass


def main():
    port, token = int(sys.argv[1]), sys.argv[2]
    server = HTTPServer(("127.0.0.1", port), Handler)
    server.token = token
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
