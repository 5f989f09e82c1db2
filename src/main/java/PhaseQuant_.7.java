import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;
import java.util.Collections;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Every worker reports through a slot progIndex in progressVal and progressStatus; the slot must
 * exist before a worker starts, and false in progressStatus marks it finished.
 */
public class PhaseQuant_ implements PlugInFilter{
	
	JFrame mainFrame;
	
	ImageStack currentStack,maskStack;
	
	
	int progress=0;
	Vector<Integer> progressVal=new Vector<Integer>();
	Vector<Boolean> progressStatus=new Vector<Boolean>();

	Vector<Integer> th1=new Vector<Integer>();
	Vector<Integer> th2=new Vector<Integer>();

	Vector<ImagePlus> thresholdMasks=new Vector<ImagePlus>();
	
	
	
	class ReduceBorder{

		int progIndex,extractionIndex,layers;
		
		ImageProcessor tempProcessor1,tempProcessor2;

		/**
		 * All the work runs inside the constructor, so the slot is marked finished only after
		 * every slice has been trimmed.
		 */
		ReduceBorder(int progIndex,int extractionIndex,int layers) {
			
			this.progIndex=progIndex;
			this.extractionIndex=extractionIndex;
			this.layers=layers;
			
			trimBorder();
			
			progressStatus.set(progIndex,false);
		}
		
		
		void trimBorder(){
			
			try{
				for (int c = 1; c <= currentStack.getSize(); c++) {
					
					progressVal.set(progIndex,c);	
					
					// each pass clears one layer of edge pixels from the mask
					for (int index = 0; index < layers; index++) {
						// The stack processor shares the mask's pixels, so each pass edits the
						// mask in place and the next pass finds edges of the already trimmed mask.
						tempProcessor1=thresholdMasks.get(extractionIndex).getStack().getProcessor(c);
						// Thresholding and edge finding run on a copy so the mask keeps its own
						// values until the clearing loop.
						tempProcessor2=tempProcessor1.duplicate();
						tempProcessor2.threshold(3);
						tempProcessor2.findEdges();
						
						for(int j=0;j<currentStack.getHeight();j++)
							for(int k=0;k<currentStack.getWidth();k++)
								if(tempProcessor2.getPixel(k,j)!=0)
									tempProcessor1.putPixel(k,j,0);
					}
				}
			}catch (Exception e) {
			}
		}
	}

	class InterPhaseCompute{

		ImageStack maskStack;
		int progIndex,flag,index,option;
		ImageProcessor tempProcessor1,tempProcessor2,tempProcessor3,tempProcessor4,tempProcessor5;//masks for temporary image manipulations
		ImagePlus ip1,ip2,tempImg;
		
		int measurementIndex1,measurementIndex2;
		
		InterPhaseCompute(ImageStack maskStack,int progIndex,int measurementIndex1,int measurementIndex2) {

			this.maskStack=maskStack;
			this.progIndex=progIndex;
			
			this.measurementIndex1=measurementIndex1;
			this.measurementIndex2=measurementIndex2;
			
			computeNewPhaseDis();	

			// Progress is forced to full even when computeNewPhaseDis stopped early on a bad mask.
			progress=currentStack.getSize();
			progressVal.set(progIndex,currentStack.getSize());
			progressStatus.set(progIndex,false);
		}
		
		/**
		 * The histogram scan starts at bin 1, so background 0 never counts as a phase.
		 */
		void computeNewPhaseDis(){
			
			// th1 and th2 are shared fields and are emptied on every run.
			th1.removeAllElements();
			th2.removeAllElements();
			
			StackStatistics temp=new StackStatistics(thresholdMasks.get(measurementIndex1));
			for(int i=1;i<temp.nBins;i++)
				if(temp.histogram[i]!=0)
					th1.add(i);
			if(th1.size()!=2){
				progressStatus.set(progIndex,false);
				JOptionPane.showMessageDialog(mainFrame,"The Primary mask must have only two phases ","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}			

			temp=new StackStatistics(thresholdMasks.get(measurementIndex2));
			for(int i=1;i<temp.nBins;i++)
				if(temp.histogram[i]!=0)					
					th2.add(i);
			if(th2.size()!=1){
				progressStatus.set(progIndex,false);
				JOptionPane.showMessageDialog(mainFrame,"The Secondary mask must have just one phase ","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}	
			
			computePhaseDis();
		}

		
		// gives every particle the primary phase nearest to the mean of its assigned values
		void clusterPhase(){

			Vector<Double> clusteredPhases=new Vector<Double>();
			Vector<Double> newPhases=new Vector<Double>();
			Vector<Integer> chunkSize=new Vector<Integer>();
			
			
			for (int i = 0; i < currentStack.getWidth(); i++) {
				for (int l = 0; l < currentStack.getHeight(); l++) {	
					
					// Only pixels that already got a nonzero value add to a particle's mean.
					if(tempProcessor3.getPixel(i,l)!=0){
						// Particle labels from tempProcessor5 are matched as Double values.
						if(clusteredPhases.contains((double)tempProcessor5.getPixel(i,l))){
							int toChange=clusteredPhases.indexOf((double)tempProcessor5.getPixel(i,l));
							chunkSize.set(toChange,chunkSize.get(toChange)+1);
							newPhases.set(toChange,newPhases.get(toChange)+tempProcessor3.getPixel(i,l));
						}
						else{
							clusteredPhases.add((double)tempProcessor5.getPixel(i,l));
							chunkSize.add(1);
							newPhases.add((double)tempProcessor3.getPixel(i,l));
						}
					}
				}	
			}	
			
			for(int i=0;i<clusteredPhases.size();i++){
				newPhases.set(i,newPhases.get(i)/chunkSize.get(i));
				
				if(Math.abs(newPhases.get(i)-th1.get(0))<Math.abs(newPhases.get(i)-th1.get(1)))
					newPhases.set(i,(double)th1.get(0));
				else
					newPhases.set(i,(double)th1.get(1));
			}
			
			for (int i = 0; i < currentStack.getWidth(); i++) {
				for (int l = 0; l < currentStack.getHeight(); l++) {
					if(tempProcessor2.getPixel(i,l)!=0){
						
						int index=clusteredPhases.indexOf((double)tempProcessor5.getPixel(i,l));
						double temp=newPhases.get(clusteredPhases.indexOf((double)tempProcessor5.getPixel(i,l)));
						tempProcessor3.putPixel(i,l,(int)temp);
					}
				}
			}
		}
		
		void computePhaseDis(){

			Vector<Integer> t1=new Vector<Integer>();
			Vector<Integer> t2=new Vector<Integer>();
			Vector<Integer> colonyFrequency=new Vector<Integer>();
			Vector<Integer> countFrequency=new Vector<Integer>();
			
			for(int c=1;c<=currentStack.getSize();c++){

				tempProcessor1=thresholdMasks.get(measurementIndex1).getStack().getProcessor(c);
				tempProcessor2=thresholdMasks.get(measurementIndex2).getStack().getProcessor(c);
				
				// The inverted copy of the secondary mask is the image the particle analyzer
				// labels after the vote.
				tempProcessor5=tempProcessor2.duplicate();
				tempProcessor5.invert();
				tempImg=new ImagePlus("Shape mask",tempProcessor5);
				tempImg.updateAndDraw();
				
			
				// The result is written straight into slice c of the output stack.
				tempProcessor3=maskStack.getProcessor(c);
				progressVal.set(progIndex,c);
								
				
				for(int i=0;i< currentStack.getWidth();i++)
					for(int l=0;l< currentStack.getHeight();l++){
								
						if(tempProcessor2.getPixel(i, l)!=0){	

							// walk in eight directions to the edge of the secondary phase and
							// take the most frequent primary phase found just beyond it
							t1.removeAllElements();
							t2.removeAllElements();
							colonyFrequency.removeAllElements();
							countFrequency.removeAllElements();

							index=0;
							flag=0;
							do{
								// flag set means the walk left the image, so that direction adds
								// no value.
								if(((i+index)>= currentStack.getWidth())){
									flag=1;
									break;
								}
								index++;
							}while(tempProcessor2.getPixel(i+index,l)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i+index,l)!=0)
									t1.add(tempProcessor1.getPixel(i+index,l));						
							}

							index=0;
							flag=0;
							do{
								index++;
								if((i-index)<0){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i-index, l)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i-index,l)!=0){					
									t1.add(tempProcessor1.getPixel(i-index,l));
								}
							}


							index=0;
							flag=0;
							do{
								index++;
								if((l+index)>= currentStack.getHeight()){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i,l+index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i,l+index)!=0){					
									t1.add(tempProcessor1.getPixel(i,l+index));
								}						
							}

							index=0;
							flag=0;
							do{
								index++;
								if((l-index)<0){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i, l-index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i,l-index)!=0){					
									t1.add(tempProcessor1.getPixel(i,l-index));
								}						
							}

							index=0;
							flag=0;
							do{
								index++;
								if(((i+index)>= currentStack.getWidth())||((l+index)>= currentStack.getHeight())){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i+index, l+index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i+index,l+index)!=0){					
									t1.add(tempProcessor1.getPixel(i+index,l+index));
								}
							}


							index=0;
							flag=0;
							do{
								index++;
								if(((i-index)<0)||((l-index)<0)){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i-index, l-index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i-index,l-index)!=0){					
									t1.add(tempProcessor1.getPixel(i-index,l-index));
								}
							}

							index=0;
							flag=0;
							do{
								index++;
								if(((i-index)<0)||((l+index)>= currentStack.getHeight())){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i-index, l+index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i-index,l+index)!=0){					
									t1.add(tempProcessor1.getPixel(i-index,l+index));
								}
							}

							index=0;
							flag=0;
							do{
								index++;
								if(((i+index)>= currentStack.getWidth())||((l-index)<0)){
									flag=1;
									break;
								}
							}while(tempProcessor2.getPixel(i+index, l-index)==tempProcessor2.getPixel(i, l));					

							if((flag==0)){
								if(tempProcessor1.getPixel(i+index,l-index)!=0){					
									t1.add(tempProcessor1.getPixel(i+index,l-index));
								}
							}

							// A secondary pixel whose walks reach no nonzero primary value is set
							// to 0.
							if(t1.size()!=0){
								for(int r=0;r<t1.size();r++){
									if(t2.contains(t1.get(r))){
										colonyFrequency.set(t2.indexOf(t1.get(r)),colonyFrequency.get(t2.indexOf(t1.get(r)))+1);
										countFrequency.set(t2.indexOf(t1.get(r)),countFrequency.get(t2.indexOf(t1.get(r)))+1);
									}
									else{
										t2.add(t1.get(r));
										colonyFrequency.add(1);
										countFrequency.add(1);
									}
								}
								// Only colonyFrequency is sorted; countFrequency keeps the order
								// of t2, so indexOf of the top count picks the first value that
								// reaches it. For t1 = {100, 200, 200}, the counts are {1, 2} and
								// the pixel gets 200. On a tie, the direction walked first wins.
								Collections.sort(colonyFrequency);
								tempProcessor3.putPixel(i, l,t2.get(countFrequency.indexOf(colonyFrequency.get(colonyFrequency.size()-1))));
							}
							else
								tempProcessor3.putPixel(i, l,0);
						}
						else
							tempProcessor3.putPixel(i, l,0);
					}
				
				// If analysis or clustering fails, this slice keeps the per-pixel vote and the
				// loop moves on to the next slice.
				try {
					ResultsTable rt = new ResultsTable();
					int options = ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.SHOW_ROI_MASKS;
					ParticleAnalyzer part = new ParticleAnalyzer(options,113050, rt, 0, Double.POSITIVE_INFINITY);
					// The labelled mask is kept hidden; it only serves clusterPhase through
					// tempProcessor5.
					part.setHideOutputImage(true);
					part.analyze(tempImg);
					tempProcessor5=part.getOutputImage().getProcessor();
					
					clusterPhase();
				}catch (Exception e) {
				}
			}		
		}		
	}
	
	
	
}
