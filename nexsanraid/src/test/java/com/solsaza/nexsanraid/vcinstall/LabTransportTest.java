/*
 * Tests the installer's HTTP and vim25 classes against a lab started in-process, serving the
 * shared stubs/packages folder, which these tests only read. The package tests check the plug-in
 * info the server publishes and how a package is validated with and without a thumbprint. The
 * vCenter tests register, find and remove the extension, and join an existing session by its
 * cookie. They also expect failures for a bad password, an unknown session and a port with no
 * server.
 */
package com.solsaza.nexsanraid.vcinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.xml.ws.BindingProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import com.solsaza.nexsanraid.LabFixture;

import stubs.lab.Lab;
import stubs.lab.LabTransport;

/** The installer's own classes against the lab started in-process: package server and vCenter extension manager. */
class LabTransportTest {
    private static Lab lab;

    @BeforeAll
    static void startLab() throws Exception {
        lab = LabFixture.start(false, Path.of("../stubs/packages"));
    }

    @AfterAll
    static void stopLab() {
        // Skips stop when startLab failed before the lab existed, so cleanup adds no second error.
        if (lab != null) {
            lab.stop();
        }
    }

    @Test
    void packageServerServesThePluginInfoAndPackage() throws Exception {
        PluginInfo info = HttpConnection.getPluginInfo(lab.getPackagesUrl(), null, null);
        assertEquals("1.2.16", info.Version);
        assertNotNull(info.ServerThumbprint);
        // The package URL is the packages URL with the zip's file name appended.
        assertEquals(lab.getPackagesUrl() + "nexsanraid-vcenter-1.2.16.zip", info.PackageURL);
        // A package validates with no thumbprint or with the server's own; a missing file or a
        // wrong thumbprint fails.
        assertTrue(HttpConnection.validatePluginPackage(info.PackageURL, null));
        assertTrue(HttpConnection.validatePluginPackage(info.PackageURL, info.ServerThumbprint));
        assertFalse(HttpConnection.validatePluginPackage(lab.getPackagesUrl() + "missing.zip", null));
        assertFalse(HttpConnection.validatePluginPackage(info.PackageURL, "00:11:22"));
    }

    @Test
    void extensionIsRegisteredFoundAndRemoved() throws Exception {
        PluginInfo info = HttpConnection.getPluginInfo(lab.getPackagesUrl(), null, null);
        VimPortType port = new VimService().getVimPort();
        // The port is created here so the test can read the session cookie that the login leaves
        // in its request context.
        VimConnection admin = new VimConnection(port, lab.getVCenterUrl(), null, "administrator", "Admin!23");
        assertNull(admin.getPluginExtension(PackageInfo.PLUGIN_KEY));
        assertTrue(admin.registerPluginExtension(info));

        // another session, by the cookie of the first (as the plug-in joins the web client's session)
        String cookie = (String) ((BindingProvider) port).getRequestContext().get(LabTransport.SESSION_COOKIE);
        assertNotNull(cookie);
        // A null port and the cookie, given in place of user and password, make a connection that
        // reuses the first session instead of logging in.
        PluginInfo found = new VimConnection((VimPortType) null, lab.getVCenterUrl(), null, cookie)
                .getPluginExtension(PackageInfo.PLUGIN_KEY);
        assertEquals("1.2.16", found.Version);
        assertEquals(info.ServerThumbprint, found.ServerThumbprint);
        assertEquals(info.PackageURL, found.PackageURL);

        assertTrue(admin.unregisterExtension(PackageInfo.PLUGIN_KEY));
        // Checked through a new login, so the result does not depend on the first session.
        assertNull(new VimConnection(lab.getVCenterUrl(), null, "administrator", "Admin!23")
                .getPluginExtension(PackageInfo.PLUGIN_KEY));
    }

    @Test
    void badLoginsAndUnreachableVCentersFail() throws Exception {
        assertThrows(Exception.class, () -> new VimConnection(lab.getVCenterUrl(), null, "administrator", "wrong")
                .getPluginExtension(PackageInfo.PLUGIN_KEY));
        // A cookie the lab never issued is refused.
        assertThrows(Exception.class, () -> new VimConnection((VimPortType) null, lab.getVCenterUrl(), null, "no-such-session")
                .getPluginExtension(PackageInfo.PLUGIN_KEY));

        int closed;
        // Binding port 0 on loopback and closing the socket gives a port that was free a moment
        // ago, used as an address with no server behind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = probe.getLocalPort();
        }
        VimPortType port = new VimService().getVimPort();
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                "https://127.0.0.1:" + closed + "/sdk");
        ManagedObjectReference si = new ManagedObjectReference();
        si.setType("ServiceInstance");
        si.setValue("ServiceInstance");
        // The failed connection surfaces as a RuntimeFaultFaultMsg.
        assertThrows(RuntimeFaultFaultMsg.class, () -> port.retrieveServiceContent(si));
    }
}
