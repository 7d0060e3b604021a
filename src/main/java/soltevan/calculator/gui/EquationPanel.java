package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphRenderer;

/**
 * One equation row: check box, equation fields 1..3 (1 is the equation, or x of a parametric
 * graph; 2 and 3 are its y and z), result, colour swatch and, for a variable, min, slider, max and
 * play. The controls are made in the constructor, so it and the setters also work off the FX
 * thread while the panel is not attached.
 */
public class EquationPanel extends HBox {
	private static final String HIGHLIGHT = "-fx-border-color: #3c7fb1; -fx-border-width: 0 0 0 3;";
	private static TextField highlighted;
	private final CheckBox eqCheckBox = new CheckBox();
	private final TextField[] eqTextFields = { new TextField(), new TextField(), new TextField() };
	private final TextField eqResultTextField = new TextField();
	private final Region colorRegion = new Region();
	private final TextField minText = new TextField();
	private final Slider slider = new Slider();
	private final TextField maxText = new TextField();
	private final ToggleButton play = new ToggleButton("\u25B6");
	private TextField eqTextFieldCurrent;
	private String[] graphVariables;
	private String[] variablesKeys;
	private boolean parametric;
	private boolean is3D;
	private boolean sliderMode;
	/** True while this panel writes field 1 itself, so the text listener does not report it. */
	private boolean internal = true;
	/** True while the slider is set from code, so its listener does not write field 1. */
	private boolean syncing = false;
	private volatile boolean playing = false;
	/** Min and max text as last given or reported. */
	private String range = "";

	public EquationPanel(String txt) {
		eqTextFieldCurrent = eqTextFields[0];
		eqTextFields[0].setText(txt);
		eqCheckBox.setSelected(true);
		eqCheckBox.selectedProperty().addListener((o, wasSelected, selected) -> fire(DialogEvent.CHECK_MARK));
		for (TextField field : eqTextFields) {
			HBox.setHgrow(field, Priority.ALWAYS);
			field.textProperty().addListener((o, oldText, newText) -> {
				if (field == eqTextFields[0]) {
					syncSlider();
				}
				if (!internal) {
					fire(DialogEvent.KEY_PRESSED);
				}
			});
			field.focusedProperty().addListener((o, wasFocused, focused) -> {
				if (focused) {
					eqTextFieldCurrent = field;
					clearHighlightedTextFields();
					highlighted = field;
					field.setStyle(HIGHLIGHT);
					if (variablesKeys != null && Keyboard.getInstance() != null) {
						Keyboard.getInstance().setVariablesKeys(variablesKeys);
					}
					fire(DialogEvent.GAINED_FOCUS);
				}
			});
			field.setOnAction(e -> fire(DialogEvent.ENTER_PRESSED));
		}
		eqResultTextField.setEditable(false);
		eqResultTextField.setFocusTraversable(false);
		eqResultTextField.setPrefColumnCount(8);
		colorRegion.setMinSize(24, 16);
		colorRegion.setPrefSize(24, 16);
		for (TextField field : new TextField[] { minText, maxText }) {
			field.setPrefColumnCount(3);
			field.setOnAction(e -> commitRange());
			field.focusedProperty().addListener((o, wasFocused, focused) -> {
				if (!focused) {
					commitRange();
				}
			});
		}
		HBox.setHgrow(slider, Priority.ALWAYS);
		slider.valueProperty().addListener((o, oldValue, value) -> {
			if (!syncing) {
				writeValue(value.doubleValue());
				fire(slider.isValueChanging() ? DialogEvent.KEY_PRESSED : DialogEvent.ENTER_PRESSED);
			}
		});
		slider.valueChangingProperty().addListener((o, wasChanging, changing) -> {
			if (!changing && !syncing) {
				fire(DialogEvent.ENTER_PRESSED);
			}
		});
		play.setOnAction(e -> {
			playing = play.isSelected();
			if (playing) {
				new Thread(this::play, "Slider Play").start();
			}
		});
		show(false, eqTextFields[1], eqTextFields[2], colorRegion, minText, slider, maxText, play);
		setAlignment(Pos.CENTER_LEFT);
		setSpacing(4);
		setPadding(new Insets(2));
		getChildren().addAll(eqCheckBox, eqTextFields[0], eqTextFields[1], eqTextFields[2], eqResultTextField, colorRegion, minText,
				slider, maxText, play);
		internal = false;
	}

	/**
	 * Removes the current field's highlight.
	 */
	public static void clearHighlightedTextFields() {
		if (highlighted != null) {
			highlighted.setStyle("");
			highlighted = null;
		}
	}

	public CheckBox getEqCheckBox() {
		return eqCheckBox;
	}

	public TextField getEqResultTextField() {
		return eqResultTextField;
	}

	/**
	 * @param i 1..3
	 */
	public TextField getEqTextField(int i) {
		return eqTextFields[i - 1];
	}

	/**
	 * @return the field last focused (field 1 at first)
	 */
	public TextField getEqTextFieldCurrent() {
		return eqTextFieldCurrent;
	}

	public String getMinText() {
		return minText.getText();
	}

	public String getMaxText() {
		return maxText.getText();
	}

	public void setMinText(String text) {
		fx(() -> {
			minText.setText(text);
			range = getMinText() + " " + getMaxText();
			updateRange();
		});
	}

	public void setMaxText(String text) {
		fx(() -> {
			maxText.setText(text);
			range = getMinText() + " " + getMaxText();
			updateRange();
		});
	}

	public void setEqEnabled(boolean enabled) {
		fx(() -> eqCheckBox.setSelected(enabled));
	}

	public void setResultVisible(boolean visible) {
		fx(() -> show(visible, eqResultTextField));
	}

	public void setColorVisible(boolean visible) {
		fx(() -> show(visible, colorRegion));
	}

	/**
	 * Fills the swatch with one colour, or a gradient of several (bottom to top when vertical,
	 * else left to right).
	 */
	public void setColors(List<Color> colors, boolean vertical) {
		Paint paint;
		if (colors.size() < 2) {
			paint = colors.isEmpty() ? Color.TRANSPARENT : colors.get(0);
		} else {
			List<Stop> stops = new ArrayList<>();
			for (int i = 0; i < colors.size(); i++) {
				stops.add(new Stop((double) i / (colors.size() - 1), colors.get(i)));
			}
			paint = new LinearGradient(0, vertical ? 1 : 0, vertical ? 0 : 1, 0, true, CycleMethod.NO_CYCLE, stops);
		}
		fx(() -> colorRegion.setBackground(new Background(new BackgroundFill(paint, null, null))));
	}

	/**
	 * Shows the graph's variables as the prompt of field 1.
	 */
	public void setGraphVariables(String[] graphVariables) {
		this.graphVariables = graphVariables;
		fx(this::updatePrompts);
	}

	/**
	 * Parametric: field 1, 2 (and 3 in 3D) hold the x, y (and z) components.
	 */
	public void setParametric(boolean parametric, boolean is3D) {
		this.parametric = parametric;
		this.is3D = is3D;
		fx(() -> {
			show(parametric, eqTextFields[1]);
			show(parametric && is3D, eqTextFields[2]);
			if (!eqTextFieldCurrent.isVisible()) {
				eqTextFieldCurrent = eqTextFields[0];
			}
			updatePrompts();
		});
	}

	public void setSliderMode(boolean sliderMode) {
		this.sliderMode = sliderMode;
		fx(() -> {
			show(sliderMode, minText, slider, maxText, play);
			updateRange();
		});
	}

	/**
	 * Keeps the variable names, given to the keyboard when a field of this panel gains focus.
	 */
	public void setVariablesKeys(String[] variablesKeys) {
		this.variablesKeys = variablesKeys;
	}

	private void updatePrompts() {
		String params = is3D ? "(u,v)" : "(u)";
		eqTextFields[0].setPromptText(parametric ? "x" + params : graphVariables == null ? "" : String.join(" ", graphVariables));
		eqTextFields[1].setPromptText("y" + params);
		eqTextFields[2].setPromptText("z" + params);
	}

	/**
	 * Applies an edited min or max and reports it, so it is stored.
	 */
	private void commitRange() {
		updateRange();
		if (!range.equals(getMinText() + " " + getMaxText())) {
			range = getMinText() + " " + getMaxText();
			fire(DialogEvent.KEY_PRESSED);
		}
	}

	/**
	 * Sets the slider's range from the min and max texts, when they are numbers, then its value
	 * from field 1.
	 */
	private void updateRange() {
		try {
			double min = Double.parseDouble(minText.getText().trim());
			double max = Double.parseDouble(maxText.getText().trim());
			if (min < max) {
				syncing = true;
				slider.setMin(min);
				slider.setMax(max);
			}
		} catch (NumberFormatException e) {
			// keep the previous range
		} finally {
			syncing = false;
		}
		syncSlider();
	}

	/**
	 * Moves the slider to the value of field 1 ("name=value").
	 */
	private void syncSlider() {
		if (!sliderMode || syncing) {
			return;
		}
		String text = eqTextFields[0].getText();
		try {
			double value = Double.parseDouble(text.substring(text.indexOf('=') + 1).trim());
			syncing = true;
			slider.setValue(value);
		} catch (NumberFormatException e) {
			// not a number: the slider stays
		} finally {
			syncing = false;
		}
	}

	/**
	 * Moves the slider to value and writes "name=value" into field 1.
	 */
	private void writeValue(double value) {
		syncing = true;
		internal = true;
		try {
			slider.setValue(value);
			String text = eqTextFields[0].getText();
			int i = text.indexOf('=');
			double step = (slider.getMax() - slider.getMin()) / 1000;
			int scale = step > 0 ? Math.max(0, (int) -Math.floor(Math.log10(step))) : 3;
			eqTextFields[0].setText((i < 0 ? text : text.substring(0, i)).trim() + "="
					+ BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
		} finally {
			syncing = false;
			internal = false;
		}
	}

	/**
	 * Steps the variable from min to max, redrawing the graphs at each step. Runs on its own
	 * thread until the end or until the play button is released.
	 */
	private void play() {
		soltevan.grapher.MainPanel mainPanel = soltevan.grapher.MainPanel.getInstance();
		Function function = FunctionManager.getInstance().get(this);
		int steps = function instanceof Graph ? ((Graph) function).getDrawAttributes().getSliderStepCount() : 0;
		if (steps <= 0) {
			steps = 20;
		}
		double min = slider.getMin();
		double max = slider.getMax();
		GraphRenderer.setSliderRunning(true);
		try {
			for (int i = 0; i <= steps && playing; i++) {
				double value = min + (max - min) * i / steps;
				CountDownLatch latch = new CountDownLatch(1);
				Platform.runLater(() -> {
					writeValue(value);
					latch.countDown();
				});
				latch.await();
				if (mainPanel != null) {
					mainPanel.draw(soltevan.grapher.MainPanel.EVENT_SHEET_NO_AXIS);
				}
				Thread.sleep(20);
				while (GraphRenderer.isDrawing()) {
					Thread.sleep(10);
				}
				Thread.sleep(DrawAttributes.getSliderDelayMillis());
			}
		} catch (InterruptedException e) {
			// stop playing
		} finally {
			GraphRenderer.setSliderRunning(false);
			if (mainPanel != null) {
				mainPanel.draw(soltevan.grapher.MainPanel.EVENT_SHEET_ENTER);
			}
			playing = false;
			Platform.runLater(() -> play.setSelected(false));
		}
	}

	private void fire(DialogEvent event) {
		MainPanel mainPanel = MainPanel.getInstance();
		FunctionManager functionManager = FunctionManager.getInstance();
		if (mainPanel != null && functionManager != null && functionManager.get(this) != null) {
			mainPanel.eqContainerChanged(this, event);
		}
	}

	/**
	 * Runs at once on the FX thread or while the panel is not in a scene, else later on the FX
	 * thread.
	 */
	private void fx(Runnable runnable) {
		if (getScene() == null || Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	private static void show(boolean visible, Node... nodes) {
		for (Node node : nodes) {
			node.setVisible(visible);
			node.setManaged(visible);
		}
	}
}
