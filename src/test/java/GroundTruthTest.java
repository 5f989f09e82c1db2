/*
 * Tests the Ground Truth frame: registering a label image as training entries, and comparing a
 * mask slice with it through the mapping table. openGroundTruth starts the stack, shows the label
 * image and fills the frame's choices. register() and process() click a button and return the
 * message of the dialog they answer with OK. Later label images are shown first and the frame is
 * opened again before they are picked.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import org.junit.Test;

/** Ground truth. */
public class GroundTruthTest extends PluginTest {

	/**
	 * Starts on a 2-slice stack of grey values 20, 40, 120, 140 (one per two columns), shows the
	 * ground truth gt (label 1 on the left half, 2 on the right) and opens the Ground Truth frame
	 * with gt and the stack chosen and slice typed.
	 */
	void openGroundTruth(ImagePlus gt, String slice) {
		// Eight columns and four levels put each grey value in two columns.
		start(stack(8, 2, 2, 20, 40, 120, 140));
		gt.show();
		click(button(plugin.mainFrame, "<html>Ground Truth"));
		assertTrue(plugin.groundTruthFrame.isShowing());
		plugin.groundCombo.setSelectedItem(gt.getTitle());
		plugin.maskCombo.setSelectedItem(image.getTitle());
		plugin.sliceData.setText(slice);
	}

	static ImagePlus labels(String title, int w, int... labels) {
		// Two rows, one slice, and the labels spread across the columns as grey values.
		ImagePlus imp = stack(w, 2, 1, labels);
		imp.setTitle(title);
		return imp;
	}

	String register() {
		return answer(() -> click(button(plugin.groundTruthFrame, "Register")), "OK");
	}

	/** Register makes a training entry of each phase, with its mean and variance. */
	@Test
	public void registerMakesTrainingEntries() {
		// Label 1 covers grey values 20 and 40, label 2 covers 120 and 140, and slice 2 holds the
		// same values as slice 1.
		openGroundTruth(labels("gt", 8, 1, 2), "2");
		click(button(plugin.groundTruthFrame, "Register"));
		assertEquals("Phase: 0->(avg pixel: 30.0)", plugin.densityTreeLevel2.getChildAt(0).toString());
		assertEquals("Phase: 1->(avg pixel: 130.0)", plugin.densityTreeLevel2.getChildAt(1).toString());
		assertEquals(130.0, plugin.densityDataPixel.get(1), 0);
		// Values 20 and 40 lie 10 either side of their mean 30, so the variance is (100 + 100) / 2
		// = 100.
		assertEquals(100.0, plugin.densityVariance.get(0), 0);
		// Entries are named from phase 0, and the second entry's density value is 1.0.
		assertEquals(1.0, plugin.densityDataValue.get(1), 0);
		assertFalse(plugin.groundTruthFrame.isShowing());
	}

	/** Register's checked mistakes each give their message and add no entry. */
	@Test
	public void registerRejectsMistakes() {
		openGroundTruth(labels("gt", 8, 1, 2), "two");
		assertEquals("The slice number must be an integer", register());
		plugin.sliceData.setText("3");
		// Slice 3 is past the stack's two slices.
		assertEquals("The slice number invalid", register());
		labels("wide", 10, 1, 2).show();
		click(button(plugin.mainFrame, "<html>Ground Truth"));
		plugin.groundCombo.setSelectedItem("wide");
		plugin.maskCombo.setSelectedItem(image.getTitle());
		plugin.sliceData.setText("1");
		// The label image is 10 pixels wide against the stack's 8.
		assertEquals("The slice dimensions donot match", register());
		labels("many", 8, 1, 2, 3, 4, 5, 6, 7, 8).show();
		click(button(plugin.mainFrame, "<html>Ground Truth"));
		plugin.groundCombo.setSelectedItem("many");
		plugin.maskCombo.setSelectedItem(image.getTitle());
		// Eight labels, one per column, are more phases than Register accepts.
		assertEquals("Total phases exceeded", register());
		// None of the four rejected attempts added an entry.
		assertEquals(0, plugin.densityTreeLevel2.getChildCount());
		assertTrue(plugin.densityDataPixel.isEmpty());
	}

	/**
	 * Process compares the mask slice with the ground truth through the mapping table,
	 * paints an Error image and lists the error per phase.
	 */
	@Test
	public void processComparesMaskWithGroundTruth() {
		ImagePlus gt = labels("gt", 8, 1, 2);
		openGroundTruth(gt, "1");
		// the mask says 128 on columns 0-2 and 255 on 3-7, so column 3 of phase 1 is wrong
		ImageProcessor mask = image.getStack().getProcessor(1);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 2; y++)
				mask.putPixel(x, y, x < 3 ? 128 : 255);
		// The table pairs ground-truth label 1 with mask value 128 and label 2 with 255.
		String[] table = { "1", "128", "2", "255" };
		for (int i = 0; i < 2; i++) {
			plugin.gtData[i].setText(table[2 * i]);
			plugin.maskData[i].setText(table[2 * i + 1]);
		}
		click(button(plugin.groundTruthFrame, "Process"));
		ImageProcessor error = shown("Error image").getProcessor();
		// Correct pixels show as grey or white; column 3, where label 1 meets mask 255, gets a
		// different colour.
		assertEquals(0x808080, error.getPixel(0, 0) & 0xffffff);
		assertEquals(16744228, error.getPixel(3, 1) & 0xffffff);
		assertEquals(0xffffff, error.getPixel(7, 0) & 0xffffff);
		assertTrue(plugin.errorFrame.isShowing());
		// The two wrong pixels of column 3 out of the slice's 16 give 2 / 16 = 12.5 % for phase
		// 255; columns 0 to 2 agree, so phase 128 has 0 %.
		assertEquals(" The error val of phase '128'=0.0 %\nThe error val of phase '255'=12.5 %\n",
				plugin.errorDisplay.getText());
	}

	/** Process's checked mistakes each give their message and paint no Error image. */
	@Test
	public void processRejectsMistakes() {
		openGroundTruth(labels("gt", 8, 1, 2), "x");
		plugin.gtData[0].setText("1");
		plugin.maskData[0].setText("20");
		// The slice field is checked before the table, which is already filled.
		assertEquals("The slice number must be an integer", process());
		plugin.sliceData.setText("1");
		plugin.gtData[0].setText("one");
		// With "one" in its only row, the table has no usable pair.
		assertEquals("The mapping table is empty", process());
		plugin.gtData[0].setText("1");
		labels("wide", 10, 1, 2).show();
		click(button(plugin.mainFrame, "<html>Ground Truth"));
		plugin.groundCombo.setSelectedItem("wide");
		plugin.maskCombo.setSelectedItem(image.getTitle());
		assertEquals("The slice dimensions donot match", process());
		assertNull(ij.WindowManager.getImage("Error image"));
	}

	String process() {
		return answer(() -> click(button(plugin.groundTruthFrame, "Process")), "OK");
	}

	/** Clear empties the mapping table. */
	@Test
	public void clearEmptiesMappingTable() {
		openGroundTruth(labels("gt", 8, 1, 2), "1");
		plugin.gtData[0].setText("1");
		plugin.maskData[6].setText("255");
		click(button(plugin.groundTruthFrame, "Clear"));
		// Clear empties every field up to totalGTfields, including row 6 filled above.
		for (int i = 0; i < plugin.totalGTfields; i++) {
			assertEquals("", plugin.gtData[i].getText());
			assertEquals("", plugin.maskData[i].getText());
		}
	}
}
