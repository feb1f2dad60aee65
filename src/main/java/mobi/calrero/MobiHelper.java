package mobi.calrero;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BookmarkStore;
import unnamed.DeviceIdGenerator;
import unnamed.ImageCache;
import unnamed.ListPage;
import unnamed.PageScreen;
import unnamed.RecordScreen;
import unnamed.ResourceLoader;
import unnamed.Resources;

/**
 * MobiHelper is a static utility class with useful functions
 * shared across the application.
 */
public final class MobiHelper {
  /**
   * Seconds that a page load may take.
   */
  public static byte loadTimeout = 90;


  public static String titleName;

  public static boolean drmPending;

  public static PageScreen currentScreen;

  public static boolean debugMode = false;

  public static String pendingUrl = "";

  public static Image[] iconImages = new Image[11];

  public static byte currentMode = 0;

  public static Image menuIcon = null;

  public static Image logoImage = null;

  /**
   * No mode.
   */
  public static byte typeNone = 0;

  /**
   * Search mode.
   */
  public static byte typeSearch = 11;
  /**
   * Browse mode.
   */
  public static byte typeBrowse = 2;
  /**
   * Folder mode.
   */
  public static byte typeFolder = 3;

  /**
   * List mode.
   */
  public static byte typeList = 8;

  /**
   * Detail mode.
   */
  public static byte typeDetail = 5;
  /**
   * Image mode.
   */
  public static byte typeImage = 6;
  /**
   * Text mode.
   */
  public static byte typeText = 7;
  /**
   * Link mode.
   */
  public static byte typeLink = 4;

  /**
   * Form mode.
   */
  public static byte typeForm = 9;
  /**
   * Media mode.
   */
  public static byte typeMedia = 10;

  /**
   * Home mode.
   */
  public static byte typeHome = 1;

  /**
   * Help mode.
   */
  public static byte typeHelp = 12;

  /**
   * Error mode.
   */
  public static byte typeError = 13;

  /**
   * Settings mode.
   */
  public static byte typeSettings = 14;

  /**
   * Last mode.
   */
  public static byte typeLast = 16;

  /**
   * Exit mode.
   */
  public static byte typeExit = 15;

  public static Image[] iconSheet = null;

  public static Image placeholderImage = null;

  static {
    // The icon sheet is cut into as many columns as the nogenicons resource gives; a non-numeric
    // value throws during class initialization.
    iconSheet = splitImage(ResourceLoader.loadResourceImage(13), Integer.parseInt(Resources.getString("nogenicons")));

    logoImage = ResourceLoader.loadResourceImage(6);
    menuIcon = ResourceLoader.loadResourceImage(1);
  }

  /**
   * Opens a new screen.
   * @param nextType The screen type.
   * @param viewer MobiViewer instance.
   */
  public static void openPage(byte nextType, boolean isBackPage, final MobiViewer viewer) {
    // Types 1-3, 5, 8, 9, 12 and 13 open a list page; 4, 6, 7, 10 and 11 open a record screen. Any
    // other type leaves currentScreen as it was, and that screen is shown again.
    switch (nextType) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 8:
      case 9:
      case 12:
      case 13:
        currentScreen = new ListPage(nextType, 0);
        break;
      case 4:
      case 6:
      case 7:
      case 10:
      case 11:
        currentScreen = new RecordScreen(nextType);
        break;
    }

    currentScreen.setViewer(viewer);
    currentScreen.showScreen();
  }

  /**
    * Creates a valid query string from hashtable entries.
    * @param nextSite The page appended to the base URL.
    * @param params The hashtable consisting of <String, String> query pairs.
    * @return A String representing the complete query string.
   */
  private static String buildQuery(String nextSite, Hashtable params) {
    String qlist = Resources.getString("url") + '/' + nextSite + '?';
    String key = null;
    boolean first = true;
    for (Enumeration e = params.keys(); e.hasMoreElements() ;) {
      key = (String) e.nextElement();
      if (key.equals("next")) {
        continue;
      }
      if (!first) {
        qlist += '&';
      } else {
        first = false;
      }
      StringBuffer sb;
      try {
        sb = new StringBuffer(params.get(key).toString());
      } catch (ClassCastException e1) {
        params.remove(key);
        continue;
      }

      StringBuffer qb = new StringBuffer();

      //Percent-encode characters that would break the query string.
      for (int i = 0; i < sb.length(); i++) {
        if (sb.charAt(i) == ' ') {
          qb.append("%20");
        } else if (sb.charAt(i) == '#') {
          qb.append("%23");
        } else if (sb.charAt(i) == '&') {
          qb.append("%26");
        } else if (sb.charAt(i) == ':') {
          qb.append("%3a");
        } else if (sb.charAt(i) == '%') {
          qb.append("%25");
        } else if (sb.charAt(i) == '+') {
          qb.append("%2b");
        } else if (sb.charAt(i) == '=') {
          qb.append("%3d");
        } else {
          qb.append(sb.charAt(i));
        }
      }
      qlist += key + '=' + qb;
    }
    return qlist;
  }

  /**
   * Builds a URL with pending parameters.
   * @param page The next data page.
   * @param viewer MobiViewer instance.
   * @return A URL string of the page.
   */
  public static String buildPageUrl(String page, MobiViewer viewer) {
    viewer.getParams().put("drm", Resources.getString("drmValue"));
    viewer.getParams().put("cpid", Resources.getString("carrierproductid"));
    // The id is cached in deviceUid, then read from the drm record store; only when both are empty
    // is a new one generated and stored, so later runs send the same uid.
    if (deviceUid == null) {
      deviceUid = loadDrmId();
    }
    if (deviceUid == null) {
      deviceUid = new DeviceIdGenerator().generate() + System.currentTimeMillis();
      saveDrmId(deviceUid);
    }
    viewer.getParams().put("uid", deviceUid);
    
    //Automatically format output to XML mode.
    viewer.getParams().put("xml", "true");


    String title = Resources.lookup("auto_drm");
    // titleId is the text after the first comma of auto_drm, so "a,b" gives "b". Without a comma
    // indexOf returns -1 and the whole string is used.
    viewer.getParams().put("titleId", title.substring(title.indexOf(",") + 1, title.length()));

    // MobiViewer.getState always returns null, so the locale branch is the one taken.
    if (viewer.getState() == null) {
      String locale = Resources.getString("locale");
      viewer.getParams().put("locale", locale);
    } else {
      viewer.getParams().put("titleId", null);
      viewer.getParams().put("locale", null);
    }

    return buildQuery(page, viewer.getParams());
  }

  /**
   * Builds a URL with pending parameters.
   * @param type The page type whose page name is used.
   * @param viewer MobiViewer instance.
   * @return A URL string of the page.
   */
  public static String buildIndexUrl(byte type, MobiViewer viewer) {
    //Automatically format output to XML mode.
    viewer.getParams().put("xml", "true");
    
    String title = Resources.lookup("auto_drm");
    viewer.getParams().put("titleId", title.substring(title.indexOf(",") + 1, title.length()));

    if (viewer.getState() == null) {
      String locale = Resources.getString("locale");
      viewer.getParams().put("locale", locale);
    } else {
      viewer.getParams().put("titleId", null);
      viewer.getParams().put("locale", null);
    }

    // pageNames is indexed by type, so type must be a valid index. Unlike buildPageUrl no drm,
    // cpid or uid is added here, but values left in the shared params table by earlier calls are
    // still sent.
    String page = PageScreen.pageNames[type];
    return buildQuery(page, viewer.getParams());
  }

  /**
    * Requests garbage collection and pauses briefly.
   */
  public static void collectGarbage() {
    System.gc();

    //Call Java Virtual Machine garbage collection method.
    Runtime.getRuntime().gc();

    //Allow a 100ms sleep period to complete garbage collection.
    try {
      // An interruption only shortens the pause.
      Thread.sleep(100);
    } catch (InterruptedException ex) { }
  }

  /**
   * Downloads an image from the server.
   * @param imageName The URL to the image file.
   * @return An Image object that holds image data.
   */
  public static Image loadImage(String imageName) {
    Image image = null;
    try {
      byte[] imageData = downloadBytes(imageName);
      // Any failure, including a null result from downloadBytes, yields null.
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (Exception e) {
      image = null;
    }
    return image;
  }

  /**
   * Downloads all bytes from source URL.
   * @param url The complete URL for source data.
   * @return A byte array containing data read from the connection.
   */
  private static byte[] downloadBytes(String url) {

    HttpConnection httpc = null;
    InputStream inputS = null;
    byte[] outputBuffer = null;
    try {
      byte[] b;
      int sz;

      httpc = (HttpConnection)Connector.open(url);
      inputS = httpc.openInputStream();

      sz = inputS.available();
      // available() is only an estimate and may be 0. The extra byte keeps the read length above
      // zero, and a full buffer grows by 1024 bytes. With available() at 0 the buffer starts at 1
      // byte, grows to 1025 after the first byte, and is finally trimmed to the count read.
      b = new byte[sz+1];
      int ptr = 0;
      int bytesReadNow = 0;
      while ((bytesReadNow = inputS.read(b, ptr, b.length-ptr)) != -1) {
           ptr += bytesReadNow;
           if (ptr == b.length) {
               byte[] newb = new byte[b.length+1024];
               System.arraycopy(b, 0, newb, 0, ptr);
               b = newb;
           }
      }
      outputBuffer = new byte[ptr]; //size exactly
      System.arraycopy(b, 0, outputBuffer, 0, ptr);
      
      //cleanup
      inputS.close();
      httpc.close();
    } catch(Exception ex) {
      // Errors are reported to the current screen and null is returned, so currentScreen must be
      // set when a download fails.
      currentScreen.handleError(ex);
      outputBuffer = null;
    }
    return outputBuffer;
  }

  /**
   * Loads an image from the cache, or else downloads it from the image server.
   * @param imageUrl The image path relative to the image server.
   */
  public static Image loadRemoteImage(String imageUrl) {
    Image image = ImageCache.get(imageUrl);
    if (image != null) {
      return image;
    }
    try {
      String imageBaseUrl = Resources.getString("image_url");
      Image remoteImage = loadImage(imageBaseUrl + imageUrl);
      ImageCache.put(imageUrl, remoteImage);
      return remoteImage;
    } catch (IOException e) {
      return null;
    }
  }

  private static Image loadIcon(int which) throws IOException {
    int r = -1;

    switch (which) {
      // Icon numbers 0 to 9 map to resources 20 to 29; any other value passes -1 to openStream.
      case 0: r = 20; break;
      case 1: r = 21; break;
      case 2: r = 22; break;
      case 3: r = 23; break;
      case 4: r = 24; break;
      case 5: r = 25; break;
      case 6: r = 26; break;
      case 7: r = 27; break;
      case 8: r = 28; break;
      case 9: r = 29; break;
    }
    return Image.createImage(ResourceLoader.openResource(r));
  }

  /**
   * Initializes resources, the record store and the mode icons.
   */
  public static void initResources() {
    try {
      // Each setup stage swallows its own failure, so startup continues with whatever did load.
      Resources.init();

      Thread.sleep(50);
    } catch (Exception e) { }

    try {
      new BookmarkStore();
    } catch (RecordStoreException e) { }

    try {
      for (int i = 0; i < 9; i++) {
        // Icons 1 to 9 fill slots 0 to 8 and icon 0 fills slot 9; slot 10 of iconImages stays
        // null. An IOException stops loading at that icon.
        iconImages[i] = loadIcon(i + 1);
      }
      iconImages[9] = loadIcon(0);
    } catch (IOException e) { }
  }

  public static Image[] splitImage(Image original, int cols) {

    // Each frame is the sheet width divided by cols, drawn at a growing negative x offset. A 100
    // px sheet with 4 cols gives 25 px frames at offsets 0, -25, -50 and -75; a 102 px sheet drops
    // its last 2 pixels. A cols of 0 throws ArithmeticException.
    int width = original.getWidth() / cols;
    int height = original.getHeight();
    Image[] frames = new Image[cols];

    Image img;
    Graphics g;
    int x = 0;
    for (int i = 0; i < cols; i++) {
       img = Image.createImage(width, height);
       g = img.getGraphics();
       g.drawImage(original, x, 0, Graphics.TOP | Graphics.LEFT);
       frames[i] = Image.createImage(img);
       x = x - width;
    }
    return frames;
  }

  private static String deviceUid = null;
  private static void saveDrmId(String id) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("drm", true );
      rs.addRecord(id.getBytes(), 0, id.getBytes().length);
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (RecordStoreException rex) {
      }
    }
  }

  private static String loadDrmId() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("drm", true );
      int nrec = rs.getNumRecords();
      if (nrec == 0) {
        return null;
      }
      // Record id 1 is the first record added to the store, which saveDrmId writes on a fresh
      // store. The store is opened with create set, so a missing store gives null rather than an
      // error.
      byte[] rec = rs.getRecord(1);
      return new String(rec);
    } catch (Exception e) {
      return null;
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (RecordStoreException rex) {
      }
    }
  }
}
