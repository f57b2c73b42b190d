package com.solsaza.nmp;

import java.util.Locale;

/**
 * Helpers shared by the NMP operations and the model objects.
 */
public class NMPUtils {
    private static final String[] SIZE_UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };

    /**
     * A name is sent inside double quotes on one command line, with no escaping, so it may
     * hold neither a double quote nor a line break or any other control character.
     */
    public static boolean isNameValid(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Capacity in bytes as text in binary units, e.g. 1073741824 gives "1.00 GB".
     */
    public static String sizeText(Long bytes) {
        if (bytes == null) {
            return "";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + SIZE_UNITS[0];
        }
        return String.format(Locale.ROOT, "%.2f %s", size, SIZE_UNITS[unit]);
    }
}
