/*
 * Tests the dialog that collects global field values (member name, password, store number and home
 * store in the sample content). It covers asking for missing required values on the first start,
 * refusing empty ones, storing trimmed values in globalValues.json in the app directory, keeping
 * the password out of the log, and keeping the values after the region dialog reads the app
 * definition again. Each test serves an edited copy of stubs/content through serveAppDefinition,
 * which also sets the server that stopServer stops. The helpers find the dialog by its
 * "GlobalFields" tag, type into list rows matched by label prefix, and press OK.
 */
package com.eltatia.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.model.MINAppDefinition;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import standin.ContentServer;
import standin.ShadowRenderingWebView;
import support.AppDriver;
import support.WebPages;

@RunWith(RobolectricTestRunner.class)
public class MINGlobalFieldsDialogFragmentTest {

    /**
     * Holds the edited content copies, and JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Only serveAppDefinition sets this, so each test calls it before anything else.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theStartAsksForMissingRequiredValuesRefusesEmptyOnesAndStoresThem() throws Exception {
        // The sample content with the member name lacking its initial value and the store number required.
        serveAppDefinition(json -> json.replace("\"GlobalInitialValue\": \"Guest\",", "")
                .replace("\"GlobalGUID\": \"g-store-number\",", "\"GlobalGUID\": \"g-store-number\", \"GlobalIsRequired\": true,"));

        MINMainActivity activity = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(activity, "RegionSelection"), "United States");
        // Passing null as the previous fragment accepts any GlobalFields fragment that already has
        // a view.
        MINGlobalFieldsDialogFragment regionProfile = waitForProfile(activity, null);
        type(regionProfile, "Member password", "s3cret");
        // The member name is still empty, so OK must show the missing-fields alert, leave the
        // profile open and write nothing.
        ok(regionProfile);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.userDefinedFields_MissingFieldsTitle), shadowOf(refusal).getTitle().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(regionProfile.getDialog().isShowing());
        // Nothing is stored until every required value passes, so globalValues.json does not exist
        // yet.
        assertFalse(new File(AppDriver.appConfig().appDirectoryOnDevice, "globalValues.json").exists());

        // The spaces around the name are typed on purpose: the stored value below must read "Jane
        // Doe", trimmed.
        type(regionProfile, "Member name", "  Jane Doe ");
        ok(regionProfile);
        AppDriver.pick(AppDriver.waitForDialog(activity, "MarketSelection"), "Retail");
        // Passing the region profile makes the wait skip it and hold until the market's own
        // profile takes the same tag.
        MINGlobalFieldsDialogFragment marketProfile = waitForProfile(activity, regionProfile);
        type(marketProfile, "Store number", "42");
        ok(marketProfile);
        AppDriver.waitForDrawer(activity);

        // The stored keys are the fields' GlobalGUID values, not their labels.
        JSONObject stored = new JSONObject(FileUtils.readFileToString(new File(AppDriver.appConfig().appDirectoryOnDevice, "globalValues.json"), UTF_8));
        assertEquals("Jane Doe", stored.getString("g-member-name"));
        assertEquals("s3cret", stored.getString("g-member-password"));
        assertEquals("42", stored.getString("g-store-number"));

        // The next start keeps them and asks nothing; View profile edits them afterwards.
        MINMainActivity next = AppDriver.launch().get();
        AppDriver.waitForDrawer(next);
        // Every required value is already stored, so the start shows no profile.
        assertNull(next.getSupportFragmentManager().findFragmentByTag("GlobalFields"));
        next.showGlobalsDialog();
        MINGlobalFieldsDialogFragment profile = waitForProfile(next, null);
        type(profile, "Store number", "43");
        ok(profile);
        // After OK the dialog is removed, and the new store number replaces 42 in the file.
        assertNull(next.getSupportFragmentManager().findFragmentByTag("GlobalFields"));
        assertEquals("43", new JSONObject(FileUtils.readFileToString(new File(AppDriver.appConfig().appDirectoryOnDevice, "globalValues.json"), UTF_8)).getString("g-store-number"));
    }

    @Test
    public void aPasswordTypedIntoTheProfileDoesNotReachTheLog() throws Exception {
        serveAppDefinition(json -> json.replace("\"GlobalInitialValue\": \"Guest\",", ""));
        MINMainActivity activity = AppDriver.launch().get();
        AppDriver.pick(AppDriver.waitForDialog(activity, "RegionSelection"), "United States");
        type(waitForProfile(activity, null), "Member password", "s3cret");
        // The password is only typed, with no OK pressed, and still no log message may contain it.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("s3cret")));
    }

    @Test
    public void theValuesGivenStayInUseWhenTheRegionDialogReadsTheAppDefinitionAgain() throws Exception {
        // The sample content with the home store in the Retail market's profile.
        serveAppDefinition(json -> json.replace("\"g-store-number\"\n", "\"g-store-number\", \"g-store\"\n"));
        MINMainActivity activity = AppDriver.launchRetail();
        // The profile is opened directly, so the member name and the home store are set in one
        // dialog.
        activity.showGlobalsDialog();
        MINGlobalFieldsDialogFragment profile = waitForProfile(activity, null);
        type(profile, "Member name", "Ana");
        type(profile, "Home store", "harbor");
        ok(profile);

        // Options, Change region, Refresh, then Cancel.
        activity.drawerLayout.openDrawer(activity.recyclerView, false);
        AppDriver.waitUntil(() -> activity.recyclerView.findViewHolderForAdapterPosition(0) != null);
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.optionsButton).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().findItem(R.id.options_change_region));
        DialogFragment regions = AppDriver.waitForDialog(activity, "RegionSelection");
        // The current definition object is kept so the wait below can tell when Refresh has
        // replaced it with one read again.
        MINAppDefinition before = AppDriver.appConfig().getCurrentAppDefinition();
        regions.getView().findViewById(R.id.region_list_refresh_button).performClick();
        // The comparison is by reference, so any new definition object ends the wait, even one
        // with identical content.
        AppDriver.waitUntil(() -> AppDriver.appConfig().getCurrentAppDefinition() != before);
        regions.dismiss();

        // Drawer row 8 is expected to open page p-web. Its text and URL must use the home store
        // given before the refresh, which shows the values survived the reload.
        WebPages.tapDrawerRow(activity, 8);
        ShadowRenderingWebView webView = WebPages.waitForText(activity.getSupportFragmentManager().findFragmentByTag("p-web").getView(), "Your store: Harbor");
        assertEquals("http://127.0.0.1:8080/us/retail/marketContent/stores/harbor.html", webView.getLastLoadedUrl());
        activity.showGlobalsDialog();
        // Pressing OK without typing writes the file again, and the member name must still be Ana.
        ok(waitForProfile(activity, null));
        assertEquals("Ana", new JSONObject(FileUtils.readFileToString(new File(AppDriver.appConfig().appDirectoryOnDevice, "globalValues.json"), UTF_8)).getString("g-member-name"));
    }

    /** Serves a copy of the sample content whose app definition is edited so. */
    private void serveAppDefinition(java.util.function.UnaryOperator<String> edit) throws Exception {
        // Copying leaves stubs/content untouched, so one test's edits never reach another test.
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        File appDefinition = new File(content, "appdef/miAppDefinition.json");
        // The edit is a plain text replacement; if its pattern does not occur, the file is written
        // back unchanged.
        FileUtils.writeStringToFile(appDefinition, edit.apply(FileUtils.readFileToString(appDefinition, UTF_8)), UTF_8);
        server = new ContentServer(content);
    }

    private static MINGlobalFieldsDialogFragment waitForProfile(MINMainActivity activity, Fragment previous) {
        // The fragment must have a view because type and ok read widgets from it. The previous
        // check keeps the wait from returning a dialog that was just accepted but is still
        // attached.
        AppDriver.waitUntil(() -> {
            Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("GlobalFields");
            return profile != null && profile != previous && profile.getView() != null;
        });
        return (MINGlobalFieldsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GlobalFields");
    }

    /** Types into the form row whose label starts with this text. */
    private static void type(MINGlobalFieldsDialogFragment profile, String label, String text) {
        ListView list = (ListView) profile.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is requested from the adapter with no recycled view, so this works whether
            // or not the ListView has laid out its rows.
            View row = list.getAdapter().getView(i, null, list);
            // Only LinearLayout rows are form fields, with the label as child 0 and the input as
            // child 1. A prefix match allows further text after the label.
            if (row instanceof LinearLayout && ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString().startsWith(label)) {
                ((EditText) ((LinearLayout) row).getChildAt(1)).setText(text);
                return;
            }
        }
        // The first matching row is used; if no row matches, the test fails and names the label.
        throw new AssertionError("no field " + label);
    }

    private static void ok(MINGlobalFieldsDialogFragment profile) {
        profile.getView().findViewById(R.id.okButton).performClick();
        // The always-true condition passes control to AppDriver.waitUntil once, so work queued by
        // OK runs before the caller checks the results.
        AppDriver.waitUntil(() -> true);
    }
}
