// Stand-in for the ESXi hosts' storage as vCenter commands it (machines are not rebuilt here): LUNs from the SAN, VMFS datastores, their files and the VMs registered from them, all kept as state.
package stubs.lab;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostDiskPartitionAttributes;
import com.vmware.vim25.HostDiskPartitionInfo;
import com.vmware.vim25.HostDiskPartitionLayout;
import com.vmware.vim25.HostDiskPartitionSpec;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostUnresolvedVmfsVolumeResolveStatus;
import com.vmware.vim25.HostVmfsSpec;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmfsDatastoreBaseOption;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.VmfsDatastoreSpec;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.lab.VcInventory.Datastore;
import stubs.lab.VcInventory.Disk;
import stubs.lab.VcInventory.Entity;
import stubs.lab.VcInventory.Folder;
import stubs.lab.VcInventory.Host;
import stubs.lab.VcInventory.HostPart;
import stubs.lab.VcInventory.Mo;
import stubs.lab.VcInventory.Vm;

/**
 * The HostStorageSystem, HostDatastoreSystem, Datastore, HostDatastoreBrowser, Folder and
 * VirtualMachine calls. A host sees the LUNs the SAN presents to its HBAs as of its last rescan;
 * what a LUN holds (a datastore, or the unresolved copy of one) is kept by WWN for all hosts.
 */
final class VcStorage {
    private static final int BLOCK_SIZE = 512;
    private static final Pattern DATASTORE_PATH = Pattern.compile("\\[([^\\]]*)\\] ?(.*)");

    /** An unresolved (copied) VMFS volume on a LUN. */
    private static final class Copy {
        final String uuid;
        final String label;
        final List<String> files;

        Copy(String uuid, String label, List<String> files) {
            this.uuid = uuid;
            this.label = label;
            this.files = files;
        }
    }

    private final VcInventory inv;
    private final VcManagers managers;
    private final San san;
    private final SecureRandom random = new SecureRandom();
    /** The array volume that, first seen blank, carries a copy of a VMFS volume, and that copy. */
    private final String copyVolume;
    private final String copyLabel;
    private final List<String> copyFiles;
    private final Set<String> seenLuns = new HashSet<>();
    private final Map<String, Copy> unresolved = new HashMap<>();

    VcStorage(Properties config, VcInventory inv, VcManagers managers, San san) {
        this.inv = inv;
        this.managers = managers;
        this.san = san;
        copyVolume = config.getProperty("vcenter.copy.volumeName");
        copyLabel = config.getProperty("vcenter.copy.label", copyVolume);
        copyFiles = VCenter.list(config, "vcenter.copy.files");
    }

    // ---- Lookups ----

    private Host host(ManagedObjectReference part) throws RuntimeFaultFaultMsg {
        return inv.get(part, HostPart.class).host;
    }

    private static Disk diskByPath(Host host, String devicePath) throws NotFoundFaultMsg {
        for (Disk disk : host.disks.values()) {
            if (disk.devicePath().equals(devicePath)) {
                return disk;
            }
        }
        throw VcInventory.notFound("No disk " + devicePath + " on " + host.name);
    }

    private List<Datastore> datastores() {
        List<Datastore> result = new ArrayList<>();
        for (Mo mo : inv.all()) {
            if (mo instanceof Datastore) {
                result.add((Datastore) mo);
            }
        }
        return result;
    }

    private Datastore datastoreOn(String wwn) {
        for (Datastore ds : datastores()) {
            if (ds.wwn.equals(wwn)) {
                return ds;
            }
        }
        return null;
    }

    private Datastore datastoreByUuid(String uuid) throws NotFoundFaultMsg {
        for (Datastore ds : datastores()) {
            if (ds.uuid.equals(uuid)) {
                return ds;
            }
        }
        throw VcInventory.notFound("No VMFS volume " + uuid);
    }

    private Datastore datastoreByName(String name) {
        for (Datastore ds : datastores()) {
            if (ds.name.equals(name)) {
                return ds;
            }
        }
        return null;
    }

    private int partitions(String wwn) {
        return datastoreOn(wwn) != null || unresolved.containsKey(wwn) ? 1 : 0;
    }

    private String newUuid() {
        return String.format("%08x-%08x-%04x-%012x", random.nextInt(), random.nextInt(), random.nextInt(0x10000),
                random.nextLong() & 0xffffffffffffL);
    }

    private Datastore newDatastore(String name, Disk disk, Host host) throws RuntimeFaultFaultMsg {
        if (datastoreByName(name) != null) {
            throw VcInventory.fault("DuplicateName: a datastore named " + name + " exists");
        }
        String id = inv.nextId("");
        Datastore ds = inv.add(new Datastore("datastore-" + id, name, disk.wwn, newUuid(), disk.capacity),
                inv.datacenter.datastoreFolder);
        ds.browser = inv.add(new Mo("HostDatastoreBrowser", "datastoreBrowser-" + id));
        ds.mounts.put(host, true);
        return ds;
    }

    // ---- HostStorageSystem ----

    void rescanAllHba(VCenter.Session s, ManagedObjectReference hostSS) throws RuntimeFaultFaultMsg {
        scan(host(hostSS), true);
    }

    void refreshStorageSystem(VCenter.Session s, ManagedObjectReference hostSS) throws RuntimeFaultFaultMsg {
        scan(host(hostSS), false);
    }

    /** Reads what the SAN presents: sizes always; new and lost LUNs only on an HBA rescan. */
    private void scan(Host host, boolean hbas) {
        Map<String, San.Lun> presented = new HashMap<>();
        for (San.Lun lun : san.presented(host.initiatorIds())) {
            String wwn = lun.wwn.toUpperCase();
            presented.put(wwn, lun);
            Disk disk = host.disks.get(wwn);
            if (disk == null && hbas) {
                disk = new Disk(wwn, lun.capacityBytes);
                host.disks.put(wwn, disk);
                VCenter.print("LUN " + disk.canonicalName() + " (" + lun.volumeName + ", " + lun.capacityBytes
                        + " bytes) presented to " + host.name);
                // Whether a LUN holds a copied VMFS volume is decided only by its array volume
                // name matching vcenter.copy.volumeName. That happens the first time any host sees
                // the LUN, and only while no datastore or copy is recorded for it. ESXi instead
                // reads the VMFS metadata on the device.
                if (seenLuns.add(wwn) && lun.volumeName != null && lun.volumeName.equals(copyVolume)
                        && partitions(wwn) == 0) {
                    unresolved.put(wwn, new Copy(newUuid(), copyLabel, new ArrayList<>(copyFiles)));
                    VCenter.print("LUN " + disk.canonicalName() + " holds a copied VMFS volume '" + copyLabel + "'");
                }
            } else if (disk != null && disk.capacity != lun.capacityBytes) {
                disk.capacity = lun.capacityBytes;
                VCenter.print("LUN " + disk.canonicalName() + " is now " + disk.capacity + " bytes on " + host.name);
            }
        }
        for (Iterator<Disk> it = host.disks.values().iterator(); hbas && it.hasNext();) {
            Disk disk = it.next();
            if (!presented.containsKey(disk.wwn)) {
                it.remove();
                VCenter.print("LUN " + disk.canonicalName() + " dropped from " + host.name);
            }
        }
    }

    /** Mounts the datastores on attached LUNs that this host has no mount record of. */
    void rescanVmfs(VCenter.Session s, ManagedObjectReference hostSS) throws RuntimeFaultFaultMsg {
        Host host = host(hostSS);
        for (Disk disk : host.disks.values()) {
            Datastore ds = datastoreOn(disk.wwn);
            if (!disk.off && ds != null && !ds.mounts.containsKey(host)) {
                ds.mounts.put(host, true);
                VCenter.print("datastore " + ds.name + " mounted on " + host.name);
            }
        }
    }

    void attachScsiLun(VCenter.Session s, ManagedObjectReference hostSS, String lunUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostSS);
        Disk disk = host.disk(lunUuid);
        if (disk == null) {
            throw VcInventory.notFound("No LUN " + lunUuid + " on " + host.name);
        }
        if (!disk.off) {
            throw VcInventory.invalidState("LUN " + lunUuid + " is already attached on " + host.name);
        }
        disk.off = false;
        VCenter.print("LUN " + disk.canonicalName() + " attached on " + host.name);
    }

    void detachScsiLun(VCenter.Session s, ManagedObjectReference hostSS, String lunUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostSS);
        Disk disk = host.disk(lunUuid);
        if (disk == null) {
            throw VcInventory.notFound("No LUN " + lunUuid + " on " + host.name);
        }
        Datastore ds = datastoreOn(disk.wwn);
        if (disk.off) {
            throw VcInventory.invalidState("LUN " + lunUuid + " is already detached on " + host.name);
        }
        if (ds != null && Boolean.TRUE.equals(ds.mounts.get(host))) {
            throw VcInventory.invalidState("LUN " + lunUuid + " holds datastore " + ds.name + ", mounted on " + host.name);
        }
        disk.off = true;
        VCenter.print("LUN " + disk.canonicalName() + " detached on " + host.name);
    }

    void mountVmfsVolume(VCenter.Session s, ManagedObjectReference hostSS, String vmfsUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostSS);
        Datastore ds = datastoreByUuid(vmfsUuid);
        Disk disk = host.disks.get(ds.wwn);
        if (disk == null) {
            throw VcInventory.notFound("Host " + host.name + " does not see the LUN of " + ds.name);
        }
        if (disk.off || Boolean.TRUE.equals(ds.mounts.get(host))) {
            throw VcInventory.invalidState("Datastore " + ds.name + " cannot be mounted on " + host.name
                    + (disk.off ? ": its LUN is detached" : ": already mounted"));
        }
        ds.mounts.put(host, true);
        VCenter.print("datastore " + ds.name + " mounted on " + host.name);
    }

    void unmountVmfsVolume(VCenter.Session s, ManagedObjectReference hostSS, String vmfsUuid)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostSS);
        Datastore ds = datastoreByUuid(vmfsUuid);
        if (!ds.mounts.containsKey(host)) {
            throw VcInventory.notFound("Datastore " + ds.name + " is not on " + host.name);
        }
        if (!ds.mounts.get(host)) {
            throw VcInventory.invalidState("Datastore " + ds.name + " is not mounted on " + host.name);
        }
        ds.mounts.put(host, false);
        VCenter.print("datastore " + ds.name + " unmounted from " + host.name);
    }

    List<HostDiskPartitionInfo> retrieveDiskPartitionInfo(VCenter.Session s, ManagedObjectReference hostSS,
            List<String> devicePath) throws RuntimeFaultFaultMsg {
        Host host = host(hostSS);
        List<HostDiskPartitionInfo> infos = new ArrayList<>();
        for (String path : devicePath) {
            Disk disk;
            try {
                disk = diskByPath(host, path);
            } catch (NotFoundFaultMsg e) {
                throw VcInventory.fault(e.getMessage());
            }
            // Each partition comes back as an empty attributes entry, and the info has no layout
            // or device path. ESXi fills in partition type and start and end sectors. Here only
            // the count means anything: one for a LUN holding a datastore or a copy, none
            // otherwise.
            HostDiskPartitionSpec spec = new HostDiskPartitionSpec();
            for (int i = 0; i < partitions(disk.wwn); i++) {
                spec.getPartition().add(new HostDiskPartitionAttributes());
            }
            HostDiskPartitionInfo info = new HostDiskPartitionInfo();
            info.setSpec(spec);
            infos.add(info);
        }
        return infos;
    }

    // ---- HostDatastoreSystem ----

    private static VmfsDatastoreOption option(VmfsDatastoreSpec spec, long capacity) {
        HostDiskDimensionsLba total = new HostDiskDimensionsLba();
        total.setBlockSize(BLOCK_SIZE);
        total.setBlock(capacity / BLOCK_SIZE);
        HostDiskPartitionLayout layout = new HostDiskPartitionLayout();
        layout.setTotal(total);
        VmfsDatastoreBaseOption info = new VmfsDatastoreBaseOption();
        info.setLayout(layout);
        VmfsDatastoreOption option = new VmfsDatastoreOption();
        option.setInfo(info);
        option.setSpec(spec);
        return option;
    }

    private static HostScsiDiskPartition partition(Disk disk) {
        HostScsiDiskPartition partition = new HostScsiDiskPartition();
        partition.setDiskName(disk.canonicalName());
        return partition;
    }

    List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(VCenter.Session s, ManagedObjectReference hostDS,
            String devicePath, Integer vmfsMajorVersion)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Disk disk = diskByPath(host(hostDS), devicePath);
        if (disk.off) {
            throw VcInventory.invalidState("LUN " + disk.canonicalName() + " is detached");
        }
        // vmfsMajorVersion is ignored, and a single option is returned. Its spec names only the
        // extent, with no partition spec, disk UUID, VMFS version or block size, all of which ESXi
        // fills in. Its layout gives only the total blocks, for example 1073741824 bytes / 512 =
        // 2097152.
        HostVmfsSpec vmfs = new HostVmfsSpec();
        vmfs.setExtent(partition(disk));
        VmfsDatastoreCreateSpec spec = new VmfsDatastoreCreateSpec();
        spec.setVmfs(vmfs);
        List<VmfsDatastoreOption> options = new ArrayList<>();
        options.add(option(spec, disk.capacity));
        return options;
    }

    ManagedObjectReference createVmfsDatastore(VCenter.Session s, ManagedObjectReference hostDS,
            VmfsDatastoreCreateSpec spec) throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostDS);
        HostVmfsSpec vmfs = spec == null ? null : spec.getVmfs();
        if (vmfs == null || vmfs.getExtent() == null || vmfs.getVolumeName() == null
                || vmfs.getVolumeName().trim().isEmpty()) {
            throw VcInventory.fault("InvalidArgument: spec.vmfs needs an extent and a volume name");
        }
        // Only the extent's disk name and the volume name are read from the spec. Partition, VMFS
        // version and block size settings have no effect, unlike on ESXi.
        Disk disk = host.disk(vmfs.getExtent().getDiskName());
        if (disk == null) {
            throw VcInventory.notFound("No LUN " + vmfs.getExtent().getDiskName() + " on " + host.name);
        }
        if (disk.off || partitions(disk.wwn) > 0) {
            throw VcInventory.invalidState("LUN " + disk.canonicalName() + " is "
                    + (disk.off ? "detached" : "in use by a VMFS volume"));
        }
        Datastore ds = newDatastore(vmfs.getVolumeName(), disk, host);
        VCenter.print("datastore " + ds.name + " created on " + host.name + " (" + disk.canonicalName() + ")");
        return ds.ref;
    }

    List<VmfsDatastoreOption> queryVmfsDatastoreExpandOptions(VCenter.Session s, ManagedObjectReference hostDS,
            ManagedObjectReference datastore) throws RuntimeFaultFaultMsg, NotFoundFaultMsg {
        Host host = host(hostDS);
        Datastore ds = inv.get(datastore, Datastore.class);
        Disk disk = host.disks.get(ds.wwn);
        List<VmfsDatastoreOption> options = new ArrayList<>();
        if (disk != null && !disk.off && disk.capacity > ds.capacity) {
            VmfsDatastoreExpandSpec spec = new VmfsDatastoreExpandSpec();
            spec.setExtent(partition(disk));
            options.add(option(spec, disk.capacity));
        }
        return options;
    }

    ManagedObjectReference expandVmfsDatastore(VCenter.Session s, ManagedObjectReference hostDS,
            ManagedObjectReference datastore, VmfsDatastoreExpandSpec spec)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg {
        Host host = host(hostDS);
        Datastore ds = inv.get(datastore, Datastore.class);
        Disk disk = host.disks.get(ds.wwn);
        if (disk == null || spec == null || spec.getExtent() == null
                || !disk.canonicalName().equalsIgnoreCase(spec.getExtent().getDiskName())) {
            throw VcInventory.notFound("No extent of " + ds.name + " to expand on " + host.name);
        }
        if (disk.off || disk.capacity <= ds.capacity) {
            throw VcInventory.fault("InvalidArgument: no free space after " + ds.name + " on " + host.name);
        }
        ds.capacity = disk.capacity;
        VCenter.print("datastore " + ds.name + " expanded to " + ds.capacity + " bytes on " + host.name);
        return ds.ref;
    }

    List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolumes(VCenter.Session s, ManagedObjectReference hostDS)
            throws RuntimeFaultFaultMsg {
        List<HostUnresolvedVmfsVolume> volumes = new ArrayList<>();
        for (Disk disk : host(hostDS).disks.values()) {
            Copy copy = unresolved.get(disk.wwn);
            if (copy != null && !disk.off) {
                HostUnresolvedVmfsExtent extent = new HostUnresolvedVmfsExtent();
                extent.setDevice(partition(disk));
                extent.setDevicePath(disk.devicePath());
                HostUnresolvedVmfsVolumeResolveStatus status = new HostUnresolvedVmfsVolumeResolveStatus();
                status.setResolvable(true);
                HostUnresolvedVmfsVolume volume = new HostUnresolvedVmfsVolume();
                volume.setVmfsUuid(copy.uuid);
                volume.setVmfsLabel(copy.label);
                volume.setResolveStatus(status);
                volume.getExtent().add(extent);
                volumes.add(volume);
            }
        }
        return volumes;
    }

    ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(VCenter.Session s, ManagedObjectReference hostDS,
            HostUnresolvedVmfsResignatureSpec resolutionSpec) throws RuntimeFaultFaultMsg {
        Host host = host(hostDS);
        return managers.run("resignature unresolved VMFS volume on " + host.name, () -> {
            for (Disk disk : host.disks.values()) {
                Copy copy = unresolved.get(disk.wwn);
                if (copy != null && !disk.off && resolutionSpec.getExtentDevicePath().contains(disk.devicePath())) {
                    Datastore ds = newDatastore(String.format("snap-%08x-%s", random.nextInt(), copy.label), disk, host);
                    ds.files.addAll(copy.files);
                    unresolved.remove(disk.wwn);
                    VCenter.print("datastore " + ds.name + " created on " + host.name + " (" + disk.canonicalName()
                            + ") from the copied VMFS volume '" + copy.label + "'");
                    HostResignatureRescanResult result = new HostResignatureRescanResult();
                    result.setResult(ds.ref);
                    return result;
                }
            }
            throw VcInventory.notFound("No unresolved VMFS volume at " + resolutionSpec.getExtentDevicePath());
        });
    }

    void removeDatastore(VCenter.Session s, ManagedObjectReference hostDS, ManagedObjectReference datastore)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Host host = host(hostDS);
        Datastore ds = inv.get(datastore, Datastore.class);
        if (!ds.mounts.containsKey(host)) {
            throw VcInventory.notFound("Datastore " + ds.name + " is not on " + host.name);
        }
        inv.remove(ds);
        inv.remove(ds.browser);
        VCenter.print("datastore " + ds.name + " removed (" + VcInventory.canonicalName(ds.wwn) + ")");
    }

    // ---- Datastore and browser ----

    void renameDatastore(VCenter.Session s, ManagedObjectReference datastore, String newName)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg {
        Datastore ds = inv.get(datastore, Datastore.class);
        if (newName == null || newName.trim().isEmpty()) {
            throw VcInventory.fault("InvalidArgument: empty name");
        }
        Datastore other = datastoreByName(newName);
        if (other != null && other != ds) {
            throw VcInventory.fault("DuplicateName: a datastore named " + newName + " exists");
        }
        String old = ds.name;
        ds.name = newName;
        for (Mo mo : inv.all()) {
            if (mo instanceof Vm && ((Vm) mo).path.startsWith("[" + old + "]")) {
                ((Vm) mo).path = "[" + newName + "]" + ((Vm) mo).path.substring(old.length() + 2);
            }
        }
        VCenter.print("datastore " + old + " renamed to " + newName);
    }

    ManagedObjectReference searchDatastoreSubFoldersTask(VCenter.Session s, ManagedObjectReference browser,
            String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg {
        Mo b = inv.get(browser, Mo.class);
        return managers.run("search " + datastorePath, () -> {
            Matcher m = DATASTORE_PATH.matcher(datastorePath == null ? "" : datastorePath);
            Datastore ds = m.matches() ? datastoreByName(m.group(1)) : null;
            if (ds == null || ds.browser != b) {
                throw VcInventory.notFound("File " + datastorePath + " was not found");
            }
            String start = m.group(2).isEmpty() || m.group(2).endsWith("/") ? m.group(2) : m.group(2) + "/";
            List<Pattern> patterns = new ArrayList<>();
            for (String glob : searchSpec == null ? List.<String>of() : searchSpec.getMatchPattern()) {
                patterns.add(Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q")));
            }
            // folder -> its matching files; every folder at or below start, each once
            Map<String, List<String>> folders = new TreeMap<>();
            folders.put(start, new ArrayList<>());
            for (String file : ds.files) {
                if (!file.startsWith(start)) {
                    continue;
                }
                int slash = file.lastIndexOf('/');
                for (int i = file.indexOf('/', start.length()); i >= 0; i = file.indexOf('/', i + 1)) {
                    folders.computeIfAbsent(file.substring(0, i + 1), k -> new ArrayList<>());
                }
                String name = file.substring(slash + 1);
                for (Pattern pattern : patterns) {
                    if (pattern.matcher(name).matches()) {
                        folders.get(file.substring(0, slash + 1)).add(name);
                        break;
                    }
                }
            }
            ArrayOfHostDatastoreBrowserSearchResults results = new ArrayOfHostDatastoreBrowserSearchResults();
            for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
                HostDatastoreBrowserSearchResults result = new HostDatastoreBrowserSearchResults();
                result.setFolderPath("[" + ds.name + "] " + folder.getKey());
                for (String name : folder.getValue()) {
                    // Only the file name is set. Sizes, modification times, file types and the
                    // spec's query and details are not applied, as ESXi does when they are
                    // requested.
                    FileInfo info = new FileInfo();
                    info.setPath(name);
                    result.getFile().add(info);
                }
                results.getHostDatastoreBrowserSearchResults().add(result);
            }
            return results;
        });
    }

    // ---- Folder and VirtualMachine ----

    ManagedObjectReference registerVMTask(VCenter.Session s, ManagedObjectReference folder, String path, String name,
            boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host)
            throws RuntimeFaultFaultMsg, NotFoundFaultMsg, InvalidStateFaultMsg {
        Folder f = inv.get(folder, Folder.class);
        if (pool != null) {
            inv.get(pool, Entity.class);
        }
        if (host != null) {
            inv.get(host, Host.class);
        }
        return managers.run("register " + path, () -> {
            Matcher m = DATASTORE_PATH.matcher(path == null ? "" : path);
            Datastore ds = m.matches() ? datastoreByName(m.group(1)) : null;
            if (ds == null || !ds.files.contains(m.group(2))) {
                throw VcInventory.notFound("File " + path + " was not found");
            }
            for (Mo mo : inv.all()) {
                if (mo instanceof Vm && ((Vm) mo).path.equals(path)) {
                    throw VcInventory.invalidState("AlreadyExists: " + path + " is registered as " + ((Vm) mo).name);
                }
            }
            String file = m.group(2).substring(m.group(2).lastIndexOf('/') + 1);
            String base = name != null ? name : file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
            String vmName = base;
            for (int n = 1; taken(f, vmName); n++) {
                vmName = base + " (" + n + ")";
            }
            // pool and host are only checked to exist, and asTemplate only changes the log line.
            // vCenter places the VM in that pool and on that host, and marks a template as one.
            Vm vm = inv.add(new Vm(inv.nextId("vm-"), vmName, path), f);
            VCenter.print((asTemplate ? "template " : "VM ") + vmName + " registered from " + path);
            return vm.ref;
        });
    }

    private static boolean taken(Folder folder, String name) {
        for (Entity child : folder.children) {
            if (child.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    ManagedObjectReference renameTask(VCenter.Session s, ManagedObjectReference entity, String newName)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg {
        Entity e = inv.get(entity, Entity.class);
        return managers.run("rename " + e.name, () -> {
            if (newName == null || newName.trim().isEmpty()) {
                throw VcInventory.fault("InvalidArgument: empty name");
            }
            // No check is made for a sibling with the same name, unlike vCenter, which fails
            // Rename_Task with DuplicateName in that case.
            String old = e.name;
            e.name = newName;
            VCenter.print(e.ref.getType() + " " + old + " renamed to " + newName);
            return null;
        });
    }

    ManagedObjectReference reconfigVMTask(VCenter.Session s, ManagedObjectReference vm, VirtualMachineConfigSpec spec)
            throws RuntimeFaultFaultMsg, InvalidStateFaultMsg {
        Vm v = inv.get(vm, Vm.class);
        return managers.run("reconfigure " + v.name, () -> {
            // Only uuid and locationId are applied from the spec. Every other setting in a
            // VirtualMachineConfigSpec is ignored, whereas vCenter applies it to the VM.
            if (spec.getUuid() != null) {
                v.uuid = spec.getUuid();
            }
            if (spec.getLocationId() != null) {
                v.locationId = spec.getLocationId();
            }
            VCenter.print("VM " + v.name + " reconfigured" + (spec.getUuid() != null ? ", uuid " + v.uuid : ""));
            return null;
        });
    }
}
