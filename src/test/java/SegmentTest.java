/*
 * Drives the Region tree of threshold segments. Each test starts the plugin on a 20 by 10
 * two-slice stack, where columns 0 to 9 hold 10 and columns 10 to 19 hold 200. It then adds
 * segments through the histogram. The tree is checked against the plugin's parallel lists
 * histogramMinThreshold, histogramMaxThreshold and thresholdMasks, and against the threshold set
 * on the analysed image.
 */
import static org.junit.Assert.*;

import ij.process.ImageProcessor;
import javax.swing.AbstractButton;

import org.junit.Test;

/** Region segments. */
public class SegmentTest extends PluginTest {

	/**
	 * After a mask is shown from the tree, selecting a threshold segment puts its range on
	 * the analysed image.
	 */
	@Test
	public void thresholdSegmentGoesOnAnalysedImageAfterMaskShown() {
		start(stack(20, 10, 2, 10, 200));
		addSegment(100);
		extract(6, 0);
		// Phase Segmentation adds a second tree entry, so index 1 is the mask. Selecting it brings
		// a prompt, answered Yes, and the image titled New Mask.
		answer(() -> selectSegment(1), "Yes");
		shown("New Mask");
		selectSegment(0);
		// The current image is now the mask, yet segment 0's stored range must appear exactly on
		// the analysed image.
		assertEquals(plugin.histogramMinThreshold.get(0), image.getProcessor().getMinThreshold(), 0);
		assertEquals(plugin.histogramMaxThreshold.get(0), image.getProcessor().getMaxThreshold(), 0);
	}

	/**
	 * "+" adds a segment with the current thresholds in the Segment Histogram view, and
	 * nothing in another view.
	 */
	@Test
	public void addSegmentOnlyInSegmentView() {
		start(stack(20, 10, 2, 10, 200));
		// Clicked before Segment Histogram is opened, "+" must add nothing.
		click((AbstractButton) plugin.th1Data.getParent().getComponent(2));
		assertEquals(0, plugin.segmentTreeLevel2.getChildCount());
		addSegment(100);
		assertEquals("New Segment", plugin.segmentTreeLevel2.getChildAt(0).toString());
		assertEquals(plugin.minThreshold, plugin.histogramMinThreshold.get(0), 0);
		// The upper marker was dragged past the plot's end, so the stored maximum is the stack's
		// top level, 200.
		assertEquals(200, plugin.histogramMaxThreshold.get(0), 0);
		assertEquals(1, plugin.thresholdMasks.size());
		assertEquals(ImageProcessor.NO_THRESHOLD, image.getProcessor().getMinThreshold(), 0);
	}

	/** "-" removes the selected segment with its thresholds and mask. */
	@Test
	public void removeDropsSegmentThresholdsAndMask() {
		start(stack(20, 10, 2, 10, 200));
		addSegment(100);
		addSegment(150);
		selectSegment(0);
		// Component 3 of the same panel is "-". Removing segment 0, which starts at 100, leaves
		// the segment started at 150, hence a minimum of at least 150.
		answer(() -> click((AbstractButton) plugin.th1Data.getParent().getComponent(3)), "Yes");
		assertEquals(1, plugin.segmentTreeLevel2.getChildCount());
		assertEquals(1, plugin.histogramMinThreshold.size());
		assertTrue(plugin.histogramMinThreshold.get(0) >= 150);
		assertEquals(1, plugin.histogramMaxThreshold.size());
		assertEquals(1, plugin.thresholdMasks.size());
		// the last segment goes with its range on the image; then "-" on the empty tree does nothing
		selectSegment(0);
		AbstractButton remove = (AbstractButton) plugin.th1Data.getParent().getComponent(3);
		answer(() -> click(remove), "Yes");
		assertEquals(0, plugin.segmentTreeLevel2.getChildCount());
		assertEquals(0, plugin.thresholdMasks.size());
		assertEquals(ImageProcessor.NO_THRESHOLD, image.getProcessor().getMinThreshold(), 0);
		// On the empty tree the click must leave the already empty lists as they are.
		answer(() -> click(remove), "Yes");
		assertEquals(0, plugin.histogramMinThreshold.size());
	}
}
