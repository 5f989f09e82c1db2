import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/*
* This Plugin for the estimation of constituent modal abundance for the image
*
* Features:
*
* 1. Modal abundance[Phases present in the image and their corresponding abundance]
*
* 2. Porosity
*
* 3. Inter-phase connectivity
*
* 4. Object detection
*
*/
public class PhaseQuant_ implements PlugInFilter
{

JFrame mainFrame, measurementFrame, errorFrame;
JComboBox measurementList1, measurementList2, extractionList;
JRadioButton[] measurementRadio;
JTree segmentTree;
DefaultMutableTreeNode segmentTreeLeve12;
DefaultTreeModel treeSegmentModel;
JLabel statusLabel;
JTextField sizeData, repData, phaseData;
ImageStack currentStack, maskStack;
int totalThreads, st, en;
JTextArea errorDisplay;
Vector<Integer> progressVal=new Vector<Integer>();
Vector<Boolean> progressStatus=new Vector<Boolean>();
Vector<Double> histogramMinThreshold=new Vector<Double>();
Vector<Double> histogramMaxThreshold=new Vector<Double>();
Vector<ImagePlus> thresholdMasks=new Vector<ImagePlus>();

class MeasurementProcessListener implements MouseListener
{
boolean isMask;
double minLocalThreshold,maxLocalThreshold,count1,count2,count3;
double[] phase1,phase2,phase3,phase;
double totalCount1,totalCount2,totalCount3;
int roiX,roiY,roiWidth,roiHeight;
ImageProcessor tempProcessor1;
Vector<Long> ind=new Vector<Long>();
Vector<Integer> sor=new Vector<Integer>();

public void mousePressed(MouseEvent evt)
{
}

public void mouseReleased(MouseEvent evt)
{
}

public void mouseClicked(MouseEvent evt)
{
		measurementFrame.setVisible(false);
		errorFrame.setVisible(false);

		//A threshold pair of 10000 marks a mask image instead of a threshold range
		if(histogramMinThreshold.get(measurementList1.getSelectedIndex())==10000.0 && histogramMaxThreshold.get(measurementList1.getSelectedIndex())==10000.0)
		{
		   isMask=true;
		}
		else
		{
		   isMask=false;
			minLocalThreshold= histogramMinThreshold.get(measurementList1.getSelectedIndex());
			maxLocalThreshold= histogramMaxThreshold.get(measurementList1.getSelectedIndex());
		}
	// Each measurement option is checked on its own, in this order.
	if(measurementRadio[0].isSelected())
	{
		errorFrame.setVisible(false);
		progressVal.add(0);
		progressStatus.add(true);
		StatusBar st= new StatusBar(0,currentStack.getSize(),progressVal.size()-1);
		st.statusLabel.setText("(Modal Abundance)Processing....");
		Thread t= new Thread(st);
		t.start();
			Thread t1=new Thread(new Runnable()
			{
				public void run()
				{
					errorDisplay.setText(" ");
					// This is the progress slot appended just before this thread started, and it
					// is re-read when the thread runs.
					int pleasework=progressVal.size()-1;
					if(isMask==true)
					{
				              int selected=measurementList1.getSelectedIndex();
				              // The value lists are cleared so that counts from an earlier click
				              // do not carry over into this one.
				              sor.removeAllElements();
				              ind.removeAllElements();

				              for(int i=1;i<=currentStack.getSize();i++)
				              {
							progressVal.set(pleasework,i);
					   	     tempProcessor1 = thresholdMasks.get(selected).getStack().getProcessor(i);

  	                                               for(int j=0;j<currentStack.getWidth();j++)
							{
								for(int k=0;k<currentStack.getHeight();k++)
								{


	                                              // sor and ind are parallel lists: each distinct mask
	                                              // pixel value at some index in sor has its pixel
	                                              // count at the same index in ind.
	                                              if(sor.contains((tempProcessor1.getPixel(j,k))))
	                                              { 
	                                                     int index = sor.indexOf((tempProcessor1.getPixel(j,k)));
	                                                     ind.set(index,ind.get(index)+1);
                                               		}    
                                              		else {
                                                		     sor.add((tempProcessor1.getPixel(j,k)));
                                                    		ind.add((long) 1);
                                               		}

	                                           }

	                                              }
                                              
                                             
	                                       }
					for(int i=0;i<sor.size();i++)
  				        {	

						// The product is cast to long so it cannot overflow int; 1000 slices of
						// 2048 x 2048 are about 4.19e9 pixels, which is more than an int can hold.
						errorDisplay.append("The modal abundance of phase '"+sor.get(i)+"' ->" +((double)(ind.get(i))/((long)currentStack.getSize()*currentStack.getWidth()*currentStack.getHeight()))*100+" %"+"["+ind.get(i)+"]");
					 	errorDisplay.append("\n");
			              }

					}

					else
					{
							long count=0;
							for(int i=1;i<=currentStack.getSize();i++)
							{
								progressVal.set(pleasework,i);
								tempProcessor1=currentStack.getProcessor(i);
								for(int j=0;j<currentStack.getWidth();j++)
								{
									for(int k=0;k<currentStack.getHeight();k++)
									{
										// Both threshold bounds are inclusive.
										if(tempProcessor1.getPixel(j,k)>=minLocalThreshold && tempProcessor1.getPixel(j,k)<=maxLocalThreshold)
										count=count+1;
									}
								}
							}
							errorDisplay.append("The modal abundance "+"->" +((double)(count)/((long)currentStack.getSize()*currentStack.getWidth()*currentStack.getHeight()))*100+" %"+"["+count+"]");
							errorDisplay.append("\n");

					}

				        progressVal.set(pleasework,currentStack.getSize());
					errorFrame.setLocationRelativeTo(mainFrame);
					errorFrame.setVisible(true);
					// Marks this task's progress slot as finished.
					progressStatus.set(pleasework,false);


				}
			});
			t1.start();
	}
	  if(measurementRadio[1].isSelected())
	   {
		// Object detection only works on a mask entry, meaning one whose threshold pair is the
		// 10000 marker.
		if(isMask==false)
		{
			JOptionPane.showMessageDialog(mainFrame,"Mask required to perform object detection","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		   progressVal.add(0);
		   progressStatus.add(true);
		   StatusBar st=new StatusBar(0,currentStack.getWidth()*currentStack.getHeight(),progressVal.size()-1);
		   st.statusLabel.setText("(Size Distribution)Processing....");
		   Thread t=new Thread(st);
		   t.start();

		   Thread t4=new Thread(new Runnable(){
									public void run()
									{
									new ShapeDetecter(progressVal.size()-1,measurementList1.getSelectedIndex());
									 IJ.run("3-3-2 RGB");
									}
									});
			 t4.start();
	   }

		if (  measurementRadio[2].isSelected())
		{

			IJ.run("Object Counter3D");
		}

	    if(measurementRadio[4].isSelected())
		{
		try
		{
		   thresholdMasks.add(NewImage.createByteImage("Inter-phase Image",currentStack.getWidth(),currentStack.getHeight(),currentStack.getSize(),2));
		   // The worker reads the maskStack field when it runs, not when it is created, so this
		   // field must be set before the thread starts.
		   maskStack=thresholdMasks.get(thresholdMasks.size()-1).getStack();
		   DefaultMutableTreeNode addMask= new DefaultMutableTreeNode("Inter-phase Image");
		   treeSegmentModel.insertNodeInto(addMask,segmentTreeLeve12,segmentTreeLeve12.getChildCount());
		   // Every new mask gets the 10000 marker pair, so the threshold lists stay index-aligned
		   // with thresholdMasks and the selection list.
		   histogramMinThreshold.add((double)10000);
				  histogramMaxThreshold.add((double)10000);
		   segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12.getPath()));
	       segmentTree.scrollPathToVisible(new TreePath( segmentTreeLeve12.getPath()));
	    }
	    catch(Exception et)
	    {
			return;
		}
		progressVal.add(0);
		progressStatus.add(true);
		StatusBar st=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);
		st.statusLabel.setText("(Inter-Phase)Processing....");
		Thread t=new Thread(st);
		t.start();

		Thread t24=new Thread(new Runnable(){
						public void run()
						{
							new InterPhaseCompute(maskStack,progressVal.size()-1,measurementList1.getSelectedIndex(),measurementList2.getSelectedIndex());

						}
						});
				   t24.start();



	}
	if(measurementRadio[3].isSelected())
	{
	  try
	  {
		  thresholdMasks.add(NewImage.createByteImage("Porosity Image",currentStack.getWidth(),currentStack.getHeight(),currentStack.getSize(),2));
		  maskStack=thresholdMasks.get(thresholdMasks.size()-1).getStack();
			DefaultMutableTreeNode addMask1= new DefaultMutableTreeNode("Porosity");
			treeSegmentModel.insertNodeInto(addMask1,segmentTreeLeve12,segmentTreeLeve12.getChildCount());
			histogramMinThreshold.add((double)10000);
			histogramMaxThreshold.add((double)10000);
		   segmentTree.setSelectionPath(new TreePath(segmentTreeLeve12.getPath()));
	       segmentTree.scrollPathToVisible(new TreePath(segmentTreeLeve12.getPath()));
	   }
		catch(Exception er)
		{
			return;
		}
		// Both branches run a single Porosity pass over slices 1 to the stack size.
		if(currentStack.getSize()<totalThreads)
		{
				progressVal.add(0);
			progressStatus.add(true);
			StatusBar st=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);
			st.statusLabel.setText("(Porosity)Processing....");
			Thread t=new Thread(st);
			t.start();

			Thread t2=new Thread(new Runnable(){
						public void run()
						{
							new Porosity(maskStack,progressVal.size()-1,1,currentStack.getSize(),isMask,measurementList1.getSelectedIndex());


						}
						});
				t2.start();
				}
		else
		{

		progressVal.add(0);
		progressStatus.add(true);
		StatusBar st=new StatusBar(0,currentStack.getSize(),progressVal.size()-1);
		st.statusLabel.setText("(Porosity)Processing....");
		Thread t=new Thread(st);
		t.start();
		// The field is qualified because the local StatusBar named st hides the outer int field
		// st.
		PhaseQuant_.this.st=1;
		en=1;
		Thread t3=new Thread(new Runnable(){
					public void run()
					{
						new Porosity(maskStack,progressVal.size()-1,1,currentStack.getSize(),isMask,measurementList1.getSelectedIndex());
							PhaseQuant_.this.st=en+1;


					}
					});

			t3.start();	

	}

}
}

public void mouseEntered(MouseEvent evt)
{
}

public void mouseExited(MouseEvent evt)
{
}

public void mouseMoved(MouseEvent evt)
{
}

}

/**
 * Runs the whole cluster replacement inside the constructor, changing the selected mask stack in
 * place, slice by slice.
 */
class ClusterAnalysis
{
int phaseVal,sizeVal,repVal,extIndex,progIndex;
ImageProcessor tempProcessor,tempProcessor1,tempProcessor2;
ImagePlus tempImage;
Calibration ca;
ClusterAnalysis(int progIndex,int extIndex)
{
this.progIndex=progIndex;
this.extIndex=extIndex;

		try
		{
		   phaseVal=Integer.parseInt(phaseData.getText());
		}
		catch(NumberFormatException tr)
		{
			// The progress slot is marked finished before returning, and the same happens for each
			// bad input.
			progressStatus.set(progIndex,false);
		   JOptionPane.showMessageDialog(mainFrame,"The phase value must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}
		try
		{
		   sizeVal=Integer.parseInt(sizeData.getText());
		}
		catch(NumberFormatException tr1)
		{
		   	progressStatus.set(progIndex,false);
		   JOptionPane.showMessageDialog(mainFrame,"The volume must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}
		try
		{
			repVal=Integer.parseInt(repData.getText());
		}
		catch(NumberFormatException dre)
		{
			   	progressStatus.set(progIndex,false);
		   JOptionPane.showMessageDialog(mainFrame,"The replacement value must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}
		boolean isToFind=false;

		for(int i=1;i<=currentStack.getSize();i++)
		{
			progressVal.set(progIndex,i);
			// The duplicate is binarised, so the stored slice in tempProcessor2 keeps its phase
			// values for the replacement step.
			tempProcessor=(thresholdMasks.get(extIndex).getStack().getProcessor(i)).duplicate();
			tempProcessor2=thresholdMasks.get(extIndex).getStack().getProcessor(i);
			// This is reset for every slice; a slice with no pixel of the phase is skipped.
			isToFind=false;
			for(int j=0;j<currentStack.getWidth();j++)
			{
				for(int k=0;k<currentStack.getHeight();k++)
				{
					// Pixels of the chosen phase become 255 and all others become 0.
					if(tempProcessor.getPixel(j,k)==phaseVal)
					{
						tempProcessor.putPixel(j,k,255);
						isToFind=true;
					}
					else
					{
						tempProcessor.putPixel(j,k,0);
					}
				}
			}
			if(isToFind==true)
			{
				try
				{
				ResultsTable rtTemp=new ResultsTable();
				tempProcessor.invert();
				tempImage=new ImagePlus("new",tempProcessor);
				ca = tempImage.getCalibration();
				// sizeVal is taken as a diameter, and sizeVal/2 is integer division. For example,
				// sizeVal 7 with pixelWidth 1 gives a radius of 3 and a maximum area of 9π, about
				// 28.3.
				double maxSize1 =  Math.pow( sizeVal/2 /ca.pixelWidth, 2) * Math.PI;
				// The minimum size is always 0.
				double minSize1 = Math.pow(0 / ca.pixelWidth, 2) * Math.PI;
				ParticleAnalyzer pa1 = new ParticleAnalyzer(4096, 113050, rtTemp, minSize1,maxSize1);
				pa1.setHideOutputImage(true);
				pa1.analyze(tempImage);
				tempProcessor1=pa1.getOutputImage().getProcessor();
				for(int j1=0;j1<currentStack.getWidth();j1++)
				{
					for(int k1=0;k1<currentStack.getHeight();k1++)
					{
						// Only pixels that still hold the phase and fall inside a particle kept by
						// the analyzer (nonzero in its output) get repVal.
						if((tempProcessor2.getPixel(j1,k1)==phaseVal)&&(tempProcessor1.getPixel(j1,k1)!=0))
						{
							tempProcessor2.putPixel(j1,k1,repVal);
						}
					}
				}
			   }
			   catch(Exception qd)
			   {

			   }
		}
	}
	// Reached after every slice has been handled; the early returns above mark the slot
	// themselves.
	progressStatus.set(progIndex,false);
}
}

/**
 * Shows a preview of the cluster replacement on the current slice of the mask chosen in
 * extractionList. Only option 1 does anything after the inputs are parsed.
 */
class ClusterMouseListener implements MouseListener
{
int phaseVal,sizeVal,repVal,option,index;
ImageProcessor tempProcessor,tempProcessor1,tempProcessor2;
ImagePlus tempImage;
Calibration ca;
ClusterMouseListener(int option,int index)
{
this.option=option;
this.index = index;
}
public void mousePressed(MouseEvent evt)
{
}

public void mouseReleased(MouseEvent evt)
{
}

public void mouseClicked(MouseEvent evt)
{
	try
		{
		   phaseVal=Integer.parseInt(phaseData.getText());
		}
		catch(NumberFormatException tr)
		{
		   JOptionPane.showMessageDialog(mainFrame,"The phase value must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}
		try
		{
		   sizeVal=Integer.parseInt(sizeData.getText());
		}
		catch(NumberFormatException tr1)
		{
		   JOptionPane.showMessageDialog(mainFrame,"The volume must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}
		try
		{
			repVal=Integer.parseInt(repData.getText());
		}
		catch(NumberFormatException dre)
		{
		   JOptionPane.showMessageDialog(mainFrame,"The replacement value must be an integer","Error",JOptionPane.ERROR_MESSAGE);
		   return;
		}




	if (option==1)
	 {
		// Both processors are duplicates, so the preview never changes the stored mask.
		tempProcessor=thresholdMasks.get(extractionList.getSelectedIndex()).getProcessor().duplicate();
		tempProcessor2=thresholdMasks.get(extractionList.getSelectedIndex()).getProcessor().duplicate();

		for(int j=0;j<currentStack.getWidth();j++)
		{
			for(int k=0;k<currentStack.getHeight();k++)
			{
				if(tempProcessor.getPixel(j,k)==phaseVal)
				{
					tempProcessor.putPixel(j,k,255);
				}
				else
				{
					tempProcessor.putPixel(j,k,0);
				}
			}
		}
		ResultsTable rtTemp=new ResultsTable();
		tempProcessor.invert();
		tempImage=new ImagePlus("new",tempProcessor);
		ca = tempImage.getCalibration();
		double maxSize1 =  Math.pow( sizeVal/2 /ca.pixelWidth, 2) * Math.PI;
		double minSize1 = Math.pow(0 / ca.pixelWidth, 2) * Math.PI;
		ParticleAnalyzer pa1 = new ParticleAnalyzer(4096, 113050, rtTemp, minSize1,maxSize1);
		pa1.setHideOutputImage(true);
		pa1.analyze(tempImage);
		tempProcessor1=pa1.getOutputImage().getProcessor();
		for(int j1=0;j1<currentStack.getWidth();j1++)
		 {
			for(int k1=0;k1<currentStack.getHeight();k1++)
			{
				if((tempProcessor2.getPixel(j1,k1)==phaseVal)&&(tempProcessor1.getPixel(j1,k1)!=0))
				{
					tempProcessor2.putPixel(j1,k1,repVal);
				}
			}
		}
			tempImage=new ImagePlus("Preview",tempProcessor2);
			 tempImage.show();
}
}

public void mouseEntered(MouseEvent evt)
{
}

public void mouseExited(MouseEvent evt)
{
}

public void mouseMoved(MouseEvent evt)
{
}

}
}
