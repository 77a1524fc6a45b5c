// Empties every class of the app and loads a data file (sample-data.json unless another is named).
const config = require('./config.json');
const schema = require('./schema.json');
const data = require(process.argv[2] ? require('path').resolve(process.argv[2]) : './sample-data.json');

const headers = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
  'Content-Type': 'application/json',
};

async function call(method, path, body) {
  const res = await fetch(config.serverURL + path, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
  return json;
}

async function main() {
  for (const { className } of schema) await call('DELETE', '/purge/' + className);
  let count = 0;
  for (const [className, rows] of Object.entries(data)) {
    await Promise.all(rows.map((body) => call('POST', '/classes/' + className, body)));
    count += rows.length;
  }
  console.log('loaded ' + count + ' objects');
}

main().catch((e) => { console.error(e.message); process.exit(1); });
