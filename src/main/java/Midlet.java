import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    Display display;
    GameCanvas gameScreen;
    /**
     * Static, so the count persists across every startApp call and sends each later start to
     * showScreen.
     */
    public static int launchCount = 0;


    protected void startApp() {

        // The first start runs a separate instance; later starts show the stored screen
        if (launchCount == 0) {
            // This canvas is never stored in gameScreen; showScreen builds that one separately.
            new GameCanvas(this, 0).startThread();
            launchCount++;
        } else {
            showScreen();
        }
    }

    public void pauseApp() {
        // A pause during the start-up screen finds no game yet; the game is made at the hand-over.
        if (gameScreen != null) {
            gameScreen.pause();
        }
    }

    public void reset() {
        this.gameScreen.soundEnabled = true;
        this.gameScreen.pendingKey = -999;
        this.gameScreen.clearScreen = true;
        this.gameScreen.menuEnabled = true;
        this.gameScreen.cutsceneActive = true;
        this.gameScreen.needsRedraw = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void onResume() {
    }

    public synchronized void showScreen() {
        // Created once and then reused, so canvas state survives pause and resume; synchronized,
        // as the start-up screen's hand-over and a resume may both ask for it at once.
        if (gameScreen == null) {
            gameScreen = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameScreen);
        } else {
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    public void resume() {
        onResume();
    }

    public void refreshScreen() {
        showScreen();
    }
}
