package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for the image loader's builder: the one setting the app's Glide module changes. */
public final class GlideBuilder {
	public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
