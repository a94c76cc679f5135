package hw.app.bleecg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): launches the app on a phone that paired the device stand-in earlier, runs
 * it for 10 s, prints the status line and writes target/screen.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone.prepare(true, true, Phone.MAC);
        // As saved from the settings screen, whose defaults show the heart rate in bpm
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.share_file_name), 0).edit()
                .putBoolean(app.getString(R.string.share_heart_beat_bpm), true)
                .putBoolean(app.getString(R.string.share_heart_beat_ms), true).commit();
        DeviceControlActivity activity = Phone.launch().get();
        // The app's timers run in real time and the looper's clock is advanced alongside them
        for (int tick = 0; tick < 125; tick++) {
            // The real sleep lets the app's timers fire, and idleFor then runs what they posted
            // along with the device's 80 ms ticks. 125 × 80 ms = 10 s.
            Thread.sleep(80);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        }
        System.out.println("Status line: " + ((TextView) activity.findViewById(R.id.status)).getText());
        View screen = activity.getWindow().getDecorView();
        // Sized by the qualifiers: 411 × 731 dp at xhdpi (2 px per dp) = 822 × 1462 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
