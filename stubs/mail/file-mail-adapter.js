// Stand-in for a mail service: it writes each message to a file instead of sending it.
// parse-server emailAdapter: { module: <this file>, options: { file: '/path/mail.log' } }.
// File: options.file, else env MAIL_FILE, else server/mail.log of this checkout.
'use strict';
const fs = require('fs');
const path = require('path');

function FileMailAdapter(options) {
  const file = (options && options.file) || process.env.MAIL_FILE ||
    path.resolve(__dirname, '..', '..', 'server', 'mail.log');
  return {
    file,
    sendMail({ to, subject, text }) {
      const entry = '----- ' + new Date().toISOString() + '\n' +
        'To: ' + to + '\n' + 'Subject: ' + subject + '\n\n' + text + '\n\n';
      return fs.promises.appendFile(file, entry, 'utf8');
    },
  };
}

module.exports = FileMailAdapter;
