package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import mobi.calrero.MobiHelper;

/**
 * The connection is static, so every instance shares it. Opening a new request replaces the
 * handle, and close on any instance closes whichever connection is current.
 */
public final class HttpRequest {
  // fields
  private static HttpConnection connection;
  private String url;
  private InputStream is;

  /**
   * Creates a new <code>HttpRequest</code> instance.
   * @param startURL the url connection that returns the xml
   */
  public HttpRequest(String startURL) {
    // append the xml flag to the query
    char separator = (startURL.indexOf('?') == -1) ? '?' : '&';
    url = startURL.concat(separator + "xml=true");
  }

  /**
   * Closes the input stream and the connection.
   */
  public final void close() {
    if (is != null) {
      try {
       is.close();
       is = null;
      } catch (Exception ioe) {
        // do nothing
      }
    }

    if (connection != null) {
      try {
        connection.close();
        connection = null;
      } catch (Exception ioe) {
        // do nothing
      }
    }
  }

  /**
   * Posts the query of the url and parses the response.
   * @return the parser holding the response, or null on a network error
   */
  public final XmlParser execute() throws ConnectionException, HttpStatusException, ProcessingException {
        // Help and about urls are replaced outright, which drops the xml flag and any query the
        // caller gave.
        if (url.indexOf("help.mobi") >= 0) {
           url = Resources.getString("url") + "/j2me/help/helpj2me2.5" + ".jsp?";
        } else if (url.indexOf("about.mobi") >= 0) {
           String bundleName = "aboutj2me2.5";
           url = Resources.getString("url") + "/j2me/about/" + bundleName + "_0" + ".jsp?" + encodeMidletName();
        }

     // The returned value is ignored; the call only makes sure the resources are loaded.
     Resources.getString("before_connection");
    try {
      // get the query data to post
      String redirectedData = null;
      // Every url reaching here contains '?', so dataIndex is at least 1. An empty query gives a
      // null body, so nothing is written.
      int dataIndex = url.indexOf('?') + 1;
      if (dataIndex != -1) {
        // get the data
        redirectedData = url.substring(dataIndex);
        if (redirectedData.length() == 0) {
          redirectedData = null;
        }
      }
        Resources.getString("about_to_connect");
      // open the connection to the url without its query
      connection = (HttpConnection) Connector.open(url.substring(0, url.indexOf("?") + 1), Connector.READ_WRITE);
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty( "Connection", "Keep-Alive" );
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream os = connection.openOutputStream();
      Resources.getString("connection_success");
      if (redirectedData != null) {
          os.write( redirectedData.getBytes() );
      }

      // get the response code
      int responseCode = connection.getResponseCode();
      // Any status other than 200, redirects included, is reported with the status text and code.
      if (responseCode != HttpConnection.HTTP_OK) {
          throw new HttpStatusException(connection.getResponseMessage(), responseCode, 5);
      }
      Resources.getString("connection_success");
      // After the first successful response the splash screen stops painting its background image.
      SplashScreen.showBackground = false;
      // stream the input from the server over to a local
      // buffer
      is = connection.openInputStream();
      Resources.getString("connection_success");
      os.close();
    } catch (IOException ioe) {
      throw new ConnectionException(ioe.getMessage(), 20);
    } catch( NullPointerException npe) {
       // A NullPointerException anywhere in the connect sequence gives null instead of an
       // exception; XmlRequest treats null as no data.
       return null;
    }
    Resources.getString("data_received");
    XmlParser parser = new XmlParser();
    // The body is decoded as UTF-8 and parsed in full before returning, so callers only step
    // through the events.
    parser.setInput(is, "UTF-8");
    try {
      parser.parse();
    } catch (IOException ioe) {
      throw new ConnectionException(ioe.getMessage(), 21);
    }
    return parser;
  }

    /**
     * Percent-encodes only space, '#', '&', ':' and ','; every other character passes through as
     * is. Example: title "My App: 2" gives "midletname=My%20App%3a%202".
     */
    private static String encodeMidletName() {
        String appName = "midletname=" + MobiHelper.titleName;
        StringBuffer encodedAppName = new StringBuffer();
        for (int i = 0; i < appName.length(); i++) {
            if (appName.charAt(i) == ' ') {
                encodedAppName.append("%20");   /*Replace space*/
            } else if (appName.charAt(i) == '#') {
                encodedAppName.append("%23");   /*Replace #*/
            } else if (appName.charAt(i) == '&') {
                encodedAppName.append("%26");   /*Replace &*/
            } else if (appName.charAt(i) == ':') {
                encodedAppName.append("%3a");   /*Replace :*/
            } else if (appName.charAt(i) == ',') {
                encodedAppName.append("%2C");   /*Replace ,*/
            } else {
                encodedAppName.append(appName.charAt(i));
            }
        }
        return encodedAppName.toString();
    }
}
