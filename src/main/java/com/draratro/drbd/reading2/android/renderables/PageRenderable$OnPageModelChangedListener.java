package com.draratro.drbd.reading2.android.renderables;

import com.draratro.drbd.reading2.android.interfaces.IPageModel;

/**
	 * Listener interface for an object which is interested in updates to this renderable's page model. Useful for notifying the parent of the renderable that the model changed.
	 */
	public interface PageRenderable$OnPageModelChangedListener {
		/**
		 * Called after the model is set or re-rendered. The renderable holds this listener weakly.
		 */
		public void onPageModelChanged(PageRenderable renderable, IPageModel model);
	}
