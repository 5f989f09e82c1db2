import static org.junit.Assert.*;

import org.junit.Test;

/** Region segments (jobs 6-8). */
public class SegmentTest extends PluginTest {

	/**
	 * Job 7: after a mask is shown from the tree, selecting a threshold segment puts its range on
	 * the analysed image.
	 */
	@Test
	public void thresholdSegmentGoesOnAnalysedImageAfterMaskShown() {
		start(stack(20, 10, 2, 10, 200));
		addSegment(100);
		extract(6, 0);
		answer("Yes", () -> selectSegment(1));
		shown("New Mask");
		selectSegment(0);
		assertEquals(plugin.histogramMinThreshold.get(0), image.getProcessor().getMinThreshold(), 0);
		assertEquals(plugin.histogramMaxThreshold.get(0), image.getProcessor().getMaxThreshold(), 0);
	}
}
