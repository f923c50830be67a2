/*
 * Shows one directory record as a read-only form and offers it as plain text through a share menu
 * item. onCreate reads the directory and the record as JSON strings from the launching intent and
 * builds MINDirectory and MINDirectoryRecord from them. It then colors the toolbar and status bar
 * from the app's current style template and builds the form. The form and the share text both walk
 * the directory schema's sections and fields in order and look up each value in the record by
 * field GUID, so both need directory and record set first. URL fields become buttons that open the
 * address in MINWebViewActivity.
 */
package com.ZalveTro;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import org.json.JSONException;
import org.json.JSONObject;

public class MINDirectoryFormActivity extends AppCompatActivity implements OnFormRowValueChangedListener, OnFormRowClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code passed when a URL row launches the web view, so that result can be told apart
     * from other activity results.
     */
    public static final int WEBVIEW_REQUEST_CODE = 20;


    /**
     * Intent extra key whose value is the directory as a JSON string; onCreate parses it into
     * directory.
     */
    public static final String DIRECTORY = "directory";
    public MINDirectory directory;
    /**
     * Intent extra key whose value is one record of that directory as a JSON string; the record is
     * parsed against directory, so the directory must be built first.
     */
    public static final String DIRECTORY_RECORD = "directory_record";
    public MINDirectoryRecord record;

    // views
    private Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu and null until then; setRecordShareIntent does nothing while it
     * is null.
     */
    private ShareActionProvider recordActionProvider;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView; the overlay feature lets content draw beneath the
        // action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);


        setTheme(R.style.CustomActionBarTheme);
        setContentView(R.layout.directory_form);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setBackgroundColor(Color.WHITE);

        try {
            // The directory is parsed before the record because MINDirectoryRecord reads the
            // directory's schema and templates while it parses. A JSONException here is only
            // printed, and any field not yet assigned stays null.
            String directoryString = getIntent().getExtras().getString(DIRECTORY);
            JSONObject jsonDirectory;
            jsonDirectory = new JSONObject(directoryString);
            String directoryRecordString = getIntent().getExtras().getString(DIRECTORY_RECORD);
            JSONObject jsonRecord;
            jsonRecord = new JSONObject(directoryRecordString);

            directory = new MINDirectory(jsonDirectory);
            record = new MINDirectoryRecord(jsonRecord, directory);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Toolbar setup runs before setCustomAttributes, which recolors the toolbar field that
        // setupToolbar looks up.
        setupToolbar();
        setCustomAttributes();

        // setup form
        setupForm();

    }

    // Navigating up closes this activity
    @Override
    public Intent getSupportParentActivityIntent() {
        // finish runs before the parent intent is returned, so this activity is already finishing
        // when the framework acts on that intent.
        finish();
        return super.getSupportParentActivityIntent();
    }

    @Override
    public void finish() {
        super.finish();
    }


    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(null);
            // The action bar background takes the style template's top bar color, the same color
            // setCustomAttributes later gives the toolbar.
            actionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor));
        }

    }


    /**
     * Runs only when a current style template exists; without one, the toolbar and status bar keep
     * their theme colors.
     */
    private void setCustomAttributes() {
        // Apply the style template colors to the toolbar and the status bar
        if (MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate() != null) {

            // Set color of top header
            if (toolbar != null) {
                toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
                toolbar.setTitleTextColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().pageTitleTextColor);
            }


            // Status bar color can only be set from Lollipop on. It takes effect only when the
            // window draws system bar backgrounds and the status bar is not translucent, so both
            // flags are changed before the color is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbStatusBarBackgroundColor);
            }
        }
    }

    /*
    ===============================
    =========== Share Menu ========
    ===============================

     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the activity lifecycle this runs after onCreate, so directory and record are already
        // set when the share intent is built below.
        getMenuInflater().inflate(R.menu.directory_record_menu, menu);

        MenuItem recordShareMenuItem = menu.findItem(R.id.directory_record_share);
        recordActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(recordShareMenuItem);
        setRecordShareIntent();
        return true;
    }

    /**
     * Builds an ACTION_SEND text intent with one "name: value" line per schema field, in section
     * and field order. Fields the record lacks still get a line with an empty value. For example,
     * Name set to Ann and Phone absent give the lines "Name: Ann" and "Phone: ".
     */
    private void setRecordShareIntent() {
        if (recordActionProvider != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.directory_record_subject));
            String contentString = "";
            for(MINDirectorySection recordSection : directory.directoryRecordSchema.sectionArray){
                for( MINDirectoryField field : recordSection.fieldArray){
                    String fieldString = field.fieldName + ": " +  record.getFieldValue(field.fieldGUID) + "\n";
                    contentString = contentString + fieldString;
                }
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
            recordActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
            {
                // Restores the drawer indicator on the shared main activity before going back,
                // because this screen's toolbar shows the up arrow in its place.
                MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
                onBackPressed();
                result = super.onOptionsItemSelected(item);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /*
    ===============================
    ======= QMBForm setup =========
    ================================
     */

    private void updateSaveItem() {
    }

    /**
     * Builds one form section per schema section and one read-only row per shown field. The order
     * of the branches sets precedence. A multi-valued field is shown even when it is marked
     * editable. A remaining editable field is left out entirely. Only the fields left after that
     * are tested for the url type, and anything else falls back to a plain detail row.
     */
    private void setupForm() {
        FormDescriptor descriptor = FormDescriptor.newInstance();
        for (MINDirectorySection section : directory.directoryRecordSchema.sectionArray) {
            // Adding element to form
            SectionDescriptor sectionDescriptor = SectionDescriptor.newInstance("section", section.sectionName);
            descriptor.addSection(sectionDescriptor);
            for (MINDirectoryField field : section.fieldArray) {
                if (field.fieldIsMultiValued == true){
                    // A multi-valued field gets its own multivalue section titled with the field
                    // name, added to the descriptor after its parent section. Its first row is the
                    // primary value, followed by one row for each additional value; for example,
                    // primary a with additional values b and c gives rows a, b, c.
                    SectionDescriptor multiValuedSectionDescriptor = SectionDescriptor.newInstance("multi", field.fieldName);
                    multiValuedSectionDescriptor.setMultivalueSection(true);
                    descriptor.addSection(multiValuedSectionDescriptor);

                    RowDescriptor firstRow = RowDescriptor.newInstance("multi", "text", null, new Value<String>(record.getFieldValue(field.fieldGUID)));
                    firstRow.setDisabled(true);
                    multiValuedSectionDescriptor.addRow(firstRow);
                    for (String value : record.getFieldValues(field.fieldGUID) ){
                        RowDescriptor additionalRow = RowDescriptor.newInstance("multi", "text", null, new Value<String>(value));
                        additionalRow.setDisabled(true);
                        multiValuedSectionDescriptor.addRow(additionalRow);
                    }
                }
                else if (field.fieldIsEditable == true) {
                    continue; // skip because its supposed to edit and we won't right now
                }
                else if (field.fieldType.equalsIgnoreCase("url")) {
                    final String buttonString = record.getFieldValue(field.fieldGUID);
                    // The button's title and tag are both the field's value, which is used as the
                    // target address; the click listener reads the address back from the clicked
                    // row's tag.
                    RowDescriptor button = RowDescriptor.newInstance(record.getFieldValue(field.fieldGUID), "button",buttonString);
                    button.setTag(record.getFieldValue(field.fieldGUID));
                    button.setOnFormRowClickListener(new OnFormRowClickListener() {
                        @Override
                        public void onFormRowClick(FormItemDescriptor itemDescriptor) {
                            String targetURL = itemDescriptor.getTag();
                            // The intent uses the shared main activity as its context. It sends
                            // the volume file and item GUID extras empty, uses the record's title
                            // field value as the page name, and turns the desktop default off.
                            Intent webViewerIntent = new Intent(MINMainActivity.getSharedInstance(), MINWebViewActivity.class);
                            webViewerIntent.putExtra("CurrentVolumeFileURLExtra", "");
                            webViewerIntent.putExtra("CurrentItemGUIDExtra", "");
                            webViewerIntent.putExtra("PageNameExtra", record.getTitleFieldValue());
                            webViewerIntent.putExtra("PageURLExtra", targetURL);
                            webViewerIntent.putExtra("DefaultToDesktopExtra", false);
                            startActivityForResult(webViewerIntent, WEBVIEW_REQUEST_CODE);
                        }
                    });
                    sectionDescriptor.addRow(button);
                } else  {
                    // Other fields become disabled detail rows whose row type is the schema's
                    // field type and whose title is the field name.
                    RowDescriptor rowDescriptor = RowDescriptor.newInstance("detail", field.fieldType, field.fieldName, new Value<String>(record.getFieldValue(field.fieldGUID)));
                    rowDescriptor.setDisabled(true); //prevent editing
                    sectionDescriptor.addRow(rowDescriptor);
                }
            }
            // Create manager
            FormManager formManager = new FormManager();

            // This sits inside the section loop, so the manager is set up with the descriptor as
            // it stands after each section; the last pass holds the whole form, with this activity
            // registered for row clicks and value changes.
            formManager.setup(descriptor, mListView, this);

            // Register to row click events
            formManager.setOnFormRowClickListener(this);

            // Register to row changes
            formManager.setOnFormRowValueChangedListener(this);
        }
    }



    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

    }

    @Override
    public void onFormRowClick(FormItemDescriptor itemDescriptor) {

    }




}
