import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *
 * PhaseQuant Imagej Plugin
 *
 */
public class PhaseQuant_ implements PlugInFilter {

	ImagePlus currentImage;
	ImageProcessor currentIP;
	JFrame errorFrame;
	JFrame mainFrame;
	JTextArea errorDisplay;
	boolean isFit;
	double k1, k2;
	StackStatistics stackStats;

	//Text arrays and variables

	Vector<Double> densityDataValue = new Vector<Double>();
	/**
	 * These vectors, densityStatus and graphLabels are parallel, indexed by the same entry number.
	 * Only entries whose status is true are fitted, plotted and labelled.
	 */
	Vector<Double> densityDataPixel = new Vector<Double>();
	Vector<Double> densityVariance = new Vector<Double>();
	Vector<Boolean> densityStatus = new Vector<Boolean>();
	Vector<DensityGraphLabel> graphLabels = new Vector<DensityGraphLabel>();

	int maxPixelValue, minPixelValue;

	//Exception for segmentation errors

	class SegmentationException extends Exception {
		public String toString() {
			return "There was an error performing segmentation";
		}
	}

	//Listener for main window close event

	public class WindowsMainCloseEventListener extends WindowAdapter {

		ImagePlus imagePlus;

		public WindowsMainCloseEventListener(ImagePlus imagePlus) {
			this.imagePlus = imagePlus;
		}

		public void windowOpened(WindowEvent e) {
		}

		public void windowActivated(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
			imagePlus.show();
		}

		public void windowClosing(WindowEvent e) {
			// Hides the image while the main window closes. windowClosed shows it again.
			imagePlus.hide();
		}
	}

	//Listener for other windows close event

	public class WindowsCloseEventListener extends WindowAdapter {

		ImagePlus imagePlus;

		public WindowsCloseEventListener(ImagePlus imagePlus) {
			this.imagePlus = imagePlus;
		}

		public void windowClosing(WindowEvent e) {
			imagePlus.hide();
		}

	}

	class ErrorButtonListener implements MouseListener {

		public void mouseClicked(MouseEvent e) {

			// Clears the previous listing, then lists every entry whatever its status.
			errorDisplay.setText(" ");

			for (int k = 0; k < densityDataValue.size(); k++) {
				errorDisplay.append("Phase/Density " + densityDataValue.get(k) + " :-> Mean: " + densityDataPixel.get(k) + ", Variance: " + densityVariance.get(k));
				errorDisplay.append("\n");
			}
			errorFrame.setLocationRelativeTo(mainFrame);
			errorFrame.setVisible(true);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

    //Exception for file writing

	class FileWriteException extends Exception {

		public String toString() {
			return "Error writing data";
		}
	}

    //Exception for opening file

	class FileOpenException extends Exception {

		public String toString() {
			return "Error opening file";
		}
	}

	class MemoryException extends Exception {

		public String toString() {
			return "Error creating mask";
		}
	}

	class HistogramDrawPanel extends JPanel {

		Vector<Integer> oldHistDifference = new Vector<Integer>();
		Vector<Integer> newHistDifference = new Vector<Integer>();
		Vector <Integer> densityHistLocationCopy =  new Vector<Integer>();
		Vector <Integer> histLocationCopy =  new Vector<Integer>();
		Vector <Double> pixelValueCopy = new Vector<Double>();

		boolean thresholdRun, scaleIndexHeight = true, scaleIndexLength = true;

		int width, oldWidth = 0,height, oldHeight = 0, startX, startY, histX, histY, labelStartX, fontLocation;
		int paddedWidth, paddedHeight, offsetHeight, offsetWidth, partitionSize, partitionLength, partitionLengthLetter, fontSize, fontSizeSmall;
		int option = 0, offset, pointSize, graphLabelWidth, graphLabelHeight;
		int numberOfPartitions = 10;
		int k, numberOfBins, location;

		// Initialisations for computation of lengths
		int[] histogramValues;
		int histogramSize, histogramMax, partitionLocation;

		double temp, scaleFactorHeight, scaleFactorLength;
		double x1, x2, x3, x4, y1, y2, y3, y4;

		Point partitionTopLeft, partitionTopRight, partitionBottomLeft, partitionBottomRight;
		Shape shape, thresholdShape1, thresholdShape2;
		Graphics2D g2d;
		Dimension d;

		BasicStroke dashed;
		float dash1[] = { 10 };


		public HistogramDrawPanel() {

			setBackground(Color.DARK_GRAY);
			partitionTopLeft = new Point();
			partitionTopRight = new Point();
			partitionBottomLeft = new Point();
			partitionBottomRight = new Point();
			setLayout(null);
			thresholdRun = false;
			// Option 1 draws the stack histogram, 2 the current slice, 3 the strip chart and 4 a
			// histogram with threshold lines.
			option = 1;

			repaint();
		}

		int [] drawHistogramSegment (ImageProcessor imp, int numberOfBins, double min, double max){

			int rangeValue;
			int []segHistogram = new int [numberOfBins + 1];

			for(int x = 0; x < imp.getWidth(); x++)
				for(int y=0; y < imp.getHeight();y++)
					if (imp.getPixel(x, y) > min && imp.getPixel(x, y) < max )
					{
						// Maps min..max onto bins 0..numberOfBins. Both bounds are excluded, so
						// pixels exactly at min or max are not counted. Example: 10 bins, min 0,
						// max 100, pixel 55 gives bin 5.
						rangeValue = (int)(numberOfBins/ (max - min) * (imp.getPixel(x, y) - min));
						segHistogram[rangeValue] =  segHistogram[rangeValue] + 1;

					}

			return segHistogram;

		}

		public int [] getHistogram (ImageProcessor imp, int numberOfBins, int double1) {

			int rangeValue;
			int []histogram = new int [numberOfBins + 1];

			for(int x = 0; x < imp.getWidth(); x++)
				for(int y=0; y < imp.getHeight();y++)
				{
					// Scales 0..double1 onto 0..numberOfBins, so a pixel equal to double1 lands in
					// the extra last slot. Example: 99 bins, double1 255, pixel 255 gives index
					// 99.
					rangeValue = (int)( (double)numberOfBins/ (double)double1 * imp.getPixel(x, y));
					histogram[rangeValue] =  histogram[rangeValue] + 1;
				}



			return histogram;

		}

		public int [] getStackHistogram (int numberOfBins, int double1) {

			int rangeValue;
			int []histogram = new int [numberOfBins + 1];

			// Ratio of stack bins to requested bins. With more requested bins than stack bins,
			// neighbouring entries repeat one stack bin. Example: 256 stack bins and 511 requested
			// gives about 0.5, so i = 0 and 1 both read stack bin 0.
			double histFactor = (double)(  (double)stackStats.nBins/ (double)numberOfBins  );


			for(int i = 0; i < numberOfBins; i++)
				{
					rangeValue = (int)(  i *  histFactor );
					histogram[i] = stackStats.histogram[ rangeValue];
				}

			// Smooths in place, replacing each inner bin with half of each neighbour. The left
			// neighbour has already been smoothed on this pass. Halving truncates each side
			// separately (3 and 3 give 2). The first bin and the last two are left as they are.
			for (int m = 1; m < numberOfBins - 1; m++ )
				histogram[m] = histogram[m - 1] /2  + histogram[m + 1]/2;



			return histogram;

		}



		public int computeYCoordinate(int k, int numberOfBins, double pt1, double pt2) {

			// The step is truncated to an int before multiplying. Example: a range of 255 over 100
			// bins gives a step of 2.
			double ratio = (double) histogramValues[k * (int) ((pt2 - pt1) / numberOfBins)]/ (double) histogramMax;
			// Ratio 0 maps to the bottom edge of the plot rectangle and 1 to its top. Example:
			// d.height 500, height 350, ratio 0.5 gives 500 - 175 - 75 = 250.
			histY = (int) (d.height - ((ratio * (double) height))- (d.height - height)/ 2);
			return histY;

		}

		/**
		 * Least-squares line, density = k1 + k2 * mean pixel, over entries whose status is true
		 * only. With fewer than two distinct pixel means the slope denominator is zero.
		 */
		void regressionFit() {

			double sX = 0, sY = 0, sXY = 0, sXsquare = 0, sYsquare = 0, meanX, meanY, size = 0, r = 0;
			isFit = true;
			size = densityDataValue.size();


			for (int i = 0; i < size; i++) {
				
				if(densityStatus.get(i))
				{
					sX += densityDataPixel.get(i);
					sY += densityDataValue.get(i);
					sXsquare += densityDataPixel.get(i) * densityDataPixel.get(i);
					sXY += densityDataPixel.get(i) * densityDataValue.get(i);
					r++;
				}
				 
			}
			meanX = sX / r;
			meanY = sY / r;
			k2 = (r * sXY - sX * sY) / (r * sXsquare - sX * sX);
			k1 = meanY - k2 * meanX;

		}

		public int updateYCoordinate(int k) {

			// Same vertical mapping as computeYCoordinate, but it reads histogram entry k
			// directly.
			temp = (double) histogramValues[k]/ (double) histogramMax;
			histY = (int) (d.height - (temp * (double) height) - (d.height - height)/ 2);
			return histY;

		}

		public void paint(Graphics g) {
			
			super.paint(g);
			g2d = (Graphics2D) g;

			// selects stroke and colour and  applies antialiasing to smooth out rendered shapes.
			
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			d =   new Dimension();
			// Every layout size below is recomputed from the current panel size, so a resize
			// rescales the whole plot.
			d = this.getSize();
			System.out.println(d.width + " " + d.height);
			BasicStroke roundstroke = new BasicStroke(2.0f);
			BasicStroke thinstroke = new BasicStroke(1.0f);
			dashed = new BasicStroke(1.5f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10.0f, dash1,0.0f);
			
			g2d.setStroke(roundstroke);
			g.setColor(Color.YELLOW);
			width = (int)(d.width*0.7);
			height = (int)(d.height*0.7);
			paddedHeight = (int)(height*0.9);
			paddedWidth = (int)(width*0.9);
			offsetHeight = (int)(height*0.1);
			offsetWidth = (int)(width*0.1);
			startX = (d.width - width)/2; 
			startY = (d.height - height)/2;
			labelStartX = (int)(startX*0.3);
			graphLabelWidth = (int) (width*0.1);
			graphLabelHeight = (int) (height*.05);
			

			// make partition corners; Rectangle is formed by joining these 4 points.

			partitionTopLeft.x = startX;
			partitionTopLeft.y = startY;
			partitionTopRight.x = startX + width;
			partitionTopRight.y = startY;
			partitionBottomLeft.x = startX;
			partitionBottomLeft.y = startY + height;
			partitionBottomRight.x = startX + width;
			partitionBottomRight.y = startY + height;

			// draw rectangle

			g2d.drawRect(startX,startY,width,height);
			// One tenth of the width matches numberOfPartitions, so the loop below places the nine
			// interior ticks.
			partitionSize = width/10;
			partitionLength = (int)(height*0.025);
			partitionLengthLetter = (int)(height*0.045);
			fontSize = (int)(width*.04);
			fontSizeSmall = (int)(width*.025);
			pointSize = (int)(width*.01);
			Font f = new Font("Helvetica", Font.PLAIN,fontSize);
			Font fSmall = new Font("Helvetica", Font.PLAIN,fontSizeSmall);
			offset = (int)(width*0.07);
			g2d.setFont(f);

			// Draw axes labels for histograms

			if ((option == 1 || option == 2 || option == 4) && currentImage != null) {

				int stringLength = (int) g2d.getFontMetrics().getStringBounds("Grey value", g2d).getWidth();
				g2d.drawString("Grey value",d.width/2 - stringLength/2,(int)(d.height*.97));
				int stringLengthRotated = (int) g2d.getFontMetrics().getStringBounds("Frequency", g2d).getWidth();
				// Rotates about the text anchor to draw the vertical label. The rotation is undone
				// immediately so later drawing is unrotated.
				g2d.rotate(Math.toRadians(-90), (int)(d.width*.06),d.height/2 + stringLengthRotated/2);
				g2d.drawString("Frequency",(int)(d.width*.06),d.height/2 + stringLengthRotated/2);
				g2d.rotate(Math.toRadians(90), (int)(d.width*.06),d.height/2 + stringLengthRotated/2);

			}

			// Axis ticks for stripchart

			if(option == 3 && currentImage != null )
			{
				g2d.setFont(fSmall);
				g2d.drawString(Integer.toString(minPixelValue),partitionBottomLeft.x,(int)(d.height*.92));
				g2d.drawString(Integer.toString(maxPixelValue/2),partitionBottomLeft.x + paddedWidth/2,(int)(d.height*.92));
				g2d.drawString(Integer.toString(maxPixelValue),partitionBottomLeft.x + paddedWidth,(int)(d.height*.92));
			}

			//Histogram ticks

			if ((option == 1 || option == 2 || option == 4) && currentImage != null){

				for (int p = 1; p < numberOfPartitions; p++) {
					
					partitionLocation = partitionSize * p;
					shape = new Line2D.Double(partitionTopLeft.x + partitionLocation, startY, partitionTopLeft.x + partitionLocation, startY - partitionLength);
					g2d.draw(shape);
					shape = new Line2D.Double(partitionBottomLeft.x + partitionLocation, partitionBottomLeft.y, partitionBottomLeft.x + partitionLocation, partitionBottomLeft.y + partitionLength);
					g2d.draw(shape);
				}
			}

			if(option != 0 && currentImage != null)
			{
				if (option == 1 || option == 2 || option == 4) {

					if(option == 1){

						// Asking for width - 1 bins yields width entries, one per pixel column,
						// which the bar loop indexes 0..width-1.
						histogramValues  = getStackHistogram (width - 1,(int)stackStats.max);
						histogramSize = width;

					}

					if(option == 2) {
						histogramValues  = getHistogram(currentIP,width - 1,(int)currentIP.getMax());
						histogramSize = width;
					}

					// Option 4 reuses whatever histogram the last option 1 or 2 paint left. The
					// 256-bin slice histogram is used only if none exists yet.
					if (histogramValues == null) {
						currentIP.setHistogramRange(currentIP.getMin(), currentIP.getMax());
						currentIP.setHistogramSize(256);
						histogramValues = currentIP.getHistogram();
						histogramSize = currentIP.getHistogramSize();
					}
				}

				// Find maximum value of histogram

				histogramMax = 0;
				for (k = 0; k < histogramSize; k++) {

					if (histogramValues[k] > histogramMax ) {
						histogramMax = histogramValues[k];
					}
 				}

				// Scale values appropriately if curve size greater than rectangle dimensions

				if (histogramSize > width) {

					scaleFactorLength = (double)histogramSize/(double)width;
					scaleIndexLength = true;

				}
				else {
					scaleFactorLength = (double)histogramSize/(double)width;
					scaleIndexLength = false;
				}

				if (histogramMax > height) {

					scaleFactorHeight = (double)histogramMax/(double)height;
					scaleIndexHeight = true;

				}
				else  {
					scaleFactorHeight = (double)( (double)height/(double)histogramMax );
					scaleIndexHeight = false;
				}

				//Draw histograms for options 1,2 and 4.

				if (option == 1 || option == 2 || option == 4) {

					// One vertical bar per pixel column, from its scaled height down to the
					// rectangle's bottom edge.
					for (int x = startX; x < width + startX; x++) {

							histX = x;
							histY = updateYCoordinate(x - startX);
							g2d.setStroke(thinstroke);
							shape = new Line2D.Double(histX,histY, histX,partitionBottomLeft.y);
							g2d.draw(shape);

					}
				}

				//Draw labels for density data points

				if (!densityDataValue.isEmpty()  && (option == 1 || option == 2 || option == 4)) {

					g2d.setFont(fSmall);

					for (int j = 0; j < densityDataValue.size(); j++) {


						if(densityStatus.get(j)){

						// Uses the same scale as getHistogram, (width - 1) / max, so each label
						// sits over its mean pixel's column. Example: width 700, max 255, mean
						// 127.5 gives startX + 349.
						int densityValueLocationHist = (int)((width - 1)/currentIP.getMax() * (double)densityDataPixel.get(j)) + startX;
						graphLabels.get(j).label1.setVisible(true);
						graphLabels.get(j).label2.setVisible(true);
						graphLabels.get(j).label1.setBounds(densityValueLocationHist,(startY - partitionLengthLetter - partitionLength * 2),graphLabelWidth, graphLabelHeight);
						graphLabels.get(j).label2.setBounds(densityValueLocationHist,(partitionBottomLeft.y + partitionLength * 2),graphLabelWidth, graphLabelHeight);
						oldWidth = width;
						oldHeight = height;
						}

					}
				}else {
					// Labels of active entries are hidden whenever a histogram view is not shown.
					for (int j = 0; j < densityDataValue.size(); j++) {
							if(densityStatus.get(j)){
							graphLabels.get(j).label1.setVisible(false);
							graphLabels.get(j).label2.setVisible(false);
						}

					}
				}

				y1 = partitionTopLeft.y;
				y2 = partitionBottomLeft.y;
				y3 = partitionTopRight.y;
				y4 = partitionBottomRight.y;

				//Draw threshold lines

				if ( option == 4 && currentImage != null){

					//draw two lines having red colour for upper and lower bounds.
					if (!thresholdRun) {
						// Set only on the first option 4 paint, so later changes to x1..x4 survive
						// repaints.
						x1 = partitionTopLeft.x + partitionLength;
						x2 = partitionBottomLeft.x + partitionLength;
						x3 = partitionTopRight.x - partitionLength;
						x4 = partitionBottomRight.x - partitionLength;
						thresholdRun=true;
					}
					BasicStroke stroke3 = new BasicStroke(3.0f);
					g2d.setStroke(stroke3);
					g2d.setColor(Color.RED);
					thresholdShape1 = new Line2D.Double(x1,y1,x2,y2);
					g2d.draw(thresholdShape1);
					thresholdShape2 = new Line2D.Double(x3,y3,x4,y4);
					g2d.draw(thresholdShape2 );

				}

				//draw stripchart

				if (option == 3 && currentImage != null && !densityDataValue.isEmpty()) {
					int truecounter = 0;

					for (int n = 0; n < densityDataValue.size(); n++) 
						if(densityStatus.get(n))
							truecounter++;

					
					// Holds only entries whose status is true, sorted largest first. sortArray[0]
					// is the top of the strip chart's vertical scale.
					double [] sortArray = new double [truecounter];
					int counter = 0;

					if (truecounter > 1)
					{
						
						//sort array in descending order and convert to an array of doubles and remove labels
						for (int n = 0; n < densityDataValue.size(); n++) {

							if(densityStatus.get(n)){
							sortArray[counter] = densityDataValue.get(n);
							graphLabels.get(n).label1.setVisible(false);
							graphLabels.get(n).label2.setVisible(false);
							counter++;
							}
						}

						
						// Bubble sort into descending order.
						for (int n = 0; n < truecounter -1; n++) {

							for (int m = 0; m < truecounter - 1; m++) {

								if (sortArray[m] < sortArray[m + 1]) {
									double temph = sortArray[m];
									sortArray[m] = sortArray[m + 1];
									sortArray[m + 1] = temph;
								}
							}
						}
						
						//Draw axis ticks and labels for stripchart
						
						g2d.setFont(fSmall);
						// The bottom edge of the rectangle stands for density 0.
						g2d.drawString(Double.toString(0) , labelStartX, (startY + height));

						for (int n = 0; n < truecounter; n++) {

							// A value v sits at paddedHeight * (1 - v / top) below the offset
							// line. Example: paddedHeight 300 and v half the top gives 150.
							g2d.drawString(Double.toString(sortArray[n]) , labelStartX,(int)(startY + offsetHeight + (paddedHeight - ((sortArray[n]/sortArray[0]) * paddedHeight))));

						}

						double k3,k4,minX,maxX;

						// The chart needs at least two active entries, so the fit always has more
						// than one point here.
						regressionFit();
						minX = minPixelValue;
						maxX = maxPixelValue;

						k3 = k1 + (k2 * minX);
						k4 = k1 + (k2 * maxX);

						// Walks the line's start right in steps of 1 until its value is no longer
						// below zero.
						while (k3 < 0) {

							k3 = k1 + (k2 * minX);
							minX++;

						}

						// Walks the line's end left in steps of 10 until it no longer rises above
						// the largest density. It is then clamped at 0.
						while (k4 > sortArray[0] && maxX > 0 && k4 > 0) {

							maxX -= 10;
							k4 = k1 + (k2 * maxX);

						}

						if (k4 < 0)
							k4 = 0;
						if (maxX < 0)
							maxX = 0;
						
						//Draw regression line

						g2d.setStroke(dashed);
						g2d.setColor(Color.RED);
						double lineStartY = startY + offsetHeight + (paddedHeight - ((k3 / sortArray[0]) * paddedHeight));
						double lineEndY = startY + offsetHeight + (paddedHeight - ((k4 / sortArray[0]) * paddedHeight));
						shape = new Line2D.Double(startX + minX / maxPixelValue * paddedWidth, lineStartY, startX + maxX / maxPixelValue * paddedWidth, lineEndY);
						g2d.draw(shape);

						

						//Draw X's marking the mean pixel value against the density for each label

						g2d.setColor(Color.YELLOW);
						g2d.setStroke(thinstroke);

						for (int n = 0; n < densityDataValue.size(); n++) {
							if(densityStatus.get(n)){
							g2d.drawString("X", (int)(startX + (densityDataPixel.get(n) / maxPixelValue) * paddedWidth),(int)(startY + offsetHeight + (paddedHeight - (densityDataValue.get(n) / sortArray[0]) * paddedHeight)));
							}

						}

					}

				}

			}

		}

	}


} // end class PhaseQuant
