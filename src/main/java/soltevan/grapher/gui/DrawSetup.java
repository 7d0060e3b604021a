/*
 * Shows and edits the drawing attributes of the current graph in a JavaFX panel: graph kind,
 * coordinate system, data type, axis ranges, resolution, colours, draw style and lighting.
 * updateFx copies the current graph's DrawAttributes into the controls while the lock flag is set,
 * so listeners fired by those programmatic changes return early. User edits go through handlers
 * that write into drawAtt and then either call fireValueChangeEvents, which syncs the equation
 * panel, sheet and keyboard and can redraw, or only re-render the sheet for purely visual changes.
 * update defers updateFx to the FX thread through Platform.runLater. Handlers need the FXML fields
 * and initialize to have run, and they read drawAtt, which updateFx sets.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;
import soltevan.grapher.util.Util3D;

/**
 * Panel whose controls are injected by FXML; each construction replaces the shared instance that
 * getInstance returns.
 */
public class DrawSetup extends VBox {

    /**
     * Most recently constructed panel; null until a constructor has run.
     */
    private static DrawSetup instance;

    public DrawSetup() {
        instance = this;
    }

    public static DrawSetup getInstance() {
        return instance;
    }

    /**
     * The index of a name in this array is the draw style number stored in DrawAttributes.
     * getSelectedDrawStyle maps a name to its number and updateFx maps a number to its name, so
     * reordering the array changes the meaning of stored styles; for example "Contour" is style 4.
     */
    private static final String[] drawStyles = {"Points", "Lines", "Surface", "Wireframe", "Contour", "Planes", "Intersection", "Vectors"};
    /**
     * True while updateFx or fireValueChangeEvents runs, so listeners fired by programmatic
     * control changes, and nested change events, return without writing back into drawAtt.
     */
    private boolean lock = false;
    /**
     * Attributes of the current graph, or null when there is no current graph or its attributes
     * are not enabled; updateFx then disables the graph, range and appearance panes.
     */
    private DrawAttributes drawAtt;

    @FXML
    private Spinner<Double> rangeX1UpDownText;
    @FXML
    private Spinner<Double> rangeX2UpDownText;
    @FXML
    private Spinner<Double> rangeY1UpDownText;
    @FXML
    private Spinner<Double> rangeY2UpDownText;
    @FXML
    private Spinner<Double> rangeZ1UpDownText;
    @FXML
    private Spinner<Double> rangeZ2UpDownText;
    @FXML
    private ChoiceBox<String> colorComboBox;
    @FXML
    private ChoiceBox<String> drawComboBox;
    @FXML
    private ChoiceBox<String> graphComboBox1;
    @FXML
    private ChoiceBox<String> graphComboBox2;
    @FXML
    private ChoiceBox<String> graphComboBox3;
    @FXML
    private RadioButton xAxisRadioButton;
    @FXML
    private RadioButton yAxisRadioButton;
    @FXML
    private RadioButton zAxisRadioButton;
    @FXML
    private RadioButton degreeRadioButton;
    @FXML
    private RadioButton radianRadioButton;
    @FXML
    private CheckBox clipCheckBox;
    @FXML
    private CheckBox useAxisCheckBox;
    @FXML
    private CheckBox shadeCheckBox;
    @FXML
    private CheckBox transparentCheckBox;
    @FXML
    private ColorPicker fromColorPanel;
    @FXML
    private ColorPicker toColorPanel;
    @FXML
    private ColorPicker lineColorPanel;
    @FXML
    private TitledPane graph;
    @FXML
    private TitledPane range;
    @FXML
    private TitledPane appearance;
    @FXML
    private Pane qualitySliderText;
    @FXML
    private Label xLabel;
    @FXML
    private Label yLabel;
    @FXML
    private Label zLabel;
    @FXML
    private Label steps;
    @FXML
    private Label delay;
    @FXML
    private Slider resolutionSlider;
    @FXML
    private Slider transparencySlider;
    @FXML
    private Slider shininessSlider;
    @FXML
    private Slider thicknessSlider;
    @FXML
    private TextField resolutionTextField;
    @FXML
    private Button colorSwitchButton;
    @FXML
    private Button multiButton;
    @FXML
    private Button contourButton;
    @FXML
    private Region multiRegion;

    /**
     * Called by FXML after injection: fills the fixed choice lists, wires the value listeners,
     * then runs updateFx(false) to load the current graph without deselecting the preset.
     */
    @FXML
    private void initialize() {
        graphComboBox1.setItems(FXCollections.observableArrayList("2D", "3D", "Variable", "Function"));
        colorComboBox.setItems(FXCollections.observableArrayList("Single", "Double", "Multi", "Red-Blue", "Green-Red", "Magenta-Pink", "Blue-Green", "Orange-Magenta", "White-Black"));
        drawComboBox.setItems(FXCollections.observableList(Arrays.asList(drawStyles)));

        graphComboBox1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox1(newValue));
        graphComboBox2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox2(newValue));
        // This listener watches the index rather than the item, because handleGraphComboBox3 reads
        // the selected index itself.
        graphComboBox3.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleGraphComboBox3());

        // The spinners are unbounded in both directions, so the order between the from and to
        // values is kept by setRange and not by the value factories.
        rangeX1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeX2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));

        Util.applyConverterAndSelectAll(rangeX1UpDownText);
        Util.applyConverterAndSelectAll(rangeX2UpDownText);
        Util.applyConverterAndSelectAll(rangeY1UpDownText);
        Util.applyConverterAndSelectAll(rangeY2UpDownText);
        Util.applyConverterAndSelectAll(rangeZ1UpDownText);
        Util.applyConverterAndSelectAll(rangeZ2UpDownText);
        // Each range spinner maps to setRange(axis, end): axis 0, 1 or 2 for x, y or z, and end 0
        // for from or 1 for to.
        rangeX1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(0, 0, BigDecimal.valueOf(newValue));
        });
        rangeX2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(0, 1, BigDecimal.valueOf(newValue));
        });
        rangeY1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(1, 0, BigDecimal.valueOf(newValue));
        });
        rangeY2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(1, 1, BigDecimal.valueOf(newValue));
        });
        rangeZ1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(2, 0, BigDecimal.valueOf(newValue));
        });
        rangeZ2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> {
            setRange(2, 1, BigDecimal.valueOf(newValue));
        });

        // The slider value is truncated to an int before reaching handleResolution, which skips
        // intermediate values while the slider is being dragged.
        resolutionSlider.valueProperty().addListener((observable, oldValue, newValue) -> handleResolution(BigDecimal.valueOf(newValue.intValue())));
        colorComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleColorComboBox());
        colorSwitchButton.setText("\u2194");
        Util3D.addColoPickerToSyncList(fromColorPanel);
        Util3D.addColoPickerToSyncList(toColorPanel);

        drawComboBox.valueProperty().addListener((observable, oldValue, newValue) -> handleDrawComboBox());

        // Keeps the contour button the same height as the draw style choice box it sits next to.
        contourButton.prefHeightProperty().bind(drawComboBox.heightProperty());

        thicknessSlider.valueProperty().addListener((observable, oldValue, newValue) -> handleThicknessSlider());

        shadeCheckBox.setTooltip(new Tooltip("Enable lighting and shadow effects for better visualization"));

        // These use invalidation listeners; both handlers return early while lock is set, so
        // updateFx can move the sliders without re-rendering.
        shininessSlider.valueProperty().addListener((s) -> handleShininessSlider());
        transparencySlider.valueProperty().addListener((s) -> handleTransparencySlider());

        clipCheckBox.setTooltip(new Tooltip("Clip portions of graph that extend beyond the axis range."));

        // initial
        updateFx(false);
    }

    /**
     * In the single-colour style only the equation panel is refreshed and the sheet re-rendered;
     * any gradient style takes the full change path.
     */
    @FXML
    private void handleFromColorPanel() {
        drawAtt.setColorFrom(Util3D.toColor3f(fromColorPanel.getValue()));
        if (!drawAtt.isColorSingle()) {
            fireValueChangeEvents();
        } else {
            MainPanel.getInstance().updateEqPanel(GraphManager.getInstance().getCurrentEqPanel());
            Sheet.render();
        }
    }

    /**
     * The end colour only matters for gradient styles, so it always takes the full change path.
     */
    @FXML
    private void handleToColorPanel() {
        drawAtt.setColorTo(Util3D.toColor3f(toColorPanel.getValue()));
        fireValueChangeEvents();
    }

    /**
     * Choice indices are 0 Single, 1 Double, 2 Multi, and 3 to 8 named presets. A preset first
     * stores its two colours and then falls into the final branch, which sets a non-single style
     * and fires a change.
     */
    private void handleColorComboBox() {
        if (lock) {
            return;
        }

        int selectedIndex = colorComboBox.getSelectionModel().getSelectedIndex();

        // For example, index 4 ("Green-Red") stores GREEN as the start colour and RED as the end
        // colour before the style is switched.
        if (selectedIndex >= 3) {
            Color from, to;
            if (selectedIndex == 3) {
                from = Color.RED;
                to = Color.BLUE;
            } else if (selectedIndex == 4) {
                from = Color.GREEN;
                to = Color.RED;
            } else if (selectedIndex == 5) {
                from = Color.MAGENTA;
                to = Color.PINK;
            } else if (selectedIndex == 6) {
                from = Color.BLUE;
                to = Color.GREEN;
            } else if (selectedIndex == 7) {
                from = Color.ORANGE;
                to = Color.MAGENTA;
            } else if (selectedIndex == 8) {
                from = Color.WHITE;
                to = Color.BLACK;
            } else {
                // An index past the preset list returns here and leaves the attributes unchanged.
                return;
            }
            drawAtt.setColorFrom(Util3D.toColor3f(from));
            drawAtt.setColorTo(Util3D.toColor3f(to));
        }

        // Choosing Single when the colour style is already 0 does nothing, so no rebuild happens.
        if (selectedIndex == 0) {
            if (drawAtt.getColorStyle() != 0) {
                drawAtt.setColorStyle(0);
                drawAtt.setColorGradientMulti(false);
                update();
                fireValueChangeEvents();
            }
        } else if (selectedIndex == 2) {  // multi color
            // Multi opens the dialog; any attribute change is made there rather than here.
            showMultiColorDialog();
        } else {
            drawAtt.setColorStyleToNoneSingle();
            drawAtt.setColorGradientMulti(false);
            update();
            fireValueChangeEvents();
        }
    }

    /**
     * Passes the attributes and the colour choice box to the dialog; blocked while a programmatic
     * update holds the lock.
     */
    private void showMultiColorDialog() {
        if (lock) {
            return;
        }
        MultiColorDialog.getInstance().show(drawAtt, colorComboBox);
    }

    /**
     * Decides between rebuilding the graph and only changing visibility. A rebuild is needed for
     * 2D graphs, tables, leaving style 0 (Points) for another style, or a parametric graph that
     * cannot be drawn as a surface. When the style really changed, the rebuild is fired without
     * drawing and the sheet is drawn afterwards through EVENT_SHEET. When it did not change, the
     * rebuild draws through EVENT_DRAW_SETUP.
     */
    @FXML
    private void handleDrawComboBox() {
        if (lock) {
            return;
        }
        int newDrawStyle = getSelectedDrawStyle();
        int prevDrawStyle = drawAtt.getDrawStyle();
        drawAtt.setDrawStyle(newDrawStyle);
        // update is deferred with runLater, so the controls are refreshed after this handler
        // returns and see the new style.
        update();
        boolean isDrawModeSame = prevDrawStyle == newDrawStyle;

        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();

        if (drawAtt.is2D() || drawAtt.isTable() || (prevDrawStyle == 0 && newDrawStyle != 0) || (drawAtt.isParametric() && !currentGraph.isParamatricDrawableAsSurface())) {
            // rebuild the graph
            fireValueChangeEvents(isDrawModeSame);
        } else {
            // only change visibility
            currentGraph.updateVisibility();
        }

        if (!isDrawModeSame) {
            MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
        }
    }

    /**
     * Returns the position in the full drawStyles array, not in the filtered choice list, and
     * falls back to 0 (Points) for an unknown or null value. For a 3D table the list shows Vectors
     * in third place, but its style number is 7.
     */
    private int getSelectedDrawStyle() {
        String selectedItem = drawComboBox.getValue();
        for (int i = 0; i < drawStyles.length; i++) {
            if (drawStyles[i].equals(selectedItem)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Action handler for the resolution text field. Text that is not an integer, such as "12.5",
     * produces a warning and leaves the resolution unchanged.
     */
    @FXML
    private void handleResolution() {
        try {
            BigDecimal val = BigDecimal.valueOf(Integer.parseInt(resolutionTextField.getText()));
            handleResolution(val);
        } catch (NumberFormatException e) {
            Util.showMessageDialog(Alert.AlertType.WARNING, "Invalid integer: " + resolutionTextField.getText());
        } catch (Exception e) {
            Util.showMessageDialogForException(e);
        }
    }

    /**
     * Ignores calls while locked, and ignores values during a slider drag unless the slider sits
     * at its minimum or maximum. A value above LicenseGC3.getMaxResolution is clamped to that
     * maximum when License.isLimitedEdition reports a limit. If the maximum were 50 and 80 were
     * entered, the text and slider would show 50. A change is fired only when the value differs
     * from the stored resolution.
     */
    private void handleResolution(BigDecimal val) {

        if (lock || (resolutionSlider.isValueChanging() && val.intValue() != resolutionSlider.getMin() && val.intValue() != resolutionSlider.getMax())) {
            return;
        }
        int maxResolution = LicenseGC3.getMaxResolution();
        BigDecimal max = new BigDecimal(LicenseGC3.getMaxResolution());

        if (val.compareTo(max) > 0 && License.isLimitedEdition(License.Feature.RESOLUTION, "Cannot increase the resolution to more than " + maxResolution + " in the " + License.getEdition() + "!\nYou need to upgrade to " + (License.isStandardEdition() ? "" : "Standard or ") + "Professional Edition for this feature.", true)) {
            val = max;
        }

        resolutionTextField.setText(val.toString());
        resolutionSlider.setValue(val.intValue());

        if (!drawAtt.getResolution().equals(val)) {
            drawAtt.setResolution(val);
            fireValueChangeEvents();
        }
    }

    /**
     * Returns the attributes currently bound to the panel, which may be null.
     */
    public DrawAttributes getDrawAttributes() {
        return drawAtt;
    }

    /**
     * Colour style 1, 2 and 3 shade the gradient along the first, second and third axis; style 0
     * is the single colour.
     */
    @FXML
    private void handleXAxisRadioButton() {
        drawAtt.setColorStyle(1);
        fireValueChangeEvents();
    }

    /**
     * Gradient along the second axis (colour style 2).
     */
    @FXML
    private void handleYAxisRadioButton() {
        drawAtt.setColorStyle(2);
        fireValueChangeEvents();
    }

    /**
     * Gradient along the third axis (colour style 3).
     */
    @FXML
    private void handleZAxisRadioButton() {
        drawAtt.setColorStyle(3);
        fireValueChangeEvents();
    }

    /**
     * Full change path that also draws when the equation's check box is selected.
     */
    private void fireValueChangeEvents() {
        fireValueChangeEvents(true);
    }

    /**
     * Pushes the edited attributes out in order: it deselects the preset, updates and syncs the
     * equation panel and sheet, and loads the graph's parameter variables onto the keyboard. A
     * blank first equation field is seeded with "t=0" for a slider or "f(x)=x+1" for a non-graph.
     * Sliders and non-graphs are then taken off the sheet only, the graph is drawn when draw is
     * true and the equation is checked, and the blank equation is synced. The lock stops nested
     * calls triggered by these steps from repeating the sequence.
     */
    private void fireValueChangeEvents(boolean draw) {
        if (lock) {
            return;
        }
        lock = true;

        PresetDraw.getInstance().deselect();

        EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
        MainPanel mainPanel = MainPanel.getInstance();
        mainPanel.updateEqPanel(eqPanel);
        mainPanel.syncSheet(eqPanel);
        String[] paramVariables = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().getParamVariables();
        Keyboard.getInstance().setVariablesKeys(paramVariables);

        TextField eqTextField = eqPanel.getEqTextField(1);
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes drawAttributes = graph.getDrawAttributes();
        if (eqTextField.getText().trim().equals("")) {
            if (drawAttributes.isSlider()) {
                eqTextField.setText("t=0");
            } else if (drawAttributes.isNone()) {
                eqTextField.setText("f(x)=x+1");
            }
            // Puts the caret after the text just inserted.
            eqTextField.positionCaret(Integer.MAX_VALUE);
        }

        if (drawAttributes.isNone() || drawAttributes.isSlider()) {
            // sliders and non-graphs are removed from the sheet only
            GraphManager.getInstance().removeFromSheetOnly(eqPanel);
        }

        if (draw && eqPanel.getEqCheckBox().isSelected()) {
            mainPanel.draw(MainPanel.EVENT_DRAW_SETUP);
        }

        // Re-checks the field after seeding, so a seeded default also triggers the blank-equation
        // sync.
        if (!eqPanel.getEqTextField(1).getText().trim().equals("")) {
            mainPanel.syncBlankEquationWithCurrentSheet();
        }
        lock = false;
    }

    public void update() {
        update(true);
    }

    /**
     * Defers the refresh to the FX thread, so the controls reflect drawAtt only after the current
     * event finishes. resetPreset decides whether the preset selection is cleared.
     */
    public void update(boolean resetPreset) {
        Platform.runLater(() -> updateFx(resetPreset));
    }

    /**
     * Must run on the FX thread. It re-reads the current graph's attributes, so handlers that
     * follow edit the newly selected graph. Inside the try block every control is set while lock
     * is true; the finally block clears lock, and exceptions are printed rather than passed on.
     */
    public void updateFx(boolean resetPreset) {
        lock = true;
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        drawAtt = currentGraph != null && currentGraph.getDrawAttributes().isEnabled() ? currentGraph.getDrawAttributes() : null;
        graph.setDisable(drawAtt == null);
        graphComboBox2.setDisable(drawAtt == null || drawAtt.isNone());
        graphComboBox3.setDisable(drawAtt == null || drawAtt.isNone());
        // The range pane and the quality controls are only enabled for graphs that are not tables.
        boolean isNoneTableGraph = drawAtt != null && drawAtt.isGraph() && !drawAtt.isTable();
        range.setDisable(!isNoneTableGraph);
        appearance.setDisable(drawAtt == null || !drawAtt.isGraph());

        Util.enable(qualitySliderText, isNoneTableGraph);

        if (drawAtt == null) {
            Util.setVisible(false, multiButton);
            return;
        }
        try {
            // Graph types are 0 2D, 1 3D, 2 Function and 3 Variable. The choice box lists Variable
            // before Function, so its positions do not match the type numbers;
            // handleGraphComboBox1 maps the labels back.
            switch (drawAtt.getGraphType()) {
                case 0:
                    graphComboBox1.getSelectionModel().select("2D");
                    break;
                case 1:
                    graphComboBox1.getSelectionModel().select("3D");
                    break;
                case 2:
                    graphComboBox1.getSelectionModel().select("Function");
                    break;
                case 3:
                    graphComboBox1.getSelectionModel().select("Variable");
                    break;
            }

            Util.setVisible(drawAtt.isSlider(), steps);
            // The items are cleared and reloaded for each refresh; the resulting selection events
            // are muted by the lock.
            graphComboBox2.getItems().clear();
            if (drawAtt.is2D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Polar"));
                graphComboBox2.getSelectionModel().select(drawAtt.isPolar() ? 1 : 0);
            } else if (drawAtt.is3D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Cylindrical", "Spherical"));
                // A non-polar 3D graph shows Cartesian, a cylindrical polar graph shows
                // Cylindrical, and any other polar graph shows Spherical.
                if (!drawAtt.isPolar()) {
                    graphComboBox2.getSelectionModel().select(0);
                } else if (drawAtt.isCylindrical()) {
                    graphComboBox2.getSelectionModel().select(1);
                } else {
                    graphComboBox2.getSelectionModel().select(2);
                }
            } else if (drawAtt.isSlider()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Auto", "2", "5", "10", "20", "50", "100", "200", "500", "1000"));
                // The stored slider step count is the list position, with "Auto" at 0.
                graphComboBox2.getSelectionModel().select(drawAtt.getSliderSteps());
            }

            Util.setVisible(drawAtt.isSlider(), delay);
            graphComboBox3.getItems().clear();
            if (drawAtt.isGraph()) {
                graphComboBox3.setItems(FXCollections.observableArrayList("Equation", "Parametric", "Table", "Table+Label", "Table+Color"));
                // The data type ordinal is the list position, so the DataType order must match
                // these five labels.
                graphComboBox3.getSelectionModel().select(drawAtt.getDataType().ordinal());
            } else if (drawAtt.isSlider()) {
                graphComboBox3.setItems(FXCollections.observableArrayList("0s", "0.1s", "0.2s", "0.5s", "1s", "2s", "3s", "4s", "5s"));
                graphComboBox3.getSelectionModel().select(DrawAttributes.getSliderDelay());
            }

            // range
            useAxisCheckBox.setSelected(!drawAtt.isUseAxis());
            // The check box is inverted: checked means the graph uses its own range instead of the
            // axis range. The range spinners are usable only in that case and only for non-table
            // graphs.
            boolean isRangeVisible = !drawAtt.isUseAxis() && !drawAtt.isTable();

            // Degree and radian buttons appear only for polar graphs that are not parametric and
            // have a visible range.
            boolean showAngleChoice = isRangeVisible && drawAtt.isPolar() && !drawAtt.isParametric();
            degreeRadioButton.setVisible(showAngleChoice);
            radianRadioButton.setVisible(showAngleChoice);
            if (showAngleChoice) {
                degreeRadioButton.setSelected(drawAtt.isDegree());
                radianRadioButton.setSelected(!drawAtt.isDegree());
            }
            // params names the range rows and sets how many of them appear. A 2D parametric graph
            // gets only "u", so only the first row is shown and it is labelled u; a 3D parametric
            // graph gets "u" and "v".
            String[] params;
            if (!drawAtt.isGraph()) {
                params = DrawAttributes.XYZ;
            } else if (drawAtt.isParametric()) {
                if (drawAtt.getGraphType() == 0) {
                    params = new String[]{"u"};
                } else {
                    params = new String[]{"u", "v"};
                }
            } else {
                params = drawAtt.getGraphVariables();
            }

            updateRangeGUI(isRangeVisible, params, 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            updateRangeGUI(isRangeVisible, params, 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            updateRangeGUI(isRangeVisible, params, 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            // updateRangeGUI shows every row whenever any parameter exists; these calls then hide
            // rows beyond params.length, so with two parameters the third row is hidden.
            Util.setEnable(isRangeVisible, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            Util.setVisible(params.length > 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            Util.setEnable(isRangeVisible, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            Util.setEnable(isRangeVisible, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);
            Util.setVisible(params.length > 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            Util.setVisible(params.length > 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            // parseInt needs the stored resolution to print as a plain integer; otherwise the
            // exception is caught at the end and the remaining controls are not refreshed.
            resolutionTextField.setText(drawAtt.getResolution().toString());
            resolutionSlider.setValue(Integer.parseInt(resolutionTextField.getText()));

            // appearance
            fromColorPanel.setValue(Util3D.toColor(drawAtt.getColorFrom()));
            toColorPanel.setValue(Util3D.toColor(drawAtt.getColorTo()));
            // Only positions 0 to 2 are selected here, so a preset chosen earlier appears as
            // Double or Multi after a refresh.
            if (drawAtt.isColorSingle()) {
                colorComboBox.getSelectionModel().select(0);
            } else if (drawAtt.isColorDouble()) {
                colorComboBox.getSelectionModel().select(1);
            } else {
                colorComboBox.getSelectionModel().select(2);
            }

            // Style 0 clears all three axis buttons; styles 1 to 3 select the matching button.
            switch (drawAtt.getColorStyle()) {
                case 0:
                    xAxisRadioButton.setSelected(false);
                    yAxisRadioButton.setSelected(false);
                    zAxisRadioButton.setSelected(false);
                    break;
                case 1:
                    xAxisRadioButton.setSelected(true);
                    break;
                case 2:
                    yAxisRadioButton.setSelected(true);
                    break;
                case 3:
                    zAxisRadioButton.setSelected(true);
                    break;
            }

            // The line colour applies only to the wireframe, intersection and contour styles.
            Util.setVisible(drawAtt.isDrawWireframe() || drawAtt.isDrawIntersection() || drawAtt.isDrawContour(), lineColorPanel);
            Util.setVisible(drawAtt.isDrawContour(), contourButton);
            lineColorPanel.setValue(Util3D.toColor(drawAtt.getColorLine()));

            updateColorGradualGUI();

            thicknessSlider.setValue(drawAtt.getThickness());

            clipCheckBox.setSelected(drawAtt.isClip());

            // Builds the styles allowed for this graph. Points and Lines are always listed; tables
            // add Vectors; 3D adds Planes for tables, then Surface, Wireframe, Contour and
            // Intersection. A 2D equation graph therefore offers only Points and Lines.
            List<String> drawList = new ArrayList<>();
            drawList.add(DrawSetup.drawStyles[0]);
            drawList.add(DrawSetup.drawStyles[1]);
            if (drawAtt.isTable()) {
                drawList.add(DrawSetup.drawStyles[7]);
            }

            if (drawAtt.is3D()) {
                if (drawAtt.isTable()) {
                    drawList.add(DrawSetup.drawStyles[5]);
                }
                drawList.add(DrawSetup.drawStyles[2]);
                drawList.add(DrawSetup.drawStyles[3]);
                drawList.add(DrawSetup.drawStyles[4]);
                drawList.add(DrawSetup.drawStyles[6]);
            }
            drawComboBox.setItems(FXCollections.observableList(drawList));
            drawComboBox.setValue(DrawSetup.drawStyles[drawAtt.getDrawStyle()]);

            shadeCheckBox.setSelected(drawAtt.isShade());
            transparentCheckBox.setSelected(drawAtt.isTransparent());
            // Shininess is stored as 0 to 1 and shown as 0 to 100. The transparency slider is
            // inverted: a stored 0.25 shows as 75, and handleTransparencySlider turns 75 back into
            // 1 - 0.75 = 0.25.
            shininessSlider.setValue(Math.round(100 * drawAtt.getShininess()));
            transparencySlider.setValue(Math.round(100 - 100 * drawAtt.getTransparency()));

            shininessSlider.setDisable(!drawAtt.isShade());
            transparencySlider.setDisable(!drawAtt.isTransparent());

            if (resetPreset) {
                PresetDraw.getInstance().deselect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock = false;
        }
    }

    /**
     * Labels one range row and fills its spinners with getRange values converted for display, or
     * with 0 when the row has no variable or the range is hidden.
     */
    private void updateRangeGUI(boolean isRangeVisible, String[] params, int paramIndex, Spinner<Double> spinnerFrom,
            Spinner<Double> spinnerTo, Label label) {
        boolean hasVar = params.length > paramIndex;
        label.setText(hasVar ? params[paramIndex] : "");

        spinnerFrom.getValueFactory().setValue(hasVar && isRangeVisible ? getRange(paramIndex, 0).doubleValue() : 0d);
        spinnerTo.getValueFactory().setValue(hasVar && isRangeVisible ? getRange(paramIndex, 1).doubleValue() : 0d);

        Util.setEnable(isRangeVisible, spinnerFrom, spinnerTo, label);
        Util.setVisible(params.length > 0, spinnerFrom, spinnerTo, label);
    }

    /**
     * i is the axis and j the end (0 from, 1 to). Angles are converted for display on axis 0 of a
     * non-parametric polar graph, and on axis 1 of a non-parametric spherical 3D graph (polar3D
     * 1). In degree mode a stored PI is shown as 180.
     */
    private BigDecimal getRange(int i, int j) {
        BigDecimal value;
        if (j == 0) {
            value = drawAtt.getFrom(i);
        } else {
            value = drawAtt.getTo(i);
        }

        if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == 1)
                || (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == 1 && drawAtt.getCoordinates() == 1 && drawAtt.getPolar3D() == 1)) {
            return toDisplayAngle(value);
        }
        return value;
    }

    /**
     * Converts display degrees back to the stored radians under the same conditions as getRange,
     * then keeps from below to by moving the other end one unit away. With from 0 and to 5,
     * setting from to 7 makes to 8, and setting to to -2 makes from -3. The one-unit step is added
     * to the converted value, so in degree mode it is one radian.
     */
    private void setRange(int i, int j, BigDecimal value) {
        if (lock) {
            return;
        }

        if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == 1)
                || (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == 1 && drawAtt.getCoordinates() == 1 && drawAtt.getPolar3D() == 1)) {
            value = toRadian(value);
        }

        if (j == 0) {
            if (value.compareTo(drawAtt.getTo(i)) >= 0) {
                drawAtt.setTo(i, value.add(BigDecimal.ONE));
            }
            drawAtt.setFrom(i, value);
        } else {
            if (value.compareTo(drawAtt.getFrom(i)) <= 0) {
                drawAtt.setFrom(i, value.subtract(BigDecimal.ONE));
            }
            drawAtt.setTo(i, value);
        }
        update();
        fireValueChangeEvents();
    }

    /**
     * Radians to degrees: value * 180 / PI, rounded with the configured MathContext.
     */
    private BigDecimal toDisplayAngle(BigDecimal value) {
        if (drawAtt.isDegree()) {
            return value.multiply(new BigDecimal("180"), Config.getInstance().getMathContext()).divide(BigMath.PI, Config.getInstance().getMathContext());
        } else {
            return value;
        }
    }

    /**
     * Degrees to radians: value * PI / 180, rounded with the configured MathContext.
     */
    private BigDecimal toRadian(BigDecimal value) {
        if (drawAtt.isDegree()) {
            return value.multiply(BigMath.PI, Config.getInstance().getMathContext()).divide(new BigDecimal("180"), Config.getInstance().getMathContext());
        } else {
            return value;
        }
    }

    /**
     * Clipping only changes which parts are shown, so the graph's visibility is updated without a
     * rebuild.
     */
    @FXML
    private void handleClipCheckBox() {
        drawAtt.setClip(clipCheckBox.isSelected());
        GraphManager.getInstance().getCurrentGraph().updateVisibility();
    }

    /**
     * Action handler for the x-from spinner, using the same axis and end mapping as the value
     * listener in initialize.
     */
    @FXML
    private void handleRangeX1UpDownText() {
        if (lock) {
            return;
        }
        setRange(0, 0, BigDecimal.valueOf(rangeX1UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Action handler for the x-to spinner (axis 0, end 1).
     */
    @FXML
    private void handletRangeX2UpDownText() {
        if (lock) {
            return;
        }
        setRange(0, 1, BigDecimal.valueOf(rangeX2UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Action handler for the y-from spinner (axis 1, end 0).
     */
    @FXML
    private void handletRangeY1UpDownText() {
        if (lock) {
            return;
        }
        setRange(1, 0, BigDecimal.valueOf(rangeY1UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Action handler for the y-to spinner (axis 1, end 1).
     */
    @FXML
    private void handletRangeY2UpDownText() {
        if (lock) {
            return;
        }
        setRange(1, 1, BigDecimal.valueOf(rangeY2UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Action handler for the z-from spinner (axis 2, end 0).
     */
    @FXML
    private void handletRangeZ1UpDownText() {
        if (lock) {
            return;
        }
        setRange(2, 0, BigDecimal.valueOf(rangeZ1UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Action handler for the z-to spinner (axis 2, end 1).
     */
    @FXML
    private void handletRangeZ2UpDownText() {
        if (lock) {
            return;
        }
        setRange(2, 1, BigDecimal.valueOf(rangeZ2UpDownText.getValue()));
        update();
        fireValueChangeEvents();
    }

    /**
     * Only the unit shown changes; stored ranges stay in radians, so update redisplays them
     * converted and nothing is rebuilt.
     */
    @FXML
    private void handleDegreeRadioButton() {
        if (lock) {
            return;
        }
        drawAtt.setDegree(degreeRadioButton.isSelected());
        update();
    }

    /**
     * Stores the inverse of the check box, matching the inverted display set up in updateFx.
     */
    @FXML
    private void handleUseAxisCheckBox() {
        if (lock) {
            return;
        }
        drawAtt.setUseAxis(!useAxisCheckBox.isSelected());
        update();
        fireValueChangeEvents();
    }

    /**
     * The shininess slider is usable only while shading is on.
     */
    @FXML
    private void handleShadeCheckBox() {
        boolean selected = shadeCheckBox.isSelected();
        shininessSlider.setDisable(!selected);

        drawAtt.setShade(selected);
        fireValueChangeEvents();
    }

    /**
     * Maps the 0 to 100 slider onto a 0 to 1 shininess and only re-renders.
     */
    @FXML
    private void handleShininessSlider() {
        if (lock) {
            return;
        }
        drawAtt.setShininess(((float) shininessSlider.getValue()) / 100.0f);
        Sheet.render();
    }

    /**
     * Turning transparency on rebuilds the graphs when more than one graph is transparent; every
     * other case only re-renders.
     */
    @FXML
    private void handleTransparentCheckBox() {
        boolean selected = transparentCheckBox.isSelected();
        transparencySlider.setDisable(!selected);

        drawAtt.setTransparent(selected);
        if (selected && GraphManager.getInstance().hasMultipleTransparentGraphs()) {
            fireValueChangeEvents();
        } else {
            Sheet.render();
        }
    }

    /**
     * Stores the inverted slider value (slider 75 gives 0.25) and only re-renders.
     */
    @FXML
    private void handleTransparencySlider() {
        if (lock) {
            return;
        }
        drawAtt.setTransparency(1f - ((float) transparencySlider.getValue()) / 100.0f);
        Sheet.render();
    }

    /**
     * The thickness is stored before the lock check, so the programmatic setValue in updateFx
     * writes the same value back. A rebuild fires only after a drag ends, not at each intermediate
     * value.
     */
    @FXML
    private void handleThicknessSlider() {
        drawAtt.setThickness((int) thicknessSlider.getValue());
        if (lock) {
            return;
        }
        if (!thicknessSlider.isValueChanging()) {
            fireValueChangeEvents();
        }
    }

    /**
     * Line colour changes only need a re-render.
     */
    @FXML
    private void handleLineColorPanel() {
        drawAtt.setColorLine(Util3D.toColor3f(lineColorPanel.getValue()));
        Sheet.render();
    }

    /**
     * Swaps the start and end gradient colours, then rebuilds.
     */
    @FXML
    private void handleColorSwitchButton() {
        System.out.println(drawComboBox.getWidth());
        Color3f c1 = drawAtt.getColorFrom();
        drawAtt.setColorFrom(drawAtt.getColorTo());
        drawAtt.setColorTo(c1);

        fireValueChangeEvents();
    }

    @FXML
    private void handleColorMultiButton() {
        showMultiColorDialog();
    }

    /**
     * Reads the attributes from the current graph at the moment of the click rather than from
     * drawAtt.
     */
    @FXML
    private void handleContourButton() {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
        ContourDialog.getInstance().show(drawAttributes, drawComboBox);
    }

    /**
     * Turns auto mode off, then maps the label to a graph type: 2D is 0 and 3D is 1, both with
     * graph defaults applied; Variable is 3 and Function is 2, with no defaults. Any other label
     * only changes the auto flag. The table panel is refreshed for tables before the change fires.
     */
    @FXML
    private void handleGraphComboBox1(String selectedItem) {
        if (lock) {
            return;
        }

        drawAtt.setAuto(false);

        switch (selectedItem) {
            case "2D":
                drawAtt.setGraphType(0);
                drawAtt.applyGraphDefaults();
                break;
            case "3D":
                drawAtt.setGraphType(1);
                drawAtt.applyGraphDefaults();
                break;
            case "Variable":
                drawAtt.setGraphType(3);
                break;
            case "Function":
                drawAtt.setGraphType(2);
                break;
        }
        update();
        if (drawAtt.isTable()) {
            TablePanel.getInstance().update();
        }

        fireValueChangeEvents();
    }

    /**
     * For graphs, Polar, Cylindrical and Spherical all set coordinates 1; Cylindrical and
     * Spherical also choose polar3D 0 or 1, and setRegular and setImplicit then run before the
     * rebuild. For sliders the selected position is stored as the step count and nothing is
     * redrawn.
     */
    @FXML
    private void handleGraphComboBox2(String selectedItem) {
        if (lock) {
            return;
        }
        if (drawAtt.isGraph()) {
            switch (selectedItem) {
                case "Cartesian":
                    drawAtt.setCoordinates(0);
                    break;
                case "Polar":
                    drawAtt.setCoordinates(1);
                    break;
                case "Cylindrical":
                    drawAtt.setCoordinates(1);
                    drawAtt.setPolar3D(0);
                    break;
                case "Spherical":
                    drawAtt.setCoordinates(1);
                    drawAtt.setPolar3D(1);
                    break;
            }
            drawAtt.setRegular();
            drawAtt.setImplicit();
            update();

            if (drawAtt.isTable()) {
                TablePanel.getInstance().update();
            }
            fireValueChangeEvents();
        } else if (drawAtt.isSlider()) {
            drawAtt.setSliderSteps(graphComboBox2.getSelectionModel().getSelectedIndex());
        }
    }

    /**
     * Exposes the data type choice box to other panels.
     */
    public ChoiceBox<String> getGraphComboBox3() {
        return graphComboBox3;
    }

    /**
     * For graphs, positions 2 and above (Table, Table+Label, Table+Color) are table types. For
     * sliders the position becomes the delay through a static setter, so it is not tied to this
     * graph's attributes.
     */
    @FXML
    private void handleGraphComboBox3() {
        if (lock) {
            return;
        }
        if (drawAtt.isGraph()) {
            boolean isTable = graphComboBox3.getSelectionModel().getSelectedIndex() >= 2;
            drawAtt.switchTableAttributes(isTable, true); // reset before the data type is set
            drawAtt.setDataType(DrawAttributes.DataType.values()[graphComboBox3.getSelectionModel().getSelectedIndex()]);

            update();
            if (drawAtt.isTable()) {
                TablePanel.getInstance().update();
            }
            fireValueChangeEvents();
        } else if (drawAtt.isSlider()) {
            DrawAttributes.setSliderDelay(graphComboBox3.getSelectionModel().getSelectedIndex());
        }
    }

    /**
     * The axis gradient buttons work only for non-single colours on graphs whose tables are not
     * colour-indexed; the third button is hidden for 2D. In Multi mode the preview gradient
     * spreads the stops by value between the minimum and maximum, so values -1, 0 and 3 give
     * offsets 0, 0.25 and 1; with no gradients no stops are added. Otherwise the pickers show the
     * stored colours, or null for non-graphs.
     */
    void updateColorGradualGUI() {
        boolean axisGradienEnabled = !drawAtt.isColorSingle() && drawAtt.isGraph() && !drawAtt.isTableColorIndex();
        xAxisRadioButton.setDisable(!axisGradienEnabled);
        yAxisRadioButton.setDisable(!axisGradienEnabled);
        zAxisRadioButton.setDisable(!axisGradienEnabled);
        String[] variables = drawAtt.is2D() ? DrawAttributes.XY : DrawAttributes.XYZ;
        xAxisRadioButton.setText(variables[0]);
        yAxisRadioButton.setText(variables[1]);
        if (variables.length > 2) {
            zAxisRadioButton.setText(variables[2]);
            zAxisRadioButton.setVisible(true);
        } else {
            zAxisRadioButton.setVisible(false);
        }

        Util.setVisible(!drawAtt.isColorMulti(), fromColorPanel);
        Util.setVisible(drawAtt.isColorDouble(), toColorPanel, colorSwitchButton);
        Util.setVisible(drawAtt.isColorMulti(), multiButton);

        if (drawAtt.isColorMulti()) {
            List<Stop> stops = new ArrayList<>();
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (ColorGradient color : drawAtt.getColorGradiens()) {
                double v = color.value.doubleValue();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }

            for (ColorGradient color : drawAtt.getColorGradiens()) {
                stops.add(new Stop((color.value.doubleValue() - min) / (max - min), Util3D.toColor(color.color)));
            }

            LinearGradient fill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);
            multiRegion.setBackground(new Background(new BackgroundFill(fill, CornerRadii.EMPTY, Insets.EMPTY)));
            multiButton.setPadding(new Insets(2));
        } else {
            fromColorPanel.setValue(drawAtt.isGraph() ? Util3D.toColor(drawAtt.getColorFrom()) : null);
            if (drawAtt.isColorDouble()) {
                toColorPanel.setValue(drawAtt.isGraph() ? Util3D.toColor(drawAtt.getColorTo()) : null);
            }
        }
    }

    /**
     * Fixes the choice box widths at their current computed preferred size so later item changes
     * do not resize them, and makes the colour pickers as tall as the colour choice box.
     */
    public void fixSize() {
        drawComboBox.setPrefWidth(drawComboBox.prefWidth(-1));
        colorComboBox.setPrefWidth(colorComboBox.prefWidth(-1));
        fromColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        toColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        lineColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
    }
}
