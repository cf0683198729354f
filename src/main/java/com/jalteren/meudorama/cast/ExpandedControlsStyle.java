/*
 * Holds three int colors for the expanded controls (seekbar line, seekbar thumb and status text),
 * filled in through the nested Builder's chained setters and then read back through getters; the
 * class implements Serializable.
 */
package com.jalteren.meudorama.cast;

import java.io.Serializable;

/**
 * Classe para armazenar os estilos de controles expandidos
 *
 */
public class ExpandedControlsStyle implements Serializable {
    private int seekbarLineColor;
    private int seekbarThumbColor;
    private int statusTextColor;

    /**
     * Private, so instances are created only by the Builder.
     */
    private ExpandedControlsStyle() {
    }

    public int getSeekbarLineColor() {
        return seekbarLineColor;
    }

    public int getSeekbarThumbColor() {
        return seekbarThumbColor;
    }

    public int getStatusTextColor() {
        return statusTextColor;
    }

    public static class Builder {
        private ExpandedControlsStyle style;

        public Builder() {
            style = new ExpandedControlsStyle();
        }

        public Builder setSeekbarLineColor(int color) {
            style.seekbarLineColor = color;
            return this;
        }

        public Builder setSeekbarThumbColor(int color) {
            style.seekbarThumbColor = color;
            return this;
        }

        public Builder setStatusTextColor(int color) {
            style.statusTextColor = color;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setter calls made after build still
         * change the returned style; any color never set stays 0.
         */
        public ExpandedControlsStyle build() {
            return style;
        }
    }
}
