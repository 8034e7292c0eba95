package com.zalronix.chartdata;

import com.zalronix.chart.controller.ChartAreaController;

import java.lang.reflect.Field;

import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Vertical zoom manager for chart price Y-axis.
 * Allows users to zoom in/out vertically on the price scale.
 *
 * Features:
 * - Drag vertically on price axis to zoom in/out
 * - Mouse wheel on price axis to zoom in/out
 * - Double-click on price axis to reset zoom
 * - Zoom is centered around the default price range
 *
 * Usage:
 * <pre>
 * VerticalZoomManager zoomManager = new VerticalZoomManager(chartController);
 * zoomManager.initialize();
 * </pre>
 */
public class VerticalZoomManager {

    // Controller reference
    private ChartAreaController chartController;

    // Zoom state
    private boolean zooming = false;
    /**
     * dragStartY and dragStartZoom are fixed at the press, and every drag event works from them,
     * so the factor depends on the total distance from the press point and not on the path between
     * events.
     */
    private double dragStartY;
    private double dragStartZoom;

    // Default range (100% zoom)
    private double defaultMinPrice;
    private double defaultMaxPrice;
    /**
     * Once true, this class never recaptures the defaults; only setDefaultRange replaces them.
     * Every zoom level is measured against this range, not against the range currently shown.
     */
    private boolean defaultsSet = false;

    // Configuration
    private static final double DRAG_SENSITIVITY = 0.001;  // Adjust drag sensitivity
    /**
     * The clamp bounds also keep the factor positive, which matters because applyZoom divides the
     * default range by it.
     */
    private static final double MIN_ZOOM_FACTOR = 0.5;     // 50% minimum
    private static final double MAX_ZOOM_FACTOR = 4.0;     // 400% maximum
    private static final double SCROLL_ZOOM_STEP = 0.12;    // 12% per scroll notch

    // Performance optimization
    private long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL_MS = 16; // ~60 FPS
    private boolean dragPending = false;

    /**
     * Create a new VerticalZoomManager.
     *
     * @param chartController the chart area controller to manage
     */
    public VerticalZoomManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }

    /**
     * Initialize the zoom manager.
     * Sets up event handlers for drag and scroll.
     */
    public void initialize() {
        setupEventHandlers();
        System.out.println("✅ VerticalZoomManager initialized");
    }

    /**
     * Setup all event handlers for zoom interaction
     */
    private void setupEventHandlers() {
        // Get the price axis pane
        if (chartController.getPriceAxisPane() != null) {
            // Mouse drag - vertical zoom
            chartController.getPriceAxisPane().setOnMousePressed(this::handleMousePressed);
            chartController.getPriceAxisPane().setOnMouseDragged(this::handleMouseDragged);
            chartController.getPriceAxisPane().setOnMouseReleased(this::handleMouseReleased);

            // Mouse scroll - zoom in/out
            chartController.getPriceAxisPane().setOnScroll(this::handleScroll);

            // Double-click - reset zoom
            chartController.getPriceAxisPane().setOnMouseClicked(this::handleMouseClicked);

            // Set cursor
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);

            System.out.println("✅ VerticalZoomManager event handlers attached to priceAxisPane");
        }

        // Also attach scroll handler to chartRootPane
        if (chartController.getChartRootPane() != null) {
            chartController.getChartRootPane().setOnScroll(this::handleScroll);
            System.out.println("✅ Scroll handler also attached to chartRootPane");
        }

        // Also attach scroll handler to priceChartPane
        if (chartController.getPriceChartPane() != null) {
            chartController.getPriceChartPane().setOnScroll(this::handleScroll);
            System.out.println("✅ Scroll handler also attached to priceChartPane");
        }
    }

    /**
     * Handle mouse click - detect double-click for reset
     */
    private void handleMouseClicked(MouseEvent event) {
        // The first click of a double-click also reaches handleMousePressed and starts a drag; the
        // reset runs on the second click.
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            resetZoom();
            event.consume();
        }
    }

    /**
     * Handle mouse press - start zoom operation
     */
    private void handleMousePressed(MouseEvent event) {
        // A press from any other button leaves zooming false, so the drag events that follow are
        // ignored.
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        zooming = true;
        dragStartY = event.getY();
        dragStartZoom = chartController.getVerticalZoomFactor();

        // Capture default range on first drag
        if (!defaultsSet) {
            // The defaults come from the controller's range at the first press, so the zoom centre
            // is that range's midpoint.
            captureDefaults();
        }

        event.consume();
    }

    /**
     * Handle mouse drag - perform vertical zoom
     */
    private void handleMouseDragged(MouseEvent event) {
        if (!zooming) {
            return;
        }

        // Performance throttling
        long currentTime = System.currentTimeMillis();
        // Dropping an event here loses no movement, because the next accepted event, or the
        // release, recomputes from dragStartY.
        if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {
            dragPending = true;
            return; // Skip this update for performance
        }
        dragPending = false;
        // The factor is start zoom × (1 − deltaY × 0.001). From 1.0, dragging up 200 px gives 1.2
        // and dragging down 600 px gives 0.4, which is clamped to 0.5. Past 1000 px down the raw
        // factor reaches zero or below, and the clamp catches that too.
        lastUpdateTime = currentTime;

        // Calculate vertical drag distance (negative = dragged up = zoom in)
        double deltaY = event.getY() - dragStartY;

        // Calculate new zoom factor
        // Drag up (negative deltaY) should zoom in (increase factor)
        // Drag down (positive deltaY) should zoom out (decrease factor)
        double newZoomFactor = dragStartZoom * (1.0 - deltaY * DRAG_SENSITIVITY);

        // Clamp to min/max
        newZoomFactor = Math.max(MIN_ZOOM_FACTOR, Math.min(MAX_ZOOM_FACTOR, newZoomFactor));

        // Apply zoom
        applyZoom(newZoomFactor);

        // Update cursor based on drag direction
        updateResizeCursor(deltaY);

        event.consume();
    }

    /**
     * Handle mouse release - end zoom operation
     */
    private void handleMouseReleased(MouseEvent event) {
        if (zooming) {
            if (dragPending) {
                lastUpdateTime = 0;
                handleMouseDragged(event);
            }
            zooming = false;
            // Restores the two-way cursor that updateResizeCursor may have switched to a one-way
            // arrow.
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);
            System.out.println("🔍 Vertical zoom completed");
        }
        // The release is consumed even when no drag was active.
        event.consume();
    }

    /**
     * Handle mouse scroll - zoom in/out
     */
    private void handleScroll(ScrollEvent event) {
        // Capture defaults if not set
        if (!defaultsSet) {
            captureDefaults();
        }

        double currentZoom = chartController.getVerticalZoomFactor();
        double newZoom;

        // Scroll up = zoom in, scroll down = zoom out
        if (event.getDeltaY() > 0) {
            // One notch up multiplies by 1.12 and one notch down divides by 1.12, so the two
            // cancel. From 1.0, 12 notches up reach about 3.90 and the 13th is clamped to 4.0; 7
            // notches down reach the 0.5 floor.
            newZoom = currentZoom * (1.0 + SCROLL_ZOOM_STEP);
        } else if (event.getDeltaY() < 0) {
            newZoom = currentZoom / (1.0 + SCROLL_ZOOM_STEP);
        } else {
            // A zero vertical delta, as in a purely horizontal scroll, changes nothing and leaves
            // the event unconsumed.
            return; // No scroll delta
        }

        // Clamp to min/max
        newZoom = Math.max(MIN_ZOOM_FACTOR, Math.min(MAX_ZOOM_FACTOR, newZoom));

        // Apply zoom
        applyZoom(newZoom);

        // Consuming stops the scroll from travelling further along its dispatch chain.
        event.consume();
    }

    /**
     * Apply zoom by setting priceMin and priceMax on the controller directly.
     */
    private void applyZoom(double zoomFactor) {
        // Capture defaults if not set
        if (!defaultsSet) {
            captureDefaults();
        }

        // Calculate zoomed price range
        double baseRange = defaultMaxPrice - defaultMinPrice;
        double zoomedRange = baseRange / zoomFactor;
        double centerPrice = (defaultMinPrice + defaultMaxPrice) / 2.0;

        // The default midpoint stays fixed. With defaults 100–120, factor 2 gives a range of 10
        // and shows 105–115, while factor 0.5 shows 90–130.
        double newMinPrice = centerPrice - (zoomedRange / 2.0);
        double newMaxPrice = centerPrice + (zoomedRange / 2.0);

        // Update zoom factor
        chartController.setVerticalZoomFactor(zoomFactor);

        // Set priceMin and priceMax directly via reflection
        try {
            Field priceMinField = chartController.getClass().getDeclaredField("priceMin");
            Field priceMaxField = chartController.getClass().getDeclaredField("priceMax");

            priceMinField.setAccessible(true);
            priceMaxField.setAccessible(true);

            priceMinField.setDouble(chartController, newMinPrice);
            priceMaxField.setDouble(chartController, newMaxPrice);
        } catch (Exception e) {
            // On failure the factor, the flag and the redraw below still apply, over the unchanged
            // price range.
            System.err.println("⚠️ Failed to set price range via reflection: " + e.getMessage());
        }

        // Set custom zoom flag
        chartController.setHasCustomZoom(zoomFactor != 1.0);

        // Redraw everything
        chartController.requestRedraw();

        System.out.printf("📊 Vertical zoom: %.1f%% [%.5f - %.5f]\n", zoomFactor * 100, newMinPrice, newMaxPrice);
    }

    /**
     * Update cursor based on drag direction for visual feedback
     */
    private void updateResizeCursor(double deltaY) {
        // A 5-pixel dead band each way keeps the two-way cursor for small movements.
        if (deltaY < -5) {
            chartController.getPriceAxisPane().setCursor(Cursor.N_RESIZE); // Up arrow
        } else if (deltaY > 5) {
            chartController.getPriceAxisPane().setCursor(Cursor.S_RESIZE); // Down arrow
        } else {
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE); // Both arrows
        }
    }

    /**
     * Reset zoom to default (100%).
     * Returns chart to default price range.
     */
    public void resetZoom() {
        // Reset price range to defaults first
        if (defaultsSet) {
            // Without captured defaults the controller's price fields are left as they are, and
            // only the factor and flag are reset.
            try {
                Field priceMinField = chartController.getClass().getDeclaredField("priceMin");
                Field priceMaxField = chartController.getClass().getDeclaredField("priceMax");

                priceMinField.setAccessible(true);
                priceMaxField.setAccessible(true);

                priceMinField.setDouble(chartController, defaultMinPrice);
                priceMaxField.setDouble(chartController, defaultMaxPrice);
            } catch (Exception e) {
                System.err.println("⚠️ Failed to reset price range: " + e.getMessage());
            }
        }

        // Reset zoom factor
        chartController.setVerticalZoomFactor(1.0);
        chartController.setHasCustomZoom(false);

        // Redraw everything
        chartController.requestRedraw();

        System.out.println("🔄 Zoom reset to 100%");
    }

    /**
     * Capture default price range (called first time user zooms or scrolls).
     */
    private void captureDefaults() {
        defaultMinPrice = chartController.getMinPrice();
        defaultMaxPrice = chartController.getMaxPrice();
        defaultsSet = true;
        System.out.printf("📌 Default price range captured: %.5f - %.5f\n",
                defaultMinPrice, defaultMaxPrice);
    }

    /**
     * Manually set default range.
     *
     * @param minPrice minimum price
     * @param maxPrice maximum price
     */
    public void setDefaultRange(double minPrice, double maxPrice) {
        this.defaultMinPrice = minPrice;
        this.defaultMaxPrice = maxPrice;
        // Setting a range here stops captureDefaults from running, so the next zoom centres on
        // this range instead of on the controller's current one.
        this.defaultsSet = true;
    }

    /**
     * Check if currently zooming.
     *
     * @return true while a drag zoom is in progress
     */
    public boolean isZooming() {
        return zooming;
    }

    /**
     * Check if defaults have been captured.
     *
     * @return true if default range is available
     */
    public boolean isDefaultsSet() {
        return defaultsSet;
    }

    /**
     * Get default minimum price.
     *
     * @return default min price
     */
    public double getDefaultMinPrice() {
        return defaultMinPrice;
    }

    /**
     * Get default maximum price.
     *
     * @return default max price
     */
    public double getDefaultMaxPrice() {
        return defaultMaxPrice;
    }

    /**
     * Print diagnostic information (for debugging).
     */
    public void printDiagnostics() {
        System.out.println("=== VerticalZoomManager Diagnostics ===");
        System.out.println("Is Zooming: " + zooming);
        System.out.println("Defaults Set: " + defaultsSet);
        if (defaultsSet) {
            System.out.printf("Default Range: [%.6f - %.6f]\n", defaultMinPrice, defaultMaxPrice);
        }
        System.out.printf("Current Zoom: %.1f%%\n", chartController.getVerticalZoomFactor() * 100);
        System.out.printf("Current Price Range: [%.6f - %.6f]\n",
                chartController.getMinPrice(), chartController.getMaxPrice());
        System.out.println("=======================================");
    }
}
