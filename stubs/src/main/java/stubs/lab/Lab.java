// Lab (stand-in for everything outside the program): one process on loopback with the vCenter, the RAID arrays, the SAN between them and the package web server.
package stubs.lab;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import stubs.array.MappedVolume;
import stubs.array.NmpArray;

/**
 * Start: {@code java -cp stubs/target/classes stubs.lab.Lab stubs/lab.properties} (runs until
 * killed), or {@link #start(Properties)} / {@link #stop()} in-process. Keys: vcenter.address,
 * vcenter.port, packages.address, packages.port, packages.dir, lab.truststore, arrays.config (a
 * file of array keys; without it the array keys are read from this config), and the vcenter.*
 * keys the VCenter reads. Port 0 picks a free port. Relative paths are taken from the working
 * directory.
 */
public final class Lab {

    private final List<NmpArray> arrays = new ArrayList<>();
    private LabServer vcenterServer;
    private PackageServer packageServer;
    private Path truststore;

    private Lab() {
    }

    public static void main(String[] args) throws Exception {
        Properties config = load(Path.of(args.length > 0 ? args[0] : "stubs/lab.properties"));
        Lab lab = start(config);
        Runtime.getRuntime().addShutdownHook(new Thread(lab::stop));
        Thread.currentThread().join();
    }

    /** Starts the arrays, the vCenter's endpoint and the package server; prints one line each. */
    public static Lab start(Properties config) throws IOException {
        Lab lab = new Lab();
        try {
            String arraysFile = config.getProperty("arrays.config");
            Properties arrayConfig = (arraysFile != null) ? load(Path.of(arraysFile)) : config;
            for (NmpArray array : NmpArray.fromConfig(arrayConfig)) {
                array.start();
                lab.arrays.add(array);
                System.out.println("lab: array " + array.getSystemId() + " at " + array.getAddress()
                        + ":" + NmpArray.NMP_PORT);
            }
            VCenter vcenter = new VCenter(config, new ArraySan(lab.arrays));
            lab.vcenterServer = new LabServer(vcenter, config.getProperty("vcenter.address", "127.0.0.1"),
                    Integer.parseInt(config.getProperty("vcenter.port", "8443").trim()));
            lab.vcenterServer.start();
            System.out.println("lab: vCenter at " + lab.getVCenterUrl());
            lab.truststore = Path.of(config.getProperty("lab.truststore", "stubs/target/lab-truststore.p12"))
                    .toAbsolutePath();
            lab.packageServer = new PackageServer(config.getProperty("packages.address", "127.0.0.1"),
                    Integer.parseInt(config.getProperty("packages.port", "8444").trim()),
                    Path.of(config.getProperty("packages.dir", "stubs/packages")), lab.truststore);
            lab.packageServer.start();
            System.out.println("lab: packages at " + lab.getPackagesUrl());
            System.out.println("lab: trust store " + lab.truststore + " (password "
                    + PackageServer.TRUSTSTORE_PASSWORD + ")");
            return lab;
        } catch (IOException | RuntimeException e) {
            lab.stop();
            throw e;
        }
    }

    public synchronized void stop() {
        if (packageServer != null) {
            packageServer.stop();
        }
        if (vcenterServer != null) {
            vcenterServer.stop();
        }
        arrays.forEach(NmpArray::stop);
    }

    /** e.g. https://127.0.0.1:8443/sdk (served over a plain socket, see LabTransport). */
    public String getVCenterUrl() {
        return "https://" + vcenterServer.getAddress() + ":" + vcenterServer.getPort() + "/sdk";
    }

    public String getPackagesUrl() {
        return "https://" + packageServer.getAddress() + ":" + packageServer.getPort() + "/";
    }

    /** PKCS12 trust store holding the package server's certificate. */
    public Path getTruststore() {
        return truststore;
    }

    public List<NmpArray> getArrays() {
        return arrays;
    }

    static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The SAN: a LUN shows to a host when an array presents its volume to one of the host's initiators. */
    private static final class ArraySan implements San {
        private final List<NmpArray> arrays;

        ArraySan(List<NmpArray> arrays) {
            this.arrays = arrays;
        }

        @Override
        public List<San.Lun> presented(Collection<String> initiatorIds) {
            Map<String, San.Lun> luns = new LinkedHashMap<>();
            for (NmpArray array : arrays) {
                for (String initiator : initiatorIds) {
                    for (MappedVolume volume : array.volumesFor(initiator)) {
                        luns.putIfAbsent(volume.wwn(), new San.Lun(volume.wwn(), volume.capacity(), volume.name()));
                    }
                }
            }
            return new ArrayList<>(luns.values());
        }
    }
}
