package soltevan.calculator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.SerialDialog;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class MainPanel {
	protected static MainPanel instance;
	protected File file;
	protected boolean isFileLoading = false;
	private static final int DEFAULT_COLUMN_PADDING = 5;
	private static int exampleCounter = 0;
	/**
	 * Static, so it keeps the look-and-feel across new MainPanel instances. -1 means not yet seen.
	 */
	private static int lookAndFeel = -1;
	private FileChooser fileChooser;
	private Thread saveThread;
	private int doNotInsertBlank = 0;
	//
	private int progressMax;
	private int progressValue;
	private long progressTime;
	//
	public static MainPanel getInstance() {
		return instance;
	}

	@FXML
	protected ToggleButton refresh;

	@FXML
	private TabPane setup;

	@FXML
	private TextArea resultTextArea;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label statusLabel;

	@FXML
	private SeparatorMenuItem recentFileSeparator;
	@FXML
	private MenuItem recentFile1;
	@FXML
	private MenuItem recentFile2;
	@FXML
	private MenuItem recentFile3;
	@FXML
	private MenuItem recentFile4;

	@FXML
	private RadioMenuItem classic;

	@FXML
	private RadioMenuItem light;

	@FXML
	private RadioMenuItem dark;

	@FXML
	private CheckMenuItem small;

	public MainPanel() {
		FunctionManager.getInstance().getEqPanels().clear();
		//
		int currLookAndFeel = Config.getInstance().getLookAndFeel();
		if (lookAndFeel != currLookAndFeel) { // this will be -1 the first time (lookAndFeel initially is set to -1)
			lookAndFeel = currLookAndFeel;
			fileChooser = null; // recreate it
		}
	}

	public List<File> showFileChooserMulti(String extension, String description) {
		String dotExtension = "." + extension;
		initFileChooser(description, dotExtension);
		fileChooser.setInitialFileName("");
		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(MainApplication.getStage());
		//
		if (selectedFiles != null) {
			// The folder of the first selected file is remembered. A cancelled dialog returns null
			// and leaves the path unchanged.
			Config.getInstance().setPath(selectedFiles.get(0).getParent());
		}
		return selectedFiles;
	}

	public File showFileChooser(boolean isSaveDialog, String extension, String description) {
		String dotExtension = "." + extension;
		initFileChooser(description, dotExtension);
		if (file == null) {
			fileChooser.setInitialFileName("");
		} else {
			fileChooser.setInitialFileName(file.getName());
		}
		//
		if (file != null) {
			String fileName = file.getName();
			// If the current file has another extension, it is stripped from the suggested name,
			// e.g. "notes.txt" becomes "notes". A name without a dot is kept whole.
			if (!fileName.toLowerCase().endsWith(dotExtension)) {
				int lastIndexOfDot = fileName.lastIndexOf('.');
				if (lastIndexOfDot != -1) {
					fileChooser.setInitialFileName(fileName.substring(0, lastIndexOfDot));
				}
			}
		}
		//
		Stage stage = MainApplication.getStage();
		File selectedFile = isSaveDialog ? fileChooser.showSaveDialog(stage) : fileChooser.showOpenDialog(stage);
		//
		if (selectedFile != null) {
			Config.getInstance().setPath(selectedFile.getParent());
		}
		return selectedFile;
	}

	/**
	 * One chooser is reused across calls. The filters are cleared first so different extensions do
	 * not pile up.
	 */
	private void initFileChooser(String description, String dotExtension) {
		if (fileChooser == null) {
			fileChooser = new FileChooser();
		}
		// File path
		String pathname = Config.getInstance().getPath();
		// A remembered folder that no longer exists falls back to the platform default.
		if (pathname == null) {
			fileChooser.setInitialDirectory(null);
		} else {
			File path = new File(pathname);
			if (path.exists()) {
				fileChooser.setInitialDirectory(path);
			} else {
				fileChooser.setInitialDirectory(null);
			}
		}
		fileChooser.getExtensionFilters().clear();
		fileChooser.getExtensionFilters().addAll(//
				new FileChooser.ExtensionFilter(description, "*" + dotExtension),
				new FileChooser.ExtensionFilter("All Files", "*.*"));
	}

	@FXML
	protected void initialize() {
		updateRecentFilesMenus();
		//
		int theme = Config.getInstance().getTheme();
		// Theme codes 0, 1 and 2 match those stored by the classic, light and dark handlers.
		classic.setSelected(theme == 0);
		light.setSelected(theme == 1);
		dark.setSelected(theme == 2);
		small.setSelected(Config.getInstance().isThemeSmall());
		//
		setup.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
			FunctionManager.getInstance().focusCurrentEqPanel();
		});
	}

	public void insertEquation(String txt, boolean after, EquationPanel afterEqPanel, boolean setFocus) {
		EquationPanel eqPanel = EquationContainer.getInstance().insertEquation(txt, after, afterEqPanel);
		// When the container creates no panel, nothing is registered and focus is left alone.
		if (eqPanel != null) {
			Function func = new Function(eqPanel);
			FunctionManager.getInstance().add(eqPanel, func);
			if (setFocus) {
				eqPanel.getEqTextFieldCurrent().requestFocus();
			}
		}
	}

	/**
	 * If the last equation is removed, a blank one is inserted and focused, so the list is never
	 * left empty.
	 */
	public void removeEquation() {
		FunctionManager.getInstance().remove(FunctionManager.getInstance().getCurrentEqPanel());
		EquationContainer.getInstance().removeEquation(FunctionManager.getInstance().getCurrentEqPanel());
		FunctionManager.getInstance().calculateAll(true, false, false);
		if (FunctionManager.getInstance().getEqPanels().isEmpty()) {
			insertEquation("", true, null, true);
		} else {
			// The next two events that would insert a trailing blank skip it, so the blank list is
			// not refilled right after a removal.
			doNotInsertBlank = 2;
		}
	}

	public void toggleRefresh(boolean selected) {
		refresh.setSelected(selected);
	}

	public boolean isToggleRefresh() {
		return refresh.isSelected();
	}

	protected void recompute() {
		FunctionManager.getInstance().calculateAll(true, true, false);
	}

	public void refresh() {
		if (ComputeThread.isEnabled()) {
			FunctionManager.getInstance().calculateAll(true, false, false);
		}
	}

	public void selectEquations(boolean selected) {
		EquationContainer.getInstance().selectEquations(selected);
	}

	/**
	 * With addOneEquation false the current file and the loading flag are left for the caller to
	 * reset, as openFile does.
	 */
	public void newFile(boolean addOneEquation) {
		isFileLoading = true;
		if (addOneEquation) {
			file = null;
		}
		//
		EquationContainer.getInstance().removeAllEquations();
		FunctionManager.getInstance().clear();
		FunctionManager.getInstance().setCurrentEqPanel(null);
		//
		resultTextArea.setText("");
		//
		if (addOneEquation) {
			insertEquation("", true, null, true);
			isFileLoading = false;
		}
	}

	@FXML
	public void handleThemeClassic() {
		Config.getInstance().setTheme(0);
		Util.applyJMetro(MainApplication.getStage().getScene());
		Util.restartApplication();
	}
	@FXML
	public void handleThemeLight() {
		Config.getInstance().setTheme(1);
		Util.applyJMetro(MainApplication.getStage().getScene());
		Util.restartApplication();
	}

	@FXML
	public void handleThemeDark() {
		Config.getInstance().setTheme(2);
		Util.applyJMetro(MainApplication.getStage().getScene());
		Util.restartApplication();
	}

	@FXML
	public void handleThemeSmall() {
		Config.getInstance().setThemeSmall(small.isSelected());
		Util.applyJMetro(MainApplication.getStage().getScene());
		double prefHeight;
		// The computed size, so the pane takes its natural height.
		if (!Config.getInstance().isThemeSmall()) {
			prefHeight = Region.USE_COMPUTED_SIZE;
		} else if (Config.getInstance().getLookAndFeel() == 0) {
			prefHeight = 352;
		} else {
			prefHeight = 372;
		}
		setup.setPrefHeight(prefHeight);
		Util.restartApplication();
	}

	@FXML
	public void handleEquationEnableAll(ActionEvent event) {
		selectEquations(((CheckBox) event.getSource()).isSelected());
	}

	@FXML
	public void handleFileNew() {
		try {
			if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Creating new file...Are you sure?",
					ButtonType.YES, ButtonType.NO)) {
				newFile(true);
				updateTitle();
				FunctionManager.getInstance().calculateAll(true, false, false);
			}
		} catch (Exception e) {
			file = null;
			Util.reportError(e);
		}
	}

	@FXML
	public void handleFileOpen() {
		try {
			File selectedFile = showFileChooser(false, License.fileExtension(), License.productName());
			if (selectedFile != null) {
				openFile(selectedFile);
			}
		} catch (Exception e) {
			file = null;
			Util.reportError(e);
		}
	}

	@FXML
	public void handleFileSave() {
		saveFile(false);
	}

	@FXML
	public void handleFileSaveAs() {
		saveFile(true);
	}

	@FXML
	public void handleEquationAdd() {
		insertEquation("", false, null, true);
	}

	@FXML
	public void handleEquationRemove() {
		removeEquation();
	}

	@FXML
	public void handleRefresh() {
		// The toggle's new state decides: selected recomputes, deselected cancels the running
		// computation.
		if (refresh.isSelected()) {
			recompute();
		} else {
			cancel();
		}
	}

	@FXML
	private void handleHideSetup(ActionEvent e) {
		Util.setVisible(((ToggleButton) e.getSource()).isSelected(), setup);
	}

	@FXML
	public void handleHelpNew() {
		License.showWhatsNewBlog();
	}

	@FXML
	public void handleHelpHelp() {
		License.showHelp();
	}

	@FXML
	public void handleHelpForum() {
		License.openURL("https://forum.examplesoft.example/f1-graphing-calculator-3d");
	}

	@FXML
	public void handleHelpProduct() {
		License.showProductPage();
	}

	@FXML
	public void handleHelpContact() {
		License.showContact();
	}

	@FXML
	public void handleHelpError() {
		Util.sendErrorLog();
	}

	@FXML
	public void handleHelpUpgrade() {
		License.purchase();
	}

	@FXML
	public void handleHelpSerial() {
		SerialDialog.getInstance().show(false);
	}

	@FXML
	public void handleHelpPrivacy() {
		License.openURL("https://www.examplesoft.example/graphing-calculator/privacy.htm");
	}

	@FXML
	public void handleHelpAbout() {
		String edition;
		if (License.isTrialEdition()) {
			long trialDaysRemaining = License.getTrialDaysRemaining();
			// Singular only for exactly one, e.g. "1 day" but "0 days".
			edition = "Trial Edition (" + trialDaysRemaining + " day" + (trialDaysRemaining == 1 ? "" : "s") + ")";
		} else {
			edition = License.getEdition();
		}

		String about = License.productName() + "\nVersion " + License.version() + "\n"
				+ Config.getInstance().getSerialNumber() + "\n" + edition + "\nwww.examplesoft.example" + "\nCopyright (c) 2007-"
				+ "2020" + "\nExamplesoft Company - Dr. Alex Sample";

		Util.showMessageDialog(Alert.AlertType.INFORMATION, about);
	}

	/**
	 * Reads the file on the FX thread, which its equation panels belong to. A recompute is posted
	 * whether the open succeeded or failed.
	 */
	public void openFile(Object newfile) {
		Platform.runLater(() -> {
			try {
				openFile(newfile, true);
			} catch (Exception e) {
				file = null;
				Platform.runLater(() -> Util.reportError(e));
			}
			Platform.runLater(() -> {
				getInstance().recompute();
			});
		});
	}

	/**
	 * Each '\n' ends one equation and is not kept. The text after the last newline becomes the
	 * final equation, so "a\nb\n" gives "a", "b" and a trailing blank line. An empty file gives
	 * one blank equation.
	 */
	public void openFile(Object file, boolean setCurrentFile) throws IOException, ClassNotFoundException {
		System.out.println("Opening file: " + file + " ...");
		// Opened first, so a file that cannot be opened leaves the current equations as they are.
		FileInputStream fis = new FileInputStream(((File) file));
		// newFile(false) keeps the current file, so it is cleared here. During loading the title
		// shows only the product name.
		this.file = null;
		// newFile(false) leaves isFileLoading true. It is reset only in the finally block below,
		// so eqContainerChanged ignores every equation inserted while reading.
		newFile(false);
		getInstance().updateTitle();
		//
		Reader in = new InputStreamReader(fis, StandardCharsets.UTF_8);
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		try {
			int c = in.read();
			StringBuilder s = new StringBuilder();
			boolean focusNextEq = true;
			while (c != -1) {
				if (c == '\n') {
					// Each line is appended after the last panel, keeping file order. Only the
					// first inserted equation gets focus.
					insertEquation(s.toString(), true, eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1),
							focusNextEq);
					focusNextEq = false;
					s = new StringBuilder();
				} else {
					s.append((char) c);
				}
				c = in.read();
			}
			in.close();
			if (eqPanels.isEmpty()) {
				insertEquation(s.toString(), true, null, true);
			} else {
				insertEquation(s.toString(), true, eqPanels.get(eqPanels.size() - 1), focusNextEq);
			}
			//
			if (setCurrentFile) {
				this.file = (File) file;
				Config.getInstance().addFile(this.file.getAbsolutePath());
				getInstance().updateTitle();
			}
		} finally {
			// Reset even when reading throws, so later container events are handled again.
			isFileLoading = false;
		}
		Platform.runLater(() -> {
			focusFirstEnabledEqPanel();
		});
	}

	/**
	 * Makes the first checked equation current and focused. If none is checked and none is
	 * current, panel 0 becomes current, which needs at least one panel.
	 */
	protected void focusFirstEnabledEqPanel() {
		for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
			if (eqPanel.getEqCheckBox().isSelected()) {
				FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
				updateCurrentEquationGUI();
				eqPanel.getEqTextFieldCurrent().requestFocus();
				break;
			}
		}
		if (FunctionManager.getInstance().getCurrentEqPanel() == null) {
			FunctionManager.getInstance().setCurrentEqPanel(FunctionManager.getInstance().getEqPanels().get(0));
		}
	}

	protected void updateCurrentEquationGUI() {
	}

	/**
	 * Loops until saved. The chooser is shown for Save As, when there is no file yet, or when the
	 * file is not writable. Cancelling the chooser returns without saving.
	 */
	public void saveFile(boolean saveAs) {
		boolean saved = false;
		boolean showFileChooser = (saveAs || file == null || !file.canWrite());
		while (!saved) {
			// Check if the user wants to save in a specific file
			if (showFileChooser) {
				File selectedFile = showFileChooser(true, License.fileExtension(), License.productName());
				if (selectedFile == null) {
					return;
				}
				file = selectedFile;
			}
			try {
				saveFile(file);
				saved = true;
				Config.getInstance().addFile(file.getAbsolutePath());
				updateTitle();
			} catch (Exception e) {
				saved = false;
				Util.reportError(e);
				// Without a chooser, a failed save is reported once and the method gives up. With
				// a chooser, the user is asked for another file.
				if (!showFileChooser) {
					return;
				}
			}
		}
	}

	public void saveFile(File file) throws IOException {
		if (Util.DEBUG) {
			System.out.println("Saving file: " + file + " ...");
		}
		// Get the data to be saved
		String s = EquationContainer.getInstance().toString();
		// Save it to file
		FileOutputStream fos = new FileOutputStream(file);
		// Written as UTF-8, matching the reader in openFile, so a saved file reopens line for
		// line.
		Writer out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		out.write(s);
		out.close();
	}

	public TextArea getResultTextArea() {
		return resultTextArea;
	}

	public void updateMainResult() {
		Platform.runLater(() -> {
			EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
			if (currentEqPanel != null) {
				Function currentGraph = FunctionManager.getInstance().getCurrentGraph();
				if (currentGraph != null) {
					resultTextArea.setText(currentGraph.getResultStr());
				}
				// Caret to 0 so the start of the result stays visible.
				resultTextArea.positionCaret(0);
			} else {
				resultTextArea.clear();
			}
		});
	}

	/**
	 * Container events are dropped while a file loads. Otherwise each loaded line would insert
	 * blanks and trigger a calculation.
	 */
	public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
		if (isFileLoading) {
			return;
		}
		// check if we need to insert blank equation
		insertBlankEquationAndEnableComputeThread();
		switch (event) {
		case GAINED_FOCUS:
			// Refresh the result only when focus moves to a panel other than the current one.
			if (FunctionManager.getInstance().getCurrentEqPanel() != eqPanel) {
				updateMainResult();
			}
			break;
		case CHECK_MARK:
			FunctionManager.getInstance().calculateAll(true, false, false);
			break;
		case ENTER_PRESSED:
		case KEY_PRESSED:
			// Both key events recalculate, and only ENTER_PRESSED passes true as the third
			// argument.
			FunctionManager.getInstance().calculateAll(false, false, event == DialogEvent.ENTER_PRESSED);
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the temp file every 10 s, on the FX thread that the equations belong to. An interrupt
	 * during the sleep ends the loop without a final save.
	 */
	public void startSaveTempFileThread() {
		saveThread = new Thread("Examplesoft TempFile Save") {
			@Override
			public void run() {
				System.out.println("Save Temp File Thread started...");
				while (true) {
					try {
						sleep(10000);
					} catch (InterruptedException e) {
						// stop without saving
						break;
					}
					Platform.runLater(() -> saveTempFile());
				}
			}
		};
		saveThread.start();
	}

	public void stopSaveTempFileThread() {
		if (saveThread != null) {
			// The final save below runs on the caller's thread, not on the save thread.
			saveThread.interrupt();
		}
		// save once more on stop
		saveTempFile();
	}

	// Synchronized, so the final save on stop never writes the file at the same time as another.
	private synchronized void saveTempFile() {
		try {
			String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
			File file = new File(tmpFile);
			saveFile(file);
		} catch (Exception e) {
			// Temp-file failures are only printed, never shown to the user.
			e.printStackTrace();
		}
	}

	public void openTempFile() {
		try {
			String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
			File file = new File(tmpFile);
			if (file.exists()) {
				// Opened with setCurrentFile false, so the temp file is not made the current file,
				// not added to recent files and not shown in the title.
				openFile(file, false);
			} else {
				System.out.println("Temp File does not exist: " + tmpFile);
				newFile(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Compute is enabled and a recompute posted even when loading the temp file failed.
		ComputeThread.setEnabled(true);
		Platform.runLater(() -> {
			getInstance().recompute();
		});
	}

	protected void showExample() {
		String[] examples = { "10+5", "2*5.1", "10/3", "5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "√25", "rootn(3, 8)", "(3+(5*2))/2",
				"min(100, 55)", "x=12", "my_variable=2+3", "5+x", "3*x-2*y" };
		// Pre-increment, so the first call shows "2*5.1" and "10+5" appears only after the index
		// wraps. A current equation panel is required.
		exampleCounter++;
		if (exampleCounter >= examples.length) {
			exampleCounter = 0;
		}
		String txt = examples[exampleCounter];
		FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().setText(txt);
	}

	@FXML
	private void handleFilePrintEquations() {
		if (License.isLimitedEdition(License.Feature.PRINT_EQUATIONS, false)) {
			return;
		}
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		int n = eqPanels.size();
		// Column 0 holds each equation's text, column 1 its result text.
		Object[][] data = new Object[n][2];
		for (int i = 0; i < n; i++) {
			data[i][0] = eqPanels.get(i).getEqTextFieldCurrent().getText();
			data[i][1] = eqPanels.get(i).getEqResultTextField().getText();
		}
		try {
			JTable table = new JTable(new DefaultTableModel(data, new String[] { "a", "b" }));
			table.setSize(2000, 2000);
			autoResizeTable(table, true);
			PrinterJob job = PrinterJob.getPrinterJob();
			if (job.printDialog()) {
				Util.printTable(table, job, null);
			}
		} catch (Exception e1) {
			Util.reportError(e1);
		}
	}

	/**
	 * Resize the column of a table based on the header and table cell content.
	 *
	 * @param aTable
	 *            A JTable
	 * @param includeColumnHeaderWidth
	 *            specifies whether column header width should be taken into account in resizing.
	 * @return The sum of all the column widths it set.
	 */
	private static int autoResizeTable(JTable aTable, boolean includeColumnHeaderWidth) {
		return autoResizeTable(aTable, includeColumnHeaderWidth, DEFAULT_COLUMN_PADDING);
	}

	/**
	 * Resize the column of a table based on the header and table cell content.
	 *
	 * @param aTable
	 *            A JTable
	 * @param includeColumnHeaderWidth
	 *            specifies whether column header width should be taken into account in resizing.
	 * @param columnPadding
	 *            Specify the amount to pad each column.
	 * @return The sum of all the column widths it set.
	 */
	private static int autoResizeTable(JTable aTable, boolean includeColumnHeaderWidth, int columnPadding) {
		int columnCount = aTable.getColumnCount();
		int tableWidth = 0;

		// Size of cell interval spacing
		Dimension d = aTable.getIntercellSpacing();

		if (columnCount > 0) {
			// Accomodate the width of each cell in a column.
			int[] columnWidth = new int[columnCount];
			// With columns of 40 and 60 px and an intercell width of 1, tableWidth ends at 40 + 60
			// + 1 = 101.
			for (int i = 0; i < columnCount; i++) {
				columnWidth[i] = getMaxColumnWidth(aTable, i, true, columnPadding);
				tableWidth += columnWidth[i];
			}
			// The width of a table is the sum of width of each cell in all columns.
			tableWidth += ((columnCount - 1) * d.width);

			JTableHeader tableHeader = aTable.getTableHeader();
			Dimension headerDim = tableHeader.getPreferredSize();
			headerDim.width = tableWidth;
			tableHeader.setPreferredSize(headerDim);

			// adjust the size of the table
			Dimension interCellSpacing = aTable.getIntercellSpacing();
			Dimension dim = new Dimension();
			int rowHeight = aTable.getRowHeight();
			// A row height of 0 is replaced by 16 px.
			if (rowHeight == 0) {
				rowHeight = 16;
			}
			dim.height = headerDim.height + (rowHeight + interCellSpacing.height) * aTable.getRowCount();
			dim.width = tableWidth;

			// Resize the table columns to the columnWidth specified
			TableColumnModel tableColumnModel = aTable.getColumnModel();
			int totalWidth = 0;
			for (int i = 0; i < columnCount; i++) {
				TableColumn tableColumn = tableColumnModel.getColumn(i);
				tableColumn.setWidth(columnWidth[i]);
				totalWidth += columnWidth[i];
			}
			aTable.setSize(totalWidth, 100);

			aTable.invalidate();
			aTable.repaint();
		}
		return tableWidth;
	}

	/**
	 * Get the maximum width for a column in a table based on the header and table cell content.
	 *
	 * @param aTable
	 *            A JTable
	 * @param columnNo
	 *            column number
	 * @param includeColumnHeaderWidth
	 *            specifies whether column header width should be taken into account.
	 * @param columnPadding
	 *            Specify the amount to pad each column.
	 * @return The width of the specified column.
	 */
	private static int getMaxColumnWidth(JTable aTable, int columnNo, boolean includeColumnHeaderWidth, int columnPadding) {
		// Width is the larger of the header width and the widest rendered cell.
		TableColumn column = aTable.getColumnModel().getColumn(columnNo);
		int maxWidth = 0;
		// Get the width of the column header
		if (includeColumnHeaderWidth) {
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if (headerRenderer != null) {
				Component comp = headerRenderer
						.getTableCellRendererComponent(aTable, column.getHeaderValue(), false, false, 0, columnNo);
				if (comp instanceof JTextComponent) {
					JTextComponent jtextComp = (JTextComponent) comp;
					String text = jtextComp.getText();
					Font font = jtextComp.getFont();
					FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
					maxWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
				} else {
					maxWidth = comp.getPreferredSize().width;
				}
			} else {
				try {
					// Default renderer does not exist
					String headerText = (String) column.getHeaderValue();
					JLabel defaultLabel = new JLabel(headerText);
					Font font = defaultLabel.getFont();
					FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
					maxWidth = SwingUtilities.computeStringWidth(fontMetrics, headerText);
				} catch (ClassCastException ce) {
					// A header value that is not a String cannot be measured, so it adds no width.
					maxWidth = 0;
					// Ignore the header value if it is not a String.
				}
			}
		}
		// Get maximum width of column data
		int cellWidth = 0;
		for (int i = 0; i < aTable.getRowCount(); i++) {
			TableCellRenderer tableCellRenderer = aTable.getCellRenderer(i, columnNo);
			Component comp = tableCellRenderer
					.getTableCellRendererComponent(aTable, aTable.getValueAt(i, columnNo), false, false, i, columnNo);
			if (comp instanceof JTextComponent) {
				// If comp is an editable JCelleditor, then it is a (subclass of) JTextComponent.
				// Getting the preferredsize in this case yields the width of a default cell editor
				// (from the default cell renderer).
				// We want to find the length of the text in the cell editor and not the default
				// renderer.
				JTextComponent jtextComp = (JTextComponent) comp;
				String text = jtextComp.getText();
				Font font = jtextComp.getFont();
				FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
				int textWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
				maxWidth = Math.max(maxWidth, textWidth);
			} else {
				cellWidth = comp.getPreferredSize().width;
				maxWidth = Math.max(maxWidth, cellWidth);
			}
		}
		// e.g. header 30, cells 25 and 48, padding 5 gives 53.
		return maxWidth + columnPadding;
	}

	/**
	 * Returns the text of the recalculate action.
	 */
	public String getGo() {
		return "Recalculate All";
	}

	/**
	 * Exits this program.
	 */
	public void exit() {
		System.out.println("Initiating exit...");
		// Running calculations are cancelled before the JVM exits.
		BigMath.setCancel(true);
		ComputeThread.cancel();
		System.exit(0);
	}

	/**
	 * Keeps one blank equation at the end of the list, and turns on the compute thread at the
	 * first container event.
	 */
	protected void insertBlankEquationAndEnableComputeThread() {
		// insert a blank equation if the last is not blank
		ArrayList<EquationPanel> eqPanels = EquationContainer.getInstance().getEqPanels();
		EquationPanel lastEqPanel = eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1);
		String lastEqText = lastEqPanel == null ? null : lastEqPanel.getEqTextFieldCurrent().getText();
		// Fires when the list is empty or the last equation has non-blank text, so at most one
		// trailing blank is kept.
		if (eqPanels.isEmpty() || (lastEqText != null && !lastEqText.trim().equals(""))) {
			// skip inserting the blank equation when requested, e.g. right after removing an equation
			if (doNotInsertBlank > 0) {
				// The counter is only spent when a blank would otherwise be inserted. The free
				// edition stops adding blanks at MAX_FREE_EQ panels.
				doNotInsertBlank--;
			} else if (!License.isFreeEdition() || eqPanels.size() < License.MAX_FREE_EQ) {
				// insert blank equation
				insertEquation("", true, lastEqPanel, false);
			}
		}
		//
		if (!ComputeThread.isEnabled()) {
			ComputeThread.setEnabled(true);
			recompute();
		}
	}

	/**
	 * @param visible
	 *            Set true to make progress bar non-intermediate (i.e. to be visible) and false otherwise.
	 * @param label
	 *            label to show beside progressbar
	 * @param maxValue
	 *            set maximum for the progress bar
	 */
	public void initProgressBar(boolean visible, String label, int maxValue) {
		progressMax = maxValue;
		progressValue = 0;
		progressTime = System.currentTimeMillis();
		Platform.runLater(() -> {
			statusLabel.setText(label);
			progressBar.setVisible(visible);
			progressBar.setProgress(0);
			// Reset again on the FX thread, so the 100 ms throttle counts from when the bar was
			// actually cleared.
			progressTime = System.currentTimeMillis();
		});
	}

	/**
	 * Increments the progressbar
	 */
	public void progress() {
		progressValue++;
		// With progressMax 200 each call adds 0.005. The bar moves at the earliest on every third
		// call, since the gain must exceed 0.01 and 100 ms must have passed.
		double value = (double) progressValue / progressMax;
		// only show progress update if new progress is at least 1% and more than 100 ms since last update:
		if (value - progressBar.progressProperty().get() > .01 && System.currentTimeMillis() - progressTime > 100) {
			Platform.runLater(() -> {
				// keep the refresh toggle selected while progressing:
				if (!getInstance().isToggleRefresh()) {
					// Posted again from the FX thread, so it runs after the current update.
					Platform.runLater(() -> getInstance().toggleRefresh(true));
				}
				progressBar.setProgress(value);
				progressTime = System.currentTimeMillis();
			});
		}
	}

	public void updateTitle() {
		// Skipped until the application instance exists. Otherwise the title is "name - product",
		// or only the product when no file is set.
		if (MainApplication.getInstance() != null) {
			Platform.runLater(
					() -> MainApplication.getStage().setTitle((file == null ? "" : (file.getName() + " - ")) + License.productName()));
		}
	}

	/**
	 * Cancels the running computation.
	 */
	public void cancel() {
		ComputeThread.cancel();
	}

	public boolean isFileLoading() {
		return isFileLoading;
	}

	public void setStatus(String status, boolean append) {
		Platform.runLater(() -> statusLabel.setText(append ? (statusLabel.getText() + status) : status));
	}

	public void setStatus(String status) {
		setStatus(status, false);
	}

	public void resetAllSettings() {
		// Do nothing.
	}

	public void updateRecentFilesMenus() {
		// An empty first slot means no recent files, and the menus are left as they are.
		if (Config.getInstance().getFile(0).isEmpty()) {
			return;
		}
		MenuItem[] recentFileMenuItems = new MenuItem[] { recentFile1, recentFile2, recentFile3, recentFile4 };
		recentFileSeparator.setVisible(true);
		for (int i = 0; i < 4; i++) {
			final int fileIndex = i;
			String filePath = Config.getInstance().getFile(i);
			// Slots fill in order, so the first empty one ends the list. At most four are shown.
			if (filePath.isEmpty()) {
				break;
			}
			File file = new File(filePath);
			MenuItem fileShortcutMenu = recentFileMenuItems[i];
			fileShortcutMenu.setText((i + 1) + ". " + file.getName());
			fileShortcutMenu.setVisible(true);
			fileShortcutMenu.setOnAction(e -> {
				// A file that no longer exists is dropped from the recent list and not opened, so the
				// current equations stay.
				if (!file.exists()) {
					Config.getInstance().removeFile(fileIndex);
					return;
				}
				openFile(file);
			});
		}
	}

}
