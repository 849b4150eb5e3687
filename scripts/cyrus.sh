#!/usr/bin/env bash
# Installs, configures and starts the local Cyrus IMAP server that the seed settings
# default.mailhost/default.mailport/default.mailadminuser/default.mailadminpassword name (Debian 12, no systemd):
#   - plaintext IMAP on 127.0.0.1:$CYRUS_PORT (default 143)
#   - admin login "cyrus", password $CYRUS_PASSWORD (default "cyrus"), kept in sasldb
#   - LOGIN and AUTHENTICATE PLAIN/LOGIN allowed without TLS
#   - hierarchy separator '.' (user.bob); CYRUS_UNIXSEP=yes gives '/' (user/bob)
# Safe to run again: it rewrites the config, resets the password and restarts the daemon.
# Mailboxes are kept; CYRUS_RESET=1 deletes all of them first.
# Stop:  kill $(cat /run/cyrus-master.pid)      (the master also stops its imapd children)
# Check: /usr/lib/cyrus/bin/imtest -m login -a cyrus -w cyrus -p 143 127.0.0.1
set -euo pipefail
PORT=${CYRUS_PORT:-143}
ADMIN=cyrus
PASS=${CYRUS_PASSWORD:-cyrus}
REALM=localhost              # pinned so sasldb's realm and imapd's servername always match
PIDFILE=/run/cyrus-master.pid
MASTER=/usr/lib/cyrus/bin/master

# 1. Packages: server, saslpasswd2, and imtest/cyradm for checks. --no-install-recommends
#    keeps out cyrus-caldav etc.; exim4 comes along as the required MTA (its start is harmless).
if ! ls "$MASTER" /usr/sbin/saslpasswd2 /usr/lib/cyrus/bin/imtest /usr/bin/cyradm >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q >/dev/null
  apt-get install -y -q --no-install-recommends cyrus-imapd sasl2-bin cyrus-clients cyrus-admin >/dev/null
fi

# 2. Stop a master left by a previous run or by the package's init script. The exe check
#    makes sure a stale pidfile never gets some other process killed.
if [ -f "$PIDFILE" ]; then
  pid=$(cat "$PIDFILE")
  if [[ $(readlink "/proc/$pid/exe" 2>/dev/null) == "$MASTER"* ]]; then
    kill -TERM "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -KILL "$pid" 2>/dev/null || true
  fi
fi

# 3. Minimal config. The paths are Debian's defaults (the package made these directories);
#    "admins" is what lets cyrus create user.* mailboxes and set ACLs on them.
cat > /etc/imapd.conf <<EOF
configdirectory: /var/lib/cyrus
defaultpartition: default
partition-default: /var/spool/cyrus/mail
hashimapspool: true
proc_path: /run/cyrus/proc
mboxname_lockpath: /run/cyrus/lock
servername: $REALM
admins: $ADMIN
allowplaintext: yes
sasl_pwcheck_method: auxprop
sasl_auxprop_plugin: sasldb
sasl_mech_list: PLAIN LOGIN
altnamespace: no
unixhierarchysep: ${CYRUS_UNIXSEP:-no}
virtdomains: userid
EOF
# Only IMAP, only on loopback (Debian's stock file also starts pop3, nntp, http:8008, sieve).
cat > /etc/cyrus.conf <<EOF
START {
  recover    cmd="ctl_cyrusdb -r"
}
SERVICES {
  imap       cmd="imapd" listen="127.0.0.1:$PORT" prefork=0
}
EVENTS {
  checkpoint cmd="ctl_cyrusdb -c" period=30
}
EOF

if [ "${CYRUS_RESET:-0}" = 1 ]; then   # wipe every mailbox, recreate the empty layout
  rm -rf /var/lib/cyrus/* /var/spool/cyrus/mail/*
  /usr/sbin/cyrus makedirs >/dev/null
fi

# 4. Admin password in /etc/sasldb2. imapd runs as user cyrus, which is in group sasl.
echo "$PASS" | saslpasswd2 -p -c -u "$REALM" "$ADMIN"
chown root:sasl /etc/sasldb2 && chmod 640 /etc/sasldb2

# 5. Start the master as a daemon (it drops to user cyrus). /run may be new after a reboot.
install -d -o cyrus -g mail -m 755 /run/cyrus
"$MASTER" -d -p "$PIDFILE"

# 6. Wait (at most 20 s) until an IMAP LOGIN as the admin really succeeds
#    (keep the password free of '"' and '\' for this check).
login_ok() (
  exec 3<>"/dev/tcp/127.0.0.1/$PORT" || exit 1
  read -r -t 5 line <&3 && [[ $line == "* OK"* ]] || exit 1
  printf 'a LOGIN "%s" "%s"\r\nb LOGOUT\r\n' "$ADMIN" "$PASS" >&3
  while read -r -t 5 line <&3; do
    case $line in "a OK"*) exit 0 ;; "a "*) exit 1 ;; esac
  done
  exit 1
)
for _ in $(seq 100); do
  if login_ok 2>/dev/null; then
    echo "Cyrus IMAP up on 127.0.0.1:$PORT (master pid $(cat "$PIDFILE")), admin $ADMIN/$PASS"
    exit 0
  fi
  sleep 0.2
done
echo "Cyrus IMAP did not accept the admin login on 127.0.0.1:$PORT" >&2
exit 1
