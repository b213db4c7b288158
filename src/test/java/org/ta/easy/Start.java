package org.ta.easy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from its launcher activity against the local server, follows the
 * screens it opens, prints the one it ends on and saves its picture to target/start.png.
 * Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.device();
        Screens.position(50.4501, 30.5234);
        Activity screen = Screens.launch();
        Intent next;
        while ((next = Screens.nextStarted()) != null) {
            screen = Screens.open(next);
        }
        Screens.idle(1000);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(Screens.texts(screen));
        Screens.picture(screen, "target/start.png");
    }
}
