/*
 * Dialog that edits a multi-color gradient as rows of a color and a number, with the highest value
 * on top and a blank entry row kept last. updateGUI rebuilds the rows from the draw attributes.
 * Typing in the last row adds a new blank one, and values are checked as decimals while typing. ok
 * collects the non-empty rows, requires at least two strictly decreasing values, reverses them to
 * ascending order and stores them on one graph or on all graphs before redrawing.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Util3D;

public class MultiColorDialog extends JavafxDialog {

	private static MultiColorDialog instance;
	@FXML private VBox container;
	
	public MultiColorDialog() {
		instance = this;
	}

	public static MultiColorDialog getInstance() {
		if(instance == null) {
			load("MultiColorDialog.fxml","Multi Color");
		}
		return instance;
	}
	
	@Override
	protected void updateGUI() {
		
		// The rows are rebuilt from scratch each time the dialog is shown, so rows from an earlier
		// showing are discarded.
		container.getChildren().clear();
		
		// With no stored gradients, sample rows 5, 0 and -5 are shown, and updateBlankRow appends
		// the blank row because the -5 row is not empty.
		if(drawAttributes.getColorGradiens() == null) {
			addColorRow(0,Color.RED,"5");
			addColorRow(1,Color.GREEN,"0");
			addColorRow(2,Color.BLUE,"-5");
			updateBlankRow();
		} else {
			
			int i = 0;
			// Stored gradients are ascending, so reversing a copy lists them from the highest
			// value down without changing the stored list.
			List<ColorGradient> colorGradiens = new ArrayList<>(drawAttributes.getColorGradiens());
			Collections.reverse(colorGradiens);
			for(ColorGradient gradien : colorGradiens) {
				addColorRow(i++,Util3D.toColor(gradien.color),gradien.value.toString());
			}
			addColorRow(i);
		}
	}
	
	private void addColorRow(int index) {
		addColorRow(index,Color.WHITE,"");
	}
	
	private void addColorRow(int index,Color color,String value) {
		
		// Child order matters: the color picker at index 0 and the text field at index 1 are read
		// by position in checkCorrectValue, getRowValue, getRowColor and updateBlankRow.
		HBox row = new HBox(5.0);
		
		ColorPicker colorPicker = new ColorPicker(color);
		colorPicker.setStyle("-fx-color-label-visible: false");
		row.getChildren().add(colorPicker);
		Util3D.addColoPickerToSyncList(colorPicker);
		
		TextField textField = new TextField(value);
		HBox.setHgrow(textField,Priority.ALWAYS);
		textField.setPrefColumnCount(10);
		// While typing, an invalid value only sets a tooltip; the error dialog appears only when
		// Enter is pressed.
		textField.textProperty().addListener((s,o,v) -> {
			updateBlankRow();
			try {
				checkCorrectValue(row);
			} catch (GUIException e) {}
		});
			
		textField.setOnAction(e -> {
			try {
				checkCorrectValue(row);
			} catch (Exception ex) {
				Util.showMessageDialogForException(ex);
			}
		});
		row.getChildren().add(textField);
		
		
		Button addButton = new Button("\ue109");
		addButton.getStyleClass().add("symbolButtonChoiceBox");
		// The new blank row takes this row's current index, so it appears just above it.
		addButton.setOnAction(e -> addColorRow(container.getChildren().indexOf(row)));
		row.getChildren().add(addButton);
		
		Button  removeButton = new Button("\ue108");
		removeButton.getStyleClass().add("symbolButtonChoiceBox");	
		removeButton.setOnAction(e -> removeColorRow(row));
		row.getChildren().add(removeButton);


		textField.requestFocus();
		container.getChildren().add(index,row);
	}
	
	private void removeColorRow(Pane row) {
		// Keeps at least one row in the container, and a blank entry row last.
		if(container.getChildren().size() > 1) {
			container.getChildren().remove(row);
			updateBlankRow();
		}
	}
	
	private void updateBlankRow() {
		int n = container.getChildren().size();
		// Only the last row is checked: once it has text, a new blank row is appended after it.
		Pane lastRow = (Pane) container.getChildren().get(n - 1);
		if(!((TextField) lastRow.getChildren().get(1)).getText().trim().isEmpty()) 
			addColorRow(n);
	}
	
	private void checkCorrectValue(Pane colorRowPanel) throws GUIException {
		TextField textField = ((TextField) colorRowPanel.getChildren().get(1));
		// The blank last row is never validated.
		if(colorRowPanel == container.getChildren().get(container.getChildren().size() - 1)) return;
		try {
			String text = textField.getText().trim();
			if(!text.isEmpty()) new BigDecimal(text);
			textField.setTooltip(null);
		} catch (Exception e) {
			String errorMsg = "Invalid number: " + textField.getText();
			textField.setTooltip(new Tooltip(errorMsg));
			throw new GUIException(errorMsg);
		} 
	}
	
	private BigDecimal getRowValue(Pane colorRowPanel) {
		TextField textField = ((TextField) colorRowPanel.getChildren().get(1));
		if(textField.getText().trim().isEmpty())
			return null;
		else
			return new BigDecimal(textField.getText().trim());
	}
	 
	private Color3f getRowColor(Pane colorRowPanel) {
		
		return Util3D.toColor3f(((ColorPicker) colorRowPanel.getChildren().get(0)).getValue());
		
	}
	
	@Override
	protected void ok(boolean all) throws GUIException {	
		
		List<ColorGradient> gradienColors = new ArrayList<>();
		BigDecimal prev = null;
		// The last row is left out as the blank entry row. Empty rows in between are skipped and
		// leave prev unchanged, so 5, empty, 0, -5 passes, while 5 then 5, or 0 then 5, throws.
		for(int index = 0; index < container.getChildren().size() - 1; index++) {
			ColorGradient gradien = new ColorGradient();
			Pane row = (Pane) container.getChildren().get(index);
			checkCorrectValue(row);
			gradien.value = getRowValue(row);
			if(gradien.value == null) continue; // empty
			gradien.color = getRowColor(row);
			if(prev != null && prev.compareTo(gradien.value) <= 0)
				throw new GUIException("Values must be unique and sorted in the decreasing order.");
			gradienColors.add(gradien);
			prev = gradien.value;
		}

		if(gradienColors.isEmpty()) {
			throw new GUIException("Missing value!\nEach color must be associated with a numerical value.");
		}
		if(gradienColors.size() < 2) {
			throw new GUIException("Not enough colors!\nAt least 2 colors and values are required.");
		} 
		
		// Reversed to ascending order, which updateGUI expects when it reverses them back for
		// display.
		Collections.reverse(gradienColors);
		
		if(!all) {
			drawAttributes.setColorGradientMulti(true);
			drawAttributes.setColorGradients(gradienColors);
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		} else {
			// All mode gives every graph the same list and refreshes each equation panel, then
			// redraws the sheet once.
			for(EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				DrawAttributes drawAtt = ((Graph) GraphManager.getInstance().get(eqPanel)).getDrawAttributes();
				drawAtt.setColorGradientMulti(true);
				drawAtt.setColorGradients(gradienColors);
				MainPanel.getInstance().updateEqPanel(eqPanel);
			}
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
		}
		
		if(drawAttributes.isColorMulti())
			drawAttributes.setColorStyleToNoneSingle();
		
		DrawSetup.getInstance().updateColorGradualGUI();
		PresetDraw.getInstance().deselect();
	}
	
	
}
