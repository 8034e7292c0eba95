/*
 * Computes technical indicators from one shared OHLCV candle list that callers install with
 * setCandles. The list is indexed oldest first, while the price and indicator methods take a shift
 * counted back from the newest element, so shift 0 maps to index size-1. The only state is that
 * list, so each call recomputes from the raw candles; EMA, SMMA, RSI, ATR, ADX, OBV, A/D and SAR
 * replay history from index 0 up to the requested bar. On short history or bad arguments most
 * methods return a neutral value for their indicator rather than throwing. Shared helpers such as
 * getAppliedPrice, sma, emaFull and midPriceRange map price codes and build the averages.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

/**
 * BSL 机器人指标计算器 (OHLCV-based)
 *
 * 基于 OHLCV 历史 K 线数据提供技术指标计算。
 */
public class BSLRobotIndicatorCalculator {

    // ==================== 共享数据 ====================

    private volatile List<OhlcData> candles;

    /**
     * Replaces the series by reference, and the list must be ordered oldest first because every
     * index calculation treats its last element as the current bar. Because the field is volatile,
     * a list set on one thread is seen by later reads on another. Passing null makes every
     * accessor and indicator fall back to its default value.
     */
    public void setCandles(List<OhlcData> candles) {
        this.candles = candles;
    }

    public List<OhlcData> getCandles() {
        return candles;
    }

    // ==================== 价格访问器 ====================

    /** 历史柱总数 */
    public int getBars() {
        // A null series counts as zero bars, so callers can use this as a guard before asking for
        // any shift.
        return candles != null ? candles.size() : 0;
    }

    /** 获取第 n 根 K 线的开盘价 (0=当前) */
    public double getOpen(int shift) { return getField(shift, 1); }

    /** 获取第 n 根 K 线的最高价 */
    public double getHigh(int shift) { return getField(shift, 2); }

    /** 获取第 n 根 K 线的最低价 */
    public double getLow(int shift) { return getField(shift, 3); }

    /** 获取第 n 根 K 线的收盘价 */
    public double getClose(int shift) { return getField(shift, 0); }

    /** 获取第 n 根 K 线的成交量 */
    public long getVolume(int shift) {
        // A shift beyond the oldest bar, or a negative shift past the newest, gives idx outside
        // the list and yields 0 volume instead of an exception.
        if (candles == null || candles.isEmpty()) return 0L;
        int idx = candles.size() - 1 - shift;
        if (idx < 0 || idx >= candles.size()) return 0L;
        return candles.get(idx).getVolume();
    }

    /** 获取第 n 根 K 线的时间戳 */
    public long getTime(int shift) {
        // Every fallback path returns the current wall-clock time in epoch seconds, so a missing
        // bar or a candle with a null time is indistinguishable from a bar stamped now.
        if (candles == null || candles.isEmpty()) return System.currentTimeMillis() / 1000;
        int idx = candles.size() - 1 - shift;
        if (idx < 0 || idx >= candles.size()) return System.currentTimeMillis() / 1000;
        LocalDateTime time = candles.get(idx).getTime();
        // The candle's LocalDateTime is interpreted as UTC when converted to epoch seconds.
        return time != null ? time.toEpochSecond(ZoneOffset.UTC) : System.currentTimeMillis() / 1000;
    }

    /**
     * Price codes follow getAppliedPrice, so 0 is close, 1 open, 2 high and 3 low; getOpen,
     * getHigh, getLow and getClose rely on that mapping.
     */
    private double getField(int shift, int priceType) {
        if (candles == null || candles.isEmpty()) return 0.0;
        // With 100 candles, shift 0 gives idx 99 (the newest) and shift 99 gives idx 0; shift 100
        // gives -1 and returns 0.0.
        int idx = candles.size() - 1 - shift;
        if (idx < 0 || idx >= candles.size()) return 0.0;
        return getAppliedPrice(candles.get(idx), priceType);
    }

    // ==================== 移动平均线 ====================

    /**
     * iMA — 移动平均线
     */
    public double iMA(int period, int shift, int maMethod, int priceType, int bar) {
        // Returns 0.0 when the series is empty, period is not positive, or fewer than period bars
        // end at the target.
        if (candles == null || candles.isEmpty() || period <= 0) return 0.0;
        // The MA shift and the bar offset simply add: 100 candles, bar 2, shift 3 gives idx 94,
        // and period 10 then needs idx at least 9.
        int idx = candles.size() - 1 - bar - shift;
        if (idx < period - 1 || idx < 0 || idx >= candles.size()) return 0.0;

        // Method codes are 1 for EMA, 2 for smoothed MA, 3 for linear weighted, and any other
        // value falls back to a simple average.
        return switch (maMethod) {
            case 1 -> emaFull(period, priceType, idx);
            case 2 -> smmaFull(period, priceType, idx);
            case 3 -> lwma(idx, period, priceType);
            default -> sma(idx, period, priceType);
        };
    }

    // ==================== 相对强弱指数 ====================

    /**
     * iRSI — 相对强弱指数（Wilder 平滑）
     */
    public double iRSI(int period, int priceType, int bar) {
        // 50 is the neutral RSI and is returned whenever there is not enough data for the first
        // averaging window.
        if (candles == null || candles.size() < 2 || period <= 0) return 50.0;
        int startIdx = candles.size() - 1 - bar;
        if (startIdx < period || startIdx < 1) return 50.0;

        // The averages always start from the oldest candle, so the result for a given bar depends
        // on all history before it, not only on the last period bars.
        double avgGain = 0.0, avgLoss = 0.0;
        // 初始平均增益/损失
        for (int i = 1; i <= period && i < candles.size(); i++) {
            // Changes for indices 1 to period form the seed; a zero change adds nothing to either
            // sum.
            double change = appliedPriceAt(i, priceType) - appliedPriceAt(i - 1, priceType);
            if (change > 0) avgGain += change;
            else avgLoss -= change;
        }
        // Both sums are divided by period even when the loop stopped early at the end of the list.
        avgGain /= period;
        avgLoss /= period;

        // Wilder 平滑
        for (int i = period + 1; i <= startIdx && i < candles.size(); i++) {
            double change = appliedPriceAt(i, priceType) - appliedPriceAt(i - 1, priceType);
            double gain = change > 0 ? change : 0;
            double loss = change < 0 ? -change : 0;
            // Each later change is blended in with weight 1/period, e.g. period 14, avgGain 1.0
            // and a gain of 2.0 give (1.0*13+2.0)/14 = 1.0714.
            avgGain = (avgGain * (period - 1) + gain) / period;
            avgLoss = (avgLoss * (period - 1) + loss) / period;
        }

        // With no losses at all, RSI is pinned to 100, which also avoids a division by zero.
        // All-zero changes give the neutral 50.
        if (avgLoss == 0) return avgGain == 0 ? 50.0 : 100.0;
        // avgGain 1.0 and avgLoss 0.5 give rs 2 and RSI 100-100/3 = 66.67.
        double rs = avgGain / avgLoss;
        return 100.0 - (100.0 / (1.0 + rs));
    }

    // ==================== MACD ====================

    /**
     * iMACD — MACD 指标（含信号线）
     */
    public double iMACD(int fastPeriod, int slowPeriod, int signalPeriod,
                        int priceType, int mode, int bar) {
        // Both modes return 0.0 when fewer than slowPeriod+1 bars reach the target bar.
        if (candles == null || candles.isEmpty()) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < slowPeriod || idx < 0) return 0.0;

        // Mode 0 is the raw line fastEMA minus slowEMA; any other mode returns the signal line.
        if (mode == 0) {
            // MACD 线
            double fastEma = emaFull(fastPeriod, priceType, idx);
            double slowEma = emaFull(slowPeriod, priceType, idx);
            return fastEma - slowEma;
        } else {
            // 信号线 (SMA of MACD)
            int startIdx = slowPeriod - 1;
            // The signal series starts at slowPeriod-1, the first index where emaFull gives a
            // nonzero slow EMA, and each entry re-runs both EMAs from the start of history.
            if (startIdx >= candles.size()) return 0.0;
            // One MACD value per index from startIdx to idx inclusive: slow 26 and idx 40 give
            // 40-25+1 = 16 values.
            double[] macdVals = new double[idx - startIdx + 1];
            for (int i = startIdx; i <= idx; i++) {
                double fastEma = emaFull(fastPeriod, priceType, i);
                double slowEma = emaFull(slowPeriod, priceType, i);
                macdVals[i - startIdx] = fastEma - slowEma;
            }
            // The signal is a plain average of the last signalPeriod MACD values; with signal 9
            // and 16 values, entries 7 to 15 (indices 32 to 40) are used, while fewer than 9
            // values return 0.0.
            if (macdVals.length < signalPeriod) return 0.0;
            double sum = 0.0;
            for (int i = macdVals.length - signalPeriod; i < macdVals.length; i++) {
                sum += macdVals[i];
            }
            return sum / signalPeriod;
        }
    }

    // ==================== 布林带 ====================

    /**
     * iBands — 布林带
     */
    public double iBands(int period, double deviation, int bandsShift,
                         int priceType, int bandType, int bar) {
        // bandsShift moves the whole band back in time by adding to bar, and 0.0 is returned when
        // the window would reach before the first candle.
        if (candles == null || candles.isEmpty() || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar - bandsShift;
        if (idx < period - 1 || idx < 0) return 0.0;

        // The middle line is always a simple average, regardless of any averaging method the
        // caller might use elsewhere.
        double sma = sma(idx, period, priceType);

        double sumSqDiff = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                double price = getAppliedPrice(candles.get(j), priceType);
                sumSqDiff += (price - sma) * (price - sma);
            }
        }
        // Population deviation, dividing by period: prices 1, 2, 3 give sma 2, squared sum 2 and
        // stdDev sqrt(2/3) = 0.816, so deviation 2 puts the upper band at 3.633.
        double stdDev = Math.sqrt(sumSqDiff / period);

        // bandType 1 is the upper band, 2 the lower, and any other value returns the middle line.
        return switch (bandType) {
            case 1 -> sma + deviation * stdDev;
            case 2 -> sma - deviation * stdDev;
            default -> sma;
        };
    }

    // ==================== 随机指标 ====================

    /**
     * iStochastic — 随机指标
     */
    public double iStochastic(int kPeriod, int dPeriod, int slowing,
                              int maMethod, int priceField, int mode, int bar) {
        // Any case without enough history returns 50, the midpoint of the 0 to 100 scale.
        if (candles == null || candles.isEmpty() || kPeriod <= 0) return 50.0;
        int idx = candles.size() - 1 - bar;
        // minBars is the first index where all slowing windows have a full kPeriod history:
        // kPeriod 5 and slowing 3 give 6, whose windows end at 6, 5 and 4.
        int minBars = kPeriod + slowing - 2;
        if (idx < minBars || idx < 0) return 50.0;

        // priceField 1 builds the range from closes only; any other value uses highs and lows.
        boolean useClose = (priceField == 1);

        // 计算 %K = (收盘价 - 最低价) / (最高价 - 最低价)
        double kValue = calcStochK(idx, kPeriod, slowing, useClose);

        // Mode 0 returns %K; any other mode falls through to the %D average selected by maMethod.
        if (mode == 0) return kValue;

        // %D = %K 周期的移动平均
        if (maMethod == 1) {
            // EMA
            double dEma = calcStochK(minBars, kPeriod, slowing, useClose);
            // The EMA is seeded with %K at minBars and then replayed to idx with alpha
            // 2/(dPeriod+1), e.g. dPeriod 3 gives 0.5.
            double alpha = 2.0 / (dPeriod + 1);
            for (int i = minBars + 1; i <= idx; i++) {
                double k = calcStochK(i, kPeriod, slowing, useClose);
                dEma = (k - dEma) * alpha + dEma;
            }
            return dEma;
        } else {
            // Simple %D over up to dPeriod values of %K ending at idx; indices below minBars are
            // skipped and the divisor counts only the values actually summed.
            double sum = 0.0;
            int count = 0;
            for (int i = 0; i < dPeriod; i++) {
                int j = idx - i;
                if (j >= minBars) {
                    sum += calcStochK(j, kPeriod, slowing, useClose);
                    count++;
                }
            }
            // If no value qualified, %K itself stands in for %D.
            return count > 0 ? sum / count : kValue;
        }
    }

    /**
     * 随机指标兼容重载 (参数顺序: kPeriod, dPeriod, slowing, maMethod, mode, bar)
     */
    public double iStochastic(int kPeriod, int dPeriod, int slowing,
                              int maMethod, int mode, int bar) {
        // Passes priceField 0, so this form always uses the high/low range.
        return iStochastic(kPeriod, dPeriod, slowing, maMethod, 0, mode, bar);
    }

    /**
     * 简化 5 参数版本 (kPeriod, dPeriod, slowing, mode, bar)
     */
    public double iStochastic(int kPeriod, int dPeriod, int slowing,
                              int mode, int bar) {
        // Also fixes maMethod to 0, giving a simple average for %D.
        return iStochastic(kPeriod, dPeriod, slowing, 0, 0, mode, bar);
    }

    /**
     * Slowing works by summing numerators and denominators over slowing consecutive windows before
     * dividing, not by averaging finished %K values.
     */
    private double calcStochK(int idx, int kPeriod, int slowing, boolean useClose) {
        double sumNum = 0, sumDen = 0;
        int count = 0;
        for (int s = 0; s < slowing; s++) {
            int si = idx - s;
            // Windows that would start before the first candle are skipped, so near the start of
            // history fewer than slowing windows may count.
            if (si < kPeriod - 1 || si < 0) continue;

            // Sentinels start at the widest possible range so that the first candle in the window
            // sets both extremes.
            double highest = -Double.MAX_VALUE;
            double lowest = Double.MAX_VALUE;
            for (int i = 0; i < kPeriod; i++) {
                int j = si - i;
                if (j >= 0 && j < candles.size()) {
                    if (useClose) {
                        double c = candles.get(j).getClose();
                        highest = Math.max(highest, c);
                        lowest = Math.min(lowest, c);
                    } else {
                        highest = Math.max(highest, candles.get(j).getHigh());
                        lowest = Math.min(lowest, candles.get(j).getLow());
                    }
                }
            }
            double close = (si >= 0 && si < candles.size()) ?
                    candles.get(si).getClose() : 0.0;
            sumNum += (close - lowest);
            sumDen += (highest - lowest);
            count++;
        }
        // A flat range (highest equal to lowest in every window) returns 50 instead of dividing by
        // zero.
        if (count == 0 || sumDen == 0) return 50.0;
        // With slowing 1, close 8, low 5 and high 10 give 100*3/5 = 60.
        return 100.0 * sumNum / sumDen;
    }

    // ==================== ATR ====================

    /**
     * iATR — 平均真实波幅
     */
    public double iATR(int period, int bar) {
        // At least two candles are needed because the true range of a bar reads the close of the
        // bar before it.
        if (candles == null || candles.size() < 2 || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < period || idx < 1) return 0.0;

        // 初始 ATR = 前 N 根 TR 的 SMA
        double tr = 0;
        // The seed averages true ranges for indices 1 to period; index 0 has no previous close and
        // is never used.
        for (int i = 1; i <= period && i < candles.size(); i++) {
            tr += trueRange(i);
        }
        // Dividing by period fixes the seed even if the list ran out before period ranges were
        // summed.
        double atr = tr / period;

        // Wilder 平滑
        for (int i = period + 1; i <= idx && i < candles.size(); i++) {
            double r = trueRange(i);
            // Wilder smoothing: period 14, previous ATR 2.0 and a new range of 3.0 give
            // (2.0*13+3.0)/14 = 2.0714.
            atr = (atr * (period - 1) + r) / period;
        }
        return atr;
    }

    /**
     * Index 0 and indices past the end return 0.0, since there is no previous candle to compare
     * with.
     */
    private double trueRange(int i) {
        if (i <= 0 || i >= candles.size()) return 0.0;
        OhlcData curr = candles.get(i);
        OhlcData prev = candles.get(i - 1);
        // The gap against the previous close counts: high 10, low 8, previous close 11 give max(2,
        // 1, 3) = 3.
        return Math.max(curr.getHigh() - curr.getLow(),
               Math.max(Math.abs(curr.getHigh() - prev.getClose()),
                         Math.abs(curr.getLow() - prev.getClose())));
    }

    // ==================== CCI ====================

    /**
     * iCCI — 商品通道指数
     */
    public double iCCI(int period, int priceType, int bar) {
        // The window is built from typical prices (H+L+C)/3 of the last period bars ending at idx.
        if (candles == null || candles.isEmpty() || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < period || idx < 0) return 0.0;

        // 典型价格 = (H+L+C)/3
        double sumTP = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                OhlcData c = candles.get(j);
                sumTP += (c.getHigh() + c.getLow() + c.getClose()) / 3.0;
            }
        }
        // Divides by period, not by the number of bars found, so the window is assumed to be
        // complete once the idx guard has passed.
        double smaTP = sumTP / period;

        // 平均偏差
        double sumDev = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                OhlcData c = candles.get(j);
                double tp = (c.getHigh() + c.getLow() + c.getClose()) / 3.0;
                sumDev += Math.abs(tp - smaTP);
            }
        }
        double meanDev = sumDev / period;

        // A window with identical typical prices has zero mean deviation and returns 0.0 instead
        // of dividing by zero.
        if (meanDev == 0) return 0.0;
        OhlcData curr = candles.get(idx);
        double currTP = (curr.getHigh() + curr.getLow() + curr.getClose()) / 3.0;
        // The 0.015 factor scales the result: current TP 105, average 100 and mean deviation 5
        // give 5/0.075 = 66.67.
        return (currTP - smaTP) / (0.015 * meanDev);
    }

    // ==================== W%R ====================

    /**
     * iWPR — 威廉指标（Williams %R, 返回范围 -100 到 0）
     */
    public double iWPR(int period, int bar) {
        // -50 is the midpoint of the -100 to 0 range and stands in whenever data is missing.
        if (candles == null || candles.isEmpty() || period <= 0) return -50.0;
        int idx = candles.size() - 1 - bar;
        if (idx < period - 1 || idx < 0) return -50.0;

        // The range spans the highest high and lowest low over the period bars ending at idx,
        // including the current bar.
        double highest = -Double.MAX_VALUE;
        double lowest = Double.MAX_VALUE;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                highest = Math.max(highest, candles.get(j).getHigh());
                lowest = Math.min(lowest, candles.get(j).getLow());
            }
        }
        // A flat range returns the midpoint rather than dividing by zero.
        if (highest == lowest) return -50.0;
        double close = candles.get(idx).getClose();
        // High 10, low 5 and close 8 give -100*2/5 = -40; a close at the high gives 0 and a close
        // at the low gives -100.
        return -100.0 * (highest - close) / (highest - lowest);
    }

    // ==================== ADX ====================

    /**
     * iADX — 平均趋向指数（mode 1 = +DI, 2 = -DI, 其他 = ADX）
     */
    public double iADX(int period, int priceType, int mode, int bar) {
        // Needs period+2 candles: one for the first move, period for the seed sums, and one more
        // for a smoothing step.
        if (candles == null || candles.size() < period + 2 || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < period + 1) return 0.0;

        // Arrays are indexed like candles; index 0 stays 0 because the first candle has no
        // predecessor.
        double[] plusDM = new double[idx + 1];
        double[] minusDM = new double[idx + 1];
        double[] tr = new double[idx + 1];

        for (int i = 1; i <= idx && i < candles.size(); i++) {
            OhlcData curr = candles.get(i);
            OhlcData prev = candles.get(i - 1);

            double upMove = curr.getHigh() - prev.getHigh();
            double downMove = prev.getLow() - curr.getLow();

            // Only the larger of the two moves counts, and only if positive; equal up and down
            // moves give zero for both.
            plusDM[i] = (upMove > downMove && upMove > 0) ? upMove : 0.0;
            minusDM[i] = (downMove > upMove && downMove > 0) ? downMove : 0.0;
            tr[i] = trueRange(i);
        }

        // Wilder 平滑
        double sPlus = 0.0, sMinus = 0.0, sTr = 0.0;
        // The first period values are summed, not averaged, and the DI ratios cancel that scale.
        for (int i = 1; i <= period && i <= idx; i++) {
            sPlus += plusDM[i];
            sMinus += minusDM[i];
            sTr += tr[i];
        }
        // +DI and -DI are the directional sums as a percentage of the true-range sum, and 0 when
        // there was no range at all.
        double plusDI = sTr != 0 ? 100.0 * sPlus / sTr : 0.0;
        double minusDI = sTr != 0 ? 100.0 * sMinus / sTr : 0.0;
        double diSum = plusDI + minusDI;
        // DX measures the DI spread over their total: +DI 30 and -DI 10 give 100*20/40 = 50.
        double dx = diSum != 0 ? 100.0 * Math.abs(plusDI - minusDI) / diSum : 0.0;

        for (int i = period + 1; i <= idx && i < candles.size(); i++) {
            // Wilder's running sum drops 1/period of itself before adding the new value, which
            // keeps it on the same summed scale as the seed.
            sPlus = sPlus - sPlus / period + plusDM[i];
            sMinus = sMinus - sMinus / period + minusDM[i];
            sTr = sTr - sTr / period + tr[i];

            plusDI = sTr != 0 ? 100.0 * sPlus / sTr : 0.0;
            minusDI = sTr != 0 ? 100.0 * sMinus / sTr : 0.0;
            double diSum2 = plusDI + minusDI;
            double dx2 = diSum2 != 0 ? 100.0 * Math.abs(plusDI - minusDI) / diSum2 : 0.0;

            // Wilder smoothing of DX to get ADX
            dx = (dx * (period - 1) + dx2) / period;
        }

        // Mode 1 returns +DI and mode 2 returns -DI, both at the target bar; any other mode
        // returns the ADX, a Wilder average seeded with the first DX.
        if (mode == 1) return plusDI;
        if (mode == 2) return minusDI;
        return dx; // ADX
    }

    // ==================== Momentum ====================

    /**
     * iMomentum — 动量指标 (Momentum)
     */
    public double iMomentum(int period, int priceType, int bar) {
        // 100 is the neutral ratio and is returned for missing data or a zero past price.
        if (candles == null || period <= 0) return 100.0;
        int idx = candles.size() - 1 - bar;
        int pastIdx = idx - period;
        if (idx < 0 || pastIdx < 0 || idx >= candles.size() || pastIdx >= candles.size()) return 100.0;

        double pastPrice = getAppliedPrice(candles.get(pastIdx), priceType);
        if (pastPrice == 0) return 100.0;
        // Momentum is a ratio, not a difference: 110 now against 100 period bars back gives 110.
        return getAppliedPrice(candles.get(idx), priceType) / pastPrice * 100.0;
    }

    // ==================== DeMarker ====================

    /**
     * iDeMarker — DeM 指标
     */
    public double iDeMarker(int period, int bar) {
        // 0.5 is the neutral DeMarker value on the 0 to 1 scale.
        if (candles == null || candles.size() < 2 || period <= 0) return 0.5;
        int idx = candles.size() - 1 - bar;
        if (idx < period || idx < 1) return 0.5;

        double sumHigh = 0.0;
        double sumLow = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j > 0 && j < candles.size()) {
                // Each bar contributes only the rise in its high and the fall in its low against
                // the previous bar; index 0 is skipped because it has no predecessor.
                double maxH = Math.max(candles.get(j).getHigh() - candles.get(j - 1).getHigh(), 0.0);
                sumHigh += maxH;
                double maxL = Math.max(candles.get(j - 1).getLow() - candles.get(j).getLow(), 0.0);
                sumLow += maxL;
            }
        }
        double total = sumHigh + sumLow;
        if (total == 0) return 0.5;
        // sumHigh 3 and sumLow 1 give 0.75; a window with no moves returns 0.5.
        return sumHigh / total;
    }

    // ==================== Force Index ====================

    /**
     * iForce — Force Index 指标
     */
    public double iForce(int period, int maMethod, int priceType, int bar) {
        // Needs the target bar and the one before it; the value covers only those two bars.
        if (candles == null || candles.size() < 2) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < 1 || idx >= candles.size()) return 0.0;

        double curr = getAppliedPrice(candles.get(idx), priceType);
        double prev = getAppliedPrice(candles.get(idx - 1), priceType);
        double volume = candles.get(idx).getVolume();

        // Price change times the target bar's volume: a rise of 0.5 on volume 1000 gives 500.
        return (curr - prev) * volume;
    }

    // ==================== OBV ====================

    /**
     * iOBV — 能量潮指标
     */
    public double iOBV(int priceType, int bar) {
        // OBV accumulates from the first candle, so its absolute level depends on how much history
        // is loaded; only differences between bars are comparable.
        if (candles == null || candles.size() < 2) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < 1) return 0.0;

        double obv = 0.0;
        // Every bar from index 1 through idx is visited on each call.
        for (int i = 1; i <= idx && i < candles.size(); i++) {
            double currPrice = getAppliedPrice(candles.get(i), priceType);
            double prevPrice = getAppliedPrice(candles.get(i - 1), priceType);
            // Equal prices leave the total unchanged, and volume is added on up bars and
            // subtracted on down bars.
            if (currPrice > prevPrice) {
                obv += candles.get(i).getVolume();
            } else if (currPrice < prevPrice) {
                obv -= candles.get(i).getVolume();
            }
        }
        return obv;
    }

    // ==================== Awesome Oscillator ====================

    /**
     * iAO — Awesome Oscillator
     */
    public double iAO(int bar) {
        // Uses median prices (H+L)/2 with fixed 5 and 34 bar windows.
        if (candles == null || candles.isEmpty()) return 0.0;
        int idx = candles.size() - 1 - bar;
        // 34 bars are needed, so idx must be at least 33; with fewer the result is 0.0.
        if (idx < 33) return 0.0;

        double sma5 = 0.0;
        for (int i = 0; i < 5; i++) {
            int j = idx - i;
            if (j >= 0) sma5 += (candles.get(j).getHigh() + candles.get(j).getLow()) / 2.0;
        }
        sma5 /= 5.0;

        double sma34 = 0.0;
        for (int i = 0; i < 34; i++) {
            int j = idx - i;
            if (j >= 0) sma34 += (candles.get(j).getHigh() + candles.get(j).getLow()) / 2.0;
        }
        sma34 /= 34.0;

        // The fast average minus the slow one, positive when recent median prices sit above the
        // longer mean.
        return sma5 - sma34;
    }

    // ==================== Accelerator Oscillator ====================

    /**
     * iAC — Accelerator Oscillator
     */
    public double iAC(int bar) {
        // Compares AO at the target bar with its average over the target and the four older bars.
        double ao = iAO(bar);
        double ao5 = 0.0;
        // Older bars without 34 bars of history contribute 0 through iAO's guard, which pulls the
        // average toward zero.
        for (int i = 0; i < 5; i++) {
            ao5 += iAO(bar + i);
        }
        ao5 /= 5.0;
        return ao - ao5;
    }

    // ==================== Alligator ====================

    /**
     * iAlligator — Alligator 指标
     */
    public double iAlligator(int jawPeriod, int jawShift, int teethPeriod,
                              int teethShift, int lipsPeriod, int lipsShift,
                              int maMethod, int priceType, int lineIdentifier, int bar) {
        // lineIdentifier 1 selects teeth and 2 selects lips; every other value gives the jaw, and
        // each line's shift moves its average back in time through iMA.
        if (lineIdentifier == 1) {
            return iMA(teethPeriod, teethShift, maMethod, priceType, bar);
        } else if (lineIdentifier == 2) {
            return iMA(lipsPeriod, lipsShift, maMethod, priceType, bar);
        }
        return iMA(jawPeriod, jawShift, maMethod, priceType, bar);
    }

    // ==================== Fractals ====================

    /**
     * iFractals — 分形指标
     */
    public double iFractals(int mode, int bar) {
        // A fractal needs two candles on each side of the centre, so five candles are the minimum.
        if (candles == null || candles.size() < 5) return 0.0;
        int idx = candles.size() - 1 - bar;
        // The two newest bars (shift 0 and 1) never qualify because their right-hand neighbours do
        // not exist yet; with 100 candles idx may be at most 97.
        if (idx < 2 || idx >= candles.size() - 2) return 0.0;

        if (mode == 1) {
            // 上分形
            double center = candles.get(idx).getHigh();
            // Comparisons are strict, so an equal high on either side means no up fractal; mode 1
            // tests highs and any other mode tests lows.
            if (center > candles.get(idx - 1).getHigh() && 
                center > candles.get(idx - 2).getHigh() &&
                center > candles.get(idx + 1).getHigh() && 
                center > candles.get(idx + 2).getHigh()) {
                return center;
            }
        } else {
            // 下分形
            double center = candles.get(idx).getLow();
            if (center < candles.get(idx - 1).getLow() && 
                center < candles.get(idx - 2).getLow() &&
                center < candles.get(idx + 1).getLow() && 
                center < candles.get(idx + 2).getLow()) {
                return center;
            }
        }
        return 0.0;
    }

    // ==================== MFI ====================

    /**
     * iMFI — 资金流向指数
     */
    public double iMFI(int period, int bar) {
        // 50 is returned when the window plus its preceding bar are not available.
        if (candles == null || candles.size() < period + 1) return 50.0;
        int idx = candles.size() - 1 - bar;
        if (idx < period || idx < 1) return 50.0;

        double positiveFlow = 0.0;
        double negativeFlow = 0.0;

        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j > 0 && j < candles.size()) {
                OhlcData curr = candles.get(j);
                OhlcData prev = candles.get(j - 1);

                double typPrice = (curr.getHigh() + curr.getLow() + curr.getClose()) / 3.0;
                double prevTyp = (prev.getHigh() + prev.getLow() + prev.getClose()) / 3.0;
                // Raw money flow weights the bar's typical price by its volume.
                double rawMF = typPrice * curr.getVolume();

                // Flow is classified by the change in typical price against the previous bar;
                // unchanged bars count as neither.
                if (typPrice > prevTyp) {
                    positiveFlow += rawMF;
                } else if (typPrice < prevTyp) {
                    negativeFlow += rawMF;
                }
            }
        }

        // No negative flow returns 100, including the case where there was no flow at all.
        if (negativeFlow == 0) return 100.0;
        double ratio = positiveFlow / negativeFlow;
        // positive 300 and negative 100 give ratio 3 and MFI 100-100/4 = 75.
        return 100.0 - (100.0 / (1.0 + ratio));
    }

    // ==================== A/D Line ====================

    /**
     * iADL — 累积/派发线
     */
    public double iADL(int bar) {
        // Like OBV, the line is summed from the first candle, so its level depends on the loaded
        // history.
        if (candles == null || candles.isEmpty()) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < 0) return 0.0;

        double adl = 0.0;
        // Bars with zero range are skipped because the close-location factor would divide by zero.
        for (int i = 0; i <= idx && i < candles.size(); i++) {
            OhlcData candle = candles.get(i);
            double range = candle.getHigh() - candle.getLow();
            if (range > 0) {
                // The factor runs from -1 (close at the low) to 1 (close at the high): H 10, L 8,
                // C 9.5 give (1.5-0.5)/2 = 0.5 of the volume.
                double mfv = ((candle.getClose() - candle.getLow())
                           - (candle.getHigh() - candle.getClose())) / range;
                adl += mfv * candle.getVolume();
            }
        }
        return adl;
    }

    // ==================== Parabolic SAR ====================

    /**
     * iSAR — 抛物线SAR指标
     */
    public double iSAR(double step, double maximum, int bar) {
        // The SAR is replayed from the first candles every call, so three candles are the minimum.
        if (candles == null || candles.size() < 3) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < 2) return 0.0;

        // The starting trend comes from the first two closes; SAR starts at the opposite extreme
        // of bar 0 and the extreme point at bar 1's extreme in the trend direction.
        boolean isLong = candles.get(1).getClose() > candles.get(0).getClose();
        double sar = isLong ? candles.get(0).getLow() : candles.get(0).getHigh();
        double ep = isLong ? candles.get(1).getHigh() : candles.get(1).getLow();
        double af = step;

        for (int i = 2; i <= idx && i < candles.size(); i++) {
            OhlcData curr = candles.get(i);
            // SAR moves a fraction af toward the extreme point: SAR 100, EP 110 and af 0.02 give
            // 100.2.
            sar = sar + af * (ep - sar);

            if (isLong) {
                // A bar crossing the SAR reverses the trend, moves the SAR to the old extreme
                // point and resets af to step.
                if (curr.getLow() < sar) {
                    isLong = false;
                    sar = ep;
                    ep = curr.getLow();
                    af = step;
                } else if (curr.getHigh() > ep) {
                    ep = curr.getHigh();
                    // Each new extreme raises af by step up to maximum: step 0.02 and maximum 0.2
                    // reach the cap after nine new extremes.
                    af = Math.min(af + step, maximum);
                }
            } else {
                if (curr.getHigh() > sar) {
                    isLong = true;
                    sar = ep;
                    ep = curr.getHigh();
                    af = step;
                } else if (curr.getLow() < ep) {
                    ep = curr.getLow();
                    af = Math.min(af + step, maximum);
                }
            }
        }
        return sar;
    }

    // ==================== Ichimoku ====================

    /**
     * iIchimoku — 一目均衡表
     */
    public double iIchimoku(int tenkanPeriod, int kijunPeriod, int senkouPeriod,
                             int mode, int bar) {
        // idx is not range-checked here; midPriceRange returns 0.0 for a negative index.
        if (candles == null || candles.isEmpty()) return 0.0;
        int idx = candles.size() - 1 - bar;

        return switch (mode) {
            // Modes 0 and 1 are midpoints of the high/low range over the tenkan and kijun windows
            // ending at idx.
            case 0 -> midPriceRange(idx, tenkanPeriod);
            case 1 -> midPriceRange(idx, kijunPeriod);
            // Mode 2 averages the two midpoints taken kijunPeriod bars earlier, clamped at index
            // 0: idx 99 and kijun 26 give baseIdx 73.
            case 2 -> {
                int baseIdx = Math.max(idx - kijunPeriod, 0);
                yield (midPriceRange(baseIdx, tenkanPeriod) +
                       midPriceRange(baseIdx, kijunPeriod)) / 2.0;
            }
            case 3 -> {
                // Mode 3 is the senkou-window midpoint at the same shifted index.
                int shifted = Math.max(idx - kijunPeriod, 0);
                yield midPriceRange(shifted, senkouPeriod);
            }
            case 4 -> {
                // Mode 4 returns the close kijunPeriod bars ahead of idx, clamped to the newest
                // candle: idx 50 and kijun 26 read index 76, idx 90 reads index 99.
                int lag = Math.min(idx + kijunPeriod, candles.size() - 1);
                yield candles.get(lag).getClose();
            }
            default -> 0.0;
        };
    }

    // ==================== Gator Oscillator ====================

    /**
     * iGator — 鳄鱼线振荡器
     */
    public double iGator(int jawPeriod, int jawShift, int teethPeriod, int teethShift,
                          int lipsPeriod, int lipsShift, int maMethod, int priceType,
                          int lineIdentifier, int bar) {
        // Each line is an iMA with its own period and shift, so each one is 0.0 when its own
        // history is too short.
        double jaw = iMA(jawPeriod, jawShift, maMethod, priceType, bar);
        double teeth = iMA(teethPeriod, teethShift, maMethod, priceType, bar);
        double lips = iMA(lipsPeriod, lipsShift, maMethod, priceType, bar);

        // lineIdentifier 0 gives the upper bar |jaw-teeth| as a positive value; any other value
        // gives the lower bar -|teeth-lips|.
        return lineIdentifier == 0 ? Math.abs(jaw - teeth) : -Math.abs(teeth - lips);
    }

    // ==================== Highest / Lowest ====================

    /**
     * iHighest — 查找最高值所在柱 (MT4 的 iHighest)
     */
    public int iHighest(int count, int typeField, int startIdx) {
        // Returns a shift, not a list index; an empty series or a startIdx beyond the oldest bar
        // returns 0.
        if (candles == null || candles.isEmpty()) return 0;
        int idx = candles.size() - 1 - startIdx;
        if (idx < 0) return 0;

        double best = -Double.MAX_VALUE;
        // If no scanned bar is in range, startIdx itself is returned.
        int bestIdx = startIdx;
        for (int i = 0; i < count; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                double val;
                // Field codes differ from getAppliedPrice here: 0 open, 1 low, 2 high, anything
                // else close.
                switch (typeField) {
                    case 0 -> val = candles.get(j).getOpen();
                    case 1 -> val = candles.get(j).getLow();
                    case 2 -> val = candles.get(j).getHigh();
                    default -> val = candles.get(j).getClose();
                }
                // A strict comparison keeps the newest bar on ties, because the scan moves from
                // newer to older.
                if (val > best) {
                    best = val;
                    // With startIdx 2 and count 5 the scan covers shifts 2 to 6; a maximum at i 2
                    // returns shift 4.
                    bestIdx = startIdx + i;
                }
            }
        }
        return bestIdx;
    }

    /**
     * iLowest — 查找最低值所在柱 (MT4 的 iLowest)
     */
    public int iLowest(int count, int typeField, int startIdx) {
        // Mirror of iHighest for the minimum, with the same field codes, shift result and tie rule
        // favouring the newer bar.
        if (candles == null || candles.isEmpty()) return 0;
        int idx = candles.size() - 1 - startIdx;
        if (idx < 0) return 0;

        double best = Double.MAX_VALUE;
        int bestIdx = startIdx;
        for (int i = 0; i < count; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                double val;
                switch (typeField) {
                    case 0 -> val = candles.get(j).getOpen();
                    case 1 -> val = candles.get(j).getLow();
                    case 2 -> val = candles.get(j).getHigh();
                    default -> val = candles.get(j).getClose();
                }
                if (val < best) {
                    best = val;
                    bestIdx = startIdx + i;
                }
            }
        }
        return bestIdx;
    }

    // ==================== 辅助方法 ====================

    private double getAppliedPrice(OhlcData c, int priceType) {
        // Price codes: 1 open, 2 high, 3 low, 4 median (H+L)/2, 5 typical (H+L+C)/3, 6 weighted
        // (H+L+2C)/4, and 0 or any other value the close.
        return switch (priceType) {
            case 1 -> c.getOpen();
            case 2 -> c.getHigh();
            case 3 -> c.getLow();
            case 4 -> (c.getHigh() + c.getLow()) / 2.0;
            case 5 -> (c.getHigh() + c.getLow() + c.getClose()) / 3.0;
            case 6 -> (c.getHigh() + c.getLow() + c.getClose() + c.getClose()) / 4.0;
            default -> c.getClose();
        };
    }

    /**
     * Out-of-range indices read as price 0.0.
     */
    private double appliedPriceAt(int idx, int priceType) {
        return (idx >= 0 && idx < candles.size()) ?
                getAppliedPrice(candles.get(idx), priceType) : 0.0;
    }

    /**
     * Averages only the bars inside the list and divides by how many were found, so a window
     * running past index 0 becomes a shorter average.
     */
    private double sma(int idx, int period, int priceType) {
        double sum = 0.0;
        int count = 0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                sum += getAppliedPrice(candles.get(j), priceType);
                count++;
            }
        }
        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Seeds with the simple average of candles 0 to period-1, then replays the EMA up to idx, so
     * cost grows with idx and early bars influence every later value.
     */
    private double emaFull(int period, int priceType, int idx) {
        if (idx < period - 1 || candles == null) return 0.0;
        // EMA 计算（使用完整历史从头开始）
        double sum = 0.0;
        for (int i = 0; i < period; i++) {
            if (i < candles.size()) sum += getAppliedPrice(candles.get(i), priceType);
        }
        double ema = sum / period;
        // Smoothing weight alpha = 2/(period+1): period 9 gives 0.2, so each price moves the EMA
        // one fifth of the way toward it.
        double alpha = 2.0 / (period + 1);
        for (int i = period; i <= idx; i++) {
            if (i < candles.size()) {
                double price = getAppliedPrice(candles.get(i), priceType);
                ema = (price - ema) * alpha + ema;
            }
        }
        return ema;
    }

    /**
     * Same seed as emaFull, replayed with the slower weight 1/period.
     */
    private double smmaFull(int period, int priceType, int idx) {
        if (idx < period - 1 || candles == null) return 0.0;
        double sum = 0.0;
        for (int i = 0; i < period; i++) {
            if (i < candles.size()) sum += getAppliedPrice(candles.get(i), priceType);
        }
        double smma = sum / period;
        for (int i = period; i <= idx; i++) {
            if (i < candles.size()) {
                // Period 10, previous value 100 and price 110 give (100*9+110)/10 = 101.
                smma = (smma * (period - 1) + getAppliedPrice(candles.get(i), priceType)) / period;
            }
        }
        return smma;
    }

    /**
     * j runs from the oldest bar in the window to idx, so weights grow from 1 on the oldest to
     * period on the newest.
     */
    private double lwma(int idx, int period, int priceType) {
        double sum = 0.0;
        double weightSum = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - period + 1 + i;
            if (j >= 0 && j < candles.size()) {
                // Period 3 with prices 1, 2, 3 gives (1+4+9)/6 = 2.333.
                double weight = i + 1.0;
                sum += getAppliedPrice(candles.get(j), priceType) * weight;
                weightSum += weight;
            }
        }
        return weightSum > 0 ? sum / weightSum : 0.0;
    }

    /**
     * Midpoint of the highest high and lowest low over period bars ending at idx, used for every
     * Ichimoku line except the lagging close.
     */
    private double midPriceRange(int idx, int period) {
        if (idx < 0 || candles == null) return 0.0;
        double highest = -Double.MAX_VALUE;
        double lowest = Double.MAX_VALUE;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                highest = Math.max(highest, candles.get(j).getHigh());
                lowest = Math.min(lowest, candles.get(j).getLow());
            }
        }
        // If no bar fell inside the list the sentinel high is unchanged, and 0.0 is returned
        // instead of a meaningless midpoint.
        return highest == -Double.MAX_VALUE ? 0.0 : (highest + lowest) / 2.0;
    }

    // ==================== 复合指标 ====================

    /**
     * iOsMA — Moving Average of Oscillator (= MACD - Signal)
     */
    public double iOsMA(int fastPeriod, int slowPeriod, int signalPeriod,
                         int priceType, int bar) {
        // Each term runs its own MACD computation, so the signal line's full replay is paid in
        // addition to the main line's.
        return iMACD(fastPeriod, slowPeriod, signalPeriod, priceType, 0, bar)
             - iMACD(fastPeriod, slowPeriod, signalPeriod, priceType, 1, bar);
    }

    /**
     * iStdDev — 标准差指标
     */
    public double iStdDev(int period, int maShift, int maMethod,
                           int priceType, int bar) {
        // maShift moves the window back the same way bar does.
        if (candles == null || candles.isEmpty() || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar - maShift;
        if (idx < period - 1 || idx < 0) return 0.0;

        // iMA with shift 0 at bar+maShift resolves to the same idx as this window, so the
        // deviation is measured around the chosen average at that bar.
        double ma = iMA(period, 0, maMethod, priceType, bar + maShift);

        double sumSqDiff = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 0 && j < candles.size()) {
                double price = getAppliedPrice(candles.get(j), priceType);
                sumSqDiff += (price - ma) * (price - ma);
            }
        }
        // Population deviation: dividing by period, not period-1.
        return Math.sqrt(sumSqDiff / period);
    }

    /**
     * iEnvelopes — 包络线指标
     */
    public double iEnvelopes(int period, int maMethod, int maShift,
                               int priceType, double deviation,
                               int bandType, int bar) {
        // A 0.0 average, for example from too little history, makes both bands 0.0 as well.
        double ma = iMA(period, maShift, maMethod, priceType, bar);

        return switch (bandType) {
            // deviation is a percentage: 0.1 turns an average of 2000 into an upper band of 2002.
            case 1 -> ma * (1.0 + deviation / 100.0);  // 上轨
            case 2 -> ma * (1.0 - deviation / 100.0);  // 下轨
            default -> ma;                               // 中线
        };
    }

    /**
     * iBWMFI — Bill Williams Market Facilitation Index
     */
    public double iBWMFI(int bar) {
        // Uses only the target bar, with no averaging.
        if (candles == null || candles.isEmpty()) return 0.0;
        int idx = candles.size() - 1 - bar;
        if (idx < 0 || idx >= candles.size()) return 0.0;

        OhlcData c = candles.get(idx);
        double vol = c.getVolume();
        if (vol == 0) return 0.0;
        // Range per unit of volume: high 10, low 8, volume 1000 give 0.002; zero volume returns
        // 0.0.
        return (c.getHigh() - c.getLow()) / vol;
    }

    /**
     * iRVI — 相对活力指数 (Relative Vigor Index)
     */
    public double iRVI(int period, int mode, int bar) {
        // Each term reads three earlier bars, so period+4 candles are the minimum and the target
        // index must be at least period+3.
        if (candles == null || candles.size() < period + 4 || period <= 0) return 0.0;
        int idx = candles.size() - 1 - bar;
        // With period 10 the target needs idx 13 or more, otherwise 0.0.
        if (idx < period + 3 || idx < 0) return 0.0;

        double sumNum = 0.0;
        double sumDen = 0.0;

        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 3 && j < candles.size()) {
                // Numerator: (close - open) + 2*(close[1]-open[1]) + 2*(close[2]-open[2]) + (close[3]-open[3])
                double num = ((bodyAt(j) + 2.0 * bodyAt(j - 1)
                             + 2.0 * bodyAt(j - 2) + bodyAt(j - 3)) / 6.0);
                // Denominator: (high-low) + 2*(high[1]-low[1]) + 2*(high[2]-low[2]) + (high[3]-low[3])
                double den = ((rangeAt(j) + 2.0 * rangeAt(j - 1)
                             + 2.0 * rangeAt(j - 2) + rangeAt(j - 3)) / 6.0);
                // Numerators and denominators are summed over the window and divided once, rather
                // than averaging per-bar ratios.
                sumNum += num;
                sumDen += den;
            }
        }

        // A window with no range at all gives 0.0.
        double rvi = sumDen != 0 ? sumNum / sumDen : 0.0;

        // Any mode other than 0 returns the signal line, which recomputes the main line at idx and
        // the three bars before it through rviMain.
        if (mode == 0) return rvi;  // Main line

        // Signal line: weighted (1, 2, 2, 1) / 6 average of the main line over idx .. idx-3
        return (rviMain(period, idx) + 2.0 * rviMain(period, idx - 1)
               + 2.0 * rviMain(period, idx - 2) + rviMain(period, idx - 3)) / 6.0;
    }

    /**
     * Candle body close minus open; out-of-range indices count as 0.
     */
    private double bodyAt(int idx) {
        return (idx >= 0 && idx < candles.size()) ?
                candles.get(idx).getClose() - candles.get(idx).getOpen() : 0.0;
    }

    /**
     * High minus low range; out-of-range indices count as 0.
     */
    private double rangeAt(int idx) {
        return (idx >= 0 && idx < candles.size()) ?
                candles.get(idx).getHigh() - candles.get(idx).getLow() : 0.0;
    }

    /**
     * Same main-line calculation as iRVI mode 0, but at an arbitrary index, so the signal line can
     * sample four consecutive bars.
     */
    private double rviMain(int period, int idx) {
        // Indices without period+3 earlier bars give 0, so the signal line is pulled toward zero
        // when idx-1, idx-2 or idx-3 fall short.
        if (idx < period + 3 || idx < 0 || idx >= candles.size()) return 0.0;
        double sumNum = 0.0, sumDen = 0.0;
        for (int i = 0; i < period; i++) {
            int j = idx - i;
            if (j >= 3) {
                sumNum += (bodyAt(j) + 2.0 * bodyAt(j - 1)
                        + 2.0 * bodyAt(j - 2) + bodyAt(j - 3)) / 6.0;
                sumDen += (rangeAt(j) + 2.0 * rangeAt(j - 1)
                        + 2.0 * rangeAt(j - 2) + rangeAt(j - 3)) / 6.0;
            }
        }
        return sumDen != 0 ? sumNum / sumDen : 0.0;
    }
}
