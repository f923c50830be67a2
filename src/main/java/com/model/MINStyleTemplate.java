/*
 * Holds one visual theme for the app: a flat map of raw string elements read from JSON, plus the
 * fonts, colors, sizes and drawables derived from that map. A template is built from a JSON
 * object, or from the bundled default asset, and then one of two loaders turns the strings into
 * typed fields: one reads image files from an unpacked asset directory, the other uses drawables
 * packaged with the app. Both loaders compute the grid cell size first, because the file-based
 * drawable loader passes it along with each image. Static helpers style views from the shared
 * current template, download and unpack a template's asset zip before making it current, and
 * choose the template GUID from the market, region and app definition in that order.
 */
package com.model;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import mehdi.sakout.fancybuttons.FancyButton;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MINStyleTemplate
{

  /**
   * Identifies the template and is read from the StyleTemplateGUID key; it also names the
   * template's folder under the style templates base directory, which is how an installed template
   * is detected.
   */
  public String styleTemplateGUID;
  /**
   * Filled with optInt, so it is 0 when the key is missing or its value is not numeric.
   */
  public int styleTemplateVersion;
  /**
   * Either the name of the asset zip, used for both the server path and the temp download path, or
   * the UseLocalAssets marker (compared ignoring case), which means the packaged drawables are
   * used and nothing is downloaded.
   */
  public String styleTemplateAssetsZipFile;
  /**
   * Absolute path of the custom map marker image; only loadStyleElementsFromAssetDirectory sets
   * it, and the local-asset loader leaves it as it was.
   */
  public String mapCustomMarkerImagePath;
  public static final String kStyleTemplateGUID = "StyleTemplateGUID";
  /**
   * Marker value for the zip-file element; isInstalledOrUsesLocalAssets treats a match, in any
   * letter case, as already installed.
   */
  public static final String kUseLocalAssets = "UseLocalAssets";
  public static final String kStyleTemplateVersion = "StyleTemplateVersion";
  public static final String kStyleTemplateAssetsZipFile = "StyleTemplateAssetsZipFile";
  public static final String kStyleTemplateDefinitions = "StyleTemplateDefinitions";
  
  // Style template element keys
  public static final String kCVE_AppNameFontTypeface = "CVE_AppNameFontTypeface";
  /**
   * Typeface values are family names passed to Typeface.create, size values are number text parsed
   * as float, and color values must be text Color.parseColor accepts, such as #FF8800 or
   * #80FF8800.
   */
  public static final String kCVE_AppNameFontSize = "CVE_AppNameFontSize";
  public static final String kCVE_AppNameTextColor = "CVE_AppNameTextColor";
  
  /**
   * Graphic keys hold file names relative to the unpacked asset directory; only the
   * asset-directory loader reads them, while the local-asset loader uses fixed app resources and
   * ignores them.
   */
  public static final String kCVE_AccountInfoGraphic = "CVE_AccountInfoGraphic";
  public static final String kCVE_GlobalsButtonGraphic = "CVE_GlobalsButtonGraphic";
  public static final String kCVE_MarketButtonGraphic = "CVE_MarketButtonGraphic";
  public static final String kCVE_NotificationInboxButtonGraphic = "CVE_NotificationInboxButtonGraphic";
  public static final String kCVE_InfoButtonGraphic = "CVE_InfoButtonGraphic";

  public static final String kCVE_PageTitleFontTypeface = "CVE_PageTitleFontTypeface";
  public static final String kCVE_PageTitleFontSize = "CVE_PageTitleFontSize";
  public static final String kCVE_PageTitleTextColor = "CVE_PageTitleTextColor";
  public static final String kCVE_PageDescriptionFontTypeface = "CVE_PageDescriptionFontTypeface";
  public static final String kCVE_PageDescriptionFontSize = "CVE_PageDescriptionFontSize";
  public static final String kCVE_PageDescriptionTextColor = "CVE_PageDescriptionTextColor";
  public static final String kCVE_PageBackgroundColor = "CVE_PageBackgroundColor";
  public static final String kCVE_PageTableBackgroundColor = "CVE_PageTableBackgroundColor";
  public static final String kCVE_PageHighlightItemColor = "CVE_PageHighlightItemColor";
  
  public static final String kCVE_GVBackgroundColor = "CVE_GVBackgroundColor";
  public static final String kCVE_GVBackgroundGraphicPortrait_iPhone = "CVE_GVBackgroundGraphicPortrait_iPhone";
  public static final String kCVE_GVBackgroundGraphicPortrait_iPad = "CVE_GVBackgroundGraphicPortrait_iPad";
  public static final String kCVE_GVBackgroundGraphicLandscape_iPhone = "CVE_GVBackgroundGraphicLandscape_iPhone";
  public static final String kCVE_GVBackgroundGraphicLandscape_iPad = "CVE_GVBackgroundGraphicLandscape_iPad";
  
  public static final String kCVE_GVSHBackgroundGraphic = "CVE_GVSHBackgroundGraphic";
  public static final String kCVE_GVSHLabelFontTypeface = "CVE_GVSHLabelFontTypeface";
  public static final String kCVE_GVSHLabelFontSize = "CVE_GVSHLabelFontSize";
  public static final String kCVE_GVSHLabelTextColor = "CVE_GVSHLabelTextColor";
  public static final String kCVE_GVSHButtonBackgroundColor = "CVE_GVSHButtonBackgroundColor";
  public static final String kCVE_GVSHButton_AddItem = "CVE_GVSHButton_AddItem";
  public static final String kCVE_GVSHButton_Import = "CVE_GVSHButton_Import";
  public static final String kCVE_GVSHButton_Camera = "CVE_GVSHButton_Camera";
  public static final String kCVE_GVSHButton_Whiteboard = "CVE_GVSHButton_Whiteboard";
  public static final String kCVE_GVSHButton_Trash = "CVE_GVSHButton_Trash";
  
  public static final String kCVE_GVCellLabelFontTypeface = "CVE_GVCellLabelFontTypeface";
  public static final String kCVE_GVCellLabelFontSize = "CVE_GVCellLabelFontSize";
  public static final String kCVE_GVCellLabelTextColor = "CVE_GVCellLabelTextColor";
  public static final String kCVE_GVCellLabelBackgroundColor = "CVE_GVCellLabelBackgroundColor";
  public static final String kCVE_GVCellWatermarkDownloadImage = "CVE_GVCellWatermarkDownloadImage";
  public static final String kCVE_GVCellWatermarkVideoImage = "CVE_GVCellWatermarkVideoImage";
  public static final String kCVE_GVCellWatermarkPDFImage = "CVE_GVCellWatermarkPDFImage";
  public static final String kCVE_GVCellWatermarkAudioImage = "CVE_GVCellWatermarkAudioImage";
  public static final String kCVE_GVCellWatermarkWordImage = "CVE_GVCellWatermarkWordImage";
  public static final String kCVE_GVCellWatermarkExcelImage = "CVE_GVCellWatermarkExcelImage";
  public static final String kCVE_GVCellWatermarkWhiteboardImage = "CVE_GVCellWatermarkWhiteboardImage";
  public static final String kCVE_GVCellWatermarkHTMLImage = "CVE_GVCellWatermarkHTMLImage";
  public static final String kCVE_GVCellWatermarkNavigateToPageImage = "CVE_GVCellWatermarkNavigateToPageImage";
  public static final String kCVE_GVCellWatermarkShortcutImage = "CVE_GVCellWatermarkShortcutImage";
  public static final String kCVE_GVCellWatermarkMapImage = "CVE_GVCellWatermarkMapImage";
  public static final String kCVE_GVCellWatermarkBroadcastImage = "CVE_GVCellWatermarkBroadcastImage";
  public static final String kCVE_GVCellWatermarkPhotoImage = "CVE_GVCellWatermarkPhotoImage";
  public static final String kCVE_GVCellButton_Options = "CVE_GVCellButton_Options";
  
  public static final String kCVE_GVCellThumbDefaultPDFImage = "CVE_GVCellThumbDefaultPDFImage";
  public static final String kCVE_GVCellThumbDefaultAudioImage = "CVE_GVCellThumbDefaultAudioImage";
  public static final String kCVE_GVCellThumbDefaultVideoImage = "CVE_GVCellThumbDefaultVideoImage";
  public static final String kCVE_GVCellThumbDefaultPhotoImage = "CVE_GVCellThumbDefaultPhotoImage";
  public static final String kCVE_GVCellThumbDefaultShortcutImage = "CVE_GVCellThumbDefaultShortcutImage";

  public static final String kCVE_GVCellWatermarkSelectedImage = "CVE_GVCellWatermarkSelectedImage";
  public static final String kCVE_GVCellWatermarkAlphaValue = "CVE_GVCellWatermarkAlphaValue";
  /**
   * Cell size values are whole numbers in dp, scaled by screen density in setCellDimensions; an
   * empty value falls back to the DEFAULT_CELL constants below.
   */
  public static final String kCVE_GVCellHeight_AndroidPhone = "CVE_GVCellHeight_AndroidPhone";
  public static final String kCVE_GVCellWidth_AndroidPhone = "CVE_GVCellWidth_AndroidPhone";
  public static final String kCVE_GVCellHeight_AndroidTablet = "CVE_GVCellHeight_AndroidTablet";
  public static final String kCVE_GVCellWidth_AndroidTablet = "CVE_GVCellWidth_AndroidTablet";

  public static final String kCVE_TBBackButtonGraphic = "CVE_TBBackButtonGraphic";
  public static final String kCVE_TBTitleFontTypeface = "CVE_TBTitleFontTypeface";
  public static final String kCVE_TBTitleFontSize = "CVE_TBTitleFontSize";
  /**
   * Parsed with Boolean.parseBoolean, so only the text true, in any letter case, turns
   * upper-casing on; anything else or a missing key gives false.
   */
  public static final String kCVE_TBTitleUpperCase = "CVE_TBTitleUpperCase";
  public static final String kCVE_TBTitleTextColor = "CVE_TBTitleTextColor";
  public static final String kCVE_TBTopBackgroundColor = "CVE_TBTopBackgroundColor";
  public static final String kCVE_TBStatusBarBackgroundColor = "CVE_TBStatusBarBackgroundColor";
  public static final String kCVE_TBPageHeaderImage = "CVE_TBPageHeaderImage";
  public static final String kCVE_TBPageMenuSectionHeaderColor = "CVE_TBPageMenuSectionHeaderColor";
  public static final String kCVE_TBBottomBackgroundColor = "CVE_TBBottomBackgroundColor";
  public static final String kCVE_TBTopButtonFontTypeface = "CVE_TBTopButtonFontTypeface";
  public static final String kCVE_TBTopButtonFontSize = "CVE_TBTopButtonFontSize";
  public static final String kCVE_TBTopButtonTextColor = "CVE_TBTopButtonTextColor";
  public static final String kCVE_TBTopButtonBackgroundColor = "CVE_TBTopButtonBackgroundColor";
  public static final String kCVE_TBBottomButtonFontTypeface = "CVE_TBBottomButtonFontTypeface";
  public static final String kCVE_TBBottomButtonFontSize = "CVE_TBBottomButtonFontSize";
  public static final String kCVE_TBBottomButtonTextColor = "CVE_TBBottomButtonTextColor";
  public static final String kCVE_TBBottomButtonBackgroundColor = "CVE_TBBottomButtonBackgroundColor";
  
  /**
   * Gradient type and corner radius must be integer text because they go through Integer.parseInt;
   * a button height of zero is replaced by 30 when loaded.
   */
  public static final String kCVE_ButtonGradientType = "CVE_ButtonGradientType";
  public static final String kCVE_ButtonCornerRadius = "CVE_ButtonCornerRadius";
  public static final String kCVE_ButtonUpperCase = "CVE_ButtonUpperCase";
  public static final String kCVE_ButtonHeight = "CVE_ButtonHeight";
  
  public static final String kCVE_MapTypeButtonImage = "CVE_MapTypeButtonImage";
  public static final String kCVE_MapPlacesButtonImage = "CVE_MapPlacesButtonImage";
  public static final String kCVE_MapReloadButtonImage = "CVE_MapReloadButtonImage";
  /**
   * This element becomes a file path in mapCustomMarkerImagePath rather than a Drawable.
   */
  public static final String kCVE_MapCustomMarkerImage = "CVE_MapCustomMarkerImage";
  
  public static final String kCVE_ButtonRefresh = "CVE_ButtonRefresh";
  public static final String kCVE_ButtonClose = "CVE_ButtonClose";
  public static final String kCVE_ButtonDelete = "CVE_ButtonDelete";
  public static final String kCVE_ButtonEdit = "CVE_ButtonEdit";
  public static final String kCVE_ButtonShare = "CVE_ButtonShare";
  public static final String kCVE_ButtonDownloadAll = "CVE_ButtonDownloadAll";
  public static final String kCVE_ButtonAddAlbum = "CVE_ButtonAddAlbum";
  public static final String kCVE_ButtonFullScreen = "CVE_ButtonFullScreen";
  public static final String kCVE_ButtonDesktopSite = "CVE_ButtonDesktopSite";
  public static final String kCVE_ButtonMobileSite = "CVE_ButtonMobileSite";
  
  /**
   * Every top-level key of the template JSON as a string, including the GUID, version and zip-name
   * keys; the typed fields below are derived from it, and fromDictionary replaces the whole map.
   */
  public Map<String,String> styleTemplateElementsDictionary = new HashMap<>();
  /**
   * Read from the large_format boolean resource each time setCellDimensions runs, and used to pick
   * the tablet or phone cell size.
   */
  public boolean isLargeFormat;
  // Cell Dimensions
  public static final int DEFAULT_CELL_HEIGHT_PHONE = 99;
  /**
   * Fallback cell sizes in dp; setCellDimensions multiplies them by density, e.g. 132 at density
   * 2.0 gives 264 pixels.
   */
  public static final int DEFAULT_CELL_WIDTH_PHONE = 132;
  public static final int DEFAULT_CELL_HEIGHT_TABLET = 150;
  public static final int DEFAULT_CELL_WIDTH_TABLET = 200;
  /**
   * The active cell size in pixels, copied from the tablet or phone pair; loadCustomDrawable hands
   * it to GetDrawable for every image file.
   */
  public int cellHeight;
  public int cellWidth;
  /**
   * Per-form-factor sizes in pixels; they are only set when the element map is not empty,
   * otherwise they keep their previous values.
   */
  public int cellHeight_AndroidPhone;
  public int cellWidth_AndroidPhone;
  public int cellHeight_AndroidTablet;
  public int cellWidth_AndroidTablet;

  // These will be setup based on above
  public Typeface appNameFontTypeface;
  /**
   * These typed fields stay at zero or null until one of the load methods runs;
   * unloadVisualElements later clears the typefaces and drawables but keeps the numbers and
   * colors.
   */
  public float appNameFontSize;
  public int appNameTextColor;

  public Drawable accountInfoGraphic;
  public Drawable globalsButtonGraphic;
  public Drawable marketButtonGraphic;
  public Drawable notificationInboxButtonGraphic;
  public Drawable infoButtonGraphic;

  public Typeface pageTitleFontTypeface;
  public float pageTitleFontSize;
  public int pageTitleTextColor;
  public Typeface pageDescriptionFontTypeface;
  public float pageDescriptionFontSize;
  public int pageDescriptionTextColor;
  public int pageBackgroundColor;
  public int pageTableBackgroundColor;
  public int pageHighlightItemColor;

  public int gvBackgroundColor;
  public Drawable gvBackgroundGraphicPortrait_iPhone;
  public Drawable gvBackgroundGraphicPortrait_iPad;
  public Drawable gvBackgroundGraphicLandscape_iPhone;
  public Drawable gvBackgroundGraphicLandscape_iPad;

  public Drawable gvshBackgroundGraphic;
  public Typeface gvshLabelFontTypeface;
  public float gvshLabelFontSize;
  public int gvshLabelTextColor;
  public int gvshButtonBackgroundColor;
  public Drawable gvshButton_AddItem;
  public Drawable gvshButton_Import;
  public Drawable gvshButton_Camera;
  public Drawable gvshButton_Whiteboard;
  public Drawable gvshButton_Trash;

  public Typeface gvCellLabelFontTypeface;
  public float gvCellLabelFontSize;
  public int gvCellLabelTextColor;
  public int gvCellLabelBackgroundColor;
  public Drawable gvCellWatermarkDownloadImage;
  public Drawable gvCellWatermarkPhotoImage;
  public Drawable gvCellWatermarkVideoImage;
  public Drawable gvCellWatermarkPDFImage;
  public Drawable gvCellWatermarkAudioImage;
  public Drawable gvCellWatermarkWordImage;
  public Drawable gvCellWatermarkExcelImage;
  public Drawable gvCellWatermarkWhiteboardImage;
  public Drawable gvCellWatermarkHTMLImage;
  public Drawable gvCellWatermarkNavigateToPageImage;
  public Drawable gvCellWatermarkShortcutImage;
  public Drawable gvCellWatermarkMapImage;
  public Drawable gvCellWatermarkBroadcastImage;
  public Drawable gvCellWatermarkSelectedImage;
  /**
   * Parsed as a float from the template; the loaders do not check its range.
   */
  public float gvCellWatermarkAlphaValue;
  public Drawable gvCellButton_Options;

  public Drawable tbBackButtonGraphic;
  public Typeface tbTitleFontTypeface;
  public float tbTitleFontSize;
  public boolean tbTitleUpperCase;
  public int tbTitleTextColor;
  public int tbTopBackgroundColor;
  /**
   * Only assigned when the key is present, so with no key it keeps its earlier value, which on a
   * fresh object is 0, a fully transparent color.
   */
  public int tbStatusBarBackgroundColor;
  public Drawable tbPageHeaderImage;
  public int tbPageMenuSectionHeaderColor;
  public int tbBottomBackgroundColor;
  public Typeface tbTopButtonFontTypeface;
  public float tbTopButtonFontSize;
  public int tbTopButtonTextColor;
  public int tbTopButtonBackgroundColor;
  public Typeface tbBottomButtonFontTypeface;
  public float tbBottomButtonFontSize;
  public int tbBottomButtonTextColor;
  public int tbBottomButtonBackgroundColor;

  // buttons
  public int buttonGradientType;
  /**
   * Integer values parsed from the element map; a non-integer text such as 4.5 makes the load
   * throw.
   */
  public int buttonCornerRadius;
  public boolean buttonUpperCase;
  /**
   * Never 0 after a load, because both loaders substitute 30 for a parsed zero.
   */
  public float buttonHeight;
  //Default thumbnails
  public Drawable defaultThumbPDFImage;
  /**
   * Placeholder thumbnails, read from files or packaged resources depending on which loader runs.
   */
  public Drawable defaultThumbAudioImage;
  public Drawable defaultThumbVideoImage;
  public Drawable defaultThumbPhotoImage;
  public Drawable defaultThumbShortcutImage;
  //Map View Control Images
  public Drawable mapTypeButtonImage;
  /**
   * Images for the map view controls; the custom marker is kept as a path instead.
   */
  public Drawable mapPlacesButtonImage;
  public Drawable mapReloadButtonImage;
  //Buttons
  public Drawable buttonRefreshImage;
  /**
   * Images for the shared action buttons; both loaders fill every one of them.
   */
  public Drawable buttonCloseImage;
  public Drawable buttonDeleteImage;
  public Drawable buttonEditImage;
  public Drawable buttonShareImage;
  public Drawable buttonDownloadAllImage;
  public Drawable buttonAddAlbumImage;
  public Drawable buttonFullScreenImage;
  public Drawable buttonDesktopSiteImage;
  public Drawable buttonMobileSiteImage;
  
  /**
   * Only copies the JSON into the identity fields and the element map; no font, color or drawable
   * is usable until a load method is called.
   */
  public MINStyleTemplate(JSONObject response)
  {
    fromDictionary(response);
  }
  
  public MINStyleTemplate()
  {
    // The elements come from the template bundled with the app, so the required font sizes,
    // colors and numbers are there when the bundled drawables are loaded.
    try
    {
      // Reads defaultStyleTemplate.json from the app's assets folder into a string, parses it, and
      // fills the GUID, version, zip name and element map from it.
      fromDictionary(new JSONObject(StringUtils.convertStreamToString(MINApplication.getAppContext().getAssets().open("defaultStyleTemplate.json"))));
    }
    catch (IOException | JSONException e)
    {
      // A read or parse failure is only printed; construction goes on to the local-asset load.
      e.printStackTrace();
    }
    // Fills every typed field from the parsed values and the packaged drawables, so this template
    // works without any download or asset directory.
    loadStyleElementsFromLocalAssets();
  }

  /**
   * Takes the template's identity fields from their keys, then copies every top-level key into a
   * new element map as text, so the loaders can look up any element by its key constant.
   */
  public void fromDictionary(JSONObject templateDictionary)
  {

    // optString returns an empty string for a missing key and optInt returns 0, so no exception is
    // raised here for absent identity keys.
    styleTemplateGUID = templateDictionary.optString(kStyleTemplateGUID);
    styleTemplateVersion = templateDictionary.optInt(kStyleTemplateVersion);
    styleTemplateAssetsZipFile = templateDictionary.optString(kStyleTemplateAssetsZipFile);

    // A fresh map on each call keeps elements from an earlier template from surviving into this
    // one.
    styleTemplateElementsDictionary = new HashMap<>();
    String value, key;
    Iterator<String> i = templateDictionary.keys();
    while (i.hasNext())
    {
      key = i.next();
      // optString turns non-string values into text: the number 3 becomes "3", true becomes
      // "true", and a nested object becomes its JSON text.
      value = templateDictionary.optString(key);
      styleTemplateElementsDictionary.put(key, value);
    }
  }

  /**
   * Writes the three identity fields first and then every map entry, so an entry with the same key
   * replaces the field value; after fromDictionary, for example, StyleTemplateVersion comes out as
   * the string "3" rather than the number 3.
   */
  public JSONObject toDictionary()
  {
    JSONObject templateDictionary;
    templateDictionary = new JSONObject();
    try
    {
      templateDictionary.put(kStyleTemplateGUID, styleTemplateGUID);
      templateDictionary.put(kStyleTemplateVersion, styleTemplateVersion);
      templateDictionary.put(kStyleTemplateAssetsZipFile, styleTemplateAssetsZipFile);

      for (Map.Entry<String, String> entry : styleTemplateElementsDictionary.entrySet())
      {
        String key = entry.getKey();
        String value = entry.getValue();
        templateDictionary.put(key, value);
      }
    }
    catch (JSONException e)
    {
      // Callers receive null rather than a partly filled object when any put fails.
      templateDictionary = null;
      e.printStackTrace();
    }
    return templateDictionary;
  }

  //=======================================================
  //  Static methods for theme customization
  //=======================================================

  public static void customizeTitleView(TextView textView)
  {
    // A null view is ignored; the template is fetched through the shared configuration on each
    // call, so the view gets whichever template was made current most recently.
    if (textView != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      textView.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopBackgroundColor);
      textView.setTypeface(appConfig.getCurrentStyleTemplate().tbTitleFontTypeface);
      // TextView.setTextSize with one float argument treats the value as scaled pixels, so the
      // template size is in sp.
      textView.setTextSize(appConfig.getCurrentStyleTemplate().tbTitleFontSize);
      textView.setTextColor(appConfig.getCurrentStyleTemplate().tbTitleTextColor);
    }
  }

  /**
   * The layout is optional and only receives the top background color, but a null text view skips
   * the whole method, including the layout.
   */
  public static void customizeTitleBar(RelativeLayout relativeLayout, TextView textView)
  {
    if (textView != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      if (relativeLayout != null)
      {
        relativeLayout.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopBackgroundColor);
      }
      textView.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopBackgroundColor);
      textView.setTypeface(appConfig.getCurrentStyleTemplate().tbTitleFontTypeface);
      textView.setTextSize(appConfig.getCurrentStyleTemplate().tbTitleFontSize);
      textView.setTextColor(appConfig.getCurrentStyleTemplate().tbTitleTextColor);
    }
  }

  public static void customizeDialogBackgroundColor(Dialog window)
  {
    if (window != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      // The dialog's window background becomes a plain color drawable of the page background
      // color.
      window.getWindow().setBackgroundDrawable(new ColorDrawable(appConfig.getCurrentStyleTemplate().pageBackgroundColor));
    }
  }

  /**
   * Sets background, text color and typeface, but not the text size, on a standard button.
   */
  public static void customizeTopButton(Button button)
  {
    if (button != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      button.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopButtonBackgroundColor);
      button.setTextColor(appConfig.getCurrentStyleTemplate().tbTopButtonTextColor);
      button.setTypeface(appConfig.getCurrentStyleTemplate().tbTopButtonFontTypeface);
    }
  }

  /**
   * The FancyButton variant also sets a text size, taken from the raw element string rather than
   * the parsed float field.
   */
  public static void customizeTopButton(FancyButton button)
  {
    if (button != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      button.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopButtonBackgroundColor);
      button.setTextColor(appConfig.getCurrentStyleTemplate().tbTopButtonTextColor);
      button.setCustomTextFont("");
      // Integer.parseInt needs whole-number text: "16" gives 16, while "16.5", which the float
      // field accepts, or a missing key throws NumberFormatException.
      button.setTextSize(Integer.parseInt(appConfig.getCurrentStyleTemplate().styleTemplateElementsDictionary.get(kCVE_TBTopButtonFontSize)));

    }
  }

  /**
   * Image buttons have no text, so only the top button background color is applied.
   */
  public static void customizeTopButton(ImageButton button)
  {
    if (button != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      button.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbTopButtonBackgroundColor);
    }
  }

  /**
   * Mirrors the top-button styling using the bottom toolbar's button colors and typeface.
   */
  public static void customizeBottomButton(Button button)
  {
    if (button != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      button.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbBottomButtonBackgroundColor);
      button.setTextColor(appConfig.getCurrentStyleTemplate().tbBottomButtonTextColor);
      button.setTypeface(appConfig.getCurrentStyleTemplate().tbBottomButtonFontTypeface);
    }
  }

  public static void customizeBottomButtonBar(LinearLayout linearLayout)
  {
    if (linearLayout != null)
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      // Colors the bottom toolbar itself; its buttons are styled separately by
      // customizeBottomButton.
      linearLayout.setBackgroundColor(appConfig.getCurrentStyleTemplate().tbBottomBackgroundColor);
    }
  }

  //=======================================================
  /**
   *  What follows is load/setup methods:
   *
   */


  //---------------------------------------------------------

  public void loadStyleElementsFromAssetDirectory(String marketAssetsURLOnDevice)
  {
    // Must run before any loadCustomDrawable call, since that method passes cellWidth and
    // cellHeight along with each image file.
    setCellDimensions();
    // Typeface.create looks the family name up among system fonts; an unknown or missing name
    // gives the default typeface rather than an error.
    appNameFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_AppNameFontTypeface),Typeface.NORMAL);
    // Sizes and colors are required: a missing or malformed value throws here, stopping the load
    // and leaving every later field unset.
    appNameFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_AppNameFontSize));
    appNameTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_AppNameTextColor));

    // Each graphic is null when its element is blank or its file does not exist in the asset
    // directory, so views using these fields must handle null.
    accountInfoGraphic = loadCustomDrawable(kCVE_AccountInfoGraphic,marketAssetsURLOnDevice);
    globalsButtonGraphic = loadCustomDrawable(kCVE_GlobalsButtonGraphic,marketAssetsURLOnDevice);
    marketButtonGraphic = loadCustomDrawable(kCVE_MarketButtonGraphic,marketAssetsURLOnDevice);
    notificationInboxButtonGraphic = loadCustomDrawable(kCVE_NotificationInboxButtonGraphic,marketAssetsURLOnDevice);
    infoButtonGraphic = loadCustomDrawable(kCVE_InfoButtonGraphic,marketAssetsURLOnDevice);

    pageTitleFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_PageTitleFontTypeface),Typeface.NORMAL);
    pageTitleFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_PageTitleFontSize));
    pageTitleTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageTitleTextColor));

    pageDescriptionFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_PageDescriptionFontTypeface),Typeface.NORMAL);
    pageDescriptionFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_PageDescriptionFontSize));
    pageDescriptionTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageDescriptionTextColor));

    pageBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageBackgroundColor));
    pageTableBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageTableBackgroundColor));
    pageHighlightItemColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageHighlightItemColor));

    gvBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVBackgroundColor));

    gvBackgroundGraphicPortrait_iPad = loadCustomDrawable(kCVE_GVBackgroundGraphicPortrait_iPad,marketAssetsURLOnDevice);
    gvBackgroundGraphicPortrait_iPhone = loadCustomDrawable(kCVE_GVBackgroundGraphicPortrait_iPhone,marketAssetsURLOnDevice);
    gvBackgroundGraphicLandscape_iPad = loadCustomDrawable(kCVE_GVBackgroundGraphicLandscape_iPad,marketAssetsURLOnDevice);
    gvBackgroundGraphicLandscape_iPhone = loadCustomDrawable(kCVE_GVBackgroundGraphicLandscape_iPhone,marketAssetsURLOnDevice);

    gvshBackgroundGraphic = loadCustomDrawable(kCVE_GVSHBackgroundGraphic,marketAssetsURLOnDevice);
    gvshLabelFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_GVSHLabelFontTypeface),Typeface.NORMAL);
    gvshLabelFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVSHLabelFontSize));
    gvshLabelTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVSHLabelTextColor));
    gvshButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVSHButtonBackgroundColor));
    gvshButton_AddItem = loadCustomDrawable(kCVE_GVSHButton_AddItem,marketAssetsURLOnDevice);
    gvshButton_Import = loadCustomDrawable(kCVE_GVSHButton_Import,marketAssetsURLOnDevice);
    gvshButton_Camera = loadCustomDrawable(kCVE_GVSHButton_Camera,marketAssetsURLOnDevice);
    gvshButton_Whiteboard = loadCustomDrawable(kCVE_GVSHButton_Whiteboard,marketAssetsURLOnDevice);
    gvshButton_Trash = loadCustomDrawable(kCVE_GVSHButton_Trash,marketAssetsURLOnDevice);

    gvCellLabelFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_GVCellLabelFontTypeface),Typeface.NORMAL);
    gvCellLabelFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVCellLabelFontSize));
    gvCellLabelTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVCellLabelTextColor));

    gvCellLabelBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVCellLabelBackgroundColor));

    gvCellWatermarkDownloadImage = loadCustomDrawable(kCVE_GVCellWatermarkDownloadImage,marketAssetsURLOnDevice);
    gvCellWatermarkPhotoImage = loadCustomDrawable(kCVE_GVCellWatermarkPhotoImage,marketAssetsURLOnDevice);
    gvCellWatermarkVideoImage = loadCustomDrawable(kCVE_GVCellWatermarkVideoImage,marketAssetsURLOnDevice);
    gvCellWatermarkPDFImage = loadCustomDrawable(kCVE_GVCellWatermarkPDFImage,marketAssetsURLOnDevice);
    gvCellWatermarkAudioImage = loadCustomDrawable(kCVE_GVCellWatermarkAudioImage,marketAssetsURLOnDevice);
    gvCellWatermarkWordImage = loadCustomDrawable(kCVE_GVCellWatermarkWordImage,marketAssetsURLOnDevice);
    gvCellWatermarkExcelImage = loadCustomDrawable(kCVE_GVCellWatermarkExcelImage,marketAssetsURLOnDevice);
    gvCellWatermarkWhiteboardImage = loadCustomDrawable(kCVE_GVCellWatermarkWhiteboardImage,marketAssetsURLOnDevice);
    gvCellWatermarkHTMLImage = loadCustomDrawable(kCVE_GVCellWatermarkHTMLImage,marketAssetsURLOnDevice);
    gvCellWatermarkNavigateToPageImage = loadCustomDrawable(kCVE_GVCellWatermarkNavigateToPageImage,marketAssetsURLOnDevice);
    gvCellWatermarkShortcutImage = loadCustomDrawable(kCVE_GVCellWatermarkShortcutImage,marketAssetsURLOnDevice);
    gvCellWatermarkMapImage = loadCustomDrawable(kCVE_GVCellWatermarkMapImage,marketAssetsURLOnDevice);
    gvCellWatermarkBroadcastImage = loadCustomDrawable(kCVE_GVCellWatermarkBroadcastImage,marketAssetsURLOnDevice);
    gvCellButton_Options = loadCustomDrawable(kCVE_GVCellButton_Options,marketAssetsURLOnDevice);
    gvCellWatermarkSelectedImage = loadCustomDrawable(kCVE_GVCellWatermarkSelectedImage,marketAssetsURLOnDevice);
    // A required number; unlike the button height there is no fallback when it parses to zero.
    gvCellWatermarkAlphaValue = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVCellWatermarkAlphaValue));

    tbBackButtonGraphic = loadCustomDrawable(kCVE_TBBackButtonGraphic,marketAssetsURLOnDevice);
    tbTitleFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBTitleFontTypeface),Typeface.NORMAL);
    tbTitleFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBTitleFontSize));
    tbTitleTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTitleTextColor));
    tbTopBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopBackgroundColor));
    // Status bar and menu section header colors are the only optional colors; all other colors
    // here must be present.
    if (styleTemplateElementsDictionary.get(kCVE_TBStatusBarBackgroundColor) != null)
      tbStatusBarBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBStatusBarBackgroundColor));
    tbPageHeaderImage = loadCustomDrawable(kCVE_TBPageHeaderImage,marketAssetsURLOnDevice);
    if (styleTemplateElementsDictionary.get(kCVE_TBPageMenuSectionHeaderColor) != null)
      tbPageMenuSectionHeaderColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBPageMenuSectionHeaderColor));
    tbBottomBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomBackgroundColor));
    tbTopButtonFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBTopButtonFontTypeface),Typeface.NORMAL);
    tbTopButtonFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBTopButtonFontSize));
    tbTopButtonTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopButtonTextColor));
    tbTopButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopButtonBackgroundColor));
    tbBottomButtonFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonFontTypeface),Typeface.NORMAL);
    tbBottomButtonFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonFontSize));
    tbBottomButtonTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonTextColor));
    tbBottomButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonBackgroundColor));

    // Integer.parseInt rejects decimal text, so a value like 2.0 in the template stops the load.
    buttonGradientType = Integer.parseInt(styleTemplateElementsDictionary.get(kCVE_ButtonGradientType));
    buttonCornerRadius = Integer.parseInt(styleTemplateElementsDictionary.get(kCVE_ButtonCornerRadius));
    // Boolean.parseBoolean never throws: a missing key or any text other than true gives false.
    buttonUpperCase = Boolean.parseBoolean(styleTemplateElementsDictionary.get(kCVE_ButtonUpperCase));
    tbTitleUpperCase = Boolean.parseBoolean(styleTemplateElementsDictionary.get(kCVE_TBTitleUpperCase));
    buttonHeight = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_ButtonHeight));
    // A value of "0" or "0.0" becomes a height of 30.
    if (buttonHeight == 0f) buttonHeight = 30f;

    defaultThumbPDFImage = loadCustomDrawable(kCVE_GVCellThumbDefaultPDFImage,marketAssetsURLOnDevice);
    defaultThumbAudioImage = loadCustomDrawable(kCVE_GVCellThumbDefaultAudioImage,marketAssetsURLOnDevice);
    defaultThumbVideoImage = loadCustomDrawable(kCVE_GVCellThumbDefaultVideoImage,marketAssetsURLOnDevice);
    defaultThumbPhotoImage = loadCustomDrawable(kCVE_GVCellThumbDefaultPhotoImage,marketAssetsURLOnDevice);
    defaultThumbShortcutImage = loadCustomDrawable(kCVE_GVCellThumbDefaultShortcutImage,marketAssetsURLOnDevice);

    // Joins the asset directory and the element's file name without checking that the file exists;
    // consumers get a path even if the image is absent.
    mapCustomMarkerImagePath = new File(marketAssetsURLOnDevice,  styleTemplateElementsDictionary.get(kCVE_MapCustomMarkerImage)).getAbsolutePath();

    mapTypeButtonImage = loadCustomDrawable(kCVE_MapTypeButtonImage,marketAssetsURLOnDevice);
    mapPlacesButtonImage  = loadCustomDrawable(kCVE_MapPlacesButtonImage,marketAssetsURLOnDevice);
    mapReloadButtonImage  = loadCustomDrawable(kCVE_MapReloadButtonImage,marketAssetsURLOnDevice);

    buttonRefreshImage = loadCustomDrawable(kCVE_ButtonRefresh,marketAssetsURLOnDevice);
    buttonCloseImage = loadCustomDrawable(kCVE_ButtonClose,marketAssetsURLOnDevice);
    buttonDeleteImage = loadCustomDrawable(kCVE_ButtonDelete,marketAssetsURLOnDevice);
    buttonEditImage = loadCustomDrawable(kCVE_ButtonEdit,marketAssetsURLOnDevice);
    buttonShareImage = loadCustomDrawable(kCVE_ButtonShare,marketAssetsURLOnDevice);
    buttonDownloadAllImage = loadCustomDrawable(kCVE_ButtonDownloadAll,marketAssetsURLOnDevice);
    buttonAddAlbumImage = loadCustomDrawable(kCVE_ButtonAddAlbum,marketAssetsURLOnDevice);
    buttonFullScreenImage = loadCustomDrawable(kCVE_ButtonFullScreen,marketAssetsURLOnDevice);
    buttonDesktopSiteImage = loadCustomDrawable(kCVE_ButtonDesktopSite,marketAssetsURLOnDevice);
    buttonMobileSiteImage = loadCustomDrawable(kCVE_ButtonMobileSite,marketAssetsURLOnDevice);
  }

  /**
   * Looks up the element's file name in the map, resolves it against the asset directory, and only
   * when that file exists asks the shared Utils instance to build the drawable at the current cell
   * size.
   */
  public Drawable loadCustomDrawable(String fileNameElement, String marketAssetsURLOnDevice)
  {
    Drawable drawable = null;
    String jsonStringValue = styleTemplateElementsDictionary.get(fileNameElement);
    // A missing, empty or blank element yields null without touching the file system.
    if (!StringUtils.isNullOrBlank(jsonStringValue))
    {
      File file = new File(marketAssetsURLOnDevice, jsonStringValue);
      // A file name that does not resolve to an existing file also yields null, with no exception.
      if (file.exists())
      {
        drawable = Utils.getSharedInstance().GetDrawable(file,cellWidth,cellHeight);
      }
    }
    return drawable;
  }
  
  /**
   * Same parsing of fonts, sizes, colors and flags as the asset-directory loader, but every
   * drawable comes from fixed app resources, so graphic keys in the template have no effect on
   * this path.
   */
  public void loadStyleElementsFromLocalAssets()
  {
    Context appContext = MINApplication.getAppContext();
    // Cell sizes are still computed even though no image files are loaded, so grid layout code has
    // valid cellWidth and cellHeight on this path too.
    setCellDimensions();

    appNameFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_AppNameFontTypeface),Typeface.NORMAL);
    // The AppNameFontSize element is not read here, so changing it in the template has no effect
    // when local assets are used.
    appNameFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_PageTitleFontSize));  //  yes, same thing here
    appNameTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_AppNameTextColor));

    // Packaged drawables are fetched through ContextCompat so they resolve the same way across
    // platform versions.
    accountInfoGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_account);
    globalsButtonGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_globals);
    marketButtonGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_market);
    notificationInboxButtonGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_inbox);
    infoButtonGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_info);

    pageTitleFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_PageTitleFontTypeface),Typeface.NORMAL);
    pageTitleFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_PageTitleFontSize));
    pageTitleTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageTitleTextColor));

    pageDescriptionFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_PageDescriptionFontTypeface),Typeface.NORMAL);
    pageDescriptionFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_PageDescriptionFontSize));
    pageDescriptionTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageDescriptionTextColor));

    pageBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageBackgroundColor));
    pageTableBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageTableBackgroundColor));
    pageHighlightItemColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_PageHighlightItemColor));

    gvBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVBackgroundColor));

    // One packaged background image fills all four orientation and device variants.
    gvBackgroundGraphicPortrait_iPad = ContextCompat.getDrawable(appContext, R.drawable.init_background);
    gvBackgroundGraphicPortrait_iPhone = ContextCompat.getDrawable(appContext, R.drawable.init_background);
    gvBackgroundGraphicLandscape_iPad = ContextCompat.getDrawable(appContext, R.drawable.init_background);
    gvBackgroundGraphicLandscape_iPhone = ContextCompat.getDrawable(appContext, R.drawable.init_background);

    gvshBackgroundGraphic = ContextCompat.getDrawable(appContext, R.drawable.graphic_shbackground);
    gvshLabelFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_GVSHLabelFontTypeface),Typeface.NORMAL);
    gvshLabelFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVSHLabelFontSize));
    gvshLabelTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVSHLabelTextColor));
    gvshButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVSHButtonBackgroundColor));
    gvshButton_AddItem = ContextCompat.getDrawable(appContext, R.drawable.button_additem);
    gvshButton_Import = ContextCompat.getDrawable(appContext, R.drawable.button_import);
    gvshButton_Camera = ContextCompat.getDrawable(appContext, R.drawable.button_camera);
    gvshButton_Whiteboard = ContextCompat.getDrawable(appContext, R.drawable.button_whiteboard);
    gvshButton_Trash = ContextCompat.getDrawable(appContext, R.drawable.button_trash);
    
    gvCellLabelFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_GVCellLabelFontTypeface),Typeface.NORMAL);
    gvCellLabelFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVCellLabelFontSize));
    gvCellLabelTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVCellLabelTextColor));

    gvCellLabelBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_GVCellLabelBackgroundColor));

    gvCellWatermarkDownloadImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_download);
    gvCellWatermarkPhotoImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_photo);
    gvCellWatermarkVideoImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_video);
    gvCellWatermarkPDFImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_pdf);
    gvCellWatermarkAudioImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_audio);
    gvCellWatermarkWordImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_word);
    gvCellWatermarkExcelImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_excel);
    gvCellWatermarkWhiteboardImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_whiteboard);
    gvCellWatermarkHTMLImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_html);
    gvCellWatermarkNavigateToPageImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_navigate);
    gvCellWatermarkShortcutImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_shortcut);
    gvCellWatermarkMapImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_map);
    gvCellWatermarkBroadcastImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_broadcast);
    gvCellButton_Options = ContextCompat.getDrawable(appContext, R.drawable.cell_button_options);
    gvCellWatermarkSelectedImage = ContextCompat.getDrawable(appContext, R.drawable.watermark_selected);
    // Required here too; a missing alpha value throws and stops the load.
    gvCellWatermarkAlphaValue = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_GVCellWatermarkAlphaValue));

    tbBackButtonGraphic = ContextCompat.getDrawable(appContext, R.drawable.button_back);
    tbTitleFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBTitleFontTypeface),Typeface.NORMAL);
    tbTitleFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBTitleFontSize));
    tbTitleTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTitleTextColor));
    tbTopBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopBackgroundColor));
    // Optional, as in the other loader: absent keys leave the previous color in place.
    if (styleTemplateElementsDictionary.get(kCVE_TBStatusBarBackgroundColor) != null)
      tbStatusBarBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBStatusBarBackgroundColor));

    // The page header uses a fixed packaged image regardless of the template.
    tbPageHeaderImage = ContextCompat.getDrawable(appContext, R.drawable.header_black);

    if (styleTemplateElementsDictionary.get(kCVE_TBPageMenuSectionHeaderColor) != null)
      tbPageMenuSectionHeaderColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBPageMenuSectionHeaderColor));
    tbBottomBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomBackgroundColor));
    tbTopButtonFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBTopButtonFontTypeface),Typeface.NORMAL);
    tbTopButtonFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBTopButtonFontSize));
    tbTopButtonTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopButtonTextColor));
    tbTopButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBTopButtonBackgroundColor));
    tbBottomButtonFontTypeface = Typeface.create(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonFontTypeface),Typeface.NORMAL);
    tbBottomButtonFontSize = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonFontSize));
    tbBottomButtonTextColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonTextColor));
    tbBottomButtonBackgroundColor = Color.parseColor(styleTemplateElementsDictionary.get(kCVE_TBBottomButtonBackgroundColor));

    buttonGradientType = Integer.parseInt(styleTemplateElementsDictionary.get(kCVE_ButtonGradientType));
    buttonCornerRadius = Integer.parseInt(styleTemplateElementsDictionary.get(kCVE_ButtonCornerRadius));
    buttonUpperCase = Boolean.parseBoolean(styleTemplateElementsDictionary.get(kCVE_ButtonUpperCase));
    tbTitleUpperCase = Boolean.parseBoolean(styleTemplateElementsDictionary.get(kCVE_TBTitleUpperCase));
    buttonHeight = Float.parseFloat(styleTemplateElementsDictionary.get(kCVE_ButtonHeight));
    // Same zero-to-30 substitution as the asset-directory loader, so both paths yield a usable
    // height.
    if (buttonHeight == 0f) buttonHeight = 30f;

    defaultThumbPDFImage = ContextCompat.getDrawable(appContext, R.drawable.thumb_pdf);
    defaultThumbAudioImage = ContextCompat.getDrawable(appContext, R.drawable.thumb_audio);
    defaultThumbVideoImage = ContextCompat.getDrawable(appContext, R.drawable.thumb_video);
    defaultThumbPhotoImage = ContextCompat.getDrawable(appContext, R.drawable.thumb_photo);
    defaultThumbShortcutImage = ContextCompat.getDrawable(appContext, R.drawable.thumb_shortcut);

    mapTypeButtonImage = ContextCompat.getDrawable(appContext, R.drawable.map_type_button);
    mapPlacesButtonImage  = ContextCompat.getDrawable(appContext, R.drawable.map_places_button);
    mapReloadButtonImage  = ContextCompat.getDrawable(appContext, R.drawable.map_reload_button);
    
    buttonRefreshImage = ContextCompat.getDrawable(appContext, R.drawable.button_refresh);
    buttonCloseImage = ContextCompat.getDrawable(appContext, R.drawable.button_close);
    buttonDeleteImage = ContextCompat.getDrawable(appContext, R.drawable.button_delete);
    buttonEditImage = ContextCompat.getDrawable(appContext, R.drawable.button_edit);
    buttonShareImage = ContextCompat.getDrawable(appContext, R.drawable.button_share);
    buttonDownloadAllImage = ContextCompat.getDrawable(appContext, R.drawable.button_download_all);
    buttonAddAlbumImage = ContextCompat.getDrawable(appContext, R.drawable.button_add_album);
    buttonFullScreenImage = ContextCompat.getDrawable(appContext, R.drawable.button_full_screen);
    buttonDesktopSiteImage = ContextCompat.getDrawable(appContext, R.drawable.button_desktop_site);
    buttonMobileSiteImage = ContextCompat.getDrawable(appContext, R.drawable.button_mobile_site);

  }

  /**
   * Drops every Typeface and Drawable field so they can be garbage-collected; colors, sizes,
   * flags, cell sizes, the marker path and the element map stay, so calling a load method again
   * restores the visuals.
   */
  public void unloadVisualElements()
  {
    appNameFontTypeface = null;
    pageTitleFontTypeface = null;
    pageDescriptionFontTypeface = null;
    gvshLabelFontTypeface = null;
    gvCellLabelFontTypeface = null;
    tbTitleFontTypeface = null;
    tbTopButtonFontTypeface = null;
    tbBottomButtonFontTypeface = null;

    accountInfoGraphic = null;
    globalsButtonGraphic = null;
    marketButtonGraphic = null;
    notificationInboxButtonGraphic = null;
    infoButtonGraphic = null;
    gvshBackgroundGraphic = null;

    gvshButton_AddItem = null;
    gvshButton_Import = null;
    gvshButton_Camera = null;
    gvshButton_Whiteboard = null;
    gvshButton_Trash = null;

    gvCellWatermarkDownloadImage = null;
    gvCellWatermarkVideoImage = null;
    gvCellWatermarkPDFImage = null;
    gvCellWatermarkAudioImage = null;
    gvCellWatermarkWordImage = null;
    gvCellWatermarkExcelImage = null;
    gvCellWatermarkWhiteboardImage = null;
    gvCellWatermarkHTMLImage = null;
    gvCellWatermarkNavigateToPageImage = null;
    gvCellWatermarkShortcutImage = null;
    gvCellWatermarkSelectedImage = null;
    gvCellWatermarkMapImage = null;
    gvCellWatermarkBroadcastImage = null;
    gvCellWatermarkPhotoImage  = null;
    gvCellButton_Options = null;

    tbBackButtonGraphic = null;
    tbPageHeaderImage = null;

    gvBackgroundGraphicPortrait_iPad = null;
    gvBackgroundGraphicPortrait_iPhone = null;
    gvBackgroundGraphicLandscape_iPad = null;
    gvBackgroundGraphicLandscape_iPhone = null;

    defaultThumbPDFImage = null;
    defaultThumbAudioImage = null;
    defaultThumbVideoImage = null;
    defaultThumbPhotoImage = null;
    defaultThumbShortcutImage = null;

    mapTypeButtonImage = null;
    mapPlacesButtonImage = null;
    mapReloadButtonImage = null;
    
    buttonRefreshImage = null;
    buttonCloseImage = null;
    buttonDeleteImage = null;
    buttonEditImage = null;
    buttonShareImage = null;
    buttonDownloadAllImage = null;
    buttonAddAlbumImage = null;
    buttonFullScreenImage = null;
    buttonDesktopSiteImage = null;
    buttonMobileSiteImage = null;
    
  }
  
  /**
   * Chooses the grid cell size in pixels by turning the template's dp values, or the defaults,
   * into pixels with screen density and picking the tablet or phone pair from the large_format
   * resource.
   */
  private void setCellDimensions()
  {
    isLargeFormat = MINApplication.getAppContext().getResources().getBoolean(R.bool.large_format);
   
    // With no elements at all, a fixed 240 by 180 pixels is used, not scaled by density, and the
    // per-form-factor fields are left unchanged.
    if (styleTemplateElementsDictionary.isEmpty())
    {
      cellWidth = 240;
      cellHeight = 180;
    }
    else
    {
      String sCellHigh = styleTemplateElementsDictionary.get(kCVE_GVCellHeight_AndroidTablet);
      String sCellWide = styleTemplateElementsDictionary.get(kCVE_GVCellWidth_AndroidTablet);
      String sCellHigh_phone = styleTemplateElementsDictionary.get(kCVE_GVCellHeight_AndroidPhone);
      String sCellWide_phone = styleTemplateElementsDictionary.get(kCVE_GVCellWidth_AndroidPhone);
      // Pixels per dp, e.g. 1.5 on a medium-high density screen or 2.0 on a high density one.
      float density = MINApplication.getAppContext().getResources().getDisplayMetrics().density;
      // Example: a tablet height of "150" at density 2.0 gives 300 pixels; the cast truncates, so
      // the phone default 99 at density 1.5 gives 148.5 and becomes 148.
      if (!sCellHigh.isEmpty())
        cellHeight_AndroidTablet = (int) (Integer.parseInt(sCellHigh) * density);
      else
        cellHeight_AndroidTablet = (int) (DEFAULT_CELL_HEIGHT_TABLET * density);
      if (!sCellWide.isEmpty())
        cellWidth_AndroidTablet = (int) (Integer.parseInt(sCellWide) * density);
      else
        cellWidth_AndroidTablet = (int) (DEFAULT_CELL_WIDTH_TABLET * density);
      if (!sCellHigh_phone.isEmpty())
        cellHeight_AndroidPhone = (int) (Integer.parseInt(sCellHigh_phone) * density);
      else
        cellHeight_AndroidPhone = (int) (DEFAULT_CELL_HEIGHT_PHONE * density);
      if (!sCellWide_phone.isEmpty())
        cellWidth_AndroidPhone = (int) (Integer.parseInt(sCellWide_phone) * density);
      else
        cellWidth_AndroidPhone = (int) (DEFAULT_CELL_WIDTH_PHONE * density);
      // Only the pair for the current form factor becomes the active size; the other pair is still
      // computed and kept in its fields.
      if (isLargeFormat)
      {
        cellWidth = cellWidth_AndroidTablet;
        cellHeight = cellHeight_AndroidTablet;
      }
      else
      {
        cellWidth = cellWidth_AndroidPhone;
        cellHeight = cellHeight_AndroidPhone;
      }
    }
  }


  /**
   * Makes the template with the given GUID current, downloading and unpacking its asset zip first
   * when it is not installed; the delegate hears progress and a final success or failure.
   */
  public static void loadStyleTemplate(String styleTemplateGUID, final AsyncFileDownloadResponse responseDelegate)
  {
    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

    // All style templates should already exist in the appConfig.currentAppDefinition.styleTemplatesDictionary
    MINStyleTemplate aStyleTemplate = appConfig.getCurrentAppDefinition().styleTemplatesDictionary.get( styleTemplateGUID);
    // When the GUID has no entry, the method returns without calling the delegate at all.
    if (aStyleTemplate != null)
    {
      //If using LocalAssets, or already installed, proceed with loading
      if (isInstalledOrUsesLocalAssets(aStyleTemplate))
      {
        // Installed or local templates become current at once, and the delegate is told of success
        // with a null job id and null file paths.
        appConfig.setCurrentStyleTemplate(aStyleTemplate);
        responseDelegate.fileDownloadFinished(null,true,null,null);
        return;
      }
      else
      {  //download and update templates directory with server versions (will overwrite any local files)

        // A new random id labels this download; the delegate sees it in progress and completion
        // calls.
        UUID zipDownloadJobID = UUID.randomUUID();
        //   The zip file will be downloaded into the temp directory and then extracted  into the style template directory
        String targetDirectoryOnDevice = FilenameUtils.concat(appConfig.styleTemplatesBaseDirectoryOnDevice, styleTemplateGUID);
        // The zip is saved under its own name in the app's temp directory and fetched from the
        // same name under the server's app definition directory.
        File  targetFileOnDevice = new File(appConfig.appTempDirectoryOnDevice, aStyleTemplate.styleTemplateAssetsZipFile);
        File  targetFileOnServer = new File(MINPreferences.getSharedInstance().getSettings_appDefinitionDirOnServer(), aStyleTemplate.styleTemplateAssetsZipFile);

        // Setup download task for Style Template Asset Zip File
        final MINDownloadFileAsyncTask downloadZipFileAsyncTask =
          new MINDownloadFileAsyncTask(MINApplication.getAppContext(),zipDownloadJobID, targetFileOnServer.getPath(),
                                  targetFileOnDevice.getPath(), new AsyncFileDownloadResponse() {

          @Override
          public void fileDownloadProgress(UUID jobGUID, long downloaded, long total)
          {
            // Progress is passed through unchanged so the caller can show download progress.
            responseDelegate.fileDownloadProgress(jobGUID,downloaded,total);
          }

          @Override
          public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice)
          {
            // Only a successful download is unpacked; any failure goes straight to the delegate.
            if (bDownloadedSuccessfully)
            {
              //perform unzip here
              try
              {
                // The target folder is named after the template GUID, which is the folder
                // isInstalledOrUsesLocalAssets checks for.
                File outputDirectory = new File(targetDirectoryOnDevice);
                // Created when missing so extraction has a destination; an existing folder is
                // reused and its files may be overwritten.
                if(!outputDirectory.isDirectory())
                  outputDirectory.mkdirs();
                ZipFile zipFileToExtract = new ZipFile(fileOnDevice);
                // Every entry is checked before anything is written, so a zip with an entry
                // pointing outside the folder extracts nothing.
                ensureEntriesWithin(zipFileToExtract, outputDirectory);
                // Unpacks all entries into the template folder, keeping the paths stored in the
                // zip.
                zipFileToExtract.extractAll(targetDirectoryOnDevice);
                // Delete the zip
                File zipFile = new File(fileOnDevice);
                // The temp zip is deleted once extracted; the result of delete is not checked.
                zipFile.delete();
                // now make it the current style template
                appConfig.setCurrentStyleTemplate(aStyleTemplate);
                // all done...report back
                responseDelegate.fileDownloadFinished(jobGUID,true,fileOnServer,fileOnDevice);
              }
              catch (ZipException e)
              {
                try {
                  // Removing the folder after a failed unpack keeps a partial folder from counting
                  // as installed, so the next call downloads again.
                  FileUtils.deleteDirectory(new File(targetDirectoryOnDevice));
                } catch (IOException e2) {
                  e2.printStackTrace();
                }
                e.printStackTrace();
                // Failure is reported with the same job id and file paths as success would use.
                responseDelegate.fileDownloadFinished(jobGUID,false,fileOnServer,fileOnDevice);
              }
            }
            else
            {
              // download failed, just report back failure
              responseDelegate.fileDownloadFinished(jobGUID,false,fileOnServer,fileOnDevice);
            }
          }
        });

        // Starts the asynchronous download and returns at once; the current template changes only
        // later, inside the completion callback.
        downloadZipFileAsyncTask.execute();
     }
    }
  }

  /**
   * Resolves each entry name against the output folder with canonical paths, which collapse ".."
   * segments and symlinks, and throws ZipException for the first entry that lands outside the
   * folder.
   */
  private static void ensureEntriesWithin(ZipFile zipFile, File outputDirectory) throws ZipException
  {
    try
    {
      String basePath = outputDirectory.getCanonicalPath();
      for (Object header : zipFile.getFileHeaders())
      {
        String entryName = ((FileHeader) header).getFileName();
        String entryPath = new File(outputDirectory, entryName).getCanonicalPath();
        // Appending the separator stops a sibling folder from matching by prefix: with base
        // /t/abc, the path /t/abcd/x is rejected, while /t/abc/x passes.
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
          throw new ZipException("Zip entry outside of target directory: " + entryName);
      }
    }
    catch (IOException e)
    {
      // Wrapping the IOException from getCanonicalPath lets the caller's single ZipException
      // handler clean up and report failure.
      throw new ZipException(e);
    }
  }

  /**
   * Treats a template as ready when it uses local assets, or when a folder named after its GUID
   * exists under the style templates base directory; only a downloaded-asset template without that
   * folder is not ready.
   */
  public static boolean isInstalledOrUsesLocalAssets(MINStyleTemplate aStyleTemplate)
  {
    //If using LocalAssets, or already installed, proceed with loading
    if (aStyleTemplate != null && !aStyleTemplate.styleTemplateAssetsZipFile.equalsIgnoreCase(kUseLocalAssets))
    {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      String targetDirectoryOnDevice = FilenameUtils.concat(appConfig.styleTemplatesBaseDirectoryOnDevice, aStyleTemplate.styleTemplateGUID);
      File directoryURL = new File(targetDirectoryOnDevice);
      if (!directoryURL.isDirectory())
      {
        return false;
      }
    }
    // Also reached for a null template, which is therefore reported as ready.
    return true;
  }


  /**
   * Picks the style template GUID from the first non-blank source in the order market, region, app
   * definition, so a market setting overrides both the region and the app-wide choice.
   */
  public static String getCustomStyleTemplateGUID()
  {
    // Check market, then region, and lastly appDefinition
    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
    // Stays an empty string when all three sources are null or blank, so callers must handle a
    // template GUID with no value.
    String styleTemplateGUID = "";
    if (!StringUtils.isNullOrBlank(appConfig.getCurrentMarket().styleTemplateGUID))
      styleTemplateGUID = appConfig.getCurrentMarket().styleTemplateGUID;
    else if (!StringUtils.isNullOrBlank(appConfig.getCurrentRegion().styleTemplateGUID))
      styleTemplateGUID = appConfig.getCurrentRegion().styleTemplateGUID;
    else if (!StringUtils.isNullOrBlank(appConfig.getCurrentAppDefinition().styleTemplateGUID))
      styleTemplateGUID = appConfig.getCurrentAppDefinition().styleTemplateGUID;

    return styleTemplateGUID;

  }



}
