/*
 * Base class for the plugin's GUI tests. It builds a synthetic 8-bit stack, shows it, starts
 * PhaseQuant_ through ImageJ, and then drives the plugin's Swing frames with synthetic mouse
 * events and button clicks on the event thread. The fields image and plugin are set by start and
 * read by every other instance helper, so each test must call start first. Steps whose effect
 * arrives later poll with waitFor, which fails after 20 seconds. Modal option panes are answered
 * from a helper thread by answer. closeWindows runs after each test so the next one finds no
 * images and no visible windows.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.NewImage;
import ij.process.ImageProcessor;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;

/**
 * Helpers shared by the tests: a synthetic stack shown in an ImageJ window, the plugin started on
 * it the way ImageJ starts a filter, clicks on its buttons and answers to its dialogs.
 */
public abstract class PluginTest {

	/**
	 * Both fields are null until start runs. Every non-static helper below dereferences plugin or
	 * image, so each of them needs start first.
	 */
	ImagePlus image;
	PhaseQuant_ plugin;

	/** A stack whose pixel (x, y) of every slice holds levels[x * levels.length / w]. */
	static ImagePlus stack(int w, int h, int slices, int... levels) {
		ImagePlus imp = NewImage.createByteImage("test stack", w, h, slices, NewImage.FILL_BLACK);
		ImageStack s = imp.getStack();
		for (int z = 1; z <= slices; z++)
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++)
					s.getProcessor(z).putPixel(x, y, levels[x * levels.length / w]);
		return imp;
	}

	/** Shows the image and runs the plugin on it through ImageJ (setup, then run). */
	PhaseQuant_ start(ImagePlus imp) {
		image = imp;
		imp.show();
		// The window must be showing before it is made current, because the plugin is started on
		// the current image.
		waitFor(() -> imp.getWindow() != null && imp.getWindow().isShowing());
		WindowManager.setCurrentWindow(imp.getWindow());
		// Process > Binary > Options with Black background off, as the README asks
		IJ.run("Options...", "iterations=1 count=1 do=Nothing");
		// runPlugIn goes through setup and then run, as a menu command would, on the image just
		// made current. The cast assumes it returns the PhaseQuant_ instance it created.
		plugin = (PhaseQuant_) IJ.runPlugIn("PhaseQuant_", "");
		return plugin;
	}

	/** Closes the images and hides every other window. */
	@After
	public void closeWindows() {
		int[] ids = WindowManager.getIDList();
		// getIDList gives null, not an empty array, when no image is open.
		if (ids != null)
			for (int id : ids) {
				// changes is cleared first so close does not stop to ask whether to save a
				// modified image, which would block the test.
				WindowManager.getImage(id).changes = false;
				WindowManager.getImage(id).close();
			}
		// Hiding every window, including the plugin's frames and leftover dialogs, keeps one
		// test's windows from being found by button or answer in the next.
		for (Window w : Window.getWindows())
			w.setVisible(false);
	}

	/** The image that the last action showed. */
	static ImagePlus shown(String title) {
		// This polls until the current image carries the expected title, so it also waits for the
		// new window to appear and become current.
		waitFor(() -> WindowManager.getCurrentImage() != null && WindowManager.getCurrentImage().getTitle().equals(title));
		return WindowManager.getCurrentImage();
	}

	/**
	 * Makes a threshold segment as a user does: Segment Histogram, drag the lower marker to the
	 * grey value lo and the upper one to the end of the plot, then "+" answered Yes.
	 */
	void addSegment(double lo) {
		PhaseQuant_.HistogramDrawPanel panel = plugin.histogramDrawPanel;
		click(button(plugin.mainFrame, "Segment Histogram"));
		waitFor(() -> panel.thresholdRun);
		drag(panel, (int) panel.x3, panel.startX + panel.width + 5);
		// The lower marker's target is lo scaled from grey values to plot pixels and rounded up.
		// For example, lo = 100, width 256 and maxPixelValue 200 give startX + 128.
		drag(panel, (int) panel.x1, panel.startX + (int) Math.ceil(lo * panel.width / plugin.maxPixelValue));
		// Component 2 of th1Data's parent is the "+" button. Its confirmation is answered from the
		// helper thread while the click waits.
		answer(() -> click((AbstractButton) plugin.th1Data.getParent().getComponent(2)), "Yes");
	}

	/** Points at x0 on the histogram, then drags to x1. */
	static void drag(Component panel, int x0, int x1) {
		// A move to x0 and then a single drag to x1, both at y 50 with no modifiers, stand for the
		// whole gesture.
		onEDT(() -> {
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x0, 50, 0, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, 50, 0, false));
		});
	}

	/** Opens Phase Segmentation and picks the method and segment index of the Region tree. */
	void openExtraction(int method, int index) {
		click(button(plugin.mainFrame, "<html>Phase<p>Segmentation"));
		// The radio button and list index are set directly from the test thread. Only the Process
		// click goes through the event thread.
		plugin.extractionRadio[method].setSelected(true);
		plugin.extractionList.setSelectedIndex(index);
	}

	/** Runs a Phase Segmentation method on a segment and waits until the job is done. */
	void extract(int method, int index) {
		openExtraction(method, index);
		click(plugin.extractionProcess);
		finish();
	}

	/** Waits until the job that took the last progress slot has cleared it. */
	void finish() {
		// The job is taken to own the last slot of progressStatus, so finish must follow right
		// after the click that starts it. With three slots, slot is 2, and the wait ends when
		// entry 2 turns false.
		int slot = plugin.progressStatus.size() - 1;
		waitFor(() -> !plugin.progressStatus.get(slot));
	}

	/** Selects child i of the Region tree. */
	void selectSegment(int i) {
		// The path runs from the tree root down to the child, so setSelectionPath fires the tree's
		// selection listeners as a user's click would.
		onEDT(() -> plugin.segmentTree.setSelectionPath(new TreePath(
				((DefaultMutableTreeNode) plugin.segmentTreeLevel2.getChildAt(i)).getPath())));
	}

	/** Renames entry i of the Region tree as a user's edit of the tree does. */
	void rename(int i, String name) {
		// valueForPathChanged is the model call a finished in-place edit makes, so the plugin's
		// model listeners see the new name.
		onEDT(() -> plugin.treeSegmentModel.valueForPathChanged(
				new TreePath(((DefaultMutableTreeNode) plugin.segmentTreeLevel2.getChildAt(i)).getPath()), name));
	}

	/**
	 * Opens Phase Measurements, picks the method and the segments of its one or two lists, and
	 * clicks Process.
	 */
	void measure(int method, int... segments) {
		click(button(plugin.mainFrame, "<html>Phase<p>Measurements"));
		plugin.measurementRadio[method].setSelected(true);
		plugin.measurementList1.setSelectedIndex(segments[0]);
		// measurementList2 is left untouched when only one index is given.
		if (segments.length > 1)
			plugin.measurementList2.setSelectedIndex(segments[1]);
		click(plugin.measurementProcess);
	}

	/** The pixel values of row y of slice z of mask i of the Region tree. */
	int[] maskRow(int i, int z, int y) {
		// ImageStack numbers its slices from 1, so z is 1-based here, while x and y start at 0.
		ImageProcessor ip = plugin.thresholdMasks.get(i).getStack().getProcessor(z);
		int[] row = new int[ip.getWidth()];
		for (int x = 0; x < row.length; x++)
			row[x] = ip.getPixel(x, y);
		return row;
	}

	/** Clicks the image at pixel (x, y). */
	void clickImage(int x, int y) {
		ImageCanvas c = image.getCanvas();
		// screenX and screenY turn image pixel coordinates into canvas coordinates, so the click
		// lands on pixel (x, y) at any zoom.
		onEDT(() -> c.dispatchEvent(
				new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, c.screenX(x), c.screenY(y), 1, false)));
	}

	/** The Training tree's "+" and "-" buttons (index 0 and 1). */
	AbstractButton trainingButton(int i) {
		// The Training buttons are found by layout: the Error button's parent holds, at index 1,
		// the container with "+" at index 0 and "-" at index 1. A change to that layout breaks
		// this lookup.
		Container errorPanel = button(plugin.mainFrame, "Error").getParent();
		return (AbstractButton) ((Container) errorPanel.getComponent(1)).getComponent(i);
	}

	/**
	 * Records a training entry as a user does: "+" answered Yes, a click on each pixel (x, y),
	 * Density or Phase chosen, the value typed, then Record.
	 */
	void record(String value, boolean density, int... xy) {
		answer(() -> click(trainingButton(0)), "Yes");
		// xy holds (x, y) pairs. For example, 0, 0, 1, 0 clicks pixels (0, 0) and (1, 0).
		for (int i = 0; i < xy.length; i += 2)
			clickImage(xy[i], xy[i + 1]);
		(density ? plugin.densityRadio : plugin.phaseRadio).setSelected(true);
		// The radio button and text field are set directly; Record reads them when it is pressed.
		plugin.textFieldDensityValue.setText(value);
		click(button(plugin.densityFrame, "Record"));
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * The condition is tested before the clock, so one that already holds returns at once.
	 * Otherwise IJ.wait sleeps 20 ms between polls until assertTrue fails at 20 seconds.
	 */
	static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			IJ.wait(20);
		}
	}

	/** Runs r on the event thread, where a user's input reaches the listeners, and waits for it. */
	static void onEDT(Runnable r) {
		try {
			// invokeAndWait must not be called from the event thread itself. Its checked
			// exceptions are rethrown unchecked so the test fails with their cause.
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses a button the way a user's click reaches both its mouse and action listeners. */
	static void click(AbstractButton b) {
		onEDT(() -> {
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
			// doClick(0) fires the action at once, without the usual pressed-look delay.
			b.doClick(0);
		});
	}

	/** The first button under c whose text starts with text. */
	static AbstractButton button(Container c, String text) {
		// The search is depth-first in component order, so the first match in that order wins.
		// startsWith lets an HTML label such as "<html>Phase<p>Segmentation" be matched by its
		// prefix.
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && ((AbstractButton) k).getText() != null
					&& ((AbstractButton) k).getText().startsWith(text))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Answers the option-pane dialogs that the action opens, in turn, with the buttons whose
	 * texts are given, and returns the last dialog's message. The action blocks on this thread
	 * while a helper presses the buttons.
	 */
	static String answer(Runnable action, String... answers) {
		// A one-element array lets the helper thread hand back the message, since a lambda can
		// only capture effectively final locals.
		final String[] message = new String[1];
		Thread t = new Thread(() -> {
			// Panes already answered are remembered so a dialog that is still closing is not
			// answered twice. Their count picks the next answer: with answers "Yes" and "OK", the
			// first new pane gets answers[0].
			java.util.Set<JOptionPane> answered = new java.util.HashSet<JOptionPane>();
			long end = System.currentTimeMillis() + 20000;
			// The loop stops once every answer is given or after 20 seconds, so an action that
			// opens fewer dialogs only delays the test rather than hanging it.
			while (answered.size() < answers.length && System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = optionPane(w);
					if (w instanceof Dialog && w.isShowing() && pane != null && answered.add(pane)) {
						message[0] = String.valueOf(pane.getMessage());
						AbstractButton b = button((Container) w, answers[answered.size() - 1]);
						// The press is queued on the event thread. The helper then waits for the
						// dialog to hide before it looks for the next one.
						SwingUtilities.invokeLater(() -> b.doClick(0));
						waitFor(() -> !w.isShowing());
					}
				}
				IJ.wait(20);
			}
		});
		t.start();
		// When the action goes through onEDT, the modal dialog's own event loop runs the helper's
		// queued presses while invokeAndWait waits.
		action.run();
		try {
			// join ensures every expected dialog was answered, or the time ran out, before the
			// message is read.
			t.join();
		} catch (InterruptedException e) {
		}
		// This is null when no dialog was found.
		return message[0];
	}

	/**
	 * This uses the same depth-first search as button and returns the first JOptionPane found, or
	 * null when the window holds none.
	 */
	static JOptionPane optionPane(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JOptionPane)
				return (JOptionPane) k;
			if (k instanceof Container) {
				JOptionPane p = optionPane((Container) k);
				if (p != null)
					return p;
			}
		}
		return null;
	}
}
