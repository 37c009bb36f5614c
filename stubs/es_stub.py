#!/usr/bin/env python3
"""Stand-in for Elasticsearch (not the real server), for trying the server-log query here.
Keeps documents in memory: PUT or POST /{index}/_doc[/{id}] stores one; GET or POST /{index}/_search
answers in Elasticsearch's shape over the matching indices (* as a wildcard), filtered by q
(space-separated terms, field:value or a bare word, case-insensitive substring, any term matching),
then from and size.  Usage: python3 stubs/es_stub.py 9200"""
import fnmatch
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

indices = {}


def matches(source, term):
    field, sep, value = term.partition(":")
    values = [source.get(field)] if sep else list(source.values())
    needle = (value if sep else term).lower()
    return any(v is not None and needle in str(v).lower() for v in values)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if len(parts) in (2, 3) and parts[1] == "_doc" and self.command in ("PUT", "POST"):
            doc_id = parts[2] if len(parts) == 3 else uuid.uuid4().hex
            indices.setdefault(parts[0], {})[doc_id] = json.loads(body)
            return self.answer(201, {"_index": parts[0], "_id": doc_id, "result": "created"})
        if len(parts) == 2 and parts[1] == "_search" and self.command in ("GET", "POST"):
            params = {k: v[0] for k, v in parse_qs(url.query).items()}
            terms = params.get("q", "").split()
            hits = [{"_index": name, "_id": doc_id, "_score": 1.0, "_source": source}
                    for name in sorted(indices) if fnmatch.fnmatchcase(name, parts[0])
                    for doc_id, source in indices[name].items()
                    if not terms or any(matches(source, t) for t in terms)]
            start = int(params.get("from", 0))
            page = hits[start:start + int(params.get("size", 10))]
            return self.answer(200, {"took": 0, "timed_out": False,
                                     "hits": {"total": {"value": len(hits), "relation": "eq"}, "hits": page}})
        self.answer(404, {"error": "no handler for " + self.command + " " + url.path, "status": 404})

    do_GET = do_POST = do_PUT = handle_request


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
