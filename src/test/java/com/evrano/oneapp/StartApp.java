/*
 * Boots the app under Robolectric against a loopback StubServer and reports what its first screen
 * shows. Both App server URLs point at the stub before any activity exists. The launcher activity
 * comes from the package manager's launch intent and goes through its full setup lifecycle. The
 * test then walks the decor view to print its visible texts and renders the same view into a PNG
 * under target.
 */
package com.evrano.oneapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrano.oneapp.message.App;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * Starts the app as its host does: the server replacement on loopback, then Robolectric creates
 * App and the launcher activity. Prints what the first screen shows and keeps a PNG of it.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so url() is the only way to learn where the
        // stub listens. Both static URLs are set before buildActivity, so they are already in
        // place when the app's code first runs.
        StubServer server = StubServer.start(0);
        App.urlString = server.url();
        App.urlBackoffice = server.url();

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name is read from the launch intent, so the test follows whichever activity
        // the manifest declares as launcher. The cast is unchecked because Class.forName returns
        // Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Server: " + server.url());
        System.out.println("First screen: " + launcher.getSimpleName());
        printTexts(root);

        // The decor view has its laid-out size only after setup(), and the bitmap takes that size
        // so draw() covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/first-screen.png");
        server.stop();
    }

    /**
     * Depth-first walk. A view that is not VISIBLE ends the walk for its whole subtree. A TextView
     * prints its text, or its hint in brackets when the text is empty. A ViewGroup recurses into
     * its children in order. EditText and Button are TextViews, so their contents print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
