// Small working replacement of the sign-up/sign-in backend, written for this
// project's tests. Listens on loopback (127.0.0.1) only. Users live in memory.
// Run: node stubs/alwayson-server.js   (env PORT, default 8089; PRODUCT_TOKEN)
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.env.PORT) || 8089;
const PRODUCT_TOKEN = process.env.PRODUCT_TOKEN || 'c25k-android';

const users = new Map(); // lower-cased email -> user
const byToken = new Map(); // token -> user

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(text),
  });
  res.end(text);
}

const fail = (res, status, message) => send(res, status, message);
const str = (v) => (typeof v === 'string' ? v.trim() : '');

function checkProduct(b, res) {
  if (!str(b.ProductToken)) return fail(res, 401, 'Missing product token'), false;
  if (b.ProductToken !== PRODUCT_TOKEN) return fail(res, 401, 'Invalid product token'), false;
  return true;
}

const routes = {
  signup(b, res) {
    if (!checkProduct(b, res)) return;
    const email = str(b.Email);
    if (!email || !str(b.Password)) return fail(res, 400, 'Email and password are required');
    if (users.has(email.toLowerCase())) return fail(res, 409, 'Email address already registered');
    const user = {
      email, password: b.Password, title: b.Title, postCode: b.PostCode,
      firstName: b.FirstName, lastName: b.LastName, optOut: b['Opt-out'] === true,
      token: crypto.randomBytes(16).toString('hex'), ratings: [],
    };
    users.set(email.toLowerCase(), user);
    byToken.set(user.token, user);
    send(res, 200, { Token: user.token });
  },
  login(b, res) {
    if (!checkProduct(b, res)) return;
    const email = str(b.Email);
    if (!email || typeof b.Password !== 'string') return fail(res, 400, 'Email and password are required');
    const user = users.get(email.toLowerCase());
    if (!user) return fail(res, 404, 'Email address not found');
    if (user.password !== b.Password) return fail(res, 401, 'Incorrect password');
    send(res, 200, { Token: user.token });
  },
  forgotpassword(b, res) {
    if (!checkProduct(b, res)) return;
    const email = str(b.Email);
    if (!email) return fail(res, 400, 'Email is required');
    if (!users.has(email.toLowerCase())) return fail(res, 404, 'Email address not found');
    send(res, 200, { Message: 'Password reset instructions have been sent to ' + email });
  },
  analytics(b, res) {
    const user = byToken.get(str(b.Token));
    if (!user) return fail(res, 401, 'Invalid token');
    user.ratings.push({ week: String(b.Week), day: String(b.Day), rating: String(b.Rating) });
    send(res, 200, {});
  },
};

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0].replace(/\/+$/, '').toLowerCase();
  const m = /^\/api\/alwayson\/([a-z]+)$/.exec(path);
  const route = m && routes[m[1]];
  if (!route) return fail(res, 404, 'Not found');
  if (req.method !== 'POST') return fail(res, 405, 'Method not allowed');
  let data = '';
  req.setEncoding('utf8');
  req.on('data', (c) => { data += c; });
  req.on('end', () => {
    let body;
    try { body = JSON.parse(data || '{}'); } catch (e) { body = null; }
    if (!body || typeof body !== 'object' || Array.isArray(body)) return fail(res, 400, 'Invalid JSON body');
    route(body, res);
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log('alwayson stub listening on http://127.0.0.1:' + PORT);
});
