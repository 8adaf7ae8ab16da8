package BCII;

import app.game.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Carrega um Worker com uma Thread e exibe no Display.
 */
public class BCII_2 extends MIDlet 
{
  public Display display;
  public GameScreen worker;
  /**
   * Lifecycle flag: 1 until the first startApp, then 2; destroyApp sets 0.
   */
  public byte state = 1;

  public BCII_2 ()
  {
    super ();
    display = Display.getDisplay (this);
    if (state == 1)
    {
      worker = new GameScreen (this);
      worker.loadResources ();
      // The worker's thread starts in the constructor, before its screen is shown.
      new Thread (worker).start ();
    }
  }

  public void startApp ()
  {
    if (state == 1)
    {
      display.setCurrent (worker);
      // With state 2, later startApp calls, such as after a pause, leave the display as it is.
      state = 2;
    }
  }

  public void pauseApp ()
  {
  }

  public void destroyApp (boolean unconditional)
  {
    state = 0;
  }
}
