/*
 * Timer task that, while the canvas is flashing, sets its color to one of two blink colors on each
 * tick, flips the blink phase and repaints; with flashing off a tick does nothing.
 */
import java.util.TimerTask;

public final class BlinkTask extends TimerTask{
  private final ColorCanvas canvas;
  
  BlinkTask(ColorCanvas canvas)
  {
    this.canvas = canvas;
  }
  
  public final void run()
  {
    if (ColorCanvas.isFlashing(this.canvas))
    {
      if (ColorCanvas.isBlinkOn(this.canvas)) {
        ColorCanvas.setCurrentColorOf(this.canvas, ColorCanvas.getBlinkColor1(this.canvas));
      } else {
        ColorCanvas.setCurrentColorOf(this.canvas, ColorCanvas.getBlinkColor2(this.canvas));
      }
      ColorCanvas.setBlinkOnOf(this.canvas, !ColorCanvas.isBlinkOn(this.canvas));
      this.canvas.repaint();
    }
  }
}
