package com.squareup.a;

/** Stand-in for the leak watcher under its renamed name: a watcher that watches nothing. */
public final class a {
	public static final a a = new a();

	private a() { }
}
