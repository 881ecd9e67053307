"""Stand-in for the FHIR package server, for runs and tests on this machine only.

Serves the packages kept as folders in stubs/packages/<id>/<version>/package:
  GET /<id>/<version>  the package as a gzip tarball, packed on each request
  GET /<id>            {"name": id, "versions": {version: {"name": id, "version": version}}}
and 404 for any package it doesn't hold. Usage: python3 stubs/package_server.py (port 8765)
"""
import io
import json
import os
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PACKAGES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "packages")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [p for p in self.path.split("/") if p]
        folder = os.path.join(PACKAGES, *parts)
        if len(parts) not in (1, 2) or not os.path.isdir(folder):
            self.send_error(404)
        elif len(parts) == 2:
            body = io.BytesIO()
            with tarfile.open(fileobj=body, mode="w:gz") as tar:
                tar.add(os.path.join(folder, "package"), arcname="package")
            self.answer(body.getvalue(), "application/gzip")
        else:
            versions = {v: {"name": parts[0], "version": v} for v in sorted(os.listdir(folder))}
            body = json.dumps({"name": parts[0], "versions": versions}).encode()
            self.answer(body, "application/json")

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
