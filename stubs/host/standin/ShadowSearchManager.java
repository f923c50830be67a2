/*
 * Stand-in for the device's search service: a Robolectric shadow of SearchManager whose
 * getSearchableInfo reads the activity's "android.app.searchable" meta-data from the manifest, as
 * the system does, so a SearchView sends its query to that activity as ACTION_SEARCH.
 */
package standin;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SearchManager.class)
public class ShadowSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo activity = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, activity),
                    ClassParameter.from(int.class, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
