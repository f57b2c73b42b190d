/*
 * Checks what GET /data on the administrator's in-process host answers for systems, volumes,
 * datastores and ESX hosts. Setup adds the system and takes the first ESX host from its host
 * property. It then creates a RAID 5 pool and a 10 GiB volume mapped to that host, with a
 * datastore made for it. The tests query by type, by id and by part of a name, and they change
 * nothing, so they need no order. Teardown deletes the volume and then the pool, leaving the array
 * without them for the other test classes.
 */
package com.solsaza.nexsanraid;

import static com.solsaza.nexsanraid.HostFixture.ADD;
import static com.solsaza.nexsanraid.HostFixture.SYSTEM;
import static com.solsaza.nexsanraid.HostFixture.array;
import static com.solsaza.nexsanraid.HostFixture.data;
import static com.solsaza.nexsanraid.HostFixture.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solsaza.nmp.NMPVolumeInfo;

/** GET /data on the web-client host, answered by the plug-in's data adapter: a system with a volume on a datastore. */
class DataViewsTest {
    /**
     * A volume's id is this prefix followed by its serial on the array.
     */
    private static final String VOLUME_PREFIX = "urn:nxnrd:nexsanraid:SolsazaVolume:SV-001AFF02-";
    /**
     * The host URL, pool id, ESX host id and volume snapshot are set in setup and read by every
     * test.
     */
    private static String url;
    private static String pool;
    private static String esx;
    private static NMPVolumeInfo volume;

    @BeforeAll
    static void volumeOnADatastore() throws Exception {
        // Getting the host also starts the lab on first use.
        url = HostFixture.host("administrator", "Admin!23").getUrl();
        assertEquals(true, post("system.addSystem", null, String.format(ADD, "password")).get("success"));
        // The first ESX host linked to the system becomes the host that the volume is mapped to.
        esx = (String) ((List<?>) one("id=" + SYSTEM + "&properties=host").get("host")).get(0);
        // Disks 4 to 6 are used here, while the other test classes build pools on 1 to 3 and 7 to
        // 9.
        assertEquals(true, post("system.createPool", SYSTEM, "{\"PoolName\":\"views\",\"RaidLevel\":\"5\",\"disks\":\"4,5,6\"}").get("success"));
        pool = array().PoolInfo.keySet().iterator().next();
        // DatastoreCreate and DatastoreName make the volume action also create a datastore on the
        // mapped host.
        assertEquals(true, post("system.createVolume", SYSTEM, "{\"poolid\":\"" + pool + "\",\"VolumeName\":\"Views Volume\","
                + "\"VolumeSizeBytes\":\"10737418240\",\"hosts\":\"" + esx + "\",\"DatastoreCreate\":\"true\",\"DatastoreName\":\"views ds\"}")
                .get("success"));
        // The snapshot is read after creation; its Serial and WWN are compared with the data
        // replies below.
        volume = array().VolumeInfo.values().iterator().next();
    }

    @AfterAll
    static void removeVolumeAndPool() throws Exception {
        // The volume goes first, because a pool that still holds a volume cannot be deleted.
        assertEquals(true, post("volume.deleteVolume", VOLUME_PREFIX + volume.Serial, null).get("success"));
        assertEquals(true, post("system.deletePool", SYSTEM, "{\"poolid\":\"" + pool + "\"}").get("success"));
    }

    /**
     * Exactly one object must match. The query is used as the assertion message, so a failure
     * shows what was asked.
     */
    private static Map<String, Object> one(String query) throws Exception {
        List<Map<String, Object>> found = data(url, query);
        assertEquals(1, found.size(), query);
        return found.get(0);
    }

    @Test
    void systemsAndVolumesAreListedWithTheirProperties() throws Exception {
        // Whole maps are compared, so a reply must hold the id and exactly the properties asked
        // for, with nothing extra.
        Map<String, Object> system = one("type=nexsanraid:SolsazaSystem&properties=Status,ModelName,volume");
        assertEquals(Map.of("id", SYSTEM, "Status", "Normal", "ModelName", "Solsaza SZ2400", "volume", List.of(VOLUME_PREFIX + volume.Serial)),
                system);
        assertEquals(Map.of("id", VOLUME_PREFIX + volume.Serial, "name", "Views Volume", "system", SYSTEM),
                one("type=nexsanraid:SolsazaVolume&properties=name,system"));
    }

    @Test
    void oneObjectsPropertiesById() throws Exception {
        // NoSuchProperty is asked for too, to check that an unknown property is left out of the
        // reply rather than failing it.
        Map<String, Object> system = one("id=" + SYSTEM + "&properties=NxnPoolInfo,NxnDriveInfo,NxnHostInfo,NxnEventLog,"
                + "NxnSettings,NxnTgtPortStats,NxnSystemCapacityInfo,NoSuchProperty");
        // NxnPoolInfo is keyed by pool id, and each entry holds the pool's fields.
        assertEquals("views", ((Map<?, ?>) ((Map<?, ?>) system.get("NxnPoolInfo")).get(pool)).get("FriendlyName"));
        assertEquals(14, ((Map<?, ?>) system.get("NxnDriveInfo")).size());
        assertEquals(array().getInitiators().size(), ((List<?>) system.get("NxnHostInfo")).size());
        assertFalse(((Map<?, ?>) system.get("NxnEventLog")).isEmpty());
        assertTrue(system.get("NxnSettings").toString().contains("Name=SystemID, Value=001AFF02"));
        assertEquals(4, ((Map<?, ?>) system.get("NxnTgtPortStats")).size());
        // Gson reads JSON numbers in an Object-typed map as Double, so the expected value is
        // written as a double.
        assertEquals(2 * 4000787030016.0, ((Map<?, ?>) system.get("NxnSystemCapacityInfo")).get("PooledCapacity"));
        assertFalse(system.containsKey("NoSuchProperty"));

        Map<String, Object> props = one("id=" + VOLUME_PREFIX + volume.Serial
                + "&properties=CapacityText,WWN,DatastoreName,isDatastoreCreatable,NxnHostMapping");
        // Matches NMPUtils.sizeText: 10737418240 divided by 1024 three times is 10, shown with two
        // decimals in GB.
        assertEquals("10.00 GB", props.get("CapacityText"));
        assertEquals(volume.WWN, props.get("WWN"));
        assertEquals("views ds", props.get("DatastoreName"));
        assertEquals(false, props.get("isDatastoreCreatable"));
        // Every host mapping of the volume must point at the ESX host chosen in setup.
        for (Object mapping : (List<?>) props.get("NxnHostMapping")) {
            assertEquals(esx, ((Map<?, ?>) ((Map<?, ?>) mapping).get("host")).get("resourceObject"));
        }
        // An id for a serial that does not exist gives an empty list, not an error.
        assertTrue(data(url, "id=" + VOLUME_PREFIX + "V9999&properties=name").isEmpty());
    }

    @Test
    void volumesAreFoundByPartOfANameInAnyCase() throws Exception {
        // The match is on part of the name and ignores case; %20 is the URL-encoded space.
        assertEquals(VOLUME_PREFIX + volume.Serial, one("type=nexsanraid:SolsazaVolume&property=name&contains=VIEWS%20vol").get("id"));
        // The datastore's name does not match, because the search looks only at the volume's name
        // property.
        assertTrue(data(url, "type=nexsanraid:SolsazaVolume&property=name&contains=views%20ds").isEmpty());
    }

    @Test
    void datastoresCountTheirVolumesAndHostsTheirSystems() throws Exception {
        Map<String, Object> props = one("id=" + VOLUME_PREFIX + volume.Serial + "&properties=datastore,host");
        String datastore = (String) props.get("datastore");
        // Counts come back as strings.
        assertEquals("1", one("id=" + datastore + "&properties=NxnVolumeCount").get("NxnVolumeCount"));
        // Swapping the datastore number for 0 gives an id with no volumes. It is still answered as
        // one object, with a count of 0.
        assertEquals("0", one("id=" + datastore.replaceFirst("datastore-\\d+", "datastore-0") + "&properties=NxnVolumeCount")
                .get("NxnVolumeCount"));
        // Compared as sets, so the order and any repeats in the host list do not matter.
        assertEquals(Set.of(esx), Set.copyOf((List<?>) props.get("host")));
        assertEquals("1", one("id=" + esx + "&properties=NxnSystemCount").get("NxnSystemCount"));
    }
}
