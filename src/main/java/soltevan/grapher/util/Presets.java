package soltevan.grapher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;

/**
 * The named axis and draw presets and the shared custom colours, kept in a serialized file in the
 * app-data folder. The maps are live: a caller that changes them calls save().
 */
public class Presets implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String FILE_NAME = "Presets.dat";

	private static Presets instance;

	private Hashtable<String, AxisAttributes> axisAttributes = new Hashtable<>();
	private Hashtable<String, DrawAttributes> drawAttributes = new Hashtable<>();
	private ArrayList<Color3f> colors = new ArrayList<>();

	public static synchronized Presets getInstance() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	private static File getFile() {
		return new File(Util.getAppDataDir() + FILE_NAME);
	}

	private static Presets load() {
		File file = getFile();
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (Presets) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new Presets();
	}

	public synchronized void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()))) {
			out.writeObject(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Hashtable<String, AxisAttributes> getAxisAttributes() {
		return axisAttributes;
	}

	public Hashtable<String, DrawAttributes> getDrawAttributes() {
		return drawAttributes;
	}

	/** The custom colours of the ColorPickers. */
	public List<Color3f> getColors() {
		return colors;
	}

	/** Empties the custom colours, in the file and in every ColorPicker. */
	public void clearColors() {
		colors.clear();
		save();
		Util3D.updateColorPickers();
	}
}
