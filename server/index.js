// Local Parse backend for the app: loopback only, PostgreSQL storage.
const express = require('express');
const { ParseServer } = require('parse-server');

const PORT = 1337;
const HOST = '127.0.0.1';
const serverURL = `http://${HOST}:${PORT}/parse`;

const config = {
  appId: 'c25k',
  clientKey: 'c25k-client-key',
  masterKey: 'c25k-master-key',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  databaseURI: 'postgres://c25k:c25k@127.0.0.1:5432/c25k',
  serverURL,
  publicServerURL: serverURL,
  // seed.js creates every class the app uses; this only covers a store that was not seeded.
  allowClientClassCreation: true,
  logLevels: { triggerAfter: 'silent', triggerBeforeSuccess: 'silent' },
  // Parse Server rejects a field named "length", which the app reads from Workout rows, so the
  // seed stores it as clip_length and every Workout read hands it back as length as well.
  cloud: (Parse) => {
    Parse.Cloud.afterFind('Workout', ({ objects }) => {
      for (const o of objects) if (o.has('clip_length')) o.set('length', o.get('clip_length'));
      return objects;
    });
  },
};

async function main() {
  const parse = new ParseServer(config);
  await parse.start();
  const app = express();
  app.use('/parse', parse.app);
  app.listen(PORT, HOST, () => console.log(`parse-server running on ${serverURL}`));
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
