/*
 * Exercises two export paths: copying the 3D view to the clipboard and printing an equations
 * table. The copy test places the shared JCanvas3D in a frame, waits until its offscreen buffer
 * has the canvas size, runs Sheet.caputureScreenshot on the FX thread and compares the clipboard
 * image with the canvas size; the finally block takes the canvas out again. The print test sends a
 * three-row table through Util.printTable to a PostScript stream held in memory and reads the cell
 * text back out of it.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;
import static soltevan.FxTestSupport.fx;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.exp.swing.JCanvas3D;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Sheet;

/** Graph ▸ Copy through Sheet.caputureScreenshot, and the equations table through Util.printTable. */
class ExportJobsTest {

	@Test
	void copyPutsAnImageOfTheCanvasSizeOnTheClipboard() throws Exception {
		FxTestSupport.initApp();
		// The shared canvas is added to a frame of its own so that it gets a real size.
		JCanvas3D canvas = (JCanvas3D) Sheet.getCanvas();
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(canvas);
				frame.setSize(331, 217);
				frame.setVisible(true);
			});
			// Polls every 100 ms, for about 10 s at most, until the offscreen buffer has the
			// canvas size; on a timeout the size checks below decide.
			for (int i = 0; i < 100 && !bufferFits(canvas); i++) {
				Thread.sleep(100);
			}
			fx(() -> {
				// Cleared first, so an image left from earlier cannot pass.
				Clipboard.getSystemClipboard().clear();
				Sheet.caputureScreenshot(License.Feature.COPY_GRAPH);
				return null;
			});
			Image image = fx(() -> Clipboard.getSystemClipboard().getImage());
			assertNotNull(image);
			// Rules out the tiny size of a canvas that was never laid out, where matching sizes
			// would prove nothing.
			assertTrue(canvas.getWidth() > 100 && canvas.getHeight() > 100);
			assertEquals(canvas.getWidth(), image.getWidth(), 0);
			assertEquals(canvas.getHeight(), image.getHeight(), 0);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				frame.remove(canvas);
				frame.dispose();
				canvas.setSize(0, 0); // back to the 1 x 1 of a canvas that is not laid out
			});
		}
	}

	private static boolean bufferFits(JCanvas3D c) {
		Canvas3D offscreen = c.getOffscreenCanvas3D();
		// A null offscreen canvas or buffer counts as not fitting.
		ImageComponent2D buffer = offscreen == null ? null : offscreen.getOffScreenBuffer();
		return buffer != null && buffer.getWidth() == c.getWidth() && buffer.getHeight() == c.getHeight();
	}

	@Test
	void printedEquationsTableHoldsEachEquationAndResult() throws Exception {
		// the table File ▸ Print Equations builds: each equation's text and its result text
		Object[][] data = { { "z=x^2-y^2", "" }, { "2+3*4", "14" }, { "a=7/2", "3.5" } };
		JTable table = new JTable(new DefaultTableModel(data, new String[] { "a", "b" }));
		// A table outside any window has no size; this one gives room to paint every row.
		table.setSize(2000, 2000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterJob job = PrinterJob.getPrinterJob();
		// The first factory that renders a Printable as PostScript, writing into out instead of to
		// a printer.
		job.setPrintService(StreamPrintServiceFactory
				.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out));
		Util.printTable(table, job, null);
		// the PostScript shows the text as hex strings, glyph by glyph, row by row
		StringBuilder text = new StringBuilder();
		// ISO-8859-1 maps each byte to one char, so the hex strings are matched byte for byte.
		Matcher m = Pattern.compile("<([0-9a-fA-F]+)>").matcher(out.toString(StandardCharsets.ISO_8859_1));
		while (m.find()) {
			// Each pair of hex digits makes one char, e.g. 7A3D gives z=; an odd last digit is
			// skipped.
			for (int i = 0; i + 1 < m.group(1).length(); i += 2) {
				text.append((char) Integer.parseInt(m.group(1).substring(i, i + 2), 16));
			}
		}
		// Cells join with nothing between them, row by row; the empty result of the first row adds
		// nothing.
		assertEquals("z=x^2-y^22+3*414a=7/23.5", text.toString());
	}
}
