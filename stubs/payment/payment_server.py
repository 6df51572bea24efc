#!/usr/bin/env python3
"""Stand-in for the card payment processor that CreditCardProcessor posts its SOAP sales to.

It listens on this machine and answers the two calls the app makes at
/Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx:
- SaleKeyed (keyed card): approved when the merchant name, key and site id are the ones given
  here, the card number passes the Luhn check and the expiry date (MMYY) is not past;
- Sale (swiped card): the tracks are encrypted by the reader and can't be read here, so it is
  approved when the merchant matches and the tracks and KSN are well-formed hex of the lengths
  the app sends (whole 8-byte blocks, a 10-byte KSN).
An approval returns the masked card number, a token, an authorisation code and "APPROVED"; any
other request gets "DECLINED" with the reason.

  python3 stubs/payment/payment_server.py --name NAME --key KEY --site SITE [--port 8443]

Point the merchant service URL setting (MWInfo) at http://127.0.0.1:PORT.
"""
import argparse
import datetime
import re
import secrets
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, HTTPServer
from xml.sax.saxutils import escape

PATH = "/Merchantware/ws/RetailTransaction/v4/CreditIDTechEnhanced.asmx"
NS = "http://schemas.merchantwarehouse.com/merchantware/40/CreditIDTechEnhanced/"
HEX = re.compile(r"^([0-9a-fA-F]{16})+$")


def luhn(number):
    if not number.isdigit() or len(number) < 12:
        return False
    total = 0
    for i, digit in enumerate(reversed(number)):
        d = int(digit) * (2 if i % 2 else 1)
        total += d - 9 if d > 9 else d
    return total % 10 == 0


def expired(mmyy, today):
    if not re.fullmatch(r"\d{4}", mmyy or "") or not 1 <= int(mmyy[:2]) <= 12:
        return True
    return (2000 + int(mmyy[2:]), int(mmyy[:2])) < (today.year, today.month)


def sale(call, fields, merchant, today):
    """The result fields of one sale, or the reason it is declined."""
    if (fields.get("merchantName"), fields.get("merchantKey"), fields.get("merchantSiteId")) != merchant:
        return "Invalid merchant credentials"
    if call == "SaleKeyed":
        number = fields.get("cardNumber", "")
        if not luhn(number):
            return "Invalid card number"
        if expired(fields.get("expirationDate"), today):
            return "Card expired"
        masked = "*" * (len(number) - 4) + number[-4:]
    else:
        tracks = fields.get("encryptedTrack1", ""), fields.get("encryptedTrack2", "")
        if not all(HEX.match(t) for t in tracks) or not re.fullmatch(r"[0-9a-fA-F]{20}", fields.get("ksn", "")):
            return "Card data could not be read"
        masked = "************"
    return {"CardNumber": masked, "Token": secrets.token_hex(8), "AuthorizationCode": "%06d" % secrets.randbelow(10 ** 6),
            "ApprovalStatus": "APPROVED", "Amount": fields.get("amount", "")}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        call = (self.headers.get("SOAPAction") or "").strip('"').rsplit("/", 1)[-1]
        if self.path != PATH or call not in ("Sale", "SaleKeyed"):
            self.send_error(404)
            return
        try:
            request = ET.fromstring(body).find(".//{%s}%s" % (NS, call))
            fields = {child.tag.split("}")[-1]: (child.text or "") for child in request}
        except (ET.ParseError, TypeError):
            self.send_error(400)
            return
        result = sale(call, fields, self.server.merchant, datetime.date.today())
        if isinstance(result, str):
            result = {"ApprovalStatus": "DECLINED;1012;Declined:", "ErrorMessage": result}
        print(call, fields.get("invoiceNumber"), result["ApprovalStatus"], result.get("ErrorMessage", ""), flush=True)
        items = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in result.items() if v)
        reply = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope '
                 'xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
                 '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse></soap:Body></soap:Envelope>'
                 % (call, NS, call, items, call, call)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--name", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--site", required=True)
    parser.add_argument("--port", type=int, default=8443)
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.merchant = (args.name, args.key, args.site)
    print("payment processor stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
