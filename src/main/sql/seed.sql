-- Seed data: one domain, its administrator, the webtopadmin service and the settings the jobs read.

insert into domains (iddomain, description, "domain", authuri, "order", enabled, users_management)
values ('webtop', 'WebTop', 'example.com', 'webtop', 1, 'T', true);

-- Administrator: login admin, password admin (SHA = Base64 of the SHA-1 digest)
insert into users (iddomain, login, username, password, passwordtype, email, country, language, security_level,
    created, user_type, isadmin, theme, color)
values ('webtop', 'admin', 'Administrator', '0DPiKuNIrrVmD8IUCuw1hQxNqZc=', 'SHA', 'admin@example.com', 'US', 'en', 1,
    current_date, 'U', 'Y', 'win', 'gray');

insert into serviceclasses (name, classname, "order", oldname)
values ('webtopadmin', 'com.evvivio.webtop.webtopadmin.WebtopAdminService', 1, 'webtopadmin');

insert into profiles (security_level, service, orderid) values (1, 'webtopadmin', 1);

-- System settings (domainsettings rows with the same idsetting override them per domain)
insert into settings (idsetting, value) values
    ('main.maintenance', 'false'),
    ('main.whatsnew.enabled', 'true'),
    ('main.otp.enabled', 'false'),
    ('main.otp.trust.device.enabled', 'true'),
    ('main.otp.trusted.addresses', ''),
    ('main.smtp.host', 'localhost'),
    ('main.smtp.port', '25'),
    ('main.publicimages.upload.maxsize', '10485760'),
    ('main.config.domains.management', 'false'),
    ('main.config.postmap.management', 'false'),
    ('main.config.pecbridge.management', 'false'),
    ('main.config.fetchmail.management', 'false'),
    ('main.config.datasource.url', ''),
    ('mail.mailfilter.spam.subject', '***SPAM***'),
    ('mail.docmgtwt', 'false'),
    ('webtop.public', '/var/lib/webtop/public'),
    ('webtop.tmp', '/tmp'),
    ('default.country', 'US'),
    ('default.language', 'en'),
    ('default.security_level', '1'),
    ('default.user_type', 'U'),
    ('default.color', 'gray'),
    ('default.folderprefix', ''),
    ('default.fontface', 'Arial'),
    ('default.fontsize', '12'),
    ('default.isadmin', 'N'),
    ('default.maildrafts', 'Drafts'),
    ('default.mailhost', 'localhost'),
    ('default.mailport', '143'),
    ('default.mailprotocol', 'imap'),
    ('default.mailreceipt', 'N'),
    ('default.mailsent', 'Sent'),
    ('default.mailspam', 'Spam'),
    ('default.mailtrash', 'Trash'),
    ('default.maxmsglist', '50'),
    ('default.replywithoriginal', 'Y'),
    ('default.scanall', 'N'),
    ('default.scancycles', '10'),
    ('default.scansecs', '30'),
    ('default.startday', '1'),
    ('default.theme', 'win'),
    ('default.viewflag', 'N'),
    ('default.webscheduleview', 'w'),
    ('default.mailadminuser', 'cyrus'),
    ('default.mailadminpassword', 'cyrus');
