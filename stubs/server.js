// Stand-in, on 127.0.0.1 only, for the three servers the SDK talks to, which cannot be had here:
// the config API, the socket.io "tavern" server and the log collector. Its state (served apps,
// channel members, received logs) lives in memory and in UPLOAD_DIR; it prints one JSON line per
// event (listening, handshake, upload) for tests to read.
// Settings, from the environment: PORT (config API and log collector, default 7301), TAVERN_PORTS
// (default 7302,7303), TAVERNS (the tavern URLs the config lists, default those ports), APPS
// (served app ids, default demo-app), UPLOAD_DIR (default stubs/uploads).
const http = require('http');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const env = process.env;
const host = '127.0.0.1';
const port = Number(env.PORT || 7301);
const tavernPorts = (env.TAVERN_PORTS || '7302,7303').split(',').map(Number);
const taverns = env.TAVERNS ? env.TAVERNS.split(',') : tavernPorts.map((p) => `http://${host}:${p}`);
const apps = new Set((env.APPS || 'demo-app').split(','));
const uploadDir = env.UPLOAD_DIR || path.join(__dirname, 'uploads');
fs.mkdirSync(uploadDir, { recursive: true });

const say = (event, fields) => console.log(JSON.stringify({ event, ...fields }));
const channels = new Map(); // channelId -> Map(uid -> socket)
let uploads = 0;

const api = http.createServer(async (req, res) => {
  const url = new URL(req.url, `http://${host}:${port}`);
  const reply = (status, body) => {
    res.writeHead(status, { 'content-type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  if (req.method === 'GET' && url.pathname === '/config/api/v1/gms-server') {
    const appId = url.searchParams.get('appId');
    return reply(200, apps.has(appId)
      ? { code: 200, msg: 'ok', data: { tavernServers: taverns } }
      : { code: 404, msg: `unknown app ${appId}`, data: null });
  }
  if (req.method === 'POST' && url.pathname === '/gms/v1/collect-logan') {
    const chunks = [];
    for await (const chunk of req) chunks.push(chunk);
    const body = new Request(url, { method: 'POST', headers: { 'content-type': req.headers['content-type'] || '' }, body: Buffer.concat(chunks) });
    const file = (await body.formData().catch(() => null))?.get('file');
    if (!file || typeof file === 'string') return reply(400, { code: 400, msg: 'no file part' });
    const saved = path.join(uploadDir, `${Date.now()}-${++uploads}.log`);
    fs.writeFileSync(saved, Buffer.from(await file.arrayBuffer()));
    say('upload', { file: saved, bytes: file.size });
    return reply(200, { code: 200, msg: 'ok' });
  }
  reply(404, { code: 404, msg: 'not found' });
});

function tavern(tavernPort) {
  const server = http.createServer();
  const io = new Server(server, { allowEIO3: true });
  io.use((socket, next) => {
    const query = socket.handshake.query;
    let token = {};
    try { token = JSON.parse(query.token); } catch (e) { /* refused below */ }
    say('handshake', { port: tavernPort, query });
    if (!apps.has(query.roomId) || !token.token) return next(new Error('token error'));
    socket.data.uid = String(token.userId);
    next();
  });
  io.on('connection', (socket) => {
    const uid = socket.data.uid;
    const isMember = (id) => channels.get(id)?.get(uid) === socket;
    // Every channel event carries {channelId} and is answered through its ack with {code, msg, data}.
    const on = (event, membersOnly, handle) => socket.on(event, (data, ack) => {
      if (typeof ack !== 'function') return;
      const id = data && data.channelId;
      if (!id) return ack({ code: 400, msg: 'channelId required', data: null });
      if (membersOnly && !isMember(id)) return ack({ code: 403, msg: `not in channel ${id}`, data: null });
      ack({ code: 200, msg: 'ok', data: handle(id, data) ?? null });
    });
    on('joinChannel', false, (id) => {
      if (!channels.has(id)) channels.set(id, new Map());
      channels.get(id).set(uid, socket);
    });
    on('leaveChannel', true, (id) => { channels.get(id).delete(uid); });
    on('sendChannelMessage', true, (id, data) => {
      for (const [member, other] of channels.get(id)) {
        if (member !== uid) other.emit('channelMessage', { channelId: id, fromUid: uid, text: data.text });
      }
    });
    on('getChannelMembers', true, (id) => [...channels.get(id).keys()]);
    socket.on('disconnect', () => {
      for (const members of channels.values()) if (members.get(uid) === socket) members.delete(uid);
    });
  });
  return new Promise((resolve) => server.listen(tavernPort, host, resolve));
}

Promise.all([new Promise((resolve) => api.listen(port, host, resolve)), ...tavernPorts.map(tavern)])
  .then(() => say('listening', { port, tavernPorts, taverns, apps: [...apps], uploadDir }));
