/*
 * Drives a chart view built from three FXML-injected canvases: the main plot, a price axis to its
 * right and a time axis below it. Drawing tools are reduced to a time string and a price string
 * taken from their anchor point. The volume flag triggers a full redraw whenever it changes.
 * Saving a PNG, the print preview and printing all compose the three canvases into one image laid
 * out as a 2 x 2 block with a blank bottom-right corner. Window tiling walks up the scene graph to
 * a container of chart windows and arranges them in a grid, while template saving and removal pass
 * a name chosen in a dialog to saveAsTemplate or deleteTemplate.
 */
package com.zalronix.chart.simple;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/**
 * Simple Chart Controller with drawing tools support
 */
public class SimpleChartController {
    /**
     * Static, so it is shared by every controller instance: a directory picked in one chart's save
     * dialog becomes the starting directory for the next save in any chart. It stays null until
     * the first confirmed save.
     */
    private static File lastFileChooserDirectory = null;
    @FXML
    private AnchorPane chartRoot;
    /**
     * Its scene supplies the owner window for the save, print and alert dialogs, so those paths
     * need the controller attached to a scene; saveChartAsPicture and printChart read the scene
     * without a null check.
     */
    @FXML
    private AnchorPane chartPane;
    @FXML
    private Canvas mainCanvas;
    /**
     * Together with priceAxisCanvas and timeAxisCanvas this is snapshotted for export; the
     * combined image is mainCanvas width plus price-axis width wide, and mainCanvas height plus
     * time-axis height tall.
     */
    @FXML
    private Canvas priceAxisCanvas;
    @FXML
    private Canvas timeAxisCanvas;
    /**
     * Used with timeframe in the default PNG name (EURUSD_H1.png with these initial values) and in
     * the print preview title and sub-header.
     */
    private String symbol = "EURUSD";
    private String timeframe = "H1";
    /**
     * Read through isVolumesVisible; toggleVolumes and setVolumesVisible both change it and then
     * call redrawAll, so the canvas always reflects the new value.
     */
    private boolean showVolumes = false;


    /**
     * Contract each chart drawing object meets: it paints itself onto a GraphicsContext using the
     * controller for context, answers whether a point hits it, and carries a selected flag and a
     * type name.
     */
    public interface DrawingTool {
        void draw(GraphicsContext gc, SimpleChartController controller);
        boolean hitTest(double x, double y, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        /**
         * Tools that do not override these always report false and ignore the setter, so they
         * cannot be switched to background drawing.
         */
        default boolean isDrawAsBackground() { return false; }
        default void setDrawAsBackground(boolean draw) {}
    }

    /**
     * Picks the bar index a tool is anchored at by testing its concrete type in order and reading
     * the x of its start, centre or position point, then hands that index to formatTime.
     */
    private String getToolTimeString(DrawingTool tool) {
        // Stays -1 for any tool type not matched below and is passed to formatTime unchanged.
        int index = -1;

        if (tool instanceof TrendLine) {
            // The int cast truncates toward zero, so an x of 12.7 becomes index 12.
            index = (int) ((TrendLine) tool).getStartPoint().getX();
        } else if (tool instanceof HorizontalLine) {
            // A horizontal line spans every bar, so there is no single time to report.
            return "All";
        } else if (tool instanceof VerticalLine) {
            index = ((VerticalLine) tool).getIndex();
        } else if (tool instanceof RayLine) {
            index = (int) ((RayLine) tool).getStartPoint().getX();
        } else if (tool instanceof CircleTool) {
            index = (int) ((CircleTool) tool).getCenter().getX();
        } else if (tool instanceof ArrowTool) {
            index = (int) ((ArrowTool) tool).getStartPoint().getX();
        } else if (tool instanceof ParallelChannel) {
            index = (int) ((ParallelChannel) tool).getStartPoint().getX();
        } else if (tool instanceof TriangleTool) {
            index = (int) ((TriangleTool) tool).getStartPoint().getX();
        } else if (tool instanceof ArrowLineTool) {
            index = (int) ((ArrowLineTool) tool).getStartPoint().getX();
        } else if (tool instanceof ArrowMarker) {
            index = (int) ((ArrowMarker) tool).getPosition().getX();
        } else if (tool instanceof TextLabel) {
            index = (int) ((TextLabel) tool).getPosition().getX();
        } else if (tool instanceof AngleLineTool) {
            index = (int) ((AngleLineTool) tool).getStartPoint().getX();
        } else if (tool instanceof ArcTool) {
            index = (int) ((ArcTool) tool).getStartPoint().getX();
        } else if (tool instanceof ChannelTool) {
            index = (int) ((ChannelTool) tool).getStartPoint().getX();
        } else if (tool instanceof FreehandTool) {
            index = (int) ((FreehandTool) tool).getStartPoint().getX();
        } else if (tool instanceof CalloutTool2) {
            index = (int) ((CalloutTool2) tool).getStartPoint().getX();
        } else if (tool instanceof LabelTool) {
            index = (int) ((LabelTool) tool).getStartPoint().getX();
        } else if (tool instanceof CalloutTool) {
            index = (int) ((CalloutTool) tool).getStartPoint().getX();
        } else if (tool instanceof FibonacciFanTool) {
            index = (int) ((FibonacciFanTool) tool).getStartPoint().getX();
        } else if (tool instanceof FibonacciArcTool) {
            index = (int) ((FibonacciArcTool) tool).getStartPoint().getX();
        } else if (tool instanceof ExtendedSegmentTool) {
            index = (int) ((ExtendedSegmentTool) tool).getStartPoint().getX();
        }

        return formatTime(index);
    }

    /**
     * Mirrors getToolTimeString for the y axis, reading the anchor point's y value (or the stored
     * price for a horizontal line) and handing it to formatPrice.
     */
    private String getToolPriceString(DrawingTool tool) {
        // Any tool type not matched below falls through with a price of 0.
        double price = 0;

        if (tool instanceof TrendLine) {
            price = ((TrendLine) tool).getStartPoint().getY();
        } else if (tool instanceof HorizontalLine) {
            price = ((HorizontalLine) tool).getPrice();
        } else if (tool instanceof VerticalLine) {
            // A vertical line spans every price, so there is no single price to report.
            return "All";
        } else if (tool instanceof RayLine) {
            price = ((RayLine) tool).getStartPoint().getY();
        } else if (tool instanceof CircleTool) {
            price = ((CircleTool) tool).getCenter().getY();
        } else if (tool instanceof ArrowTool) {
            price = ((ArrowTool) tool).getStartPoint().getY();
        } else if (tool instanceof ParallelChannel) {
            price = ((ParallelChannel) tool).getStartPoint().getY();
        } else if (tool instanceof TriangleTool) {
            price = ((TriangleTool) tool).getStartPoint().getY();
        } else if (tool instanceof ArrowLineTool) {
            price = ((ArrowLineTool) tool).getStartPoint().getY();
        } else if (tool instanceof ArrowMarker) {
            price = ((ArrowMarker) tool).getPosition().getY();
        } else if (tool instanceof TextLabel) {
            price = ((TextLabel) tool).getPosition().getY();
        } else if (tool instanceof AngleLineTool) {
            price = ((AngleLineTool) tool).getStartPoint().getY();
        } else if (tool instanceof ArcTool) {
            // ArcTool and CalloutTool report All for price, while getToolTimeString still gives
            // them a time from their start point.
            return "All";
        } else if (tool instanceof ChannelTool) {
            price = ((ChannelTool) tool).getStartPoint().getY();
        } else if (tool instanceof FreehandTool) {
            price = ((FreehandTool) tool).getStartPoint().getY();
        } else if (tool instanceof CalloutTool2) {
            price = ((CalloutTool2) tool).getStartPoint().getY();
        } else if (tool instanceof LabelTool) {
            price = ((LabelTool) tool).getStartPoint().getY();
        } else if (tool instanceof CalloutTool) {
            return "All";
        } else if (tool instanceof FibonacciFanTool) {
            price = ((FibonacciFanTool) tool).getStartPoint().getY();
        } else if (tool instanceof FibonacciArcTool) {
            price = ((FibonacciArcTool) tool).getStartPoint().getY();
        } else if (tool instanceof ExtendedSegmentTool) {
            price = ((ExtendedSegmentTool) tool).getStartPoint().getY();
        }

        return formatPrice(price);
    }
    /**
     * Starting from chartRoot's parent, walks up the ancestors looking for the first Pane that
     * directly holds chart window nodes, recognised by a class simple name containing ChartWindow,
     * and tiles them.
     */
    private void autoArrangeWindows() {
        System.out.println("🔲 Auto arrange windows");

        try {
            // Find the MDI container
            Parent parent = chartRoot.getParent();
            // Stops at the scene root, whose getParent is null, and then only logs that no
            // container was found.
            while (parent != null) {
                if (parent instanceof Pane) {
                    Pane container = (Pane) parent;
                    long chartWindowCount = container.getChildren().stream()
                            .filter(node -> node.getClass().getSimpleName().contains("ChartWindow"))
                            .count();

                    // A container holding only one chart window is passed over and the walk
                    // continues upward, so the first ancestor with two or more is taken.
                    if (chartWindowCount > 1) {
                        System.out.println("📐 Found MDI container with " + chartWindowCount + " windows");
                        tileWindowsInContainer(container);
                        return;
                    }
                }
                parent = parent.getParent();
            }
            System.out.println("⚠️ Could not find MDI container");
        } catch (Exception e) {
            System.err.println("❌ Error in auto arrange: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Lays the visible chart windows of the container out in a grid of equal cells that exactly
     * fill the container's current size, in child order.
     */
    private void tileWindowsInContainer(Pane container) {
        // Hidden windows are dropped here although autoArrangeWindows counted them, so three
        // windows with one hidden are tiled as two side by side.
        List<Node> windows = container.getChildren().stream()
                .filter(node -> node.getClass().getSimpleName().contains("ChartWindow"))
                .filter(Node::isVisible)
                .collect(Collectors.toList());

        int windowCount = windows.size();
        if (windowCount == 0) {
            System.out.println("⚠️ No windows to arrange");
            return;
        }

        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();
        double startX = 0;
        double startY = 0;

        System.out.println("📐 Container: " + containerWidth + " x " + containerHeight);
        System.out.println("📊 Windows: " + windowCount);

        // Calculate grid
        int cols, rows;
        // Fixed shapes up to nine windows: 2 gives 2 x 1, 3 or 4 give 2 x 2, 5 or 6 give 3 x 2,
        // and 7 to 9 give 3 x 3.
        if (windowCount == 1) {
            cols = 1; rows = 1;
        } else if (windowCount == 2) {
            cols = 2; rows = 1;
        } else if (windowCount <= 4) {
            cols = 2; rows = 2;
        } else if (windowCount <= 6) {
            cols = 3; rows = 2;
        } else if (windowCount <= 9) {
            cols = 3; rows = 3;
        } else {
            // Past nine the grid is near-square: 10 windows give cols = ceil(3.16) = 4 and rows =
            // ceil(10 / 4) = 3, leaving two empty cells.
            cols = (int) Math.ceil(Math.sqrt(windowCount));
            rows = (int) Math.ceil((double) windowCount / cols);
        }

        // A 1200 x 800 container with a 3 x 2 grid gives 400 x 400 cells.
        double windowWidth = containerWidth / cols;
        double windowHeight = containerHeight / rows;

        System.out.println("📐 Grid: " + cols + " x " + rows + ", Cell: " + windowWidth + " x " + windowHeight);

        // Position each window
        for (int i = 0; i < windowCount; i++) {
            Node window = windows.get(i);

            // Cells fill row by row; with 3 columns, window 4 gets column 1, row 1, which is (400,
            // 400) in the example above.
            int col = i % cols;
            int row = i / cols;

            double x = startX + col * windowWidth;
            double y = startY + row * windowHeight;

            // Clear any anchor constraints
            if (container instanceof AnchorPane) {
                // Leftover anchors would make the AnchorPane reposition and stretch the window on
                // its next layout pass, overriding the layoutX/Y and size set below.
                AnchorPane.setTopAnchor(window, null);
                AnchorPane.setBottomAnchor(window, null);
                AnchorPane.setLeftAnchor(window, null);
                AnchorPane.setRightAnchor(window, null);
            }

            // Make sure window is not maximized
            try {
                // Called by name so any window type exposing isMaximized and toggleMaximize is
                // restored first; nodes without those methods throw, the exception is swallowed,
                // and they are positioned as they are.
                Object isMax = window.getClass().getMethod("isMaximized").invoke(window);
                if ((Boolean) isMax) {
                    window.getClass().getMethod("toggleMaximize").invoke(window);
                }
            } catch (Exception e) {}

            // Set position
            window.setLayoutX(x);
            // Layout position is relative to the container, so startX and startY of 0 place the
            // grid at its top-left corner.
            window.setLayoutY(y);

            // Set size
            if (window instanceof Region) {
                Region r = (Region) window;
                // A Pane sizes its children to their preferred size on layout, so the preferred
                // size is what makes each window take up its cell.
                r.setPrefWidth(windowWidth);
                r.setPrefHeight(windowHeight);
                r.setMaxWidth(Double.MAX_VALUE);  // Remove max constraint
                r.setMaxHeight(Double.MAX_VALUE);
            }

            System.out.println("   Window " + i + ": (" + x + ", " + y + ") " + windowWidth + "x" + windowHeight);
        }

        System.out.println("✅ Tiled " + windowCount + " windows in " + cols + "x" + rows + " grid");
    }

    /**
     * Flips the flag and repaints at once; the log line reports the new state.
     */
    public void toggleVolumes() {
        showVolumes = !showVolumes;
        redrawAll();
        System.out.println("📊 Volumes: " + (showVolumes ? "ON" : "OFF"));
    }

    public boolean isVolumesVisible() {
        return showVolumes;
    }

    public void setVolumesVisible(boolean visible) {
        this.showVolumes = visible;
        redrawAll();
    }

    /**
     * Lets the user pick a file, then composes the main canvas and both axis canvases into one
     * image and writes it as PNG. A cancelled dialog does nothing, and any failure is only logged.
     */
    private void saveChartAsPicture() {
        System.out.println("📷 Save chart as picture");

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Chart as Picture");

            // Default filename
            String defaultFileName = symbol + "_" + timeframe + ".png";
            fileChooser.setInitialFileName(defaultFileName);

            // File filters
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("PNG Files", "*.png"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );

            // Set initial directory
            if (lastFileChooserDirectory != null && lastFileChooserDirectory.exists()) {
                // A remembered directory that has since been deleted is skipped, since the
                // chooser's initial directory must exist.
                fileChooser.setInitialDirectory(lastFileChooserDirectory);
            }

            // Show save dialog
            Window window = chartPane.getScene().getWindow();
            // Returns null when the user cancels, which skips the whole export.
            File file = fileChooser.showSaveDialog(window);

            if (file != null) {
                // Remember directory
                lastFileChooserDirectory = file.getParentFile();

                // Calculate combined size
                double mainWidth = mainCanvas.getWidth();
                double mainHeight = mainCanvas.getHeight();
                double priceWidth = priceAxisCanvas.getWidth();
                double timeHeight = timeAxisCanvas.getHeight();

                // Fractional canvas sizes are truncated: 900.6 + 70 gives 970 pixels wide.
                int totalWidth = (int) (mainWidth + priceWidth);
                int totalHeight = (int) (mainHeight + timeHeight);

                // Create combined image
                WritableImage combinedImage = new WritableImage(totalWidth, totalHeight);

                // Get snapshots of each canvas
                WritableImage mainImage = mainCanvas.snapshot(null, null);
                WritableImage priceImage = priceAxisCanvas.snapshot(null, null);
                WritableImage timeImage = timeAxisCanvas.snapshot(null, null);

                // Create a canvas to combine them
                Canvas combinedCanvas = new Canvas(totalWidth, totalHeight);
                GraphicsContext gc = combinedCanvas.getGraphicsContext2D();

                // Fill background
                gc.setFill(Color.WHITE);
                gc.fillRect(0, 0, totalWidth, totalHeight);

                // Draw main chart (top-left)
                gc.drawImage(mainImage, 0, 0);

                // Draw price axis (top-right)
                gc.drawImage(priceImage, mainWidth, 0);

                // Draw time axis (bottom-left)
                gc.drawImage(timeImage, 0, mainHeight);

                // Draw corner (bottom-right) - just background
                gc.setFill(Color.web("#F8F8F8"));
                // The bottom-right corner has no canvas of its own, so it is filled with a light
                // grey over the white background.
                gc.fillRect(mainWidth, mainHeight, priceWidth, timeHeight);

                // Get final snapshot
                combinedImage = combinedCanvas.snapshot(null, null);

                // Convert to BufferedImage and save
                java.awt.image.BufferedImage bufferedImage =
                        SwingFXUtils.fromFXImage(combinedImage, null);

                // The data is always encoded as PNG, even when the All Files filter was used and
                // the chosen name has another extension or none.
                ImageIO.write(bufferedImage, "png", file);

                System.out.println("💾 Chart saved to: " + file.getAbsolutePath());
                System.out.println("   Size: " + totalWidth + " x " + totalHeight + " pixels");
            }

        } catch (Exception e) {
            // No alert is shown here, unlike the print preview; the user only sees that no file
            // appeared.
            System.err.println("❌ Error saving chart: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Builds a modal window showing a fixed 800 x 600 white page with a header, the symbol and
     * timeframe, and the scaled chart image, with zoom and print controls. Paging buttons are
     * disabled because the chart always fits one page.
     */
    private void showPrintPreview() {
        System.out.println("🖨️ Print preview");

        try {
            // Create preview window
            Stage previewStage = new Stage();
            previewStage.setTitle("Print Preview - " + symbol + "," + timeframe);
            // Application-modal, so other windows of the application cannot be used while the
            // preview is open.
            previewStage.initModality(Modality.APPLICATION_MODAL);

            // Main container
            BorderPane previewRoot = new BorderPane();
            previewRoot.setStyle("-fx-background-color: #808080;");

            // Top toolbar
            HBox toolbar = new HBox(5);
            toolbar.setPadding(new Insets(5));
            toolbar.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;");
            toolbar.setAlignment(Pos.CENTER_LEFT);

            Button printBtn = new Button("Print...");
            printBtn.setStyle("-fx-font-size: 11px;");
            // Closes the preview before printChart opens the system print dialog, so the two modal
            // windows are never open together.
            printBtn.setOnAction(e -> {
                previewStage.close();
                printChart();
            });

            Button nextPageBtn = new Button("Next Page");
            nextPageBtn.setStyle("-fx-font-size: 11px;");
            nextPageBtn.setDisable(true);  // Only one page for chart

            Button prevPageBtn = new Button("Prev Page");
            prevPageBtn.setStyle("-fx-font-size: 11px;");
            prevPageBtn.setDisable(true);

            Button twoPageBtn = new Button("Two Page");
            twoPageBtn.setStyle("-fx-font-size: 11px;");
            twoPageBtn.setDisable(true);

            Separator sep1 = new Separator(Orientation.VERTICAL);

            Button zoomInBtn = new Button("Zoom In");
            zoomInBtn.setStyle("-fx-font-size: 11px;");

            Button zoomOutBtn = new Button("Zoom Out");
            zoomOutBtn.setStyle("-fx-font-size: 11px;");

            Separator sep2 = new Separator(Orientation.VERTICAL);

            Button closeBtn = new Button("Close");
            closeBtn.setStyle("-fx-font-size: 11px;");
            closeBtn.setOnAction(e -> previewStage.close());

            toolbar.getChildren().addAll(printBtn, nextPageBtn, prevPageBtn, twoPageBtn,
                    sep1, zoomInBtn, zoomOutBtn, sep2, closeBtn);

            // Preview area with scroll
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setStyle("-fx-background-color: #808080;");
            scrollPane.setFitToWidth(false);
            scrollPane.setFitToHeight(false);

            // Page container (white page)
            StackPane pageContainer = new StackPane();
            pageContainer.setPadding(new Insets(20));
            pageContainer.setStyle("-fx-background-color: #808080;");

            mainCanvas.getWidth();
            mainCanvas.getHeight();
            priceAxisCanvas.getWidth();
            timeAxisCanvas.getHeight();

            // Fixed preview page size, independent of the printer's real page layout, which is
            // only consulted in printChart.
            double availableWidth = 800;  // Page width in preview
            double availableHeight = 600; // Page height in preview

            // Create page with white background
            VBox page = new VBox();
            // Min, pref and max are all pinned to the same size so the page keeps its shape
            // whatever the ScrollPane offers.
            page.setPrefSize(availableWidth, availableHeight);
            page.setMaxSize(availableWidth, availableHeight);
            page.setMinSize(availableWidth, availableHeight);
            page.setStyle("-fx-background-color: white; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.3), 10, 0, 5, 5);");
            page.setPadding(new Insets(20));

            // Header with title
            HBox header = new HBox();
            header.setAlignment(Pos.CENTER_RIGHT);
            Label headerLabel = new Label("BS Trader Platform");
            headerLabel.setStyle("-fx-font-size: 12px; -fx-font-style: italic; -fx-text-fill: #666666;");
            header.getChildren().add(headerLabel);

            // Second header line
            Label subHeader = new Label(symbol + " " + timeframe);
            subHeader.setStyle("-fx-font-size: 10px; -fx-font-weight: bold;");

            // Chart content
            WritableImage chartImage = createChartSnapshot();
            // The snapshot is taken once when the preview opens, so later changes to the chart do
            // not show until the preview is reopened.
            ImageView chartView = new ImageView(chartImage);

            // Scale chart to fit
            double finalScale = Math.min(
                    (availableWidth - 40) / chartImage.getWidth(),
                    (availableHeight - 80) / chartImage.getHeight()
            );
            // Leaves 40 px horizontally and 80 px vertically for padding and headers: a 1000 x 600
            // image gives min(760 / 1000, 520 / 600) = 0.76, shown at 760 x 456.
            chartView.setFitWidth(chartImage.getWidth() * finalScale);
            chartView.setFitHeight(chartImage.getHeight() * finalScale);
            chartView.setPreserveRatio(true);

            // Border around chart
            StackPane chartContainer = new StackPane(chartView);
            chartContainer.setStyle("-fx-border-color: #000000; -fx-border-width: 1;");

            page.getChildren().addAll(header, subHeader, chartContainer);
            // Gives the bordered chart box all spare vertical space of the page below the two
            // header lines.
            VBox.setVgrow(chartContainer, Priority.ALWAYS);

            pageContainer.getChildren().add(page);
            scrollPane.setContent(pageContainer);

            // Zoom functionality
            final double[] zoomLevel = {1.0};
            // Zoom is held in a one-element array because the lambdas need an effectively final
            // variable they can still change; it moves in 0.25 steps and is clamped between 0.25
            // and 3.0.
            zoomInBtn.setOnAction(e -> {
                zoomLevel[0] = Math.min(3.0, zoomLevel[0] + 0.25);
                // Scaling is applied to the whole page node, so headers and chart grow together
                // around the page's centre.
                page.setScaleX(zoomLevel[0]);
                page.setScaleY(zoomLevel[0]);
            });

            zoomOutBtn.setOnAction(e -> {
                zoomLevel[0] = Math.max(0.25, zoomLevel[0] - 0.25);
                page.setScaleX(zoomLevel[0]);
                page.setScaleY(zoomLevel[0]);
            });

            // Layout
            previewRoot.setTop(toolbar);
            previewRoot.setCenter(scrollPane);

            // Preview window is 900 x 700, leaving room around the 800 x 600 page and its padding,
            // with scroll bars when zoomed.
            Scene previewScene = new Scene(previewRoot, 900, 700);
            previewStage.setScene(previewScene);
            previewStage.show();

            System.out.println("✅ Print preview opened");

        } catch (Exception e) {
            System.err.println("❌ Error showing print preview: " + e.getMessage());
            e.printStackTrace();
            // Unlike saveChartAsPicture, a failure here is also shown to the user in an error
            // alert.
            showErrorAlert("Error", "Could not open print preview: " + e.getMessage());
        }
    }

    /**
     * Create combined snapshot of chart (main + axes)
     */
    private WritableImage createChartSnapshot() {
        // Produces the same 2 x 2 composition as saveChartAsPicture: main canvas top-left, price
        // axis top-right, time axis bottom-left, grey corner bottom-right.
        double mainWidth = mainCanvas.getWidth();
        double mainHeight = mainCanvas.getHeight();
        double priceWidth = priceAxisCanvas.getWidth();
        double timeHeight = timeAxisCanvas.getHeight();

        int totalWidth = (int) (mainWidth + priceWidth);
        int totalHeight = (int) (mainHeight + timeHeight);

        Canvas combinedCanvas = new Canvas(totalWidth, totalHeight);
        GraphicsContext gc = combinedCanvas.getGraphicsContext2D();

        // Fill background
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, totalWidth, totalHeight);

        // Get and draw snapshots
        WritableImage mainImage = mainCanvas.snapshot(null, null);
        WritableImage priceImage = priceAxisCanvas.snapshot(null, null);
        WritableImage timeImage = timeAxisCanvas.snapshot(null, null);

        gc.drawImage(mainImage, 0, 0);
        gc.drawImage(priceImage, mainWidth, 0);
        gc.drawImage(timeImage, 0, mainHeight);

        // Corner background
        gc.setFill(Color.web("#F8F8F8"));
        gc.fillRect(mainWidth, mainHeight, priceWidth, timeHeight);

        // The composition is drawn on an off-screen canvas and then snapshotted to turn it into an
        // image of the truncated total size.
        return combinedCanvas.snapshot(null, null);
    }

    /**
     * Print the chart
     */
    private void printChart() {
        System.out.println("🖨️ Print chart");

        try {
            // Returns null when no printer is available, in which case nothing happens and nothing
            // is reported.
            PrinterJob job = PrinterJob.createPrinterJob();

            if (job != null) {
                // Returns false when the user cancels, which skips printing.
                boolean proceed = job.showPrintDialog(chartPane.getScene().getWindow());

                if (proceed) {
                    WritableImage chartImage = createChartSnapshot();
                    ImageView chartView = new ImageView(chartImage);

                    // Scale to fit printable area
                    PageLayout pageLayout = job.getJobSettings().getPageLayout();
                    // Uniform scale that fits the printable area: with 500 x 700 printable points
                    // and a 1000 x 600 image, min(0.5, 1.167) = 0.5 gives 500 x 300.
                    double scale = Math.min(
                            pageLayout.getPrintableWidth() / chartImage.getWidth(),
                            pageLayout.getPrintableHeight() / chartImage.getHeight()
                    );

                    chartView.setFitWidth(chartImage.getWidth() * scale);
                    chartView.setFitHeight(chartImage.getHeight() * scale);
                    chartView.setPreserveRatio(true);

                    // The job is ended only after a successful page.
                    boolean success = job.printPage(chartView);
                    if (success) {
                        job.endJob();
                        System.out.println("✅ Chart printed successfully");
                    }
                }
            }
        } catch (Exception e) {
            // Print errors are only logged, without a stack trace or an alert.
            System.err.println("❌ Error printing chart: " + e.getMessage());
        }
    }
    /**
     * Owner for dialogs and alerts; returns null instead of throwing when chartPane is not
     * injected or not yet in a scene.
     */
    public Window getOwnerWindow() {
        try {
            // chartPane's scene window
            if (chartPane != null && chartPane.getScene() != null) {
                return chartPane.getScene().getWindow();
            }
            return null;
        } catch (Exception e) {
            // Any exception is turned into null, so callers only need a null check.
            return null;
        }
    }

    /**
     * Shows a modal information alert owned by the chart window when one exists, and otherwise an
     * unowned alert.
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and message text.
        alert.setHeaderText(null);
        alert.setContentText(message);

        Window owner = getOwnerWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }

        // Blocks until the user dismisses the alert, so callers continue only afterwards.
        alert.showAndWait();
    }

    /**
     * Same as showInfoAlert but with the error alert type.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        Window owner = getOwnerWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }

        alert.showAndWait();
    }
    /**
     * Show dialog to remove a template
     */
    private void showRemoveTemplateDialog() {
        // Lists the template names from getAvailableTemplates; with none, only an information
        // alert is shown.
        String[] templates = getAvailableTemplates();

        if (templates.length == 0) {
            showInfoAlert("Remove Template", "No templates to remove");
            return;
        }

        // Preselects the first template name, so pressing OK without choosing deletes it.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(templates[0], templates);
        dialog.setTitle("Remove Template");
        dialog.setHeaderText("Select template to remove");
        dialog.setContentText("Template:");

        // The callback runs only on OK; blank names are ignored, and the name is trimmed before
        // being passed to deleteTemplate.
        dialog.showAndWait().ifPresent(templateName -> {
            if (templateName != null && !templateName.trim().isEmpty()) {
                deleteTemplate(templateName.trim());
                showInfoAlert("Template Removed", "Template '" + templateName + "' has been removed");
            }
        });
    }

    /**
     * Show dialog to save current settings as template
     */
    private void showSaveTemplateDialog() {
        // Existing names fill the combo box so picking one passes that same name to saveAsTemplate
        // again.
        String[] existingTemplates = getAvailableTemplates();

        // Create dialog
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Save Template");
        dialog.setHeaderText("Save current chart settings as template");

        // Set owner window
        Window owner = getOwnerWindow();
        if (owner != null) dialog.initOwner(owner);

        // Create content
        ComboBox<String> templateCombo = new ComboBox<>();
        templateCombo.setEditable(true);
        templateCombo.getItems().addAll(existingTemplates);
        // The editable combo starts with a suggested name that the user can overwrite or replace
        // by choosing an existing template.
        templateCombo.setValue("MyTemplate");
        templateCombo.setPrefWidth(250);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Template name:"),
                templateCombo
        );
        dialog.getDialogPane().setContent(content);

        // Add buttons
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Get result
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                // Reads the editor text rather than the combo value, so a name typed but not yet
                // committed with Enter is still used.
                String name = templateCombo.getEditor().getText();
                return (name != null && !name.trim().isEmpty()) ? name.trim() : null;
            }
            return null;
        });

        // Show and process
        dialog.showAndWait().ifPresent(name -> {
            // Cancel or a blank name yields an empty result, so saveAsTemplate and the
            // confirmation run only for a trimmed, non-empty name.
            if (name != null) {
                saveAsTemplate(name);
                showInfoAlert("Template Saved", "Template '" + name + "' has been saved");
            }
        });
    }
}
