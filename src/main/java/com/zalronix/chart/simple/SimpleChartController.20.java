/*
 * Holds the candle list and edit-mode state for a chart canvas, and provides the shared plumbing a
 * tool-settings panel relies on. Text fields are wired so that pressing Enter or losing focus
 * parses the text and hands the number to a setter; bad input is silently ignored and the old
 * value stays. A family of accessors reads and writes color, line style and line width by testing
 * the concrete tool type in turn, with fixed fallbacks for types not listed. Candle indices are
 * turned into display times from the candle list. Edit mode ties one tool to the editing flags
 * until it is switched off.
 */
package com.zalronix.chart.simple;
import com.zalronix.chart.data.OhlcData;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

public class SimpleChartController {

    /**
     * Contract every chart drawing implements: it paints itself, says whether a mouse point hits
     * it, carries a selection flag and names its own type, which the edit-mode log prints.
     */
    public interface DrawingTool {
        /**
         * The controller is passed along with the graphics context, so an implementation has both
         * the canvas and the controller while painting.
         */
        void draw(GraphicsContext gc, SimpleChartController controller);
        /**
         * Mouse coordinates arrive as plain doubles alongside the controller, and each
         * implementation decides what counts as a hit.
         */
        boolean hitTest(double mouseX, double mouseY, SimpleChartController controller);
        void setSelected(boolean selected);
        boolean isSelected();
        String getToolType();
        /**
         * The defaults make the background flag opt-in: a tool that does not override both methods
         * always reports false and ignores any attempt to set it.
         */
        default boolean isDrawAsBackground() { return false; }
        default void setDrawAsBackground(boolean value) { }
    }

    // Data
    private List<OhlcData> candles = new ArrayList<>();

    // Editing state
    private DrawingTool editingTool = null;
    /**
     * Index of the handle being dragged; -1 means no handle, and it is put back to -1 whenever
     * edit mode ends.
     */
    private int dragHandle = -1;
    /**
     * Kept in step with editingTool: both are set together when editing starts and cleared
     * together when it stops.
     */
    private boolean isEditMode = false;

    // ==================== HELPER METHODS FOR GENERIC SETTINGS ====================

    /**
     * 텍스트 필드에 리스너를 추가 (Enter 키와 포커스 아웃 시 값 업데이트)
     */
    private void addValueFieldListener(TextField field, DoubleConsumer valueSetter) {
        // Enter commits the typed value immediately.
        field.setOnAction(e -> {
            try {
                // Surrounding spaces are trimmed, so " 1.5 " parses to 1.5. Empty or non-numeric
                // text throws NumberFormatException, which is caught below, so the setter is not
                // called and the tool keeps its previous value. Double.parseDouble also accepts
                // forms such as NaN or Infinity, and these reach the setter unchanged.
                double value = Double.parseDouble(field.getText().trim());
                valueSetter.accept(value);
            } catch (NumberFormatException ex) {
                // Invalid input - ignore
            }
        });

        // Losing focus commits as well, so a value that is typed and then tabbed away from is not
        // lost. After Enter, the same text is parsed again when focus leaves, which calls the
        // setter a second time with the same number.
        field.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Only the change from focused to unfocused matters; gaining focus does nothing.
            if (!newVal) {  // Focus lost
                try {
                    double value = Double.parseDouble(field.getText().trim());
                    valueSetter.accept(value);
                } catch (NumberFormatException ex) {
                    // Invalid input - ignore
                }
            }
        });
    }

    /**
     * 텍스트 필드에 리스너를 추가 (int 타입용)
     */
    private void addIntFieldListener(TextField field, IntConsumer valueSetter) {
        // Same Enter-and-blur wiring as the double version, used for integer settings.
        field.setOnAction(e -> {
            try {
                // Decimal text such as "2.5" and values outside the int range such as "3000000000"
                // both throw NumberFormatException and are ignored, so the setter is not called.
                int value = Integer.parseInt(field.getText().trim());
                valueSetter.accept(value);
            } catch (NumberFormatException ex) {
                // Invalid input - ignore
            }
        });

        // Mirrors the double listener: a blur after Enter applies the same integer again.
        field.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {  // Focus lost
                try {
                    int value = Integer.parseInt(field.getText().trim());
                    valueSetter.accept(value);
                } catch (NumberFormatException ex) {
                    // Invalid input - ignore
                }
            }
        });
    }

    // ==================== GENERIC TOOL ACCESSOR METHODS ====================

    private Color getToolColor(DrawingTool tool) {
        // Dispatch is by the tool's concrete type, and the first instanceof that matches picks the
        // getter, so branch order affects the result only if one listed type extends another.
        if (tool instanceof TrendLine) return ((TrendLine) tool).getColor();
        if (tool instanceof HorizontalLine) return ((HorizontalLine) tool).getColor();
        if (tool instanceof VerticalLine) return ((VerticalLine) tool).getColor();
        // These tools expose their stroke color as a border color rather than a plain color, so
        // the border getter is used for them, and the setter side uses setBorderColor to match.
        if (tool instanceof RayLine) return ((RayLine) tool).getBorderColor();
        if (tool instanceof EllipseTool) return ((EllipseTool) tool).getBorderColor();
        if (tool instanceof FibonacciRetracementTool) return ((FibonacciRetracementTool) tool).getColor();
        if (tool instanceof EquidistantChannelTool) return ((EquidistantChannelTool) tool).getColor();
        if (tool instanceof ArrowLine) return ((ArrowLine) tool).getBorderColor();
        if (tool instanceof PointMarker) return ((PointMarker) tool).getColor();
        if (tool instanceof ArrowMarker) return ((ArrowMarker) tool).getColor();
        if (tool instanceof ArrowedLineTool) return ((ArrowedLineTool) tool).getColor();
        if (tool instanceof FibonacciFanTool) return ((FibonacciFanTool) tool).getColor();
        if (tool instanceof ArcLine) return ((ArcLine) tool).getColor();
        if (tool instanceof FibonacciExpansionTool) return ((FibonacciExpansionTool) tool).getColor();
        if (tool instanceof AngleLineTool) return ((AngleLineTool) tool).getColor();
        if (tool instanceof BracketTool) return ((BracketTool) tool).getColor();
        if (tool instanceof GannFan) return ((GannFan) tool).getColor();
        if (tool instanceof CycleLines) return ((CycleLines) tool).getColor();
        if (tool instanceof AndrewsPitchfork) return ((AndrewsPitchfork) tool).getColor();
        if (tool instanceof GannGridTool) return ((GannGridTool) tool).getColor();
        if (tool instanceof FibonacciTimeZonesTool) return ((FibonacciTimeZonesTool) tool).getColor();
        // Any tool not listed reports yellow, so a settings view shows yellow for it even though
        // applyColorToTool has no branch for it and changes nothing.
        return Color.YELLOW;
    }

    /**
     * Write-side counterpart of getToolColor, covering the same 21 types with the same
     * border-color exceptions; a tool of an unlisted type is left untouched and no error is
     * raised.
     */
    private void applyColorToTool(DrawingTool tool, Color color) {
        if (tool instanceof TrendLine) ((TrendLine) tool).setColor(color);
        else if (tool instanceof HorizontalLine) ((HorizontalLine) tool).setColor(color);
        else if (tool instanceof VerticalLine) ((VerticalLine) tool).setColor(color);
        else if (tool instanceof RayLine) ((RayLine) tool).setBorderColor(color);
        else if (tool instanceof EllipseTool) ((EllipseTool) tool).setBorderColor(color);
        else if (tool instanceof FibonacciRetracementTool) ((FibonacciRetracementTool) tool).setColor(color);
        else if (tool instanceof ArrowLine) ((ArrowLine) tool).setBorderColor(color);
        else if (tool instanceof ArrowedLineTool) ((ArrowedLineTool) tool).setColor(color);
        else if (tool instanceof EquidistantChannelTool) ((EquidistantChannelTool) tool).setColor(color);
        else if (tool instanceof PointMarker) ((PointMarker) tool).setColor(color);
        else if (tool instanceof ArrowMarker) ((ArrowMarker) tool).setColor(color);
        else if (tool instanceof FibonacciFanTool) ((FibonacciFanTool) tool).setColor(color);
        else if (tool instanceof ArcLine) ((ArcLine) tool).setColor(color);
        else if (tool instanceof FibonacciExpansionTool) ((FibonacciExpansionTool) tool).setColor(color);
        else if (tool instanceof AngleLineTool) ((AngleLineTool) tool).setColor(color);
        else if (tool instanceof BracketTool) ((BracketTool) tool).setColor(color);
        else if (tool instanceof GannFan) ((GannFan) tool).setColor(color);
        else if (tool instanceof CycleLines) ((CycleLines) tool).setColor(color);
        else if (tool instanceof AndrewsPitchfork) ((AndrewsPitchfork) tool).setColor(color);
        else if (tool instanceof GannGridTool) ((GannGridTool) tool).setColor(color);
        else if (tool instanceof FibonacciTimeZonesTool) ((FibonacciTimeZonesTool) tool).setColor(color);
    }

    /**
     * Reads the line style for the 19 types that carry one. PointMarker and ArrowMarker are not
     * listed here, so they fall through to the default.
     */
    private String getToolLineStyle(DrawingTool tool) {
        if (tool instanceof TrendLine) return ((TrendLine) tool).getLineStyle();
        if (tool instanceof HorizontalLine) return ((HorizontalLine) tool).getLineStyle();
        if (tool instanceof VerticalLine) return ((VerticalLine) tool).getLineStyle();
        if (tool instanceof EquidistantChannelTool) return ((EquidistantChannelTool) tool).getLineStyle();
        if (tool instanceof RayLine) return ((RayLine) tool).getLineStyle();
        if (tool instanceof EllipseTool) return ((EllipseTool) tool).getLineStyle();
        if (tool instanceof ArrowLine) return ((ArrowLine) tool).getLineStyle();
        if (tool instanceof FibonacciRetracementTool) return ((FibonacciRetracementTool) tool).getLineStyle();
        if (tool instanceof ArrowedLineTool) return ((ArrowedLineTool) tool).getLineStyle();
        if (tool instanceof FibonacciFanTool) return ((FibonacciFanTool) tool).getLineStyle();
        if (tool instanceof ArcLine) return ((ArcLine) tool).getLineStyle();
        if (tool instanceof FibonacciExpansionTool) return ((FibonacciExpansionTool) tool).getLineStyle();
        if (tool instanceof AngleLineTool) return ((AngleLineTool) tool).getLineStyle();
        if (tool instanceof BracketTool) return ((BracketTool) tool).getLineStyle();
        if (tool instanceof GannFan) return ((GannFan) tool).getLineStyle();
        if (tool instanceof CycleLines) return ((CycleLines) tool).getLineStyle();
        if (tool instanceof AndrewsPitchfork) return ((AndrewsPitchfork) tool).getLineStyle();
        if (tool instanceof GannGridTool) return ((GannGridTool) tool).getLineStyle();
        if (tool instanceof FibonacciTimeZonesTool) return ((FibonacciTimeZonesTool) tool).getLineStyle();
        // Fallback style name for the two marker types and for any unlisted tool.
        return "Solid";
    }

    /**
     * Covers the same 19 types as getToolLineStyle, so the markers also get the fallback width.
     */
    private int getToolLineWidth(DrawingTool tool) {
        if (tool instanceof TrendLine) return ((TrendLine) tool).getLineWidth();
        if (tool instanceof HorizontalLine) return ((HorizontalLine) tool).getLineWidth();
        if (tool instanceof VerticalLine) return ((VerticalLine) tool).getLineWidth();
        if (tool instanceof EquidistantChannelTool) return ((EquidistantChannelTool) tool).getLineWidth();
        if (tool instanceof RayLine) return ((RayLine) tool).getLineWidth();
        if (tool instanceof EllipseTool) return ((EllipseTool) tool).getLineWidth();
        if (tool instanceof ArrowLine) return ((ArrowLine) tool).getLineWidth();
        if (tool instanceof FibonacciRetracementTool) return ((FibonacciRetracementTool) tool).getLineWidth();
        if (tool instanceof ArrowedLineTool) return ((ArrowedLineTool) tool).getLineWidth();
        if (tool instanceof FibonacciFanTool) return ((FibonacciFanTool) tool).getLineWidth();
        if (tool instanceof ArcLine) return ((ArcLine) tool).getLineWidth();
        if (tool instanceof FibonacciExpansionTool) return ((FibonacciExpansionTool) tool).getLineWidth();
        if (tool instanceof AngleLineTool) return ((AngleLineTool) tool).getLineWidth();
        if (tool instanceof BracketTool) return ((BracketTool) tool).getLineWidth();
        if (tool instanceof GannFan) return ((GannFan) tool).getLineWidth();
        if (tool instanceof CycleLines) return ((CycleLines) tool).getLineWidth();
        if (tool instanceof AndrewsPitchfork) return ((AndrewsPitchfork) tool).getLineWidth();
        if (tool instanceof GannGridTool) return ((GannGridTool) tool).getLineWidth();
        if (tool instanceof FibonacciTimeZonesTool) return ((FibonacciTimeZonesTool) tool).getLineWidth();
        // One is the fallback width. For the marker types it is the value a settings view would
        // show, while applyLineWidthToTool would leave them unchanged.
        return 1;
    }

    /**
     * Passes the style string on as given, without checking it against known style names; markers
     * and unlisted types are skipped.
     */
    private void applyLineStyleToTool(DrawingTool tool, String style) {
        if (tool instanceof TrendLine) ((TrendLine) tool).setLineStyle(style);
        else if (tool instanceof HorizontalLine) ((HorizontalLine) tool).setLineStyle(style);
        else if (tool instanceof VerticalLine) ((VerticalLine) tool).setLineStyle(style);
        else if (tool instanceof EquidistantChannelTool) ((EquidistantChannelTool) tool).setLineStyle(style);
        else if (tool instanceof RayLine) ((RayLine) tool).setLineStyle(style);
        else if (tool instanceof EllipseTool) ((EllipseTool) tool).setLineStyle(style);
        else if (tool instanceof ArrowLine) ((ArrowLine) tool).setLineStyle(style);
        else if (tool instanceof FibonacciRetracementTool) ((FibonacciRetracementTool) tool).setLineStyle(style);
        else if (tool instanceof ArrowedLineTool) ((ArrowedLineTool) tool).setLineStyle(style);
        else if (tool instanceof FibonacciFanTool) ((FibonacciFanTool) tool).setLineStyle(style);
        else if (tool instanceof ArcLine) ((ArcLine) tool).setLineStyle(style);
        else if (tool instanceof FibonacciExpansionTool) ((FibonacciExpansionTool) tool).setLineStyle(style);
        else if (tool instanceof AngleLineTool) ((AngleLineTool) tool).setLineStyle(style);
        else if (tool instanceof BracketTool) ((BracketTool) tool).setLineStyle(style);
        else if (tool instanceof GannFan) ((GannFan) tool).setLineStyle(style);
        else if (tool instanceof CycleLines) ((CycleLines) tool).setLineStyle(style);
        else if (tool instanceof AndrewsPitchfork) ((AndrewsPitchfork) tool).setLineStyle(style);
        else if (tool instanceof GannGridTool) ((GannGridTool) tool).setLineStyle(style);
        else if (tool instanceof FibonacciTimeZonesTool) ((FibonacciTimeZonesTool) tool).setLineStyle(style);
    }

    /**
     * Passes the width on as given, including zero or negative values that the int field listener
     * accepts; markers and unlisted types are skipped.
     */
    private void applyLineWidthToTool(DrawingTool tool, int width) {
        if (tool instanceof TrendLine) ((TrendLine) tool).setLineWidth(width);
        else if (tool instanceof HorizontalLine) ((HorizontalLine) tool).setLineWidth(width);
        else if (tool instanceof VerticalLine) ((VerticalLine) tool).setLineWidth(width);
        else if (tool instanceof EquidistantChannelTool) ((EquidistantChannelTool) tool).setLineWidth(width);
        else if (tool instanceof RayLine) ((RayLine) tool).setLineWidth(width);
        else if (tool instanceof EllipseTool) ((EllipseTool) tool).setLineWidth(width);
        else if (tool instanceof ArrowLine) ((ArrowLine) tool).setLineWidth(width);
        else if (tool instanceof FibonacciRetracementTool) ((FibonacciRetracementTool) tool).setLineWidth(width);
        else if (tool instanceof ArrowedLineTool) ((ArrowedLineTool) tool).setLineWidth(width);
        else if (tool instanceof FibonacciFanTool) ((FibonacciFanTool) tool).setLineWidth(width);
        else if (tool instanceof ArcLine) ((ArcLine) tool).setLineWidth(width);
        else if (tool instanceof FibonacciExpansionTool) ((FibonacciExpansionTool) tool).setLineWidth(width);
        else if (tool instanceof AngleLineTool) ((AngleLineTool) tool).setLineWidth(width);
        else if (tool instanceof BracketTool) ((BracketTool) tool).setLineWidth(width);
        else if (tool instanceof GannFan) ((GannFan) tool).setLineWidth(width);
        else if (tool instanceof CycleLines) ((CycleLines) tool).setLineWidth(width);
        else if (tool instanceof AndrewsPitchfork) ((AndrewsPitchfork) tool).setLineWidth(width);
        else if (tool instanceof GannGridTool) ((GannGridTool) tool).setLineWidth(width);
        else if (tool instanceof FibonacciTimeZonesTool) ((FibonacciTimeZonesTool) tool).setLineWidth(width);
    }

    /**
     * True for exactly the 21 types the color accessors handle, including the two markers that
     * have no line style or width; any other DrawingTool returns false.
     */
    private boolean hasCoordinates(DrawingTool tool) {
        return tool instanceof TrendLine
            || tool instanceof HorizontalLine
            || tool instanceof VerticalLine
            || tool instanceof FibonacciRetracementTool
            || tool instanceof RayLine
            || tool instanceof EllipseTool
            || tool instanceof EquidistantChannelTool
            || tool instanceof ArrowLine
            || tool instanceof ArrowedLineTool
            || tool instanceof PointMarker
            || tool instanceof ArrowMarker
            || tool instanceof FibonacciFanTool
            || tool instanceof ArcLine
            || tool instanceof FibonacciExpansionTool
            || tool instanceof AngleLineTool
            || tool instanceof BracketTool
            || tool instanceof GannFan
            || tool instanceof CycleLines
            || tool instanceof AndrewsPitchfork
            || tool instanceof GannGridTool
            || tool instanceof FibonacciTimeZonesTool;
    }

    /**
     * 캔들 인덱스를 시간으로 포맷팅
     * @param candleIndex 캔들 인덱스
     * @return 포맷팅된 시간 문자열 (yyyy.MM.dd HH:mm)
     */
    private String formatTime(int candleIndex) {
        // Out-of-range indices return the placeholder instead of throwing: with three candles,
        // index 3 or -1 both give "N/A", and an empty list always does.
        if (candles.isEmpty() || candleIndex < 0 || candleIndex >= candles.size()) {
            return "N/A";
        }
        // A candle may carry no time, and that case is handled separately just below.
        LocalDateTime time = candles.get(candleIndex).getTime();
        if (time == null) {
            return "N/A";
        }
        // "yyyy.MM.dd HH:mm" 형식으로 포맷팅
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
        // HH gives a 24-hour clock and seconds are left out, so candles within the same minute
        // format identically.
        return time.format(formatter);
    }

    // ==================== EDIT MODE ====================

    /**
     * 편집 모드 활성화
     */
    private void enableEditMode(DrawingTool tool) {
        // The tool's selected flag is not touched here; it is only cleared, in disableEditMode. A
        // null tool throws NullPointerException at the log line after both fields have already
        // been assigned.
        editingTool = tool;
        isEditMode = true;
        System.out.println("✏️ Edit mode enabled for: " + tool.getToolType());
    }

    /**
     * 편집 모드 비활성화
     */
    private void disableEditMode() {
        // Deselects before the reference is dropped. When no tool is being edited, the deselect is
        // skipped and the flags are still reset.
        if (editingTool != null) {
            editingTool.setSelected(false);
        }
        editingTool = null;
        isEditMode = false;
        // Resetting to -1 means no drag handle carries over into the next editing session.
        dragHandle = -1;
        System.out.println("✏️ Edit mode disabled");
    }

}
