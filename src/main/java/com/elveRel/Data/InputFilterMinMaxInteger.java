package com.elveRel.Data;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMaxInteger implements InputFilter {

    private int min, max;

    public InputFilterMinMaxInteger(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric bounds.
     */
    public InputFilterMinMaxInteger(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate is the existing text followed by the typed characters. Returning null
            // accepts the edit, and "" rejects it, including any non-numeric text.
            int input = Integer.parseInt(dest.toString() + source.toString());
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * Bounds may come in either order and are both inclusive.
     */
    private boolean isInRange(int a, int b, int c) {
        return (b > a) ? c >= a && c <= b : c >= b && c <= a;
    }
}
