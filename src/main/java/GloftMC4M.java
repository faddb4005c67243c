/*
 * Starts the game as a MIDlet: the first startApp shows a full-screen LoadingScreen, then builds
 * and initializes the single GameScreen and hands it to AppHelper with a 240 by 320 size. The
 * static gameScreen field also marks that first start, so later startApp calls only call
 * showNotify, and pause and destroy go to GameScreen too.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMC4M extends MIDlet {
   
   
    public static GameScreen gameScreen;
    public static GloftMC4M instance ;

    public GloftMC4M()
    {
        instance = this ;
    }

    public final void startApp()
    {
       {
          if(gameScreen == null)
          {
              final Canvas canvas = new LoadingScreen();
              canvas.setFullScreenMode(true);
              
              Display.getDisplay(this).setCurrent(canvas);
              canvas.repaint();
              // Paints the loading canvas right away, before GameScreen is built and initialized
              // on this same thread.
              canvas.serviceRepaints();
              
              gameScreen = new GameScreen(this, Display.getDisplay(this));
              gameScreen.init();
              AppHelper.init(instance,gameScreen,240,320);
          }
          gameScreen.showNotify();
        }
    }

    public final void pauseApp()
    {
         gameScreen.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(gameScreen != null)
        {
            GameScreen.shutdown();
        }
    }
}
