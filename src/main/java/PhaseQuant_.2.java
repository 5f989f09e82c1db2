import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class PhaseQuant_ implements PlugInFilter {

	ImagePlus currentImage;
	ImageProcessor currentIP;

	JFrame mainFrame;
	JTextArea textFieldDensityDisplay;
	JTextField textFieldDensityValue;
	JFrame densityFrame;
	JRadioButton densityRadio;
	/**
	 * Each record adds one element to each of these lists, in the order the entries were recorded.
	 */
	Vector<Double> densityDataValue = new Vector<Double>();
	Vector<Double> densityDataPixel = new Vector<Double>();
	Vector<Double> densityVariance = new Vector<Double>();
	Vector<Integer> densityHistLocation = new Vector<Integer>();
	Vector<Integer> densityPixelStorage = new Vector<Integer>();
	Vector<Double> densityPixelMin = new Vector<Double>();
	Vector<Double> densityPixelMax = new Vector<Double>();
	Vector<Boolean> densityStatus = new Vector<Boolean>();
	Vector<Double> histogramMinThreshold = new Vector<Double>();
	Vector<Double> histogramMaxThreshold = new Vector<Double>();
	Vector<ImagePlus> thresholdMasks = new Vector<ImagePlus>();
	Vector<DensityGraphLabel> graphLabels = new Vector<DensityGraphLabel>();
	DefaultMutableTreeNode segmentTreeLeve12;
	double averagePixelValue = 0;
	/**
	 * pixelCount, cumulativePixelValue and densityPixelStorage collect samples for one pending
	 * entry. They are used on record and reset on clear.
	 */
	int pixelCount = 0;
	double cumulativePixelValue = 0;
	double density;
	JTree segmentTree;
	HistogramDrawPanel histogramDrawPanel;
	Runtime r;

	/**
	 * Hides instead of closing, so the ImagePlus kept in thresholdMasks can be shown again later.
	 */
	public class WindowsCloseEventListener extends WindowAdapter {
		ImagePlus imagePlus;

		public WindowsCloseEventListener(ImagePlus imagePlus) {
			this.imagePlus = imagePlus;
		}

		public void windowClosing(WindowEvent e) {
			imagePlus.hide();
		}
	}

	class SegmentRemoveAction implements ActionListener {
		JFrame currentFrame;
		DefaultMutableTreeNode currentNode;
		DefaultMutableTreeNode selectedNode = null;
		DefaultTreeModel currentModel = null;
		JTree currentTree = null;

		public SegmentRemoveAction(JFrame currentFrame,
				DefaultMutableTreeNode currentNode,
				DefaultTreeModel currentModel, JTree currentTree) {
			this.currentFrame = currentFrame;
			this.currentNode = currentNode;
			this.currentModel = currentModel;
			this.currentTree = currentTree;
		}

		public void actionPerformed(ActionEvent event) {
			int answer = JOptionPane.showConfirmDialog(currentFrame,
					"Do you want to remove segment?", "Confirm",
					JOptionPane.YES_NO_OPTION);
			switch (answer) {
			case JOptionPane.OK_OPTION:
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) currentTree
						.getLastSelectedPathComponent();
				if (selectedNode != null && selectedNode.isLeaf()) {
					int[] idList = WindowManager.getIDList();
					for (int i = 0; i < idList.length; i++) {
						// Every image window except the one being analysed is hidden.
						if (idList[i] != currentImage.getID()) {
							WindowManager.getImage(idList[i]).hide();
						}
					}
					// The index must be read before removeNodeFromParent below; once the node is
					// detached, getIndexOfChild returns -1. Each call removes by position, so the
					// three lists stay aligned with the remaining children.
					histogramMinThreshold.remove(currentModel.getIndexOfChild(
							currentNode, selectedNode));
					histogramMaxThreshold.remove(currentModel.getIndexOfChild(
							currentNode, selectedNode));
					try {
						thresholdMasks.remove(currentModel.getIndexOfChild(
								currentNode, selectedNode));
						r.gc();
					} catch (Exception e2) {

					}
					currentModel.removeNodeFromParent(selectedNode);
				}
				// Moving the selection back to segmentTreeLeve12 fires the selection listener on a
				// non-leaf node.
				segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12
						.getPath()));
				segmentTree.scrollPathToVisible(new TreePath(segmentTreeLeve12
						.getPath()));
				currentIP.resetThreshold();
				currentImage.updateAndDraw();
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			default:
				break;
			}
		}

	}

	class TreeSegmentSelectionListener implements TreeSelectionListener {
		DefaultTreeModel currentModel = null;
		DefaultMutableTreeNode currentNode;

		TreeSegmentSelectionListener(DefaultMutableTreeNode currentNode,
				DefaultTreeModel currentModel) {
			this.currentModel = currentModel;
			this.currentNode = currentNode;
		}

		public void valueChanged(TreeSelectionEvent e) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) segmentTree
					.getLastSelectedPathComponent();


			if (selectedNode != null && selectedNode.isLeaf()) {
				// Both thresholds equal to 10000 marks an entry that is shown through its stored
				// mask image rather than as a threshold range on the current image.
				if (histogramMinThreshold.get(currentModel.getIndexOfChild(
						currentNode, selectedNode)) == 10000
						&& histogramMaxThreshold.get(currentModel
								.getIndexOfChild(currentNode, selectedNode)) == 10000) {
					int answer = JOptionPane.showConfirmDialog(mainFrame,
							"Do you want display the mask?", "Confirm",
							JOptionPane.YES_NO_OPTION);
					switch (answer) {
					case JOptionPane.OK_OPTION:
						thresholdMasks.get(
								currentModel.getIndexOfChild(currentNode,
										selectedNode)).setTitle(
								selectedNode.toString());
						thresholdMasks.get(
								currentModel.getIndexOfChild(currentNode,
										selectedNode)).updateAndDraw();
						thresholdMasks
								.get(currentModel.getIndexOfChild(currentNode,
										selectedNode)).show();
						thresholdMasks.get(
								currentModel.getIndexOfChild(currentNode,
										selectedNode))
								.getWindow()
								.addWindowListener(
										new WindowsCloseEventListener(
												thresholdMasks
														.get(currentModel
																.getIndexOfChild(
																		currentNode,
																		selectedNode))));

						break;
					case JOptionPane.CANCEL_OPTION:
						break;
					default:
						break;
					}
				} else {
					int[] idList = WindowManager.getIDList();
					for (int i = 0; i < idList.length; i++) {
						if (idList[i] != currentImage.getID()) {
							WindowManager.getImage(idList[i]).hide();
						}
					}
					currentIP.setThreshold(histogramMinThreshold
							.get(currentModel.getIndexOfChild(currentNode,
									selectedNode)), histogramMaxThreshold
							.get(currentModel.getIndexOfChild(currentNode,
									selectedNode)), 0);
					currentImage.updateAndDraw();
				}
			}

			// A non-leaf selection hides the other image windows and drops any threshold shown on
			// the current image.
			if (selectedNode != null && !selectedNode.isLeaf()) {
				int[] idList = WindowManager.getIDList();
				for (int i = 0; i < idList.length; i++) {
					if (idList[i] != currentImage.getID()) {
						WindowManager.getImage(idList[i]).hide();
					}
				}
				currentIP.resetThreshold();
				currentImage.updateAndDraw();
			}
		}
	}

	class ButtonRecordAction implements ActionListener {

		JFrame currentFrame;
		DefaultMutableTreeNode currentNode;
		DefaultMutableTreeNode newNode = null;
		DefaultTreeModel currentModel = null;
		JTree currentTree = null;
		HistogramDrawPanel histogramDrawPanel;

		public ButtonRecordAction(JFrame currentFrame,
				DefaultMutableTreeNode currentNode,
				DefaultTreeModel currentModel, JTree currentTree,
				HistogramDrawPanel histogramDrawPanel) {

			this.currentFrame = currentFrame;
			this.currentNode = currentNode;
			this.currentModel = currentModel;
			this.currentTree = currentTree;
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void actionPerformed(ActionEvent event) {
			try {
				// Parsing comes first, so a bad number changes no recorded data. parseDouble trims
				// whitespace, so a field left at " " fails here.
				density = Double.parseDouble(textFieldDensityValue.getText());
				textFieldDensityDisplay.setText(" ");
				textFieldDensityValue.setText(" ");
				// With nothing recorded, both values are zero, so 0.0 / 0 gives NaN and the error
				// branch runs instead of recording.
				averagePixelValue = cumulativePixelValue / pixelCount;

				if (!Double.isNaN(averagePixelValue)) {
					long standardDeviation = 0;
					int intensityValue;

					// The sort lets index 0 and the last index serve as the minimum and maximum
					// below.
					Collections.sort(densityPixelStorage);

					// sum of squared deviations from the average pixel value
					for (int i = 0; i < densityPixelStorage.size(); i++)
						standardDeviation = standardDeviation
								+ (((int) averagePixelValue - densityPixelStorage
										.get(i)) * ((int) averagePixelValue - densityPixelStorage
										.get(i)));
					// This is long-by-int division, so the result is truncated. For example, 8 / 2
					// = 4, but 9 / 2 also gives 4.
					densityVariance.add((double) (standardDeviation
							/ pixelCount));
					densityPixelMin.add(((double) densityPixelStorage.get(0)));
					densityPixelMax
							.add(((double) densityPixelStorage
									.get(densityPixelStorage.size() - 1)));
					// This maps the average onto an x pixel of the histogram. For example, width
					// 256, max 255 and average 127.5 give 127 + startX.
					intensityValue = (int) (((histogramDrawPanel.width - 1) / currentIP
							.getMax()) * averagePixelValue)
							+ histogramDrawPanel.startX;
					densityHistLocation.add(intensityValue);
					// ROUND_UP rounds away from zero, and the BigDecimal keeps the exact binary
					// value of the double. So 1.1 is stored just above 1.1 and becomes 1.11, and
					// an average of 127.2 becomes 128.
					BigDecimal densityToLog = new BigDecimal(density)
							.setScale(2, BigDecimal.ROUND_UP);
					BigDecimal intensity = new BigDecimal(averagePixelValue)
							.setScale(0, BigDecimal.ROUND_UP);
					densityDataValue.add(densityToLog.doubleValue());
					densityDataPixel.add(intensity.doubleValue());

					if (densityRadio.isSelected())
						densityStatus.add(true);
					else
						densityStatus.add(false);
					if (densityStatus.get(densityStatus.size() - 1) == true) {
						newNode = new DefaultMutableTreeNode("Density: "
								+ density + " gms/cc  " + "(" + "avg pixel: "
								+ Double.toString(intensity.doubleValue()) + ")");
						currentModel.insertNodeInto(newNode, currentNode,
								currentNode.getChildCount());

						graphLabels
								.add(new DensityGraphLabel(histogramDrawPanel,
										Double.toString(densityToLog
												.doubleValue()), Double
												.toString(intensity
														.doubleValue())));
						graphLabels
								.get(graphLabels.size() - 1).label1.setLocation(
										intensityValue,
										histogramDrawPanel.startY
												- histogramDrawPanel.partitionLengthLetter
												- (histogramDrawPanel.partitionLength * 2));
						graphLabels
								.get(graphLabels.size() - 1).label2.setLocation(
										intensityValue,
										histogramDrawPanel.partitionBottomLeft.y
												+ (histogramDrawPanel.partitionLength * 2));
						histogramDrawPanel
								.add(graphLabels.get(graphLabels.size() - 1).label1);
						histogramDrawPanel
								.add(graphLabels.get(graphLabels.size() - 1).label2);

						histogramDrawPanel.paintImmediately(0, 0, histogramDrawPanel.d.width,
								histogramDrawPanel.d.height);
						histogramDrawPanel.updateUI();
					} else {
						// Blank labels keep graphLabels index-aligned with densityStatus and the
						// other per-entry lists, even for entries that draw nothing.
						graphLabels.add(new DensityGraphLabel(
								histogramDrawPanel, " ", " "));
						newNode = new DefaultMutableTreeNode("Phase: " + density
								+ "->" + "(" + "avg pixel: "
								+ Double.toString(intensity.doubleValue()) + ")");
						currentModel.insertNodeInto(newNode, currentNode,
								currentNode.getChildCount());
					}

					// Selecting the new node fires the tree selection listener for it.
					TreeNode[] nodes = currentModel.getPathToRoot(newNode);
					TreePath path = new TreePath(nodes);
					currentTree.scrollPathToVisible(path);
					currentTree.setSelectionPath(path);
					densityFrame.setVisible(false);
				} else {
					JOptionPane.showMessageDialog(currentFrame,
							"No Pixels Values Recorded", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(currentFrame,
						"Density must be a number", "Error",
						JOptionPane.ERROR_MESSAGE);
				textFieldDensityValue.setText(" ");
			}
		}

	}

	class ButtonClearAction implements ActionListener {
		JFrame currentFrame;

		public ButtonClearAction(JFrame currentFrame) {
			this.currentFrame = currentFrame;
		}

		/**
		 * Only the sample accumulators are reset. Entries already recorded stay in their lists.
		 */
		public void actionPerformed(ActionEvent event) {
			averagePixelValue = 0;
			pixelCount = 0;
			cumulativePixelValue = 0;
			densityPixelStorage.removeAllElements();

			textFieldDensityDisplay.setText(" ");
			textFieldDensityValue.setText(" ");
		}

	}


}
