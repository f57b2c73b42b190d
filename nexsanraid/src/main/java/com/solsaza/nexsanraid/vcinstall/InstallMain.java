/*
 * Runs the plugin installer from the command line. Slash-style options are rewritten to dash form,
 * then InstallOptions parses and validates them before any plugin info or vCenter connection is
 * read from it. The available and installed plugin versions are printed, and prompt text is built
 * only for the actions the current state allows. In interactive mode the requested action is
 * confirmed, or picked from a numbered menu when none was given. The chosen action then registers
 * or unregisters the extension through the connection returned by InstallOptions.
 */
package com.solsaza.nexsanraid.vcinstall;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SolsazaRAID vCenter plugin install utility.
 *
 */
class InstallMain {
    private static final Log _logger = LogFactory.getLog(InstallMain.class);


    /**
     * Main entry point for the application.
     * 
     * @param args command-line parameters
     */
    public static void main(String[] args) {
        PluginInfo availablePlugin = null;
        PluginInfo installedPlugin = null;
        // 17 is the length of both "Available Plugin:" and "Installed Plugin:", so the values
        // printed after them line up.
        int prefixWidth = 17;
        
        _logger.trace("nexsanraid-vcinstall v1f");

        String banner = "SolsazaRAID vCenter Plugin Installer v1f";
        System.out.println("");
        System.out.println(banner);
        // Every character matches ".", so the 40-character banner becomes a 40-character row of
        // '=' used as an underline.
        banner = banner.replaceAll(".", "=");
        System.out.println(banner);
        System.out.println("");
        
        InstallOptions installOptions = new InstallOptions();

        // Allow paramaters that start with '/' to be used
        for (int i = 0; i < args.length; i++) {
            // Only the leading slash is replaced, so "/x" becomes "-x" and the rest of the
            // argument is kept; null entries are skipped.
            if (args[i] != null && args[i].startsWith("/")) {
                args[i] = "-" + args[i].substring(1);
            }
        }

        // Process command-line params
        if (!installOptions.parse(args)) {
            // A false result from parse ends the program before validation or any connection work.
            return;
        }

        // Apply validation checks
        if (!installOptions.validate()) {
            return;
        }

        // Check for user selected action and installed plugin version
        System.out.println("All checks completed.");
        System.out.println("\n\n");

        InstallOptions.Action action = installOptions.getAction();

        availablePlugin = installOptions.getAvailablePluginInfo();
        if (availablePlugin != null) {
            InstallUtils.printPrefix("Available Plugin:", availablePlugin.Version, prefixWidth);
            availablePlugin.printServerInfo(prefixWidth, installOptions.getDisplayWidth());
            System.out.println("");
        } else if (action != InstallOptions.Action.Uninstall) {
            InstallUtils.printPrefix("Available Plugin:", "None", prefixWidth);
            System.out.println("");
        }

        installedPlugin = installOptions.getInstalledPluginInfo();
        if (installedPlugin != null) {
            InstallUtils.printPrefix("Installed Plugin:", installedPlugin.Version, prefixWidth);
            installedPlugin.printServerInfo(prefixWidth, installOptions.getDisplayWidth());
            System.out.println("");
        } else {
            InstallUtils.printPrefix("Installed Plugin:", "None", prefixWidth);
            System.out.println("");
        }
        System.out.println("");

        // No plugins available or installed. 
        if (availablePlugin == null && installedPlugin == null ) {
            System.out.println("No plugins installed or available.");
            // Setting None rather than null skips both interactive branches below, so the switch
            // falls through to "No action."
            action = InstallOptions.Action.None;
        }
        

        // Customize the install/uninstall action text according to current state
        Map<InstallOptions.Action, String> actionText = new HashMap<InstallOptions.Action, String>();

        // actionText gets an entry only for actions the state supports. For example, installed 1.0
        // and available 1.1 give "Install plugin (version 1.1, replacing version 1.0)", while
        // equal versions give the update-settings text.
        if (availablePlugin != null) {
            if (installedPlugin == null) {
                actionText.put(InstallOptions.Action.Install,
                        "Install plugin (version " + availablePlugin.Version + ")");
            } else {
                if (installedPlugin.Version.equals(availablePlugin.Version)) {
                    actionText.put(InstallOptions.Action.Install,
                            "Update plugin deployment settings (version " + availablePlugin.Version + ")");
                } else {
                    actionText.put(InstallOptions.Action.Install,
                            "Install plugin (version " + availablePlugin.Version
                                    + ", replacing version " + installedPlugin.Version + ")");
                }
            }
        }

        // Uninstall text exists only when a plugin is installed, which the menu and the
        // confirmation both rely on.
        if (installedPlugin != null) {
            actionText.put(InstallOptions.Action.Uninstall,
                    "Uninstall plugin (version " + installedPlugin.Version + ")");
        }

        // Apply last check to the requested action
        if (installOptions.getInteractive()) {
            if (action == InstallOptions.Action.Install || action == InstallOptions.Action.Uninstall) {
                // A requested action with no text, such as Uninstall with nothing installed, is
                // dropped to None without asking.
                if (actionText.containsKey(action)) {
                    // Read a simple yes/no response
                    System.out.print(actionText.get(action) + " (y/N)? ");
                    // Only answers starting with y or Y confirm; an empty or other answer cancels,
                    // matching the capital N default in the hint.
                    if (!System.console().readLine().toUpperCase().startsWith("Y")) {
                        action = InstallOptions.Action.None;
                    }
                    System.out.println("");
                } else {
                    action = InstallOptions.Action.None;
                }

            } else {
                if (action == null) {
                    // Get user to select an option
                    int option = 1;
                    Map<Integer,InstallOptions.Action> actions = new HashMap<Integer,InstallOptions.Action>();

                    if (availablePlugin != null) {
                        // Menu numbers start at 1 in the order Install then Uninstall, so with
                        // only an installed plugin, Uninstall is option 1.
                        actions.put(option++, InstallOptions.Action.Install);
                    }

                    if (installedPlugin != null) {
                        actions.put(option++, InstallOptions.Action.Uninstall);
                    }

                    System.out.println("Options:");
                    // The listing stops at the first missing number, which works because the
                    // numbers were assigned without gaps.
                    for (option = 1; actions.get(option) != null; option++) {
                        System.out.println(" " + option + ") " + actionText.get(actions.get(option)));
                    }

                    System.out.println(" 0) Exit");
                    // Resetting to 0 means input that fails to parse stays 0; 0 or any unlisted
                    // number makes actions.get return null, which becomes None below.
                    option = 0;
                    System.out.print("\nSelect option: ");
                    String input = System.console().readLine();
                    System.out.println("");

                    try {
                        option = Integer.parseInt(input);
                    } catch (Exception e) {
                    }
                    action = actions.get(option);
                }
            }
        }

        // No action for cancel request 
        if (action == null) {
            // A switch on a null enum throws NullPointerException, so null is mapped to None
            // first.
            action = InstallOptions.Action.None;
        }
            
        // Handle action request
        switch (action) {
        case Install:
            System.out.println("Installing plugin...");

            try {
                installOptions.getVCenterConnection().registerPluginExtension(availablePlugin);
                System.out.println("Plugin '" + availablePlugin.PluginKey + "' has been successfully registered with vCenter.");
            } catch (Exception e) {
                // Failure details go only to the debug log; the user sees a single line.
                _logger.debug("Failed to register plugin: ", e);
                System.out.println("Failed to register plugin '" + availablePlugin.PluginKey + "' with vCenter.");
            }
            break;
            
        case Uninstall:
            System.out.println("Uninstalling plugin...");
            try {
                // Both the main key and the ".events" key are removed; if the first call throws,
                // the second is not attempted.
                installOptions.getVCenterConnection().unregisterExtension("com.solsaza.nexsanraid");
                installOptions.getVCenterConnection().unregisterExtension("com.solsaza.nexsanraid.events");
                System.out.println("Plugin 'com.solsaza.nexsanraid' has been successfully un-registered from vCenter.");
            } catch (Exception e) {
                _logger.debug("Failed to unregister plugin: ", e);
                System.out.println("Failed to un-register plugin '" + installedPlugin.PluginKey + "' from vCenter.");
            }
            
            break;

        default:
            System.out.println("No action.");
            break;
        };
    }
       
}
