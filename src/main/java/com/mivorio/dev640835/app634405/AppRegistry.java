package com.mivorio.dev640835.app634405;

/** The app's single registry, created when the application starts. */
final class AppRegistry {
	private AppRegistry() { }

	static final class Holder {
		static final AppRegistry INSTANCE = new AppRegistry();
	}
}
