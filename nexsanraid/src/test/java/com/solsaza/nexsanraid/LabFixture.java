package com.solsaza.nexsanraid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import stubs.lab.Lab;

/** Starts the lab in-process from stubs/lab.properties, on free loopback ports. */
public final class LabFixture {
    /** The arrays' loopback addresses: -Dlab.arrays=127.0.0.5,127.0.0.6 moves them, so that two runs can share a machine. */
    public static final String ARRAY = System.getProperty("lab.arrays", "127.0.0.1,127.0.0.2").split(",")[0];
    public static final String ARRAY2 = System.getProperty("lab.arrays", "127.0.0.1,127.0.0.2").split(",")[1];

    private static int labs;

    public static Lab start(boolean withArrays, Path packagesDir) throws IOException {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("../stubs/lab.properties"))) {
            config.load(in);
        }
        config.remove("arrays.config");         // the arrays bind the fixed NMP port
        if (withArrays) {
            try (InputStream in = Files.newInputStream(Path.of("../stubs/arrays.properties"))) {
                config.load(in);
            }
            config.setProperty("array1.address", ARRAY);
            config.setProperty("array2.address", ARRAY2);
        }
        config.setProperty("vcenter.port", "0");
        config.setProperty("packages.port", "0");
        config.setProperty("packages.dir", packagesDir.toString());
        config.setProperty("lab.truststore", "target/lab-test/lab" + (++labs) + "-truststore.p12");
        Lab lab = Lab.start(config);
        System.setProperty("javax.net.ssl.trustStore", lab.getTruststore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return lab;
    }

    /** Puts a package of that version in the folder and makes it the source XML's current version. */
    public static void offer(Path packages, String version) throws IOException {
        String file = "nexsanraid-vcenter-" + version + ".zip";
        Files.writeString(packages.resolve(file), "package " + version);
        Path xml = packages.resolve("nexsanraid-vcenter.xml");
        Files.writeString(xml, Files.readString(xml).replaceFirst("<CurrentVersion>[^<]*", "<CurrentVersion>" + version)
                .replace("</SolsazaRaidVCenterPluginInfo>", "<PluginInfo version=\"" + version + "\"><PackageFile>"
                        + file + "</PackageFile></PluginInfo></SolsazaRaidVCenterPluginInfo>"));
    }
}
