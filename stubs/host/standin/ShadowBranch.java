/*
 * Stand-in for Branch's link service (the SDK's API address is fixed, and the service can't be had
 * here): a Robolectric shadow of io.branch.referral.Branch whose session start resolves the launch
 * link to its parameters from the data file of links stubs/content/branch/links.json (or the file
 * named by the system property branch.stub.links). As the service answers, a known link gives its
 * data with "+clicked_branch_link": true and "~referring_link"; a launch without a link, with an
 * unknown link, or with an intent whose link was already used gives "+clicked_branch_link": false.
 * The listener is called on the main thread after the call returns, as the SDK does.
 */
package standin;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

@Implements(value = Branch.class, isInAndroidSdk = false)
public class ShadowBranch {

    @Implementation
    protected boolean initSession(final Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            params.put("+clicked_branch_link", false);
            boolean used = activity != null && activity.getIntent().getBooleanExtra("branch_used", false);
            if (data != null && !used) {
                JSONObject links = new JSONObject(FileUtils.readFileToString(
                        new File(System.getProperty("branch.stub.links", "stubs/content/branch/links.json")), "UTF-8"));
                JSONObject link = links.optJSONObject(data.toString());
                if (link != null) {
                    for (Iterator<String> keys = link.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, link.get(key));
                    }
                    params.put("+clicked_branch_link", true);
                    params.put("~referring_link", data.toString());
                }
                if (activity != null) {
                    activity.getIntent().putExtra("branch_used", true);
                }
            }
        } catch (IOException | JSONException e) {
            error = new BranchError("Trouble reading the links: " + e.getMessage(), BranchError.ERR_BRANCH_INIT_FAILED);
        }
        final BranchError answer = error;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(answer == null ? params : new JSONObject(), answer));
        }
        return true;
    }
}
