/*
 * Displays a bundled asset page in a WebView. The static show methods pass the page URL and a
 * resolved title as extras, and onCreate reads them back.
 */
package com.velnotix.yisuobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnotix.yisuobao.databinding.WebBinding;

/**
 * Shows one of the bundled pages (licence agreement, privacy policy, help) with its title. The
 * progress bar stays until the page has loaded.
 */
public class WebActivity extends BaseActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    public static void showEula(Activity activity) {
        show(activity, "file:///android_asset/eula.html", R.string.eula);
    }

    public static void showPrivacy(Activity activity) {
        show(activity, "file:///android_asset/privacy.html", R.string.privacy);
    }

    public static void showHelp(Activity activity) {
        show(activity, "file:///android_asset/help.html", R.string.web_help);
    }

    /**
     * The title resource is resolved into a string with the caller's context before the screen
     * starts.
     */
    private static void show(Activity activity, String url, int title) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, activity.getString(title));
        activity.startActivity(intent);
    }

    private WebBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // The client is set before loadUrl, so the first page's finish hides the progress bar.
        binding.web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                binding.webProgress.setVisibility(View.GONE);
            }
        });
        binding.web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /**
     * Overridden to also update the TitleBar, which exists once setContentView has run in
     * onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ((TitleBar) findViewById(R.id.title_bar)).setTitle(title);
    }

    /**
     * Handles only the title bar's back button; clicks from other views are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.title_bar_left) {
            finish();
        }
    }
}
