/*
 * Displays a horizontally scrolling grid of thumbnail tiles, NROWS tall and spaced 2.2 world units
 * apart, through a camera at cameraX, cameraY, cameraZ with a Y rotation angleY. Touches are
 * turned into camera pans, pinch zooms, flings and tile selections; selecting a tile animates the
 * camera close to it through a CameraTarget and switches the view into STATE_IMAGE, with the host
 * kept informed through MyViewCallback. Rendering is on demand: RefreshThread calls requestRender
 * every refreshRate milliseconds, and each onDrawFrame first runs update with the elapsed time to
 * advance the fling and the camera animation, then draws the visible tiles through NativeHelpers.
 * The imageItems list is shared between the UI thread (addImages, clearImages) and the GL thread,
 * and both sides guard it with ImageItem.imagesLock.
 */
package org.dalvavo.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.dalvavo.lib.R;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.ThumbnailPool;

public class MyGlSurfaceView extends GLSurfaceView {

	/**
	 * Sleep intervals in milliseconds between requestRender calls in RefreshThread, so a smaller
	 * value means more frequent redraws; LOW is used while an image is shown, XHIGH while flinging
	 * and HIGH otherwise.
	 */
	private static final int LOW_REFRESH_RATE = 30;
	private static int XHIGH_REFRESH_RATE = 4;
	private static int HIGH_REFRESH_RATE = 8;
	static {
		// When isEclair reports true the two fast intervals are lengthened to 8 and 15 ms.
		if (CompatibilityUtils.isEclair()) {
			XHIGH_REFRESH_RATE = 8;
			HIGH_REFRESH_RATE = 15;
		}
	}

	/**
	 * Values of the state field: browsing the grid, or zoomed onto one selected image.
	 */
	static final int STATE_BROWSING = 0;
	static final int STATE_IMAGE = 1;
	/**
	 * selectorTime starts at SELECTOR_DURATION on a press and counts down by frame time; the
	 * highlight is drawn only once it falls below 350 - 80 = 270, so nothing shows for the first
	 * 80 ms.
	 */
	static final int SELECTOR_DURATION = 350;
	static final int SELECTOR_DELAY = 80;

	/**
	 * Fling speed, in world units per second, below which a fling is stopped.
	 */
	static final float MIN_SPEED = 0.1F;
	static final float DURATION_SHORT = 150;
	static final float DURATION_NORMAL = 420;
	/**
	 * Converts density-independent screen pixels into world units at distance cameraZ: world =
	 * pixels / density * ZRATIO * cameraZ.
	 */
	static final float ZRATIO = 0.00383333333F;
	static final float PIXTODIST = 0.023F;
	/**
	 * While rotation is active, angleY eases toward speed * ANGLE_COEFF; for example a speed of 40
	 * targets -18.
	 */
	static final float ANGLE_COEFF = -0.45F;
	/**
	 * Fling speed above which the grid rotates; a fifth of it (6) doubles friction in update and a
	 * twentieth (1.5) makes onDown swallow the next tap.
	 */
	static final float MIN_ROTATE_SPEED = 30;
	
	/**
	 * angleY moves toward its target by at most ANGLE_STEP * 0.1 per millisecond, 2.4 over a 16 ms
	 * frame.
	 */
	static final float ANGLE_STEP = 1.5F;
	/**
	 * Alpha of the white bottom edge in MIRROR_COLORS.
	 */
	static final float MIRROR_COLOR = 0.7F;

	/**
	 * Runs on the GL thread: sets up buffers and textures when the surface is created, fits the
	 * projection to the surface size, and draws the grid, the more-images arrow and the press
	 * highlight each frame.
	 */
	class MyGlRenderer implements Renderer {

		/**
		 * Fixed frame time of 1000 / 60 = 16.67 ms used instead of the measured time when the
		 * use_vsync preference is on.
		 */
		static final float VSYNC_RATE = 1000 / 60F;
		boolean mirrorEnabled = true;
		private boolean drawBackground;
		private int backgroundTexIndex;
		private long lastDrawTick;
		private boolean useVsync = false;
		private boolean squareRatio = false;

		FloatBuffer vertexBuffer, texCoordsBuffer, mirrorColorBuffer;
		TexturePool texPool;
		int vertexBufferIndice, texCoordsBufferIndice, mirrorColorBufferIndice;

		/**
		 * GL pointer calls need direct buffers in native byte order, so each float array is copied
		 * into one; rewinding to position 0 makes GL read from the first element.
		 */
		public MyGlRenderer() {
			// init the vertex buffers
			ByteBuffer byteBuffer = ByteBuffer
					.allocateDirect(VERTICES.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			vertexBuffer = byteBuffer.asFloatBuffer();
			vertexBuffer.put(VERTICES);
			vertexBuffer.position(0);

			// init the texture coordinates buffer
			byteBuffer = ByteBuffer.allocateDirect(TEXCOORDS.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			texCoordsBuffer = byteBuffer.asFloatBuffer();
			texCoordsBuffer.put(TEXCOORDS);
			texCoordsBuffer.position(0);

			byteBuffer = ByteBuffer.allocateDirect(MIRROR_COLORS.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			mirrorColorBuffer = byteBuffer.asFloatBuffer();
			mirrorColorBuffer.put(MIRROR_COLORS);
			mirrorColorBuffer.position(0);
		}

		/**
		 * Converts the nanoTime difference to milliseconds; lastDrawTick is reset in
		 * onSurfaceChanged so the first frame after a surface change does not see a huge gap.
		 */
		public void onDrawFrame(GL10 gl) {
			long now = System.nanoTime();
			float elapsed = (now - lastDrawTick) / 1000000F;

			if (useVsync) {
				elapsed = VSYNC_RATE;
			}

			// Animation and fling state advance before anything is drawn, so the frame shows the
			// updated camera.
			update(elapsed);

			// keep timing
			lastDrawTick = now;

			if (drawBackground) {
				NativeHelpers.drawBackground(backgroundTexIndex);
			} else {
				NativeHelpers.clean();
			}

			// draw the triangles
			NativeHelpers.init(angleY, cameraX, cameraY, cameraZ);

			// NROWS / 2.2 * cameraX is the list index of the first item in the column under the
			// camera; with NROWS 3 and cameraX 6.6 it is 9. Items within six columns either side
			// (here 0 to 26) are drawn.
			int beginRow = (int) (NROWS_FACTOR * cameraX);
			int beginIndice = beginRow - 6 * NROWS;
			if (beginIndice <= 0) {
				beginIndice = 0;
			}

			ArrayList<ImageItem> imageItems = MyGlSurfaceView.this.imageItems;
			synchronized (ImageItem.imagesLock) {

				// let's cleanup
				if (oldItems != null) {
					Iterator<ImageItem> it = oldItems.iterator();
					while (it.hasNext()) {
						ImageItem item = it.next();
						item.destroy();
					}
					oldItems = null;
				}

				int size = imageItems.size();
				int endIndice = beginRow + 6 * NROWS;
				if (size < endIndice) {
					endIndice = size;
				}

				// loop from left to right
				for (int i = beginIndice; i < endIndice; i++) {
					// Items fill each column top to bottom before the next column: with NROWS 3,
					// index 7 is column 2, row 1.
					final int column = i / NROWS;
					final int row = i % NROWS;
					final ImageItem item = imageItems.get(i);

					// A tile is drawn only once it owns a GL texture; showTime counts up from then
					// and is held at 500 ms.
					item.loadTexture(gl);

					int texture = item.textureIndex;

					if (texture != -1) {
						item.showTime += elapsed;
						if (item.showTime > 500) {
							item.showTime = 500;
						}

						NativeHelpers.drawTile(texture, column, row,
								item.showTime);
					}

					// okay, time to clean
					if (texPool.pool.size() > 5 && !ThumbnailPool.forceCleanup) {
						continue;
					}

					performCleanup(gl, beginRow);
				}

				// When the drawn range reaches the end of a non-empty list, the arrow goes after
				// the last item; a partly filled last column bumps size by one, so 10 items with
				// NROWS 3 pass 11.
				if (endIndice == size && endIndice != 0) {
					// draw an arrow.
					if (size % NROWS != 0) {
						size += 1;
					}
					if (hasMore) {
						NativeHelpers.drawArrow(arrowTexIndex, size, NROWS);
					}
				}

				if (selectorTime > 0) {
					if (selectorTime < SELECTOR_DURATION - SELECTOR_DELAY) {
						int index = selectorIndex;
						final int column = index / NROWS;
						final int row = index % NROWS;
						float x = 2.2F * column;
						float y = 2.2F * row;
						// alpha falls from 1 to 0 as selectorTime runs down from 270 to 0.
						float alpha = (float) (selectorTime)
								/ (SELECTOR_DURATION - SELECTOR_DELAY);
						float scale = 0.2F * alpha;

						// Tiles are treated as square (1.05 with margin) when square_ratio is set,
						// else the item's own width and height plus 0.05.
						float xs = 1.05F, ys = 1.05F;
						if (index >= 0 && index < imageItems.size()) {
							ImageItem item = imageItems.get(index);
							if (item != null && !squareRatio) {
								xs = item.width + 0.05F;
								ys = item.height + 0.05F;
							}
						}

						// KitKat and later get the fading variant with 1 - alpha; older releases
						// get the scaled one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							NativeHelpers.drawSelectorKK(x, y, 1 - alpha,
									xs, ys);
						} else {
							NativeHelpers.drawSelector(x, y, scale, xs, ys);
						}
					}
					// Integer compound assignment truncates the float frame time; the value can
					// drop below zero, which ends the highlight.
					selectorTime -= elapsed;
				}

			}

			// The flag is set by takeScreenshot on another thread and consumed here once,
			// capturing the whole view after this frame's drawing.
			if (screenshot) {
				screenshot = false;
				ScreenShotUtils.savePNG(0, 0, getWidth(), getHeight(), "screenshot" + screenShotNumber + ".png", gl);
			}
		}

		/**
		 * Draws the bound six-vertex quad with texturing off, tinted blue at the given alpha,
		 * moved to (x, y) and scaled by (xs, ys); the push and pop leave the model-view matrix as
		 * it was.
		 */
		private void drawSelector(GL10 gl, float x, float y, float alpha,
				float xs, float ys) {
			gl.glColor4f(0.3f, 0.6f, 0.8f, alpha);
			// disable textures
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

			gl.glPushMatrix();
			// draw 6 vertices
			gl.glTranslatef(x, y, 0);
			gl.glScalef(xs, ys, 1);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
			gl.glPopMatrix();
		}

		/**
		 * Destroys items outside a window two items wider on each side than the drawn range; with
		 * NROWS 3 and beginRow 30 that keeps indices 10 to 49.
		 */
		private void performCleanup(GL10 gl, int beginRow) {
			long start = System.currentTimeMillis();
			ArrayList<ImageItem> items = imageItems;
			final int size = items.size();

			int beginIndice = beginRow - 6 * NROWS - 2;
			if (beginIndice <= 0) {
				beginIndice = 0;
			}
			int endIndice = beginRow + 6 * NROWS + 2;
			if (size < endIndice) {
				endIndice = size;
			}

			int i = 0;
			// Walks from index 0 upward, destroying at least one item, and keeps going only while
			// a cleanup is forced or the pool reports it is not ok.
			while (i < beginIndice) {
				final ImageItem item = items.get(i);
				item.destroy();

				if (ThumbnailPool.forceCleanup || !texPool.isOk()) {
					i++;
					continue;
				}

				// no more
				break;
			}

			// the pool is fine again if the first pass stopped early
			if (i >= beginIndice) {
				// Second pass runs only when the first used up every item left of the window, and
				// walks inward from the end of the list.
				i = size - 1;
				while (i >= endIndice) {
					final ImageItem item = items.get(i);
					item.destroy();

					if (ThumbnailPool.forceCleanup || !texPool.isOk()) {
						i--;
						continue;
					}

					// no more
					break;
				}
			}

			// Any forced cleanup request is considered served once both passes are done.
			ThumbnailPool.forceCleanup = false;
		}

		/**
		 * Sets the projection so the shorter side spans -ratio..ratio and the longer side -1..1,
		 * with near and far planes at 1 and 20, then re-clamps cameraZ because the zoom limits
		 * depend on orientation.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			isPortrait = width < height;
			gl.glViewport(0, 0, width, height);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			if (width < height) {
				float ratio = (float) width / (float) height;
				gl.glFrustumf(-ratio, ratio, -1, 1, 1, 20);
			} else {
				float ratio = (float) height / (float) width;
				gl.glFrustumf(-1, 1, -ratio, ratio, 1, 20);
			}

			windowToPlanX = 2 * MIN_CAMERAZ_PORTRAIT / height;

			// Both clocks restart here so the next frame and the next refresh-thread tick measure
			// from now.
			lastDrawTick = System.nanoTime();
			lastTick = System.currentTimeMillis();
			updateCameraZ(cameraZ);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glShadeModel(GL10.GL_SMOOTH);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			// With GL11 the three arrays go into static vertex buffer objects; byte sizes are
			// float counts times 4.
			if (gl instanceof GL11) {
				GL11 gl11 = (GL11) gl;

				// allocate the buffer indice
				int[] buffers = new int[3];
				gl11.glGenBuffers(3, buffers, 0);
				vertexBufferIndice = buffers[0];
				texCoordsBufferIndice = buffers[1];
				mirrorColorBufferIndice = buffers[2];

				// init the vertex buffers
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferIndice);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER,
						vertexBuffer.capacity() * 4, vertexBuffer,
						GL11.GL_STATIC_DRAW);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

				// init the texture coordinates buffer
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordsBufferIndice);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER,
						texCoordsBuffer.capacity() * 4, texCoordsBuffer,
						GL11.GL_STATIC_DRAW);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,
						mirrorColorBufferIndice);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER,
						mirrorColorBuffer.capacity() * 4, mirrorColorBuffer,
						GL11.GL_STATIC_DRAW);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			}

			// Attribute pointers use offset 0 into the buffer objects when GL11 is available, or
			// the client-side buffers otherwise.
			if (gl instanceof GL11) {
				GL11 gl11 = (GL11) gl;
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferIndice);
				gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordsBufferIndice);
				gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mirrorColorBufferIndice);
				gl11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);
			} else {
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer);
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, mirrorColorBuffer);
			}

			texPool = TexturePool.getInstance();
			texPool.initialize(gl);

			// A new surface comes with a fresh GL context, so thumbnail pool entries are released
			// and each existing item re-creates its texture under the list lock.
			synchronized (ImageItem.imagesLock) {

				ThumbnailPool thumbPool = ThumbnailPool.getInstance();
				thumbPool.releaseAll();

				if (imageItems != null) {
					Iterator<ImageItem> it = imageItems.iterator();
					while (it.hasNext()) {
						ImageItem item = it.next();
						item.restoreTexture(gl);
					}
				}
			}

			Context context = getContext();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The background is drawn only when draw_background is on (default from resources) and
			// bkg_set is true.
			drawBackground = pref.getBoolean("draw_background", context
					.getResources().getBoolean(R.bool.background_default))
					&& pref.getBoolean("bkg_set", false);
			useVsync = pref.getBoolean("use_vsync",
					context.getResources().getBoolean(R.bool.vsync_default));
			squareRatio = pref.getBoolean("square_ratio", true);
			// load the arrow texture
			try {
				// The arrow bitmap is redrawn stretched into a 64x64 ARGB bitmap before upload.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.raw.arrow);
				Bitmap transparentBitmap = Bitmap.createBitmap(
						64, 64,
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(transparentBitmap);
				Rect btmpRect = new Rect(0, 0, transparentBitmap.getWidth(),
						transparentBitmap.getHeight());
				canvas.drawBitmap(bitmap, null, btmpRect, null);

				// Two texture names are reserved: the first for the arrow and the second for the
				// background.
				int[] textures = new int[2];
				gl.glGenTextures(2, textures, 0);
				arrowTexIndex = textures[0];

				gl.glBindTexture(GL10.GL_TEXTURE_2D, arrowTexIndex);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, transparentBitmap, 0);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
						GL10.GL_LINEAR);
				bitmap.recycle();
				transparentBitmap.recycle();

				if (drawBackground) {
					backgroundTexIndex = textures[1];

					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inDither = true;
					opt.inScaled = false;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inDither = false;
					opt.inPurgeable = true;

					// The background file is read from the app's private files, picking the
					// portrait image when the view is taller than wide.
					String name = "bkg_land.png";
					if (getWidth() < getHeight()) {
						name = "bkg_port.png";
					}

					InputStream in = context.openFileInput(name);
					Bitmap bmp = BitmapFactory.decodeStream(in);
					IOUtils.closeStream(in);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, backgroundTexIndex);
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
					bmp.recycle();
				}

			} catch (Throwable t) {
				Log.w("DalvaVo", t);
				drawBackground = false;
			}

			// Synchronizes on the view, as onResume does, so only one refresh thread is started.
			synchronized (MyGlSurfaceView.this) {
				if (refreshThread == null) {
					refreshThread = new RefreshThread();
					refreshThread.start();
				}
			}

			selectorTime = 0;
		}
	}

	MyViewCallback viewCallback;

	public MyViewCallback getViewCallback() {
		return viewCallback;
	}

	public void setViewCallback(MyViewCallback viewCallback) {
		this.viewCallback = viewCallback;
	}

	/**
	 * Two triangles forming a quad from -1 to 1; with tiles 2.2 apart this leaves a 0.2 gap
	 * between neighbours.
	 */
	static final float[] VERTICES = { -1.f, -1.f, 0.0f, // 0. left-bottom
			1.0f, -1.f, 0.0f, // 1. right-bottom
			1.0f, 1.f, 0.0f, // 2. right-top
			-1.0f, -1.f, 0.0f, // 0. left-bottom
			1.0f, 1.f, 0.0f, // 2. right-top
			-1.0f, 1.f, 0.0f, // 3. left-top
	};

	/**
	 * The v coordinate is flipped so the top of the bitmap lands on the top of the quad.
	 */
	static final float[] TEXCOORDS = { 0.0f, 1.0f, // left-bottom to look
													// correct
			1.0f, 1.0f, // right-bottom
			1.0f, 0.0f, // right-top
			0.0f, 1.0f, // left-bottom
			1.0f, 0.0f, // right-top
			0.0f, 0.0f, // left-top
	};

	/**
	 * One RGBA colour per vertex, 4 x 6 = 24 floats: the bottom vertices are white at MIRROR_COLOR
	 * alpha and the top vertices fully transparent black.
	 */
	static final float[] MIRROR_COLORS = {
			// first triangle
			1, 1, 1, MIRROR_COLOR, 1,
			1, 1, MIRROR_COLOR, 0, 0, 0, 0,
			// second triangle
			1, 1, 1, MIRROR_COLOR, 0,
			0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Turns single-pointer gestures into camera movement, fling speed, the press highlight and
	 * image selection.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		long downTime;

		float downX;

		boolean ignoreNextTap;

		/**
		 * Maps a touch to a grid cell: the offset from the view centre is scaled to world units, Y
		 * is negated because screen Y grows downward, and the camera position is added. Adding 1.1
		 * and dividing by 2.2 gives the cell, so a tile centred at 2.2k covers 2.2k-1.1 up to
		 * 2.2k+1.1; planeX 3.0 gives 4.1 / 2.2 = 1.86, column 1.
		 */
		ImageSelectionResult getSelection(MotionEvent e) {

			float planeY, planeX;

			float dx = e.getX();
			dx -= getWidth() / 2;
			float dy = e.getY();
			dy -= getHeight() / 2;

			planeX = dx / density * ZRATIO * cameraZ;
			planeX += cameraX;

			planeY = -dy / density * ZRATIO * cameraZ;
			planeY += MID_CAMERAY;

			float rPlaneX = (planeX + 1.1F) / 2.2F;
			int idxX = (int) rPlaneX;
			float rPlaneY = (planeY + 1.1F) / 2.2F;
			int idxY = (int) rPlaneY;
			// The negative checks test the float values because the int cast truncates toward
			// zero, so -0.5 would otherwise become cell 0.
			if (rPlaneX < 0) {
				return null;
			}
			if (rPlaneY < 0) {
				return null;
			}

			if (idxY >= NROWS) {
				return null;
			}

			// The index can be past the end of the list; callers treat that as a request for more
			// images. With NROWS 3, column 1, row 2 gives 5.
			int index = idxX * NROWS + idxY;

			return new ImageSelectionResult(idxX, idxY, index);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// stop any ongoing fling
			setFlinging(false);
			downTime = e.getEventTime();
			downX = e.getX();
			ignoreNextTap = false;

			// A press that stops a fling faster than 1.5 marks the following tap to be ignored
			// instead of starting the highlight.
			if (Math.abs(speed) > MIN_ROTATE_SPEED / 20) {
				ignoreNextTap = true;
			} else {

				// selector time !
				if (selectedImageItem == null) {
					ImageSelectionResult selection = getSelection(e);
					if (selection != null) {
						int idx = selection.n;
						if (idx >= 0 && idx < imageItems.size()) {
							selectorIndex = idx;
							selectorTime = SELECTOR_DURATION;
						}
					}
				}

			}
			speed = 0;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			setFlinging(false);
			// Scrolling cancels the press highlight.
			selectorTime = 0;

			if (state == STATE_BROWSING) {
				// get delta
				float deltaX = distanceX;
				// distanceX is positive when the finger moves left, which moves the camera right.
				deltaX *= ZRATIO;
				deltaX *= cameraZ;
				// screen density
				deltaX /= density;
				translateCamera(deltaX);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (state == STATE_BROWSING) {
				// Velocity in pixels per second becomes world units per second; update then moves
				// the camera by -speed * t / 1000 each frame.
				speed = velocityX;
				speed *= ZRATIO;
				speed *= cameraZ;
				// screen density
				speed /= density;

				// Once set, rotation stays on until setFlinging(false) clears it.
				if (!rotateWhenFlinging) {
					rotateWhenFlinging = Math.abs(speed) > MIN_ROTATE_SPEED;
				}

				setFlinging(true);
			} else if (state == STATE_IMAGE) {
				handleImageFling(velocityX, velocityY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			// Taps are ignored while a camera animation is still running.
			if (targetPoint != null) {
				return true;
			}

			if (state == STATE_IMAGE) {
				if (viewCallback != null) {
					viewCallback.onImageMenuToggle();
				}
			} else if (state == STATE_BROWSING) {
				if (ignoreNextTap) {
					ignoreNextTap = false;
					return true;
				}
				ImageSelectionResult selection = getSelection(ev);
				if (selection != null) {
					if (selection.n >= imageItems.size()) {
						// Posted so the callback runs on the UI thread after this event.
						post(requestImagesRunnable);
					} else if (selection.n >= 0) {
						selectImage(selection.i, selection.j,
								selection.n);
					}
				}
			}
			return true;
		}

		/**
		 * If onImageSelected returns true the host has handled the item and the view stays as it
		 * is; otherwise the current zoom is saved for deselectImage and the camera flies to the
		 * tile.
		 */
		private void selectImage(int idxX, int idxY, int index) {
			ImageItem item = imageItems.get(index);
			if (!viewCallback.onImageSelected(item)) {
				selectedImageItem = item;
				previousCameraZ = cameraZ;

				setCameraTargetNearImage(idxX, idxY, DURATION_NORMAL);
				state = STATE_IMAGE;
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			// Double tap toggles: in browsing it selects like a single tap, in image state it
			// zooms back out.
			if (targetPoint != null) {
				return true;
			}

			if (state == STATE_BROWSING) {
				ImageSelectionResult selection = getSelection(ev);
				if (selection != null) {

					if (selection.n >= imageItems.size()) {
						post(requestImagesRunnable);
					} else if (selection.n >= 0) {

						selectImage(selection.i, selection.j,
								selection.n);
					}
				}
			} else if (state == STATE_IMAGE) {
				deselectImage();
			}
			invalidate();
			return true;
		}

		public void onUp() {
		}

	}

	/**
	 * Cell column i, row j and list index n produced by getSelection.
	 */
	static class ImageSelectionResult {
		public int i;
		public int j;
		public int n;

		ImageSelectionResult(int x, int y, int index) {
			i = x;
			j = y;
			n = index;
		}

	}

	private boolean flinging;
	private boolean rotateWhenFlinging;

	private boolean hasMore;
	/**
	 * Items removed by clearImages, waiting for the renderer to destroy them.
	 */
	private ArrayList<ImageItem> oldItems;

	boolean isPortrait = false;
	 /**
	  * These defaults assume 4 rows; the constructor recomputes all of them from the rows_number
	  * preference.
	  */
	 int NROWS = 4;
	 float NROWS_FACTOR = NROWS / 2.2F;

	 float MIN_CAMERAZ_LANDSCAPE = NROWS * 2.2F;
	 float MIN_CAMERAZ_PORTRAIT = NROWS * 1.5F;

	 float MAX_CAMERAZ_LANDSCAPE = MIN_CAMERAZ_LANDSCAPE * 1.5F;
	float MAX_CAMERAZ_PORTRAIT = MAX_CAMERAZ_LANDSCAPE;

	 float MID_CAMERAY = (NROWS - 1) * 1.1F;

	/**
	 * Horizontal camera limits; maxCameraX is the x of the last column and is updated whenever the
	 * list changes.
	 */
	float minCameraX = 1.25F;
	float maxCameraX = Integer.MAX_VALUE;

	float cameraX = minCameraX;
	float cameraY = MID_CAMERAY;
	float cameraZ = (MIN_CAMERAZ_LANDSCAPE + 1.5F * MIN_CAMERAZ_PORTRAIT) / 2;
	float angleY;

	ArrayList<ImageItem> imageItems;

	/**
	 * Asks the host for more images; triggered by tapping past the end of the list or panning
	 * against its right end.
	 */
	Runnable requestImagesRunnable = new Runnable() {

		public void run() {
			if (viewCallback != null) {
				viewCallback.onMoreImagesRequested();
			}
		}
	};

	ImageItem selectedImageItem;

	float previousCameraZ;
	float windowToPlanX;
	float density;

	int state = STATE_BROWSING;

	boolean shouldRestore = false;

	MyGlRenderer mRenderer;
	GestureDetector mGestureDetector;

	private float oldX;

	private RefreshThread refreshThread;

	private long refreshRate = HIGH_REFRESH_RATE;
	private int arrowTexIndex;
	boolean pinchZooming = false;;
	float pinchRadius = 0;
	float pinchStartCameraZ = 0;
	float midX;
	boolean screenshot;
	int screenShotNumber = 0;
	private int selectorIndex;
	private int selectorTime;
	private float step = 0;
	float duration = 50;
	int dt;

	Runnable notifyImageSelectionChangedRunnable = new Runnable() {
		
		// Runs on the UI thread when a camera animation ends; with an image selected the refresh
		// interval drops to 30 ms.
		public void run() {
			if (selectedImageItem != null) {
				refreshRate = LOW_REFRESH_RATE;
			}
			notifyImageSelectionChanged();
		}
	};

	public MyGlSurfaceView(final Context ctx, float savedCameraZ) {
		super(ctx);

		// check the number of lines
		Context context = getContext();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// rows_number is stored as a string with default "3"; a non-numeric value makes parseInt
		// throw. With 3 rows: MIN landscape 6.6, MIN portrait 3.465, MAX 9.9, MID_CAMERAY 2.2.
		String str = pref.getString("rows_number", "3");
		NROWS = Integer.parseInt(str);
		NROWS_FACTOR = NROWS / 2.2F;

		MIN_CAMERAZ_LANDSCAPE = NROWS * 2.2F;
		MIN_CAMERAZ_PORTRAIT = NROWS * 1.5F * 0.77F;

		if (NROWS >= 5) {
			MAX_CAMERAZ_LANDSCAPE = MIN_CAMERAZ_LANDSCAPE * 1.1F;
		} else if (NROWS >= 4) {
			MAX_CAMERAZ_LANDSCAPE = MIN_CAMERAZ_LANDSCAPE * 1.25F;
		} else {
			MAX_CAMERAZ_LANDSCAPE = MIN_CAMERAZ_LANDSCAPE * 1.5F;
		}

		MAX_CAMERAZ_PORTRAIT = MAX_CAMERAZ_LANDSCAPE;

		MID_CAMERAY = (NROWS - 1) * 1.1F;
		cameraY = MID_CAMERAY;

		// A zero savedCameraZ means no saved zoom; the default then lies between the two minimums.
		if (savedCameraZ == 0) {
			// With 3 rows this gives (6.6 + 5.1975) / 2 = 5.9.
			cameraZ = (MIN_CAMERAZ_LANDSCAPE + 1.5F * MIN_CAMERAZ_PORTRAIT) / 2;
		} else {
			cameraZ = savedCameraZ;
		}

		mRenderer = new MyGlRenderer();
		setRenderer(mRenderer);
		mGestureDetector = new GestureDetector(
				ctx,
				new MyGestureListener());

		imageItems = new ArrayList<ImageItem>(100);

		// get the density
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// density is the shorter screen side over 320 pixels, e.g. 2.25 for a 720-pixel-wide
		// screen.
		density = Math.min(dm.widthPixels, dm.heightPixels) / 320F;

		// Frames are drawn only when requested, which RefreshThread does on its own schedule.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public List<ImageItem> getItems() {
		return imageItems;
	}

	public float getCameraX() {
		return cameraX;
	}

	public float getCameraZ() {
		return cameraZ;
	}

	public  float getCameraY() {
		return cameraY;
	}

	/**
	 * Only the lower bound is enforced here.
	 */
	public void setCameraX(float cameraX) {
		if (cameraX < minCameraX) {
			cameraX = minCameraX;
		}
		this.cameraX = cameraX;
	}

	/**
	 * Puts the camera on the item's column: item 7 with NROWS 3 is column 2, x 4.4.
	 */
	public void setCameraXToItem(int item) {
		float cam = 2.2F * (item / NROWS);
		setCameraX(cam);
	}

	/**
	 * Reinstates a saved list and camera; the list is copied, cameraZ goes through the orientation
	 * clamp, and cameraX is pulled back to the last column if needed.
	 */
	public void restoreItems(List<ImageItem> items, float camX, float camY,
			float camZ, boolean hasMore) {
		cameraX = camX;
		cameraY = camY;
		updateCameraZ(camZ);
		this.hasMore = hasMore;
		imageItems = new ArrayList<ImageItem>(items);

		// update maxcamerax
		final int size = imageItems.size();
		// Column count rounds up: 10 items with NROWS 3 make 4 columns.
		int rem = size % NROWS == 0 ? 0 : 1;
		int columns = size / NROWS + rem;
		updateMaxCameraX(columns);

		if (cameraX >= maxCameraX) {
			cameraX = maxCameraX;
		}

		shouldRestore = true;
	}

	/**
	 * x of the last column, never below minCameraX: 4 columns give 6.6.
	 */
	private void updateMaxCameraX(int columns) {
		maxCameraX = (columns - 1) * 2.2F;

		if (maxCameraX < minCameraX) {
			maxCameraX = minCameraX;
		}
	}

	/**
	 * Enters image state without any animation; deselecting then zooms out to the minimum zoom for
	 * the current orientation.
	 */
	public void setSelectedImageItem(ImageItem item) {
		selectedImageItem = item;
		if (isPortrait) {
			previousCameraZ = MIN_CAMERAZ_PORTRAIT;
		} else {
			previousCameraZ = MIN_CAMERAZ_LANDSCAPE;
		}

		state = STATE_IMAGE;
	}

	@Override
	public void onResume() {
		super.onResume();

		// start the refresh thread again
		synchronized (this) {
			if (refreshThread == null) {
				refreshThread = new RefreshThread();
				refreshThread.start();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop all animation and rotation
		flinging = false;
		angleY = speed = 0;

		// quit background thread
		if (refreshThread != null) {
			try {
				// Interrupting breaks the thread's sleep and ends its loop; join waits at most 100
				// ms.
				refreshThread.interrupt();
				refreshThread.join(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			refreshThread = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		WrapMotionEvent wrapEvent = WrapMotionEvent.wrap(ev);

		// second pointer going up
		if (wrapEvent.getAction() == (MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))) {
			pinchZooming = false;
		}


		// One pointer goes to the gesture detector and cancels any pinch.
		if (wrapEvent.getPointerCount() == 1) {

			mGestureDetector.onTouchEvent(ev);

			pinchZooming = false;

			return true;
		}

		if (wrapEvent.getPointerCount() == 2 && state != STATE_IMAGE) {
			// On Jelly Bean and later the detector also sees two-finger events so its scroll pans;
			// older releases pan by the midpoint movement below.
			if (CompatibilityUtils.isJB()) {
				mGestureDetector.onTouchEvent(ev);
			}

			float x0 = wrapEvent.getX(0);
			float x1 = wrapEvent.getX(1);
			float y0 = wrapEvent.getY(0);
			float y1 = wrapEvent.getY(1);

			float x = x1 - x0;
			float y = y1 - y0;

			float mx = (x1 + x0) / 2;

			// The first two-finger event records the finger distance and zoom; later events zoom
			// by 0.01 per pixel of change, so spreading by 100 pixels lowers cameraZ by 1.
			if (!pinchZooming) {
				pinchRadius = (float) Math.sqrt(x * x + y * y);
				pinchStartCameraZ = cameraZ;
				pinchZooming = true;
				midX = mx;
			} else {
				float newDelta = (float) Math.sqrt(x * x + y * y);
				newDelta -= pinchRadius;
				float newCameraZ = pinchStartCameraZ - newDelta * 0.01F;

				updateCameraZ(newCameraZ);

				if (!CompatibilityUtils.isJB()) {
					float deltaX = midX - mx;
					deltaX *= ZRATIO;
					deltaX *= cameraZ;
					// dpi
					deltaX /= density;

					translateCamera(deltaX);
				}
				midX = mx;
			}
		}

		return true;
	}

	/**
	 * Clamps the zoom to the range for the current orientation.
	 */
	private void updateCameraZ(float z) {

		if (isPortrait) {
			if (z < MIN_CAMERAZ_PORTRAIT) {
				z = MIN_CAMERAZ_PORTRAIT;
			}

			if (z > MAX_CAMERAZ_PORTRAIT) {
				z = MAX_CAMERAZ_PORTRAIT;
			}
		} else {
			if (z < MIN_CAMERAZ_LANDSCAPE) {
				z = MIN_CAMERAZ_LANDSCAPE;
			}

			if (z > MAX_CAMERAZ_LANDSCAPE) {
				z = MAX_CAMERAZ_LANDSCAPE;
			}
		}
		cameraZ = z;
	}

	public void clearImages() {
		synchronized (ImageItem.imagesLock) {
			// The old items are handed to the renderer through oldItems so their destruction
			// happens on the GL thread; maxCameraX stays 0 until addImages recomputes it.
			oldItems = (ArrayList<ImageItem>) imageItems.clone();
			imageItems.clear();
			cameraX = minCameraX;
			maxCameraX = 0;
			selectorTime = 0;

			ThumbnailPool pool = ThumbnailPool.getInstance();
			pool.releaseAll();
		}
	}

	public void addImages(List<ImageItem> list, boolean hasMore) {
		synchronized (ImageItem.imagesLock) {
			// Appends under the lock so the renderer never walks a list being changed.
			imageItems.addAll(list);
			// update maxcamerax
			final int size = imageItems.size();
			int rem = size % NROWS == 0 ? 0 : 1;
			int columns = size / NROWS + rem;
			updateMaxCameraX(columns);

			if (cameraX >= maxCameraX) {
				cameraX = maxCameraX;
			}

			this.hasMore = hasMore;
		}
	}

	public void takeScreenshot() {
		screenShotNumber++;
		screenshot = true;
	}

	/**
	 * Advances state by t milliseconds: the camera animation first, then either fling friction and
	 * rotation or the rotation returning to zero.
	 */
	private void update(float t) {

		if (targetPoint != null) {

			// Once step passes duration, approach clamps to the end position, the target is
			// cleared and the host is told on the UI thread.
			step += t;

			targetPoint.approach(step / duration);

			if (step > duration) {
				step = 0;
				targetPoint = null;

				post(notifyImageSelectionChangedRunnable);

			}
		}

		if (flinging) {
			// Speeds below 3 get double friction; at t 16 and factor 1 speed is multiplied by 0.96
			// per frame.
			float factor = 1;
			if (Math.abs(speed) < MIN_ROTATE_SPEED / 10) {
				factor = 2;
			}

			// simulate friction
			float newSpeed = (1 - 0.0025F * factor * t) * speed;

			// check threshold
			if (newSpeed < MIN_SPEED && newSpeed > -MIN_SPEED) {
				// decrement current sliding
				this.setFlinging(false);
				newSpeed = 0;
			}

			speed = newSpeed;
			translateCamera(-speed * t / 1000F);

			// angleY moves toward the target by at most inc, snapping to it when closer than inc.
			float target = rotateWhenFlinging ? speed * ANGLE_COEFF : 0;
			float diff = target - angleY;
			float inc = ANGLE_STEP * t * 0.1F;

			if (Math.abs(diff) < inc) {
				angleY = target;
			} else {
				if (diff > 0) {
					angleY += inc;
				} else {
					angleY -= inc;
				}
			}

		} else {
			// do a return
			float diff = cameraX - oldX;
			oldX = cameraX;

			if (diff == 0 && Math.abs(angleY) > 0.01F) {
				angleY *= (1 - 0.005F * t);
			}

		}
	}

	/**
	 * Hitting either end stops the fling; hitting the right end also asks for more images.
	 */
	private void translateCamera(float deltaX) {
		cameraX += deltaX;

		if (cameraX < minCameraX) {
			cameraX = minCameraX;
			speed = 0;
			this.setFlinging(false);
		} else if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
			speed = 0;
			this.setFlinging(false);

			post(requestImagesRunnable);
		}
	}

	private void notifyImageSelectionChanged() {
		if (viewCallback != null && selectedImageItem != null) {
			viewCallback.onImageShown(selectedImageItem);
		}
	}

	public boolean notifyBackButtonPressed() {
		if (state == STATE_IMAGE) {
			deselectImage();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns to browsing and flies the camera back to previousCameraZ and MID_CAMERAY, keeping x
	 * within the limits.
	 */
	private void deselectImage() {
		refreshRate = HIGH_REFRESH_RATE;
		state = STATE_BROWSING;
		selectedImageItem = null;

		if (viewCallback != null) {
			viewCallback.onImageDeselected();
		}


		float targetX = cameraX;
		if (targetX < minCameraX) {
			targetX = minCameraX;
		} else if (targetX > maxCameraX) {
			targetX = maxCameraX;
		}

		// scale the duration
		if (targetPoint != null) {
			// If the zoom-in is still running, duration is cut to the part already covered:
			// previous 6.6, target 1.8, current 4.2 gives (4.2 - 6.6) / (1.8 - 6.6) = 0.5, so 210
			// ms.
			duration = (DURATION_NORMAL * ( cameraZ - previousCameraZ ) / (targetPoint.z - previousCameraZ));
		} else {
			duration = DURATION_NORMAL;
		}

		step = 0;

		// we try to restore Y too as it can has moved
		targetPoint = new CameraTarget(targetX, MID_CAMERAY, previousCameraZ);
	}

	/**
	 * Animation from the camera position at creation time to (x, y, z).
	 */
	class CameraTarget {
		float origX, origY, origZ;
		float x, y, z;

		public CameraTarget(float x, float y, float z) {
			origX = cameraX;
			origY = cameraY;
			origZ = cameraZ;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * f is the fraction of the duration; squaring it gives an ease-in, so at f 0.5 the camera
		 * is a quarter of the way there.
		 */
		public void approach(float f) {
			float approached = f;

			if (approached >= 1) {
				approached = 1;
			}

			approached *= approached;

			cameraX = origX + (x - origX) * approached;
			cameraY = origY + (y - origY) * approached;
			cameraZ = origZ + approached * (z - origZ);
		}
	}

	boolean gridNavigationMode;

	CameraTarget targetPoint;

	/**
	 * Any value other than "grid" gives linear navigation.
	 */
	public void setNavigationMode(String listValue) {
		gridNavigationMode = "grid".equals(listValue);
	}

	/**
	 * Moves the selection to a neighbour in image state. In grid mode the dominant direction picks
	 * the cell: a rightward fling moves to the previous column, a downward one to the next row,
	 * and leaving the rows fails. NROWS 3, index 4, leftward fling gives index 7. Linear mode
	 * accepts only horizontal flings, stepping one index.
	 */
	public boolean handleImageFling(float velocityX, float velocityY) {

		if (selectedImageItem == null) {
			return false;
		}

		int idx = imageItems.indexOf(selectedImageItem);

		if (gridNavigationMode) {
			int x = idx / NROWS;
			int y = idx % NROWS;

			// handle left
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					x--;
				} else {
					x++;
				}
			} else {
				// handle up/down
				if (velocityY > 0) {
					y++;
				} else {
					y--;
				}
			}

			if (y < 0 || y >= NROWS) {
				return false;
			}

			idx = NROWS * x + y;
		} else {
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					idx--;
				} else {
					idx++;
				}
			} else {
				return false;
			}
		}

		if (idx < 0 || idx >= imageItems.size()) {
			return false;
		}

		// The host hears onImageDeselected now and onImageShown when the short animation ends.
		refreshRate = HIGH_REFRESH_RATE;

		selectedImageItem = imageItems.get(idx);
		if (viewCallback != null) {
			viewCallback.onImageDeselected();
		}


		setCameraTargetNearImage(idx / NROWS, idx % NROWS, DURATION_SHORT);

		return true;
	}

	public boolean slideToNext() {

		// Same as a linear leftward fling, but without a velocity.
		int idx = imageItems.indexOf(selectedImageItem) + 1;

		if (idx < 0 || idx >= imageItems.size()) {
			return false;
		}

		refreshRate = HIGH_REFRESH_RATE;

		selectedImageItem = imageItems.get(idx);
		if (viewCallback != null) {
			viewCallback.onImageDeselected();
		}

		setCameraTargetNearImage(idx / NROWS, idx % NROWS, DURATION_SHORT);

		return true;
	}

	public boolean slideToPrevious() {

		int idx = imageItems.indexOf(selectedImageItem) - 1;

		if (idx < 0 || idx >= imageItems.size()) {
			return false;
		}

		refreshRate = HIGH_REFRESH_RATE;

		selectedImageItem = imageItems.get(idx);
		if (viewCallback != null) {
			viewCallback.onImageDeselected();
		}

		setCameraTargetNearImage(idx / NROWS, idx % NROWS, DURATION_SHORT);

		return true;
	}

	/**
	 * selectedImageItem must already be the new item, since its shape picks the target zoom. From
	 * Honeycomb on the camera centres on the tile; otherwise it is raised by 0.14.
	 */
	private void setCameraTargetNearImage(int idxX, int idxY, float duration) {

		// may be animate ?
		this.duration = duration;

		float targetZ;
		if (CompatibilityUtils.isHoneycomb()) {
			if (isPortrait) {
				if (selectedImageItem.height < selectedImageItem.width) {
					targetZ = 1.8F;
				} else {
					targetZ = 1.1F;
				}
			} else {
				if (selectedImageItem.height < selectedImageItem.width) {
					targetZ = 1.3F;
				} else {
					targetZ = 1.8F;
				}
			}
			targetPoint = new CameraTarget(2.2F * idxX, 2.2F * idxY, targetZ);
		} else {
		float yOffset = 0.14F;
			if (isPortrait) {
				if (selectedImageItem.height > selectedImageItem.width) {
					targetZ = 1.3F;
				} else {
					targetZ = 1.8F;
				}
			} else {
				if (selectedImageItem.height >= selectedImageItem.width) {
					targetZ = 2F;
				} else {
					targetZ = 1.35F;
				}
			}
			targetPoint = new CameraTarget(2.2F * idxX, 2.2F * idxY
					+ yOffset, targetZ);
		}
	}

	/**
	 * Ties the refresh interval to the fling: fastest while flinging, normal otherwise, and
	 * stopping also clears the rotation flag.
	 */
	void setFlinging(boolean flinging) {
		this.flinging = flinging;
		if (flinging) {

			refreshRate = XHIGH_REFRESH_RATE;
		} else {
			rotateWhenFlinging = false;
			refreshRate = HIGH_REFRESH_RATE;
		}
	}

	/**
	 * Requests a render every refreshRate milliseconds until interrupted; while the view is not
	 * shown it also advances state by the wall-clock time since lastTick.
	 */
	class RefreshThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (!MyGlSurfaceView.this.isShown()) {
					long now = System.currentTimeMillis();
					dt = (int) (now - lastTick);
					update(dt);
					lastTick = now;
				}
				// trigger redraw
				requestRender();

				try {
					Thread.sleep(refreshRate);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
	}

	long lastTick;
	/**
	 * Fling speed in world units per second; its sign gives the direction.
	 */
	float speed = 0;

	public interface MyViewCallback {
		void onImageDeselected();

		void onImageMenuToggle();

		/**
		 * Returning true tells the view the host handled the selection, so it does not zoom in.
		 */
		boolean onImageSelected(ImageItem item);

		void onImageShown(ImageItem item);

		void onMoreImagesRequested();
	}

}
