package soltevan.calculator.gui;

import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;

/**
 * Functions containing the equation panels
 */
public class EquationContainer {
    private static EquationContainer instance;
    /**
     * The list is changed at once, while the VBox children change later on the FX thread. Both
     * keep the same order, but the view lags behind the list.
     */
    private final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
    @FXML private VBox eqContainerPanel;

    public static EquationContainer getInstance() {
        return instance;
    }

    public EquationContainer() {
        instance = this;
    }

    /**
     * Insert the equation panel component at the location of the currentEqPanel
     *
     * @param txt The equation eg y=mx+1
     * @param after Whether to place it above or below the current
     * @param currentEqPanel The current equation panel on the left
     * @return the inserted equation component
     */
    public EquationPanel insertEquation(String txt, boolean after, EquationPanel currentEqPanel) {
        // A null panel means FunctionManager's current panel is used, and a panel not in the list
        // counts as index 0. Example: 3 panels, current at index 2, after = true gives index 3, so
        // the new panel is appended.
        int i = eqPanels.indexOf(currentEqPanel == null ? FunctionManager.getInstance().getCurrentEqPanel() : currentEqPanel);
        if (i == -1)
            i = 0;
        EquationPanel eqPanel = new EquationPanel(txt);
        if (after)
            i++;
        // Effectively final copy of the index for the lambda.
        int insertIndex = i;
        if (insertIndex >= eqPanels.size()) {
            eqPanels.add(eqPanel);
            Platform.runLater(() -> {
                eqContainerPanel.getChildren().add(eqPanel);
            });
        } else {
            eqPanels.add(i, eqPanel);
            Platform.runLater(() -> {
                eqContainerPanel.getChildren().add(insertIndex, eqPanel);
            });
        }
        return eqPanel;
    }

    /**
     * Removes the component from the container but does not destroy it
     *
     * @param currentEqPanel The current equation panel on the left
     */
    public void removeEquation (EquationPanel currentEqPanel) {
        if (currentEqPanel == null) {
            return;
        }
        // The index is taken before removal, so focus moves to the panel that took its place.
        // Removing the last of 3 (index 2) focuses index 1.
        int i = eqPanels.indexOf(currentEqPanel);
        eqPanels.remove(currentEqPanel);
        Platform.runLater(() -> {
            eqContainerPanel.getChildren().remove(currentEqPanel);
        });
        if (!eqPanels.isEmpty()) {
            i = Math.min(i, eqPanels.size() - 1);
            EquationPanel equationPanel = eqPanels.get(i);
            Platform.runLater(() -> {
                equationPanel.getEqTextFieldCurrent().requestFocus();
            });
        }
    }

    /**
     * Set all equations to be selected or unselected
     *
     * @param selected True to select, false to unselect
     */
    public void selectEquations(boolean selected) {
        // Walks the VBox children, so panels whose deferred add has not run yet are not affected.
        // Every child is assumed to be an EquationPanel.
        for (Node eq : eqContainerPanel.getChildren()) {
            ((EquationPanel) eq).getEqCheckBox().setSelected(selected);
        }
    }

    /**
     * Removes all equation panels
     */
    public void removeAllEquations() {
        Platform.runLater(() -> {
            eqContainerPanel.getChildren().clear();
        });
        eqPanels.clear();
    }

    /**
     * @return a list of all equation panels
     */
    public ArrayList<EquationPanel> getEqPanels() {
        return eqPanels;
    }

    /**
     * @return the text of every equation, one per line
     */
    @Override
    public String toString() {
        return eqPanels.stream().map(p -> p.getEqTextFieldCurrent().getText()).collect(Collectors.joining("\n"));
    }

    /**
     * Adds all variables and functions of the current equation and creates an equation next
     * to it if it doesn't already exist
     *
     * @param targetEqPanel The current equation to copy variable from
     */
    public void addEquationVariables(EquationPanel targetEqPanel) {
        // Only equation 1 of the target's function is examined. No equation means nothing is
        // added.
        MathExpression equation = FunctionManager.getInstance().get(targetEqPanel).getEquation(1);
        if (equation == null) return;
        ArrayList<String> vars = equation.getNewExpressionNames();
        for (String var : vars) {
            boolean found = false;
            for (int j = 0; !found && j < eqPanels.size(); j++) {
                EquationPanel eqPanel = eqPanels.get(j);
                String s = eqPanel.getEqTextFieldCurrent().getText().trim();
                // A name counts as defined when a panel's trimmed text starts with "name=". "a=5"
                // matches "a", but "a =5" does not.
                if (s.startsWith(var + "=")) {
                    found = true;
                }
            }
            if (!found) {
                // Missing definitions are inserted above the target panel.
                insertEquation(var + "=", false, targetEqPanel);
            }
            System.out.println("inserting new var or func: " + var);
        }
    }

    /**
     * Add a new equation panel for each variable and function
     * that this equation depends on
     */
    public void addEquationVariables() {
        // A copy, since the definitions inserted for a panel are added to the same list.
        for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            addEquationVariables(eqPanel);
        }
    }
}
