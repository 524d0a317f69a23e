/*
 * Shows the favorites held in AppState.favorites as a pull-to-refresh grid whose column count
 * follows the screen orientation. onCreate wires the views and runs onRefresh once before
 * registering it as the swipe listener. Later swipes and configuration changes run onRefresh
 * again. The reloaded list is kept in the static memes field.
 */
package raltalix.memeheaven;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.Meme;
import raltalix.memeheaven.core.MemeAdapter;

import java.util.ArrayList;

/**
 * Shows the saved favorites in a grid. Each refresh reloads the list and builds only the other
 * pieces that are still null, so repeated pulls reuse the same layout manager and adapter.
 */
public final class Favorites extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * Replaced by a new list on each onRefresh; it is null until the first refresh in onCreate has
   * run.
   */
  public static ArrayList<Meme> memes;
  private GridLayoutManager layoutManager;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout refreshLayout;
  private MemeAdapter adapter;

  @Override
  public void onRefresh() {
    // The spinner is turned on and off within the same call, because the reload is synchronous.
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
    }
    // The list is reloaded on each refresh. MemeViewer pages through Favorites.memes.
    memes = AppState.favorites.getFavorites();
    // Span count is 4 in landscape, 2 in portrait and 1 for any other orientation. The manager is
    // built only while null, so a later rotation keeps the first span count.
    if (layoutManager == null) {
      int spanCount;
      int orientation = getResources().getConfiguration().orientation;
      switch (orientation) {
        case Configuration.ORIENTATION_LANDSCAPE: {
          spanCount = 4;
          break;
        }
        case Configuration.ORIENTATION_PORTRAIT: {
          spanCount = 2;
          break;
        }
        default: {
          spanCount = 1;
        }
      }
      layoutManager = new GridLayoutManager(this, spanCount);
    }
    // The manager is attached only when the view has none, so repeated pulls don't reset the grid.
    if (recyclerView.getLayoutManager() == null) {
      recyclerView.setLayoutManager(layoutManager);
    }
    if (adapter == null) {
      adapter = new MemeAdapter();
    }
    // The adapter gets the fresh list on every call, even when it is already attached.
    adapter.updateMemes(memes);
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reloads the list after rotation; the existing layout manager is not rebuilt.
    onRefresh();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fav);
    setTitle(R.string.title_activity_favorites);
    recyclerView = findViewById(android.R.id.list);
    // Expects the list's direct parent in activity_fav to be the SwipeRefreshLayout; any other
    // parent makes this cast throw.
    refreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
    recyclerView.setHasFixedSize(true);
    recyclerView.setNestedScrollingEnabled(false);
    refreshLayout.setColorSchemeResources(
            R.color.colorPrimary, android.R.color.holo_blue_dark,
            android.R.color.holo_green_light, android.R.color.holo_orange_light,
            android.R.color.holo_red_light
    );
    // The first load runs before the listener is attached, so it happens without a swipe.
    onRefresh();
    refreshLayout.setOnRefreshListener(this);
  }
}
