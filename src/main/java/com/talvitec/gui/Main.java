/*
 * Starts the application. It checks the Java version, picks the engine binary location and browser
 * command for the operating system, loads the string resources and applies command-line options,
 * which may override those platform defaults. With an EPS template option it writes that template
 * as PostScript to standard output and exits without opening any window. Otherwise it shows an
 * optional splash, then builds the SystemInspector window on the Swing event thread and opens the
 * given model or a new one. The static fields hold the resulting settings and shared dialogs, and
 * getString and its helpers serve resource text once main has loaded the bundle.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.PSWriter;
import com.talvitec.model.io2.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.ChoiceDialog;
import unnamed.SplashWindow;
import unnamed.XmlEntityResolver;
import unnamed.LayoutEngine;
import unnamed.ErrorReporter;

/**
 * TALVITEC application entry class - holds static fields and main().
 */

public class Main
{
	public final static String DEFAULT_NEW_SYSTEM = "com/talvitec/resource/default.xml";
	public final static String DEFAULT_OPTIONS = "com/talvitec/resource/options.xml";

	/**
	 * engineName and enginePath receive per-OS defaults in main, and parseArguments may then
	 * replace them.
	 */
	public static String engineName;
	public static String enginePath;
	public static int serverPort = 2350;
	public static String serverHost = "localhost";
	public static String webBrowser; // web browser command for the current OS

	public static String currentDir = null;
	public static boolean serverOnly = false;
	public static boolean nativeOnly = false;
	public static float defaultEditorZoom = 1.0f;
	public static float defaultSimulatorZoom = 0.75f;

	public static ErrorReporter warning;
	public static ChoiceDialog choiceDialog;
	public static ErrorReporter infoError;
	public static ErrorReporter internalError;

	public static String exportToEPS = null;
	public static boolean exportColors = true;

	private static SystemInspector inspector;
	private static SplashWindow splash;
	public static boolean showSplash = true;
	public static boolean antialias = true;

	private static ResourceBundle resources;

	public final static String imageSuffix = "Image";
	public final static String labelSuffix = "Label";
	public final static String actionSuffix = "Action";
	public final static String mnemonicSuffix = "Mnemonic";
	public final static String tipSuffix = "Tip";

	/**
	 * This runs before main. Console output printed while LayoutEngine is constructed is
	 * discarded, and System.out is then restored to its earlier stream.
	 */
	static
	{
		// discard system out messages
		PrintStream oldStream = System.out;
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		System.setOut(new PrintStream(temp));
		new LayoutEngine();
		System.setOut(oldStream);
	}

	public static void main(String[] args)
	{
		// Check JVM version
		String thisversion = System.getProperty("java.version");
		// This is a plain string comparison. "1.4.2" sorts below "1.5" and exits, while "1.8.0"
		// and "11" pass; in "11" the second character '1' sorts after '.'.
		if (thisversion.compareTo("1.5") < 0)
		{
			System.err.println("TALVITEC requires JAVA virtual machine 1.5 or higher! Please upgrade your JAVA installation...");
			System.exit(1);
		}

		String talvitecDir = getInstallDir();
		String osname = System.getProperty("os.name");

		if (osname.equals("Linux")) {
			engineName = "server";
			enginePath = talvitecDir + "/bin-Linux/";
			webBrowser = "netscape";
		} else if (osname.equals("SunOS") || osname.equals("Solaris")) {
			engineName = "server";
			enginePath = talvitecDir + "/bin-SunOS/";
			webBrowser = "netscape";
		} else {
			engineName = "server.exe";
			enginePath = talvitecDir + "\\bin-Win32\\";
			if(osname.indexOf("95") >= 0)
				webBrowser = "start";
			else if(osname.indexOf("NT") >= 0)
				webBrowser = "iexplore.exe";
			else
				webBrowser = "explorer.exe";
			// If the Windows look and feel cannot be set, the exception is ignored and the default
			// look and feel stays.
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception e) { }
		}

		XMLReader.setXMLResolver(new XmlEntityResolver());

		try {
			resources = ResourceBundle.getBundle("com.talvitec.resource.talvitec", Locale.getDefault());
		} catch (MissingResourceException e) {
			System.err.println("com/talvitec/resource/talvitec.properties not found");
			System.exit(1);
		}

		// Options are parsed after the OS defaults so that -engineName and -enginePath can replace
		// them. Parsing may end the program on a bad option.
		URL u = parseArguments(args);

		// This is the batch path. It needs a model argument, writes the named template as
		// PostScript to System.out, and ends the process on each branch, so it never reaches the
		// GUI setup below.
		if (exportToEPS != null) {
			if (u == null) {
				System.err.println("Please provide TALVITEC specification");
				System.exit(1);
			}
			try {
				Document df = new PrototypeDocument().load(u);
				Template tf = df.getTemplate(exportToEPS);
				if (tf == null) {
					System.err.println("Template " + exportToEPS + " not found for EPS export.");
					System.exit(1);
				} else {
					tf.accept(new PSWriter(System.out, (String) df.getPropertyValue("title"), exportColors, getVersionString()));
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
			System.exit(0);
		}

		// A default handler takes the place of the thread group's stack-trace printing. Before the
		// inspector exists, an uncaught exception therefore shows nothing; afterwards it shows
		// only a generic dialog built from resource text.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					if (inspector != null) {
						JOptionPane.showMessageDialog(inspector,
								getString("Internal.Error.Message"),
								getString("Internal.Error.Title"),
								JOptionPane.ERROR_MESSAGE
								);
					}
				}
			});

		if (showSplash) {
			URL iconUrl = getResourceUrl("logoImage");
			ImageIcon icon = (iconUrl == null) ? null : new ImageIcon(iconUrl);
			Object o = new Object();
			// wait requires holding the monitor of o, hence the synchronized block. Nothing
			// notifies o, so the wait is a fixed pause of up to 500 ms.
			synchronized (o) {
				splash = new SplashWindow(icon, getVersionString() + ".");
				splash.prepare();
				splash.setVisible(true);
				// give the splash window time to appear before proceeding
				try { o.wait(500); } catch (InterruptedException exception) { }
			}
		}
		// The GUI is built on the event dispatch thread, and main returns right after queuing it.
		SwingUtilities.invokeLater(new Runnable() { public void run() { start(u); }});
	}

	private static void startApplication(URL u)
	{
		// The inspector must exist before the reporters and the dialog below, which use it as
		// their parent window. If it cannot be built, the error is shown without a parent and the
		// program exits.
		try {
			currentDir = System.getProperty("user.dir");
			inspector = new SystemInspector();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}
		warning = new ErrorReporter(inspector, "Warning");
		choiceDialog = new ChoiceDialog(inspector,"Please Choose");
		infoError = new ErrorReporter(inspector, "Error");
		internalError = new ErrorReporter(inspector, "Internal Error");
		// The splash stays up until the inspector window has been built.
		if (splash != null) {
			splash.setVisible(false);
			splash.dispose();
		}

		// If the model cannot be read, an empty system is opened instead and the I/O message is
		// reported through infoError.
		try {
			if (u != null)
				inspector.openSystem(u);
			else
				inspector.newSystem();
			}
		catch (IOException e) {
			inspector.newSystem();
			infoError.handleMessage(e.getMessage());
		}
	}

	public static String getInstallDir()
	{
		String cpath = System.getProperty("java.class.path");
		// This returns the parent directory of the first class path entry (split at the
		// platform's path separator) that contains talvitec.jar. It returns "." if there is no
		// such entry or the entry has no parent.
		StringTokenizer tok = new StringTokenizer(cpath, File.pathSeparator);

		// For example, with the class path "/opt/tv/talvitec.jar:/lib/x.jar" on Unix the result is
		// "/opt/tv". The match is a substring test, so any entry whose text contains the name
		// counts.
		while (tok.hasMoreElements()) {
			String myToken = tok.nextToken();
			if (myToken.indexOf("talvitec.jar") > -1) {
				File jf = new File(myToken);
				String installdir = jf.getParent();
				if (installdir == null)
					return ".";
				else
					return installdir;
			}
		}
		return ".";
	}

	private static URL parseArguments(String[] args)
	{
		int i = 0;
		// Both "-name" and "--name" are accepted. The next argument becomes the value unless it
		// starts with '-'. For ["--serverPort", "2400", "m.xml"], serverPort becomes 2400, i stops
		// at 2, and m.xml is read as the model. A value-less option placed directly before the
		// file takes the file as its value.
		while (i < args.length && args[i].charAt(0) == '-') {
			String s;
			if (args[i].charAt(1) == '-')
				s = args[i].substring(2);
			else
				s = args[i].substring(1);

			String value = null;
			if (++i < args.length && args[i].charAt(0) != '-')
				value = args[i++];
			applyOption(s, value);
		}
		// At most one argument may follow the options. For ["--antialias", "off", "a", "b"], i
		// stops at 2 and "b" is reported before usage exits.
		if (i + 1 < args.length) {
			System.err.print("Invalid option: ");
			System.err.println(args[i+1]);
			printUsage();
			/* NOT REACHED */
		}
		if (i < args.length) {
			try {
				// A bare path is not a URL, so it is retried as a file. For example, "m.xml"
				// becomes "file:/current/dir/m.xml".
				return new URL(args[i]);
			}
			catch (MalformedURLException e1) {
				try {
					return new File(args[i]).toURI().toURL();
				}
				catch (MalformedURLException e2) {
					System.err.println(e2.getMessage());
					System.exit(1);
				}
			}
		}
		return null;
	}

	private static void printUsage()
	{
		// Always ends the process with status 1, even when reached through --help.
		System.out.println("Usage: talvitec [OPTION] ... [FILE]");
		System.out.println("where FILE is the name of a model file.");
		System.out.println("Legal options are:");
		System.out.println("    --antialias on|off");
		System.out.println("    --engineName <name>");
		System.out.println("    --enginePath <path>");
		System.out.println("    --help");
		System.out.println("    --serverPort <no>");
		System.out.println("    --serverHost <name>");
		System.out.println("    --native on|off");
		System.out.println("    --server on|off");
		System.out.println("    --splashScreen on|off");
		System.out.println("    --psColors on|off");
		System.out.println("    --exportToEPS templateName");
		System.exit(1);
	}

	private static String withTrailingSeparator(String p)
	{
		String s = System.getProperty("file.separator");
		// For example, "/opt/bin" becomes "/opt/bin/" on Unix, while "/opt/bin/" is returned
		// unchanged.
		return p.endsWith(s) ? p : p.concat(s);
	}

	private static void exitWithUsage(String error) {
		// Never returns, because printUsage exits; this is why the assignments after these calls
		// in applyOption never see a null value.
		System.out.println(error);
		printUsage();
	}

	private static void applyOption(String name, String value) {
		// antialias and the options that need a value end the program on a bad or missing value.
		// psColors, native, server, splashScreen and exportToEPS only print a message and keep
		// their earlier setting.
		if (name.equals("antialias")) {
			if ("on".equals(value))
				antialias = true;
			else if ("off".equals(value))
				antialias = false;
			else
				exitWithUsage("Illegval value for -antialias.");
		} else if (name.equals("engineName")) {
			if (value == null)
				exitWithUsage("Missing value for -engineName");
			engineName = value;
		} else if (name.equals("enginePath")) {
			if (value == null)
				exitWithUsage("Missing value for -enginePath");
			enginePath = withTrailingSeparator(value);
		} else if (name.equals("serverPort")) {
			if (value == null)
				exitWithUsage("Missing value for -serverPort");
			// A non-numeric port throws NumberFormatException. Nothing here catches it, and it
			// ends main before any window opens.
			serverPort = Integer.parseInt(value);
		} else if (name.equals("serverHost")) {
			if (value == null)
				exitWithUsage("Missing value for -serverHost");
			serverHost = value;
		} else if (name.equals("psColors")) {
			if ("on".equals(value))
				exportColors = true;
			else if ("off".equals(value))
				exportColors = false;
			else
				System.out.println("Illegal value for -psColors.");
		} else if (name.equals("native")) {
			if ("on".equals(value))
				nativeOnly = true;
			else if("off".equals(value))
				nativeOnly = false;
			else
				System.out.println("Illegal value for -native.");
		} else if (name.equals("server")) {
			if ("on".equals(value))
				serverOnly = true;
			else if ("off".equals(value))
				serverOnly = false;
			else
				System.out.println("Illegal value for -server.");
		} else if (name.equals("splashScreen")) {
			if ("on".equals(value))
				showSplash = true;
			else if ("off".equals(value))
				showSplash = false;
			else
				System.out.println("Illegal value for -splashScreen.");
		} else if (name.equals("exportToEPS")) {
			if (value != null && value.length() > 0) {
				exportToEPS = value;
			} else {
				System.out.println("Illegal value for -exportToEPS.");
			}
		} else if (name.equals("help")) {
			printUsage();
		} else {
			exitWithUsage( "Unknown option:" + name + ".");
		}
	}

	public static void showInformation(String s)
	{
		JOptionPane.showMessageDialog(null, s, "User Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public static URL getResourceUrl(String id)
	{
		// A missing key gives null here, and a path that is not found on the class path gives null
		// from the class loader.
		String path = getString(id);
		return path != null ? ClassLoader.getSystemResource(path) : null;
	}

	public static String getString(String id)
	{
		// resources is loaded in main; a call made before that reaches a null field and fails with
		// NullPointerException.
		try {
			return resources.getString(id);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static void showMessage(JFrame parent, String id, int t)
	{
		// The message and the title come from keys built from id. For the id "Internal.Error" they
		// are "Internal.Error.Message" and "Internal.Error.Title".
		JOptionPane.showMessageDialog(parent,
				getString(id + ".Message"),
				getString(id + ".Title"),
				t
				);
	}

	public static String getVersionString()
	{
		// If the release keys are missing, getString returns null and the text reads "TALVITEC
		// null, null".
		return "TALVITEC " + getString("release.version") +
			", " + getString("release.date");
	}

	public static void start(URL u) {
		// Runs on the event dispatch thread, queued by main.
		startApplication(u);
	}
}
