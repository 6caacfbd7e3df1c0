package com.bumptech.glide.load;

/** Stand-in for the image loader's bitmap formats. */
public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565
}
