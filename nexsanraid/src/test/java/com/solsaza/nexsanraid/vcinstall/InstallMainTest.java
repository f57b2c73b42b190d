/*
 * Runs the installer's main entry with the arguments its users give, against a lab started
 * in-process with no arrays, and asserts on the text it prints. vCenter state carries over from
 * one run to the next, so each assertion reads the effect of the run before it.
 */
package com.solsaza.nexsanraid.vcinstall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsaza.nexsanraid.LabFixture;

import stubs.lab.Lab;

/** The installer as its users start it, against the lab in-process: each run's effect shows in the next. */
class InstallMainTest {
    @TempDir
    static Path packages;
    private static Lab lab;

    @BeforeAll
    static void startLab() throws Exception {
        // Copied into a temporary folder so that offer can rewrite the XML without touching the
        // shared stubs folder.
        for (String file : new String[] { "nexsanraid-vcenter.xml", "nexsanraid-vcenter-1.2.16.zip" }) {
            Files.copy(Path.of("../stubs/packages", file), packages.resolve(file));
        }
        lab = LabFixture.start(false, packages);
    }

    @AfterAll
    static void stopLab() {
        lab.stop();
    }

    /**
     * Builds the command line with the connection arguments first and any options after them, and
     * returns everything main printed.
     */
    private static String runAs(String password, String source, String... options) {
        List<String> args = new ArrayList<>(Arrays.asList("/vcenter", lab.getVCenterUrl(), "-user", "administrator",
                "-password", password, "-source", source));
        args.addAll(Arrays.asList(options));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a run that throws does
        // not leave later output captured.
        System.setOut(new PrintStream(out, true));
        try {
            InstallMain.main(args.toArray(new String[0]));
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    private static String run(String... options) {
        return runAs("Admin!23", lab.getPackagesUrl(), options);
    }

    @Test
    void installUpdateAndUninstallShowInTheNextRun() throws Exception {
        String info = run();
        assertTrue(info.contains("Available Plugin: 1.2.16"), info);
        assertTrue(info.contains("Installed Plugin: None"), info);
        assertTrue(info.contains("No action."), info);

        assertTrue(run("-install").contains("successfully registered"));
        assertTrue(run().contains("Installed Plugin: 1.2.16"));
        // Installing the same version again still reports success.
        assertTrue(run("-install").contains("successfully registered"));

        // a newer version on the package server replaces the installed one
        LabFixture.offer(packages, "1.2.17");
        assertTrue(run("-install").contains("successfully registered"));
        assertTrue(run().contains("Installed Plugin: 1.2.17"));

        // uninstall removes the plug-in and its events extension
        VimConnection vcenter = new VimConnection(lab.getVCenterUrl(), null, "administrator", "Admin!23");
        // An events extension is registered by hand so that the uninstall can be shown removing it
        // along with the plug-in.
        PluginInfo events = new PluginInfo();
        events.PluginKey = PackageInfo.PLUGIN_EVENTS_EXT_KEY;
        events.Version = "1.2.16";
        events.PackageURL = "https://127.0.0.1/events";
        vcenter.registerPluginExtension(events);
        assertTrue(run("-uninstall").contains("successfully un-registered"));
        assertTrue(run().contains("Installed Plugin: None"));
        assertNull(vcenter.getPluginExtension(PackageInfo.PLUGIN_EVENTS_EXT_KEY));
    }

    @Test
    void mistakesEndWithAMessageAndChangeNothing() {
        String wrongPassword = runAs("wrong", lab.getPackagesUrl(), "-install");
        assertTrue(wrongPassword.contains("Failed to connect to vCenter"), wrongPassword);
        assertFalse(wrongPassword.contains("Installing"));

        // A source with no plug-in info shows none available and installs nothing.
        String noPluginInfo = runAs("Admin!23", lab.getPackagesUrl() + "nothing/", "-install");
        assertTrue(noPluginInfo.contains("Available Plugin: None"), noPluginInfo);
        assertFalse(noPluginInfo.contains("Installing"));

        assertTrue(run("-uninstall").contains("No plugin installed"));
        // Without a console, interactive mode stops with a message.
        assertTrue(run("-interactive").contains("needs a terminal"));
        // Confirms that none of these runs registered anything.
        assertTrue(run().contains("Installed Plugin: None"));
    }
}
