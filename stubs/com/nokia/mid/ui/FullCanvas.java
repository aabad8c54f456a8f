/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what GameCanvas uses: a Canvas that covers the whole screen from the start.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
