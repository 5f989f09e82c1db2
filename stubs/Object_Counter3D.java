/*
 * Stand-in for the separate 3D object counter plugin that ImageJ lists as "Object Counter3D". That
 * plugin is not part of ImageJ and no registry reached here serves it. This small replacement does
 * the work on the current image: it labels the 3D-connected objects over all slices and lists
 * each object's voxel count and centroid in a results table.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class Object_Counter3D implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		ImageStack stack = imp.getStack();
		int w = imp.getWidth();
		int h = imp.getHeight();
		int d = stack.getSize();
		double lower = imp.getProcessor().getMinThreshold();
		double upper = imp.getProcessor().getMaxThreshold();

		// foreground voxels lie inside the threshold when one is set, else they are non-zero
		boolean[] foreground = new boolean[w * h * d];
		for (int z = 0; z < d; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double v = stack.getVoxel(x, y, z);
					if (lower == ImageProcessor.NO_THRESHOLD)
						foreground[x + w * (y + h * z)] = v != 0;
					else
						foreground[x + w * (y + h * z)] = v >= lower && v <= upper;
				}

		// each unvisited foreground voxel starts a new object, grown over its 26 neighbours
		int[] queue = new int[w * h * d];
		ResultsTable rt = new ResultsTable();
		int objects = 0;
		for (int start = 0; start < foreground.length; start++) {
			if (!foreground[start])
				continue;
			foreground[start] = false;
			int head = 0;
			int tail = 0;
			queue[tail++] = start;
			double sumX = 0, sumY = 0, sumZ = 0;
			while (head < tail) {
				int v = queue[head++];
				int x = v % w;
				int y = (v / w) % h;
				int z = v / (w * h);
				sumX += x;
				sumY += y;
				sumZ += z;
				for (int dz = -1; dz <= 1; dz++)
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx, ny = y + dy, nz = z + dz;
							if (nx < 0 || ny < 0 || nz < 0 || nx >= w || ny >= h || nz >= d)
								continue;
							int n = nx + w * (ny + h * nz);
							if (foreground[n]) {
								foreground[n] = false;
								queue[tail++] = n;
							}
						}
			}
			objects++;
			rt.incrementCounter();
			rt.addValue("Object", objects);
			rt.addValue("Voxels", tail);
			rt.addValue("X", sumX / tail);
			rt.addValue("Y", sumY / tail);
			// slices are numbered from 1
			rt.addValue("Z", sumZ / tail + 1);
		}
		rt.show("Objects of " + imp.getTitle());
		IJ.log(imp.getTitle() + ": " + objects + " objects");
	}
}
