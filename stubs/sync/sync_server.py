#!/usr/bin/env python3
"""Stand-in for the desktop sync program that the app's BmobileSync screen talks to.

It listens on this machine (the app's SyncServer / SyncPort settings, port 49151 by default),
speaks the app's framing (--DATA--...--/DATA--, --COMMAND--name--/COMMAND--, --PING--/--PONG--),
sends the companies, the company record and the tables of the data file it is given, writes the
orders the app sends back into the output folder, and ends each session with ALLDONE.

  python3 stubs/sync/sync_server.py DATAFILE [--port 49151] [--out DIR] [--once]

The data file is JSON: {"companies": [...], "company": {...}, "tables": {"Customer": [rows]},
"preferences": [{"PreferencesID": ..., "OptionName": ..., "OptionValue": ...}]}; a row is an object
of column values. A row's desktop id (CustomerID, PreferencesID, ...) lets the app update it in
place.
"""
import argparse
import json
import os
import socket
import time
from xml.sax.saxutils import escape

DATA, DATA_END = "--DATA--", "--/DATA--"
COMMAND, COMMAND_END = "--COMMAND--", "--/COMMAND--"
PING, PONG = "--PING--", "--PONG--"
CHUNK = 1900


class Link:
    def __init__(self, sock):
        self.sock = sock
        self.buffer = ""

    def send(self, command, data=None):
        out = ""
        for i in range(0, len(data or ""), CHUNK):
            out += DATA + data[i:i + CHUNK] + DATA_END
        self.sock.sendall((out + COMMAND + command + COMMAND_END).encode("utf-8"))

    def receive(self):
        """The next command and the data sent before it; pings are answered on the way."""
        data = ""
        while True:
            if self.buffer.startswith(PING):
                self.buffer = self.buffer[len(PING):]
                self.sock.sendall(PONG.encode())
            elif self.buffer.startswith(PONG):
                self.buffer = self.buffer[len(PONG):]
            elif self.buffer.startswith(DATA) and DATA_END in self.buffer:
                end = self.buffer.index(DATA_END)
                data += self.buffer[len(DATA):end]
                self.buffer = self.buffer[end + len(DATA_END):]
            elif self.buffer.startswith(COMMAND) and COMMAND_END in self.buffer:
                end = self.buffer.index(COMMAND_END)
                command = self.buffer[len(COMMAND):end]
                self.buffer = self.buffer[end + len(COMMAND_END):]
                return command, data
            else:
                chunk = self.sock.recv(65536)
                if not chunk:
                    raise EOFError("the app closed the link")
                self.buffer += chunk.decode("utf-8")

    def ask(self, command, data=None):
        """Sends a command and waits for the app's answer, which must be Complete."""
        self.send(command, data)
        answer, detail = self.receive()
        if answer != "Complete":
            raise RuntimeError("%s answered %s %s" % (command, answer, detail))
        return detail


def element(name, value):
    return "<%s>%s</%s>" % (name, escape(str(value)), name)


def record(name, row):
    return "<%s>%s</%s>" % (name, "".join(element(k, v) for k, v in row.items()), name)


def data_set(records):
    return "<NewDataSet>%s</NewDataSet>" % "".join(records)


def session(link, store, out_dir):
    hello, _ = link.receive()
    partial = "partial" in hello
    companies = "".join(record("QBCompanies", {"CompanyName": c}) for c in store["companies"])
    orders = link.ask("START", "<Companies>%s</Companies>" % companies)
    name = os.path.join(out_dir, "orders-%d.xml" % int(time.time() * 1000))
    with open(name, "w", encoding="utf-8") as f:
        f.write(orders)
    print("orders written to", name, flush=True)
    link.ask("CLEAR ORDERS")

    if not partial:
        link.ask("ERASEDATA")
        link.ask("ERASEPROFILE")
    tables = [record(table, row) for table, rows in store.get("tables", {}).items() for row in rows]
    if "company" in store:
        tables.append(record("Company", store["company"]))
    link.ask("EDITTABLE" if partial else "NEWTABLE", data_set(tables))
    if store.get("preferences"):
        link.ask("PREFERENCES", data_set(record("Preferences", p) for p in store["preferences"]))
    link.ask("ALLDONE")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("data")
    parser.add_argument("--port", type=int, default=49151)
    parser.add_argument("--out", default=".")
    parser.add_argument("--once", action="store_true", help="end after one session")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        store = json.load(f)
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", args.port))
    server.listen(1)
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    while True:
        sock, _ = server.accept()
        try:
            session(Link(sock), store, args.out)
        except Exception as e:
            print("session ended:", e, flush=True)
        finally:
            sock.close()
        if args.once:
            break


if __name__ == "__main__":
    main()
