/*
 * Adapts a list of HomeViewSection entries to TileView cells, and a null entry is shown as the
 * store tile. getView reuses a recycled TileView when one is offered; otherwise it makes a new one
 * and records it in tileViews, so cleanupView and cleanup can destroy every tile it made. The set
 * of selected positions comes from setSelectedItemsPositions and must be set before the first
 * getView, which reads it without a check. cleanupView frees the tiles but keeps the data, while
 * cleanup also empties the list and drops all references.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TileViewAdapter extends ArrayAdapter {
	
	private static final String TAG = TileViewAdapter.class.getSimpleName();
	
	// properties
	private Context context;
	/**
	 * The very list object passed to the constructor, not a copy; changes by the caller show here,
	 * and cleanup empties that list.
	 */
	private List tiles;
	/**
	 * Holds each TileView created in getView; a recycled tile passed back as convertView is
	 * already in it and is not added again.
	 */
	private HashSet tileViews = null;
	/**
	 * Positions whose tiles get the selected background; getView looks them up as boxed Integer
	 * positions.
	 */
	private Set selectedPositions;
	
	// constructor 
	public TileViewAdapter(Context context, int resource, List values) {
		super(context, resource, values);

		this.context = context;
		// A null list is replaced by an empty one, and getCount and getItem read this field rather
		// than the ArrayAdapter's own list.
		this.tiles = (values == null) ? new ArrayList<HomeViewSection>() : values;
		this.tileViews = new HashSet<TileView>();
	}
	
	// cleanup
	public void cleanup() {
		
		LogAdapter.verbose(TAG, "cleanUp");
		
		if (selectedPositions != null) {
			selectedPositions.clear();
			selectedPositions = null;
		}
		
		if (tiles != null) {
			tiles.clear();
			tiles = null;
		}
		
		if (tileViews != null) {
			// Each tile is destroyed before the set is cleared, so every cover image is released.
			for (Iterator iter = tileViews.iterator(); iter.hasNext();) {
				TileView v = (TileView)iter.next();
				v.destroy();		
			}
			tileViews.clear();
			tileViews = null;
		}		
	}
	
	public void cleanupView() {
		
		if (tileViews != null) {
			LogAdapter.verbose(TAG, "cleanUpView: mTileViews size: " + tileViews.size());
			Iterator iter = tileViews.iterator();
			while (iter.hasNext()) {
				TileView tile = (TileView)iter.next();
				tile.destroy();
			}
			tileViews.clear();
		}
	}	
	
	@Override //from ArrayAdapter
	public int getCount() {		
		int size = tiles.size();
		return size;
	}

	@Override //from ArrayAdapter
	public HomeViewSection getItem(int position) {
		return (HomeViewSection)tiles.get(position);
	}
	
	
	@Override //from ArrayAdapter
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LogAdapter.verbose(TAG, "getView is called at position:" + position + ", mTileViews size: " + tileViews.size());
		
		TileView view = null;
		// Only a TileView can be reused; any other recycled view is ignored and a new tile is
		// made.
		if (convertView instanceof TileView) {
			view = (TileView)convertView;
		}
		
		if (view == null) {
			view = new TileView(context);
			tileViews.add(view);	
		}
		
		// A null entry makes setTile show the store tile.
		HomeViewSection value = this.getItem(position);
		view.setTile(context, value);

		// contains autoboxes position to Integer, so the set must hold Integer values; for
		// example, the set {0, 3} highlights the first and fourth tiles.
		if (selectedPositions.contains(position)) {
			// selected cell
			view.setBackgroundResource(DrawableIds.tileSelectedBackground);
		} else {
			// unselected cell
			view.setBackgroundResource(DrawableIds.tileBackground);
		}		

		return view;
		
	}

	public void setSelectedItemsPositions(Set positions) {

		this.selectedPositions = positions;
		
	}
	

	
}
