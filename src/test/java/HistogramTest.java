/*
 * Tests the histogram panel's views, Collective, Segment, Running and Calibrate, on small stacks.
 * The tests cover which view turns a drag into thresholds, how the panel resizes and what
 * histogram it paints. painted() clears histogramValues and waits for the next paint to refill
 * them, so each check reads a histogram computed after the action. option records the shown view:
 * 1 Collective, 2 Running, 3 Calibrate.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.process.ImageProcessor;
import java.awt.image.BufferedImage;
import java.util.stream.IntStream;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Histogram views. */
public class HistogramTest extends PluginTest {

	/**
	 * Dragging the lower marker in the Segment Histogram view sets the thresholds, the two
	 * fields and the red range on the image; a drag in the Collective Histogram view sets nothing.
	 */
	@Test
	public void onlySegmentViewDragSetsThresholds() {
		start(stack(40, 10, 2, 20, 120, 220));
		PhaseQuant_.HistogramDrawPanel panel = plugin.histogramDrawPanel;
		// Dragging needs the layout to have given the plot a width first.
		waitFor(() -> panel.width > 0);
		// No view button has been pressed yet when this drag happens.
		drag(panel, 0, panel.startX + panel.width / 2);
		assertEquals("", plugin.th1Data.getText());
		assertEquals(0, plugin.minThreshold, 0);
		assertEquals(ImageProcessor.NO_THRESHOLD, image.getProcessor().getMinThreshold(), 0);

		click(button(plugin.mainFrame, "Segment Histogram"));
		// thresholdRun turns true once the Segment view is active.
		waitFor(() -> panel.thresholdRun);
		drag(panel, (int) panel.x1, panel.startX + panel.width / 2);
		// Half the plot's width lands within 1 of 110.
		assertEquals(110, plugin.minThreshold, 1);
		assertEquals(Integer.toString((int) plugin.minThreshold), plugin.th1Data.getText());
		assertEquals(Integer.toString((int) plugin.maxThreshold), plugin.th2Data.getText());
		// The image's threshold matches the plugin's within rounding.
		assertEquals(plugin.minThreshold, image.getProcessor().getMinThreshold(), 0.5);
		assertEquals(plugin.maxThreshold, image.getProcessor().getMaxThreshold(), 0.5);
	}

	/** The Segment Histogram view still paints after the user widens it by the divider. */
	@Test
	public void segmentViewPaintsAfterWidening() {
		start(stack(40, 10, 2, 20, 120, 220));
		PhaseQuant_.HistogramDrawPanel panel = plugin.histogramDrawPanel;
		click(button(plugin.mainFrame, "Segment Histogram"));
		waitFor(() -> panel.thresholdRun);
		int width = panel.width;
		// Moving the divider 100 pixels left widens the panel on the right.
		JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, panel);
		onEDT(() -> {
			split.setDividerLocation(split.getDividerLocation() - 100);
			split.validate();
		});
		// Painting into an off-screen image on the event thread makes the panel recompute its
		// width and histogram.
		onEDT(() -> panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
		assertTrue(panel.width > width);
		// One histogram value per pixel of the new width.
		assertEquals(panel.width, panel.histogramValues.length);
	}

	/** The histogram that the panel paints after the action. */
	int[] painted(Runnable action) {
		// Cleared on the event thread, so a paint already under way cannot race the reset.
		onEDT(() -> plugin.histogramDrawPanel.histogramValues = null);
		action.run();
		waitFor(() -> plugin.histogramDrawPanel.histogramValues != null);
		return plugin.histogramDrawPanel.histogramValues;
	}

	/** Counts in the bars from 80 % to 90 % of the plot, where grey value 220 falls. */
	int high(int[] histogram) {
		int w = plugin.histogramDrawPanel.width - 1;
		int sum = 0;
		// Sums bars from 8/10 to 9/10 of the last index.
		for (int i = w * 8 / 10; i < w * 9 / 10; i++)
			sum += histogram[i];
		return sum;
	}

	/** A stack whose first slice holds grey values 20 and 120 and whose second holds 120 and 220. */
	void startOnTwoSlices() {
		// Slice 1 holds 20 in columns 0 to 19 and 120 in 20 to 39 before slice 2 is rewritten.
		ImagePlus imp = stack(40, 10, 2, 20, 120);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 10; y++)
				imp.getStack().getProcessor(2).putPixel(x, y, x < 20 ? 120 : 220);
		start(imp);
	}

	/** Running Histogram shows the current slice and follows slice changes. */
	@Test
	public void runningHistogramFollowsSlice() {
		startOnTwoSlices();
		// Slice 1 has no 220, so the high bars sum to 0.
		assertEquals(0, high(painted(() -> click(button(plugin.mainFrame, "Running Histogram")))));
		assertEquals(2, plugin.histogramDrawPanel.option);
		assertTrue(high(painted(() -> image.setSlice(2))) > 0);
		// A display maximum below the slice's largest pixel (220) still counts all 400 pixels.
		image.setSlice(1);
		image.setDisplayRange(0, 200);
		// 40 x 10 = 400 pixels, all counted although the display range stops at 200.
		assertEquals(400, IntStream.of(painted(() -> image.setSlice(2))).sum());
	}

	/** Collective Histogram shows the whole stack and drops the image's threshold. */
	@Test
	public void collectiveHistogramShowsWholeStack() {
		startOnTwoSlices();
		click(button(plugin.mainFrame, "Running Histogram"));
		image.getProcessor().setThreshold(100, 130, ImageProcessor.RED_LUT);
		// The high bars are non-zero because slice 2's 220 is counted although slice 1 is current.
		assertTrue(high(painted(() -> click(button(plugin.mainFrame, "Collective Histogram")))) > 0);
		assertEquals(1, plugin.histogramDrawPanel.option);
		assertEquals(ImageProcessor.NO_THRESHOLD, image.getProcessor().getMinThreshold(), 0);
	}

	/** Calibrate Histogram fits density = k1 + k2 * mean grey value to the densities. */
	@Test
	public void calibrateHistogramFitsDensities() {
		start(stack(8, 4, 2, 20, 120, 220));
		record("10", true, 0, 0);
		record("60", true, 3, 0);
		record("7", false, 6, 0);
		click(button(plugin.mainFrame, "Calibrate Histogram"));
		assertEquals(3, plugin.histogramDrawPanel.option);
		waitFor(() -> plugin.isFit);
		// The false record is left out of the fit: 10 at grey 20 and 60 at grey 120 give k2 = 50 /
		// 100 = 0.5 and k1 = 10 - 0.5 * 20 = 0 exactly.
		assertEquals(0.5, plugin.k2, 1e-9);
		assertEquals(0, plugin.k1, 1e-9);
	}
}
