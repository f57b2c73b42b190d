// Stand-in for a RAID array speaking NMP (a device is not rebuilt here): the array's state, read
// from the config file, and the NMP commands that read and change it. Every reply is built from it.
package stubs.array;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

final class ArrayState {
    static final String NMP_VERSION = "2.4.0";
    private static final long EXTENT_BYTES = 1L << 30;
    private static final int MAX_EVENTS = 1000;

    /** One reply: its first line, the body of a 221 list (else null), whether state changed. */
    static final class Reply {
        final String line;
        final List<String> body;
        final boolean changed;

        Reply(String line, List<String> body, boolean changed) {
            this.line = line;
            this.body = body;
            this.changed = changed;
        }

        boolean refused() {
            return !line.startsWith("2") && !line.startsWith("3");
        }
    }

    private static final class Drive {
        int no;
        long capacity;
        String type;
        String manufacturer;
        String model;
        String firmware;
        String usage = "UNUSED";    // UNUSED, SPARE or OK (in a pool)
        String poolId;
    }

    private static final class Pool {
        String id;
        String name;
        String level;               // digits, e.g. "5"
        List<Integer> drives = new ArrayList<>();
        long created;
    }

    private static final class Volume {
        String serial;
        String name;
        String poolId;
        long capacity;
        String identifier;
        String wwn;
        long created;
        Set<String> hosts = new LinkedHashSet<>();
        Integer lun;
        Map<String, long[]> pathStats = new TreeMap<>();   // "hostIdent-port" -> counters
    }

    private static final class Host {
        String ident;
        String type;
        String identifier;
        String name;
        List<Integer> ports = new ArrayList<>();
    }

    private static final class Port {
        int no;
        int controller;
        String type;
        String speed;
        String identifier;
        long[] stats = new long[7];
    }

    // Identity, from the config
    final String address;
    final String systemId;
    final String user;
    final String password;
    private final String model;
    private final String firmware;
    private final String vendorId;
    private final String productId;
    private final String enclosureId;
    private String name;
    private boolean beacon;

    private final List<String> controllers = new ArrayList<>();
    private long bootTime = System.currentTimeMillis();
    private final Map<Integer, Port> ports = new TreeMap<>();
    private final Map<Integer, Drive> drives = new TreeMap<>();
    private final Map<String, Pool> pools = new LinkedHashMap<>();
    private final Map<String, Volume> volumes = new LinkedHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    /** Initiators logged in on the fabric (normalized identifier -> target ports), from the config. */
    private final Map<String, List<Integer>> loggedIn = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private long nextEvent = 1;
    private int nextPool = 1;
    private int nextVolume = 1;
    private int nextHost = 1;
    private int generation;
    private long lastChange = System.currentTimeMillis();

    ArrayState(Properties config, String key) {
        address = need(config, key, "address");
        systemId = need(config, key, "systemId").toUpperCase();
        if (!systemId.matches("\\p{XDigit}{8}")) {
            throw new IllegalArgumentException(key + ".systemId must be 8 hex digits");
        }
        name = need(config, key, "name");
        model = need(config, key, "model");
        firmware = need(config, key, "firmware");
        vendorId = need(config, key, "vendorId");
        productId = need(config, key, "productId");
        enclosureId = need(config, key, "enclosureId").toUpperCase();
        if (enclosureId.length() < 16 || !enclosureId.startsWith("6000402")) {
            throw new IllegalArgumentException(key + ".enclosureId must start with 6000402 and have 16 or more digits");
        }
        user = need(config, key, "user");
        password = need(config, key, "password");
        for (String serial : need(config, key, "controllers").split(",")) {
            controllers.add(serial.trim());
        }
        int diskNo = 1;
        for (String group : need(config, key, "drives").split(",")) {
            // count x capacity type manufacturer model firmware
            String[] f = group.trim().split("\\s+");
            for (int i = 0; i < Integer.parseInt(f[0]); i++) {
                Drive drive = new Drive();
                drive.no = diskNo++;
                drive.capacity = Long.parseLong(f[2]);
                drive.type = f[3];
                drive.manufacturer = f[4];
                drive.model = f[5];
                drive.firmware = f[6];
                drives.put(drive.no, drive);
            }
        }
        for (Map.Entry<Integer, String> entry : numbered(config, key + ".port.").entrySet()) {
            // controller, type, speed, identifier
            String[] f = entry.getValue().split(",");
            Port port = new Port();
            port.no = entry.getKey();
            port.controller = Integer.parseInt(f[0].trim());
            port.type = f[1].trim().toUpperCase();
            port.speed = f[2].trim();
            port.identifier = f[3].trim();
            ports.put(port.no, port);
        }
        for (String host : numbered(config, key + ".host.").values()) {
            // type, identifier, name: an initiator logged in on every port of its type
            String[] f = host.split(",");
            String type = f[0].trim().toUpperCase();
            List<Integer> seen = new ArrayList<>();
            for (Port port : ports.values()) {
                if (port.type.equals(type)) {
                    seen.add(port.no);
                }
            }
            loggedIn.put(normalize(f[1].trim()), seen);
            addHost(type, f[1].trim(), f.length > 2 ? f[2].trim() : "");
        }
        addEvent("S", "System started, NMP V" + NMP_VERSION);
        for (int slot = 0; slot < controllers.size(); slot++) {
            addEvent("I", "Controller " + slot + " online");
        }
    }

    private static String need(Properties config, String key, String name) {
        String value = config.getProperty(key + "." + name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("missing " + key + "." + name);
        }
        return value.trim();
    }

    /** Values of keys prefix + number, by number. */
    private static Map<Integer, String> numbered(Properties config, String prefix) {
        Map<Integer, String> result = new TreeMap<>();
        for (String prop : config.stringPropertyNames()) {
            if (prop.startsWith(prefix)) {
                result.put(Integer.parseInt(prop.substring(prefix.length())), config.getProperty(prop));
            }
        }
        return result;
    }

    /** Identifier as compared: IQN/EUI lower case, WWNs upper hex without 0x, '-' or ':'. */
    static String normalize(String identifier) {
        String id = identifier.trim();
        if (id.toLowerCase().startsWith("iqn.") || id.toLowerCase().startsWith("eui.")) {
            return id.toLowerCase();
        }
        id = id.toUpperCase();
        if (id.startsWith("0X")) {
            id = id.substring(2);
        }
        return id.replace("-", "").replace(":", "");
    }

    // ---- API for NmpArray ----

    synchronized List<MappedVolume> volumesFor(String initiatorIdentifier) {
        List<MappedVolume> result = new ArrayList<>();
        String wanted = normalize(initiatorIdentifier);
        for (Host host : hosts.values()) {
            if (normalize(host.identifier).equals(wanted) && !host.ports.isEmpty()) {
                for (Volume volume : volumes.values()) {
                    if (volume.hosts.contains(host.ident)) {
                        result.add(new MappedVolume(volume.serial, volume.name, volume.wwn, volume.capacity, volume.lun));
                    }
                }
            }
        }
        return result;
    }

    synchronized boolean recordIo(String serial, String initiatorIdentifier, boolean write, long bytes) {
        Volume volume = volumes.get(serial);
        if (volume == null) {
            return false;
        }
        for (Host host : hosts.values()) {
            if (volume.hosts.contains(host.ident) && !host.ports.isEmpty()
                    && normalize(host.identifier).equals(normalize(initiatorIdentifier))) {
                // spread over the host's paths by the number of I/Os so far
                long[] total = new long[7];
                for (long[] s : volume.pathStats.values()) {
                    total[0] += s[0] + s[1];
                }
                int portNo = host.ports.get((int) (total[0] % host.ports.size()));
                // The execution time is made up from the byte count rather than measured as a real
                // array does. It is 100 µs plus 1 µs per 1000 bytes, so a 64,000-byte write adds
                // 164 µs to both the path's counters and the port's counters.
                long execMicros = 100 + bytes / 1000;
                for (long[] stats : new long[][] {
                        volume.pathStats.computeIfAbsent(host.ident + "-" + portNo, k -> new long[7]),
                        ports.get(portNo).stats }) {
                    stats[write ? 1 : 0]++;
                    stats[write ? 4 : 3] += bytes;
                    stats[write ? 6 : 5] += execMicros;
                }
                return true;
            }
        }
        return false;
    }

    /** The 0x13 option data of a UDP notify reply: changes whenever the state does. */
    synchronized byte[] notificationData() {
        byte[] data = new byte[24];
        putInt(data, 0, generation);
        putInt(data, 4, (int) (nextEvent - 1));
        putInt(data, 8, (int) (lastChange / 1000));
        data[12] = (byte) pools.size();
        data[13] = (byte) volumes.size();
        data[14] = (byte) hosts.size();
        data[15] = (byte) (beacon ? 1 : 0);
        return data;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    // ---- Commands ----

    /** Runs one command line of a logged-in session. */
    synchronized Reply execute(String line) {
        List<String> t = tokens(line);
        String verb = t.isEmpty() ? "" : t.get(0).toUpperCase();
        try {
            switch (verb) {
                case "SHOW": return show(t);
                case "EVENT":
                    return arg(t, 1).equalsIgnoreCase("SHOW") ? list(new ArrayList<>(events)) : error(501, "Usage: EVENT SHOW");
                case "GETOPT": return list(options());
                case "SET": return set(t);
                case "MAINT": return maint(arg(t, 1).toUpperCase());
                case "CREATE": return create(t);
                case "DELETE": return delete(t);
                case "RESIZE": return resize(t);
                case "ADD": return addHostCommand(t);
                default: return error(500, "Unknown command " + verb);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return error(501, "Syntax error in " + verb);
        } catch (RuntimeException e) {
            return error(451, "Internal error: " + e);
        }
    }

    /** Splits on spaces; a double-quoted part is one token (quotes dropped, "" gives ""). */
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (current == null) {
                    current = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                if (current != null) {
                    tokens.add(current.toString());
                    current = null;
                }
            } else {
                if (current == null) {
                    current = new StringBuilder();
                }
                current.append(c);
            }
        }
        if (current != null) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private static String arg(List<String> t, int index) {
        return t.get(index);
    }

    /** The id in "KIND:id", or an error when the token is of another kind. */
    private static String target(List<String> t, int index, String kind) {
        String token = t.get(index);
        if (!token.toUpperCase().startsWith(kind + ":")) {
            throw new IndexOutOfBoundsException(kind);
        }
        return token.substring(kind.length() + 1);
    }

    private static Reply ok(String text) {
        return new Reply("200 " + text, null, true);
    }

    private static Reply error(int code, String text) {
        return new Reply(code + " " + text, null, false);
    }

    private static Reply list(List<String> body) {
        return new Reply("221 " + body.size() + " lines follow", body, false);
    }

    private Reply show(List<String> t) {
        String what = arg(t, 1).toUpperCase();
        String id = t.size() > 2 ? t.get(2) : null;
        List<String> body = new ArrayList<>();
        if (what.equals("HOST") && id != null) {
            Host host = hosts.get(id);
            return host == null ? error(550, "No host " + id) : list(List.of(hostLine(host)));
        }
        if (what.equals("VOLUME") && id != null) {
            Volume volume = volumes.get(id);
            return volume == null ? error(550, "No volume " + id) : list(List.of(volumeLine(volume)));
        }
        if (what.equals("SNAPSHOT") && id != null) {
            // no snapshots are kept: the volume has none
            return volumes.containsKey(id) ? list(body) : error(550, "No volume " + id);
        }
        if (what.equals("IOSTAT")) {
            if (id != null && !volumes.containsKey(id)) {
                return error(550, "No volume " + id);
            }
            return list(ioStats(id));
        }
        for (String part : what.split(",")) {
            switch (part) {
                case "ALL":
                    body.add(systemLine());
                    for (int slot = 0; slot < controllers.size(); slot++) {
                        long uptime = (System.currentTimeMillis() - bootTime) / 1000;
                        // In this stub the SYSTEM, CONTROLLER, POOL and VOLUME lines say HEALTHY
                        // from fixed text, whatever commands have run. A real array reports the
                        // actual condition of each part.
                        body.add("CONTROLLER:" + slot + ":HEALTHY:" + controllers.get(slot) + ":::" + uptime);
                    }
                    for (Port port : ports.values()) {
                        body.add(portLine(port));
                    }
                    for (Host host : hosts.values()) {
                        body.add(hostLine(host));
                    }
                    for (Drive drive : drives.values()) {
                        body.add(driveLine(drive));
                    }
                    for (Volume volume : volumes.values()) {
                        body.add(volumeLine(volume));
                        body.add("ACCESS:" + volume.serial + ":DN:" + accessList(volume));
                    }
                    break;
                case "POOL":
                    for (Pool pool : pools.values()) {
                        body.add(poolLine(pool));
                    }
                    break;
                case "PORTSTAT":
                    for (Port port : ports.values()) {
                        long[] s = port.stats;
                        body.add("PORTSTAT:" + port.no + ":" + s[0] + ":" + s[1] + ":" + s[2] + ":" + s[3] + ":" + s[4] + "::" + s[5] + ":" + s[6]);
                    }
                    break;
                case "SNAPSHOT": case "PARTNER": case "REPLICA": case "REPLICATION": case "REP_SNAPSHOT":
                    // this array keeps no snapshots, partners or replicas: their lists are empty
                    break;
                default:
                    return error(501, "Unknown object type " + part);
            }
        }
        return list(body);
    }

    private String systemLine() {
        return "SYSTEM:HEALTHY:" + systemId + ":" + model + ":" + firmware + ":" + quote(name) + ":" + vendorId
                + ":" + productId + ":" + enclosureId + ":" + (beacon ? "BEACON" : "");
    }

    private String portLine(Port port) {
        String identifier = port.identifier;
        if (port.type.equals("ISCSI")) {
            identifier += " (" + address + ")";
        }
        String label = "C" + port.controller + " " + (port.type.equals("FIBRE") ? "FC" : port.type.equals("ISCSI") ? "iSCSI" : port.type) + port.no;
        return "PORT:" + port.no + ":" + port.controller + ":" + port.speed + ":" + port.type + ":" + quote(identifier)
                + ":" + quote(label) + ":";
    }

    private static String hostLine(Host host) {
        StringBuilder portList = new StringBuilder();
        for (Integer port : host.ports) {
            portList.append(portList.length() > 0 ? ";" : "").append(port);
        }
        return "HOST:" + host.ident + ":" + host.type + ":" + quote(host.identifier) + ":" + portList + ":" + quote(host.name);
    }

    private String driveLine(Drive drive) {
        long free = drive.capacity;
        if (drive.usage.equals("SPARE")) {
            free = 0;
        } else if (drive.poolId != null) {
            // the part above the pool's smallest drive stays unused
            free = drive.capacity - smallestDrive(pools.get(drive.poolId));
        }
        return "DRIVE:" + drive.no + ":" + drive.usage + ":" + systemId + String.format("%04d", drive.no) + ":"
                + drive.capacity + ":" + free + ":" + drive.type + ":0:0:" + drive.no + ":" + quote("Disk " + drive.no)
                + "::" + drive.manufacturer + ":" + drive.model + ":" + drive.firmware;
    }

    private String poolLine(Pool pool) {
        long allocated = allocated(pool);
        long total = poolCapacity(pool);
        int dataDrives = dataDrives(pool.level, pool.drives.size());
        long extentsPerDrive = (allocated / dataDrives + EXTENT_BYTES - 1) / EXTENT_BYTES;
        StringBuilder extents = new StringBuilder();
        for (Integer diskNo : pool.drives) {
            extents.append(extents.length() > 0 ? ";" : "").append(diskNo).append("-").append(extentsPerDrive);
        }
        return "POOL:" + pool.id + ":HEALTHY:RAID" + pool.level + "-" + allocated + "-" + (total - allocated) + "::"
                + extents + ":" + quote(pool.name) + ":" + pool.drives.size() + "::128:" + pool.created;
    }

    private String volumeLine(Volume volume) {
        Pool pool = pools.get(volume.poolId);
        long max = volume.capacity + poolCapacity(pool) - allocated(pool);
        StringBuilder portLuns = new StringBuilder();
        if (volume.lun != null) {
            for (Integer port : volumePorts(volume)) {
                portLuns.append(portLuns.length() > 0 ? ";" : "").append(port).append("-").append(volume.lun);
            }
        }
        return "VOLUME:" + volume.serial + ":HEALTHY:" + pool.level + ":" + volume.capacity + ":" + max + ":" + portLuns
                + ":" + vendorId + ":" + productId + ":" + firmware + ":" + volume.identifier + ":" + quote(volume.name)
                + "::0:0:0::" + volume.poolId + ":" + volume.wwn + ":" + volume.capacity + ":" + volume.created;
    }

    private String accessList(Volume volume) {
        StringBuilder access = new StringBuilder();
        for (String hostIdent : volume.hosts) {
            access.append(access.length() > 0 ? ";" : "").append("RW-").append(hostIdent);
        }
        return access.toString();
    }

    /** Ports a volume is presented on: those its hosts are logged in on. */
    private Set<Integer> volumePorts(Volume volume) {
        Set<Integer> result = new java.util.TreeSet<>();
        for (String hostIdent : volume.hosts) {
            result.addAll(hosts.get(hostIdent).ports);
        }
        return result;
    }

    private List<String> ioStats(String serial) {
        Map<String, long[]> paths = new TreeMap<>();
        for (Volume volume : volumes.values()) {
            if (serial != null && !volume.serial.equals(serial)) {
                continue;
            }
            for (String hostIdent : volume.hosts) {
                for (Integer port : hosts.get(hostIdent).ports) {
                    long[] sum = paths.computeIfAbsent(hostIdent + ":" + port, k -> new long[7]);
                    long[] s = volume.pathStats.getOrDefault(hostIdent + "-" + port, new long[7]);
                    for (int i = 0; i < sum.length; i++) {
                        sum[i] += s[i];
                    }
                }
            }
        }
        List<String> body = new ArrayList<>();
        for (Map.Entry<String, long[]> path : paths.entrySet()) {
            long[] s = path.getValue();
            body.add("IOSTAT::" + path.getKey() + ":" + s[0] + ":" + s[1] + ":" + s[2] + ":" + s[3] + ":" + s[4] + ":" + s[5] + ":" + s[6]);
        }
        return body;
    }

    private List<String> options() {
        long spares = drives.values().stream().filter(d -> d.usage.equals("SPARE")).count();
        return new ArrayList<>(Arrays.asList(
                "OPTION:System:Name:" + quote(name),
                "OPTION:System:SystemID:" + systemId,
                "OPTION:System:Model:" + model,
                "OPTION:System:Firmware:" + firmware,
                "OPTION:System:Beacon:" + (beacon ? "On" : "Off"),
                "OPTION:Network:IPAddress:" + quote(address),
                "OPTION:Network:NMPVersion:" + NMP_VERSION,
                "OPTION:Storage:HotSpares:" + spares));
    }

    private Reply set(List<String> t) {
        String what = arg(t, 1).toUpperCase();
        if (what.equals("NAME")) {
            String object = arg(t, 2).toUpperCase();
            String newName = arg(t, 3);
            if (newName.trim().isEmpty()) {
                return error(501, "A name must not be empty");
            }
            if (object.equals("SYSTEM")) {
                name = newName;
                return changed("I", "System renamed to '" + newName + "'", "Successful");
            } else if (object.startsWith("POOL:")) {
                Pool pool = pools.get(target(t, 2, "POOL"));
                if (pool == null) {
                    return error(550, "No such pool");
                }
                pool.name = newName;
                return changed("I", "Pool " + pool.id + " renamed to '" + newName + "'", "Successful");
            } else if (object.startsWith("VOL:")) {
                Volume volume = volumes.get(target(t, 2, "VOL"));
                if (volume == null) {
                    return error(550, "No such volume");
                }
                volume.name = newName;
                return changed("I", "Volume " + volume.serial + " renamed to '" + newName + "'", "Successful");
            }
        } else if (what.equals("BEACON") && arg(t, 2).equalsIgnoreCase("SYSTEM")) {
            String state = arg(t, 3).toUpperCase();
            if (!state.equals("ON") && !state.equals("OFF")) {
                return error(501, "Beacon must be ON or OFF");
            }
            beacon = state.equals("ON");
            return changed("I", "System beacon turned " + state, "Successful");
        } else if (what.equals("DRIVE")) {
            Drive drive = drives.get(Integer.parseInt(arg(t, 2)));
            String usage = arg(t, 3).toUpperCase();
            if (drive == null) {
                return error(550, "No such drive");
            }
            if (!usage.equals("SPARE") && !usage.equals("UNUSED")) {
                return error(501, "Drive usage must be SPARE or UNUSED");
            }
            if (drive.poolId != null) {
                return error(553, "Drive " + drive.no + " belongs to pool " + drive.poolId);
            }
            if (drive.usage.equals(usage)) {
                return new Reply("200 Successful (no change)", null, false);
            }
            drive.usage = usage;
            return changed("I", "Drive " + drive.no + (usage.equals("SPARE") ? " made a hot spare" : " is no longer a hot spare"), "Successful");
        } else if (what.equals("ACCESS")) {
            Volume volume = volumes.get(target(t, 2, "VOL"));
            if (volume == null) {
                return error(550, "No such volume");
            }
            if (!arg(t, 3).equalsIgnoreCase("MULTIPATH")) {
                return error(501, "Only MULTIPATH access is supported");
            }
            Set<String> newHosts = new LinkedHashSet<>();
            for (String hostIdent : (t.size() > 4 ? t.get(4) : "").split(";")) {
                if (!hostIdent.isEmpty()) {
                    if (!hosts.containsKey(hostIdent)) {
                        return error(550, "No host " + hostIdent);
                    }
                    newHosts.add(hostIdent);
                }
            }
            volume.hosts = newHosts;
            volume.lun = newHosts.isEmpty() ? null : (volume.lun != null ? volume.lun : freeLun());
            return changed("I", "Volume " + volume.serial + " access set to " + (newHosts.isEmpty() ? "none" : String.join(";", newHosts)), "Successful");
        }
        return error(501, "Unknown SET command");
    }

    private int freeLun() {
        Set<Integer> used = new java.util.HashSet<>();
        for (Volume volume : volumes.values()) {
            if (volume.lun != null) {
                used.add(volume.lun);
            }
        }
        int lun = 0;
        while (used.contains(lun)) {
            lun++;
        }
        return lun;
    }

    private Reply maint(String action) {
        switch (action) {
            case "REBOOT":
            case "ROLLING":
            case "HOTRESTART":
                // A restart here only resets the uptime that SHOW ALL reports and logs an event.
                // The controllers never go offline and open sessions keep working, whereas a real
                // array's controllers are unavailable while they restart.
                bootTime = System.currentTimeMillis();
                return changed("W", "Controllers restarted (" + action + ")", "Successful");
            case "SHUTDOWN":
                return changed("W", "Shutdown requested (the stand-in stays up)", "Successful");
            default:
                return error(501, "Unknown maintenance action " + action);
        }
    }

    private Reply create(List<String> t) {
        String what = arg(t, 1).toUpperCase();
        if (what.equals("FIXEDPOOL")) {
            // CREATE FIXEDPOOL <level> 0 "<name>" DRIVES:a;b;c
            String level = level(arg(t, 2));
            String poolName = arg(t, 4);
            List<Integer> diskNos = new ArrayList<>();
            for (String diskNo : target(t, 5, "DRIVES").split(";")) {
                diskNos.add(Integer.parseInt(diskNo.trim()));
            }
            if (level == null) {
                return error(501, "Unknown RAID level " + arg(t, 2));
            }
            if (poolName.trim().isEmpty()) {
                return error(501, "A pool name must not be empty");
            }
            for (Integer diskNo : diskNos) {
                Drive drive = drives.get(diskNo);
                if (drive == null || !drive.usage.equals("UNUSED") || diskNos.indexOf(diskNo) != diskNos.lastIndexOf(diskNo)) {
                    return error(553, "Drive " + diskNo + " is not an unused drive");
                }
            }
            if (dataDrives(level, diskNos.size()) == 0) {
                return error(553, "RAID" + level + " cannot be built from " + diskNos.size() + " drives (" + levelRule(level) + ")");
            }
            Pool pool = new Pool();
            pool.id = String.valueOf(nextPool++);
            pool.name = poolName;
            pool.level = level;
            pool.drives.addAll(diskNos);
            pool.created = System.currentTimeMillis() / 1000;
            for (Integer diskNo : diskNos) {
                drives.get(diskNo).usage = "OK";
                drives.get(diskNo).poolId = pool.id;
            }
            pools.put(pool.id, pool);
            return changed("I", "Pool " + pool.id + " '" + poolName + "' created (RAID" + level + ", " + diskNos.size() + " drives)",
                    "<" + pool.id + "> Successful");
        } else if (what.equals("AUTOMAGIC")) {
            // CREATE AUTOMAGIC <level> <bytes> "<name>" [POOL:<id>]
            String level = level(arg(t, 2));
            long bytes = Long.parseLong(arg(t, 3));
            String volumeName = arg(t, 4);
            if (level == null) {
                return error(501, "Unknown RAID level " + arg(t, 2));
            }
            Pool pool = null;
            if (t.size() > 5) {
                pool = pools.get(target(t, 5, "POOL"));
                if (pool == null) {
                    return error(550, "No such pool");
                }
            } else {
                for (Pool candidate : pools.values()) {
                    if (candidate.level.equals(level) && poolCapacity(candidate) - allocated(candidate) >= bytes) {
                        pool = candidate;
                        break;
                    }
                }
                if (pool == null) {
                    return error(552, "No RAID" + level + " pool has " + bytes + " bytes free");
                }
            }
            if (!level.equals(pool.level)) {
                return error(553, "Pool " + pool.id + " is RAID" + pool.level + ", not " + arg(t, 2));
            }
            if (volumeName.trim().isEmpty()) {
                return error(501, "A volume name must not be empty");
            }
            long free = poolCapacity(pool) - allocated(pool);
            if (bytes <= 0 || bytes > free) {
                return error(552, "Pool " + pool.id + " has " + free + " bytes free, " + bytes + " asked");
            }
            Volume volume = new Volume();
            volume.serial = String.format("V%04d", nextVolume++);
            volume.name = volumeName;
            volume.poolId = pool.id;
            volume.capacity = bytes;
            volume.created = System.currentTimeMillis() / 1000;
            do {
                volume.identifier = md5Hex(systemId + volume.serial + System.nanoTime());
                // the WWN a client derives: enclosure id, identifier[0:8], 000000, identifier[12:14]
                volume.wwn = enclosureId.substring(0, 16) + volume.identifier.substring(0, 8) + "000000"
                        + volume.identifier.substring(12, 14);
            } while (wwnTaken(volume.wwn));
            volumes.put(volume.serial, volume);
            return changed("I", "Volume " + volume.serial + " '" + volumeName + "' created in pool " + pool.id + " (" + bytes + " bytes)",
                    "<" + volume.serial + "> Successful");
        }
        return error(501, "Unknown CREATE command");
    }

    private boolean wwnTaken(String wwn) {
        for (Volume volume : volumes.values()) {
            if (volume.wwn.equals(wwn)) {
                return true;
            }
        }
        return false;
    }

    private Reply delete(List<String> t) {
        String object = arg(t, 1).toUpperCase();
        if (object.startsWith("POOL:")) {
            Pool pool = pools.get(target(t, 1, "POOL"));
            if (pool == null) {
                return error(550, "No such pool");
            }
            for (Volume volume : volumes.values()) {
                if (volume.poolId.equals(pool.id)) {
                    return error(553, "Pool " + pool.id + " still holds volume " + volume.serial);
                }
            }
            for (Integer diskNo : pool.drives) {
                drives.get(diskNo).usage = "UNUSED";
                drives.get(diskNo).poolId = null;
            }
            pools.remove(pool.id);
            return changed("I", "Pool " + pool.id + " '" + pool.name + "' deleted", "Successful");
        } else if (object.startsWith("VOL:")) {
            // DELETE VOL:<serial> [LEAVEPOOL]: the pool stays either way
            Volume volume = volumes.remove(target(t, 1, "VOL"));
            if (volume == null) {
                return error(550, "No such volume");
            }
            return changed("I", "Volume " + volume.serial + " '" + volume.name + "' deleted", "Successful");
        } else if (object.startsWith("HOST:")) {
            Host host = hosts.get(target(t, 1, "HOST"));
            if (host == null) {
                return error(550, "No such host");
            }
            for (Volume volume : volumes.values()) {
                if (volume.hosts.contains(host.ident)) {
                    return error(553, "Host " + host.ident + " has access to volume " + volume.serial);
                }
            }
            hosts.remove(host.ident);
            return changed("I", "Host " + host.ident + " (" + host.identifier + ") deleted", "Successful");
        }
        return error(501, "Unknown DELETE command");
    }

    private Reply resize(List<String> t) {
        Volume volume = volumes.get(target(t, 1, "VOL"));
        long bytes = Long.parseLong(arg(t, 2));
        if (volume == null) {
            return error(550, "No such volume");
        }
        Pool pool = pools.get(volume.poolId);
        long max = volume.capacity + poolCapacity(pool) - allocated(pool);
        if (bytes < volume.capacity) {
            return error(553, "A volume cannot shrink (" + volume.capacity + " bytes now)");
        }
        if (bytes > max) {
            return error(552, "Volume " + volume.serial + " can grow to " + max + " bytes, " + bytes + " asked");
        }
        volume.capacity = bytes;
        return changed("I", "Volume " + volume.serial + " resized to " + bytes + " bytes", "Successful");
    }

    private Reply addHostCommand(List<String> t) {
        // ADD HOST <FIBRE|SAS|ISCSI> <identifier> "<name>": adds, or renames when known
        if (!arg(t, 1).equalsIgnoreCase("HOST")) {
            return error(501, "Unknown ADD command");
        }
        String type = arg(t, 2).toUpperCase();
        String identifier = arg(t, 3);
        String hostName = t.size() > 4 ? t.get(4) : "";
        if (!type.equals("FIBRE") && !type.equals("SAS") && !type.equals("ISCSI")) {
            return error(501, "Unknown host type " + arg(t, 2));
        }
        for (Host host : hosts.values()) {
            if (host.type.equals(type) && normalize(host.identifier).equals(normalize(identifier))) {
                host.name = hostName;
                return changed("I", "Host " + host.ident + " renamed to '" + hostName + "'", "<" + host.ident + "> Successful");
            }
        }
        Host host = addHost(type, identifier, hostName);
        return changed("I", "Host " + host.ident + " (" + identifier + ") added", "<" + host.ident + "> Successful");
    }

    private Host addHost(String type, String identifier, String hostName) {
        Host host = new Host();
        host.ident = "H" + nextHost++;
        host.type = type;
        host.identifier = type.equals("ISCSI") ? identifier.toLowerCase() : identifier.toUpperCase();
        host.name = hostName;
        host.ports.addAll(loggedIn.getOrDefault(normalize(identifier), List.of()));
        hosts.put(host.ident, host);
        return host;
    }

    // ---- Pools and RAID ----

    /** "RAID5", "R5" or "5" gives "5"; an unknown level gives null. */
    private static String level(String text) {
        String level = text.toUpperCase();
        if (level.startsWith("RAID")) {
            level = level.substring(4);
        } else if (level.startsWith("R")) {
            level = level.substring(1);
        }
        return Arrays.asList("0", "1", "5", "6", "10").contains(level) ? level : null;
    }

    private static String levelRule(String level) {
        switch (level) {
            case "0": return "1 or more drives";
            case "1": return "exactly 2 drives";
            case "5": return "3 or more drives";
            case "6": return "4 or more drives";
            default: return "an even number of 4 or more drives";
        }
    }

    /** Drives' worth of data a level keeps on n drives; 0 when n does not suit the level. */
    private static int dataDrives(String level, int n) {
        switch (level) {
            case "0": return n >= 1 ? n : 0;
            case "1": return n == 2 ? 1 : 0;
            case "5": return n >= 3 ? n - 1 : 0;
            case "6": return n >= 4 ? n - 2 : 0;
            case "10": return n >= 4 && n % 2 == 0 ? n / 2 : 0;
            default: return 0;
        }
    }

    private long smallestDrive(Pool pool) {
        long smallest = Long.MAX_VALUE;
        for (Integer diskNo : pool.drives) {
            smallest = Math.min(smallest, drives.get(diskNo).capacity);
        }
        return smallest;
    }

    private long poolCapacity(Pool pool) {
        return dataDrives(pool.level, pool.drives.size()) * smallestDrive(pool);
    }

    private long allocated(Pool pool) {
        long allocated = 0;
        for (Volume volume : volumes.values()) {
            if (volume.poolId.equals(pool.id)) {
                allocated += volume.capacity;
            }
        }
        return allocated;
    }

    // ---- Events ----

    private Reply changed(String severity, String text, String replyText) {
        addEvent(severity, text);
        generation++;
        lastChange = System.currentTimeMillis();
        return ok(replyText);
    }

    private void addEvent(String severity, String text) {
        events.add("EVENT:" + nextEvent++ + ":" + System.currentTimeMillis() / 1000 + ":0:" + severity + ":" + quote(text));
        if (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
