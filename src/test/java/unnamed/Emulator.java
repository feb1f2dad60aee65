package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import mobi.calrero.MobiViewer;

/**
 * Runs the stub content server and the real MobiViewer under MicroEmulator's Headless, and works
 * the MIDlet's screens as a user would: keys through the display's event queue, commands by their
 * label.
 */
final class Emulator {

	static final StringBuffer requests = new StringBuffer();
	static final File outbox = new File("target/outbox.txt");
	private static Process stub;

	/** Starts the stub on the port that resource 34 names, with the given catalog. */
	static void startStub(String catalog) throws Exception {
		outbox.delete();
		String java = System.getProperty("java.home") + "/bin/java";
		BufferedReader out = null;
		// the stub of the test class before may still hold the port for a moment
		for (int tries = 0; out == null; tries++) {
			stub = new ProcessBuilder(java, "stubs/ContentServer.java", "8765", catalog, outbox.getPath())
					.redirectErrorStream(true).start();
			out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
			String first = out.readLine();
			if (first == null || !first.startsWith("content server on")) {
				stub.destroy();
				out = null;
				if (tries == 10) {
					throw new IllegalStateException("stub did not start: " + first);
				}
				Thread.sleep(500);
			}
		}
		Process started = stub;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		BufferedReader lines = out;
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = lines.readLine()) != null; ) {
					requests.append(line).append('\n');
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	/** Starts the stub and Program, and waits for its splash screen. */
	static MobiViewer start(String... options) throws Exception {
		startStub("stubs/catalog.txt");
		return startProgram(options);
	}

	static MobiViewer startProgram(String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.addAll(Arrays.asList("--appclassloader", "system", "mobi.calrero.MobiViewer", "--propertiesjad", "Program.jad"));
		Headless.main(args.toArray(new String[0]));
		await("the splash screen", () -> current() instanceof SplashScreen);
		return (MobiViewer) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts Program and goes through the splash to the main list. */
	static MobiViewer startToMainList() throws Exception {
		MobiViewer viewer = start();
		throughSplash();
		await("the main list", () -> rows().length > 0);
		return viewer;
	}

	/** Waits for the end of the splash's slide, presses a key and waits for the first list. */
	static void throughSplash() {
		awaitSlide((SplashScreen) current());
		key(Canvas.FIRE);
		await("the first list", () -> current() instanceof ListScreen);
	}

	/**
	 * Waits for the end of the splash's slide. The emulator's event queue can drop the thread
	 * that paints the slide (a race in its paint merging), so the display is asked to paint too,
	 * as a window does when it is shown.
	 */
	static void awaitSlide(SplashScreen splash) {
		await("the end of the slide", () -> {
			display().repaint();
			return Integer.valueOf(4).equals(field(splash, "slidePhase"));
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void key(int gameAction) {
		display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
	}

	/** The commands of a screen. */
	static Vector<?> commands(Displayable d) {
		try {
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			return (Vector<?>) getCommands.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Chooses a command of the current screen by its label, on the display's event thread. */
	static void command(String label) {
		Displayable d = current();
		for (Object c : commands(d)) {
			if (((Command) c).getLabel().equals(label)) {
				display().getDisplay().callSerially(() -> display().commandAction((Command) c, d));
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	static boolean hasCommand(String label) {
		for (Object c : commands(current())) {
			if (((Command) c).getLabel().equals(label)) {
				return true;
			}
		}
		return false;
	}

	/** Types text into the text box that a command opened, and confirms it. */
	static void enter(String text) {
		await("a text box", () -> current() instanceof TextBox);
		Displayable box = current();
		((TextBox) box).setString(text);
		for (Object c : commands(box)) {
			if (((Command) c).getCommandType() == Command.OK) {
				display().getDisplay().callSerially(() -> display().commandAction((Command) c, box));
			}
		}
	}

	/** Goes from the main list to the categories of Birds. */
	static void openBirds() {
		open("Nature");
		awaitList("Birds");
		open("Birds");
		awaitList("Songbirds");
	}

	/** Goes from the main list to the record Robin. */
	static FormScreen openRobin() {
		openBirds();
		open("Songbirds");
		awaitList("Robin");
		open("Robin");
		return awaitRecord("Robin");
	}

	/** The rows of the list shown. */
	static String[] rows() {
		return (String[]) field(current(), "items");
	}

	/** Selects a row of the list shown by its text, and opens it. */
	static void open(String row) {
		int index = Arrays.asList(rows()).indexOf(row);
		if (index == -1) {
			throw new AssertionError("no row " + row + " in " + Arrays.toString(rows()));
		}
		ListScreen list = (ListScreen) current();
		int from = list.getSelectedIndex();
		for (int i = from; i < index; i++) {
			key(Canvas.DOWN);
		}
		for (int i = from; i > index; i--) {
			key(Canvas.UP);
		}
		key(Canvas.FIRE);
	}

	/** Waits for a list whose first row is the given one. */
	static void awaitList(String firstRow) {
		await("a list starting " + firstRow, () -> current() instanceof ListScreen && rows().length > 0 && firstRow.equals(rows()[0]));
	}

	/** Waits for the form of the record with the given title. */
	static FormScreen awaitRecord(String title) {
		await("the record " + title, () -> current() instanceof FormScreen && title.equals(field(current(), "title")));
		return (FormScreen) current();
	}

	/** The message that the screen shown has open, or null. */
	static String message() {
		return AppState.dialog != null ? AppState.dialog : AppState.pendingMessage;
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; shown: " + current() + (current() instanceof ListScreen ? Arrays.toString(rows()) : ""));
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// let the event queue settle before the next step
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
	}

	static Object field(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	static boolean destroyed(MIDlet midlet) {
		return Boolean.TRUE.equals(field(midlet, "destroyed"));
	}
}
