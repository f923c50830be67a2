package support;

import android.view.View;
import android.webkit.WebView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.robolectric.shadow.api.Shadow;

import standin.ShadowRenderingWebView;

/** Opens the pages of the sample Retail market as a user would, and reads what their web view shows. */
public class WebPages {

    /** Opens the drawer and taps the row of this page (row 0 is the header). */
    public static void tapDrawerRow(MINMainActivity activity, int pageIndex) {
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        activity.recyclerView.scrollToPosition(pageIndex + 1);
        AppDriver.waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(pageIndex + 1) != null);
        activity.recyclerView.findViewHolderForAdapterPosition(pageIndex + 1).itemView.performClick();
        AppDriver.waitUntil(() -> true);
    }

    /** Waits until the web view in this view shows a page holding the text. */
    public static ShadowRenderingWebView waitForText(View page, String text) {
        ShadowRenderingWebView webView = Shadow.extract((WebView) page.findViewById(R.id.viewer_webview));
        AppDriver.waitUntil(() -> webView.getText().contains(text));
        return webView;
    }
}
