package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A key=value table loaded lazily on the first lookup. The second file overwrites keys that are
 * also in the first.
 */
public final class Resources {
  private static Hashtable values = new Hashtable();    // the hash of Strings
  private static boolean loaded = false;
  private static String currentLocale = null;

  public static void init() throws java.io.IOException {
    if (!loaded) {
       // loaded is set before any lookup below, so the getString call inside init does not recurse
       // back into loading.
       loadFile(34);
      loaded = true;
      // get the locale
        String locale = getString("locale");
      locale.trim();
      try {
            // load the second resource file
            loadFile(19);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Each byte becomes one char, so multibyte text is not decoded. Lines split on '\n' only; a
   * trailing '\r' is removed later by trim.
   */
  private static void loadFile(int file) throws java.io.IOException {
    InputStream str;
    str = ResourceLoader.openResource( file ) ;
    // read the lines of the resource
    StringBuffer sb = new StringBuffer();
    Vector lines = new Vector();    // Vector to store all the lines of text
    int c = str.read();
    while (c != -1) {
      char token = (char)c;
      // if we have a newline of character...
      if (token == '\n') {
        lines.addElement(sb.toString());
        sb = new StringBuffer();
      } else {
          // ...otherwise keep appending to the stringbuffer
          sb.append(token);
        }
      c = str.read();
    }
    lines.addElement(sb.toString());
    str.close();
    parseEntries(lines);
  }

  private static void parseEntries(Vector entries) {
    Enumeration el = entries.elements();
    // enumerate through the entries
    while (el.hasMoreElements()) {
      String entry = (String)el.nextElement();
      // get the value of the equals sign
      int idx = entry.indexOf('=');   // search for the = sign
      // we know we have valid data in the entry
      if (idx != -1) {
        // so get the value of the key
        String key = entry.substring(0, idx);
        // and the value
        String value = entry.substring(idx + 1, entry.length());
        // add it to the hash
        key = key.trim();
        // trim the value
        value = value.trim();
        // put it in the hash
        values.put(key, value);
      }
    }
  }

  public static String getString(String key) {
    // retrieve the data by the key
    String val = lookup(key);
    if (val == null) {
      // A missing key comes back as "???key???" rather than null, so callers that parse the value
      // as a number will throw.
      return "???" + key + "???";
    }
    // return the value
    return val;
  }

  public static String lookup(String key) {
    // initialise the resources
    try {
      init();
    } catch (Exception ioe) {
      // When loading fails, loaded stays false, so the next lookup tries again.
      return null;
    }
    // return the value
    return (String)values.get(key);
  }
}
