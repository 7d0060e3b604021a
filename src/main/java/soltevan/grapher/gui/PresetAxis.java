/*
 * Keeps named axis presets for the preset panel. add stores a clone of the current sheet's axis
 * attributes in the shared Presets table. select puts a clone back on the axis, or fresh defaults
 * for the name Default, and then refreshes the axis setup panel. The key methods list and remove
 * table entries.
 */
package soltevan.grapher.gui;

import java.util.Hashtable;
import java.util.Set;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public class PresetAxis extends PresetPanel {

	private static PresetPanel instance;
	
	public PresetAxis() {
		instance = this;
	}	
	
	public static PresetPanel getInstance() {
		return instance;
	}
	
	@Override
	protected void add(String name) {
		Hashtable<String, AxisAttributes> presets = Presets.getInstance().getAxisAttributes();
		presets.put(name, GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().clone());	
	}

	@Override
	protected void select(String name) {
		
		Axis axis = GraphManager.getInstance().getCurrentSheet().getAxis();
		
		// Default is handled before the table lookup, so it needs no stored entry; the new
		// attributes follow the sheet's 2D or 3D state.
		if(name.equals("Default")) {
			axis.setAxisAttributes(new AxisAttributes(GraphManager.getInstance().getCurrentSheet().is3D()));
		} else {
			// The stored preset object is never put on the axis itself; a clone is, after
			// initAppearance has run on it.
			AxisAttributes presetAxisAttributes = Presets.getInstance().getAxisAttributes().get(name).clone();
			presetAxisAttributes.initAppearance();
			axis.setAxisAttributes(presetAxisAttributes);
		}
		
		AxisSetup.getInstance().update(true,false);
	}

	@Override
	protected Set<String> getKeys() {
		return Presets.getInstance().getAxisAttributes().keySet();
	}

	@Override
	protected void removeKey(String selectedItem) {
		Presets.getInstance().getAxisAttributes().remove(selectedItem);	
	}

}
