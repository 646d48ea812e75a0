package com.mivorio.dev614087.app992430;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: {@code mvn -q test -Dtest=StartApp -Dscreen=<screen>} starts a launcher screen
 * of the manifest (the first one when no screen is named) as the launcher does, writes a picture of
 * its window to {@code target/screens/<screen>.png} and prints the texts the window shows.
 * The plain test run does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // With no -Dscreen property, the empty name matches the first launcher entry.
    String screen = System.getProperty("screen", "");
    List<String> screens = new ArrayList<>();
    ActivityInfo chosen = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      // The simple class name: for example, a name ending in ".Audio549934" gives "Audio549934".
      String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
      screens.add(name);
      // Either the simple or the full name selects a screen; only the first match is kept, and
      // every entry is still listed for the failure message.
      if (chosen == null && (screen.isEmpty() || screen.equals(name) || screen.equals(info.activityInfo.name))) {
        chosen = info.activityInfo;
      }
    }
    if (chosen == null) {
      fail("No launcher screen " + screen + " in the manifest; its launcher screens: " + screens);
    }

    // The player screens bind the playback service: it is created and bound as the system would.
    Intent bind = new Intent(app, AudioService.class);
    // Created and registered before the screen opens, so the screen's bind during setup receives
    // this binder.
    AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));

    // What the screens name on 127.0.0.1:8765: the M3U that Audio550221 expands, of two bundled tones.
    TestServer server = new TestServer(8765).serve("/playlist.m3u", "audio/x-mpegurl",
        "#EXTM3U\n#EXTINF:1,Tone A\ntone_a.wav\n#EXTINF:1,Tone C\ntone_c.wav\n".getBytes("UTF-8"));
    for (String tone : new String[]{"tone_a.wav", "tone_c.wav"}) {
      // The tones are read from src/main/assets relative to the working directory, so the command
      // runs from the project root.
      server.serve("/" + tone, "audio/wav", Files.readAllBytes(Paths.get("src/main/assets", tone)));
    }

    Intent intent = new Intent(launcher).setClassName(app, chosen.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Activity activity = Robolectric.buildActivity(Class.forName(chosen.name).asSubclass(Activity.class), intent)
        .setup().get();
    // Runs what the screen posted during setup, including any playlist manager requests it
    // started.
    shadowOf(Looper.getMainLooper()).idle();
    // The server must still be up here, because the managers fetch from it while they run.
    runPlaylistManagers(app);
    server.close();

    View window = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw produce
    // real pixels.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // The picture is named after the screen's simple class name.
    File png = new File("target/screens", chosen.name.substring(chosen.name.lastIndexOf('.') + 1) + ".png");
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    StringBuilder texts = new StringBuilder();
    collectTexts(window, texts);
    System.out.println("Screen " + chosen.name + ", picture " + png.getAbsolutePath() + ", texts:" + texts);
  }

  /**
   * Runs what the screen asked of its playlist manager, as the system would, each request to its
   * end; the answers may bring further requests.
   */
  private static void runPlaylistManagers(Application app) throws Exception {
    Intent request;
    // Drains every queued start, discarding requests to services other than playlist managers.
    while ((request = shadowOf(app).getNextStartedService()) != null) {
      if (request.getComponent().getClassName().endsWith("_PlaylistManager")) {
        Class<? extends Service> manager = Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
        // A fresh manager for each request, so each one runs as start id 1.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, request).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the manager to stop itself, which marks its request as
        // finished.
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
          Thread.sleep(10);
        }
        controller.destroy();
        // Idling delivers the manager's answers to the screen; any requests the screen makes in
        // response join the queue the outer loop drains.
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  /** Adds the texts of the shown views, in drawing order, one a line. */
  private static void collectTexts(View view, StringBuilder texts) {
    // A hidden view and its whole subtree add nothing.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // A WebView reports its URL instead of its texts, and its children are not walked.
    if (view instanceof WebView) {
      texts.append("\n  page: ").append(((WebView) view).getUrl());
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append("\n  ").append(((TextView) view).getText());
    }
    // Children are visited in index order, which is the order they are drawn.
    if (view instanceof ViewGroup && !(view instanceof WebView)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }
}
