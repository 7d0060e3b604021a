/*
 * Binds the axis-setting controls (ranges, lengths, divisions, labels, font size, background
 * colour and axis style) to the AxisAttributes of the current sheet. The model flows into the
 * controls through update(), which sets the lock and schedules updateFx() on the FX thread.
 * updateFx() reloads axisAtt, syncs the radio buttons, appearance tabs and spinners, and then
 * clears the lock. User edits flow the other way: spinner listeners and FXML handlers write into
 * axisAtt and call commit(), which deselects the preset and redraws the sheet. axisAtt is only
 * assigned in updateFx(), so the handlers need update() to have run at least once.
 */
package soltevan.grapher.gui;

import static javafx.application.Platform.runLater;
import static soltevan.calculator.util.Util.applyConverterAndSelectAll;
import static soltevan.grapher.math.Sheet.render;
import static soltevan.grapher.util.Util3D.addColoPickerToSyncList;
import static soltevan.grapher.util.Util3D.toColor;
import static soltevan.grapher.util.Util3D.toColor3f;

import java.math.BigDecimal;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import soltevan.grapher.MainPanel;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

public class AxisSetup {
  /**
   * Holds the most recently constructed controller; getInstance() returns null until the
   * constructor has run.
   */
  private static AxisSetup instance;

  /**
   * Holds the attributes object of the current sheet's axis, refetched on each updateFx();
   * handlers change this object directly rather than a copy held here.
   */
  private AxisAttributes axisAtt;
  /**
   * Set by update() and cleared at the end of updateFx(); while it is true, the guarded setters
   * return early, so updateFx()'s own setValue calls are not written back or committed, and
   * further update() calls are dropped.
   */
  private boolean lock = false;

  @FXML
  private Spinner<Double> fromX, fromY, fromZ;
  @FXML
  private Spinner<Double> toX, toY, toZ;
  @FXML
  private Spinner<Double> lengthX, lengthY, lengthZ;
  @FXML
  private Spinner<Double> divisionTotalX, divisionTotalY, divisionTotalZ;
  @FXML
  private Spinner<Double> divisionEachX, divisionEachY, divisionEachZ;
  @FXML
  private ColorPicker background;

  @FXML
  private RadioButton small, medium, large;
  @FXML
  private RadioButton divisionTotal, divisionEach;
  @FXML
  private RadioButton surround, center, both, none;
  @FXML
  private TextField labelX, labelY, labelZ;

  @FXML
  private TabPane axisAppearTabPane;
  @FXML
  private Tab surroundTab, centerTab;
  @FXML
  private AxisAppearPanel surroundAxisAppearPanel;
  @FXML
  private AxisAppearPanel centerAxisAppearPanel;

  /**
   * Registers itself as the shared instance, so whichever instance was built last is the one
   * getInstance() hands out.
   */
  public AxisSetup() {
    instance = this;
  }

  public static AxisSetup getInstance() {
    return instance;
  }

  @FXML
  private void initialize() {
    // Creates the panels here and places them in the tabs, replacing whatever the fields held
    // before.
    surroundAxisAppearPanel = new AxisAppearPanel();
    centerAxisAppearPanel = new AxisAppearPanel();
    surroundTab.setContent(surroundAxisAppearPanel);
    centerTab.setContent(centerAxisAppearPanel);
    // select the second tab by default
    axisAppearTabPane.getSelectionModel().select(1);

    // From/to accept any double, including negatives; the factories do not keep from below to,
    // which setRangeFrom() and setRangeTo() handle instead.
    fromX.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
    fromY.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
    fromZ.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));

    toX.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
    toY.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
    toZ.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));

    // Lengths and total divisions have a minimum of 1, while the unit per division allows 0, which
    // setDivisionsEach() turns into 1.
    lengthX.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
    lengthY.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
    lengthZ.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));

    divisionTotalX.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
    divisionTotalY.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));
    divisionTotalZ.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));

    divisionEachX.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
    divisionEachY.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE));
    divisionEachZ.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

    // setup the spinners listener; range settings
    fromX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(0, newValue));
    // Index 0, 1 and 2 stand for X, Y and Z in every setter below.
    fromY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(1, newValue));
    fromZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFrom(2, newValue));

    toX.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(0, newValue));
    toY.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(1, newValue));
    toZ.valueProperty().addListener((observable, oldValue, newValue) -> setRangeTo(2, newValue));

    // length settings
    lengthX.valueProperty().addListener((observable, oldValue, newValue) -> setLength(0, newValue));
    lengthY.valueProperty().addListener((observable, oldValue, newValue) -> setLength(1, newValue));
    lengthZ.valueProperty().addListener((observable, oldValue, newValue) -> setLength(2, newValue));

    //  division settings
    divisionTotalX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(0, newValue));
    divisionTotalY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(1, newValue));
    divisionTotalZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsTotal(2, newValue));

    divisionEachX.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(0, newValue));
    divisionEachY.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(1, newValue));
    divisionEachZ.valueProperty().addListener((observable, oldValue, newValue) -> setDivisionsEach(2, newValue));

    // apply the converter and select-all behaviour to the spinners
    applyConverterAndSelectAll(fromX);
    applyConverterAndSelectAll(fromY);
    applyConverterAndSelectAll(fromZ);
    applyConverterAndSelectAll(toX);
    applyConverterAndSelectAll(toY);
    applyConverterAndSelectAll(toZ);
    applyConverterAndSelectAll(lengthX);
    applyConverterAndSelectAll(lengthY);
    applyConverterAndSelectAll(lengthZ);
    applyConverterAndSelectAll(divisionTotalX);
    applyConverterAndSelectAll(divisionTotalY);
    applyConverterAndSelectAll(divisionTotalZ);
    applyConverterAndSelectAll(divisionEachX);
    applyConverterAndSelectAll(divisionEachY);
    applyConverterAndSelectAll(divisionEachZ);

    // enable syncing on the background ColorPicker
    addColoPickerToSyncList(background);
  }

  /**
   * Keeps from strictly below to by moving to when needed. Example: to is 5 and the user enters 7,
   * so to becomes 8 before from becomes 7; entering exactly 5 makes to 6.
   */
  private void setRangeFrom(int i, double value) {
    if (lock) {
      return;
    }

    BigDecimal bigValue = BigDecimal.valueOf(value);
    if (bigValue.compareTo(axisAtt.getTo(i)) >= 0) {
      // The entered value is not below the upper bound: bump the upper bound to value + 1
      // through the model instead of modifying the spinner from its own listener.
      axisAtt.setTo(i, bigValue.add(BigDecimal.ONE), true, true);
    }
    axisAtt.setFrom(i, bigValue, true, true);
    // Refresh the spinners so the moved upper bound shows its new value; the listener that this
    // change fires returns at once because update() has set the lock.
    update();
    commit();
  }

  /**
   * Mirror of setRangeFrom(): with from at 2, entering a to of 1 first moves from down to 0.
   */
  private void setRangeTo(int i, double value) {
    if (lock) {
      return;
    }

    BigDecimal bigValue = BigDecimal.valueOf(value);
    if (bigValue.compareTo(axisAtt.getFrom(i)) <= 0) {
      // Follow the pattern as in setRangeFrom(); please see the comment there
      axisAtt.setFrom(i, bigValue.subtract(BigDecimal.ONE), true, true);
    }
    axisAtt.setTo(i, bigValue, true, true);
    update();
    commit();
  }

  /**
   * Clears any selected preset in PresetAxis and asks MainPanel to redraw the sheet; it does not
   * check the lock.
   */
  private void commit() {
    PresetAxis.getInstance().deselect();
    MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
  }

  /**
   * Default refresh: the preset is deselected and only GraphRenderer.refresh() runs, with no full
   * sheet redraw.
   */
  public void update() {
    update(false, true);
  }

  /**
   * If a refresh is already pending, the call is dropped together with its redraw and resetPreset
   * flags. The work goes through runLater, so it always runs on the FX thread.
   */
  void update(boolean redraw, boolean resetPreset) {
    if (lock) {
      return;
    }

    lock = true;
    runLater(() -> updateFx(redraw, resetPreset));
  }

  private void updateFx(boolean redraw, boolean resetPreset) {
    // Reloaded every time, so after the current sheet changes the handlers act on the new sheet's
    // attributes.
    axisAtt = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
    if (resetPreset) {
      PresetAxis.getInstance().deselect();
    }

    // disable the following spinners/text field/radio buttons if in 2D mode
    boolean mode2D = GraphManager.getInstance().getCurrentSheet().getAxis() instanceof Axis2D;
    fromZ.setDisable(mode2D);
    toZ.setDisable(mode2D);
    lengthZ.setDisable(mode2D);
    divisionTotalZ.setDisable(mode2D);
    labelZ.setDisable(mode2D);
    both.setDisable(mode2D);

    ObservableList<Tab> tabs = axisAppearTabPane.getTabs();
    // sync the radio buttons and the visible appearance tabs
    if (axisAtt.isSurroundAxis() && axisAtt.isCenterAxis()) {
      both.setSelected(true);
      if (!tabs.contains(centerTab)) {
        tabs.add(centerTab);
      }
      if (!tabs.contains(surroundTab)) {
        tabs.add(0, surroundTab);
      }
    } else if (axisAtt.isSurroundAxis()) {
      surround.setSelected(true);
      tabs.remove(centerTab);
      if (!tabs.contains(surroundTab)) {
        tabs.add(surroundTab);
      }
    } else if (axisAtt.isCenterAxis()) {
      center.setSelected(true);
      tabs.remove(surroundTab);
      if (!tabs.contains(centerTab)) {
        tabs.add(centerTab);
      }
    } else {
      none.setSelected(true);
      tabs.remove(centerTab);
      tabs.remove(surroundTab);
    }

    // The second argument is true only when the axis is not 2D.
    surroundAxisAppearPanel.setAxisAppearance(axisAtt.getSurroundAxisAppearance(), !mode2D);
    centerAxisAppearPanel.setAxisAppearance(axisAtt.getCenterAxisAppearance(), !mode2D);
    // Each setValue here fires a spinner listener, which returns early because the lock is still
    // set.
    fromX.getValueFactory().setValue(axisAtt.getFromX().doubleValue());
    fromY.getValueFactory().setValue(axisAtt.getFromY().doubleValue());
    fromZ.getValueFactory().setValue(axisAtt.getFromZ().doubleValue());
    toX.getValueFactory().setValue(axisAtt.getToX().doubleValue());
    toY.getValueFactory().setValue(axisAtt.getToY().doubleValue());
    toZ.getValueFactory().setValue(axisAtt.getToZ().doubleValue());
    lengthX.getValueFactory().setValue(axisAtt.getAxisLengthX().doubleValue());
    lengthY.getValueFactory().setValue(axisAtt.getAxisLengthY().doubleValue());
    lengthZ.getValueFactory().setValue(axisAtt.getAxisLengthZ().doubleValue());
    divisionTotalX.getValueFactory().setValue(axisAtt.getTotalDivisionsX().doubleValue());
    divisionTotalY.getValueFactory().setValue(axisAtt.getTotalDivisionsY().doubleValue());
    divisionTotalZ.getValueFactory().setValue(axisAtt.getTotalDivisionsZ().doubleValue());
    divisionEachX.getValueFactory().setValue(axisAtt.getUnitX().doubleValue());
    divisionEachY.getValueFactory().setValue(axisAtt.getUnitY().doubleValue());
    divisionEachZ.getValueFactory().setValue(axisAtt.getUnitZ().doubleValue());

    background.setValue(toColor(axisAtt.getBackgroundColor()));

    labelX.setText(axisAtt.getLabelX());
    labelY.setText(axisAtt.getLabelY());
    labelZ.setText(axisAtt.getLabelZ());
    // Codes 1 to 3 select small, medium or large; any other value leaves the current radio
    // selection unchanged.
    switch (axisAtt.getFontSize()) {
      case 1:
        small.setSelected(true);
        break;
      case 2:
        medium.setSelected(true);
        break;
      case 3:
        large.setSelected(true);
        break;
    }
    // A full sheet draw happens only when requested, as handleSurroundCenterBothNone() does;
    // otherwise the renderer is just refreshed.
    if (redraw) {
      MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
    } else {
      GraphRenderer.refresh();
    }
    // Clearing the lock last keeps every listener fired during this method from writing back to
    // the model.
    lock = false;
  }

  @FXML
  private void handleBackground() {
    // Goes straight to Sheet.render() instead of commit(), so a selected preset stays selected;
    // there is no lock check here.
    axisAtt.setBackgroundColor(toColor3f(background.getValue()));
    render();
  }

  /**
   * Rebuilds both flags from the radio group; when "none" is selected, both stay false.
   */
  @FXML
  private void handleSurroundCenterBothNone() {
    // first reset
    axisAtt.setSurroundAxis(false);
    axisAtt.setCenterAxis(false);
    // now set the user selection
    if (both.isSelected()) {
      axisAtt.setSurroundAxis(true);
      axisAtt.setCenterAxis(true);
    } else if (surround.isSelected()) {
      axisAtt.setSurroundAxis(true);
    } else if (center.isSelected()) {
      axisAtt.setCenterAxis(true);
    }
    // Requests a full redraw, and updateFx() adds or removes the appearance tabs to match the new
    // flags.
    update(true, true);
  }

  /**
   * Unlike the range setters, this does not call update(); an index outside 0 to 2 changes
   * nothing, but the change is still committed.
   */
  private void setLength(int axis, double value) {
    if (lock) {
      return;
    }
    BigDecimal bigValue = BigDecimal.valueOf(value);
    switch (axis) {
      case 0:
        axisAtt.setAxisLengthX(bigValue);
        break;
      case 1:
        axisAtt.setAxisLengthY(bigValue);
        break;
      case 2:
        axisAtt.setAxisLengthZ(bigValue);
        break;
    }
    commit();
  }

  /**
   * Switching the mode only enables or disables spinners; the model is not touched.
   */
  @FXML
  private void handleDivisionTotal() {
    enableDivisionSpinners(true);
  }

  @FXML
  private void handleDivisionEach() {
    enableDivisionSpinners(false);
  }

  private void enableDivisionSpinners(boolean isDivisionTotal) {
    // The Z spinners stay disabled in 2D mode, as updateFx() leaves them.
    boolean mode2D = GraphManager.getInstance().getCurrentSheet().getAxis() instanceof Axis2D;
    // Exactly one spinner family per axis is enabled; for Z, 2D mode forces both families to stay
    // disabled.
    divisionTotalX.setDisable(!isDivisionTotal);
    divisionTotalY.setDisable(!isDivisionTotal);
    divisionTotalZ.setDisable(!isDivisionTotal || mode2D);
    divisionEachX.setDisable(isDivisionTotal);
    divisionEachY.setDisable(isDivisionTotal);
    divisionEachZ.setDisable(isDivisionTotal || mode2D);
  }

  /**
   * After setting the total, the setter reads the model's unit for that axis back into the
   * matching per-division spinner. Because the lock is not set here, that setValue fires the
   * per-division listener, so setDivisionsEach() also runs with the value read back.
   */
  private void setDivisionsTotal(int axis, double value) {
    if (lock) {
      return;
    }

    BigDecimal bigValue = BigDecimal.valueOf(value);
    // Bound the user input here so the spinners and the data model stay in
    // sync (as opposed to directly doing so in a listener)
    BigDecimal boundedValue = bigValue.compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ONE : bigValue;
    switch (axis) {
      case 0:
        axisAtt.setTotalDivisionsX(boundedValue, true);
        divisionEachX.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
        break;
      case 1:
        axisAtt.setTotalDivisionsY(boundedValue, true);
        divisionEachY.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
        break;
      case 2:
        axisAtt.setTotalDivisionsZ(boundedValue, true);
        divisionEachZ.getValueFactory().setValue(axisAtt.getUnit(axis).doubleValue());
        break;
    }
    commit();
  }

  private void setDivisionsEach(int axis, double value) {
    if (lock) {
      return;
    }

    BigDecimal bigValue = BigDecimal.valueOf(value);
    // Follow the pattern as in setDivisionsTotal(); please see comment there
    BigDecimal boundedValue = bigValue.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : bigValue;
    switch (axis) {
      case 0:
        axisAtt.setUnitX(boundedValue, true);
        // Mirrors setDivisionsTotal(): the total computed by the model is written back into the
        // other spinner, which fires its listener in turn.
        divisionTotalX.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
        break;
      case 1:
        axisAtt.setUnitY(boundedValue, true);
        divisionTotalY.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
        break;
      case 2:
        axisAtt.setUnitZ(boundedValue, true);
        divisionTotalZ.getValueFactory().setValue(axisAtt.getTotalDivisions(axis).doubleValue());
        break;
    }
    commit();
  }

  /**
   * Skips while a refresh is pending, so label text set by updateFx() is not committed back.
   */
  @FXML
  private void handleLabelX() {
    if (lock) {
      return;
    }
    axisAtt.setLabelX(labelX.getText());
    commit();
  }

  @FXML
  private void handleLabelY() {
    if (lock) {
      return;
    }
    axisAtt.setLabelY(labelY.getText());
    commit();
  }

  @FXML
  private void handleLabelZ() {
    if (lock) {
      return;
    }
    axisAtt.setLabelZ(labelZ.getText());
    commit();
  }

  /**
   * Anything other than small or medium, including no selection at all, stores size 3; there is no
   * lock check here.
   */
  @FXML
  private void handleFont() {
    if (small.isSelected()) {
      axisAtt.setFontSize(1);
    } else if (medium.isSelected()) {
      axisAtt.setFontSize(2);
    } else {
      axisAtt.setFontSize(3);
    }
    commit();
  }
}
