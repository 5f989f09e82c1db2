import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * ImageJ filter plugin that keeps the open image, the density-phase data and the GUI state shared
 * by the inner listener classes below.
 */
public class PhaseQuant_			implements PlugInFilter
{

	//info for open image
	ImagePlus currentImage;
	ImageStack currentStack;
	ImageProcessor currentIP;
	ImageProcessor tempIP;
	int IPLocNumber;
	boolean isStack, isFit;
	
	JFrame groundTruthFrame;	
	JFrame mainFrame;//mainframe of the GUI
	DefaultMutableTreeNode densityTreeLeve12, newNode;
	double k1, k2;
	DefaultTreeModel treeDensityModel;
	JTree densityTree;
	HistogramDrawPanel histogramDrawPanel;
	
	
		
			
	String measurementMethods[]={"Modal Abundance","Object/size distribution (2D)","Object/size distribution (3D)-Loads Object Counter3D Plugin","Porosity",
			"Inter-Phase Distribution"};
	int measurementNumber = 5;
	ButtonGroup measurementGroup;
	JRadioButton[] measurementRadio;
	JFrame measurementFrame;
	JCheckBox measurementLogCheck;
	JButton measurementProcess, measurementCancel;
	JComboBox measurementList1, measurementList2;

		
	//GT variables
	JTextField[] gtData, caliData, maskData;
	JTextField sliceData;
	/**
	 * totalGTfields caps how many distinct ground-truth labels are accepted; totalCaliFields must
	 * stay even because calibration fields are read as (reference, current) pairs, so 18 gives up
	 * to 9 points.
	 */
	int totalGTfields = 7, totalCaliFields=18; 
	JComboBox groundCombo, maskCombo;
	int gtList[];
	
	
	//DENSITY data
	Vector<Double> densityDataValue = new Vector<Double>();//The value associated with phase, ie 1 or 2 or 3...
	Vector<Double> densityDataPixel = new Vector<Double>();//The value associated with phase in pixels ie, 40 or 50 or 140
	Vector<Double> densityVariance = new Vector<Double>();
	Vector<Integer> densityHistLocation = new Vector<Integer>(); 
	Vector<Double> densityPixelMin = new Vector<Double>();
	Vector<Double> densityPixelMax = new Vector<Double>();
	
	//Calibration data-------------------------
	Vector<Integer> curDataSto = new Vector<Integer>();
	Vector<Integer> refDataSto = new Vector<Integer>();
	Vector<Double> ratio = new Vector<Double>();
	
	//Ground truth data
	Vector<Integer> gtValues = new Vector<Integer>();
	
	
	/**
	 * Density vectors are parallel: entry i of each describes phase i, so every append must touch
	 * all of them together.
	 */
	Vector<Boolean> densityStatus = new Vector<Boolean>();
	Vector<DensityGraphLabel> graphLabels = new Vector<DensityGraphLabel>();//One label per density phase, tied to the histogram panel
	
	//Measurement Listener---------------------------------------------------------------------	
	
	public class MeasurementCloseListener implements MouseListener{
		public void mouseClicked(MouseEvent e){
			// Hidden rather than disposed so the same frame and its selections can be shown again.
			measurementFrame.setVisible(false);
		}
		public void mouseEntered(MouseEvent e){

		}
		public void mouseExited(MouseEvent e){

		}
		public void mousePressed(MouseEvent e){

		}
		public void mouseReleased(MouseEvent e){

		}
	}


	public class TempDensityApplyAction implements MouseListener{

		HistogramDrawPanel histogramDrawPanel;
		ImagePlus tmpImage;
		
		public TempDensityApplyAction(HistogramDrawPanel histogramDrawPanel){
			this.histogramDrawPanel = histogramDrawPanel;
		}
		
		public void mouseClicked(MouseEvent e){
			// Any threshold overlay is cleared before the view changes.
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			// Only the calibration view (option 3) with a fit available produces an image.
			if(histogramDrawPanel.option == 3){
				if(isFit){
					double tempD = k1 + k2*currentIP.getMax();
					tempIP = currentIP.duplicate();
					IPLocNumber = currentImage.getCurrentSlice();
					int tempD2, maxim = 0;
					for(int i=0; i<currentIP.getWidth(); i++){
						for(int j=0; j<currentIP.getHeight(); j++){
							// Applies the linear fit k1 + k2*pixel, truncated to int, e.g. k1=2,
							// k2=0.5, pixel 100 gives 52.
							tempD2 = (int)(k1 + k2*currentIP.getPixel(i, j));
							if(tempD2>maxim)
								maxim = tempD2;
							tempIP.putPixel(i, j, tempD2);
						}
					}
					// The display range is stretched to the largest calibrated value so the whole
					// result is visible.
					tempIP.setMinAndMax(0,  maxim);
					new ImagePlus("Density Calibrated Image", tempIP).show();
					currentImage.updateAndDraw();
					
				}
			}
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
			
		}
		
		public void mousePressed(MouseEvent e){
			
		}
		
		public void mouseReleased(MouseEvent e){
			
		}
	} 


	public class ShowHistogramAction implements MouseListener{

		HistogramDrawPanel histogramDrawPanel;
		
		public ShowHistogramAction(HistogramDrawPanel histogramDrawPanel){
			this.histogramDrawPanel = histogramDrawPanel;
		}
		
		public void mouseClicked(MouseEvent e){
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			histogramDrawPanel.option = 1;
			histogramDrawPanel.repaint();
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
		}
		
		public void mousePressed(MouseEvent e){
		}
		
		public void mouseReleased(MouseEvent e){
		}
	}


	public class CalibrateHistogramAction implements MouseListener{

		HistogramDrawPanel histogramDrawPanel;
		
		public CalibrateHistogramAction(HistogramDrawPanel histogramDrawPanel){
			this.histogramDrawPanel = histogramDrawPanel;
		}
		
		public void mouseClicked(MouseEvent e){
			histogramDrawPanel.option = 3;
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			histogramDrawPanel.repaint();
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
		}
		
		public void mousePressed(MouseEvent e){
		}
		
		public void mouseReleased(MouseEvent e){
		}
	}


	public class RunningHistogramAction implements MouseListener{

		HistogramDrawPanel histogramDrawPanel;
		
		public RunningHistogramAction(HistogramDrawPanel histogramDrawPanel){
			this.histogramDrawPanel = histogramDrawPanel;
		}
		
		public void mouseClicked(MouseEvent e){
			histogramDrawPanel.option = 2;
			currentIP.resetThreshold();
			currentImage.updateAndDraw();
			histogramDrawPanel.repaint();
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
		}
		
		public void mousePressed(MouseEvent e){
		}
		
		public void mouseReleased(MouseEvent e){
		}
	}


	class WindowClickListener implements MouseListener{

		boolean isStack;
		ImagePlus currentImage;
		HistogramDrawPanel histogramDrawPanel;
		
		public WindowClickListener(ImagePlus currentImage, boolean isStack, HistogramDrawPanel histogramDrawPanel){
			this.currentImage = currentImage;
			this.isStack = isStack;
			this.histogramDrawPanel = histogramDrawPanel;
		}
		
		public void mouseClicked(MouseEvent e){
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
		}
		
		public void mousePressed(MouseEvent e){
		}
		
		public void mouseReleased(MouseEvent e){
		}
	}



	class ProcessCaliListener implements MouseListener{

		int option, rf, cr, index;
		ImageProcessor tempProcessor;


		ProcessCaliListener(int theOption){
			this.option = theOption;
		}

		public void mouseClicked(MouseEvent e){

			// Cleared on every click so repeated runs do not accumulate old points.
			curDataSto.removeAllElements();//Always clear the last data					
			refDataSto.removeAllElements();
			ratio.removeAllElements();


			// Even index is the reference value, odd index the current value; a pair that fails to
			// parse is skipped.
			for(int i = 0; i<totalCaliFields; i+=2){

				if( caliData[i].getText() != "" && caliData[i+1].getText() != ""){
					try{
						rf = Integer.parseInt(caliData[i].getText());
						cr = Integer.parseInt(caliData[i+1].getText());
						curDataSto.add(cr);
						refDataSto.add(rf);
					}catch(NumberFormatException nfe){}
				}
			}

			if((curDataSto.isEmpty()==false) && (curDataSto.isEmpty() == false)){

				Collections.sort(curDataSto);
				Collections.sort(refDataSto);

				for(int i = 0; i<(curDataSto.size()-1); i++){
					// Slope of each segment between consecutive calibration points, e.g. current
					// 20→70 mapped to reference 0→100 gives 100/50 = 2.0. Both lists are sorted on
					// their own, so points pair by rank rather than by the row they were typed in.
					ratio.add((double)(refDataSto.get(i+1)-refDataSto.get(i))/(double)(curDataSto.get(i+1)-curDataSto.get(i)));
				}


				// Works on a duplicate so the source image is left untouched.
				tempProcessor = currentImage.getProcessor().duplicate();

				for(int x = 0; x<currentStack.getWidth(); x++){
					for(int y = 0; y<currentStack.getHeight(); y++){
						// 100 marks "no segment found"; pixels outside the calibrated range keep
						// their original value.
						index = 100;//Just some intial big value
						// The first segment containing the pixel wins, so a value equal to an
						// inner calibration point uses the lower segment.
						for(int k = 0; k < (curDataSto.size()-1); k++){
							if((tempProcessor.getPixel(x,y) >= curDataSto.get(k)) && 
									(tempProcessor.getPixel(x,y) <=curDataSto.get(k+1))){
								index = k;
								break;
							}							
						}	
						if(index!=100){
							// Piecewise-linear mapping within the matched segment, e.g. pixel 45
							// in segment [20,70] with ratio 2.0 becomes 0 + 25*2.0 = 50; the int
							// cast truncates toward zero.
							int val = refDataSto.get(index) + (int)((tempProcessor.getPixel(x,y) 
									- curDataSto.get(index)) * (ratio.get(index)));
							tempProcessor.putPixel(x,y, val);
						}
					}
				}
				new ImagePlus("Calibrated Image", tempProcessor).show();
			}
		}

		public void mouseEntered(MouseEvent e){

		}
		public void mouseExited(MouseEvent e){			
		}
		public void mousePressed(MouseEvent e){
		}
		public void mouseReleased(MouseEvent e){
		}
		public void mouseMoved(MouseEvent e){
		}
	}


	class ClearCaliListener implements MouseListener{
		public void mouseClicked(MouseEvent e){
			for(int i = 0; i<totalCaliFields; i++)
				caliData[i].setText("");						
		}

		public void mouseEntered(MouseEvent e){

		}
		public void mouseExited(MouseEvent e){			
		}
		public void mousePressed(MouseEvent e){
		}
		public void mouseReleased(MouseEvent e){
		}
		public void mouseMoved(MouseEvent e){
		}
	}
	

	class ClearGTListener implements MouseListener{
		public void mouseClicked(MouseEvent e){
			for(int i = 0; i<totalGTfields; i++){
				gtData[i].setText("");
				// Both field arrays must hold at least totalGTfields entries.
				maskData[i].setText("");				
			}
		}

		public void mouseEntered(MouseEvent e){

		}
		public void mouseExited(MouseEvent e){			
		}
		public void mousePressed(MouseEvent e){
		}
		public void mouseReleased(MouseEvent e){
		}
		public void mouseMoved(MouseEvent e){
		}
	}
	
	class MeasurementPanel{
		MeasurementPanel(){

			measurementGroup = new ButtonGroup();
			
			measurementFrame = new JFrame("Phase Measurement");
			measurementFrame.setAlwaysOnTop(true);

			measurementProcess = new JButton("Process");
			measurementProcess.addMouseListener(new MeasurementProcessListener());			
			measurementCancel = new JButton("Cancel");
			measurementCancel.addMouseListener(new MeasurementCloseListener());			
			measurementLogCheck = new JCheckBox("Add Results to the Log File");
			JLabel label = new JLabel("Select Phase                                                    ");
			JLabel inLabel = new JLabel("  in  ");
			measurementList1 = new JComboBox<String>();
			measurementList2 = new JComboBox<String>();
			JPanel phasePanel = new JPanel(new BorderLayout());
			phasePanel.add(inLabel, BorderLayout.WEST);
			phasePanel.add(measurementList2, BorderLayout.CENTER);

			// One row per measurement method plus one for the phase-selection row.
			JPanel radioPanel = new JPanel(new GridLayout(measurementNumber+1,1));
			JPanel mainPanel = new JPanel(new BorderLayout());
			JPanel titlePanel= new JPanel(new GridLayout(2,1));			
			titlePanel.setBorder(BorderFactory.createLoweredBevelBorder());
			radioPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			JPanel buttonPanel = new JPanel(new GridLayout(1,2));
			buttonPanel.setBorder(BorderFactory.createLoweredBevelBorder());	
			
			// measurementNumber must not exceed the length of measurementMethods.
			measurementRadio = new JRadioButton[measurementNumber];
			
			for(int i = 0 ; i < measurementNumber; i++){
				measurementRadio[i] = new JRadioButton(measurementMethods[i]);
				radioPanel.add(measurementRadio[i]);
				measurementGroup.add(measurementRadio[i]);
			}
			
			radioPanel.add(phasePanel);
			titlePanel.add(label);
			titlePanel.add(measurementList1);
			buttonPanel.add(measurementProcess);
			buttonPanel.add(measurementCancel);		
			mainPanel.add(titlePanel,  BorderLayout.NORTH);
			mainPanel.add(radioPanel,  BorderLayout.CENTER);
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			
			measurementFrame.getContentPane().add(mainPanel);
			measurementFrame.pack();
			// The frame is built hidden and shown later; it is placed relative to mainFrame as it
			// stands at construction.
			measurementFrame.setVisible(false);
			
			measurementFrame.setLocationRelativeTo(mainFrame);
				
		}
	}
	

	class RegisterGTListener implements MouseListener{

		int sliceNo;
		
		public void mouseReleased(MouseEvent e){
		}
		public void mouseClicked(MouseEvent e){


			// Ground and mask images must share width and height because acquirePhase reads both
			// at the same coordinates.
			if(WindowManager.getImage(gtList[groundCombo.getSelectedIndex()]).getHeight()==WindowManager.getImage(gtList[maskCombo.getSelectedIndex()]).getHeight()  
					&& WindowManager.getImage(gtList[groundCombo.getSelectedIndex()]).getWidth()==WindowManager.getImage(gtList[maskCombo.getSelectedIndex()]).getWidth()){

				try{
					sliceNo = Integer.parseInt(sliceData.getText());
				}catch(NumberFormatException nfe){
					JOptionPane.showMessageDialog(mainFrame, "The slice number must be an integer", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Stack slices are 1-based, bounded by the mask stack size.
				if(sliceNo < 1 || sliceNo  > WindowManager.getImage(gtList[maskCombo.getSelectedIndex()]).getStack().getSize()){
					JOptionPane.showMessageDialog(mainFrame, "The slice number invalid", "Error", JOptionPane.ERROR_MESSAGE);
					return;	
				}

				if(processGTSlice()){
					acquirePhase();					
				}
				
				// The dialog closes whether or not phases were registered, once the size and slice
				// checks pass.
				groundTruthFrame.setVisible(false);
				
			}
			else{
				JOptionPane.showMessageDialog(mainFrame, "The slice dimensions donot match", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		public void mouseExited(MouseEvent e){			
		}
		public void mousePressed(MouseEvent e){
		}
		public void mouseEntered(MouseEvent e){
		}
		public void mouseMoved(MouseEvent e){
		}


		
		/**
		 * Collects the distinct ground-truth pixel values in first-seen order, x outer, y inner; a
		 * value's position becomes its phase number. More than totalGTfields distinct values
		 * clears the list and returns false.
		 */
		boolean processGTSlice(){			
			gtValues.removeAllElements();
			ImageProcessor currentProcessor = WindowManager.getImage(gtList[groundCombo.getSelectedIndex()]).getProcessor();				
			for (int x = 0; x < currentProcessor.getWidth(); x++)
				for (int y = 0; y < currentProcessor.getHeight(); y++){					
					if(gtValues.contains(currentProcessor.getPixel(x, y)) == false)
						gtValues.add(currentProcessor.getPixel(x, y));
					if(gtValues.size() > totalGTfields ){
						gtValues.removeAllElements();
						JOptionPane.showMessageDialog(mainFrame, "Total phases exceeded", "Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}					
				}
			
			for(int i=0; i<gtValues.size(); i++){
			}
			return true;			
		}
			
		
		void acquirePhase(){
			Vector avg = new Vector();
			Vector sqAvg = new Vector();
			Vector varCount = new Vector();
			int value;
			double value2, value3;
			
			ImageProcessor groundProcessor, maskProcessor;
			
			// The mask comes from the chosen slice, while the ground-truth labels come from that
			// image's current processor.
			maskProcessor = WindowManager.getImage(gtList[maskCombo.getSelectedIndex()]).getStack().getProcessor(sliceNo);
			groundProcessor = WindowManager.getImage(gtList[groundCombo.getSelectedIndex()]).getProcessor();
			

			for (int i = 0; i< gtValues.size(); i++){
				avg.add(0.0);
				sqAvg.add(0.0);
				varCount.add(0);	
			}
			
			for (int x = 0; x< maskProcessor.getWidth(); x++)
				for (int y = 0; y< maskProcessor.getHeight(); y++){
					// Every ground pixel was added to gtValues by processGTSlice from the same
					// processor, so indexOf finds it.
					value = gtValues.indexOf(groundProcessor.getPixel(x,y));
					value2 = (Double) avg.get(value);
					// Sums mask intensities per phase; divided by the count below to give the
					// mean, e.g. 10, 20, 30 gives 20.
					avg.set(value, value2 + (double) maskProcessor.getPixel(x,y));//becuz we need double precision
					value = (Integer)varCount.get(value);
					varCount.set(gtValues.indexOf(groundProcessor.getPixel(x,y)), value + 1);
				}
			
			for(int i=0; i<gtValues.size(); i++){
				value2 = (Double) avg.get(i);
				value = (Integer) varCount.get(i);
				value2 = value2/value;
				avg.set(i, value2);
			}
				
			// Second pass accumulates squared deviations from each phase mean.
			for (int x = 0; x< maskProcessor.getWidth(); x++)
				for (int y = 0; y< maskProcessor.getHeight(); y++){
					value = gtValues.indexOf(groundProcessor.getPixel(x,y));
					value2 = (Double) avg.get(value);
					value3 = maskProcessor.getPixel(x,y);
					value2 = value2-value3;
					value3 = (Double) sqAvg.get(value);
					sqAvg.set(value, value3 + (value2*value2));
				}
			
			// Appends one entry per phase to every parallel vector; a second registration adds to
			// the existing phases rather than replacing them.
			for(int i=0; i<gtValues.size(); i++){
				densityPixelMin.add(0.0);
				densityPixelMax.add(0.0);
				// Divides by the pixel count, so this is the population variance, e.g. 10, 20, 30
				// gives (100+0+100)/3 ≈ 66.7.
				densityVariance.add((Double)sqAvg.get(i)/(Integer)varCount.get(i));
				densityDataPixel.add((Double)avg.get(i));
				// The phase value is its index in gtValues.
				densityDataValue.add((double)i);
				densityHistLocation.add(0);
				densityStatus.add(false);
				graphLabels.add(new DensityGraphLabel(histogramDrawPanel, " ", " "));
				newNode = new DefaultMutableTreeNode("Phase: " + i + "->" + "(" + "avg pixel: " + 
						Double.toString((Double)avg.get(i)) + ")");
				// New phases are appended under the level-2 node, and the last one is scrolled to
				// and selected.
				treeDensityModel.insertNodeInto(newNode,densityTreeLeve12, densityTreeLeve12.getChildCount());
				//Make sure the new node is visible
				TreeNode[] nodes = treeDensityModel.getPathToRoot(newNode);
				TreePath path = new TreePath(nodes);
				densityTree.scrollPathToVisible(path);
				densityTree.setSelectionPath(path);
				
			}			
		}
	}//Ground truth
	

}//main Class
