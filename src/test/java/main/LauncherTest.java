package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as its main method does, in the install folder that surefire starts in (target/test-install),
 * pressing the buttons of the dialogs it shows.
 */
public class LauncherTest {
	private static final File stubJar = new File("../lib/main.jar"); // the main program stand-in that the build makes
	private static final String ask = "Do you want to automatically check for updates?";

	@ClassRule
	public static TemporaryFolder webRoot = new TemporaryFolder();
	private static HttpServer server;
	private static final List<String> requests = new CopyOnWriteArrayList<String>();

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void startSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File(webRoot.getRoot(), path);
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile()) {
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
	}

	@Before
	public void freshInstallFolder() throws IOException {
		Path folder = Paths.get("").toAbsolutePath();
		try (Stream<Path> files = Files.walk(folder)) {
			files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(folder)).forEach(file -> file.toFile().delete());
		}
		requests.clear();
	}

	@After
	public void closeWindows() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/** Job 1: the jars that MainFile names are loaded and windows.MainWindow gets the launcher's arguments. */
	@Test
	public void startsTheMainProgram() throws Exception {
		install("Version=1.0\nCheckUpdate=None\nMainFile=/empty,/lib/main.jar\n");
		new File("empty").mkdir();
		assertEquals(List.of(), launch());
		assertEquals("Arguments: -a b", find(mainWindow(), JLabel.class).get(0).getText());
	}

	/** Job 2: the first start asks and saves the answer; Once checks this one time and is saved as None. */
	@Test
	public void savesTheUpdateSetting() throws Exception {
		serve(settings("1.0"));
		install(settings("1.0"));
		assertEquals(List.of(ask), launch("Yes"));
		assertEquals("Always", saved().getProperty("CheckUpdate"));

		install(settings("1.0"));
		assertEquals(List.of(ask, "You can manually update from the menu bar."), launch("No", "OK"));
		assertEquals("None", saved().getProperty("CheckUpdate"));

		requests.clear();
		install(settings("1.0") + "CheckUpdate=Once\n");
		assertEquals(List.of(), launch());
		assertEquals(List.of("/site/Update.property"), requests);
		assertEquals("None", saved().getProperty("CheckUpdate"));
	}

	/** Job 3: a newer version on the site is downloaded on Yes; the same version is neither offered nor downloaded. */
	@Test
	public void downloadsANewerVersion() throws Exception {
		serve(settings("2.0"));
		install(settings("1.0") + "CheckUpdate=Always\n");
		new File("lib/main.jar").delete();
		List<String> messages = launch("Yes");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).endsWith("Do you want to update now?"));
		assertEquals("2.0", saved().getProperty("Version"));
		assertEquals("notes", Files.readString(Paths.get("notes.txt")));
		mainWindow(); // started from the downloaded jar

		closeWindows();
		freshInstallFolder();
		serve(settings("1.0"));
		install(settings("1.0") + "CheckUpdate=Always\n");
		assertEquals(List.of(), launch());
		assertEquals(List.of("/site/Update.property"), requests);
		assertFalse(new File("notes.txt").exists());

		// a file that the site lacks is reported, its old copy is kept, and the old version stays to be offered again
		closeWindows();
		freshInstallFolder();
		serve(settings("2.0"));
		Files.delete(webRoot.getRoot().toPath().resolve("site/lib/main.jar"));
		install(settings("1.0") + "CheckUpdate=Always\n");
		assertEquals("Connection error!", launch("Yes", "OK").get(1));
		assertEquals("1.0", saved().getProperty("Version"));
		assertFalse(new File("notes.txt").exists());
		mainWindow(); // started from the jar that was kept
	}

	/** Job 4: a missing Update.property is reported in a message dialog. */
	@Test
	public void reportsAMissingUpdateProperty() throws Exception {
		List<String> messages = launch("OK");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("Update.property (No such file or directory)"));
	}

	private static String settings(String version) {
		return "URL=127.0.0.1:" + server.getAddress().getPort() + "/site/\nVersion=" + version
				+ "\nMainFile=/lib\nUpdateFiles=/lib/main.jar,/notes.txt\n";
	}

	/** Writes the install folder's Update.property and lays the main program stand-in in lib. */
	private static void install(String settings) throws IOException {
		Files.writeString(Paths.get("Update.property"), settings);
		Files.createDirectories(Paths.get("lib"));
		Files.copy(stubJar.toPath(), Paths.get("lib/main.jar"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Puts Update.property and the files that its UpdateFiles names on the update site. */
	private static void serve(String settings) throws IOException {
		Path root = webRoot.getRoot().toPath().resolve("site");
		Files.createDirectories(root.resolve("lib"));
		Files.writeString(root.resolve("Update.property"), settings);
		Files.copy(stubJar.toPath(), root.resolve("lib/main.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(root.resolve("notes.txt"), "notes");
	}

	private static Properties saved() throws IOException {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("Update.property")) {
			prop.load(in);
		}
		return prop;
	}

	private static Frame mainWindow() {
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing() && frame.getTitle().equals("Main program stand-in")) {
				return frame;
			}
		}
		throw new AssertionError("the main program's window is not showing");
	}

	/** Runs the launcher, pressing the given button of each dialog in turn, and returns the dialogs' messages. */
	private static List<String> launch(String... buttons) throws Exception {
		Future<List<String>> messages = Executors.newSingleThreadExecutor().submit(() -> answer(buttons));
		Launcher.main(new String[] { "-a", "b" });
		return messages.get();
	}

	private static List<String> answer(String... buttons) throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		for (String text : buttons) {
			JDialog dialog = null;
			while (dialog == null) {
				Thread.sleep(50);
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						dialog = (JDialog) window;
					}
				}
			}
			JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
			messages.add(String.valueOf(pane.getMessage()));
			for (JButton button : find(pane, JButton.class)) {
				if (button.getText().equals(text)) {
					SwingUtilities.invokeLater(button::doClick);
				}
			}
			while (dialog.isShowing()) {
				Thread.sleep(50);
			}
		}
		return messages;
	}

	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
