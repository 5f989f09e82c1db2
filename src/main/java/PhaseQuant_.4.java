import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This is an ImageJ filter plugin. The inner listeners share the image, the stack, the thresholds
 * and the parallel segment and density vectors held here.
 */
public class PhaseQuant_ implements PlugInFilter {
		ImagePlus currentImage;
		ImageStack currentStack;
		ImageProcessor currentIP;
		boolean isFit;
		int maxPixelValue;
		int minPixelValue;
		double minThreshold;
		double maxThreshold;
		JFrame densityFrame;
		JFrame groundTruthFrame;
		JFrame mainFrame;
		DefaultMutableTreeNode segmentTreeLeve12;
		DefaultMutableTreeNode densityTreeLeve12;
		JTextArea textFieldDensityDisplay;
		JTextField textFieldDensityValue;
		JTree segmentTree;
		JTree densityTree;
		HistogramDrawPanel histogramDrawPanel;
		StackStatistics stackStats;
		String arg;
		JLabel statusLabel;
		String logDirectory;
		String logFileName;
		JFrame extractionFrame;
		JFrame measurementFrame;
		JComboBox extractionList;
		JComboBox measurementList1;
		JComboBox measurementList2;
		JComboBox extractionTrainingCombo1;
		JComboBox extractionTrainingCombo2;
		JComboBox extractionCombList1;
		JComboBox extractionCombList2;
		JTextField th1Data;
		JTextField th2Data;
		Runtime r;
		JComboBox groundCombo;
		JComboBox maskCombo;
		int gtList[];
		Vector<Double> densityDataValue = new Vector<Double>();
		Vector<Double> densityDataPixel = new Vector<Double>();
		Vector<Double> densityVariance = new Vector<Double>();
		Vector<Integer> densityHistLocation = new Vector<Integer>();
		Vector<Integer> densityPixelStorage = new Vector<Integer>();
		Vector<Double> densityPixelMin = new Vector<Double>();
		Vector<Double> densityPixelMax = new Vector<Double>();
		Vector<Boolean> densityStatus = new Vector<Boolean>();
		Vector<Integer> progressVal = new Vector<Integer>();
		Vector<Boolean> progressStatus = new Vector<Boolean>();
		/**
		 * histogramMinThreshold, histogramMaxThreshold, thresholdMasks and the children of
		 * segmentTreeLeve12 are indexed together. Every removal must hit all four at the same
		 * position or the segments fall out of step.
		 */
		Vector<Double> histogramMinThreshold = new Vector<Double>();
		Vector<Double> histogramMaxThreshold = new Vector<Double>();
		Vector<ImagePlus> thresholdMasks = new Vector<ImagePlus>();
		Vector<DensityGraphLabel> graphLabels = new Vector<DensityGraphLabel>();
		
		/**
		 * This listener drags the two threshold markers on the histogram panel when its option is
		 * 4 and applies the resulting range to the current image.
		 */
		public class HistogramMotionListener implements MouseListener,MouseMotionListener{
			HistogramDrawPanel histogramDrawPanel;
			double old_x1;
			double old_y1;
			double old_x2;
			double old_y2;
			Cursor cursor1;
			Cursor cursor2;
			double old_x3;
			double old_y3;
			double old_x4;
			double old_y4;
			double selection;
			ImageProcessor ipTemp;
			int pixelsTempOrg[];
			int pixelsTemp[];
			int height;
			int width;
			int index;
			HistogramMotionListener(HistogramDrawPanel histogramDrawPanel){
				this.histogramDrawPanel = histogramDrawPanel;
				// Cursor type 0 is the default cursor and 13 the move cursor shown over a marker.
				cursor1 = new Cursor(0);
				cursor2 = new Cursor(13);
				selection = 0;
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
			
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if(histogramDrawPanel.option==4){
					
					if(selection==1){
						// The lower marker only moves while it stays more than one pixel left of
						// the upper one. It is then clamped to the plot, between startX and startX
						// + width, and x2 follows x1.
						if(histogramDrawPanel.x3 - e.getX()>1){
							histogramDrawPanel.x1 = e.getX();
							histogramDrawPanel.x2 = e.getX();
							if(histogramDrawPanel.x1 < histogramDrawPanel.startX){
								histogramDrawPanel.x1 = histogramDrawPanel.startX;
								histogramDrawPanel.x2 = histogramDrawPanel.startX;
							}
							if(histogramDrawPanel.x1 > (histogramDrawPanel.startX + histogramDrawPanel.width)){
								histogramDrawPanel.x1=histogramDrawPanel.startX + histogramDrawPanel.width;
								histogramDrawPanel.x2=histogramDrawPanel.startX + histogramDrawPanel.width;
							}
						}
						
						histogramDrawPanel.updateUI();
								
					}	
					
					if(selection==2){
						// This mirrors the rule above: the upper marker must stay more than one
						// pixel right of the lower one and is clamped to the plot. x4 follows x3.
						if(e.getX()-histogramDrawPanel.x1 >1){
							histogramDrawPanel.x3 = e.getX();
							histogramDrawPanel.x4 = e.getX();
							if(histogramDrawPanel.x3 < histogramDrawPanel.startX){
								histogramDrawPanel.x3= histogramDrawPanel.startX;
								histogramDrawPanel.x4= histogramDrawPanel.startX;
							}
							if(histogramDrawPanel.x3 > (histogramDrawPanel.startX + histogramDrawPanel.width)){
								histogramDrawPanel.x3= histogramDrawPanel.startX + histogramDrawPanel.width;
								histogramDrawPanel.x4= histogramDrawPanel.startX + histogramDrawPanel.width;
							}
						}
					}
					histogramDrawPanel.updateUI();	
					
}

				// Map the marker positions onto the pixel value range
				minThreshold = ((histogramDrawPanel.x1 - histogramDrawPanel.startX)/histogramDrawPanel.width)*maxPixelValue;
				// This runs on every drag, whatever the panel option, and scales from 0 rather
				// than from minPixelValue. With the markers clamped to the plot, a marker at
				// startX gives 0 and one at startX + width gives maxPixelValue.
				maxThreshold = ((histogramDrawPanel.x3 - histogramDrawPanel.startX)/histogramDrawPanel.width)*maxPixelValue;	
			
				th1Data.setText(" ");
				th2Data.setText(" ");
				th1Data.setText(Integer.toString((int)minThreshold));
				th2Data.setText(Integer.toString((int)maxThreshold));
			
				// RED_LUT highlights the pixels between the two thresholds on the image.
				currentIP.setThreshold(minThreshold,maxThreshold,ImageProcessor.RED_LUT);
				currentImage.updateAndDraw();
				
			}


			@Override
			public void mouseMoved(MouseEvent e) {
				
				if(histogramDrawPanel.option==4){
					// A marker is picked only when the pointer sits exactly on its x. selection is
					// not cleared when the pointer moves off, so a later drag moves the marker
					// hovered last.
					if(histogramDrawPanel.x1 == e.getX()){
						histogramDrawPanel.setCursor(cursor2);
						selection = 1;
					}
					else if(histogramDrawPanel.x3 == e.getX()){
					histogramDrawPanel.setCursor(cursor2);
					selection = 2;
					}
					else
					histogramDrawPanel.setCursor(cursor1);
				}
				
			}
		
		}
		
		public class MeasurementCloseListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				measurementFrame.setVisible(false);
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
		}
		
		
		public class MeasurementOpenListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				// The lists are emptied first, so reopening the frame does not duplicate entries.
				// Both list the segment names in tree order.
				measurementList1.removeAllItems() ;
				measurementList2.removeAllItems() ;
				DefaultMutableTreeNode child;
				for(int i=0;i<segmentTreeLeve12.getChildCount();i++){
					child = (DefaultMutableTreeNode)segmentTreeLeve12.getChildAt(i);
					measurementList1.addItem(child.getUserObject().toString());
					measurementList2.addItem(child.getUserObject().toString());
				}
				measurementFrame.setVisible(true);
				measurementFrame.setLocationRelativeTo(mainFrame);
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			}
		
		
		
		
		
		public class ExtractionOpenListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				// Segment names fill the extraction and combination lists, and density names fill
				// the two training lists. All are cleared first, so reopening does not duplicate
				// them.
				extractionList.removeAllItems();
				extractionCombList1.removeAllItems() ;
				extractionCombList2.removeAllItems() ;
				extractionTrainingCombo1.removeAllItems() ;
				extractionTrainingCombo2.removeAllItems() ;
				DefaultMutableTreeNode child;
				for(int i=0;i<segmentTreeLeve12.getChildCount();i++){
						child = (DefaultMutableTreeNode)segmentTreeLeve12.getChildAt(i);
				extractionList.addItem(child.getUserObject().toString());
				extractionCombList1.addItem((child.getUserObject().toString()));
				extractionCombList2.addItem((child.getUserObject().toString()));
				}
				for(int i=0;i<densityTreeLeve12.getChildCount();i++){
						child = (DefaultMutableTreeNode)densityTreeLeve12.getChildAt(i);
					extractionTrainingCombo1.addItem((child.getUserObject().toString()));
					extractionTrainingCombo2.addItem((child.getUserObject().toString()));
				}
				extractionFrame.setLocationRelativeTo(mainFrame);
				extractionFrame.setVisible(true);
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		}
		
		
		public class CaliOpenListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				
				progressVal.add(0);
				progressStatus.add(true);
				
				StatusBar status = new StatusBar(0, 100, progressVal.size()-1);
				status.statusLabel.setText("(Update)Processing....");
				Thread statusThread = new Thread(status);
				statusThread.start();
				
			
				Thread thread = new Thread(new Runnable(){
				
				public void run(){
					// The worker takes the last progress slot, the one added just before it
					// started. It is set to 50 halfway, and its status flag is cleared at the end.
					int index = progressVal.size()-1;
					progressVal.set(index,50);
					// Statistics cover the whole stack, and the int casts below truncate its
					// minimum and maximum.
					stackStats = new StackStatistics(currentImage);
					currentImage.setStack(arg, currentStack);

					currentIP = currentImage.getProcessor();
					currentImage.updateAndDraw();
					
					densityDataValue.removeAllElements();
					densityDataPixel.removeAllElements();
					densityHistLocation.removeAllElements();
					densityVariance.removeAllElements();
					densityPixelMin.removeAllElements();
					densityPixelMax.removeAllElements();
					densityStatus.removeAllElements();
					// Collect the segments whose thresholds carry the 10000 marker
					Vector<Integer> temp = new Vector<Integer>();
					for(int i=0;i<histogramMinThreshold.size();i++){
						if(histogramMinThreshold.get(i)==10000 && histogramMaxThreshold.get(i)==10000){
							temp.add(i);
						}
					}

					// Indices are removed from the highest down, so each removal leaves the lower
					// indices still waiting in temp pointing at the same entries.
					for(int j=temp.size()-1;j>=0;j--){
						// Unboxing to int makes Vector.remove pick the by-position overload. Left
						// as an Integer, it would call remove(Object) and look for a matching
						// element instead.
						int removeIndex = temp.get(j);
						histogramMinThreshold.remove(removeIndex);
						histogramMaxThreshold.remove(removeIndex);
						thresholdMasks.remove(removeIndex);
						segmentTreeLeve12.remove(removeIndex);
						r.gc();
						
					}
			
					
					// All density labels and entries are dropped, while segments other than the
					// marked ones are kept.
					graphLabels.removeAllElements();
					densityTreeLeve12.removeAllChildren();
					
					segmentTree.updateUI();
					densityTree.updateUI();
					
					minPixelValue = (int) stackStats.min;
					maxPixelValue =(int) stackStats.max;
					histogramDrawPanel.option=1;
					histogramDrawPanel.updateUI();	
					
					progressStatus.set(index,false);
			
				}
				
				});
				thread.start();
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}	
		}
		
		public class GTOpenListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				groundCombo.removeAllItems();
				maskCombo.removeAllItems();
				// getIDList gives null when no image windows are open; both lists then stay empty.
				gtList = WindowManager.getIDList();
				if(gtList!=null){
				for(int i=0;i<gtList.length;i++){
				groundCombo.addItem(WindowManager.getImage(gtList[i]).getTitle());
				maskCombo.addItem(WindowManager.getImage(gtList[i]).getTitle());
				}
				}
				
				groundTruthFrame.setLocationRelativeTo(mainFrame);
				groundTruthFrame.setVisible(true);
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		}

		public class LogFileOpenListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				// Directory and file name are null if the dialog is cancelled.
				OpenDialog odg = new OpenDialog("Select Location",arg);
				logDirectory = odg.getDirectory();
				logFileName = odg.getFileName();
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		}
		public class OpenFileListener implements MouseListener{

			@Override
			public void mouseClicked(MouseEvent e) {
				
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		}
		/**
		 * These accumulators are shared by the density actions. DensityAddAction resets them,
		 * together with densityPixelStorage, each time the user confirms adding a density, so a
		 * new density starts from zero pixels.
		 */
		double averagePixelValue =0;
		double k1;
		double k2;
		int pixelCount = 0;
		double cumulativePixelValue =0;
		
		
	
		class DensityAddAction implements ActionListener
	    {
	    	JFrame currentFrame;
			public DensityAddAction(JFrame currentFrame){
				this.currentFrame = currentFrame;	
			}
			@Override
			public void actionPerformed(ActionEvent e) {

				if(JOptionPane.showConfirmDialog(this.currentFrame, "Do you want to add density/phase?", "Confirm",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
				averagePixelValue =0;
				pixelCount = 0;
				cumulativePixelValue =0;
				densityPixelStorage.removeAllElements();	
				textFieldDensityDisplay.setText(" ");;
				textFieldDensityValue.setText(" ");
				densityFrame.setLocationRelativeTo(mainFrame);
				densityFrame.setVisible(true);
				}		
			}
	    }
		
		public class PermanentDensityApplyAction implements MouseListener{
			HistogramDrawPanel histogramDrawPanel;
			JFrame mainFrame;
			int progIndex;
			public PermanentDensityApplyAction(HistogramDrawPanel histogramDrawPanel,JFrame mainFrame){
				this.histogramDrawPanel = histogramDrawPanel;
				this.mainFrame = mainFrame;
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				
				// The threshold overlay is cleared before asking, so the image is shown without
				// the red highlight during the choice.
				currentIP.resetThreshold();
				currentImage.updateAndDraw();
				if(JOptionPane.showConfirmDialog(mainFrame, "Do you want to permanently apply calibration to the stack?", "Confirm",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
					
					if(JOptionPane.showConfirmDialog(mainFrame, "This process is irreversable, Do you want to continue?", "Confirm",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
				if(histogramDrawPanel.option ==3){
					progressVal.add(0);
					progressStatus.add(true);
					
					// Progress runs from 0 to the slice count, and the worker reports the current
					// slice number k.
					StatusBar status = new StatusBar(0, currentStack.getSize(), progressVal.size()-1);
					status.statusLabel.setText("(Calibration)Processing....");
					Thread statusThread = new Thread(status);
					statusThread.start();
					
					Thread thread = new Thread(new Runnable() {
					
					public void run(){
						int index = progressVal.size()-1;
						
					if(isFit==true){
					// Apply the linear calibration k1 + k2 * value to every pixel of every slice
					for(int k=1;k<=currentStack.getSize();k++){
			    		 // ImageStack slices are numbered from 1, so k runs from 1 to getSize().
			    		 // currentIP is borrowed per slice and reset to the image's processor
			    		 // after the loop.
			    		 currentIP = currentStack.getProcessor(k);
			    		 
			    		 progressVal.set(index, k);	 
						double max = k1 + (k2*currentIP.getMax());
			    		 for(int i=0;i<currentIP.getWidth();i++){
			    			 for(int j=0;j<currentIP.getHeight();j++){
			    				 // The cast truncates toward zero: with k1 = 5 and k2 = 0.5, a
			    				 // pixel of 101 becomes 55.5 and is written as 55.
			    				 int gicPixel = (int)(k1 + (k2*currentIP.getPixel(i,j)));
			    				 currentIP.putPixel(i,j,gicPixel);
			    			 }
			    		 }
			    		 
			    	 }
				
				 // Statistics are taken after the pixels change, so min, max and the display range
				 // follow the calibrated values.
				 stackStats = new StackStatistics(currentImage);
				 currentImage.setStack(arg, currentStack);
				 currentIP = currentImage.getProcessor();
				 minPixelValue = (int) stackStats.min;
				 maxPixelValue = (int) stackStats.max;
				 currentImage.getProcessor().setMinAndMax(minPixelValue,maxPixelValue);
				 
				 densityDataValue.removeAllElements();
				 densityDataPixel.removeAllElements();
				 densityHistLocation.removeAllElements();
				 densityVariance.removeAllElements();
				 densityPixelMin.removeAllElements();
				 densityPixelMax.removeAllElements();
				 densityStatus.removeAllElements();
				 currentImage.updateAndDraw();
				 // Collect the segments whose thresholds carry the 10000 marker
				 Vector<Integer> temp = new Vector<Integer>();
					for(int i=0;i<histogramMinThreshold.size();i++){
						if(histogramMinThreshold.get(i)==10000 && histogramMaxThreshold.get(i)==10000){
							temp.add(i);
						}
					}

					for(int j=temp.size()-1;j>=0;j--){
						int removeIndex = temp.get(j);
						histogramMinThreshold.remove(removeIndex);
						histogramMaxThreshold.remove(removeIndex);
						thresholdMasks.remove(removeIndex);
						segmentTreeLeve12.remove(removeIndex);
						r.gc();
					}
				 
				graphLabels.removeAllElements();
				densityTreeLeve12.removeAllChildren();
					segmentTree.updateUI();
					densityTree.updateUI();
				
				histogramDrawPanel.option=1;
				histogramDrawPanel.updateUI();	
				
				progressStatus.set(index,false);
					}
					}
					} );
					thread.start();
				
				}
				
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				
				
			}

			@Override
			public void mouseExited(MouseEvent e) {
				
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
				
			}
			
		}
		
       }
