/*
 * Runs each Phase Segmentation method on small synthetic stacks and checks mask rows, the plugin's
 * lists and the log file. The first number passed to openExtraction or extract picks the method as
 * these tests use it: 0 k-means, 1 Parzen, 2 windowing, 3 Bayesian, 4 windowing with training, 5
 * reduce border, 6 convert to mask, 7 combine, 8 cluster analysis. The second number picks the
 * tree entry. maskRow reads a row of an entry's mask by entry, slice and row. rejected() answers
 * an error dialog and confirms that a refused Process adds neither a mask nor a job.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Phase segmentation and the log file. */
public class ExtractionTest extends PluginTest {

	/** With "Add Results to the Log File" ticked, a segmentation appends its results. */
	@Test
	public void segmentationResultsAreAppendedToLogFile() throws Exception {
		File log = File.createTempFile("phasequant", ".log");
		// The log already holds a line, so the test can show that results are appended rather than
		// overwriting it.
		Files.write(log.toPath(), "earlier run\n".getBytes());
		// Four levels across 20 columns give 5 columns each of 10, 20, 200 and 210.
		start(stack(20, 10, 2, 10, 20, 200, 210));
		addSegment(5);
		// as the Log File Location dialog leaves them: a directory ending in a separator, a name
		plugin.logDirectory = log.getParent() + File.separator;
		plugin.logFileName = log.getName();
		plugin.extractionLogCheck.setSelected(true);
		extract(0, 0);
		// The log is written after the click returns; the first line alone is 12 bytes, so a
		// length above 20 means results were appended.
		waitFor(() -> log.length() > 20);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("earlier run", lines.get(0));
		assertEquals("Kmeans clustering", lines.get(2));
		// The phase means are (10 + 20) / 2 = 15 and (200 + 210) / 2 = 205.
		assertEquals("Mean of phase 1 15.0", lines.get(4));
		assertEquals("Mean of phase 2 205.0", lines.get(7));
		assertEquals(10, lines.size());
	}

	/**
	 * With k-means picked and the log ticked but k-means not run, a measurement writes no
	 * k-means results and its progress frame closes.
	 */
	@Test
	public void jobEndsWhenTickedMethodHasNotRun() throws Exception {
		// The temporary log starts empty, so any k-means output would make its length non-zero.
		File log = File.createTempFile("phasequant", ".log");
		start(stack(4, 2, 2, 10, 150, 200, 200));
		addSegment(100);
		plugin.logDirectory = log.getParent() + File.separator;
		plugin.logFileName = log.getName();
		openExtraction(0, 0);
		plugin.extractionLogCheck.setSelected(true);
		// measure(0, 0) runs the modal abundance on the threshold segment, while the extraction
		// frame still has k-means picked and the log ticked.
		measure(0, 0);
		finish();
		// Polls every window until no showing frame titled Progress... remains, which proves the
		// job closed its progress frame.
		waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().equals("Progress..."))
					return false;
			return true;
		});
		assertEquals(0, log.length());
	}

	/** Process on the open Phase Segmentation frame, answered OK; the message it gave. */
	String rejected() {
		// Counts taken before the click are compared after it, so a rejected Process must leave
		// both lists unchanged.
		int masks = plugin.thresholdMasks.size();
		int jobs = plugin.progressStatus.size();
		String message = answer(() -> click(plugin.extractionProcess), "OK");
		assertEquals(masks, plugin.thresholdMasks.size());
		assertEquals(jobs, plugin.progressStatus.size());
		return message;
	}

	/** K-means splits a threshold segment into a two-phase "New Mask". */
	@Test
	public void kmeansSplitsSegmentIntoTwoPhases() {
		// Five columns, one per level; the segment from 5 leaves out the 2 in column 0.
		start(stack(5, 2, 2, 2, 10, 20, 200, 210));
		addSegment(5);
		extract(0, 0);
		assertEquals("New Mask", plugin.segmentTreeLevel2.getChildAt(1).toString());
		// The mask's entry in histogramMinThreshold holds 10000, not a grey level.
		assertEquals(10000, plugin.histogramMinThreshold.get(1), 0);
		// Column 0 (grey 2, outside the segment) is 0, 10 and 20 become 128, and 200 and 210
		// become 255.
		assertArrayEquals(new int[] { 0, 128, 128, 255, 255 }, maskRow(1, 2, 1));
		assertEquals(15, plugin.kmeans.mean1, 0);
		assertEquals(205, plugin.kmeans.mean2, 0);
	}

	/** K-means' checked mistakes: a mask cannot be segmented; a log needs a log file. */
	@Test
	public void kmeansRejectsMaskAndMissingLogFile() {
		start(stack(5, 2, 2, 2, 10, 20, 200, 210));
		addSegment(5);
		openExtraction(0, 0);
		// No log location has been set in this test, so ticking the log makes Process refuse.
		plugin.extractionLogCheck.setSelected(true);
		assertEquals("Please create a log file using options in the Toolbar", rejected());
		plugin.extractionLogCheck.setSelected(false);
		extract(6, 0);
		// Entry 1 is the mask made by the conversion just before, which k-means refuses.
		openExtraction(0, 1);
		assertEquals("Cannot segment mask", rejected());
	}

	/**
	 * Training entries on grey values 10 and 30 (mean 20) and on 200 and 220 (mean 210), both with
	 * variance 100, and a segment from about 5 up to the stack maximum 230.
	 */
	void startWithTraining(int... levels) {
		// One column per level and five rows, so each level fills a column on both slices.
		start(stack(levels.length, 5, 2, levels));
		// Finds the column of the first 200; in every call the next column holds 220.
		int x200 = 0;
		while (levels[x200] != 200)
			x200++;
		// Columns 0 and 1 hold 10 and 30, the first training entry.
		record("1", false, 0, 0, 1, 0);
		record("2", false, x200, 0, x200 + 1, 0);
		addSegment(5);
	}

	/** Runs a method with the two training entries. */
	void extractWithTraining(int method) {
		openExtraction(method, 0);
		// The second radio button switches to training data; combo indices 0 and 1 pick the
		// entries in the order they were recorded.
		plugin.trainingRadioButton2.setSelected(true);
		plugin.extractionTrainingCombo1.setSelectedIndex(0);
		plugin.extractionTrainingCombo2.setSelectedIndex(1);
		click(plugin.extractionProcess);
		finish();
	}

	/**
	 * Parzen windows sample each training range from its minimum in steps of 100, so 110
	 * is nearer the sample 200 than 10; the segment's bounds get 0.
	 */
	@Test
	public void parzenClassifiesByTrainingSamples() {
		startWithTraining(10, 30, 110, 200, 220, 230);
		extractWithTraining(1);
		// Column 2 (110) lies 100 from sample 10 and 90 from sample 200, so it takes 255; column 5
		// (230) is the segment's upper bound and gets 0.
		assertArrayEquals(new int[] { 128, 128, 255, 255, 255, 0 }, maskRow(1, 1, 2));
	}

	/** Parzen's checked mistake: it needs training data. */
	@Test
	public void parzenRequiresTrainingData() {
		startWithTraining(10, 30, 110, 200, 220, 230);
		openExtraction(1, 0);
		assertEquals("Training sequence required", rejected());
	}

	/** Bayesian decision gives each pixel the phase of the nearer training mean. */
	@Test
	public void bayesianClassifiesByTrainingMeans() {
		startWithTraining(10, 30, 110, 200, 220, 230);
		extractWithTraining(3);
		// Column 2 (110) lies 90 from mean 20 and 100 from mean 210, so with equal variances it
		// takes 128, unlike Parzen.
		assertArrayEquals(new int[] { 128, 128, 128, 255, 255, 0 }, maskRow(1, 1, 2));
	}

	/**
	 * Windowing-NN with training data leaves the pixels at 115, halfway between the means,
	 * to their nearest boundaries: the left one joins phase 128 and the right one 255.
	 */
	@Test
	public void windowingWithTrainingFillsUndecidedPixels() {
		// The 115 pair sits in columns 4 and 5; column 4 borders 30 (phase 128) and column 5
		// borders 200 (phase 255).
		startWithTraining(10, 30, 10, 30, 115, 115, 200, 220, 200, 220, 230, 230);
		extractWithTraining(4);
		assertArrayEquals(new int[] { 128, 128, 128, 128, 128, 255, 255, 255, 255, 255, 0, 0 }, maskRow(1, 1, 2));
	}

	/**
	 * Windowing-NN runs three-cluster k-means, then gives the middle cluster's pixels to
	 * their nearest boundaries.
	 */
	@Test
	public void windowingSplitsMiddleClusterByNearestBoundaries() {
		start(stack(7, 5, 2, 20, 20, 120, 120, 220, 220, 230));
		addSegment(5);
		extract(2, 0);
		// The 120 in column 2 borders the 20s and takes 128, the one in column 3 borders the 220s
		// and takes 255, and the 230 maximum gets 0.
		assertArrayEquals(new int[] { 128, 128, 128, 255, 255, 255, 0 }, maskRow(1, 1, 2));
	}

	/**
	 * Three-cluster k-means goes on until both boundaries settle. Here the lower one
	 * settles at once and the upper one moves from 133 to 158, so 140 falls between the
	 * boundaries and joins the phase of its nearer neighbours.
	 */
	@Test
	public void windowingWaitsForBothBoundaries() {
		start(stack(6, 5, 2, 20, 120, 120, 140, 180, 200));
		addSegment(5);
		extract(2, 0);
		// The two 120s stay with 20 in phase 128, 140 ends as 255 with 180, and 200, the maximum,
		// is 0.
		assertArrayEquals(new int[] { 128, 128, 128, 255, 255, 0 }, maskRow(1, 1, 2));
	}

	/** A 2-slice stack of grey value 10 with the given rectangles (x, y, w, h) at 200. */
	static ImagePlus blocks(int w, int h, int... rects) {
		// Every pixel starts at 10 on both slices.
		ImagePlus imp = stack(w, h, 2, 10);
		for (int z = 1; z <= 2; z++)
			for (int r = 0; r < rects.length; r += 4)
				for (int x = rects[r]; x < rects[r] + rects[r + 2]; x++)
					for (int y = rects[r + 1]; y < rects[r + 1] + rects[r + 3]; y++)
						imp.getStack().getProcessor(z).putPixel(x, y, 200);
		return imp;
	}

	/** Reduce border clears the given number of edge layers of a mask. */
	@Test
	public void reduceBorderPeelsLayers() {
		// A 6x6 block covers columns and rows 2 to 7.
		start(blocks(10, 10, 2, 2, 6, 6));
		addSegment(100);
		extract(6, 0);
		openExtraction(5, 1);
		plugin.borderData.setText("1");
		click(plugin.extractionProcess);
		finish();
		// One layer peeled from 2 to 7 leaves columns 3 to 6 on row 4, and row 2, the block's top
		// edge, clears entirely.
		assertArrayEquals(new int[] { 0, 0, 0, 255, 255, 255, 255, 0, 0, 0 }, maskRow(1, 2, 4));
		assertArrayEquals(new int[10], maskRow(1, 1, 2));
	}

	/**
	 * Reduce border's checked mistakes: a threshold segment is no mask; layers must be an
	 * integer.
	 */
	@Test
	public void reduceBorderRejectsSegmentAndBadLayers() {
		start(blocks(10, 10, 2, 2, 6, 6));
		addSegment(100);
		extract(6, 0);
		// Entry 0 is the threshold segment, entry 1 the mask.
		openExtraction(5, 0);
		plugin.borderData.setText("1");
		assertEquals("Mask required", rejected());
		openExtraction(5, 1);
		plugin.borderData.setText("one");
		assertEquals("The number of layers must be an integer", rejected());
	}

	/** Convert to mask gives 255 inside the segment's range, bounds included. */
	@Test
	public void convertMaskMarksSegmentRange() {
		// Columns hold 10, 150, 200 and 200, and the segment from 100 takes in 150 and 200; 200 is
		// the segment's top bound and still gets 255.
		start(stack(4, 2, 2, 10, 150, 200, 200));
		addSegment(100);
		extract(6, 0);
		assertEquals("New Mask", plugin.segmentTreeLevel2.getChildAt(1).toString());
		assertArrayEquals(new int[] { 0, 255, 255, 255 }, maskRow(1, 2, 1));
	}

	/**
	 * Combine mask keeps a third of the first mask where it is set and adds half of the
	 * second elsewhere.
	 */
	@Test
	public void combineMaskMergesTwoMasks() {
		// Columns hold 2, 10, 150 and 200; the segments from 100 and from 5 become entries 0 and
		// 1.
		start(stack(4, 2, 2, 2, 10, 150, 200));
		addSegment(100);
		addSegment(5);
		// the lists pick entries by name, so a user names the tree's entries apart
		rename(1, "Low");
		// Converts the segment from 100 into entry 2, which is then renamed Mask A; converting Low
		// adds entry 3.
		extract(6, 0);
		rename(2, "Mask A");
		extract(6, 1);
		openExtraction(7, 0);
		plugin.extractionCombList1.setSelectedIndex(2);
		plugin.extractionCombList2.setSelectedIndex(3);
		click(plugin.extractionProcess);
		finish();
		// Mask A is set in columns 2 and 3, giving 255 / 3 = 85; Low adds column 1 alone, giving
		// 255 / 2 = 127 by integer division; column 0 is in neither.
		assertArrayEquals(new int[] { 0, 127, 85, 85 }, maskRow(4, 1, 0));
	}

	/** Combine mask's checked mistake: both entries must be masks. */
	@Test
	public void combineMaskRequiresMasks() {
		start(stack(4, 2, 2, 2, 10, 150, 200));
		addSegment(100);
		extract(6, 0);
		openExtraction(7, 0);
		// Indices 0 and 1 are the threshold segment and its mask, so the first choice is no mask.
		plugin.extractionCombList1.setSelectedIndex(0);
		plugin.extractionCombList2.setSelectedIndex(1);
		assertEquals("Mask required", rejected());
	}

	/**
	 * Cluster Analysis gives the replacement value to the clusters of a phase no larger
	 * than the volume, over the stack; Preview shows the same on the current slice only.
	 */
	@Test
	public void clusterAnalysisReplacesSmallClusters() {
		// A 5x5 block at columns and rows 1 to 5 and a 2x1 block at columns 9 and 10 of row 3,
		// both at 200 on both slices.
		start(blocks(12, 8, 1, 1, 5, 5, 9, 3, 2, 1));
		addSegment(100);
		extract(6, 0);
		openExtraction(8, 1);
		plugin.phaseData.setText("255");
		plugin.sizeData.setText("3");
		plugin.repData.setText("128");
		click(button(plugin.extractionFrame, "Preview"));
		ImagePlus preview = shown("Preview");
		assertEquals(128, preview.getProcessor().getPixel(9, 3));
		assertEquals(255, preview.getProcessor().getPixel(3, 3));
		// The preview leaves the mask itself at 255.
		assertEquals(255, maskRow(1, 1, 3)[9]);
		click(plugin.extractionProcess);
		finish();
		for (int z = 1; z <= 2; z++)
			assertArrayEquals(new int[] { 0, 255, 255, 255, 255, 255, 0, 0, 0, 128, 128, 0 }, maskRow(1, z, 3));
	}

	/** Cluster Analysis' checked mistakes: phase, volume and replacement must be integers. */
	@Test
	public void clusterAnalysisRejectsNonIntegers() {
		start(blocks(12, 8, 9, 3, 2, 1));
		addSegment(100);
		extract(6, 0);
		// Each row spoils one field, in the order phase, volume, replacement.
		String[][] fields = { { "a", "3", "128" }, { "255", "b", "128" }, { "255", "3", "c" } };
		String[] messages = { "The phase value must be an integer", "The volume must be an integer",
				"The replacement value must be an integer" };
		for (int i = 0; i < 3; i++) {
			openExtraction(8, 1);
			plugin.phaseData.setText(fields[i][0]);
			plugin.sizeData.setText(fields[i][1]);
			plugin.repData.setText(fields[i][2]);
			assertEquals(messages[i], answer(() -> click(plugin.extractionProcess), "OK"));
			finish();
			// Every rejection leaves the small block unreplaced.
			assertEquals(255, maskRow(1, 1, 3)[9]);
		}
	}
}
