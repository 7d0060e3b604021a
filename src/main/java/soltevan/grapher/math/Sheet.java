/*
 * Keeps one view of the graphs as a lazily built Java 3D scene: a root holding background and
 * lights, then a view transform over the axis and a math transform over the graph group. Both
 * sheets share the static canvas, universe and `shown`. `initJava3DAndSheets` must run first,
 * since `show` and `update` do nothing while `universe` is null. `drag`, the wheel and the
 * rotation timer change `rotation` or `zoom` under the sheet's lock and then call `updateView`.
 * `captureImage` and `writeModel` export what the sheet holds, as an image or as STL.
 */
package soltevan.grapher.math;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ScrollEvent;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.View;
import org.jogamp.java3d.exp.swing.JCanvas3D;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.util.License;
import soltevan.grapher.MainPanel;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.CanvasPopup;

/**
 * One view of the graphs: sheet "0" is the 2D sheet (parallel projection, dragging pans), sheet
 * "1" the 3D sheet (perspective, dragging rotates). Both share one canvas; each has its own scene.
 * The graphs live in {@link #getGraphGroup()} in math coordinates, which a transform maps onto
 * the axis box.
 */
public class Sheet {

	/**
	 * DEFAULT is the tilted start rotation; the other modes set fixed rotations in `setViewMode`,
	 * and any drag on the 3D sheet returns to DEFAULT.
	 */
	public enum ViewMode {
		DEFAULT, FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM
	}

	/**
	 * `canvas` and `universe` are shared by both sheets; `shown` is the sheet whose root is
	 * attached to the universe, and `popupReady` makes `CanvasPopup.initPopup` run once.
	 */
	private static JCanvas3D canvas;
	private static SimpleUniverse universe;
	private static Sheet shown;
	private static boolean popupReady;

	private final boolean is3D;
	private final Axis axis;
	private BranchGroup root, axisGroup, graphGroup;
	private Background background;
	private TransformGroup viewGroup, mathGroup;
	/**
	 * Guarded by this sheet's monitor; the view transform applies it to points before the zoom
	 * scale.
	 */
	final Transform3D rotation = new Transform3D();
	/**
	 * Kept between 0.05 and 2 (3D) or 50 (2D) by the mouse wheel.
	 */
	private double zoom = 1;
	private ViewMode viewMode = ViewMode.DEFAULT;
	private final MouseZoomWheel mouseZoomWheel = new MouseZoomWheel();
	/**
	 * Null whenever the sheet is not turning; `setRotating` cancels it before starting another.
	 */
	private Timer rotator;

	/** Creates the sheet without its scene: Java 3D is loaded by the first use of the scene. */
	Sheet(boolean is3D) {
		this.is3D = is3D;
		axis = is3D ? new Axis(this) : new Axis2D(this);
		// Gives `rotation` its start value before any scene exists, so `updateView` has a valid
		// rotation once the scene is built.
		setDefaultRotation();
	}

	/**
	 * Idempotent: a non-null `root` means the scene is built. The view transform moves the axis
	 * and graphs together; the math transform below it moves only the graphs.
	 */
	private synchronized void createScene() {
		if (root != null) {
			return;
		}
		root = new BranchGroup();
		background = new Background();
		viewGroup = new TransformGroup();
		axisGroup = new BranchGroup();
		mathGroup = new TransformGroup();
		graphGroup = new BranchGroup();
		BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000);
		// `show` detaches this root from the universe when the other sheet is shown; without this
		// capability the detach would fail on a live branch.
		root.setCapability(BranchGroup.ALLOW_DETACH);
		// `updateBackground` sets the colour after the scene is live.
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(bounds);
		root.addChild(background);
		// One ambient light and two directional lights from roughly opposite sides; bounds of
		// radius 1000 about the origin cover the whole scene.
		AmbientLight ambient = new AmbientLight(new Color3f(.4f, .4f, .4f));
		ambient.setInfluencingBounds(bounds);
		root.addChild(ambient);
		DirectionalLight light = new DirectionalLight(new Color3f(.8f, .8f, .8f), new Vector3f(-1, -1, -2));
		light.setInfluencingBounds(bounds);
		root.addChild(light);
		light = new DirectionalLight(new Color3f(.3f, .3f, .3f), new Vector3f(1, 1, -.5f));
		light.setInfluencingBounds(bounds);
		root.addChild(light);
		// `updateView` and `update` replace these transforms while the scene is live.
		viewGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		mathGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		// `axis.build`, the graphs and `writeTriangles` add, remove and read children of these
		// groups after they are live.
		for (Group g : new Group[] { axisGroup, graphGroup }) {
			g.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			g.setCapability(Group.ALLOW_CHILDREN_WRITE);
			g.setCapability(Group.ALLOW_CHILDREN_READ);
		}
		root.addChild(viewGroup);
		viewGroup.addChild(axisGroup);
		viewGroup.addChild(mathGroup);
		mathGroup.addChild(graphGroup);
	}

	/** The lightweight canvas, created on first use; its size is kept at least 1 x 1. */
	public static synchronized Component getCanvas() {
		if (canvas == null) {
			canvas = new JCanvas3D() {
				private static final long serialVersionUID = 1L;

				@Override
				public void setBounds(int x, int y, int width, int height) {
					// A width or height of 0 is raised to 1; `viewScale` treats a size of 1 as
					// unknown and then uses a fit of 1.
					super.setBounds(x, y, Math.max(width, 1), Math.max(height, 1));
				}
			};
			MouseAdapter mouse = new MouseAdapter() {
				// The pointer position from the last event, so `drag` gets pixel deltas.
				// `mousePressed` resets it so a new drag does not jump.
				private int lastX, lastY;

				@Override
				public void mousePressed(MouseEvent e) {
					lastX = e.getX();
					lastY = e.getY();
					if (SwingUtilities.isRightMouseButton(e)) {
						// Mouse events arrive on the AWT event thread, while the popup is JavaFX
						// and must be handled on the FX thread.
						Platform.runLater(() -> {
							if (!popupReady) {
								CanvasPopup.initPopup();
								popupReady = true;
							}
							CanvasPopup.popup(e);
						});
					} else {
						Platform.runLater(CanvasPopup::hide);
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					// `shown` is read once into a local because another thread may switch sheets
					// meanwhile.
					Sheet sheet = shown;
					if (sheet != null && SwingUtilities.isLeftMouseButton(e)) {
						sheet.drag(e.getX() - lastX, e.getY() - lastY);
					}
					lastX = e.getX();
					lastY = e.getY();
				}
			};
			canvas.addMouseListener(mouse);
			canvas.addMouseMotionListener(mouse);
			canvas.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					Sheet sheet = shown;
					if (sheet != null) {
						sheet.updateView();
					}
				}
			});
		}
		return canvas;
	}

	/**
	 * Builds the universe on the canvas (which must already have its parent) and shows the current
	 * sheet.
	 */
	public static void initJava3DAndSheets() {
		getCanvas();
		synchronized (Sheet.class) {
			// The universe renders into the offscreen Canvas3D behind the lightweight canvas; the
			// same buffer is what `captureImage` copies.
			universe = new SimpleUniverse(canvas.getOffscreenCanvas3D());
			universe.getViewingPlatform().setNominalViewingTransform();
			View view = universe.getViewer().getView();
			// Geometry nearer than 0.05 or farther than 20 from the eye is clipped.
			view.setFrontClipDistance(.05);
			view.setBackClipDistance(20);
			view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		}
		GraphManager manager = GraphManager.getInstance();
		// Each sheet gets its axis built now, since `update` did nothing before the universe
		// existed.
		for (Sheet sheet : manager.getSheets()) {
			sheet.update();
		}
		show(manager.getCurrentSheet());
	}

	/** Shows sheet i ("0" 2D, "1" 3D) on the canvas. */
	public static void switchSheet(int i) {
		// Sheets are named by their index as a string, so 0 gives "0".
		Sheet sheet = GraphManager.getInstance().getSheet(i + "");
		show(sheet);
		// The toolbar is told whether the 2D sheet is shown.
		Platform.runLater(() -> MainPanel.getInstance().updateToolbarButtons(!sheet.is3D));
	}

	/**
	 * Returns without change when the universe is not built yet, the sheet is null, or it is
	 * already shown. The old root is detached before the new one is attached, so one scene at most
	 * is live.
	 */
	private static synchronized void show(Sheet sheet) {
		if (universe == null || sheet == null || sheet == shown) {
			return;
		}
		if (shown != null) {
			universe.getLocale().removeBranchGraph(shown.root);
		}
		sheet.createScene();
		View view = universe.getViewer().getView();
		view.setProjectionPolicy(sheet.is3D ? View.PERSPECTIVE_PROJECTION : View.PARALLEL_PROJECTION);
		sheet.updateView();
		universe.addBranchGraph(sheet.root);
		shown = sheet;
	}

	/** Applies the background colours and has the shown scene rendered again. */
	public static void render() {
		GraphManager manager = GraphManager.getInstance();
		// Null before the grapher is set up; nothing is rendered then.
		if (manager == null) {
			return;
		}
		for (Sheet sheet : manager.getSheets()) {
			sheet.updateBackground();
		}
		// Locked on the class because `universe` is assigned under the same lock.
		synchronized (Sheet.class) {
			if (universe != null) {
				universe.getViewer().getView().repaint();
			}
		}
	}

	/** Rebuilds the axis and maps the axis ranges onto the axis box. */
	synchronized void update() {
		if (universe == null) {
			return;
		}
		createScene();
		axis.build(axisGroup);
		AxisAttributes att = axis.getAxisAttributes();
		Transform3D t = new Transform3D();
		double[] scale = new double[3];
		double[] move = new double[3];
		for (int i = 0; i < (is3D ? 3 : 2); i++) {
			double from = att.getFrom(i).doubleValue(), to = att.getTo(i).doubleValue();
			double h = axis.getHalfSize(i);
			scale[i] = to > from ? 2 * h / (to - from) : 1;
			move[i] = -h - from * scale[i];
		}
		// The 2D sheet leaves z unscaled; its move stays 0 because the loop covers only x and y.
		if (!is3D) {
			scale[2] = 1;
		}
		t.setScale(new Vector3d(scale));
		t.setTranslation(new Vector3d(move));
		mathGroup.setTransform(t);
		updateBackground();
	}

	private void updateBackground() {
		Color3f c = axis.getAxisAttributes().getBackgroundColor();
		// `background` is null until `createScene` has run, and a null colour leaves the current
		// one.
		if (c != null && background != null) {
			background.setColor(c);
		}
	}

	/** Sets the view transform: zoom (fitted to the canvas) and rotation. */
	private synchronized void updateView() {
		// Before the scene exists there is nothing to set; `show` calls this again after
		// `createScene`.
		if (viewGroup == null) {
			return;
		}
		Transform3D t = new Transform3D();
		// The scale is set first and the rotation multiplied after it, so points are rotated and
		// then scaled.
		t.setScale(viewScale());
		t.mul(rotation);
		viewGroup.setTransform(t);
	}

	/** The view's scale: the zoom, fitted to the canvas. */
	private double viewScale() {
		double fit = 1;
		if (canvas != null && canvas.getWidth() > 1 && canvas.getHeight() > 1) {
			// Example: an 800 x 400 canvas gives a fit of 0.5; a canvas taller than it is wide
			// gives 1.
			fit = Math.min(1, canvas.getHeight() / (double) canvas.getWidth());
		}
		return zoom * fit;
	}

	private void setDefaultRotation() {
		rotation.setIdentity();
		if (is3D) {
			// The product Rx(-60) * Rz(37.5) turns points 37.5 degrees about z and then tilts them
			// by -60 degrees about x; the 2D sheet keeps the identity.
			rotation.rotX(Math.toRadians(-60));
			rotation.mul(rotZ(37.5));
		}
	}

	private static Transform3D rotZ(double degrees) {
		Transform3D t = new Transform3D();
		t.rotZ(Math.toRadians(degrees));
		return t;
	}

	private static Transform3D rotX(double degrees) {
		Transform3D t = new Transform3D();
		t.rotX(Math.toRadians(degrees));
		return t;
	}

	/** Turns the 3D sheet, or moves the 2D sheet's axis ranges with the pointer (pixels). */
	void drag(int dx, int dy) {
		synchronized (this) {
			if (is3D) {
				if (viewMode != ViewMode.DEFAULT) {
					viewMode = ViewMode.DEFAULT;
					clearViewButtons();
				}
				// horizontal: turn about the z axis; vertical: tilt about the screen's x axis
				rotation.mul(rotZ(dx * .5));
				Transform3D t = rotX(dy * .5);
				t.mul(rotation);
				rotation.set(t);
			} else { // the canvas is 2 units wide; the axis box is mapped onto it by the view
				Vector3d v = new Vector3d(-dx, dy, 0);
				// Pixels become canvas units: with width 800, view scale 0.5 and dx 40, v.x = -40
				// * 2 / 800 / 0.5 = -0.2. The x delta is negated so the content follows the
				// pointer; y is not, because screen y grows downward.
				v.scale(2.0 / (canvas == null ? 1 : Math.max(1, canvas.getWidth())) / viewScale());
				Transform3D back = new Transform3D(rotation);
				// Undoes any `rotateView` turn, so the delta is taken along the axis box's own
				// directions.
				back.invert();
				back.transform(v);
				AxisAttributes att = axis.getAxisAttributes();
				for (int i = 0; i < 2; i++) {
					BigDecimal from = att.getFrom(i), to = att.getTo(i), range = to.subtract(from);
					// Canvas units become axis units: v.x -0.2 with range 20 and half size 1 gives
					// d = -2, so -10..10 becomes -12..8.
					BigDecimal d = BigDecimal.valueOf((i == 0 ? v.x : v.y) * range.doubleValue() / (2 * axis.getHalfSize(i)));
					// Keeps four significant digits of the range: a range of 20 gives a scale of 3
					// - 1 = 2 decimal places.
					d = d.setScale(3 - (int) Math.floor(Math.log10(range.doubleValue())), RoundingMode.HALF_UP);
					att.setFrom(i, from.add(d), false, false);
					att.setTo(i, to.add(d), false, false);
				}
				// The ranges changed rather than the view, so the axis dialog is refreshed and the
				// graphs that use the axis range are redrawn, on the FX thread.
				Platform.runLater(() -> {
					AxisSetup.getInstance().update();
					MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
				});
				return;
			}
		}
		updateView();
	}

	private static void clearViewButtons() {
		Platform.runLater(() -> {
			if (MainPanel.getInstance() != null) {
				MainPanel.getInstance().clearViewButtonSelection();
			}
		});
	}

	/**
	 * Stops the rotation timer, then restores zoom 1 and the default rotation.
	 */
	public synchronized void resetView() {
		setRotating(false);
		zoom = 1;
		viewMode = ViewMode.DEFAULT;
		setDefaultRotation();
		updateView();
		clearViewButtons();
	}

	public synchronized void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
		switch (viewMode) {
		// The identity looks straight down the z axis.
		case TOP:
			rotation.setIdentity();
			break;
		case BOTTOM:
			rotation.set(rotX(180));
			break;
		case DEFAULT:
			setDefaultRotation();
			break;
		default:
			// A tilt of -90 degrees about x is followed by a turn about z: 0 degrees for FRONT,
			// 180 for BACK, 90 for LEFT and -90 for RIGHT.
			rotation.set(rotX(-90));
			rotation.mul(rotZ(viewMode == ViewMode.BACK ? 180 : viewMode == ViewMode.LEFT ? 90 : viewMode == ViewMode.RIGHT ? -90 : 0));
		}
		updateView();
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	/** Turns the view 90 degrees about the line of sight. */
	public synchronized void rotateView() {
		// Rz is multiplied on the left, so the turn is about the screen's line of sight rather
		// than the graphs' z axis.
		Transform3D t = rotZ(90);
		t.mul(rotation);
		rotation.set(t);
		updateView();
	}

	/** Starts or stops turning the sheet about its z axis. */
	public synchronized void setRotating(boolean rotating) {
		if (rotator != null) {
			rotator.cancel();
			rotator = null;
		}
		if (rotating) {
			// A daemon timer adds 1 degree every 40 ms, 25 degrees a second, so a full turn takes
			// about 14.4 seconds.
			rotator = new Timer("Sheet rotation", true);
			rotator.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (Sheet.this) {
						rotation.mul(rotZ(1));
					}
					// Called outside the sheet's lock; `updateView` takes that lock itself.
					updateView();
				}
			}, 0, 40);
		}
	}

	public MouseZoomWheel getMouseZoomWheel() {
		return mouseZoomWheel;
	}

	/** Zooms the view in or out with the mouse wheel. */
	public class MouseZoomWheel {
		public void doProcess(ScrollEvent e) {
			if (e.getDeltaY() == 0) {
				return;
			}
			synchronized (Sheet.this) {
				// Only the sign of the delta counts: each event multiplies or divides by 1.1.
				// Example: eight steps in from 1 give about 2.14, which the 3D sheet clamps to 2.
				zoom *= e.getDeltaY() > 0 ? 1.1 : 1 / 1.1;
				zoom = Math.max(.05, Math.min(zoom, is3D ? 2 : 50));
			}
			updateView();
		}
	}

	public boolean is3D() {
		return is3D;
	}

	public Axis getAxis() {
		return axis;
	}

	/** The group the graphs add their geometry to, in math coordinates. */
	public BranchGroup getGraphGroup() {
		// Builds the scene if needed, so graphs can add geometry before the sheet is ever shown.
		createScene();
		return graphGroup;
	}

	private static BufferedImage captureImage() {
		// Returns null when there is no canvas, no offscreen buffer or no image in it.
		Canvas3D c = canvas == null ? null : canvas.getOffscreenCanvas3D();
		ImageComponent2D buffer = c == null ? null : c.getOffScreenBuffer();
		BufferedImage src = buffer == null ? null : buffer.getImage();
		if (src == null) {
			return null;
		}
		// The buffer is copied into an RGB image, so any alpha is dropped.
		BufferedImage image = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return image;
	}

	/** Copies, saves (PNG) or prints the canvas image, by feature; call on the FX thread. */
	public static void caputureScreenshot(License.Feature feature) {
		// Returns early when the licence check for this feature fails.
		if (License.isLimitedEdition(feature, true)) {
			return;
		}
		BufferedImage image = captureImage();
		if (image == null) {
			return;
		}
		try {
			switch (feature) {
			case COPY_GRAPH:
				ClipboardContent content = new ClipboardContent();
				content.putImage(SwingFXUtils.toFXImage(image, null));
				Clipboard.getSystemClipboard().setContent(content);
				break;
			case SAVE_GRAPH:
				File file = MainPanel.getInstance().showFileChooser(true, "png", "PNG Image");
				if (file != null) {
					ImageIO.write(image, "png", file);
				}
				break;
			case PRINT_GRAPH:
				// `printDialog` blocks its caller, so printing runs on its own thread rather than
				// on the FX thread.
				new Thread(() -> print(image), "Print").start();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			soltevan.calculator.util.Util.reportError(e);
		}
	}

	private static void print(BufferedImage image) {
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			if (job.printDialog()) {
				soltevan.calculator.util.Util.printImage(image, job, null);
			}
		} catch (Exception e) {
			soltevan.calculator.util.Util.reportError(e);
		}
	}

	/**
	 * Writes the triangles of the current sheet's graphs to an ASCII STL file the user picks; call on
	 * the FX thread.
	 */
	public static void saveModel() {
		if (License.isLimitedEdition(License.Feature.SAVE_MODEL, true)) {
			return;
		}
		File file = MainPanel.getInstance().showFileChooser(true, "stl", "STL Model");
		if (file == null) {
			return;
		}
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			writeModel(GraphManager.getInstance().getCurrentSheet(), out);
		} catch (Exception e) {
			e.printStackTrace();
			soltevan.calculator.util.Util.reportError(e);
		}
	}

	/**
	 * Writes the sheet's triangles, in the graphs' own (math) coordinates, as an STL solid; a line
	 * becomes a strip as wide as 1/200 of the shortest axis range.
	 */
	static void writeModel(Sheet sheet, PrintWriter out) {
		AxisAttributes att = sheet.getAxis().getAxisAttributes();
		double width = Double.MAX_VALUE;
		for (int i = 0; i < (sheet.is3D() ? 3 : 2); i++) {
			// Example: 2D ranges of 20 and 10 give 0.1 and 0.05, so the strip width is 0.05.
			width = Math.min(width, Math.abs(att.getTo(i).doubleValue() - att.getFrom(i).doubleValue()) / 200);
		}
		out.println("solid graph");
		// Starts below the math transform with the identity, so the vertices stay in math
		// coordinates.
		writeTriangles(sheet.getGraphGroup(), new Transform3D(), width, out);
		out.println("endsolid graph");
	}

	private static void writeTriangles(Node node, Transform3D t, double width, PrintWriter out) {
		try {
			if (node instanceof TransformGroup) {
				Transform3D local = new Transform3D();
				((TransformGroup) node).getTransform(local);
				// The transform is copied before multiplying, so sibling branches do not receive
				// this group's transform.
				t = new Transform3D(t);
				t.mul(local);
			}
			if (node instanceof Group) {
				Group group = (Group) node;
				for (int i = 0; i < group.numChildren(); i++) {
					writeTriangles(group.getChild(i), t, width, out);
				}
			} else if (node instanceof Shape3D) {
				Shape3D shape = (Shape3D) node;
				for (int i = 0; i < shape.numGeometries(); i++) {
					Geometry g = shape.getGeometry(i);
					// Only triangle, indexed triangle, triangle strip and line geometry is
					// written; any other geometry is left out.
					if (g instanceof TriangleArray || g instanceof IndexedTriangleArray || g instanceof TriangleStripArray || g instanceof LineArray) {
						writeTriangles((GeometryArray) g, t, width, out);
					}
				}
			}
		} catch (RuntimeException e) { // a node without read capabilities is skipped
			System.err.println("saveModel: " + e);
		}
	}

	private static void writeTriangles(GeometryArray g, Transform3D t, double width, PrintWriter out) {
		Point3d[] p = coordinates(g);
		int[] index;
		if (g instanceof IndexedGeometryArray) {
			IndexedGeometryArray ig = (IndexedGeometryArray) g;
			index = new int[ig.getValidIndexCount()];
			ig.getCoordinateIndices(ig.getInitialIndexIndex(), index);
		} else {
			boolean byRef = (g.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0;
			// Arrays held by reference start at their initial coordinate index; copied arrays
			// start at their initial vertex index.
			int first = byRef ? g.getInitialCoordIndex() : g.getInitialVertexIndex();
			int[] counts = { g.getValidVertexCount() };
			if (g instanceof TriangleStripArray) {
				counts = new int[((TriangleStripArray) g).getNumStrips()];
				((TriangleStripArray) g).getStripVertexCounts(counts);
			}
			int n = 0;
			for (int c : counts) {
				// A strip of c vertices gives c - 2 triangles of three indices each; shorter
				// strips give none.
				n += g instanceof TriangleStripArray ? Math.max(0, c - 2) * 3 : c;
			}
			index = new int[n];
			n = 0;
			for (int c : counts) {
				if (g instanceof TriangleStripArray) {
					// The winding alternates so every triangle keeps the strip's orientation.
					// Example: c = 5 gives (0,1,2), (1,3,2) and (2,3,4).
					for (int k = 0; k + 2 < c; k++) {
						boolean even = k % 2 == 0;
						index[n++] = first + k;
						index[n++] = first + k + (even ? 1 : 2);
						index[n++] = first + k + (even ? 2 : 1);
					}
				} else {
					for (int k = 0; k < c; k++) {
						index[n++] = first + k;
					}
				}
				// Strips lie one after another in the vertex list.
				first += c;
			}
		}
		for (Point3d q : p) {
			// `coordinates` always builds new points, so transforming them in place leaves the
			// geometry unchanged.
			t.transform(q);
		}
		if (g instanceof LineArray) { // each segment becomes two triangles across it, width / 2 to each side
			List<Point3d> strips = new ArrayList<>();
			for (int i = 0; i + 1 < index.length; i += 2) {
				Point3d p0 = p[index[i]], p1 = p[index[i + 1]];
				Vector3d d = new Vector3d(), s = new Vector3d();
				d.sub(p1, p0);
				// The cross product is taken with z unless the segment runs nearly along z, where
				// x is used instead. A zero-length segment gives a zero side vector and is
				// skipped.
				s.cross(d, Math.abs(d.z) < .9 * d.length() ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0));
				if (s.length() > 0) {
					s.scale(width / 2 / s.length());
					Point3d[] c = { new Point3d(p0), new Point3d(p1), new Point3d(p1), new Point3d(p0) };
					c[0].sub(s);
					c[1].sub(s);
					c[2].add(s);
					c[3].add(s);
					// The quad c0 c1 c2 c3 is split along its diagonal c0 c2 into two triangles.
					Collections.addAll(strips, c[0], c[1], c[2], c[0], c[2], c[3]);
				}
			}
			p = strips.toArray(new Point3d[0]);
			index = IntStream.range(0, p.length).toArray();
		}
		Vector3d a = new Vector3d(), b = new Vector3d(), n = new Vector3d();
		for (int i = 0; i + 2 < index.length; i += 3) {
			Point3d p0 = p[index[i]], p1 = p[index[i + 1]], p2 = p[index[i + 2]];
			a.sub(p1, p0);
			b.sub(p2, p0);
			n.cross(a, b);
			// A degenerate triangle keeps a zero normal instead of being normalized.
			if (n.length() > 0) {
				n.normalize();
			}
			// `Locale.ROOT` keeps a point as the decimal separator in every locale.
			out.printf(Locale.ROOT, "facet normal %e %e %e%n outer loop%n", n.x, n.y, n.z);
			for (Point3d q : new Point3d[] { p0, p1, p2 }) {
				out.printf(Locale.ROOT, "  vertex %e %e %e%n", q.x, q.y, q.z);
			}
			out.println(" endloop\nendfacet");
		}
	}

	private static Point3d[] coordinates(GeometryArray g) {
		float[] f = null;
		double[] d = null;
		// Data held by reference is read from its float array, or else its double array; otherwise
		// every vertex is copied into a new float array.
		if ((g.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0) {
			f = g.getCoordRefFloat();
			d = f == null ? g.getCoordRefDouble() : null;
		} else {
			f = new float[3 * g.getVertexCount()];
			g.getCoordinates(0, f);
		}
		// When neither array is set, the result is empty and no triangles are written.
		Point3d[] p = new Point3d[f != null ? f.length / 3 : d != null ? d.length / 3 : 0];
		for (int i = 0; i < p.length; i++) {
			p[i] = f != null ? new Point3d(f[3 * i], f[3 * i + 1], f[3 * i + 2]) : new Point3d(d[3 * i], d[3 * i + 1], d[3 * i + 2]);
		}
		return p;
	}
}
