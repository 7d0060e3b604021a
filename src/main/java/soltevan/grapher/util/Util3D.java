package soltevan.grapher.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

/**
 * Colour conversions between JavaFX and Java 3D, and the custom colours shared by all registered
 * ColorPickers (kept in Presets).
 */
public class Util3D {

	private static final Set<ColorPicker> pickers = Collections.newSetFromMap(new WeakHashMap<>());
	private static boolean syncing;

	public static Color toColor(Color3f c) {
		return c == null ? null : Color.color(clamp(c.x), clamp(c.y), clamp(c.z));
	}

	private static double clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}

	public static Color3f toColor3f(Color c) {
		return c == null ? null : new Color3f((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue());
	}

	/**
	 * The picker gets the shared custom colours; a custom colour it adds (or removes) reaches the
	 * other pickers and is saved.
	 */
	public static void addColoPickerToSyncList(ColorPicker picker) {
		if (picker == null || pickers.contains(picker)) {
			return;
		}
		pickers.add(picker);
		syncing = true;
		picker.getCustomColors().setAll(getColors());
		syncing = false;
		picker.getCustomColors().addListener((ListChangeListener<Color>) change -> {
			if (syncing) {
				return;
			}
			List<Color3f> colors = Presets.getInstance().getColors();
			colors.clear();
			for (Color color : picker.getCustomColors()) {
				colors.add(toColor3f(color));
			}
			Presets.getInstance().save();
			updateColorPickers();
		});
	}

	private static List<Color> getColors() {
		List<Color> list = new ArrayList<>();
		for (Color3f c : Presets.getInstance().getColors()) {
			list.add(toColor(c));
		}
		return list;
	}

	/** Gives every registered picker the stored custom colours. */
	static void updateColorPickers() {
		if (pickers.isEmpty()) {
			return;
		}
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(Util3D::updateColorPickers);
			return;
		}
		List<Color> colors = getColors();
		syncing = true;
		try {
			for (ColorPicker picker : new ArrayList<>(pickers)) {
				picker.getCustomColors().setAll(colors);
			}
		} finally {
			syncing = false;
		}
	}
}
