/*
 * Stand-in for the WebView's page engine (not a browser): a Robolectric shadow of WebView that
 * really reads the page a URL names (file: or http:, asked with the settings' user agent) on a
 * background thread, keeps a back/forward history, tells the WebViewClient when the page starts and
 * finishes, and draws the page's text (tags left out) in plain type. It runs no scripts and does no
 * page layout.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {

    private final List<String> pages = new ArrayList<>();
    private int index = -1;
    private volatile String text = "";

    /** The text of the page shown, one line per block. */
    public String getText() {
        return text;
    }

    @Implementation
    protected void loadUrl(String url) {
        while (pages.size() > index + 1) {
            pages.remove(pages.size() - 1);
        }
        pages.add(url);
        index++;
        show();
    }

    @Implementation
    protected void reload() {
        if (index >= 0) {
            show();
        }
    }

    @Implementation
    protected boolean canGoBack() {
        return index > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        return index < pages.size() - 1;
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            index--;
            show();
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            index++;
            show();
        }
    }

    @Implementation
    protected String getUrl() {
        return index >= 0 ? pages.get(index) : null;
    }

    private void show() {
        final String url = pages.get(index);
        super.loadUrl(url, null);
        final WebView webView = (WebView) realView;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(webView, url, null);
            }
        });
        // The page is asked for with the agent the WebView's settings hold, as a browser does.
        final String userAgent = webView.getSettings().getUserAgentString();
        new Thread(() -> {
            String page;
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                try (InputStream in = connection.getInputStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                page = "Web page not available: " + e;
            }
            final String shown = page.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "")
                    .replaceAll("(?i)<(br|/p|/h\\d|/li|/div)\\b[^>]*>", "\n")
                    .replaceAll("<[^>]*>", "").replace("&amp;", "&").trim();
            main.post(() -> {
                text = shown;
                webView.setWillNotDraw(false);
                webView.invalidate();
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageFinished(webView, url);
                }
            });
        }).start();
    }

    /** The view's own bounds, which the real WebView sets through its engine. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Fills the space the parent gives, as a page does. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        float y = 60;
        for (String line : text.split("\n")) {
            String rest = line.trim();
            while (!rest.isEmpty()) {
                int count = paint.breakText(rest, true, Math.max(realView.getWidth() - 40, 40), null);
                canvas.drawText(rest, 0, count, 20, y, paint);
                rest = rest.substring(count).trim();
                y += 52;
            }
        }
    }
}
