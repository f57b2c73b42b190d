package com.solsaza.nexsanraid.vcinstall;

/**
 * Console output helpers for the installer.
 */
class InstallUtils {

    /**
     * Prints the label padded to prefixWidth, then the value.
     */
    public static void printPrefix(String label, String value, int prefixWidth) {
        System.out.println(pad(label, prefixWidth) + " " + value);
    }

    /**
     * Prints the label padded to prefixWidth, then the URL, wrapped to displayWidth with the
     * continuation lines indented under the first.
     */
    public static void printUrl(String label, String url, int prefixWidth, int displayWidth) {
        if (url == null) {
            printPrefix(label, "None", prefixWidth);
            return;
        }
        int width = Math.max(displayWidth - prefixWidth - 1, 1);
        String prefix = pad(label, prefixWidth);
        for (int start = 0; start < url.length(); start += width) {
            System.out.println(prefix + " " + url.substring(start, Math.min(start + width, url.length())));
            prefix = pad("", prefixWidth);
        }
    }

    private static String pad(String label, int width) {
        StringBuilder padded = new StringBuilder(label);
        while (padded.length() < width) {
            padded.append(' ');
        }
        return padded.toString();
    }
}
