/*
 * Starts the app under Robolectric, the host here, as a user would: the launcher activity opens
 * on a phone with Bluetooth LE on, location granted, the server stand-in running and two breather
 * stand-ins in range. It prints what the screen shows and saves a screenshot in
 * target/start-screen.png. Run: mvn -q test -Dtest=StartApp [-Dstart.signedIn=true]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnevex.breather.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ServerStandIn server = StandIns.start();
        BreatherStandIn.add("C4:64:E3:00:00:01").name = "Pump 1";
        BreatherStandIn.add("C4:64:E3:00:00:02").name = "Tank 7";
        if (Boolean.getBoolean("start.signedIn")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("evnevex_user_prefs", 0).edit()
                    .putBoolean("authenticated", true)
                    .putString("userId", server.addAccount("user@example.com", "secret")).commit();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (Activity next = StandIns.next(activity); next != null; next = StandIns.next(activity))
            activity = next;

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        server.stop();
        BreatherStandIn.reset();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.isEmpty())
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
