/*
 * MIDlet entry point that keeps one shared Display and GameCanvas in static fields. The first
 * startApp builds the canvas, shows it and runs it on a new thread. Later startApp calls show it
 * again and resume it, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIRO3 extends MIDlet
{
	private static Display display = null;
	private static GameCanvas gameCanvas;
	public static GloftIRO3 instance;

	public GloftIRO3()
	{
	instance = this;
	}

	public final void startApp()
	{
		if (GloftIRO3.display == null)
		{
		GloftIRO3.display=Display.getDisplay(this);
		}

		if (GloftIRO3.gameCanvas != null)
		{
			GloftIRO3.display.setCurrent(GloftIRO3.gameCanvas);
			GloftIRO3.gameCanvas.resumeGame();
		} else
		{
			GloftIRO3.gameCanvas = new GameCanvas(instance);
			GloftIRO3.display.setCurrent(GloftIRO3.gameCanvas);

			new Thread(gameCanvas).start();
		}

	}

	public final void pauseApp()
	{
	gameCanvas.pauseGame();

	}

	public final void destroyApp(boolean unconditional)
	{
	this.notifyDestroyed();

	}
}
