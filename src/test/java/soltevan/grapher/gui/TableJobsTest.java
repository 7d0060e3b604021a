/*
 * Reads and writes point tables through the static parse and write of TablePanel, in a folder that
 * JUnit makes and removes for each test, and follows a watched file into a table graph. parse
 * appends to the row and label lists it is given, which lets a written file be compared with the
 * one it came from. The live test builds its table graph on a new panel and takes it off
 * GraphManager in a finally block.
 */
package soltevan.grapher.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

class TableJobsTest {

	@TempDir
	Path dir;

	private File file(String name, String text) throws Exception {
		// Writes the text to a file in the temp folder and returns that file.
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	/** A 3D table graph on a line of the program, as choosing Table makes it. */
	private static Graph tableGraph(EquationPanel panel) {
		// detect on z=x makes a 3D graph before the data type is switched to table.
		DrawAttributes d = new DrawAttributes();
		d.detect("z=x");
		d.setDataType(DrawAttributes.DataType.TABLE);
		Graph g = new Graph(GraphManager.getInstance().getSheet3D(), panel, d);
		GraphManager.getInstance().add(panel, g);
		return g;
	}

	@Test
	void importExportRoundTrip() throws Exception {
		// Commas, spaces, a tab, a blank line and 2e3 all appear in one file; the blank line
		// yields no row.
		File in = file("in.txt", "1, 2, 3, first point\n\n4 5\t-6\n-1.5,0 , 2e3\n"), out = dir.resolve("out.txt").toFile();
		List<Number[]> rows = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		TablePanel.parse(in, 3, true, rows, labels);
		// The fourth field of a row is its label; rows without one get an empty label.
		assertEquals(List.of("first point", "", ""), labels);
		TablePanel.write(out, rows, labels);
		// 2e3 is written as 2000, with every field joined by a comma and a space; \r is dropped so
		// the check holds for any line ending.
		assertEquals("1, 2, 3, first point\n4, 5, -6\n-1.5, 0, 2000\n", Files.readString(out.toPath()).replace("\r", ""));
		List<Number[]> again = new ArrayList<>();
		List<String> labelsAgain = new ArrayList<>();
		TablePanel.parse(out, 3, true, again, labelsAgain);
		// Parsing the written file again gives equal rows and labels.
		assertArrayEquals(rows.toArray(), again.toArray());
		assertEquals(labels, labelsAgain);
	}

	@Test
	void malformedLineIsReported() throws Exception {
		// A second line holding a non-number, and one with too few fields.
		for (String text : new String[] {"1,2,3\n4,x,6\n", "1,2,3\n4 6\n"}) {
			String message = assertThrows(IllegalArgumentException.class,
					() -> TablePanel.parse(file("bad.txt", text), 3, false, new ArrayList<>(), new ArrayList<>())).getMessage();
			// The message names the file, the line number and the line's own text.
			assertTrue(message.contains("bad.txt, line 2:\n" + text.split("\n")[1]), message);
		}
	}

	@Test
	void liveTableIsReadAgainWhenTheFileChanges() throws Exception {
		FxTestSupport.loadMainView();
		EquationPanel panel = FxTestSupport.fx(() -> new EquationPanel(""));
		Graph g = tableGraph(panel);
		try {
			File f = file("live.txt", "1 2 3\n4 5 6\n");
			TablePanel.getInstance().read(g, List.of(f));
			// Row 1 is the file's second line.
			assertArrayEquals(new Number[] {4.0, 5.0, 6.0}, g.getCoordinates().get(1)); // the points reach the graph
			TablePanel.getInstance().watch(g, f);
			Files.writeString(f.toPath(), "7 8 9\n", java.nio.file.StandardOpenOption.APPEND);
			// The modification time also moves 2 s ahead.
			f.setLastModified(f.lastModified() + 2000);
			// Waits up to about 10 s for a third row.
			for (int i = 0; i < 100 && g.getCoordinates().size() < 3; i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(new Number[] {7.0, 8.0, 9.0}, g.getCoordinates().get(2));
		} finally {
			// The live file is cleared and the graph removed, so nothing here reaches later tests.
			g.getDrawAttributes().setLiveTableFile(null);
			GraphManager.getInstance().remove(panel);
		}
	}
}
