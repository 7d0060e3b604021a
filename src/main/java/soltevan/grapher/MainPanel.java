/*
 * Acts as the grapher's main controller on top of the calculator main panel. It wires the JavaFX
 * toolbar, table and sheet tabs, and pairs every equation panel it inserts with a Graph registered
 * in GraphManager. Equations enter through insertEquation, which builds DrawAttributes, creates
 * the panel and its Graph, then restyles the panel with updateEqPanel. Files hold two serialized
 * lists, draw attributes then axis attributes for sheets "0" and "1". User edits arrive in
 * eqContainerChanged, which copies panel state into the attributes, picks an EVENT_ code and calls
 * draw, which stores the code and asks GraphRenderer to redraw.
 */
package soltevan.grapher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Presets;

/**
 * The constructor stores this object in the inherited instance field, and getInstance casts that
 * field back to this subclass.
 */
@SuppressWarnings("restriction")
public class MainPanel extends soltevan.calculator.MainPanel {

	/**
	 * Event codes passed to draw and kept in the event field, so getEvent can report what asked
	 * for the current redraw.
	 */
	public static final int EVENT_KEYPRESS = 1;
	public static final int EVENT_ENTER = 2;
	public static final int EVENT_RECOMPUTE = 3;
	public static final int EVENT_SHEET = 4;
	public static final int EVENT_SHEET_ENTER = 5;

	public static final int EVENT_DRAW_SETUP = 7;
	public static final int EVENT_SHEET_NO_AXIS = 8;

	/**
	 * Position in the chosen example list for showExample; it advances by one, two or three
	 * entries per call and goes back to 0 when the next example would not fit.
	 */
	private static int exampleCounter = 0;
	/**
	 * While true, updateEqPanel, eqContainerChanged and both sheet tab handlers return at once, so
	 * panel changes made by code are not treated as user input; setLock changes it from outside.
	 */
	private static boolean lock = false;

	/**
	 * Set around bulk checkbox changes and the switch to a table so eqContainerChanged leaves the
	 * current equation panel and its setup GUI alone.
	 */
	private boolean lockFocus = false;

	/**
	 * Last code given to draw or setEvent.
	 */
	private int event;

	// TABLE
	@FXML
	public TableView<Number[]> table;

	// SHEET
	@FXML
	private ToggleButton graphPlayButton;
	@FXML
	private ToggleButton graphFrontButton;
	@FXML
	private ToggleButton graphBackButton;
	@FXML
	private ToggleButton graphLeftButton;
	@FXML
	private ToggleButton graphRightButton;
	@FXML
	private ToggleButton graphTopButton;
	@FXML
	private ToggleButton graphBottomButton;
	@FXML
	private ToggleGroup examples;
	@FXML
	private ToggleGroup view;
	@FXML
	private Button graphRotateButton;

	@FXML
	private SplitPane splitePane;


	@FXML
	private Pane tablePane;

	@FXML
	private TabPane graphTabPane;

	@FXML
	private SwingNode swingNode;

	public MainPanel() {
		instance = this;
	}

	public static MainPanel getInstance() {
		return (MainPanel)instance;
	}

	/**
	 * Runs after FXML injection; the parent setup goes first, then the toolbar buttons are sized
	 * from the inherited refresh button.
	 */
	@FXML
	@SuppressWarnings("unchecked")
	@Override
	protected void initialize() {

		super.initialize();

		// size graphPlayButton like the refresh button
		graphPlayButton.prefWidthProperty().bind( refresh.widthProperty() );
		graphPlayButton.prefHeightProperty().bind( refresh.heightProperty() );

		// The six view buttons follow the refresh button's size as well; see bind for how their
		// icons scale.
		bind(graphFrontButton);
		bind(graphBackButton);
		bind(graphBottomButton);
		bind(graphTopButton);
		bind(graphLeftButton);
		bind(graphRightButton);

		// EVENTS...
		table.getSelectionModel().selectedItemProperty().addListener(
			(
					(observable, oldValue, newValue) -> {
						// Passes the selected row's numbers to TablePanel; JavaFX reports null
						// here when the selection is cleared.
						TablePanel.getInstance().rowSelected(newValue);
					}
			)
		);

		// Starts on tab index 1, the tab whose handler switches to sheet 1.
		graphTabPane.getSelectionModel().select(1);
	}

	/**
	 * Removes padding, ties the size to the refresh button and scales the icon with it: width
	 * divided by 50 under theme 0, otherwise by 40, so a width of 40 gives a scale of 0.8 or 1.0.
	 */
	private void bind(ToggleButton button) {
		button.setPadding( new Insets(0) );
		button.prefWidthProperty().bind( refresh.widthProperty() );
		button.prefHeightProperty().bind( refresh.heightProperty() );
		button.getGraphic().scaleXProperty().bind( refresh.widthProperty().divide(Config.getInstance().getTheme() == 0 ? 50 : 40) );
		button.getGraphic().scaleYProperty().bind( refresh.widthProperty().divide(Config.getInstance().getTheme() == 0 ? 50 : 40) );
	}

	/**
	 * Inserts relative to the current equation panel held by GraphManager.
	 */
	private void insertEquation(String txt, boolean after, boolean setFocus) {
		insertEquation(txt, after, GraphManager.getInstance().getCurrentEqPanel(), setFocus);
	}

	/**
	 * Builds attributes for plain text, using graph type 1 when the current sheet is 3D and 0
	 * otherwise, and applies that type's defaults before the shared insert.
	 */
	@Override
	public void insertEquation(String txt, boolean after, EquationPanel afterEqPanel, boolean setFocus) {
		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.setEquation1(txt);
		drawAtt.setGraphType(GraphManager.getInstance().getCurrentSheet().is3D() ? 1 : 0);
		drawAtt.applyGraphDefaults();

		insertEquation(drawAtt, after, afterEqPanel, setFocus);
	}

	/**
	 * Creates the equation panel, fills equation fields 2 and 3, the slider bounds and the enabled
	 * state from drawAtt, then makes a Graph on the 2D or 3D sheet and registers the pair with
	 * GraphManager.
	 */
	private void insertEquation(DrawAttributes drawAtt, boolean after, EquationPanel targetEqPanel, boolean setFocus) {

		// Held while the fields are filled so the change events they raise are ignored by
		// eqContainerChanged.
		lock = true;
		try {
			EquationPanel eqPanel = EquationContainer.getInstance().insertEquation(drawAtt.getEquation1(), after, targetEqPanel);
			// When the container creates no panel nothing is registered; the finally block still
			// clears the lock.
			if (eqPanel == null) {
				return;
			}

			eqPanel.getEqTextField(2).setText(drawAtt.getEquation2());
			eqPanel.getEqTextField(3).setText(drawAtt.getEquation3());

			eqPanel.setMinText(drawAtt.getSliderMinValue());
			eqPanel.setMaxText(drawAtt.getSliderMaxValue());

			eqPanel.setEqEnabled( drawAtt.isEnabled() );

			Graph graph = new Graph(drawAtt.is2D() ? GraphManager.getInstance().getSheet2D() : GraphManager.getInstance().getSheet3D(), eqPanel, drawAtt);

			GraphManager.getInstance().add(eqPanel, graph);

			// Cleared before updateEqPanel, because that method does nothing while lock is set.
			lock = false;

			updateEqPanel(eqPanel);

			if (setFocus) {
				// Deferred with runLater so the request runs after the current UI work has
				// finished.
				Platform.runLater(() -> eqPanel.getEqTextFieldCurrent().requestFocus());
			}

		} finally {
			lock = false;
		}
	}

	@Override
	public void recompute() {
		Graph.counter++;
		draw(EVENT_RECOMPUTE);
	}

	@Override
	public void refresh() {
		// Passes the refresh to the parent only while ComputeThread reports itself enabled;
		// otherwise the call has no effect.
		if ( ComputeThread.isEnabled() ) {
			super.refresh();
		}
	}

	/**
	 * Accepts a File or a URL. It stops any drawing, opens the stream, clears the current file,
	 * marks loading, empties the equations, reads both lists, re-inserts every equation, applies
	 * the axis settings and selects the matching tab.
	 */
	@Override
	public void openFile(Object file, boolean setCurrentFile) throws IOException, ClassNotFoundException {

		System.out.print("Opening file: " + file + " ...");

		// Stops a drawing still in progress before the equations are replaced.
		cancel();

		// Opened first, so a file that cannot be opened leaves the current equations as they are.
		InputStream inputStream = (file instanceof File) ? new FileInputStream((File)file) : ((URL)file).openStream();

		this.file = null;
		// While set, eqContainerChanged ignores the events raised by the inserts below.
		isFileLoading = true;

		newFile(false);
		getInstance().updateTitle();

		try {
			ObjectInputStream in = Util.createObjectInputStream(inputStream);

			// The cancel dialog is given the stream; an IOException is rethrown below only when
			// Util reports that the dialog's stream was not closed, otherwise loading ends quietly
			// with the equations already inserted.
			Util.showCancelDialog("Loading file", in);

			@SuppressWarnings("unchecked")
			ArrayList<DrawAttributes> array = (ArrayList<DrawAttributes>) in.readObject();
			@SuppressWarnings("unchecked")
			ArrayList<AxisAttributes> axisArray = (ArrayList<AxisAttributes>) in.readObject();

			Util.closeCancelDialog();

			ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().getEqPanels();

			Boolean is3D = null;

			for (DrawAttributes drawAtt: array) {

				// In the standard edition, 3D table graphs are forced to draw style 0.
				if (License.isStandardEdition())
					if (drawAtt.isTable() && drawAtt.is3D())
						if (drawAtt.getDrawStyle() != 0)
							drawAtt.setDrawStyle(0);

				// Each equation goes after the last entry of eqPanels, or with no target when that
				// list is empty, and without taking focus.
				insertEquation(drawAtt, true, eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), false);

				// The tab follows the first equation that is 2D or 3D; if none is, for example a
				// file of sliders only, the 3D tab is chosen.
				if (is3D == null) {
					if (drawAtt.is3D()) {
						is3D = true;
					} else if (drawAtt.is2D()) {
						is3D = false;
					}
				}
			}
			if (is3D == null) {
				is3D = true;
			}

			// SHEET
			AxisAttributes axisAtt = axisArray.get(0);
			// Index 0 goes to sheet "0" and index 1 to sheet "1", the same order saveFile writes;
			// initAppearance runs before each is applied.
			axisAtt.initAppearance();
			GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(axisAtt);

			axisAtt = axisArray.get(1);
			axisAtt.initAppearance();
			GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(axisAtt);

			final boolean is3DFinal = is3D;
			// Tab selection is queued on the FX thread after the current work.
			Platform.runLater(() -> {graphTabPane.getSelectionModel().select(is3DFinal ? 1 : 0);});

			AxisSetup.getInstance().update();

			inputStream.close();

			// Only a local File becomes the current file, enters the recent file list and clears
			// the example toggles; a URL, as used by openExample, does not.
			if (setCurrentFile && file instanceof File) {
				this.file = (File)file;
				Config.getInstance().addFile(this.file.getAbsolutePath());
				getInstance().updateTitle();
				clearExamples();
			}
		} catch (IOException e) {
			e.printStackTrace(); // include stack trace
			if (! Util.isCancelDialogStreamClosed()) {
				throw e;
			}
		} catch (Throwable e) {
			// Any other failure, including a bad cast of the read objects, is reported as an
			// IOException.
			e.printStackTrace(); // include stack trace
			throw new IOException(e);
		} finally {
			Util.closeCancelDialog();

			// Runs on success and failure, so the container always ends with at least one equation
			// panel.
			if (EquationContainer.getInstance().getEqPanels().isEmpty()) {
				insertEquation("", true, false);
			}

			isFileLoading = false;
			// Closing again here also covers the paths that failed before the close in the try
			// block.
			inputStream.close();
		}

		Platform.runLater(() -> {focusFirstEnabledEqPanel();});
		
		System.out.println("done");
	}

	/**
	 * Writes the two objects openFile reads back: the list of DrawAttributes in panel order, then
	 * the axis attributes of sheet "0" and sheet "1".
	 */
	@Override
	public void saveFile(File file) throws IOException {

		if (Util.DEBUG) {
			System.out.print("Saving file: " + file + " ...");
		}

		OutputStream fileOutput = new FileOutputStream(file);
		ObjectOutputStream out = new ObjectOutputStream(fileOutput);

		// EQUATIONS GRAPH ATTRIBUTES
		ArrayList<DrawAttributes> array = new ArrayList<DrawAttributes>(EquationContainer.getInstance().getEqPanels().size());

		for (EquationPanel eqPanel: EquationContainer.getInstance().getEqPanels()) {

			// The text of fields 1 to 3 is written into the graph's own attributes, so they are
			// updated even when the object is not saved.
			Graph graph = (Graph)GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAtt = graph.getDrawAttributes();

			String eq1 = eqPanel.getEqTextField(1).getText();
			drawAtt.setEquation1(eq1);

			String eq2 = eqPanel.getEqTextField(2).getText();
			drawAtt.setEquation2(eq2);

			String eq3 = eqPanel.getEqTextField(3).getText();
			drawAtt.setEquation3(eq3);

			if (drawAtt.isTable())
			{
				// Tables keep their coordinates, plus labels only when table labels are on; any
				// other graph has both set to null so neither is written.
				drawAtt.setCoords( graph.getCoordinates() ); // important, use getCoordinates()

				if (drawAtt.isTableLabel()) {
					drawAtt.setLabels( graph.getLabels() );
				} else {
					drawAtt.setLabels(null);
				}

			} else {
				drawAtt.setCoords(null);
				drawAtt.setLabels(null);
			}

			// skip the trailing blank equation
			ArrayList<EquationPanel> eqPanels = EquationContainer.getInstance().getEqPanels();
			// Only the last panel is skipped, and only when all three fields are null or blank,
			// e.g. " ", "" and null; blank panels elsewhere are still saved.
			if (
				eqPanel == eqPanels.get(eqPanels.size() - 1) && 
				(eq1 == null || eq1.trim().equals("")) &&
				(eq2 == null || eq2.trim().equals("")) &&
				(eq3 == null || eq3.trim().equals(""))
			) {
				continue;
			}
			
			array.add(drawAtt);
		}

		out.writeObject(array);

		// EQUATIONS AXES ATTRIBUTES ---
		ArrayList<AxisAttributes> axisArray = new ArrayList<AxisAttributes>( GraphManager.getInstance().getSheets().size() );

		// important: keep order
		axisArray.add( GraphManager.getInstance().getSheet("0").getAxis().getAxisAttributes() );
		axisArray.add( GraphManager.getInstance().getSheet("1").getAxis().getAxisAttributes() );

		out.writeObject(axisArray);

		// Closes the file stream underneath the object stream.
		fileOutput.close();

		if (Util.DEBUG) {
			System.out.println("done");
		}
	}

	/**
	 * Brings a panel's look in line with its graph's attributes; does nothing when lock is set or
	 * the panel is null, and holds lock itself so nested calls return at once.
	 */
	public void updateEqPanel(EquationPanel eqPanel) {

		if (lock || eqPanel == null) {
			return;
		}
		lock = true;

		try {

			Graph graph = (Graph)GraphManager.getInstance().get(eqPanel);
			DrawAttributes drawAtt = graph.getDrawAttributes();

			// Sliders and "none" entries have no color. A slider hides the result and shows its
			// bounds; a "none" entry shows a result only when equation 1 parsed, is not a function
			// and its text is not a comment, and leaves it unchanged when the equation is null.
			if (drawAtt.isNone() || drawAtt.isSlider()) {
				eqPanel.setColorVisible(false);
				if (drawAtt.isSlider()) {
					eqPanel.setResultVisible(false);
					eqPanel.setMinText(drawAtt.getSliderMinValue());
					eqPanel.setMaxText(drawAtt.getSliderMaxValue());
				} else {
					MathExpression equation = graph.getEquation(1);
					if (equation != null) {
						if (
							(!equation.isFunction() && !MathExpression.isComment( eqPanel.getEqTextField(1).getText() ))
						) {
							eqPanel.setResultVisible(true);
						} else {
							eqPanel.setResultVisible(false);
						}
					}
				}
			} else {
				eqPanel.setGraphVariables(drawAtt.getGraphVariables());

				eqPanel.setResultVisible(false);
				eqPanel.setColorVisible(true);

				List<Color> colors = new ArrayList<Color>();

				// Shown colors are one for single, start and end for double, or every gradient
				// stop for multi; other styles leave the list empty.
				if (drawAtt.isColorSingle()) {
					colors.add( DrawAttributes.toColor(drawAtt.getColorFrom()) );
				} else if (drawAtt.isColorDouble()) {
					colors.add( DrawAttributes.toColor(drawAtt.getColorFrom()) );
					colors.add( DrawAttributes.toColor(drawAtt.getColorTo()) );
				} else if (drawAtt.isColorMulti()) {
					for (ColorGradient gradient : drawAtt.getColorGradiens()) {
						colors.add( DrawAttributes.toColor(gradient.color) );
					}
				}

				// The second argument is true for color style 3, or for style 2 on a 2D graph.
				eqPanel.setColors(colors, 
					drawAtt.getColorStyle() == 3 ||
					(drawAtt.is2D() && drawAtt.getColorStyle() == 2)
				);
			}

			// Graph type 3 puts the panel in slider mode; the parametric flag is set only for
			// graphs, with the 3D flag deciding its layout.
			eqPanel.setSliderMode(drawAtt.getGraphType() == 3);
			eqPanel.setParametric(drawAtt.isGraph() && drawAtt.isParametric(), drawAtt.is3D());

			eqPanel.setVariablesKeys( graph.getDrawAttributes().getParamVariables());

		} finally {
			lock = false;
		}
	}

	/**
	 * A keypress redraw is dropped when no equation panel is current; other codes are stored and a
	 * redraw is always requested.
	 */
	public void draw(int event) {
		if (event == EVENT_KEYPRESS) {
			if (GraphManager.getInstance().getCurrentEqPanel() == null) {
				return;
			}
		}

		this.event = event;

		GraphRenderer.redraw();
	}

	/**
	 * Fills the current panel with the next sample for its graph type: type 0 uses the 2D list,
	 * type 1 the 3D list or parametric_3d, any other type the compute list; tables get nothing.
	 */
	@Override
	protected void showExample() {

		String allExamples[][] = {
				// COMPUTE
				{
					// binary
					"10+5",
					"2*5.1",
					"10/3",
					// math
					"5^2",
					"2^3",
					// trigonometry
					"sin(90)",
					"asin(1)",
					"log(100)",
					// complex
					"",
					"rootn(3, 8)",
					// brackets
					"(3+(5*2))/2",
					"min(100, 55)",
					// variables
					"",
					"my_variable=2+3",
					"",
					""
				},
				// 2D
				{
					"2",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
				},
				// 3D
				{
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
				},
		};

		// Grouped in threes, one entry each for equation fields 1, 2 and 3 of a parametric 3D
		// surface.
		String parametric_3d[] = {
			// singularities
			"", "",
			"0.5 * cos(√((u^2)+(v^2)))", "sin(v)", "",
			"",
			"4*sin(u)",								"4*sin(v)",								"4*sin(u+v)",
			"(3 + 1 * cos(v)) * cos(u)",			"(3 + 1 * cos(v)) * sin(u)",			"1 * sin(v)",
			"4 * cos(v)^2 * cos(u)^3",				"4 * sin(v-1)^2 * cos(u)^3",			"4 * sin(u)^2",
			"2 * sin(3*u) / (2+cos(v))",			"2 * (sin(u) + 2*sin(2*u)) / (2 + cos(v+pi*2/3))", "2/2 * (cos(u) - 2*cos(2*u)) * (2+cos(v)) * (2 + cos(v+pi*2/3)) / 4",
		};

		EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
		DrawAttributes drawAtt = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();

		if (drawAtt.isTable()) {
			return;
		}

		String[] examples = allExamples[0 /*COMPUTE*/];
		if (drawAtt.getGraphType() == 0) {
			examples = allExamples[1 /*2D*/];
			// addVar changes the entries of examples itself before any substitution.
			addVar(examples, "");

			if (drawAtt.isParametric()) {
				// subVar returns a new array with characters swapped, so examples now holds a copy
				// and allExamples is unchanged by it.
				examples = subVar(examples, new char[]{}, new char[]{});

			} else if (drawAtt.getCoordinates() == 0) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[]{}, new char[]{});
				}
			} else if (drawAtt.getCoordinates() == 1) {
				if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[]{}, new char[]{});
				} else {
					examples = subVar(examples, new char[]{}, new char[]{});
				}
			}
		} else if (drawAtt.getGraphType() == 1) {
			examples = allExamples[2 /*3D*/];
			addVar(examples, "");

			if (drawAtt.isParametric()) {
				examples = parametric_3d;
			} else if (drawAtt.getCoordinates() == 0) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[]{}, new char[]{});
				} else if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[]{}, new char[]{});
				}
			} else if (drawAtt.getPolar3D() == 0) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				} else if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				} else if (drawAtt.getEquationEqual() == 2) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				}
			} else if (drawAtt.getPolar3D() == 1) {
				if (drawAtt.getEquationEqual() == 0) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				} else if (drawAtt.getEquationEqual() == 1) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				} else if (drawAtt.getEquationEqual() == 2) {
					examples = subVar(examples, new char[]{'x', 'y'}, new char[]{});
				}
			}
		}

		// A parametric example takes two entries, three in 3D, so all of them must fit.
		if (exampleCounter + (drawAtt.isParametric() ? (drawAtt.getGraphType() == 1 ? 3 : 2) : 1) > examples.length) {
			// For example, parametric_3d has 18 entries: counter 15 uses entries 15 to 17, while
			// counter 16 would need 16 to 18 and so restarts at 0.
			exampleCounter = 0;
		}

		String txt = examples[exampleCounter];
		exampleCounter++;

		// A parametric example fills field 1, field 2 and, in 3D, field 3, moving the counter past
		// each entry it uses.
		if (drawAtt.isParametric()) {

			eqPanel.getEqTextField(1).setText(txt);
			eqPanel.getEqTextField(2).setText( examples[exampleCounter++] );
			if (drawAtt.getGraphType() == 1) {
				eqPanel.getEqTextField(3).setText( examples[exampleCounter++] );
			}

		} else {
			eqPanel.getEqTextFieldCurrent().setText(txt);
		}
	}

	/**
	 * Builds a new array in which each character found in from is replaced by the character at the
	 * same index of to, using the first match only; e.g. from {'x','y'} and to {'r','t'} turns
	 * "x*y" into "r*t", and an empty from gives a plain copy.
	 */
	private String[] subVar(String[] array, char[] from, char[] to) {
		String[] newArray = new String[array.length];
		for (int arrayIndex = 0; arrayIndex < array.length; arrayIndex++) {
			String s = array[arrayIndex];
			String newS = "";
			for(int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);

				for (int j = 0; j < from.length; j++) {
					if (c == from[j]) {
						c = to[j];
						break;
					}
				}

				newS = newS + c;
			}
			newArray[arrayIndex] = newS;
		}
		return newArray;
	}

	/**
	 * Prefixes every entry of the given array with var, in place; callers see the result through
	 * that array.
	 */
	private String[] addVar(String[] array, String var) {
		String[] newArray = new String[array.length];
		for (int arrayIndex = 0; arrayIndex < array.length; arrayIndex++) {
			array[arrayIndex] = var + array[arrayIndex];
		}
		return newArray;
	}

	/**
	 * Main handler for equation panel events; ignored while a file loads, while lock is set or
	 * while a slider animation runs.
	 */
	@Override
	public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {

		if (isFileLoading || lock) {
			return;
		}
		if (GraphRenderer.isSliderRunning()) {
			return;
		}

		Graph graph = (Graph)GraphManager.getInstance().get(eqPanel);
		DrawAttributes drawAtt = graph.getDrawAttributes();

		// save enabled state + sliders' values
		drawAtt.setEnabled( eqPanel.getEqCheckBox().isSelected() );
		drawAtt.setSliderMinValue( eqPanel.getMinText() );
		drawAtt.setSliderMaxValue( eqPanel.getMaxText() );

		insertBlankEquationAndEnableComputeThread();

		// A checkbox click clears the current panel; an event from a panel that is not current
		// makes it current only on focus gain, and refreshes the setup GUI in every case.
		if (!lockFocus) {
			if (event == DialogEvent.CHECK_MARK) {
				GraphManager.getInstance().setCurrentEqPanel(null);
				EquationPanel.clearHighlightedTextFields();
				DrawSetup.getInstance().update();

			} else if (GraphManager.getInstance().getCurrentEqPanel() != eqPanel) {
				if (event == DialogEvent.GAINED_FOCUS) {
					GraphManager.getInstance().setCurrentEqPanel(eqPanel);
				}
				updateCurrentEquationGUI();
			}
		}

		updateMainResult();

		// A drawing in progress is stopped for checkbox, key and enter events, except when the
		// changed entry is a slider.
		if (!drawAtt.isSlider() && (event == DialogEvent.CHECK_MARK || event == DialogEvent.KEY_PRESSED || event == DialogEvent.ENTER_PRESSED)) {
			cancel();
		}

		// Checkbox on a slider or "none" entry recomputes all; on a graph, a redraw is done when
		// updateVisibility returns true, otherwise GraphManager recalculates that one panel.
		if (event == DialogEvent.CHECK_MARK) {
			if (drawAtt.isNone() || drawAtt.isSlider()) {
				draw(EVENT_RECOMPUTE);
			} else {
				if (graph.updateVisibility()) {
					draw(EVENT_KEYPRESS);
				} else {
					GraphManager.getInstance().calculate(eqPanel, false);
				}
			}
			updateCurrentEquationGUI();
		} else if (!drawAtt.isTable()) {
			// Tables do not redraw on typing. Enter maps to EVENT_SHEET_ENTER or EVENT_ENTER, a
			// keypress to EVENT_SHEET_NO_AXIS or EVENT_KEYPRESS, the first of each pair for slider
			// and "none" entries.
			if (event == DialogEvent.ENTER_PRESSED) {
				if (drawAtt.isNone() || drawAtt.isSlider()) {
					draw(EVENT_SHEET_ENTER);
				} else {
					draw(EVENT_ENTER);
				}
			} else if (event == DialogEvent.KEY_PRESSED) {
				if (drawAtt.isNone() || drawAtt.isSlider()) {
					draw(EVENT_SHEET_NO_AXIS);
				} else {
					draw(EVENT_KEYPRESS);
				}
			}
		}
	}

	/**
	 * With no current graph nothing changes; otherwise the setup panel, the tab and the table are
	 * refreshed for it.
	 */
	@Override
	protected void updateCurrentEquationGUI() {

		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null) {
			return;
		}

		DrawSetup.getInstance().update();

		// select proper tab (better safe than sorry)
		if (graph.getDrawAttributes().is2D()) {
			graphTabPane.getSelectionModel().select(0);
		} else if (graph.getDrawAttributes().is3D()) {
			graphTabPane.getSelectionModel().select(1);
		}

		TablePanel.getInstance().update();
	}

	@Override
	public void newFile(boolean addOneEquation) {

		cancel();

		// Live table files are dropped from every graph before the panels are cleared.
		for (Function f: GraphManager.getInstance().getAll()) { // release live table file references
			((Graph)f).getDrawAttributes().setLiveTableFile(null);
		}

		if (addOneEquation) {
			graphTabPane.getSelectionModel().select(1);
		}

		super.newFile(addOneEquation);

		// Each sheet gets fresh axis attributes, false for sheet "0" and true for sheet "1",
		// matching the 2D and 3D tabs.
		GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(new AxisAttributes(false));
		GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(new AxisAttributes(true));

		Platform.runLater(() -> {AxisSetup.getInstance().update();});

		if (addOneEquation) {
			draw(EVENT_RECOMPUTE);
			clearExamples();
		}

		if (GraphManager.getInstance().getCurrentSheet().is3D()) { // current sheet last
			GraphManager.getInstance().getSheet("0").resetView();
			GraphManager.getInstance().getSheet("1").resetView();
		} else {
			GraphManager.getInstance().getSheet("1").resetView();
			GraphManager.getInstance().getSheet("0").resetView();
		}

		// Renders once after both views are reset.
		Sheet.render();
	}

	/**
	 * Retypes the trailing blank equation to match the current sheet, so typing into it after a
	 * tab switch draws on the visible sheet.
	 */
	public void syncBlankEquationWithCurrentSheet() {

		if (EquationContainer.getInstance().getEqPanels().size() == 0) {
			return;
		}

		ArrayList<EquationPanel> eqPanels = EquationContainer.getInstance().getEqPanels();
		EquationPanel eqPanel = eqPanels.get(eqPanels.size() - 1);
		Graph graph = (Graph)GraphManager.getInstance().get(eqPanel);
		DrawAttributes drawAttributes = graph.getDrawAttributes();

		// Leaves it alone when it is a slider or "none" entry, or when field 1 holds any text.
		if (
			eqPanel == null || 
			drawAttributes.isNone() ||
			drawAttributes.isSlider() ||
			!eqPanel.getEqTextField(1).getText().trim().equals("") // contains something, do not update last
		) {
			return;
		}

		boolean is3D = GraphManager.getInstance().getCurrentSheet().is3D();
		drawAttributes.setGraphType(is3D ? 1 : 0);
		drawAttributes.applyGraphDefaults();
		updateEqPanel(eqPanel);
		syncSheet(eqPanel);
		// The table is refreshed only when that graph is the current one.
		if (graph == GraphManager.getInstance().getCurrentGraph()) {
			TablePanel.getInstance().update();
		}
	}

	/**
	 * Moves the panel's graph to sheet "0" when 2D and "1" otherwise; only for the current panel
	 * are the tab and the setup panel switched too.
	 */
	public void syncSheet(EquationPanel eqPanel) {

		Graph graph = (Graph)GraphManager.getInstance().get(eqPanel);
		DrawAttributes drawAttributes = graph.getDrawAttributes();
		int type = drawAttributes.is2D() ? 0 : 1;
		graph.setSheet( GraphManager.getInstance().getSheet(type + "") );
		if (eqPanel == GraphManager.getInstance().getCurrentEqPanel()) {
			graphTabPane.getSelectionModel().select(type);
			DrawSetup.getInstance().update(false);
		}
	}

	@Override
	public void selectEquations(boolean selected) {

		// lockFocus keeps the per-box events from changing the current equation while every
		// checkbox is set.
		lockFocus = true;
		super.selectEquations(selected);
		lockFocus = false;
		draw(EVENT_RECOMPUTE); // after every box: a later box's cancel() may have cut short the drawing an earlier one asked for

		Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
		// Focus returns to the current equation only when its graph is enabled.
		if (currentGraph != null && currentGraph.isEnabled() ) { // focus the current equation panel
			GraphManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().requestFocus();
		}
	}

	@Override
	public String getGo() {
		return "Redraw All";
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	/**
	 * Sets the BigMath cancel flag only while GraphRenderer reports a drawing; otherwise nothing
	 * happens.
	 */
	@Override
	public void cancel() {
		if (GraphRenderer.isDrawing()) {
			BigMath.setCancel(true);
		}
	}

	public void convertGraphToTable() {

		DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();

		if (!drawAttributes.isTable()) {

			lockFocus = true;

			// Choosing "Table" in the combo box makes the change; lockFocus keeps the resulting
			// events from moving the current equation.
			DrawSetup.getInstance().getGraphComboBox3().getSelectionModel().select("Table");

			lockFocus = false;
		}
	}

	public static void setLock(boolean enable) {
		lock = enable;
	}

	// EVENTS...

	@FXML
	public void handleHideTable(ActionEvent e) {
		// The table pane goes back at index 1 of the split pane when shown and is removed when
		// hidden.
		if ( ((ToggleButton)e.getSource()).isSelected() ) {
			splitePane.getItems().add(1, tablePane);
		} else {
			splitePane.getItems().remove(tablePane);
		}
	}

	@FXML
	private void handleTableOpen() {
		TablePanel.getInstance().importCoordinates();
	}

	@FXML
	private void handleTableOpenLive() {
		TablePanel.getInstance().importCoordinatesLive();
	}

	@FXML
	private void handleTableSave() {
		TablePanel.getInstance().exportCoordinates();
	}

	@FXML
	private void handleTableAdd() {
		TablePanel.getInstance().addRow();
	}

	@FXML
	private void handleTableRemove() {
		TablePanel.getInstance().removeRow();
	}

	@FXML
	private void handleGraphCopy() {
		Sheet.caputureScreenshot(License.Feature.COPY_GRAPH);
	}

	@FXML
	private void handleGraphSave() {
		Sheet.caputureScreenshot(License.Feature.SAVE_GRAPH);
	}

	@FXML
	private void handleGraphSaveModel() {
		Sheet.saveModel();
	}

	@FXML
	private void handleGraphPrint() {
		Sheet.caputureScreenshot(License.Feature.PRINT_GRAPH);
	}

	/**
	 * Stops rotation by clearing the play toggle and resets the current sheet's view.
	 */
	@FXML
	private void handleGraphStop() {
		graphPlayButton.setSelected(false);
		GraphManager.getInstance().getCurrentSheet().resetView();
	}

	@FXML
	private void handleGraphPlay() {
		GraphManager.getInstance().getCurrentSheet().setRotating( graphPlayButton.isSelected() );
	}

	/**
	 * Each zoom updates the axis setup and then redraws with EVENT_SHEET so the grids match the
	 * new range; in and out use a factor of two.
	 */
	@FXML
	private void handleGraphZoomAll() {
		GraphManager.getInstance().zoomAll();
		AxisSetup.getInstance().update(); // update grids
		getInstance().draw(EVENT_SHEET); // update grids
	}

	@FXML
	private void handleGraphZoomIn() {
		GraphManager.getInstance().zoom(BigMath.TWO, true);
		AxisSetup.getInstance().update(); // update grids
		getInstance().draw(EVENT_SHEET); // update grids
	}

	@FXML
	private void handleGraphZoomOut() {
		GraphManager.getInstance().zoom(BigMath.TWO, false);
		AxisSetup.getInstance().update(); // update grids
		getInstance().draw(EVENT_SHEET); // update grids
	}

	@FXML
	private void handleGraphFront() {
		// Choosing a fixed view enables the rotate button, which updateToolbarButtons and
		// clearViewButtonSelection may disable again.
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.FRONT);
	}

	@FXML
	private void handleGraphBack() {
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BACK);
	}

	@FXML
	private void handleGraphLeft() {
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.LEFT);
	}

	@FXML
	private void handleGraphRight() {
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.RIGHT);
	}

	@FXML
	private void handleGraphTop() {
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.TOP);
	}

	@FXML
	private void handleGraphBottom() {
		graphRotateButton.setDisable(false);
		GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BOTTOM);
	}

	@FXML
	private void handleGraphRotate() {
		GraphManager.getInstance().getCurrentSheet().rotateView();
	}

	@FXML
	private void handleGraphTab2D(Event e) {
		// Selection change fires on both tabs, so only the tab that became selected switches
		// sheet, and not while lock is set.
		if (!lock && ((Tab)e.getSource()).isSelected()) {
			switchSheet(0);
		}
	}

	@FXML
	private void handleGraphTab3D(Event e) {
		if (!lock && ((Tab)e.getSource()).isSelected()) {
			 switchSheet(1);
		}
	}

	@FXML
	private void handleScroll(ScrollEvent scrollEvent) {
		GraphManager.getInstance().getCurrentSheet().getMouseZoomWheel().doProcess(scrollEvent);
	}

	@FXML
	private void handleExample1() {
		openExample("Plot implicit equations", "examples/implicit.gc3");
	}

	@FXML
	private void handleExample2() {
		openExample("Plot inequality functions", "examples/inequality.gc3");
	}

	@FXML
	private void handleExample3() {
		openExample("Define functions with conditions", "examples/condition.gc3");
	}

	@FXML
	private void handleExample4() {
		openExample("Define recursive functions", "examples/recursive.gc3");
	}

	@FXML
	private void handleExample5() {
		openExample("Define series functions", "examples/series.gc3");
	}

	@FXML
	private void handleExample6() {
		openExample("Plot parametric equations", "examples/parametric.gc3");
	}

	@FXML
	private void handleExample7() {
		openExample("Plot spherical and cylindrical equations", "examples/polar.gc3");
	}

	@FXML
	private void handleExample8() {
		openExample("Plot solid of revolution", "examples/revolution.gc3");
	}

	@FXML
	private void handleExample9() {
		openExample("Plot inequality functions (2D)", "");
	}

	/**
	 * Records the example with analytics, selects a tab and opens the resource found relative to
	 * MainApplication.
	 */
	private void openExample(String exampleName, String url) {
		Util.analyticsTrack("example", exampleName);
		graphTabPane.getSelectionModel().select(exampleName.contains("") ? 0 : 1);
		openFile(MainApplication.class.getResource(url));
	}

	// PRIVATE...

	private void switchSheet(int selectedTab) {

		// The current sheet is set first so Sheet.switchSheet, the axis update and the blank
		// equation sync all see the new sheet.
		GraphManager.getInstance().setCurrentSheet( GraphManager.getInstance().getSheet(selectedTab + "") );
		Sheet.switchSheet(selectedTab);

		AxisSetup.getInstance().update(); // update grids
		getInstance().syncBlankEquationWithCurrentSheet();
	}

	/**
	 * The 3D controls are disabled on a 2D sheet; rotate is enabled only when is2D is true and the
	 * view mode is DEFAULT.
	 */
	public void updateToolbarButtons(boolean is2D) {

		graphPlayButton.setDisable(is2D);

		graphFrontButton.setDisable(is2D);
		graphBackButton.setDisable(is2D);
		graphLeftButton.setDisable(is2D);
		graphRightButton.setDisable(is2D);
		graphTopButton.setDisable(is2D);
		graphBottomButton.setDisable(is2D);

		graphRotateButton.setDisable(!is2D || GraphManager.getInstance().getCurrentSheet().getViewMode() != Sheet.ViewMode.DEFAULT);
	}

	/**
	 * Clears the chosen view and disables rotate on a 3D sheet.
	 */
	public void clearViewButtonSelection() {
		view.selectToggle(null);
		graphRotateButton.setDisable(GraphManager.getInstance().getCurrentSheet().is3D());
	}

	private void clearExamples() {
		examples.selectToggle(null);
	}

	public SwingNode getSwingNode() {
		return swingNode;
	}

	@Override
	public void exit() {
		System.out.println("Shutting down Java3D");
		// Removing the AWT canvas from its parent releases its native peer before the parent exit
		// runs.
		Sheet.getCanvas().removeNotify();
		super.exit();
	}

	@Override
	public void resetAllSettings() {
		super.resetAllSettings();
		// Preset colors are cleared after the parent resets the other settings.
		Presets.getInstance().clearColors();
	}

}
