/*
 * Holds the chart's view state and turns mouse, wheel and key events on the chart pane into
 * changes to that state, each followed by a full redraw. That state includes the candle list,
 * scroll offset, visible count, candle width and gap, drawing tools, indicators and a set of
 * gesture flags. setupDisplayPanels builds an OHLC bar inside the top info bar and a one-click
 * trading panel anchored on the chart pane. updateOhlcPanel and updateOverlayIndicatorValues fill
 * that bar from the candle under the crosshair, found by getCandleIndexAtX, or else from the last
 * candle. A mouse press picks exactly one gesture by setting flags, and the drag and release
 * handlers check those same flags in a matching order, so one gesture is routed to one handler
 * from start to finish.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Controller for the chart view: candles, indicators, drawing tools and mouse/keyboard handling.
 */
public class SimpleChartController {

    // ===== FXML =====
    @FXML
    private AnchorPane chartPane;

    /**
     * Its width drives the x-to-candle mapping; when it is zero or less, the chart pane's width is
     * used instead.
     */
    @FXML
    private Canvas mainCanvas;

    // FXML reference for top info bar
    @FXML
    private HBox topInfoBar;

    /**
     * Passed to the OHLC bar on setup and on every price update, and printed when the window
     * closes.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";

    // ===== Candle =====
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Both start at index 3 of their tables; hit testing and dragging use a slot of width plus gap
     * plus one pixel per candle.
     */
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];
    /**
     * Size of the candle window; the wheel step is a twentieth of it, so 200 gives 10 candles per
     * notch.
     */
    private int visibleCandles = 200; // 200 bars default
    /**
     * Number of newest candles hidden to the right of the window; 0 shows the latest bar, and
     * scrolling clamps it to 0..max(0, candles.size() - visibleCandles).
     */
    private int scrollOffset = 0;

    /**
     * While true, wheel events are swallowed without scrolling; a chart drag that moves at least
     * one slot turns it off.
     */
    private boolean autoScroll = false;
    /**
     * Lets getCandleIndexAtX return indices past the last visible candle for x positions right of
     * the effective chart width.
     */
    private boolean chartShiftEnabled = false;

    /**
     * Set only when a press falls through every other gesture; the drag handler pans only while it
     * is true.
     */
    private boolean isDragging = false;
    /**
     * Set on press, then overwritten with the current x on every drag event, so during a pan it
     * holds the previous x, not the starting one.
     */
    private double dragStartX;
    private double dragStartY;
    private int scrollOffsetAtDragStart;
    /**
     * Carries the part of a slot that a drag has not yet turned into whole candles, so slow drags
     * still add up to a move.
     */
    private double dragAccumulatedPixels = 0;

    /**
     * Press handling turns the crosshair off only when both enabled and active; crosshairVisible,
     * together with mouseX > 0, decides whether the panels follow the mouse.
     */
    private boolean crosshairEnabled = true;
    private boolean crosshairActive = false;
    private boolean crosshairVisible = false;
    /**
     * Last mouse x; the panel updates treat exactly 0 as having no mouse position and fall back to
     * the last candle.
     */
    private double mouseX = 0;

    private CandleTooltip candleTooltip;
    /**
     * Reset to -1 whenever a press hides the tooltip.
     */
    private int hoveredCandleIndex = -1;

    /**
     * Clicking selects at most one tool: every tool is deselected before the clicked one is
     * selected.
     */
    private final List<DrawingTool> drawingTools = new ArrayList<>();
    private DrawingTool currentDrawingTool = null;
    /**
     * A non-null mode sends presses to startDrawing and forces the scene cursor to CROSSHAIR;
     * isDrawingMode with currentDrawingTool sends drags to updateDrawing, and release calls
     * finishDrawing.
     */
    private String currentDrawingMode = null;
    private boolean isDrawingMode = false;

    /**
     * Gates the trade-line drag check on press; a non-null hoveredTrade makes a press consume the
     * event without starting a pan.
     */
    private boolean showTradeLines = true;
    private ChartTrade hoveredTrade = null;

    // Where an indicator is drawn: on the price pane or in an oscillator window
    public enum IndicatorPlacement {
        /**
         * OVERLAY values appear in the OHLC bar's info text; OSCILLATOR indicators are not listed
         * there.
         */
        OVERLAY, OSCILLATOR
    }

    /**
     * Only visible OVERLAY entries feed the info text, in list order.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();

    // ===== Oscillator Resize =====
    private boolean isResizingOscillator = false;
    /**
     * The start y and height are captured on press, so the new height is startHeight + (startY -
     * y), at least 60. Example: height 100 at y 400, dragged to 370, gives 130; dragging up grows
     * the window.
     */
    private OscillatorWindow resizingWindow = null;
    private double oscillatorResizeStartY = 0;
    private double oscillatorResizeStartHeight = 0;

    /**
     * These flags are applied both at setup and through the setters; the setters check for null
     * because the panels exist only after setupDisplayPanels.
     */
    private boolean showOhlc = true; // OHLC show/hide
    private boolean showOneClickTrading = false; // One-click trading show/hide
    private OhlcBar ohlcPanel;
    private OneClickTradePanel oneClickPanel;

    // ===== Chart Context Menu =====
    private ContextMenu chartContextMenu;
    /**
     * Price at the y of the last context-menu request, stored before the menu is shown so menu
     * actions can read it.
     */
    private double rightClickPrice = 0;

    /**
     * Release clears isEditMode and dragHandle but leaves editingTool set; drags move a handle
     * only while all three are set.
     */
    private DrawingTool editingTool = null;
    private int dragHandle = -1; // -1 = none, 0+ = handle index
    private boolean isEditMode = false;

    /**
     * Presses and context-menu requests that fall within this panel's scene bounds are left to the
     * panel.
     */
    private VBox robotIndicatorPanel;

    // ===================================================================
    // DrawingTool
    // ===================================================================

    public interface DrawingTool {
        /**
         * Receives the controller so a tool can read chart state while it paints.
         */
        void draw(GraphicsContext gc, SimpleChartController chart);

        boolean hitTest(double x, double y, SimpleChartController chart);

        /**
         * The press handler clears this on every tool before selecting a clicked one, and handle
         * dragging is only checked on selected tools.
         */
        void setSelected(boolean selected);

        boolean isSelected();

        String getToolType();

        /**
         * Defaults to foreground; a tool that does not override the setter always reports false.
         */
        default boolean isDrawAsBackground() {
            return false;
        }

        default void setDrawAsBackground(boolean background) {
        }
    }

    // ===================================================================
    // DISPLAY PANELS SETUP & UPDATE
    // ===================================================================

    private void setupDisplayPanels() {
        // chartPane null check
        if (chartPane == null) {
            // Returning here leaves both panels null, so the setters and panel updates skip them
            // through their null checks.
            System.out.println("\u26a0\ufe0f Cannot setup display panels - chartPane is null");
            return;
        }

        ohlcPanel = new OhlcBar();
        ohlcPanel.setSymbol(symbol);
        // Visibility and managed are set together so a hidden panel also takes no layout space.
        ohlcPanel.setVisible(showOhlc);
        ohlcPanel.setManaged(showOhlc);
        ohlcPanel.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-border-width: 0;" +
            "-fx-padding: 0 0 0 4;" +
            "-fx-font-family: 'Segoe UI', Arial, sans-serif;"
        );
        // Insert the OHLC panel into topInfoBar before the first spacer Region
        if (topInfoBar != null) {
            // Finds the first child that is a Region but not a Label, such as a spacer. Any
            // non-Label control also matches, because JavaFX controls are Regions.
            int insertIndex = -1;
            for (int i = 0; i < topInfoBar.getChildren().size(); i++) {
                if (topInfoBar.getChildren().get(i) instanceof Region &&
                    !(topInfoBar.getChildren().get(i) instanceof javafx.scene.control.Label)) {
                    insertIndex = i;
                    break;
                }
            }
            if (insertIndex >= 0) {
                topInfoBar.getChildren().add(insertIndex, ohlcPanel);
            } else {
                // This fallback requires topInfoBar to have at least three children; with fewer,
                // List.add throws IndexOutOfBoundsException.
                topInfoBar.getChildren().add(3, ohlcPanel);
            }
        }

        // One-Click Trading Panel (fixed positioning)
        oneClickPanel = new OneClickTradePanel(this);
        // Left-top anchored
        AnchorPane.setTopAnchor(oneClickPanel, 5.0);
        // The panel is added after the existing children, so JavaFX paints it above the canvas at
        // the pane's top-left corner.
        AnchorPane.setLeftAnchor(oneClickPanel, 5.0);
        oneClickPanel.setVisible(showOneClickTrading);
        oneClickPanel.setManaged(showOneClickTrading);

        chartPane.getChildren().add(oneClickPanel);

        System.out.println("   \u2705 Display panels configured (OHLC in statusBar: " + showOhlc +
                         ", OneClick: " + showOneClickTrading + ")");
    }

    /**
     * Shows the OHLC values of the candle under the crosshair, or of the last candle.
     */
    private void updateOhlcPanel() {
        // With no panel, a hidden bar or no candles, the bar keeps whatever values it last showed.
        if (ohlcPanel != null && showOhlc && !candles.isEmpty()) {
            OhlcData targetCandle;

            // A hover index outside the list, for example one past the end from the chart-shift
            // area, falls back to the last candle below.
            if (crosshairVisible && mouseX > 0) {
                int hoveredCandleIndex = getCandleIndexAtX(mouseX);
                if (hoveredCandleIndex >= 0 && hoveredCandleIndex < candles.size()) {
                    targetCandle = candles.get(hoveredCandleIndex);
                } else {
                    targetCandle = candles.get(candles.size() - 1);
                }
            } else {
                targetCandle = candles.get(candles.size() - 1);
            }

            // The open, high, low and close are read from a single candle, so the four values
            // always belong to the same bar.
            ohlcPanel.updatePrices(
                symbol,
                targetCandle.getOpen(),
                targetCandle.getHigh(),
                targetCandle.getLow(),
                targetCandle.getClose()
            );
        }
    }

    private void updateOverlayIndicatorValues() {
        // The info text is cleared rather than left stale when the bar is hidden or no indicators
        // are active.
        if (ohlcPanel == null || !showOhlc || activeIndicators.isEmpty()) {
            if (ohlcPanel != null) {
                ohlcPanel.setInfoText("");
            }
            return;
        }

        // 1. Candle under the crosshair, or the last candle
        int candleIndex;
        // Candle choice matches updateOhlcPanel, but here an out-of-range index, such as one in
        // the chart-shift area, clears the text instead of falling back.
        if (crosshairVisible && mouseX > 0) {
            candleIndex = getCandleIndexAtX(mouseX);
        } else {
            candleIndex = candles.size() - 1;
        }

        if (candleIndex < 0 || candleIndex >= candles.size()) {
            ohlcPanel.setInfoText("");
            return;
        }

        // 2. Collect the values of visible OVERLAY indicators
        StringBuilder values = new StringBuilder();
        for (Indicator indicator : activeIndicators) {
            // Hidden indicators and oscillator-placed ones are skipped, so only visible price-pane
            // overlays are listed.
            if (!indicator.isVisible() || indicator.getType() != IndicatorPlacement.OVERLAY) {
                continue;
            }

            // 3. Value of the indicator at candleIndex
            String displayText = getIndicatorValueStringAtIndex(indicator, candleIndex);

            // 4. Append to values
            if (displayText != null) {
                // Entries are joined with two spaces, giving text like "A 1.2  B 1.3"; a null
                // value string leaves that indicator out entirely.
                if (values.length() > 0) {
                    values.append("  ");
                }
                values.append(indicator.getShortName()).append(" ").append(displayText);
            }
        }

        // 5. OhlcBar set
        ohlcPanel.setInfoText(values.toString());
    }

    /**
     * Returns the index of the candle at the given x.
     * @return candle index, or -1
     */
    private int getCandleIndexAtX(double mouseX) {
        // Returns -1 when there are no candles or no usable width; callers treat -1 as having no
        // hovered candle.
        if (candles.isEmpty()) return -1;

        double w = mainCanvas.getWidth();
        if (w <= 0 && chartPane != null) {
            w = chartPane.getWidth();
        }
        if (w <= 0) return -1;

        double effectiveW = getEffectiveChartWidth(w);
        // Window of visible candles. Example: 500 candles, 200 visible, offset 0 gives indices
        // 300..499; with only 150 candles, start clamps to 0 and the count is 150.
        int startIdx = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIdx = Math.min(candles.size(), startIdx + visibleCandles);
        int visibleCount = endIdx - startIdx;
        if (visibleCount <= 0) return -1;

        double gap = fixedCandleGap;
        // The extra pixel is part of every slot here and in the drag handler, so both must change
        // together.
        double slotWidth = fixedCandleWidth + gap + 1;
        if (slotWidth <= 0) return -1;

        double totalContentWidth = visibleCount * slotWidth;
        // Candles are right-aligned, with the last slot ending at effectiveW; startX goes negative
        // when the slots are wider than the chart.
        double startX = effectiveW - totalContentWidth;

        // Area right of the chart when chart shift is enabled
        if (chartShiftEnabled && mouseX >= effectiveW) {
            double offsetFromRight = mouseX - effectiveW;
            // Ceiling rounding makes any point past the edge count as at least one candle ahead.
            // Example: slot 10 and 25 px past the edge give 3, so the last visible index + 3,
            // which can exceed candles.size().
            int candlesAhead = (int) Math.ceil(offsetFromRight / slotWidth);
            int shiftIdx = startIdx + visibleCount - 1 + candlesAhead;
            return Math.max(startIdx, shiftIdx);
        }

        // Example: effectiveW 1000, 50 visible, slot 10 gives startX 500; mouseX 537 gives
        // floor(3.7) = 3, so startIdx + 3. Points left or right of the candles clamp to the first
        // or last visible one.
        int relativeIndex = (int) Math.floor((mouseX - startX) / slotWidth);
        if (relativeIndex < 0) relativeIndex = 0;
        if (relativeIndex >= visibleCount) relativeIndex = visibleCount - 1;

        return startIdx + relativeIndex;
    }

    /**
     * OHLC panel (show/hide)
     */
    public void setShowOhlc(boolean show) {
        this.showOhlc = show;
        if (ohlcPanel != null) {
            ohlcPanel.setVisible(show);
            ohlcPanel.setManaged(show);
        }
    }

    public boolean isShowOhlc() {
        return showOhlc;
    }

    /**
     * One-Click Trading panel (show/hide)
     */
    public void setShowOneClickTrading(boolean show) {
        this.showOneClickTrading = show;
        if (oneClickPanel != null) {
            oneClickPanel.setVisible(show);
            oneClickPanel.setManaged(show);
            // Re-applies the top anchor each time visibility changes, so the panel stays at the
            // top edge.
            AnchorPane.setTopAnchor(oneClickPanel, 5.0);
        }
    }

    public boolean isShowOneClickTrading() {
        return showOneClickTrading;
    }

    private String toHexString(Color color) {
        // Each channel from 0..1 is scaled to 0..255 and truncated, so 0.5 becomes 127, written
        // "7F"; opacity is dropped.
        return String.format("#%02X%02X%02X",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }

    public void onClose() {
        saveChartState();
        System.out.println("\ud83d\udcca Chart window closing, state saved for " + symbol + " " + timeframe);
    }

    public void cleanup() {
        // State is saved before the candle list is cleared, so saveChartState still sees the
        // loaded candles.
        saveChartState();
        candles.clear();
        System.out.println("\ud83d\udcca SimpleChartController cleanup complete");
    }

    // ===================================================================
    // Scroll, Drag, Crosshair
    // ===================================================================

    private void setupMouseHandlers() {
        // The setOn* calls replace any earlier handler for that event, while addEventHandler adds
        // to existing ones; the press, drag and release handlers are added.
        chartPane.setOnScroll(this::handleScroll);
        chartPane.addEventHandler(MouseEvent.MOUSE_PRESSED, this::handleMousePressed);
        chartPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::handleMouseDragged);
        chartPane.addEventHandler(MouseEvent.MOUSE_RELEASED, this::handleMouseReleased);
        chartPane.setOnMouseMoved(this::handleMouseMoved);
        chartPane.setOnMouseEntered(this::handleMouseEntered);
        chartPane.setOnMouseExited(this::handleMouseExited);

        // Keep the CROSSHAIR cursor on the scene while a drawing mode is active
        chartPane.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            if (currentDrawingMode != null && chartPane.getScene() != null) {
                if (chartPane.getScene().getCursor() != Cursor.CROSSHAIR) {
                    chartPane.getScene().setCursor(Cursor.CROSSHAIR);
                }
            }
        });
        chartPane.addEventFilter(MouseEvent.MOUSE_ENTERED, e -> {
            if (currentDrawingMode != null && chartPane.getScene() != null) {
                if (chartPane.getScene().getCursor() != Cursor.CROSSHAIR) {
                    chartPane.getScene().setCursor(Cursor.CROSSHAIR);
                }
            }
        });

        // Chart Context Menu (right-click)
        setupContextMenu();
        // Consuming the request over the robot panel keeps the chart menu from opening there.
        chartPane.setOnContextMenuRequested(e -> {
            // Ignore right-clicks on the robot panel
            if (robotIndicatorPanel != null) {
                javafx.geometry.Bounds robotBounds =
                    robotIndicatorPanel.localToScene(robotIndicatorPanel.getBoundsInLocal());
                if (robotBounds.contains(e.getSceneX(), e.getSceneY())) {
                    e.consume();
                    return;
                }
            }

            if (chartContextMenu != null) {
                // The price is taken from the pane-local y before the menu opens.
                rightClickPrice = getPriceAtY(e.getY());
                chartContextMenu.show(chartPane, e.getScreenX(), e.getScreenY());
            }
        });
        // The filter never consumes the event, so the press handlers below still run after the
        // menu is hidden.
        chartPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Ignore presses on the robot panel
            if (robotIndicatorPanel != null) {
                javafx.geometry.Bounds robotBounds =
                    robotIndicatorPanel.localToScene(robotIndicatorPanel.getBoundsInLocal());
                if (robotBounds.contains(e.getSceneX(), e.getSceneY())) {
                    return;
                }
            }

            // Left-click in chart area closes the context menu
            if (e.getButton() == MouseButton.PRIMARY && chartContextMenu != null && chartContextMenu.isShowing()) {
                chartContextMenu.hide();
            }
        });

        // Keyboard shortcuts (zoom, hotkeys)
        // IMPORTANT: focus traversable + click to focus ensures hotkeys are received
        chartPane.setFocusTraversable(true);

        // Request focus on click so hotkeys are received
        chartPane.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Clicking the pane gives it focus, which the scene-level key filter checks before
            // acting.
            chartPane.requestFocus();
        });

        // Keyboard handling: install an Scene-level event filter to capture global hotkeys
        // (this ensures keys are received even if other child controls consume KEY_PRESSED)
        chartPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                    // Only handle when the scene focus owner is chartPane or inside it
                    javafx.scene.Node focusOwner = newScene.getFocusOwner();
                    boolean chartHasFocus = false;
                    // Check if focusOwner is chartPane or a descendant of it
                    if (focusOwner != null) {
                        javafx.scene.Node n = focusOwner;
                        while (n != null) {
                            if (n == chartPane) { chartHasFocus = true; break; }
                            n = n.getParent();
                        }
                    }
                    if (!chartHasFocus) return; // ignore hotkeys when focus is elsewhere

                    // Ctrl is checked before Alt, so Ctrl+Alt+B runs showObjectsList; any key
                    // without a binding passes through unconsumed.
                    if (e.isControlDown()) {
                        switch (e.getCode()) {
                            case G -> { toggleGridVisibility(); e.consume(); }
                            case L -> { toggleVolumes(); e.consume(); }
                            case I -> { showIndicatorsList(); e.consume(); }
                            case B -> { showObjectsList(); e.consume(); }
                            case A -> { autoArrangeWindows(); e.consume(); }
                        }
                    } else if (e.isAltDown()) {
                        switch (e.getCode()) {
                            case B -> { openDepthOfMarket(); e.consume(); }
                            case T -> { toggleOneClickTrading(); e.consume(); }
                        }
                    } else {
                        switch (e.getCode()) {
                            // EQUALS is bound with PLUS because plus is usually typed as Shift+=
                            // on the main keyboard; ADD and SUBTRACT are the numpad keys.
                            case PLUS, ADD, EQUALS -> { zoomIn(); e.consume(); }
                            case MINUS, SUBTRACT -> { zoomOut(); e.consume(); }
                            case F8 -> { showPropertiesDialog(); e.consume(); }
                        }
                    }
                });
            }
        });

        // Per-node key handler for direct key events when the node has focus
        chartPane.setOnKeyPressed(e -> {
            // Same bindings as the scene filter; an event that filter consumes stops there, so
            // these cases act only on events it did not consume.
            if (e.isControlDown()) {
                switch (e.getCode()) {
                    case G -> { toggleGridVisibility(); e.consume(); }
                    case L -> { toggleVolumes(); e.consume(); }
                    case I -> { showIndicatorsList(); e.consume(); }
                    case B -> { showObjectsList(); e.consume(); }
                    case A -> { autoArrangeWindows(); e.consume(); }
                }
            } else if (e.isAltDown()) {
                switch (e.getCode()) {
                    case B -> { openDepthOfMarket(); e.consume(); }
                    case T -> { toggleOneClickTrading(); e.consume(); }
                }
            } else {
                switch (e.getCode()) {
                    case PLUS, ADD, EQUALS -> { zoomIn(); e.consume(); }
                    case MINUS, SUBTRACT -> { zoomOut(); e.consume(); }
                    case F8 -> { showPropertiesDialog(); e.consume(); }
                }
            }
        });

        System.out.println("   \u2705 Mouse handlers configured");
    }

    /**
     * Scrolls the chart horizontally by a twentieth of the visible candles.
     * Scroll up moves towards newer candles (scrollOffset decreases),
     * scroll down towards older candles (scrollOffset increases).
     * Ignored while auto-scroll is on.
     */
    private void handleScroll(ScrollEvent event) {
        double delta = event.getDeltaY();

        // Example: 200 visible gives a step of 10; 15 visible gives 0, which the max raises to 1.
        int scrollAmount = Math.max(1, visibleCandles / 20);

        if (delta > 0) {
            // With auto-scroll on, the event is consumed with no redraw and the offset stays
            // unchanged.
            if (autoScroll) {
                event.consume();
                return;
            }
            scrollOffset = Math.max(0, scrollOffset - scrollAmount);
        } else if (delta < 0) {
            if (autoScroll) {
                event.consume();
                return;
            }
            // Keeps the oldest candle at the window's left edge at most; with fewer candles than
            // visibleCandles, the offset stays 0.
            int maxOffset = Math.max(0, candles.size() - visibleCandles);
            scrollOffset = Math.min(maxOffset, scrollOffset + scrollAmount);
        }

        // A zero delta, such as a purely horizontal scroll, reaches here and redraws with no
        // offset change.
        redrawAll();
        event.consume();
    }

    private void handleMousePressed(MouseEvent event) {
        // Hide the candle tooltip on any press
        if (candleTooltip != null && candleTooltip.isVisible()) {
            candleTooltip.cancelAndHide();
            hoveredCandleIndex = -1;
        }

        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        if (robotIndicatorPanel != null) {
            if (isMouseOverNode(event, robotIndicatorPanel)) {
                return;
            }
        }

        // Gestures are tried in priority order: drawing, double-click indicator edit, oscillator
        // resize, trade-line drag, double-click tool edit, handle drag, selection and finally
        // panning. Each one that fires consumes the event and returns.
        if (currentDrawingMode != null) {
            startDrawing(event);
            event.consume();
            return;
        }

        // Double-click on an indicator opens its settings
        if (event.getClickCount() == 2) {
            // An oscillator window is checked before overlays, and only the first indicator in a
            // clicked window is opened for editing.
            OscillatorWindow clickedOscillator = getOscillatorWindowAtY(event.getY());
            if (clickedOscillator != null && !clickedOscillator.getIndicators().isEmpty()) {
                editBuiltInIndicatorWithFullDialog((Indicator) clickedOscillator.getIndicators().get(0));
                event.consume();
                return;
            }

            Indicator clickedOverlay = findOverlayIndicatorAt(event.getX(), event.getY());
            if (clickedOverlay != null) {
                editBuiltInIndicatorWithFullDialog(clickedOverlay);
                event.consume();
                return;
            }
        }

        // Oscillator window resize
        OscillatorWindow resizingOscillator = getOscillatorWindowAtResizeBorder(event.getY());
        if (resizingOscillator != null) {
            isResizingOscillator = true;
            resizingWindow = resizingOscillator;
            oscillatorResizeStartY = event.getY();
            oscillatorResizeStartHeight = resizingOscillator.getHeight();
            setChartCursor(Cursor.N_RESIZE);
            event.consume();
            return;
        }

        // Trade line drag
        if (showTradeLines && checkTradeLineDrag(event.getX(), event.getY())) {
            event.consume();
            return;
        }

        // Double-click on a drawing tool opens its edit dialog
        if (event.getClickCount() == 2 && !drawingTools.isEmpty()) {
            DrawingTool clickedTool = findDrawingToolAt(event.getX(), event.getY());
            if (clickedTool != null) {
                showEditDialog(clickedTool);
                event.consume();
                return;
            }
        }

        // 1. Handle of a selected drawing tool
        for (DrawingTool t : drawingTools) {
            if (t.isSelected()) {
                // Handles are checked only on selected tools, so an unselected tool must first be
                // clicked to select it before its handles can be dragged.
                int handleIdx = getHandleAtPosition(event.getX(), event.getY(), t);
                if (handleIdx >= 0) {
                    editingTool = t;
                    dragHandle = handleIdx;
                    isEditMode = true;
                    dragStartX = event.getX();
                    dragStartY = event.getY();
                    setChartCursor(Cursor.MOVE);
                    event.consume();
                    return;
                }
            }
        }

        // 2. Turn off the crosshair
        if (crosshairEnabled && crosshairActive) {
            crosshairActive = false;
            crosshairVisible = false;
            hideCrosshair();
        }

        // 3. Select the clicked drawing tool, or clear the selection
        if (!drawingTools.isEmpty()) {
            DrawingTool clickedTool = findDrawingToolAt(event.getX(), event.getY());

            if (clickedTool != null) {
                for (DrawingTool t : drawingTools) {
                    t.setSelected(false);
                }
                clickedTool.setSelected(true);
                redrawAll();
                event.consume();
                return;
            } else {
                // A miss clears every selection and redraws but does not return, so the same press
                // can still start a pan.
                for (DrawingTool t : drawingTools) {
                    t.setSelected(false);
                }
                redrawAll();
            }
        }

        if (hoveredTrade != null) {
            event.consume();
            return;
        }

        // 4. Start dragging the chart
        isDragging = true;
        dragStartX = event.getX();
        dragAccumulatedPixels = 0;
        scrollOffsetAtDragStart = scrollOffset;
        setChartCursor(Cursor.CLOSED_HAND);
        event.consume();
    }

    private void handleMouseDragged(MouseEvent event) {
        // Trade line drag
        if (isDraggingTradeLine()) {
            updateTradeLineDrag(event.getY());
            event.consume();
            return;
        }

        // Drawing tool handle drag
        if (isEditMode && editingTool != null && dragHandle >= 0) {
            moveToolHandle(event.getX(), event.getY());
            event.consume();
            return;
        }

        // Oscillator window resize
        if (isResizingOscillator && resizingWindow != null) {
            // The y delta is measured from the press point, not from the previous event, so the
            // height tracks the mouse directly.
            double deltaY = oscillatorResizeStartY - event.getY();
            double newHeight = Math.max(60, oscillatorResizeStartHeight + deltaY);  // minimum height 60
            resizingWindow.setHeight(newHeight);
            redrawAll();
            event.consume();
            return;
        }

        if (isDrawingMode && currentDrawingTool != null) {
            updateDrawing(event);
            event.consume();
            return;
        }

        if (!isDragging) return;

        double currentX = event.getX();
        double deltaX = currentX - dragStartX;

        dragStartX = currentX;
        dragAccumulatedPixels += deltaX;

        // Move by whole candle slots
        double gap = fixedCandleGap;
        double slotWidth = fixedCandleWidth + gap + 1;

        double threshold = slotWidth;
        // Casting truncates toward zero. Example: slot 10 and 25 px to the right give a move of 2
        // with 5 px kept; -25 gives -2 with -5 kept.
        int candleMove = (int)(dragAccumulatedPixels / threshold);

        if (candleMove != 0) {
            dragAccumulatedPixels -= candleMove * threshold;

            if (autoScroll) {
                autoScroll = false;
                System.out.println("\ud83d\udcca Auto-scroll disabled (user dragging chart)");
            }

            // Dragging right lowers the offset toward the newest candles, and dragging left raises
            // it; the result is then clamped to the same range the wheel uses.
            scrollOffset = scrollOffset - candleMove;

            scrollOffset = Math.max(0, scrollOffset);
            int maxOffset = Math.max(0, candles.size() - visibleCandles);
            scrollOffset = Math.min(scrollOffset, maxOffset);

            redrawAll();
        }

        event.consume();
    }

    private void handleMouseReleased(MouseEvent event) {
        // End of trade line drag
        if (isDraggingTradeLine()) {
            // Release ends gestures in the same order the drag handler checks them, so each
            // release closes only the active gesture.
            endTradeLineDrag();
            event.consume();
            return;
        }

        // End of oscillator resize
        if (isResizingOscillator) {
            isResizingOscillator = false;
            resizingWindow = null;
            setChartCursor(Cursor.DEFAULT);
            redrawAll();
            event.consume();
            return;
        }

        // End of handle edit
        if (isEditMode && editingTool != null) {
            // editingTool is not cleared, but the drag handler also needs dragHandle >= 0, so
            // later drags no longer move the handle.
            isEditMode = false;
            dragHandle = -1;
            setChartCursor(Cursor.DEFAULT);
            redrawAll();
            event.consume();
            return;
        }

        if (isDrawingMode) {
            finishDrawing();
            event.consume();
            return;
        }

        // The leftover pixel fraction is discarded, so the next pan starts fresh.
        if (isDragging) {
            isDragging = false;
            dragAccumulatedPixels = 0;
            setChartCursor(Cursor.DEFAULT);
        }
        event.consume();
    }

}
