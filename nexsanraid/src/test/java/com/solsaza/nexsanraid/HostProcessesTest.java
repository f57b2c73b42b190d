/*
 * Starts web-client hosts as child JVMs, each with its own data folder, and runs them beside the
 * in-process host against the shared lab. startHost writes a config, launches the JVM and polls
 * the JVM's log until it prints its actions URL. stopHost ends the most recently started process.
 * The in-process NMP monitor's timings are shortened through reflection before the tests and
 * restored after them. The tests cover state kept across a restart, a change made through one host
 * appearing in another, an array going offline, and queries answered while a refresh waits on a
 * silent device.
 */
package com.solsaza.nexsanraid;

import static com.solsaza.nexsanraid.HostFixture.ADD;
import static com.solsaza.nexsanraid.HostFixture.SYSTEM;
import static com.solsaza.nexsanraid.HostFixture.array;
import static com.solsaza.nexsanraid.HostFixture.data;
import static com.solsaza.nexsanraid.HostFixture.post;
import static com.solsaza.nexsanraid.HostFixture.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import com.solsaza.nmp.NMPConnection;
import com.solsaza.nmp.NMPConnectionInfo;
import com.solsaza.nmp.NMPMonitor;
import com.solsaza.nmp.NMPOperation;

import stubs.array.NmpArray;

/**
 * Web-client hosts started as their own processes (the plug-in's data folder is fixed per JVM),
 * each on its own port with its own data folder, beside the in-process host, against the lab.
 */
class HostProcessesTest {
    /**
     * Processes are kept in start order. stopHost removes the last one, so each test stops the
     * host it started; afterwards, any process still listed is destroyed.
     */
    private static final List<Process> started = new ArrayList<>();
    /**
     * The monitor's original timings, as returned when they were shortened. They are written back
     * after all tests.
     */
    private static int[] timings;

    /** The in-process NMP monitor polls every 200 ms, refreshes 200 ms after a change and takes 2 s of silence as offline. */
    @BeforeAll
    static void shortenMonitorTimings() throws Exception {
        // Reflection changes only this JVM's static fields. Child hosts keep their own monitor
        // timings.
        timings = monitorTimings(200, 200, 2000);
    }

    @AfterAll
    static void stopHostsAndRestoreTimings() throws Exception {
        started.forEach(Process::destroy);
        monitorTimings(timings);
    }

    /** Starts stubs.host.WebClientHost in a new JVM with its data under target/hosts/name; its URL. */
    private static String startHost(String name, boolean fresh) throws Exception {
        // The absolute path goes into the child's environment and its config argument.
        Path dir = Path.of("target", "hosts", name).toAbsolutePath();
        // A fresh start wipes earlier data. The restart test passes false to bring the same folder
        // back.
        if (fresh) {
            FileSystemUtils.deleteRecursively(dir);
        }
        Files.createDirectories(dir);
        Path config = dir.resolve("webclient.properties");
        // Port 0 lets the host pick a free port, so its URL has to be read from the log.
        Files.writeString(config, "vcenter.url=" + HostFixture.lab().getVCenterUrl() + "\nvcenter.guid=lab-vcenter-guid\n"
                + "vcenter.user=administrator\nvcenter.password=Admin!23\nhost.port=0\n");
        Path log = dir.resolve("host.log");
        // The child runs with the test JVM's own java binary and classpath, so it loads the same
        // classes.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs.host.WebClientHost", config.toString());
        // The data folder is fixed per JVM, so each child gets its own through this variable.
        builder.environment().put("VMWARE_DATA_DIR", dir.toString());
        // Output and errors both go to host.log, which the loop below scans for the ready line.
        Process host = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        started.add(host);
        // Group 1 captures the URL up to and including the slash before "actions", which is the
        // base URL the helpers append paths to.
        Pattern ready = Pattern.compile("host: plug-in actions at (\\S+/)actions");
        // Polls up to 300 times at 100 ms, about 30 s in all, and stops early if the process
        // exits. On failure, the log is put in the error.
        for (int tries = 0; tries < 300 && host.isAlive(); tries++) {
            Matcher matcher = ready.matcher(Files.readString(log));
            if (matcher.find()) {
                return matcher.group(1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("host " + name + " did not start: " + Files.readString(log));
    }

    private static void stopHost() throws InterruptedException {
        // Last in, first out: this is the host the current test started most recently.
        Process host = started.remove(started.size() - 1);
        host.destroy();
        // Waits up to 30 s for the process to exit, and fails if it is still running.
        assertTrue(host.waitFor(30, TimeUnit.SECONDS));
    }

    /** Sets the NMP monitor's poll interval, delay after a change and offline timeout; the old values. */
    private static int[] monitorTimings(int... millis) throws Exception {
        // Static int fields of NMPMonitor, listed in the same order as the millis arguments.
        String[] names = { "NMP_MONITOR_POLL_INTERVAL_MS", "NMP_MONITOR_UPDATE_DELAY_MS", "NMP_MONITOR_OFFLINE_TIMEOUT_MS" };
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Field field = NMPMonitor.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            // Each old value is saved before the new one is written, so passing the returned array
            // back restores all three.
            saved[i] = field.getInt(null);
            field.setInt(null, millis[i]);
        }
        return saved;
    }

    /**
     * Checks up to 100 times at 200 ms, about 20 s. A final call then asserts the result, so a
     * condition that stays false fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 100 && !condition.call(); tries++) {
            Thread.sleep(200);
        }
        assertTrue(condition.call());
    }

    private static Object systemProperty(String url, String property) throws Exception {
        // Takes the first object of the reply, which assumes the host lists the system.
        return data(url, "id=" + SYSTEM + "&properties=" + property).get(0).get(property);
    }

    @Test
    void systemsVolumesAndSettingsAreBackAfterARestartAndTheIdleRefreshRuns() throws Exception {
        String url = startHost("restart", true);
        assertEquals(true, post(url, "system.addSystem", null, String.format(ADD, "password")).get("success"));
        assertEquals(true, post(url, "system.createPool", SYSTEM, "{\"PoolName\":\"kept\",\"RaidLevel\":\"5\",\"disks\":\"7,8,9\"}").get("success"));
        String pool = array().PoolInfo.keySet().iterator().next();
        assertEquals(true, post(url, "system.createVolume", SYSTEM, "{\"poolid\":\"" + pool + "\",\"VolumeName\":\"kept volume\","
                + "\"VolumeSizeBytes\":\"10737418240\",\"hosts\":\"\"}").get("success"));
        String volume = "urn:nxnrd:nexsanraid:SolsazaVolume:SV-001AFF02-" + array().VolumeInfo.keySet().iterator().next();
        // Turns the NMP monitor off, leaves the vim monitor on and sets a timeout of 20. All of
        // this must survive the restart.
        assertEquals(true, service(url, "setSettings", "{\"nmpMonitorEnabled\":false,\"vimMonitorEnabled\":true,\"monitorTimeout\":20}"));
        // After the stop, the settings file sits under the data folder, then the user's name, then
        // nexsanraid, and records the monitor as disabled.
        stopHost();
        Path settings = Path.of("target", "hosts", "restart", System.getProperty("user.name"), "nexsanraid", "settings.properties");
        assertTrue(Files.readString(settings).contains("monitor.nmpMonitor=Disabled"));

        // renamed while no host runs, and the monitor is off: only the idle refresh can show it
        try (NMPConnection connection = new NMPConnection(new NMPConnectionInfo(HostFixture.ARRAY, "ADMIN", "password"))) {
            // The rename goes straight over NMP, bypassing every host, and the connection is
            // closed before the host restarts.
            connection.connect();
            assertTrue(NMPOperation.setSystemName(connection, "renamed meanwhile").success);
        }
        // false keeps the data folder, so the system, volume and settings come back from disk.
        url = startHost("restart", false);
        assertEquals(List.of(Map.of("id", SYSTEM, "name", "renamed meanwhile")), data(url, "type=nexsanraid:SolsazaSystem&properties=name"));
        assertEquals(List.of(Map.of("id", volume, "name", "kept volume")), data(url, "type=nexsanraid:SolsazaVolume&properties=name"));
        Map<?, ?> kept = (Map<?, ?>) service(url, "getSettings", null);
        assertEquals(false, kept.get("nmpMonitorEnabled"));
        // Gson reads the timeout as a Double, hence 20.0.
        assertEquals(20.0, kept.get("monitorTimeout"));

        // Deletes the volume, then the pool, so the array is left without them for other tests.
        assertEquals(true, post(url, "volume.deleteVolume", volume, null).get("success"));
        assertEquals(true, post(url, "system.deletePool", SYSTEM, "{\"poolid\":\"" + pool + "\"}").get("success"));
        stopHost();
    }

    @Test
    void aRenameThroughOneHostShowsInTheOthersDataWithoutARefresh() throws Exception {
        String here = HostFixture.host("administrator", "Admin!23").getUrl();
        assertEquals(true, post(here, "system.addSystem", null, String.format(ADD, "password")).get("success"));
        // Makes the in-process host take its first full refresh now, so the rename below can only
        // reach it some other way.
        systemProperty(here, "name");   // a first query refreshes all; the next ones don't until the host is idle
        String there = startHost("second", true);
        // The second host has its own data folder, so it adds the system for itself.
        assertEquals(true, post(there, "system.addSystem", null, String.format(ADD, "password")).get("success"));
        assertEquals(true, post(there, "system.renameSystem", SYSTEM, "{\"FriendlyName\":\"named there\"}").get("success"));
        // Polls the in-process host until it reports the new name. The shortened monitor timings
        // let this happen well within the wait.
        await(() -> "named there".equals(systemProperty(here, "name")));
        stopHost();
    }

    @Test
    void aStoppedArrayGoesOfflineAfterTheMonitorsTimeout() throws Exception {
        String here = HostFixture.host("administrator", "Admin!23").getUrl();
        assertEquals(true, post(here, "system.addSystem", null, String.format(ADD, "password")).get("success"));
        // The lab's stub for the array at the fixture's address.
        NmpArray array = HostFixture.lab().getArrays().stream().filter(a -> a.getAddress().equals(HostFixture.ARRAY)).findFirst().get();
        assertEquals("Normal", systemProperty(here, "Status"));
        // The array is started again in finally, so a failed wait does not leave it down for other
        // tests.
        array.stop();
        try {
            await(() -> "Unknown".equals(systemProperty(here, "Status")));
        } finally {
            array.start();
        }
        // A refresh after the restart must bring the status back to Normal.
        assertEquals(true, post(here, "system.refreshSystem", SYSTEM, null).get("success"));
        assertEquals("Normal", systemProperty(here, "Status"));
    }

    @Test
    void queriesAreAnsweredWhileTheIdleRefreshWaitsOnASilentArray() throws Exception {
        String url = startHost("silent", true);
        // The second array, with its own password, is added to a fresh child host.
        assertEquals(true, post(url, "system.addSystem", null,
                "{\"IPAddress\":\"" + LabFixture.ARRAY2 + "\",\"UserName\":\"ADMIN\",\"Password\":\"password2\"}").get("success"));
        NmpArray array = HostFixture.lab().getArrays().stream().filter(a -> a.getAddress().equals(LabFixture.ARRAY2)).findFirst().get();
        array.stop();
        // A cached pool gives each query its own thread, so a blocked query does not hold up
        // another.
        ExecutorService queries = Executors.newCachedThreadPool();
        String systems = "type=nexsanraid:SolsazaSystem&properties=name";
        // in the array's place, a device that takes connections and never greets
        try (ServerSocket silent = new ServerSocket()) {
            // Lets the socket bind on the port the array has just left.
            silent.setReuseAddress(true);
            // Retries the bind until the stopped array's listener has released the address and
            // port.
            await(() -> {
                try {
                    if (!silent.isBound()) {
                        silent.bind(new InetSocketAddress(LabFixture.ARRAY2, NmpArray.NMP_PORT));
                    }
                } catch (BindException e) {     // until the array's listener has closed
                }
                return silent.isBound();
            });
            // Not waited on: this first query starts the full refresh, which connects to the
            // silent socket and waits for a greeting.
            queries.submit(() -> data(url, systems));     // the first query refreshes all
            // accept returns once the refresh has connected. While that connection stays open
            // without a greeting, a second query must still be answered within 10 s.
            try (Socket refresh = silent.accept()) {
                assertNotNull(queries.submit(() -> data(url, systems)).get(10, TimeUnit.SECONDS));
            }
        } finally {
            // Interrupts the query that may still be blocked, stops the child host and brings the
            // array back.
            queries.shutdownNow();
            stopHost();
            array.start();
        }
    }
}
