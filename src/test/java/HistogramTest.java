import static org.junit.Assert.*;

import ij.process.ImageProcessor;

import org.junit.Test;

/** Histogram views (jobs 2-5). */
public class HistogramTest extends PluginTest {

	/**
	 * Job 4: dragging the lower marker in the Segment Histogram view sets the thresholds, the two
	 * fields and the red range on the image; a drag in the Collective Histogram view sets nothing.
	 */
	@Test
	public void onlySegmentViewDragSetsThresholds() {
		start(stack(40, 10, 2, 20, 120, 220));
		PhaseQuant_.HistogramDrawPanel panel = plugin.histogramDrawPanel;
		waitFor(() -> panel.width > 0);
		drag(panel, 0, panel.startX + panel.width / 2);
		assertEquals("", plugin.th1Data.getText());
		assertEquals(0, plugin.minThreshold, 0);
		assertEquals(ImageProcessor.NO_THRESHOLD, image.getProcessor().getMinThreshold(), 0);

		click(button(plugin.mainFrame, "Segment Histogram"));
		waitFor(() -> panel.thresholdRun);
		drag(panel, (int) panel.x1, panel.startX + panel.width / 2);
		assertEquals(110, plugin.minThreshold, 1);
		assertEquals(Integer.toString((int) plugin.minThreshold), plugin.th1Data.getText());
		assertEquals(Integer.toString((int) plugin.maxThreshold), plugin.th2Data.getText());
		assertEquals(plugin.minThreshold, image.getProcessor().getMinThreshold(), 0.5);
		assertEquals(plugin.maxThreshold, image.getProcessor().getMaxThreshold(), 0.5);
	}
}
