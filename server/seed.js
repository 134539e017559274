// Loads seed.json into the local Parse server once (skipped when Schedule already has rows).
// Cue clips in src/main/assets/audio were made with: espeak-ng -v en-gb -s 150 -w t.wav "Warm up" && sox t.wav -r 16000 -c 1 -b 16 warm_up.wav silence 1 0.01 0.1% reverse silence 1 0.01 0.1% reverse
const path = require('path');
const seed = require(path.join(__dirname, 'seed.json'));

const BASE = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'c25k',
  'X-Parse-Master-Key': 'c25k-master-key',
  'Content-Type': 'application/json',
};

const readOnly = { find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {} };
const SCHEMAS = {
  Schedule: { fields: { workout_id: 'Number', title: 'String', week_complete_message: 'String',
    motivational_quote: 'String', complete_message: 'String', description: 'String',
    complete_title_image: 'String' }, clp: readOnly },
  Workout: { fields: { workout_id: 'Number', seconds: 'Number', clip_length: 'Number', type: 'String',
    audio: 'String' }, clp: readOnly },
  analytics: { fields: { device: 'String', week: 'Number', day: 'Number', rating: 'Number',
    user_token: 'String' }, clp: { ...readOnly, create: { '*': true } } },
};

async function api(method, url, body) {
  const res = await fetch(BASE + url, { method, headers: HEADERS, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function ensureSchema(className, { fields, clp }) {
  const res = await fetch(`${BASE}/schemas/${className}`, { headers: HEADERS });
  if (res.ok) return;
  const typed = Object.fromEntries(Object.entries(fields).map(([k, type]) => [k, { type }]));
  await api('POST', `/schemas/${className}`, { className, fields: typed, classLevelPermissions: clp });
  console.log(`created class ${className}`);
}

async function insert(className, rows) {
  for (let i = 0; i < rows.length; i += 50) {
    const requests = rows.slice(i, i + 50).map((body) => ({
      method: 'POST', path: `/parse/classes/${className}`, body }));
    const results = await api('POST', '/batch', { requests });
    const failed = results.filter((r) => r.error);
    if (failed.length) throw new Error(`${className}: ${JSON.stringify(failed[0].error)}`);
  }
  console.log(`inserted ${rows.length} ${className} rows`);
}

async function main() {
  for (const [name, schema] of Object.entries(SCHEMAS)) await ensureSchema(name, schema);
  // A find, not count: on PostgreSQL an unfiltered count is only the planner's estimate.
  const { results } = await api('GET', '/classes/Schedule?limit=1');
  if (results.length) {
    console.log('Schedule already has rows; seed skipped');
    return;
  }
  // Schedule goes in last, so a run that failed half-way is redone from a clean Workout class.
  await api('DELETE', '/purge/Workout');
  // index.js explains why length is stored as clip_length.
  await insert('Workout', seed.Workout.map(({ length, ...row }) => ({ ...row, clip_length: length })));
  await insert('Schedule', seed.Schedule);
}

main().catch((err) => {
  console.error(err.message || err);
  process.exit(1);
});
