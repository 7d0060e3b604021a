/*
 * Starts the calculator as a JavaFX application and handles its launch arguments. The static main
 * runs configuration, the single-instance check, licensing, logging, the Swing look and feel and
 * function setup, and exits if any of them throws. initApp then sets the locale, math library,
 * updater and memory monitor, and openFileLater opens a file named in the arguments or restores
 * the temporary file. Later launches forward their arguments to this process, and newActivation
 * handles them on the FX thread by refreshing the decimal panel, opening any named file and
 * bringing the shared stage to the front.
 */
package soltevan.calculator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.swing.JComponent;
import javax.swing.UIManager;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MemoryWarningSystem;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Updater;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

public abstract class MainApplication extends Application {
    /**
     * When true, openFileLater returns without loading anything, so no startup file or temp file
     * is opened.
     */
    public static boolean isMacOpeningFile = false;
    protected static MainApplication instance;
    protected static Stage stage;
    /**
     * Set to true by the background check thread only once this process is allowed to keep
     * running.
     */
    protected static boolean isSingleInstanceCheckComplete = false;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Stage getStage() {
        return stage;
    }

    public static void main(String[] args) {
        try {
            System.out.println("Initiating...");
            Config.init();
            // Returns at once because the check runs on its own thread, so the steps below proceed
            // while it may still exit the process.
            checkSingleInstance(MainApplication.class, args);
            LicenseSMC.init();
            Log.init();
            try {
                // A look-and-feel failure is only printed and startup continues, unlike failures
                // caught by the outer handler.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            FunctionManager.init();
        } catch (Throwable e) {
            // Any Throwable during startup is reported and the process exits with status 0.
            Util.reportError(e);
            System.exit(0);
        }

    }

    public MainApplication() {
        instance = this;
    }

    protected void initApp() {
        try {
            if (License.isMacOS()) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
            System.out.println("Locale = " + Util.getDefaultLocale());
            System.out.println("Switching to English Locale");
            // The Java and Swing defaults become English before Util.updateDecimalFormatter runs,
            // so the formatter is rebuilt after the switch.
            Locale.setDefault(Locale.ENGLISH);
            JComponent.setDefaultLocale(Locale.ENGLISH);
            Util.updateDecimalFormatter();
            Config.getInstance().updateMathLibrary();

            if (License.isMacOS()) {
                Mac.init();
            }

            Updater.download();

            new MemoryWarningSystem().start();
            System.out.println("Initiatialization done.");
        } catch (Throwable e) {
            Util.reportError(e);
            System.exit(0);
        }

        try {
            // Failures in the shutdown hook or analytics setup are only printed and do not stop
            // the application.
            Util.addShutdownThread();
            Util.analyticsInit();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showPreferences() {
    }

    /**
     * Returns the file to open, or null. For example, ["calc.txt"] gives "calc.txt", ["-open",
     * "a.txt"] gives "a.txt", and [], ["-open"] or ["-x", "a"] give null.
     */
    private String getFileFromArgs(List<String> args) {
        System.out.println("Arguments:");
        for (String arg : args) {
            System.out.println(arg);
        }

        if (args.isEmpty()) {
            return null;
        }
        if (!args.get(0).startsWith("-")) {
            return args.get(0);
        }
        if (args.size() > 1 && args.get(0).startsWith("-open")) {
            return args.get(1);
        }
        return null;
    }

    protected static void checkSingleInstance(Class<?> mainClass, String[] args) {

        new Thread(() -> {
            System.out.println("Checking single instance...");
            OneInstance oneInstance = OneInstance.getInstance();
            // Called when a later launch forwards its arguments to this process; the activation
            // runs on the FX thread.
            oneInstance.addListener((workingDir, newArgs) -> {
                System.out.println("SingleInstance.open()");
                Platform.runLater(() -> getInstance().newActivation(newArgs));
                return false;
            });

            // start the listener and register the main class
            boolean isSingleInstance = oneInstance.register(mainClass, args);

            // When register reports that this is not the single instance, the process exits unless
            // Config allows multiple instances.
            if (!isSingleInstance) {
                if (!Config.getInstance().isMultipleInstance()) {
                    System.out.println("Already running...exit");
                    System.exit(0);
                }
            }
            System.out.println("Checking single instance...done");
            isSingleInstanceCheckComplete = true;
        }).start();

    }

    private void newActivation(String[] args) {
        // Forwarded activations are ignored when multiple instances are allowed, because each
        // launch then keeps its own window.
        if (Config.getInstance().isMultipleInstance()) {
            return;
        }
        DecimalPanel.getInstance().update();

        System.out.println("newActivation()");
        for (String s : args) {
            System.out.println(s);
        }
        String file = getFileFromArgs(Arrays.asList(args));
        if (file != null) {
            MainPanel.getInstance().openFile(new File(file));
        }

        showAndBringToFront();
    }

    public void showAndBringToFront() {
        System.out.println("showAndBringToFront");
        // A minimized stage is only restored, macOS uses its own bring-to-front call, and other
        // systems call toFront on the FX thread.
        if (stage.isIconified()) {
            stage.setIconified(false);
        } else if (License.isMacOS()) {
            Mac.bringToFront();
        } else {
            Platform.runLater(() -> stage.toFront());
        }
    }

    protected void openFileLater() {
        Platform.runLater(() -> {
            try {
                if (isMacOpeningFile) {
                    return;
                }
                String file = getFileFromArgs(getParameters().getRaw());
                if (file == null) {
                    // The success flag is cleared before the temp file is opened. If it is still
                    // false at the next start, a new file is created instead of reopening the temp
                    // file.
                    if (Config.getInstance().isLastRunSuccessful()) {
                        Config.getInstance().setLastRunSuccessful(false);
                        MainPanel.getInstance().openTempFile();
                        MainPanel.getInstance().startSaveTempFileThread();
                    } else {
                        MainPanel.getInstance().newFile(true);
                    }
                } else {
                    MainPanel.getInstance().openFile(new File(file));
                }
            } catch (Exception e) {
                Util.reportError(e);
                MainPanel.getInstance().newFile(true);
            }
        });
    }

    protected void windowActivated() {
        if (Config.getInstance().getTrialVersion() != 0 && Config.getInstance().getTrialVersion() < License.version().toFloat()) {
            if (License.isVersionMajor()) {
                if (ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Congratulations! A new feature has been added!\nWould you like to read more about it?", ButtonType.YES, ButtonType.NO)) {
                    License.showWhatsNewBlog();
                }
            } else {
                Util.showMessageDialog(Alert.AlertType.INFORMATION, "Congratulations! Your calculator is updated from v" + Config.getInstance().getTrialVersion() + " to v" + License.version());
            }
        }
        Config.getInstance().setTrialVersion(License.version().toFloat());
        License.promptTrial();
    }
}
