package com.welbero.aprs.u2aprs;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the names of the GL textures GraphicUtil.loadTexture made, so they can all be deleted at
 * once.
 */
public class TextureManager {

	private static List<Integer> textures = new ArrayList<Integer>();

	public static void addTexture(int texture) {
		textures.add(texture);
	}

	/**
	 * Deletes every registered texture. With none registered, gl is not used.
	 */
	public static void deleteAll(GL10 gl) {
		for (int texture : textures) {
			gl.glDeleteTextures(1, new int[] { texture }, 0);
		}
		textures.clear();
	}
}
