/*
 * Checks the rules the jobs depend on by calling static helpers directly, with no service running.
 * These cover naming downloads, reading the service's JSON answers, checking a path before upload,
 * and building result messages. Each test sets up its input on disk or in objects, then compares
 * what the helper returns.
 */
package com.lorveno.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.response.DFResponse;
import com.lorveno.agent.utils.APIUtils;
import com.lorveno.agent.utils.FileUtil;
import com.lorveno.agent.utils.GenerateUniqueNameUtils;
import com.lorveno.agent.utils.ResponseTranslator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: names of downloads, the service's answers, files to upload, result messages.
 */
class RulesTest {

	@TempDir
	Path dir;

	@Test
	void downloadNameIsIndexedUntilFreeAndStaysInTheFolder() throws Exception {
		String folder = dir.toString();
		// In an empty folder the name comes back unchanged, joined to the folder's path.
		assertEquals(dir.resolve("a.txt").toString(), GenerateUniqueNameUtils.createUniqueFileNameWithIndex(folder, "a.txt"));

		Files.createFile(dir.resolve("a.txt"));
		Files.createFile(dir.resolve("a (1).txt"));
		Files.createFile(dir.resolve("README"));
		// a.txt and a (1).txt are both taken, so the index climbs to 2; it goes before the
		// extension.
		assertEquals(dir.resolve("a (2).txt").toString(), GenerateUniqueNameUtils.createUniqueFileNameWithIndex(folder, "a.txt"));
		// A name without an extension gets its index at the end.
		assertEquals(dir.resolve("README (1)").toString(), GenerateUniqueNameUtils.createUniqueFileNameWithIndex(folder, "README"));

		// A name that climbs out of the folder with ".." is refused, not resolved.
		assertThrows(IllegalArgumentException.class,
				() -> GenerateUniqueNameUtils.createUniqueFileNameWithIndex(folder, "../escape.txt"));
	}

	@Test
	void serviceAnswersAreRead() {
		DFResponse upload = ResponseTranslator.extractUploadEndpoints(
				"{\"header\":{\"requestId\":\"r1\"},\"endpointList\":[{\"endpoint\":\"http://h/1\"},{\"endpoint\":\"http://h/2\"}]}");
		// The completion id comes from header.requestId, and the endpoints keep their order.
		assertEquals("r1", upload.getResCompletionID());
		assertEquals(List.of("http://h/1", "http://h/2"), upload.getAllEndpoints());
		// An answer with only a footer, and no header or endpoint list, throws.
		assertThrows(RuntimeException.class, () -> ResponseTranslator.extractUploadEndpoints("{\"footer\":{\"code\":1}}"));

		assertEquals("http://h/d", ResponseTranslator.extractDownloadEndpoint("{\"endpoint\":{\"endpoint\":\"http://h/d\"}}"));
		// A null endpoint gives null rather than throwing, just as a missing filename does below.
		assertNull(ResponseTranslator.extractDownloadEndpoint("{\"endpoint\":null}"));
		assertEquals("a.txt", ResponseTranslator.extractFilenameToDownload("{\"filename\":\"a.txt\"}"));
		assertNull(ResponseTranslator.extractFilenameToDownload("{}"));

		// The "< ETag: " prefix, the quotes and the trailing carriage return are all stripped.
		assertEquals("a5afcb578fbfc62b62f4f236d8b585db",
				APIUtils.extractETag("< ETag: \"a5afcb578fbfc62b62f4f236d8b585db\"\r"));
	}

	@Test
	void fileToUploadIsChecked() throws Exception {
		CommandLineArgs args = new CommandLineArgs();
		args.file = dir.resolve("Projects").toString();
		args.isItFolder = true;
		// With the folder flag set, the path need not exist: the type is "folder" and there is no
		// size.
		assertEquals("folder", FileUtil.getContentType(args));
		assertNull(FileUtil.getFileSize(args));

		args.isItFolder = false;
		// Without the flag, a path that does not exist is refused.
		assertThrows(IllegalArgumentException.class, () -> FileUtil.getContentType(args));
		Files.createDirectory(dir.resolve("Projects"));
		// Once the directory exists, it is detected from disk even though the flag is false.
		assertTrue(FileUtil.getIsItFolder(args));
		// A real directory sent with the flag unset is refused.
		assertThrows(RuntimeException.class, () -> FileUtil.getContentType(args));

		// writeString returns the path it wrote; "hello" is 5 bytes, the size checked below.
		args.file = Files.writeString(dir.resolve("notes.txt"), "hello").toString();
		assertEquals("text/plain", FileUtil.getContentType(args));
		assertEquals(5L, FileUtil.getFileSize(args));
	}

	@Test
	void resultMessagesFollowTheAction() {
		Details details = new Details();
		details.setAction(Action.INSERT);
		details.setFilename("Reports");
		details.setIsFolder(true);
		// INSERT with isFolder set gives the folder wording, followed by the name.
		assertEquals("Folder Created Successfully Reports", Action.SUCCESS.getSuccessMsg(details));
		assertEquals("Failed to Create Folder Reports", Action.FAILURE.getFailureMsg(details));
		details.setIsFolder(false);
		assertEquals("File Uploaded Successfully Reports", Action.SUCCESS.getSuccessMsg(details));

		details.setAction(Action.SEARCH);
		details.setEmail("alice@example.test");
		// SEARCH with a filename reads as a download.
		assertEquals("File Downloaded Successfully Reports", Action.SUCCESS.getSuccessMsg(details));
		details.setFilename(null);
		// Without a filename, success gives fixed text and failure names the user's email.
		assertEquals("Request Executed Successfully.", Action.SUCCESS.getSuccessMsg(details));
		assertEquals("Failed to Execute Request for User alice@example.test", Action.FAILURE.getFailureMsg(details));

		details.setAction(Action.SHARE);
		details.setUri("42");
		// For SHARE the uri is what is shown as the ID.
		assertEquals("File Shared Successfully with ID 42", Action.SUCCESS.getSuccessMsg(details));
		assertEquals("Failed to Share File with ID 42", Action.FAILURE.getFailureMsg(details));
	}
}
