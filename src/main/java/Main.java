/*
 * MIDlet that shows a FightCanvas and runs it on its own thread; exit saves the high score before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public Display display;
	public FightCanvas canvas;

	public boolean notStarted = true; 
	
	public Main () {		
		display = Display.getDisplay(this);
		canvas = new FightCanvas(this);
	}

	public void startApp() {
		// startApp can run again after pauseApp, so this flag keeps a second canvas thread from
		// starting.
		if (notStarted) {
			display.setCurrent(canvas);
			Thread t1 = new Thread (canvas);
			t1.start();
			notStarted = false;
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		System.out.println("A");
		canvas.saveHighScore();
		System.out.println("destroy");
		destroyApp(false);
		notifyDestroyed();
	}
}
