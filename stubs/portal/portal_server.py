#!/usr/bin/env python3
"""Stand-in for the account portal that the login screen (PasswordEntry) signs in to.

It listens on this machine and answers the portal calls the app makes under its site URL
setting (the "Site" field, shown by a long press on the login screen's logo):
- GET  api/accountinfo?email=..&password=..  the account's subscription (IsTrial, EndDate,
       Status) for an e-mail in the accounts file, 404 for any other; the password comes
       encrypted by the app and is checked by the token request instead;
- POST token  (grant_type=password, username, password)  an access token when the e-mail and
       password match an account, else a refusal;
- api/license and api/license/Update  always refused: this stand-in grants no device licence,
       so a login ends at the licence check.

  python3 stubs/portal/portal_server.py ACCOUNTS.json [--port 8088]

The accounts file is JSON: [{"email": ..., "password": ..., "IsTrial": false,
"EndDate": "2027-12-31T00:00:00", "Status": "Active"}]. Point the site URL at
http://127.0.0.1:PORT.
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

REFUSED = "This device has no licence for this account."


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type="application/json"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self, email):
        return next((a for a in self.server.accounts if a["email"].lower() == (email or "").lower()), None)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/api/accountinfo":
            account = self.account(query.get("email"))
            if account is None:
                self.reply(404, "")
            else:
                self.reply(200, json.dumps({k: account[k] for k in ("IsTrial", "EndDate", "Status")}))
        elif url.path.lower().startswith("/api/license"):
            self.reply(403, REFUSED, "text/plain")
        else:
            self.reply(404, "")

    def do_POST(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        if url.path == "/token":
            account = self.account(form.get("username"))
            if form.get("grant_type") == "password" and account and account["password"] == form.get("password"):
                self.reply(200, json.dumps({"access_token": secrets.token_hex(16), "token_type": "bearer"}))
            else:
                self.reply(400, "The user name or password is incorrect.", "text/plain")
        elif url.path.lower().startswith("/api/license"):
            self.reply(403, REFUSED, "text/plain")
        else:
            self.reply(404, "")

    def log_message(self, fmt, *args):
        print(fmt % args, flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("accounts")
    parser.add_argument("--port", type=int, default=8088)
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.accounts) as f:
        server.accounts = json.load(f)
    print("portal stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
