// Stands in for the app's Parse cloud: parse-server on this machine, on PostgreSQL (+PostGIS),
// with the application id that Program gives Parse and the cloud code of cloud/main.js.
// Settings come from server.sh (PARSE_PORT, PARSE_DATABASE_URI, PARSE_MASTER_KEY).
const express = require('express');
const { ParseServer } = require('parse-server');

const port = process.env.PARSE_PORT || 1337;
const server = new ParseServer({
  appId: 'PARSE_APP_ID',
  masterKey: process.env.PARSE_MASTER_KEY,
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI,
  cloud: __dirname + '/cloud/main.js',
  serverURL: `http://127.0.0.1:${port}/parse`,
  allowClientClassCreation: true,
  // the app's Workout2 records carry a field "id", which parse-server takes only with this
  allowCustomObjectId: true,
  enforcePrivateUsers: false,
  logLevel: 'warn',
  logsFolder: process.env.PARSE_LOGS_FOLDER,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on http://127.0.0.1:${port}/parse`));
});
