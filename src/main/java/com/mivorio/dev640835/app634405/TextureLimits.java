package com.mivorio.dev640835.app634405;

/** The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout measured it. */
final class TextureLimits {
	private TextureLimits() { }

	static int maxWidth = 2048;
	static int maxHeight = 2048;
}
