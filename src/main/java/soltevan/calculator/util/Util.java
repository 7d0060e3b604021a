package soltevan.calculator.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JTable;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;
import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.etc.oneinstance.OneInstance;

/**
 * Static helpers: settings folder, number formatting, dialogs (safe from any thread), theme and
 * small JavaFX helpers.
 */
public class Util {
	/** When true, Log keeps the output on the console. */
	public static final boolean DEBUG = false;

	private static DecimalFormat formatter;
	private static DecimalFormat scientificFormatter;
	private static int showScientific;
	private static int scientificMaxE;

	private static volatile Closeable cancelStream;
	private static volatile boolean cancelStreamClosed;
	private static Alert cancelDialog;

	/**
	 * The settings folder under the user's home, ending with a separator; made when missing.
	 */
	public static String getAppDataDir() {
		String dir = System.getProperty("user.home") + File.separator + ".soltevan" + File.separator;
		new File(dir).mkdirs();
		return dir;
	}

	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	/**
	 * Rebuilds the formatter from Config: number format 0..3 picks the decimal and grouping
	 * symbols, comma switches grouping, decimal places limit (and fix) the fraction digits.
	 */
	public static synchronized void updateDecimalFormatter() {
		Config config = Config.getInstance();
		int numberFormat = config.getNumberFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setDecimalSeparator(numberFormat >= 2 ? ',' : '.');
		symbols.setGroupingSeparator(numberFormat == 0 ? ',' : numberFormat == 3 ? '.' : '\u00A0');
		boolean limit = config.isLimitDecimalPlaces();
		int places = limit ? config.getDecimalPlaces() : Integer.MAX_VALUE;
		int minPlaces = limit && config.isFixDecimalPlaces() ? places : 0;
		formatter = new DecimalFormat("#,##0.#", symbols);
		formatter.setGroupingUsed(config.isComma());
		scientificFormatter = new DecimalFormat("0.#E0", symbols);
		for (DecimalFormat format : new DecimalFormat[] { formatter, scientificFormatter }) {
			format.setMaximumFractionDigits(places);
			format.setMinimumFractionDigits(minPlaces);
		}
		showScientific = config.getShowScientific();
		scientificMaxE = config.getScientificMaxE();
	}

	public static synchronized DecimalFormat getFormatter() {
		if (formatter == null) {
			updateDecimalFormatter();
		}
		return formatter;
	}

	/**
	 * Formats a result with the settings of the decimal panel, in scientific notation always or
	 * when the exponent passes Config.getScientificMaxE(), as chosen.
	 */
	public static synchronized String formatNumber(double value) {
		getFormatter();
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return format(value, 0, true);
		}
		int exponent = value == 0 ? 0 : (int) Math.floor(Math.log10(Math.abs(value)));
		return format(value + 0.0, exponent, value == 0);
	}

	/** The same for a high-precision result. */
	public static synchronized String formatNumber(BigDecimal value) {
		getFormatter();
		return format(value, value.precision() - value.scale() - 1, value.signum() == 0);
	}

	private static String format(Object value, int exponent, boolean zero) {
		boolean scientific = showScientific == 2 || showScientific == 3 && !zero && Math.abs(exponent) > scientificMaxE;
		DecimalFormat format = scientific ? scientificFormatter : formatter;
		String text;
		synchronized (format) {
			text = format.format(value);
		}
		// a negative value rounded to zero shows as 0, not -0
		return text.matches("-[0.,\u00A0]+") ? text.substring(1) : text;
	}

	private static Alert createAlert(Alert.AlertType type, String text, ButtonType... buttons) {
		Alert alert = new Alert(type, text, buttons);
		alert.setTitle(License.productName() == null ? "" : License.productName());
		alert.setHeaderText(null);
		alert.setResizable(true);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Stage owner = MainApplication.getStage();
		if (owner != null && owner.isShowing()) {
			alert.initOwner(owner);
		}
		applyJMetro(alert.getDialogPane().getScene());
		return alert;
	}

	/**
	 * Runs the task on the FX thread and returns its result; off the FX thread it waits only when
	 * asked. Without a running FX toolkit the text goes to stderr.
	 */
	private static <T> T onFxThread(Callable<T> task, boolean wait, String text) {
		FutureTask<T> future = new FutureTask<>(task);
		if (Platform.isFxApplicationThread()) {
			future.run();
		} else {
			try {
				Platform.runLater(future);
			} catch (IllegalStateException e) {
				// the JavaFX toolkit is not running
				if (!text.isEmpty()) {
					System.err.println(text);
				}
				return null;
			}
			if (!wait) {
				return null;
			}
		}
		try {
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static ButtonType show(boolean wait, Alert.AlertType type, String text, ButtonType... buttons) {
		return onFxThread(() -> {
			Alert alert = createAlert(type, text, buttons);
			try {
				return alert.showAndWait().orElse(null);
			} catch (IllegalStateException e) {
				// not allowed during animation or layout: show without waiting
				alert.show();
				return null;
			}
		}, wait, text);
	}

	/**
	 * Shows the message and returns the button pressed (null if closed otherwise); from any
	 * thread.
	 */
	public static ButtonType showAlertAndWait(Alert.AlertType type, String text, ButtonType... buttons) {
		return show(true, type, text, buttons);
	}

	public static void showMessageDialog(Alert.AlertType type, String text) {
		show(false, type, text);
	}

	public static void showMessageDialogForException(Exception e) {
		show(false, Alert.AlertType.WARNING, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public static void reportError(Throwable e) {
		e.printStackTrace();
		show(false, Alert.AlertType.ERROR, "An error occurred:\n" + e);
	}

	public static void reportErrorAndWait(String text) {
		System.err.println(text);
		show(true, Alert.AlertType.ERROR, text);
	}

	/**
	 * Shows a dialog whose Cancel button closes the stream, so a read in progress stops. From any
	 * thread.
	 */
	public static void showCancelDialog(String text, Closeable stream) {
		cancelStreamClosed = false;
		cancelStream = stream;
		onFxThread(() -> {
			if (cancelStream == stream) {
				Alert alert = createAlert(Alert.AlertType.INFORMATION, text + "...", ButtonType.CANCEL);
				alert.setOnHidden(e -> {
					if (cancelStream == stream) {
						cancelStream = null;
						cancelStreamClosed = true;
						try {
							stream.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				});
				cancelDialog = alert;
				alert.show();
			}
			return null;
		}, false, text);
	}

	public static void closeCancelDialog() {
		cancelStream = null;
		onFxThread(() -> {
			if (cancelDialog != null) {
				cancelDialog.close();
				cancelDialog = null;
			}
			return null;
		}, false, "");
	}

	/** True when the last cancel dialog was cancelled and closed its stream. */
	public static boolean isCancelDialogStreamClosed() {
		return cancelStreamClosed;
	}

	/**
	 * Loads the FXML file named relative to the object's class, with the object as its root and
	 * controller.
	 */
	public static void loadFXML(Object object, String name) {
		FXMLLoader loader = new FXMLLoader(object.getClass().getResource(name));
		loader.setRoot(object);
		loader.setController(object);
		try {
			loader.load();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Theme 0 keeps JavaFX's own look, 1 and 2 apply JMetro's light and dark styles; the small
	 * theme makes the font smaller. Also adds the program's own stylesheet.
	 */
	public static void applyJMetro(Scene scene) {
		Config config = Config.getInstance();
		if (scene == null || config == null) {
			return;
		}
		scene.getStylesheets().removeIf(s -> s.contains("/jmetro/"));
		int theme = config.getTheme();
		if (theme == 1 || theme == 2) {
			new JMetro(scene, theme == 1 ? Style.LIGHT : Style.DARK);
		}
		URL css = Util.class.getResource("util.css");
		if (css != null && !scene.getStylesheets().contains(css.toExternalForm())) {
			scene.getStylesheets().add(css.toExternalForm());
		}
		if (scene.getRoot() != null) {
			scene.getRoot().getStyleClass().remove("small");
			if (config.isThemeSmall()) {
				scene.getRoot().getStyleClass().add("small");
			}
		}
	}

	/**
	 * Makes the spinner editable, showing its whole value, committing typed text when it loses
	 * the focus and selecting all of it when it gains the focus.
	 */
	public static void applyConverterAndSelectAll(Spinner<Double> spinner) {
		SpinnerValueFactory<Double> factory = spinner.getValueFactory();
		StringConverter<Double> converter = new StringConverter<Double>() {
			@Override
			public String toString(Double value) {
				if (value == null) {
					return "";
				}
				BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros();
				return Math.abs(value) < 1e15 ? decimal.toPlainString() : decimal.toString();
			}

			@Override
			public Double fromString(String text) {
				try {
					return Double.valueOf(text.trim());
				} catch (NumberFormatException e) {
					return factory.getValue();
				}
			}
		};
		factory.setConverter(converter);
		spinner.setEditable(true);
		spinner.getEditor().setText(converter.toString(factory.getValue()));
		spinner.focusedProperty().addListener((observable, oldValue, focused) -> {
			if (focused) {
				Platform.runLater(spinner.getEditor()::selectAll);
			} else {
				factory.setValue(converter.fromString(spinner.getEditor().getText()));
				spinner.getEditor().setText(converter.toString(factory.getValue()));
			}
		});
	}

	public static void setVisible(boolean visible, Node... nodes) {
		for (Node node : nodes) {
			node.setVisible(visible);
			node.setManaged(visible);
		}
	}

	public static void setEnable(boolean enable, Node... nodes) {
		for (Node node : nodes) {
			node.setDisable(!enable);
		}
	}

	public static void enable(Node node, boolean enable) {
		node.setDisable(!enable);
	}

	public static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(in));
	}

	/** Prints the table fitted to the page width. */
	public static void printTable(JTable table, PrinterJob job, PrintRequestAttributeSet attributes) throws PrinterException {
		print(table.getPrintable(JTable.PrintMode.FIT_WIDTH, null, null), job, attributes);
	}

	/** Prints the image on one page, scaled down to fit it. */
	public static void printImage(BufferedImage image, PrinterJob job, PrintRequestAttributeSet attributes) throws PrinterException {
		print((g, format, page) -> {
			if (page > 0) {
				return Printable.NO_SUCH_PAGE;
			}
			double s = Math.min(1, Math.min(format.getImageableWidth() / image.getWidth(), format.getImageableHeight() / image.getHeight()));
			Graphics2D g2 = (Graphics2D) g;
			g2.translate(format.getImageableX(), format.getImageableY());
			g2.scale(s, s);
			g2.drawImage(image, 0, 0, null);
			return Printable.PAGE_EXISTS;
		}, job, attributes);
	}

	private static void print(Printable printable, PrinterJob job, PrintRequestAttributeSet attributes) throws PrinterException {
		job.setPrintable(printable);
		if (attributes == null) {
			job.print();
		} else {
			job.print(attributes);
		}
	}

	/**
	 * At exit: stops the temp-file thread (which saves once more) and records a successful run,
	 * so the next start reopens the temp file. Only once the window was shown, so a second
	 * instance that exits at start does not overwrite the first one's temp file.
	 */
	public static void addShutdownThread() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Stage stage = MainApplication.getStage();
			if (MainPanel.getInstance() != null && stage != null && stage.isShowing()) {
				MainPanel.getInstance().stopSaveTempFileThread();
				Config.getInstance().setLastRunSuccessful(true);
			}
		}, "Shutdown"));
	}

	/** Stand-in: no analytics service is contacted; the start is only written to the log. */
	public static void analyticsInit() {
		System.out.println("Analytics (log only): start");
	}

	/** Stand-in: no analytics service is contacted; the event is only written to the log. */
	public static void analyticsTrack(String category, String action) {
		System.out.println("Analytics (log only): " + category + " " + action);
	}

	/**
	 * Puts the log on the clipboard and opens the contact page, telling the user to paste it.
	 */
	public static void sendErrorLog() {
		try {
			Log.printProperties(System.getProperties()); // the log sent ends with the system's properties
			ClipboardContent content = new ClipboardContent();
			content.putString(Log.getLogString());
			Clipboard.getSystemClipboard().setContent(content);
			showAlertAndWait(Alert.AlertType.INFORMATION,
					"The error log has been copied to the clipboard.\nPlease paste it into your message on the contact page that opens next.");
			License.showContact();
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * Puts the decimal panel's settings back to their defaults and applies them.
	 */
	public static void resetAllSettings() {
		Config.getInstance().resetSettings();
		updateDecimalFormatter();
		Config.getInstance().updateMathLibrary();
		if (DecimalPanel.getInstance() != null) {
			DecimalPanel.getInstance().update();
		}
		MainPanel.getInstance().resetAllSettings();
		MainPanel.getInstance().refresh();
	}

	/**
	 * Starts the same command again and exits this process.
	 */
	public static void restartApplication() {
		try {
			ProcessHandle.Info info = ProcessHandle.current().info();
			List<String> command = new ArrayList<>();
			if (info.command().isPresent() && info.arguments().isPresent()) {
				command.add(info.command().get());
				command.addAll(Arrays.asList(info.arguments().get()));
			} else {
				command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
				command.add("-cp");
				command.add(System.getProperty("java.class.path"));
				command.add(MainApplication.getInstance().getClass().getName());
				command.addAll(MainApplication.getInstance().getParameters().getRaw());
			}
			System.out.println("Restarting: " + command);
			// the new process must not find this one as the running instance
			OneInstance.getInstance().close();
			new ProcessBuilder(command).inheritIO().start();
			MainPanel.getInstance().exit();
		} catch (Exception e) {
			reportError(e);
		}
	}
}
