package soltevan.grapher.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import soltevan.grapher.util.Presets;

/**
 * A choice of named presets with add and remove buttons. "Default" is always offered and never
 * stored. Choosing a name calls select; add asks for a name and stores the current state under it.
 */
public abstract class PresetPanel extends HBox {

	private static final String DEFAULT = "Default";

	private final ComboBox<String> names = new ComboBox<>();
	private boolean lock;

	public PresetPanel() {
		super(5);
		setAlignment(Pos.CENTER_LEFT);
		names.setPromptText("Presets");
		names.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(names, Priority.ALWAYS);
		names.setOnShowing(e -> updateNames());
		names.valueProperty().addListener((o, oldValue, newValue) -> {
			if (!lock && newValue != null) {
				select(newValue);
			}
		});

		Button addButton = new Button("+");
		addButton.setTooltip(new Tooltip("Save the current settings as a preset"));
		addButton.setOnAction(e -> handleAdd());
		Button removeButton = new Button("-");
		removeButton.setTooltip(new Tooltip("Remove the selected preset"));
		removeButton.setOnAction(e -> handleRemove());
		getChildren().addAll(names, addButton, removeButton);
	}

	/** Stores the current settings under the name. */
	protected abstract void add(String name);

	/** Applies the preset of the name ("Default" included). */
	protected abstract void select(String name);

	protected abstract Set<String> getKeys();

	protected abstract void removeKey(String name);

	/** Clears the choice without applying anything. */
	void deselect() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::deselect);
			return;
		}
		lock = true;
		names.getSelectionModel().clearSelection();
		names.setValue(null);
		lock = false;
	}

	private void updateNames() {
		String value = names.getValue();
		List<String> list = new ArrayList<>(getKeys());
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		list.add(0, DEFAULT);
		lock = true;
		names.getItems().setAll(list);
		names.setValue(value);
		lock = false;
	}

	private void handleAdd() {
		TextInputDialog dialog = new TextInputDialog();
		// owned by the main window: an unowned modal dialog keeps later popups of the canvas from showing
		dialog.initOwner(getScene().getWindow());
		dialog.setTitle("Preset");
		dialog.setHeaderText("Save the current settings as a preset");
		dialog.setContentText("Name:");
		Optional<String> result = dialog.showAndWait();
		if (!result.isPresent() || result.get().trim().isEmpty() || result.get().trim().equals(DEFAULT)) {
			return;
		}
		String name = result.get().trim();
		add(name);
		Presets.getInstance().save();
		updateNames();
		lock = true;
		names.setValue(name);
		lock = false;
	}

	private void handleRemove() {
		String name = names.getValue();
		if (name == null || name.equals(DEFAULT)) {
			return;
		}
		removeKey(name);
		Presets.getInstance().save();
		updateNames();
		deselect();
	}
}
