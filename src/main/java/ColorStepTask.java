/*
 * Timer task that moves the canvas one palette step forward, then repaints it.
 */
import java.util.TimerTask;

public final class ColorStepTask extends TimerTask{
	  private final ColorCanvas canvas;
	  
	  ColorStepTask(ColorCanvas canvas)
	  {
	    this.canvas = canvas;
	  }
	  
	  public final void run()
	  {
	    ColorCanvas.advanceColorOf(this.canvas, 1);
	    this.canvas.repaint();
	  }
}
