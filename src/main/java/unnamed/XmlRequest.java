package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mobi.calrero.MobiHelper;

/**
 * Fetches a url and gathers the text of its tags into one results table. The table is kept for the
 * life of this object, so later requests add to or overwrite what earlier ones stored; only an
 * earlier error message is cleared when a request starts.
 */
public final class XmlRequest {
  // fields
  private HttpRequest connection;
  private XmlParser parser = null;

  // hashtable for storing the values of the tags
  // we have encountered on our way through the document
  private Hashtable results = new Hashtable();

  public final Hashtable getResults() {
    return results;
  }

  /**
   * The connection is closed before the parser. It is always set by this point, because
   * openConnection assigns it before execute can return a parser.
   */
  private void close(XmlParser xml) {
    // close the connection, then the parser
    connection.close();
    if (xml != null) {
      xml.close();
    }
    MobiHelper.collectGarbage();
  }

  /**
   * Requests a url and stores the text of each tag it returns in the results.
   * @param filename the String form of the url to request
   * @param nam not used
   * @return an empty <code>Vector</code>
   * @throws ServerErrorException
   * @throws ConnectionException
   * @throws ProcessingException
   * @throws HttpStatusException
   */
  public final Vector requestList(String filename, String nam) throws ProcessingException, ConnectionException, ServerErrorException, HttpStatusException {
    // list to store the return value
    Vector list = new Vector();

    // open the parser
    try {
      // A network failure on opening becomes a ConnectionException with code 16, so callers only
      // deal with the checked exceptions listed.
      parser = openConnection(filename);
    } catch (IOException e) {
      // catching these exception here helps simplify the
      // calling methods
      // the only thing to do here is rethrow an appropriate exception
      throw new ConnectionException(e.getMessage(), 16);
    }

    // A null parser comes from execute swallowing a NullPointerException; the caller then gets an
    // empty list, not an exception.
    if (parser == null) {
      return list;
    }

    // read the xml file until the parser returns 1,
    // storing the text of each tag read on a 2
    int event = 2;
    try {
      while (event != 1) {
        event = parser.nextEvent();
        if (event == 2) {
           String tagname = parser.getName();
           // A repeated tag overwrites its earlier text, so only the last value is kept.
           results.put(tagname, parser.getText());
        }
      }
    } catch (IOException e) {
      this.close(parser);
      throw new ConnectionException(e.getMessage(), 17);
    }

    this.close(parser);
    // The check runs after close, so the connection is already released when this throws.
    if (this.hasError()) {
      // look up the error message
      String errorString = (String)results.get("errorMessage");
      if (errorString == null) {
        errorString = "server threw error";
      }
      throw new ServerErrorException(errorString, 2);
    }

    return list;
  }

  private XmlParser openConnection(String filename) throws IOException, ProcessingException, ConnectionException, HttpStatusException {
    results.remove("errorMessage");
    connection = new HttpRequest(filename);
    return connection.execute();
  }

    private boolean hasError() {
        return results.containsKey("errorMessage");
    }

  /**
   * Transcribes values to set a list of fields, used in parsing out
   * fields from a url location.
   * @param filename the String form of the url from which to transcribe
   * @param fields the String array of the field values to transcribe
   * @return a <code>Hashtable</code> that contains the field values
   * @throws ProcessingException
   * @throws ServerErrorException
   * @throws ConnectionException
   * @throws HttpStatusException
   * @throws java.io.IOException
   */
  public final Hashtable requestFields(String filename, String[] fields) throws IOException, ProcessingException, ServerErrorException, ConnectionException, HttpStatusException {

    // open the parser
    parser = openConnection(filename);

    // Unlike requestList, a missing parser yields null here rather than an empty result.
    if (parser == null) {
      return null;
    }

    // a boolean that is flipped to true once
    // we discover that any of the tags matches from fields
    boolean found = false;

    // event loop: runs until the parser returns 1,
    // the tags read on a 2 are stored
    int event = 2;
    while (event != 1) {
      event = parser.nextEvent();
      // The name is read for every event but used only on event 2.
      String tagname = parser.getName();
      if (event == 2) {
        // Reset for each tag. If fields lists the same name twice, the text is appended to that
        // Vector twice.
        found = false;
        for (int i = 0; i < fields.length; i++) {
          if (fields[i] == null) {
            continue;
          }
          if (fields[i].equals(tagname)) {
            // check to see if the tagname is already in the hashtable
            // and if this is the case, we collect multiple values
            // under the vector
            Vector values = (Vector)results.get(fields[i]);
            if (values == null) {
              // instantiate values
              values = new Vector();
              // put the values in the hashtable
              results.put(fields[i], values);
            }
            // then add the value
            values.addElement(parser.getText());
            found = true;
          }
        }
        if (!found) {
          // Tags not listed in fields are stored as plain Strings, and a later tag with the same
          // name replaces them.
          results.put(tagname, parser.getText());
          }
      }
    }

    this.close(parser);

    if (this.hasError()) {
      // look up the error message
      String errorString = (String)results.get("errorMessage");
      if (errorString == null) {
        errorString = "server threw error";
      }
      // Code 4 marks a server error from requestFields; requestList uses 2.
      throw new ServerErrorException(errorString, 4);
    } else {
      return results;
    }
  }
}
