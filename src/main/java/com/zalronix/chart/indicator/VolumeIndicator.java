package com.zalronix.chart.indicator;

import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * 거래량 지표 (Volume Indicator)
 *
 * 주가 차트 하단 영역 또는 별도 서브 윈도우에 거래량을 막대그래프 형태로 표시합니다.
 * 가격 상승일과 하락일에 따라 색상을 지정할 수 있으며,
 * 지정한 비율의 영역 내에서 막대그래프를 그립니다.
 */
public class VolumeIndicator extends Indicator {

    private List<Double> values = new ArrayList<>();
    private boolean showAsOverlay = true; // true: 주가 차트 위에 오버레이, false: 별도 서브 윈도우
    private Color bullVolumeColor = Color.rgb(76, 175, 80, 0.85); // 상승 시 거래량 색상 - 녹색 반투명
    /**
     * Bull and bear defaults are the same colour, so price-direction colouring shows no difference
     * until one of them is changed.
     */
    private Color bearVolumeColor = Color.rgb(76, 175, 80, 0.85); // 하락 시 거래량 색상 - 녹색 반투명
    private Color volumeUpColor = Color.rgb(34, 139, 34);         // 거래량 증가 - 진한 녹색
    private Color volumeDownColor = Color.rgb(178, 34, 34);       // 거래량 감소 - 진한 적색
    private boolean colorByPriceDirection = true; // true: 가격 방향에 따른 색상, false: 거래량 증감에 따른 색상
    private double volumeAreaPercent = 0.2;       // 전체 차트 영역 중 거래량 표시 비율 (0.2 = 20%)
    private boolean showVolumeLabels = false;     // 거래량 레이블 표시 여부

    /**
     * 오버레이 형태의 거래량 지표 생성자
     */
    public VolumeIndicator() {
        super("VOLUME", "Volume", IndicatorType.ON_PRICE_CHART);
        this.showAsOverlay = true;
    }

    /**
     * 서브 윈도우 형태 선택이 가능한 생성자
     * @param asSeparateWindow true: 별도 서브 윈도우에 표시, false: 오버레이 형태
     */
    public VolumeIndicator(boolean asSeparateWindow) {
        super("VOLUME", "Volume",
              asSeparateWindow ? IndicatorType.SUB_WINDOW : IndicatorType.ON_PRICE_CHART);
        // showAsOverlay and type must stay in step; applySettings and setShowAsOverlay update both
        // together.
        this.showAsOverlay = !asSeparateWindow;
    }

    @Override
    public void calculate(List<CandleData> candles) {
        values.clear();

        // For null or empty input the scale is reset to 0..1 and calculated is cleared, so both
        // draw methods return early.
        if (candles == null || candles.isEmpty()) {
            minValue = 0;
            maxValue = 1;
            calculated = false;
            return;
        }

        // 각 캔들의 거래량 추출 및 최대값 계산
        double maxVol = 0.0;

        for (CandleData candle : candles) {
            double volume = candle.getVolume();
            values.add(volume);

            if (volume > maxVol) {
                maxVol = volume;
            }
        }

        // 최소값, 최대값 설정
        minValue = 0; // 거래량의 최소값은 항상 0
        // 10% headroom above the tallest bar, e.g. a max of 500 gives a scale of 550;
        // drawVolumeScale divides by 1.1 to label the real maximum.
        maxValue = (maxVol > 0) ? maxVol * 1.1 : 1; // 최대값보다 약간 크게 설정 (여백)

        calculated = true;
        lastCalculation = LocalDateTime.now();
    }

    @Override
    public void draw(GraphicsContext gc, double paneWidth, double paneHeight,
                     int startIndex, int endIndex, double candleWidth,
                     List<CandleData> candles, double chartStartX, double chartStartY) {
        if (!visible || !calculated || candles == null || candles.isEmpty() || values.isEmpty()) {
            return;
        }

        // 거래량 영역의 시작 및 끝 Y 좌표
        double volumeAreaHeight = paneHeight * volumeAreaPercent;
        // The volume band occupies the bottom volumeAreaPercent of the pane, e.g. 0.2 of 400 px is
        // the band from y 320 to 400.
        double volumeAreaTop = paneHeight - volumeAreaHeight;
        double volumeAreaBottom = paneHeight;

        // 캔들 너비에 비례한 막대 너비 계산
        double barWidth = Math.max(1, candleWidth * 0.7); // 캔들 너비의 70%
        double halfBarWidth = barWidth / 2;

        // 거래량을 픽셀 높이로 변환하는 비율 계산
        double scaleFactor = maxValue > 0 ? (volumeAreaHeight - 2) / maxValue : 1;

        int dataSize = candles.size();
        int valuesSize = values.size();

        // 가시 영역의 캔들에 대해서만 거래량 막대 그리기
        for (int i = startIndex; i <= endIndex && i < dataSize && i < valuesSize; i++) {
            if (i < 0) {
                continue;
            }

            CandleData candle = candles.get(i);
            double volume = values.get(i);

            // Zero or negative volume draws nothing, while any positive volume gets at least a 1
            // px bar.
            if (volume <= 0) {
                continue;
            }

            // 캔들의 중심 X 좌표 계산
            double xPos = (i - startIndex) * candleWidth + (candleWidth / 2);

            // 거래량 막대 높이 계산
            double barHeight = volume * scaleFactor;
            if (barHeight < 1) {
                barHeight = 1; // 최소 1픽셀 높이 보장
            }

            // Y 좌표 계산 (하단부터 위로 막대 그리기)
            double barTop = volumeAreaBottom - barHeight;

            // 막대 색상 결정
            Color barColor;

            if (colorByPriceDirection) {
                // 주가 방향에 따른 색상 (상승/하락)
                boolean isBullish = candle.getClose() >= candle.getOpen();
                barColor = isBullish ? bullVolumeColor : bearVolumeColor;
            } else {
                // 거래량 변화에 따른 색상 (증가: 녹색, 감소: 적색)
                if (i > 0 && i < valuesSize) {
                    boolean isVolumeUp = volume >= values.get(i - 1);
                    barColor = isVolumeUp ? volumeUpColor : volumeDownColor;
                } else {
                    barColor = bullVolumeColor; // 첫 번째 막대는 기본 색상
                }
            }

            // 거래량 막대 그리기
            gc.setFill(barColor);
            gc.fillRect(xPos - halfBarWidth, barTop, barWidth, barHeight);
        }

        // 차트 영역과 거래량 영역 구분선 그리기
        gc.setStroke(Color.rgb(80, 80, 80, 0.3)); // 반투명한 회색
        gc.setLineWidth(0.5);
        gc.strokeLine(0, volumeAreaTop, paneWidth, volumeAreaTop);

        // 거래량 레이블 표시 (옵션)
        if (showVolumeLabels) {
            drawVolumeScale(gc, paneWidth, paneHeight, volumeAreaHeight);
        }
    }

    /**
     * 별도 서브 윈도우에 거래량 지표 그리기
     */
    public void drawSubWindow(GraphicsContext gc, double width, double height,
                              int startIndex, int endIndex, double candleWidth,
                              List<CandleData> candles) {
        if (!visible || !calculated || candles == null || candles.isEmpty() || values.isEmpty()) {
            return;
        }

        // 배경 색상 설정
        gc.setFill(Color.rgb(30, 30, 30));
        gc.fillRect(0, 0, width, height);

        // 상단 경계선 그리기
        gc.setStroke(Color.rgb(60, 60, 60));
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, width, 0);

        // 캔들 너비에 비례한 막대 너비 계산
        double barWidth = Math.max(1, candleWidth * 0.7); // 캔들 너비의 70%
        double halfBarWidth = barWidth / 2;

        // 거래량을 픽셀 높이로 변환하는 비율 계산
        double scaleFactor = maxValue > 0 ? (height - 10) / maxValue : 1;

        int dataSize = candles.size();
        int valuesSize = values.size();

        // 가시 영역의 캔들에 대해서만 거래량 막대 그리기
        for (int i = startIndex; i <= endIndex && i < dataSize && i < valuesSize; i++) {
            if (i < 0) {
                continue;
            }

            CandleData candle = candles.get(i);
            double volume = values.get(i);

            if (volume <= 0) {
                continue;
            }

            // 캔들의 중심 X 좌표 계산
            double xPos = (i - startIndex) * candleWidth + (candleWidth / 2);

            // 거래량 막대 높이 계산
            double barHeight = volume * scaleFactor;
            if (barHeight < 1) {
                barHeight = 1; // 최소 1픽셀 높이 보장
            }

            // Y 좌표 계산 (하단부터 위로 막대 그리기)
            double barTop = height - barHeight - 5; // 하단에서 5픽셀 위에서 시작

            // 막대 색상 결정
            boolean isBullish = candle.getClose() >= candle.getOpen();
            Color barColor = isBullish ? bullVolumeColor : bearVolumeColor;

            // 거래량 막대 그리기
            gc.setFill(barColor);
            gc.fillRect(xPos - halfBarWidth, barTop, barWidth, barHeight);
        }

        // 지표 레이블 표시
        gc.setFill(Color.rgb(180, 180, 180));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 10));
        gc.fillText("Volume", 5, 12);
    }

    /**
     * 거래량 스케일 및 레이블 표시
     */
    private void drawVolumeScale(GraphicsContext gc, double width, double paneHeight, double areaHeight) {
        // 최대 거래량 표시
        gc.setFill(Color.rgb(150, 150, 150, 0.7));
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 9));
        gc.fillText(formatVolume(maxValue / 1.1), width - 50, paneHeight - areaHeight + 12);

        // 0 표시
        gc.fillText("0", width - 20, paneHeight - 3);
    }

    /**
     * 거래량 값 포매팅
     */
    private String formatVolume(double volume) {
        if (Double.isNaN(volume) || Double.isInfinite(volume)) {
            return "0";
        }

        if (volume >= 1_000_000_000) {
            return String.format("%.1fB", volume / 1_000_000_000);
        } else if (volume >= 1_000_000) {
            return String.format("%.1fM", volume / 1_000_000);
        } else if (volume >= 1_000) {
            return String.format("%.1fK", volume / 1_000);
        } else {
            return String.format("%.0f", volume);
        }
    }

    @Override
    public String getValueAt(int index) {
        if (index >= 0 && index < values.size()) {
            return formatVolume(values.get(index));
        }
        return "0";
    }

    @Override
    public Map<String, String> getAllValuesAt(int index) {
        Map<String, String> allValues = new HashMap<>();
        allValues.put("Vol", getValueAt(index));
        return allValues;
    }

    @Override
    public Indicator createCopy() {
        // The constructor takes the inverse flag: separate window = !overlay. volumeUpColor and
        // volumeDownColor are not copied.
        VolumeIndicator copy = new VolumeIndicator(!showAsOverlay);
        copy.setVisible(this.visible);
        copy.setPrecision(this.precision);
        copy.bullVolumeColor = this.bullVolumeColor;
        copy.bearVolumeColor = this.bearVolumeColor;
        copy.colorByPriceDirection = this.colorByPriceDirection;
        copy.volumeAreaPercent = this.volumeAreaPercent;
        copy.showVolumeLabels = this.showVolumeLabels;
        return copy;
    }

    @Override
    public void applySettings(Map<String, Object> settings) {
        if (settings.containsKey("showAsOverlay")) {
            Object value = settings.get("showAsOverlay");
            if (value instanceof Boolean) {
                this.showAsOverlay = (Boolean) value;
                this.type = this.showAsOverlay ? IndicatorType.ON_PRICE_CHART : IndicatorType.SUB_WINDOW;
            }
        }

        if (settings.containsKey("bullVolumeColor") && settings.get("bullVolumeColor") instanceof Color) {
            this.bullVolumeColor = (Color) settings.get("bullVolumeColor");
        }

        if (settings.containsKey("bearVolumeColor") && settings.get("bearVolumeColor") instanceof Color) {
            this.bearVolumeColor = (Color) settings.get("bearVolumeColor");
        }

        if (settings.containsKey("colorByPriceDirection") && settings.get("colorByPriceDirection") instanceof Boolean) {
            this.colorByPriceDirection = (Boolean) settings.get("colorByPriceDirection");
        }

        // Unlike setVolumeAreaPercent, this assignment bypasses the 0.1 to 0.5 clamp.
        if (settings.containsKey("volumeAreaPercent") && settings.get("volumeAreaPercent") instanceof Number) {
            this.volumeAreaPercent = ((Number) settings.get("volumeAreaPercent")).doubleValue();
        }

        if (settings.containsKey("showVolumeLabels") && settings.get("showVolumeLabels") instanceof Boolean) {
            this.showVolumeLabels = (Boolean) settings.get("showVolumeLabels");
        }

        if (settings.containsKey("visible") && settings.get("visible") instanceof Boolean) {
            this.visible = (Boolean) settings.get("visible");
        }
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("showAsOverlay", showAsOverlay);
        settings.put("bullVolumeColor", bullVolumeColor);
        settings.put("bearVolumeColor", bearVolumeColor);
        settings.put("colorByPriceDirection", colorByPriceDirection);
        settings.put("volumeAreaPercent", volumeAreaPercent);
        settings.put("showVolumeLabels", showVolumeLabels);
        settings.put("visible", visible);
        return settings;
    }

    @Override
    public boolean requiresVolumeData() {
        return true;
    }

    @Override
    public int getRequiredHistorySize() {
        return 1; // 현재 값만 있으면 계산 가능
    }

    // Getters and Setters

    public boolean isShowAsOverlay() {
        return showAsOverlay;
    }

    public void setShowAsOverlay(boolean showAsOverlay) {
        this.showAsOverlay = showAsOverlay;
        this.type = showAsOverlay ? IndicatorType.ON_PRICE_CHART : IndicatorType.SUB_WINDOW;
    }

    public Color getBullVolumeColor() {
        return bullVolumeColor;
    }

    public void setBullVolumeColor(Color bullVolumeColor) {
        this.bullVolumeColor = bullVolumeColor;
    }

    public Color getBearVolumeColor() {
        return bearVolumeColor;
    }

    public void setBearVolumeColor(Color bearVolumeColor) {
        this.bearVolumeColor = bearVolumeColor;
    }

    public boolean isColorByPriceDirection() {
        return colorByPriceDirection;
    }

    public void setColorByPriceDirection(boolean colorByPriceDirection) {
        this.colorByPriceDirection = colorByPriceDirection;
    }

    public double getVolumeAreaPercent() {
        return volumeAreaPercent;
    }

    public void setVolumeAreaPercent(double volumeAreaPercent) {
        // Clamped to 10%-50% of the pane, e.g. 0.8 becomes 0.5.
        this.volumeAreaPercent = Math.max(0.1, Math.min(0.5, volumeAreaPercent)); // 10%~50% 제한
    }

    public boolean isShowVolumeLabels() {
        return showVolumeLabels;
    }

    public void setShowVolumeLabels(boolean showVolumeLabels) {
        this.showVolumeLabels = showVolumeLabels;
    }

    public double getPreferredHeight() {
        return showAsOverlay ? 0 : 100; // 오버레이 모드인 경우 0, 별도 윈도우인 경우 100픽셀
    }

    public List<Double> getValues() {
        // Returns a copy, so callers cannot change the drawn data.
        return new ArrayList<>(values);
    }

    @Override
    public String toString() {
        return "Volume";
    }
}
