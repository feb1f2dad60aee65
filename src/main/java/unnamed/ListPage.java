/*
 * Shows server lists or stored bookmarks on a paged ListScreen, nine entries per page with a tenth
 * "More..." row. showScreen starts a timed load through run(). For mode 9, run reads bookmarks.
 * Otherwise it requests fields from the server and then stores an update notice, opens a
 * RecordScreen, or fills itemIds and names through loadData; showItems then builds the visible
 * page. onEvent turns a selected row into request parameters and starts the viewer on a new
 * thread. The static pageOffset and pageIndex are shared by all instances; after showItems,
 * pageOffset points just past the last entry shown.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import mobi.calrero.MobiHelper;
import mobi.calrero.MobiViewer;

public final class ListPage extends PageScreen implements Runnable {

    /**
     * Server ids that line up with names, so the same position in both arrays describes one entry.
     */
    private String[] itemIds = null;
    private String[] names = null;

    /**
     * Set when a mode 2 response lists names instead of subjects, so a selection then sends
     * recordId rather than subjectId.
     */
    private boolean recordMode = false;
    /**
     * Set in mode 3 when the viewer's parameters contain names, so a selection then sends nameId
     * rather than categoryId.
     */
    private boolean nameMode = false;
    /**
     * Index into names where the page starts before showItems runs, and just past its last entry
     * afterwards; being static, it survives moving between screens.
     */
    public static int pageOffset = 0;
    /**
     * Zero-based number of the page shown; a row index plus pageIndex * 9 gives the position in
     * names or records.
     */
    private static int pageIndex = 0;
    /**
     * Set before paging so the next showScreen redraws from the names already held instead of
     * starting a new load; showScreen clears it.
     */
    private boolean pendingRefresh = false;
    /**
     * True once a response carries nextList "true"; an extra row after the last name then leads on
     * to the next main page.
     */
    private boolean hasNextList = false;
    /**
     * The response that carried an update key, kept for getTitle.
     */
    private Hashtable updateData = null;

    /**
     * Which main page (1, 2 or 3) the next row leads from; static, and reset by
     * resetMainPageIndex.
     */
    private static byte mainPage = 1;

    /**
     * Bookmarks loaded in mode 9, in the same order as names, so a row position selects the
     * matching StoredRecord.
     */
    private Vector records = new Vector();

    /**
     * Rounds pageNumber down to the start of its page of nine and steps back a page when it is an
     * exact multiple: 20 gives offset 18 and index 2, 18 gives 9 and index 1, and anything up to 9
     * gives 0.
     */
    public ListPage(final byte mode, final int pageNumber) {
        this.mode = mode;
        if (pageNumber - 9 <= 0) {
            pageOffset = 0;
        } else if (pageNumber % 9 != 0) {
            pageOffset = pageNumber - (pageNumber % 9);
        } else {
            pageOffset = pageNumber - 9;
        }

        pageIndex = pageOffset / 9;
    }

    /**
     * Reads all bookmarks and copies their names into names in the same order as records; a
     * failure goes to handleError, and a failure before the copy leaves names unchanged.
     */
    public final void loadRecords() {
        try {
            final BookmarkStore store = new BookmarkStore();
            records = store.getBookmarks();
            store.close();

            final Vector list = new Vector();
            for (int i = 0; i < records.size(); i++) {
                list.addElement(((StoredRecord) records.elementAt(i)).getName());
            }
            names = new String[list.size()];
            list.copyInto(names);

        } catch (Exception e) {
            e.printStackTrace();
            handleError(e);
        }
    }

    public final void run() {
        // Mode 9 lists local bookmarks, so no server request is made for it.
        if (this.mode == 9) {
            loadRecords();
            return;
        }

        final String url = MobiHelper.buildIndexUrl(this.mode, this.viewer);
        Hashtable value = null;
        MobiHelper.collectGarbage();
        final XmlRequest request = new XmlRequest();
        try {
            // Response fields to collect for each mode; modes 1, 12 and 13 share the main page
            // fields, and modes not listed pass null.
            String[] extraParams = null;
            switch (mode) {
                case 1:
                case 12:
                case 13:
                    extraParams = new String[]{"page", "customCategoryId", "customCategoryName", "ids", "icons"};
                    break;
                case 2:
                    extraParams = new String[]{"subjects", "ids", "footnote", "names"};
                    break;
                case 3:
                    extraParams = new String[]{"categories", "ids", "names", "footnote"};
                    break;
                case 5:
                    extraParams = new String[]{"subs", "ids", "names", "footnote"};
                    break;
                case 8:
                    extraParams = new String[]{"ids", "names"};
                    break;
                default:
                    break;
            }
            value = request.requestFields(url, extraParams);
        } catch (Exception ex) {
            handleError(ex);
        }
        // No result, whether from an exception or from the request itself, ends the run without
        // touching the viewer's parameters.
        if (value == null) {
            return;
        }
        viewer.setParams(value);

        // An update notice replaces the list: the page is marked closed with subState 1, and
        // updateData keeps the response for getTitle.
        if (viewer.getParams().containsKey("update")) {
            updateData = value;
            closed = true;
            subState = 1;
            return;
        }

        // A response with a data key is shown as a single record on a mode 4 RecordScreen that
        // shares this viewer, not as a list.
        if (viewer.getParams().containsKey("data")) {
            final RecordScreen recordScreen = new RecordScreen((byte) 4);
            recordScreen.restoreResults(viewer.getParams());
            recordScreen.viewer = viewer;
            recordScreen.reloading = true;

            // remove takes nextRecordId out of the shared parameters as it is handed to the record
            // screen.
            final Object nextRecordId = recordScreen.viewer.getParams().remove("nextRecordId");
            if (nextRecordId != null) {
                recordScreen.nextRecordId = Integer.valueOf(nextRecordId.toString());
            }

            recordScreen.recordId = (String) recordScreen.viewer.getParams().get("recordId");

            recordScreen.showScreen();

            return;
        }

        // Only a plain list response reaches loadData.
        loadData(value);
    }

    /**
     * Going back from main pages 12 and 13 sets mainPage to 1 and 2 respectively, so the next row
     * leads on from the page returned to; mode 1 leaves mainPage as it is.
     */
    private void updateMainPage() {
        switch (mode) {
            case 1:
                break;
            case 12:
                mainPage = 1;
                break;
            case 13:
                mainPage = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Command 0 acts on the selected row, 5 pages back, and 13 and 16 close the page; other
     * commands, and 5 on the first page, go to the superclass.
     */
    public final void onCommand(final int command) {
        switch (command) {
            case 0:
                onEvent(navigator.getSelectedIndex());
                return;
            case 5:
                // Only pages past the first step back here; on the first page pageOffset is at
                // most 9 and the command falls through to the superclass.
                if (pageOffset > 9) {
                    if (AppState.dialog == null) {
                        setProgress(false, true);
                    }
                    pendingRefresh = true;
                    pageIndex--;

                    // step back to the start of the previous page of nine items
                    for (int i = 0; ; i++) {
                        // With pageOffset 27 (end of the third page) the loop stops at i = 2 and
                        // sets 9, the start of the second page; a partly filled third page ending
                        // at 20 also gives 9.
                        if ((pageOffset - (i * 9)) <= 9) {
                            pageOffset = (i - 1) * 9;
                            break;
                        }
                    }

                    showScreen();
                    return;
                }
                // Tells showItems to reset the scroll position for the list shown next.
                pageChanged = true;
                updateMainPage();
                break;
            case 13:
                // Exit (subState 2) and delete (subState 3) are only recorded on a closed page
                // here, followed by a refresh of the screen.
                closed = true;
                subState = 2;
                navigator.refresh();
                return;
            case 16:
                closed = true;
                subState = 3;
                navigator.refresh();
                return;
            default:
        }
        super.onCommand(command);
    }

    /**
     * Deletes the bookmark at the chosen row, then reloads the bookmarks and redraws the same page
     * from its start; a RecordStoreException is printed and the page is still redrawn.
     */
    public final void onAction(final int index) {
        // Row index plus nine per earlier page gives the bookmark's position: row 2 on page index
        // 1 is records element 11.
        final int pos = index + (pageIndex * 9);
        final StoredRecord record = (StoredRecord) records.elementAt(pos);
        BookmarkStore store = null;
        try {
            store = new BookmarkStore();
            store.delete(record);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                store.close();
            }
        }

        closed = false;
        subState = 0;

        // pageOffset marks the end of the shown page, so a remainder of 1 means that page held a
        // single entry, now deleted; step back a page, e.g. 10 becomes 9 with pageIndex 0.
        if (pageOffset % 9 == 1) {
            pageOffset = pageOffset - 1;
            pageIndex -= 1;
        }

        // Convert the end position to the page start: 18 gives 9, 14 gives 9, and anything up to 9
        // gives 0.
        if (pageOffset - 9 <= 0) {
            pageOffset = 0;
        } else if (pageOffset % 9 == 0) {
            pageOffset = pageOffset - 9;
        } else {
            pageOffset = pageOffset - (pageOffset % 9);
        }

        // The reload must come before showItems, which reads names from pageOffset.
        loadRecords();
        showItems();
    }

    public final void onEvent(final int index) {
        // A position past the listed rows, outside search mode, only dismisses the navigator.
        if (index >= navigator.getItemCount() && !AppState.searchMode) {
            busy = false;
            navigator.dismiss();
            return;
        } else if (index == 9 && pageOffset < names.length) {
            pendingRefresh = true;
            navigator.scrollMode = 1;
            pageIndex++;
            showScreen();
            return;
        }

        // Position in names: row 3 on page index 1 is entry 12.
        int pos = index + (pageIndex * 9);

        byte selectedValue = mode;
        // In search mode any row starts a name search (case 8), but only once the trimmed search
        // text has at least two characters.
        if (AppState.searchMode) {
            if (navigator.getSearchText().trim().length() < 2) {
                navigator.showMessage(Resources.getString("min_search"));
                busy = false;
                navigator.refresh();
                return;
            }
            selectedValue = 8;
        } else if (mode == 8) {
            selectedValue = 4;
            viewer.getParams().put("next", "record.mobi");
        }

        // Saves the current page end in the viewer's history indexes and pushes this state before
        // the parameters are replaced.
        viewer.historyIndexes.addElement(Integer.toString(pageOffset));
        pushState();
        if (RecordScreen.history != null && RecordScreen.history.size() != 0) {
            viewer.getHistory().addElement("searchDataResults.mobi");
        }

        final Hashtable values = new Hashtable();
        switch (selectedValue) {
            case 1:
            case 12:
            case 13:
                // The next row has no id (pos equals names.length), so no itemId is sent; the next
                // main page is chosen after the switch.
                if (hasNextList && pos == names.length) {
                    break;
                }
                values.put("itemId", itemIds[pos]);
                values.put("mainPage", Integer.toString(mainPage));
                break;
            case 2:
                values.put(recordMode ? "recordId" : "subjectId", itemIds[pos]);
                break;
            case 3:
                values.put(nameMode ? "nameId" : "categoryId", itemIds[pos]);
                if (viewer.getParams().containsKey("subjectId")) {
                    values.put("subjectId", viewer.getParams().get("subjectId"));
                }
                if (viewer.getParams().containsKey("categoryId")) {
                    values.put("categoryId", viewer.getParams().get("categoryId"));
                }
                break;
            case 5:
                // Sends subCategoryId when the next page is pageNames[5] and nameId otherwise,
                // copying any subject, category and subcategory ids already in the parameters.
                values.put(
                        viewer.getParams().get("next").equals(PageScreen.pageNames[5]) ?
                            "subCategoryId" :
                                "nameId",
                                itemIds[pos]);
                if (viewer.getParams().containsKey("subjectId")) {
                    values.put("subjectId", viewer.getParams().get("subjectId"));
                }
                if (viewer.getParams().containsKey("categoryId")) {
                    values.put("categoryId", viewer.getParams().get("categoryId"));
                }
                if (viewer.getParams().containsKey("subCategoryId")) {
                    values.put("subCategoryId", viewer.getParams().get("subCategoryId"));
                }
                break;
            case 4:
                values.put("recordId", itemIds[pos]);
                break;
            case 8:
                values.put("search", navigator.getSearchText());
                values.put("searchType", "name");
                viewer.getParams().put("next", "searchDataResults.mobi");
                break;
            case 9:
                // Mode 9 rows map to bookmarks, so the record id comes from the StoredRecord
                // rather than itemIds.
                final StoredRecord record = (StoredRecord) records.elementAt(pos);
                values.put("recordId", record.getRecordId());
                viewer.getParams().put("next", "record.mobi");
                break;
            default:
                break;
        }
        // The next row moves mainPage from 1 to 2 (next "12") or from 2 to 3 (next "13"); other
        // selections pass the current next page name through pageIndex.
        if (hasNextList && pos == names.length) {
            String next;
            switch (mainPage) {
                case 1:
                    mainPage = 2;
                    next = "12";
                    break;
                case 2:
                    mainPage = 3;
                    next = "13";
                    break;
                default:
                    next = null;
                    break;
            }
            values.put("next", next);
        } else {
            values.put("next", pageIndex((String) viewer.getParams().get("next")));
        }

        // The new parameters replace the old ones before the viewer runs on its own thread.
        viewer.setParams(values);
        final Thread process = new Thread(viewer);
        process.start();
    }

    public final void showScreen() {
        // The page is loaded only on a fresh entry, not during paging refreshes, reloads or while a
        // dialog is open.
        if (!reloading && !pendingRefresh && !isLoading(this) && AppState.dialog == null) {
            showPage(new ServerTimeoutException(13));
        }

        // Cleared so that a later showScreen loads again unless paging sets it first.
        pendingRefresh = false;

        // After an error, an empty ListScreen is shown only when no navigator exists yet; an
        // existing screen is left as it is.
        if (hasError) {
            if (navigator == null) {
                navigator = new ListScreen(null, this);
                viewer.getDisplay().setCurrent(navigator);
                AppState.current = null;
                MobiViewer.isRunning = true;
            }
            return;
        }

        // A closed page (update, exit or delete) always gets a new empty ListScreen, replacing any
        // existing one.
        if (closed) {
            navigator = new ListScreen(null, this);
            viewer.getDisplay().setCurrent(navigator);
            AppState.current = null;
            MobiViewer.isRunning = true;
            return;
        }

        // An empty search result switches to search mode and shows the no-results message; other
        // modes with no names yet draw nothing.
        if (mode == 8 && (names == null || names.length == 0)) {
            AppState.searchMode = true;
            viewer.navigateTo(Resources.getString("no_search_items_found"));
            return;
        } else if (names == null) {
            return;
        }

        showItems();
    }

    /**
     * Loads the page on a worker thread, and reports the given error when the load times out.
     */
    private void showPage(final ServerTimeoutException timeout) {
        // isLoading tests for exactly this value; showItems clears it once the page is on screen.
        AppState.current = this;
        if (!runWithTimeout(this)) {
            handleError(timeout);
        }
    }

    private static boolean isLoading(final ListPage page) {
        return AppState.current == page;
    }

    /**
     * Copies ids and display names from a response into itemIds and names; the field holding the
     * names depends on the mode, and for modes 3 and 5 on whether the viewer's parameters contain
     * names.
     */
    public final void loadData(final Hashtable value) {
        if (viewer == null) {
            viewer = (MobiViewer) value.get("midp");
        }

        // Only set here and never cleared in this class, so it stays true for this page after one
        // response carries nextList "true".
        if (value.get("nextList") != null &&
                value.get("nextList").equals("true")) {
            hasNextList = true;
        }

        // Without ids, both arrays keep their earlier contents.
        if (null == value.get("ids")) {
            return;
        }
        final Vector itemIdsV = (Vector) value.get("ids");
        String key = null;
        switch (mode) {
            case 2:
                key = (value.get("subjects") == null) ? "names" : "subjects";
                break;
            case 3:
                key = (viewer.getParams().containsKey("names")) ? "names" : "categories";
                nameMode = viewer.getParams().containsKey("names");
                break;
            case 5:
                key = (viewer.getParams().containsKey("names")) ? "names" : "subs";
                break;
            case 8:
                key = "names";
                break;
            case 1:
            case 12:
            case 13:
                key = "page";
                break;
            default:
                break;
        }

        final Vector namesV = (Vector) value.get(key);
        // Both arrays are sized by the id list, which keeps them index-aligned.
        final int size = itemIdsV.size();
        itemIds = new String[size];
        names = new String[size];
        itemIdsV.copyInto(itemIds);
        namesV.copyInto(names);

        if (mode == 2 && key.equals("names")) {
            recordMode = true;
        }
    }

    /**
     * Builds the rows for the page starting at pageOffset, sets the menu for the mode and shows
     * the ListScreen, leaving pageOffset just past the last name shown.
     */
    public final void showItems() {
        menuLabels.removeAllElements();
        menuCommands.removeAllElements();

        AppState.searchMode = false;

        // nine entries per page; the tenth slot holds "More..."
        final int len = (names.length > 9 + pageOffset) ? 10 : names.length - pageOffset + (hasNextList ? 1 : 0);
        // With 25 names: from offset 9 more than nine remain, so there are 10 rows; from offset 18
        // there are 7 rows, or 8 with a next row. A length of -1 gives an empty array.
        final String[] items = new String[(len == -1) ? 0 : len];

        int index = 0;

        int i = pageOffset;
        for (; i < names.length && i < (9 + pageOffset); i++) {
            items[index++] = names[i];
        }
        // From here pageOffset points past this page: paging forward continues from it, and
        // onAction and restart convert it back to the page start.
        pageOffset = i;
        // Slot 9 exists only when more than nine names remain, since len is 10 in that case.
        if (i < names.length) {
            items[9] = "More...";
        }

        if (hasNextList && i == names.length) {
            // On the last page the next label takes the last row.
            items[items.length - 1] = Resources.getString("next");
        }

        // Main pages get bookmarks (25), about (4), help (3) and exit (13), plus search on pages
        // 12 and 13; lists 2, 3, 5 and 8 get exit, search and home (10); bookmarks get delete
        // (16), exit and search only when entries exist.
        switch (mode) {
            case 1:
            case 12:
            case 13:
                menuLabels.addElement(PageScreen.bookmarksLabel);
                menuCommands.addElement(Integer.toString(25));
                menuLabels.addElement(PageScreen.aboutLabel);
                menuCommands.addElement(Integer.toString(4));
                menuLabels.addElement(PageScreen.helpLabel);
                menuCommands.addElement(Integer.toString(3));
                menuLabels.addElement(PageScreen.exitLabel);
                menuCommands.addElement(Integer.toString(13));
                if (this.mode != 1) {
                    addSearchCommand();
                }
                break;
            case 2:
            case 3:
            case 5:
            case 8:
                menuLabels.addElement(exitLabel);
                menuCommands.addElement(Integer.toString(13));
                addSearchCommand();
                menuLabels.addElement(homeLabel);
                menuCommands.addElement(Integer.toString(10));
                break;
            case 9:
                if (names == null || names.length == 0) {
                    break;
                }
                menuLabels.addElement(deleteLabel);
                menuCommands.addElement(Integer.toString(16));
                menuLabels.addElement(exitLabel);
                menuCommands.addElement(Integer.toString(13));
                addSearchCommand();
            default:
                break;
        }

        if (navigator == null) {
            navigator = new ListScreen(items, this);
        } else {
            // On a page change or while a dialog is open, mode 1 scrolls back to the top and mode
            // 12 moves the scroll position back by the number of rows.
            if (pageChanged || AppState.dialog != null) {
                switch (mode) {
                    case 1:
                        ListScreen.scrollPos = 0;
                        break;
                    case 12:
                        ListScreen.scrollPos -= items.length;
                        break;
                    default:
                        break;
                }
                pageChanged = false;
            }

            navigator.setItems(items);
            navigator.setPage(this);

            // A pending redraw request is served once and then cleared.
            if (AppState.pendingRedraw == 1) {
                navigator.redraw();
                AppState.pendingRedraw = 0;
            }
        }

        viewer.getDisplay().setCurrent(navigator);
        // Clearing AppState.current ends the loading state that isLoading checks.
        AppState.current = null;
        MobiViewer.isRunning = true;
    }

    public final String getPageName() {
        return "";
    }

    public final byte getPageType() {
        return mode;
    }

    public final String[] getExtraParams() {
        return names;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final String getTitle() {
        // updateData is only set when run received an update response, so this is null-dependent
        // before that.
        return (String) updateData.get("updateurl");
    }

    /**
     * Prepares the page to come back: reloading makes the next showScreen skip the timed load, and
     * the navigator is cleared and refreshed.
     */
    public final void onPause() {
        closed = false;
        AppState.pendingRestart = true;
        reloading = true;
        subState = 0;
        navigator.reloadNeeded = true;
        navigator.clear();
        navigator.refresh();
    }

    public final void setProgress(final boolean visible, final boolean indeterminate) {
        navigator.setProgress(visible, indeterminate);
    }

    /**
     * Redraws the current page on a new ListScreen without a new load, since reloading is set;
     * reloadNeeded is set on the old navigator before it is dropped.
     */
    public final void restart() {
        navigator.reloadNeeded = true;
        closed = false;
        AppState.pendingRestart = true;
        reloading = true;
        subState = 0;
        navigator = null;
        // pageOffset marks the end of the page shown; it is shown again from its start.
        pageOffset = pageIndex * 9;
        showScreen();
    }

    public final Integer getNextRecordId() {
        return null;
    }

    /**
     * Starts the chain of next rows from main page 1 again.
     */
    public static void resetMainPageIndex() {
        mainPage = 1;
    }

}
