package com.google.android.material.datepicker;

/**
 * Stand-in for a Material Components date-picker part: no served version of that library has
 * this member, so it holds only the call the app makes.
 */
public class n_2 {
    public void P() {
    }
}
