package com.mivorio.dev640835.app634405;

/** The app's single manager, created when the application starts. */
final class AppManager {
	private AppManager() { }

	static final class Holder {
		static final AppManager INSTANCE = new AppManager();
	}
}
