/*
 * Shows a grid of the memes uploaded by one user, whose name comes from a string extra of the
 * launching intent. onCreate wires the list, its parent SwipeRefreshLayout, a grid layout and an
 * adapter, then loads once by calling onRefresh itself before registering as the refresh listener.
 * onRefresh sends a Volley GET carrying the stored token. parseMemes hands the body to a
 * MemeParseTask, whose result reaches setMemes; that method stores the list in the static field
 * and pushes it to the adapter. The success and error paths both stop the refresh spinner.
 */
package raltalix.memeheaven;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.Meme;
import raltalix.memeheaven.core.MemeAdapter;
import raltalix.memeheaven.core.MemeParseTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class UserMemes extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept at class level rather than per instance, so onConfigurationChanged can re-feed whatever
     * list was loaded last.
     */
    static ArrayList<Meme> memes;
    private MemeAdapter adapter;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private String userName;

    /**
     * Serves as the MemesReadyListener callback. The list is stored even when no adapter exists
     * yet, so a later onConfigurationChanged can still apply it.
     */
    private void setMemes(final ArrayList memes) {
        UserMemes.memes = memes;
        if (adapter != null) {
            adapter.updateMemes(memes);
        }
    }

    private void parseMemes(final String theResponse) {
        // The spinner is stopped before the empty check, so an empty reply still ends the refresh
        // animation while the current list stays as it is.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (theResponse == null || theResponse.isEmpty()) {
            return;
        }
        // Parsing runs off the main thread; setMemes is called from onPostExecute, and only when
        // parsing reports success.
        final MemeParseTask memeParseTask = new MemeParseTask(this::setMemes, theResponse);
        memeParseTask.execute();
    }

    /**
     * A failed request only stops the spinner; the grid keeps showing the previous list.
     */
    private void onRequestError(final VolleyError theError) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs once from onCreate and again on each swipe, building a new RequestQueue every time.
     */
    @Override
    public void onRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.start();
        final StringRequest memeRequest = new StringRequest("https://memes-api.example/memeheaven/?user_memes=" + userName, this::parseMemes, this::onRequestError) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                // Sends the token saved under "t" by registerOrLogin, or an empty value when none
                // is stored.
                headers.put("BOBAUTH", AppState.prefs.getString("t", ""));
                return headers;
            }
        };
        // Volley grows the timeout by timeout times the multiplier on each retry, so the two
        // retries wait 15000 ms and then 45000 ms after the first 5000 ms attempt.
        memeRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        queue.add(memeRequest);
    }

    /**
     * Only pieces that are still missing get rebuilt. Because onCreate already created a layout
     * manager, the column count computed here applies only when none exists, so rotation keeps the
     * count chosen at creation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.recyclerView != null) {
            if (layoutManager == null) {
                // One column is used unless the orientation is portrait (2) or landscape (4).
                int layManCount = 1;
                switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        layManCount = 2;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        layManCount = 4;
                        break;
                }
                layoutManager = new GridLayoutManager(this, layManCount);
            }
            if (this.recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(layoutManager);
            }
            if (adapter == null) {
                adapter = new MemeAdapter();
            }
            adapter.updateMemes(memes);
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        final Intent startingIntent = getIntent();
        // The "defaultuser" fallback applies only when there is no intent; a missing extra leaves
        // userName null.
        userName = startingIntent != null ? startingIntent.getStringExtra("niggerUser") : "defaultuser";
        setTitle("Memes by " + userName);
        recyclerView = findViewById(android.R.id.list);
        // The cast requires the layout to nest the list directly inside a SwipeRefreshLayout, or
        // it throws ClassCastException.
        refreshLayout = (SwipeRefreshLayout) recyclerView.getParent();
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_blue_dark, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        int layManCount = 1;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layManCount = 2;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layManCount = 4;
                break;
        }
        layoutManager = new GridLayoutManager(this, layManCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MemeAdapter();
        recyclerView.setAdapter(adapter);
        // onRefresh sets the refreshing state itself, so the first load works before the listener
        // is registered.
        onRefresh();
        refreshLayout.setOnRefreshListener(this);
    }
}
