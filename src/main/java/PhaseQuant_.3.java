import ij.ImagePlus;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PhaseQuant_ implements PlugInFilter {

	ImagePlus currentImage;

	// GUI window
	JFrame mainFrame;

	// segment and density trees
	DefaultMutableTreeNode segmentTreeLeve12;
	DefaultMutableTreeNode densityTreeLeve12;
	DefaultTreeModel treeSegmentModel;
	DefaultTreeModel treeDensityModel;
	JTree segmentTree;
	JTree densityTree;

	// histogram panel
	HistogramDrawPanel histogramDrawPanel;

	// density display in panel
	JLabel densityDisplayLabel;

	// JPanel
	JPanel segmentPanel;
	JPanel densityPanel;

	// screen size
	Dimension screenDim;

	JPanel frameRightPanelImage;
	JPanel frameRightPanel;

	// text field data
	JTextField th1Data;
	JTextField th2Data;

	// per density/phase data
	Vector<Double> densityDataValue = new Vector<Double>();
	/**
	 * These vectors share one index per density/phase. The i-th entry of each belongs to the i-th
	 * child of densityTreeLeve12.
	 */
	Vector<Double> densityDataPixel = new Vector<Double>();
	Vector<Double> densityVariance = new Vector<Double>();
	Vector<Integer> densityHistLocation = new Vector<Integer>();
	Vector<Double> densityPixelMin = new Vector<Double>();

	public class LogFileOpenListener implements MouseListener {
		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			// dialog input frame
			OpenDialog selection;
			// If the dialog is cancelled, ImageJ's OpenDialog returns null for both the directory
			// and the file name, and those nulls are stored as they are.
			selection = new OpenDialog("Select Location", arg);
			logDirectory = selection.getDirectory();
			logFileName = selection.getFileName();
		}
	}

	class DensityAddAction implements ActionListener {
		JFrame currentFrame;

		public DensityAddAction(JFrame currentFrame) {
			this.currentFrame = currentFrame;
		}

		public void actionPerformed(ActionEvent evt) {
			int selection = JOptionPane.showConfirmDialog(currentFrame,
					"Do you want to add density/phase?", "Confirm",
					JOptionPane.YES_NO_OPTION);
			// Zero is the Yes answer. The running sums are cleared before the density frame opens,
			// so the new density does not start with the previous one's pixels.
			if (selection == 0) {
				averagePixelValue = 0;
				pixelCount = 0;
				cumulativePixelValue = 0;
				densityPixelStorage.removeAllElements();
				textFieldDensityDisplay.setText(" ");
				textFieldDensityValue.setText(" ");
				densityFrame.setLocationRelativeTo(mainFrame);
				densityFrame.setVisible(true);
			}
		}
	}

	public class ShowHistogramAction implements MouseListener {
		HistogramDrawPanel histogramDrawPanel;

		public ShowHistogramAction(HistogramDrawPanel histogramDrawPanel) {
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			// Clearing the threshold before updateAndDraw makes the image redraw without any
			// threshold overlay.
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			// The option value must be set before repaint, because the panel reads it when it
			// paints.
			histogramDrawPanel.option = 1;
			histogramDrawPanel.repaint();
		}
	}

	public class CalibrateHistogramAction implements MouseListener {
		HistogramDrawPanel histogramDrawPanel;

		public CalibrateHistogramAction(HistogramDrawPanel histogramDrawPanel) {
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			// The option is set before repaint so that the next paint uses this mode.
			histogramDrawPanel.option = 3;
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			histogramDrawPanel.repaint();
		}
	}

	public class MainFrame {
		public MainFrame() {

			// define tool bar
			URL url1 = getClass().getResource("open.PNG");
			URL url2 = getClass().getResource("save.PNG");
			URL url3 = getClass().getResource("density.PNG");
			URL url4 = getClass().getResource("auto_seg.PNG");
			URL url5 = getClass().getResource("manual_seg.PNG");
			URL url6 = getClass().getResource("temp.PNG");
			URL url7 = getClass().getResource("perm.PNG");

			// Creating image icon
			Image btImage1 = Toolkit.getDefaultToolkit().getImage(url1);
			Image btImage2 = Toolkit.getDefaultToolkit().getImage(url2);
			Image btImage3 = Toolkit.getDefaultToolkit().getImage(url3);
			Image btImage4 = Toolkit.getDefaultToolkit().getImage(url4);
			Image btImage5 = Toolkit.getDefaultToolkit().getImage(url5);
			Image btImage6 = Toolkit.getDefaultToolkit().getImage(url6);
			Image btImage7 = Toolkit.getDefaultToolkit().getImage(url7);

			// Creating buttons

			JButton bt1 = new JButton("<html>Ground Truth<p>Optimization</html>",
					new ImageIcon(btImage1));
			JButton bt2 = new JButton("<html>Update<p>Histogram</html>",
					new ImageIcon(btImage2));
			JButton bt3 = new JButton("<html>Log File<p>Location</html>",
					new ImageIcon(btImage3));
			JButton bt4 = new JButton("<html>Phase<p>Segmentation</html> ",
					new ImageIcon(btImage4));
			JButton bt5 = new JButton("<html>Phase<p>Measurements</html>",
					new ImageIcon(btImage5));

			// main frame
			mainFrame = new JFrame("NHM PhaseQuant");
			// Closing this window calls System.exit, which ends the whole Java process and not
			// only this window.
			mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			// toolbar
			JToolBar toolBar = new JToolBar();

			// make rollover style
			toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
			toolBar.add(bt1);
			toolBar.add(bt2);
			toolBar.add(bt3);
			toolBar.add(bt4);
			toolBar.add(bt5);

			bt1.addMouseListener(new GTOpenListener());
			bt2.addMouseListener(new CaliOpenListener());
			bt3.addMouseListener(new LogFileOpenListener());
			bt4.addMouseListener(new ExtractionOpenListener());
			bt5.addMouseListener(new MeasurementOpenListener());

			// define button
			URL byURL1 = getClass().getResource("histogram.PNG");
			URL byURL7 = getClass().getResource("calibrate.PNG");
			URL byURL8 = getClass().getResource("running_hist.PNG");
			URL byURL9 = getClass().getResource("segment_hist.PNG");
			Image histogramImage = Toolkit.getDefaultToolkit().getImage(byURL1);
			Image calibrateHistogramImage = Toolkit.getDefaultToolkit()
					.getImage(byURL7);
			Image runningHistogramImage = Toolkit.getDefaultToolkit().getImage(
					byURL8);
			Image segmentHistogramImage = Toolkit.getDefaultToolkit().getImage(
					byURL9);

			// button define
			JButton showHistogramButton = new JButton("Collective Histogram",
					new ImageIcon(histogramImage));

			JButton calibrateHistogramButton = new JButton(
					"Calibrate Histogram", new ImageIcon(
							calibrateHistogramImage));

			JButton runningHistogramButton = new JButton("Running Histogram",
					new ImageIcon(runningHistogramImage));

			JButton segmentHistogramButton = new JButton("Segment Histogram",
					new ImageIcon(segmentHistogramImage));

			// define density button
			JButton densityButton = new JButton("Apply Permanent Calibration",
					new ImageIcon(btImage7));

			// define density button
			JButton temp_densityButton = new JButton(
					"Apply Temporary Calibration", new ImageIcon(btImage6));

			densityDisplayLabel = new JLabel("Density");

			// button panel settings
			JPanel buttonPanel = new JPanel();
			// Six buttons fill this 3x2 grid row by row in the order they are added below.
			buttonPanel.setLayout(new GridLayout(3, 2));
			buttonPanel.add(showHistogramButton);
			buttonPanel.add(runningHistogramButton);
			buttonPanel.add(segmentHistogramButton);
			buttonPanel.add(calibrateHistogramButton);
			buttonPanel.add(temp_densityButton);
			buttonPanel.add(densityButton);

			// recording for density and segmentation values
			DefaultMutableTreeNode segmentTreeLeve11 = new DefaultMutableTreeNode(
					"CT data");
			segmentTreeLeve12 = new DefaultMutableTreeNode("Region/mask");
			segmentTreeLeve11.add(segmentTreeLeve12);
			treeSegmentModel = new DefaultTreeModel(segmentTreeLeve11);

			DefaultMutableTreeNode densityTreeLeve11 = new DefaultMutableTreeNode(
					"Training data");
			densityTreeLeve12 = new DefaultMutableTreeNode("Density/Phase");
			densityTreeLeve11.add(densityTreeLeve12);
			treeDensityModel = new DefaultTreeModel(densityTreeLeve11);

			// create the trees
			segmentTree = new JTree(treeSegmentModel);
			densityTree = new JTree(treeDensityModel);

			// segment tree
			segmentTree.setEditable(true);
			DefaultCellEditor cellEditor = new DefaultCellEditor(
					new JTextField());
			segmentTree.setCellEditor(cellEditor);

			// only one path can be selected
			segmentTree.getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			// the root node handle can be turned on and off
			segmentTree.setShowsRootHandles(true);
			segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12
					.getPath()));
			segmentTree.scrollPathToVisible(new TreePath(segmentTreeLeve12
					.getPath()));

			// The listener is attached after the initial selection is set, so the listener is not
			// notified of that first selection.
			segmentTree.addTreeSelectionListener(new TreeSegmentSelectionListener(
					segmentTreeLeve12, treeSegmentModel));

			// density tree
			densityTree.setEditable(true);
			DefaultCellEditor cellEditor_density = new DefaultCellEditor(
					new JTextField());
			densityTree.setCellEditor(cellEditor_density);

			// only one path can be selected
			densityTree.getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			// the root node handle can be turned on and off
			densityTree.setShowsRootHandles(true);

			// put the node into the scroll pane
			JScrollPane scrollPaneSegment = new JScrollPane(segmentTree);
			// put the node into the scroll pane
			JScrollPane scrollPaneDensity = new JScrollPane(densityTree);

			// define manual segmentation buttons
			URL byURL14 = getClass().getResource("add.PNG");
			URL byURL15 = getClass().getResource("remove.PNG");

			URL byURL18 = getClass().getResource("run.PNG");

			URL byURL19 = getClass().getResource("roi_pane.PNG");
			URL byURL20 = getClass().getResource("density_pane.PNG");

			Image densityImage6 = Toolkit.getDefaultToolkit().getImage(byURL14);
			Image densityImage7 = Toolkit.getDefaultToolkit().getImage(byURL15);

			Image densityImage10 = Toolkit.getDefaultToolkit().getImage(
					byURL18);

			Image densityImage13 = Toolkit.getDefaultToolkit().getImage(
					byURL19);
			Image densityImage14 = Toolkit.getDefaultToolkit().getImage(
					byURL20);

			// define button
			JButton pb1 = new JButton(new ImageIcon(densityImage6));
			JButton pb2 = new JButton(new ImageIcon(densityImage7));

			new JButton(new ImageIcon(densityImage10));

			JButton db1 = new JButton(new ImageIcon(densityImage6));
			db1.addActionListener(new DensityAddAction(mainFrame));
			JButton db2 = new JButton(new ImageIcon(densityImage7));

			// panels to keep buttons
			JPanel buttonPanelSegment = new JPanel(new GridLayout(1, 2));
			buttonPanelSegment.add(db1);
			buttonPanelSegment.add(db2);

			JPanel buttonPanelDensity = new JPanel(new GridLayout(2, 1));

			JButton errButton = new JButton("Error");
			errButton.addMouseListener(new ErrorButtonListener());

			buttonPanelDensity.add(errButton);
			buttonPanelDensity.add(buttonPanelSegment);

			// The grid cells fill in the order of adding: the two threshold fields on the top row
			// and the add/remove buttons below them.
			JPanel buttonTEXTFIELD = new JPanel(new GridLayout(2, 2));
			th1Data = new JTextField();
			th2Data = new JTextField();
			buttonTEXTFIELD.add(th1Data);
			buttonTEXTFIELD.add(th2Data);

			buttonTEXTFIELD.add(pb1);
			buttonTEXTFIELD.add(pb2);

			// panel to keep scroll pane
			JLabel scrollLabelSegment = new JLabel("Region of Interest",
					new ImageIcon(densityImage13), JLabel.LEFT);
			segmentPanel = new JPanel(new BorderLayout());
			segmentPanel.setBorder(BorderFactory.createLoweredBevelBorder());

			segmentPanel.add(scrollLabelSegment, BorderLayout.NORTH);
			segmentPanel.add(scrollPaneSegment, BorderLayout.CENTER);
			segmentPanel.add(buttonTEXTFIELD, BorderLayout.SOUTH);

			densityPanel = new JPanel(new BorderLayout());
			JLabel scrollLabelDensity = new JLabel("Training", new ImageIcon(
					densityImage14), JLabel.LEFT);
			densityPanel.setBorder(BorderFactory.createLoweredBevelBorder());

			densityPanel.add(scrollLabelDensity, BorderLayout.NORTH);
			densityPanel.add(scrollPaneDensity, BorderLayout.CENTER);
			densityPanel.add(buttonPanelDensity, BorderLayout.SOUTH);

			// make left panel contain two panels
			JPanel leftPanel = new JPanel(new GridLayout(2, 1));
			leftPanel.add(segmentPanel);
			leftPanel.add(densityPanel);

			// histogram panel and connect to buttons
			histogramDrawPanel = new HistogramDrawPanel();
			showHistogramButton.addMouseListener(new ShowHistogramAction(
					histogramDrawPanel));

			calibrateHistogramButton
					.addMouseListener(new CalibrateHistogramAction(
							histogramDrawPanel));
			runningHistogramButton
					.addMouseListener(new RunningHistogramAction(
							histogramDrawPanel));

			segmentHistogramButton
					.addMouseListener(new ThresholdHistogramAction(
							histogramDrawPanel));

			temp_densityButton
					.addMouseListener(new TempDensityApplyAction(
							histogramDrawPanel));
			densityButton.addMouseListener(new PermanentDensityApplyAction(
					histogramDrawPanel, mainFrame));

			// Two separate listener instances are added here, one for clicks and one for motion.
			// State kept in one instance is not seen by the other.
			histogramDrawPanel.addMouseListener(new HistogramMotionListener(
					histogramDrawPanel));

			histogramDrawPanel
					.addMouseMotionListener(new HistogramMotionListener(
							histogramDrawPanel));

			db2.addActionListener(new DensityRemoveAction(mainFrame,
					densityTreeLeve12, treeDensityModel, densityTree,
					histogramDrawPanel));

			pb1.addActionListener(new SegmentRecordAction(mainFrame,
					segmentTreeLeve12, treeSegmentModel, segmentTree));

			pb2.addActionListener(new SegmentRemoveAction(mainFrame,
					segmentTreeLeve12, treeSegmentModel, segmentTree));

			// button panel for histogram controlling
			JPanel buttonPanelProcess = new JPanel(new GridLayout(1, 2));
			frameRightPanelImage = new JPanel(new BorderLayout());
			frameRightPanel = new JPanel(new BorderLayout());
			frameRightPanel.add(histogramDrawPanel, BorderLayout.CENTER);
			frameRightPanel.add(buttonPanel, BorderLayout.SOUTH);
			frameRightPanel.add(frameRightPanelImage, BorderLayout.EAST);

			JPanel rightPanelUp = new JPanel();
			JPanel rightPanelDown = new JPanel();

			// split between left and right panels
			JSplitPane splitPaneDown = new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, leftPanel, frameRightPanel);

			JSplitPane splitPaneUp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPaneUp.setTopComponent(toolBar);
			splitPaneUp.setBottomComponent(splitPaneDown);

			// Add the whole panel to the frame
			mainFrame.getContentPane().add(splitPaneUp);
			// screenDim must be set before MainFrame is built. For example, a 1920x1080 screen
			// gives a window of 1152x864 at position (20, 20).
			mainFrame.setBounds(20, 20, (int) (screenDim.width * 0.6),
					(int) (screenDim.height * 0.8));
			mainFrame.setResizable(false);
			mainFrame.setVisible(true);
		}
	}
	
	class PanePropertyChangeListener implements PropertyChangeListener {
		HistogramDrawPanel histogramDrawPanel;

		PanePropertyChangeListener(HistogramDrawPanel histogramDrawPanel) {
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// Any property change on the watched component triggers a full repaint of the
			// histogram.
			histogramDrawPanel.repaint();
		}
	}

	class SlideChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			Object sliderevent = event.getSource();
			if ((sliderevent instanceof JSlider)) {
				JSlider slider = (JSlider) sliderevent;
				// The slider value is used directly as an ImageJ slice number, which starts at 1,
				// so the slider's range must stay within 1 to the stack size.
				currentImage.setSlice(slider.getValue());
			}
		}
	}

	public class ThresholdHistogramAction implements MouseListener {
		HistogramDrawPanel histogramDrawPanel;

		public ThresholdHistogramAction(HistogramDrawPanel histogramDrawPanel) {
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			// This step also reselects and reveals the default Region/mask node before the image
			// and histogram are redrawn.
			histogramDrawPanel.option = 4;
			// select the default region node
			segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12
					.getPath()));
			segmentTree.scrollPathToVisible(new TreePath(segmentTreeLeve12
					.getPath()));
			currentImage.updateAndDraw();
			histogramDrawPanel.repaint();
		}
	}
	
	class DensityRemoveAction implements ActionListener {

		JFrame currentFrame;
		DefaultMutableTreeNode currentNode;
		DefaultMutableTreeNode selectedNode = null;
		DefaultTreeModel currentModel = null;
		JTree currentTree = null;
		HistogramDrawPanel histogramDrawPanel;

		public DensityRemoveAction(JFrame currentFrame,
				DefaultMutableTreeNode currentNode,
				DefaultTreeModel currentModel, JTree currentTree,
				HistogramDrawPanel histogramDrawPanel) {
			this.currentFrame = currentFrame;
			this.currentNode = currentNode;
			this.currentModel = currentModel;
			this.currentTree = currentTree;
			this.histogramDrawPanel = histogramDrawPanel;
		}

		public void actionPerformed(ActionEvent evt) {

			int selection = JOptionPane.showConfirmDialog(currentFrame,
					"Do you want to remove density/phase?", "Confirm",
					JOptionPane.YES_NO_OPTION);

			// Zero is JOptionPane.YES_OPTION. No (1) and closing the dialog (-1) both leave the
			// data untouched.
			if (selection == 0) {
				DefaultMutableTreeNode lastSelectedNode = (DefaultMutableTreeNode) currentTree
						.getLastSelectedPathComponent();
				// The selected node's position under Density/Phase is the shared index into every
				// per-density vector, so all of them must stay parallel to the children of that
				// node. A node must be selected before this runs, because a null or foreign node
				// gives an index of -1.
				densityDataValue.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));
				densityDataPixel.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));
				densityHistLocation.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));
				densityVariance.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));
				densityPixelMin.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));
				densityPixelMax.remove(currentModel.getIndexOfChild(
						currentNode, lastSelectedNode));

				// remove the graph labels of a displayed density
				if (densityStatus.get(currentModel.getIndexOfChild(currentNode,
						lastSelectedNode))) {
					histogramDrawPanel.remove(graphLabels.get(
							currentModel.getIndexOfChild(currentNode,
									lastSelectedNode)).label1);
					histogramDrawPanel.paintImmediately(0, 0,
							histogramDrawPanel.d.width,
							histogramDrawPanel.d.height);
					histogramDrawPanel.remove(graphLabels.get(
							currentModel.getIndexOfChild(currentNode,
									lastSelectedNode)).label2);
				}
				densityStatus.remove(currentModel.getIndexOfChild(currentNode,
						lastSelectedNode));
				graphLabels.remove(currentModel.getIndexOfChild(currentNode,
						lastSelectedNode));

				// This rebuilds the panel after its labels have changed.
				histogramDrawPanel.updateUI();

				// Only a leaf is removed, so the Density/Phase group node itself stays in the
				// tree.
				if (lastSelectedNode != null && lastSelectedNode.isLeaf())
					currentModel.removeNodeFromParent(lastSelectedNode);
			}
		}
	}
}
