#!/bin/sh
# Starts Debian's smbd on loopback for the SMB tests (run by the pom in process-test-resources, as
# root): share "share" at $DIR/share, one user $USER_NAME with password $PASSWORD, SMB1 allowed
# since jcifs 1.x speaks only that. An smbd left by an earlier build is stopped first.
# Usage: start-samba.sh DIR USER_NAME PASSWORD
set -e
DIR=$1 USER_NAME=$2 PASSWORD=$3
PIDFILE=/tmp/mediaplayer-test-smbd.pid
OLD=$(cat "$PIDFILE" 2>/dev/null || true)
if [ -n "$OLD" ] && [ "$(cat /proc/$OLD/comm 2>/dev/null)" = smbd ]; then
  kill "$OLD"
  while kill -0 "$OLD" 2>/dev/null; do sleep 0.2; done
fi
mkdir -p "$DIR/share" "$DIR/private" "$DIR/state" "$DIR/cache" "$DIR/lock" "$DIR/pid"
# The share user is mapped to root, the account smbd runs under, so no system account is made.
echo "root = $USER_NAME" > "$DIR/users.map"
cat > "$DIR/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  server role = standalone server
  server min protocol = NT1
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  private dir = $DIR/private
  state directory = $DIR/state
  cache directory = $DIR/cache
  lock directory = $DIR/lock
  pid directory = $DIR/pid
  ncalrpc dir = $DIR/ncalrpc
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  username map = $DIR/users.map
  log file = $DIR/log.smbd
  load printers = no
  printing = bsd
  printcap name = /dev/null
[share]
  path = $DIR/share
  read only = yes
CONF
printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$DIR/smb.conf" -s -a root >/dev/null
smbd -D -s "$DIR/smb.conf"
i=0
until [ -f "$DIR/pid/smbd.pid" ] && smbclient -s "$DIR/smb.conf" -N -L localhost >/dev/null 2>&1; do
  i=$((i + 1)); [ $i -lt 50 ] || { cat "$DIR/log.smbd" >&2; exit 1; }
  sleep 0.2
done
cp "$DIR/pid/smbd.pid" "$PIDFILE"
