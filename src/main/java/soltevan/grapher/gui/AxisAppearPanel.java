/*
 * A JavaFX panel, built from an FXML layout, that edits an AxisAppearance: which axes, tick
 * labels, grids and plates are shown, their colors, and how transparent the plates are. Each FXML
 * handler writes one control's value into the AxisAppearance and then calls updateGUI. updateGUI
 * copies every setting back into all the controls, then either asks MainPanel to redraw or only
 * refreshes GraphRenderer. setAxisAppearance must run before any handler fires, because the
 * handlers and updateGUI all dereference axisAtt.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.Util3D;

class AxisAppearPanel extends VBox {

    /**
     * The settings object being edited. It is replaced by setAxisAppearance, and every handler
     * reads and writes it.
     */
    private AxisAppearance axisAtt;
    /**
     * True while updateGUI is pushing settings into the controls. If setting a control value there
     * triggers a handler, the nested updateGUI call returns at once instead of recursing.
     */
    private boolean lock = false;

    @FXML
    private CheckBox axis, axisX, axisY, axisZ;
    @FXML
    private CheckBox ticks, ticksX, ticksY, ticksZ;
    @FXML
    private CheckBox grids, gridsTicks;
    @FXML
    private CheckBox gridsX, gridsY, gridsZ;
    @FXML
    private CheckBox plates, platesX, platesY, platesZ;

    @FXML
    private ColorPicker axisColor, axisColorX, axisColorY, axisColorZ;
    @FXML
    private ColorPicker ticksColor, ticksColorX, ticksColorY, ticksColorZ;
    @FXML
    private ColorPicker gridsColor, platesColor;
    @FXML
    private Slider transparency;

    AxisAppearPanel() {
        // The @FXML fields are injected by this load, so the pickers can only be registered after
        // it returns.
        Util.loadFXML(this, "AxisAppear.fxml");

        // Register all color pickers with Util3D for syncing of color settings
        Util3D.addColoPickerToSyncList(axisColor);
        Util3D.addColoPickerToSyncList(axisColorX);
        Util3D.addColoPickerToSyncList(axisColorY);
        Util3D.addColoPickerToSyncList(axisColorZ);
        Util3D.addColoPickerToSyncList(ticksColor);
        Util3D.addColoPickerToSyncList(ticksColorX);
        Util3D.addColoPickerToSyncList(ticksColorY);
        Util3D.addColoPickerToSyncList(ticksColorZ);
        Util3D.addColoPickerToSyncList(gridsColor);
        Util3D.addColoPickerToSyncList(platesColor);
    }

    /**
     * For a 2D graph the z-axis checkboxes and pickers are hidden rather than removed. The final
     * call syncs all controls to the new settings and only refreshes the renderer.
     */
    void setAxisAppearance(AxisAppearance axisAtt, boolean is3D) {
        this.axisAtt = axisAtt;

        // Show or hide z-related nodes for 3D graphs
        axisZ.setVisible(is3D);
        axisColorZ.setVisible(is3D);
        ticksZ.setVisible(is3D);
        ticksColorZ.setVisible(is3D);

        updateGUI(false);
    }

    private void updateGUI() {
        updateGUI(true);
    }

    /**
     * With redraw true, MainPanel redraws with EVENT_SHEET; with false, only GraphRenderer.refresh
     * runs. Visibility toggles and the grid and plate color handlers request a redraw. Axis color,
     * tick label color and transparency changes do not.
     */
    private void updateGUI(boolean redraw) {
        if (lock)
            return;
        lock = true; // Lock flag to prevent this method being called during auto update of the controls

        // The combined axis picker has no value of its own in the model, so it mirrors the x-axis
        // color. The combined tick picker below does the same.
        axisColor.setValue(Util3D.toColor(axisAtt.getAxisColorX()));
        axisColorX.setValue(Util3D.toColor(axisAtt.getAxisColorX()));
        axisColorY.setValue(Util3D.toColor(axisAtt.getAxisColorY()));
        axisColorZ.setValue(Util3D.toColor(axisAtt.getAxisColorZ()));
        ticksColor.setValue(Util3D.toColor(axisAtt.getTickLabelColorX()));
        ticksColorX.setValue(Util3D.toColor(axisAtt.getTickLabelColorX()));
        ticksColorY.setValue(Util3D.toColor(axisAtt.getTickLabelColorY()));
        ticksColorZ.setValue(Util3D.toColor(axisAtt.getTickLabelColorZ()));
        gridsColor.setValue(Util3D.toColor(axisAtt.getGridColor()));
        platesColor.setValue(Util3D.toColor(axisAtt.getPlatesColor()));

        axis.setSelected(axisAtt.isShowAxis());
        axisX.setSelected(axisAtt.isShowAxis(0));
        axisY.setSelected(axisAtt.isShowAxis(1));
        axisZ.setSelected(axisAtt.isShowAxis(2));

        ticks.setSelected(axisAtt.isShowTickLabels());
        ticksX.setSelected(axisAtt.isShowTickLabels(0));
        ticksY.setSelected(axisAtt.isShowTickLabels(1));
        ticksZ.setSelected(axisAtt.isShowTickLabels(2));

        grids.setSelected(axisAtt.isShowGrids());
        gridsX.setSelected(axisAtt.isShowGridsX());
        gridsY.setSelected(axisAtt.isShowGridsY());
        gridsZ.setSelected(axisAtt.isShowGridsZ());
        // Tick grids can only be toggled while grids are shown, so the checkbox is disabled
        // otherwise.
        gridsTicks.setSelected(axisAtt.isShowTickGrids());
        gridsTicks.setDisable(!axisAtt.isShowGrids());

        plates.setSelected(axisAtt.isShowPlates());
        platesX.setSelected(axisAtt.isShowPlateX());
        platesY.setSelected(axisAtt.isShowPlateY());
        platesZ.setSelected(axisAtt.isShowPlateZ());

        // The slider shows opacity as a percentage. For example, a plate transparency of 0.25
        // gives (1 - 0.25) * 100 = 75, and the int cast truncates any fraction.
        transparency.setValue((int) ((1 - axisAtt.getPlatesTransparency()) * 100));
        // Plate transparency is only editable while plates are shown.
        transparency.setDisable(!axisAtt.isShowPlates());

        if (redraw) // Full redraw only when requested, otherwise just refresh the renderer
            MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
        else
            GraphRenderer.refresh();

        lock = false;
    }

    @FXML
    private void handleAxisColor() {
        Color color = axisColor.getValue(); // Apply the color to all axes at once
        // The per-axis pickers are updated first so they display the shared color. The same value
        // is then stored for all three axes.
        axisColorX.setValue(color);
        axisColorY.setValue(color);
        axisColorZ.setValue(color);

        Color3f c = Util3D.toColor3f(color);
        axisAtt.setAxisColorX(c);
        axisAtt.setAxisColorY(c);
        axisAtt.setAxisColorZ(c);
        // The model already holds the new colors, so updateGUI only has to resync the controls and
        // refresh.
        updateGUI(false);
    }

    @FXML
    private void handleAxisColorX() {
        axisAtt.setAxisColorX(Util3D.toColor3f(axisColorX.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleAxisColorY() {
        axisAtt.setAxisColorY(Util3D.toColor3f(axisColorY.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleAxisColorZ(){
        axisAtt.setAxisColorZ(Util3D.toColor3f(axisColorZ.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleGrids() {
        axisAtt.setShowGrids(grids.isSelected());
        updateGUI();
    }

    @FXML
    private void handleTicks() {
        axisAtt.setShowTickLabels(ticks.isSelected());
        updateGUI();
    }

    @FXML
    private void handleGridsColor() {
        axisAtt.setGridColor(Util3D.toColor3f(gridsColor.getValue()));
        updateGUI();
    }

    @FXML
    private void handleTicksColor() {
        Color color = ticksColor.getValue(); // Apply the color to all axes at once
        // Sets the same color on all three per-axis tick label pickers, then on the model,
        // mirroring handleAxisColor.
        ticksColorX.setValue(color);
        ticksColorY.setValue(color);
        ticksColorZ.setValue(color);

        Color3f c = Util3D.toColor3f(color);
        axisAtt.setTickLabelColorX(c);
        axisAtt.setTickLabelColorY(c);
        axisAtt.setTickLabelColorZ(c);
        updateGUI(false);
    }

    @FXML
    private void handleTicksColorX() {
        axisAtt.setTickLabelColorX(Util3D.toColor3f(ticksColorX.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleTicksColorY() {
        axisAtt.setTickLabelColorY(Util3D.toColor3f(ticksColorY.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleTicksColorZ() {
        axisAtt.setTickLabelColorZ(Util3D.toColor3f(ticksColorZ.getValue()));
        updateGUI(false);
    }

    @FXML
    private void handleAxis() {
        axisAtt.setShowAxis(axis.isSelected());
        updateGUI();
    }

    @FXML
    private void handleGridsTicks() {
        axisAtt.setShowTickGrids(gridsTicks.isSelected());
        updateGUI();
    }

    @FXML
    private void handlePlates() {
        axisAtt.setShowPlates(plates.isSelected());
        updateGUI();
    }

    @FXML
    private void handlePlatesColor() {
        axisAtt.setPlatesColor(Util3D.toColor3f(platesColor.getValue()));
        updateGUI();
    }

    @FXML
    private void handleTransparency() {
        // This guard runs before the model write. When updateGUI sets the slider, that value is
        // not written back into the model mid-sync.
        if (lock) return;
        // Converts the opacity percentage back to transparency. For example, a slider value of 60
        // gives 1 - 0.6 = 0.4.
        axisAtt.setPlatesTransparency((float) (1 - transparency.getValue() / 100));
        updateGUI(false);
    }

    @FXML
    private void handlePlatesX() {
        axisAtt.setShowPlateX(platesX.isSelected());
        updateGUI();
    }

    @FXML
    private void handlePlatesY() {
        axisAtt.setShowPlateY(platesY.isSelected());
        updateGUI();
    }

    @FXML
    private void handlePlatesZ() {
        axisAtt.setShowPlateZ(platesZ.isSelected());
        updateGUI();
    }

    @FXML
    private void handleAxisX() {
        // Axis and tick label visibility are indexed 0, 1 and 2 for x, y and z, matching the
        // getters read in updateGUI.
        axisAtt.setShowAxis(0, axisX.isSelected());
        updateGUI();
    }

    @FXML
    private void handleAxisY() {
        axisAtt.setShowAxis(1, axisY.isSelected());
        updateGUI();
    }

    @FXML
    private void handleAxisZ() {
        axisAtt.setShowAxis(2, axisZ.isSelected());
        updateGUI();
    }

    @FXML
    private void handleTicksX() {
        axisAtt.setShowTickLabels(0, ticksX.isSelected());
        updateGUI();
    }

    @FXML
    private void handleTicksY() {
        axisAtt.setShowTickLabels(1, ticksY.isSelected());
        updateGUI();
    }

    @FXML
    private void handleTicksZ() {
        axisAtt.setShowTickLabels(2, ticksZ.isSelected());
        updateGUI();
    }

    @FXML
    private void handleGridsX() {
        // Grid visibility per axis goes through separate named setters, not the indexed form used
        // for axes and ticks.
        axisAtt.setShowGridsX(gridsX.isSelected());
        updateGUI();
    }

    @FXML
    private void handleGridsY() {
        axisAtt.setShowGridsY(gridsY.isSelected());
        updateGUI();
    }

    @FXML
    private void handleGridsZ() {
        axisAtt.setShowGridsZ(gridsZ.isSelected());
        updateGUI();
    }
}
