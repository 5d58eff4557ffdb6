-- Stand-in for the androidpn XMPP push server: Debian's prosody, localhost only.
-- Client port 5222, in-band registration on, PLAIN auth over the unencrypted connection, no TLS.
-- Data, pid and log live in $PROSODY_STUB_DIR (default /tmp/prosody-stub).
-- Run in the foreground:  prosody -F --config stubs/prosody.cfg.lua   (stop: kill $(cat $PROSODY_STUB_DIR/prosody.pid))
local dir = os.getenv("PROSODY_STUB_DIR") or "/tmp/prosody-stub"
os.execute("mkdir -p '" .. dir .. "'")

data_path = dir
pidfile = dir .. "/prosody.pid"
certificates = dir
run_as_root = true
log = { { levels = { min = "info" }, to = "file", filename = dir .. "/prosody.log" } }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = { "roster", "saslauth", "register", "disco", "ping", "posix" }
modules_disabled = { "tls", "s2s", "offline", "c2s_limits" }

allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- mod_register_again.lua beside this file
plugin_paths = { debug.getinfo(1, "S").source:match("^@(.*)[/\\]") }

VirtualHost "localhost"
modules_enabled = { "register_again" }
