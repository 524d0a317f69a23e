/*
 * Fetches the meme list from the server into a pull-to-refresh grid, and falls back to the last
 * saved response when the request fails. MemeParseTask parses the text and hands the list back
 * through onMemesReady, which keeps it in the static memes field. On each resume, the stored token
 * is checked by a login request. A rejection clears the saved login state, while a success starts
 * a favorites sync unless the "fs" preference says one already ran. onFavoriteChanged sends
 * favorite changes to the server and clears "fs" again.
 */
package raltalix.memeheaven;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.FavoritesDb;
import raltalix.memeheaven.core.Info;
import raltalix.memeheaven.core.Meme;
import raltalix.memeheaven.core.MemeAdapter;
import raltalix.memeheaven.core.MemeParseTask;
import raltalix.memeheaven.core.StatusBarHelper;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Main extends AppCompatActivity implements AppState.MemesReadyListener, AppState.MemeChangeListener, SwipeRefreshLayout.OnRefreshListener {
  /**
   * Set by onMemesReady and read by MemeViewer; it stays null until a parse has finished.
   */
  static ArrayList<Meme> memes;

  static {
    // Enables AppCompat vector drawables from resources when the class loads, before any layout is
    // inflated.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  private GridLayoutManager layoutManager;
  private RecyclerView recyclerView;
  private MemeAdapter adapter;
  private SwipeRefreshLayout refreshLayout;
  private StatusBarHelper statusBarHelper;

  private void fetchUserFavorites() {
    // Each request method builds and starts its own Volley queue.
    final com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
    queue.start();
    // The body goes to syncFavorites. There is no error listener, so a failed fetch does nothing.
    final StringRequest favoritesRequest = new StringRequest(
            "https://memes.example/memeheaven/?get_user_favs",
            this::syncFavorites,
            null
    ) {
      @Override
      public Map<String, String> getHeaders() {
        final Map<String, String> params = new HashMap<>();
        // Sends the token saved under "t", or an empty string if none is stored.
        params.put("BOBAUTH", AppState.prefs.getString("t", ""));
        return params;
      }
    };
    // Uses a 5000 ms initial timeout, up to 2 retries and a backoff multiplier of 2. Volley adds
    // timeout times 2 on each retry, so the timeouts are 5000, 15000 and 45000 ms.
    favoritesRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 2));
    queue.add(favoritesRequest);
  }

  private void checkLogin() {
    final com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
    queue.start();
    String token = AppState.prefs.getString("t", "");
    try {
      // The token goes into the query string, so it is URL-encoded.
      token = URLEncoder.encode(token, "UTF-8");
    } catch (Exception e) {
      // If encoding throws, whitespace becomes "+" and #, @ and & are percent-escaped by hand.
      token = token.replaceAll("\\s", "+")
              .replaceAll(" ", "+")
              .replace("#", "%23")
              .replace("@", "%40")
              .replace("&", "%26");
    }

    // handleLoginResponse receives the body. A failed request has no listener and leaves the login
    // state unchanged.
    final StringRequest loginRequest = new StringRequest("https://memes.example/memeheaven/?login=" + token, this::handleLoginResponse, null);
    loginRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 2));
    queue.add(loginRequest);
  }

  private void syncFavorites(String response) {
    // A null or empty body means there is nothing to merge.
    if (response == null || response.isEmpty()) return;
    final ArrayList<Meme> favorites = AppState.favorites.getFavorites();
    if (favorites.size() > 0) {
      // First, each local favorite is sent to the server with type 1. Each of these calls also
      // sets "fs" to false, and the parse callback below sets it back to true.
      for (Meme meme : favorites) {
        this.onFavoriteChanged(meme, 1);
      }
    }
    // Each parsed server favorite not already stored locally is added. After that, "fs" marks the
    // sync as done.
    new MemeParseTask(
            raw -> {
              for (Meme meme : raw) {
                if (!(AppState.favorites.isFavorite(meme))) AppState.favorites.addFavorite(meme);
              }
              AppState.prefs.edit()
                      .putBoolean("fs", true)
                      .apply();
            }, response)
            .execute();
  }

  private void handleLoginResponse(final String s) {
    try {
      JSONObject loginResponse = new JSONObject(s);
      // Only the statuses "error_login" and "banned" log the user out; any other failure status is
      // ignored.
      if (!loginResponse.getBoolean("success")) {
        boolean bad = false;
        String reason = loginResponse.getString("status");
        switch (reason) {
          case "error_login": {
            Toast.makeText(this, "there was an error, so we logged u out", Toast.LENGTH_SHORT).show();
            bad = true;
            break;
          }
          case "banned": {
            Toast.makeText(this, "u were banned, so we logged u out", Toast.LENGTH_SHORT).show();
            bad = true;
            break;
          }
        }

        if (bad) {
          // Logging out clears the logged-in flag "l", the sync flag "fs" and the token "t".
          AppState.prefs.edit()
                  .putBoolean("l", false)
                  .putBoolean("fs", false)
                  .putString("t", "")
                  .apply();
        }
      } else {
        String token = AppState.prefs.getString("t", "");
        // Favorites are fetched only when "l" is true, "t" is not empty and "fs" is false. For
        // example, l=true, t="abc" and fs=false calls fetchUserFavorites.
        if (AppState.prefs.getBoolean("l", false) && !(token.equals("")) && !(token.isEmpty())) {
          if (!AppState.prefs.getBoolean("fs", false)) {
            fetchUserFavorites();
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  private void onMemesLoaded(final String response) {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
    if (response != null && !response.isEmpty()) {
      // The raw response is saved under "deezMemes" before parsing, so onMemesError can replay it
      // later.
      AppState.prefs.edit()
              .putString("deezMemes", response)
              .apply();
      // Main is passed as the listener, so the parsed list arrives in onMemesReady.
      new MemeParseTask(this, response).execute();
    }
  }

  private void onMemesError(VolleyError error) {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
    String deezMemes = AppState.prefs.getString("deezMemes", "");
    // The saved list is parsed only when non-empty; the spinner has already been stopped in either
    // case.
    if (deezMemes != null && !deezMemes.equals("") && !deezMemes.isEmpty()) {
      new MemeParseTask(this, deezMemes).execute();
      Toast.makeText(this, "server error ig, so trying to load saved memes...", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "something went wrong! telling deez nuts! haha got eem\n\n" +
              "but you should try refreshing again in a moment", Toast.LENGTH_LONG).show();
    }
  }

  private void setupRecyclerView() {
    // Span count is 2 in portrait, 4 in landscape and 1 otherwise. The manager is built only while
    // null, so later orientation changes keep the first span count.
    if (layoutManager == null) {
      int spanCount;
      int orientation = getResources().getConfiguration().orientation;
      switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT: {
          spanCount = 2;
          break;
        }
        case Configuration.ORIENTATION_LANDSCAPE: {
          spanCount = 4;
          break;
        }
        default: {
          spanCount = 1;
        }
      }
      layoutManager = new GridLayoutManager(this, spanCount);
      layoutManager.setSmoothScrollbarEnabled(true);
      layoutManager.setInitialPrefetchItemCount(20);
      layoutManager.setItemPrefetchEnabled(true);
    }
    if (recyclerView.getLayoutManager() == null) {
      recyclerView.setLayoutManager(layoutManager);
    }
    // The adapter waits until a list exists; when it is still null, onMemesReady attaches the
    // adapter later.
    if (memes != null) {
      if (adapter == null) adapter = new MemeAdapter();
      adapter.updateMemes(memes);
      if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
    }
  }

  private void requestStoragePermission() {
    // Asks for both storage permissions in one request, with code 404, which
    // onRequestPermissionsResult matches.
    ActivityCompat.requestPermissions(this,
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
            404
    );
  }

  @Override
  public void onFavoriteChanged(final Meme meme, final int favType) {
    final com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
    queue.start();
    final StringRequest favoriteRequest = new StringRequest(
            "https://memes.example/memeheaven/?update_user_fav=" + favType,
            null,
            null
    ) {
      @Override
      public Map<String, String> getHeaders() {
        final Map<String, String> params = new HashMap<>();
        params.put("BOBAUTH", AppState.prefs.getString("t", ""));
        params.put("FAV", meme.getId());
        return params;
      }
    };
    favoriteRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 2));
    queue.add(favoriteRequest);
    // Clearing "fs" makes the next successful login check fetch and merge the favorites again.
    AppState.prefs.edit()
            .putBoolean("fs", false)
            .apply();
  }

  @Override
  public void onRefresh() {
    // The spinner stays on until onMemesLoaded, onMemesError or onMemesReady turns it off.
    if (this.refreshLayout != null) {
      this.refreshLayout.setRefreshing(true);
    }
    final com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(this);
    queue.start();
    String memesListUrl = "https://memes.example/memeheaven/?list";
    final StringRequest listRequest = new StringRequest(memesListUrl, this::onMemesLoaded, this::onMemesError);
    listRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 2, 2));
    queue.add(listRequest);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reattaches the existing manager and adapter rather than building new ones, so the span count
    // stays as it was.
    setupRecyclerView();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // KitKat has translucent bars only, so the status bar gets tinted manually
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      Window window = this.getWindow();
      if (window != null) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      }
      if (statusBarHelper == null) statusBarHelper = new StatusBarHelper(this);
      statusBarHelper.setColor(ContextCompat.getColor(this, R.color.colorPrimary), 0);
    }
    setContentView(R.layout.activity_main);
    // Other screens read the favorites store through AppState.favorites, which is assigned here.
    AppState.favorites = new FavoritesDb(this, this);
    AdView adView = findViewById(android.R.id.custom);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    requestStoragePermission();
    recyclerView = findViewById(android.R.id.list);
    // Expects the list's direct parent in activity_main to be the SwipeRefreshLayout.
    refreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setHasFixedSize(true);
    refreshLayout.setColorSchemeResources(
            R.color.colorPrimary, android.R.color.holo_blue_dark,
            android.R.color.holo_green_light, android.R.color.holo_orange_light,
            android.R.color.holo_red_light
    );
    // The grid is set up before the first fetch, and the swipe listener is attached last.
    setupRecyclerView();
    onRefresh();
    refreshLayout.setOnRefreshListener(this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.favItems) {
      startActivity(new Intent(this, Favorites.class));
    } else if (id == R.id.about) {
      startActivity(new Intent(this, Info.class));
    } else if (id == R.id.itemUpload) {
      if (AppState.prefs.getBoolean("l", false)) {
        // The uploader runs this callback when an upload finishes, which reloads the list.
        MemeUploader.callback = this::onRefresh;
        startActivity(new Intent(this, MemeUploader.class));
      } else startActivity(new Intent(this, LoginActivity.class));
    }
    return true;
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // The token is checked again on every resume, including when returning from LoginActivity or
    // MemeUploader.
    checkLogin();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request code 404 matches requestStoragePermission. The request is repeated while both
    // permissions are not granted, unless the user chose not to be asked again; an
    // interrupted request has no results and is not repeated.
    if (requestCode == 404 && grantResults.length > 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED
            && grantResults[1] != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
      requestStoragePermission();
    } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onMemesReady(final ArrayList<Meme> memesList) {
    // Stores the list statically for MemeViewer, passes it to the adapter, and attaches the
    // adapter if it is not attached yet.
    Main.memes = memesList;
    if (adapter == null) adapter = new MemeAdapter();
    adapter.updateMemes(memes);
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(adapter);
    }
    if (refreshLayout != null && refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
  }
}
