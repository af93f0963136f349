// parse-server options of the Wific backend: `parse-server config.js` (see run.sh).
// A JS file, not JSON, so the mail adapter's path can be made absolute.
const path = require('path');

module.exports = {
  appId: 'wific',
  clientKey: 'wificClientKey',
  masterKey: 'wificMasterKey',
  databaseURI: 'postgres://wific:wific@127.0.0.1:5432/wific',
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  publicServerURL: 'http://127.0.0.1:1337/parse',
  appName: 'Wific',
  allowClientClassCreation: true,
  // The app looks users up by email with the client key:
  // new users readable by all, email not hidden from anyone.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  emailAdapter: {
    module: path.resolve(__dirname, '..', 'stubs', 'mail', 'file-mail-adapter.js'),
    options: { file: process.env.MAIL_FILE || path.join(__dirname, 'mail.log') },
  },
};
