/*
 * Drives the plug-in's update service through the shared web-client host while the vCenter
 * extension goes from absent, to registered, to outdated. Each step builds on the one before, and
 * the test assumes the shared lab starts with no extension registered.
 */
package com.solsaza.nexsanraid;

import static com.solsaza.nexsanraid.HostFixture.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.solsaza.nexsanraid.vcinstall.HttpConnection;
import com.solsaza.nexsanraid.vcinstall.VimConnection;

import stubs.lab.Lab;

/** The plug-in update calls the UI makes on the service, POSTed to /service/<method> of the web-client host. */
class ServiceCallsTest {

    @Test
    void updateStatusFollowsTheRegisteredAndTheOfferedVersion() throws Exception {
        String url = HostFixture.host("administrator", "Admin!23").getUrl();
        Lab lab = HostFixture.lab();
        // With nothing registered, checkUpdates answers false and the status reads "Not
        // installed".
        assertEquals(false, service(url, "checkUpdates", null));
        assertEquals("Not installed", ((Map<?, ?>) service(url, "getUpdateStatus", null)).get("updateStatusText"));

        // registered as the installer does it, from the package server's source XML
        VimConnection vcenter = new VimConnection(lab.getVCenterUrl(), null, "administrator", "Admin!23");
        // Registered from the PluginInfo described by the package server's XML, as the installer
        // does it.
        vcenter.registerPluginExtension(HttpConnection.getPluginInfo(lab.getPackagesUrl(), null, null));
        assertEquals(true, service(url, "checkUpdates", null));
        assertEquals("Up to date", ((Map<?, ?>) service(url, "getUpdateStatus", null)).get("updateStatusText"));

        // Writing 1.2.17 here makes the service report an update, so this must be the folder the
        // host's lab serves.
        LabFixture.offer(HostFixture.PACKAGES, "1.2.17");
        assertEquals(true, service(url, "checkUpdates", null));
        Map<?, ?> status = (Map<?, ?>) service(url, "getUpdateStatus", null);
        assertEquals("Update available", status.get("updateStatusText"));
        // The status's "available" entry is sent back as JSON; the extension's version afterwards
        // shows the install took effect.
        assertEquals(true, service(url, "installUpdate", new Gson().toJson(status.get("available"))));
        assertEquals("1.2.17", vcenter.getPluginExtension("com.solsaza.nexsanraid").Version);
    }
}
