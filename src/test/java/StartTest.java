/*
 * Checks start-up through the plugin's own setup and run: the frames shown, the histogram's first
 * option, and maxPixelValue as the stack's top level, 220. Closing the main frame disposes only
 * that frame. setup with a null image returns DONE.
 */
import static org.junit.Assert.*;

import ij.plugin.filter.PlugInFilter;
import java.awt.event.WindowEvent;

import org.junit.Test;

/** The plugin starts on an open stack, and refuses to start without one. */
public class StartTest extends PluginTest {

	@Test
	public void startsOnStackWithItsHistogram() {
		start(stack(40, 30, 3, 20, 120, 220));
		assertTrue(plugin.mainFrame.isShowing());
		assertEquals("NHM PhaseQuant", plugin.mainFrame.getTitle());
		assertFalse(plugin.progressFrame.isShowing());
		assertEquals(1, plugin.histogramDrawPanel.option);
		// maxPixelValue is read only once the histogram values exist.
		waitFor(() -> plugin.histogramDrawPanel.histogramValues != null);
		assertEquals(220, plugin.maxPixelValue);
	}

	/** Closing the main window closes the plugin's window only; ImageJ and the image stay. */
	@Test
	public void closingMainWindowKeepsImage() {
		start(stack(40, 30, 3, 20, 120, 220));
		onEDT(() -> plugin.mainFrame.dispatchEvent(new WindowEvent(plugin.mainFrame, WindowEvent.WINDOW_CLOSING)));
		// isDisplayable false means the frame was disposed, not just hidden.
		assertFalse(plugin.mainFrame.isDisplayable());
		assertTrue(image.getWindow().isShowing());
	}

	@Test
	public void noImageGivesDone() {
		assertEquals(PlugInFilter.DONE, new PhaseQuant_().setup("", null));
	}
}
