/*
 * The app's host here, in place of a device: starts MainActivity under Robolectric as the
 * launcher would, with the stand-in server running and the app's "LessonsHost" and "AppsHost"
 * preferences pointed at it, and saves a picture of the screen it shows as
 * target/main-screen.png. The README's start command runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renvenia.activity.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        try (StandInServer server = new StandInServer(StandInServer.LESSONS, "1.7.1", "")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE).edit()
                    .putString("LessonsHost", server.url()).putString("AppsHost", server.url()).apply();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + main.getLocalClassName() + (main.isFinishing() ? ", which closed" : "")
                    + "; its screen is in target/main-screen.png");
        }
    }
}
