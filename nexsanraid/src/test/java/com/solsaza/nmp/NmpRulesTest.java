/*
 * Checks NMP client rules that run without an array: numeric version ordering, name validation
 * before sending, binary size text and session-key derivation. The private getSessionPassword is
 * reached through reflection.
 */
package com.solsaza.nmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The NMP client's own rules that every array operation rests on. */
class NmpRulesTest {

    @Test
    void versionGateOrdersNumerically() {
        // 2.10.0 must rank above 2.4.0. A text comparison would put "2.10" before "2.4", so each
        // part is compared as a number.
        NMPVersion gate = new NMPVersion(2, 4, 0);
        // NMPOperation enables a feature when gate.compareTo(connected) <= 0
        assertTrue(gate.compareTo(new NMPVersion(2, 4, 0)) <= 0);
        assertTrue(gate.compareTo(new NMPVersion(2, 4, 1)) <= 0);
        assertTrue(gate.compareTo(new NMPVersion(2, 10, 0)) <= 0);
        assertTrue(gate.compareTo(new NMPVersion(3, 0, 0)) <= 0);
        assertTrue(gate.compareTo(new NMPVersion(2, 3, 9)) > 0);
        assertTrue(gate.compareTo(new NMPVersion(1, 9, 9)) > 0);
    }

    @Test
    void namesWithQuotesOrLineBreaksAreRefusedBeforeSending() {
        // A null connection would fail on use: a refused name returns first
        for (String bad : new String[] { "a\"b", "a\r\nSET BEACON SYSTEM ON", "tab\there", null }) {
            // A refused name, including a tab or null, returns code 999 without using the
            // connection.
            ResponseNmp response = NMPOperation.setSystemName(null, bad);
            assertFalse(response.success);
            assertEquals(999, response.responseCode);
        }
        // Spaces and parentheses are accepted.
        assertTrue(NMPUtils.isNameValid("Pool 1 (fast)"));
    }

    @Test
    void sizeTextUsesBinaryUnits() {
        // Below 1024 bytes the value stays whole. 1073741824 = 2^30 gives 1.00 GB, and
        // 1649267441664 = 1.5 * 2^40 gives 1.50 TB, with two decimals.
        assertEquals("512 bytes", NMPUtils.sizeText(512L));
        assertEquals("1.00 GB", NMPUtils.sizeText(1073741824L));
        assertEquals("1.50 TB", NMPUtils.sizeText(1649267441664L));
        // Null gives an empty string rather than an exception.
        assertEquals("", NMPUtils.sizeText(null));
    }

    @Test
    void sessionPasswordMatchesTheTestVector() throws Exception {
        NMPConnectionInfo given = new NMPConnectionInfo("127.0.0.1", "admin", "password");
        NMPConnectionInfo withId = new NMPConnectionInfo(given, "001AFF02");
        // Copying with a system id replaces Password with a 32-hex-digit key derived from the
        // password and that id.
        assertEquals("F0C87F03FABDE09F2A06EACF506EF1F8", withId.Password);
        // copied again with its id, the key is not hashed twice
        assertEquals(withId.Password, new NMPConnectionInfo(withId, "001AFF02").Password);

        // getSessionPassword is private, so it is looked up with its two String parameters and
        // made accessible. It is called with a fixed first value and the stored key.
        Method session = NMPConnection.class.getDeclaredMethod("getSessionPassword", String.class, String.class);
        session.setAccessible(true);
        assertEquals("ECE7A30D8598C9114426E094D5BADAE8",
                session.invoke(new NMPConnection(withId), "4CE6B11D", withId.Password));
    }
}
