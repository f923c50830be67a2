package com.eltatia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.model.MINAppConfiguration;
import com.model.MINGlobal;
import com.model.MINGlobalCategory;
import com.model.MINRegion;
import com.model.MINStyleTemplate;
import com.modere.shifting_retail_usa.R;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.util.ArrayList;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Modal editor for the values of visible globals. Edits go straight into globalValuesDictionary,
 * and the host is notified only after every required global has a value.
 */
public class MINGlobalFieldsDialogFragment extends DialogFragment implements
		OnFormRowValueChangedListener, OnFormRowClickListener
{
	// for doing some debugging
	private final String TAG = this.getClass().getSimpleName();

	public MINAppConfiguration.TargetLevel targetLevel;

	/**
	 * Must be set before the view is created; rows read from it, and each edit is written back
	 * into this same map under the global's GUID.
	 */
	public Map<String, String> globalValuesDictionary;
	public boolean bGlobalsChanged;
	private FancyButton okButton;
	private LinearLayout bottomButtonBar;
	/**
	 * Filled in onCreateView from globalCategoriesArray, keeping only visible globals, and only
	 * ever appended to there.
	 */
	public ArrayList<MINGlobalCategory> modifiedGlobalCategoryArray; // used for
																		// editing,
																		// filtered
																		// from
																		// globalCategoriesArray
	public ArrayList<MINGlobalCategory> globalCategoriesArray;

	private Toolbar toolbar;

	private ListView mListView;
	private FormManager mFormManager;

	private View view;

	/**
	 * Built when the fragment is constructed, so MINMainActivity's shared instance must already
	 * exist at that point.
	 */
	private ProgressDialog progressDialog = new ProgressDialog(MINMainActivity
			.getSharedInstance());

	// below are event listeners for the parent activity so we can know when to
	// refresh stuff
	OnGlobalsModifiedListener mCallback;

	/** Callback interface that allows this fragment to notify the dependent activity when buttons were clicked
	 */
	public interface OnGlobalsModifiedListener {
		public void onGlobalsModified(MINGlobalFieldsDialogFragment fragment, Boolean globalsChanged);
	}

	/**
	 * The host activity must implement OnGlobalsModifiedListener, or attaching fails with
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// This makes sure that the host activity has implemented the callback interface
		try
		{
			mCallback = (OnGlobalsModifiedListener) activity;
		}
		catch (final ClassCastException e)
		{
			// The activity doesn't implement the interfaces, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnGlobalsModifiedListener");
		}
	}

	public MINGlobalFieldsDialogFragment()
	{
		super();

		modifiedGlobalCategoryArray = new ArrayList<>();
		globalCategoriesArray = new ArrayList<>();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		final Dialog dialog = getDialog();
		if (dialog != null)
		{
			Utils.getSharedInstance().setDialogWidth(dialog);
  	    }
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstance)
	{
		final Dialog dialog = super.onCreateDialog(savedInstance);

		final Window window = dialog.getWindow();
		// This is where the title bar can still be removed, because the dialog has no content yet.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// The window pans to keep the focused field visible above the keyboard instead of resizing
		// the form.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		return dialog;
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.globals_form, container, false);

		// Get references to the views
		okButton = (FancyButton) view.findViewById(R.id.okButton);
		mListView = (ListView) view.findViewById(R.id.list);
		bottomButtonBar = (LinearLayout) view.findViewById(R.id.buttonBar);

		mListView.setBackgroundColor(Color.WHITE);

		final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		// since our viewing algorithm operates on modifiedGlobalCategoryArray,
		// not globalCategoriesArray,
		// loop through globalCategoriesArray to filter out fields that can not
		// be viewed (based on their visibility)
		for (final MINGlobalCategory globalCategory : globalCategoriesArray)
		{
			MINGlobalCategory newGlobalCategory = new MINGlobalCategory();
			newGlobalCategory.globalCategoryName = globalCategory.globalCategoryName;

			for (final String globalGUID : globalCategory.globalGUIDArray)
			{
				final MINGlobal global = appConfig.getGlobalByGUID(globalGUID);

				// A GUID with no matching global in the configuration is dropped silently.
				if (global != null)
				{
					if (!global.globalIsHidden) // can't manage hidden globals in this class
					{
						newGlobalCategory.globalGUIDArray.add(globalGUID);
					}
				}
			}

			// only create a section for categories that still have visible globals
			if (newGlobalCategory.globalGUIDArray.size() > 0)
			{
				modifiedGlobalCategoryArray.add(newGlobalCategory);
			}
		}

		// Save button
		view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Check if all required globals have data
				if (!appConfig.allRequiredGlobalsHaveValues(modifiedGlobalCategoryArray, globalValuesDictionary))
				{
					notifyUserThatRequiredFieldsAreEmpty();
				}
				else
				{
					// Everything is okay
					exitActivity();
				}
			}
		});

		initializeAllCustomizableViews();

		setupToolbar();

		return view;
	}

	/**
	 * Builds the form with one section per global category and one row per global.
	 *
	 * @param view
	 *            The view returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 * @param savedInstanceState
	 *            If non-null, this fragment is being re-constructed from a previous saved state as given here.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		final FormDescriptor descriptor = FormDescriptor.newInstance();

		// Runs after onCreateView, so this relies on the filtered categories already being built
		// there.
		for (final MINGlobalCategory globalCategory : modifiedGlobalCategoryArray)
		{
			final SectionDescriptor sectionDescriptor = SectionDescriptor.newInstance("section",
					globalCategory.globalCategoryName);
			descriptor.addSection(sectionDescriptor);

			for (final String globalGUID : globalCategory.globalGUIDArray)
			{
				MINGlobal global = appConfig.getGlobalByGUID(globalGUID);

				if (global != null)
				{
					String fieldType = global.globalType;
					// Only these two types are renamed; any other type is passed unchanged as the
					// row type.
					if (fieldType.equalsIgnoreCase("TYPE_TEXT"))
					{
						fieldType = "text";
					}
					else if (fieldType.equalsIgnoreCase("TYPE_PASSWORD"))
					{
						fieldType = "password";
					}

					// This is null when the dictionary has no entry for this global.
					final String value = globalValuesDictionary.get(globalGUID);

					String fieldName = global.globalDisplayName;

					// are we required?
					if (global.globalIsRequired)
					{
						// Required fields get the localized marker appended to the label, e.g.
						// "Name     " followed by the required string.
						fieldName = fieldName + "     " + getString(R.string.required);
					}

					final RowDescriptor rowDescriptor = RowDescriptor.newInstance("detail", fieldType, fieldName,
							global.globalDescription, new Value(value));

					if (global.globalIsReadOnly)
					{
						rowDescriptor.setDisabled(true);
					}

					// The GUID tag is how onValueChanged knows which dictionary key to update.
					rowDescriptor.setTag(globalGUID);

					sectionDescriptor.addRow(rowDescriptor);
				}
			}
		}

		mFormManager = new FormManager();
		mFormManager.setup(descriptor, mListView, getActivity());
		mFormManager.setOnFormRowClickListener(this);
		mFormManager.setOnFormRowValueChangedListener(this);
	}

	private void setupToolbar()
	{
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

			String name = "";

			MINRegion currentRegion = appConfig.getCurrentRegion();
			if (currentRegion != null)
			{
				// An empty or blank region title falls back to the string resource below.
				name = appConfig.getCurrentRegion().profileSettingsTitleString;
			}

			// Try other title
			if (StringUtils.isNullOrBlank(name))
			{
				name = getString(R.string.profile_settings_title);
			}

			toolbar.setTitle(name);

			// Set the background color of the top toolbar from the current style template, if one is loaded
			if (appConfig.getCurrentStyleTemplate() != null)
			{
				toolbar.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopBackgroundColor);
			}
		}
	}

	private void initializeAllCustomizableViews()
	{
		final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		// Buttons keep their layout styling when no style template is loaded.
		if (appConfig.getCurrentStyleTemplate() != null)
		{
			MINStyleTemplate.customizeTopButton(this.okButton);
			MINStyleTemplate.customizeBottomButtonBar(bottomButtonBar);
		}
	}

	private void showProgressDialog(final String message, final boolean cancelable, final boolean indeterminate,
			final int style)
	{
		final MINMainActivity mainActivity = MINMainActivity.getSharedInstance();
		mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				progressDialog.setMessage(message);
				progressDialog.setCancelable(cancelable);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setProgressStyle(style);

				progressDialog.show();
			}
		});
	}

	/**
	 * Posted to the UI thread. The progress dialog is dismissed only if it is showing.
	 */
	public void onDismiss(final DialogInterface dialog)
	{
		super.onDismiss(dialog);

		final MINMainActivity mainActivity = MINMainActivity.getSharedInstance();
		mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Ensure we only do the following when necessary
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		});
	}

	// MARK: ExitActivity methods

	private void notifyUserThatRequiredFieldsAreEmpty()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getView().getContext());
		
		alertDialogBuilder.setTitle(getString(R.string.userDefinedFields_MissingFieldsTitle));
		alertDialogBuilder.setMessage(getString(R.string.userDefinedFields_MissingFieldsDescription));
		alertDialogBuilder.setPositiveButton(getString(R.string.ok), null);

		// The message TextView exists only once the dialog is shown, so it is looked up after
		// show().
		AlertDialog dialog = alertDialogBuilder.show();
		
	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	    
	    dialog.show();
	}

	private void exitActivity()
	{
		// With no listener, the dialog stays open.
		if (mCallback != null)
		{
			mCallback.onGlobalsModified(this, bGlobalsChanged);
			dismiss();
		}
	}

	@Override
	public void onFormRowClick(FormItemDescriptor itemDescriptor)
	{
	}

	@Override
	public void onValueChanged(final RowDescriptor rowDescriptor,
			Value<?> oldValue, Value<?> newValue)
	{
		// The values are not logged: a row may be a password.
		Log.d(TAG,"onValueChanged");

		// Each row's tag is its GUID and its value a String. A null value would make trim() throw.
		String globalGUID = rowDescriptor.getTag();
		String value = (String) newValue.getValue();
		// Stored trimmed, so "  abc " becomes "abc".
		value = value.trim();

		globalValuesDictionary.put(globalGUID, value);

		// Set on any change event, even if the trimmed value equals the old one.
		bGlobalsChanged = true;
	}

	private void updateSaveItem()
	{
	}
}
