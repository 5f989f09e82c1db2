/*
 * Exercises the Training tree. "+" answered Yes opens the density frame. Clicks and selections on
 * the image then collect pixels into pixelCount, cumulativePixelValue and densityPixelStorage.
 * Record turns them into a tree entry, with parallel lists of mean, value, variance, minimum and
 * maximum and with histogram labels. Grey levels are spread evenly across the columns, so each
 * expected value follows from x alone.
 */
import static org.junit.Assert.*;

import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Training data. */
public class TrainingTest extends PluginTest {

	/**
	 * A click and a rectangle selection collect pixels; Record stores their mean, variance,
	 * minimum and maximum, adds the tree node and, for a density, two labels on the histogram.
	 */
	@Test
	public void recordStoresDensityOfClickedAndSelectedPixels() {
		// With levels 20, 40, 120 and 220 on 8 columns, x 0 to 1 hold 20, x 2 to 3 hold 40, x 4 to
		// 5 hold 120 and x 6 to 7 hold 220.
		start(stack(8, 4, 2, 20, 40, 120, 220));
		answer(() -> click(trainingButton(0)), "Yes");
		assertTrue(plugin.densityFrame.isShowing());
		clickImage(0, 0);
		image.setRoi(new Roi(2, 0, 2, 2));
		// The selection reaches the plugin through the mouse release that ends it. The 2 by 2
		// square at x 2 to 3 adds four pixels of 40.
		onEDT(() -> image.getCanvas().dispatchEvent(
				new MouseEvent(image.getCanvas(), MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
		plugin.textFieldDensityValue.setText("1.1");
		click(button(plugin.densityFrame, "Record"));

		// pixels 20, 40, 40, 40, 40: mean 36, squared deviations 256 + 4 * 16 over 5
		assertEquals("Density: 1.1 gms/cc  (avg pixel: 36.0)", plugin.densityTreeLevel2.getChildAt(0).toString());
		assertEquals(36.0, plugin.densityDataPixel.get(0), 0);
		assertEquals(1.1, plugin.densityDataValue.get(0), 0);
		assertEquals(64.0, plugin.densityVariance.get(0), 0);
		assertEquals(20.0, plugin.densityPixelMin.get(0), 0);
		assertEquals(40.0, plugin.densityPixelMax.get(0), 0);
		assertSame(plugin.histogramDrawPanel, plugin.graphLabels.get(0).label1.getParent());
		assertSame(plugin.histogramDrawPanel, plugin.graphLabels.get(0).label2.getParent());
		// Record closes the density frame once the entry is stored.
		assertFalse(plugin.densityFrame.isShowing());
	}

	/**
	 * An oval selection adds only the pixels inside it, and a click inside the selection
	 * adds the clicked pixel alone.
	 */
	@Test
	public void selectionAddsItsPixelsOnce() {
		start(stack(8, 4, 2, 20, 40, 120, 220));
		answer(() -> click(trainingButton(0)), "Yes");
		image.setRoi(new OvalRoi(1, 0, 4, 4));
		ImageCanvas c = image.getCanvas();
		// The release is sent at pixel (4, 3), a corner outside the oval, so it adds no pixel of
		// its own.
		onEDT(() -> c.dispatchEvent(
				new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, c.screenX(4), c.screenY(3), 1, false)));
		// This is the full sequence a real click sends, at (2, 1) inside the oval. The count
		// rising by exactly one shows the oval is not added again.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			onEDT(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, c.screenX(2), c.screenY(1), 1, false)));
		// the oval's 12 pixels: 2 * 20 + 8 * 40 + 2 * 120, then the clicked 40
		assertEquals(13, plugin.pixelCount);
		assertEquals(640, plugin.cumulativePixelValue, 0);
	}

	/** Record's checked mistakes: a density that is not a number, and Record with no pixels. */
	@Test
	public void recordRejectsBadDensityAndNoPixels() {
		// With levels 20 and 120, x 0 to 3 hold 20 and x 4 to 7 hold 120.
		start(stack(8, 4, 2, 20, 120));
		answer(() -> click(trainingButton(0)), "Yes");
		clickImage(0, 0);
		plugin.textFieldDensityValue.setText("heavy");
		assertEquals("Density must be a number",
				answer(() -> click(button(plugin.densityFrame, "Record")), "OK"));
		// The second "+" starts a new collection, so Record now has no pixels even with a valid
		// density.
		answer(() -> click(trainingButton(0)), "Yes");
		plugin.textFieldDensityValue.setText("2");
		assertEquals("No Pixels Values Recorded",
				answer(() -> click(button(plugin.densityFrame, "Record")), "OK"));
		// Neither failure may leave a tree node or a stored value behind.
		assertEquals(0, plugin.densityTreeLevel2.getChildCount());
		assertTrue(plugin.densityDataValue.isEmpty());
		assertTrue(plugin.densityVariance.isEmpty());
	}

	/** Clear drops the pixels being collected. */
	@Test
	public void clearDropsCollectedPixels() {
		start(stack(8, 4, 2, 20, 120));
		answer(() -> click(trainingButton(0)), "Yes");
		clickImage(0, 0);
		clickImage(5, 1);
		assertEquals(2, plugin.densityPixelStorage.size());
		click(button(plugin.densityFrame, "Clear"));
		assertTrue(plugin.densityPixelStorage.isEmpty());
		assertEquals(0, plugin.pixelCount);
		assertEquals(0, plugin.cumulativePixelValue, 0);
		// Clear resets the display field to a single space, not to an empty string.
		assertEquals(" ", plugin.textFieldDensityDisplay.getText());
	}

	/** "-" removes the selected entry, its values and its histogram labels. */
	@Test
	public void removeDropsSelectedEntry() {
		start(stack(8, 4, 2, 20, 120));
		// Entry 0 is a Density of 1 at pixel (0, 0), grey 20. Entry 1 is a Phase of 2 at (6, 0),
		// grey 120.
		record("1", true, 0, 0);
		record("2", false, 6, 0);
		javax.swing.JLabel label = plugin.graphLabels.get(0).label1;
		// Row 2 is the first entry, below the root at row 0 and densityTreeLevel2 at row 1, so the
		// Density entry is the one removed.
		onEDT(() -> plugin.densityTree.setSelectionRow(2));
		answer(() -> click(trainingButton(1)), "Yes");
		assertEquals(1, plugin.densityTreeLevel2.getChildCount());
		assertEquals("Phase: 2.0->(avg pixel: 120.0)", plugin.densityTreeLevel2.getChildAt(0).toString());
		assertEquals(120.0, plugin.densityDataPixel.get(0), 0);
		assertEquals(1, plugin.densityStatus.size());
		assertEquals(1, plugin.graphLabels.size());
		// The removed entry's label is detached from the histogram panel.
		assertNull(label.getParent());
		// with no entry selected, "-" removes nothing
		answer(() -> click(trainingButton(1)), "Yes");
		assertEquals(1, plugin.densityTreeLevel2.getChildCount());
		assertEquals(1, plugin.densityDataPixel.size());
	}

	/** Error lists every entry's mean and variance in the Results frame. */
	@Test
	public void errorListsEveryEntry() {
		start(stack(8, 4, 2, 20, 120));
		// Pixels (0, 0) and (1, 0) are both 20, so the mean is 20 and the variance 0.
		record("1", true, 0, 0, 1, 0);
		record("2", false, 6, 0);
		click(button(plugin.mainFrame, "Error"));
		assertTrue(plugin.errorFrame.isShowing());
		// The text starts with a single space and ends every entry with a newline. Each value
		// prints with one decimal, whether it was recorded as Density or Phase.
		assertEquals(" Phase/Density 1.0 :-> Mean: 20.0, Variance: 0.0\n"
				+ "Phase/Density 2.0 :-> Mean: 120.0, Variance: 0.0\n", plugin.errorDisplay.getText());
	}
}
