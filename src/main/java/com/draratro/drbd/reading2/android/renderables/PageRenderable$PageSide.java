package com.draratro.drbd.reading2.android.renderables;

/**
	 * Indicates the position within the two page spread of the renderable.
	 */
	public enum PageRenderable$PageSide {
		/**
		 * A renderable's side set may combine these, such as Left with Top.
		 */
		Left,
		Right,
		Top,
		Bottom
	};
