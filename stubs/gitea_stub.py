"""Stand-in for a Gitea server's release API, for running gitea-releases where no Gitea can be had.

It serves only the two calls the program makes: creating a release and uploading an attachment to
it. State is kept in memory; uploaded files are written under --dir/<owner>/<repo>/<tag_name>/<name>.

    python3 stubs/gitea_stub.py --port 3000 --token secret --dir /tmp/gitea-uploads
"""
import argparse
import json
import os
import re
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RELEASES = re.compile(r"^/api/v1/repos/([^/]+)/([^/]+)/releases$")
ASSETS = re.compile(r"^/api/v1/repos/([^/]+)/([^/]+)/releases/(\d+)/assets$")


class State:
    def __init__(self, token, folder):
        self.token = token
        self.folder = folder
        self.releases = {}  # (owner, repo) -> {id: release}
        self.users = {}  # login -> id
        self.next_release_id = 1
        self.next_attachment_id = 1


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_multipart(body, content_type):
    """Splits a multipart/form-data body into {name: (filename, bytes)}, leaving the bytes as sent."""
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match:
        return {}
    parts = {}
    for chunk in body.split(b"--" + match.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk[2:].partition(b"\r\n\r\n")
        disposition = re.search(rb'name="([^"]*)"(?:; filename="([^"]*)")?', head)
        if disposition:
            filename = disposition.group(2).decode() if disposition.group(2) is not None else None
            parts[disposition.group(1).decode()] = (filename, data[:-2] if data.endswith(b"\r\n") else data)
    return parts


class Handler(BaseHTTPRequestHandler):
    state = None

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        releases, assets = RELEASES.match(self.path), ASSETS.match(self.path)
        if not releases and not assets:
            return self.reply(404, {"message": "not found"})
        if self.headers.get("Authorization") != "token " + self.state.token:
            return self.reply(401, {"message": "token is required"})
        base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)
        if releases:
            self.create_release(base, releases.group(1), releases.group(2), body)
        else:
            self.create_attachment(base, assets.group(1), assets.group(2), int(assets.group(3)), body)

    def create_release(self, base, owner, repo, body):
        try:
            option = json.loads(body or b"{}")
        except ValueError:
            return self.reply(400, {"message": "invalid JSON"})
        tag = option.get("tag_name")
        if not tag:
            return self.reply(422, {"message": "tag_name is required"})
        repo_releases = self.state.releases.setdefault((owner, repo), {})
        if any(r["tag_name"] == tag for r in repo_releases.values()):
            return self.reply(409, {"message": "release %s already exists" % tag})
        release_id = self.state.next_release_id
        self.state.next_release_id += 1
        url = "%s/api/v1/repos/%s/%s/releases/%d" % (base, owner, repo, release_id)
        created = now()
        release = {
            "id": release_id,
            "tag_name": tag,
            "target_commitish": option.get("target_commitish"),
            "name": option.get("name"),
            "body": option.get("body"),
            "draft": bool(option.get("draft")),
            "prerelease": bool(option.get("prerelease")),
            "created_at": created,
            "published_at": created,
            "url": url,
            "html_url": "%s/%s/%s/releases/tag/%s" % (base, owner, repo, tag),
            "tarball_url": "%s/%s/%s/archive/%s.tar.gz" % (base, owner, repo, tag),
            "zipball_url": "%s/%s/%s/archive/%s.zip" % (base, owner, repo, tag),
            "upload_url": url + "/assets",
            "author": {"id": self.state.users.setdefault(owner, len(self.state.users) + 1), "login": owner},
            "assets": [],
        }
        repo_releases[release_id] = release
        self.reply(201, release)

    def create_attachment(self, base, owner, repo, release_id, body):
        release = self.state.releases.get((owner, repo), {}).get(release_id)
        if release is None:
            return self.reply(404, {"message": "release %d not found" % release_id})
        parts = parse_multipart(body, self.headers.get("Content-Type"))
        if "attachment" not in parts:
            return self.reply(400, {"message": "attachment is required"})
        filename, data = parts["attachment"]
        name = parts["name"][1].decode() if "name" in parts else filename
        folder = os.path.join(self.state.folder, owner, repo, release["tag_name"])
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name), "wb") as out:
            out.write(data)
        attachment_uuid = str(uuid.uuid4())
        attachment = {
            "id": self.state.next_attachment_id,
            "name": name,
            "size": len(data),
            "download_count": 0,
            "created_at": now(),
            "uuid": attachment_uuid,
            "browser_download_url": "%s/attachments/%s" % (base, attachment_uuid),
        }
        self.state.next_attachment_id += 1
        release["assets"].append(attachment)
        self.reply(201, attachment)

    def do_GET(self):
        self.reply(404, {"message": "not found"})

    do_PUT = do_PATCH = do_DELETE = do_GET


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--token", required=True)
    parser.add_argument("--dir", required=True)
    args = parser.parse_args()
    Handler.state = State(args.token, args.dir)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Gitea release API stand-in on http://127.0.0.1:%d, uploads under %s" % (args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
