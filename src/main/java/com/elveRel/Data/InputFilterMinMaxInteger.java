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
            // The candidate is the existing text with the replaced part swapped for the typed characters.
            // Returning null accepts the edit when the candidate is in range or can still reach it by
            // typing more digits, and "" rejects it, including any non-numeric text.
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(candidate);
            if (isInRange(min, max, input) || canReachRange(min, max, input)) {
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

    /**
     * Whether appending digits to c can give a value between the bounds.
     */
    private boolean canReachRange(int a, int b, long c) {
        long low = Math.min(a, b), high = Math.max(a, b);
        long first = c, last = c;
        while (true) {
            if (last >= low && first <= high) return true;
            if (first < Integer.MIN_VALUE || last > Integer.MAX_VALUE) return false;
            first = c >= 0 ? first * 10 : first * 10 - 9;
            last = c >= 0 ? last * 10 + 9 : last * 10;
        }
    }
}
