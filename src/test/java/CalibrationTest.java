/*
 * Tests density calibration on small stacks. Each test either types density and grey pairs into
 * the Density Calibration frame or fits densities through the Calibrate Histogram view. It then
 * applies the mapping to one slice, to all slices, temporarily or permanently, and checks the grey
 * values and the plugin state that is reset. Every test starts its own image and waits on finish
 * or waitFor before it reads pixels or fields.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;

import org.junit.Test;

/** Density calibration. */
public class CalibrationTest extends PluginTest {

	/**
	 * A 3-slice stack of grey levels 20, 120, 220 and 240 (70 instead of 120 on slice 3);
	 * Update Histogram opens the Density Calibration frame, where the pairs 10/20, 60/120 and
	 * 250/220 are typed around a row that is not a number.
	 */
	void openCalibrationFrame() {
		// Width 8 with four levels gives each level two columns, so columns 0, 2, 4 and 6 sample
		// 20, 120, 220 and 240 in the checks below.
		ImagePlus imp = stack(8, 2, 3, 20, 120, 220, 240);
		// Only columns 2 and 3 of slice 3 change, so that slice alone differs from the others, and
		// a one-slice mapping can be told from a whole-stack one.
		for (int x = 2; x < 4; x++)
			for (int y = 0; y < 2; y++)
				imp.getStack().getProcessor(3).putPixel(x, y, 70);
		start(imp);
		click(button(plugin.mainFrame, "<html>Update<p>Histogram"));
		// The frame is checked only after finish, once the click's work has settled.
		finish();
		assertTrue(plugin.caliFrame.isShowing());
		// The fields take the entries in order, density before grey value; 20, 120 and 220 are
		// mapped by the three numeric pairs alone, so the x row does not end the table.
		String[] rows = { "10", "20", "x", "5", "60", "120", "250", "220" };
		for (int i = 0; i < rows.length; i++)
			plugin.caliData[i].setText(rows[i]);
	}

	@Test
	public void applyToCurrentSliceMapsThatSlice() {
		openCalibrationFrame();
		// The slice is set on the event thread before the button is pressed, so slice 3 is current
		// when the mapping is applied.
		onEDT(() -> image.setSlice(3));
		click(button(plugin.caliFrame, "Apply to current slice"));
		ImagePlus result = shown("Calibrated Image");
		assertEquals(1, result.getStackSize());
		// 20 -> 10, 70 -> 10 + 50 * 0.5, 220 -> 60 + 100 * 1.9, 240 is outside and stays
		int[] expected = { 10, 35, 250, 240 };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], result.getProcessor().getPixel(2 * i, 1));
		// Slice 1 of the source still holds 120, so applying makes a new image and leaves the
		// source stack unmapped.
		assertEquals(120, image.getStack().getProcessor(1).getPixel(2, 0));
	}

	@Test
	public void applyToAllMapsEverySlice() {
		openCalibrationFrame();
		click(button(plugin.caliFrame, "Apply to all"));
		ImageStack result = shown("Calibrated Image").getStack();
		assertEquals(3, result.getSize());
		for (int z = 1; z <= 3; z++) {
			assertEquals(10, result.getProcessor(z).getPixel(0, 0));
			// Column 2 holds 120 on slices 1 and 2, mapped to 60, and 70 on slice 3, mapped to 35
			// as in the single-slice test.
			assertEquals(z == 3 ? 35 : 60, result.getProcessor(z).getPixel(2, 0));
			assertEquals(250, result.getProcessor(z).getPixel(4, 0));
			assertEquals(240, result.getProcessor(z).getPixel(6, 0));
		}
	}

	@Test
	public void clearEmptiesTheFields() {
		openCalibrationFrame();
		click(button(plugin.caliFrame, "Clear"));
		for (int i = 0; i < plugin.caliData.length; i++)
			assertEquals("", plugin.caliData[i].getText());
	}

	/**
	 * Densities 10 and 60 recorded on grey values 20 and 120 give density = 0 + 0.5 * grey; the
	 * Calibrate Histogram view makes the fit.
	 */
	void fitDensities() {
		// Six columns and three levels put 20, 120 and 220 in two columns each, so the records at
		// x 0 and 2 sample 20 and 120.
		start(stack(6, 2, 2, 20, 120, 220));
		record("10", true, 0, 0);
		record("60", true, 2, 0);
		click(button(plugin.mainFrame, "Calibrate Histogram"));
		// The fit completes after the click returns, so the helper polls isFit.
		waitFor(() -> plugin.isFit);
	}

	/** Apply Temporary Calibration shows the current slice through the fit. */
	@Test
	public void temporaryCalibrationShowsCalibratedSlice() {
		fitDensities();
		click(button(plugin.mainFrame, "Apply Temporary Calibration"));
		ImagePlus result = shown("Density Calibrated Image");
		assertEquals(1, result.getStackSize());
		assertEquals(10, result.getProcessor().getPixel(0, 0));
		assertEquals(60, result.getProcessor().getPixel(2, 1));
		// 220 through the fit gives 0 + 0.5 * 220 = 110.
		assertEquals(110, result.getProcessor().getPixel(4, 0));
		// The source keeps 220, so the temporary calibration changes only the shown copy.
		assertEquals(220, image.getProcessor().getPixel(4, 0));
	}

	/**
	 * After two confirmations, Apply Permanent Calibration maps every slice and resets the
	 * density entries and the mask segments, keeping threshold segments.
	 */
	@Test
	public void permanentCalibrationMapsStackAndResetsEntries() {
		fitDensities();
		// A threshold segment from 100 and a mask converted from it both exist, so the reset can
		// be seen to drop one and keep the other.
		addSegment(100);
		extract(6, 0);
		click(button(plugin.mainFrame, "Calibrate Histogram"));
		// Both confirmation dialogs are answered Yes; finish then waits for the stack to be
		// rewritten.
		answer(() -> click(button(plugin.mainFrame, "Apply Permanent Calibration")), "Yes", "Yes");
		finish();
		for (int z = 1; z <= 2; z++)
			assertEquals(110, image.getStack().getProcessor(z).getPixel(4, 1));
		assertEquals(10, image.getStack().getProcessor(2).getPixel(0, 0));
		// The new maximum is 110, the fitted value of the old maximum 220.
		assertEquals(110, plugin.maxPixelValue);
		assertTrue(plugin.densityDataValue.isEmpty());
		assertEquals(0, plugin.densityTreeLevel2.getChildCount());
		// One tree entry and one stored mask remain: the threshold segment is kept and the mask is
		// removed.
		assertEquals(1, plugin.segmentTreeLevel2.getChildCount());
		assertEquals(1, plugin.thresholdMasks.size());
	}

	/**
	 * Update Histogram recomputes the stack statistics and resets the density entries and
	 * the mask segments, keeping threshold segments.
	 */
	@Test
	public void updateHistogramResetsEntries() {
		fitDensities();
		addSegment(100);
		extract(6, 0);
		// A single pixel raised to 250 shows in maxPixelValue only if the statistics are
		// recomputed.
		image.getStack().getProcessor(2).putPixel(5, 1, 250);
		click(button(plugin.mainFrame, "<html>Update<p>Histogram"));
		finish();
		assertEquals(250, plugin.maxPixelValue);
		assertTrue(plugin.densityDataPixel.isEmpty());
		assertEquals(0, plugin.densityTreeLevel2.getChildCount());
		assertEquals("New Segment", plugin.segmentTreeLevel2.getChildAt(0).toString());
		assertEquals(1, plugin.segmentTreeLevel2.getChildCount());
		assertEquals(1, plugin.histogramMinThreshold.size());
		// Option 1 is the view that Collective Histogram selects in the histogram tests.
		assertEquals(1, plugin.histogramDrawPanel.option);
	}
}
