// Plain stand-in of a Twitter-like OAuth 1.0a + status API, written for this
// project's tests (enough for twitter4j 4.0.x). Listens on loopback
// (127.0.0.1) only; all state is in memory. Signatures are not verified.
// Run: node stubs/twitter-server.js   (env PORT, default 8090; CONSUMER_KEY)
'use strict';
const http = require('http');
const crypto = require('crypto');
const querystring = require('querystring');

const PORT = Number(process.env.PORT) || 8090;
const CONSUMER_KEY = process.env.CONSUMER_KEY || 'c25k-consumer-key';

const requestTokens = new Map(); // token -> { secret, callback, verifier }
const accessTokens = new Map(); // token -> secret
const statuses = []; // texts received via statuses/update
let nextId = 1000;
const POST_ROUTES = ['POST /oauth/request_token', 'POST /oauth/access_token', 'POST /1.1/statuses/update.json'];

const rand = () => crypto.randomBytes(16).toString('hex');

function send(res, status, type, text, extra) {
  res.writeHead(status, Object.assign({
    'Content-Type': type, 'Content-Length': Buffer.byteLength(text),
  }, extra));
  res.end(text);
}
const json = (res, status, obj) => send(res, status, 'application/json; charset=utf-8', JSON.stringify(obj));
const form = (res, obj) => send(res, 200, 'application/x-www-form-urlencoded', querystring.stringify(obj));
const unauthorized = (res) => json(res, 401, { errors: [{ code: 89, message: 'Invalid or expired token.' }] });

// OAuth protocol parameters may come in the query, the form body (twitter4j
// sends oauth_callback / oauth_verifier there) or the `OAuth k="v", ...`
// Authorization header; merge them, header last, percent-decoded.
function oauthParams(req, query, form) {
  const out = {};
  for (const src of [query, form]) {
    for (const k of Object.keys(src)) if (k.startsWith('oauth_')) out[k] = String(src[k]);
  }
  const h = req.headers.authorization || '';
  if (!/^OAuth\s/i.test(h)) return out;
  const re = /([\w.-]+)="([^"]*)"/g;
  let m;
  while ((m = re.exec(h))) {
    try { out[m[1]] = decodeURIComponent(m[2]); } catch (e) { out[m[1]] = m[2]; }
  }
  return out;
}

// Twitter date format, e.g. "Wed Aug 27 13:08:45 +0000 2008".
function twitterDate(d) {
  const p = d.toUTCString().replace(',', '').split(' '); // Wed 27 Aug 2008 13:08:45 GMT
  return `${p[0]} ${p[2]} ${p[1]} ${p[4]} +0000 ${p[3]}`;
}

function statusObject(text) {
  const id = nextId++;
  const now = twitterDate(new Date());
  return {
    created_at: now, id, id_str: String(id), text, source: 'web', truncated: false,
    favorited: false, retweeted: false, retweet_count: 0, favorite_count: 0, lang: 'en',
    entities: { hashtags: [], urls: [], user_mentions: [], symbols: [] },
    user: {
      id: 1, id_str: '1', name: 'Runner', screen_name: 'runner', created_at: now,
      followers_count: 0, friends_count: 0, statuses_count: statuses.length,
      favourites_count: 0, listed_count: 0, utc_offset: 0, protected: false,
      verified: false, lang: 'en',
    },
  };
}

function handle(req, res, body) {
  const u = new URL(req.url, 'http://127.0.0.1');
  const query = Object.fromEntries(u.searchParams);
  const path = u.pathname.replace(/\/+$/, '');
  const route = req.method + ' ' + path;

  if (route === 'GET /statuses') return json(res, 200, statuses);

  if (route === 'GET /oauth/authorize') {
    const token = String(query.oauth_token || '');
    const rt = requestTokens.get(token);
    if (!rt) return unauthorized(res);
    rt.verifier = rand();
    const sep = rt.callback.includes('?') ? '&' : '?';
    const location = rt.callback + sep + querystring.stringify({ oauth_token: token, oauth_verifier: rt.verifier });
    return send(res, 302, 'text/plain', 'Redirecting', { Location: location });
  }

  const params = querystring.parse(body); // form body (x-www-form-urlencoded)
  const oauth = oauthParams(req, query, params);
  if (!POST_ROUTES.includes(route)) {
    return json(res, 404, { errors: [{ code: 34, message: 'Sorry, that page does not exist.' }] });
  }
  if (oauth.oauth_consumer_key !== CONSUMER_KEY) {
    return json(res, 401, { errors: [{ code: 32, message: 'Could not authenticate you.' }] });
  }

  if (route === 'POST /oauth/request_token') {
    const token = rand();
    const secret = rand();
    requestTokens.set(token, { secret, callback: oauth.oauth_callback || 'oob', verifier: null });
    return form(res, { oauth_token: token, oauth_token_secret: secret, oauth_callback_confirmed: 'true' });
  }

  if (route === 'POST /oauth/access_token') {
    const rt = requestTokens.get(oauth.oauth_token);
    if (!rt || !rt.verifier || rt.verifier !== oauth.oauth_verifier) return unauthorized(res);
    requestTokens.delete(oauth.oauth_token);
    const token = '1-' + rand();
    const secret = rand();
    accessTokens.set(token, secret);
    return form(res, { oauth_token: token, oauth_token_secret: secret, user_id: 1, screen_name: 'runner' });
  }

  if (route === 'POST /1.1/statuses/update.json') {
    if (!accessTokens.has(oauth.oauth_token)) return unauthorized(res);
    const text = String(params.status || '');
    statuses.push(text);
    return json(res, 200, statusObject(text));
  }
}

const server = http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (c) => { body += c; });
  req.on('end', () => handle(req, res, body));
});

server.listen(PORT, '127.0.0.1', () => {
  console.log('twitter stub listening on http://127.0.0.1:' + PORT);
});
