/*
 * Turns the installer's command line into connection settings, an action and display options, then
 * checks them against vCenter and the plugin source. parse and validate each return false after
 * printing a message when the installer should stop. validate fills the installed and available
 * plugin info that the getters return, which stay null until then. Both validate and later callers
 * share the single vCenter connection that getVCenterConnection builds lazily.
 */
package com.solsaza.nexsanraid.vcinstall;

import java.io.Console;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line options of the installer, and the checks made before any action: the vCenter
 * connection, the installed plugin and the plugin available from the package source.
 */
class InstallOptions {
    private static final Log _logger = LogFactory.getLog(InstallOptions.class);

    public enum Action { Install, Uninstall, None }

    private String vcenterAddress;
    private String username;
    private String password;
    private String vcenterThumbprint;
    /**
     * Starts as the release prefix; -beta and -source both replace it, and whichever comes last on
     * the command line wins.
     */
    private String sourceUrl = PackageInfo.INSTALL_DEFAULT_URL_PREFIX;
    private String pluginVersion;
    /**
     * Stays null when neither -install nor -uninstall is given. validate then treats it like
     * Install when reading the available plugin, but applies neither action's final check.
     */
    private Action action;
    private boolean interactive = false;
    private int displayWidth = 80;

    private VimConnection vcenterConnection;
    private PluginInfo availablePluginInfo;
    private PluginInfo installedPluginInfo;

    /**
     * Reads the options. Returns false when the installer should exit: help asked for, no
     * option given, or an option it does not know or that lacks its value.
     */
    public boolean parse(String[] args) {
        if (args.length == 0) {
            printUsage();
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // Options are matched in lower case, so -Install and -INSTALL work too; the value
            // keeps its case because it is read from the raw array.
            String option = args[i].toLowerCase();
            // The value is simply the next argument, whatever it looks like: with -user -install
            // the user name becomes the text -install.
            String value = (i + 1 < args.length) ? args[i + 1] : null;
            switch (option) {
            case "-install":
                action = Action.Install;
                // continue skips the value handling below, so a flag never consumes the next
                // argument.
                continue;
            case "-uninstall":
                action = Action.Uninstall;
                continue;
            case "-interactive":
                interactive = true;
                continue;
            case "-beta":
                sourceUrl = PackageInfo.INSTALL_BETA_URL_PREFIX;
                continue;
            case "-help":
            case "-h":
            case "-?":
                printUsage();
                return false;
            case "-vcenter":
            case "-user":
            case "-password":
            case "-thumbprint":
            case "-source":
            case "-version":
            case "-width":
                // Only these options reach the value checks below; break leaves the switch, not
                // the loop.
                break;
            default:
                System.out.println("Unknown option: " + args[i]);
                printUsage();
                return false;
            }
            if (value == null) {
                System.out.println("Missing value for option: " + args[i]);
                printUsage();
                return false;
            }
            // Skips the consumed value. For -vcenter host -install, i goes from 0 to 1 here and
            // the loop's i++ moves it to 2, the -install flag.
            i++;
            switch (option) {
            case "-vcenter":
                vcenterAddress = value;
                break;
            case "-user":
                username = value;
                break;
            case "-password":
                password = value;
                break;
            case "-thumbprint":
                vcenterThumbprint = value;
                break;
            case "-source":
                sourceUrl = value;
                break;
            case "-version":
                pluginVersion = value;
                break;
            // Only -width can arrive here; a non-numeric width stops parsing without printing the
            // usage.
            default:
                try {
                    displayWidth = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    System.out.println("Invalid display width: " + value);
                    return false;
                }
                break;
            }
        }
        // Finishing with no action given still succeeds, and the action stays null.
        return true;
    }

    /**
     * Asks for what is missing when interactive, connects to vCenter, reads the installed plugin
     * and, unless uninstalling, the available one. Returns false when the installer should exit.
     */
    public boolean validate() {
        // Prompts only for values missing from the command line. It needs a real console:
        // System.console returns null when input or output is redirected.
        if (interactive) {
            Console console = System.console();
            if (console == null) {
                System.out.println("Interactive mode needs a terminal.");
                return false;
            }
            if (vcenterAddress == null)
                vcenterAddress = console.readLine("vCenter address: ");
            if (username == null)
                username = console.readLine("vCenter user: ");
            if (password == null) {
                char[] entered = console.readPassword("vCenter password: ");
                // readPassword returns null at end of input, which leaves the password null so the
                // check below fails. An empty password passes, since only null is rejected there.
                password = (entered == null) ? null : new String(entered);
            }
        }
        // readLine can also return null at end of input; isEmpty covers that case along with an
        // empty answer.
        if (isEmpty(vcenterAddress) || isEmpty(username) || password == null) {
            System.out.println("The vCenter address, user and password are required.");
            printUsage();
            return false;
        }

        System.out.println("Connecting to vCenter " + getVCenterUrl() + " ...");
        try {
            // Connecting and logging in happen inside getPluginExtension, so this one call also
            // proves the connection; the result is null when no plugin is registered.
            installedPluginInfo = getVCenterConnection().getPluginExtension(PackageInfo.PLUGIN_KEY);
        } catch (Exception e) {
            _logger.debug("Failed to connect to vCenter: ", e);
            System.out.println("Failed to connect to vCenter " + getVCenterUrl() + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            return false;
        }

        if (action != Action.Uninstall) {
            System.out.println("Checking plugin source " + sourceUrl + " ...");
            try {
                // A failure here is only logged at debug level. The plugin then counts as
                // unavailable, which stops the installer below only for -install.
                availablePluginInfo = HttpConnection.getPluginInfo(sourceUrl, null, pluginVersion);
            } catch (Exception e) {
                _logger.debug("Failed to read plugin source: ", e);
            }
            // A source entry whose package cannot be validated is discarded, as if the source had
            // none.
            if (availablePluginInfo != null
                    && !HttpConnection.validatePluginPackage(availablePluginInfo.PackageURL, availablePluginInfo.ServerThumbprint)) {
                System.out.println("Plugin package not found: " + availablePluginInfo.PackageURL);
                availablePluginInfo = null;
            }
        }

        if (action == Action.Install && availablePluginInfo == null) {
            InstallUtils.printPrefix("Available Plugin:", "None", 17);
            System.out.println("No plugin available to install from " + sourceUrl);
            return false;
        }
        if (action == Action.Uninstall && installedPluginInfo == null) {
            System.out.println("No plugin installed in vCenter " + getVCenterUrl());
            return false;
        }
        return true;
    }

    public Action getAction() {
        return action;
    }

    public PluginInfo getAvailablePluginInfo() {
        return availablePluginInfo;
    }

    public PluginInfo getInstalledPluginInfo() {
        return installedPluginInfo;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public boolean getInteractive() {
        return interactive;
    }

    /**
     * Built on first use from the settings known at that moment and reused by every later call, so
     * options changed afterwards do not reach it.
     */
    public synchronized VimConnection getVCenterConnection() {
        if (vcenterConnection == null)
            vcenterConnection = new VimConnection(getVCenterUrl(), vcenterThumbprint, username, password);
        return vcenterConnection;
    }

    private String getVCenterUrl() {
        if (vcenterAddress.toLowerCase().startsWith("https://"))
            return vcenterAddress;
        return "https://" + vcenterAddress + "/sdk";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void printUsage() {
        System.out.println("Usage: InstallMain -vcenter <host[:port]> -user <user> -password <password> [options]");
        System.out.println("");
        System.out.println("  -vcenter <host[:port]>   vCenter server (or its full https://.../sdk URL)");
        System.out.println("  -user <user>             vCenter user");
        System.out.println("  -password <password>     vCenter password");
        System.out.println("  -thumbprint <thumbprint> vCenter certificate thumbprint");
        System.out.println("  -source <url>            plugin source folder or .zip URL (default " + PackageInfo.INSTALL_DEFAULT_URL_PREFIX + ")");
        System.out.println("  -beta                    use the beta plugin source");
        System.out.println("  -version <version>       plugin version to install (default: the source's current version)");
        System.out.println("  -install                 install or update the plugin");
        System.out.println("  -uninstall               uninstall the plugin");
        System.out.println("  -interactive             ask for missing values, the action and confirmation");
        System.out.println("  -width <columns>         display width (default 80)");
        System.out.println("  -help                    show this help");
        System.out.println("");
        System.out.println("Options may also start with '/'. Without -install or -uninstall the plugins are only shown.");
    }
}
