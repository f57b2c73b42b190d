package com.solsaza.nexsanraid;

import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.util.FileSystemUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solsaza.nmp.NMPConnectionInfo;
import com.solsaza.nmp.NMPSystem;

import stubs.host.WebClientHost;
import stubs.lab.Lab;

/**
 * One lab with its arrays and one web-client host per vCenter user, for the whole test run: the
 * plug-in keeps its vCenter ports in static fields that its destroy ends for good, as a
 * plug-in's classes live once per host.
 */
public final class HostFixture {
    public static final String ARRAY = LabFixture.ARRAY;
    public static final String SYSTEM = "urn:nxnrd:nexsanraid:SolsazaSystem:SS-001AFF02";
    public static final String ADD = "{\"IPAddress\":\"" + ARRAY + "\",\"UserName\":\"ADMIN\",\"Password\":\"%s\"}";
    /** The package server's folder: a copy, as tests offer newer versions in it. */
    public static final Path PACKAGES = Path.of("target", "lab-test", "packages");
    private static Lab lab;
    /** What the lab printed: one line for each change it made (see stubs.lab). */
    private static final StringBuffer labOutput = new StringBuffer();
    private static final Map<String, WebClientHost> hosts = new HashMap<>();

    public static synchronized Lab lab() throws Exception {
        if (lab == null) {
            // the plug-in's data folder when VMWARE_DATA_DIR is unset: start with no systems
            FileSystemUtils.deleteRecursively(Path.of("temp", "nexsanraid"));
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    labOutput.append(line).append('\n');
                    super.println(line);
                }
            });
            FileSystemUtils.deleteRecursively(PACKAGES);
            FileSystemUtils.copyRecursively(Path.of("../stubs/packages"), PACKAGES);
            lab = LabFixture.start(true, PACKAGES);
        }
        // the JVM's trust store holds one lab's certificate; other tests start labs of their own
        System.setProperty("javax.net.ssl.trustStore", lab.getTruststore().toString());
        return lab;
    }

    public static synchronized WebClientHost host(String user, String password) throws Exception {
        if (!hosts.containsKey(user)) {
            Properties config = new Properties();
            config.setProperty("vcenter.url", lab().getVCenterUrl());
            config.setProperty("vcenter.guid", "lab-vcenter-guid");
            config.setProperty("vcenter.user", user);
            config.setProperty("vcenter.password", password);
            config.setProperty("host.port", "0");
            hosts.put(user, new WebClientHost(config));
        }
        return hosts.get(user);
    }

    /** The lines the lab printed since the last call. */
    public static String labOutput() {
        synchronized (labOutput) {
            String said = labOutput.toString();
            labOutput.setLength(0);
            return said;
        }
    }

    /** POST /actions on the administrator's host; the reply's JSON map. */
    public static Map<?, ?> post(String actionUid, String target, String json) throws Exception {
        return post(host("administrator", "Admin!23"), actionUid, target, json);
    }

    public static Map<?, ?> post(WebClientHost host, String actionUid, String target, String json) throws Exception {
        return post(host.getUrl(), actionUid, target, json);
    }

    public static Map<?, ?> post(String url, String actionUid, String target, String json) throws Exception {
        String form = "actionUid=" + encode("com.solsaza.nexsanraid." + actionUid)
                + (target != null ? "&targets=" + encode(target) : "") + (json != null ? "&json=" + encode(json) : "");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "actions"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return new Gson().fromJson(send(request), Map.class);
    }

    /** GET /data?query on a host: one map per object, its "id" and the properties asked for. */
    public static List<Map<String, Object>> data(String url, String query) throws Exception {
        String body = send(HttpRequest.newBuilder(URI.create(url + "data?" + query)).build());
        return new Gson().fromJson(body, new TypeToken<List<Map<String, Object>>>() { }.getType());
    }

    /** POST /service/method on a host with the JSON of the method's parameter, if any; what it returns. */
    public static Object service(String url, String method, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "service/" + method))
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)).build();
        return new Gson().fromJson(send(request), Object.class);
    }

    private static String send(HttpRequest request) throws Exception {
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The array's state as the program's NMP client reads it. */
    public static NMPSystem array() {
        return new NMPSystem(new NMPConnectionInfo(ARRAY, "ADMIN", "password"), true);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
