/*
 * Draws one page as a 24 by 24 cell grid whose vertex positions can be bent into a curl.
 * setRectangle lays out the flat grid. applyPeelEffect moves every vertex and marks the ones that
 * have turned over, and resetEffects puts the grid back flat. updateBuffers then sorts the cells
 * into a front page triangle list and a back page triangle list, each with its own texture
 * coordinates, and draw renders the front list and then the back list. Every public method is
 * synchronized, so draw never sees half-rebuilt buffers.
 */
package com.draratro.drbd.reading2.android.renderables;

import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.Texture;
import com.draratro.drbd.reading2.android.model.PageThemeModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page drawn as a grid mesh that can be curled for the page-peel effect. The part of the page
 * behind the fold line is rolled over a cylinder towards the peel direction; where the paper has
 * turned over, the back page shows instead of the front page, tinted with the theme's peel
 * background.
 */
public class PageMeshRenderable extends Renderable {
	private static final int COLUMNS = 24;
	private static final int ROWS = 24;
	/**
	 * With 24 columns and 24 rows there are 25 * 25 = 625 vertices.
	 */
	private static final int VERTICES = (COLUMNS + 1) * (ROWS + 1);

	/**
	 * Stores x,y pairs in row order; this array changes only in setRectangle, and positions holds
	 * the curled copy.
	 */
	private final float[] flatPositions = new float[VERTICES * 2];
	private final float[] positions = new float[VERTICES * 2];
	private final boolean[] flipped = new boolean[VERTICES];
		/**
		 * Each cell becomes two triangles of six vertices with two floats each, so each buffer
		 * holds 24 * 24 * 6 * 2 = 6912 floats. Both lists are sized for every cell, since any cell
		 * can land in either one.
		 */
		private final FloatBuffer frontCoords = allocate(COLUMNS * ROWS * 6 * 2);
	private final FloatBuffer backCoords = allocate(COLUMNS * ROWS * 6 * 2);
	private final FloatBuffer frontTriangles = allocate(COLUMNS * ROWS * 6 * 2);
	private final FloatBuffer backTriangles = allocate(COLUMNS * ROWS * 6 * 2);
	/**
	 * Holds its own Color, filled with set, so a theme's colour object is never changed here.
	 */
	private final Color backColor = new Color(Color.WHITE);

	private Texture frontPage;
	private Texture backPage;
	/**
	 * Multiplied by the renderable's alpha when the back page is drawn.
	 */
	private float backPageAlpha = 1.0f;
	private boolean backPageMirrored;
	private boolean curled;

	public PageMeshRenderable() {
	}

	private static FloatBuffer allocate(int floats) {
		// A direct buffer in native byte order is what the GL pointer calls in draw read from.
		ByteBuffer buffer = ByteBuffer.allocateDirect(floats * 4);
		buffer.order(ByteOrder.nativeOrder());
		return buffer.asFloatBuffer();
	}

	/**
	 * Curls the page around the line through peelPoint perpendicular to the unit vector
	 * direction. Paper on the side the vector comes from rolls over a cylinder whose half
	 * circumference is flatWidth and lies flat, turned over, beyond it.
	 */
	public synchronized void applyPeelEffect(PointF peelPoint, PointF direction, float flatWidth) {
		// The radius is chosen so the half circumference, π · radius, equals flatWidth. For
		// example, a flatWidth of 100 gives a radius of about 31.83 and a halfArc of about 100.
		final float radius = flatWidth / (float) Math.PI;
		final float halfArc = (float) Math.PI * radius;
		for (int i = 0; i < VERTICES; i++) {
			float x = flatPositions[i * 2];
			float y = flatPositions[i * 2 + 1];
			// distance behind the fold line, against the peel direction
			float behind = -((x - peelPoint.x) * direction.x + (y - peelPoint.y) * direction.y);
			float along;
			// Points ahead of the fold get shift = 0 and stay where they are, face up.
			if (behind <= 0.0f) {
				along = -behind;
				flipped[i] = false;
			} else if (behind < halfArc && radius > 0.0f) {
				// The point is projected onto the cylinder. For example, with a radius of 31.83
				// and behind = 25, the angle is 0.785, along is -22.51 and shift is 2.49, so the
				// point moves 2.49 towards the fold. It turns over once it passes a quarter turn,
				// where behind is greater than halfArc / 2.
				along = -radius * (float) Math.sin(behind / radius);
				flipped[i] = behind > halfArc / 2.0f;
			} else {
				// Past the arc, the paper lies flat and mirrored across the fold. For example,
				// with halfArc = 100 and behind = 150, the point ends up 50 ahead of the fold
				// line. A flatWidth of 0 always lands here, which mirrors the paper with no roll.
				along = behind - halfArc;
				flipped[i] = true;
			}
			float shift = along + behind;
			positions[i * 2] = x + direction.x * shift;
			positions[i * 2 + 1] = y + direction.y * shift;
		}
		// curled is what lets draw render the back triangles at all.
		curled = true;
		updateBuffers();
		invalidate();
	}

	public synchronized void resetEffects() {
		// The flat grid is copied back and every flip mark is cleared, so all cells return to the
		// front list.
		System.arraycopy(flatPositions, 0, positions, 0, positions.length);
		for (int i = 0; i < VERTICES; i++) {
			flipped[i] = false;
		}
		curled = false;
		updateBuffers();
		invalidate();
	}

	public synchronized void setFrontPage(Texture texture) {
		frontPage = texture;
		updateBuffers();
	}

	public synchronized void setBackPage(Texture texture) {
		backPage = texture;
		updateBuffers();
	}

	public synchronized void setBackPageAlpha(float alpha) {
		backPageAlpha = alpha;
	}

	public synchronized void setBackPageMirrored(boolean mirrored) {
		backPageMirrored = mirrored;
		updateBuffers();
	}

	/**
	 * The theme's peel background tints the back of the page; null gives plain white.
	 */
	public synchronized void setPageTheme(PageThemeModel theme) {
		if (theme != null && theme.getPeelBackgroundColor() != null) {
			backColor.set(theme.getPeelBackgroundColor());
		} else {
			backColor.set(Color.WHITE);
		}
	}

	@Override
	public synchronized void setRectangle(float left, float top, float right, float bottom) {
		super.setRectangle(left, top, right, bottom);
		// The vertices are evenly spaced. For example, left 0 and right 480 give a column step of
		// 480 / 24 = 20.
		for (int row = 0; row <= ROWS; row++) {
			for (int column = 0; column <= COLUMNS; column++) {
				int i = row * (COLUMNS + 1) + column;
				flatPositions[i * 2] = left + (right - left) * column / COLUMNS;
				flatPositions[i * 2 + 1] = top + (bottom - top) * row / ROWS;
			}
		}
		// Resetting after a resize drops any curl that was built on the old grid.
		resetEffects();
	}

	/**
	 * Rebuilds the triangle lists: a triangle goes to the back page when any of its corners has
	 * turned over.
	 */
	private void updateBuffers() {
		frontTriangles.clear();
		backTriangles.clear();
		frontCoords.clear();
		backCoords.clear();
		float frontScaleX = frontPage != null ? frontPage.getScaleX() : 1.0f;
		float frontScaleY = frontPage != null ? frontPage.getScaleY() : 1.0f;
		float backScaleX = backPage != null ? backPage.getScaleX() : 1.0f;
		float backScaleY = backPage != null ? backPage.getScaleY() : 1.0f;
		for (int row = 0; row < ROWS; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				int a = row * (COLUMNS + 1) + column;
				// The two triangles of the cell are top-left, bottom-left, top-right and then
				// top-right, bottom-left, bottom-right.
				int[] corners = new int[] { a, a + COLUMNS + 1, a + 1, a + 1, a + COLUMNS + 1, a + COLUMNS + 2 };
				boolean back = false;
				for (int corner : corners) {
					// If any corner has turned over, the whole cell goes to the back list, so the
					// fold edge uses the back page.
					back |= flipped[corner];
				}
				for (int corner : corners) {
					// u and v come from the grid index and are multiplied by the texture's scale
					// factors. Mirroring maps u to 1 - u, so column 6 with u = 0.25 samples at
					// 0.75.
					float u = (corner % (COLUMNS + 1)) / (float) COLUMNS;
					float v = (corner / (COLUMNS + 1)) / (float) ROWS;
					if (back) {
						backTriangles.put(positions[corner * 2]).put(positions[corner * 2 + 1]);
						backCoords.put((backPageMirrored ? 1.0f - u : u) * backScaleX).put(v * backScaleY);
					} else {
						frontTriangles.put(positions[corner * 2]).put(positions[corner * 2 + 1]);
						frontCoords.put(u * frontScaleX).put(v * frontScaleY);
					}
				}
			}
		}
		// flip sets each limit to the amount written, which draw reads back as limit / 2 vertices.
		frontTriangles.flip();
		backTriangles.flip();
		frontCoords.flip();
		backCoords.flip();
	}

	@Override
	public synchronized void draw(GL10 gl, EnumSet options) {
		if (!isVisible()) {
			return;
		}
		super.draw(gl, options);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glPushMatrix();
		gl.glTranslatef(offsetX, offsetY, 0);

		// The front page is drawn untinted at the renderable's alpha and is skipped when its
		// texture fails to bind.
		if (frontPage != null && frontTriangles.limit() > 0 && frontPage.bind(gl)) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, frontTriangles);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, frontCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, frontTriangles.limit() / 2);
		}
		// The back page is drawn second, so it lies over the front page. It is tinted with the
		// peel background and faded by backPageAlpha.
		if (curled && backPage != null && backTriangles.limit() > 0 && backPage.bind(gl)) {
			gl.glColor4f(backColor.red(), backColor.green(), backColor.blue(), backPageAlpha * alpha);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, backTriangles);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, backCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, backTriangles.limit() / 2);
		}

		gl.glPopMatrix();
		// The colour and GL state are reset, so whatever draws next starts from plain white with
		// blending and texturing off.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
