package com.sytarix.tuktuk.utilities;

/** How often Close was tapped in the open chat. */
public class CloseClickedUtil {
    public static int CloseClicked = 0;
}
