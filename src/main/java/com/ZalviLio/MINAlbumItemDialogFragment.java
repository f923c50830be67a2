/*
 * Shows an album item's details in a form dialog: name, description, author and URL can be edited,
 * while the file name, the two dates and the Dropbox switch are read-only. onCreateView makes
 * mTempItem, a copy of mItem built through a JSON round trip, and onValueChanged writes each edit
 * only to that copy and sets bValuesChanged. On save, if a compared field differs, the values are
 * put on mItem and then on every matching item of a MINVolume loaded from pageConfigFileName. The
 * volume is written back and delegate.refreshItem is called. mItem, delegate and
 * pageConfigFileName must be set before the view is created.
 */
package com.ZalviLio;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.eltatia.common.IUpdateItem;
import com.eltatia.common.Utils;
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

import java.io.File;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;

public class MINAlbumItemDialogFragment extends DialogFragment implements OnFormRowValueChangedListener, OnFormRowClickListener
{
	private final String TAG = getClass().getSimpleName();

	private Toolbar toolbar;
	private FancyButton saveButton, cancelButton;

	private ListView mListView;

	private FormManager mFormManager;
	private static final String ITEM_NAME = "ITEM_NAME";
	private static final String ITEM_DESCRIPTION = "ITEM_DESCRIPTION";
	private static final String ITEM_AUTHOR = "ITEM_AUTHOR";
	private static final String ITEM_URL = "ITEM_URL";
	private static final String ITEM_FILE_NAME = "ITEM_FILE_NAME";
	private static final String ITEM_CREATION_DATE = "ITEM_CREATION_DATE";
	private static final String ITEM_MODIFICATION_DATE = "ITEM_MODIFICATION_DATE";
	private static final String ITEM_SYNC_WITH_DROPBOX = "ITEM_SYNC_WITH_DROPBOX";

	public MINAlbumItem mItem;
	private MINAlbumItem mTempItem;

	public IUpdateItem delegate;
	public String pageConfigFileName;

	private View view;
	/**
	 * Becomes true on any edit, even one that restores the original text. The save handler then
	 * compares the values field by field.
	 */
	private boolean bValuesChanged;

	/**
	 * getDialog can return null when the fragment is not shown as a dialog, and then the width is
	 * left alone.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// safety check
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			Utils.getSharedInstance().setDialogWidth(dialog);
		}
	}

	// Eliminate Default Title Bar
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// requestFeature has to run before the window gets its content, and the content is set
		// only after the dialog is created.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void setupToolbar()
	{
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		// Without this check, a layout with no view of that id would throw here.
		if (toolbar != null)
		{
			String title = getString(R.string.album_item_details);
			toolbar.setTitle(title);

			toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
		}
	}

	private void initializeAllCustomizableViews()
	{
		MINAppConfiguration config = MINAppConfiguration.getSharedInstance();
		if (config.getCurrentStyleTemplate() != null)
		{

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.album_item_dialog_fragment, container, false);

		saveButton = (FancyButton) view.findViewById(R.id.saveButton);
		cancelButton = (FancyButton) view.findViewById(R.id.cancelButton);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setBackgroundColor(Color.WHITE);

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MINAlbumItemDialogFragment.this.getDialog().dismiss();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// When nothing was edited, the handler skips the file work and only dismisses.
				if (bValuesChanged)
				{
					try
					{
						// Opens the configuration named by pageConfigFileName inside the current
						// market directory.
						File configFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice,
								pageConfigFileName);

						String updatedName = mTempItem.getItemName();
						String updatedDescription = mTempItem.getItemDescription();
						String updatedUrl = mTempItem.itemHTML_URL;
						String updatedAuthor = mTempItem.itemAuthor;

						// dont update if nothing changed
						// An item may have no description, author or URL, so the values compare null-safe.
						if ((!TextUtils.equals(updatedName, mItem.getItemName())) || (!TextUtils.equals(updatedDescription, mItem.getItemDescription()))
								|| (!TextUtils.equals(updatedUrl, mItem.itemHTML_URL)) || !TextUtils.equals(updatedAuthor, mItem.itemAuthor))

						{
							mItem.setItemName(updatedName);
							mItem.setItemDescription(updatedDescription);
							mItem.itemHTML_URL = updatedUrl;
							mItem.itemAuthor = updatedAuthor;

							// Save values here
							MINVolume currentVolume = new MINVolume(configFile);
							// Every album and every item are scanned with no break, and GUIDs are
							// compared ignoring case. Each copy of the item, in any album, gets
							// the new values.
							for (MINAlbum album : currentVolume.albumsArray)
							{
								for (MINAlbumItem item : album.albumItemsArray)
								{
									if (item.itemGUID.equalsIgnoreCase(mItem.itemGUID))
									{
										item.setItemName(updatedName);
										item.setItemDescription(updatedDescription);
										item.itemHTML_URL = updatedUrl;
										item.itemAuthor = updatedAuthor;
									}
								}
							}

							// The file is written before the delegate refresh. A failed write is
							// told to the user; the refresh still runs.
							if (!currentVolume.writeToDevice())
							{
								Toast.makeText(getActivity(), R.string.item_details_not_saved, Toast.LENGTH_LONG).show();
							}
							delegate.refreshItem(mItem);

						}

					}
					catch (Exception e)
					{
						Toast.makeText(getActivity(), R.string.item_details_not_saved, Toast.LENGTH_LONG).show();
					}
				}
				// Dismisses in every case, including after an exception, which is told to the user.
				MINAlbumItemDialogFragment.this.getDialog().dismiss();
			}
		});

		// Make a copy of mItem
		try
		{
			// The JSON round trip yields a separate object, so edits stay off mItem until save. If
			// it fails, the error is only printed and the form is still built.
			mTempItem = new MINAlbumItem(mItem.toDictionary());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		FormDescriptor formDescriptor = FormDescriptor.newInstance();
		SectionDescriptor sectionDescriptor;
		RowDescriptor rowDescriptor;
		String fieldGUID;
		String fieldType;
		String fieldName;
		String fieldDescription;
		String fieldValue;

		// Each row's tag is its field constant, and onValueChanged uses the tag to decide which
		// field of mTempItem to update.
		sectionDescriptor = SectionDescriptor.newInstance("section", getString(R.string.item_values));
		formDescriptor.addSection(sectionDescriptor);

		fieldGUID = ITEM_NAME;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_name);
		fieldDescription = "";
		fieldValue = mItem.getItemName();
		// The final true marks the row as editable. The rows from the file name on pass false and
		// are shown disabled.
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), true);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_DESCRIPTION;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_description);
		fieldDescription = "";
		fieldValue = mItem.getItemDescription();
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), true);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_AUTHOR;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_author);
		fieldDescription = "";
		fieldValue = mItem.itemAuthor;
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), true);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_URL;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_url);
		fieldDescription = "";
		fieldValue = mItem.itemHTML_URL;
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), true);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_FILE_NAME;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_file_name);
		fieldDescription = "";
		fieldValue = mItem.getItemFileName();
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), false);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_CREATION_DATE;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_creation_date);
		fieldDescription = "";
		fieldValue = mItem.itemCreationDate;
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), false);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_MODIFICATION_DATE;
		fieldType = "textView";
		fieldName = getString(R.string.item_details_title_modification_date);
		fieldDescription = "";
		fieldValue = mItem.itemLastModificationDate;
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(fieldValue), false);
		sectionDescriptor.addRow(rowDescriptor);

		fieldGUID = ITEM_SYNC_WITH_DROPBOX;
		fieldType = "booleanSwitch";
		fieldName = getString(R.string.item_details_title_sync_with_dropbox);
		fieldDescription = "";
		Boolean value = false;
		// The switch is on exactly when the item has Dropbox metadata.
		if (mItem.dropboxMetadata != null)
			value = true;
		rowDescriptor = addRow(fieldGUID, fieldType, fieldName, fieldDescription, new Value<>(value), false);
		sectionDescriptor.addRow(rowDescriptor);

		// Listeners are attached after setup, so changes are routed here only once the form is
		// bound to the list.
		mFormManager = new FormManager();
		mFormManager.setup(formDescriptor, mListView, getActivity());
		mFormManager.setOnFormRowClickListener(this);
		mFormManager.setOnFormRowValueChangedListener(this);

		initializeAllCustomizableViews();

		setupToolbar();

		return view;
	}

	/**
	 * Every row shares the name "detail", so rows are identified only by the tag set here.
	 */
	private RowDescriptor addRow(String fieldGUID, String fieldType, String fieldName, String fieldDescription, Value<?> value,
			Boolean editable)
	{
		RowDescriptor rowDescriptor;
		// Passing editable as false disables the row, and a true value leaves the row enabled by
		// default.
		rowDescriptor = RowDescriptor.newInstance("detail", fieldType, fieldName, fieldDescription, value);
		rowDescriptor.setTag(fieldGUID);
		if (!editable)
			rowDescriptor.setDisabled(true);
		return rowDescriptor;
	}

	@Override
	public void onFormRowClick(FormItemDescriptor formItemDescriptor)
	{

	}

	@Override
	public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue)
	{
		Log.d(TAG, "onValueChanged -> oldValue: " + oldValue.getValue() + "    newValue: " + newValue.getValue());
		String fieldGUID = rowDescriptor.getTag();

		String valueString;
		valueString = (String) newValue.getValue();
		valueString = valueString.trim();
		// Tags without a case, such as the read-only rows, leave mTempItem and bValuesChanged
		// unchanged.
		switch (fieldGUID)
		{
		case ITEM_NAME:
			mTempItem.setItemName(valueString);
			bValuesChanged = true;
			break;
		case ITEM_DESCRIPTION:
			mTempItem.setItemDescription(valueString);
			bValuesChanged = true;
			break;
		case ITEM_URL:
			mTempItem.itemHTML_URL = valueString;
			bValuesChanged = true;
			break;
		case ITEM_AUTHOR:
			mTempItem.itemAuthor = valueString;
			bValuesChanged = true;
			break;
		case ITEM_SYNC_WITH_DROPBOX:
			mTempItem.itemAuthor = valueString;
			bValuesChanged = true;
			break;

		}
	}

	private void updateSaveItem()
	{
	}

}
