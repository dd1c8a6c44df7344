// Stand-in for the AirBop push-messaging SDK's Application base class, which this build cannot have.
// It adds nothing: the application runs as a plain android.app.Application.
package com.miritix.kennyg;

import android.app.Application;

public class AirBopApplication extends Application {
}
