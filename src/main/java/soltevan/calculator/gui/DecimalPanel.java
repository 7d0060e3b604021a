package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;

import soltevan.calculator.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Performs tasks on the Decimal Tab panel
 */
public class DecimalPanel {
    /**
     * Controller for the Decimal tab FXML. The static instance is the most recently constructed
     * panel.
     */
    private static DecimalPanel instance;
    /**
     * True while controls are being set from code. Only the math-library and precision listeners
     * check it, so those programmatic changes are not written back to the config.
     */
    private boolean lock = false;
    @FXML private ChoiceBox<String> mathLibrary;
    @FXML private ChoiceBox<String> numberFormat;
    @FXML private Spinner<Integer> precision;
    @FXML private Spinner<Integer> limitSpinner;
    @FXML private Spinner<Integer> scientificSpinner;
    @FXML private RadioButton never;
    @FXML private RadioButton always;
    @FXML private RadioButton when;
    @FXML private CheckBox separator;
    @FXML private CheckBox limit;
    @FXML private CheckBox fix;
    @FXML private CheckBox multiInstance;


    public DecimalPanel() {
        instance = this;
    }

    public static DecimalPanel getInstance() {
        return instance;
    }

    /**
     * Method called after the .fxml is loaded
     */
    @FXML private void initialize() {
        mathLibrary.getItems().addAll("Double (Fast)", "Apfloat (High Precision)");
        numberFormat.getItems().addAll("5,000,000.01", "5 000 000.01", "5 000 000,01", "5.000.000,01");
        IntegerSpinnerValueFactory precisionValueFactory;
        // Precision ranges from 1 to License.getMaxPrecision(). The factory is kept so
        // handlePrecision can raise the max later.
        precision.setValueFactory(precisionValueFactory=new IntegerSpinnerValueFactory(1, License.getMaxPrecision()));
        limitSpinner.setValueFactory(new IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        scientificSpinner.setValueFactory(new IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));

        // Controls are filled before the listeners are attached, so the initial values trigger no
        // handlers.
        update();

        mathLibrary.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleMathLibrary());
        numberFormat.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> handleNumberFormat());
        precision.valueProperty().addListener((observable, oldValue, newValue) -> handlePrecision(newValue, precisionValueFactory));
        limitSpinner.valueProperty().addListener((observable, oldValue, newValue) -> handleLimitSpinner(newValue));
        scientificSpinner.valueProperty().addListener((observable, oldValue, newValue) -> handleScientific(newValue));
    }

    /**
     * Update all settings in the decimal panel
     */
    public void update() {
        lock = true;
        Config config = Config.getInstance();
        // The config stores the library 1-based (1 = Double, 2 = Apfloat). The choice box index is
        // 0-based in the same order.
        mathLibrary.getSelectionModel().select(Config.getInstance().getMathLibrary() - 1);
        boolean isDoubleLib = Config.getInstance().getMathLibrary() == 1;
        // The Double library always shows a fixed precision of 14 and disables the spinner. The
        // stored Apfloat precision is left unchanged.
        precision.getValueFactory().setValue(isDoubleLib ? 14 : config.getPrecision());
        precision.setDisable(isDoubleLib);
        limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
        limitSpinner.setDisable(!config.isLimitDecimalPlaces());
        scientificSpinner.getValueFactory().setValue(Config.getInstance().getScientificMaxE());
        separator.setSelected(config.isComma());
        limit.setSelected(config.isLimitDecimalPlaces());
        fix.setSelected(config.isFixDecimalPlaces());
        fix.setDisable(!config.isLimitDecimalPlaces());
        // showScientific codes: 1 = never, 2 = always, 3 = when the exponent exceeds the spinner
        // value.
        never.setSelected(config.getShowScientific() == 1);
        always.setSelected(config.getShowScientific() == 2);
        when.setSelected(config.getShowScientific() == 3);
        scientificSpinner.setDisable(config.getShowScientific() != 3);
        multiInstance.setSelected(config.isMultipleInstance());
        // The number format is stored as the choice index 0..3, in the order the items were added.
        numberFormat.getSelectionModel().select(Config.getInstance().getNumberFormat());
        lock = false;
    }

    /**
     * Set scientific notation to never
     */
    @FXML private void handleScientificNever() {
        scientificSpinner.setDisable(true);
        int showScientific = 1;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Set scientific notation to always
     */
    @FXML private void handleScientificAlways() {
        scientificSpinner.setDisable(true);
        int showScientific = 2;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Set scientific notation depending on the exponent set in the scientific spinner
     */
    @FXML private void handleScientificWhen() {
        // The exponent spinner is enabled only while "when" is selected.
        scientificSpinner.setDisable(!when.isSelected());
        int showScientific = 3;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Set a comma to separate thousands
     */
    @FXML private void handleSeparator() {
        boolean selected = separator.isSelected();
        if (Config.getInstance().isComma() != selected) {
            Config.getInstance().setComma(selected);
            commit();
        }
    }

    /**
     * Enable the limit spinner and limit the number of decimal places by the Spinner value
     */
    @FXML private void handleLimitCheckBox() {
        boolean selected = limit.isSelected();
        limitSpinner.setDisable(!selected);
        // The fix option only applies while decimal places are limited.
        fix.setDisable(!selected);
        if (Config.getInstance().isLimitDecimalPlaces() != selected) {
            Config.getInstance().setLimitDecimalPlaces(selected);
            commit();
        }
    }

    /**
     * Set a constant number of decimal places by zero padding
     */
    @FXML private void handleFix() {
        boolean selected = fix.isSelected();
        if (Config.getInstance().isFixDecimalPlaces() != selected) {
            Config.getInstance().setFixDecimalPlaces(selected);
            commit();
        }
    }

    /**
     * Set the double (fast) or Apfloat (high precision) math library
     */
    @FXML private void handleMathLibrary() {
        if (lock) {
            return;
        }
        applyMathLibraryChange();
        commit();
    }

    /**
     * Limit the precision in digits when calculating with the high precision library. Max value is adjustable
     *
     * @param newPrecision The selected precision by the spinner
     * @param precisionValueFactory The spinner value factory
     */
    @FXML private void handlePrecision(int newPrecision, IntegerSpinnerValueFactory precisionValueFactory) {
        if (lock) {
            return;
        }
        // The max is re-read on every change, so the spinner follows the current License limit.
        precisionValueFactory.setMax(License.getMaxPrecision());
        // Reaching or passing the max shows the limited-edition notice after a 500 ms delay. The dialog is
        // posted back to the FX thread.
        if (newPrecision >= License.getMaxPrecision()) {
            new Thread(() -> {
                try {Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();}
                Platform.runLater(() -> License.isLimitedEdition(License.Feature.PRECISION, "Cannot increase the computational precision to more than " + License.getMaxPrecision() + " in " + License.getEdition() + "!", false));
            }).start();
        }
        // Clamps values above the license limit before storing.
        if (newPrecision > License.getMaxPrecision()) {
            newPrecision = License.getMaxPrecision();
        }
        // Recalculates only when the stored precision actually changes.
        if (newPrecision != Config.getInstance().getPrecision()) {
            Config.getInstance().setPrecision(newPrecision);
            applyMathLibraryChange();
            commit();
        }
    }

    /**
     * Limit the number of decimal places to this value
     *
     * @param value Value of the spinner
     */
    @FXML private void handleLimitSpinner(int value) {
        // Unlike the other handlers, this one has no change check. Every spinner value is stored
        // and triggers a full recalculation.
        Config.getInstance().setDecimalPlaces(value);
        commit();
    }

    /**
     * Sets the exponent number when to show scientific notation
     *
     * @param value Value of the spinner
     */
    @FXML private void handleScientific(int value) {
        Config.getInstance().setScientificMaxE(value);
        commit();
    }

    /**
     * Fully reset calculator settings to default
     */
    @FXML private void handleResetAll() {
        Util.resetAllSettings();
    }

    /**
     * Use different language formatting for numbers as a decimal separator and thousands separator
     * For example, English uses 1,000.00 but many european countries use 1 000,00
     */
    @FXML private void handleNumberFormat() {
        Config.getInstance().setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
        updateLanguageGUI();
    }

    /**
     * Set the calculator to allow multiple windows or to sync between the previously opened one
     */
    @FXML private void handleMultiInstance() {
        Config.getInstance().setMultipleInstance(multiInstance.isSelected());
    }

    /**
     * Updates the decimal formatter, the number format selection and the main panel
     */
    private void updateLanguageGUI() {
        Util.updateDecimalFormatter();

        // Update number format panel
        DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();
        int formatIndex;
        // Maps the formatter's symbols back to a choice index. '.' with a no-break-space grouping
        // gives 1, ',' with a no-break space gives 2, ',' with '.' gives 3, and anything else
        // gives 0 ("5,000,000.01").
        if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 1;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 2;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.') {
            formatIndex = 3;
        } else {
            formatIndex = 0;
        }
        numberFormat.getSelectionModel().select(formatIndex);

        MainPanel.getInstance().refresh();
    }

    /**
     * Perform actions for changing the library from double fast or Apfloat with custom precision
     */
    private void applyMathLibraryChange() {
        boolean isDoubleLibrary = mathLibrary.getSelectionModel().getSelectedIndex() == 0;
        precision.setDisable(isDoubleLibrary);
        // The lock stops handlePrecision from saving the displayed 14 as the Apfloat precision.
        lock = true;
        if (isDoubleLibrary) {
            precision.getValueFactory().setValue(14);
        } else {
            precision.getValueFactory().setValue(Config.getInstance().getPrecision());
        }
        lock = false;
        // The 0-based index is converted back to the 1-based config value.
        Config.getInstance().setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex() + 1);
        Config.getInstance().updateMathLibrary();
    }

    /**
     * Apply changes
     */
    private void commit() {
        // The formatter is rebuilt before recalculation so the results are shown with the new
        // settings.
        Util.updateDecimalFormatter();
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    /**
     * Adjust the size of the Number Format drop down
     */
    public void fixSize() {
        // Pins the preferred width to the width the current content needs.
        numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
    }

}
