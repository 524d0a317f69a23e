/*
 * Starts the app as a launcher would. It brings up the local server with the image folder and
 * uploader name taken from system properties, resolves the launcher activity from the manifest and
 * starts it in Robolectric. Then it prints the application class, the launcher and each meme in
 * the loaded feed. Its own startServer hides the base class's, so the sample images and banned
 * user are not passed.
 */
package raltalix.memeheaven;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raltalix.memeheaven.core.Meme;

/**
 * The start (README): the server stand-in with -Dmemes.images and -Dmemes.user, then the
 * manifest's launcher in Robolectric; prints the grid once the feed has loaded. Not in the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {
  @BeforeClass
  public static void startServer() throws Exception {
    // An unset memes.images is passed as an empty folder, and memes.user defaults to sampler.
    startServer("--images", System.getProperty("memes.images", ""), "--user", System.getProperty("memes.user", "sampler"));
  }

  @Test
  public void start() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
    System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
    System.out.println("launcher: " + launcher.activityInfo.name);
    Class<? extends android.app.Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
    RecyclerView grid = Robolectric.buildActivity(activity, launch).setup().get().findViewById(android.R.id.list);
    // The grid has an adapter only once the feed has loaded, so the printing waits for it.
    idleUntil(() -> grid.getAdapter() != null);
    RecyclerView.Adapter adapter = grid.getAdapter();
    System.out.println("feed: " + adapter.getItemCount() + " memes");
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // Each row is bound into a fresh holder outside any layout pass, and the bound meme is read
      // back from the item view's tag.
      RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, 0);
      adapter.onBindViewHolder(holder, i);
      Meme meme = (Meme) holder.itemView.getTag();
      System.out.println("  " + meme.getUploader() + "  " + meme.getUrl());
    }
  }
}
