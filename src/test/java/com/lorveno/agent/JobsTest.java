/*
 * Runs the agent end to end by calling Startup.main with real arguments, against the service from
 * StandInServer, which is started once for the class. Standard output and error are copied into
 * one shared buffer. Each test runs a job, then polls until the result shows up: in the service's
 * resources, the mailbox, the files on disk or the captured output. Polling lets a result appear
 * after main has returned. Tests that read output take a mark first, so they see only what their
 * own run printed.
 */
package com.lorveno.agent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.lorveno.agent.handler.TokenProvider;
import com.lorveno.stubs.StandInServer;
import com.lorveno.stubs.StandInServer.Resource;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run as a user runs it, against the stand-in service from stubs/.
 */
class JobsTest {

	/**
	 * Every run and most sign-in checks use this account; run adds its password, alice-pass, ahead
	 * of each job's options.
	 */
	private static final String USER = "alice@example.test";
	/**
	 * Never cleared while the class runs, so checks read from an offset rather than from the
	 * start; static so the tee streams, installed once, can write into it.
	 */
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static StandInServer service;
	private static PrintStream stdout;
	private static PrintStream stderr;

	/**
	 * A fresh directory per test, so downloaded and uploaded files from one test never collide
	 * with another's.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startService() throws Exception {
		// Starts the HTTP service and its mail servers once for all tests; start returns the
		// server itself, so the assignment holds the running instance.
		service = new StandInServer().start();
		stdout = System.out;
		stderr = System.err;
		// Output still reaches the console, while every byte is also kept in output for the
		// checks.
		System.setOut(tee(stdout));
		System.setErr(tee(stderr));
	}

	@AfterAll
	static void stopService() {
		// Streams are restored before the service stops, so nothing later writes into the shared
		// buffer.
		System.setOut(stdout);
		System.setErr(stderr);
		service.stop();
	}

	@Test
	void usageIsPrintedForHelpAndForNoArguments() {
		// The buffer length before the call; outputSince(mark) then holds only what this call
		// printed.
		int mark = output.size();
		Startup.main(new String[] { "-help" });
		assertTrue(outputSince(mark).contains("Usage: df-agent"));
		mark = output.size();
		Startup.main(new String[0]);
		assertTrue(outputSince(mark).contains("Usage: df-agent"));
	}

	@Test
	void signInRefusesWrongPasswordAndAccountWithoutAccess() {
		CommandLineArgs wrong = parse("-u", USER, "-p", "wrong", "-fd");
		// parse only fills the arguments; the sign-in itself happens when serve asks the
		// TokenProvider for a token.
		Exception e = assertThrows(RuntimeException.class, () -> new ConsoleService().serve(wrong, new TokenProvider(wrong)));
		assertTrue(e.getMessage().startsWith("User authentication failed"));

		CommandLineArgs noAccess = parse("-u", "bob@example.test", "-p", "bob-pass", "-fd");
		e = assertThrows(RuntimeException.class, () -> new ConsoleService().serve(noAccess, new TokenProvider(noAccess)));
		assertEquals("User does not have access to API client.", e.getMessage());

		CommandLineArgs valid = parse("-u", USER, "-p", "alice-pass", "-fd");
		// A correct password must give a token that TokenValidator accepts.
		assertDoesNotThrow(() -> new TokenValidator().validate(new TokenProvider(valid).getAccessToken()));

		// characters that mean something in a form are sent as themselves
		CommandLineArgs reserved = parse("-u", "dana+work@example.test", "-p", "d&na+pass=1", "-fd");
		// The user name holds "+" and the password holds "&", "+" and "=", all of which must reach
		// the service undamaged.
		assertDoesNotThrow(() -> new TokenValidator().validate(new TokenProvider(reserved).getAccessToken()));

		// the run reports why the account was refused
		int mark = output.size();
		// The same refusal through Startup.main must end up in the captured output; an exception
		// escaping main would fail the test.
		Startup.main(new String[] { "-u", "bob@example.test", "-p", "bob-pass", "-fd" });
		assertTrue(outputSince(mark).contains("User does not have access to API client."));
	}

	@Test
	void uploadKeepsBytesNameAndDescription() throws Exception {
		// No -l option, so the file lands in the root, whose id is "-1".
		Resource file = upload("figures.txt", "q3 figures", "-desc", "quarterly figures");
		assertEquals("quarterly figures", file.description);
		assertEquals("-1", file.parent);
	}

	@Test
	void folderIsCreatedAndUploadGoesIntoIt() throws Exception {
		run("-up", "-folder", "-f", "Invoices");
		// find gives null until the folder exists, which keeps await polling.
		Resource folder = await(() -> find("Invoices"));
		assertTrue(folder.folder);
		Resource file = upload("invoice.txt", "invoice 1", "-l", folder.id);
		assertEquals(folder.id, file.parent);
	}

	@Test
	void refusedFolderAndFolderUploadAreMailedAsFailures() {
		// The service's ids count up from 100, so 99999 names no folder, and creation is refused.
		run("-up", "-folder", "-f", "Stray", "-l", "99999");
		// dir is a directory, passed to -up as though it were a file.
		run("-up", "-f", dir.toString());
		// each is tried again a minute later, then its failure is mailed
		awaitMail("Failed to Create Folder Stray", 90);
		awaitMail("Failed to Upload File " + dir, 90);
	}

	@Test
	void dashboardPrintsTheListing() throws Exception {
		upload("listed.txt", "listed");
		int mark = output.size();
		run("-fd");
		// The ternary turns a miss into null so await keeps polling, instead of stopping at false.
		await(() -> outputSince(mark).contains("\"name\":\"listed.txt\"") ? true : null);
	}

	@Test
	void downloadSavesChosenVersionUnderAFreeName() throws Exception {
		Resource file = upload("report.txt", "version one");
		String saveIn = dir.resolve("saved").toFile().getPath();
		// The target folder must exist before the download runs.
		Files.createDirectory(dir.resolve("saved"));
		run("-d", "-id", file.id, "-f", saveIn);
		awaitFile(dir.resolve("saved/report.txt"), "version one");
		run("-d", "-id", file.id, "-f", saveIn);
		// The first download took the plain name, so the second gets the index " (1)" before the
		// extension.
		awaitFile(dir.resolve("saved/report (1).txt"), "version one");

		// With -replace the new bytes become a second version of the same resource, not a new one.
		upload("report.txt", "version two", "-replace");
		// file is the same Resource object, so its version list already shows the upload that
		// upload() awaited.
		assertEquals(2, file.versions.size());
		// Without -v the newest version is fetched, saved as the next free name, " (2)".
		run("-d", "-id", file.id, "-f", saveIn);
		awaitFile(dir.resolve("saved/report (2).txt"), "version two");
		// -v 1 picks the oldest version, "version one".
		run("-d", "-id", file.id, "-f", saveIn, "-v", "1");
		awaitFile(dir.resolve("saved/report (3).txt"), "version one");
	}

	@Test
	void deleteRemovesResourceAndUnknownIdEndsWithoutRetry() throws Exception {
		Resource file = upload("doomed.txt", "doomed");
		run("-x", "-id", file.id);
		// Present maps to null, so polling goes on until the id has left the map.
		await(() -> service.resources.containsKey(file.id) ? null : true);

		// a retry would wait a minute: the result mail comes first only when there is none
		run("-x", "-id", "99999");
		awaitMail("File Deteled Successfully with ID 99999");
	}

	@Test
	void shareIsRecordedForTheUser() throws Exception {
		Resource file = upload("shared.txt", "shared");
		run("-share", "-id", file.id, "-user", "carol@example.test");
		// shares maps the user's email to the granted role; await returns the role once it is
		// recorded.
		assertEquals("VIEWERS", await(() -> file.shares.get("carol@example.test")));
	}

	@Test
	void resultMailIsSentToTheUser() throws Exception {
		run("-up", "-folder", "-f", "Mailed");
		MimeMessage mail = awaitMail("Folder Created Successfully Mailed");
		assertEquals("Operation Performed Successfully", mail.getSubject());
		// The mail goes to the account that ran the job.
		assertEquals(USER, mail.getAllRecipients()[0].toString());
	}

	/**
	 * Writes content to a file named name in dir, then runs -up -f on that path with the extra
	 * options after it. It returns the resource with that name whose newest version equals
	 * content, so a -replace upload is found only once its new version has landed.
	 */
	private Resource upload(String name, String content, String... options) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, content);
		String[] args = { "-up", "-f", file.toString() };
		// copyOf pads the array with nulls, and arraycopy fills them from index 3, after "-up",
		// "-f" and the path.
		args = Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, args, 3, options.length);
		run(args);
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		return await(() -> service.resources.values().stream().filter(r -> r.name.equals(name)
				&& Arrays.equals(r.versions.get(r.versions.size() - 1), bytes)).findFirst().orElse(null));
	}

	/**
	 * Gives the first resource with that name in map order, or null while there is none.
	 */
	private static Resource find(String name) {
		return service.resources.values().stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
	}

	private static void run(String... args) {
		// The credentials take indexes 0 to 3, and the job's own arguments follow from index 4.
		String[] all = { "-u", USER, "-p", "alice-pass" };
		all = Arrays.copyOf(all, all.length + args.length);
		System.arraycopy(args, 0, all, 4, args.length);
		Startup.main(all);
	}

	private static CommandLineArgs parse(String... args) {
		CommandLineArgs parsed = new CommandLineArgs();
		// JCommander fills the annotated fields of parsed from args, without running any job.
		JCommander.newBuilder().addObject(parsed).build().parse(args);
		return parsed;
	}

	private static void awaitFile(Path file, String content) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		await(() -> {
			try {
				// Reading throws while the file is absent; the catch below treats that as "not
				// yet".
				return Arrays.equals(Files.readAllBytes(file), bytes) ? true : null;
			} catch (Exception e) {
				return null;
			}
		});
	}

	private static MimeMessage awaitMail(String text) {
		// Most results come within seconds, so 20 seconds is the default limit.
		return awaitMail(text, 20);
	}

	private static MimeMessage awaitMail(String text, int seconds) {
		// Matches on body text, because many mails share the same subject; gives the first
		// received message that matches.
		return await(() -> Arrays.stream(service.mail.getReceivedMessages())
				.filter(m -> GreenMailUtil.getBody(m).contains(text)).findFirst().orElse(null), seconds);
	}

	private static <T> T await(Supplier<T> value) {
		return await(value, 20);
	}

	/** Polls until the value is there, for the given seconds at most. */
	private static <T> T await(Supplier<T> value, int seconds) {
		// seconds * 1000L is computed as long, so large limits cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			T found = value.get();
			if (found != null) {
				return found;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once, rethrown unchecked because the loop cannot
				// throw checked exceptions.
				throw new IllegalStateException(e);
			}
		}
		// A value never appeared before the deadline, which fails the calling test.
		throw new AssertionError("Timed out waiting for the action's result.");
	}

	private static String outputSince(int mark) {
		// Decodes the whole buffer, then cuts at mark; this lines up only while output before mark
		// is one byte per character.
		return output.toString(StandardCharsets.UTF_8).substring(mark);
	}

	/**
	 * Each byte goes both to the shared buffer and to the original stream; autoflush is set on the
	 * returned stream.
	 */
	private static PrintStream tee(PrintStream original) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				output.write(b);
				original.write(b);
			}
		}, true);
	}
}
