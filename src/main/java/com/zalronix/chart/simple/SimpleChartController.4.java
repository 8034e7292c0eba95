/*
 * Handles mouse interaction and live price ticks for a candlestick chart. Mouse moves update hover
 * flags, cursor shape, crosshair lines, tooltips and indicator readouts. Ticks sent to updatePrice
 * update the live candle, trigger history reloads and post throttled redraws with
 * Platform.runLater. Hover, label and tooltip code share one pixel-to-candle layout: visible
 * candles sit right-aligned in slots of candle width plus gap plus one pixel, ending scrollOffset
 * candles before the newest. The static candle cache, its timestamps and the pending-invalidation
 * set are shared by every instance, and a queued key is only applied by the next tick on a chart
 * showing that symbol_timeframe.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

public class SimpleChartController {

    @FXML private AnchorPane chartPane;
    @FXML private Canvas mainCanvas;
    @FXML private Label ohlcLabel;
    /**
     * Together with timeframe this forms the cache key symbol + "_" + timeframe, for example
     * EURUSD_H1, which updatePrice matches against pending invalidations.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    // Candle data
    private List<OhlcData> candles = new ArrayList<>();
    // Candle cache: symbol_timeframe -> list of candles
    private static final java.util.Map<String, List<OhlcData>> candleCache = new java.util.concurrent.ConcurrentHashMap<>();
    // Cache timestamps: symbol_timeframe -> last fetch time in milliseconds
    private static final java.util.Map<String, Long> cacheTimestamps = new java.util.concurrent.ConcurrentHashMap<>();

    // Each chart has its own candle width and gap, chosen from the fixed option tables
    private double fixedCandleWidth = FIXED_CANDLE_WIDTHS[3];
    private double fixedCandleGap = FIXED_CANDLE_GAPS[3];
    /**
     * Maximum number of candles laid out; the first one drawn is max(0, size - visibleCandles -
     * scrollOffset), so with 500 candles and offset 50 the view shows indices 250 to 449.
     */
    private int visibleCandles = 200;
    /**
     * Number of newest candles scrolled off the right edge; 0 keeps the latest candle at the right
     * edge, and updatePrice only forces it back to 0 when autoScroll is on.
     */
    private int scrollOffset = 0;
    private boolean autoScroll = false;
    /**
     * When true, a mouse X at or beyond the effective chart width maps to the last visible candle
     * in getCandleAtMouse instead of going through slot arithmetic.
     */
    private boolean chartShiftEnabled = false;
    private boolean isDragging = false;
    // Hover states
    private boolean mouseOverIndicatorLine = false;
    /**
     * While true, handleMouseMoved skips both oscillator-border and overlay-line hit testing, so
     * the cursor keeps whatever shape it already has.
     */
    private boolean mouseOverShiftBadgeArea = false;
    /**
     * Also selects the border hit tolerance, 20 px once hovering and 8 px otherwise, so the flag
     * gives the border zone hysteresis.
     */
    private boolean mouseOverOscillatorBorder = false;
    // Crosshair state
    private boolean crosshairEnabled = true;
    /**
     * crosshairActive is the user toggle; crosshairVisible tracks whether the mouse is inside the
     * chart, and updateCrosshair does nothing unless it is true.
     */
    private boolean crosshairActive = false;
    private boolean crosshairVisible = false;
    private double mouseX = 0.0;
    private double mouseY = 0.0;
    private Line horizontalLine;
    private Line verticalLine;
    private CandleTooltip candleTooltip;
    /**
     * -1 means no candle is hovered; tooltip contents are only rebuilt when this index changes.
     */
    private int hoveredCandleIndex = -1;
    private VBox indicatorTooltip;
    /**
     * Non-null while a drawing tool is active, which forces the CROSSHAIR cursor and bypasses all
     * hover hit testing in handleMouseMoved.
     */
    private String currentDrawingMode = null;
    // Last mouse position actually seen, used to skip duplicate move events
    private double _lastRealMouseX = Double.NaN;
    private double _lastRealMouseY = Double.NaN;
    /**
     * Set by updateTradeLineHover; while non-null the candle tooltip is cancelled and hidden so
     * the two tooltips never overlap.
     */
    private TradeLine hoveredTrade = null;
    /**
     * Scanned in list order by findOverlayIndicatorAt, so when two overlay lines are within
     * tolerance the earlier indicator wins.
     */
    private final List<Indicator> activeIndicators = new ArrayList<>();
    /**
     * Panels are stacked below the main chart area in list order; hidden panels take no vertical
     * space in the border and Y lookups.
     */
    private final List<OscillatorWindow> oscillatorWindows = new ArrayList<>();
    /**
     * While true, handleMouseMoved leaves the overlay hover flag and border flag untouched.
     */
    private boolean isResizingOscillator = false;
    /**
     * With currentMaxPrice this spans the main chart's price axis; Y = height - (price - min) /
     * (max - min) * height, and the price helpers return 0 when max is not above min.
     */
    private double currentMinPrice = 0.0;
    private double currentMaxPrice = 0.0;
    private final Color CROSSHAIR_COLOR = Color.web("#95A5A6", 0.8);
    /**
     * Volatile because it is read by tick handling and by the deferred reload task; while true,
     * ticks only record bid and ask.
     */
    private volatile boolean historyLoading = false;
    /**
     * One-shot flag: it forces the first freshness check regardless of the 30 s timer and lets the
     * first empty-candle tick start a reload, after which it is cleared.
     */
    private volatile boolean needsReloadOnFirstTick = true;
    private volatile long lastDataCheckTime = 0L;
    private long lastPriceLogTime = 0L;
    /**
     * Shared by both redraw paths in updatePrice, so at most one redrawAll is posted per 50 ms
     * whichever path the tick takes.
     */
    private volatile long lastRedrawScheduledAt = 0L;
    // Cache keys (symbol_timeframe) whose invalidation is applied on the next tick
    private static final Set<String> pendingCacheInvalidations = Collections.synchronizedSet(new HashSet<>());
    private double currentPrice = 0.0;
    private LocalDateTime currentCandleTime = null;
    private volatile boolean isFetchingMissingCandle = false;
    /**
     * 0 means no live candle price has been recorded; the stable-price shortcut in updatePrice
     * requires a positive value, so the first tick always goes through full processing.
     */
    private double lastLiveCandlePrice = 0.0;
    /**
     * Last bid and ask seen; updatePrice compares the new tick against these before overwriting
     * them, which is how priceChanged is derived.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;
    /**
     * Remembers that mouse entry set a drawing cursor on the scene, so handleMouseExited knows to
     * reset the scene cursor to DEFAULT.
     */
    private Cursor drawingModeCursor = null;

    /**
     * Only OVERLAY indicators are hit-tested against the mouse; findOverlayIndicatorAt compares
     * each indicator's getType() with OVERLAY.
     */
    public enum IndicatorPlacement {
        OVERLAY, OSCILLATOR
    }

    /**
     * Order matters here: cursor and hover flags are settled first, then crosshair or object
     * tooltip, then the candle tooltip, and finally trade-line hover, which can cancel the candle
     * tooltip that was just scheduled. candleTooltip is dereferenced without a null check in the
     * candle branch, so it must exist before mouse events arrive.
     */
    private void handleMouseMoved(MouseEvent event) {
        // Skip if mouse didn't actually move (prevents redundant processing)
        if (event.getX() == _lastRealMouseX && event.getY() == _lastRealMouseY) return;
        // The stored values start as NaN, and NaN never compares equal, so the very first event
        // always gets past the duplicate check.
        _lastRealMouseX = event.getX();
        _lastRealMouseY = event.getY();

        // These fields are read by updateCrosshair, updateOhlcLabel and getCandleAtMouse, so they
        // must be set before any of them runs.
        mouseX = event.getX();
        mouseY = event.getY();

        // Show CROSSHAIR cursor when drawing mode is active
        if (currentDrawingMode != null) {
            setChartCursor(javafx.scene.Cursor.CROSSHAIR);
        } else {
            // Skip oscillator panel hit-testing while over the shift badge area
            if (!mouseOverShiftBadgeArea) {
                // Use more tolerance (20px) when already hovering to prevent flickering
                double zoneTolerance = mouseOverOscillatorBorder ? 20.0 : 8.0;

                // Step 1: Check if mouse is on an oscillator resize border
                OscillatorWindow resizeBorderOsc = getOscillatorWindowAtResizeBorderWithTolerance(mouseY, zoneTolerance);
                boolean inOscillatorBorderZone = (resizeBorderOsc != null);
                mouseOverOscillatorBorder = inOscillatorBorderZone;

                // Step 2: Apply cursor only if in zone
                if (inOscillatorBorderZone) {
                    // Clearing the overlay flag here means the next overlay test after leaving the
                    // border starts with the narrow 12 px tolerance.
                    setChartCursor(javafx.scene.Cursor.N_RESIZE);
                    mouseOverIndicatorLine = false;  // Not in overlay zone
                    // Clear any HAND cursor that might be set
                    if (chartPane.getScene() != null && chartPane.getScene().getCursor() == Cursor.HAND) {
                        // The overlay branch may have set HAND on the scene; it is cleared so the
                        // resize cursor is not masked by a stale hand.
                        chartPane.getScene().setCursor(null);
                    }
                } else {
                    // Outside zone: reset border state and apply HAND if on an overlay line
                    // Hover is irrelevant while dragging or resizing an oscillator
                    if (!isDragging && !isResizingOscillator) {
                        mouseOverOscillatorBorder = false;

                        // Use expanded tolerance if already hovering overlay to prevent flicker
                        double overlayTolerance = mouseOverIndicatorLine ? 35.0 : 12.0;

                        Indicator hoveredIndicator = findOverlayIndicatorAt(mouseX, mouseY, overlayTolerance);
                        boolean nowOverIndicatorLine = (hoveredIndicator != null);
                        mouseOverIndicatorLine = nowOverIndicatorLine;

                        if (nowOverIndicatorLine) {
                            // Set HAND cursor on scene, pane and canvas
                            javafx.scene.Scene scene = chartPane.getScene();
                            // HAND is applied to scene, pane and canvas alike, and each is only
                            // set when different to avoid redundant cursor changes on every move.
                            if (scene != null && scene.getCursor() != Cursor.HAND) {
                                scene.setCursor(Cursor.HAND);
                            }
                            if (chartPane.getCursor() != Cursor.HAND) {
                                chartPane.setCursor(Cursor.HAND);
                            }
                            if (mainCanvas != null && mainCanvas.getCursor() != Cursor.HAND) {
                                mainCanvas.setCursor(Cursor.HAND);
                            }
                        } else {
                            // Reset scene cursor if it was set to HAND
                            javafx.scene.Scene scene = chartPane.getScene();
                            if (scene != null && scene.getCursor() == Cursor.HAND) {
                                scene.setCursor(null);
                            }
                            // Only HAND or N_RESIZE are reset, so cursors set for other purposes
                            // are left alone.
                            Cursor current = chartPane.getCursor();
                            if (current == Cursor.HAND || current == Cursor.N_RESIZE) {
                                chartPane.setCursor(Cursor.DEFAULT);
                            }
                            if (mainCanvas != null) {
                                Cursor canvasCursor = mainCanvas.getCursor();
                                if (canvasCursor == Cursor.HAND || canvasCursor == Cursor.N_RESIZE) {
                                    mainCanvas.setCursor(Cursor.DEFAULT);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Crosshair mode: update crosshair, OHLC info and indicator values
        if (crosshairEnabled && crosshairActive) {
            // Any mouse move inside the chart makes the crosshair visible again after an exit hid
            // it.
            crosshairVisible = true;
            updateCrosshair();
            // Update OHLC info
            updateOhlcLabel();
            // Update OHLC panel and overlay indicators (even without oscillators)
            updateOhlcPanel();
            updateOverlayIndicatorValues();
            // Update oscillator crosshair for real-time value display
            if (!oscillatorWindows.isEmpty()) {
                // A full redraw on every move is done only when oscillator panels exist, since
                // their crosshair values are painted on the canvas.
                drawChart();  // Redraw to show crosshair on oscillator panels
            }
        } else {
            // Crosshair off: show tooltip for hovered BSL chart objects
            updateBSLChartObjectTooltip();
        }

        // Update indicator tooltip
        updateIndicatorTooltip();

        // Detect candle hover and show tooltip
        int candleIndex = getCandleIndexAtX(mouseX);
        // Stays false unless the mouse is over a candle body horizontally and within 10 px of its
        // high-low range vertically.
        boolean showingTooltip = false;

        if (candleIndex >= 0 && candleIndex < candles.size()) {
            // Use canvas width, falling back to pane width
            double actualWidth = mainCanvas.getWidth();
            // The canvas may not be sized yet; the pane width is the fallback.
            if (actualWidth <= 0 && chartPane != null) {
                actualWidth = chartPane.getWidth();
            }
            double chartWidth = getEffectiveChartWidth(actualWidth);

            // Candles are laid out right-aligned in fixed-width slots
            int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
            // Fewer than visibleCandles when the series is short; e.g. 120 candles with 200
            // visible gives startIndex 0 and visibleCount 120.
            int visibleCount = Math.min(visibleCandles, candles.size() - startIndex);
            double slotWidth = fixedCandleWidth + fixedCandleGap + 1;

            // Example with width 7, gap 2 (slot 10), chart width 800, 200 visible from index 300:
            // candle 450 has bodyLeft 800 - 2000 + 1500 + 1 = 301 and bodyRight 308, so the gaps
            // between bodies never trigger the tooltip.
            double bodyLeft = chartWidth - visibleCount * slotWidth + (candleIndex - startIndex) * slotWidth + fixedCandleGap / 2;
            double bodyRight = bodyLeft + fixedCandleWidth;

            if (mouseX >= bodyLeft && mouseX <= bodyRight) {
                // Check if mouse Y is also within candle's price range
                OhlcData candle = candles.get(candleIndex);
                double chartHeight = getChartAreaHeight();
                double priceRange = currentMaxPrice - currentMinPrice;

                if (priceRange > 0 && chartHeight > 0) {
                    // Higher prices map to smaller Y, so highY is above lowY and the hover band
                    // runs from highY - 10 down to lowY + 10.
                    double highY = chartHeight - ((candle.getHigh() - currentMinPrice) / priceRange * chartHeight);
                    double lowY = chartHeight - ((candle.getLow() - currentMinPrice) / priceRange * chartHeight);

                    if (mouseY >= highY - 10 && mouseY <= lowY + 10) {
                        showingTooltip = true;

                        // Only update if hovering over a different candle
                        if (candleIndex != hoveredCandleIndex) {
                            // Tooltip data is only refreshed when the hovered candle changes, so
                            // small moves over the same candle cost nothing.
                            hoveredCandleIndex = candleIndex;
                            candleTooltip.setCandleData(
                                candle.getTime(),
                                candle.getOpen(),
                                candle.getHigh(),
                                candle.getLow(),
                                candle.getClose(),
                                candle.getVolume()
                            );

                            // Position only if not already visible (let it follow smoothly)
                            if (!candleTooltip.isVisible()) {
                                // An already visible tooltip is not repositioned here.
                                candleTooltip.positionAt(mouseX, mouseY);
                            }
                        }

                        // Always ensure delay timer is running
                        candleTooltip.startShowDelay();
                    }
                }
            }
        }

        // Leaving all candles clears the index and cancels any pending delayed show.
        if (!showingTooltip && hoveredCandleIndex != -1) {
            hoveredCandleIndex = -1;
            candleTooltip.cancelScheduledShow();
        }

        TradeLine previousHoveredTrade = hoveredTrade;
        updateTradeLineHover(mouseX, mouseY);
        // Runs after updateTradeLineHover so a trade line hover overrides the candle tooltip
        // scheduled above in the same event.
        if (hoveredTrade != null && candleTooltip != null) {
            // Suppress candle tooltip while hovering a trade line to avoid overlapping tooltips
            candleTooltip.cancelScheduledShow();
            if (candleTooltip.isVisible()) {
                candleTooltip.cancelAndHide();
            }
            hoveredCandleIndex = -1;
        }
    }

    /**
     * Find oscillator window whose top border is within 8px of y
     */
    private OscillatorWindow getOscillatorWindowAtResizeBorder(double y) {
        return getOscillatorWindowAtResizeBorderWithTolerance(y, 8);
    }

    /**
     * Find oscillator window at resize border with specified tolerance.
     * Supports adaptive tolerance to prevent flickering at boundaries.
     */
    private OscillatorWindow getOscillatorWindowAtResizeBorderWithTolerance(double y, double tolerance) {
        // The first visible panel's top edge is the main chart area height, and each visible panel
        // adds its height; with a 400 px chart area and panels of 100 and 80, borders sit at 400
        // and 500, and with tolerance 8 the first matches y in 392 to 408.
        double bottomY = getChartAreaHeight();
        for (OscillatorWindow osc : oscillatorWindows) {
            if (!osc.isVisible()) continue;  // Skip hidden oscillators
            double windowTop = bottomY;
            // Resize border zone at the top edge of the oscillator panel
            if (Math.abs(y - windowTop) <= tolerance) {
                return osc;
            }
            bottomY += osc.getHeight();
        }
        return null;
    }

    /**
     * Find oscillator window at given Y coordinate
     */
    private OscillatorWindow getOscillatorWindowAtY(double y) {
        // Panels occupy half-open bands; with a 400 px chart area and panels of 100 and 80, y=450
        // hits the first, y=500 the second, and y under 400 or at 580 and beyond returns null.
        double bottomY = getChartAreaHeight();
        for (OscillatorWindow osc : oscillatorWindows) {
            if (!osc.isVisible()) continue;  // Skip hidden oscillators
            if (y >= bottomY && y < bottomY + osc.getHeight()) {
                return osc;
            }
            bottomY += osc.getHeight();
        }
        return null;
    }

    /**
     * Find if mouse Y is near an OVERLAY indicator line
     * Only checks when mouse is in main chart area
     * @return The indicator if found, null otherwise
     */
    private Indicator findOverlayIndicatorAt(double x, double y) {
        return findOverlayIndicatorAt(x, y, 15); // Default 15px
    }

    /**
     * Find if mouse Y is near an OVERLAY indicator line with custom tolerance
     * @return The indicator if found, null otherwise
     */
    private Indicator findOverlayIndicatorAt(double x, double y, double tolerance) {
        // Returns null above or below nothing; only points within the main chart area and over a
        // valid candle index are tested.
        double chartHeight = getChartAreaHeight();

        // Only check if mouse is in main chart area
        if (y > chartHeight) return null;

        // Must have candle data to find indicator values
        if (candles == null || candles.isEmpty()) return null;

        // Find the candle index at this X position
        int candleIndex = getCandleIndexAtX(x);
        if (candleIndex < 0 || candleIndex >= candles.size()) return null;

        // Hidden indicators and non-overlay placements are skipped; each value of an indicator
        // (e.g. all three Bollinger bands) is tested, and the first within tolerance returns.
        for (Indicator ind : activeIndicators) {
            if (!ind.isVisible() || ind.getType() != IndicatorPlacement.OVERLAY) continue;

            // Get indicator values at this candle index
            List<Double> values = getIndicatorValuesAtIndex(ind, candleIndex);
            for (Double val : values) {
                if (val == null) continue;

                // Convert price to screen Y
                double indicY = priceToScreenY(val);

                // Check if mouse Y is within tolerance of indicator line
                if (Math.abs(y - indicY) <= tolerance) {
                    return ind;
                }
            }
        }
        return null;
    }

    /**
     * Get indicator values at a specific candle index
     * @return List of all values for this indicator (e.g., for Bollinger: middle, upper, lower)
     */
    private List<Double> getIndicatorValuesAtIndex(Indicator ind, int index) {
        // Never returns null: unknown indicator types, out-of-range indices or null values simply
        // give an empty list, which callers iterate directly.
        List<Double> result = new ArrayList<>();
        try {
            if (ind instanceof MovingAverageIndicator) {
                MovingAverageIndicator ma = (MovingAverageIndicator) ind;
                List<Double> vals = ma.getValues();
                if (index >= 0 && index < vals.size() && vals.get(index) != null) {
                    result.add(vals.get(index));
                }
            } else if (ind instanceof BollingerBandsIndicator bb) {
                // Values are added in middle, upper, lower order, and the index is bounded by the
                // middle band's size; an exception partway through leaves the earlier values in
                // the result.
                if (index >= 0 && index < bb.getMiddleBand().size()) {
                    if (bb.getMiddleBand().get(index) != null) result.add(bb.getMiddleBand().get(index));
                    if (bb.getUpperBand().get(index) != null) result.add(bb.getUpperBand().get(index));
                    if (bb.getLowerBand().get(index) != null) result.add(bb.getLowerBand().get(index));
                }
            } else if (ind instanceof ParabolicSarIndicator) {
                ParabolicSarIndicator sar = (ParabolicSarIndicator) ind;
                List<Double> vals = sar.getValues();
                if (index >= 0 && index < vals.size() && vals.get(index) != null) {
                    result.add(vals.get(index));
                }
            } else if (ind instanceof ChannelBandsResult bands) {
                // Upper band first, then lower band, each skipped when null at this index.
                if (index >= 0 && index < bands.getUpperBand().size()) {
                    if (bands.getUpperBand().get(index) != null) result.add(bands.getUpperBand().get(index));
                    if (bands.getLowerBand().get(index) != null) result.add(bands.getLowerBand().get(index));
                }
            } else if (ind instanceof IchimokuIndicator) {
                // Ichimoku uses the candle close as its reference value
                result.add(candles.get(index).getClose());
            }
        } catch (Exception e) {
            // Silently ignore
        }
        return result;
    }

    /**
     * Get single value for indicator at index
     */
    private Double getIndicatorValueAtIndex(Indicator ind, int index) {
        // Returns the first value in the list order above, so for Bollinger Bands it is the middle
        // band when present, and null when the list is empty.
        List<Double> values = getIndicatorValuesAtIndex(ind, index);
        return values.isEmpty() ? null : values.get(0);
    }

    // ========== Mouse Enter/Exit Handlers ==========

    private void handleMouseEntered(MouseEvent event) {
        // Crosshair lines are not redrawn here; the next mouse move shows them.
        if (crosshairEnabled && crosshairActive) {
            crosshairVisible = true;
        }
        // Show crosshair cursor when drawing mode is active
        if (currentDrawingMode != null) {
            javafx.scene.Scene scene = chartPane.getScene();
            if (scene != null) {
                // Recorded so the exit handler knows a drawing cursor was applied to the scene and
                // must be reset.
                drawingModeCursor = Cursor.CROSSHAIR;
                scene.setCursor(Cursor.CROSSHAIR);
            }
        }
    }

    private void handleMouseExited(MouseEvent event) {
        // Check if the mouse is actually outside chartPane by looking at its bounds
        // If it's outside bounds, remove cursors.
        // If it's NOT outside bounds (just moved behind a child element), don't remove cursors.
        double w = chartPane.getWidth();
        double h = chartPane.getHeight();
        double ex = event.getX();
        double ey = event.getY();
        
        // With an 800x600 pane, an exit reported at (400, 300) counts as moving onto a child node
        // and changes nothing, while one at x=0 or y=600 counts as leaving.
        boolean reallyLeft = (ex <= 0 || ex >= w || ey <= 0 || ey >= h);

        if (!reallyLeft) {
            return;
        }

        // Reset hover states
        mouseOverIndicatorLine = false;
        // Both hover flags are cleared so the next entry starts with the narrow tolerances.
        mouseOverOscillatorBorder = false;

        // Restore normal cursor when leaving chart area
        javafx.scene.Scene scene = chartPane.getScene();
        if (scene != null && scene.getCursor() == Cursor.HAND) {
            scene.setCursor(null);  // Reset scene cursor
        }
        if (chartPane.getCursor() == Cursor.HAND) {
            chartPane.setCursor(Cursor.DEFAULT);
        }
        if (mainCanvas != null && mainCanvas.getCursor() == Cursor.HAND) {
            mainCanvas.setCursor(Cursor.DEFAULT);
        }

        crosshairVisible = false;
        // Also redraws both axes so their crosshair labels disappear.
        hideCrosshair();

        // Reset cursor when leaving chart area if a drawing mode cursor was set
        if (drawingModeCursor != null && scene != null) {
            // DEFAULT rather than null is set here; drawingModeCursor itself is not cleared.
            scene.setCursor(Cursor.DEFAULT);
        }

        // Clear tooltip
        hoveredCandleIndex = -1;
        // candleTooltip is used without a null check, so it must be created before exit events
        // arrive.
        candleTooltip.cancelAndHide();

        // Reset OHLC panel and overlay indicator values to show latest
        updateOhlcPanel();
        // Called after the crosshair is hidden so the panel and overlay values fall back to the
        // latest data instead of the last hovered candle.
        updateOverlayIndicatorValues();

        // Hide indicator tooltip when leaving chart area
        if (indicatorTooltip != null) {
            // The indicator tooltip may not have been created yet, hence the null check.
            indicatorTooltip.setVisible(false);
        }
    }

    // ========== Crosshair Methods ==========

    private void setupCrosshairLines() {
        // Create horizontal line
        horizontalLine = new Line();
        // Both lines start hidden and only become visible in updateCrosshair.
        horizontalLine.setStroke(CROSSHAIR_COLOR);
        horizontalLine.setStrokeWidth(1);
        horizontalLine.setVisible(false);
        // Mouse-transparent lines let events reach the pane and canvas underneath, so hover and
        // exit detection keep working while the crosshair is shown.
        horizontalLine.setMouseTransparent(true);

        // Create vertical line
        verticalLine = new Line();
        verticalLine.setStroke(CROSSHAIR_COLOR);
        verticalLine.setStrokeWidth(1);
        verticalLine.setVisible(false);
        verticalLine.setMouseTransparent(true);

        // Add to chart pane
        chartPane.getChildren().addAll(horizontalLine, verticalLine);

        System.out.println("   ✅ Crosshair lines configured");
    }

    /**
     * Lines span the full pane size, not just the main chart area, and both axes are redrawn so
     * their crosshair labels follow the mouse.
     */
    private void updateCrosshair() {
        if (!crosshairVisible || horizontalLine == null || verticalLine == null) return;

        double w = chartPane.getWidth();
        double h = chartPane.getHeight();

        // Update horizontal line (spans full width)
        horizontalLine.setStartX(0);
        horizontalLine.setEndX(w);
        horizontalLine.setStartY(mouseY);
        horizontalLine.setEndY(mouseY);
        horizontalLine.setVisible(true);
        // toFront keeps each line above the canvas and any children added after setup.
        horizontalLine.toFront();

        // Update vertical line (spans full height)
        verticalLine.setStartX(mouseX);
        verticalLine.setEndX(mouseX);
        verticalLine.setStartY(0);
        verticalLine.setEndY(h);
        verticalLine.setVisible(true);
        verticalLine.toFront();

        // Redraw axis labels with current crosshair position
        drawPriceAxis();
        drawTimeAxis();
    }

    /**
     * Safe to call before setupCrosshairLines; null lines are skipped but the axes are still
     * redrawn.
     */
    private void hideCrosshair() {
        if (horizontalLine != null) horizontalLine.setVisible(false);
        if (verticalLine != null) verticalLine.setVisible(false);
        // Redraw axis labels without crosshair
        drawPriceAxis();
        drawTimeAxis();
    }

    private void updateOhlcLabel() {
        if (ohlcLabel != null && !candles.isEmpty()) {
            OhlcData candle = getCandleAtMouse();
            if (candle != null) {
                // Prices use five decimals and volume is formatted as an integer with %d.
                String text = String.format("O: %.5f  H: %.5f  L: %.5f  C: %.5f  V: %d",
                    candle.getOpen(), candle.getHigh(), candle.getLow(), candle.getClose(),
                    candle.getVolume());
                ohlcLabel.setText(text);
            }
        }
    }

    /**
     * Unlike the hover test in handleMouseMoved, positions are clamped: with chart width 800, slot
     * 10 and 50 visible candles the first slot starts at 300, so mouseX 345 gives offset 4 and
     * mouseX 100 gives -20, clamped to the first visible candle.
     */
    private OhlcData getCandleAtMouse() {
        if (candles.isEmpty()) return null;

        // Use canvas width, falling back to pane width
        double actualWidth = mainCanvas.getWidth();
        if (actualWidth <= 0 && chartPane != null) {
            actualWidth = chartPane.getWidth();
        }
        if (actualWidth <= 0) return null;

        double chartWidth = getEffectiveChartWidth(actualWidth);

        // Same window as drawing uses; endIndex caps at the series size, so visibleCount can be
        // zero only for an empty series.
        int startIndex = Math.max(0, candles.size() - visibleCandles - scrollOffset);
        int endIndex = Math.min(candles.size(), startIndex + visibleCandles);
        int visibleCount = endIndex - startIndex;
        if (visibleCount <= 0) return null;

        // Handle future space — mouse beyond last candle
        if (chartShiftEnabled && mouseX >= chartWidth) {
            // The max with startIndex keeps lastIdx inside the visible window.
            int lastIdx = Math.max(startIndex, endIndex - 1);
            return (lastIdx >= 0 && lastIdx < candles.size()) ? candles.get(lastIdx) : null;
        }

        double slotWidth = fixedCandleWidth + fixedCandleGap + 1;
        // Guards the division below.
        if (slotWidth <= 0) return null;

        double totalDrawnWidth = visibleCount * slotWidth;
        double candleStartX = chartWidth - totalDrawnWidth;
        // floor makes positions inside the gap belong to the slot on their left.
        int offsetInView = (int) Math.floor((mouseX - candleStartX) / slotWidth);

        if (offsetInView < 0) offsetInView = 0;
        if (offsetInView >= visibleCount) offsetInView = visibleCount - 1;

        int candleIndex = startIndex + offsetInView;

        if (candleIndex >= 0 && candleIndex < candles.size()) {
            return candles.get(candleIndex);
        }
        return null;
    }

    /**
     * Maps over the full pane height, whereas getPriceAtY maps over the main chart area; e.g. min
     * 1.1000, max 1.1100, height 500, mouseY 125 gives ratio 0.75 and price 1.1075.
     */
    private double getPriceAtMouse() {
        if (currentMaxPrice <= currentMinPrice) return 0;
        double h = chartPane.getHeight();
        if (h <= 0) return 0;
        double ratio = 1 - (mouseY / h);
        return currentMinPrice + ratio * (currentMaxPrice - currentMinPrice);
    }

    /**
     * Get price at Y coordinate in the main chart area
     */
    private double getPriceAtY(double y) {
        // 0 is returned when the price range is empty or inverted, or the chart area has no
        // height.
        if (currentMaxPrice <= currentMinPrice) return 0;
        double chartHeight = getChartAreaHeight();
        if (chartHeight <= 0) return 0;
        double ratio = 1 - (y / chartHeight);
        return currentMinPrice + ratio * (currentMaxPrice - currentMinPrice);
    }

    /**
     * Update chart with real-time price (bid/ask)
     * Also updates the current live candle
     */
    public void updatePrice(double bid, double ask) {
        // Check and apply pending cache invalidation (thread-safe)
        if (!pendingCacheInvalidations.isEmpty()) {
            // Only this chart's own key is checked; invalidations for other symbol or timeframe
            // keys stay queued for the charts that show them.
            String cacheKey = symbol + "_" + timeframe;
            if (pendingCacheInvalidations.contains(cacheKey)) {
                // Removed before reloading so a later tick does not repeat the reload for the same
                // request.
                pendingCacheInvalidations.remove(cacheKey);
                // Apply the cache invalidation now
                candleCache.remove(cacheKey);
                cacheTimestamps.put(cacheKey, 0L);
                // Live-candle state is reset so the next candle is rebuilt from freshly loaded
                // history rather than from stale prices.
                historyLoading = false;
                isFetchingMissingCandle = false;
                currentCandleTime = null;
                lastLiveCandlePrice = 0.0;
                // Clear the list in place; loadHistoricalData() repopulates it
                candles.clear();
                loadHistoricalData();
                System.out.println("[CandleEdit] Fallback reload triggered on tick: " + cacheKey);
                // The tick itself is dropped; prices are picked up again on the next tick.
                return;
            }
        }

        // Skip tick processing while historical data is loading
        if (historyLoading) {
            // Still update price display (bid/ask) so user sees current price
            this.currentBid = bid;
            this.currentAsk = ask;
            // Candles are not touched while history loads, so the loaded series is not mixed with
            // live updates.
            return;
        }

        // SAFETY: If candles are empty, trigger reload (but only once per tick batch)
        if (candles.isEmpty()) {
            System.out.println("⚠️ updatePrice: candles is EMPTY - triggering reload...");
            // Only the first empty tick starts a reload; later empty ticks just log and return.
            if (needsReloadOnFirstTick) {
                needsReloadOnFirstTick = false;
                loadHistoricalData();
            }
            return;
        }

        // Track if price actually changed by at least the minimum price step
        // to avoid unnecessary redraws when bid/ask are identical
        boolean priceChanged = Math.abs(bid - this.currentBid) >= getMinimumPriceChange() ||
                               Math.abs(ask - this.currentAsk) >= getMinimumPriceChange();

        // Stored only after the comparison above, which needs the previous values.
        this.currentBid = bid;
        this.currentAsk = ask;

        // Update current price to BID (standard for charting)
        currentPrice = bid;

        // If price hasn't changed and a live candle already exists, skip all heavy processing
        // and only schedule a throttled cheap redraw.
        if (!priceChanged && lastLiveCandlePrice > 0f) {
            // With the 50 ms throttle, ticks at 0, 20 and 60 ms post redraws at 0 and 60 only.
            long now = System.currentTimeMillis();
            // Throttle: 1 cheap redraw per 50ms maximum
            if (now - lastRedrawScheduledAt >= 50L) {
                lastRedrawScheduledAt = now;
                Platform.runLater(this::redrawAll);
            }
            return; // ← NOTHING below executes when price is stable
        }

        // Mid-price for candle updates
        double midPrice = (bid + ask) / 2.0;

        // Data freshness check: at most once per 30s, or on the first tick
        long now = System.currentTimeMillis();
        // The check runs at most every 30 000 ms, or immediately while the first-tick flag is
        // still set.
        if (needsReloadOnFirstTick || (now - lastDataCheckTime) > 30000) { // Check max once per 30s
            lastDataCheckTime = now;
            if (isDataStale() && !historyLoading) {
                System.out.println("📊 V18: Data is stale - scheduling background reload...");
                needsReloadOnFirstTick = false;
                // The reload is deferred to the JavaFX thread and re-checks historyLoading there,
                // since another reload may have started in between.
                Platform.runLater(() -> {
                    if (!historyLoading) loadHistoricalData();
                });
            }
            // Cleared whether or not the data was stale, so only the first qualifying tick
            // bypasses the timer.
            needsReloadOnFirstTick = false;
        }

        // Log periodically (every 10 seconds)
        if (now - lastPriceLogTime > 10000) {
            System.out.println("📊 updatePrice called: " + symbol + " bid=" + bid + " ask=" + ask + " candles=" + candles.size());
            lastPriceLogTime = now;
        }

        // Update current live candle or create new one (broker time for live candles)
        LocalDateTime brokerNow = nowBrokerTime();
        // Uses broker time, not local machine time, so the live candle lands in the broker's
        // period.
        updateLiveCandle(bid, ask, brokerNow);

        // Push updated candle data to BSL engine so BSL functions see fresh values
        if (!candles.isEmpty()) {
            // Exceptions from the engine are ignored so a failure there never prevents the redraw
            // below.
            try {
                com.zalronix.bsl.runtime.BSLEngine.getInstance().setCandleDataForSymbol(symbol, timeframe, candles);
            } catch (Exception ignored) {
                // ignored
            }
        }

        // Only reset scrollOffset when AutoScroll is active (otherwise it would jerk the chart)
        if (autoScroll && scrollOffset > 0) scrollOffset = 0;

        // Throttled redraw: at most one per 50ms
        if (autoScroll || scrollOffset == 0) {
            // When the user has scrolled back without autoScroll, no redraw is posted for this
            // tick and the view stays where it is.
            long redrawNow = System.currentTimeMillis();
            if (redrawNow - lastRedrawScheduledAt >= 50L) {
                lastRedrawScheduledAt = redrawNow;
                Platform.runLater(this::redrawAll);
            }
        }
    }

    /**
     * Check if chart data is stale and needs refresh.
     * Stale when the last candle lies more than one timeframe behind the current candle period.
     */
    private boolean isDataStale() {
        // An empty series or a last candle without a time always counts as stale.
        if (candles.isEmpty()) {
            return true;
        }

        OhlcData lastCandle = candles.get(candles.size() - 1);
        if (lastCandle.getTime() == null) {
            return true;
        }

        LocalDateTime lastCandleTime = lastCandle.getTime();
        // Compare with broker time, not computer time
        LocalDateTime currentCandleStart = getCandleStartTime(nowBrokerTime());

        // Calculate how far the last candle is from current candle period
        long minutesBehind = java.time.Duration.between(lastCandleTime, currentCandleStart).toMinutes();
        // Example with a 60-minute timeframe: last candle 10:00 and current period start 12:00
        // gives 120 > 60, stale; last candle 11:00 gives 60, not stale, so a gap of exactly one
        // period is tolerated.
        int timeframeMinutes = getTimeframeMinutes();

        boolean isStale = minutesBehind > timeframeMinutes;

        if (isStale) {
            System.out.println("📊 V18: Data stale check - lastCandle: " + lastCandleTime +
                ", currentCandleStart: " + currentCandleStart +
                ", minutesBehind: " + minutesBehind +
                ", timeframeMinutes: " + timeframeMinutes + " → RELOADING");
        }

        return isStale;
    }

}
