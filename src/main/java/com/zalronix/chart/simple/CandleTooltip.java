package com.zalronix.chart.simple;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Floating OHLC panel of the hovered candle. SimpleChartController fills it with setCandleData,
 * places it with positionAt and asks for it with startShowDelay; it appears after a short delay
 * and is hidden again with cancelAndHide.
 */
public class CandleTooltip extends VBox {
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    private final Label timeLabel = new Label();
    private final Label openLabel = new Label();
    private final Label highLabel = new Label();
    private final Label lowLabel = new Label();
    private final Label closeLabel = new Label();
    private final Label volumeLabel = new Label();
    private final PauseTransition showDelay = new PauseTransition(Duration.millis(400));
    private boolean showPending = false;

    public CandleTooltip() {
        super(1);
        setStyle("-fx-background-color: rgba(255,255,255,0.92);" +
                 "-fx-border-color: #AAAAAA;" +
                 "-fx-border-width: 1;" +
                 "-fx-padding: 4 8;" +
                 "-fx-font-size: 10px;");
        timeLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #333333;");
        getChildren().addAll(timeLabel, openLabel, highLabel, lowLabel, closeLabel, volumeLabel);
        setMouseTransparent(true);
        setVisible(false);
        setManaged(false);
        showDelay.setOnFinished(e -> {
            showPending = false;
            autosize();
            setVisible(true);
            toFront();
        });
    }

    public void setCandleData(LocalDateTime time, double open, double high, double low, double close, long volume) {
        timeLabel.setText(time != null ? time.format(TIME_FORMAT) : "");
        openLabel.setText("Open:   " + open);
        highLabel.setText("High:   " + high);
        lowLabel.setText("Low:    " + low);
        closeLabel.setText("Close:  " + close);
        volumeLabel.setText("Volume: " + volume);
        autosize();
    }

    /** Places the panel just below and right of the given point in the chart pane. */
    public void positionAt(double x, double y) {
        relocate(x + 15, y + 15);
    }

    /** Starts the show delay unless the panel is already shown or a show is already pending. */
    public void startShowDelay() {
        if (isVisible() || showPending) return;
        showPending = true;
        showDelay.playFromStart();
    }

    public void cancelScheduledShow() {
        showPending = false;
        showDelay.stop();
    }

    public void cancelAndHide() {
        cancelScheduledShow();
        setVisible(false);
    }
}
