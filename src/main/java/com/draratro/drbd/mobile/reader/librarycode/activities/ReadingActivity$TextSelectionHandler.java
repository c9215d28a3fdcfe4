/*
 * Connects text selection and highlight events from the reading view and the selection bar to the
 * reading activity's UI and the book's stored annotations. Selection and highlight-tap callbacks
 * pass the handler and their event data to runnables run on the UI thread. The bar actions
 * (highlight, share and the three searches) work from the selected text, locations and highlight
 * held in this handler's fields. Highlights are added and removed through the document controller.
 * The markup callbacks onHighlightAddedEvent and onHighlightRemovedEvent write those changes to
 * the book's annotations only when their persist flag is set.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareActivity;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingTextSelectionBar;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;
import com.draratro.drbd.reading2.android.interfaces.ITextSelectionEventListener;
import com.draratro.drbd.reading2.android.model.HighlightModel;
import com.draratro.drbd.reading2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Listens to three sources at once: the selection bar's buttons, markup add and remove events, and
 * text selection events.
 */
class ReadingActivity$TextSelectionHandler
	implements ReadingTextSelectionBar.OnSelectionBarPressedListener, IMarkupListener, ITextSelectionEventListener
{

	/**
	 * Holds only the owning activity; there is no selection, no pending action and no locations
	 * until a selection arrives.
	 */
	public ReadingActivity$TextSelectionHandler(ReadingActivity activity) {
		this.activity = activity;
		this.selectedText = null;
		this.pending = false;
		this.locationStart = null;
		this.locationEnd = null;
	}

	/**
	 * Selected existing highlight, or null for a plain text selection; showOverlay uses it to
	 * choose between the add and remove buttons.
	 */
	com.draratro.drbd.reading2.android.interfaces.IHighlightModel highlight;
	final ReadingActivity activity;
	String selectedText = null;
	/**
	 * True while a selection awaits an action; isDone reports its negation, and the actions below
	 * reset it to false.
	 */
	boolean pending;
	ILocationModel locationStart;
	ILocationModel locationEnd;

	/** Finds the stored highlight annotation whose start and end positions match the given locations. */
	private Annotation getHighlightFromDatabase(ILocationModel start, ILocationModel end) {
		// A missing location or serialized form cannot be compared byte-wise, so it counts as no
		// match.
		if ((start == null) || (end == null))
			return null;
		if ((start.getSerialized() == null) || (end.getSerialized() == null))
			return null;
		// Reads the book's markups of type 2, the same type value onHighlightAddedEvent passes
		// when it creates a highlight annotation.
		ArrayList markups = this.activity.retainedState.book.getMarkupVector(2);
		if (markups == null)
			return null;
		Iterator iterator = markups.iterator();
		while (iterator.hasNext())
		{
			Annotation annotation = (Annotation)iterator.next();
			// Both stored positions must be present and byte-equal to the given locations; the
			// first such annotation wins, so any later duplicates are never returned.
			if ((annotation.getStartPos() != null) && (annotation.getEnd_pos() != null)
					&& this.activity.byteArraysMatch(start.getSerialized(), annotation.getStartPos())
					&& this.activity.byteArraysMatch(end.getSerialized(), annotation.getEnd_pos()))
				return annotation;
		}
		return null;
	}

	private String getLocationString(ILocationModel location)
	{
		if (location == null)
			return "";
		// Drops the trailing null terminator before decoding, so the string holds no stray zero
		// character; the bytes are decoded with the platform default charset.
		return new String(this.activity.stripNullTerminator(location.getSerialized()));
	}

	final void hideOverlay() {
		this.activity.textSelectionBarContainer.setVisibility(View.GONE);
	}

	public void addHighlight()
	{
		// Without both selection ends nothing happens, and pending stays as it was.
		if ((this.locationStart != null) && (this.locationEnd != null))
		{
			HighlightModel highlightModel = new HighlightModel();
			highlightModel.setLocationStart(this.locationStart);
			highlightModel.setLocationEnd(this.locationEnd);
			highlightModel.setTitle(this.selectedText);
			this.pending = false;
			// The overlay and action bar are hidden before the controller receives the new
			// highlight; the true flag asks for the highlight to be persisted.
			this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
			this.activity.documentController.addHighlight(highlightModel, true);
		}
	}

	public boolean isDone() {
		return !this.pending;
	}

	public void onAddHighlight()
	{
		addHighlight();
	}

	public void onBookmarkAddedEvent(IBookmarkModel bookmark, boolean persist) {
	}

	public void onBookmarkRemovedEvent(IBookmarkModel bookmark, boolean persist) {
	}

	public void onHighlightAddedEvent(IHighlightModel highlightModel, boolean persist)
	{
		// Non-persisted events only change the view, so nothing is stored or tracked.
		if (persist)
		{
			EasyTracker.getTracker().sendEvent("ReadingView", "Add_Markup", "Highlight", Long.valueOf(0L));
			try
			{
				// Builds the annotation from the serialized start and end positions and the book's
				// storage path, using the same type value 2 that getHighlightFromDatabase filters
				// on.
				Annotation annotation = new Annotation(highlightModel.getLocationStart().getSerialized(), highlightModel.getLocationEnd().getSerialized(), 0, 2, this.activity.retainedState.book.getStorage_path());
				annotation.setBookmark_title(highlightModel.getTitle());
				annotation.setBookmark_comment(highlightModel.getComment());
				annotation.setIntrinsicPage(highlightModel.getLocationStart().getIntrinsicPage());
				// Books with a sync id get the annotation flagged for posting and added with true;
				// books without one are added locally only.
				if (!TextUtils.isEmpty(this.activity.retainedState.book.getSyncBookId()))
				{
					annotation.setTo_be_posted("true");
					this.activity.retainedState.book.addMarkup(annotation, true);
				}
				else
				{
					this.activity.retainedState.book.addMarkup(annotation, false);
				}
				// Saves the book after its markup list changes; any failure here or above is only
				// logged, so the highlight may show on screen without being stored.
				BookDbOperation.getInstance().update(this.activity.retainedState.book, false);
			}
			catch (Exception exception)
			{
				LogAdapter.error(ReadingActivity.TAG, "addHighlight:" + exception.getMessage());
			}
		}
	}

	public void onHighlightRemovedEvent(IHighlightModel highlightModel, boolean persist)
	{
		if (persist)
		{
			try
			{
				// Finds the stored annotation by byte-comparing positions; if none matches,
				// nothing is deleted.
				Annotation annotation = getHighlightFromDatabase(highlightModel.getLocationStart(), highlightModel.getLocationEnd());
				if (annotation != null)
				{
					if (!TextUtils.isEmpty(this.activity.retainedState.book.getSyncBookId()))
					{
						annotation.setTo_be_posted("true");
						this.activity.retainedState.book.deleteMarkup(annotation, true);
						return;
					}
					this.activity.retainedState.book.deleteMarkup(annotation, false);
					return;
				}
			}
			catch (Exception exception)
			{
				LogAdapter.error(ReadingActivity.TAG, "removeHighlight: " + exception.getMessage());
			}
		}
	}

	public boolean onHighlightSelected(PointF startPoint, PointF endPoint, IHighlightModel highlightModel)
	{
		// Returns true at once; the highlight-selection handling itself runs later on the UI
		// thread.
		this.activity.runOnUiThread(new ReadingActivity$TextSelectionHandler$2(this, highlightModel, startPoint, endPoint));
		return true;
	}

	public void onRemoveHighlight()
	{
		removeHighlight();
	}

	public void onSearchBook()
	{
		searchBook();
	}

	public void onSearchGoogle() {
		searchGoogle();
	}

	public void onSearchWikipedia() {
		searchWikipedia();
	}

	public void onSelectionChanging()
	{
		this.activity.runOnUiThread(new ReadingActivity$TextSelectionHandler$3(this));
	}

	public void onSelectionComplete()
	{
		this.activity.runOnUiThread(new ReadingActivity$TextSelectionHandler$5(this));
	}

	public void onShare()
	{
		Book book = this.activity.retainedState.book;
		ReadingActivity activity = this.activity;
		// With no selection the share screen gets an empty quote rather than null.
		String text = this.selectedText != null ? this.selectedText : "";
		EasyTracker.getTracker().sendEvent("ReadingView", "Share", "Quote", Long.valueOf(0L));
		ShareActivity.show(activity, book, text);
	}

	public boolean onTextSelected(String text, PointF startPoint, PointF endPoint, ILocationModel start, ILocationModel end)
	{
		this.activity.runOnUiThread(new ReadingActivity$TextSelectionHandler$1(this, text, start, end, startPoint, endPoint));
		return true;
	}

	public void removeHighlight()
	{
		// With no selected highlight this only clears pending and hides the overlay.
		if (this.highlight != null)
		{
			this.activity.documentController.removeHighlight(this.highlight, true);
		}
		this.pending = false;
		this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
	}

	public void searchBook() {
		if (this.selectedText != null)
		{
			// Cleans the selection for in-book search based on the document type; pending is
			// cleared even if the query turns out empty.
			String query = StringUtils.cleanForInternal(this.activity.retainedState.documentType, this.selectedText);
			this.pending = false;
			// A null or whitespace-only query shows a toast and leaves the overlay state
			// unchanged.
			if ((query == null) || (StringUtils.trimUnicodeWhitespace(query).length() <= 0))
			{
				Toast toast = Toast.makeText(this.activity, this.activity.getString(StringIds.no_search_text), 10000);
				this.activity.showToast(toast);
				return;
			}
			// First hides the selection overlay, then opens the search results with the search
			// action bar.
			this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
			this.activity.stateManager.setState(ReadingActivity$OverlayState.SearchResults, ReadingActivity$ActionBarState.Search);
			// The search fragment may be absent; the result panel still runs the query.
			if (this.activity.searchFragment != null)
			{
				this.activity.searchFragment.setSearchText(query);
				this.activity.searchFragment.setCaretToEnd();
			}
			this.activity.searchResultPanel.search(query);
		}
	}

	public void searchGoogle()
	{
		if ((this.selectedText != null) && (StringUtils.trimUnicodeWhitespace(this.selectedText).length() > 0))
		{
			String query = StringUtils.cleanForExternal(this.activity.retainedState.documentType, this.selectedText);
			this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
			// Hands the cleaned query to any app handling web search; Wikipedia searches use the
			// same request code, 101.
			Intent intent = new Intent("android.intent.action.WEB_SEARCH");
			intent.putExtra("query", query);
			this.activity.startActivityForResult(intent, 101);
		}
		else
		{
			Toast toast = Toast.makeText(this.activity, this.activity.getString(StringIds.no_search_text), 10000);
			this.activity.showToast(toast);
		}
	}

	public void searchWikipedia()
	{
		if ((this.selectedText != null) && (StringUtils.trimUnicodeWhitespace(this.selectedText).length() > 0))
		{
			// Locale strings look like "en_US"; any Chinese variant such as "zh_CN" collapses to
			// "zh".
			String language = Locale.getDefault().toString();
			if (language.startsWith("zh"))
				language = "zh";
			// The first supported language that prefixes the locale replaces it, so "en_US"
			// becomes "en" if "en" is listed; with no match the full locale string is used as the
			// subdomain.
			for (int i = 0; i < ReaderConstants.supportedLanguages.length; i++)
			{
				if (language.startsWith(ReaderConstants.supportedLanguages[i]))
				{
					language = ReaderConstants.supportedLanguages[i];
					break;
				}
			}
			String query = StringUtils.cleanForExternal(this.activity.retainedState.documentType, this.selectedText);
			this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Gone);
			StringBuilder urlBuilder = new StringBuilder();
			// The query is wrapped in single quotes and appended without URL encoding.
			urlBuilder.append("http://").append(language).append(".wikipedia.org/wiki/Special:Search?search='").append(query).append("'");
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.BROWSABLE");
			intent.setData(Uri.parse(urlBuilder.toString()));
			this.activity.startActivityForResult(intent, 101);
			return;
		}
		Toast toast = Toast.makeText(this.activity, this.activity.getString(StringIds.no_search_text), 10000);
		this.activity.showToast(toast);
	}

	public void showOverlay(PointF startPoint, PointF endPoint)
	{
		// Exactly one of add or remove is offered, depending on whether an existing highlight was
		// selected.
		this.activity.textSelectionBar.setShowAddHighlight(this.highlight == null);
		this.activity.textSelectionBar.setShowRemoveHighlight(this.highlight != null);
		// Sharing is offered only for purchased books in stores without a share restriction.
		this.activity.textSelectionBar.setShowShare((this.activity.retainedState.book.isIs_purchased()) && (!ReaderAppInfo.getReaderStoreInfo().isShareRestricted()));
		this.activity.textSelectionBar.requestLayout();
		// Positioning is posted to the message handler, so it runs after this method returns and
		// after the layout request has been queued.
		this.activity.messageHandler.post(new ReadingActivity$TextSelectionHandler$4(this, startPoint, endPoint));
	}
}
