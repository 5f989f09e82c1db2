import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class PhaseQuant_ implements PlugInFilter {

    ImageStack currentStack;
    ImageStack maskStack;

    /**
     * Pixel labels in the mask are 128 for the lower class, 255 for the upper class and 0 for
     * excluded pixels. The mask stack must match currentStack in slice count, width and height,
     * since both are read at the same slice and coordinates.
     */
    public class SimpleThresholding {
        double minThres;
        double maxThres;
        double modalAbundance1, modalAbundance2;
        double mean1, mean2;
        double variance1, variance2;
        int threshold;
        ImageProcessor tempProcessor1;
        ImageProcessor tempProcessor2;
        ImageStack maskStack;

        SimpleThresholding() {
        }

        SimpleThresholding(double minThres, double maxThres, ImageStack maskStack) {
            this.minThres = minThres;
            this.maxThres = maxThres;
            this.maskStack = maskStack;
            mean1 = mean2 = 0;
            variance1 = variance2 = 0;
            // These starting counts are overwritten when computeMean recounts them from the mask.
            modalAbundance1 = 40;
            modalAbundance2 = 50;
            // The cast applies to the sum before halving, so the midpoint is truncated; minThres
            // 10.5 and maxThres 21.3 give (int) 31.8 = 31, then 31 / 2 = 15.
            threshold = (int) (minThres + maxThres) / 2;
        }

        void computeMean() {
            mean1 = mean2 = 0;
            modalAbundance1 = modalAbundance2 = 0;
            for (int j = 1; j <= currentStack.getSize(); j++) {
                tempProcessor1 = currentStack.getProcessor(j);
                tempProcessor2 = maskStack.getProcessor(j);
                for (int k = 0; k < currentStack.getWidth(); k++) {
                    for (int l = 0; l < currentStack.getHeight(); l++) {
                        if (tempProcessor2.getPixel(k, l) == 128) {
                            mean1 += tempProcessor1.getPixel(k, l);
                            ++modalAbundance1;
                        }
                        if (tempProcessor2.getPixel(k, l) == 255) {
                            mean2 += tempProcessor1.getPixel(k, l);
                            ++modalAbundance2;
                        }
                    }
                }
            }
            // If no pixel carries a label, both the sum and the count are 0, and the mean becomes
            // NaN.
            mean1 = (double) mean1 / modalAbundance1;
            mean2 = (double) mean2 / modalAbundance2;
        }

        /**
         * This reads mean1, mean2 and the counts, so computeMean must run first on the same mask.
         */
        void computeVariance() {
            variance1 = variance2 = 0;
            for (int j = 1; j <= currentStack.getSize(); j++) {
                tempProcessor1 = currentStack.getProcessor(j);
                tempProcessor2 = maskStack.getProcessor(j);
                for (int k = 0; k < currentStack.getWidth(); k++) {
                    for (int l = 0; l < currentStack.getHeight(); l++) {
                        if (tempProcessor2.getPixel(k, l) == 128) {
                            variance1 += (tempProcessor1.getPixel(k, l) - mean1) * (tempProcessor1.getPixel(k, l) - mean1);
                        }
                        if (tempProcessor2.getPixel(k, l) == 255) {
                            variance2 += (tempProcessor1.getPixel(k, l) - mean2) * (tempProcessor1.getPixel(k, l) - mean2);
                        }
                    }
                }
            }
            variance1 = (double) variance1 / modalAbundance1;
            variance2 = (double) variance2 / modalAbundance2;
        }

        /**
         * Here minThres and maxThres are exclusive bounds, and values from t1 up to t2 form a band
         * set to 0 between the two classes.
         */
        void segmentImage(int t1, int t2) {
            for (int j = 1; j <= currentStack.getSize(); j++) {
                tempProcessor1 = currentStack.getProcessor(j);
                tempProcessor2 = maskStack.getProcessor(j);
                for (int k = 0; k < currentStack.getWidth(); k++) {
                    for (int l = 0; l < currentStack.getHeight(); l++) {
                        if (tempProcessor1.getPixel(k, l) <= minThres || tempProcessor1.getPixel(k, l) >= maxThres) {
                            tempProcessor2.putPixel(k, l, 0);
                        } else if (tempProcessor1.getPixel(k, l) > minThres && tempProcessor1.getPixel(k, l) < t1) {
                            tempProcessor2.putPixel(k, l, 128);
                        } else if (tempProcessor1.getPixel(k, l) >= t1 && tempProcessor1.getPixel(k, l) < t2) {
                            tempProcessor2.putPixel(k, l, 0);
                        } else if (tempProcessor1.getPixel(k, l) >= t2 && tempProcessor1.getPixel(k, l) < maxThres) {
                            tempProcessor2.putPixel(k, l, 255);
                        }
                    }
                }
                // Stores the edited pixel array as slice j of the mask stack.
                maskStack.setPixels(tempProcessor2.getPixels(), j);
            } // slice loop end
        }

        /**
         * 0.3989 is about 1/sqrt(2π).
         */
        double gaussianDistribution(int x, double mean, double variance) {
            return (0.3989 * (1 / variance) * Math.exp(-1 * (x - mean) * (x - mean) / (2 * variance * variance)));
        }

        /**
         * Unlike the two-threshold form, minThres and maxThres are inclusive here, so every pixel
         * in range is labelled 128 or 255.
         */
        void segmentImage(int t) {
            mean1 = mean2 = 0;
            modalAbundance1 = modalAbundance2 = 0;
            for (int j = 1; j <= currentStack.getSize(); j++) {
                tempProcessor1 = currentStack.getProcessor(j);
                tempProcessor2 = maskStack.getProcessor(j);
                for (int k = 0; k < currentStack.getWidth(); k++) {
                    for (int l = 0; l < currentStack.getHeight(); l++) {
                        if (tempProcessor1.getPixel(k, l) < minThres || tempProcessor1.getPixel(k, l) > maxThres) {
                            tempProcessor2.putPixel(k, l, 0);
                        } else if (tempProcessor1.getPixel(k, l) >= minThres && tempProcessor1.getPixel(k, l) < t) {
                            tempProcessor2.putPixel(k, l, 128);
                        } else if (tempProcessor1.getPixel(k, l) >= t && tempProcessor1.getPixel(k, l) <= maxThres) {
                            tempProcessor2.putPixel(k, l, 255);
                        }
                    }
                }
                maskStack.setPixels(tempProcessor2.getPixels(), j);
            } // slice loop end
        }
    }

}
