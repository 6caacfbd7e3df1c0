package com.mivorio.dev640835.app634405;

/** Attribute sets read by the app's own views. */
final class ResourceIds {
	private ResourceIds() { }

	static final class Styleable {
		private Styleable() { }

		/** aspectFix, ratioParent, widthRatio, heightRatio, in that order. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
