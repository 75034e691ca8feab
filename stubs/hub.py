# Stand-in for the PC Hub, the desktop program that the app syncs with; the real one can't be had here.
# Keeps every device's sessions in memory and computes today's reality from them.
# Usage: python3 stubs/hub.py --port 8765 --name "Office PC"
import argparse
import datetime
import json
import socket
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MARKER = "PriveTia Reality Hub"
devices = {}  # device_id -> {"type": ..., "sessions": [(start_ts, end_ts), ...]}


def union(intervals):
    merged = []
    for start, end in sorted(i for i in intervals if i[1] > i[0]):
        if merged and start <= merged[-1][1]:
            merged[-1][1] = max(merged[-1][1], end)
        else:
            merged.append([start, end])
    return merged


def length(intervals):
    return sum(end - start for start, end in intervals)


def format_mins(seconds):
    # Half-up rounding to the minute, as the app's Math.round does.
    mins = int(seconds / 60 + 0.5)
    return f"{mins // 60}h {mins % 60}m" if mins >= 60 else f"{mins}m"


def reality():
    today = datetime.date.today()
    day_start = time.mktime(today.timetuple())
    day_end = day_start + 86400

    def today_part(kind_is_phone):
        return union(
            (max(s, day_start), min(e, day_end))
            for d in devices.values() if (d["type"] == "android") == kind_is_phone
            for s, e in d["sessions"]
        )

    phone, pc = today_part(True), today_part(False)
    true_sec = length(union(phone + pc))
    # Each union has no inner overlap, so what the two share is counted twice in their sum.
    overlap_sec = length(phone) + length(pc) - true_sec
    ssi = round(100 * overlap_sec / true_sec, 1) if true_sec > 0 else 0
    color = "#30D158" if ssi < 10 else "#FF9F0A" if ssi < 25 else "#FF453A"
    return {
        "date": today.strftime("%Y-%m-%d"),
        "true_exposure_formatted": format_mins(true_sec),
        "second_screening_formatted": format_mins(overlap_sec),
        "ssi_percent": ssi,
        "ssi_color": color,
    }


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/api/status":
            self.send_json(200, {"service": MARKER, "pc_name": self.server.pc_name})
        else:
            self.send_json(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/api/sync":
            self.send_json(404, {"error": "not found"})
            return
        try:
            payload = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            device_id = payload["device_id"]
            replace_from = float(payload.get("replace_day_start_ts", 0))
            new = [(float(s["start_ts"]), float(s["end_ts"])) for s in payload.get("sessions", [])]
        except (ValueError, KeyError, TypeError):
            self.send_json(400, {"error": "body must be the app's sync JSON"})
            return
        device = devices.setdefault(device_id, {"sessions": []})
        device["type"] = payload.get("device_type", "")
        device["sessions"] = [s for s in device["sessions"] if s[0] < replace_from] + new
        print(f"sync from {payload.get('device_name', '')} ({device_id}): {len(new)} sessions", flush=True)
        self.send_json(200, {"pc_name": self.server.pc_name, "reality": reality()})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the PC Hub")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--name", default=socket.gethostname())
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.pc_name = args.name
    print(f"PC Hub stand-in '{args.name}' on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
