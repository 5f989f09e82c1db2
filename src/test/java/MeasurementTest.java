import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import org.junit.Test;

/** Phase measurements (jobs 30-34). */
public class MeasurementTest extends PluginTest {

	/** Job 32: the 3D object counter runs on the shown mask and counts its two objects. */
	@Test
	public void objectCounter3DCountsObjectsOfShownMask() {
		start(stack(20, 10, 3, 10, 200, 10, 200));
		addSegment(100);
		extract(6, 0);
		answer(() -> selectSegment(1), "Yes");
		measure(2, 1);
		waitFor(() -> ResultsTable.getResultsTable("Objects of New Mask") != null);
		ResultsTable rt = ResultsTable.getResultsTable("Objects of New Mask");
		assertEquals(2, rt.size());
		assertEquals(150, rt.getValue("Voxels", 0), 0);
	}

	/** Job 33: the porosity of a mask with a hole marks the hole and leaves the mask as it was. */
	@Test
	public void porosityMarksHoleAndKeepsMask() {
		ImagePlus imp = stack(12, 12, 2, 10);
		for (int z = 1; z <= 2; z++)
			for (int x = 2; x < 10; x++)
				for (int y = 2; y < 10; y++)
					if (x < 5 || x > 6 || y < 5 || y > 6)
						imp.getStack().getProcessor(z).putPixel(x, y, 200);
		start(imp);
		addSegment(100);

		extract(6, 0);
		measure(3, 1);
		finish();
		ImageProcessor pores = plugin.thresholdMasks.get(2).getStack().getProcessor(2);
		ImageProcessor mask = plugin.thresholdMasks.get(1).getStack().getProcessor(2);
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 12; y++) {
				boolean hole = x >= 5 && x < 7 && y >= 5 && y < 7;
				boolean solid = !hole && x >= 2 && x < 10 && y >= 2 && y < 10;
				assertEquals(hole ? 255 : 0, pores.getPixel(x, y));
				assertEquals(solid ? 255 : 0, mask.getPixel(x, y));
			}
	}
}
