/*
 * Tests the music installer end to end: before each test it is launched through main, and its
 * buttons are pressed on the event thread. For buttons that open a modal file dialog, folder
 * chooser or message pane, a helper thread is started before the press to wait for that window and
 * answer it. Tests read and set the installer's static widgets directly, and every window is
 * disposed after each test. Calls to System.exit are caught by a temporary security manager, which
 * turns the exit status into a returned string.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the installer through its main and drives its widgets as a user does: the buttons' own
 * listeners are fired on the event thread, and a second thread answers the modal dialogs.
 */
class InstallerTest {
	static final String NOT_A_PACKAGE = "Sorry, this is not a valid music files package.";

	@TempDir
	Path tmp;
	/**
	 * Label text right after launch, so a refused install can be shown to leave the label
	 * untouched.
	 */
	String welcome;

	@BeforeEach
	void start() {
		smc_music_installer_j.main(new String[0]);
		welcome = smc_music_installer_j.lbl.getText();
	}

	@AfterEach
	void close() {
		// Disposing every window means the next test's main opens a fresh frame, and answer finds
		// no dialog left from an earlier test.
		for(Window w : Window.getWindows())
			w.dispose();
	}

	/** Waits on a second thread for a showing window holding a component of the given kind, and runs act on it on the event thread. */
	static <C extends Component> FutureTask<String> answer(Class<C> kind, Function<C, String> act) {
		// Polls up to 200 times, 50 ms apart, so it gives up after about ten seconds, the same
		// bound get uses.
		FutureTask<String> task = new FutureTask<>(() -> {
			for(int tries = 0; tries < 200; tries++) {
				for(Window w : Window.getWindows()) {
					// Hidden or disposed windows can stay in Window.getWindows, so only showing
					// ones are searched.
					List<C> found = w.isShowing() ? findAll(w, kind) : List.of();
					if(!found.isEmpty()) {
						String[] out = new String[1];
						// act must touch Swing and AWT state on the event thread; the one-slot
						// array carries its result out, because a lambda can only assign into an
						// effectively final holder.
						EventQueue.invokeAndWait(() -> out[0] = act.apply(found.get(0)));
						return out[0];
					}
				}
				Thread.sleep(50);
			}
			throw new AssertionError("no " + kind.getSimpleName() + " showed");
		});
		// The search runs on its own thread because fire blocks in invokeAndWait until the modal
		// dialog opened by the button closes; searching on the test thread after fire would never
		// get to run.
		new Thread(task).start();
		return task;
	}

	/**
	 * Depth-first walk that includes c itself, so the first match is the outermost or
	 * earliest-added component.
	 */
	static <C extends Component> List<C> findAll(Component c, Class<C> kind) {
		List<C> found = new ArrayList<>();
		if(kind.isInstance(c))
			found.add(kind.cast(c));
		if(c instanceof Container)
			for(Component child : ((Container) c).getComponents())
				found.addAll(findAll(child, kind));
		return found;
	}

	/** Answers the next message dialog, handing back its text. */
	static FutureTask<String> message() {
		return answer(JOptionPane.class, pane -> {
			// Hiding the pane's window ends the modal wait inside the installer, so the blocked
			// fire call can return.
			SwingUtilities.getWindowAncestor(pane).setVisible(false);
			return String.valueOf(pane.getMessage());
		});
	}

	/** Types the path under "Enter file name" (the last text field) and presses OK, or presses Cancel when it is null. */
	static FutureTask<String> chooseFile(String path) {
		return answer(FileDialog.class, dlg -> {
			List<TextField> fields = findAll(dlg, TextField.class);
			fields.get(fields.size() - 1).setText(path);
			// Every button with the wanted label is pressed; with a null path the text field is
			// still cleared before Cancel.
			for(Button b : findAll(dlg, Button.class))
				if(b.getLabel().equals(path == null ? "Cancel" : "OK"))
					press(b);
			return null;
		});
	}

	static FutureTask<String> chooseFolder(Path folder) {
		return answer(JFileChooser.class, chooser -> {
			chooser.setSelectedFile(folder.toFile());
			// Closes the chooser with the approve result, as a click on its approve button would.
			chooser.approveSelection();
			return null;
		});
	}

	static void press(Button b) {
		// Listeners are called straight on the current thread with a made-up event, with no native
		// click, so callers must already be on the event thread.
		for(ActionListener l : b.getActionListeners())
			l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	static void fire(Button b) throws Exception {
		try {
			EventQueue.invokeAndWait(() -> press(b));
		} catch(InvocationTargetException e) {
			// Unwraps the listener's own exception so the test sees it rather than the invocation
			// wrapper.
			throw (RuntimeException) e.getCause();
		}
	}

	static String get(FutureTask<String> task) throws Exception {
		// A dialog that never shows or is never answered makes this throw a TimeoutException and
		// fail the test.
		return task.get(10, TimeUnit.SECONDS);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs quit with System.exit caught, and hands back the exit status it asked for. */
	static String exitOf(Action quit) throws Exception {
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, including restoring the old manager below; only
		// checkExit refuses, so System.exit throws "exit <status>" instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			quit.run();
			return "no exit";
		} catch(SecurityException e) {
			return e.getMessage();
		} finally {
			// Restored in every case so later tests and the test runner can exit normally.
			System.setSecurityManager(old);
		}
	}

	Path mkdirs(String dir) throws Exception {
		return Files.createDirectories(tmp.resolve(dir));
	}

	@Test
	void startShowsTheWindowWithItsDefaults() {
		smc_music_installer_j frame = smc_music_installer_j.mainFrame;
		assertTrue(frame.isShowing());
		assertTrue(frame.getTitle().endsWith("music installer"));
		// The default bundle path is one word-character name ending in .app under /Applications.
		assertTrue(smc_music_installer_j.path.getText().matches("/Applications/\\w+\\.app"));
		assertEquals("(select path to music folder)", smc_music_installer_j.path2.getText());
		for(Component c : new Component[]{smc_music_installer_j.path, smc_music_installer_j.browse, smc_music_installer_j.path2,
				smc_music_installer_j.browse2, smc_music_installer_j.install})
			assertTrue(c.isEnabled());
	}

	@Test
	void browseForBundleTakesAnAppAndRefusesOthers() throws Exception {
		String app = mkdirs("Game.app").toString();
		FutureTask<String> chosen = chooseFile(app);
		fire(smc_music_installer_j.browse);
		get(chosen);
		assertEquals(app, smc_music_installer_j.path.getText());

		// A plain file is refused with a message, and the earlier choice stays; Cancel below also
		// keeps it.
		chosen = chooseFile(tmp + "/notes.txt");
		FutureTask<String> msg = message();
		fire(smc_music_installer_j.browse);
		get(chosen);
		assertEquals("\"notes.txt\" is not an application.", get(msg));
		assertEquals(app, smc_music_installer_j.path.getText());

		chosen = chooseFile(null);
		fire(smc_music_installer_j.browse);
		get(chosen);
		assertEquals(app, smc_music_installer_j.path.getText());
	}

	@Test
	void browseForMusicResolvesToTheMusicFolder() throws Exception {
		Path pkg = mkdirs("pkg_high");
		mkdirs("pkg_high/data/music/game");
		// The package root, its data folder and data/music all resolve to the same data/music
		// path.
		for(Path picked : new Path[]{pkg, pkg.resolve("data"), pkg.resolve("data/music")}) {
			FutureTask<String> chosen = chooseFolder(picked);
			fire(smc_music_installer_j.browse2);
			get(chosen);
			assertEquals(pkg + "/data/music", smc_music_installer_j.path2.getText());
		}
	}

	@Test
	void browseForMusicRefusesOtherFolders() throws Exception {
		// Neither folder matches the package layout accepted above, so both are refused and path2
		// keeps its placeholder.
		for(Path picked : new Path[]{mkdirs("songs"), mkdirs("empty/music")}) {
			FutureTask<String> chosen = chooseFolder(picked);
			FutureTask<String> msg = message();
			fire(smc_music_installer_j.browse2);
			get(chosen);
			assertEquals(NOT_A_PACKAGE, get(msg));
			assertEquals("(select path to music folder)", smc_music_installer_j.path2.getText());
		}
	}

	@Test
	void installRefusesABadBundleOrPackage() throws Exception {
		Path bundle = mkdirs("Game.app/Contents/Resources/data");
		// Empty.app has Contents but no Resources/data; the replaceFirst strips the final word
		// before "application." from the message.
		smc_music_installer_j.path.setText(mkdirs("Empty.app/Contents").getParent().toString());
		smc_music_installer_j.path2.setText(mkdirs("pkg/music/game").getParent().toString());
		FutureTask<String> msg = message();
		fire(smc_music_installer_j.install);
		assertEquals("\"" + tmp + "/Empty.app\" is not a valid", get(msg).replaceFirst(" \\w+ application\\.$", ""));

		smc_music_installer_j.path.setText(tmp + "/Game.app");
		// The bundle is now valid, so the refusal comes from the package check alone.
		smc_music_installer_j.path2.setText(tmp + "/pkg");
		msg = message();
		fire(smc_music_installer_j.install);
		assertEquals(NOT_A_PACKAGE, get(msg));

		// Gives any background copy time to start before checking that nothing changed.
		Thread.sleep(500);
		assertEquals(welcome, smc_music_installer_j.lbl.getText());
		assertFalse(Files.exists(bundle.resolve("music")));
	}

	@Test
	void installCopiesTheMusicIntoTheBundleThenQuits() throws Exception {
		Path data = mkdirs("Game.app/Contents/Resources/data");
		Path music = mkdirs("pkg_high/data/music");
		Files.writeString(mkdirs("pkg_high/data/music/game").resolve("one.ogg"), "one");
		Files.writeString(mkdirs("pkg_high/data/music/land").resolve("two.ogg"), "two");
		smc_music_installer_j.path.setText(tmp + "/Game.app");
		smc_music_installer_j.path2.setText(music.toString());

		fire(smc_music_installer_j.install);
		// The copy finishes asynchronously, so the label is polled for up to about ten seconds.
		for(int tries = 0; tries < 200 && !"Done!".equals(smc_music_installer_j.lbl.getText()); tries++)
			Thread.sleep(50);
		assertEquals("Done!", smc_music_installer_j.lbl.getText());
		assertEquals("one", Files.readString(data.resolve("music/game/one.ogg")));
		assertEquals("two", Files.readString(data.resolve("music/land/two.ogg")));
		// The music folder's contents land in data/music, not nested one level deeper.
		assertFalse(Files.exists(data.resolve("music/music")));
		for(Component c : new Component[]{smc_music_installer_j.path, smc_music_installer_j.browse, smc_music_installer_j.path2,
				smc_music_installer_j.browse2})
			assertFalse(c.isEnabled());

		assertEquals("Quit", smc_music_installer_j.install.getLabel());
		// Once done, the install button becomes Quit and pressing it asks to exit with status 0.
		assertEquals("exit 0", exitOf(() -> fire(smc_music_installer_j.install)));
	}

	@Test
	void installReportsACopyThatFails() throws Exception {
		// A plain file named music sits where the copy must create a folder, so the copy fails.
		Files.createFile(mkdirs("Game.app/Contents/Resources/data").resolve("music"));
		smc_music_installer_j.path.setText(tmp + "/Game.app");
		smc_music_installer_j.path2.setText(mkdirs("pkg/music/game").getParent().toString());
		FutureTask<String> msg = message();
		fire(smc_music_installer_j.install);
		assertTrue(get(msg).startsWith("Copying the help files failed."));
		assertNotEquals("Done!", smc_music_installer_j.lbl.getText());
		assertNotEquals("Quit", smc_music_installer_j.install.getLabel());
	}

	@Test
	void closingTheWindowAndHandleQuitExit() throws Exception {
		smc_music_installer_j frame = smc_music_installer_j.mainFrame;
		assertEquals("exit 0", exitOf(() -> {
			// Calls the frame's listeners directly, as a click on the close box would.
			for(WindowListener l : frame.getWindowListeners())
				l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}));
		assertEquals("exit 0", exitOf(frame::handleQuit));
	}
}
