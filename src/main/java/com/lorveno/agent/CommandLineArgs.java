/*
 * Holds the agent's parsed command-line options, which JCommander fills in from the annotated
 * public fields below. Boolean flags with arity 0 pick the action, and string options carry
 * credentials, paths and identifiers. The get methods fall back to values read through PropsUtil
 * when an option was not given. toString masks the password so the object can be logged.
 */
package com.lorveno.agent;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.lorveno.props.PropsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommandLineArgs {

	/**
	 * These are property keys that the get methods use as fallbacks, and each is looked up only
	 * when the matching field is null.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String FILEPATH = "filePath";

	public static final String PARENTFOLDERID = "parentfolderid";

	// parameters will hold all parameters needed after parsing of options.
	@Parameter
	public List<String> parameters = new ArrayList<>();

	/**
	 * The order attribute on each option only sets its position in the usage text.
	 */
	@Parameter(names = { "-username", "-u" }, description = "Your username for authentication", order = 0)
	public String username;

	/**
	 * With password = true, JCommander prompts for the value on the console, and toString prints
	 * **** in its place.
	 */
	@Parameter(names = { "-password", "-p" }, description = "Your password for authentication", password = true, order = 1)
	public String password;

	/**
	 * Flags with arity 0 take no value: giving the option sets it to true, and leaving it out
	 * keeps false.
	 */
	@Parameter(names = { "-up", "-upload" }, description = "Upload a file", arity = 0, order = 2)
	public boolean upload;

	@Parameter(names = { "-x", "-delete" }, description = "Delete a file or resource", arity = 0, order = 3)
	public boolean delete;

	@Parameter(names = { "-d", "-download" }, description = "Download a file", arity = 0, order = 4)
	public boolean download;

	@Parameter(names = { "-fd", "-fetchdata" }, description = "Fetch data from a resource", arity = 0, order = 5)
	public boolean fetchData;

	@Parameter(names = { "-share" }, description = "Share a resource", arity = 0, order = 6)
	public boolean shareResource;

	/**
	 * This is stored as text after passing through FileConverter, not as a File.
	 */
	@Parameter(names = { "-file", "-f" }, description = "Complete File Path", converter = FileConverter.class, order = 7)
	public String file;

	@Parameter(names = { "-folder" }, arity = 0, description = "Folder creation", order = 8)
	public boolean isItFolder;

	@Parameter(names = { "-l", "-location" }, description = "Upload file location", order = 9)
	public String parentFolderId;

	@Parameter(names = { "-desc" }, description = "Description of file to be uploaded. Optional.", order = 10)
	public String description;

	@Parameter(names = "-replace", description = "Replace existing copy", arity = 0, order = 11)
	public boolean versionFlag;

	@Parameter(names = { "-resourceid", "-id" }, description = "Resource ID of resource.", order = 12)
	public String resourceId;

	/**
	 * The Integer is boxed so an absent -v stays null rather than 0.
	 */
	@Parameter(names = "-v", description = "Download specific version of file. Downloads the latest version if not specified", order = 13)
	public Integer version;

	@Parameter(names = { "-user" }, description = "Email of user to share resource with", order = 14)
	public String email;

	@Parameter(names = { "-insecure", "-i" }, description = "Allow insecure connection.", arity = 0, order = 15)
	public boolean insecure;

	@Parameter(names = { "-help", "--help" }, description = "Displays help information", help = true, order = 16)
	public boolean help;

	/**
	 * The path is normalized through java.io.File, so on Unix "docs//a.txt/" becomes "docs/a.txt",
	 * and a relative path stays relative.
	 */
	public static class FileConverter implements IStringConverter<String> {
		@Override
		public String convert(String value) {
			return new File(value).getPath();
		}
	}

	/**
	 * The instance to read is passed in instead of using this, and only a null username falls back
	 * to the username property.
	 */
	public String getUsername(CommandLineArgs args) {
		return args.username != null ? args.username : PropsUtil.getValueAsString(USERNAME);
	}

	public String getPassword(CommandLineArgs args) {
		return args.password != null ? args.password : PropsUtil.getValueAsString(PASSWORD);
	}

	public String getFilePath(CommandLineArgs args) {
		return args.file != null ? args.file : PropsUtil.getValueAsString(FILEPATH);
	}
	
	/**
	 * This uses the same fallback as the other getters with the test reversed: null reads the
	 * parentfolderid property.
	 */
	public String getParentFolderId(CommandLineArgs args) {
		return args.parentFolderId == null ? PropsUtil.getValueAsString(PARENTFOLDERID)
				: args.parentFolderId;
	}

	@Override
	public String toString() {
		return "CommandLineArgs [parameters=" + parameters + ", username=" + username + ", password="
				+ (password != null ? "****" : null)
				+ ", upload=" + upload + ", delete=" + delete + ", download=" + download + ", fetchData=" + fetchData
				+ ", shareResource=" + shareResource + ", file=" + file + ", isItFolder=" + isItFolder
				+ ", parentFolderId=" + parentFolderId + ", description=" + description + ", versionFlag="
				+ versionFlag + ", resourceId=" + resourceId + ", version=" + version + ", email=" + email
				+ ", insecure=" + insecure + ", help=" + help + "]";
	}

}
