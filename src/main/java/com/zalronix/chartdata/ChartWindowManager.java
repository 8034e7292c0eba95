/*
 * Keeps the chart windows inside one JavaFX Pane: creates them at cascading offsets, arranges them
 * as a grid, columns, rows or a cascade, tracks which window is active, and keeps positions within
 * bounds when the container resizes. It registers itself as each window's WindowListener, so
 * activate, minimize, maximize, restore and close events from a window come back here and are
 * turned into layout changes plus a WindowState report to its own outer WindowListener. The
 * windows list is the shared state: its order drives tiling slots, cascade offsets, next/previous
 * cycling and which window inherits focus on removal. An AnchorPane container also gets maximize
 * anchors and a bottom bar of buttons for minimized windows.
 */
package com.zalronix.chartdata;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * ウィンドウ管理クラス
 *
 * 複数のチャートウィンドウの作成、配置、表示状態を管理
 */
public class ChartWindowManager implements ChartWindow.WindowListener {

    /**
     * All window placement uses this pane's current width and height, so sizes computed before it
     * is laid out start from zero.
     */
    private final Pane container;
    /**
     * Insertion order matters: tiling, cascading and next/previous activation all walk this list
     * by index.
     */
    private final ObservableList<ChartWindow> windows = FXCollections.observableArrayList();
    /**
     * Null only when no window has been activated yet or after the last window is removed.
     */
    private ChartWindow activeWindow = null;
    /**
     * Created once in the constructor; it enters the scene graph only when the container is an
     * AnchorPane, but button bookkeeping runs against it in every case.
     */
    private HBox minimizedBar;
    private static final double MINIMIZED_BAR_HEIGHT = 35.0;

    /**
     * Seeds generated "chart_N" ids; createWindowWithId raises it past any numeric id it sees so
     * generated ids don't collide with restored ones.
     */
    private final AtomicInteger nextWindowId = new AtomicInteger(1);
    private static final double CASCADE_OFFSET_X = 25.0;
    private static final double CASCADE_OFFSET_Y = 25.0;
    private static final double TILE_GAP = 5.0;
    /**
     * Minimum number of pixels of a window that clampToContainer keeps inside the container
     * horizontally.
     */
    private static final double MIN_VISIBLE_WIDTH = 100.0;

    /**
     * Outer observer; this class's own onActivated/onMaximized methods receive events from
     * windows, while this field receives created, removed, active-change and state notifications.
     */
    private WindowListener listener;

    /**
     * ウィンドウをコンテナ境界内に制限
     *
     * @param window 制限するウィンドウ
     */
    public void clampToContainer(ChartWindow window) {
        // Maximized windows are skipped because they are sized to the container by onMaximized and
        // onContainerResized.
        if (window == null || window.isMaximized()) return;

        double containerW = container.getWidth();
        double containerH = container.getHeight();
        // Before the container has a size, any clamping would push windows to negative limits, so
        // nothing moves.
        if (containerW <= 0 || containerH <= 0) return;

        double x = window.getLayoutX();
        double y = window.getLayoutY();
        // Falls back to the preferred size while the window has not been laid out yet and reports
        // zero width.
        double w = window.getWidth() > 0 ? window.getWidth() : window.getPrefWidth();
        double h = window.getHeight() > 0 ? window.getHeight() : window.getPrefHeight();

        // Keeps at least 100 px visible on the left: a 400-wide window at x = -350 has its right
        // edge at 50, so x becomes 100 - 400 = -300.
        if (x + w < MIN_VISIBLE_WIDTH) {
            x = MIN_VISIBLE_WIDTH - w;
        }
        // On the right, a container 1000 wide caps x at 900, leaving 100 px showing.
        if (x > containerW - MIN_VISIBLE_WIDTH) {
            x = containerW - MIN_VISIBLE_WIDTH;
        }

        if (y < 0) {
            y = 0;
        }
        // The top edge may not go above the container or below 30 px from its bottom, so part of
        // the window's top stays reachable.
        if (y > containerH - 30) {
            y = containerH - 30;
        }

        window.setLayoutX(x);
        window.setLayoutY(y);
    }

    /**
     * 全ウィンドウをコンテナ境界内に制限
     */
    public void clampAllWindows() {
        for (ChartWindow window : windows) {
            clampToContainer(window);
        }
    }

    /**
     * コンストラクタ
     */
    public ChartWindowManager(Pane container) {
        this.container = container;

        // Sets the background the windows sit on; the windows themselves are added later by
        // createWindow and createWindowWithId.
        container.setStyle("-fx-background-color: #E8E8E8;");

        Rectangle clip = new Rectangle();
        // The clip tracks the container's size, so a window dragged partly outside is cut off at
        // the container's edges instead of drawing over neighbouring UI.
        clip.widthProperty().bind(container.widthProperty());
        clip.heightProperty().bind(container.heightProperty());
        container.setClip(clip);

        // Built before any window exists so addMinimizedButton and removeMinimizedButton always
        // find a bar.
        createMinimizedBar();

        // Both dimensions are watched because a change in either must refit maximized windows and
        // re-clamp the others.
        container.widthProperty().addListener((obs, oldVal, newVal) -> onContainerResized());
        container.heightProperty().addListener((obs, oldVal, newVal) -> onContainerResized());
    }

    /**
     * 新しいチャートウィンドウを作成
     */
    public ChartWindow createWindowWithId(String windowId, String symbol, String timeframe) {
        try {
            System.out.println("   \ud83d\udce6 ChartWindowManager.createWindowWithId() id=" + windowId);

            // Lets restored ids and generated ids share one counter: "chart_7" parses to 7 and
            // raises the next generated id to at least 8; ids without the prefix or with a
            // non-numeric tail leave the counter alone.
            if (windowId != null && windowId.startsWith("chart_")) {
                try {
                    int id = Integer.parseInt(windowId.substring(6));
                    nextWindowId.accumulateAndGet(id + 1, Math::max);
                } catch (NumberFormatException e) { /* 数値でないIDは無視 */ }
            }

            ChartWindow window = new ChartWindow(windowId, symbol, timeframe);
            window.setListener(this);

            int index = windows.size();
            // Same cascade rule as createWindow: each new window steps 25 px right and down,
            // repeating every 10 windows.
            double x = (index % 10) * CASCADE_OFFSET_X + TILE_GAP;
            double y = (index % 10) * CASCADE_OFFSET_Y + TILE_GAP;

            double containerW = container.getWidth();
            double containerH = container.getHeight();
            // Width is 60% of the container held between 400 and 600: an 800-wide container gives
            // 480, and an unsized container gives 400.
            double w = Math.max(400, Math.min(600, containerW * 0.6));
            double h = Math.max(300, Math.min(400, containerH * 0.6));

            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) window.setPrefWidth(w);
            if (!window.prefHeightProperty().isBound()) window.setPrefHeight(h);

            container.getChildren().add(window);
            windows.add(window);
            // The new window becomes active immediately, which also hides others and maximizes it
            // if some window is already maximized.
            setActiveWindow(window);

            if (listener != null) {
                listener.onWindowCreated(window);
            }
            System.out.println("   \ud83d\udce6 createWindowWithId() completed: " + windowId);
            return window;
        } catch (Exception e) {
            System.err.println("   \u274c Exception in createWindowWithId(): " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public ChartWindow createWindow(String symbol, String timeframe) {
        try {
            System.out.println("   \ud83d\udce6 ChartWindowManager.createWindow() starting...");

            // getAndIncrement hands out each number once, even after windows are removed, so
            // generated ids are not reused.
            String windowId = "chart_" + nextWindowId.getAndIncrement();
            System.out.println("   \ud83d\udce6 Window ID: " + windowId);

            ChartWindow window = new ChartWindow(windowId, symbol, timeframe);
            System.out.println("   \ud83d\udce6 ChartWindow created");

            window.setListener(this);
            System.out.println("   \ud83d\udce6 Listener set");

            // カスケード配置
            int index = windows.size();
            // With 12 existing windows the index wraps to 2, so the new window sits at 2 * 25 + 5
            // = 55 px on both axes.
            double x = (index % 10) * CASCADE_OFFSET_X + TILE_GAP;
            double y = (index % 10) * CASCADE_OFFSET_Y + TILE_GAP;

            double containerW = container.getWidth();
            double containerH = container.getHeight();
            System.out.println("   \ud83d\udce6 Container size: " + containerW + "x" + containerH);

            // Width and height are held within 400-600 and 300-400, which keeps windows usable
            // even while the container still reports zero size.
            double w = Math.max(400, Math.min(600, containerW * 0.6));
            double h = Math.max(300, Math.min(400, containerH * 0.6));
            System.out.println("   \ud83d\udce6 Window size: " + w + "x" + h);

            window.setLayoutX(x);
            window.setLayoutY(y);

            // ウィンドウサイズを先に設定
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(w);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(h);
            }

            // Added to the scene graph before the list so the window is a child of the container
            // by the time it is selected as active.
            container.getChildren().add(window);
            windows.add(window);
            System.out.println("   \ud83d\udce6 Window added to container");

            // Activation runs before the listener hears of the new window, so
            // onActiveWindowChanged is reported ahead of onWindowCreated.
            setActiveWindow(window);

            System.out.println("   \ud83d\udce6 Window activated");

            // リスナー通知
            if (listener != null) {
                System.out.println("   \ud83d\udce6 Calling listener.onWindowCreated()...");
                listener.onWindowCreated(window);
                System.out.println("   \ud83d\udce6 Listener callback completed");
            } else {
                System.out.println("   \u26a0\ufe0f Listener is NULL!");
            }

            System.out.println("   \ud83d\udce6 createWindow() completed successfully");
            return window;
        } catch (Exception e) {
            System.err.println("   \u274c Exception in createWindow(): " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ウィンドウを削除
     */
    public void removeWindow(ChartWindow window) {
        if (window == null) return;

        // Anchors and the minimized-bar button are cleared first so nothing keeps referring to the
        // window once it leaves the container.
        clearAnchors(window);
        removeMinimizedButton(window);

        container.getChildren().remove(window);
        windows.remove(window);

        // When the active window goes, the most recently added remaining window becomes active; an
        // empty list leaves none active. A closed maximized window hands the area to that window.
        if (window == activeWindow) {
            activeWindow = null;
            if (!windows.isEmpty()) {
                if (window.isMaximized()) maximizeWindow(windows.get(windows.size() - 1));
                setActiveWindow(windows.get(windows.size() - 1));
            }
        }

        // The listener hears of the removal only after any replacement window has been activated.
        if (listener != null) {
            listener.onWindowRemoved(window);
        }
    }

    /**
     * Returns the first window whose id equals the argument, or null when none matches.
     */
    public ChartWindow findWindowById(String windowId) {
        return windows.stream()
                .filter(w -> w.getWindowId().equals(windowId))
                .findFirst()
                .orElse(null);
    }

    /**
     * When several windows share symbol and timeframe, the earliest created one is returned.
     */
    public ChartWindow findWindowBySymbolAndTimeframe(String symbol, String timeframe) {
        return windows.stream()
                .filter(w -> w.getSymbol().equals(symbol) && w.getTimeframe().equals(timeframe))
                .findFirst()
                .orElse(null);
    }

    /**
     * AnchorPane用の制約を適用
     * layoutX/YをクリアできないAnchorPaneで最大化を実現
     */
    private void applyMaximizeAnchors(ChartWindow window) {
        // AnchorPaneの場合は制約で最大化
        if (container instanceof AnchorPane) {
            // All four anchors at 0 make the AnchorPane stretch the window over the full
            // container, overriding layoutX/Y and the preferred size.
            AnchorPane.setTopAnchor(window, 0.0);
            AnchorPane.setBottomAnchor(window, 0.0);
            AnchorPane.setLeftAnchor(window, 0.0);
            AnchorPane.setRightAnchor(window, 0.0);

            System.out.println("   \u2705 AnchorPane constraints applied for maximize");
        }
    }

    /**
     * AnchorPane用の制約をクリア
     */
    private void clearAnchors(ChartWindow window) {
        // Setting an anchor to null removes that constraint, so the window goes back to its own
        // position and preferred size; other containers are left untouched.
        if (container instanceof AnchorPane) {
            AnchorPane.setTopAnchor(window, null);
            AnchorPane.setBottomAnchor(window, null);
            AnchorPane.setLeftAnchor(window, null);
            AnchorPane.setRightAnchor(window, null);

            System.out.println("   \u2705 AnchorPane constraints cleared");
        }
    }

    /**
     * ウィンドウをタイル状に配置
     */
    public void tileWindows() {
        if (windows.isEmpty()) return;

        // 復元時にanchorもクリア
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchors(w);
        });

        int count = windows.size();
        double containerW = container.getWidth();
        double containerH = container.getHeight();

        int cols, rows;
        // Fixed grids up to 9 windows; beyond that the column count is the rounded-up square root,
        // e.g. 12 windows give 4 columns and 3 rows.
        if (count == 1) {
            cols = 1; rows = 1;
        } else if (count == 2) {
            cols = 2; rows = 1;
        } else if (count <= 4) {
            cols = 2; rows = 2;
        } else if (count <= 6) {
            cols = 3; rows = 2;
        } else if (count <= 9) {
            cols = 3; rows = 3;
        } else {
            cols = (int) Math.ceil(Math.sqrt(count));
            rows = (int) Math.ceil((double) count / cols);
        }

        // Gaps are taken out before dividing: five windows in a 1000x600 container use 3x2 cells
        // of (1000 - 20) / 3 ≈ 326.7 by (600 - 15) / 2 = 292.5.
        double cellW = (containerW - TILE_GAP * (cols + 1)) / cols;
        double cellH = (containerH - TILE_GAP * (rows + 1)) / rows;

        // The 200x150 floor wins in a small container, so the grid may then extend beyond the
        // container's edge.
        double w = Math.max(200, cellW);
        double h = Math.max(150, cellH);

        for (int i = 0; i < count; i++) {
            ChartWindow window = windows.get(i);
            // Fills row by row: in the five-window example, window 4 lands at column 1, row 1, so
            // x = 5 + 331.7 ≈ 336.7 and y = 5 + 297.5 = 302.5.
            int col = i % cols;
            int row = i / cols;

            double x = TILE_GAP + col * (w + TILE_GAP);
            double y = TILE_GAP + row * (h + TILE_GAP);

            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) window.setPrefWidth(w);
            if (!window.prefHeightProperty().isBound()) window.setPrefHeight(h);
        }

        System.out.println("\u2705 Tiled " + count + " windows in " + cols + "x" + rows + " grid");
    }

    /**
     * Arrange windows vertically (columns)
     *
     * <p>Arranges all windows in a horizontal row with equal widths,
     * filling the container height.</p>
     */
    public void arrangeColumns() {
        if (windows.isEmpty()) return;

        // 復元時にanchorもクリア
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchors(w);
        });

        int count = windows.size();
        double containerW = container.getWidth();
        double containerH = container.getHeight();
        // Widths share the container after gaps, e.g. two windows in 1000x600 are (1000 - 15) / 2
        // = 492.5 wide and 590 tall.
        double w = (containerW - TILE_GAP * (count + 1)) / count;
        double h = containerH - 2 * TILE_GAP;
        // The 200 px floor wins once windows are many or the container narrow, so the columns may
        // then extend past the right edge.
        w = Math.max(200, w);

        for (int i = 0; i < count; i++) {
            ChartWindow win = windows.get(i);
            double x = TILE_GAP + i * (w + TILE_GAP);
            double y = TILE_GAP;

            win.setLayoutX(x);
            win.setLayoutY(y);
            if (!win.prefWidthProperty().isBound()) win.setPrefWidth(w);
            if (!win.prefHeightProperty().isBound()) win.setPrefHeight(h);
        }
    }

    /**
     * 横並び（AnchorPane制約クリア対応）
     */
    public void arrangeRows() {
        if (windows.isEmpty()) return;

        // 復元時にanchorもクリア
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchors(w);
        });

        int count = windows.size();
        double containerW = container.getWidth();
        double containerH = container.getHeight();
        // Stacks windows vertically, each spanning the full width minus a 5 px margin on both
        // sides.
        double w = containerW - 2 * TILE_GAP;
        double h = (containerH - TILE_GAP * (count + 1)) / count;
        // The 150 px floor wins when windows are many, so the stack may then extend below the
        // container.
        h = Math.max(150, h);

        for (int i = 0; i < count; i++) {
            ChartWindow win = windows.get(i);
            double x = TILE_GAP;
            double y = TILE_GAP + i * (h + TILE_GAP);

            win.setLayoutX(x);
            win.setLayoutY(y);
            if (!win.prefWidthProperty().isBound()) win.setPrefWidth(w);
            if (!win.prefHeightProperty().isBound()) win.setPrefHeight(h);
        }
    }

    /**
     * カスケード配置
     */
    public void cascadeWindows() {
        if (windows.isEmpty()) return;

        // 復元時にanchorもクリア
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchors(w);
        });

        // Unlike createWindow's 400-600 range, cascade size is a plain 60% of the container with
        // no minimum.
        double w = container.getWidth() * 0.6;
        double h = container.getHeight() * 0.6;

        for (int i = 0; i < windows.size(); i++) {
            ChartWindow window = windows.get(i);

            double x = TILE_GAP + ((i % 10) * CASCADE_OFFSET_X);
            double y = TILE_GAP + ((i % 10) * CASCADE_OFFSET_Y);

            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) window.setPrefWidth(w);
            if (!window.prefHeightProperty().isBound()) window.setPrefHeight(h);
            // Raising each in list order leaves the last window on top, matching the window made
            // active below.
            window.toFront();
        }

        if (!windows.isEmpty()) {
            setActiveWindow(windows.get(windows.size() - 1));
        }
    }

    public void minimizeAll() { windows.forEach(ChartWindow::minimize); }
    public void restoreAll() { windows.forEach(ChartWindow::restore); }
    /**
     * removeWindow shrinks the live list, so the loop runs over a snapshot to visit every window
     * exactly once.
     */
    public void closeAll() { windows.stream().toList().forEach(this::removeWindow); }

    /**
     * 複数Chart最大化時の処理
     */
    public void setActiveWindow(ChartWindow window) {
        // Windows not held by this manager are ignored.
        if (window == null || !windows.contains(window)) return;

        // 既に最大化があるかチェック
        boolean hasMaximized = windows.stream()
                .anyMatch(ChartWindow::isMaximized);

        if (hasMaximized) {
            // 最大化中のウィンドウがある場合は他を隠し、このウィンドウを最大化
            for (ChartWindow w : windows) {
                if (w != window) {
                    w.setVisible(false);
                    w.setActive(false);
                }
            }

            window.setVisible(true);

            if (!window.isMaximized()) {
                window.toggleMaximize();
            }
        } else {
            // In normal mode only the previously active window loses its highlight; visibility is
            // not changed.
            if (activeWindow != null && activeWindow != window) {
                activeWindow.setActive(false);
            }
        }

        activeWindow = window;
        activeWindow.setActive(true);
        activeWindow.toFront();

        if (listener != null) {
            listener.onActiveWindowChanged(window);
        }
    }

    public ChartWindow getActiveWindow() { return activeWindow; }

    public void activateNextWindow() {
        if (windows.isEmpty()) return;
        // indexOf gives -1 when no window is active, so cycling forward starts at index 0.
        int index = windows.indexOf(activeWindow);
        int nextIndex = (index + 1) % windows.size();
        setActiveWindow(windows.get(nextIndex));
    }

    public void activatePreviousWindow() {
        if (windows.isEmpty()) return;
        int index = windows.indexOf(activeWindow);
        // Adding the size before the remainder wraps backwards: from index 0 of 3, (0 - 1 + 3) % 3
        // = 2.
        int prevIndex = (index - 1 + windows.size()) % windows.size();
        setActiveWindow(windows.get(prevIndex));
    }

    /**
     * コンテナサイズ変更時の処理
     *
     * - 最大化状態の全ウィンドウをコンテナサイズに合わせる
     * - 非最大化のウィンドウはコンテナ境界内に制限
     */
    private void onContainerResized() {
        // Deferred to a later pulse so the new width and height are read after both size changes
        // have settled.
        javafx.application.Platform.runLater(() -> {
            double newWidth = container.getWidth();
            double newHeight = container.getHeight();

            if (newWidth <= 0 || newHeight <= 0) return;

            // 全ての最大化ウィンドウを更新
            windows.stream()
                    .filter(ChartWindow::isMaximized)
                    .forEach(window -> {
                        System.out.println("\ud83d\udcd0 V4.4 CONTAINER RESIZE: Updating maximized window to " +
                                newWidth + "x" + newHeight);

                        // サイズをコンテナに合わせる
                        window.setLayoutX(0);
                        // Maximized windows are resized to the new container size; on an
                        // AnchorPane the anchors are applied again so they keep stretching the
                        // window.
                        window.setLayoutY(0);
                        if (!window.prefWidthProperty().isBound()) {
                            window.setPrefWidth(newWidth);
                        }
                        if (!window.prefHeightProperty().isBound()) {
                            window.setPrefHeight(newHeight);
                        }

                        // AnchorPaneの場合、制約も再適用
                        if (container instanceof AnchorPane) {
                            applyMaximizeAnchors(window);
                        }
                    });

            // 非最大化のウィンドウはクランプ処理
            clampAllWindows();
        });
    }

    @Override
    public void onActivated(ChartWindow window) {
        // Skipping the already active window stops repeated activation callbacks from re-running
        // the maximize/visibility logic.
        if (window != activeWindow) {
            setActiveWindow(window);
        }
    }

    @Override
    public void onMinimized(ChartWindow window) {
        // The button is added before the state report, so a listener sees the bar already updated.
        addMinimizedButton(window);
        if (listener != null) {
            listener.onWindowStateChanged(window, WindowState.MINIMIZED);
        }
    }

    /**
     * 最大化時のUI制御
     * + AnchorPane対応
     */
    @Override
    public void onMaximized(ChartWindow window) {
        // Sizing happens on a later pulse, after the container has a settled size; if the
        // container still has zero width or height, nothing is resized or hidden.
        javafx.application.Platform.runLater(() -> {
            double absoluteWidth = container.getWidth();
            double absoluteHeight = container.getHeight();

            if (absoluteWidth <= 0 || absoluteHeight <= 0) return;

            // 他の全てのウィンドウを非表示
            for (ChartWindow w : windows) {
                if (w != window) {
                    w.setVisible(false);
                }
            }

            // 最大化ウィンドウのサイズをコンテナに合わせる
            window.setVisible(true);

            // layoutX/Yも設定（Anchorがある場合は優先される）
            window.setLayoutX(0);
            window.setLayoutY(0);

            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(absoluteWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(absoluteHeight);
            }

            // AnchorPaneの場合、上下左右制約を強制的に適用
            if (container instanceof AnchorPane) {
                applyMaximizeAnchors(window);
            }

            // 最小高さを設定
            window.setMinHeight(150);
            window.toFront();

            System.out.println("   \u2705 Maximize: " + window.getSymbol() + " (others hidden)");
        });

        // This report runs immediately, before the deferred resize above, so listeners see
        // MAXIMIZED while the window still has its old geometry.
        if (listener != null) {
            listener.onWindowStateChanged(window, WindowState.MAXIMIZED);
        }
    }

    /**
     * 復元時のUI制御
     * + AnchorPaneの制約をクリア
     */
    @Override
    public void onRestored(ChartWindow window) {
        // Removed synchronously, so the minimized bar may hide itself before the deferred
        // re-layout below.
        removeMinimizedButton(window);

        javafx.application.Platform.runLater(() -> {
            // AnchorPaneの制約をクリア
            clearAnchors(window);

            // 全ての非表示ウィンドウを再表示
            // （復元したウィンドウだけでなく全て）
            for (ChartWindow w : windows) {
                // Every hidden window is shown again, not only the restored one, undoing the
                // hiding done by maximize.
                if (!w.isVisible()) {
                    w.setVisible(true);
                }
            }

            // 全体を再タイル配置
            tileWindows();

            System.out.println("   \u2705 Restored: " + window.getSymbol() + " (all visible, re-tiled)");
        });

        // Reported before the deferred re-tiling runs.
        if (listener != null) {
            listener.onWindowStateChanged(window, WindowState.NORMAL);
        }
    }

    @Override
    public void onClosed(ChartWindow window) {
        // Routes a window's own close through the same cleanup as an external removeWindow call.
        removeWindow(window);
    }

    /**
     * The live list is returned, so external changes bypass the container, anchors and
     * active-window bookkeeping done by createWindow and removeWindow.
     */
    public ObservableList<ChartWindow> getWindows() { return windows; }
    public int getWindowCount() { return windows.size(); }
    public Pane getContainer() { return container; }

    public void setListener(WindowListener listener) { this.listener = listener; }

    public void maximizeWindow(ChartWindow window) {
        // Only windows held by this manager and not already maximized are toggled, so a second
        // call changes nothing.
        if (window != null && windows.contains(window) && !window.isMaximized()) {
            window.toggleMaximize();
        }
    }

    public void maximizeAll() {
        // Each non-maximized window is toggled in list order.
        for (ChartWindow w : windows) {
            if (!w.isMaximized()) {
                w.toggleMaximize();
            }
        }
    }

    public enum WindowState { NORMAL, MINIMIZED, MAXIMIZED }

    public interface WindowListener {
        void onWindowCreated(ChartWindow window);
        void onWindowRemoved(ChartWindow window);
        void onActiveWindowChanged(ChartWindow window);
        void onWindowStateChanged(ChartWindow window, WindowState state);
    }

    /**
     * The bar starts hidden and unmanaged so it takes no layout space until a window is minimized.
     */
    private void createMinimizedBar() {
        minimizedBar = new HBox(5);
        minimizedBar.setAlignment(Pos.CENTER_LEFT);
        minimizedBar.setPadding(new Insets(5));
        minimizedBar.setStyle("-fx-background-color: #D3D3D3; -fx-border-color: #A0A0A0; -fx-border-width: 1 0 0 0;");
        minimizedBar.setPrefHeight(MINIMIZED_BAR_HEIGHT);
        minimizedBar.setVisible(false);
        minimizedBar.setManaged(false);

        // Anchored to the bottom edge across the full width; in other container types the bar is
        // never added to the scene.
        if (container instanceof AnchorPane) {
            AnchorPane anchorPane = (AnchorPane) container;
            AnchorPane.setLeftAnchor(minimizedBar, 0.0);
            AnchorPane.setRightAnchor(minimizedBar, 0.0);
            AnchorPane.setBottomAnchor(minimizedBar, 0.0);
            anchorPane.getChildren().add(minimizedBar);
        }
    }

    private void addMinimizedButton(ChartWindow window) {
        // The button label joins symbol and timeframe with a dot.
        String title = window.getSymbol() + "." + window.getTimeframe();
        Button btn = new Button(title);
        btn.setStyle("-fx-background-color: white; -fx-border-color: gray; -fx-padding: 5 10;");
        // Clicking restores the window, which in turn calls onRestored and removes this button.
        btn.setOnAction(e -> window.restore());
        // The button is stored in the window's properties map so removeMinimizedButton can find it
        // later.
        window.getProperties().put("minimizedButton", btn);
        minimizedBar.getChildren().add(btn);
        // The first minimized window makes the bar visible and managed so it takes layout space.
        if (!minimizedBar.isVisible()) {
            minimizedBar.setVisible(true);
            minimizedBar.setManaged(true);
        }
    }

    private void removeMinimizedButton(ChartWindow window) {
        // Windows that were never minimized have no stored button, so only the empty-bar check
        // below applies.
        Button btn = (Button) window.getProperties().get("minimizedButton");
        if (btn != null) {
            minimizedBar.getChildren().remove(btn);
            window.getProperties().remove("minimizedButton");
        }
        // Once the last button is gone, the bar is hidden and unmanaged again.
        if (minimizedBar.getChildren().isEmpty()) {
            minimizedBar.setVisible(false);
            minimizedBar.setManaged(false);
        }
    }
}
