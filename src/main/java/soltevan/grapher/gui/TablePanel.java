package soltevan.grapher.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/**
 * Drives MainPanel's table: shows the rows of the current graph when it is a table, writes edits back
 * into the graph's draw attributes, and imports and exports the rows as text files.
 */
public class TablePanel {

	private static TablePanel instance;

	private Graph graph;
	private ArrayList<String> labels = new ArrayList<>();
	private boolean lock;

	private final StringConverter<Number> converter = new StringConverter<Number>() {
		@Override
		public String toString(Number n) {
			return n == null ? "" : format(n);
		}

		@Override
		public Number fromString(String s) {
			try {
				return Double.valueOf(s.trim());
			} catch (RuntimeException e) {
				return null;
			}
		}
	};

	private TablePanel() {
	}

	public static TablePanel getInstance() {
		if (instance == null) {
			instance = new TablePanel();
		}
		return instance;
	}

	private static TableView<Number[]> table() {
		return MainPanel.getInstance().table;
	}

	/** The current graph when it is a table, else null. */
	private static Graph currentTable() {
		Graph g = GraphManager.getInstance().getCurrentGraph();
		return g != null && g.getDrawAttributes().isGraph() && g.getDrawAttributes().isTable() ? g : null;
	}

	/** Shows the rows of the current graph, or an empty table when it is not a table. */
	public void update() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::update);
			return;
		}
		lock = true;
		try {
			TableView<Number[]> table = table();
			if (graph != null) {
				graph.setSelectedPoint(null);
			}
			graph = currentTable();
			table.getColumns().clear();
			ObservableList<Number[]> items = FXCollections.observableArrayList();
			table.setItems(items);
			table.setEditable(graph != null);
			if (graph == null) {
				return;
			}
			DrawAttributes d = graph.getDrawAttributes();
			String[] names = d.is3D() ? DrawAttributes.XYZ : DrawAttributes.XY;
			int width = names.length + (d.isTableColorIndex() ? 1 : 0);
			for (int i = 0; i < names.length; i++) {
				addColumn(names[i], i);
			}
			if (d.isTableColorIndex()) {
				addColumn("color", names.length);
			}
			for (Number[] row : graph.getCoordinates()) {
				Number[] r = new Number[width];
				for (int i = 0; i < width; i++) {
					r[i] = row != null && i < row.length && row[i] != null ? row[i] : 0.0;
				}
				items.add(r);
			}
			labels = new ArrayList<>(graph.getLabels());
			if (d.isTableLabel()) {
				TableColumn<Number[], String> column = new TableColumn<>("label");
				column.setCellValueFactory(c -> new SimpleObjectProperty<>(label(table.getItems().indexOf(c.getValue()))));
				column.setCellFactory(TextFieldTableCell.forTableColumn());
				column.setOnEditCommit(e -> {
					int row = e.getTablePosition().getRow();
					while (labels.size() <= row) {
						labels.add("");
					}
					labels.set(row, e.getNewValue());
					commit();
				});
				table.getColumns().add(column);
			}
		} finally {
			lock = false;
		}
	}

	private String label(int row) {
		return row >= 0 && row < labels.size() && labels.get(row) != null ? labels.get(row) : "";
	}

	private void addColumn(String name, int index) {
		TableColumn<Number[], Number> column = new TableColumn<>(name);
		column.setCellValueFactory(c -> new SimpleObjectProperty<>(index < c.getValue().length ? c.getValue()[index] : null));
		column.setCellFactory(TextFieldTableCell.forTableColumn(converter));
		column.setOnEditCommit(e -> {
			if (e.getNewValue() == null) { // not a number: keep the old value
				table().refresh();
				return;
			}
			e.getRowValue()[index] = e.getNewValue();
			commit();
		});
		column.setSortable(false);
		table().getColumns().add(column);
	}

	/** Writes the shown rows (and labels) into the graph and redraws it. */
	private void commit() {
		if (graph == null) {
			return;
		}
		ArrayList<Number[]> rows = new ArrayList<>();
		for (Number[] row : table().getItems()) {
			rows.add(row.clone());
		}
		graph.getDrawAttributes().setCoords(rows);
		if (graph.getDrawAttributes().isTableLabel()) {
			graph.getDrawAttributes().setLabels(new ArrayList<>(labels));
		}
		graph.setSelectedPoint(table().getSelectionModel().getSelectedItem());
		MainPanel.getInstance().draw(MainPanel.EVENT_DRAW_SETUP);
	}

	/** Makes the current graph a table when it is not one yet; returns false when it cannot be. */
	private boolean ensureTable() {
		if (currentTable() == null && GraphManager.getInstance().getCurrentGraph() != null) {
			MainPanel.getInstance().convertGraphToTable();
		}
		if (graph != currentTable()) {
			update();
		}
		return graph != null;
	}

	/** Adds a row of zeros after the selected row, or at the end. */
	public void addRow() {
		if (!ensureTable()) {
			return;
		}
		TableView<Number[]> table = table();
		int width = table.getItems().isEmpty() ? (graph.getDrawAttributes().is3D() ? 3 : 2) + (graph.getDrawAttributes().isTableColorIndex() ? 1 : 0)
				: table.getItems().get(0).length;
		Number[] row = new Number[width];
		java.util.Arrays.fill(row, 0.0);
		int index = table.getSelectionModel().getSelectedIndex() + 1;
		if (index <= 0) {
			index = table.getItems().size();
		}
		table.getItems().add(index, row);
		if (index < labels.size()) {
			labels.add(index, "");
		}
		table.getSelectionModel().clearAndSelect(index);
		table.scrollTo(index);
		commit();
	}

	/** Removes the selected row, or the last one. */
	public void removeRow() {
		TableView<Number[]> table = table();
		if (graph == null || table.getItems().isEmpty()) {
			return;
		}
		int index = table.getSelectionModel().getSelectedIndex();
		if (index < 0) {
			index = table.getItems().size() - 1;
		}
		table.getItems().remove(index);
		if (index < labels.size()) {
			labels.remove(index);
		}
		commit();
	}

	/** Marks the selected row's point on the canvas; null clears the mark. */
	public void rowSelected(Number[] row) {
		if (lock || graph == null) {
			return;
		}
		graph.setSelectedPoint(row);
		MainPanel.getInstance().draw(MainPanel.EVENT_DRAW_SETUP);
	}

	public void importCoordinates() {
		List<File> files = chooseFiles();
		if (files != null && read(graph, files)) {
			graph.getDrawAttributes().setLiveTableFile(null); // the rows come from these files now
		}
	}

	/** Imports a file, then imports it again whenever it changes, until another live file or none is set. */
	public void importCoordinatesLive() {
		List<File> files = chooseFiles();
		if (files == null || !read(graph, files)) {
			return;
		}
		watch(graph, files.get(0));
	}

	/** Reads the file into graph g again whenever it changes, until g has another live file or none. */
	void watch(Graph g, File file) {
		g.getDrawAttributes().setLiveTableFile(file);
		long read = file.lastModified(); // a change made before the thread runs counts too
		Thread watcher = new Thread(() -> {
			long modified = read;
			while (file.equals(g.getDrawAttributes().getLiveTableFile()) && GraphManager.getInstance().getAll().contains(g)) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				long m = file.lastModified();
				if (m != modified) {
					modified = m;
					Platform.runLater(() -> read(g, List.of(file)));
				}
			}
		}, "Live table " + file.getName());
		watcher.setDaemon(true);
		watcher.start();
	}

	private List<File> chooseFiles() {
		if (!ensureTable()) {
			return null;
		}
		List<File> files = MainPanel.getInstance().showFileChooserMulti("txt", "Text files");
		return files == null || files.isEmpty() ? null : files;
	}

	/**
	 * Reads the rows of the files (numbers separated by commas or white space, the rest of a line being
	 * the label of a Table+Label) into graph g. A malformed line is reported and nothing is changed.
	 */
	boolean read(Graph g, List<File> files) {
		DrawAttributes d = g.getDrawAttributes();
		int numbers = (d.is3D() ? 3 : 2) + (d.isTableColorIndex() ? 1 : 0);
		ArrayList<Number[]> rows = new ArrayList<>();
		ArrayList<String> newLabels = new ArrayList<>();
		for (File file : files) {
			try {
				parse(file, numbers, d.isTableLabel(), rows, newLabels);
			} catch (IOException e) {
				Util.showMessageDialogForException(e);
				return false;
			} catch (IllegalArgumentException e) {
				Util.showMessageDialog(Alert.AlertType.ERROR, e.getMessage());
				return false;
			}
		}
		d.setCoords(rows);
		d.setLabels(d.isTableLabel() ? newLabels : null);
		if (g == graph) {
			update();
		}
		MainPanel.getInstance().draw(g == GraphManager.getInstance().getCurrentGraph() ? MainPanel.EVENT_DRAW_SETUP : MainPanel.EVENT_RECOMPUTE);
		return true;
	}

	/**
	 * Adds the rows of a file (numbers separated by commas or white space, the rest of a line being the
	 * label when labelled); a malformed line throws an IllegalArgumentException that names it.
	 */
	static void parse(File file, int numbers, boolean labelled, List<Number[]> rows, List<String> labels) throws IOException {
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\r?\\n|\\r");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] tokens = line.split("\\s*[,\\s]\\s*", labelled ? numbers + 1 : -1);
			Number[] row = new Number[numbers];
			try {
				for (int i = 0; i < numbers; i++) {
					row[i] = Double.valueOf(tokens[i]);
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Cannot read " + file.getName() + ", line " + (n + 1) + ":\n" + line
						+ "\nExpected " + numbers + " numbers separated by commas or spaces.");
			}
			rows.add(row);
			labels.add(tokens.length > numbers ? tokens[numbers].trim() : "");
		}
	}

	/** Saves the shown rows, one a line, the values separated by commas. */
	public void exportCoordinates() {
		if (graph == null) {
			return;
		}
		File file = MainPanel.getInstance().showFileChooser(true, "txt", "Text files");
		if (file != null) {
			write(file, table().getItems(), graph.getDrawAttributes().isTableLabel() ? labels : null);
		}
	}

	/** Writes the rows, one a line, the values separated by commas, each followed by its label if any. */
	static void write(File file, List<Number[]> rows, List<String> labels) {
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			for (int r = 0; r < rows.size(); r++) {
				StringBuilder line = new StringBuilder();
				for (Number n : rows.get(r)) {
					line.append(line.length() > 0 ? ", " : "").append(format(n));
				}
				String label = labels != null && r < labels.size() ? labels.get(r) : null;
				if (label != null && !label.isEmpty()) {
					line.append(", ").append(label);
				}
				out.println(line);
			}
		} catch (IOException e) {
			Util.showMessageDialogForException(e);
		}
	}

	private static String format(Number n) {
		double d = n.doubleValue();
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}
}
