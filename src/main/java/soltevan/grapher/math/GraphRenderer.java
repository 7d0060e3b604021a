package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.Statistics;
import soltevan.grapher.MainPanel;

/**
 * The render thread: computes the graphs and results that an event (MainPanel.getEvent(), read
 * when the request is queued) concerns, then renders. Requests queued while it works are merged
 * into its next run.
 */
public class GraphRenderer {

	private static final int AXIS_ONLY = 1; // bit 0: refresh(), the axis only

	private static final Object lock = new Object();
	private static int pending;
	private static Thread thread;
	private static volatile boolean drawing;
	private static volatile boolean sliderRunning;

	/** Queues the event that MainPanel holds now. */
	public static void redraw() {
		MainPanel mainPanel = MainPanel.getInstance();
		queue(1 << (mainPanel == null ? MainPanel.EVENT_RECOMPUTE : mainPanel.getEvent()));
	}

	/** Queues a rebuild of the current sheet's axis (its appearance changed). */
	public static void refresh() {
		queue(AXIS_ONLY);
	}

	public static boolean isDrawing() {
		return drawing;
	}

	public static boolean isSliderRunning() {
		return sliderRunning;
	}

	public static void setSliderRunning(boolean running) {
		sliderRunning = running;
	}

	private static void queue(int events) {
		synchronized (lock) {
			pending |= events;
			if (thread == null) {
				thread = new Thread(GraphRenderer::loop, "Graph Renderer");
				thread.setDaemon(true);
				thread.start();
			}
			lock.notifyAll();
		}
	}

	private static void loop() {
		while (true) {
			int events;
			try {
				synchronized (lock) {
					while (pending == 0) {
						lock.wait();
					}
					events = pending;
					pending = 0;
				}
			} catch (InterruptedException e) {
				return;
			}
			try {
				BigMath.setCancel(false);
				drawing = true;
				run(events);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				drawing = false;
			}
			synchronized (lock) {
				// work cut short by a newer request is done again with it
				if (BigMath.isCancel() && pending != 0) {
					pending |= events;
				}
			}
		}
	}

	private static boolean has(int events, int... codes) {
		for (int code : codes) {
			if ((events & (1 << code)) != 0) {
				return true;
			}
		}
		return false;
	}

	private static void run(int events) {
		GraphManager manager = GraphManager.getInstance();
		MainPanel mainPanel = MainPanel.getInstance();
		Sheet sheet = manager.getCurrentSheet();
		EquationPanel currentPanel = manager.getCurrentEqPanel();
		Graph current = manager.getCurrentGraph();
		if (events == AXIS_ONLY) {
			sheet.update();
			Sheet.render();
			return;
		}

		boolean all = has(events, MainPanel.EVENT_RECOMPUTE, MainPanel.EVENT_SHEET_ENTER, MainPanel.EVENT_SHEET_NO_AXIS);
		boolean axis = has(events, MainPanel.EVENT_SHEET);
		boolean one = current != null && has(events, MainPanel.EVENT_KEYPRESS, MainPanel.EVENT_ENTER, MainPanel.EVENT_DRAW_SETUP);
		boolean addVariables = currentPanel != null && has(events, MainPanel.EVENT_ENTER, MainPanel.EVENT_SHEET_ENTER);

		if (one && !all && has(events, MainPanel.EVENT_KEYPRESS, MainPanel.EVENT_ENTER)) {
			boolean wasGraph = current.getDrawAttributes().isGraph();
			// a line that becomes or stops being a definition changes the results of all
			if (!wasGraph || detect(current) && !current.getDrawAttributes().isGraph()) {
				all = true;
			}
		} else if (one && has(events, MainPanel.EVENT_DRAW_SETUP) && !current.getDrawAttributes().isGraph()) {
			all = true;
		}

		List<Graph> graphs = new ArrayList<>();
		for (EquationPanel eqPanel : new ArrayList<>(manager.getEqPanels())) {
			Graph graph = (Graph) manager.get(eqPanel);
			if (graph == null) {
				continue;
			}
			DrawAttributes drawAtt = graph.getDrawAttributes();
			if (all) {
				detect(graph);
				graphs.add(graph);
			} else if (graph == current && one || axis && drawAtt.isGraph() && drawAtt.is3D() == sheet.is3D() && graph.usesAxisRange()) {
				graphs.add(graph);
			}
		}

		Statistics.start();
		mainPanel.initProgressBar(true, "Drawing...", Math.max(1, graphs.size()));
		Platform.runLater(() -> mainPanel.toggleRefresh(true)); // selected while drawing: a click cancels
		if (axis || has(events, 0)) {
			sheet.update();
		}
		if (all) {
			manager.calculateResults();
		}
		for (Graph graph : graphs) {
			if (BigMath.isCancel()) {
				break;
			}
			if (graph.getDrawAttributes().isGraph()) {
				graph.compute();
			} else {
				graph.detach();
			}
			mainPanel.progress();
		}
		if (addVariables) {
			Platform.runLater(() -> addEquationVariables(currentPanel));
		}
		if (currentPanel != null) { // its line shows what detect and the dialogs changed
			Platform.runLater(() -> mainPanel.updateEqPanel(currentPanel));
		}
		mainPanel.initProgressBar(false, "", 1);
		Statistics.stop();
		// after the FX tasks that progress() may have queued
		Platform.runLater(() -> Platform.runLater(() -> mainPanel.toggleRefresh(false)));
		Sheet.render();
	}

	/**
	 * Lets the graph's attributes follow its equation text; when its type changes, moves it to its
	 * sheet and updates its panel.
	 */
	private static boolean detect(Graph graph) {
		EquationPanel eqPanel = graph.getEqPanel();
		DrawAttributes drawAtt = graph.getDrawAttributes();
		if (!drawAtt.detect(eqPanel.getEqTextField(1).getText())) {
			return false;
		}
		if (drawAtt.isGraph()) {
			graph.setSheet(GraphManager.getInstance().getSheet(drawAtt.is2D() ? "0" : "1"));
		}
		Platform.runLater(() -> {
			if (GraphManager.getInstance().get(eqPanel) == null) { // removed meanwhile, e.g. by File > New
				return;
			}
			if (drawAtt.isGraph()) { // a variable or function leaves the shown sheet as it is
				MainPanel.getInstance().syncSheet(eqPanel);
			}
			MainPanel.getInstance().updateEqPanel(eqPanel);
		});
		return true;
	}

	/**
	 * Inserts a definition line for each name the panel's equation uses but no line defines, each
	 * with its Graph, as the grapher inserts equations; on the FX thread.
	 */
	private static void addEquationVariables(EquationPanel eqPanel) {
		GraphManager manager = GraphManager.getInstance();
		EquationContainer.getInstance().addEquationVariables(eqPanel);
		for (EquationPanel panel : new ArrayList<>(manager.getEqPanels())) {
			if (manager.get(panel) == null) {
				DrawAttributes drawAtt = new DrawAttributes();
				drawAtt.setEquation1(panel.getEqTextField(1).getText());
				drawAtt.setGraphType(manager.getCurrentSheet().is3D() ? 1 : 0);
				drawAtt.applyGraphDefaults();
				manager.add(panel, new Graph(drawAtt.is2D() ? manager.getSheet2D() : manager.getSheet3D(), panel, drawAtt));
				MainPanel.getInstance().updateEqPanel(panel);
			}
		}
	}
}
