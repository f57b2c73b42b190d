/*
 * Drives the NMP client end to end against an NmpArray served on 127.0.0.3. A @BeforeAll step
 * builds the array from key/value pairs, starts it and records every command text its listener
 * reports. A @AfterAll step stops it. Each test changes the array through run, which opens a new
 * authenticated NMPConnection for each operation. It then checks the outcome by logging in again
 * through read for a fresh NMPSystem. All tests share one running array, so the pool tests use
 * separate drives (1-4 and 12, against 5-7) and delete what they create. The monitor test shortens
 * NMPMonitor's static timings by reflection and restores them in a finally block.
 */
package com.solsaza.nmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solsaza.nmp.NMPConnection.ConnectStatus;

import stubs.array.MappedVolume;
import stubs.array.NmpArray;

/** The plug-in's NMP client against one stand-in array (stubs.array.NmpArray) on 127.0.0.3. */
class NmpArrayTest {
    /**
     * Size in bytes of each of the twelve configured drives. Pool and volume sizes below are
     * derived from it.
     */
    private static final long DRIVE = 4000787030016L;
    private static final String ESX1_FC = "21-00-00-1B-32-A1-B2-C1";
    private static NmpArray array;
    /**
     * A copy-on-write list lets the array's listener add entries while a test scans the list with
     * contains or stream.
     */
    private static final List<String> changes = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startArray() throws IOException {
        Properties config = new Properties();
        // Entries alternate key and value, and the loop below relies on an even count. "12 x
        // DRIVE" gives the twelve drives the login test counts, and port.1 is the iSCSI port read
        // back at index 1.
        String[] keys = { "address", "127.0.0.3", "systemId", "001AFF02", "name", "Test Array", "model", "SZ2400",
            "firmware", "L1.4.7", "vendorId", "SOLSAZA", "productId", "SZ2400", "enclosureId", "60004020001AFF02",
            "user", "ADMIN", "password", "password", "controllers", "C0-1, C1-1",
            "drives", "12 x " + DRIVE + " NLSAS-7200 LabDisk LD4000N FW01",
            "port.0", "0, FIBRE, 16 Gb/s, 50-00-40-20-01-AF-F0-20", "port.1", "1, ISCSI, 10 Gb/s, iqn.1999-02.com.solsaza:t.p1",
            "host.1", "FIBRE, " + ESX1_FC + ", esx1 FC", "host.2", "ISCSI, iqn.1998-01.com.vmware:esx1-0001, esx1 iSCSI",
            "host.3", "ISCSI, iqn.1998-01.com.vmware:esx2-0002, esx2 iSCSI" };
        for (int i = 0; i < keys.length; i += 2) {
            // Every key gets the "a." prefix, matching the "a" passed to the NmpArray constructor.
            config.setProperty("a." + keys[i], keys[i + 1]);
        }
        array = new NmpArray(config, "a");
        // Only the command text is kept. Tests later look for "SET BEACON SYSTEM ON" and a command
        // starting with "CREATE AUTOMAGIC".
        array.addListener((changed, command) -> changes.add(command));
        array.start();
    }

    @AfterAll
    static void stopArray() {
        array.stop();
    }

    /**
     * Asserts a successful login, so a refused connection fails the test here and not at a later
     * field access.
     */
    private static NMPSystem read() {
        NMPSystem system = new NMPSystem(new NMPConnectionInfo("127.0.0.3", "ADMIN", "password"), true);
        assertEquals(ConnectStatus.Success, system.getConnectStatus());
        return system;
    }

    /**
     * Unlike java.util.function.Function, apply may throw IOException, so lambdas can call
     * NMPOperation directly.
     */
    private interface Operation {
        ResponseNmp apply(NMPConnection connection) throws IOException;
    }

    /** One operation on its own connection, as the plug-in's database runs them. */
    private static ResponseNmp run(Operation operation) throws IOException {
        // Try-with-resources closes the connection even when connect's assertion or the operation
        // throws.
        try (NMPConnection connection = new NMPConnection(new NMPConnectionInfo("127.0.0.3", "ADMIN", "password"))) {
            assertEquals(ConnectStatus.Success, connection.connect());
            return operation.apply(connection);
        }
    }

    /**
     * Linear search by Identifier; it returns null when no initiator matches, for example after
     * one is deleted.
     */
    private static NMPInitiatorInfo initiator(NMPSystem system, String identifier) {
        for (NMPInitiatorInfo init : system.getInitiators()) {
            if (init.Identifier.equals(identifier)) {
                return init;
            }
        }
        return null;
    }

    @Test
    void loginReadsTheInventoryAndRefusesWrongCredentials() {
        NMPSystem system = read();
        assertEquals("001AFF02", system.SystemInfo.SystemID);
        assertEquals(NMPSystemInfo.SystemStatus.Healthy, system.SystemInfo.Status);
        // The configured model is SZ2400, but the reported name carries the vendor prefix.
        assertEquals("Solsaza SZ2400", system.SystemInfo.ModelName);
        assertTrue(system.SystemInfo.EnclosureID.startsWith("6000402"));
        assertEquals(2, system.ControllerInfo.size());
        assertEquals(12, system.DriveInfo.size());
        // get(1) through get(12) all appear in these tests on twelve drives, so DriveInfo is keyed
        // by drive number from 1, not indexed from 0.
        assertEquals(DRIVE, (long) system.DriveInfo.get(1).Capacity);
        assertEquals(NMPPortType.iSCSI, system.TgtPortInfo.get(1).PortType);
        // The iSCSI target port reports the array's own address.
        assertEquals("127.0.0.3", system.TgtPortInfo.get(1).IPAddress);
        // identifiers in the form the plug-in builds from the ESXi HBAs
        assertEquals(NMPPortType.Fibre, initiator(system, ESX1_FC).PortType);
        assertTrue(system.isInitiatorOnline(ESX1_FC));
        assertTrue(system.isInitiatorOnline("iqn.1998-01.com.vmware:esx1-0001"));

        // A wrong password gives ErrorAuth rather than a general failure.
        assertEquals(ConnectStatus.ErrorAuth, new NMPSystem(new NMPConnectionInfo("127.0.0.3", "ADMIN", "x"), true).getConnectStatus());
        // The copy binds the login to system id 001AFF09, while the array reports 001AFF02, hence
        // ErrorSystemMismatch.
        NMPConnectionInfo otherId = new NMPConnectionInfo(new NMPConnectionInfo("127.0.0.3", "ADMIN", "password"), "001AFF09");
        assertEquals(ConnectStatus.ErrorSystemMismatch, new NMPSystem(otherId, true).getConnectStatus());
    }

    @Test
    void systemNameBeaconMaintenanceEventsAndOptions() throws IOException {
        // Each change runs on its own connection. Results are checked only through a new read.
        assertTrue(run(c -> NMPOperation.setSystemName(c, "Array: renamed")).success);
        assertTrue(run(c -> NMPOperation.setSystemBeacon(c, true)).success);
        NMPSystem system = read();
        assertEquals("Array: renamed", system.SystemInfo.FriendlyName);
        assertTrue(system.SystemInfo.isBeaconing);
        assertTrue(run(c -> NMPOperation.setSystemBeacon(c, false)).success);
        assertFalse(read().SystemInfo.isBeaconing);

        // Right after a maintenance request, an unknown command is still answered with code 500.
        assertTrue(run(c -> NMPOperation.startSystemMaintenance(c, "hotrestart")).success);
        assertEquals(500, run(c -> c.sendCommand("FROB")).responseCode);
        // This snapshot was read before the maintenance call, so the HOTRESTART event can only
        // appear if getEventLog asks the array when called. Its first entry is taken as the
        // newest.
        NMPEventInfo last = system.getEventLog().firstEntry().getValue();
        assertTrue(last.Text.contains("HOTRESTART"), last.Text);
        // C0 is the first controller from the "C0-1" entry.
        assertEquals("C0", last.Source);
        boolean named = false;
        for (NMPSetting setting : system.getSettings()) {
            // The |= keeps any earlier match, so the order of settings does not matter.
            named |= setting.Name.equals("Name") && setting.Value.equals("Array: renamed");
        }
        assertTrue(named);
        assertTrue(changes.contains("SET BEACON SYSTEM ON"));
    }

    @Test
    void sparesAndPoolsFollowTheirDrives() throws IOException {
        assertTrue(run(c -> NMPOperation.setDriveHotSpare(c, 12, true)).success);
        assertEquals(NMPDriveInfo.DriveUsage.Spare, read().DriveInfo.get(12).Usage);
        assertFalse(run(c -> NMPOperation.createPool(c, Arrays.asList(10, 11, 12), "RAID5", "p")).success);
        ResponseNmp tooFew = run(c -> NMPOperation.createPool(c, Arrays.asList(1, 2), "RAID6", "p"));
        assertFalse(tooFew.success);
        // The response text starts with a 5xx code and names the refused level.
        assertTrue(tooFew.response.startsWith("5") && tooFew.response.contains("RAID6"), tooFew.response);

        ResponseNmp created = run(c -> NMPOperation.createPool(c, Arrays.asList(1, 2, 3, 4), "RAID6", "Pool A"));
        assertTrue(created.success);
        // For a created pool, responseField carries the new pool's id.
        String poolId = created.responseField;
        assertTrue(run(c -> NMPOperation.setPoolName(c, poolId, "Pool B")).success);
        NMPSystem system = read();
        NMPPoolInfo pool = system.getPool(poolId);
        assertEquals("Pool B", pool.FriendlyName);
        // RAID6 over four drives keeps two for data: 4 - 2 = 2 * DRIVE bytes, split between Free
        // and Allocated.
        assertEquals(2 * DRIVE, pool.Capacity.get(0).Free + pool.Capacity.get(0).Allocated);
        assertEquals(NMPDriveInfo.DriveUsage.Assigned, system.DriveInfo.get(4).Usage);

        // The pool is deleted before the spare is released, and both drives must then read back as
        // Unused.
        assertTrue(run(c -> NMPOperation.deletePool(c, poolId)).success);
        assertTrue(run(c -> NMPOperation.setDriveHotSpare(c, 12, false)).success);
        system = read();
        assertFalse(system.PoolInfo.containsKey(poolId));
        assertEquals(NMPDriveInfo.DriveUsage.Unused, system.DriveInfo.get(4).Usage);
        assertEquals(NMPDriveInfo.DriveUsage.Unused, system.DriveInfo.get(12).Usage);
    }

    @Test
    void volumesAreSizedMappedAndCounted() throws IOException {
        // RAID5 over drives 5, 6 and 7 leaves 2 * DRIVE usable bytes.
        String poolId = run(c -> NMPOperation.createPool(c, Arrays.asList(5, 6, 7), "RAID5", "Vols")).responseField;
        // The level is passed in the form the array reports for the pool, not the "RAID5" text
        // sent at creation.
        String level = read().getPool(poolId).Capacity.get(0).RaidLevel;
        // 3 * DRIVE exceeds the pool's 2 * DRIVE, so creation is refused.
        assertFalse(run(c -> NMPOperation.createVolume(c, level, poolId, "big", 3 * DRIVE)).success);
        ResponseNmp created = run(c -> NMPOperation.createVolume(c, level, poolId, "vol one", DRIVE / 2));
        assertTrue(created.success);
        String serial = created.responseField;
        NMPSystem system = read();
        NMPVolumeInfo volume = system.getVolume(serial);
        assertEquals(DRIVE / 2, (long) volume.Capacity);
        // 2 * 4000787030016 - 2000393515008 = 6001180545024 bytes left free. DRIVE is even, so
        // DRIVE / 2 is exact.
        assertEquals(2 * DRIVE - DRIVE / 2, (long) system.getPool(poolId).Capacity.get(0).Free);
        assertEquals(2 * DRIVE, (long) volume.MaxCapacity);
        // 32 characters, starting with the same prefix as the enclosure id.
        assertTrue(volume.WWN.startsWith("6000402") && volume.WWN.length() == 32, volume.WWN);

        assertTrue(run(c -> NMPOperation.setVolumeName(c, serial, "vol 1")).success);
        // One byte over MaxCapacity is refused, while growing from DRIVE / 2 to DRIVE is accepted.
        assertFalse(run(c -> NMPOperation.resizeVolume(c, serial, 2 * DRIVE + 1)).success);
        assertTrue(run(c -> NMPOperation.resizeVolume(c, serial, DRIVE)).success);
        List<NMPInitiatorInfo> esx1 = new ArrayList<>();
        esx1.add(initiator(system, ESX1_FC));
        assertTrue(run(c -> NMPOperation.setVolumeAccess(c, serial, esx1)).success);
        system = read();
        volume = system.getVolume(serial);
        assertEquals("vol 1", volume.FriendlyName);
        assertEquals(DRIVE, (long) volume.Capacity);
        assertTrue(system.isInitiatorMapped(serial, ESX1_FC));
        assertFalse(system.isInitiatorMapped(serial, "iqn.1998-01.com.vmware:esx2-0002"));
        // The FC initiator is reached through one target port; port 0 is the only FIBRE port
        // configured.
        assertEquals(1, system.getMappedInitiators(serial).get(0).TgtPorts.size());

        // the lab's view of the SAN: what esx1's FC HBA sees
        List<MappedVolume> seen = array.volumesFor("0x2100001B32A1B2C1");
        assertEquals(1, seen.size());
        assertEquals(volume.WWN, seen.get(0).wwn());
        // The LUN the array exposes to the HBA equals the volume's first TgtPortLuns entry.
        assertEquals((int) volume.TgtPortLuns.get(0), seen.get(0).lun());
        // The true flag is booked as a write, as the WriteBytes and WriteIOs checks below show.
        assertTrue(array.recordIo(serial, ESX1_FC, true, 65536));
        assertEquals(65536L, (long) system.getTgtPortStats().get(0).WriteBytes);
        // Path statistics are keyed by the initiator's HostIdent plus "-0". One 65536-byte write
        // counts as one I/O.
        assertEquals(1L, (long) system.getIOPathStats(serial).get(initiator(system, ESX1_FC).HostIdent + "-0").WriteIOs);

        // A pool that still holds a volume cannot be deleted. After the volume goes, the same call
        // succeeds.
        assertFalse(run(c -> NMPOperation.deletePool(c, poolId)).success);
        assertTrue(run(c -> NMPOperation.deleteVolume(c, serial)).success);
        assertTrue(array.volumesFor(ESX1_FC).isEmpty());
        assertTrue(run(c -> NMPOperation.deletePool(c, poolId)).success);
        assertTrue(changes.stream().anyMatch(command -> command.startsWith("CREATE AUTOMAGIC")));
    }

    @Test
    void initiatorsAreRenamedAndDeleted() throws IOException {
        // HostIdent, not Identifier, is the key the operations and InitiatorInfo use.
        String hostIdent = initiator(read(), "iqn.1998-01.com.vmware:esx2-0002").HostIdent;
        assertTrue(run(c -> NMPOperation.setInitiatorName(c, hostIdent, "esx2: renamed")).success);
        assertEquals("esx2: renamed", read().InitiatorInfo.get(hostIdent).FriendlyName);
        assertTrue(run(c -> NMPOperation.deleteInitiator(c, hostIdent)).success);
        assertFalse(read().InitiatorInfo.containsKey(hostIdent));
        // A second delete of the same initiator fails. The esx2 iSCSI initiator stays gone for the
        // rest of the run.
        assertFalse(run(c -> NMPOperation.deleteInitiator(c, hostIdent)).success);
    }

    @Test
    void monitorSeesAChangeOverUdp() throws Exception {
        // The monitor polls every 5 s and waits 15 s after a change: shortened here, then restored
        String[] names = { "NMP_MONITOR_LOOP_INTERVAL_MS", "NMP_MONITOR_POLL_INTERVAL_MS", "NMP_MONITOR_UPDATE_DELAY_MS" };
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // getDeclaredField throws NoSuchFieldException if a name changes. The fields are
            // static, hence the null target.
            Field field = NMPMonitor.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            saved[i] = field.getInt(null);
            field.setInt(null, 200);
        }
        // A blocking queue lets the test thread wait with a timeout for the monitor's callbacks.
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        NMPMonitor monitor = new NMPMonitor(new NMPMonitorCallback() {
            public void doNMPMonitorEvent(String systemID) {
                events.add(systemID);
            }

            public void doNMPMonitorOffline(String systemID, Date lastContact) {
                events.add("offline " + systemID);
            }
        });
        try {
            monitor.monitorSystem("001AFF02", "127.0.0.3");
            monitor.start();
            assertEquals("001AFF02", events.poll(10, TimeUnit.SECONDS));   // first answer
            // One second at 200 ms spans several polls, and none may raise an event while nothing
            // changes.
            Thread.sleep(1000);
            assertTrue(events.isEmpty(), "no change, no event");
            assertTrue(run(c -> NMPOperation.setSystemBeacon(c, true)).success);
            assertEquals("001AFF02", events.poll(10, TimeUnit.SECONDS));
            // The beacon is switched off again, so other tests do not see it on.
            assertTrue(run(c -> NMPOperation.setSystemBeacon(c, false)).success);
        } finally {
            // The intervals are static, so the saved values are put back for anything else in the
            // same JVM.
            monitor.close();
            for (int i = 0; i < names.length; i++) {
                Field field = NMPMonitor.class.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.setInt(null, saved[i]);
            }
        }
    }
}
