/*
 * Runs Main in a separate java process on the test class path and checks its exit status and
 * combined output: usage, option errors and EPS export. MODEL is a minimal model with one template
 * and one assignment, and model writes it to a named file in the temporary directory, which the
 * other GUI tests reuse.
 */
package com.talvitec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The command line of Main, each run in a JVM of its own: usage, options, batch EPS export.
 */
public class MainTest {
	static final String MODEL = "<nta><declaration>int x;</declaration><template><name>P0</name>"
			+ "<location id=\"a\" x=\"0\" y=\"0\"><name x=\"-10\" y=\"-30\">A</name></location>"
			+ "<location id=\"b\" x=\"100\" y=\"0\"/><init ref=\"a\"/><transition><source ref=\"a\"/>"
			+ "<target ref=\"b\"/><label kind=\"assignment\" x=\"40\" y=\"10\">x = 1</label></transition>"
			+ "</template><system>system P0;</system></nta>";

	private String out;

	static File model(String name) throws Exception {
		// Overwrites any file of that name on each call.
		File f = new File(System.getProperty("java.io.tmpdir"), name);
		FileWriter w = new FileWriter(f);
		w.write(MODEL);
		w.close();
		return f;
	}

	/**
	 * Runs Main (or another class) with args; returns the exit status, keeps the output.
	 */
	int run(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so out holds both.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the child process.
		out = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		// Exit status 1 for --help as well as for bad options.
		assertEquals(1, run("com.talvitec.gui.Main", "--help"));
		assertTrue(out, out.startsWith("Usage: talvitec [OPTION] ... [FILE]"));
	}

	@Test
	public void badOptionsEndWithUsage() throws Exception {
		assertEquals(1, run("com.talvitec.gui.Main", "--frobnicate", "on"));
		assertTrue(out, out.startsWith("Unknown option:frobnicate.\nUsage: talvitec"));
		assertEquals(1, run("com.talvitec.gui.Main", "--serverPort"));
		assertTrue(out, out.startsWith("Missing value for -serverPort\nUsage: talvitec"));
	}

	@Test
	public void exportsTemplateAsEps() throws Exception {
		String path = model("eps-model.xml").getPath();
		// out is the assertion message, so a failure shows what Main printed.
		assertEquals(out, 0, run("com.talvitec.gui.Main", "--exportToEPS", "P0", path));
		assertTrue(out, out.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		// The assignment label's text appears in the EPS output.
		assertTrue(out, out.contains("x = 1") && out.contains("%%EOF"));

		assertEquals(1, run("com.talvitec.gui.Main", "--exportToEPS", "Q", path));
		assertEquals("Template Q not found for EPS export.\n", out);
		// A file that does not exist; the message names its path.
		assertEquals(1, run("com.talvitec.gui.Main", "--exportToEPS", "P0", path + ".none"));
		assertTrue(out, out.contains(".none"));
	}
}
