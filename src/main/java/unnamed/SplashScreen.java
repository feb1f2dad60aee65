/*
 * Shows a full-screen splash that goes from a logo (STAGE_1) through a column slide into a
 * background image (STAGE_2) to an animated loading screen (STAGE_3). A thread started by the
 * constructor calls repaint, and each paint both draws and advances the slide phase and cloud
 * positions. A key press after the slide ends moves to STAGE_3, starts another repaint thread and
 * asks the viewer to reload. On a landscape screen a wrapped alert replaces all drawing, and the
 * next key exits the viewer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.MobiHelper;
import mobi.calrero.MobiViewer;

public final class SplashScreen extends Canvas implements Runnable {

  /**
   * One of the STAGE_ constants; run moves it to STAGE_2 and keyPressed moves it to STAGE_3.
   */
  private int state = 0;
    private static final int STAGE_1 = 1;
    private static final int STAGE_2 = 2;
    private static final int STAGE_3 = 3;
  private Image backgroundImage = null;
  private Image cloudA;
  private Image cloudB;
  private int cloudAX;
  private int cloudBX = 0;
  private Image tileImage; 
  private Font font;
  private MobiViewer viewer;
  private int slideOffset;
  /**
   * Twice the screen width: the left half is the frame shown and the right half holds the
   * background that columns are copied from.
   */
  private Image slideBuffer;
  private Graphics slideGraphics;
  /**
   * Slide step in STAGE_2: 0 fills the buffer, 1 and 2 alternate moving even and odd columns, 3
   * finishes, and 4 waits for a key.
   */
  private int slidePhase = 0;
   private Image logoImage;
   private String alertMessage = null;
    private Image alertImage = null;
    /**
     * HttpRequest clears this after an HTTP OK response, which makes the STAGE_3 paint drop the
     * background image.
     */
    public static boolean showBackground = true;

    private byte lineHeight = 0;

    public static int screenHeight = 0, screenWidth = 0;

    public static boolean animating;

    /**
     * Keeps the first loop of run going until paint reaches slide phase 3.
     */
    private boolean showingSplash = true;


  public SplashScreen(MobiViewer _viewer,int currentMode ) {
    setFullScreenMode(true);
    viewer = _viewer;
      state = STAGE_1;

       font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        screenWidth = getWidth();
        AppState.setWidth(screenWidth);
     if (lineHeight == 0) {
       lineHeight =  (byte)font.getHeight() ;
     }
    // If any image load here throws, the exception is printed and the thread is never started, so
    // nothing moves the state past STAGE_1.
    try {
      backgroundImage = ResourceLoader.loadResourceImage(35);
      cloudA = ResourceLoader.loadResourceImage(30);
      cloudB = ResourceLoader.loadResourceImage(30);
      cloudAX = cloudA.getWidth();
        // get the tile image
      tileImage = ResourceLoader.loadResourceImage(36);
        // create the background
      Image tiledBackground = Image.createImage(getWidth(), tileImage.getHeight());
      MobiHelper.placeholderImage = tiledBackground;
      Graphics backgroundGraphics = tiledBackground.getGraphics();
      for (int i = 0; i < getWidth(); i ++) {
        backgroundGraphics.drawImage(tileImage, i, 0 ,Graphics.TOP | Graphics.LEFT);
      }
        // load the logo image
         logoImage = ResourceLoader.loadResourceImage(33);
        new Thread(this ).start();
    } catch (Exception ioe) {
        ioe.printStackTrace();
    }
        slideBuffer = Image.createImage(getWidth() << 1 , getHeight());
        slideGraphics = slideBuffer.getGraphics();
        // A landscape screen sets the alert, which paint shows instead of the splash.
        if ( getWidth() > getHeight() ) {
            this.alertMessage = "This application will not work in this mode.";
        }
  }

  public final void run() {
     while (showingSplash) {
      try {
        // Only the first pass sleeps 3 seconds while the logo shows; after that this loop repaints
        // without pausing until paint clears showingSplash.
        if (state != SplashScreen.STAGE_2) {
          Thread.sleep(3000);    // sleep for 3 seconds
        }
        state = SplashScreen.STAGE_2;
        repaint();
      } catch (InterruptedException ie) {}
    }
      // The thread started from keyPressed comes straight here because showingSplash is already
      // false; it repaints about every 20 ms.
      while ( animating ) {
         try {
        Thread.sleep(20);
      repaint();
    } catch (InterruptedException ie) {}
       }
  }

  // draws the message line by line, breaking after separators and
  // hyphenating words that do not fit
private int drawWrappedText(Graphics g, int gravity, String message, int maxwidth, 
      int x, int y) {
    int lastIndex  = 0;
    int lineIndex  = 0;
    int lineBegin  = 0;
    int stop = message.length();
    int drawFrom = 0;
    String hyphen = null;    
    while (true) {
      // Grows the line one character at a time while the text from lineBegin to lineIndex stays
      // narrower than maxwidth, keeping in lastIndex the latest space, hyphen, underscore, slash
      // or colon.
      if (lineIndex < stop && g.getFont().stringWidth (message.substring (lineBegin, lineIndex)) < maxwidth) {
        if(message.charAt(lineIndex) == ' '
           || message.charAt(lineIndex) == '-'
           || message.charAt(lineIndex) == '_'
           || message.charAt(lineIndex) == '/'
           || message.charAt(lineIndex) == ':') {   
          lastIndex = lineIndex;
        }
        lineIndex++;
      } else {
        hyphen = "";
        // No separator since the line began: back up one character and end with a hyphen. For
        // example, with lineBegin 0 and overflow at lineIndex 12, characters 0 to 10 are drawn
        // plus "-", and the next line starts at 11.
        if (lastIndex == lineBegin && lineIndex != stop) {
          lastIndex = --lineIndex;
          hyphen = "-";
        } 
        // The break falls before the separator, so the separator begins the next line; lineIndex
        // is not reset, so scanning resumes where the overflow was found.
        if (lineIndex == stop) {
          lineBegin = lineIndex;
        } else if (lastIndex < lineBegin) {
          lineBegin = lineIndex;
        } else {
          lineBegin = lastIndex;
        }
        g.drawString(message.substring(drawFrom, lineBegin) + hyphen, x, y + 2, Graphics.HCENTER | Graphics.TOP);
        // On the last line the font is reset to the field font and that line's y is returned.
        if (lineBegin == stop) {
            g.setFont(font);
          return y;
        } else {
          drawFrom = lineBegin;
          y += lineHeight + 2;
        }
      }
    }
  }

    /**
     * Counts the lines the message needs, sizes alertImage to fit them plus an icon, then draws
     * the wrapped text, a rounded border and the icon into it.
     */
    private void drawAlert(Graphics g, String errorString) {
         // get the screen's width
        int errorWidth = getWidth() - 20;
        Font fnt = g.getFont();
        int distanceFromLeft = 5;
        int lineWidth = errorWidth - distanceFromLeft * 2;
        // the index of the last space
        int lastIndex = -1;
        // the start of the current line
        int lineCtr = 0;
        int stop = errorString.length();
        // the end of the line marker
        int index = 0;
        // the number of lines counted so far
        int lineCount = 0;
        g.setFont(fnt);
        // count the lines the error needs at this width
        while (true) {
            // Same scan as drawWrappedText, but it breaks only at spaces, never hyphenates and
            // accepts a width equal to the limit; an empty message still counts as one line.
            if (index < stop && g.getFont().stringWidth(errorString.substring(lineCtr, index)) <= lineWidth) {
                // remember the last space
                if (errorString.charAt(index) == ' ') {
                    lastIndex = index;
                }
                index++;
                continue;
            }
            // start a new line
            if (index == stop) {
                lineCtr = index;
            } else if (lastIndex < lineCtr) {
                lineCtr = index;
            } else {
                lineCtr = lastIndex;
            }
            lineCount++;
            if (lineCtr == stop) {
                break;
            }
        }
        g.setFont(font);
        System.out.println("numof lines..." + lineCount);
        // For example, 3 lines of a 16-pixel font and a 20-pixel icon give 48 + 20 + 25 = 93
        // pixels.
        int imageHeight = ((lineCount * g.getFont().getHeight()) +  MobiHelper.iconSheet[MobiHelper.typeLink].getHeight() + 25);
        if (alertImage != null) {
            alertImage = null;
        }
        alertImage = Image.createImage(errorWidth  , imageHeight);
        Graphics ig = alertImage.getGraphics();
        ig.setColor(0x00000);
        ig.fillRect(0, 0, alertImage.getWidth(), alertImage.getHeight());

         ig.setColor(0xffffff);
         ig.setFont(font);
         
         drawWrappedText(ig, Graphics.HCENTER | Graphics.TOP, errorString , alertImage.getWidth() - 16 , alertImage.getWidth() / 2, 5);
        ig.setColor(0xffcc99);
        ig.drawRoundRect(5, 5, alertImage.getWidth() - 10, alertImage.getHeight() - 10, 15 , 15);
         ig.drawImage(MobiHelper.iconSheet[MobiHelper.typeList], alertImage.getWidth() / 2, alertImage.getHeight() - 10 , Graphics.BOTTOM | Graphics.HCENTER);
        // Mode 0 makes the STAGE_3 status read LOADING.
        MobiHelper.currentMode = 0;
    }

  public final void paint(Graphics g) {
      if (alertMessage !=  null) {
    g.setColor(0xffffff);
    g.fillRect(0,0,getWidth(), getHeight());
    g.setColor(0xffffff);
      // The image is built only on the first alert paint and reused afterwards.
      if (alertImage == null) {
          System.out.println("errorString in drawalert..." + alertMessage);
          drawAlert(g, alertMessage);
      }
        // Returning here skips all stage drawing while the alert is set.
        g.drawImage(alertImage,  getWidth() / 2, getHeight() , Graphics.BOTTOM | Graphics.HCENTER);
    return ;
      }
    switch (state) {

      case STAGE_1:
        screenHeight  = getHeight();
        g.drawImage(logoImage, 0, 0 , Graphics.TOP | Graphics.LEFT);
        break;
      case STAGE_2:
        switch (slidePhase) {
          case 0:   // buffer the images
            // The logo goes in the left half and the background in the right half.
            slideGraphics.drawImage(logoImage, 0, 0 , Graphics.TOP | Graphics.LEFT);
            slideGraphics.drawImage(backgroundImage, getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            slideOffset = -getHeight();
          // toss away the logo image
            logoImage = null;
            slidePhase++;
            break;
          case 1:
            // Even columns are copied from the right half at slideOffset, so they slide down from
            // above.
            for (int i = 0; i < getWidth(); i+= 2) {
              slideGraphics.copyArea(getWidth() + i, 0, 1, getHeight(), i, slideOffset, Graphics.TOP | Graphics.LEFT);
            }
            slideOffset+= 4;
            slidePhase++;
            break;
          case 2:
            // Odd columns use the negated offset and rise from below; on a 320-pixel screen the
            // first pass puts even columns at -320 and odd ones at 316.
            for (int i = 1; i < getWidth(); i+= 2) {
              slideGraphics.copyArea(getWidth() + i, 0, 1, getHeight(), i, -slideOffset, Graphics.TOP | Graphics.LEFT);
            }
            slidePhase = 1;
            // Each 1-2 pair moves 4 pixels, so a 320-pixel screen needs 80 pairs before phase 3.
            if (slideOffset >= 0) {
              slidePhase = 3;
            } 
            break;
          case 3:
            // Covers the visible half with the whole background, ends the first run loop and parks
            // in phase 4 until a key.
            slideGraphics.drawImage(backgroundImage, 0, 0 , Graphics.TOP | Graphics.LEFT);
              showingSplash = false;
            slidePhase = 4;
            break;
          case 4:
          default:
            break;
        }
        g.drawImage(slideBuffer, 0, 0, 0);
        break;
      case STAGE_3:
        slideBuffer = null;
             screenHeight  = getHeight();
            int bgr = Integer.parseInt(Resources.getString("bgr"));
            int bgg = Integer.parseInt(Resources.getString("bgg"));
            int bgb = Integer.parseInt(Resources.getString("bgb"));
            g.setColor(bgr, bgg , bgb);
            if (showBackground) {
                g.fillRect(0,0,getWidth(), getHeight());
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                // The background image is dropped once, followed by a garbage collection.
                if (this.backgroundImage != null) {
                    backgroundImage = null;
                    MobiHelper.collectGarbage();
                }
            }
             animating = true;
            
            // move the clouds
            g.setColor(0xffffff);
            // Anchored at their right edges: cloudA runs from one to two of its widths and cloudB
            // from 0 to one width; both reset in the same paint, so they stay one width apart.
            g.drawImage(cloudA, cloudAX, getHeight() , Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(cloudB, cloudBX, getHeight() , Graphics.BOTTOM | Graphics.RIGHT);
            cloudAX++;
            cloudBX++;
            if (cloudAX > (cloudA.getWidth() << 1 )) {
                cloudAX = cloudA.getWidth();
            }
            if (cloudBX > (cloudA.getWidth() )) {
                cloudBX = 0;
            }
            // draw the status string
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            String str = "";
            switch (MobiHelper.currentMode) {
                case 1:
                    str = "S E N D I N G";
                    break;
                default:
                    str = "L O A D I N G";
                    break;
            }
            g.drawString(str, getWidth() / 2, getHeight() , Graphics.BOTTOM | Graphics.HCENTER);

            break;
        default:
        break;
    }
  }

    /**
     * With the alert up, any key clears it and exits the viewer; in STAGE_2, keys are ignored
     * until the slide reaches phase 4.
     */
    protected final void keyPressed(int keyCode) {
        if ( this.alertMessage != null ) {
        // turf the alert
        alertMessage = null;
        viewer.exit();
        return;
        }
    if (state == STAGE_2) {
      if (slidePhase != 4) {
        return;
      } else {
                state = SplashScreen.STAGE_3;
            animating = true;
        new Thread(this).start();
        viewer.reload();
        repaint();
      }
    }
  }

  /**
   * Only sets the alert when the screen turns landscape; turning back does not clear it.
   */
  protected final void sizeChanged(int w, int h) {
        if ( getWidth() > getHeight() ) {
      this.alertMessage = "This application will not work for this mode.";
        }
  }
}
