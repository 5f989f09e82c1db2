import static org.junit.Assert.*;

import ij.measure.ResultsTable;

import org.junit.Test;

/** Phase measurements (jobs 30-34). */
public class MeasurementTest extends PluginTest {

	/** Job 32: the 3D object counter runs on the shown mask and counts its two objects. */
	@Test
	public void objectCounter3DCountsObjectsOfShownMask() {
		start(stack(20, 10, 3, 10, 200, 10, 200));
		addSegment(100);
		extract(6, 0);
		answer("Yes", () -> selectSegment(1));
		measure(2, 1);
		waitFor(() -> ResultsTable.getResultsTable("Objects of New Mask") != null);
		ResultsTable rt = ResultsTable.getResultsTable("Objects of New Mask");
		assertEquals(2, rt.size());
		assertEquals(150, rt.getValue("Voxels", 0), 0);
	}
}
