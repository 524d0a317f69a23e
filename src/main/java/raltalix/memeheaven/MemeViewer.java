/*
 * Opens a full-screen pager over one of the static meme lists and starts at the meme that was
 * tapped. The "class" extra names the screen that launched the viewer: Main, Favorites or
 * UserMemes. The shared DownloadManager is created on first use, and the ad is placed below the
 * status bar.
 */
package raltalix.memeheaven;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.viewpager.widget.ViewPager;

import raltalix.memeheaven.core.Meme;
import raltalix.memeheaven.core.MemePagerAdapter;
import raltalix.memeheaven.core.StatusBarHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public final class MemeViewer extends AppCompatActivity {
  /**
   * Static and created only while null, so later viewers reuse the first instance.
   */
  public static DownloadManager downloadManager;
  private StatusBarHelper statusBarHelper;
  private int topInset = 0;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Window window = this.getWindow();
    if (window != null) {
      // Lets the layout extend under the status bar, which is why the ad needs a top margin.
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    setContentView(R.layout.activity_meme_viewer);
    if (statusBarHelper == null) {
      statusBarHelper = new StatusBarHelper(this);
      // A new activity always starts with a null helper, so the status bar height is read on every
      // create.
      topInset = statusBarHelper.getStatusBarHeight();
    }
    if (downloadManager == null)
      downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    final AdView adView = findViewById(android.R.id.custom);
    // keep the ad below the status bar
    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) adView.getLayoutParams();
    // The margin becomes at least the status bar height. For example, a margin of 8 px with a 24
    // px inset gives 24 px.
    layoutParams.topMargin = Math.max(layoutParams.topMargin, topInset);
    adView.setLayoutParams(layoutParams);
    final AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    // Stays on Main's list when the extra names none of the three classes.
    ArrayList<Meme> memes = Main.memes;
    final Intent intent = getIntent();
    if (intent.getStringExtra("class")
            .equals(Main.class.getName())) {
      memes = Main.memes;
    } else if (intent.getStringExtra("class")
            .equals(Favorites.class.getName())) {
      memes = Favorites.memes;
    } else if (intent.getStringExtra("class")
            .equals(UserMemes.class.getName())) {
      memes = UserMemes.memes;
    }
    final ViewPager viewPager = findViewById(android.R.id.list);
    // Keeps five pages on each side of the current one in memory.
    viewPager.setOffscreenPageLimit(5);
    viewPager.setAdapter(new MemePagerAdapter(getSupportFragmentManager(), memes));
    final Meme memeItem = intent.getParcelableExtra("memeItem");
    final int memePosition = intent.getIntExtra("memePosition", -1);
    // A position of -1 means none was passed, so the position stored in the "memeItem" extra is
    // used.
    viewPager.setCurrentItem(memePosition == -1 ? memeItem.getPosition() : memePosition);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
