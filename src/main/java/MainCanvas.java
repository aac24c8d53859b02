/*
 * Shows a splash until a timer switches the display. paint fills the canvas white and centres the
 * image, or the title if there is no image. The first showNotify schedules a one-shot Timer that
 * makes nextScreen current. timeout is read when the task is scheduled, and nextScreen only when
 * it fires on the timer's thread.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen. Once shown, it makes nextScreen current after timeout milliseconds.
 */
public final class MainCanvas extends Canvas {

    /** Milliseconds the splash stays */
    public int timeout;

    /** Screen shown after the splash */
    public Displayable nextScreen;

    private Display display;

    private Image image;

    /** Started on the first showNotify only */
    private Timer timer;

    public MainCanvas(Display display) {
        this.display = display;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The image wins over the title; with neither, only the white fill shows.
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (getTitle() != null) {
            g.setColor(0x000000);
            g.drawString(getTitle(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    protected void showNotify() {
        // Later shows find the timer already set, so the switch is scheduled once per canvas.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    display.setCurrent(nextScreen);
                }
            }, timeout);
        }
    }
}
