/*
 * Shows the results of a text search through the open document in a list, paging them in groups of
 * up to 20. runSearch starts a search through the host ReadingActivity's document controller, and
 * the anonymous ISearchListener receives each result and then a completion. Results go into the
 * shared results list, which backs the adapter, while the searching flag makes callbacks that
 * arrive after cancellation or completion do nothing. Sentinel rows whose matched text is
 * <<NEXT>>, <<PREV>> or <<CANCELLED>> let the user page forward, page backward or see that the
 * search stopped. The fragment is retained across recreation, so the list and flags survive while
 * the view, dialog and adapter are rebuilt.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.draratro.drbd.mobile.reader.librarycode.ColorIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.TextType;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.ISearchListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.model.SearchResultModel;
import com.draratro.drbd.reading2.android.utils.RenderUtils;
import com.draratro.drbd.reading2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment to contain search results.
 */
public class ReadingSearchResultPanel extends SherlockFragment {
	
	/**
	 * Cleared in onDetach, so the host must set it again after the fragment is reattached.
	 */
	SearchResultActionListener actionListener;
	SearchResultAdapter adapter;
	/**
	 * Start location for the next runSearch, taken from a paging sentinel; runSearch consumes it
	 * and sets it back to null.
	 */
	ILocationModel searchLocation; 
	String query;
	private final TextType textType = TextType.Word;
	ProgressDialog progressDialog = null;
	/**
	 * Zero on the first page; each <<NEXT>> click adds one and each <<PREV>> click subtracts one,
	 * and getView uses it to decide whether a leading <<PREV>> row is labelled.
	 */
	int pageIndex = 0;
	/**
	 * Counts progress callbacks in the current run and is reset by runSearch, so the 20-result cap
	 * applies to each page separately.
	 */
	int progressCount = 0;
	/**
	 * Backing list of the adapter; it outlives the adapter, so results that arrive while detached
	 * are still shown by the next view.
	 */
	private List<ISearchResultModel> results = new ArrayList<ISearchResultModel>();
	/**
	 * Direction of the current page: forward appends rows at the end, backward inserts them at the
	 * front.
	 */
	boolean forward = true;
	String statusMessage = "";
	/**
	 * Set by runSearch and cleared on completion or cancel; every listener callback is ignored
	 * while it is false.
	 */
	boolean searching = false;
	DocumentType documentType = DocumentType.UNKNOWN;

	public ReadingSearchResultPanel() {
		super();
		// Keeps this instance, with its results, query and searching state, across activity
		// recreation instead of building a new fragment.
		setRetainInstance(true);
	}

	private final ISearchListener searchListener = new ISearchListener() {
		// Created with the no-argument constructor, so it is bound to the Looper of the thread
		// that constructs the fragment.
		private Handler handler = new Handler();

		@Override
		public Handler getHandler() {
			return this.handler;
		}

		@Override
		public void onSearchComplete(List<ISearchResultModel> results) {
		    // Ignores a completion that comes after the user cancelled, so no toast appears and
		    // the dialog is not touched.
		    if (ReadingSearchResultPanel.this.searching) {
		        Activity host = getActivity();
		        if(actionListener != null) {
		            actionListener.onSearchComplete(results);
		        }
		        if (host == null || progressDialog == null) {
		            // Detached during a rotation: end the search so the rebuilt view shows no dialog.
		            searching = false;
		            return;
		        }
		        // Here results is the callback's parameter, not the field. The reported count is
		        // capped at 20 to match one page; for example, 35 results report 20 and 7 report
		        // 7.
		        if (results.size() > 0) {
		            int number = 20;
		            if (results.size() < 20) {
		                number = results.size();
		            }
		            statusMessage = getActivity().getString(StringIds.search_results_found, number);
		            Toast completion = Toast.makeText(host, statusMessage, 10000);
		            if (!SessionManager.isS2Device()) {
		                completion.setGravity(Gravity.CENTER, 0, 0);
		            } else {
		                Point p = new Point();
		                RenderUtils.getScreenSize(host, p);
		                // Offsets the toast left by a quarter of the screen width; on a
		                // 1200-pixel-wide screen that is -300.
		                completion.setGravity(Gravity.CENTER_HORIZONTAL, -p.x / 4, 0);
		            }
		            completion.show();
		        } else {
		            statusMessage = host.getString(StringIds.search_no_results);
		            Toast completion = Toast.makeText(host, statusMessage, 10000);
		            if (!SessionManager.isS2Device()) {
		                completion.setGravity(Gravity.CENTER, 0, 0);
		            } else {
		                Point p = new Point();
		                RenderUtils.getScreenSize(host, p);
		                completion.setGravity(Gravity.CENTER_HORIZONTAL, -p.x / 4, 0);
		            }
		            completion.show();
		        }
		        // The flag is cleared before dismiss, so it is already false even if dismiss
		        // throws.
		        try {
		            searching = false;
		            progressDialog.dismiss();
		        } catch (IllegalArgumentException e) {

		            // The dialog may no longer be attached to a window; nothing to do then.
		        }
		    }
		}

		@Override
		public void onSearchProgress(ISearchResultModel result) {
		    if (ReadingSearchResultPanel.this.searching) {
		        ++progressCount;
		        // The 21st and every later result in a run is turned into a paging sentinel
		        // instead of a result row, and only the first 20 reach
		        // actionListener.onSearchProgress.
		        if (progressCount > 20) {
		            if (forward) {
		                ILocationModel location = result.getLocationStart();
		                result = new SearchResultModel();
		                ((SearchResultModel)result).setMatchedText("<<NEXT>>");
		                ((SearchResultModel)result).setLocationStart(location);
		            } else {
		                // Backward rows are inserted at index 0, so the front of the list holds
		                // the result furthest back, and the <<PREV>> row resumes from its
		                // location.
		                ILocationModel location = (results.get(0)).getLocationStart();
		                result = new SearchResultModel();
		                ((SearchResultModel)result).setMatchedText("<<PREV>>");
		                ((SearchResultModel)result).setLocationStart(location);
		            }
		        } else {
		            if (actionListener != null) {
		                actionListener.onSearchProgress(result);
		            }
		        }
		        // The adapter is null between onDetach and the next onCreateView; writing straight
		        // to the backing list keeps the same order the adapter would give.
		        if (adapter == null) {
		            // Detached during a rotation: the retained list keeps the row for the next view.
		            results.add(forward ? results.size() : 0, result);
		        } else if (forward) {
		            adapter.add(result);
		        } else {
		            adapter.insert(result, 0);
		        }
		    }
		}
	};

	/**
	 * Requires onCreateView to have run, since it shows progressDialog without a null check, and
	 * requires the host to be a ReadingActivity for the cast.
	 */
	final void runSearch() {
	    // The search runs in the host activity's document controller; the searching
	    // flag tracks it here so it can be cancelled or completed.
	    searching = true;
	    progressDialog.show();
	    if (actionListener != null) {
	        actionListener.onSearch();
	    }
	    ILocationModel location = searchLocation;
	    // Resetting the count before the controller call means the first callback of this run
	    // counts as one.
	    progressCount = 0;
	    // Clearing the field makes a later call without a new paging click start without a
	    // location.
	    searchLocation = null;

	    ReadingActivity activity = (ReadingActivity)getSherlockActivity();
	    activity.getDocumentController().startSearch(query, forward, location, false, searchListener, textType, 5, 15, 21);
	}

	public boolean hasResults() {
		// Throws if called before onCreateView or after onDetach, when adapter is null.
		return (this.adapter.getCount() > 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Activity host = getSherlockActivity();
		View view = inflater.inflate(LayoutIds.search_result_panel, container, false);

		// Panel setup
		ListView lvResults = (ListView) view.findViewById(ViewIds.search_result_list);
		lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
				ISearchResultModel selected = (ISearchResultModel) adapter.getItem(i);
				// A <<NEXT>> click clears the list and seeds it with a <<PREV>> row at the same
				// location, so the new page can lead back before its forward results are appended.
				if (selected.getMatchedText().contains("<<NEXT>>")) {
					searchLocation = selected.getLocationStart();
					++pageIndex;
					forward = true;
					SearchResultModel result = new SearchResultModel();
					result.setMatchedText("<<PREV>>");
					result.setLocationStart(selected.getLocationStart());
					adapter.clear();
					adapter.add(result);
					runSearch();
					return;
				} else if (selected.getMatchedText().contains("<<PREV>>")) {
					// A <<PREV>> click mirrors the <<NEXT>> case: it seeds a <<NEXT>> row at the
					// clicked location, and backward results are then inserted in front of it.
					searchLocation = selected.getLocationStart();
					--pageIndex;
					forward = false;
					adapter.clear();
					SearchResultModel result = new SearchResultModel();
					result.setMatchedText("<<NEXT>>");
					result.setLocationStart(selected.getLocationStart());
					adapter.add(result);
					runSearch();
					return;
				}

				// Only ordinary result rows reach here; <<CANCELLED>> rows never do because the
				// adapter reports them as disabled.
				if (actionListener != null) {
					actionListener.onSelectedSearchResult(selected);
				}
			}
		});
		// Wraps the retained results list, so rows that arrived before a recreation show up at
		// once in the new view.
		this.adapter = new SearchResultAdapter(this, host, LayoutIds.search_result_item, this.results);
		lvResults.setAdapter(this.adapter);

		/* Android 2.3 (API 9) and above can set the overscroll list footer;
		 * clear it here.
		 */
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			lvResults.setOverscrollFooter(null);
		}
		String searchString = host.getString(StringIds.searching_message);
		this.progressDialog = new ProgressDialog(host);
		this.progressDialog.setMessage(searchString);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(true);
		// Back still cancels the dialog through the cancel listener, but a touch outside the
		// dialog does not.
		this.progressDialog.setCanceledOnTouchOutside(false);
		// The button stops the search by clearing the flag, then adds a <<CANCELLED>> row at the
		// end the current direction writes to, so the marker sits after the last result.
		this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, host.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				searching = false;
				if (actionListener != null) {
					actionListener.onSearchCancelled();
				}
				SearchResultModel result = new SearchResultModel();
				result.setMatchedText("<<CANCELLED>>");
				if (ReadingSearchResultPanel.this.forward) {
					ReadingSearchResultPanel.this.adapter.add(result);
				} else {
					ReadingSearchResultPanel.this.adapter.insert(result, 0);
				}
			}
		});
		// Handles the Back key the same way as the Cancel button, so either way ends with one
		// <<CANCELLED>> row.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				searching = false;
				if (actionListener != null) {
					actionListener.onSearchCancelled();
				}
				SearchResultModel result = new SearchResultModel();
				result.setMatchedText("<<CANCELLED>>");
				if (ReadingSearchResultPanel.this.forward) {
					ReadingSearchResultPanel.this.adapter.add(result);
				} else {
					ReadingSearchResultPanel.this.adapter.insert(result, 0);
				}
			}
		});
		// The dialog is rebuilt with each view, so a search still running across recreation gets
		// its dialog shown again.
		if (searching) {
			this.progressDialog.show();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		// Dropping the adapter sends later progress rows straight to the results list, and
		// dropping the listener stops callbacks from reaching the old host.
		this.adapter = null;
		this.actionListener = null;
	}
	
	public void reset() {
		// Clearing the adapter also empties the shared results list that backs it, so this needs
		// an attached view.
		this.adapter.clear();
		this.searchLocation = null;
		this.query = "";
		this.pageIndex = 0;
		this.progressCount = 0;
		this.forward = true;
	}

	public void search(String query) {
		// Starts a fresh first page: paging state goes back to page zero and forward before the
		// new query runs.
		reset();
		this.query = query;
		runSearch();
	}
	
	public void setDocumentType(DocumentType _documentType) {
		this.documentType = _documentType;
	}

	public void setSearchResultActionListener(SearchResultActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Callbacks for search events and for the user's selection of a
	 * search result in the search panel.
	 */
	public interface SearchResultActionListener {
		/**
		 * Called when the user selects a search result.
		 * @param searchResult the selected result
		 */
		void onSelectedSearchResult(ISearchResultModel searchResult);
		void onSearchCancelled();
		void onSearchComplete(List<ISearchResultModel> results);
		void onSearchProgress(ISearchResultModel result);
		void onSearch();
	}

	/**
	 * ArrayAdapter for the search ListView
	 */
	static class SearchResultAdapter extends ArrayAdapter<ISearchResultModel> {
		final ReadingSearchResultPanel panel;
		/**
		 * Keeps the panel so getView can read its pageIndex, query and documentType when it draws
		 * each row.
		 */
		public SearchResultAdapter(ReadingSearchResultPanel panel, Context context, int id, List<ISearchResultModel> objects) {
			super(context, id, objects);
			this.panel = panel;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row, which lets
			// <<CANCELLED>> rows ignore clicks.
			return false;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = convertView;
			// Reuses a recycled row when given one; its page label visibility is set again below,
			// since a sentinel row may have hidden it.
			if (convertView == null) {
				view = mInflater.inflate(LayoutIds.search_result_item, parent, false);
			}
			TextView text = (TextView) view.findViewById(ViewIds.search_result_text);
			TextView pageLabel = (TextView) view.findViewById(ViewIds.search_result_page);

			ISearchResultModel result = getItem(position);

			// A leading <<PREV>> row gets the previous-results label only when the panel is not on
			// the first page.
			if (position == 0 && panel.pageIndex != 0 && "<<PREV>>".equals(result.getMatchedText())) {
				text.setText(StringIds.search_previous_results);
				pageLabel.setVisibility(View.GONE);
				return view;
			} else if (position == getCount() - 1 && "<<NEXT>>".equals(result.getMatchedText())) {
				text.setText(StringIds.search_next_results);
				pageLabel.setVisibility(View.GONE);
				return view;
			} else if ("<<CANCELLED>>".equals(result.getMatchedText())) {
				text.setText(StringIds.search_cancelled);
				pageLabel.setVisibility(View.GONE);
				return view;
			}

			// The label uses the result's intrinsic page; for page 12 it reads the page string, a
			// space and 12.
			int pageIndex = result.getLocationStart().getIntrinsicPage();
			String page =  getContext().getString(StringIds.page) + " " + pageIndex;
			text.setVisibility(View.VISIBLE);
			pageLabel.setVisibility(View.VISIBLE);
			pageLabel.setText(page);

			String rawText = result.getMatchedText();
			String cleaned = StringUtils.cleanForInternal(panel.documentType, rawText);
			SpannableStringBuilder sb = new SpannableStringBuilder(cleaned);
			String lowercased = cleaned.toLowerCase();
			String searchFor = panel.query.toLowerCase();
			// Highlights every case-insensitive match of the query. Each search resumes at the end
			// of the previous match, so matches do not overlap; for text Cat cat and query cat,
			// spans cover 0 to 3 and 4 to 7.
			int startPos = 0;
			int searchFrom = 0;
			while (startPos != -1) {
				startPos = lowercased.indexOf(searchFor, searchFrom);
				if (startPos != -1) {
					int endPos = startPos + panel.query.length();
					searchFrom = endPos;
					sb.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(panel.getResources().getColor(ColorIds.search_highlight)), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			text.setText(sb);
			return view;
		}

		@Override
		public boolean isEnabled(int position) {

			/* We don't allow a clickable '<<CANCELLED>>' label. */
			ISearchResultModel select = getItem(position);
			// Only <<CANCELLED>> rows are disabled; result and paging rows stay clickable.
			if ("<<CANCELLED>>".equals(select.getMatchedText())) {
				return false;
			}

			return true;
		}
	}
	
}
