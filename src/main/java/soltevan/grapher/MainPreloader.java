/*
 * A JavaFX preloader that shows a splash image while MainApplication initializes. The stage is
 * kept in a static field so MainApplication can hide it once the main window is shown. start uses
 * the transparent variant. createTitledSplash builds an undecorated one with a title label over a
 * dark gradient. Both read MainApplication.icons, which main fills before launch.
 */
package soltevan.grapher;

import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainPreloader extends Preloader {

	/**
	 * Set by either splash method, and hidden by MainApplication once the main stage is shown.
	 */
	public static Stage stage;

	@Override
	public void start(Stage stage) {
		// Only the transparent splash is shown.
		createTransparentSplash(stage);
	}

	public void createTitledSplash(Stage stage) {
		MainPreloader.stage = stage;

		Pane root = new StackPane();

		ImageView image = new ImageView(new Image(MainApplication.class.getResourceAsStream("icons/splash.png")));
		Pane imagePane = new AnchorPane(image);
		// The image sits 50 px down with the label stacked at the top center. The pane's minimum
		// and preferred heights are fixed at 400.
		AnchorPane.setTopAnchor(image, 50d);
		int h = 400;
		imagePane.setMinHeight(h);
		imagePane.setPrefHeight(h);
		root.getChildren().add(imagePane);

		Label label = new Label("Graphing Calculator 3D");
		label.setStyle("-fx-font-family: 'Times New Roman'; -fx-font-size: 50; -fx-text-fill: black; -fx-font-smoothing-type: gray; -fx-effect: dropshadow( one-pass-box , red , 10 , 0 , 0 , 0 );");
		root.getChildren().add(label);
		StackPane.setAlignment(label, Pos.TOP_CENTER);

		root.setStyle("-fx-background-color: linear-gradient(black, grey);");

		Scene scene = new Scene(root);
		// initStyle must be called before the stage is shown; calling it afterwards throws
		// IllegalStateException.
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setScene(scene);
		stage.getIcons().addAll(MainApplication.icons);
		stage.show();
	}

	public void createTransparentSplash(Stage stage) {
		MainPreloader.stage = stage;

		Pane root = new Pane(new ImageView(new Image(MainApplication.class.getResourceAsStream("icons/splash.png"))));
		root.setStyle("-fx-background-color: transparent");
		//transparent scene showing only the splash image.
		Scene scene = new Scene(root);
		// The pane background, the scene fill and the TRANSPARENT stage style together let only
		// the image's own pixels appear on screen.
		scene.setFill(Color.TRANSPARENT);
		stage.setScene(scene);
		stage.initStyle(StageStyle.TRANSPARENT);
		stage.getIcons().addAll(MainApplication.icons);
		stage.show();
	}
}
