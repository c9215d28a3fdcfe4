package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reading2.android.Utility;

/**
 * A search widget that enables the user to enter search terms for the
 * hosting agent. Text queries can be provided externally or input by
 * the user via the widget's visible text view.
 */
public class ReadingSearchView extends LinearLayout {

	static final String logTag = ReadingSearchView.class.getSimpleName();

	EditText queryEditText;
	View clearButton;
	OnQueryTextListener queryListener;

	public ReadingSearchView(Context context) {
		super(context);
		setup(context);
	}

	public ReadingSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public ReadingSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context) {
		// Passing this as the root attaches the inflated layout directly to this view.
		View view = View.inflate(context, LayoutIds.reading_search_view, this);
		this.queryEditText = (EditText) view.findViewById(ViewIds.search_query_text);
		this.queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			/* (non-Javadoc)
			 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
			 */
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the hardware Enter key. Done and Search count as submit too.
				if (actionId == EditorInfo.IME_NULL || 
					actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (queryListener != null) {
						// The listener's return value tells the editor whether the action was
						// consumed. Without a listener, false lets the default handling run.
						return queryListener.onSearchQueryTextSubmit(v.getText().toString());
					}
				}
				return false;
			}
		}); 
		this.queryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while there is text. Clearing the text, or
				// setQuery, runs this watcher again, so the button and the listener stay in step.
				if (s.length() > 0) {
					clearButton.setVisibility(VISIBLE);
				} else {
					clearButton.setVisibility(GONE);
				}
				if (queryListener != null) {
					queryListener.onSearchQueryTextChanged(s.toString());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		this.clearButton = (ImageView) view.findViewById(ViewIds.search_clear_button);
		// The watcher fires only on changes, so the button's state is set once here for any text
		// already present.
		if (this.queryEditText.length() > 0) {
			this.clearButton.setVisibility(VISIBLE);
		} else {
			this.clearButton.setVisibility(GONE);
		}
		this.clearButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			queryEditText.setText("");
		}
	});
	} 

	public String getQuery() {
		return this.queryEditText.getText().toString();
	}

	public void hideIME() {
		Context context = getContext();
		if (context != null) {
			if (this.queryEditText != null) {
				try {
					InputMethodManager im = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
					im.hideSoftInputFromWindow(this.queryEditText.getWindowToken(), 0);
				} catch (Exception e) {
					// Nothing to do if the keyboard can't be hidden.
				}
				// Focus is cleared even if hiding the keyboard failed.
				this.queryEditText.clearFocus();
			}
		}
	}

	public void setCaretToEnd() {
		// Setting both ends to the length collapses the selection to a caret after the last
		// character.
		this.queryEditText.setSelection(this.queryEditText.length(), this.queryEditText.length());
	}

	public void setOnSearchViewQuery(OnQueryTextListener listener) {
		this.queryListener = listener; 
	}

	public void setQuery(String query) {
		this.queryEditText.setText(query);
	}

	public void showIME() {
		if (this.queryEditText != null) {
			// The post delays this until the view is laid out and has a window, which
			// showSoftInput needs. Focus is requested first because the keyboard attaches to the
			// focused view.
			this.queryEditText.post(new Runnable() {
				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					Context context = getContext();
					if (context != null) {
						try {
							queryEditText.requestFocus();
							InputMethodManager im = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
							im.showSoftInput(queryEditText, InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED);
						} catch (Exception e) {
							Utility.logStack(logTag, e);
						}
					}
				}
			});
		}
	}

	/**
	 * Interface definition for a callback to be invoked when a search query is
	 * submitted or changed in the ReadingSearchView.
	 */
	public interface OnQueryTextListener {

		/**
		 * Called when the user submits the query with the editor's enter, done
		 * or search action.
		 * @param query The text that is currently in the search widget
		 * @return Whether the editor action was handled.
		 */
		boolean onSearchQueryTextSubmit(String query);
		
		/**
		 * Called when the query text changes. Without an observer, the search widget
		 * is just an EditText. This method is called each time the text changes and
		 * could be used to implement tasks such as auto-completion.
		 * @param newText The text that is currently in the search widget.
		 * @return Return value is currently unused.
		 */
		boolean onSearchQueryTextChanged(String newText);
	}
}
