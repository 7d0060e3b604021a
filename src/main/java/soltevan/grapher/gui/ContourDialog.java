/*
 * Dialog that chooses between the default contour levels and a custom list of z values typed as
 * text, for one graph or for all graphs. updateGUI loads the choice from the draw attributes being
 * edited. ok checks each custom entry with the calculator's number parser, then stores the flag
 * and raw text and redraws.
 */
package soltevan.grapher.gui;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

public class ContourDialog extends JavafxDialog {

	private static ContourDialog instance;
	
	@FXML private RadioButton contourDefault,contourCustom;
	@FXML private TextArea contourText;

	
	public ContourDialog() {
		instance = this;
	}
	
	/**
	 * The constructor stores the instance, and the FXML loader calls it inside load, so after the
	 * first call this returns the loaded controller.
	 */
	public static ContourDialog getInstance() {
		if(instance == null) {
			load("Contour.fxml","Contour");
		}
		return instance;
	}
	
	@FXML private void handleRadio() {
		// The text area is editable only while custom is chosen.
		contourText.setDisable(contourDefault.isSelected());
	}
	
	@Override
	protected  void updateGUI() {
		boolean isCustom = drawAttributes.isContoursCustom();
		contourDefault.setSelected(!isCustom);
		contourCustom.setSelected(isCustom);
		contourText.setDisable(!isCustom);
	}
	
	@Override
	protected void ok(boolean all) {
		
		if(contourCustom.isSelected()) {
			
			// An empty text gives a single empty entry, which is skipped, so it ends at the
			// warning below. A parse failure reports the error and returns without throwing, so
			// okAndClose still closes the dialog with nothing applied.
			String[] contours = getContoursAsList(contourText.getText());
			int totalValid = 0;
			for(String contour : contours) {
				try {
					if(!contour.isEmpty()) {
						Evaluator.getInstance().getMath().createNumber(contour);
						totalValid++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Util.reportError(e);
					return;
				}
			}
			if(totalValid < 1) {
				Util.showMessageDialog(Alert.AlertType.WARNING,"Empty contours!\nAt least 1 contour z value is required.");
				return;
			}
		}
		
		if(!all) {
			apply(drawAttributes);
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		} else {
			for(EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				apply(((Graph) GraphManager.getInstance().get(eqPanel)).getDrawAttributes());
			}
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
		}
	}

	private void apply(DrawAttributes drawAtt) {
		drawAtt.setContoursCustom(contourCustom.isSelected());
		// With default chosen, only the flag changes and any stored contour text is kept.
		if(contourCustom.isSelected()) {
			drawAtt.setContours(contourText.getText());
		}
	}
	
	public static String[] getContoursAsList(String contoursStr) {
		// Newlines become commas, then the text is split at each comma along with the spaces
		// around it: 1, 2 followed by a newline and 3 gives 1, 2 and 3, while 1,,2 gives an empty
		// middle entry.
		return contoursStr.replaceAll("\n", ",").split("\\s*,\\s*");
	}
	
}
