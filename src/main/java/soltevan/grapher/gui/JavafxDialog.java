/*
 * Base for the small modal dialogs opened from a ChoiceBox. load builds a subclass from FXML and
 * configures its stage. show binds a graph's draw attributes, lets the subclass fill its controls
 * and places the dialog. The OK, All and Cancel buttons call back into ok or close. load must run
 * before show, because the subclass instance is the controller that the FXML creates.
 */
package soltevan.grapher.gui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.math.DrawAttributes;

public abstract class JavafxDialog {
	
	private final Stage stage = new Stage();
	protected DrawAttributes drawAttributes;
	
	
	public void show(DrawAttributes drawAttributes,ChoiceBox<String> parent) {
		
		this.drawAttributes = drawAttributes;
		updateGUI();
		stage.show();
		Bounds b = parent.localToScreen(parent.getBoundsInLocal());
		stage.setX(b.getMinX());
		// The height is read after show, once the stage has been sized, so the dialog sits just
		// above the parent control.
		stage.setY(b.getMinY() - stage.getHeight());
	}
	
	public static void load(String res,String title) {
		
		try {
			// The resource is looked up beside MultiColorDialog in this package; the controller
			// the FXML creates is the subclass, whose constructor records it as its singleton.
			FXMLLoader loader = new FXMLLoader(MultiColorDialog.class.getResource(res));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			Util.applyJMetro(scene);
			JavafxDialog controller = loader.getController();
			controller.stage.setTitle(title);
			controller.stage.setScene(scene);
			controller.stage.resizableProperty().setValue(Boolean.FALSE);
			// Owner, modality and style are set here, before the stage is first shown, as JavaFX
			// requires.
			controller.stage.initOwner(MainApplication.getStage());
			controller.stage.initModality(Modality.WINDOW_MODAL);
			controller.stage.initStyle(StageStyle.UTILITY);
			
			
		} catch (IOException e) {
			Util.reportError(e);
		} 
	}
	
	private void okAndClose(boolean all) {
		
		try {
			ok(all);
			stage.close();
		
		} catch (GUIException e) {
			Util.showMessageDialogForException(e);
		}
	}
	
	@FXML private void handleOk() {
		okAndClose(false);
	}
	
	@FXML private void handleAll() {
		okAndClose(true);
	}
	
	@FXML protected void handleCancel() {
		stage.close();
		DrawSetup.getInstance().updateFx(false);
	}
	
	protected abstract void updateGUI();
	protected abstract void ok(boolean all) throws GUIException;
	
	
}
