// Stand-in for vCenter's inventory (a server that commands other machines is not rebuilt here): the managed objects, their state, and their properties computed from that state.
package stubs.lab;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Every managed object by its reference value. Objects keep their state in fields; each property
 * is built afresh from that state when read, so a read never hands out live state. Not
 * thread-safe: callers hold the VCenter's lock.
 */
final class VcInventory {

    /** Supertypes, so that a PropertySpec or TraversalSpec type also matches its subtypes. */
    private static final Map<String, String> SUPERTYPE = Map.of(
            "ClusterComputeResource", "ComputeResource",
            "ComputeResource", "ManagedEntity",
            "Folder", "ManagedEntity",
            "Datacenter", "ManagedEntity",
            "ResourcePool", "ManagedEntity",
            "HostSystem", "ManagedEntity",
            "Datastore", "ManagedEntity",
            "VirtualMachine", "ManagedEntity");

    static boolean isA(String type, String wanted) {
        for (String t = type; t != null; t = SUPERTYPE.get(t)) {
            if (t.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    // ---- Managed objects ----

    /** A managed object. names() lists its properties; get() builds one from state, null when unset. */
    static class Mo {
        final ManagedObjectReference ref = new ManagedObjectReference();

        Mo(String type, String value) {
            ref.setType(type);
            ref.setValue(value);
        }

        List<String> names() {
            return List.of();
        }

        Object get(String name, VCenter.Session session) {
            return null;
        }
    }

    /** A named object in the inventory tree. */
    static class Entity extends Mo {
        String name;
        Mo parent;

        Entity(String type, String value, String name) {
            super(type, value);
            this.name = name;
        }

        @Override
        List<String> names() {
            return List.of("name", "parent");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                case "name": return name;
                case "parent": return parent == null ? null : parent.ref;
                default: return null;
            }
        }
    }

    static final class Folder extends Entity {
        final List<Entity> children = new ArrayList<>();

        Folder(String value, String name) {
            super("Folder", value, name);
        }

        @Override
        List<String> names() {
            return List.of("name", "parent", "childEntity");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            return p.equals("childEntity") ? refs(children) : super.get(p, session);
        }
    }

    static final class Datacenter extends Entity {
        Folder hostFolder;
        Folder vmFolder;
        Folder datastoreFolder;

        Datacenter(String value, String name) {
            super("Datacenter", value, name);
        }

        @Override
        List<String> names() {
            return List.of("name", "parent", "hostFolder", "vmFolder", "datastoreFolder", "datastore");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                case "hostFolder": return hostFolder.ref;
                case "vmFolder": return vmFolder.ref;
                case "datastoreFolder": return datastoreFolder.ref;
                case "datastore": return refs(datastoreFolder.children);
                default: return super.get(p, session);
            }
        }
    }

    static final class Cluster extends Entity {
        final List<Host> hosts = new ArrayList<>();
        Entity resourcePool;

        Cluster(String value, String name) {
            super("ClusterComputeResource", value, name);
        }

        @Override
        List<String> names() {
            return List.of("name", "parent", "host", "resourcePool");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                case "host": return refs(hosts);
                case "resourcePool": return resourcePool.ref;
                default: return super.get(p, session);
            }
        }
    }

    /** A LUN as one host has scanned it. */
    static final class Disk {
        final String wwn;
        long capacity;
        boolean off;

        Disk(String wwn, long capacity) {
            this.wwn = wwn;
            this.capacity = capacity;
        }

        String canonicalName() {
            return VcInventory.canonicalName(wwn);
        }

        String devicePath() {
            return "/vmfs/devices/disks/" + canonicalName();
        }
    }

    static String canonicalName(String wwn) {
        return "naa." + wwn.toLowerCase();
    }

    static final class Host extends Entity {
        final Long fcWwpn;
        final String iqn;
        /** Scanned LUNs by upper-case WWN, in the order first seen. */
        final Map<String, Disk> disks = new LinkedHashMap<>();
        Mo storageSystem;
        Mo datastoreSystem;

        Host(String value, String name, Long fcWwpn, String iqn) {
            super("HostSystem", value, name);
            this.fcWwpn = fcWwpn;
            this.iqn = iqn;
        }

        /** The HBA identities in the form the arrays record them. */
        List<String> initiatorIds() {
            List<String> ids = new ArrayList<>();
            if (fcWwpn != null) {
                ids.add(String.format("%016X", fcWwpn));
            }
            if (iqn != null) {
                ids.add(iqn.toLowerCase());
            }
            return ids;
        }

        Disk disk(String canonicalName) {
            for (Disk disk : disks.values()) {
                if (disk.canonicalName().equalsIgnoreCase(canonicalName)) {
                    return disk;
                }
            }
            return null;
        }

        HostStorageDeviceInfo storageDeviceInfo() {
            HostStorageDeviceInfo info = new HostStorageDeviceInfo();
            if (fcWwpn != null) {
                HostFibreChannelHba fc = new HostFibreChannelHba();
                fc.setPortWorldWideName(fcWwpn);
                info.getHostBusAdapter().add(fc);
            }
            if (iqn != null) {
                HostInternetScsiHba iscsi = new HostInternetScsiHba();
                iscsi.setIScsiName(iqn);
                info.getHostBusAdapter().add(iscsi);
            }
            for (Disk disk : disks.values()) {
                // Each LUN gets only its canonical name, device path and operational state.
                // Disk.capacity is never reported, while vCenter's HostScsiDisk carries the disk's
                // capacity.
                HostScsiDisk lun = new HostScsiDisk();
                lun.setCanonicalName(disk.canonicalName());
                lun.setDevicePath(disk.devicePath());
                lun.getOperationalState().add(disk.off ? "off" : "ok");
                info.getScsiLun().add(lun);
            }
            return info;
        }

        @Override
        List<String> names() {
            return List.of("name", "parent", "overallStatus", "runtime", "config", "configManager");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                // A host's overallStatus is always GREEN and its connection state always
                // CONNECTED, whatever its disks. vCenter reports the host's actual status and
                // connection.
                case "overallStatus":
                    return ManagedEntityStatus.GREEN;
                case "runtime":
                    HostRuntimeInfo runtime = new HostRuntimeInfo();
                    runtime.setConnectionState(HostSystemConnectionState.CONNECTED);
                    return runtime;
                // Only storageDevice is set in config. The other HostConfigInfo fields stay unset,
                // while vCenter fills them for a connected host.
                case "config":
                    HostConfigInfo config = new HostConfigInfo();
                    config.setStorageDevice(storageDeviceInfo());
                    return config;
                case "configManager":
                    HostConfigManager manager = new HostConfigManager();
                    manager.setStorageSystem(storageSystem.ref);
                    manager.setDatastoreSystem(datastoreSystem.ref);
                    return manager;
                default:
                    return super.get(p, session);
            }
        }
    }

    /** A host's storage or datastore system. */
    static final class HostPart extends Mo {
        final Host host;

        HostPart(String type, String value, Host host) {
            super(type, value);
            this.host = host;
        }

        @Override
        List<String> names() {
            return ref.getType().equals("HostStorageSystem") ? List.of("storageDeviceInfo") : List.of();
        }

        @Override
        Object get(String p, VCenter.Session session) {
            return p.equals("storageDeviceInfo") ? host.storageDeviceInfo() : null;
        }
    }

    /** A VMFS datastore on one LUN. */
    static final class Datastore extends Entity {
        final String wwn;
        final String uuid;
        long capacity;
        /** Hosts with a mount record, and whether it is mounted there. */
        final Map<Host, Boolean> mounts = new LinkedHashMap<>();
        /** Paths of the files on it, relative to its root, e.g. vm1/vm1.vmx. */
        final List<String> files = new ArrayList<>();
        Mo browser;

        Datastore(String value, String name, String wwn, String uuid, long capacity) {
            super("Datastore", value, name);
            this.wwn = wwn;
            this.uuid = uuid;
            this.capacity = capacity;
        }

        /** Mounted on a host that sees its LUN attached. */
        boolean accessible() {
            for (Map.Entry<Host, Boolean> mount : mounts.entrySet()) {
                Disk disk = mount.getKey().disks.get(wwn);
                if (mount.getValue() && disk != null && !disk.off) {
                    return true;
                }
            }
            return false;
        }

        @Override
        List<String> names() {
            return List.of("name", "parent", "overallStatus", "summary", "info", "host", "browser");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                case "overallStatus":
                    return accessible() ? ManagedEntityStatus.GREEN : ManagedEntityStatus.GRAY;
                case "summary":
                    // The summary sets only accessible. The capacity field is kept but never sent,
                    // while vCenter's DatastoreSummary also carries name, capacity, free space,
                    // url and type.
                    DatastoreSummary summary = new DatastoreSummary();
                    summary.setAccessible(accessible());
                    return summary;
                case "info":
                    HostScsiDiskPartition extent = new HostScsiDiskPartition();
                    extent.setDiskName(canonicalName(wwn));
                    HostVmfsVolume vmfs = new HostVmfsVolume();
                    vmfs.setUuid(uuid);
                    vmfs.getExtent().add(extent);
                    VmfsDatastoreInfo info = new VmfsDatastoreInfo();
                    info.setVmfs(vmfs);
                    return info;
                case "host":
                    ArrayOfDatastoreHostMount hosts = new ArrayOfDatastoreHostMount();
                    for (Map.Entry<Host, Boolean> mount : mounts.entrySet()) {
                        HostMountInfo mountInfo = new HostMountInfo();
                        mountInfo.setMounted(mount.getValue());
                        DatastoreHostMount hostMount = new DatastoreHostMount();
                        hostMount.setKey(mount.getKey().ref);
                        hostMount.setMountInfo(mountInfo);
                        hosts.getDatastoreHostMount().add(hostMount);
                    }
                    return hosts;
                case "browser":
                    return browser.ref;
                default:
                    return super.get(p, session);
            }
        }
    }

    static final class Vm extends Entity {
        String path;
        String uuid;
        String locationId;

        Vm(String value, String name, String path) {
            super("VirtualMachine", value, name);
            this.path = path;
        }

        @Override
        List<String> names() {
            // Only these two summary paths are listed. Reading summary itself, or any other
            // summary path, raises InvalidProperty in read, while vCenter serves the whole
            // VirtualMachineSummary and any path inside it.
            return List.of("name", "parent", "summary.config.name", "summary.config.vmPathName");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            switch (p) {
                case "summary.config.name": return name;
                case "summary.config.vmPathName": return path;
                default: return super.get(p, session);
            }
        }
    }

    static final class Task extends Mo {
        final TaskInfo info = new TaskInfo();
        final String what;
        String description;
        int progress;

        Task(String value, String what) {
            super("Task", value);
            this.what = what;
            info.setTask(ref);
        }

        @Override
        List<String> names() {
            return List.of("info");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            return p.equals("info") ? info : null;
        }
    }

    // ---- The inventory ----

    private final Map<String, Mo> objects = new LinkedHashMap<>();
    private int lastId = 1;   // group-d1 is the first

    /**
     * ServiceInstance lists no properties here, so reading any of them, content included, faults.
     * vCenter exposes content, capability and serverClock.
     */
    final Mo serviceInstance = add(new Mo("ServiceInstance", "ServiceInstance"));
    final Mo sessionManager = add(new Mo("SessionManager", "SessionManager") {
        @Override
        List<String> names() {
            return List.of("currentSession");
        }

        @Override
        Object get(String p, VCenter.Session session) {
            return p.equals("currentSession") ? session.userSession() : null;
        }
    });
    /**
     * These managers list no properties, so any property read of them faults in this stub. The
     * vCenter managers expose properties such as roleList and extensionList.
     */
    final Mo authorizationManager = add(new Mo("AuthorizationManager", "AuthorizationManager"));
    final Mo extensionManager = add(new Mo("ExtensionManager", "ExtensionManager"));
    final Mo taskManager = add(new Mo("TaskManager", "TaskManager"));
    final Folder rootFolder = add(new Folder("group-d1", "Datacenters"));

    final Datacenter datacenter;
    final Cluster cluster;

    /** Builds the tree from the config: a datacenter with one cluster of the configured hosts. */
    VcInventory(Properties config) {
        datacenter = add(new Datacenter(nextId("datacenter-"), config.getProperty("vcenter.datacenter", "Datacenter")),
                rootFolder);
        datacenter.hostFolder = child(new Folder(nextId("group-h"), "host"));
        datacenter.vmFolder = child(new Folder(nextId("group-v"), "vm"));
        datacenter.datastoreFolder = child(new Folder(nextId("group-s"), "datastore"));
        cluster = add(new Cluster(nextId("domain-c"), config.getProperty("vcenter.cluster", "Cluster")),
                datacenter.hostFolder);
        cluster.resourcePool = add(new Entity("ResourcePool", nextId("resgroup-"), "Resources"));
        cluster.resourcePool.parent = cluster;
        for (String name : VCenter.list(config, "vcenter.hosts")) {
            String wwpn = config.getProperty("vcenter.host." + name + ".fcWwpn");
            String iqn = config.getProperty("vcenter.host." + name + ".iqn");
            Long fc = null;
            if (wwpn != null && !wwpn.trim().isEmpty()) {
                fc = Long.parseUnsignedLong(wwpn.trim().replaceFirst("^0[xX]", "").replaceAll("[-:]", ""), 16);
            }
            String id = nextId("");
            Host host = add(new Host("host-" + id, name, fc, iqn == null || iqn.trim().isEmpty() ? null : iqn.trim()));
            host.parent = cluster;
            cluster.hosts.add(host);
            host.storageSystem = add(new HostPart("HostStorageSystem", "storageSystem-" + id, host));
            host.datastoreSystem = add(new HostPart("HostDatastoreSystem", "datastoreSystem-" + id, host));
            VCenter.print("host " + name + " is HostSystem " + host.ref.getValue());
        }
    }

    private Folder child(Folder folder) {
        folder.parent = datacenter;
        return add(folder);
    }

    String nextId(String prefix) {
        return prefix + (++lastId);
    }

    <T extends Mo> T add(T mo) {
        objects.put(mo.ref.getValue(), mo);
        return mo;
    }

    /** Adds an entity under a folder. */
    <T extends Entity> T add(T entity, Folder folder) {
        entity.parent = folder;
        folder.children.add(entity);
        return add(entity);
    }

    void remove(Mo mo) {
        objects.remove(mo.ref.getValue());
        if (mo instanceof Entity && ((Entity) mo).parent instanceof Folder) {
            ((Folder) ((Entity) mo).parent).children.remove(mo);
        }
    }

    Collection<Mo> all() {
        return objects.values();
    }

    /** The object a reference names, which must be of the given kind (else ManagedObjectNotFound). */
    <T extends Mo> T get(ManagedObjectReference ref, Class<T> kind) throws RuntimeFaultFaultMsg {
        Mo mo = ref == null ? null : objects.get(ref.getValue());
        // A missing object, a wrong type or a wrong kind all give a plain RuntimeFault. vCenter
        // raises ManagedObjectNotFound for a deleted or unknown object.
        if (mo == null || !mo.ref.getType().equals(ref.getType()) || !kind.isInstance(mo)) {
            throw fault("The object " + ref + " has already been deleted or has not been completely created.");
        }
        return kind.cast(mo);
    }

    /** Checks that a reference names the given object. */
    void expect(ManagedObjectReference ref, Mo expected) throws RuntimeFaultFaultMsg {
        if (!expected.ref.equals(ref)) {
            throw fault("The object " + ref + " is not a " + expected.ref.getType() + ".");
        }
    }

    /** A property by path: a property name, or one followed by bean properties (info.state). */
    Object read(Mo mo, String path, VCenter.Session session) throws RuntimeFaultFaultMsg {
        if (mo.names().contains(path)) {
            return mo.get(path, session);
        }
        String[] parts = path.split("\\.");
        if (parts.length < 2 || !mo.names().contains(parts[0])) {
            throw fault("InvalidProperty: " + mo.ref.getType() + " has no property " + path);
        }
        Object value = mo.get(parts[0], session);
        for (int i = 1; i < parts.length && value != null; i++) {
            value = beanProperty(value, parts[i], path);
        }
        return value;
    }

    private static Object beanProperty(Object bean, String name, String path) throws RuntimeFaultFaultMsg {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method getter = bean.getClass().getMethod(prefix + suffix);
                return getter.invoke(bean);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (ReflectiveOperationException e) {
                throw fault("cannot read " + path + ": " + e);
            }
        }
        throw fault("InvalidProperty: no " + name + " in " + path);
    }

    static ArrayList<ManagedObjectReference> refs(Collection<? extends Mo> mos) {
        ArrayList<ManagedObjectReference> refs = new ArrayList<>();
        for (Mo mo : mos) {
            refs.add(mo.ref);
        }
        return refs;
    }

    // ---- Faults ----

    static RuntimeFaultFaultMsg fault(String message) {
        // Every fault built here is a plain RuntimeFault, with InvalidProperty, InvalidArgument
        // and the rest named only in the message text. A caller that catches those vCenter fault
        // types by class never matches them in this stub.
        return new RuntimeFaultFaultMsg(message, new RuntimeFault());
    }

    static NotFoundFaultMsg notFound(String message) {
        return new NotFoundFaultMsg(message, new NotFound());
    }

    static InvalidStateFaultMsg invalidState(String message) {
        return new InvalidStateFaultMsg(message, new InvalidState());
    }
}
