/*
 * A floating chart window built on a JavaFX BorderPane. It has a title bar that drags it around
 * its parent, borders that resize it, and buttons or a double-click that minimize, maximize to
 * fill the parent, or close it. Each state change is reported to a WindowListener. Keyboard focus
 * drives the active look, which restyles the title bar and buttons, brings the window to the front
 * and notifies the listener. The saved geometry fields are shared by minimize, restore and
 * toggleMaximize, so a window returns to its pre-maximize bounds even after being minimized while
 * maximized.
 */
package com.zalronix.chartdata;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public class ChartWindow extends BorderPane {
    private final String windowId;
    private String symbol;
    private String timeframe;

    private boolean maximized = false;
    private boolean minimized = false;
    private boolean isActive = false;

    /**
     * Bounds captured before minimizing (only when not maximized) or before maximizing, and read
     * back by restore and un-maximize.
     */
    private double savedX, savedY, savedWidth, savedHeight;

    private HBox titleBar;
    private Label titleLabel;
    private Button minimizeButton;
    private Button maximizeButton;
    private Button closeButton;

    private AnchorPane contentPane;

    private static final double EDGE_SIZE = 5.0;
    /**
     * Pointer and layout values captured on mouse press. They are shared by title-bar moves and
     * edge resizes, and every drag computes from these values rather than from the current ones.
     */
    private double dragStartX, dragStartY;
    private double startLayoutX, startLayoutY;
    private double startWidth, startHeight;

    /**
     * Which border or corner the pointer is over. It is chosen on mouse-move, so it stays fixed
     * during a drag, and it is cleared on release.
     */
    private enum ResizeEdge {
        NONE, N, S, E, W, NE, NW, SE, SW
    }
    private ResizeEdge resizeEdge = ResizeEdge.NONE;

    /**
     * Read only by setTheme, which uses it for the content background; the title bar colours are
     * hard-coded elsewhere.
     */
    private ChartTheme theme = WhiteChartTheme.getInstance();
    private WindowListener listener;

    private static final double TITLE_BAR_HEIGHT = 22.0;

    public interface WindowListener {
        void onActivated(ChartWindow window);
        void onMinimized(ChartWindow window);
        void onMaximized(ChartWindow window);
        void onRestored(ChartWindow window);
        void onClosed(ChartWindow window);
    }

    /**
     * buildLayout must run first because installMouseHandlers attaches handlers to the titleBar it
     * creates.
     */
    public ChartWindow(String windowId, String symbol, String timeframe) {
        this.windowId = windowId;
        this.symbol = symbol;
        this.timeframe = timeframe;

        buildLayout();
        installMouseHandlers();
    }

    private void buildLayout() {
        setStyle("-fx-background-color: white;" +
                "-fx-border-color: #A0A0A0;" +
                "-fx-border-width: 1;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 5, 0, 0, 2);");

        setMinWidth(120);
        setMinHeight(100);

        buildTitleBar();
        setTop(titleBar);

        contentPane = new AnchorPane();
        contentPane.setStyle("-fx-background-color: white;");
        setCenter(contentPane);

        // Clip the content so charts never draw outside the window
        Rectangle clipRect = new Rectangle();
        // Binding the clip to the pane's size keeps the clipped area in step with every resize.
        clipRect.widthProperty().bind(contentPane.widthProperty());
        clipRect.heightProperty().bind(contentPane.heightProperty());
        contentPane.setClip(clipRect);

        contentPane.widthProperty().addListener((obs, old, val) -> updateContentAnchors());
        contentPane.heightProperty().addListener((obs, old, val) -> updateContentAnchors());
        // While maximized, the preferred size is bound to the parent. The anchor refresh is
        // deferred with runLater so it runs after the new size has been laid out.
        widthProperty().addListener((obs, old, val) -> {
            if (maximized) {
                Platform.runLater(() -> updateContentAnchors());
            }
        });
        heightProperty().addListener((obs, old, val) -> {
            if (maximized) {
                Platform.runLater(() -> updateContentAnchors());
            }
        });

        setOnMousePressed(e -> requestFocus());
        // Gaining or losing focus toggles the active look; the null check skips this until the
        // title bar exists.
        focusedProperty().addListener((obs, oldVal, isFocused) -> {
            if (titleBar != null && titleLabel != null) {
                setActive(isFocused);
            }
        });
    }

    private void buildTitleBar() {
        titleBar = new HBox(5);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(2, 5, 2, 5));
        titleBar.setPrefHeight(TITLE_BAR_HEIGHT);
        titleBar.setMinHeight(TITLE_BAR_HEIGHT);
        titleBar.setMaxHeight(TITLE_BAR_HEIGHT);
        titleBar.setManaged(true);
        titleBar.setVisible(true);

        // The title is the symbol and timeframe joined by a comma, for example "EURUSD,H1".
        titleLabel = new Label(symbol + "," + timeframe);
        titleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        // The growing spacer pushes the three buttons to the right end of the bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        minimizeButton = createTitleButton("─", "Minimize");
        maximizeButton = createTitleButton("□", "Maximize");
        closeButton = createTitleButton("×", "Close");

        minimizeButton.setOnAction(e -> minimize());
        maximizeButton.setOnAction(e -> toggleMaximize());
        closeButton.setOnAction(e -> close());

        titleBar.getChildren().addAll(titleLabel, spacer, minimizeButton, maximizeButton, closeButton);

        // Every window starts with the inactive grey style until it gains focus.
        applyActiveStyle(false);

        titleBar.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) toggleMaximize();
        });
    }

    /**
     * Builds a fixed 20x16 flat button. On hover, the style depends on isActive: a translucent
     * white fill with white text on the blue active bar, or a grey fill on the inactive bar. On
     * exit, updateButtonStyle restores the flat look.
     */
    private Button createTitleButton(String text, String tooltip) {
        Button btn = new Button(text);
        btn.setPrefSize(20, 16);
        btn.setMinSize(20, 16);
        btn.setMaxSize(20, 16);
        btn.setStyle("-fx-background-color: transparent;" +
                "-fx-border-color: transparent;" +
                "-fx-font-size: 12px;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 0;" +
                "-fx-cursor: hand;" +
                "-fx-text-fill: #333333;");

        btn.setOnMouseEntered(e -> {
            if (isActive) {
                btn.setStyle("-fx-background-color: rgba(255,255,255,0.2);" +
                        "-fx-border-color: transparent;" +
                        "-fx-font-size: 12px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-text-fill: white;");
            } else {
                btn.setStyle("-fx-background-color: #D0D0D0;" +
                        "-fx-border-color: transparent;" +
                        "-fx-font-size: 12px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-text-fill: #333333;");
            }
        });

        btn.setOnMouseExited(e -> updateButtonStyle(btn));

        return btn;
    }

    /**
     * Resets a button to the transparent style, choosing white text when active and dark text
     * otherwise so it stays readable on the current bar colour.
     */
    private void updateButtonStyle(Button btn) {
        btn.setStyle("-fx-background-color: transparent;" +
                "-fx-border-color: transparent;" +
                "-fx-font-size: 12px;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 0;" +
                "-fx-cursor: hand;" +
                "-fx-text-fill: " + (isActive ? "white" : "#333333") + ";");
    }

    /**
     * Uses blue with white text when active and light grey with black text when inactive. The null
     * checks allow calls before the title bar or its buttons have been built.
     */
    private void applyActiveStyle(boolean active) {
        if (titleBar == null || titleLabel == null) return;

        String bgColor = active ? "#0078D4" : "#E8E8E8";
        String textColor = active ? "white" : "black";

        titleBar.setStyle("-fx-background-color: " + bgColor + ";" +
                "-fx-border-color: #A0A0A0;" +
                "-fx-border-width: 0 0 1 0;");
        titleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";");

        if (minimizeButton != null) updateButtonStyle(minimizeButton);
        if (maximizeButton != null) updateButtonStyle(maximizeButton);
        if (closeButton != null) updateButtonStyle(closeButton);
    }

    private void installMouseHandlers() {
        // Consuming the press keeps it from bubbling to the window's own press handler, which
        // would otherwise overwrite the anchors with resize values. Focus is requested here for
        // the same reason.
        titleBar.setOnMousePressed(e -> {
            if (!maximized) {
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
                startLayoutX = getLayoutX();
                startLayoutY = getLayoutY();
            }
            requestFocus();
            e.consume();
        });

        // Moves by the total pointer offset since the press. For example, a press at scene x 300
        // on a window at layoutX 100 followed by a drag to x 350 gives 150, before clamping.
        titleBar.setOnMouseDragged(e -> {
            if (!maximized) {
                double dx = e.getSceneX() - dragStartX;
                double dy = e.getSceneY() - dragStartY;
                double newX = clampX(startLayoutX + dx);
                double newY = clampY(startLayoutY + dy);
                setLayoutX(newX);
                setLayoutY(newY);
            }
            e.consume();
        });

        // Only plain moves update the edge, so a resize keeps the edge chosen before the button
        // went down.
        setOnMouseMoved(e -> {
            if (maximized) return;
            resizeEdge = edgeAt(e.getX(), e.getY());
            setCursor(cursorFor(resizeEdge));
        });

        // Geometry is captured only when the press lands on a border; a press in the interior just
        // takes focus.
        setOnMousePressed(e -> {
            if (!maximized && resizeEdge != ResizeEdge.NONE) {
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
                startLayoutX = getLayoutX();
                startLayoutY = getLayoutY();
                startWidth = getWidth();
                startHeight = getHeight();
            }
            requestFocus();
        });

        setOnMouseDragged(e -> {
            if (!maximized && resizeEdge != ResizeEdge.NONE) {
                resizeBy(e.getSceneX() - dragStartX, e.getSceneY() - dragStartY);
            }
        });

        setOnMouseReleased(e -> resizeEdge = ResizeEdge.NONE);
    }

    /**
     * Keeps the left edge at 0 or more and the right edge inside the parent's width. For example,
     * with a parent 800 wide and a window 300 wide, 600 becomes 500. A non-Region parent yields
     * width 0, so only the left limit applies.
     */
    private double clampX(double newX) {
        if (getParent() == null) return newX;
        double parentWidth = 0;
        if (getParent() instanceof Region) {
            parentWidth = ((Region) getParent()).getWidth();
        }
        if (newX < 0) newX = 0;
        if (parentWidth > 0 && newX + getWidth() > parentWidth) {
            newX = parentWidth - getWidth();
        }
        return newX;
    }

    /**
     * The vertical counterpart of clampX, using the parent's height.
     */
    private double clampY(double newY) {
        if (getParent() == null) return newY;
        double parentHeight = 0;
        if (getParent() instanceof Region) {
            parentHeight = ((Region) getParent()).getHeight();
        }
        if (newY < 0) newY = 0;
        if (parentHeight > 0 && newY + getHeight() > parentHeight) {
            newY = parentHeight - getHeight();
        }
        return newY;
    }

    /**
     * Tests 5-pixel bands in window-local coordinates, checking corners before sides. For example,
     * in a 400x300 window, the point (398, 2) lies in both the top and right bands and gives NE.
     */
    private ResizeEdge edgeAt(double x, double y) {
        boolean top = y < EDGE_SIZE;
        boolean bot = y > getHeight() - EDGE_SIZE;
        boolean right = x > getWidth() - EDGE_SIZE;
        boolean left = x < EDGE_SIZE;

        if (top && left) return ResizeEdge.NW;
        if (top && right) return ResizeEdge.NE;
        if (bot && left) return ResizeEdge.SW;
        if (bot && right) return ResizeEdge.SE;
        if (top) return ResizeEdge.N;
        if (bot) return ResizeEdge.S;
        if (right) return ResizeEdge.E;
        if (left) return ResizeEdge.W;
        return ResizeEdge.NONE;
    }

    /**
     * Opposite edges and opposite corners share one double-headed cursor each.
     */
    private Cursor cursorFor(ResizeEdge edge) {
        switch (edge) {
            case N: case S: return Cursor.N_RESIZE;
            case E: case W: return Cursor.E_RESIZE;
            case NE: case SW: return Cursor.NE_RESIZE;
            case NW: case SE: return Cursor.NW_RESIZE;
            default: return Cursor.DEFAULT;
        }
    }

    /**
     * Starts from the geometry captured at press, so dx and dy are totals since the press. North
     * and west edges move the origin and shrink the size by the same delta, which keeps the
     * opposite edge still. For example, on the W edge with startX 100, width 300 and dx -20, the
     * result is x 80 and width 320.
     */
    private void resizeBy(double dx, double dy) {
        double newX = startLayoutX;
        double newY = startLayoutY;
        double newW = startWidth;
        double newH = startHeight;

        switch (resizeEdge) {
            case N: newY += dy; newH -= dy; break;
            case S: newH += dy; break;
            case E: newW += dx; break;
            case W: newX += dx; newW -= dx; break;
            case NE: newW += dx; newY += dy; newH -= dy; break;
            case SW: newX += dx; newW -= dx; newH += dy; break;
            case NW: newX += dx; newW -= dx; newY += dy; newH -= dy; break;
            case SE: newW += dx; newH += dy; break;
            default: break;
        }

        // An axis whose new size would fall below the minimum is skipped entirely, leaving that
        // axis as it was on the last accepted drag step.
        if (newW >= getMinWidth()) {
            if (getParent() instanceof Region) {
                double parentW = ((Region) getParent()).getWidth();
                // Dragging past the parent's left side trims the width by the overshoot and pins x
                // at 0. For example, newX -10 with newW 320 becomes x 0 and width 310.
                if (newX < 0) { newW += newX; newX = 0; }
                if (newX + newW > parentW) newW = parentW - newX;
            }
            setLayoutX(newX);
            // While maximized, the preferred width is bound to the parent and cannot be set
            // directly.
            if (!prefWidthProperty().isBound()) setPrefWidth(newW);
        }
        if (newH >= getMinHeight()) {
            if (getParent() instanceof Region) {
                double parentH = ((Region) getParent()).getHeight();
                if (newY < 0) { newH += newY; newY = 0; }
                if (newY + newH > parentH) newH = parentH - newY;
            }
            setLayoutY(newY);
            if (!prefHeightProperty().isBound()) setPrefHeight(newH);
        }
        requestLayout();
    }

    /**
     * When the window is already maximized, the geometry saved at maximize time is kept so that
     * un-maximizing later still returns to it. Making the window unmanaged takes it out of the
     * parent's layout as well as out of view.
     */
    public void minimize() {
        if (minimized) return;
        minimized = true;
        if (!maximized) {
            savedHeight = getHeight();
            savedWidth = getWidth();
            savedX = getLayoutX();
            savedY = getLayoutY();
        }

        setVisible(false);
        setManaged(false);

        if (listener != null) listener.onMinimized(this);
    }

    /**
     * Position is reapplied only when not maximized; in the maximized case the bound preferred
     * size also blocks the size reset, so the window comes back still filling its parent.
     */
    public void restore() {
        if (!minimized) return;
        minimized = false;
        setVisible(true);
        setManaged(true);

        if (!maximized) {
            setLayoutX(savedX);
            setLayoutY(savedY);
        }
        if (!prefWidthProperty().isBound()) setPrefWidth(savedWidth);
        if (!prefHeightProperty().isBound()) setPrefHeight(savedHeight);

        if (listener != null) listener.onRestored(this);
    }

    /**
     * Un-maximizing clears any AnchorPane constraints and unbinds the preferred size, then applies
     * the saved bounds in a later pulse. Maximizing saves the current bounds, moves the window to
     * 0,0 and binds the preferred size to the parent. If the parent is not a Region, only the flag
     * and the button glyph change.
     */
    public void toggleMaximize() {
        if (maximized) {
            maximized = false;
            maximizeButton.setText("□");

            prefWidthProperty().unbind();
            prefHeightProperty().unbind();

            if (getParent() instanceof AnchorPane) {
                AnchorPane.setTopAnchor(this, null);
                AnchorPane.setBottomAnchor(this, null);
                AnchorPane.setLeftAnchor(this, null);
                AnchorPane.setRightAnchor(this, null);
            }

            // Copied into locals so the deferred task applies the bounds saved at this moment.
            double prevX = savedX;
            double prevY = savedY;
            double prevW = savedWidth;
            double prevH = savedHeight;

            Platform.runLater(() -> {
                setLayoutX(prevX);
                setLayoutY(prevY);
                if (!prefWidthProperty().isBound()) setPrefWidth(prevW);
                if (!prefHeightProperty().isBound()) setPrefHeight(prevH);

                requestLayout();
                layout();
                updateContentAnchors();
            });

            if (listener != null) listener.onRestored(this);
        } else {
            savedX = getLayoutX();
            savedY = getLayoutY();
            savedWidth = getWidth();
            savedHeight = getHeight();

            maximized = true;
            maximizeButton.setText("❐");

            if (getParent() instanceof Region) {
                Region parent = (Region) getParent();

                setLayoutX(0);
                setLayoutY(0);
                prefWidthProperty().bind(parent.widthProperty());
                prefHeightProperty().bind(parent.heightProperty());

                Platform.runLater(() -> {
                    requestLayout();
                    layout();
                    updateContentAnchors();
                });
            }

            if (listener != null) listener.onMaximized(this);
        }
    }

    /**
     * Unbinding stops a maximized window from tracking its parent. The window does not remove
     * itself; whatever handles onClosed decides that.
     */
    public void close() {
        prefWidthProperty().unbind();
        prefHeightProperty().unbind();

        if (listener != null) listener.onClosed(this);
    }

    /**
     * Only activation brings the window to the front and notifies the listener; deactivation just
     * restyles it.
     */
    public void setActive(boolean active) {
        this.isActive = active;
        applyActiveStyle(active);
        if (active) {
            toFront();
            if (listener != null) listener.onActivated(this);
        }
    }

    /**
     * Replaces any existing content with the given node, and ignores null. The node is anchored to
     * all four sides with a zero minimum size, so it can shrink with the window below its own
     * preferred size.
     */
    public void setChartContent(Node chartNode) {
        if (chartNode == null) return;

        contentPane.getChildren().clear();
        contentPane.getChildren().add(chartNode);

        AnchorPane.setTopAnchor(chartNode, 0.0);
        AnchorPane.setBottomAnchor(chartNode, 0.0);
        AnchorPane.setLeftAnchor(chartNode, 0.0);
        AnchorPane.setRightAnchor(chartNode, 0.0);

        if (chartNode instanceof Region) {
            Region regionNode = (Region) chartNode;
            regionNode.setMinSize(0, 0);
            regionNode.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }

        updateContentAnchors();
        System.out.println("   ✅ Chart content set with full anchor constraints (stable)");
    }

    /**
     * Reapplies full-size anchoring to every child. It is called on each content-pane size change
     * and after maximize or restore, so the content keeps filling the pane.
     */
    private void updateContentAnchors() {
        for (Node child : contentPane.getChildren()) {
            AnchorPane.setTopAnchor(child, 0.0);
            AnchorPane.setBottomAnchor(child, 0.0);
            AnchorPane.setLeftAnchor(child, 0.0);
            AnchorPane.setRightAnchor(child, 0.0);

            if (child instanceof Region) {
                Region region = (Region) child;
                region.setMinSize(0, 0);
                region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }
        }
        contentPane.requestLayout();
    }

    public String getWindowId() { return windowId; }
    public String getSymbol() { return symbol; }
    public String getTimeframe() { return timeframe; }
    public boolean isMaximized() { return maximized; }
    public boolean isMinimized() { return minimized; }
    public boolean isActive() { return isActive; }
    /**
     * Returns the container pane, not the node passed to setChartContent.
     */
    public AnchorPane getChartContent() { return contentPane; }

    public void setSymbol(String s) {
        symbol = s;
        updateTitle();
    }

    public void setTimeframe(String t) {
        timeframe = t;
        updateTitle();
    }

    private void updateTitle() {
        if (titleLabel != null) {
            titleLabel.setText(symbol + "," + timeframe);
        }
    }

    public void setListener(WindowListener l) { this.listener = l; }

    /**
     * Changes only the content background, converting the theme's colour to a hex string for the
     * inline style.
     */
    public void setTheme(ChartTheme t) {
        theme = t;
        contentPane.setStyle("-fx-background-color: " +
                WhiteChartTheme.toHex(theme.getBackgroundColor()) + ";");
    }
}
