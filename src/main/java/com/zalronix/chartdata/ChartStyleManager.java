/*
 * Holds one palette of colors for every chart element and switches it between a built-in dark set,
 * a built-in light set and custom edits. The constructor loads the dark set. setTheme reloads a
 * built-in set, or keeps the current colors for CUSTOM. Each color setter changes one color and
 * marks the theme CUSTOM. Every successful change then calls each registered listener, keyed by
 * name, with this manager, so the listener can read the new colors through the getters. Two static
 * helpers convert between Color and hex text.
 */
package com.zalronix.chartdata;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Theme Manager for Chart Styling 🎨
 * 
 * Features: - Multiple chart themes (Dark, Light, Custom) - Color management
 * for all chart elements - Dynamic theme switching - Color utilities for chart
 * rendering
 * 
 * 
 */
public class ChartStyleManager {

	// ==========================================
	// THEME TYPES
	// ==========================================

	public enum ChartTheme {
		/**
		 * CUSTOM has no palette of its own; it only marks that the current colors are kept or were
		 * edited.
		 */
		DARK, LIGHT, CUSTOM
	}

	/**
	 * Listener pour les changements de style
	 */
	@FunctionalInterface
	public interface StyleListener {
		/**
		 * Called after each applied theme change or accepted color change, with this manager as
		 * the argument. Exceptions thrown here are caught and logged, so the remaining listeners
		 * still run.
		 */
		void onStyleChanged(ChartStyleManager styleManager);
	}

	// ==========================================
	// CURRENT THEME
	// ==========================================

	private ChartTheme currentTheme = ChartTheme.DARK;

	// ==========================================
	// COLOR PALETTE
	// ==========================================

	// Background colors
	private Color backgroundColor;
	/**
	 * The constructor's applyDarkTheme fills every color field, and the setters reject null, so
	 * the getters return non-null colors from the start.
	 */
	private Color chartBackgroundColor;
	private Color axisBackgroundColor;

	// Candlestick colors
	private Color bullCandleColor; // Green
	private Color bearCandleColor; // Red
	private Color wickColor;
	private Color candleBorderColor;

	// Volume colors
	private Color bullVolumeColor;
	private Color bearVolumeColor;
	private Color neutralVolumeColor;

	// Grid colors
	private Color gridColor;

	// Axis colors
	private Color axisTextColor;
	private Color axisLabelBackgroundColor;

	// Bid/Ask line colors
	private Color bidLineColor;
	private Color askLineColor;
	private Color currentPriceLineColor;

	// Crosshair colors
	private Color crosshairLineColor;
	private Color crosshairLabelBackgroundColor;
	private Color crosshairLabelTextColor;

	// Info box colors (OHLC display)
	private Color infoBoxBackgroundColor;
	private Color infoBoxTextColor;
	private Color infoBoxBorderColor;

	// Drawing colors
	private Color trendLineColor;
	private Color horizontalLineColor;
	private Color verticalLineColor;
	private Color fibonacciLineColor;

	// ==========================================
	// LISTENERS
	// ==========================================

	private final Map<String, StyleListener> styleListeners = new HashMap<>();

	// ==========================================
	// CONSTRUCTOR
	// ==========================================

	public ChartStyleManager() {
		// Loads the dark palette without notifying anyone, since no listener can be registered
		// yet.
		applyDarkTheme();
		System.out.println("✅ ChartStyleManager created with Dark theme");
	}

	// ==========================================
	// THEME MANAGEMENT
	// ==========================================

	/**
	 * Change le thème actif
	 */
	public void setTheme(ChartTheme theme) {
		// theme must not be null: the field is updated first, and switching on null then throws
		// NullPointerException.
		this.currentTheme = theme;

		// DARK and LIGHT overwrite every color and discard custom edits made earlier. CUSTOM
		// changes nothing but the theme field.
		switch (theme) {
		case DARK:
			applyDarkTheme();
			break;
		case LIGHT:
			applyLightTheme();
			break;
		case CUSTOM:
			// Keep custom colors
			break;
		}

		// Listeners are notified on every call, even when the same theme was already active.
		notifyListeners();
		System.out.println("✅ Applied theme: " + theme);
	}

	/**
	 * Applique le thème sombre
	 */
	private void applyDarkTheme() {
		// Backgrounds
		backgroundColor = Color.rgb(28, 28, 30); // #1C1C1E
		// Like applyLightTheme, this sets all 26 color fields, so switching themes leaves no color
		// from the previous palette behind.
		chartBackgroundColor = Color.rgb(30, 30, 32); // #1E1E20
		axisBackgroundColor = Color.rgb(44, 44, 46); // #2C2C2E

		// Candlesticks
		bullCandleColor = Color.rgb(76, 175, 80); // Green #4CAF50
		bearCandleColor = Color.rgb(244, 67, 54); // Red #F44336
		wickColor = Color.rgb(200, 200, 200); // Light gray
		candleBorderColor = Color.rgb(220, 220, 220);

		// Volumes (semi-transparent)
		bullVolumeColor = Color.rgb(76, 175, 80, 0.3);
		// The volume colors reuse the candle RGB values at 0.3 opacity, so the bars are more
		// transparent than the candles.
		bearVolumeColor = Color.rgb(244, 67, 54, 0.3);
		neutralVolumeColor = Color.rgb(100, 100, 102, 0.3);

		// Grid
		gridColor = Color.rgb(60, 60, 62, 0.5); // Subtle

		// Axis
		axisTextColor = Color.rgb(200, 200, 200);
		axisLabelBackgroundColor = Color.rgb(44, 44, 46);

		// Bid/Ask lines
		bidLineColor = Color.rgb(244, 67, 54); // Red for bid
		askLineColor = Color.rgb(33, 150, 243); // Blue for ask
		currentPriceLineColor = Color.rgb(255, 193, 7); // Yellow

		// Crosshair
		crosshairLineColor = Color.rgb(149, 165, 166, 0.8);
		crosshairLabelBackgroundColor = Color.rgb(44, 44, 46);
		crosshairLabelTextColor = Color.WHITE;

		// Info box
		infoBoxBackgroundColor = Color.rgb(44, 44, 46, 0.9);
		infoBoxTextColor = Color.WHITE;
		infoBoxBorderColor = Color.rgb(60, 60, 62);

		// Drawing colors
		trendLineColor = Color.rgb(255, 235, 59); // Yellow
		horizontalLineColor = Color.rgb(0, 188, 212); // Cyan
		verticalLineColor = Color.rgb(233, 30, 99); // Pink
		fibonacciLineColor = Color.rgb(156, 39, 176); // Purple
	}

	/**
	 * Applique le thème clair
	 */
	private void applyLightTheme() {
		// Backgrounds
		backgroundColor = Color.rgb(255, 255, 255); // #FFFFFF
		// Fills the same fields as the dark palette, using darker text and line colors on
		// near-white backgrounds.
		chartBackgroundColor = Color.rgb(250, 250, 250); // #FAFAFA
		axisBackgroundColor = Color.rgb(240, 240, 240); // #F0F0F0

		// Candlesticks
		bullCandleColor = Color.rgb(34, 139, 34); // Forest Green
		bearCandleColor = Color.rgb(220, 20, 60); // Crimson
		wickColor = Color.rgb(100, 100, 100);
		candleBorderColor = Color.rgb(80, 80, 80);

		// Volumes
		bullVolumeColor = Color.rgb(34, 139, 34, 0.3);
		bearVolumeColor = Color.rgb(220, 20, 60, 0.3);
		neutralVolumeColor = Color.rgb(150, 150, 150, 0.3);

		// Grid
		gridColor = Color.rgb(200, 200, 200, 0.5);

		// Axis
		axisTextColor = Color.rgb(60, 60, 60);
		axisLabelBackgroundColor = Color.rgb(240, 240, 240);

		// Bid/Ask lines
		bidLineColor = Color.rgb(220, 20, 60); // Crimson
		askLineColor = Color.rgb(30, 144, 255); // Dodger blue
		currentPriceLineColor = Color.rgb(255, 165, 0); // Orange

		// Crosshair
		crosshairLineColor = Color.rgb(100, 100, 100, 0.8);
		crosshairLabelBackgroundColor = Color.rgb(240, 240, 240);
		crosshairLabelTextColor = Color.BLACK;

		// Info box
		infoBoxBackgroundColor = Color.rgb(240, 240, 240, 0.9);
		infoBoxTextColor = Color.BLACK;
		infoBoxBorderColor = Color.rgb(200, 200, 200);

		// Drawing colors
		trendLineColor = Color.rgb(255, 215, 0); // Gold
		horizontalLineColor = Color.rgb(0, 150, 136); // Teal
		verticalLineColor = Color.rgb(216, 27, 96); // Pink
		fibonacciLineColor = Color.rgb(142, 36, 170); // Purple
	}

	// ==========================================
	// COLOR GETTERS
	// ==========================================

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getChartBackgroundColor() {
		return chartBackgroundColor;
	}

	public Color getAxisBackgroundColor() {
		return axisBackgroundColor;
	}

	public Color getBullCandleColor() {
		return bullCandleColor;
	}

	public Color getBearCandleColor() {
		return bearCandleColor;
	}

	public Color getWickColor() {
		return wickColor;
	}

	public Color getCandleBorderColor() {
		return candleBorderColor;
	}

	public Color getBullVolumeColor() {
		return bullVolumeColor;
	}

	public Color getBearVolumeColor() {
		return bearVolumeColor;
	}

	public Color getNeutralVolumeColor() {
		return neutralVolumeColor;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public Color getAxisTextColor() {
		return axisTextColor;
	}

	public Color getAxisLabelBackgroundColor() {
		return axisLabelBackgroundColor;
	}

	public Color getBidLineColor() {
		return bidLineColor;
	}

	public Color getAskLineColor() {
		return askLineColor;
	}

	public Color getCurrentPriceLineColor() {
		return currentPriceLineColor;
	}

	public Color getCrosshairLineColor() {
		return crosshairLineColor;
	}

	public Color getCrosshairLabelBackgroundColor() {
		return crosshairLabelBackgroundColor;
	}

	public Color getCrosshairLabelTextColor() {
		return crosshairLabelTextColor;
	}

	public Color getInfoBoxBackgroundColor() {
		return infoBoxBackgroundColor;
	}

	public Color getInfoBoxTextColor() {
		return infoBoxTextColor;
	}

	public Color getInfoBoxBorderColor() {
		return infoBoxBorderColor;
	}

	public Color getTrendLineColor() {
		return trendLineColor;
	}

	public Color getHorizontalLineColor() {
		return horizontalLineColor;
	}

	public Color getVerticalLineColor() {
		return verticalLineColor;
	}

	public Color getFibonacciLineColor() {
		return fibonacciLineColor;
	}

	// ==========================================
	// COLOR SETTERS
	// ==========================================

	/**
	 * Définit les couleurs chandeliers
	 */
	public void setBullCandleColor(Color bullCandleColor) {
		// A null color is ignored entirely: no change, no theme switch and no notification. Any
		// accepted change marks the theme CUSTOM, so a later setTheme(DARK) or setTheme(LIGHT)
		// overwrites it.
		if (bullCandleColor != null) {
			this.bullCandleColor = bullCandleColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	public void setBearCandleColor(Color bearCandleColor) {
		if (bearCandleColor != null) {
			this.bearCandleColor = bearCandleColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	/**
	 * Définit la couleur de la grille
	 */
	public void setGridColor(Color gridColor) {
		if (gridColor != null) {
			this.gridColor = gridColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	/**
	 * Définit la couleur de fond
	 */
	public void setBackgroundColor(Color backgroundColor) {
		if (backgroundColor != null) {
			this.backgroundColor = backgroundColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	/**
	 * Couleur haussière
	 */
	public Color getBullishColor() {
		// Alias of getBullCandleColor. The matching setter goes through the same null check,
		// CUSTOM switch and notification.
		return bullCandleColor;
	}

	public void setBullishColor(Color color) {
		setBullCandleColor(color);
	}

	/**
	 * Couleur baissière
	 */
	public Color getBearishColor() {
		return bearCandleColor;
	}

	public void setBearishColor(Color color) {
		setBearCandleColor(color);
	}

	// ==========================================
	// LISTENERS
	// ==========================================

	/**
	 * Ajoute un listener pour les changements de style
	 */
	public void addListener(String name, StyleListener listener) {
		// Listeners are keyed by name, so adding under an existing name replaces the earlier
		// listener. A null name or listener is ignored.
		if (name != null && listener != null) {
			styleListeners.put(name, listener);
		}
	}

	/**
	 * Retire un listener
	 */
	public void removeListener(String name) {
		// Removing an unknown or null name has no effect.
		styleListeners.remove(name);
	}

	/**
	 * Notifie tous les listeners
	 */
	private void notifyListeners() {
		// HashMap iteration order is undefined, so listeners must not depend on being called
		// before or after one another.
		for (StyleListener listener : styleListeners.values()) {
			try {
				listener.onStyleChanged(this);
			} catch (Exception e) {
				// A failing listener is logged with its message, and the loop carries on with the
				// rest.
				System.err.println("⚠️ Error notifying style listener: " + e.getMessage());
			}
		}
	}

	// ==========================================
	// GETTERS
	// ==========================================

	public ChartTheme getCurrentTheme() {
		return currentTheme;
	}

	public boolean isDarkTheme() {
		return currentTheme == ChartTheme.DARK;
	}

	public boolean isLightTheme() {
		return currentTheme == ChartTheme.LIGHT;
	}

	public boolean isCustomTheme() {
		return currentTheme == ChartTheme.CUSTOM;
	}

	// ==========================================
	// UTILITY METHODS
	// ==========================================

	/**
	 * Convertit une couleur en hex string
	 */
	public static String colorToHex(Color color) {
		if (color == null)
			return "#000000";
		// Channels are scaled to 0-255 and truncated, and alpha is dropped. A red of 1.0 gives FF,
		// and a green of 0.5 gives 127.5, so 7F. A null color gives #000000.
		return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}

	/**
	 * Convertit un hex string en couleur
	 */
	public static Color hexToColor(String hex) {
		try {
			// Color.web accepts web color names and hex forms. Any input it rejects yields black
			// instead of an exception.
			return Color.web(hex);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	/**
	 * Affiche les couleurs actuelles (debug)
	 */
	public void printCurrentStyle() {
		// Prints the theme and four key colors as hex, for debugging.
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		System.out.println("🎨 ChartStyleManager - Current Style");
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		System.out.println("Theme: " + currentTheme);
		System.out.println("Bull Candle: " + colorToHex(bullCandleColor));
		System.out.println("Bear Candle: " + colorToHex(bearCandleColor));
		System.out.println("Background: " + colorToHex(backgroundColor));
		System.out.println("Grid: " + colorToHex(gridColor));
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
	}

	public void setForegroundColor(Color foregroundColor) {
		if (foregroundColor != null) {
			// The foreground color is stored as the axis text color. Like the other setters, this
			// ignores null, marks the theme CUSTOM and notifies listeners.
			this.axisTextColor = foregroundColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	public void setWickColor(Color wickColor) {
		if (wickColor != null) {
			this.wickColor = wickColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}

	public void setNeutralVolumeColor(Color neutralVolumeColor) {
		if (neutralVolumeColor != null) {
			this.neutralVolumeColor = neutralVolumeColor;
			this.currentTheme = ChartTheme.CUSTOM;
			notifyListeners();
		}
	}
}
