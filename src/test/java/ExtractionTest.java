import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Phase segmentation (jobs 21-29) and the log file (job 20). */
public class ExtractionTest extends PluginTest {

	/** Job 20: with "Add Results to the Log File" ticked, a segmentation appends its results. */
	@Test
	public void segmentationResultsAreAppendedToLogFile() throws Exception {
		File log = File.createTempFile("phasequant", ".log");
		Files.write(log.toPath(), "earlier run\n".getBytes());
		start(stack(20, 10, 2, 10, 20, 200, 210));
		addSegment(5);
		// as the Log File Location dialog leaves them: a directory ending in a separator, a name
		plugin.logDirectory = log.getParent() + File.separator;
		plugin.logFileName = log.getName();
		plugin.extractionLogCheck.setSelected(true);
		extract(0, 0);
		waitFor(() -> log.length() > 20);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("earlier run", lines.get(0));
		assertEquals("Kmeans clustering", lines.get(2));
		assertEquals("Mean of phase 1 15.0", lines.get(4));
		assertEquals("Mean of phase 2 205.0", lines.get(7));
		assertEquals(10, lines.size());
	}
}
