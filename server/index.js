// The app's Parse backend: parse-server on PostgreSQL, with the app's classes defined up front.
const { ParseServer } = require('parse-server');
const config = require('./config.json');

const everyone = { '*': true };
const publicAccess = { find: everyone, count: everyone, get: everyone, create: everyone, update: everyone,
  delete: everyone, addField: {}, protectedFields: { '*': [] } };
const definitions = require('./schema.json').map((c) => ({ ...c, classLevelPermissions: publicAccess }));

ParseServer.startApp({
  ...config,
  allowCustomObjectId: true,
  schema: { definitions, lockSchemas: false, strict: false },
}).catch((e) => { console.error(e); process.exit(1); });
