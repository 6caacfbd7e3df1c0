package com.mivorio.dev640835.app634405;

import android.app.Application;

/** Stand-in for the push service's application class: it registers for no push messages. */
public class AirBopApplication extends Application {
}
