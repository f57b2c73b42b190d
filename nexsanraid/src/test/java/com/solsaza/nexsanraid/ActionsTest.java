/*
 * Drives the plug-in's array actions end to end: each test POSTs an action through
 * HostFixture.post to the administrator's in-process web-client host, then reads the result back
 * from the lab array with a fresh NMP client from HostFixture.array(). The tests run in their
 * @Order sequence and share one system, added once in addSystem, along with the array's state.
 * Each test therefore puts back what it changes: spares return to unused and pools and volumes are
 * deleted. The last test removes the system and adds it again, so the host is left holding the
 * same system it had after setup.
 */
package com.solsaza.nexsanraid;

import static com.solsaza.nexsanraid.HostFixture.ADD;
import static com.solsaza.nexsanraid.HostFixture.SYSTEM;
import static com.solsaza.nexsanraid.HostFixture.array;
import static com.solsaza.nexsanraid.HostFixture.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.solsaza.nexsanraid.vcinstall.VimConnection;
import com.solsaza.nmp.NMPDriveInfo;
import com.solsaza.nmp.NMPPoolInfo;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPVolumeInfo;

/** The array actions, POSTed to /actions of the web-client host, against the lab. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActionsTest {

    /**
     * Runs once before the ordered tests. It adds the lab array with the right password and checks
     * that the reply's added object carries the URI in SYSTEM, which every later action targets.
     */
    @BeforeAll
    static void addSystem() throws Exception {
        // The target is null because addSystem acts on no existing object, so post leaves out the
        // targets field.
        Map<?, ?> reply = post("system.addSystem", null, String.format(ADD, "password"));
        assertEquals(true, reply.get("success"), reply.toString());
        assertEquals(SYSTEM, ((Map<?, ?>) reply.get("objectAdded")).get("uri"));
    }

    /**
     * A reply counts as a success only when its success entry is Boolean true. A missing or
     * non-boolean entry counts as false rather than throwing on unboxing.
     */
    private static boolean ok(String action, String target, String json) throws Exception {
        return Boolean.TRUE.equals(post(action, target, json).get("success"));
    }

    /**
     * Reads the systems straight from the ObjectStore bean in the administrator host's plug-in
     * context, not through HTTP, so the count reflects the store itself.
     */
    private static Map<String, ?> systems() throws Exception {
        return HostFixture.host("administrator", "Admin!23").getPluginContext().getBean(ObjectStore.class).getAllSystems();
    }

    @Test
    @Order(1)
    void addIsRefusedForAWrongArrayPasswordOrAReadOnlyUser() throws Exception {
        // The second array with a wrong password must be refused with the fixed credentials
        // message.
        Map<?, ?> reply = post("system.addSystem", null, "{\"IPAddress\":\"" + LabFixture.ARRAY2 + "\",\"UserName\":\"ADMIN\",\"Password\":\"wrong\"}");
        assertEquals("Failed to add Solsaza system - check address and credentials.", reply.get("errorMessage"));
        // The same array with its real password, but through the read-only user's host. This is
        // also refused; only the message prefix is fixed, so only the prefix is checked.
        reply = post(HostFixture.host("readonly", "Read!23"), "system.addSystem", null,
                "{\"IPAddress\":\"" + LabFixture.ARRAY2 + "\",\"UserName\":\"ADMIN\",\"Password\":\"password2\"}");
        assertTrue(((String) reply.get("errorMessage")).startsWith("Failed to add Solsaza system - "), reply.toString());
        // Neither refused add may leave a system behind, so only the one from setup remains.
        assertEquals(1, systems().size());
        // the plug-in's events extension is registered with the vCenter where its tasks run
        assertNotNull(new VimConnection(HostFixture.lab().getVCenterUrl(), null, "administrator", "Admin!23")
                .getPluginExtension("com.solsaza.nexsanraid.events"));
    }

    @Test
    @Order(2)
    void systemActionsChangeTheArray() throws Exception {
        // Each beacon change is read back from the array itself, not from the plug-in's cache.
        assertTrue(ok("system.beaconSystem", SYSTEM, "{\"BeaconOn\":\"true\"}"));
        assertTrue(array().SystemInfo.isBeaconing);
        assertTrue(ok("system.beaconSystem", SYSTEM, "{\"BeaconOn\":\"false\"}"));
        assertFalse(array().SystemInfo.isBeaconing);

        assertTrue(ok("system.renameSystem", SYSTEM, "{\"FriendlyName\":\"Rack 4 array\"}"));
        // A name holding double quotes is refused, and the name set just before stays on the
        // array.
        assertFalse(ok("system.renameSystem", SYSTEM, "{\"FriendlyName\":\"Rack \\\"4\\\"\"}"));
        assertEquals("Rack 4 array", array().SystemInfo.FriendlyName);

        // The event count before the restart and the shutdown. Each should log at least one event,
        // and the array may log others, so the check is at least two more, not exactly two.
        int events = array().getEventLog().size();
        assertTrue(ok("system.restartSystem", SYSTEM, "{\"Action\":\"HOTRESTART\"}"));
        assertTrue(ok("system.shutdownSystem", SYSTEM, "{\"Action\":\"SHUTDOWN\"}"));
        assertTrue(array().getEventLog().size() >= events + 2);

        assertTrue(ok("system.refreshSystem", SYSTEM, null));
        assertTrue(ok("volume.openSystem", SYSTEM, null));
        // refreshAll takes no target: it covers every system the plug-in holds.
        assertTrue(ok("system.refreshAll", null, null));
        // editSystem takes the same JSON as an add. It succeeds with the right password and fails
        // with a wrong one.
        assertTrue(ok("system.editSystem", SYSTEM, String.format(ADD, "password")));
        assertFalse(ok("system.editSystem", SYSTEM, String.format(ADD, "wrong")));
    }

    @Test
    @Order(3)
    void sparesAndInitiators() throws Exception {
        // Disk 12 is made a spare and then set back to unused, so the drive ends as it started.
        assertTrue(ok("system.editSpare", SYSTEM, "{\"diskno\":\"12\",\"hotspare\":\"true\"}"));
        assertEquals(NMPDriveInfo.DriveUsage.Spare, array().DriveInfo.get(12).Usage);
        assertTrue(ok("system.editSpare", SYSTEM, "{\"diskno\":\"12\",\"hotspare\":\"false\"}"));
        assertEquals(NMPDriveInfo.DriveUsage.Unused, array().DriveInfo.get(12).Usage);

        // Uses the array's first initiator. After the delete, looking up its host ident in
        // InitiatorInfo gives null.
        String ident = array().getInitiators().get(0).HostIdent;
        assertTrue(ok("system.renameInit", SYSTEM, "{\"InitName\":\"esx renamed\",\"hostident\":\"" + ident + "\"}"));
        assertEquals("esx renamed", array().InitiatorInfo.get(ident).FriendlyName);
        assertTrue(ok("system.deleteInit", SYSTEM, "{\"hostident\":\"" + ident + "\"}"));
        assertNull(array().InitiatorInfo.get(ident));
    }

    @Test
    @Order(4)
    void poolsAndVolumesWithoutHosts() throws Exception {
        // Two disks are refused for RAID 5, and no pool may appear.
        Map<?, ?> refused = post("system.createPool", SYSTEM, "{\"PoolName\":\"p5\",\"RaidLevel\":\"5\",\"disks\":\"1,2\"}");
        assertNotNull(refused.get("errorMessage"));
        assertTrue(array().PoolInfo.isEmpty());
        // a disk list that does not parse to its end makes no pool of its first disks
        refused = post("system.createPool", SYSTEM, "{\"PoolName\":\"p5\",\"RaidLevel\":\"5\",\"disks\":\"1,2,3, 4\"}");
        assertNotNull(refused.get("errorMessage"));
        assertTrue(array().PoolInfo.isEmpty());

        // Three disks are accepted. This is then the only pool, so the first value in PoolInfo is
        // it.
        assertTrue(ok("system.createPool", SYSTEM, "{\"PoolName\":\"p5\",\"RaidLevel\":\"5\",\"disks\":\"1,2,3\"}"));
        NMPPoolInfo pool = array().PoolInfo.values().iterator().next();
        assertTrue(ok("system.renamePool", SYSTEM, "{\"PoolName\":\"fast pool\",\"poolid\":\"" + pool.PoolID + "\"}"));
        assertEquals("fast pool", array().getPool(pool.PoolID).FriendlyName);

        // An empty hosts list maps the volume to no host. 10737418240 bytes is 10 × 1024³, so 10
        // GiB.
        assertTrue(ok("system.createVolume", SYSTEM, "{\"poolid\":\"" + pool.PoolID
                + "\",\"VolumeName\":\"vol1\",\"VolumeSizeBytes\":\"10737418240\",\"hosts\":\"\"}"));
        NMPVolumeInfo volume = array().VolumeInfo.values().iterator().next();
        assertEquals("vol1", volume.FriendlyName);
        // A volume's action target is the fixed prefix followed by its serial on the array.
        String uri = "urn:nxnrd:nexsanraid:SolsazaVolume:SV-001AFF02-" + volume.Serial;
        assertTrue(ok("volume.renameVolume", uri, "{\"FriendlyName\":\"vol one\"}"));
        // Grows the volume to 21474836480 bytes, which is 20 × 1024³. The new Capacity must equal
        // this exactly.
        assertTrue(ok("volume.expandVolume", uri, "{\"VolumeSizeBytes\":\"21474836480\"}"));
        NMPSystem after = array();
        assertEquals("vol one", after.getVolume(volume.Serial).FriendlyName);
        assertEquals(21474836480L, after.getVolume(volume.Serial).Capacity);

        // Deleting the pool fails while the volume is still in it. Once the volume is deleted, the
        // pool delete succeeds and the array is left empty.
        assertFalse(ok("system.deletePool", SYSTEM, "{\"poolid\":\"" + pool.PoolID + "\"}"));
        assertTrue(ok("volume.deleteVolume", uri, null));
        assertTrue(ok("system.deletePool", SYSTEM, "{\"poolid\":\"" + pool.PoolID + "\"}"));
        assertTrue(array().VolumeInfo.isEmpty());
        assertTrue(array().PoolInfo.isEmpty());
    }

    @Test
    @Order(5)
    void unknownActionAnswersWithItsError() throws Exception {
        // The error names the full action uid, including the com.solsaza.nexsanraid. prefix that
        // post adds.
        assertEquals("Action not implemented yet! com.solsaza.nexsanraid.system.bogus",
                post("system.bogus", SYSTEM, null).get("errorMessage"));
    }

    @Test
    @Order(6)
    void removeSystem() throws Exception {
        // Removing the system empties the store. The system is then added again so the shared host
        // still holds it.
        assertTrue(ok("system.removeSystem", SYSTEM, null));
        assertTrue(systems().isEmpty());
        assertTrue(ok("system.addSystem", null, String.format(ADD, "password")));
    }
}
