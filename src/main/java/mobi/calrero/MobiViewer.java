package mobi.calrero;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.FormScreen;
import unnamed.ListPage;
import unnamed.PageScreen;
import unnamed.RecordScreen;
import unnamed.ScreenState;
import unnamed.SplashScreen;

/**
 * Base MIDlet of the application. It keeps the pending request parameters,
 * the navigation history and loads screens on a background thread.
 */
public class MobiViewer extends MIDlet implements Runnable {

  private Hashtable params;

  private Display display;

  /**
   * The last displayable used by the viewer. This is primarily used
   * to restore contents after pause and resume.
   */
  private Displayable lastDisplayable;

  public static boolean isRunning = false;

  /**
   * A vector holding the parameter tables of previously viewed pages.
   * Used for back navigation.
   */
  public Vector history;

  /**
   * A vector holding the page types in sync with history.
   * Related object types: String
   */
  public Vector historyTypes;

  /**
   * A vector holding list of page indexes through which the viewer has navigated.
   * Used for back navigation when paginating.
   * Related object types: String
   */
  public Vector historyIndexes;

  /**
   * Screen shown again when navigating back out of an internal record page.
   */
  public FormScreen fallbackScreen = null;

  public boolean restarted = false;

  public boolean resumed = false;

  /**
    * Gets the main MIDlet display.
    * @return The reference to the MIDlet main display.
   */
  public final Display getDisplay() {
    return display;
  }

  /**
    * Gets all pending attributes for the viewer.
    * @return A hashtable which holds key-value pairs for applications arguments.
   */
  public final Hashtable getParams() {
    return params;
  }

  /**
    * Sets properties for the viewer. Properties are used for making navigation decisions.
    * @param p The hashtable which holds the (key,value) pairs for the viewer settings.
   */
  public final void setParams(Hashtable p) {
    this.params = p;
  }

  /**
   * @return ScreenState object that holds states for the viewer; always null.
   */
  public final ScreenState getState() {
    // Because this is null, MobiHelper.buildPageUrl and buildIndexUrl always take their locale
    // branch.
    return null;
  }

  /**
   * Started by reload. A missing next entry loads nothing, and a value that is not a byte is
   * dropped by loadScreen.
   */
  public void run() {
    String n = (String)params.get("next");
    if (n != null) {
      loadScreen(n, false);
    }
    MobiHelper.collectGarbage();
  }

  /**
    * Clears current history.
    */
  public final void clearHistory() {
    if(history!= null)
      history.removeAllElements();
  }

  /**
    * Exits the current MIDlet.
    */
  public final void exit() {
    try {
      // Any failure during shutdown is ignored.
      destroyApp(true);
      notifyDestroyed();
    } catch (Throwable exception) { }
  }

  /**
    * Method from the MIDlet specification. Called by the AMS to destroy the MIDlet.
    * @param unconditional - If true, we should immediately abort operation.
    *                            Otherwise if false, perform a polite cleanup, and
    *                            may refuse to shut down by throwing an MIDletStateChangeException
    *                            exception.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /**
    * Handles back navigation to previously viewed screen.
    * @param message The message that the screen gone back to shows until a key.
   */
  public final void navigateTo(String message) {
    byte type;
    AppState.pendingMessage = message;
    // With no recorded page types there is nothing to go back to, so only pendingMessage is
    // updated.
    if (historyTypes.isEmpty()) {
      return;
    }

    // A non-empty record history sends back navigation through the record branch (type 4);
    // otherwise the mode of the current screen decides.
    if (RecordScreen.history != null && RecordScreen.history.size() > 0 && history.lastElement() != "searchDataResults.mobi") {
      type = 4;
    }
    else {
      type = MobiHelper.currentScreen.mode;
    }

    ListPage newPage = null;
    // Modes not listed here leave the screen and the history unchanged.
    switch (type) {

      //Non-redirecting pages.
      case 1:
      case 2:
      case 3:
      case 5:
      case 8:
      case 9:
      case 12:
      case 13:
        // The params table is read before popping. history, historyTypes and historyIndexes are
        // popped together so the three stay the same length; the type and index entries must be
        // numeric strings or parseByte and parseInt throw.
        if (history.lastElement() == "searchDataResults.mobi") {
          history.removeElementAt(history.size() - 1);
        }
        params = (Hashtable) history.lastElement();

        history.removeElementAt(history.size() - 1);
        AppState.pendingMessage = message;
        newPage = new ListPage(Byte.parseByte((String) historyTypes.lastElement()), Integer.parseInt((String) historyIndexes.lastElement()));
        historyTypes.removeElementAt(historyTypes.size() - 1);
        historyIndexes.removeElementAt(historyIndexes.size() - 1);
        newPage.loadData(params);
        newPage.showItems();
        return;

      //Redirected screen.
      //Pop the internal record history and return to the fallback screen.
      case 4:
        // Only the record history shrinks here; the page history vectors are left unchanged and
        // the fallback screen is shown again.
        if (RecordScreen.history != null && RecordScreen.history.size() > 0) {
          RecordScreen.history.removeElementAt(RecordScreen.history.size() - 1);
          display.setCurrent(fallbackScreen);
          AppState.pendingMessage = message;
          if (fallbackScreen != null) {
            fallbackScreen.refresh();
          }
          return;
        }
        if (history.lastElement() == "searchDataResults.mobi") {
          history.removeElementAt(history.size() - 1);
        }
        params = (Hashtable) history.lastElement();
        history.removeElementAt(history.size() - 1);
        AppState.pendingMessage = message;
        newPage = new ListPage(Byte.parseByte((String) historyTypes.lastElement()), Integer.parseInt((String) historyIndexes.lastElement()));
        historyTypes.removeElementAt(historyTypes.size() - 1);
        historyIndexes.removeElementAt(historyIndexes.size() - 1);
        newPage.loadData(params);
        newPage.showItems();
        return;
    }
  }

  /**
    * Pops out any internal record pages from history.
   */
  public final void popRecord() {
    // history must not be empty, since Vector.lastElement throws on an empty vector.
    if ("record.mobi".equals(history.lastElement())) {
      history.removeElementAt(history.size() - 1);
    }
  }

  /**
    * Loads a screen into the viewer.
    * @param n The next type.
   */
  private void loadScreen(String n, boolean isBack) {
    try {
      MobiHelper.openPage(Byte.parseByte(n), isBack, this);
    } catch (NumberFormatException nfe) { }
  }

  /**
    * Captures the current state of the application for later use by the startApp method.
    * This method is called after the current MIDlet hides.
    */
  protected void pauseApp() {
    lastDisplayable = display.getCurrent();
  }

  /**
    * Restores the state of the application and which causes the MIDlet become active again.
    */
  protected void startApp() {
    // A null lastDisplayable means a first start: pauseApp sets it and the resume branch clears
    // it.
    if (lastDisplayable == null) {

      MobiHelper.initResources();
      MobiHelper.titleName = getAppProperty("MIDlet-Name");

      //Set up pending properties
      params = new Hashtable();

      //Set up history vectors
      history = new Vector();
      historyTypes = new Vector();
      historyIndexes = new Vector();

      display = Display.getDisplay(this);

      //Load initial page.
      display.setCurrent(new SplashScreen(this, 1));

    } else {
      resumed = true;
      restarted = true;
      display.setCurrent(lastDisplayable);
      // Cleared so the field only holds a value between a pause and the next start.
      lastDisplayable = null;
    }
  }

  /**
    * Loads screen type 1 on a new thread.
   */
  public final void reload() {
    // run reads this entry on the new thread; buildQuery skips the next key, so it is never sent
    // to the server.
    params.put("next", Integer.toString(1));
    (new Thread(this)).start();
  }

  /**
    * Gets current history vector stack.
    * @return A vector object that keeps record of navigation history.
   */
  public final Vector getHistory() {
    return history;
  }

  /**
    * Opens a platform URL using default browser.
    * @param screen The screen whose URL is opened.
   */
  public final void openUrl(PageScreen screen) {
    try {
      // The screen title is passed as the URL; failures are only printed.
      platformRequest(screen.getTitle());
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
