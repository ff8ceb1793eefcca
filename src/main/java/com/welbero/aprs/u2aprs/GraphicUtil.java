package com.welbero.aprs.u2aprs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.0 drawing helpers for 2D shapes in the z = 0 plane, each in one flat colour. The
 * rectangle and texture are centred on x, y.
 */
public class GraphicUtil {

	/**
	 * Makes a texture from the drawable, unscaled, and registers it with TextureManager.
	 */
	public static int loadTexture(GL10 gl, Resources resources, int resId) {
		int[] textures = new int[1];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(resources, resId, options);

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		bmp.recycle();

		TextureManager.addTexture(textures[0]);
		return textures[0];
	}

	/**
	 * Filled disc as a fan of divides triangles around x, y.
	 */
	public static void drawCircle(GL10 gl, float x, float y, int divides, float radius,
			float r, float g, float b, float a) {
		float[] vertices = new float[(divides + 2) * 2];
		vertices[0] = x;
		vertices[1] = y;
		for (int i = 0; i <= divides; i++) {
			double theta = 2.0 * Math.PI * i / divides;
			vertices[(i + 1) * 2] = x + radius * (float) Math.cos(theta);
			vertices[(i + 1) * 2 + 1] = y + radius * (float) Math.sin(theta);
		}
		drawShape(gl, GL10.GL_TRIANGLE_FAN, vertices, r, g, b, a);
	}

	public static void drawRectangle(GL10 gl, float x, float y, float width, float height,
			float r, float g, float b, float a) {
		drawShape(gl, GL10.GL_TRIANGLE_STRIP, rectangle(x, y, width, height), r, g, b, a);
	}

	/**
	 * Draws the x, y pairs of vertices in mode, in one flat colour.
	 */
	private static void drawShape(GL10 gl, int mode, float[] vertices, float r, float g, float b, float a) {
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, makeFloatBuffer(vertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(r, g, b, a);
		gl.glDrawArrays(mode, 0, vertices.length / 2);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Shows the part of the texture from u, v (top left, in texture units 0..1) that is texWidth
	 * wide and texHeight high, tinted by r, g, b, a and blended by its alpha.
	 */
	public static void drawTexture(GL10 gl, float x, float y, float width, float height, int texture,
			float u, float v, float texWidth, float texHeight, float r, float g, float b, float a) {
		float[] coords = {
				u, v,
				u + texWidth, v,
				u, v + texHeight,
				u + texWidth, v + texHeight,
		};

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, makeFloatBuffer(rectangle(x, y, width, height)));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, makeFloatBuffer(coords));
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(r, g, b, a);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Corners of a strip: top left, top right, bottom left, bottom right.
	 */
	private static float[] rectangle(float x, float y, float width, float height) {
		float left = x - width / 2;
		float right = x + width / 2;
		float top = y + height / 2;
		float bottom = y - height / 2;
		return new float[] {
				left, top,
				right, top,
				left, bottom,
				right, bottom,
		};
	}

	private static FloatBuffer makeFloatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}
}
