import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * This plug-in filter detects different phases in a 3-d image stack by
 * histogram thresholding, computes the porosity of the thresholded phases and
 * analyses the shapes of their contiguous regions.
 */
public class PhaseQuant_ implements PlugInFilter {

	ImagePlus currentImage;
	ImageStack currentStack;
	ImageStack maskStack;
	// JTextArea for error messages.
	JTextArea errorDisplay;
	// JFrame for error messages.
	JFrame errorFrame;
	// Main JFrame of the plugin.
	JFrame mainFrame;
	JComboBox measurementList1;
	// A vector of masks.
	Vector<ImagePlus> thresholdMasks = new Vector<ImagePlus>();
	int progress = 0;
	Vector<Integer> progressVal = new Vector<Integer>();
	Vector<Boolean> progressStatus = new Vector<Boolean>();
	// Vector for storing histogram minimum threshold values.
	Vector<Double> histogramMinThreshold = new Vector<Double>();
	// Vector For storing histogram maximum threshold values.
	Vector<Double> histogramMaxThreshold = new Vector<Double>();

	/**
	 * This class computes the porosity of the given phase of a given image.
	 */
	class Porosity {

		ImageCalculator ic;
		ImagePlus ip1;
		ImagePlus ip2;
		ImagePlus ip3;
		int progIndex;
		ImageStack maskStack;
		ImageProcessor tempProcessor1;
		ImageProcessor tempProcessor2;
		ImageProcessor tempProcessor3;
		int index;
		int flag;
		int measurementIndex, option;
		int startIndex, endIndex;
		boolean isMask;
		double minThres;

		double maxThres;

		/*
		 * Reads the threshold range of the measurement when it is not a mask and
		 * computes the porosity of the slices startIndex..endIndex into maskStack.
		 * Inputs:
		 * 
		 * 1:ImageStack maskStack: The stack receiving the result for each slice.
		 * 2:int progIndex: The progressbar progress index associated with this
		 * function. 3:int startIndex, 4:int endIndex: The first and last slice to
		 * process. 5:boolean isMask: Whether the phase is taken from a threshold mask.
		 * 6:int measurementIndex: The index of the measurement.
		 */
		Porosity(ImageStack maskStack, int progIndex, int startIndex, int endIndex, boolean isMask,
				int measurementIndex) {
			this.maskStack = maskStack;
			this.measurementIndex = measurementIndex;
			this.progIndex = progIndex;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.isMask = isMask;
			ic = new ImageCalculator();
			if (isMask == false) {
				// measurementIndex must be a valid index into both threshold vectors.
				minThres = histogramMinThreshold.get(measurementIndex);
				maxThres = histogramMaxThreshold.get(measurementIndex);
				// Allocated once and reused for every slice; each pixel is overwritten in the
				// loop, so the initial fill does not matter.
				tempProcessor2 = NewImage
						.createByteImage("New Image", currentStack.getWidth(), currentStack.getHeight(), 1, 2)
						.getProcessor();
			}
			// The whole computation runs inside the constructor; its result lives only in
			// maskStack.
			computeNewPorosity();
			progress = currentStack.getSize();
			// progIndex must already exist in progressVal and progressStatus, since set does not
			// grow a Vector.
			progressVal.set(progIndex, endIndex - startIndex);
			// false marks the task at progIndex as finished.
			progressStatus.set(progIndex, false);
		}

		/**
		 * Porosity calculation algorithm for the remaining phases. Instead of
		 * computation, we fill holes and then apply arithmetic on the hole-filled
		 * binary mask and the actual mask.
		 */
		void computeNewPorosity() {
			// ImageStack slices are numbered from 1, and endIndex is included.
			for (int index = this.startIndex; index <= endIndex; index++) {
				progressVal.set(progIndex, index - startIndex);
				if (isMask == true) {
					tempProcessor2 = thresholdMasks.get(measurementIndex).getStack().getProcessor(index);
				} else {
					tempProcessor1 = currentImage.getStack().getProcessor(index);
					for (int x = 0; x < currentStack.getWidth(); x++) {
						for (int y = 0; y < currentStack.getHeight(); y++) {
							// The range is inclusive: with minThres 50 and maxThres 100, values 50
							// and 100 become 255 and 101 becomes 0.
							if (tempProcessor1.getPixel(x, y) < minThres
									|| tempProcessor1.getPixel(x, y) > maxThres) {
								tempProcessor2.putPixel(x, y, 0);
							} else
								tempProcessor2.putPixel(x, y, 255);
						}
					}
				}
				// Fill Holes changes ip1 in place, so the copy keeps tempProcessor2 as the
				// unfilled mask needed for the subtraction below.
				tempProcessor1 = tempProcessor2.duplicate();
				tempProcessor3 = maskStack.getProcessor(index);
				progressVal.set(progIndex, index - startIndex);
				tempProcessor1.invert();
				// When isMask is true this processor belongs to the stored threshold mask, so the
				// inversion changes that mask slice.
				tempProcessor2.invert();
				ip1 = new ImagePlus("one", tempProcessor1);
				IJ.run(ip1, "Fill Holes", "");
				for (int x = 0; x < currentStack.getWidth(); x++) {
					for (int y = 0; y < currentStack.getHeight(); y++) {
						// Pixels that Fill Holes left unchanged give 0; only pixels it changed
						// give a nonzero difference, e.g. 255 - 0 = 255.
						tempProcessor3.putPixel(x, y, tempProcessor2.getPixel(x, y) - tempProcessor1.getPixel(x, y));
					}
				}
			}
		}

		/**
		 * Porosity calculation algorithm for the main phases.
		 */
		void computePorosity() {
			Vector vector = new Vector();
			for (int slice = this.startIndex; slice <= endIndex; slice++) {
				if (isMask) {
					// The mask here comes from the current selection of measurementList1, not from
					// measurementIndex.
					tempProcessor2 = thresholdMasks.get(measurementList1.getSelectedIndex()).getStack()
							.getProcessor(slice);
				} else {
					tempProcessor1 = currentImage.getStack().getProcessor(slice);
					for (int x = 0; x < currentStack.getWidth(); x++) {
						for (int y = 0; y < currentStack.getHeight(); y++) {
							if (tempProcessor1.getPixel(x, y) < minThres || tempProcessor1.getPixel(x, y) > maxThres) {
								tempProcessor2.putPixel(x, y, 0);
							} else
								tempProcessor2.putPixel(x, y, 255);
						}
					}
				}
				tempProcessor3 = maskStack.getProcessor(slice);
				progress = slice;
				progressVal.set(progIndex, slice - startIndex);
				for (int x = 0; x < currentStack.getWidth(); x++) {
					for (int y = 0; y < currentStack.getHeight(); y++) {
						progress = x * currentStack.getHeight() + y;
						if (tempProcessor2.getPixel(x, y) == (float) 0) {
							vector.removeAllElements();
							vector.add(1);
							// flag is set to 0 only here, so once one walk reaches the image
							// border, none of the later directions add an entry either.
							index = flag = 0;
							do {
								if (x + index >= currentStack.getWidth()) {
									flag = 1;
									break;
								}
								++index;
							} while (flag == 0 && tempProcessor2.getPixel(x + index, y) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (y + index >= currentStack.getHeight()) {
									flag = 1;
									break;
								}
							} while (flag == 0 && tempProcessor2.getPixel(x, y + index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (x - index < 0) {
									flag = 1;
									break;
								}
							} while (flag == 0 && tempProcessor2.getPixel(x - index, y) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (y - index < 0) {
									flag = 1;
									break;
								}
							} while (flag == 0 && tempProcessor2.getPixel(x, y - index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (x + index >= currentStack.getWidth() || y + index >= currentStack.getHeight()) {
									flag = 1;
									break;
								}
							} while (flag == 0
									&& tempProcessor2.getPixel(x + index, y + index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (x - index < 0 || y - index < 0) {
									flag = 1;
									break;
								}
							} while (flag == 0
									&& tempProcessor2.getPixel(x - index, y - index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (x - index < 0 || y + index >= currentStack.getHeight()) {
									flag = 1;
									break;
								}
							} while (flag == 0
									&& tempProcessor2.getPixel(x - index, y + index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							index = 0;
							do {
								++index;
								if (x + index >= currentStack.getWidth() || y - index < 0) {
									flag = 1;
									break;
								}
							} while (flag == 0
									&& tempProcessor2.getPixel(x + index, y - index) == tempProcessor2.getPixel(x, y));
							if (flag == 0)
								vector.add(1);
							// The vector starts with one entry and each of the eight directions
							// adds one, so 9 means that from this zero pixel every direction meets
							// a different value before the border; only then does the output pixel
							// become 255.
							if (vector.size() == 9) {
								tempProcessor3.putPixel(x, y, 255);
							} else
								tempProcessor3.putPixel(x, y, 0);
						} else
							tempProcessor3.putPixel(x, y, 0);
					} // y for loop
				} // x for loop
			} // z for loop
		}// Porosity method
	}// Porosity class

	/**
	 * This class computes the data necessary for the detection of different shapes
	 * in the given image and their measurements.
	 */
	class ShapeDetecter {
		int sliceNumber;
		ImageProcessor tempProcessor1;
		/**
		 * Indexed as [row][col], the reverse of getPixel(col, row).
		 */
		long[][] arr;
		int curCol, progIndex, measurementIndex;
		Vector<Vector> shapeVec;

		/*
		 * This constructor computes shape characteristics for all the voxels
		 * corresponding to the thresholded phases.
		 */
		ShapeDetecter(int progIndex, int measurementIndex) {
			this.progIndex = progIndex;
			this.measurementIndex = measurementIndex;
			curCol = 0;
			// This array has clusterID values telling us to which cluster each voxel
			// belongs to.
			arr = new long[currentStack.getHeight()][currentStack.getWidth()];
			// Labelling, colouring and display all run inside the constructor.
			findObjects();
			// Cleared only after colorCode has shown its results.
			progressStatus.set(progIndex, false);
		}

		/**
		 * Function used to label each unique contiguous region in the image, scanning
		 * from left to right. This ensures that all contiguous pixel clusters
		 * corresponding to different phases get discriminated as being different from
		 * one another. Pixels with the value zero are not included in the clusters.
		 * This is done by giving those pixels the label zero.
		 */
		void findObjects() {
			int label = 1;
			progress = (int) (currentStack.getSize() * 0.1);
			// getProcessor returns only the current slice of the mask, so regions are found in two
			// dimensions on that one slice.
			tempProcessor1 = thresholdMasks.get(this.measurementIndex).getProcessor();
			for (int row = 0; row < currentStack.getHeight(); row++) {
				// The last column gets no label in this pass; the horizontal pass below copies one
				// into it when it matches its left neighbour. Example: values 0 0 5 5 give labels
				// 1 1 2 and then 0.
				for (int col = 0; col < currentStack.getWidth() - 1; col++) {
					if (tempProcessor1.getPixel(col, row) == tempProcessor1.getPixel(col + 1, row)) {
						arr[row][col] = label;
					} else {
						arr[row][col] = label;
						label++;
					}
				}
			}
			// Assigning voxels corresponding to non threshold phases
			for (int row = 0; row < currentStack.getHeight(); row++) {
				for (int col = 0; col < currentStack.getWidth(); col++) {
					// Zero pixels get label 0 here, and the later passes copy labels only between
					// pixels of equal value, so background stays 0 from now on.
					if (tempProcessor1.getPixel(col, row) == (float) 0) {
						arr[row][col] = 0;
					}
				}
			}
			progress = (int) (currentStack.getSize() * 0.2);
			// Assigning the same label to two adjacent regions having same color value
			// vertically
			for (int row = 0; row < currentStack.getHeight() - 1; row++) {
				for (int col = 0; col < currentStack.getWidth(); col++) {
					if (tempProcessor1.getPixel(col, row + 1) == tempProcessor1.getPixel(col, row)) {
						arr[row + 1][col] = arr[row][col];
					}
				}
			}
			// Looking and combining two adjacent regions having the same color value
			// horizontally
			for (int row = 0; row < currentStack.getHeight(); row++) {
				for (int col = 0; col < currentStack.getWidth() - 1; col++) {
					if (tempProcessor1.getPixel(col + 1, row) == tempProcessor1.getPixel(col, row)) {
						arr[row][col + 1] = arr[row][col];
					}
				}
			}
			// Looking at the neighbours of the current voxel to check if a new contiguous
			// region has been found. If a contiguous region is found, then
			// neighbouring contiguous regions are combined to make a single contiguous
			// region.
			for (int row = 0; row < currentStack.getHeight(); row++) {
				for (int col = 0; col < currentStack.getWidth(); col++) {
					progressVal.set(progIndex, row * currentStack.getHeight() + col);
					progress = row * currentStack.getHeight() + col;
					// Offsets run over 1, 0 and -1 in both axes, covering the 3x3 neighbourhood;
					// the centre itself always has the same label and is skipped.
					for (int y = 1; y > -2; y--) {
						for (int x = 1; x > -2; x--) {
							// This try block is put in place because the neighbours of the current voxel
							// are read without checking for array index overflow.
							try {
								// Looking at the region the current voxel is in
								if (arr[row][col] != 0) {
									// Looking at the clusters neighbouring the current voxel's cluster
									if (arr[row - y][col - x] != arr[row][col]) {
										// Also check if the cluster identifiers belong to the same thresholded phase
										if (tempProcessor1.getPixel(col - x, row - y) == tempProcessor1.getPixel(col,
												row)) {
											// If both the above conditions are true, then the cluster identifier of
											// neighbouring cluster is remapped to the current cluster's identifier.
											long oldLabel = arr[row - y][col - x];
											long newLabel = arr[row][col];
											// Each merge rescans the whole array, so the cost
											// grows with the number of merges times the pixel
											// count.
											for (int i = 0; i < currentStack.getHeight(); i++)
												for (int j = 0; j < currentStack.getWidth(); j++)
													if (arr[i][j] == oldLabel)
														arr[i][j] = newLabel;
										}
									}
								}
							} catch (Exception ex) {
							}
						}
					}
				}
			}

			colorCode(); // Display shape data and colour each contiguous region
		} // findObjects

		/**
		 * Function used for detecting different objects and fills them with the same
		 * color while displaying the shape features of these regions.
		 */
		void colorCode() {
			int[] colors = new int[5];
			colors[0] = 0;
			// These five values are evenly spaced over the 16-bit range: 13107 × 5 = 65535.
			colors[1] = 13107;
			colors[2] = 26214;
			colors[3] = 39321;
			colors[4] = 52428;
			int counter = 0;
			int counter1 = 0;
			Vector vec = new Vector();
			Vector vec1 = new Vector();
			Vector vec2 = new Vector();
			Vector vec3 = new Vector();
			for (int row = 0; row < currentStack.getHeight(); row++) {
				for (int col = 0; col < currentStack.getWidth(); col++) {
					// vec holds each distinct label in scan order, vec1 the pixel value where it
					// first appears, vec2 its pixel count, vec3 its display value; all four share
					// one index. Label 0, if present, keeps display value 0.
					if (!vec.contains(arr[row][col])) {
						vec.add(arr[row][col]);
						vec2.add(1);
						vec1.add((int) tempProcessor1.getPixel(col, row));
						vec3.add(0);
					} else {
						counter = vec.indexOf(arr[row][col]);
						vec2.set(counter, (Integer) vec2.get(counter) + 1);
					}
				}
			}
			curCol = curCol + vec.size() + 1;
			counter = 0x00FFFF / vec.size();
			ImagePlus ip = NewImage.createShortImage("Shape mask", currentStack.getWidth(), currentStack.getHeight(), 1,
					1);
			for (int row = 0; row < currentStack.getHeight(); row++) {
				for (int col = 0; col < currentStack.getWidth(); col++) {
					counter = vec.indexOf(arr[row][col]);
					if (arr[row][col] == 0) {
						ip.getProcessor().putPixel(col, row, 0);
					} else {
						// counter is the position of the label in vec. Example: position 7 gives
						// colors[2] + 7 = 26221.
						ip.getProcessor().putPixel(col, row, colors[counter % 5] + counter);
						vec3.set(counter, colors[counter % 5] + counter);
					}
				}
			}
			errorFrame.setVisible(false);
			errorDisplay.setText(" ");
			errorDisplay.setText("SHAPE MASK DATA (Cluster index ; Phase ; No of Voxels)");
			errorDisplay.append("\n");
			for (int i = 0; i < vec3.size(); i++) {
				// The first column is the display value from vec3, not the label from arr.
				errorDisplay.append(vec3.get(i) + " ; " + vec1.get(i) + " ; " + vec2.get(i));
				errorDisplay.append("\n");
			}
			errorFrame.setLocationRelativeTo(mainFrame);
			errorFrame.setVisible(true);
			ip.show(); // display the result image
		}
	} // ShapeDetecter class end
}
