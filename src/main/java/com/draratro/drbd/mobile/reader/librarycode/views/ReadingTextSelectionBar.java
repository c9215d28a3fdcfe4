/*
 * A selection bar view that inflates its own layout and routes each button press to one
 * OnSelectionBarPressedListener. The highlight and share buttons call the listener directly. The
 * search button toggles a popup menu whose three entries (book, Google, Wikipedia) also call the
 * listener. Every handler reads the listener at press time, so it can be set or replaced after
 * construction. The setShow methods let the caller pick which buttons appear.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;

public class ReadingTextSelectionBar extends LinearLayout {

	private static String tag = ReadingTextSelectionBar.class.getSimpleName();
	
	/**
	 * Listener notified when a bar button is pressed.
	 */
	OnSelectionBarPressedListener listener;
	
	public enum BarOrientation {
		Vertical, Horizontal
	}
	
	/**
	 * Popup holding the three search entries, anchored to the search button; it is created at the
	 * end of setupViews and opened or closed by that button.
	 */
	MenuPopupHelper menuPopup;
	
	public ReadingTextSelectionBar(Context context) {
		super(context);
		setupViews(context);
	}

	public ReadingTextSelectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	public ReadingTextSelectionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	/**
	 * Run by every constructor; the layout is inflated into this view first, so the findViewById
	 * calls below find the bar's own buttons.
	 */
	private void setupViews(final Context context) {
		View.inflate(context, LayoutIds.readingTextSelectionBar, this);
		
		findViewById(ViewIds.addHighlightButton).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// With no listener set, the press is silently ignored.
				if (listener != null) {
					listener.onAddHighlight();				
				}
			}
		});
		
		findViewById(ViewIds.removeHighlightButton).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRemoveHighlight();				
				}
			}
		});
		
		
		findViewById(ViewIds.shareButton).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShare();				
				}
			}
		});
		
		View menuAnchor = findViewById(ViewIds.searchButton);
        menuAnchor.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// A second press on the search button closes the open popup rather than reopening
        		// it.
        		if (menuPopup.isShowing()) {
        			menuPopup.dismiss();        			
        		}
        		else {
        			menuPopup.show();
        		}
        	}
        });
        
        MenuBuilder menu = new MenuBuilder(context);
        
        // Entries are added in this order, which is the order they appear in the popup: book,
        // Google, Wikipedia.
        menu.add(context.getString(StringIds.searchBook)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        	
            public boolean onMenuItemClick(MenuItem item) {
            	if (listener != null) {
            		listener.onSearchBook();
            	}
                // Returning true marks the click as handled even when no listener is set.
                return true;
            }
        });        
        menu.add(context.getString(StringIds.searchGoogle)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
        	public boolean onMenuItemClick(MenuItem item) {
                
            	if (listener != null) {
            		listener.onSearchGoogle();
            	}
            	
                return true;
            }          
        });
        menu.add(context.getString(StringIds.searchWikipedia)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        	
            public boolean onMenuItemClick(MenuItem item) {
                
            	if (listener != null) {
            		listener.onSearchWikipedia();
            	}
            	
                return true;
            }
        });
        
        // The search button's handler is registered earlier but only uses menuPopup when clicked,
        // by which time this assignment has run.
        menuPopup = new MenuPopupHelper(context, menu);
        menuPopup.setAnchorView(menuAnchor);
	}	

	
	/**
	 * Set a listener to be called when a button has been pressed.
	 */
	public void setOnSelectionBarPressedListener(OnSelectionBarPressedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * show or hide the add highlight button.
	 */
	public void setShowAddHighlight(boolean value) {
		// GONE rather than INVISIBLE, so a hidden button takes no space and the remaining buttons
		// close up in the LinearLayout.
		findViewById(ViewIds.addHighlightButton).setVisibility(value ? View.VISIBLE : View.GONE);
	}
		
	public void setShowRemoveHighlight(boolean value) {
		findViewById(ViewIds.removeHighlightButton).setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public void setShowSearch(boolean value) {
		findViewById(ViewIds.searchButton).setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
	public void setShowShare(boolean value) {
		findViewById(ViewIds.shareButton).setVisibility(value ? View.VISIBLE : View.GONE);		
	}
	
	/**
	 * Listener used for signaling back to client.
	 *
	 */
	public interface OnSelectionBarPressedListener {
		void onAddHighlight();
		void onRemoveHighlight();
		void onSearchBook();
		void onSearchGoogle();
		void onSearchWikipedia();
		void onShare();
	}
}
