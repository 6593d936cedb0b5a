/*
 * Application lifecycle: startApp creates the canvas and the game thread only once, shows the
 * canvas and passes event 7 to the current state; pauseApp sets the paused flag and passes event
 * 6; destroyApp clears the display and signals the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point of the J2ME application that starts and manages the game lifecycle

public final class GloftNBCO extends MIDlet
{
	public final void startApp()
	{
		GameCanvas.midlet = this;
		if (GameCanvas.instance == null)
		{
			// The GameCanvas constructor is expected to set GameCanvas.instance, which is shown on
			// the next line.
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
		}

		GameCanvas.midletPaused = false;
		if (GameCanvas.gameThread == null)
		{
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
		}
		GameCanvas.handleState(GameCanvas.stateIndex, 7);
	}

	public final void pauseApp()
	{
		GameCanvas.midletPaused = true;
		GameCanvas.handleState(GameCanvas.stateIndex, 6);
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
