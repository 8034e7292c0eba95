package com.zalronix.chart.drawing;

import java.util.List;

/**
 * Interface for drawings that have customizable levels.
 */
public interface HasLevels {
    /**
     * Levels of the drawing.
     */
    List<Level> getLevels();
    /**
     * Replaces the drawing's whole set of levels.
     */
    void setLevels(List<Level> levels);
}
