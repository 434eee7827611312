/*
 * Checks Logger.log's routing: while Const._DEBUG_ is above 0, INFO lines go to logs/debug, or to
 * logs/request when TO_REQUEST is given, and WARN and ERROR lines go to logs/error with
 * "WARNING::" and "ERROR::" prefixes. Nothing is written while _DEBUG_ is 0. The global flag is
 * saved when the test object is built and restored after the test.
 */
package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Logger.log writes INFO/WARN/ERROR lines to the logs/ files while Const._DEBUG_ > 0. */
public class LoggerTest {
	private final int debug = Const._DEBUG_;
	/**
	 * nanoTime makes the mark unique, so lines left in the same files by earlier runs cannot
	 * match.
	 */
	private final String mark = "LoggerTest-" + System.nanoTime();

	@After
	public void restore() {
		Const._DEBUG_ = debug;
	}

	@Test
	public void logWritesLevelLinesOnlyWhileDebugging() throws Exception {
		Const._DEBUG_ = 0;
		Logger.log(mark + " off", Logger.INFO);
		Logger.log(mark + " off", Logger.ERROR);

		Const._DEBUG_ = 1;
		Logger.log(mark + " info", Logger.INFO);
		Logger.log(mark + " request", Logger.INFO, Logger.TO_REQUEST);
		Logger.log(mark + " warn", Logger.WARN);
		Logger.log(mark + " error", Logger.ERROR);

		// The paths are relative to the working directory of the test run.
		List<String> debugLines = lines("logs/debug");
		assertTrue(debugLines.contains("INFO:: " + mark + " info"));
		assertTrue(lines("logs/request").contains("INFO:: " + mark + " request"));
		List<String> errorLines = lines("logs/error");
		assertTrue(errorLines.contains("WARNING:: " + mark + " warn"));
		assertTrue(errorLines.contains("ERROR:: " + mark + " error"));
		assertFalse("nothing while _DEBUG_ is 0", debugLines.contains("INFO:: " + mark + " off"));
		assertFalse(errorLines.contains("ERROR:: " + mark + " off"));
		// Exactly one debug line has the mark: the request line went to logs/request, the warn and
		// error lines went to logs/error, and the lines logged while _DEBUG_ was 0 were never
		// written.
		assertEquals(1, debugLines.stream().filter(l -> l.contains(mark)).count());
	}

	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
	}
}
