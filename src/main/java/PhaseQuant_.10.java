import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

	//main class for PhaseQuant plugin
	public class PhaseQuant_ implements PlugInFilter{

	ImageStack currentStack,maskStack;//stacks for base image and mask image respectively

	JFrame errorFrame;//error frame
	JFrame mainFrame;//main frame

	DefaultMutableTreeNode segmentTreeLeve12;

		//Tree models
	DefaultTreeModel treeSegmentModel;
	
	
	JTree segmentTree;

	JLabel statusLabel;

	String logDirectory,logFileName;

	//extraction gui components
	JRadioButton extractionRadio[];
	JFrame extractionFrame;
	JCheckBox extractionLogCheck;
	JComboBox extractionList;

	JComboBox extractionCombList1, extractionCombList2; //for combine mask

	
	JRadioButton trainingRadioButton1;
	
	JTextField borderData;
	int layerNo; //number of layers for reduce gray level border
	Vector<Integer> progressVal=new Vector<Integer>();//progress value of each running task
	Vector<Boolean> progressStatus=new Vector<Boolean>();//status flag of each running task
	Vector<Double> histogramMinThreshold=new Vector<Double>();//minimum threshold of each mask
	Vector<Double> histogramMaxThreshold=new Vector<Double>();//maximum threshold of each mask
	Vector<ImagePlus> thresholdMasks=new Vector<ImagePlus>();
	KmeansClustering kmeans;
	ConvertMask convertTo;
	Bayesian bayesian;
	Windowing window;
	CombineMask combine;
	Parzen parzen;

	BufferedWriter bufferedWriter;//BufferedWriter instance for writing log file

	//creates MemoryException class
	class MemoryException extends Exception{
		public String toString() { 
			return "Error creating mask"; 
		} 
	}

	//creates FileOpenException class
	class FileOpenException extends Exception{
		public String toString() { 
			return "Error opening file"; 
		} 
	}

	//creates FileWriteException class
	class FileWriteException extends Exception{
		public String toString() { 
			return "Error writing data"; 
		} 
	}	
	
	//class for button starting extraction
	class ExtractionProcessListener implements MouseListener {
		public void mouseReleased(MouseEvent m) {}
		public void mouseClicked(MouseEvent m) {
			  // Each method is tested in turn against its own radio button. A failed check returns
			  // at once and skips every method tested after it.
			  if(extractionLogCheck.isSelected() && logFileName==null) {
				  JOptionPane.showMessageDialog(null, "Please create a log file using options in the Toolbar","Error", JOptionPane.ERROR_MESSAGE);
				  return;
			  }
			  // The frame is hidden before the per-method checks run, so a rejected request leaves
			  // it closed.
			  extractionFrame.setVisible(false);
			  // closeFile does nothing while this is null. A writer exists only after checkFile
			  // has run.
			  bufferedWriter=null;
			  
				  if(extractionRadio[7].isSelected()) {//If combine mask is chosen
					  // Goes on only when the entry picked in the first list has min 10000.0 and
					  // the entry picked in the second list has max 10000.0, which createMask sets
					  // for mask entries.
					  if(histogramMinThreshold.get(extractionCombList1.getSelectedIndex())!=10000.0 || histogramMaxThreshold.get(extractionCombList2.getSelectedIndex())!=10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Mask required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  // progressVal and progressStatus grow together. progressVal.size()-1 is the
					  // index of the task just added, and it is given to StatusBar and to the
					  // worker.
					  progressVal.add(0);
					  progressStatus.add(true);
					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Combine Mask)Processing....");
					  
					  // The StatusBar thread starts before the worker thread, so progress shows
					  // while the mask is still being made.
					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  // createMask must run first. It sets maskStack to the new mask,
								  // and the next constructor gets that mask.
								  createMask();//add new mask
								  combine=new CombineMask(progressVal.size()-1,maskStack);//create a new instance of combine mask
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }

				  if(extractionRadio[8].isSelected()) {//If cluster analysis is chosen
					  // Rejects only when both min and max differ from 10000.0. An entry with just
					  // one of them at 10000.0 goes on.
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())!=10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())!=10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Mask required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  progressVal.add(0);
					  progressStatus.add(true);
					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Cluster Analysis)Processing....");
					  
					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  // Any Exception thrown here is caught and dropped, so the user
								  // sees no dialog.
								  new ClusterAnalysis(progressVal.size()-1,extractionList.getSelectedIndex());//create a new instance of cluster analysis
							  }
							  catch(Exception e) {
							  } 
						  }
					  }).start();//thread started
				  }


				  if(extractionRadio[5].isSelected()) {//If reduce gray level of boundary is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())!=10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())!=10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Mask required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  
					  try {
						  // A non-integer value is rejected before any task entry is added. Zero
						  // and negative ints get through. layerNo is a field, so the worker
						  // thread reads it after this handler has returned.
						  layerNo=Integer.parseInt(borderData.getText());
					  }
					  catch(NumberFormatException e) {
						  JOptionPane.showMessageDialog(mainFrame, "The number of layers must be an integer","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  progressVal.add(0);
					  progressStatus.add(true);
					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Reduce Border)Processing....");
					  
					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  new ReduceBorder(progressVal.size()-1,extractionList.getSelectedIndex(),layerNo);//create a new instance of reduce border
							  }
							  catch(Exception e) {
							  } 
						  }
					  }).start();//thread started
				  }



				  if(extractionRadio[6].isSelected()) {//If conversion to mask is chosen
					  // Both values at 10000.0 marks an entry made by createMask. Mask entries
					  // can't be segmented again, but every other method here works on them.
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }

					  progressVal.add(0);
					  progressStatus.add(true);
					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(To mask)Processing....");
					  
					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  convertTo=new ConvertMask(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),progressVal.size()-1,maskStack,extractionList.getSelectedIndex());//create a new instance of mask conversion
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }

				  if(extractionRadio[0].isSelected()) {//If Kmeans is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  // Unlike the other branches, progressStatus is appended only after the
					  // StatusBar is built.
					  progressVal.add(0);

					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  progressStatus.add(true);
					  obj.statusLabel.setText("(Kmeans)Processing....");

					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  kmeans=new KmeansClustering(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),2,progressVal.size()-1,maskStack);//create a new instance of k-means clustering
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }

				  if(extractionRadio[1].isSelected()) {//If Parzen is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  
					  
					  // Parzen, Bayesian and multiclass windowing refuse to run while
					  // trainingRadioButton1 is selected.
					  if(trainingRadioButton1.isSelected()) {
						  JOptionPane.showMessageDialog(mainFrame,"Training sequence required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }

					  progressVal.add(0);
					  progressStatus.add(true);

					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Parzen)Processing....");

					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  parzen=new Parzen(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),progressVal.size()-1,maskStack);//create a new instance of Parzen
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }

				  if(extractionRadio[3].isSelected()) {//If Bayesian parameterization is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  
					  if(trainingRadioButton1.isSelected()) {
						  JOptionPane.showMessageDialog(mainFrame,"Training sequence required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }


					  progressVal.add(0);
					  progressStatus.add(true);

					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Bayesian)Initializing....");


					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  bayesian=new Bayesian(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),1,progressVal.size()-1,maskStack);//create a new instance of Bayesian
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }

				  if(extractionRadio[2].isSelected()) {//If window method two class is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  progressVal.add(0);
					  progressStatus.add(true);

					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Window)Processing....");

					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  // The two window branches differ only in this third argument: 1
								  // here, 2 for multiclass.
								  window=new Windowing(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),1,progressVal.size()-1,maskStack);//create a new instance of windowing method
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }


				  if(extractionRadio[4].isSelected()) {//If window method multiclass is chosen
					  if(histogramMinThreshold.get(extractionList.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(extractionList.getSelectedIndex())==10000.0) {
						  JOptionPane.showMessageDialog(mainFrame, "Cannot segment mask","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }
					  
					  if(trainingRadioButton1.isSelected()) {
						  JOptionPane.showMessageDialog(mainFrame,"Training sequence required","Error",JOptionPane.ERROR_MESSAGE);
						  return;
					  }

					  progressVal.add(0);
					  progressStatus.add(true);

					  StatusBar obj=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);//creates StatusBar instance
					  obj.statusLabel.setText("(Window)Processing....");


					  Thread t=new Thread(obj);//creates and starts new worker thread
					  t.start();
					  new Thread(new Runnable(){//anonymous class with run() method
						  public void run() {
							  try {
								  createMask();//add new mask
								  window=new Windowing(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),2,progressVal.size()-1,maskStack);//create a new instance of windowing method
							  }
							  catch(MemoryException e) {
								  //if not enough memory to create mask
								  JOptionPane.showMessageDialog(mainFrame, "Not enough memory to create mask","Error",JOptionPane.ERROR_MESSAGE);
							  } 
						  }
					  }).start();//thread started
				  }


		  }
		public void mouseExited(MouseEvent m) {}
		public void mousePressed(MouseEvent m) {}
		public void mouseEntered(MouseEvent m) {}
		public void mouseMoved(MouseEvent m) {}
		/**
		 * The file is opened for appending. The path is plain string concatenation, so
		 * logDirectory has to end with a path separator. Any failure, not just IOException,
		 * becomes FileOpenException.
		 */
		void checkFile() throws FileOpenException {//creates new BufferedWriter instance
			try {
				bufferedWriter=new BufferedWriter(new FileWriter(logDirectory+logFileName,true));
			}
			catch(Exception e) {
				throw new FileOpenException();
			}		
		}

		/**
		 * Adds one image to thresholdMasks and one child under segmentTreeLeve12. It also appends
		 * 10000.0 to both threshold vectors, so the new mask is the last entry in each.
		 */
		void createMask() throws MemoryException {//adds new empty threshold mask and matching tree node
			try {
				
				// The mask has the width, height and slice count of currentStack. For example,
				// 512x512 with 40 slices gives a 512x512 byte image with 40 slices.
				thresholdMasks.add(NewImage.createByteImage("new image", currentStack.getWidth(),currentStack.getHeight() , currentStack.getSize(), 2));
				// maskStack is left pointing at the newest mask. The caller reads it right after
				// this returns.
				maskStack=thresholdMasks.get(thresholdMasks.size()-1).getStack();//get the mask

				//add tree node for the new mask
				DefaultMutableTreeNode tempNode=new DefaultMutableTreeNode("New Mask");
				// Appending at getChildCount() keeps tree order the same as the order masks were
				// added.
				treeSegmentModel.insertNodeInto(tempNode,segmentTreeLeve12, segmentTreeLeve12.getChildCount());

				// 10000.0 in both min and max is what the extraction checks use to tell a mask
				// from a thresholded entry.
				histogramMinThreshold.add(10000.0);
				histogramMaxThreshold.add(10000.0);

				//make the new mask visible
				segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12.getPath()));
				segmentTree.scrollPathToVisible(new TreePath(segmentTreeLeve12.getPath()));
			}
			catch(Exception e) {
				// Only Exception is caught here, and each one is reported as MemoryException.
				// Entries already appended before the failure stay in place.
				throw new MemoryException();
			}
		}
		/**
		 * checkFile must have run first. Only IOException is turned into FileWriteException.
		 */
		void writeFile(String textLog) throws FileWriteException {//writes a line in text file and creates a new line
			try {
				bufferedWriter.write(textLog);
				// newLine writes the platform line separator.
				bufferedWriter.newLine();
			} 
			catch(IOException e) {
				throw new FileWriteException();
			}
		}
		/**
		 * An IOException during flush or close is ignored. The field keeps the closed writer
		 * afterwards.
		 */
		void closeFile() {//flushes and closes the log file
			try {
				if(bufferedWriter!=null) {//if BufferedWriter instance exists
					bufferedWriter.flush();//flushes and closes the stream
					bufferedWriter.close();
				}
			}
			catch(IOException e) {
			}
		}
	}

	//class for cancel button of error frame
	class ErrorCancelListener implements MouseListener {
		public void mouseReleased(MouseEvent m) {
		}
		public void mouseClicked(MouseEvent m) {
			//on mouse button click
			errorFrame.setVisible(false);
		}
		public void mouseExited(MouseEvent m) {
		}
		public void mousePressed(MouseEvent m) {
		}
		public void mouseEntered(MouseEvent m) {
		}
		public void mouseMoved(MouseEvent m) {
		}
		
	}
	class ExtractionCancelListener implements MouseListener {
		public void mouseReleased(MouseEvent m) {
		}
		public void mouseClicked(MouseEvent m) {
			//on mouse button click
			extractionFrame.setVisible(false);
		}
		public void mouseExited(MouseEvent m) {
		}
		public void mousePressed(MouseEvent m) {
		}
		public void mouseEntered(MouseEvent m) {
		}
		public void mouseMoved(MouseEvent m) {
		}
		
	}


}
