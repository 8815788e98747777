/*
 * Tests YouTubeHelper end to end through its output lines and exit code, one child JVM per run. A
 * local HTTP server from stubs/YouTubeStandIn.java is started once before all tests, and it is
 * destroyed after the last one. Its port goes into server and its storage folder into folder, and
 * later runs and checks rely on both.
 */
package com.evnenia.youTube;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs main as the program runs it, in a child JVM, with the upload pointed at the stand-in server
 * in stubs/.
 */
public class YouTubeHelperTest {
	private final static String JAVA = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
	private static Process standIn;
	private static Path folder;
	private static String server;

	private static class Run {
		private int exitCode;
		private List<String> lines;
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		folder = Files.createTempDirectory("videos");
		// Port 0 lets the system pick a free port; the email and password given here are the only
		// pair the server signs in, and the tests use them as the good credentials.
		standIn = new ProcessBuilder(JAVA, "stubs/YouTubeStandIn.java", "0", folder.toString(), "me@example.com", "secret")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stand-in prints "Listening on port N" once it serves.
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		server = "http://localhost:"+line.substring(line.lastIndexOf(' ')+1);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static Run run(String... args) throws Exception {
		// The two properties point sign-in and upload at the local server, and the class path is
		// the one Surefire gives the tests, so the child loads the same classes.
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-Dyoutube.authUrl="+server+"/youtube",
				"-Dyoutube.uploadUrl="+server+"/feeds/api/users/default/uploads",
				"-cp", System.getProperty("surefire.test.class.path"), YouTubeHelper.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		Run run = new Run();
		// Output is read to its end before waitFor, so a child writing more than the pipe holds
		// cannot block; stderr is discarded, leaving only stdout to check.
		run.lines = Arrays.asList(new String(process.getInputStream().readAllBytes()).split("\n"));
		run.exitCode = process.waitFor();
		return run;
	}

	@Test
	public void categoriesPrintTheTerms() throws Exception {
		for (String flag: new String[]{"-cat", "-categories"}) {
			Run run = run(flag);
			assertEquals(0, run.exitCode);
			assertEquals(14, run.lines.size());
			assertEquals("Autos", run.lines.get(0));
			assertEquals("Tech", run.lines.get(13));
		}
	}

	@Test
	public void tooFewArgumentsPrintTheUsage() throws Exception {
		Run run = run("me@example.com", "secret", "clip.mp4", "Title", "Description", "Music", "private");
		assertEquals(255, run.exitCode);
		assertEquals("Usage:", run.lines.get(0));
	}

	@Test
	public void uploadSendsTheFileAndItsMetadata() throws Exception {
		byte[] video = new byte[100000];
		// Random content means the stored file matches only if every byte arrives unchanged.
		new Random().nextBytes(video);
		Path file = Files.createTempFile("clip", ".mp4");
		Files.write(file, video);
		Run run = run("me@example.com", "secret", file.toString(), "My title", "My description", "Music", "private", "tag1", "tag2");
		assertEquals(0, run.exitCode);
		int bar = run.lines.indexOf("*".repeat(100));
		assertTrue(run.lines.toString(), bar>=0);
		String link = run.lines.get(bar+1);
		assertTrue(link, link.startsWith("http://www.youtube.com/watch?v="));
		// The id after '=' is the name under which the server stored both the video and, as
		// id.xml, its entry.
		String id = link.substring(link.indexOf('=')+1);
		assertArrayEquals(video, Files.readAllBytes(folder.resolve(id)));
		String entry = Files.readString(folder.resolve(id+".xml"));
		for (String expected: new String[]{">My title<", ">My description<", ">Music<", ">tag1, tag2<", "<yt:private/>"}) {
			assertTrue(entry, entry.contains(expected));
		}
	}

	@Test
	public void uploadErrorsExitWithTheirCodes() throws Exception {
		Path file = Files.createTempFile("clip", ".mp4");
		// A wrong password must give exit code 2, and a path that was never created must give exit
		// code 4.
		assertEquals(2, run("me@example.com", "wrong", file.toString(), "T", "D", "Music", "private", "tag").exitCode);
		Run run = run("me@example.com", "secret", file+".missing", "T", "D", "Music", "private", "tag");
		assertEquals(4, run.exitCode);
		assertTrue(run.lines.toString(), run.lines.contains("Error: File '"+file+".missing' must be an existing reabable file in order to upload to YouTube! (IllegalArgumentException)"));
	}
}
