/*
 * Exercises volume actions that touch both the array stub and the lab's vCenter. Actions are
 * posted to the shared web-client host, and three results are checked: the array's volume records,
 * the lab's printed messages, and the plug-in's database of hosts and datastores. Setup adds the
 * array and refreshes so the database learns the hosts' HBAs. It then creates a RAID 5 pool on
 * disks 5, 6 and 7, which every test's volumes use. Cleanup deletes every volume left on the
 * array, then the pool.
 */
package com.solsaza.nexsanraid;

import static com.solsaza.nexsanraid.HostFixture.array;
import static com.solsaza.nexsanraid.HostFixture.labOutput;
import static com.solsaza.nexsanraid.HostFixture.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solsaza.nmp.NMPVolumeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

/** The actions whose work spans the array and vCenter: volumes on ESXi hosts and their datastores. */
class VolumesOnHostsTest {
    private static SolsazaRaidDatabase database;
    private static VimObjectReferenceService references;
    private static String poolId;

    @BeforeAll
    static void systemAndPool() throws Exception {
        // The plug-in's own database and reference service, taken from its context, let the tests
        // read what the plug-in knows without going through actions.
        database = HostFixture.host("administrator", "Admin!23").getPluginContext().getBean(ObjectStore.class).getNxnData();
        references = HostFixture.host("administrator", "Admin!23").getPluginContext().getBean("vimObjectReferenceService", VimObjectReferenceService.class);
        post("system.addSystem", null, String.format(HostFixture.ADD, "password"));
        // Without this refresh the database holds no host HBAs, and hostId would find nothing.
        assertTrue(ok("system.refreshAll", null, null));     // reads the hosts' HBAs from vCenter
        assertTrue(ok("system.createPool", HostFixture.SYSTEM, "{\"PoolName\":\"vmfs\",\"RaidLevel\":\"5\",\"disks\":\"5,6,7\"}"));
        // The pool id is found by name on the array, because the create reply is only checked for
        // success.
        poolId = array().PoolInfo.values().stream().filter(p -> p.FriendlyName.equals("vmfs")).findFirst().get().PoolID;
    }

    @AfterAll
    static void deleteVolumesAndPool() throws Exception {
        // Catches volumes the tests leave behind, such as the last one of the import test, and
        // runs before the pool is deleted.
        for (NMPVolumeInfo volume : array().VolumeInfo.values()) {
            assertTrue(ok("volume.deleteVolume", uri(volume), null));
        }
        assertTrue(ok("system.deletePool", HostFixture.SYSTEM, "{\"poolid\":\"" + poolId + "\"}"));
    }

    /**
     * True only when the reply holds Boolean.TRUE under "success"; a missing key or any other
     * value counts as failure.
     */
    private static boolean ok(String action, String target, String json) throws Exception {
        Map<?, ?> reply = post(action, target, json);
        return Boolean.TRUE.equals(reply.get("success"));
    }

    /**
     * Maps a vSphere host name to the uid of its object through the reference service; get throws
     * if no HBA record has that name.
     */
    private static String hostId(String name) {
        return database.getHostHBAs().values().stream().filter(h -> h.name.equals(name)).findFirst()
                .map(h -> references.getUid(h.resourceObject)).get();
    }

    /** Creates a volume on the test pool, mapped to the given vSphere hosts, with a datastore when named. */
    private static NMPVolumeInfo createVolume(String name, String hosts, String datastore) throws Exception {
        // hosts is a comma-separated list of host uids, or empty for none. The datastore fields
        // are added only when a name is given, and 4294967296 bytes is 4 GiB.
        assertTrue(ok("system.createVolume", HostFixture.SYSTEM, "{\"poolid\":\"" + poolId + "\",\"VolumeName\":\"" + name
                + "\",\"VolumeSizeBytes\":\"4294967296\",\"hosts\":\"" + hosts + "\""
                + (datastore != null ? ",\"DatastoreCreate\":\"true\",\"DatastoreName\":\"" + datastore + "\"" : "") + "}"));
        // The record is found by name, so the name must be unique on the array when this runs.
        return array().VolumeInfo.values().stream().filter(v -> v.FriendlyName.equals(name)).findFirst().get();
    }

    private static String uri(NMPVolumeInfo volume) {
        // Same form as the resolver's ids: kind SV, the test array's system id, then the volume
        // serial as the item.
        return "urn:nxnrd:nexsanraid:SolsazaVolume:SV-001AFF02-" + volume.Serial;
    }

    private static String datastoreName(NMPVolumeInfo volume) {
        // The database keys datastores by the WWN of their volume; null means the volume has no
        // datastore.
        ResObjectInfo datastore = database.getDatastoreLUNs().get(volume.WWN);
        return datastore != null ? datastore.name : null;
    }

    @Test
    void createWithHostsAndDatastoreThenAssignToOtherHosts() throws Exception {
        // The text read here is dropped, so the next read holds only the messages from this
        // volume's creation.
        labOutput();
        NMPVolumeInfo volume = createVolume("vol-a", hostId("esx1"), "ds-a");
        String said = labOutput();
        assertTrue(said.contains("presented to esx1") && said.contains("datastore ds-a created on esx1"), said);
        assertEquals("ds-a", datastoreName(volume));

        // Every esx2 initiator, FC and iSCSI, joined with commas into one idents value; get throws
        // if esx2 has none.
        String esx2 = array().getInitiators().stream().filter(i -> i.FriendlyName.startsWith("esx2"))
                .map(i -> i.HostIdent).reduce((a, b) -> a + "," + b).get();
        // Assigning replaces the host set: esx2 gains the volume and its datastore, while esx1
        // loses both and is no longer mapped on the array.
        assertTrue(ok("volume.assignVolume", uri(volume), "{\"idents\":\"" + esx2 + "\"}"));
        said = labOutput();
        assertTrue(said.contains("datastore ds-a mounted on esx2"), said);
        assertTrue(said.contains("datastore ds-a unmounted from esx1") && said.contains("detached on esx1"), said);
        assertFalse(array().isInitiatorMapped(volume.Serial, array().getInitiators().stream()
                .filter(i -> i.FriendlyName.startsWith("esx1")).findFirst().get().Identifier));
    }

    @Test
    void createDatastoreNeedsAHostThenRenameExpandAndDeleteWithIt() throws Exception {
        NMPVolumeInfo volume = createVolume("vol-b", "", null);
        // Refused while no host sees the volume, and no datastore gets recorded.
        assertFalse(ok("volume.createDatastore", uri(volume), "{\"DatastoreName\":\"ds-b\"}"));
        assertNull(datastoreName(volume));

        assertTrue(ok("volume.assignVolume", uri(volume), "{\"idents\":\"" + array().getInitiators().stream()
                .filter(i -> i.FriendlyName.startsWith("esx1")).findFirst().get().HostIdent + "\"}"));
        assertTrue(ok("volume.createDatastore", uri(volume), "{\"DatastoreName\":\"ds-b\"}"));
        assertTrue(ok("volume.renameDatastore", uri(volume), "{\"DatastoreName\":\"ds-b2\"}"));
        assertEquals("ds-b2", datastoreName(volume));

        labOutput();
        // An oversized request is refused and the capacity stays at 4294967296. Doubling it to
        // 8589934592 then succeeds, and the datastore grows to match.
        assertFalse(ok("volume.expandVolume", uri(volume), "{\"VolumeSizeBytes\":\"999999999999999\"}"));
        assertEquals(4294967296L, array().getVolume(volume.Serial).Capacity);
        assertTrue(ok("volume.expandVolume", uri(volume), "{\"VolumeSizeBytes\":\"8589934592\"}"));
        assertEquals(8589934592L, array().getVolume(volume.Serial).Capacity);
        assertTrue(labOutput().contains("datastore ds-b2 expanded to 8589934592 bytes"));

        assertTrue(ok("volume.deleteVolume", uri(volume), null));
        String said = labOutput();
        // The datastore must be removed before the array deletes the volume, so its message comes
        // earlier in the output.
        assertTrue(said.indexOf("datastore ds-b2 removed") < said.indexOf("DELETE VOL:" + volume.Serial), said);
        assertNull(array().getVolume(volume.Serial));
    }

    @Test
    void importNamesTheCopiedDatastoreAndRegistersItsVms() throws Exception {
        // Each pair is the keyword sent as DatastoreName and the name expected. "datastore" keeps
        // the copied datastore's own name, "volume" takes the volume's name, and the "imported"
        // forms append " (Imported)".
        String[][] modes = { { "datastore", "ds-copy" }, { "datastoreimported", "ds-copy (Imported)" },
                { "volume", "copied-ds" }, { "volumeimported", "copied-ds (Imported)" } };
        for (String[] mode : modes) {
            NMPVolumeInfo volume = createVolume("copied-ds", hostId("esx2"), null);
            // Compared by identity against the last row. Only that pass registers VMs and
            // templates, and its volume is kept for the cleanup to delete.
            boolean last = mode == modes[modes.length - 1];
            labOutput();
            assertTrue(ok("volume.importDatastore", uri(volume), "{\"DatastoreName\":\"" + mode[0] + "\""
                    + (last ? ",\"RegisterVM\":\"true\",\"RegisterTemplate\":\"true\",\"VMName\":\"imported\"" : "") + "}"));
            assertEquals(mode[1], datastoreName(volume));
            if (last) {
                String said = labOutput();
                assertTrue(said.contains("vm1 renamed to vm1 (Imported)") && said.contains("template tmpl1 registered"), said);
            } else {
                // Deleted so the next pass can create copied-ds again under the same name, which
                // createVolume needs to be unique.
                assertTrue(ok("volume.deleteVolume", uri(volume), null));
            }
        }
    }

    @Test
    void vCenterMonitorPassesDatastoreChangesToTheDatabase() throws Exception {
        NMPVolumeInfo volume = createVolume("vol-m", hostId("esx1"), "ds-m");
        ManagedObjectReference datastore = new ManagedObjectReference();
        datastore.setType("Datastore");
        // The datastore's vCenter reference is rebuilt from the value the plug-in holds for it.
        datastore.setValue(references.getValue(database.getDatastoreLUNs().get(volume.WWN).resourceObject));

        // renamed in vCenter by someone else: the database hears of it without a refresh
        VimPortType port = new VimService().getVimPort();
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, HostFixture.lab().getVCenterUrl());
        ((BindingProvider) port).getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        ManagedObjectReference instance = new ManagedObjectReference();
        instance.setType("ServiceInstance");
        instance.setValue("ServiceInstance");
        // Because the port keeps its session, the login's cookie carries over to the rename below.
        port.login(port.retrieveServiceContent(instance).getSessionManager(), "administrator", "Admin!23", null);
        port.renameDatastore(datastore, "ds-m renamed");
        // The database learns of the rename through the monitor, so this waits up to 50 × 100 ms =
        // 5 seconds for the new name.
        for (int i = 0; i < 50 && !"ds-m renamed".equals(datastoreName(volume)); i++) {
            Thread.sleep(100);
        }
        assertEquals("ds-m renamed", datastoreName(volume));
    }
}
