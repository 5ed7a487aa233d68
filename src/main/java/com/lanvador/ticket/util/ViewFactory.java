package com.lanvador.ticket.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Builds the image views of the ad carousel.
 */
public class ViewFactory {

	/**
	 * An ImageView filling its page, loading url through the (already configured) ImageLoader.
	 */
	public static ImageView getImageView(Context context, String url) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_XY stretches the image to the page and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The image loads asynchronously; the view is returned before it arrives.
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
