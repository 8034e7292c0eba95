/*
 * Coordinates drawing of a candlestick chart across separate, stacked JavaFX canvases: grid,
 * volumes and candles, plus optional time and price axis canvases, while the indicator and drawing
 * canvases are only cleared here. initialize stores the canvases and the style and timeframe
 * objects, builds one renderer for each non-null canvas from the current padding values, and
 * pushes the style colors into them. render must come after it; otherwise it only logs an error.
 * Each render call takes the visible candle list, price bounds, index range and step, derives the
 * plot area from the price canvas, and redraws each enabled layer in a fixed order, reading colors
 * afresh from the style manager. Both renderer construction and every draw read the padding
 * values, and every draw reads the visibility flags.
 */
package com.zalronix.chartdata;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Chart Render Coordinator with Axes Support 🎨
 * 
 * Handles:
 * ✅ TimeAxisRenderer (X-axis)
 * ✅ PriceAxisRenderer2 (Y-axis)
 * ✅ Layout padding for axes
 * 
 */
public class ChartRenderCoordinator {

	// ===== CANVAS LAYERS
	// =====
	private Canvas gridCanvas;
	/**
	 * These canvases, the grid one included, are the stacked layers handed in by initialize. The
	 * two axis canvases may be null, and any null layer is skipped when renderers are built and
	 * when layers are cleared.
	 */
	private Canvas volumesCanvas;
	private Canvas priceCanvas;
	private Canvas indicatorsCanvas;
	private Canvas drawingCanvas;
	private Canvas timeAxisCanvas;
	private Canvas priceAxisCanvas;

	// ===== RENDERERS
	// =====
	private GridRenderer gridRenderer;
	/**
	 * Each renderer is built in createRenderers only when its canvas is non-null, so callers of
	 * the getters below must expect null for layers that were not supplied.
	 */
	private VolumeRenderer volumeRenderer;
	private CandlestickRenderer candleRenderer;
	private TimeAxisRenderer xAxisRenderer;
	private PriceAxisRenderer2 yAxisRenderer;

	// ===== MANAGERS
	// =====
	private ChartStyleManager styleManager;
	/**
	 * Kept from initialize. The style manager is the color source both for applyStyleColors and
	 * for each per-frame draw. It may be null, in which case the draw methods use built-in
	 * fallback colors.
	 */
	private Timeframe timeframeManager;

	// ===== STATE
	// =====
	private boolean initialized = false;
	/**
	 * The show flags gate layers in render. initialized becomes true only at the end of
	 * initialize, and render refuses to draw while it is false.
	 */
	private boolean showGrid = true;
	private boolean showVolume = true;
	private boolean showCandles = true;

	// ===== LAYOUT PADDING =====
	private double topPadding = 0;
	/**
	 * Paddings are in pixels, and the setters clamp them to zero or more. Renderers receive
	 * paddings in their constructors, so changes made after initialize reach them only through the
	 * values passed on each draw call.
	 */
	private double leftPadding = 0;
	/**
	 * The right padding is subtracted from the price canvas width to get the plot width. For
	 * example, an 800 px canvas minus 70 leaves 730 px for grid, volumes and candles.
	 */
	private double rightPaddingForYAxis = 70; // Right side for Y-axis
	private double bottomPaddingForXAxis = 25; // Bottom space for X-axis

	// ===== FORMATTING
	// =====
	private DecimalFormat priceFormat = new DecimalFormat("#,###");

	// ==========================================
	// CONSTRUCTOR
	// ==========================================

	public ChartRenderCoordinator() {
		// Nothing can be drawn until initialize supplies canvases.
		System.out.println("✅ ChartRenderCoordinator created (with axes support)");
	}

	/**
	 * Initialise avec tous les canvas layers INCLUANT les axes
	 * 
	 * @param gridCanvas      Canvas pour la grille
	 * @param volumesCanvas   Canvas pour les volumes
	 * @param priceCanvas     Canvas pour les chandeliers
	 * @param indicatorsCanvas Canvas pour les indicateurs
	 * @param drawingCanvas   Canvas pour les outils de dessin
	 * @param timeAxisCanvas  Canvas pour l'axe du temps (optionnel)
	 * @param priceAxisCanvas Canvas pour l'axe des prix (optionnel)
	 * @param styleManager    Gestionnaire de styles
	 * @param timeframeManager Gestionnaire de timeframe
	 */
	public void initialize(
			Canvas gridCanvas,
			Canvas volumesCanvas,
			Canvas priceCanvas,
			Canvas indicatorsCanvas,
			Canvas drawingCanvas,
			Canvas timeAxisCanvas, // peut être null
			Canvas priceAxisCanvas, // peut être null
			ChartStyleManager styleManager,
			Timeframe timeframeManager) {

		// The fields are stored before createRenderers runs, because it reads them to decide which
		// renderers to build and which colors to apply.
		this.gridCanvas = gridCanvas;
		this.volumesCanvas = volumesCanvas;
		this.priceCanvas = priceCanvas;
		this.indicatorsCanvas = indicatorsCanvas;
		this.drawingCanvas = drawingCanvas;
		this.timeAxisCanvas = timeAxisCanvas;
		this.priceAxisCanvas = priceAxisCanvas;
		this.styleManager = styleManager;
		this.timeframeManager = timeframeManager;

		// Create renderers
		createRenderers();

		// Set last, so the flag is raised only once the renderers have been built.
		initialized = true;

		System.out.println("✅ ChartRenderCoordinator initialized (with axes)");
	}

	/**
	 * Version simplifiée SANS les axes
	 */
	public void initializeWithoutAxes(
			Canvas gridCanvas,
			Canvas volumesCanvas,
			Canvas priceCanvas,
			Canvas indicatorsCanvas,
			Canvas drawingCanvas,
			ChartStyleManager styleManager,
			Timeframe timeframeManager) {

		// Passes null for both axis canvases, so no axis renderers are created and render skips
		// both axis steps.
		initialize(
				gridCanvas,
				volumesCanvas,
				priceCanvas,
				indicatorsCanvas,
				drawingCanvas,
				null, // Pas de timeAxisCanvas
				null, // Pas de priceAxisCanvas
				styleManager,
				timeframeManager);
	}

	/**
	 * Crée tous les renderers individuels
	 */
	private void createRenderers() {
		// ===== GRID RENDERER =====
		if (gridCanvas != null) {
			// The grid renderer gets all four paddings but no graphics context; renderGrid hands
			// it the grid canvas context on each draw.
			gridRenderer = new GridRenderer(
					topPadding,
					leftPadding,
					bottomPaddingForXAxis,
					rightPaddingForYAxis
			);
		}

		// ===== VOLUME RENDERER =====
		if (volumesCanvas != null) {
			// The volume and candle renderers are bound to their canvas context here and are also
			// given it again on every draw.
			volumeRenderer = new VolumeRenderer(
					volumesCanvas.getGraphicsContext2D(),
					leftPadding,
					bottomPaddingForXAxis,
					bottomPaddingForXAxis
			);
		}

		// ===== CANDLESTICK RENDERER =====
		if (priceCanvas != null) {
			candleRenderer = new CandlestickRenderer(
					priceCanvas.getGraphicsContext2D(),
					topPadding,
					leftPadding);
		}

		// ===== X-AXIS RENDERER (TIME) =====
		if (timeAxisCanvas != null) {
			// The paddings are cast to int, so fractional values are truncated (12.7 becomes 12).
			// The axis band height is fixed at 35 and its bottom padding at 0.
			xAxisRenderer = new TimeAxisRenderer(
					timeAxisCanvas.getGraphicsContext2D(),
					(int) topPadding,
					(int) leftPadding,
					35, // Height of x-axis area
					0 // padding bottom
			);
			System.out.println("✅ XAxisRenderer created");
		}

		// ===== Y-AXIS RENDERER (PRICE) =====
		if (priceAxisCanvas != null) {
			// Built with no context or layout; renderPriceAxis passes everything it needs into
			// draw.
			yAxisRenderer = new PriceAxisRenderer2();
			System.out.println("✅ YAxisRenderer created");
		}

		// Apply style colors
		if (styleManager != null) {
			// Colors are pushed only after every renderer is built, because applyStyleColors skips
			// renderers that are still null.
			applyStyleColors();
		}

		System.out.println("✅ All renderers created");
	}

	/**
	 * Applique les couleurs du style manager aux renderers
	 */
	private void applyStyleColors() {
		// refreshColors calls this directly, so this check covers a coordinator initialized
		// without a style manager.
		if (styleManager == null) {
			return;
		}

		// Candle renderer colors
		if (candleRenderer != null) {
			// Copies the manager's current colors into each existing renderer. Later style changes
			// reach these stored colors only through another refreshColors call, although the draw
			// methods below read colors afresh each frame.
			candleRenderer.setBullColor(styleManager.getBullCandleColor());
			candleRenderer.setBearColor(styleManager.getBearCandleColor());
			candleRenderer.setWickColor(styleManager.getWickColor());
			candleRenderer.setBorderColor(styleManager.getCandleBorderColor());
		}

		// Volume renderer colors
		if (volumeRenderer != null) {
			volumeRenderer.setBullColor(styleManager.getBullVolumeColor());
			volumeRenderer.setBearColor(styleManager.getBearVolumeColor());
			volumeRenderer.setVolumeColor(styleManager.getNeutralVolumeColor());
		}

		// Grid renderer colors
		if (gridRenderer != null) {
			gridRenderer.setGridColor(styleManager.getGridColor());
		}

		// X-Axis renderer colors
		if (xAxisRenderer != null) {
			xAxisRenderer.setTextColor(styleManager.getAxisTextColor());
			xAxisRenderer.setBackgroundColor(styleManager.getBackgroundColor());
		}

		// Y-Axis renderer colors
		if (yAxisRenderer != null) {
			yAxisRenderer.setTextColor(styleManager.getAxisTextColor());
			yAxisRenderer.setBackgroundColor(styleManager.getBackgroundColor());
		}
	}

	// ==========================================
	// RENDERING
	// ==========================================

	/**
	 * Rendu principal du graphique
	 * 
	 * @param candles    Liste des chandeliers à afficher
	 * @param minPrice   Prix minimum
	 * @param maxPrice   Prix maximum
	 * @param startIndex Index de début
	 * @param endIndex   Index de fin
	 * @param step       Largeur d'une candle
	 * @param xLabel     Label axe X
	 * @param gridLabel  Label grille
	 */
	public void render(
			List<OhlcData> candles,
			double minPrice,
			double maxPrice,
			int startIndex,
			int endIndex,
			int step,
			String xLabel,
			String gridLabel) {

		// Without initialize the canvas fields are unset, so render only logs and returns.
		if (!initialized) {
			System.err.println("⚠️ ChartRenderCoordinator not initialized");
			return;
		}

		// A null or empty list wipes every layer, indicators and drawings included, rather than
		// leaving the last frame up.
		if (candles == null || candles.isEmpty()) {
			clearAllCanvases();
			return;
		}

		// Calculate dimensions (MINUS axes space)
		double chartWidth = priceCanvas.getWidth() - rightPaddingForYAxis;
		double chartHeight = priceCanvas.getHeight();
		double priceRange = maxPrice - minPrice;

		// A zero or negative size, or a flat or inverted price range, returns before any layer is
		// cleared, so the previous frame stays on screen.
		if (chartWidth <= 0 || chartHeight <= 0 || priceRange <= 0) {
			return;
		}

		// Render each layer

		// 1. Grid (bottom layer)
		if (showGrid && gridCanvas != null && gridRenderer != null) {
			// Each step draws on its own canvas, and the grid, volume and candle steps clear only
			// their own canvas first, so skipping one layer leaves the others untouched.
			renderGrid(candles, chartWidth, chartHeight, gridLabel);
		}

		// 2. Volumes
		if (showVolume && volumesCanvas != null && volumeRenderer != null) {
			renderVolumes(candles, chartWidth, chartHeight, step, startIndex, endIndex);
		}

		// 3. Candlesticks
		if (showCandles && priceCanvas != null && candleRenderer != null) {
			renderCandles(candles, minPrice, maxPrice, priceRange, chartWidth, chartHeight, step, startIndex, endIndex);
		}

		// 4. X-Axis (Time labels)
		if (timeAxisCanvas != null && xAxisRenderer != null) {
			// The time axis is given the plot width computed from the price canvas, the same width
			// the volume and candle steps receive.
			renderTimeAxis(candles, chartWidth, startIndex, endIndex, step);
		}

		// 5. Y-Axis (Price labels)
		if (priceAxisCanvas != null && yAxisRenderer != null) {
			// The price axis is handed the same height and price bounds as the candle step.
			renderPriceAxis(minPrice, maxPrice, chartHeight);
		}
	}

	// ==========================================
	// LAYER RENDERING
	// ==========================================

	private void renderGrid(List<OhlcData> candles, double chartWidth, double chartHeight, String gridLabel) {
		// Clears the whole grid canvas, not only the plot area, before redrawing.
		GraphicsContext graphicsContext = gridCanvas.getGraphicsContext2D();

		graphicsContext.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());

		// Without a style manager, a fixed dark gray is used.
		Color gridColor = styleManager != null ? styleManager.getGridColor() : Color.rgb(50, 50, 52);

		// The plot width bounds the grid lines, and the full canvas width is passed separately.
		gridRenderer.drawGrid(
				graphicsContext,
				leftPadding,
				chartWidth,
				chartHeight,
				candles,
				gridCanvas.getWidth(), // largeur totale
				null,
				null,
				gridLabel,
				gridColor
		);
	}

	/**
	 * Rendu des volumes
	 */
	private void renderVolumes(List<OhlcData> candles, double chartWidth, double chartHeight,
			int step, int startIndex, int endIndex) {
		GraphicsContext graphicsContext = volumesCanvas.getGraphicsContext2D();

		// Clear
		graphicsContext.clearRect(0, 0, volumesCanvas.getWidth(), volumesCanvas.getHeight());

		// Height for volumes (20% of chart)
		double volumeHeight = chartHeight * 0.2;
		// Volumes take the bottom fifth of the plot above the X-axis padding. For a 500 px height,
		// volumeHeight is 100 and baseY is 500 - 100 - 25 = 375, so the band handed over starts at
		// y 375 and is 100 px tall.
		double baseY = chartHeight - volumeHeight - bottomPaddingForXAxis;

		// Volume colors
		Color bullVolumeColor = styleManager != null ? styleManager.getBullVolumeColor() : Color.rgb(76, 175, 80, 0.3);
		// These fallbacks equal the dark theme's volume colors in ChartStyleManager.
		Color bearVolumeColor = styleManager != null ? styleManager.getBearVolumeColor() : Color.rgb(244, 67, 54, 0.3);
		Color neutralVolumeColor = styleManager != null ? styleManager.getNeutralVolumeColor()
				: Color.rgb(100, 100, 102, 0.3);

		volumeRenderer.draw(
				graphicsContext,
				candles,
				startIndex,
				endIndex,
				chartWidth,
				baseY, // top
				volumeHeight,
				step,
				bullVolumeColor,
				bearVolumeColor,
				neutralVolumeColor,
				priceFormat
		);
	}

	/**
	 * Rendu des chandeliers
	 */
	private void renderCandles(List<OhlcData> candles, double minPrice, double maxPrice, double priceRange,
			double chartWidth, double chartHeight, int step, int startIndex, int endIndex) {
		GraphicsContext graphicsContext = priceCanvas.getGraphicsContext2D();

		// Clear
		graphicsContext.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());

		// Colors
		Color bullColor = styleManager != null ? styleManager.getBullCandleColor() : Color.rgb(76, 175, 80);
		// Without a style manager, the candle and wick fallbacks equal the dark theme's values.
		Color bearColor = styleManager != null ? styleManager.getBearCandleColor() : Color.rgb(244, 67, 54);
		Color wickColor = styleManager != null ? styleManager.getWickColor() : Color.rgb(200, 200, 200);

		// Render using CandlestickRenderer
		candleRenderer.renderRange(
				graphicsContext,
				candles,
				startIndex,
				endIndex,
				chartWidth,
				chartHeight,
				minPrice,
				maxPrice,
				priceRange,
				step,
				topPadding,
				leftPadding,
				bullColor,
				bearColor,
				wickColor);
	}

	/**
	 * Rendu de l'axe du temps (X)
	 */
	private void renderTimeAxis(List<OhlcData> candles, double chartWidth, int startIndex, int endIndex, int step) {
		// Returns quietly when no time axis was supplied.
		if (xAxisRenderer == null || timeAxisCanvas == null) {
			return;
		}

		GraphicsContext graphicsContext = timeAxisCanvas.getGraphicsContext2D();
		// The height comes from the axis canvas itself, while the width passed on is the plot
		// width.
		double chartHeight = timeAxisCanvas.getHeight();

		Color textColor = styleManager != null ? styleManager.getAxisTextColor() : Color.LIGHTGRAY;
		// The fallback background matches the dark theme's chart background, not its page
		// background.
		Color backgroundColor = styleManager != null ? styleManager.getBackgroundColor() : Color.rgb(30, 30, 32);

		xAxisRenderer.draw(
				graphicsContext,
				candles,
				startIndex,
				endIndex,
				step,
				chartWidth,
				chartHeight,
				bottomPaddingForXAxis,
				leftPadding,
				textColor,
				backgroundColor);

		// Logs on every frame in which the time axis is drawn.
		System.out.println("✅ Time axis rendered");
	}

	/**
	 * Rendu de l'axe des prix (Y)
	 */
	private void renderPriceAxis(double minPrice, double maxPrice, double chartHeight) {
		if (yAxisRenderer == null || priceAxisCanvas == null) {
			return;
		}

		GraphicsContext graphicsContext = priceAxisCanvas.getGraphicsContext2D();
		// The axis canvas's own width is passed along with the right padding reserved for it.
		double axisWidth = priceAxisCanvas.getWidth();
		// Recomputed from the bounds; render has already required it to be positive.
		double priceRange = maxPrice - minPrice;

		Color textColor = styleManager != null ? styleManager.getAxisTextColor() : Color.LIGHTGRAY;
		Color backgroundColor = styleManager != null ? styleManager.getBackgroundColor() : Color.rgb(30, 30, 32);

		yAxisRenderer.draw(
				graphicsContext,
				minPrice,
				maxPrice,
				priceRange,
				topPadding,
				chartHeight,
				axisWidth,
				rightPaddingForYAxis,
				textColor,
				backgroundColor);

		System.out.println("✅ Price axis rendered");
	}

	// ==========================================
	// CANVAS MANAGEMENT
	// ==========================================

	/**
	 * Efface tous les canvas
	 */
	public void clearAllCanvases() {
		// Clears all seven layers, skipping null ones. Unlike the visibility setters, this also
		// empties the indicator and drawing canvases.
		clearCanvas(gridCanvas);
		clearCanvas(volumesCanvas);
		clearCanvas(priceCanvas);
		clearCanvas(indicatorsCanvas);
		clearCanvas(drawingCanvas);
		clearCanvas(timeAxisCanvas);
		clearCanvas(priceAxisCanvas);
	}

	/**
	 * Efface un canvas spécifique
	 */
	private void clearCanvas(Canvas canvas) {
		if (canvas != null) {
			// Uses the canvas's current size, so a canvas resized since the last draw is still
			// fully wiped.
			canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * Efface un layer spécifique
	 */
	public void clearLayer(String layer) {
		// Names match case-insensitively, with aliases such as volume/volumes and xaxis/timeaxis.
		// An unknown name does nothing, and a null name throws NullPointerException.
		switch (layer.toLowerCase()) {
		case "grid":
			clearCanvas(gridCanvas);
			break;
		case "volume":
		case "volumes":
			clearCanvas(volumesCanvas);
			break;
		case "price":
		case "candles":
			clearCanvas(priceCanvas);
			break;
		case "indicators":
			clearCanvas(indicatorsCanvas);
			break;
		case "drawing":
			clearCanvas(drawingCanvas);
			break;
		case "timeaxis":
		case "xaxis":
			clearCanvas(timeAxisCanvas);
			break;
		case "priceaxis":
		case "yaxis":
			clearCanvas(priceAxisCanvas);
			break;
		}
	}

	// ==========================================
	// VISIBILITY CONTROLS
	// ==========================================

	/**
	 * Active/désactive la grille
	 */
	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
		// Hiding clears the layer at once, but showing does not redraw it; the grid comes back
		// only on the next render call.
		if (!showGrid && gridCanvas != null) {
			clearCanvas(gridCanvas);
		}
	}

	/**
	 * Active/désactive les volumes
	 */
	public void setShowVolume(boolean showVolume) {
		this.showVolume = showVolume;
		if (volumeRenderer != null) {
			// Also updates the volume renderer's own visibility setting so it matches this flag.
			volumeRenderer.setIsVisible(showVolume);
		}
		if (!showVolume && volumesCanvas != null) {
			clearCanvas(volumesCanvas);
		}
	}

	/**
	 * Active/désactive les chandeliers
	 */
	public void setShowCandles(boolean showCandles) {
		this.showCandles = showCandles;
		// As with the grid, hiding empties the canvas now, and showing waits for the next render.
		if (!showCandles && priceCanvas != null) {
			clearCanvas(priceCanvas);
		}
	}

	// ==========================================
	// LAYOUT SETTERS
	// ==========================================

	/**
	 * Définit le padding supérieur
	 */
	public void setTopPadding(double value) {
		// Negative values clamp to zero, so -10 becomes 0.
		this.topPadding = Math.max(0, value);
	}

	/**
	 * Définit le padding gauche
	 */
	public void setLeftPadding(double value) {
		this.leftPadding = Math.max(0, value);
	}

	/**
	 * Définit le padding à droite (pour axe Y)
	 */
	public void setRightPaddingForYAxis(double value) {
		this.rightPaddingForYAxis = Math.max(0, value);
	}

	/**
	 * Définit le padding en bas (pour axe X)
	 */
	public void setBottomPaddingForXAxis(double value) {
		this.bottomPaddingForXAxis = Math.max(0, value);
	}

	// ==========================================
	// GETTERS
	// ==========================================

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public boolean isShowVolume() {
		return showVolume;
	}

	public boolean isShowCandles() {
		return showCandles;
	}

	/**
	 * Returns null for any renderer whose canvas was not supplied.
	 */
	public GridRenderer getGridRenderer() {
		return gridRenderer;
	}

	public VolumeRenderer getVolumeRenderer() {
		return volumeRenderer;
	}

	public CandlestickRenderer getCandleRenderer() {
		return candleRenderer;
	}

	public TimeAxisRenderer getXAxisRenderer() {
		return xAxisRenderer;
	}

	public PriceAxisRenderer2 getYAxisRenderer() {
		return yAxisRenderer;
	}

	public double getTopPadding() {
		return topPadding;
	}

	public double getLeftPadding() {
		return leftPadding;
	}

	public double getRightPaddingForYAxis() {
		return rightPaddingForYAxis;
	}

	public double getBottomPaddingForXAxis() {
		return bottomPaddingForXAxis;
	}

	/**
	 * Rafraîchit toutes les couleurs depuis le style manager
	 */
	public void refreshColors() {
		// Re-applies the manager's current colors to the existing renderers, which otherwise keep
		// the colors they were last given.
		applyStyleColors();
		System.out.println("✅ All renderer colors updated (including axes)");
	}

	/**
	 * Affiche les diagnostics
	 */
	public void printDiagnostics() {
		// Prints the flags and which renderers exist to standard output, between banner lines.
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		System.out.println("🎨 ChartRenderCoordinator Diagnostics");
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		System.out.println("Initialized: " + initialized);
		System.out.println("Show Grid: " + showGrid);
		System.out.println("Show Volume: " + showVolume);
		System.out.println("Show Candles: " + showCandles);
		System.out.println("Grid Renderer: " + (gridRenderer != null ? "✅" : "❌"));
		System.out.println("Volume Renderer: " + (volumeRenderer != null ? "✅" : "❌"));
		System.out.println("Candle Renderer: " + (candleRenderer != null ? "✅" : "❌"));
		System.out.println("X-Axis Renderer: " + (xAxisRenderer != null ? "✅" : "❌"));
		System.out.println("Y-Axis Renderer: " + (yAxisRenderer != null ? "✅" : "❌"));
		System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
	}
}
