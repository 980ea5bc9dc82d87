#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had: calling home, the subscription's
registration, the cloud's upload and download, and the cloud's account pages.

    python3 stubs/server.py [--port 8765] [--data FILE]

then point the app's "server" setting at the address it prints. As a licence server it always
refuses: it never sends an R or a sales action. FILE (JSON) holds what its operator adds to
calling home: {"actions": [{"DO": "message", "V": ["3", "Titel", "Text"]}, ...]} for messages,
kill and update actions; without such an action calling home answers ok. The cloud keeps the
bookmarks of each identifier in memory while it runs."""

import argparse
import datetime
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

READINGS = ['Genesis 1,1-8', 'Psalm 23', 'Matthäus 5,1-12', 'Johannes 3,1-21', 'Johannes 4,1-6', '1 Petrus 4,7-11']
FIELDS = ['ID', 'title', 'wordIndex', 'html', 'key1', 'lastModified', 'createdOn']
REFUSED = ('R', 'sales')
clouds = {}


def calendar():
    today = datetime.date.today()
    return {'expires': str(today + datetime.timedelta(days=30)),
            'readings': [{'date': str(today + datetime.timedelta(days=d)), 'ref': READINGS[(d + 3) % len(READINGS)]}
                         for d in range(-3, 11)]}


def calling_home(data_file):
    actions = []
    if data_file:
        with open(data_file, encoding='utf-8') as f:
            actions = [a for a in json.load(f).get('actions', []) if a['DO'] not in REFUSED]
    if all(a['DO'] == 'update' for a in actions):
        actions.append({'DO': 'ok', 'V': []})
    actions.insert(0, {'DO': 'calendar', 'V': [json.dumps(calendar())]})
    return '<XML>' + ''.join('<A><DO>%s</DO>%s</A>' % (escape(a['DO']), ''.join(
        '<V>%s</V>' % escape(v if isinstance(v, str) else json.dumps(v)) for v in a['V'])) for a in actions) + '</XML>'


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind):
        data = body.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        query = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}
        identifier = query.get('identifier', '')
        if 'do_upload' in query:
            posted = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or '{}')
            status = str(int(clouds.get(identifier, {}).get('lastStatus', '0')) + 1)
            clouds[identifier] = {'lastStatus': status, 'bookmarks': posted.get('bookmarks') or []}
            self.answer('ok', 'text/html')
        elif 'do_download' in query:
            cloud = clouds.setdefault(identifier, {'lastStatus': '1', 'bookmarks': []})
            rows = [{f: str(row.get(f) or '') for f in FIELDS} for row in cloud['bookmarks']]
            self.answer(json.dumps({'lastStatus': cloud['lastStatus'], 'bookmarks': rows}), 'application/json')
        elif 'do_buy' in query:
            self.answer('<XML></XML>', 'text/xml')
        elif 'do_register' in query or 'go_to' in query:
            self.answer('<html><head><meta charset="utf-8"></head><body><h3>Die Cloud</h3>'
                        '<p>Die Anmeldung und Registrierung f&uuml;r die Cloud sind auf diesem Server nicht verf&uuml;gbar.</p>'
                        '</body></html>', 'text/html')
        else:
            self.answer(calling_home(self.server.data_file), 'text/xml')

    do_POST = do_GET


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the app server')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--data', help='JSON file with the actions that calling home adds')
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.data_file = args.data
    print('listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
