/*
 * Drives the window that JFrame1.main opens, touching Swing components only on the event queue,
 * and checks what the USB device received by reading the log file named by USBASP_LOG. openWindow
 * runs once to find the widgets and the JFrame1 instance, which every test then shares. Tests poll
 * with waitFor, and they unplug and replug the programmer by sending USR1 and USR2 to the process
 * in USBASP_PID. Each test restores what it changes in a finally block, so the shared window is
 * left the same whatever order the tests run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.SystemColor;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.usb4java.LibUsbException;

// Runs under stubs/usbasp: the window is the one JFrame1.main opens, and what the device took is
// read from the stand-in's log.
public class JFrame1Test {

	/**
	 * The JFrame1 instance that main created, taken by reflection so that tests can read its
	 * USBASPDevice and timerLED fields.
	 */
	static JFrame1 window;
	static JTextField status, delayField;
	static JButton start, stop;
	static JScrollBar bar;
	static JLabel label;

	@BeforeClass
	public static void openWindow() throws Exception {
		// Fails every test at once if the environment variable is not set, because taken() reads
		// the log path from it.
		assertNotNull("run the tests under stubs/usbasp", System.getenv("USBASP_LOG"));
		JFrame1.main(new String[0]);
		// main hands the window to the event queue, so it stands once the queue has run this
		JFrame frame = onEdt(() -> (JFrame) Frame.getFrames()[0]);
		// Text fields are collected in content-pane order: the first is taken as the status field
		// and the second as the delay field.
		List<JTextField> fields = new ArrayList<>();
		for (Component c : frame.getContentPane().getComponents()) {
			if (c instanceof JTextField) fields.add((JTextField) c);
			if (c instanceof JLabel) label = (JLabel) c;
			if (c instanceof JScrollBar) bar = (JScrollBar) c;
			if (c instanceof JButton && ((JButton) c).getText().equals("start")) start = (JButton) c;
			if (c instanceof JButton && ((JButton) c).getText().equals("stop")) stop = (JButton) c;
		}
		status = fields.get(0);
		delayField = fields.get(1);
		// the JFrame1 that main made, as the start button's listener holds it
		Object listener = start.getActionListeners()[0];
		// The listener is an inner-class instance whose this$0 field holds the enclosing JFrame1;
		// getDeclaredField throws NoSuchFieldException if the listener is a lambda or a static
		// class.
		Field outer = listener.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		window = (JFrame1) outer.get(listener);
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		assertEquals("tester API USBASP in JAVA", label.getText());
		assertTrue(onEdt(() -> status.isShowing() && start.isShowing() && stop.isShowing()
				&& delayField.isShowing() && bar.isShowing()));
	}

	@Test
	public void detectionFollowsThePlug() throws Exception {
		waitFor(() -> status.getBackground() == Color.GREEN);
		assertEquals("ATBUSBASP wykryty", onEdt(() -> status.getText()));
		assertNotNull(onEdt(() -> window.USBASPDevice));
		// each tick releases the libusb context of the one before, so the open files stay put
		int files = new File("/proc/self/fd").list().length;
		Thread.sleep(3500);
		assertTrue(new File("/proc/self/fd").list().length < files + 3);
		try {
			// USR1 takes the device away, so the status field must turn pink and USBASPDevice must
			// become null.
			signal("USR1");
			waitFor(() -> status.getBackground() == Color.PINK);
			assertEquals("brak ATBUSBASP", onEdt(() -> status.getText()));
			assertNull(onEdt(() -> window.USBASPDevice));
		} finally {
			// Replugs even when an assertion fails, so that later tests start from a green status.
			signal("USR2");
			waitFor(() -> status.getBackground() == Color.GREEN);
		}
	}

	@Test
	public void startBlinksTheLed() throws Exception {
		waitFor(() -> status.getBackground() == Color.GREEN);
		int before = taken().size();
		try {
			EventQueue.invokeAndWait(start::doClick);
			waitFor(() -> taken().size() >= before + 3);
			assertEquals(Color.GREEN, onEdt(() -> delayField.getBackground()));
			waitFor(() -> taken().size() >= before + 5);
			assertEquals(SystemColor.menu, onEdt(() -> delayField.getBackground()));
			List<String> taken = taken().subList(before, before + 5);
			assertTrue(taken.get(0).startsWith("I2C_BITBANG_ON bitbang=on"));
			assertTrue(taken.get(1).startsWith("I2C_SDA_LO"));
			assertEquals("I2C_SCL_HI bitbang=on SDA=LO SCL=HI", taken.get(2));
			assertTrue(taken.get(3).startsWith("I2C_SDA_HI"));
			assertEquals("I2C_SCL_LO bitbang=on SDA=HI SCL=LO", taken.get(4));
		} finally {
			EventQueue.invokeAndWait(stop::doClick);
		}
	}

	@Test
	public void startWithoutTheProgrammerFailsOnce() throws Exception {
		waitFor(() -> status.getBackground() == Color.GREEN);
		try {
			signal("USR1");
			waitFor(() -> status.getBackground() == Color.PINK);
			try {
				EventQueue.invokeAndWait(start::doClick);
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof LibUsbException);
			}
			assertFalse(onEdt(() -> window.timerLED.isRunning()));
		} finally {
			signal("USR2");
			waitFor(() -> status.getBackground() == Color.GREEN);
		}
		// plugged back in, start blinks again
		int before = taken().size();
		EventQueue.invokeAndWait(start::doClick);
		waitFor(() -> taken().size() >= before + 3);
		EventQueue.invokeAndWait(stop::doClick);
	}

	@Test
	public void stopEndsTheBlinking() throws Exception {
		waitFor(() -> status.getBackground() == Color.GREEN);
		int before = taken().size();
		EventQueue.invokeAndWait(start::doClick);
		waitFor(() -> delayField.getBackground() == Color.GREEN);
		EventQueue.invokeAndWait(stop::doClick);
		List<String> taken = taken();
		assertTrue(taken.get(taken.size() - 1).startsWith("I2C_BITBANG_OFF bitbang=off"));
		assertEquals(SystemColor.menu, onEdt(() -> delayField.getBackground()));
		assertFalse(onEdt(() -> window.timerLED.isRunning()));
		Thread.sleep(1500);
		// With stop, exactly four lines are added: on, SDA low, SCL high and off, and no further
		// ticks are logged during the 1.5 seconds.
		assertEquals(before + 4, taken().size());
	}

	@Test
	public void barSetsTheDelay() throws Exception {
		assertEquals(1000, (int) onEdt(() -> bar.getValue()));
		assertEquals("1000", onEdt(() -> delayField.getText()));
		assertEquals(1000, (int) onEdt(() -> window.timerLED.getDelay()));
		try {
			EventQueue.invokeAndWait(() -> bar.setValue(250));
			assertEquals("250", onEdt(() -> delayField.getText()));
			assertEquals(250, (int) onEdt(() -> window.timerLED.getDelay()));
		} finally {
			EventQueue.invokeAndWait(() -> bar.setValue(1000));
		}
	}

	static List<String> taken() throws Exception {
		return Files.readAllLines(Paths.get(System.getenv("USBASP_LOG")));
	}

	static void signal(String name) throws Exception {
		// Sends the signal through the external kill command and waits for it to exit.
		new ProcessBuilder("kill", "-" + name, System.getenv("USBASP_PID")).inheritIO().start().waitFor();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 50 tries of 100 ms each give about 5 seconds, and the condition is evaluated on the
		// event queue.
		for (int i = 0; i < 50; i++) {
			if (onEdt(condition)) return;
			Thread.sleep(100);
		}
		throw new AssertionError("not within 5 seconds");
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		// A FutureTask carries the result back from the event queue, and task.get rethrows a
		// failure of the call as an ExecutionException.
		FutureTask<T> task = new FutureTask<>(call);
		EventQueue.invokeAndWait(task);
		return task.get();
	}
}
