/*
 * Covers the retail directory page: records grouped by department through a template, the template
 * and scope spinners, search, and manual refresh. It also checks how a directory file that cannot
 * be parsed is handled, both on the device and in a download. A test that edits the server's
 * directory file serves its own copy of the content. Each test launches the market and opens the
 * page through DirectoryPage, whose shown() text the assertions compare. After each test the
 * activity is paused and the server stopped.
 */
package com.ZalveTro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;
import android.widget.SearchView;
import android.widget.Spinner;

import com.eltatia.common.LoadData;
import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import standin.ContentServer;
import support.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class MINPageTypeDirectoryFragmentTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** p-notifications' place in us/retail.zip's retail.json. */
    private static final int NOTIFICATIONS_PAGE_INDEX = 7;

    /**
     * Every record as DirectoryPage.shown() prints it with the default template: groups separated
     * by "; ", rows by " | ", each row the name then the role.
     */
    private static final String ALL_RECORDS = "Sales: Ann Baker Store manager | Carl Diaz Sales associate | Eva Fischer Sales associate;"
            + " Support: Gus Hill Service desk | Ida Jones Returns and repairs";

    private ContentServer server;
    private ActivityController<MINMainActivity> app;

    @After
    public void stop() {
        // Leaving the page stops its refresh timer.
        app.pause();
        server.stop();
    }

    /**
     * Serves the given folder, launches the market and waits, through DirectoryPage.open, until
     * the page shows its first download.
     */
    private MINPageTypeDirectoryFragment openDirectory(File content) throws Exception {
        server = new ContentServer(content);
        app = AppDriver.launchMarket(null, "Retail");
        return DirectoryPage.open(app.get());
    }

    @Test
    public void recordsAreGroupedByTheirDepartmentAndShownThroughTheDefaultTemplate() throws Exception {
        MINPageTypeDirectoryFragment page = openDirectory(new File("stubs/content"));

        assertEquals(ALL_RECORDS, DirectoryPage.shown(page));
        Spinner templates = page.getView().findViewById(R.id.templateSpinner);
        assertEquals("Name and role", templates.getSelectedItem());
    }

    @Test
    public void aRecordWithoutAFieldOfTheTemplateIsShownWithThatFieldEmpty() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        File onServer = new File(content, "us/retail/directory.json");
        JSONObject directory = new JSONObject(FileUtils.readFileToString(onServer, "UTF-8"));
        // Index 4 is expected to be Ida Jones's record, and field 1 her role, as the next
        // assertion checks before the field is removed.
        JSONArray idaFields = directory.getJSONArray("Records").getJSONObject(4).getJSONArray("RecordFields");
        assertEquals("f-role", idaFields.getJSONObject(1).getString("FieldGUID"));
        idaFields.remove(1);
        FileUtils.writeStringToFile(onServer, directory.toString(), "UTF-8");

        MINPageTypeDirectoryFragment page = openDirectory(content);
        // Without a role, Ida's row shows only her name, so "Ida Jones Returns and repairs" loses
        // its last three words.
        assertEquals(ALL_RECORDS.replace(" Returns and repairs", ""), DirectoryPage.shown(page));
    }

    @Test
    public void aConfigFileThatIsNoDirectoryLeavesSearchIdleUntilTheNextDownloadShowsTheRecords() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        app = AppDriver.launchMarket(null, "Retail");
        // A cut-off JSON array is written as the device's directory.json before the page opens, so
        // the page starts with nothing it can read.
        FileUtils.writeStringToFile(new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "directory.json"), "{\"Records\": [", "UTF-8");
        Toolbar toolbar = app.get().findViewById(R.id.toolbar);
        app.get().onItemSelected(DirectoryPage.PAGE_INDEX);
        AppDriver.waitUntil(() -> DirectoryPage.page(app.get()) != null && DirectoryPage.page(app.get()).getView() != null
                && toolbar.getMenu().findItem(R.id.search_directory) != null);
        MINPageTypeDirectoryFragment page = DirectoryPage.page(app.get());
        // The unreadable file leaves the list without an adapter.
        assertEquals(null, DirectoryPage.list(page).getExpandableListAdapter());

        MenuItem search = toolbar.getMenu().findItem(R.id.search_directory);
        // Searching while no records are loaded must go through; collapsing the search leaves the
        // query behind.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gus", false);
        search.collapseActionView();

        // With null as the old adapter, this waits for the first adapter the download sets, which
        // then holds all records despite the typed query.
        DirectoryPage.waitForRefresh(page, null);
        assertEquals(ALL_RECORDS, DirectoryPage.shown(page));
    }

    @Test
    public void theScopeSpinnerShowsOneDepartmentOrAll() throws Exception {
        MINPageTypeDirectoryFragment page = openDirectory(new File("stubs/content"));
        Spinner scopes = page.getView().findViewById(R.id.scopeSpinner);
        assertEquals("All", scopes.getSelectedItem());

        // Position 0 is All, so position 2 is the second department, Support.
        scopes.setSelection(2);
        AppDriver.waitUntil(() -> true);
        assertEquals("Support", scopes.getSelectedItem());
        assertEquals("Support: Gus Hill Service desk | Ida Jones Returns and repairs", DirectoryPage.shown(page));

        scopes.setSelection(0);
        AppDriver.waitUntil(() -> true);
        // Back on All, both departments return as groups.
        assertEquals(2, DirectoryPage.list(page).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void anotherTemplateRedrawsTheRowsAndIsSavedWithTheDirectoryAndKeptByARefresh() throws Exception {
        MINPageTypeDirectoryFragment page = openDirectory(new File("stubs/content"));
        Spinner templates = page.getView().findViewById(R.id.templateSpinner);

        // Position 0 of the template spinner is Name and phone, while Name and role is the default
        // shown first.
        templates.setSelection(0);
        AppDriver.waitUntil(() -> true);
        assertEquals("Name and phone", templates.getSelectedItem());
        String phones = "Sales: Ann Baker 555-0101 | Carl Diaz 555-0102 | Eva Fischer 555-0103;"
                + " Support: Gus Hill 555-0201 | Ida Jones 555-0202";
        assertEquals(phones, DirectoryPage.shown(page));
        JSONObject saved = new JSONObject(LoadData.GetFileAsString(new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "directory.json")));
        // The choice is saved into the device's directory.json as the default template GUID.
        assertEquals("t-phone", saved.getJSONObject("ViewOptions").getString("DefaultTemplateGUID"));

        ExpandableListAdapter shown = DirectoryPage.list(page).getExpandableListAdapter();
        // Refresh replaces the adapter; waiting for the old one to go ensures the checks below see
        // the rebuilt list.
        shadowOf(app.get()).clickMenuItem(R.id.refresh_directory);
        DirectoryPage.waitForRefresh(page, shown);
        assertEquals(phones, DirectoryPage.shown(page));
        assertEquals("Name and phone", ((Spinner) page.getView().findViewById(R.id.templateSpinner)).getSelectedItem());
    }

    @Test
    public void aDownloadThatIsNoDirectoryLeavesTheConfigFileAndTheListAsTheyWere() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        MINPageTypeDirectoryFragment page = openDirectory(content);
        File config = new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "directory.json");
        String saved = LoadData.GetFileAsString(config);
        // The server now answers the directory path with HTML.
        FileUtils.writeStringToFile(new File(content, "us/retail/directory.json"), "<html>Service unavailable</html>", "UTF-8");

        shadowOf(app.get()).clickMenuItem(R.id.refresh_directory);
        // The page notes a download it cannot read; without that note, the config file would change.
        AppDriver.waitUntil(() -> !ShadowLog.getLogsForTag("MINPageTypeDirectoryFragment").isEmpty() || !LoadData.GetFileAsString(config).equals(saved));
        // Both the device file and the shown records stay as they were before the refresh.
        assertEquals(saved, LoadData.GetFileAsString(config));
        assertEquals(ALL_RECORDS, DirectoryPage.shown(page));
    }

    @Test
    public void searchMatchesAnyFieldValueAndShowsNothingWithoutAMatch() throws Exception {
        MINPageTypeDirectoryFragment page = openDirectory(new File("stubs/content"));
        MenuItem search = ((Toolbar) app.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_directory);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        // Ann's second language is one of the field's additional values.
        searchView.setQuery("spanish", false);
        // The search ignores case, so "spanish" matches Ann's second language.
        assertEquals("Sales: Ann Baker Store manager", DirectoryPage.shown(page));

        // Part of an email address matches too, though email is not in the shown template.
        searchView.setQuery("gus.hill@", false);
        assertEquals("Support: Gus Hill Service desk", DirectoryPage.shown(page));

        searchView.setQuery("nobody", false);
        // No match leaves zero groups rather than an empty group per department.
        assertEquals(0, DirectoryPage.list(page).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void refreshDownloadsTheChangedDirectoryFromTheServerWhileThePageShows() throws Exception {
        File content = temporaryFolder.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // Timer threads alive before the page opens; java.util.Timer names its threads "Timer-"
        // plus a number, which timerThreads() filters on.
        Set<Thread> timers = timerThreads();
        MINPageTypeDirectoryFragment page = openDirectory(content);

        File onServer = new File(content, "us/retail/directory.json");
        JSONObject directory = new JSONObject(FileUtils.readFileToString(onServer, "UTF-8"));
        // Kim Lee is a copy of the first record with its ID, name, role and department replaced,
        // so Training appears as a third group.
        JSONObject newcomer = new JSONObject(directory.getJSONArray("Records").getJSONObject(0).toString().replace("r-ann", "r-kim").replace("Ann Baker", "Kim Lee")
                .replace("Store manager", "Trainer").replace("\"Sales\"", "\"Training\""));
        directory.getJSONArray("Records").put(newcomer);
        FileUtils.writeStringToFile(onServer, directory.toString(), "UTF-8");

        ExpandableListAdapter shown = DirectoryPage.list(page).getExpandableListAdapter();
        shadowOf(app.get()).clickMenuItem(R.id.refresh_directory);
        DirectoryPage.waitForRefresh(page, shown);

        assertEquals("Sales: Ann Baker Store manager | Carl Diaz Sales associate | Eva Fischer Sales associate;"
                + " Support: Gus Hill Service desk | Ida Jones Returns and repairs; Training: Kim Lee Trainer", DirectoryPage.shown(page));
        Spinner scopes = page.getView().findViewById(R.id.scopeSpinner);
        // Scope choices are rebuilt as All, Sales, Support, then the new Training at position 3.
        assertEquals("Training", scopes.getItemAtPosition(3));

        // Leaving the page stops its refresh timer, also the one the menu's refresh started.
        app.get().onItemSelected(NOTIFICATIONS_PAGE_INDEX);
        // Waits until exactly the timer threads from before the page opened remain.
        AppDriver.waitUntil(() -> timerThreads().equals(timers));
    }

    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }
}
