/*
 * Entry point that parses arguments into CommandLineArgs, prints usage for -help or an empty
 * argument list, and otherwise hands off to ConsoleService.
 */
package com.lorveno.agent;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.lorveno.agent.handler.TokenProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Startup {

	private static final Logger log = LoggerFactory.getLogger(Startup.class);

	public static void main(String[] mainArgs) {

		CommandLineArgs commandLineArgs = new CommandLineArgs();
		JCommander jc = JCommander.newBuilder().addObject(commandLineArgs).programName("df-agent").build();

		try {
			jc.parse(mainArgs);
			if (commandLineArgs.help || mainArgs.length == 0) {
				jc.usage();
				return;
			}
			log.debug("[Arguments parsed successfully: {}]", commandLineArgs);
			TokenProvider tokenProvider = new TokenProvider(commandLineArgs);
			ConsoleService consoleService = new ConsoleService();
			consoleService.serve(commandLineArgs, tokenProvider);
		} catch (ParameterException e) {
			// Unknown or malformed options land here and print usage.
			log.warn("Argument parsing error.");
			jc.usage();
		} catch (Exception e) {
			// Any other failure, such as a rejected token or an unsupported action, is logged and
			// not rethrown, so main ends normally.
			log.error("Request failed.", e);
		}

	}

}
