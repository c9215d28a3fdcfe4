/*
 * Carries one touch position in three coordinate spaces, screen, view and page, together with the
 * page model and page renderable that were hit. Setters and getters store and return values
 * without converting between the spaces, so the caller must fill every field consistently.
 */
package com.draratro.drbd.reading2.android.model;

import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.renderables.PageRenderable;

public class TouchModel
{
	/**
	 * Both object references stay null until set, and the numeric fields start at 0.
	 */
	private IPageModel		pageModel;
	private PageRenderable	pageRenderable;
	/**
	 * Page coordinates are whole ints, while screen and view coordinates keep float precision.
	 */
	private int				pageX;
	private int				pageY;
	private float			screenX;
	private float			screenY;
	private float			viewX;

	private float			viewY;

	public IPageModel getPageModel()
	{
		return pageModel;
	}

	public PageRenderable getPageRenderable()
	{
		return pageRenderable;
	}

	public int getPageX()
	{
		return pageX;
	}

	public int getPageY()
	{
		return pageY;
	}

	public float getScreenX()
	{
		return screenX;
	}

	public float getScreenY()
	{
		return screenY;
	}

	public float getViewX()
	{
		return viewX;
	}

	public float getViewY()
	{
		return viewY;
	}

	public void setPageModel(IPageModel pageModel)
	{
		this.pageModel = pageModel;
	}

	public void setPageRenderable(PageRenderable pageRenderable)
	{
		this.pageRenderable = pageRenderable;
	}

	public void setPageX(int pageX)
	{
		this.pageX = pageX;
	}

	public void setPageY(int pageY)
	{
		this.pageY = pageY;
	}

	public void setScreenX(float screenX)
	{
		this.screenX = screenX;
	}

	public void setScreenY(float screenY)
	{
		this.screenY = screenY;
	}

	public void setViewX(float viewX)
	{
		this.viewX = viewX;
	}

	public void setViewY(float viewY)
	{
		this.viewY = viewY;
	}
}
