import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import java.util.Vector;
import javax.swing.JComboBox;

/**
* PhaseQuant_ is a plugin for the ImageJ software.
* It segments multi-phase materials in grayscale image stacks using simple thresholding, Bayesian classification,
* Parzen estimation and k-means clustering, and can combine two segmentation masks into one.
*/

public class PhaseQuant_ implements PlugInFilter {

	ImagePlus currentImage;
	ImageStack currentStack;
	ImageStack maskStack;

	/**
	 * Convergence tolerance in gray levels. K-means stops once a boundary moves by no more than
	 * this between passes.
	 */
	int KMEANS_THRESHOLD = 10;
	JComboBox extractionTrainingCombo1;
	JComboBox extractionTrainingCombo2;

	JComboBox extractionCombList1;
	JComboBox extractionCombList2;
	int progress=0;

	/**
	 * These are parallel per-phase lists. One training combo index reads the mean, variance,
	 * minimum and maximum of the same phase, so all four must be filled together.
	 */
	Vector<Double> densityDataPixel = new Vector<Double>();
	Vector<Double> densityVariance = new Vector<Double>();
	Vector<Double> densityPixelMin = new Vector<Double>();
	Vector<Double> densityPixelMax = new Vector<Double>();

	/**
	 * Each GUI mask has one progress value and one running flag, addressed by progIndex.
	 * Vector.set throws if that index was never added.
	 */
	Vector<Integer> progressVal = new Vector<Integer>();
	Vector<Boolean> progressStatus = new Vector<Boolean>();
	Vector<ImagePlus> thresholdMasks = new Vector<ImagePlus>();


	/**
	 *This class employs modified k-means clustering algorithm in order to extract desired features from the images and create segmentation masks.
	 */

	public class KmeansClustering{

		double minThres;
		double maxThres;
		double threshold1;
		double threshold2;
		double threshold3;
		double threshold4;
		double clusters;
		long sum1;
		long sum2;
		long sum3;
		long count1;
		long count2;
		long count3;
		StatusBar sBar;
		double mean1;
		double mean2;
		double variance1;
		double variance2;
		double modalAbundance1;
		double modalAbundance2;
		int progIndex;
		ImageStack maskStack;

		/**
		 * Class constructor. Initializes the clustering algorithm and creates phase segmentation masks.
		 *@param minThres represents the threshold minimum.
		 *@param maxThres represents the threshold maximum.
		 *@param clusterCount represents binary or ternary phase segmentation.
		 *@param progIndex depending on which mask has called Kmeans, show appropriate progress in GUI progress bar.
		 */

		KmeansClustering(double minThres,double maxThres,int clusterCount,int progIndex,ImageStack maskStack){

			this.progIndex = progIndex;
			this.maskStack = maskStack;

			this.minThres = minThres;
			this.maxThres = maxThres;
			this.clusters = clusterCount;

			// The thresholder is built here but only applied once the loop below has settled the
			// boundaries.
			SimpleThresholding st = new SimpleThresholding(minThres, maxThres,maskStack);

			if(clusterCount==2){
				threshold1 = 0;
				// The cast applies to the sum before the integer halving: min 100 and max 301 give
				// 200. threshold1 starts at 0, so the first pass runs unless this value is 10 or
				// less.
				threshold2 =(int) (minThres+maxThres)/2;

				// threshold1 is the boundary the pass uses, and threshold2 is the estimate the
				// pass produces from the cluster means.
				while(Math.abs(threshold1-threshold2)>KMEANS_THRESHOLD){
					threshold1 = threshold2;
					sum1 = 0;
					sum2 = 0;
					count1 = 0;
					count2 = 0;
					computeKmeans();
					// The pass count is unknown in advance, so after each pass the bar is held at
					// 95 percent of the slice count.
					progress =(int) (currentStack.getSize()*0.95);
					progressVal.set(progIndex, (int) (currentStack.getSize()*0.95));
				}
				// The final mask splits at the midpoint of the last two boundaries.
				st.segmentImage((int)(threshold1+threshold2)/2);
				st.computeMean();
				st.computeVariance();
				mean1 = st.mean1;
				mean2 = st.mean2;
				variance1 = st.variance1;
				variance2 = st.variance2;
				modalAbundance1 = st.modalAbundance1;
				modalAbundance2 = st.modalAbundance2;
			}
			else{
				threshold1 = 0;
				threshold2 = 0;
				// Both boundaries start at thirds of the range: min 0 and max 300 give 100 and
				// 200.
				threshold3 = (int) minThres + (int)(maxThres-minThres)/3;
				threshold4 = (int) minThres + (int)(maxThres-minThres)/3 + (int)(maxThres-minThres)/3;
				// Because of &&, iteration ends as soon as either boundary settles within
				// KMEANS_THRESHOLD.
				while(Math.abs(threshold1-threshold3)>KMEANS_THRESHOLD && Math.abs(threshold2-threshold4)>KMEANS_THRESHOLD){
					threshold1 = threshold3;
					threshold2 = threshold4;
					sum1 = 0;
					sum2 = 0;
					sum3 = 0;
					count1 = 0;
					count2 = 0;
					count3 = 0;
					computeKmeans();
				}
				st.segmentImage((int)threshold1,(int)threshold2);
			}

			if(clusterCount==2){
				// Only binary runs set the bar to full and clear the running flag.
				progress = currentStack.getSize();
				progressVal.set(progIndex, currentStack.getSize());
				progressStatus.set(progIndex, false);
			}
		}

		/**
		 * Scans slices 1..getSize() and accumulates into the sum and count fields, which the
		 * caller must zero before each pass. Pixels below minThres or above maxThres add nothing.
		 * Each lower bound is inclusive and each inner boundary exclusive.
		 */
		void computeKmeans(){

			// Re-reads the stack from currentImage before every pass.
			currentStack = currentImage.getStack();

			for(int i=1; i<=currentStack.getSize();i++){
				progress = i;
				progressVal.set(progIndex,i);
				ImageProcessor tempProcessor1 = currentStack.getProcessor(i);

				//For every pixel on x & y axis within the image
				for(int x=0;x<currentStack.getWidth();x++){
					for(int y=0;y<currentStack.getHeight();y++){
						//Accumulate the pixel sums and counts of each cluster
						if(clusters == 2){
							if(tempProcessor1.getPixel(x, y)>=minThres && tempProcessor1.getPixel(x, y)<threshold1){
								sum1 += tempProcessor1.getPixel(x, y);
								count1++;
							}
							if(tempProcessor1.getPixel(x, y)>=threshold1 && tempProcessor1.getPixel(x, y)<=maxThres){
								sum2 += tempProcessor1.getPixel(x, y);
								count2++;
							}
						}
						else{
							if(tempProcessor1.getPixel(x, y)>=minThres && tempProcessor1.getPixel(x, y)<threshold1){
								sum1 += tempProcessor1.getPixel(x, y);
								count1++;
							}
							if(tempProcessor1.getPixel(x, y)>=threshold1 && tempProcessor1.getPixel(x, y)<threshold2){
								sum2 += tempProcessor1.getPixel(x, y);
								count2++;
							}
							if(tempProcessor1.getPixel(x, y)>=threshold2 && tempProcessor1.getPixel(x, y)<=maxThres){
								sum3 += tempProcessor1.getPixel(x, y);
								count3++;
							}

						}
					}
				}

			}

			if(clusters == 2){
				// Long division truncates each mean: 900/10 and 4220/20 give 90 and 211, so the
				// new boundary is 150. Every cluster needs at least one pixel, because a zero
				// count throws ArithmeticException.
				threshold2 = (sum1/count1+sum2/count2)/2;
			}
			else{

				// The same non-empty rule holds for all three clusters. Iterations read threshold1
				// and threshold2 but write threshold3 and threshold4.
				threshold3 = (sum1/count1+sum2/count2)/2;
				threshold4 = (sum2/count2+sum3/count3)/2 ;


			}
		}
	}

	/**
	 * This class combines the two threshold masks selected in the GUI into a final segmentation mask.
	 */
	public class CombineMask{

		ImageProcessor tempProcessor1;
		ImageProcessor tempProcessor2;
		ImageProcessor tempProcessor3;
		int progIndex;
		ImageStack maskStack;

		/**
		 * Builds the combined mask.
		 * @param progIndex represents the corresponding phase index in GUI.
		 */

		CombineMask(int progIndex,ImageStack maskStack){

			this.progIndex = progIndex;
			this.maskStack = maskStack;

			for(int i=1; i<=currentStack.getSize();i++){

				// The combination combo boxes pick the masks. Each chosen mask needs as many
				// slices as currentStack and at least its width and height.
				tempProcessor1 = thresholdMasks.get(extractionCombList1.getSelectedIndex()).getStack().getProcessor(i);
				tempProcessor2 = thresholdMasks.get(extractionCombList2.getSelectedIndex()).getStack().getProcessor(i);
				tempProcessor3 = maskStack.getProcessor(i);
				progress = i;
				progressVal.set(progIndex, i);

				for(int x=0;x<currentStack.getWidth();x++){
					for(int y=0;y<currentStack.getHeight();y++){

						// Integer division keeps the two sources apart. In the first mask, 255 and
						// 128 become 85 and 42. Where the first mask is 0, 255 and 128 in the
						// second mask become 127 and 64.
						if(tempProcessor1.getPixel(x, y)!=0 && tempProcessor1.getPixel(x, y)!=0)
							tempProcessor3.putPixel(x, y,tempProcessor1.getPixel(x, y)/3);

						else
							tempProcessor3.putPixel(x, y, tempProcessor1.getPixel(x, y)/3+tempProcessor2.getPixel(x, y)/2);
					}
				}
			}
			progress = currentStack.getSize();
			progressStatus.set(progIndex, false);
		}
	}



	/**
	 * This class classifies each pixel by comparing the Gaussian likelihoods of the two training phases
	 * selected in the GUI and writes the resulting segmentation mask.
	 */

	public class Bayesian{

		double minThres;
		double maxThres;
		double meanDis1;
		double meanDis2;
		double varianceDis1;
		double varianceDis2;
		double val1;
		double val2;
		SimpleThresholding st;
		double mean1;
		double mean2;
		double variance1;
		double variance2;
		ImageProcessor tempProcessor1;
		ImageProcessor tempProcessor2;
		double modalAbundance1;
		double modalAbundance2;
		int option;
		int progIndex;
		ImageStack maskStack;

		/**
		 * @param minThres represents the threshold minimum.
		 * @param maxThres represents the threshold maximum.
		 * @param option depending the value of option, we differentiate between the selectable binary segmentation and the combined masks.
		 * @param progIndex depending on which mask has called Bayesian, show appropriate progress in GUI progress bar.
		 */

		Bayesian(double minThres,double maxThres,int option,int progIndex,ImageStack maskStack){
			this.progIndex = progIndex;
			this.maskStack = maskStack;
			this.minThres = minThres;
			this.maxThres = maxThres;
			this.option = option;
			st = new SimpleThresholding(minThres,maxThres,maskStack);

			// Training combo indexes select into the parallel density lists.
			meanDis1 = densityDataPixel.get(extractionTrainingCombo1.getSelectedIndex());
			// The spread passed on is the square root of the stored variance.
			varianceDis1 = Math.sqrt(densityVariance.get(extractionTrainingCombo1.getSelectedIndex()));
			meanDis2 = densityDataPixel.get(extractionTrainingCombo2.getSelectedIndex());
			varianceDis2 = Math.sqrt(densityVariance.get(extractionTrainingCombo2.getSelectedIndex()));

			computeBayesian();
			progress =(int)( currentStack.getSize()*0.95);
			progressVal.set(progIndex, (int) (currentStack.getSize()*0.95));
			st.computeMean();
			st.computeVariance();
			mean1 = st.mean1;
			mean2 = st.mean2;
			variance1 = st.variance1;
			variance2 = st.variance2;
			modalAbundance1 = st.modalAbundance1;
			modalAbundance2 = st.modalAbundance2;


			// Only option 1 clears the running flag; with any other option the flag is left
			// unchanged.
			if(option == 1){
				progressVal.set(progIndex, currentStack.getSize());
				progressStatus.set(progIndex, false);
			}
		}


		void computeBayesian(){

			for(int i=1; i<=currentStack.getSize();i++){
				tempProcessor1 = currentStack.getProcessor(i);
				tempProcessor2 = maskStack.getProcessor(i);
				progress = i;
				progressVal.set(progIndex, i);

				for(int x=0;x<currentStack.getWidth();x++){
					for(int y=0;y<currentStack.getHeight();y++){
						// Only pixels strictly between minThres and maxThres are classified.
						// Values equal to either bound get 0, whereas ConvertMask keeps the
						// bounds.
						if(!(tempProcessor1.getPixel(x, y)<=minThres) && !(tempProcessor1.getPixel(x, y)>=maxThres)){
							val1 = st.gaussianDistribution(tempProcessor1.getPixel(x, y),meanDis1,varianceDis1);
							val2 = st.gaussianDistribution(tempProcessor1.getPixel(x, y),meanDis2,varianceDis2);
							// Any other option applies a 30 percent margin. Likelihoods of 0.8 and
							// 0.4 give 33.3 and are classified. Two zero likelihoods give NaN,
							// which fails the test, so the pixel gets 0.
							if(option==1){
								// 128 marks the first training phase and 255 the second; ties go
								// to the second.
								if(val1>val2)	tempProcessor2.putPixel(x, y, 128);
								else	tempProcessor2.putPixel(x, y, 255);
							}
							else{
								//Only classify pixels whose likelihoods differ by more than 30 percent
								if((Math.abs(val1-val2)/(val1+val2)*100)>30){
									if(val1>val2) tempProcessor2.putPixel(x, y,128);
									else tempProcessor2.putPixel(x, y, 255);
								}
								else tempProcessor2.putPixel(x, y, 0);
							}

						}
						else	tempProcessor2.putPixel(x, y, 0);
					}
				}
			}
		}
	}




	/**
	 * Parzen Windows approach (Parzen estimation) segmentation scheme.
	 * It is a non-parametric method for estimating continuous probability density functions from observed data.
	 */

	public class Parzen{

		double minThres;
		double maxThres;
		double meanDis1;
		double meanDis2;
		double varianceDis1;
		double varianceDis2;
		double phaseMin1;
		double phaseMin2;
		double phaseMax1;
		double phaseMax2;
		double val1;
		double val2;
		long count1;
		long count2;
		SimpleThresholding st;
		ImageProcessor tempProcessor1;
		ImageProcessor tempProcessor2;
		double mean1;
		double mean2;
		double variance1;
		double variance2;
		double modalAbundance1;
		double modalAbundance2;
		int progIndex;
		ImageStack maskStack;

		/**
		 * @param minThres represents the threshold minimum.
		 * @param maxThres represents the threshold maximum.
		 */

		Parzen(double minThres,double maxThres,int progIndex,ImageStack maskStack){
			this.minThres = minThres;
			this.maxThres = maxThres;
			this.maskStack = maskStack;
			this.progIndex = progIndex;
			st = new SimpleThresholding(minThres,maxThres,maskStack);

			meanDis1 = densityDataPixel.get(extractionTrainingCombo1.getSelectedIndex());
			varianceDis1 = Math.sqrt(densityVariance.get(extractionTrainingCombo1.getSelectedIndex()));
			meanDis2 = densityDataPixel.get(extractionTrainingCombo2.getSelectedIndex());
			varianceDis2 = Math.sqrt(densityVariance.get(extractionTrainingCombo2.getSelectedIndex()));
			phaseMin1 = densityPixelMin.get(extractionTrainingCombo1.getSelectedIndex());
			phaseMax1 = densityPixelMax.get(extractionTrainingCombo1.getSelectedIndex());
			phaseMin2 = densityPixelMin.get(extractionTrainingCombo2.getSelectedIndex());
			phaseMax2 = densityPixelMax.get(extractionTrainingCombo2.getSelectedIndex());

			computeParzen();
			progress =(int)( currentStack.getSize()*0.95);
			progressVal.set(progIndex,  (int)(currentStack.getSize()*0.95));
			st.computeMean();
			st.computeVariance();
			mean1 = st.mean1;
			mean2 = st.mean2;
			variance1 = st.variance1;
			variance2 = st.variance2;
			modalAbundance1 = st.modalAbundance1;
			modalAbundance2 = st.modalAbundance2;

			progress =currentStack.getSize();
			progressVal.set(progIndex, currentStack.getSize());
			progressStatus.set(progIndex, false);

		}
		/**
		 * Computes the Parzen estimates of the two training phases for every pixel and writes the segmentation mask.
		 */
		void computeParzen(){

			for(int i=1; i<=currentStack.getSize();i++){
				tempProcessor1 = currentStack.getProcessor(i);
				tempProcessor2 = maskStack.getProcessor(i);
				progressVal.set(progIndex, i);
				progress = i;
				//For every pixel on x & y axis within the image
				for(int x=0;x<currentStack.getWidth();x++){
					for(int y=0;y<currentStack.getHeight();y++){
						// This uses the same strict range as Bayesian; pixels on a bound get 0.
						if(!(tempProcessor1.getPixel(x, y)<=minThres) && !(tempProcessor1.getPixel(x, y)>=maxThres)){
							count1 = 0;
							val1 = 0;
							// Samples the phase range from its minimum in steps of 100, excluding
							// the maximum. Min 1000 and max 1350 give 1000, 1100, 1200, 1300, so
							// count is 4.
							for(double j=phaseMin1;j<phaseMax1;j+=100){
								count1++;
								// The sample value goes first and the pixel second, the reverse of
								// the Bayesian call.
								val1 += st.gaussianDistribution((int)j, tempProcessor1.getPixel(x, y), varianceDis1);
							}
							// An empty range leaves count at 0 and val1 as NaN. val1>val2 is then
							// false and the pixel gets 255.
							val1 = val1/count1;
							count2 = 0;
							val2 = 0;
							for(double j=phaseMin2;j<phaseMax2;j+=100){
								count2++;
								val2 += st.gaussianDistribution((int)j, tempProcessor1.getPixel(x, y), varianceDis2);
							}
							val2 = val2/count2;

							if(val1>val2) tempProcessor2.putPixel(x, y, 128);
							else tempProcessor2.putPixel(x, y, 255);
						}
						else	tempProcessor2.putPixel(x, y, 0);
					}
				}
			}
		}
	}

	/**
	 * Converts the pixels within the threshold range into a binary mask.
	 */

	public class ConvertMask{

		double minThres;
		double maxThres;
		ImageProcessor tempProcessor1;
		ImageProcessor tempProcessor2;
		int progIndex;
		ImageStack maskStack;
		int extIndex;

		/**
		 * 
		 * @param minThres represents the threshold minimum.
		 * @param maxThres represents the threshold maximum.
		 * @param progIndex represents the corresponding phase index in GUI progress bar.
		 */

		ConvertMask(double minThres,double maxThres,int progIndex, ImageStack maskStack,int extIndex){

			this.progIndex = progIndex;
			this.maskStack = maskStack;
			this.extIndex = extIndex;
			this.minThres = minThres;
			this.maxThres = maxThres;
			convertToMask();

			progress = currentStack.getSize();
			progressVal.set(progIndex, (int)(currentStack.getSize()*0.95));
			progressStatus.set(progIndex, false);

		}

		void convertToMask(){

			for(int i=1; i<=currentStack.getSize();i++){
				tempProcessor1 = currentStack.getProcessor(i);
				tempProcessor2 = maskStack.getProcessor(i);
				progressVal.set(progIndex,i);
				progress=i;
				
				for(int x=0;x<currentStack.getWidth();x++){
					for(int y=0;y<currentStack.getHeight();y++){
				
						// Both bounds are inclusive: pixels equal to minThres or maxThres become
						// 255.
						if(tempProcessor1.getPixel(x, y)<minThres || tempProcessor1.getPixel(x, y)>maxThres)  tempProcessor2.putPixel(x, y, 0);
						 
						else{
							tempProcessor2.putPixel(x, y, 255);
						}
					}
				}
				
			}
		}
	}

}
