/*
 * Keeps named appearance presets for the current graph in the shared Presets map, which
 * PresetPanel fills, lists and prunes through add, getKeys and removeKey. Saving copies the graph
 * type and appearance into a new DrawAttributes. Choosing a name copies that preset's appearance
 * back onto the graph, then refreshes the panels and redraws.
 */
package soltevan.grapher.gui;

import java.util.Set;

import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

/**
 * Named draw presets: the appearance of the current graph (colours, style, resolution...), not its
 * equation, type or ranges. "Default" gives the defaults of the graph's type.
 */
public class PresetDraw extends PresetPanel {

	/**
	 * Set by each constructor call, so it holds the last panel built; null before any is built.
	 */
	private static PresetPanel instance;

	public PresetDraw() {
		instance = this;
	}

	public static PresetPanel getInstance() {
		return instance;
	}

	@Override
	protected void add(String name) {
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		if (graph == null) {
			return;
		}
		DrawAttributes preset = new DrawAttributes();
		preset.setGraphType(graph.getDrawAttributes().getGraphType());
		preset.copyAppearance(graph.getDrawAttributes());
		Presets.getInstance().getDrawAttributes().put(name, preset);
	}

	@Override
	protected void select(String name) {
		Graph graph = GraphManager.getInstance().getCurrentGraph();
		// Non-graph entries are left untouched.
		if (graph == null || !graph.getDrawAttributes().isGraph()) {
			return;
		}
		DrawAttributes drawAtt = graph.getDrawAttributes();
		DrawAttributes preset = Presets.getInstance().getDrawAttributes().get(name);
		// "Default", or a name no longer stored, builds fresh defaults for the graph's own type
		// and data type, so a stored entry named "Default" is never applied.
		if (name.equals("Default") || preset == null) {
			preset = new DrawAttributes();
			preset.setGraphType(drawAtt.getGraphType());
			preset.setDataType(drawAtt.getDataType());
			preset.applyGraphDefaults();
		}
		drawAtt.copyAppearance(preset);

		// The equation panel and draw setup are refreshed before the redraw so they show the
		// copied appearance.
		MainPanel.getInstance().updateEqPanel(GraphManager.getInstance().getCurrentEqPanel());
		DrawSetup.getInstance().update(false);
		MainPanel.getInstance().draw(MainPanel.EVENT_DRAW_SETUP);
	}

	@Override
	protected Set<String> getKeys() {
		return Presets.getInstance().getDrawAttributes().keySet();
	}

	@Override
	protected void removeKey(String name) {
		Presets.getInstance().getDrawAttributes().remove(name);
	}
}
