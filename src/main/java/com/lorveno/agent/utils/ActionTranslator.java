/*
 * Turns parsed command-line flags into one action name and then into a ResourceRequest carrying
 * the matching Action. identifyAction picks the name and generateRequest switches on it, so the
 * strings returned there and the case labels here must stay in step. When no supported flag is
 * set, the usage text is printed and the process ends instead of returning.
 */
package com.lorveno.agent.utils;

import com.beust.jcommander.JCommander;
import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;
import com.lorveno.agent.request.BaseRequest;
import com.lorveno.agent.request.ResourceRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActionTranslator {

    private static final Logger log = LoggerFactory.getLogger(ActionTranslator.class);

    private ActionTranslator() {
        // private constructor to avoid instance creation;
    }

    // Identify action and call appropriate generate method
    public static BaseRequest generateRequest(CommandLineArgs args) {

        String action = identifyAction(args);

        switch(action.toLowerCase()) {
            case "upload":
                return new ResourceRequest(Action.INSERT, args);

            case "delete":
                return new ResourceRequest(Action.DELETE, args);

            case "download":
                // Download and dashboard fetch both map to SEARCH; their bodies differ only later,
                // in the TranslatorUtil method each one is sent through.
                return new ResourceRequest(Action.SEARCH, args);

            case "fetch-dashboard":
                return new ResourceRequest(Action.SEARCH, args);

            case "shared-resource":
                return new ResourceRequest(Action.SHARE, args);

            default:
                // Every name identifyAction returns has a case above, so a name added there
                // without a matching case here would reach this branch and produce null.
                log.warn("No matching handler found for action: {}", action);
                return null;
        }
    }

    // Identify action based on specified CLI arguments mode.
    public static String identifyAction(CommandLineArgs args) {

        // Flags are tested in this fixed order, so when several are set the first match wins; for
        // example upload plus delete yields "upload".
        if (args.upload) {
            return "upload";
        } else if (args.delete) {
            return "delete";
        } else if (args.download) {
            return "download";
        } else if (args.fetchData) {
            return "fetch-dashboard";
        } else if (args.shareResource) {
            return "shared-resource";
        } else {
            log.error("No valid action found. Please specify one of the supported options.");
            // Print the JCommander usage to show available commands.
            JCommander jc = new JCommander(args);
            jc.usage();
            System.exit(0);  // exit gracefully after showing usage
        }

        // System.exit does not return, yet the compiler still needs every path to end in a return
        // or throw, and this line closes that path.
        throw new RuntimeException("Action not found.");
    }

}
