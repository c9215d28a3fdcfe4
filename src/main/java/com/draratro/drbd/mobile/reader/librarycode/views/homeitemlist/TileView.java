/*
 * Renders one home-screen tile inside a FrameLayout: a cover image plus a two-line title for a
 * HomeViewSection, or only a store image when the section is null. Sizes come from the app-wide
 * ScreenLayout fetched at construction, and the cover is placed with a fit matrix from
 * EntitlementManager. destroy drops the image, child views and config and sets the destroyed flag.
 * The next setTile sees that flag and rebuilds the tile through applyConfiguration, so a destroyed
 * tile can still be reused.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ScreenLayout;
import com.draratro.drbd.mobile.reader.librarycode.ScreenMetrics;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.util.ThumbnailUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

public class TileView extends FrameLayout {
	private static final String TAG = TileView.class.getSimpleName();

	/**
	 * Set by destroy and cleared at the end of applyConfiguration; setTile checks it to rebuild
	 * the views and config before touching them.
	 */
	boolean destroyed;

	/**
	 * Sizes for the tile, its text and its cover, taken from homeConfig; both applyConfiguration
	 * and setCoverImage read it.
	 */
	ScreenLayout tileConfig;
	ScreenMetrics homeConfig;

	private TextView titleView;
	private ImageView coverView;

	public TileView(Context context) {
		super(context);
		destroyed = false;
		applyConfiguration(context);
	}

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		destroyed = false;
		applyConfiguration(context);
	}

	/**
	 * Builds the tile and is also the rebuild path after destroy, which is why it clears old
	 * children and refetches the config each time.
	 */
	private void applyConfiguration(Context context) {
		// Inflating with this as root attaches the layout to this tile and returns the tile
		// itself, so view below is this FrameLayout. The children of a destroyed tile go first.
		removeAllViews();
		View view = View.inflate(context, LayoutIds.tileView, this);
		coverView = (ImageView)findViewById(ViewIds.tileCover);
		titleView = (TextView) findViewById(ViewIds.tileTitle);
		
		homeConfig = ReaderApp.getInstance().getConfigWatcher();
		tileConfig = homeConfig.getScreenLayout();

		// Any failure while sizing is logged and the tile keeps the layout's own sizes; the view
		// fields found above stay set.
		try {
			LogAdapter.verbose(TAG, "applyGroupConfiguration");

			// Text size and padding are taken from the ScreenLayout getters exactly as called
			// here, with padding in left, top, right, bottom order.
			TextView v = (TextView) view.findViewById(ViewIds.tileTitle);
			v.setTextSize(tileConfig.getInnerPadding());
			v.setPadding(tileConfig.getHorizontalMargin(), tileConfig.getBadgeSize(), tileConfig.getSecondaryHorizontalMargin(), tileConfig.getIconSize());

			// Layout params are null before the tile is added to a parent, as for a freshly built
			// tile; AbsListView params suit a tile shown by an adapter. Width is the column width
			// and height is getThumbnailWidth.
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new AbsListView.LayoutParams(tileConfig.getColumnWidth(), tileConfig.getThumbnailWidth());
			}
			else {
				layoutParams.width = tileConfig.getColumnWidth();
				layoutParams.height = tileConfig.getThumbnailWidth();
			}
			view.setLayoutParams(layoutParams);						
		}
		catch (Exception e) {
			LogAdapter.errorWithException(TAG, "applyGroupConfiguration error", e);
		}

		//newly inflated view. reset the flag.
		destroyed = false;
	}

	/**
	 * Needs tileConfig and coverView, so it only works after applyConfiguration; setTile
	 * guarantees that by rebuilding a destroyed tile first.
	 */
	private void setCoverImage(Drawable image) {
		if (image == null) {
			// use default cover image
			image = ThumbnailUtil.getDefaultTileCoverImageDrawable();
		}
		
		// The matrix maps the image onto an area of columnWidth by thumbnailHeight.
		Matrix fitMatrix = EntitlementManager.getInstance().computeFitMatrix(image,
				tileConfig.getColumnWidth(), 
				tileConfig.getThumbnailHeight());
		coverView.setImageMatrix(fitMatrix);
		coverView.setImageDrawable(image);
	}

	/**
	 * Clearing the drawable and drawing cache lets the image go; nulling the fields and setting
	 * destroyed makes the next setTile rebuild the tile.
	 */
	public void destroy() {
		if (coverView != null) {
			coverView.setImageDrawable(null);
			coverView.destroyDrawingCache();
			coverView = null;
		}

		titleView = null;
		tileConfig = null;
		homeConfig = null;
		destroyed = true;
	}

	public void setTile(Context context, HomeViewSection value) {

		LogAdapter.verbose(TAG, "setValue() for Tile");
		// A destroyed tile is rebuilt here, so a caller may reuse it without any setup of its own.
		if (destroyed) {
			LogAdapter.verbose(TAG, "re-initializing TileView");
			applyConfiguration(context);		
		}
		
		if (value == null) {
			// show store tile 
			LogAdapter.verbose(TAG, "-- setStoreTile()");
			if (titleView != null){
				titleView.setVisibility(View.GONE);
			}else{
				LogAdapter.warning(TAG, "Tile title view not found.");
			}

			// The store image variant follows the store's dark setting.
			boolean isDark = ReaderAppInfo.getReaderStoreInfo().isDark();

			Drawable drawable;
			if (isDark) {
				drawable = getResources().getDrawable(DrawableIds.storeTileDark);
			}
			else {
				drawable = getResources().getDrawable(DrawableIds.storeTile);
			}

			setCoverImage(drawable);

		} else {
			// show section tile
			if (titleView != null){
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(value.getSection());
				// Fixing lines, max and min at 2 gives every titled tile the same text height; a
				// longer title is cut with an ellipsis at the end of line two.
				titleView.setLines(2);
				titleView.setMaxLines(2);
				titleView.setMinLines(2);
				titleView.setEllipsize(TextUtils.TruncateAt.END);
			}else{			
				LogAdapter.warning(TAG, "Tile title view not found.");
			}
			setCoverImage(value.getThumbnailDrawable());
		}
	}
}
