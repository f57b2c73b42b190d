/*
 * Runs the lab's vCenter stub inside the test JVM, built from inline properties with two users and
 * two hosts, and serves it over HTTPS on a free loopback port. Tests reach it three ways: straight
 * through VCenter.invoke, through the installer's VimConnection, and through a SolsazaVimManager.
 * That manager is given a UserSession whose cookie comes from a direct login, as the web client
 * supplies it. What the hosts see of the SAN comes from the static mapped table, so a test changes
 * the hosts' view of storage by writing to it before acting.
 */
package com.solsaza.nexsanraid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaza.nexsanraid.vcinstall.PluginInfo;
import com.solsaza.nexsanraid.vcinstall.VimConnection;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.io.IOException;
import java.io.StringReader;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.lab.LabServer;
import stubs.lab.San;
import stubs.lab.VCenter;

/** The lab's vCenter, in-process, answering the plug-in's and the installer's own vim25 code. */
class LabVCenterTest {
    /**
     * Set only once the server has bound its port, so it is valid only after startVCenter.
     */
    private static String URL;
    /**
     * Service guid placed in every manager's ServerInfo; REFS also uses it when a reference comes
     * without a guid.
     */
    private static final String GUID = "lab-vc-guid";
    /**
     * LUN identifier used when presenting the LUN, and later as the key of the datastore map and
     * of monitor events.
     */
    private static final String WWN = "6000402001AFF02A1B2C3D4000000000";
    /**
     * esx1's configured WWPN 2100001B32A1B2C1 written as dash-separated byte pairs, which is the
     * form the topology uses for host keys.
     */
    private static final String ESX1_FC = "21-00-00-1B-32-A1-B2-C1";
    /** What the SAN presents: initiator id -> LUNs. */
    private static final Map<String, List<San.Lun>> mapped = new ConcurrentHashMap<>();
    private static VCenter vc;
    private static LabServer server;

    /** Host object references as the web client gives them: type, value and server guid. */
    record Ref(String type, String value, String guid) { }

    /**
     * Reference service the manager resolves host and datastore objects through; references are
     * plain Ref records, so each accessor just reads a record field back.
     */
    private static final VimObjectReferenceService REFS = new VimObjectReferenceService() {
        public Object getReference(String type, String value, String guid) {
            // A null guid falls back to GUID, so references made without a server guid still point
            // at this vCenter.
            return new Ref(type, value, guid == null ? GUID : guid);
        }
        public String getServerGuid(Object ref) { return ((Ref) ref).guid(); }
        public String getResourceObjectType(Object ref) { return ((Ref) ref).type(); }
        public String getValue(Object ref) { return ((Ref) ref).value(); }
        // The uid is the record's toString after the prefix, for example
        // urn:vmomi:Ref[type=HostSystem, value=..., guid=lab-vc-guid].
        public String getUid(Object ref) { return "urn:vmomi:" + ref; }
    };

    @BeforeAll
    static void startVCenter() throws IOException {
        Properties config = new Properties();
        // Only administrator is flagged admin. Each host has one FC WWPN and one iSCSI name, which
        // together make the four initiator keys the topology test expects.
        config.load(new StringReader("""
                vcenter.users=administrator,readonly
                vcenter.user.administrator.password=Admin!23
                vcenter.user.administrator.admin=true
                vcenter.user.readonly.password=Read!23
                vcenter.hosts=esx1,esx2
                vcenter.host.esx1.fcWwpn=2100001B32A1B2C1
                vcenter.host.esx1.iqn=iqn.1998-01.com.vmware:esx1-0001
                vcenter.host.esx2.fcWwpn=2100001B32A1B2C2
                vcenter.host.esx2.iqn=iqn.1998-01.com.vmware:esx2-0002
                """));
        // SAN callback: for the initiator ids the stub asks about, it concatenates the LUNs mapped
        // to each one. An id with no entry adds nothing, so an empty table means no host sees any
        // LUN.
        vc = new VCenter(config, ids -> ids.stream().flatMap(id -> mapped.getOrDefault(id, List.of()).stream()).toList());
        // Port 0 lets the system pick a free port, which is read back through getPort to build the
        // URL.
        server = new LabServer(vc, "127.0.0.1", 0);
        server.start();
        URL = "https://127.0.0.1:" + server.getPort() + "/sdk";
    }

    @AfterAll
    static void stopVCenter() {
        server.stop();
    }

    /**
     * Logs in the way a vim25 client does, first fetching the service content to reach the session
     * manager. The Reply is returned whole, so callers read its cookie or, on a refused login, its
     * fault.
     */
    private static VCenter.Reply login(String user, String password) {
        ManagedObjectReference si = new ManagedObjectReference();
        si.setType("ServiceInstance");
        si.setValue("ServiceInstance");
        ServiceContent sc = (ServiceContent) vc.invoke(null, "retrieveServiceContent", new Object[] { si }).value;
        return vc.invoke(null, "login", new Object[] { sc.getSessionManager(), user, password, null });
    }

    /** A manager as the web client host builds it, for a user logged in to the lab's vCenter. */
    private static SolsazaVimManager manager(String user, String password) {
        ServerInfo server = new ServerInfo();
        server.serviceGuid = GUID;
        server.serviceUrl = URL;
        // Each manager gets a fresh login under the given user, so rights checks apply to that
        // user.
        server.sessionCookie = login(user, password).cookie;
        UserSession session = new UserSession();
        session.serversInfo = new ServerInfo[] { server };
        session.userName = user;
        // The supplier hands back the same session object on every call.
        return new SolsazaVimManager(REFS, () -> session);
    }

    @Test
    void installerRegistersFindsAndUnregistersItsExtension() throws Exception {
        VimConnection installer = new VimConnection(URL, null, "administrator", "Admin!23");
        PluginInfo plugin = new PluginInfo();
        // Version, package URL and thumbprint are set so that the lookup below can show each one
        // stored and returned unchanged.
        plugin.Version = "1.2.16";
        plugin.PackageURL = "https://127.0.0.1:8444/nexsanraid.zip";
        plugin.ServerThumbprint = "AA:BB:CC";
        assertTrue(installer.registerPluginExtension(plugin));

        // Looked up by whatever PluginKey the PluginInfo carries, since the test never sets one.
        PluginInfo found = installer.getPluginExtension(plugin.PluginKey);
        assertEquals("1.2.16", found.Version);
        assertEquals(plugin.PackageURL, found.PackageURL);
        assertEquals("AA:BB:CC", found.ServerThumbprint);

        assertTrue(installer.unregisterExtension(plugin.PluginKey));
        // After unregistering, the lookup gives null rather than throwing.
        assertNull(installer.getPluginExtension(plugin.PluginKey));
    }

    @Test
    void rightsFollowTheUser() {
        // Passing means no exception is thrown. readonly has no admin flag in the config and is
        // refused with AccessControlException.
        manager("administrator", "Admin!23").checkAdminRights();
        assertThrows(AccessControlException.class, () -> manager("readonly", "Read!23").checkAdminRights());

        // A refused login comes back as a fault inside the Reply, not as a thrown exception.
        Throwable refused = login("administrator", "wrong").fault;
        assertTrue(refused instanceof RuntimeFaultFaultMsg);
        assertTrue(refused.getMessage().contains("incorrect user name or password"));
    }

    @Test
    void datastoresFollowTheSan() throws Exception {
        SolsazaVimManager manager = manager("administrator", "Admin!23");
        Map<String, ResObjectInfo> hosts = new HashMap<>();
        Map<String, ResObjectInfo> datastores = new HashMap<>();
        assertTrue(manager.getSanTopology(hosts, datastores));
        // The keys are two FC WWPNs in dash-separated form and two iSCSI names exactly as
        // configured; sorting makes the check independent of map order.
        assertEquals(List.of("21-00-00-1B-32-A1-B2-C1", "21-00-00-1B-32-A1-B2-C2",
                "iqn.1998-01.com.vmware:esx1-0001", "iqn.1998-01.com.vmware:esx2-0002"),
                hosts.keySet().stream().sorted().toList());
        assertEquals("esx1", hosts.get(ESX1_FC).name);
        // Nothing is mapped yet, so no host sees a LUN and no datastore exists.
        assertTrue(datastores.isEmpty());

        BlockingQueue<List<ResObjectInfo>> events = new LinkedBlockingQueue<>();
        // Each monitor event is a list of changed objects, queued here for the polling loop below.
        manager.startMonitoring(events::add);
        try {
            Object esx1 = hosts.get(ESX1_FC).resourceObject;
            Object esx2 = hosts.get("21-00-00-1B-32-A1-B2-C2").resourceObject;
            // Keyed by esx1's WWPN in undashed form, which is how the stub passes ids to the SAN
            // callback; the LUN is 1L << 30 = 1073741824 bytes.
            mapped.put("2100001B32A1B2C1", List.of(new San.Lun(WWN, 1L << 30, "vol1")));
            assertTrue(manager.attachLUN(List.of(esx1), WWN));
            // esx2's WWPN has no entry in mapped, so the callback gives it no LUNs and the attach
            // fails.
            assertFalse(manager.attachLUN(List.of(esx2), WWN), "esx2 is not presented the LUN");
            assertTrue(manager.createDatastore(List.of(esx1), WWN, "ds1"));

            // A second call refills the same maps, now with the new datastore keyed by the LUN's
            // WWN.
            assertTrue(manager.getSanTopology(hosts, datastores));
            ResObjectInfo ds = datastores.get(WWN);
            assertNotNull(ds);
            assertEquals("ds1", ds.name);
            assertEquals(Boolean.TRUE, ds.accessible);

            // the monitor reports the new datastore, keyed by the volume's WWN
            List<ResObjectInfo> changed;
            // Events for other changes may arrive first, so polling repeats until one names the
            // WWN. Each poll waits up to ten seconds, and a timeout yields null, which fails the
            // assertion.
            do {
                changed = events.poll(10, TimeUnit.SECONDS);
                assertNotNull(changed, "no monitor event for the new datastore");
            } while (changed.stream().noneMatch(o -> o.key instanceof List && ((List<?>) o.key).contains(WWN)));
        } finally {
            // Kept in finally so the monitor is stopped even when an assertion above fails.
            manager.stopMonitoring();
        }
    }

    @Test
    void aHostThatStopsRespondingIsNoLongerAccessible() {
        HostRuntimeInfo runtime = new HostRuntimeInfo();
        // A NOT_RESPONDING runtime is parsed with no vCenter involved; the parser turns it into
        // accessible false and the status text "Not responding".
        runtime.setConnectionState(HostSystemConnectionState.NOT_RESPONDING);
        SolsazaVimObjectProperties host = new SolsazaVimObjectProperties();
        assertTrue(SolsazaVimUtils.parseVimObjectProperty(host, "HostSystem", "runtime", runtime));
        assertEquals(Boolean.FALSE, host.accessible);
        assertEquals("Not responding", host.status);
    }
}
