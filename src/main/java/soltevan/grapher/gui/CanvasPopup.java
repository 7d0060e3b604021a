/*
 * Builds and shows the right-click menu of the graph canvas, whose three radio groups pick the
 * background color, a colorful or grey axis theme, and a surround, center or simple center axis.
 * initPopup must run before popup or any action, because every menu item is a static field that it
 * creates. popup copies the radio states from the current sheet's axis attributes and then shows
 * the menu. Each action writes the choice back to those attributes, recolors both axis appearances
 * from the selected radios in applyTheme, then refreshes the axis setup panel and redraws.
 */
package soltevan.grapher.gui;

import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Bounds;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import org.jogamp.vecmath.Color3f;

import soltevan.grapher.MainPanel;
import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

public class CanvasPopup {

	
	/**
	 * One menu is shared by the whole application, and initPopup appends its items to it, so
	 * calling initPopup twice would add every item again.
	 */
	private static final ContextMenu popup = new ContextMenu();
	private static RadioMenuItem blackBackgroundMenuItem,whiteBackgroundMenuItem;
	private static RadioMenuItem colorfulMenuItem,greyMenuItem;
	private static RadioMenuItem surroundAxisMenuItem,centerAxisMenuItem,simpleAxisMenuItem;
	
	
	public static void initPopup() {
		
		// background color
		
		blackBackgroundMenuItem = new RadioMenuItem("Black background");
		// Only the background changes here; the axis appearance is not reset, so applyTheme just
		// picks the grey shade that suits the new background when the grey theme is selected.
		blackBackgroundMenuItem.setOnAction(e -> {
			GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().setBackgroundColor(new Color3f(0f,0f,0f));
			applyTheme();
			});
	
		popup.getItems().add(blackBackgroundMenuItem);

		whiteBackgroundMenuItem = new RadioMenuItem("White background");
		whiteBackgroundMenuItem.setOnAction(e -> {
			GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().setBackgroundColor(new Color3f(1f,1f,1f));
			applyTheme();
			});
	
		popup.getItems().add(whiteBackgroundMenuItem);
	
		groupTogether(blackBackgroundMenuItem,whiteBackgroundMenuItem);
		popup.getItems().add(new SeparatorMenuItem());
		
		// axis theme
		
		colorfulMenuItem = new RadioMenuItem("Colorful Axis");
		// Theme and type actions both begin with resetAndApplyAxisAttributes, so the current type
		// flags are laid on a reset appearance before applyTheme recolors it.
		colorfulMenuItem.setOnAction(e -> {
			resetAndApplyAxisAttributes();
			applyTheme();
			});
	
		popup.getItems().add(colorfulMenuItem);
		
		greyMenuItem = new RadioMenuItem("Grey Axis");
		greyMenuItem.setOnAction(e -> {
			resetAndApplyAxisAttributes();
			applyTheme();
			});
		
		popup.getItems().add(greyMenuItem);
		
		groupTogether(colorfulMenuItem,greyMenuItem);
		popup.getItems().add(new SeparatorMenuItem());
		
		// axis type
		
		surroundAxisMenuItem = new RadioMenuItem("Surround Axis");
		surroundAxisMenuItem.setOnAction(e -> {
			resetAndApplyAxisAttributes();
			applyTheme();
			});
		
		popup.getItems().add(surroundAxisMenuItem);
		
		centerAxisMenuItem = new RadioMenuItem("Center Axis");
		centerAxisMenuItem.setOnAction(e -> {
			resetAndApplyAxisAttributes();
			applyTheme();
			});
		
		popup.getItems().add(centerAxisMenuItem);	
		
		simpleAxisMenuItem = new RadioMenuItem("Simple Center Axis");
		simpleAxisMenuItem.setOnAction(e -> {
			resetAndApplyAxisAttributes();
			applyTheme();
			});
		
		popup.getItems().add(simpleAxisMenuItem);	
		
		groupTogether(surroundAxisMenuItem,centerAxisMenuItem,simpleAxisMenuItem);
	}

	/**
	 * A fresh ToggleGroup per call makes the given items exclusive among themselves only, so each
	 * of the three groups keeps its own selection.
	 */
	private static void groupTogether(RadioMenuItem...  menus) {
		ToggleGroup bg = new ToggleGroup();
		for(RadioMenuItem menu : menus) {
			menu.setToggleGroup(bg);
		}
		
	}

	public static void popup(MouseEvent e) {
			
		// The java.awt MouseEvent comes from the Swing side, and JavaFX controls may only be
		// touched on the JavaFX Application Thread, so all the work runs through runLater.
		Platform.runLater(() -> {
			
			AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
			
			// Only an exact (1,1,1) background counts as white; any other color, such as a mid
			// grey, selects the black item.
			boolean isBackgroundWhite = isWhiteBackground(axisAttributes);
			blackBackgroundMenuItem.setSelected(!isBackgroundWhite);
			whiteBackgroundMenuItem.setSelected(isBackgroundWhite);
			
			// The theme is read from whichever appearance is active, and this must follow the
			// background radios above, because isGreyAxis compares against the grey shade for the
			// background that is now selected.
			AxisAppearance axisAppearance = axisAttributes.isCenterAxis() ? 
					axisAttributes.getCenterAxisAppearance() : 
					axisAttributes.getSurroundAxisAppearance();
			boolean isGreyTheme = isGreyAxis(axisAppearance);
			colorfulMenuItem.setSelected(!isGreyTheme);
			greyMenuItem.setSelected(isGreyTheme);
			
			SwingNode node = MainPanel.getInstance().getSwingNode();
			// e.getX and e.getY are relative to the canvas, so they are offset by the SwingNode's
			// top-left corner on screen to open the menu at the click.
			Bounds boundsInScreen = node.localToScreen(node.getBoundsInLocal());
			popup.show(node,boundsInScreen.getMinX() + e.getX(),
					boundsInScreen.getMinY() + e.getY());
			
			// Simple center axis has no flag of its own: a center axis with both grids and tick
			// labels hidden shows as simple, and any other center axis shows as center.
			if(axisAttributes.isSurroundAxis()) {
				surroundAxisMenuItem.setSelected(true);
			}
			else if (!axisAppearance.isShowGrids() && !axisAppearance.isShowTickLabels()) {
				simpleAxisMenuItem.setSelected(true);
			} else {
				centerAxisMenuItem.setSelected(true);	
			}
					
		});
	}

	public static void hide() {
		Platform.runLater(popup::hide);
	}
	
	/**
	 * Both appearances are recolored, not only the active one, so a later switch between surround
	 * and center keeps the theme.
	 */
	private static void applyTheme() {
		
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		applyTheme(axisAttributes.getSurroundAxisAppearance());
		applyTheme(axisAttributes.getCenterAxisAppearance());
		updateGUIAndRedraw();
		
	}

	private static void applyTheme(AxisAppearance axisAppearance) {
		
		// Colors come from the radio selection rather than the stored attributes, so the selection
		// is what decides the result here.
		boolean isWhiteBackground = whiteBackgroundMenuItem.isSelected();
		boolean isGreyTheme = greyMenuItem.isSelected();
		
		Color3f grid = AxisAppearance.GREY;
		Color3f labelZ,labelY,labelX;
		Color3f axisZ,axisY,axisX;
		
		// The grey theme paints all axes and labels in one shade, and the colorful theme uses red,
		// green and blue for X, Y and Z; grids are GREY in both.
		if(isGreyTheme) {
			
			Color3f greyColor = getGreyColor(isWhiteBackground);
			labelZ = greyColor;
			labelY = greyColor;
			labelX = greyColor;
			axisZ = greyColor;
			axisY = greyColor;
			axisX = greyColor;
			
		} else {
		
			axisZ = labelZ = AxisAppearance.BLUE; 
			axisY = labelY = AxisAppearance.GREEN;
			axisX = labelX = AxisAppearance.RED;
			
		}
		
		axisAppearance.setGridColor(grid);
		axisAppearance.setAxisColorX(axisX);
		axisAppearance.setAxisColorY(axisY);
		axisAppearance.setAxisColorZ(axisZ);
		axisAppearance.setTickLabelColorX(labelX);
		axisAppearance.setTickLabelColorY(labelY);
		axisAppearance.setTickLabelColorZ(labelZ);
		
	}
	
	private static Color3f getGreyColor(boolean isWhiteBackground) {
		// Dark grey 0.10 on a white background and light grey 0.7 on black, so the axes stand out
		// from the background.
		float c = isWhiteBackground ? .10f : .7f;
		return new Color3f(c,c,c);
	}

	private static boolean isWhiteBackground(AxisAttributes axisAttributes) {
		return axisAttributes.getBackgroundColor().equals(new Color3f(1f,1f,1f));
	}

	private static boolean isGreyAxis(AxisAppearance axisAppearance) {
		
		Color3f grey = getGreyColor(whiteBackgroundMenuItem.isSelected());
		// True only when the grid is GREY and all six axis and label colors equal the shade for
		// the selected background; for example, axes painted 0.7 read as colorful if the white
		// radio is selected, because the check then expects 0.10.
		return axisAppearance.getGridColor().equals(AxisAppearance.GREY) &&
				axisAppearance.getAxisColorX().equals(grey) &&
				axisAppearance.getAxisColorY().equals(grey) &&
				axisAppearance.getAxisColorZ().equals(grey) &&
				axisAppearance.getTickLabelColorX().equals(grey) &&
				axisAppearance.getTickLabelColorY().equals(grey) &&
				axisAppearance.getTickLabelColorZ().equals(grey);
	}

	private static void resetAndApplyAxisAttributes() {
			
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		
		// The reset runs before the type flags are set, and every caller runs applyTheme
		// afterwards, so the reset colors are always replaced by the selected theme.
		axisAttributes.resetAppearance();
		
		// Surround and center are always set as opposites, so exactly one of them holds after any
		// theme or type action.
		if(surroundAxisMenuItem.isSelected()) {
			axisAttributes.setCenterAxis(false);
			axisAttributes.setSurroundAxis(true);
		} else {
			axisAttributes.setCenterAxis(true);
			axisAttributes.setSurroundAxis(false);
			// Simple is a center axis with grids and tick labels switched off, the same two flags
			// popup checks to recognize it.
			if(simpleAxisMenuItem.isSelected()) {
				AxisAppearance centerAxisAppearance = axisAttributes.getCenterAxisAppearance();
				centerAxisAppearance.setShowGrids(false);
				centerAxisAppearance.setShowTickLabels(false);
			}
		}
	}
	
	private static void updateGUIAndRedraw() {
		
		// The axis setup panel is refreshed from the changed attributes, a sheet-level event is
		// flagged, and the graph is redrawn.
		AxisSetup.getInstance().update();
		MainPanel.getInstance().setEvent(MainPanel.EVENT_SHEET);
		GraphRenderer.redraw();
		
	}
	
}
