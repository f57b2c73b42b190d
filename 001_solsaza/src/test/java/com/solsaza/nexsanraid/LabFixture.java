package com.solsaza.nexsanraid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import stubs.lab.Lab;

/** Starts the lab in-process from stubs/lab.properties, on free loopback ports. */
public final class LabFixture {

    public static Lab start(boolean withArrays, Path packagesDir) throws IOException {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("../stubs/lab.properties"))) {
            config.load(in);
        }
        if (withArrays) {
            config.setProperty("arrays.config", "../stubs/arrays.properties");
        } else {
            config.remove("arrays.config");     // the arrays bind the fixed NMP port
        }
        config.setProperty("vcenter.port", "0");
        config.setProperty("packages.port", "0");
        config.setProperty("packages.dir", packagesDir.toString());
        config.setProperty("lab.truststore", "target/lab-test/lab-truststore.p12");
        Lab lab = Lab.start(config);
        System.setProperty("javax.net.ssl.trustStore", lab.getTruststore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return lab;
    }
}
