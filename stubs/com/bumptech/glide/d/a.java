package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/** Stand-in for the image loader's module interface under its renamed name. */
public interface a {
	void a(GlideBuilder builder);
}
