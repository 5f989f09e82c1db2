/*
 * Tests the Phase Measurement jobs on masks made by converting or k-means segmenting threshold
 * segments. The jobs are modal abundance, 2D size distribution, 3D object counter, porosity and
 * inter-phase distribution. measure takes the job number first, as these tests use it (0
 * abundance, 1 size distribution, 2 counter, 3 porosity, 4 inter-phase), then the tree entries.
 * Results are read only after finish, or once a results table or the shape mask's colour table
 * appears.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;


import org.junit.Test;

/** Phase measurements. */
public class MeasurementTest extends PluginTest {

	/** The 3D object counter runs on the shown mask and counts its two objects. */
	@Test
	public void objectCounter3DCountsObjectsOfShownMask() {
		// Alternate bands of five columns at 10 and 200 on three slices give two objects.
		start(stack(20, 10, 3, 10, 200, 10, 200));
		addSegment(100);
		extract(6, 0);
		// Selecting the mask asks a question, answered Yes, before the counter runs.
		answer(() -> selectSegment(1), "Yes");
		measure(2, 1);
		waitFor(() -> ResultsTable.getResultsTable("Objects of New Mask") != null);
		ResultsTable rt = ResultsTable.getResultsTable("Objects of New Mask");
		assertEquals(2, rt.size());
		// One band is 5 columns x 10 rows x 3 slices = 150 voxels.
		assertEquals(150, rt.getValue("Voxels", 0), 0);
	}

	/** The porosity of a mask with a hole marks the hole and leaves the mask as it was. */
	@Test
	public void porosityMarksHoleAndKeepsMask() {
		// An 8x8 square from 2 to 9 at 200, with a 2x2 hole at 5 and 6 left at 10.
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
		// Entry 2 is the porosity result, entry 1 the mask it was run on.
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

	/**
	 * The modal abundance of a threshold segment counts the stack's pixels in its range,
	 * and that of a mask counts each of its phases.
	 */
	@Test
	public void modalAbundanceOfSegmentAndOfMaskPhases() {
		start(stack(4, 2, 2, 10, 150, 200, 200));
		addSegment(100);
		extract(6, 0);
		measure(0, 0);
		finish();
		// Of 16 pixels, the 12 at 150 or 200 lie in the segment: 12 / 16 = 75 %.
		assertEquals(" The modal abundance ->75.0 %[12]\n", plugin.errorDisplay.getText());
		measure(0, 1);
		finish();
		// The mask's phase 0 holds the 4 pixels at 10, which is 25 %.
		assertEquals(" The modal abundance of phase '0' ->25.0 %[4]\nThe modal abundance of phase '255' ->75.0 %[12]\n",
				plugin.errorDisplay.getText());
		assertTrue(plugin.errorFrame.isShowing());
	}

	/**
	 * Starts on the image, makes a mask of its grey values from 100 up and runs the 2D size
	 * distribution on it; the shape mask it shows.
	 */
	ImagePlus sizeDistribution(ImagePlus imp) {
		start(imp);
		addSegment(100);
		extract(6, 0);
		measure(1, 1);
		finish();
		ImagePlus shapes = shown("Shape mask");
		// the job ends by running ImageJ's 3-3-2 RGB on the shape mask
		waitFor(() -> !shapes.getProcessor().isDefaultLut() && !IJ.macroRunning());
		return shapes;
	}

	/** The 2D size distribution labels the objects of a mask's slice and counts them. */
	@Test
	public void sizeDistributionLabelsObjects() {
		// Columns 2-3 and 6-7 hold 200, giving two objects of 2 x 4 = 8 pixels and 40 - 16 = 24
		// background pixels.
		ImagePlus shapes = sizeDistribution(stack(10, 4, 2, 10, 200, 10, 200, 10));
		assertEquals(0, shapes.getProcessor().getPixel(0, 0));
		// Background keeps 0, and the second object's label is twice the first's.
		assertEquals(13108, shapes.getProcessor().getPixel(2, 3));
		assertEquals(26216, shapes.getProcessor().getPixel(7, 0));
		assertEquals("SHAPE MASK DATA (Cluster index ; Phase ; No of Voxels)\n0 ; 0 ; 24\n13108 ; 255 ; 8\n26216 ; 255 ; 8\n",
				plugin.errorDisplay.getText());
	}

	/**
	 * Each run of a row gets its own label, the last column's too, so objects at a row's
	 * end and at the next row's start stay apart, and one in the last column is no background.
	 */
	@Test
	public void sizeDistributionKeepsRowEndsApart() {
		// The blocks are columns 4-5 of row 0, columns 0-1 of row 1 and column 5 of row 2, so 5
		// object pixels and 13 background remain.
		sizeDistribution(ExtractionTest.blocks(6, 3, 4, 0, 2, 1, 0, 1, 2, 1, 5, 2, 1, 1));
		assertEquals("SHAPE MASK DATA (Cluster index ; Phase ; No of Voxels)\n0 ; 0 ; 13\n13108 ; 255 ; 2\n26216 ; 255 ; 2\n39324 ; 255 ; 1\n",
				plugin.errorDisplay.getText());
	}

	/** The 2D size distribution's checked mistake: a threshold segment is no mask. */
	@Test
	public void sizeDistributionRequiresMask() {
		start(stack(10, 4, 2, 10, 200));
		addSegment(100);
		int jobs = plugin.progressStatus.size();
		// A threshold segment is refused before any job is queued, so the job count stays the
		// same.
		assertEquals("Mask required to perform object detection", answer(() -> measure(1, 0), "OK"));
		assertEquals(jobs, plugin.progressStatus.size());
	}

	/**
	 * A stack with a left half at 20 and a right half at 120, each holding a 3x4 block at 220; a
	 * k-means mask of the whole range (left 128, right and blocks 255) and a mask of the blocks.
	 */
	void startWithPhaseMasks() {
		// The left half (columns 0 to 7) holds 20 and the right half 120; blocks at 220 fill
		// columns 2-4 and 11-13 of rows 2 to 5.
		ImagePlus imp = stack(16, 8, 2, 20, 120);
		for (int z = 1; z <= 2; z++)
			for (int x = 2; x < 14; x++)
				for (int y = 2; y < 6; y++)
					if (x < 5 || x > 10)
						imp.getStack().getProcessor(z).putPixel(x, y, 220);
		startWithPhaseMasks(imp);
	}

	/** Starts on the image and makes the k-means mask of the whole range and the blocks' mask. */
	void startWithPhaseMasks(ImagePlus imp) {
		start(imp);
		// The segment from 5 is entry 0 and the one from 200 is entry 1; k-means of entry 0
		// becomes entry 2, the converted Blocks entry 3.
		addSegment(5);
		addSegment(200);
		rename(1, "Blocks");
		extract(0, 0);
		rename(2, "Phases");
		extract(6, 1);
	}

	/** Each block of the secondary mask takes the primary phase around it. */
	@Test
	public void interPhaseGivesBlocksTheSurroundingPhase() {
		startWithPhaseMasks();
		// Primary entry 2 and secondary entry 3; the result becomes entry 4.
		measure(4, 2, 3);
		finish();
		assertEquals("Inter-phase Image", plugin.segmentTreeLevel2.getChildAt(4).toString());
		// The left block takes the 128 of the 20 half, the right block the 255 of the 120 half.
		int[] expected = { 0, 0, 128, 128, 128, 0, 0, 0, 0, 0, 0, 255, 255, 255, 0, 0 };
		for (int z = 1; z <= 2; z++) {
			assertArrayEquals(expected, maskRow(4, z, 3));
			assertArrayEquals(new int[16], maskRow(4, z, 7));
		}
	}

	/**
	 * A block with no primary phase around it stays 0, and the block after it still takes
	 * one phase as a whole, the one nearest the mean of its pixels' votes (three of its five
	 * columns lie at 20, two at 120).
	 */
	@Test
	public void interPhaseSkipsBlockWithoutPrimaryPhase() {
		ImagePlus imp = stack(16, 12, 2, 20, 120);
		for (int z = 1; z <= 2; z++)
			for (int x = 0; x < 16; x++)
				for (int y = 2; y < 12; y++) {
					// Above row 6 a block spans columns 5 to 9; rows 8 to 11 are zeroed except a
					// block at columns 1-2 of rows 9-10.
					boolean block = y < 6 ? x >= 5 && x < 10 : y >= 9 && y < 11 && x >= 1 && x < 3;
					if (block || y >= 8)
						imp.getStack().getProcessor(z).putPixel(x, y, block ? 220 : 0);
				}
		startWithPhaseMasks(imp);
		measure(4, 2, 3);
		finish();
		// The upper block's five columns all take 128, since three of them lie in the 20 half.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 128, 128, 128, 128, 128, 0, 0, 0, 0, 0, 0 }, maskRow(4, 2, 3));
		// The lower block, surrounded by zeros, stays 0.
		assertArrayEquals(new int[16], maskRow(4, 2, 9));
	}

	/**
	 * Inter-Phase Distribution's checked mistakes: the primary needs exactly two phases, the
	 * secondary one.
	 */
	@Test
	public void interPhaseRejectsWrongPhaseCounts() {
		startWithPhaseMasks();
		// Entry 3, the one-phase block mask, is given as primary first; then entry 2, the
		// two-phase mask, is given as secondary.
		assertEquals("The Primary mask must have only two phases ", answer(() -> measure(4, 3, 3), "OK"));
		assertEquals("The Secondary mask must have just one phase ", answer(() -> measure(4, 2, 2), "OK"));
	}
}
