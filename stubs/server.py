#!/usr/bin/env python3
"""Replacement for the two servers the app calls, which can't be had here: the scans server
(https://scans.example) and the hotspots server (https://hotspots.example). It serves HTTPS for
both names on 127.0.0.1:443 with the self-signed certificate in this folder, and keeps in memory
the access points contributed to it.

  python3 stubs/server.py              serve until stopped
  python3 stubs/server.py CMD ARGS...  serve while CMD runs, then exit with its code
"""
import json
import math
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
NEARBY_METRES = 5000
access_points = {}  # BSSID -> the fields the nearby search answers with
lock = threading.Lock()


def security(capabilities):
    if "WEP" in capabilities:
        return "WEP"
    if "WPA" in capabilities or "RSN" in capabilities:
        return "WPA"
    return "Open"


def contribute(items):
    """Keeps each scanned access point of the log items with the location it was seen at."""
    found = []
    for item in items:
        location = item["data"]["location"]
        for scan in item["data"]["scans"]:
            found.append((scan["BSSID"], {
                "latitude": float(location["latitude"]),
                "longitude": float(location["longitude"]),
                "SSID_STR": scan["SSID"],
                "ssid": scan["SSID"],
                "security": security(scan["capabilities"]),
            }))
    with lock:
        access_points.update(found)


def distance(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2 +
         math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


def nearby(lat, lon):
    with lock:
        return [ap for ap in access_points.values()
                if distance(lat, lon, ap["latitude"], ap["longitude"]) <= NEARBY_METRES]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json"):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if url.path == "/contributescans.php":
            try:
                contribute(json.loads(body))
                self.answer(200, json.dumps({"success": True}))
            except (ValueError, KeyError, TypeError):
                self.answer(200, json.dumps({"success": False}))
        elif url.path == "/" and self.headers.get("Host", "").startswith("scans.example"):
            self.answer(200, "https://scans.example", "text/plain")
        else:
            self.answer(404, "not found", "text/plain")

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/aNearbyHotspots.php":
            try:
                lat, lon = (float(v) for v in parse_qs(url.query)["ll"][0].split(","))
                valid = -90 <= lat <= 90 and -180 <= lon <= 180
            except (KeyError, ValueError):
                valid = False
            if not valid:
                return self.answer(400, "ll=LAT,LON within range is needed", "text/plain")
            self.answer(200, json.dumps(nearby(lat, lon)))
        else:
            self.answer(404, "not found", "text/plain")


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "server.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    if len(sys.argv) == 1:
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.call(sys.argv[1:]))


if __name__ == "__main__":
    main()
