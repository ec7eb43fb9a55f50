"""Stand-in CAS server for trying the console proxy on this machine; not a real sign-in service.

Serves the CAS 2.0 calls that the proxy's CAS client makes, under the prefix /cas:
  GET  /cas/login?service=URL            a sign-in form
  POST /cas/login                        checks the user against cas_users.json and redirects
                                         to the service with ticket=ST-...
  GET  /cas/serviceValidate?ticket=&service=
                                         the CAS 2.0 answer: cas:user and the attribute userInfo
                                         (that user's JSON), or a failure for an unknown, used or
                                         mismatched ticket. A ticket is good once.
Usage: python3 stubs/cas_server.py [port]   (default 8090, loopback only)
"""
import html
import http.server
import json
import os
import secrets
import sys
import threading
from urllib.parse import parse_qs, urlencode, urlsplit
from xml.sax.saxutils import escape

USERS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'cas_users.json')
PREFIX = '/cas'
tickets = {}  # ticket -> (service, user name); removed when validated
lock = threading.Lock()

FORM = '''<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Sign in</title></head><body>
<form method="post" action="{prefix}/login">
<input type="hidden" name="service" value="{service}">
<p>User <input name="username"></p>
<p>Password <input type="password" name="password"></p>
<p>{message}<button type="submit">Sign in</button></p>
</form></body></html>'''


def load_users():
    with open(USERS_FILE, encoding='utf-8') as f:
        return json.load(f)


def validation_answer(ticket, service):
    with lock:
        issued = tickets.pop(ticket, None)
    if issued is None or issued[0] != service:
        return ('<cas:serviceResponse xmlns:cas="http://www.yale.edu/tp/cas">'
                '<cas:authenticationFailure code="INVALID_TICKET">Ticket %s not recognized'
                '</cas:authenticationFailure></cas:serviceResponse>' % escape(ticket))
    name = issued[1]
    user_info = json.dumps(load_users()[name]['userInfo'], ensure_ascii=False)
    return ('<cas:serviceResponse xmlns:cas="http://www.yale.edu/tp/cas">'
            '<cas:authenticationSuccess><cas:user>%s</cas:user><cas:attributes>'
            '<cas:userInfo>%s</cas:userInfo></cas:attributes></cas:authenticationSuccess>'
            '</cas:serviceResponse>' % (escape(name), escape(user_info)))


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, status, body, content_type, location=None):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type + '; charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        if location:
            self.send_header('Location', location)
        self.end_headers()
        self.wfile.write(data)

    def form(self, service, message=''):
        self.send(200, FORM.format(prefix=PREFIX, service=html.escape(service), message=message),
                  'text/html')

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == PREFIX + '/login':
            self.form(query.get('service', ''))
        elif url.path == PREFIX + '/serviceValidate':
            self.send(200, validation_answer(query.get('ticket', ''), query.get('service', '')),
                      'application/xml')
        else:
            self.send(404, 'Not found', 'text/plain')

    def do_POST(self):
        if urlsplit(self.path).path != PREFIX + '/login':
            self.send(404, 'Not found', 'text/plain')
            return
        length = int(self.headers.get('Content-Length') or 0)
        fields = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8')).items()}
        name, service = fields.get('username', ''), fields.get('service', '')
        user = load_users().get(name)
        if user is None or not secrets.compare_digest(user['password'], fields.get('password', '')):
            self.form(service, 'Wrong user or password. ')
            return
        ticket = 'ST-' + secrets.token_hex(16)
        with lock:
            tickets[ticket] = (service, name)
        separator = '&' if '?' in service else '?'
        self.send(302, '', 'text/plain', service + separator + urlencode({'ticket': ticket}))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
