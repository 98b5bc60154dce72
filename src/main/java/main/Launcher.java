/*
 * Reads the local Update.property file, optionally checks a remote copy for a higher version and
 * downloads the listed update files, then builds a class loader over the local library files and
 * calls windows.MainWindow.main through reflection. The constructor drives the whole sequence: it
 * reads or asks for the update mode, compares versions, runs any downloads under a progress
 * monitor, and writes the mode back before the application starts. The static oldVersion field is
 * set by availableNewVersion and read later by setToOldVersion, so a rollback relies on the
 * version check having run first.
 */
package main;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * Launcher class creates Class Loader that loads libraries, and executes main class.<br>
 * The purpose of using Class Loader is,
 * <ul>
 * <li>Update detection and update to the latest version.</li>
 * </ul>
 */
public class Launcher {
	/**
	 * Local version recorded by availableNewVersion; setToOldVersion writes it back when a
	 * download is cancelled or fails.
	 */
	private static float oldVersion;
	private final static String urlStr = "URL";
	private final static String versionStr = "Version";
	private final static String librariesStr = "MainFile";
	private final static String targetStr = "UpdateFiles";
	private final static String checkUpdateStr = "CheckUpdate";
	private final static String fileName = "Update.property";

	public static void main(String[] args) {
		try {
			new Launcher(args);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage());
		}
	}

	public Launcher(String[] args) {
		try {
			Locale.setDefault(Locale.US);
			if (isMac()) {
				System.setProperty("com.apple.mrj.application.apple.menu.about.name", "LangDraw3");
			}
			Properties prop = new Properties();
			// The path is relative to the working directory; if the file is missing, the exception
			// ends in the error dialog below and nothing is launched.
			try (FileInputStream in = new FileInputStream("./" + fileName)) {
				prop.load(in);
			}

			// updateにまつわる何かを処理する
			UpdateStatus updateStatus = checkUpdateStatus(prop);

			// Both Always and Once lead to the remote version check.
			if (updateStatus != UpdateStatus.None) {
				if (availableNewVersion(prop)) {
					int ret = JOptionPane.showConfirmDialog(null, "The latest version of LangDraw 3 is available. Do you want to update now?", "Update available.", JOptionPane.YES_NO_OPTION);
					if (ret == JOptionPane.YES_OPTION) {
						downloadNewVersion(prop);
					}
				}
			}

			String libraries = prop.getProperty(librariesStr);

			// ローカルライブラリファイル群をロードし、リスト化する
			String[] libs = libraries.split(",");
			ArrayList<URL> urls = new ArrayList<URL>();

			for (int i = 0; i < libs.length; i++) {
				// Each entry is appended to ".", so entries are expected to start with a
				// separator; for example "/lib" becomes "./lib".
				File file = new File(".".concat(libs[i]));
				if (file.isDirectory()) {
					// A directory contributes each of its direct entries; its subdirectories are
					// not walked into.
					for (File libFile : file.listFiles()) {
						urls.add(libFile.getAbsoluteFile().toURI().toURL());
					}
				} else {
					urls.add(file.getAbsoluteFile().toURI().toURL());
				}
			}

			// リストをローダーに乗せるためにArray化
			URL[] urlList = new URL[urls.size()];
			urlList = urls.toArray(urlList);

			// persist the update check setting to the property file
			setUpdateStatus(prop, updateStatus);

			// ローダー生成
			URLClassLoader loader = new URLClassLoader(urlList);

			// The loader's parent is the system class loader, so classes on the launcher's own
			// path still resolve.
			Class<?> clazz = Class.forName("windows.MainWindow", true, loader);
			Method method = clazz.getMethod("main", new Class[]{args.getClass()});
			// Set before invoking, so application code that uses the context loader finds the
			// library classes.
			Thread.currentThread().setContextClassLoader(loader);
			// The static main is called with a null receiver and the launcher's own arguments.
			method.invoke(null, new Object[]{args});

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage());
			ex.printStackTrace();
		}
	}

	private static boolean availableNewVersion(Properties prop) {
		String dir = prop.getProperty(urlStr);
		// The URL value carries no scheme and must end with a separator, because the file name is
		// appended to it directly.
		dir = "http://".concat(dir);

		String oldVersionStr = prop.getProperty(versionStr);
		oldVersion = Float.parseFloat(oldVersionStr);

		URL url;
		try {
			url = new URL(dir.concat(fileName));
			URLConnection conn = url.openConnection();
			Properties propOnWeb = new Properties();
			try (InputStream in = conn.getInputStream()) {
				propOnWeb.load(in);
			}

			String newVersionStr = propOnWeb.getProperty(versionStr);
			float newVersion = Float.parseFloat(newVersionStr);

			// A plain float comparison; for example, local "1.5" against remote "1.6" returns
			// true.
			if (oldVersion < newVersion) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void downloadNewVersion(Properties prop) {
		String dir = prop.getProperty(urlStr);
		dir = "http://".concat(dir);

		URL url = null;

		File file = null;

		String libraries = prop.getProperty(targetStr);

		String[] libs = libraries.split(",");
		int min = 0;
		// One step for the property file plus one per update file; with three files, max is 4 and
		// progress goes 1, 2, 3, 4.
		int max = libs.length + 1;
		int current = 0; // 0 updated

		ProgressMonitor pm = new ProgressMonitor(null, "Now downloading...", "", min, max);
		if (pm.isCanceled()) {
			pm.close();
			return;
		}
		pm.setNote("Current: 0/".concat(String.valueOf(max)));
		try {
			// The property file is fetched first and overwrites the local one, so the local
			// version now reads as the remote one.
			url = new URL(dir.concat(fileName));
			file = new File("./".concat(fileName));
			downloadFile(url, file);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Connection error!");
			e.printStackTrace();
			pm.close();
			return;
		}

		pm.setProgress(1);

		for (int i = 0; i < libs.length; i++) {

			if (pm.isCanceled()) {
				// Restores the version recorded before the download, so the next start offers the
				// update again.
				setToOldVersion(prop);
				pm.close();
				return;
			}

			current = i + 1;
			pm.setNote("Current: ".concat(String.valueOf(current).concat("/").concat(String.valueOf(max))));

			try {
				url = new URL(dir.concat(libs[i]));
				file = new File(".".concat(libs[i]));
				downloadFile(url, file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Connection error!");
				e.printStackTrace();
				setToOldVersion(prop);
				pm.close();
				return;
			}

			pm.setProgress(i + 2);
		}
	}

	private static void downloadFile(URL url, File file) throws IOException {
		FileOutputStream out = null;
		DataInputStream dis = null;
		try {
			int num;
			byte[] buf = new byte[4096];
			URLConnection conn = url.openConnection();
			dis = new DataInputStream(conn.getInputStream());
			// Opened in overwrite mode, so the target is replaced even if a later read fails
			// partway.
			out = new FileOutputStream(file, false);

			// Copies in 4096-byte chunks until the stream reports end of input.
			while ((num = dis.read(buf)) != -1) {
				out.write(buf, 0, num);
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void setToOldVersion(Properties prop) {
		try {
			// Reloads from disk because the download may have replaced the file with the remote
			// copy.
			try (FileInputStream in = new FileInputStream("./" + fileName)) {
				prop.load(in);
			}
			prop.setProperty(versionStr, Float.toString(oldVersion));
			saveProperties(prop);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setUpdateStatus(Properties prop, UpdateStatus updateStatus) {
		// Once applies to a single launch, so the stored mode falls back to None.
		if (updateStatus == UpdateStatus.Once){
			updateStatus = UpdateStatus.None;
		}
		try {
			try (FileInputStream in = new FileInputStream("./" + fileName)) {
				prop.load(in);
			}
			prop.setProperty(checkUpdateStr, updateStatus.toString());
			saveProperties(prop);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static UpdateStatus checkUpdateStatus(Properties prop) {
		String updateStatusRead = prop.getProperty(checkUpdateStr);
		if (updateStatusRead != null) {
			// An unknown value makes valueOf throw IllegalArgumentException, which the constructor
			// reports in a dialog.
			return UpdateStatus.valueOf(updateStatusRead);
		} else {
			// Asked only when the property is absent; setUpdateStatus saves the answer later, so
			// once it is stored the question is not repeated.
			int ans = JOptionPane.showConfirmDialog(null, "Do you want to automatically check for updates?", "Update Settings", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			UpdateStatus updateStatus;
			if (ans == JOptionPane.YES_OPTION) {
				updateStatus = UpdateStatus.Always;
			} else {
				updateStatus = UpdateStatus.None;
				JOptionPane.showConfirmDialog(null, "You can manually update from the menu bar.", "Update Settings", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			}
			return updateStatus;
		}
	}

	private static void saveProperties(Properties prop) {
		FileOutputStream out = null;
		try {
			// Rewrites the whole file, because store writes every key currently held in prop.
			out = new FileOutputStream("./" + fileName, false);
			prop.store(out, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected static boolean isMac() {
		// Checks the prefix of the lowercased os.name, so "Mac OS X" matches.
		String lcOSName = System.getProperty("os.name").toLowerCase();
		return lcOSName.startsWith("mac os x");
	}

}
