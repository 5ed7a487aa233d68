package com.lanvador.ticket.util;

import android.os.Environment;

/**
 * Holds the storage paths used for avatar images.
 */
public class PhotoUtils {

	/**
	 * Directory (no trailing separator) where the downloaded avatar is kept.
	 */
	public static String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/xiezou/xiezou_image";
}
