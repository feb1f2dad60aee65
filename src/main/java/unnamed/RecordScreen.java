/*
 * Shows a single record in the shared FormScreen and handles its menu commands. run loads the
 * record: it uses data already in the viewer params, or builds a page URL with MobiHelper and
 * fetches it with XmlRequest, then wraps the params in Markers. showScreen runs it under
 * runWithTimeout, builds the menu, and creates or updates the static FormScreen. In mode 10, run
 * instead sends the mail request and reports the result in the form's status. Moving from record
 * to record keeps a static stack of ItemData snapshots, pushed by pushHistory (capped at 15) and
 * restored by popState, which steps the viewer's iteration parameter back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

import mobi.calrero.MobiHelper;

public final class RecordScreen extends PageScreen implements Runnable {
	/**
	 * Stack of ItemData snapshots; null or empty means no record history, which PageScreen's back
	 * handling checks.
	 */
	public static Vector history;      
	private String subjectId, categoryId, pageTitle;
	/**
	 * Last iteration parameter seen by pushHistory; decrementIteration falls back to it when the
	 * parameter is not a number.
	 */
	private static String lastIteration;
	private String data;
	private String currentPage = "";        
	private Markers results;        
	private String[] titles = null ; 
	/**
	 * popState sets this so the next run keeps the restored snapshot instead of fetching.
	 */
	private byte restoring = 0;     /* flag indicating we're restoring from history */
	
	String recordId;
	private String[][] extraData = null;   
	   
	/**
	 * Set to true just before showScreen starts a page load through results, and back to false
	 * once run has built new results.
	 */
	public static boolean refreshing= false; 
   Integer nextRecordId;
   

	public final String[] getExtraParams() {
		return null;
	}
	
	public RecordScreen(byte mode) {
		this.mode = mode;
	}

	/**
	 * Keeps the text after the first comma of the auto_drm resource: "a,b" stores "b", and with no
	 * comma indexOf gives -1, so the whole string is kept.
	 */
	private String saveBookmark() {
		String status=null;
		BookmarkStore store = null;
		String drmUrl = Resources.lookup("auto_drm");
		drmUrl = drmUrl.substring(drmUrl.indexOf(",")+1,drmUrl.length());		
		String recordId = viewer.getParams().get("recordId").toString();
		try {
			store = new BookmarkStore();
			Vector v = store.getBookmarks();
			// A name already used by a stored bookmark is rejected before adding; the finally
			// block closes the store on every path, including that early return.
			for(int i=0 ;i<v.size(); i++){
				StoredRecord r = (StoredRecord) v.elementAt(i);
				if(r.getName().equals(formScreen.getText())){
					busy = false;
					return "Bookmark name already exist.";
				}
			}
			store.add(drmUrl,recordId,formScreen.getText());
			status = "Bookmarked Successfully";
		} catch(RecordStoreFullException e) {
			status = "RecordStore Full.";
		} catch(Exception e) {
			status = "Bookmarked failed";
		} finally {
			if(store!=null)
				store.close();
		}
		return status;
	}

	public final void run() {
		// Mode 10 is the mail send, started on its own thread by commands 17 and 18.
		switch(mode) {  
		case 10: 
			viewer.getParams().put("subject", viewer.getParams().get("pageTitle"));
			String url = MobiHelper.buildPageUrl("mail.mobi", viewer);
			XmlRequest r = new XmlRequest();
			try {
				// A ServerErrorException is swallowed so that the results' errorMessage decides
				// the status; other failures go to handleError and mode reverts to 4.
				r.requestList(url, null);
			} catch (ServerErrorException e) { 
			} catch (Exception e) {
				handleError(e);
				mode =  4;
				return;
			}     

			if (r.getResults().get("errorMessage") != null) {          
				formScreen.setStatus("Email not sent");                  	  
			} else {
				formScreen.setStatus("Email sent"); 
			}
			// Back to mode 4 so onCommand stops ignoring commands, as it returns early while mode
			// is 10.
			mode =  4;
			busy = false;
			FormScreen.dirty = false;
			formScreen.refresh();
			break;			 

		default:
			// A failed load earlier in this cycle stops further work.
			if (hasError) {
				return;
			} 
			/* Check for restore rather than dropping the data */
			if  (restoring == 1) {
				// Pending data is dropped and nothing is fetched, so the fields restored by
				// popState are shown; the flag is cleared so the next run loads normally.
				data = null;
				restoring = 0;
				return;
			}
			String nextPage;
			// next must parse as an int here: "7" selects about.mobi, "6" help.mobi, and any other
			// number record.mobi.
			if (7 == Integer.parseInt((String) viewer.getParams().get("next")))  {
				nextPage = "about.mobi";
			} else if (6 == Integer.parseInt((String) viewer.getParams().get("next")))  {
				nextPage = "help.mobi";
			} else {
				nextPage = "record.mobi";
			}
			currentPage = nextPage;
			
			// Data already held means nothing needs fetching.
			if (data != null) {
				return;
			}
			// The backToRecord marker is consumed; a "record.mobi" marker on top of the viewer
			// history is dropped and the previous snapshot restored.
			if (viewer.getParams().remove("backToRecord") != null) {
				if (viewer.getHistory().lastElement().equals("record.mobi"))  {
					viewer.getHistory().removeElementAt(viewer.getHistory().size() - 1);
				}
				popState();
				return;
			}
			// Data supplied in params is used without a request; nextRecordId and recordId are
			// moved out of params into fields.
			if (viewer.getParams().get("data") != null) {
				data = (String) viewer.getParams().get("data");

				Object temp;
				if ((temp = viewer.getParams().remove("nextRecordId")) != null) {
					nextRecordId = Integer.valueOf(temp.toString());
				} 
				
				recordId = (String) viewer.getParams().remove("recordId");
				refreshing = false;
				results = new Markers(viewer.getParams());
				return;
			} 

			/* Clear out arguments from params before fetching new data. */
			viewer.getParams().remove("title");
			// subjectId and categoryId persist in fields across runs and are put back into params
			// when no recordId is given.
			if (viewer.getParams().get("subjectId") != null) {
				subjectId = (String) viewer.getParams().get("subjectId");
			}
			if (viewer.getParams().get("categoryId") != null) {
				categoryId = (String) viewer.getParams().get("categoryId");
			}
			
			if (viewer.getParams().get("recordId") == null) {
				if (categoryId != null  && subjectId != null) {
					viewer.getParams().put("categoryId", categoryId);
					viewer.getParams().put("subjectId", subjectId);		
				}
			}
			// Removed before the URL is built from the params.
			viewer.getParams().remove("subjectsMain");
			viewer.getParams().remove("subject");
			url = MobiHelper.buildPageUrl(nextPage, viewer);
			XmlRequest r2 = new XmlRequest();
			MobiHelper.collectGarbage();
			try { 		
				r2.requestList(url, null);
			} catch (Exception e) {
				e.printStackTrace();
				handleError(e);
				return;     
			}
			if (r2.getResults() == null) {
				return;
			}
			// The response table replaces the params wholesale; the record ids are then moved into
			// fields and Markers is built from the rest.
			viewer.setParams(r2.getResults());	  
			Object temp;
			if ((temp = viewer.getParams().remove("nextRecordId")) != null) {
				nextRecordId = Integer.valueOf(temp.toString());
			} 
			recordId = (String) viewer.getParams().remove("recordId");
			refreshing = false;
			results = new Markers(viewer.getParams());
		}
	}

	/**
	 * Events are treated as commands.
	 */
	public final void onEvent(int type) {
		onCommand(type);
	}

	public final void onCommand(int command) {
		try {
		// The finally block clears busy on every exit, so this guard only rejects calls made while
		// another onCommand call is still running.
		if (busy) return;
		busy = true;

		// Commands are ignored while mail is being sent.
		if (mode == 10) {

			return;
		}

		// Next record: a "record.mobi" marker is pushed onto the viewer history; with no next
		// record the form is told to close.
		if (command == 1 || command == 0) {
			viewer.getHistory().addElement("record.mobi");
			if (nextRecordId == null) {
			formScreen.closing=true;
			formScreen.refresh();
			return;
			}		
			setProgress(true, false);
			openRecord(nextRecordId);
			return;
	
			// end of next
			} else if (command == 5) {
			// Cleared because showScreen appends the menu again.
			menuLabels.removeAllElements();
			menuCommands.removeAllElements();
			if (AppState.cache == null && formScreen != null
					) 
				setProgress(false,true);

			// Back from search results is delegated to PageScreen. With record history, the
			// snapshot is restored and showScreen's run skips the fetch because popState set
			// restoring. Otherwise record history is dropped and PageScreen handles it.
			if (null !=  viewer.getHistory() && viewer.getHistory().size() != 0
					&& "searchDataResults.mobi".equals(viewer.getHistory().lastElement())) {
				viewer.getParams().put("next", "searchDataResults.mobi");
				super.onCommand(command);
				return;
			} else if (history != null && history.size() > 0) {
				viewer.popRecord();
				popState(); 
			showScreen();     
			busy=false;			
			return;		
			} else {
				history = null;
				super.onCommand(command);
				return;
			}
		}else  if (command == 10) {
			// Home discards record history before PageScreen resets the viewer history.
			history = null;
			super.onCommand(command);
			return;
		}
		else if (command == 12) {
			history = null;
			viewer.getParams().put("next", "mainPage1.mobi");
			Thread t = new Thread(viewer);
			t.start();
			return;
			// end of main page
		} else if (command == 14) {
			// The form text is the bookmark name and must be at least 2 characters.
			if (isSearchTooShort()) {
				return;
			}
			viewer.getParams().put("title",pageTitle);
			viewer.getParams().put("recordId", recordId);
			viewer.getParams().put("next", Integer.toString(11));		
			formScreen.setStatus(saveBookmark());
			formScreen.refresh();
			return;
			
		}else if( command== 15){
			handleListAction();	
			return;
		} else if (command == 18 || command == 17 ) {
			if (isSearchTooShort()) {
				return;
			}
			viewer.getParams().put("address", formScreen.getText());
			viewer.getParams().put("next", Integer.toString(10));
			mode = 10;
			Thread t = new Thread(this);
			t.start();
			return;	
		} else if (command == 19) {
			if (isSearchTooShort()) {
				return;
			}
			// The snapshot is saved first so that returning from the editor comes back to this
			// record.
			this.pushHistory();
			viewer.getParams().put("data", formScreen.formData);
			viewer.getParams().put("splitId",viewer.getParams().get("splitId"));	
			viewer.getParams().put("next","editor.mobi");
			viewer.getParams().put("title",pageTitle);
			viewer.getParams().put("recordId", recordId);
			Thread t = new Thread(viewer);
			t.start();
			return;
		}
		else if (command == 21) {
			// Search needs at least 2 characters; next becomes "8" through pageIndex. Shorter text
			// falls through to the finally block.
			if (!isSearchTooShort()) {
			pushHistory();	          	
			viewer.fallbackScreen = formScreen;
			viewer.getParams().put("search",formScreen.getText());		  
			viewer.getParams().put("searchType", "name"); 
			viewer.getParams().put("next", pageIndex("searchDataResults.mobi"));
			Thread t = new Thread(viewer);
			t.start();
			return;
			}		
		} else if (command == 13) {
			// Marks the screen closed with subState 2 and lets the form redraw.
			closed = true;
			subState = 2;
			formScreen.refresh();
			return;
		} else {
			// Any other code goes to PageScreen with title, recordId and a bookmark page as next.
			viewer.getParams().put("title",pageTitle);
			viewer.getParams().put("recordId", recordId);
			viewer.getParams().put("next", "bookmark.mobi");		
			super.onCommand(command);
			return;
		}
	} finally {
     busy = false;
	}
	}
	
	/**
	 * Text is trimmed first, so " a " has length 1 and is rejected with the min_search status.
	 */
	private boolean isSearchTooShort() {
		if (formScreen.getText().trim().length() < 2) {
			formScreen.setStatus(Resources.getString("min_search"));
			busy=false;
			formScreen.refresh();
			return true;
		}
		return false;
	}
	/**
	 * Action 1 loads the page at the selected index; action 4 opens the record whose id string is
	 * at the selected index of results.items; action 5 selects the form's position. Actions 1 and
	 * 4 are reset to 0 before they run.
	 */
	public final void handleListAction(){
		int action = formScreen.getAction();
		
		if (action == 1) {
		formScreen.setAction(0);
			results.loadPage(formScreen.selectedIndex, this);		
			return;
		} else if (action == 4){
			formScreen.setAction(0);
			openRecord (new Integer(Integer.parseInt((String) results.items.elementAt( getSelectedIndex() ))));
			return;		
		} else if (action == 5) {
	 	int pos = formScreen.getSelection();
			formScreen.select(pos);
			return;
		}
	}
	
	public final void showImage(Image image) {
		ImageScreen screen = new ImageScreen(image, this, formScreen);
		viewer.getDisplay().setCurrent(screen);
	}
	
	/**
	 * Restores every field from the top snapshot and then removes it; history must not be empty.
	 */
	private void popState() {        
		/* Restore from history */
		ItemData state = (ItemData) history.lastElement();
		titles = state.names;
		results = state.results;
		pageTitle = state.label;
		nextRecordId = state.nextRecordId;
		recordId =  state.recordId;
		extraData = state.table;
		String iteration =  decrementIteration((String) viewer.getParams().get("iteration"));
		viewer.getParams().put("iteration", iteration);
		restoring = 1;    
		history.removeElementAt(history.size() - 1);    
	}


	/**
	 * "3" becomes "2"; null gives ""; a non-number gives lastIteration, or "" if none was seen.
	 */
	private static String decrementIteration(String oldIteration) {
		String iteration = "";
		if (oldIteration == null) {
			return "";
		}
		try {

			int ndx = Integer.parseInt(oldIteration);
			iteration = Integer.toString(ndx - 1);
		} catch (NumberFormatException e) {
			if (lastIteration != null) {
				iteration = lastIteration;
			} 

		}
		return iteration;
	}

	public final void showScreen() {  

		// run() is executed with the timeout unless reloading. A timeout is reported as
		// ServerTimeoutException, shown as the server time-out message.
		if (!reloading && !runWithTimeout(this))  {
			handleError(new ServerTimeoutException(1));
		}

		// The error is consumed here, and busy is cleared so that the next command is accepted.
		if (hasError) {
			busy = false;
			hasError = false;
			return;
		}

		AppState.pageLoading = false;

		// Modes 10 and 11 build no screen here.
		if (mode == 10 || mode == 11) {
			return;
		}


		if (data == null) {
			data = (String) viewer.getParams().get("data");
		}

		if (pageTitle  == null) {
			pageTitle = (String) viewer.getParams().get("pageTitle");
		}

		// Modes 6 and 7 replace any loaded title with the help or about label.
		switch (mode) {
		case 6:
			pageTitle = Resources.getString("help");
			break;
		case 7:
			pageTitle = Resources.getString("about");
			break;
		}

		// Bookmark, home and friend appear only on record pages; search and exit appear on every
		// page except about and help.
		if (!currentPage.equals("about.mobi") && !currentPage.equals("help.mobi") && !currentPage.equals("titlesDrmFormatted.mobi")) {
			menuLabels.addElement(Resources.getString("bookmark"));
			menuCommands.addElement(Integer.toString(14));
			menuLabels.addElement(homeLabel);
			menuCommands.addElement(Integer.toString(10));
			menuLabels.addElement(friendLabel);
			menuCommands.addElement(Integer.toString(17));
		}
		
		if (!currentPage.equals("about.mobi") && !currentPage.equals("help.mobi")) {
			addSearchCommand();
			menuLabels.addElement(Resources.getString("exit"));
			menuCommands.addElement(Integer.toString(13));
		}
		viewer.getParams().remove("data");   
		// First load with list items: the form is discarded and a page load is started through
		// results, and this call sets nothing on the display.
		if (titles == null && (data == null || data.trim().equals(""))) { //i.e first time
			if (null != results.getItems()) {				
				formScreen = null;  // we want a new form and new ListScreen     
				refreshing = true;
				results.loadPage(0, this);
				return;      
			}
		}

		try {
			// formScreen is static and shared; it is created when null, which happens after a
			// first load or a restart, and otherwise updated in place.
			if (formScreen == null) {
				formScreen = new FormScreen(data, results,
						this, pageTitle, titles);
			} else {
				formScreen.update(data, results,
						this, pageTitle, titles);
			}

			// A pending action 1 is applied once and then cleared.
			if (AppState.pendingAction == 1) {
				formScreen.apply();
				AppState.pendingAction = 0;
			} 

		} catch (Throwable t) {
			t.printStackTrace();
		}
		AppState.pendingList = null;
		viewer.getDisplay().setCurrent(formScreen);  
		return;   
	}

	/** Save the current record state so I can come back to it. */
	private void pushHistory() {
		// Created on first use; the form's state is stored so that it can be restored later.
		if (history == null) {
			history = new Vector();
		}
		if (formScreen != null) {
			formScreen.storeState();
		} 
		ItemData keeper = new ItemData(titles, results,
				pageTitle, nextRecordId, recordId, extraData);

		history.addElement(keeper);

		// Capped at 15 snapshots: a 16th push drops the oldest.
		if (history.size() > 15) {
			history.removeElementAt(0);
		}

		Object temp;

		if ((temp = viewer.getParams().get("iteration")) != null) {

			lastIteration = temp.toString();


		} 

	}
	/**
	 * next "4" is record.mobi in pageNames; the snapshot is pushed before the thread starts so
	 * that back returns here.
	 */
	private void openRecord(Integer recordId) {
		viewer.getParams().remove("title");
		viewer.getParams().put("recordId", recordId.toString());      
		viewer.getParams().put("next", Integer.toString(4));      
		pushHistory(); /* Set up so return goes to this point */
		Thread t = new Thread(viewer);
		t.start();
	}

	public final String getPageName() {
		return "record.mobi";
	}

	/**
	 * 0 when no form exists.
	 */
	public static int getSelectedIndex() {
		if (formScreen == null) {
			return 0;
		}
		return formScreen.selectedIndex;
	}    

	public final void setTitles(String[] titles) {
		this.titles = titles;
	}

	public final String[][] getExtraData() {
		return extraData;
	}

	public final void setExtraData(String[][] extraData) {
		this.extraData = extraData;    
	}

	/**
	 * The page type is the mode, which handleError compares with 1 for security errors.
	 */
	public final byte getPageType() {
		return mode;
	}    

   

	public final boolean isClosed() {
		return closed;
	}

	public final String getTitle() {
		return "";
	}

	/**
	 * With reloading set, showScreen skips run and builds a new form from the fields already
	 * loaded.
	 */
	public final void restart() {
        closed = false;
      	AppState.refreshRequested=true;
      	reloading=true;
        formScreen = null;
        subState = 0;
        showScreen();      
	}

	public final void setProgress(boolean indicateBusy,  boolean simple) {
		if (formScreen != null) {
			formScreen.setProgress(indicateBusy,simple);
		}
	}

	/**
	 * Sets reloading so that the next showScreen does not fetch again.
	 */
	public final void onPause() {
    	closed =false;
        AppState.refreshRequested = true;
		reloading = true;	
		subState = 0;
		if (navigator != null) {
			navigator.reset();
		}
	}

	/**
	 * Rebuilds the results from a given parameter table.
	 */
	public final void restoreResults(Hashtable params) {
		results = new Markers(params);		
	}

	public final void onAction(int action) {		
	}

	public final Integer getNextRecordId() {
		return nextRecordId;
	}

}
