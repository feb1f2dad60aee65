/*
 * Abstract base for the app's screens. It holds the menu label and command vectors that subclasses
 * fill, the MobiViewer that hosts the screen, and shared labels read from Resources. onCommand
 * handles the numeric command codes common to screens. Most codes put a "next" value into the
 * viewer's params and start a new Thread on the viewer; code 5 instead rebuilds a ListPage from
 * the viewer's history stacks. pushState adds to history and historyTypes and openPage adds to
 * historyIndexes, and code 5 pops all three together so they stay in step. handleError turns an
 * exception into a message shown through the viewer.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

import mobi.calrero.MobiHelper;
import mobi.calrero.MobiViewer;

public abstract class PageScreen{
	
	static {
		// The return values are discarded, so these calls matter only for whatever
		// Resources.getString does internally.
		Resources.getString("submit");
		Resources.getString("main_menu");
		Resources.getString("email");
		Resources.getString("sms");
		Resources.getString("send");
		Resources.getString("selecttext");
		Resources.getString("copytext");
		Resources.getString("cleartext");
	}
	
	/** Commands in common with all screens. */
	public static final String backLabel = Resources.getString("back");
	public static final String homeLabel = Resources.getString("title_home");
	public static final String exitLabel = Resources.getString("exit");
	public static final String deleteLabel = Resources.getString("delete");
	public static final String friendLabel = Resources.getString("friend");
	/**
	 * Read only by addSearchCommand, which pairs it with command code 21.
	 */
	private static String searchLabel = Resources.getString("search");
	public static final String bookmarksLabel= Resources.getString("bookmarks");
   	public static final String aboutLabel = Resources.getString("about");
	public static final String helpLabel = Resources.getString("help");
	
	/** State Identifiers */
	public static byte sessionState = 0; // this is a session state  
	/**
	 * Parallel vectors: the label at each index belongs to the command code string at the same
	 * index, so they must be added to and cleared together.
	 */
	public Vector menuLabels, menuCommands;
	public MobiViewer viewer;
   
	/** These are in parallel with the mode constants. */ 
	public static final String pageNames[] = { "",
			"mainPage1.mobi",
			"subjectsMain.mobi",
			"categories.mobi",
			"record.mobi",
			"names.mobi",
			"help.mobi",
			"about.mobi",
			"search.mobi",
			"bookmarks.mobi",
			"mail.mobi",
			"bookmark.mobi",
			"mainPage2.mobi",
			"mainPage3.mobi",
	};
	
	/**
	 * Page type code. Subclasses may return it from getPageType, and openPage clears the viewer
	 * history first when it is 1.
	 */
	public byte mode;
	/**
	 * Set to true by back navigation and by openPage.
	 */
	public static boolean pageChanged;
	
	/** Screen-relative information. */
	boolean busy;
	/**
	 * Shared by all screens; openPage calls goBack on it for unknown page codes.
	 */
	public static ListScreen navigator;
	public static FormScreen formScreen;
	boolean closed;
	public byte subState;
	public boolean reloading;
	
	protected PageScreen() {
        menuLabels = new Vector();
        menuCommands = new Vector();
		mode = 0;
		busy = false;
		closed = false;
		subState = 0;
		reloading = false;
	
	}
	
	/** Sets the viewer that hosts this screen. */
	public final void setViewer(MobiViewer viewer) {
		this.viewer = viewer;
	}
	
	public abstract String[] getExtraParams();

	/**
	 * Leaves the search entry off the two search pages; code 21 makes onCommand set next to
	 * searchData.mobi.
	 */
	final void addSearchCommand() {	
      if (!getPageName().equals("searchData.mobi") && !getPageName().equals("searchTitles.mobi")) {
  		menuLabels.addElement(searchLabel);
  		menuCommands.addElement(Integer.toString(21));   
        }  
	}
		
	/** Handles an exception, setting a user-visible error message. */
	public final void handleError(Exception e) {
		// For an ErrorCodeException with code 42 the suffix is " (#42) ", appended to whichever
		// message is chosen below; other exception types get an empty suffix.
		String errorSuffix = "";
		
		if (e instanceof ErrorCodeException) {
			errorSuffix = new StringBuffer()
			.append(" (#")
			.append(((ErrorCodeException)e).code)
			.append(") ").toString();
		}

        // RecordScreen.showScreen reads this flag to stop after a failed load and then clears it.
        hasError = true;
		// ConnectionNotFoundException is an IOException, so it is excluded here to reach its own
		// branch further down.
		if (e instanceof IOException && !(e instanceof ConnectionNotFoundException)) {
			showMessage(Resources.getString("unable_to_connect") + errorSuffix);
		} else if (e instanceof ConnectionException) {
			showMessage(Resources.getString("unable_to_connect") + errorSuffix);
		} else if (e instanceof ProcessingException) {
			showMessage(Resources.getString("unable_to_process") + errorSuffix);
		} else if (e instanceof BadResponseException) {
			showMessage(Resources.getString("bad_response") + errorSuffix);
		} else if (e instanceof HttpStatusException) {
			String message;
			switch (((HttpStatusException)e).responseCode) {
			case HttpConnection.HTTP_INTERNAL_ERROR:
				message = Resources.getString("unable_to_process");
				break;
			case HttpConnection.HTTP_UNAVAILABLE:
				message = Resources.getString("http_unavilable");
				break;
			case HttpConnection.HTTP_GATEWAY_TIMEOUT:
				message = Resources.getString("http_gateway_time_out");
				break;
			case HttpConnection.HTTP_UNAUTHORIZED:
				message = Resources.getString("http_unauthorized");
				break;
			case HttpConnection.HTTP_FORBIDDEN:
				message = Resources.getString("http_forbidden");
				break;
			case HttpConnection.HTTP_NOT_FOUND:
				message = Resources.getString("http_not_found");
				break;
			case HttpConnection.HTTP_BAD_REQUEST:
				message = Resources.getString("http_bad_request");
				break;
			default:
				message = Resources.getString("unable_to_connect");
			}
			// The status code is appended in parentheses, e.g. 404 gives the not-found text
			// followed by "(404)", then the suffix.
			message = message + "(" + ((HttpStatusException)e).responseCode + ")";    
			showMessage(message + errorSuffix);

		} else if (e instanceof ServerErrorException) {
			// The server's own message is shown as-is.
			showMessage(e.getMessage() + errorSuffix);
		} else if (e instanceof ServerTimeoutException) {
			showMessage(Resources.getString("server_time_out") + errorSuffix);
		} else if (e instanceof SecurityException) {
            // Page type 1 gets the security message and other types the connect message; this
            // branch and the next add no error-code suffix.
            MobiHelper.drmPending = true;
            if (getPageType() == 1) {
			      showMessage(Resources.getString("security_error"));
            } else {
                  showMessage(Resources.getString("unable_to_connect"));
            } 
		} else if (e instanceof ConnectionNotFoundException) {
           MobiHelper.drmPending = true;
			showMessage(Resources.getString("TCP_error") +", Error:"+ e );
		} else {
			showMessage(Resources.getString("unknown_error"));
		}
	}
	
	/**
	 * Messages are shown by navigating the viewer to the text.
	 */
	private void showMessage(String message) {
		viewer.navigateTo(message);
	}
	
	boolean hasError;
	
	/** This captures the common commands related to navigation and history. */
	public void onCommand(int command) {
      	   
          // Navigation codes set "next" and start a Thread on the viewer, so loading happens
          // asynchronously and this method returns at once.
          if (command == 12) {
			viewer.getParams().put("next", "titles.mobi");
			Thread t = new Thread(viewer);
			t.start();
			return;
			
			// end of main page
		}
	      else if (command == 5) {
		 	// Back. A search-results marker on top of history is dropped and the normal pop
		 	// continues; if RecordScreen still has record history, back is delegated to it.
		 	if (AppState.cache == null) 
				  setProgress(false,true);		

			if (viewer.history.lastElement() == "searchDataResults.mobi") {
				viewer.history.removeElementAt(viewer.history.size() - 1);			
			} else  if (RecordScreen.history != null && RecordScreen.history.size() > 0) {
				// A fresh RecordScreen in mode 4 on this viewer handles back from RecordScreen's
				// static history.
				RecordScreen rscreen  = new RecordScreen((byte) 4);
				rscreen.viewer = viewer;
				rscreen.onCommand(command);
			   return;
			} 
			viewer.popRecord();
			
			// The remaining top of history is a params table saved by pushState, and it becomes
			// the viewer's params again.
			Hashtable oldParams = (Hashtable) viewer.history.lastElement();
			viewer.setParams(oldParams);
			
			// historyTypes and historyIndexes hold strings parallel to history; their tops give
			// the type and list offset of the ListPage to rebuild.
			byte nextType = Byte.parseByte((String) viewer.historyTypes.lastElement());
		    viewer.history.removeElementAt(viewer.history.size() - 1);
			ListPage screen = new ListPage(nextType, Integer.parseInt((String)viewer.historyIndexes.lastElement()));
			viewer.historyTypes.removeElementAt(viewer.historyTypes.size() - 1);	
			viewer.historyIndexes.removeElementAt(viewer.historyIndexes.size() - 1);			   
			// Type 9 reloads its records; any other type loads data from the restored params.
			switch (nextType) {
			case 9:
				screen.viewer = viewer;
				screen.loadRecords();
				break;
			   default:				
				screen.loadData(viewer.getParams());
					break;
			}
			pageChanged = true;
			screen.showItems();
			return; 	
		}
		else if (command == 10) {
			// Home: params come from the first history entry, all three history vectors are
			// emptied, and the main list page (type 1, offset 0) is rebuilt.
			ListScreen.scrollOffset = 0;

			if ( AppState.cache == null) 
				setProgress(false,true);

			viewer.setParams((Hashtable) viewer.history.firstElement());
			viewer.history.removeAllElements();
			viewer.historyTypes.removeAllElements();
			viewer.historyIndexes.removeAllElements();
			
			ListPage screen = new ListPage((byte) 1,0);
			screen.loadData(viewer.getParams());
			screen.showItems();
      ListPage.resetMainPageIndex();

			return; 	
		}
		else if (command == 13) {
			viewer.exit();
			return;
		}
		// end of navigation
		else if (command == 21) {
			viewer.getParams().put("next", "searchData.mobi");
			Thread t = new Thread(viewer);
			t.start();
			return;
		}
		// end of search
		else if (command == 25) {
			// Bookmarks shows a busy indicator before the load starts.
			setProgress(true,false);
			openPage(25);	

			return;
		}
		// end of bookmarks;
		else if (command == 4) {
			openPage(4);	
			return;
		}
		// end of about
		else if (command == 3) {
			openPage(3);	
			return;
		}
		// end of help
		busy = false;
		
	}
	/**
	 * Saves params and page type with pushState and the list offset in historyIndexes so that code
	 * 5 can return here. Codes 3, 4 and 25 set next to "6", "7" and "9", the pageNames positions
	 * of help, about and bookmarks. Other codes clear busy and go back through navigator.
	 */
	private void openPage(int nextPage) {
		// From the main page the history starts fresh.
		if (mode == 1) {
			viewer.clearHistory();		   		
		}
		pageChanged = true;
		pushState();
		viewer.historyIndexes.addElement(Integer.toString(ListPage.pageOffset));		
		switch (nextPage) {
		
		case 0:
			break;
		case 2:
			viewer.getParams().put("next", "titlesDrmFormatted.mobi");
			break;
		case 3:
			viewer.getParams().put("next", Integer.toString(6));
			break;
		case 4:
			viewer.getParams().put("next", Integer.toString(7));
			break;
		case 25:
			viewer.getParams().put("next", Integer.toString(9));	
			break;
		default:
			busy = false;
			navigator.goBack();
			return;
		}
		Thread t = new Thread(viewer);
		t.start();
		return;	
	}
	
	/**
	 * Default does nothing; RecordScreen forwards events to onCommand.
	 */
	public void onEvent(int type) {
	}
	
	/** Run a thread but wait until it's done (or for a time out). */
	static boolean runWithTimeout(Runnable r) {
		// Polls once per second. seconds is counted before the check, so with loadTimeout N it
		// gives up after N-1 sleeps. If N is 0 or less it never times out. On timeout the thread
		// is left running and false is returned.
		Thread t = new Thread(r);
		t.start();
		
		int seconds = 0 ;
		while (t.isAlive()) {
			seconds++;
			
			if (seconds == MobiHelper.loadTimeout) {
				return false;
			} 
			try{ 
				Thread.sleep(1000L);			
			} catch (InterruptedException e) {};		
		}
		// Reached only when the thread finished before the limit.
		return true;
	}	

	public abstract void showScreen();
	
	public abstract void onPause();
	
	public final void resetBusy(boolean refreshScreen) {
	     busy = false;
	}

	public abstract void setProgress(boolean indicateBusy, boolean simple) ;
	
	public abstract boolean isClosed();
	public abstract String getTitle();
	public abstract void restart();

	
	/**
	 * Maps a page name to the code string used as "next": "record.mobi" gives "4", null gives "2",
	 * and an unlisted name gives an empty string.
	 */
	public static String pageIndex(String prefix) {
		String index = "";
		if (prefix != null) {
			if (prefix.equals("subjectsMain.mobi")) {
				index = Integer.toString(2);
			} else if (prefix.equals("categories.mobi")) {
				index = Integer.toString(3);
			} else if (prefix.equals("record.mobi")) {
				index =  Integer.toString(4);
			} else if (prefix.equals("names.mobi")) {
				index =  Integer.toString(5);
			} else if (prefix.equals("searchDataResults.mobi")) {
				index =  Integer.toString(8);
			} else if (prefix.equals("mainPage1.mobi")) {
				index =  Integer.toString(1);
			} else if (prefix.equals("mail.mobi")) {
				index =  Integer.toString(10);
			}
			
		} else {
			index = Integer.toString(2);
		}
		return index;
	}
	
	public abstract String getPageName();
	public abstract byte getPageType();
	
	/** Save the parameter set so we can get back to current page. */
	final void pushState() {					

		// The copy is a new table, so later puts and removes on the viewer's params don't change
		// the saved entry; the values themselves are shared.
		Hashtable params = new Hashtable();
		Enumeration keys = viewer.getParams().keys();
		Object aKey = null;
		while (keys.hasMoreElements()) {
			aKey = keys.nextElement();
			params.put(aKey, viewer.getParams().get(aKey));

		}
	
		params.put("midp", viewer);
		
		viewer.history.addElement(params);
		// Stored as a string; back navigation parses it with Byte.parseByte.
		viewer.historyTypes.addElement(Integer.toString(getPageType()));		
	}

	public abstract Integer getNextRecordId();
	
	public abstract void onAction(int action);
	
} /* End PageScreen */
