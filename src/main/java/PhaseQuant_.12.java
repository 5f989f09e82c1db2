import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.awt.BorderLayout;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

public class PhaseQuant_ implements PlugInFilter {

	ImageStack currentStack,maskStack;

	JFrame mainFrame;

    int progress=0 ;

    String logDirectory,logFileName;


 
    BufferedWriter bufferedWriter = null ;// File writing variable

    JRadioButton extractionRadio[];

    JCheckBox extractionLogCheck; 

    JComboBox extractionList;

    // Varibles for extraction algorithms
    KmeansClustering kmeans;
    Bayesian bayesian;
    Windowing window;
    Parzen parzen;


    /**
     * Per-extraction slots indexed by progIndex. Vector methods are synchronized, so the
     * extraction thread and the StatusBar thread can share these.
     */
    Vector<Integer> progressVal = new Vector<Integer>();
    Vector<Boolean> progressStatus = new Vector<Boolean>();

    /**
     * Threshold pairs indexed by the extractionList selection.
     */
    Vector<Double> histogramMinThreshold = new Vector<Double>();
    Vector<Double> histogramMaxThreshold = new Vector<Double>();

    class FileOpenException extends Exception
    {
		public String toString() {
		     return "Error opening file";
		}
    }

    class FileWriteException extends Exception
    {
		public String toString() {
		     return "Error writing data";
		}
    }

    // Status bar for extraction algorithms
    public class StatusBar implements Runnable{
    	static final int interval = 100;
    	int counter = 0;
    	int index;
    	public JLabel statusLabel;
    	public JFrame statusFrame;
    	public boolean isStatus;
    	JButton button;
    	JProgressBar pb;
    	JPanel panel1;
    	/**
    	 * index selects this bar's slots in progressVal and progressStatus, and min and max set
    	 * the bar's range.
    	 */
    	public StatusBar(int min,int max,int index)
    	{
    		this.index = index;
    		statusFrame = new JFrame("Progress...");
    		
    		pb = new JProgressBar(min, max);
    		pb.setValue( 0 );
    		pb.setStringPainted(true);
    		
    		statusLabel = new JLabel("Processing......");
    		
    		panel1 = new JPanel(); 
    		panel1.setLayout(new BorderLayout());
    		
    		panel1.add(pb, BorderLayout.NORTH);
    		panel1.add(statusLabel, BorderLayout.CENTER);
    		
    		panel1.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    		

    		statusFrame.setContentPane(panel1);
    		statusFrame.pack();
    		
    		statusFrame.setVisible(true);
    		statusFrame.setAlwaysOnTop(true);

            // Positioned after pack so the frame's size is known, centred over mainFrame.
            statusFrame.setLocationRelativeTo(PhaseQuant_.this.mainFrame);
            


    		isStatus = true;
    		
    		
    		
    	}
    	public void run() {
    		// Poll the shared progress value until the extraction marks this index as finished
    		while(progressStatus.get(index))
    		{
    			try {
    				// Polls once a second. An interrupted sleep is ignored, and the loop continues
    				// until the flag clears.
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {

    			}
    			pb.setValue(progressVal.get(index));
    			pb.repaint();

    		}
    			
    		// Results are logged on this status thread after extraction ends, and only then is the
    		// frame hidden.
    		writeResults();
    		statusFrame.setVisible(false);
    	}

    	void startProcess()
    	{
    		isStatus = true;
    		
    	}
        
    	/**
    	 * Only hides the frame and clears isStatus. run() still waits for the progressStatus flag.
    	 */
    	void stopProcess()
    	{
    		isStatus = false;
    		statusFrame.setVisible(false);
    	}

		void writeResults()
		{
    		try
    		{
			// Each selected method appends its own block, reopening and closing the log file each
			// time.
			if(extractionRadio[0].isSelected() && extractionLogCheck.isSelected())
			{
    			checkFile(); // Create file and append data 
    			writeFile("**********************************************************");
    			writeFile(extractionRadio[0].getText());
    			writeFile("**********************************************************");
    			writeFile("Mean of phase 1 "+kmeans.mean1);
    			writeFile("Variance of phase 1 "+kmeans.variance1);
    			// Modal abundance is a percentage of all voxels in the stack. For 512 x 512 x 10 =
    			// 2,621,440 voxels, an abundance of 655,360 gives 25 %.
    			writeFile("Modal abundance of phase 1 "+(double)(kmeans.modalAbundance1/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of phase 2 "+kmeans.mean2);
    			writeFile("Variance of phase 2 "+kmeans.variance2);
    			writeFile("Modal abundance of phase 2 "+(double)(kmeans.modalAbundance2/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			closeFile(); // Close file
			}

			if(extractionRadio[1].isSelected() && extractionLogCheck.isSelected())
			{
    			checkFile(); // Create file and append data 
    			writeFile("**********************************************************");
    			writeFile(extractionRadio[1].getText());
    			writeFile("**********************************************************");
    			writeFile("Mean of phase 1 "+parzen.mean1);
    			writeFile("Variance of phase 1 "+parzen.variance1);
    			writeFile("Modal abundance of phase 1 "+(double)(parzen.modalAbundance1/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of phase 2 "+parzen.mean2);
    			writeFile("Variance of phase 2 "+parzen.variance2);
    			writeFile("Modal abundance of phase 2 "+(double)(parzen.modalAbundance2/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of Training phase 1 "+parzen.meanDis1);
    			writeFile("Variance of Training phase 1 "+parzen.varianceDis1);
    			writeFile("Mean of Training phase 2 "+parzen.meanDis2);
    			writeFile("Variance of Training phase 2 "+parzen.varianceDis2);
    			closeFile();			// Close file
			}

			if(extractionRadio[2].isSelected() && extractionLogCheck.isSelected())
			{
    			checkFile(); // Create file and append data
    			writeFile("**********************************************************");
    			writeFile(extractionRadio[2].getText());
    			writeFile("**********************************************************");
    			writeFile("Mean of phase 1 "+window.mean1);
    			writeFile("Variance of phase 1 "+window.variance1);
    			writeFile("Modal abundance of phase 1 "+(double)(window.modalAbundance1/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of phase 2 "+window.mean2);
    			writeFile("Variance of phase 2 "+window.variance2);
    			writeFile("Modal abundance of phase 2 "+(double)(window.modalAbundance2/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			closeFile(); // Close file
			}


			if(extractionRadio[3].isSelected() && extractionLogCheck.isSelected())
			{
    			checkFile();
    			writeFile("**********************************************************");
    			writeFile(extractionRadio[3].getText());
    			writeFile("**********************************************************");
    			writeFile("Mean of phase 1 "+bayesian.mean1);
    			writeFile("Variance of phase 1 "+bayesian.variance1);
    			writeFile("Modal abundance of phase 1 "+(double)(bayesian.modalAbundance1/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of phase 2 "+bayesian.mean2);
    			writeFile("Variance of phase 2 "+bayesian.variance2);
    			writeFile("Modal abundance of phase 2 "+(double)(bayesian.modalAbundance2/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of Training phase 1 "+bayesian.meanDis1);
    			writeFile("Variance of Training phase 1 "+bayesian.varianceDis1);
    			writeFile("Mean of Training phase 2 "+bayesian.meanDis2);
    			writeFile("Variance of Training phase 2 "+bayesian.varianceDis2);
    			closeFile(); // Close file
			}
			// Index 4 logs the same Windowing statistics as index 2.
			if(extractionRadio[4].isSelected() && extractionLogCheck.isSelected())
			{
    			checkFile(); // Create file and append data 
    			writeFile("**********************************************************");
    			writeFile(extractionRadio[4].getText());
    			writeFile("**********************************************************");
    			writeFile("Mean of phase 1 "+window.mean1);
    			writeFile("Variance of phase 1 "+window.variance1);
    			writeFile("Modal abundance of phase 1 "+(double)(window.modalAbundance1/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			writeFile("Mean of phase 2 "+window.mean2);
    			writeFile("Variance of phase 2 "+window.variance2);
    			writeFile("Modal abundance of phase 2 "+(double)(window.modalAbundance2/(double)(currentStack.getHeight()*currentStack.getWidth()*currentStack.getSize())*100)+" %");
    			closeFile(); // Close file
			}
    			
    		}
    		catch(FileWriteException fen)
    		{
    			// Write and open failures are reported in a dialog instead of being rethrown, so
    			// the status frame still closes.
    			JOptionPane.showMessageDialog(mainFrame,"Error writing results to file","Error",JOptionPane.ERROR_MESSAGE);
    		}
    		catch(FileOpenException emen)
    		{
    			JOptionPane.showMessageDialog(mainFrame,"Error opening file","Error",JOptionPane.ERROR_MESSAGE);
    		}


		}
		
		
		    void checkFile() throws FileOpenException // Creating file
		    {
		        // The two names are joined with no separator, so logDirectory must end in one.
		        // Append mode keeps the results of earlier runs, and any failure becomes
		        // FileOpenException.
		        try
		        {
		        	// If file available new data will append.
						bufferedWriter = new BufferedWriter(new FileWriter(logDirectory + logFileName , true));// Opening file
		        }
		       catch(Exception e){throw new FileOpenException();}
		    }

		    
		    /**
		     * Requires checkFile to have opened bufferedWriter first. An IOException becomes
		     * FileWriteException.
		     */
		    void writeFile(String s) throws FileWriteException{
		        try
		        {
		            bufferedWriter.write(s); // Write to file
		            bufferedWriter.newLine(); // New line after one data
		        }
		        catch(IOException e){ throw new FileWriteException();} // report write errors
		    }

		    /**
		     * Flushes before closing. Errors are swallowed, so a failed close never interrupts the
		     * rest of writeResults.
		     */
		    void closeFile(){
		        try{
		        	if (bufferedWriter != null)
		        	{
		        		bufferedWriter.flush();
		        		bufferedWriter.close();
		        	}
		        } 
		        
		        catch(IOException e){}
		    }		    
		



    }

    public class Windowing{

		double minThres,maxThres;
		ImageProcessor tempProcessor1,tempProcessor2,tempProcessor3;
        double mean1,mean2,variance1,variance2;
        double modalAbundance1,modalAbundance2;
        SimpleThresholding simpleThresholding;
        int option,progIndex;
        ImageStack maskStack;
   	
        /**
         * Runs the whole extraction in the constructor and reports progress through slot
         * progIndex.
         */
        Windowing( double minThres,double maxThres,int option,int progIndex,ImageStack maskStack)
		{
			this.minThres = minThres;
			this.maxThres = maxThres;
			this.maskStack = maskStack;
			this.progIndex = progIndex;
			this.option = option;

			// Progress milestones are fractions of the slice count. With 40 slices the bar reads 4
			// here, then 38 after the window pass, then 40 at the end.
			PhaseQuant_.this.progress=(int)(currentStack.getSize()*0.1);
			PhaseQuant_.this.progressVal.set(progIndex,(int)(currentStack.getSize()*0.1));

            simpleThresholding = new SimpleThresholding(minThres,maxThres,maskStack);

            // Option 1 runs KmeansClustering on this window. Any other option runs Bayesian on the
            // thresholds stored for the entry selected in extractionList. The instance is not kept
            // in either case.
            if(option==1)
                new KmeansClustering(minThres,maxThres,3,progIndex,maskStack);
            else
            {
                // histogramMinThreshold and histogramMaxThreshold need an entry for every index
                // extractionList can select.
                new Bayesian(histogramMinThreshold.get(extractionList.getSelectedIndex()),histogramMaxThreshold.get(extractionList.getSelectedIndex()),2,progIndex,maskStack);
            }

            computeWindow();

			PhaseQuant_.this.progress=(int)(currentStack.getSize()*0.95);
			PhaseQuant_.this.progressVal.set(progIndex,(int)(currentStack.getSize()*0.95));

            // Called only after computeWindow has written every slice back into maskStack, the
            // stack simpleThresholding was built with.
            simpleThresholding.computeMean();
            simpleThresholding.computeVariance();

            mean1 = simpleThresholding.mean1;
            mean2 = simpleThresholding.mean2;
            variance1 = simpleThresholding.variance1;
            variance2 = simpleThresholding.variance2;

            modalAbundance1 = simpleThresholding.modalAbundance1;
            modalAbundance2 = simpleThresholding.modalAbundance2;
			
			PhaseQuant_.this.progress=currentStack.getSize();
			PhaseQuant_.this.progressVal.set(progIndex,currentStack.getSize());

			// This must stay last. StatusBar.run stops polling once this flag is false and then
			// writeResults reads the statistics assigned above.
			PhaseQuant_.this.progressStatus.set(progIndex,false);

		}

        // Assigns each unclassified pixel in the threshold window to the phase whose
        // three nearest boundaries (out of eight directions) are closer.
        @SuppressWarnings("unchecked")
        void computeWindow()
        {
            int i,j,k,tempDis;
            int count =0;

            Vector<Integer> distances128 = new Vector<Integer>();
            Vector<Integer> distances255 = new Vector<Integer>();


                long dis1=0,dis2=0,dis3=0,sum1=0,sum2=0;
            int n=0;

            for(i=1;i<=currentStack.getSize();i++)
            {
        		tempProcessor1 = currentStack.getProcessor(i);
				tempProcessor2 = maskStack.getProcessor(i);
				// Distances are measured on this copy, while new labels go into tempProcessor2.
				// Pixels labelled earlier in the same slice therefore never act as boundaries for
				// later ones, so the result does not depend on scan order.
				tempProcessor3 = maskStack.getProcessor(i).duplicate();

				// During the window pass, progress is the number of the slice being scanned.
				progress = i;
				progressVal.set(progIndex,i);
				
						

                for(k=0;k<currentStack.getWidth();k++)
                {
                    for(j=0;j<currentStack.getHeight();j++)
                    {
                        // Only unlabelled mask pixels (0) whose value lies strictly inside
                        // (minThres, maxThres) are reassigned. Pixels already at 128 (phase 1) or
                        // 255 (phase 2) keep their label, and unlabelled pixels outside the window
                        // stay 0.
                        if(tempProcessor3.getPixel(k,j)==0 && (tempProcessor1.getPixel(k,j)>minThres && tempProcessor1.getPixel(k,j)<maxThres) )
                        {
                            distances128.removeAllElements();
                            distances255.removeAllElements();

                                dis1=0;dis2=0;dis3=0;sum1=0;sum2=0;


                             // Right search for phase 1
                            tempDis = 0;
                            
                            // Each search starts one step away and stops at the first pixel
                            // carrying the label, or when the next step would leave the image.
                            // With no label in that direction the image edge counts as the
                            // boundary: at k=2 the left search returns 3.
                            do
                            {
                                tempDis++;
                                
                            }while(k+tempDis<currentStack.getWidth() && tempProcessor3.getPixel(k+tempDis,j)!=128);
                            
                            distances128.add(tempDis);

                             //Left search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(k-tempDis>=0 && tempProcessor3.getPixel(k-tempDis,j)!=128);

                            distances128.add(tempDis);

                            //  Down search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(j+tempDis<currentStack.getHeight() && tempProcessor3.getPixel(k,j+tempDis)!=128);

                            distances128.add(tempDis);

                            // Up search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(j-tempDis>=0 && tempProcessor3.getPixel(k,j-tempDis)!=128);

                            distances128.add(tempDis);

                            // Bottom right search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k+tempDis<currentStack.getWidth() && j+tempDis<currentStack.getHeight()) &&  tempProcessor3.getPixel(k+tempDis,j+tempDis)!=128 );

                            distances128.add(tempDis);

                            // Upper left search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k-tempDis>=0 && j-tempDis>=0) &&  tempProcessor3.getPixel(k-tempDis,j-tempDis)!=128 );

                            distances128.add(tempDis);

                            // Bottom left search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k-tempDis>=0 && j+tempDis<currentStack.getHeight() ) && tempProcessor3.getPixel(k-tempDis,j+tempDis)!=128 );

                            distances128.add(tempDis);

                            // Upper right search for phase 1
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k+tempDis<currentStack.getWidth() && j-tempDis>=0) && tempProcessor3.getPixel(k+tempDis,j-tempDis)!=128 );

                            distances128.add(tempDis);


                            // Right search for phase 2
                            tempDis = 0;

                            do
                            {
                                tempDis++;

                            }while(k+tempDis<currentStack.getWidth() && tempProcessor3.getPixel(k+tempDis,j)!=255);

                            distances255.add(tempDis);

                             //Left search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(k-tempDis>=0 && tempProcessor3.getPixel(k-tempDis,j)!=255);

                            distances255.add(tempDis);

                            //  Down search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(j+tempDis<currentStack.getHeight() && tempProcessor3.getPixel(k,j+tempDis)!=255);

                            distances255.add(tempDis);

                            // Up search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while(j-tempDis>=0 && tempProcessor3.getPixel(k,j-tempDis)!=255);

                            distances255.add(tempDis);

                            // Bottom right search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k+tempDis<currentStack.getWidth() && j+tempDis<currentStack.getHeight()) &&  tempProcessor3.getPixel(k+tempDis,j+tempDis)!=255 );

                            distances255.add(tempDis);

                            // Upper left search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k-tempDis>=0 && j-tempDis>=0) &&  tempProcessor3.getPixel(k-tempDis,j-tempDis)!=255 );

                            distances255.add(tempDis);

                            // Bottom left search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k-tempDis>=0 && j+tempDis<currentStack.getHeight() ) && tempProcessor3.getPixel(k-tempDis,j+tempDis)!=255 );

                            distances255.add(tempDis);

                            // Upper right search for phase 2
                            tempDis = 0;
                            do
                            {
                                tempDis++;
                            }while( (k+tempDis<currentStack.getWidth() && j-tempDis>=0) && tempProcessor3.getPixel(k+tempDis,j-tempDis)!=255 );

                            distances255.add(tempDis);

                            // Both lists always hold exactly eight entries, so after sorting,
                            // indices 0 to 2 are the three nearest boundaries.
                            Collections.sort(distances128);
                            Collections.sort(distances255);

                            for(int u=0;u<3;u++)
                            {
                                dis1+=distances128.get(u);
                                dis2+=distances255.get(u);

                            }


                            // The pixel joins the phase whose three nearest boundaries have the
                            // smaller sum, and a tie goes to 128. For example, 128 distances 1, 2,
                            // 4 (sum 7) against 255 distances 2, 2, 2 (sum 6) give 255.
                            if(dis1>dis2)
                                    tempProcessor2.putPixel(k,j,255);
                                else
                                    tempProcessor2.putPixel(k,j,128);






                        }
                    }
                }


// Writes the edited slice back into the stack. Stack slices are numbered from 1, matching i.
maskStack.setPixels(tempProcessor2.getPixels(),i);



            }
        


			
        }	

    }

}
