/*
 * Launches the graphing calculator on JavaFX. main loads the window icons and starts the app with
 * MainPreloader. init, running on the launcher thread, loads config, runs the single-instance
 * check, initializes the license, log and graph manager, loads the font and builds the FXML scene.
 * start configures the stage and hands 3D canvas and sheet setup to a worker thread. That thread
 * waits for the single-instance check, then on the FX thread hides the splash and shows the main
 * stage. Log.init comes after LicenseGC3.init because it reads the product name the license sets.
 */
package soltevan.grapher;

import com.sun.javafx.application.LauncherImpl;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.swing.JPanel;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/**
 * Graphing calculator application built on the calculator's MainApplication.
 */
public class MainApplication extends soltevan.calculator.MainApplication {

	/**
	 * Filled in main before launch, because both the preloader and start add these icons to their
	 * stages.
	 */
	static List<Image> icons;
	/**
	 * Reset after each step so that every printed "tN =" value is the milliseconds since the
	 * previous mark.
	 */
	private static long t = System.currentTimeMillis();

	private Scene scene;
	private static String[] args;

	public static MainApplication getInstance() {
		return (MainApplication) instance;
	}

	public static void main(String[] args) {
		MainApplication.args = args;
		icons = new ArrayList<>();
		for (int i : new int[]{16, 20, 64}) {
			icons.add(new Image(MainApplication.class.getResourceAsStream("/soltevan/grapher/icons/x" + i + ".png")));
		}
		// Uses the internal com.sun launcher to attach MainPreloader as the splash.
		LauncherImpl.launchApplication(MainApplication.class, MainPreloader.class, args);
	}

	@Override
	public void init() {
		try {
			System.out.println("Initiating...");
			Config.init();
			System.out.println("t1 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			// Completion is signalled through isSingleInstanceCheckComplete, which the worker
			// thread in start polls.
			checkSingleInstance(MainApplication.class, args);
			System.out.println("t2 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			// These properties are set here, before Sheet's 3D setup runs in start.
			System.setProperty("jogamp.gluegen.UseTempJarCache", "false");
			System.setProperty("jogl.disable.opengles", "true");
			System.setProperty("j3d.numSamples", "8");
			LicenseGC3.init();
			System.out.println("t3 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			Log.init();
			System.out.println("t4 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			System.out.println("t5 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			GraphManager.init();
			System.out.println("t6 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			System.out.println("t8 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			initApp();
			System.out.println("t9.1 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			Font.loadFont(soltevan.calculator.MainPanel.class.getResourceAsStream("gui/segmdl2.ttf"), 16);
			System.out.println("t9.2 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			FXMLLoader loader = new FXMLLoader(soltevan.calculator.MainPanel.class.getResource("gui/MainPanel.fxml"));
			System.out.println("t10 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			MainPanel.setLock(true);
			Parent root = loader.load();
			MainPanel.setLock(false);
			System.out.println("t11 = " + (System.currentTimeMillis() - t));
			t = System.currentTimeMillis();
			scene = new Scene(root, 1600, 1000);
			Util.applyJMetro(scene);
		} catch (Throwable e) {
			Util.reportError(e);
			System.exit(0);
		}
	}

	@Override
	public void start(Stage stage) {
		Platform.setImplicitExit(true);
		MainApplication.stage = stage;
		stage.setMinWidth(900);
		stage.setMinHeight(600);
		stage.setTitle(License.productName());
		stage.getIcons().addAll(icons);
		stage.setScene(scene);
		// Closing the window goes through MainPanel.exit, the same path the macOS quit handler
		// uses.
		stage.setOnCloseRequest(event -> MainPanel.getInstance().exit());
		System.out.println("t12 = " + (System.currentTimeMillis() - t));
		// A Swing panel hosted in the SwingNode. The 3D canvas is added to it later, on the worker
		// thread.
		JPanel panel = new JPanel(new BorderLayout());
		MainPanel.getInstance().getSwingNode().setContent(panel);
		// The 3D setup runs off the FX thread, and the stage and UI changes it needs are sent back
		// through Platform.runLater.
		new Thread(() -> {
			try {
				panel.add(Sheet.getCanvas());
				Sheet.initJava3DAndSheets();
				System.out.println("t14 = " + (System.currentTimeMillis() - t));
				GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet("1"));
				t = System.currentTimeMillis();
				//wait for single instance check to be complete.
				while (!isSingleInstanceCheckComplete) {
					System.out.println("Waiting...");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Platform.runLater(() -> {
					// The preloader's start stored this stage earlier.
					MainPreloader.stage.hide();
					stage.show();
					System.out.println("t15 = " + (System.currentTimeMillis() - t));
					DrawSetup.getInstance().fixSize();
					DecimalPanel.getInstance().fixSize();
					windowActivated();
					openFileLater();
				});
			} catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
				e.printStackTrace();
				Platform.runLater(() -> {
					Util.reportErrorAndWait("There are missing libraries that prevent Graphing Calculator 3D from starting.\n"
							+ "This could be due to automatic update that could not fully download new libraries.\n"
							+ "Please download and re-install the latest version of Graphing Calculator 3D from our website (www.vendor.example).\n");
					System.exit(0);
				});
			}
		}).start();

		t = System.currentTimeMillis();
		// Forces a layout pass on the scene right away, while the worker thread is still setting
		// up the 3D view.
		stage.getScene().getRoot().layout();
		System.out.println("t13 = " + (System.currentTimeMillis() - t));
		t = System.currentTimeMillis();
	}
}
