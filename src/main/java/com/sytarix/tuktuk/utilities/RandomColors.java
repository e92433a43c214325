package com.sytarix.tuktuk.utilities;

import android.graphics.Color;

import java.util.Random;

/** A colour for a participant's name tag, dark enough to read on the message rows. */
public class RandomColors {
    private final int[] colors = {
            Color.rgb(0xC6, 0x28, 0x28), Color.rgb(0x6A, 0x1B, 0x9A), Color.rgb(0x28, 0x35, 0x93),
            Color.rgb(0x00, 0x69, 0x5C), Color.rgb(0x2E, 0x7D, 0x32), Color.rgb(0xE6, 0x51, 0x00),
            Color.rgb(0x4E, 0x34, 0x2E), Color.rgb(0xAD, 0x14, 0x57)};
    private final Random random = new Random();

    public int getColor() {
        return colors[random.nextInt(colors.length)];
    }
}
