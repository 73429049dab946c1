package com.google.android.material.chip;

import android.widget.CompoundButton;

/**
 * Stand-in for the Material Components Chip: no served version of that library has the member
 * the app calls, so this holds only it, the chip's own checked-change listener.
 */
public class Chip {
    public CompoundButton.OnCheckedChangeListener i;
}
