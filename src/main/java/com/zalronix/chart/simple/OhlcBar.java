/*
 * Shows open, high, low and close prices in a row of labels, followed by a smaller free-text info
 * label. updatePrices, setSymbol, setInfoText and clear queue their work with Platform.runLater,
 * so any thread may call them and their effects apply in call order on the JavaFX thread. show,
 * hide, setBackgroundColor and setTextColor change the node directly, so they belong on the JavaFX
 * thread. getSymbol returns whatever the last executed runnable stored, so it does not yet see
 * calls still in the queue.
 */
package com.zalronix.chart.simple;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * OHLC 价格条
 *
 * 使用 JavaFX 控件（Label + HBox）显示 O/H/L/C 价格
 *
 * 字体大小：11px
 * 对齐方式：左对齐
 */
public class OhlcBar extends HBox {

    // ========== UI 组件 ==========

    /** Open 标签 */
    private Label openLabel;

    /** High 标签 */
    private Label highLabel;

    /** Low 标签 */
    private Label lowLabel;

    /** Close 标签 */
    private Label closeLabel;

    /** Open 值 */
    private Label openValue;

    /** High 值 */
    private Label highValue;

    /** Low 值 */
    private Label lowValue;

    /** Close 值 */
    private Label closeValue;

    /** 说明文字标签 */
    private Label infoLabel;

    // ========== 当前数据 ==========

    /** 当前品种 */
    private String currentSymbol = "";

    /** 最近一次更新的收盘价 */
    private double lastClose = 0;

    // ========== 样式常量 ==========

    private static final String LABEL_COLOR = "#666666";
    private static final String VALUE_COLOR = "#333333";
    private static final String UP_COLOR = "#26A69A";
    private static final String DOWN_COLOR = "#EF5350";
    private static final String WHITE_BACKGROUND = "rgba(255, 255, 255, 0.9)";

    /**
     * 构造函数
     */
    public OhlcBar() {
        initLayout();
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // 设置 HBox 布局属性
        setSpacing(4);  // 标签之间的间距
        setAlignment(Pos.CENTER_LEFT);
        // setStyle replaces the whole inline style, so setBackgroundColor later discards the
        // transparent background and font family set here and writes its own.
        setPadding(new Insets(0, 0, 0, 0));  // 无padding
        setStyle(
            "-fx-background-color: transparent;" +
            "-fx-border-width: 0;" +
            "-fx-font-family: 'Segoe UI', Arial, sans-serif;"
        );

        // 创建各个标签
        openLabel = createLabel("O:", LABEL_COLOR, false);
        openValue = createLabel("0.00000", VALUE_COLOR, false);

        highLabel = createLabel("H:", LABEL_COLOR, false);
        highValue = createLabel("0.00000", UP_COLOR, false);

        lowLabel = createLabel("L:", LABEL_COLOR, false);
        lowValue = createLabel("0.00000", DOWN_COLOR, false);

        closeLabel = createLabel("C:", LABEL_COLOR, false);
        closeValue = createLabel("0.00000", VALUE_COLOR, false);

        // 创建说明文字标签
        infoLabel = createLabel("", LABEL_COLOR, false);
        // Replaces the style from createLabel, so the info text gets a 10px font and 12px of left
        // padding instead of 11px.
        infoLabel.setStyle(
            "-fx-text-fill: " + LABEL_COLOR + ";" +
            "-fx-font-size: 10px;" +
            "-fx-font-weight: normal;" +
            "-fx-padding: 0 0 0 12;"  // 左边距12px，与OHLC数值保持间距
        );

        // 添加到容器
        getChildren().addAll(
            openLabel, openValue,
            highLabel, highValue,
            lowLabel, lowValue,
            closeLabel, closeValue,
            infoLabel
        );
    }

    /**
     * 创建标签
     *
     * @param text 标签文本
     * @param color 文本颜色
     * @param bold 是否粗体
     * @return Label 对象
     */
    private Label createLabel(String text, String color, boolean bold) {
        Label label = new Label(text);
        label.setStyle(
            "-fx-text-fill: " + color + ";" +
            "-fx-font-size: 11px;" +
            "-fx-font-weight: " + (bold ? "bold" : "normal") + ";"
        );
        return label;
    }

    /**
     * 更新显示的价格（在JavaFX线程中执行）
     *
     * @param symbol 品种名称
     * @param open 开盘价
     * @param high 最高价
     * @param low 最低价
     * @param close 收盘价
     */
    public void updatePrices(String symbol, double open, double high, double low, double close) {
        // Formatting and every label change run later on the JavaFX thread, so the symbol and text
        // change together in one pulse.
        Platform.runLater(() -> {
            this.currentSymbol = symbol;

            // 格式化数字
            String pattern = pricePattern(close);
            openValue.setText(String.format(pattern, open));
            highValue.setText(String.format(pattern, high));
            lowValue.setText(String.format(pattern, low));
            closeValue.setText(String.format(pattern, close));

            // 根据涨跌设置 Close 颜色
            if (close >= open) {
                // This replaces the label's whole inline style, so a colour set by setTextColor on
                // closeValue is lost at the next price update.
                closeValue.setStyle(
                    "-fx-text-fill: " + UP_COLOR + ";" +
                    "-fx-font-size: 11px;" +
                    "-fx-font-weight: normal;"
                );
            } else {
                closeValue.setStyle(
                    "-fx-text-fill: " + DOWN_COLOR + ";" +
                    "-fx-font-size: 11px;" +
                    "-fx-font-weight: normal;"
                );
            }

            this.lastClose = close;
        });
    }

    /**
     * 设置当前品种
     *
     * @param symbol 品种名称
     */
    public void setSymbol(String symbol) {
        Platform.runLater(() -> this.currentSymbol = symbol);
    }

    /**
     * 根据价格范围返回格式模式
     *
     * @param price 价格值
     * @return 格式模式字符串
     */
    private String pricePattern(double price) {
        // Larger prices get fewer decimals. 1523.4 gives "%.2f" ("1523.40"), 150.5 gives "%.3f",
        // and 0.6543 gives "%.5f". Negative prices and NaN fail every comparison and also get five
        // decimals.
        if (price >= 1000) {
            return "%.2f";
        } else if (price >= 100) {
            return "%.3f";
        } else if (price >= 1) {
            return "%.4f";
        } else {
            return "%.5f";
        }
    }

    /**
     * 设置说明文字（显示在OHLC数值右侧，在JavaFX线程中执行）
     *
     * @param text 说明文字内容
     */
    public void setInfoText(String text) {
        Platform.runLater(() -> {
            // A null text clears the label rather than showing "null".
            if (infoLabel != null) {
                infoLabel.setText(text != null ? text : "");
            }
        });
    }

    /**
     * 获取当前品种
     *
     * @return 品种名称
     */
    public String getSymbol() {
        return currentSymbol;
    }

    /**
     * 显示控件
     */
    public void show() {
        // Managed true makes the parent layout reserve space for the bar again; hide sets it to
        // false so the hidden bar takes no room.
        setVisible(true);
        setManaged(true);
    }

    /**
     * 隐藏控件
     */
    public void hide() {
        setVisible(false);
        setManaged(false);
    }

    /**
     * 检查是否显示
     *
     * @return 是否显示
     */
    public boolean isShowing() {
        // Checks only the visible flag, which show and hide set together with managed.
        return isVisible();
    }

    /**
     * 清空显示（重置为 0）
     */
    public void clear() {
        Platform.runLater(() -> {
            // Resets only the four value texts. The close colour, the symbol, the info text and
            // lastClose keep their previous values.
            openValue.setText("0.00000");
            highValue.setText("0.00000");
            lowValue.setText("0.00000");
            closeValue.setText("0.00000");
        });
    }

    /**
     * 设置背景颜色
     *
     * @param color 背景颜色
     */
    public void setBackgroundColor(javafx.scene.paint.Color color) {
        // Each channel is scaled to 0–255 and truncated, so red 0.5 becomes 127. Opacity is kept
        // with two decimals, for example 0.90.
        String rgbaColor = String.format("rgba(%d, %d, %d, %.2f)",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255),
            color.getOpacity()
        );
        // Besides the background, this adds a 1px bottom border and repeats the font family,
        // because setStyle overwrites the previous inline style.
        setStyle(
            "-fx-background-color: " + rgbaColor + ";" +
            "-fx-border-color: #E0E0E0;" +
            "-fx-border-width: 0 0 1 0;" +
            "-fx-font-family: 'Segoe UI', Arial, sans-serif;"
        );
    }

    /**
     * 设置文本颜色
     *
     * @param color 文本颜色
     */
    public void setTextColor(javafx.scene.paint.Color color) {
        String hex = toHexString(color);
        // The info label is left out, and the new style drops the font-weight entry. updatePrices
        // later sets the close value back to the up or down colour.
        for (Label label : new Label[] {openLabel, openValue, highLabel, highValue,
                lowLabel, lowValue, closeLabel, closeValue}) {
            label.setStyle(
                "-fx-text-fill: " + hex + "; -fx-font-size: 11px;"
            );
        }
    }

    /**
     * 将 JavaFX Color 转换为十六进制字符串
     *
     * @param color 颜色
     * @return 十六进制颜色字符串
     */
    private String toHexString(javafx.scene.paint.Color color) {
        // Alpha is dropped, so translucent colours become opaque in the label text.
        return String.format("#%02X%02X%02X",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255)
        );
    }
}
