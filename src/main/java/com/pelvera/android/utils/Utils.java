package com.pelvera.android.utils;

import android.Manifest;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.lang.reflect.Method;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import xone.utils.ByteArrayBuffer;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import xone.utils.StringUtils;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowManager;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;
import androidx.annotation.CheckResult;
import androidx.annotation.RawRes;
import androidx.core.app.NotificationCompat;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.net.URLConnection;
import java.util.Random;
import java.util.logging.Handler;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;
import android.os.Looper;
import android.text.format.Formatter;
import com.pelvera.android.threading.StateRunnable;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import org.json.JSONException;
import org.json.JSONObject;
import xone.utils.JsonUtils;
import android.content.ActivityNotFoundException;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.SmsMessage;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import xone.utils.BundleUtils;
import static android.os.Build.VERSION_CODES.O;

/**
 * Shared constants for intents, attribute names, request codes, handler message codes, masks and
 * paths.
 */
public class Utils {
	/**
	 * Intent action and extra keys; senders and receivers have to use these exact strings, so
	 * renaming a value breaks any code that still builds or reads intents with the old text.
	 */
	public static final String LOADAPP_RECEIVER_ACTION = "LoadAppActivityReceiver";
	public static final String INTENT_EXTRA_LOADAPP_COMMAND = "loadAppCommand";
	public static final String INTENT_EXTRA_LOADAPP_TEXT_VALUE = "textValue";
	public static final String INTENT_EXTRA_LOADAPP_TEXT_RESOURCE_ID = "textResourceId";
	public static final String INTENT_EXTRA_LOADAPP_FINISHED = "finished";
	public static final String INTENT_EXTRA_LOADAPP_UPDATE_MESSAGES = "updateMessages";
	public static final String INTENT_EXTRA_DATABASE_PATH = "database-path";
	public static final String INTENT_EXTRA_MANUAL_LAUNCH = "manual_launch";

	/**
	 * Same number as the notification id that hideNotification cancels with a literal, so the two
	 * have to be kept equal by hand.
	 */
	public static final int APP_XONEUI_ID = 155555;

	public static final String ATTR_THEME = "theme";

	/**
	 * Marker that wraps macro names; MACRO_DEFAULT below therefore evaluates to "##DEFAULT##".
	 */
	public static final String MACRO_TAG = "##";
	public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;

	/**
	 * Folder names and section numbers that mirror getAbsolutePath: section type 5 is resolved
	 * under "certificates/" and section type 4 under "bd/", matching CERTIFICATES_PATH and
	 * BD_PATH.
	 */
	public static final String BD_PATH_NAME = "bd";
	public static final int CERTIFICATES_PATH = 5;
	public static final String CERTIFICATES_PATH_NAME = "certificates";
	public static final int BACK_ACTION_DIALOG_ID = 2003;
	public static final int MESSAGEBOX_DIALOG_ID = 2004;
	public static final int LONGPRESS_DIALOG_ID = 2009;
	public static final int NOAPPINSTALLED = 2011;
	
	/**
	 * Framework status values, ordered from not running (0) through running without login (1) to
	 * running (2), so a caller may compare them numerically.
	 */
	public static final int FRAMEWORK_STATUS_NOT_RUNNING = 0;
	public static final int FRAMEWORK_STATUS_NOT_LOGGED_IN_YET = 1;
	public static final int FRAMEWORK_STATUS_RUNNING = 2;
	
	/**
	 * Message codes for handlers; each value in this small group is distinct from the others near
	 * it.
	 */
	public static final int HANDLE_ERRORS = 701;
	public static final int GET_MORE_RECORDS = 702;

	public static final String PLATFORM_NAME = "platform";
	public static final String PROP_ATTR_ALIGN = "align";
	public static final String PROP_ATTR_BGCOLOR = "bgcolor";
	public static final String PROP_ATTR_AUTO_SOFTINPUT = "show-softinput";

	public static final String ATTR_SCALE_FONTSIZE = "scale-fontsize";

	public static final String PROP_ATTR_CAPTION = "caption";

	public static final String PROP_ATTR_ALLOW_INPUT_FILTER = "allow-input-filter";

	/**
	 * Request codes; every value in this block differs from the rest, so a result handler can
	 * switch on them without ambiguity.
	 */
	public static final int ACTIVITY_EDIT_ITEM = 503;
	public static final int ACTIVITY_ENTRY_POINT = 511;	
	public static final int ACTIVITY_MAINCOLL_ITEM = 510;
	public static final int ACTIVITY_LOADAPP = 500;
	public static final int ACTIVITY_UPDATE = 501;
	public static final int ACTIVITY_CUSTOM_LOGIN = 502;
	public static final int ACTIVITY_VIDEO_CAMERA = 504;
	public static final int ACTIVITY_SIGN = 505;
	public static final int ACTIVITY_MAPCOLL = 506;
	public static final int ACTIVITY_PHOTO_CAMERA = 508;
	public static final int ACTIVITY_CUSTOM_LOGOFF = 509;
	public static final int ACTIVITY_SCAN_BARCODE = 515;
	public static final int ACTIVITY_LAUNCH_APP = 516;
	public static final int ACTIVITY_PICK_FILE = 512;
	public static final int ACTIVITY_PICK_FILE_MANUALLY = 517;
	public static final int ANDROID_INTENT_REQUEST_CODE_CALLBACK = 4000;

	/**
	 * Result codes returned from activities; 13 is not used in this group.
	 */
	public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;
	public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;

	public static final int ACTIVITY_RESULT_CODE_ERROR = 12;

	public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;

	/**
	 * Message codes for handler-driven steps of activity setup and teardown.
	 */
	public static final int FINISH_ACTIVITY = 1000;
	public static final int LOAD_TABITEMS_FINISH = 1001;
	public static final int FINISH_ACTIVITY_ERROR = 1002;
	public static final int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
	public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
	public static final int ENSURE_VISIBLE_PROP = 1009;
	
	public static final int CONTINUE_ON_CREATE = 2025;

	public static final int ANIMATION_START = 1010;
	public static final int ANIMATION_END = 1011;

	public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE_STEP2 = 1017;

	public static final int DATALIST_ADAPTER_NOTIFY_CHANGE = 404;
	public static final int DATALIST_FINISH_POPULATE_DATA = 405;
	public static final int DATALIST_UPDATE_FOOTER = 405;
	public static final int ITEM_CLICK = 300;
	public static final int ADD_GRIDVIEW_ITEM = 304;

	public static final int LOAD_APPWIZARD = 305;

	/**
	 * Single-bit masks (1, 2, 4, 8) that can be combined with OR and tested with checkMask or
	 * hasFlag, e.g. EDIT plus CONTENT gives 5.
	 */
	public static final int MASK_EDIT_VISIBLE = 0x01;
	public static final int MASK_LIST_VISIBLE = 0x02;
	public static final int MASK_CONTENT_VISIBLE = 0x04;
	public static final int MASK_DROPDOWN_VISIBLE = 0x08;

	public static final int EDITVIEW_REFRESH_TABSHEADER = 400;
	public static final int EDITVIEW_DOBEFOREEDIT = 402;
	public static final int EDITVIEW_STARTOBJECT = 403;
	public static final int EDITVIEW_DOAFTEREDIT = 409;

	public static final int DOEXTEXECUTE_FINISH = 406;
	public static final int DOEXTEXECUTE_START = 407;
	public static final int EDITINLINE_DIALOG_ID = 2002;

	public static final int DATE_DIALOG_ID = 2000;
	public static final int ASSET_PROGRESS_DIALOG = 2024;
	public static final int GENERIC_EXECUTE_NODE = 2022;

	/**
	 * String forms of boolean and numeric values, compared as text rather than parsed.
	 */
	public static final String FALSE_VALUE = "false";

	public static final String NEGATIVE_VALUE = "-1";
	public static final String POSITIVE_VALUE = "1";

	public static final String HIDE_SCROLLBAR = "hide-scrollbar";
	public static final String ENSUREVISIBLE_SELECTED_ITEM = "ensure-visible-selected-item";

	public static final String GROUP_TAB_WIDTH = "tab-width";
	public static final String GROUP_ATTR_FIXED = "fixed";
	public static final String GROUP_ATTR_GROUP_SWIPE = "group-swipe";
	public static final String GROUP_ATTR_PAGE_LIMIT_OFF = "page-limit-off";
	public static final String GROUP_ATTR_CACHE_GROUPS = "cache-groups";
	public static final String GROUP_ATTR_DRAWER_ORIENTATION = "drawer-orientation";
	/**
	 * Tag prefixes; getTagFormat joins a prefix and a value, e.g. "##GROUP##" and "3" give
	 * "##GROUP##3", and getValueFromTagFormat takes the "3" back out.
	 */
	public static final String GROUP_TAG_PREFIX = "##GROUP##";
	public static final String GROUPPAGER_TAG_PREFIX = "##GROUPPAGER##";
	public static final String EDIT_FRAME_TAG_PREFIX = "##FRAME##";
	public static final String EDIT_PROPITEM_TAG_PREFIX = "##ITEM##";
	public static final String FRAME_ATTR_MODAL = "modal";

	public static final String MAINFRAME_TAG = "##MAINFRAME##";
	public static final String MAIN_MENU_PARENT_ITEM = "##MAINENTRYPOINT##";

	public static final String ACTIONBAR = "actionbar";
	public static final String NAVIGATIONDRAWER = "navigationdrawer";

	public static final String COLL_COLLPROPS = "collprops";
	public static final String COLL_GRID_TOOLBAR_BGCOLOR = "toolbar-bgcolor";
	public static final String COLL_GRID_TOOLBAR_FORECOLOR = "toolbar-forecolor";

	public static final String COLL_NODE_ONTOUCH = "ontouch";
	public static final String COLL_NODE_SELECTEDITEM = "selecteditem";
	public static final String COLL_NODE_LONGPRESSITEM = "longpressitem";
	public static final String COLL_NODE_ONDISMISS = "ondismiss";

	public static final String COLL_WINDOW_KEYBOARD_BEHAVIOUR = "window-keyboard-behaviour";	
	public static final String COLL_EDITINLINE_ROWS = "editinline-rows";
	public static final String COLL_LOADALL = "loadall";
	public static final String COLL_LOAD_WAIT = "load-wait";
	public static final String COLL_SHOW_TOOLBAR = "show-toolbar";
	public static final String COLL_LOAD_IMGBK = "load-imgbk";
	public static final String COLL_LOGIN_COLL = "login-coll";
	public static final String COLL_FIXED_GROUP = "fixed-group";
	public static final String COLL_LOGOFF_COLL = "logoff-coll";
	public static final String COLL_COLL = "coll";
	public static final String COLL_TAB_HEIGHT = "tab-height";
	public static final String COLL_TAB_ORIENTATION = "tab-orientation";
	public static final String COLL_RESOLUTION_WIDTH = "resolution-width";
	public static final String COLL_RESOLUTION_HEIGHT= "resolution-height";
	public static final String COLL_REMOTE_MAPCOLL = "remote-mapcoll";
	public static final String COLL_SCREEN_ORIENTATION = "screen-orientation";
	public static final String COLL_ORIENTATION_LANDSCAPE = "landscape";
	public static final String COLL_ORIENTATION_PORTRAIT = "portrait";
	public static final String COLL_ORIENTATION_SENSOR = "sensor";

	public static final String COLL_CELL_HEIGHT = "cell-height";
	public static final String COLL_CELL_WIDTH = "cell-width";
	public static final String COLL_CELL_BGCOLOR = "cell-bgcolor";
	public static final String COLL_CELL_BGCOLOR_OUT = "cell-bgcolor_out";
	public static final String COLL_CELL_FORECOLOR = "cell-forecolor";
	public static final String COLL_CELL_FORECOLOR_OUT = "cell-forecolor_out";
	public static final String COLL_CELL_BORDER_COLOR = "cell-border-color";
	public static final String COLL_CELL_BORDER_WIDTH = "cell-border-width";
	public static final String COLL_CELL_EVEN_COLOR = "cell-even-color";
	public static final String COLL_CELL_ODD_COLOR = "cell-odd-color";
	public static final String COLL_CELL_SELECTED_BGCOLOR = "cell-selected-bgcolor";
	public static final String COLL_CELL_SELECTED_FORECOLOR = "cell-selected-forecolor";
	public static final String COLL_CELL_SELECTED_BORDER_COLOR = "cell-selected-border-color";
	public static final String COLL_CELL_SELECTED_BORDER_WIDTH = "cell-selected-border-width";

	public static final String APP = "app";
	public static final String APP_NAME = "appname";
	public static final String PROP_ATTR_CALENDAR_VIEWMODE = "calendar-viewmode";
	
	public static final String PHONE_DEVICE = "phone";
	public static final String MINI_DEVICE = "mini";
	public static final String HIGHPHONE_DEVICE = "hiphone";
	public static final String DEVICE_ORIENTATION_HORIZONTAL = "horizontal";
	public static final String DEVICE_ORIENTATION_VERTICAL = "vertical";

	public static final String PROP_ATTR_CONTENTSRC = "src";
	public static final String PROP_ATTR_ANALYZE_EXIF_METADATA = "analyze-exif-metadata";
	public static final String PROP_ATTR_CONTENTNAME = "contents";

	public static final String PROP_ATTRVALUE_SLIDER = "slider";
	public static final String PROP_ATTRVALUE_ROUNDED_SLIDER = "rounded-slider";
	
	public static final String PROP_ATTR_DISABLEEDIT = "disableedit";
	public static final String PROP_ATTR_DISABLEVISIBLE = "disablevisible";
	public static final String PROP_ATTR_APPLY_CSS = "apply-css";
	public static final String PROP_ATTR_BORDER = "border";
	public static final String PROP_ATTR_BORDER_LEFT = "border-left";
	public static final String PROP_ATTR_BORDER_RIGHT = "border-right";
	public static final String PROP_ATTR_BORDER_TOP = "border-top";
	public static final String PROP_ATTR_BORDER_BOTTOM = "border-bottom";
	public static final String PROP_ATTR_BORDER_WIDTH_SELECTED = "bordr-width-selected";
	public static final String PROP_ATTR_BORDER_COLOR = "border-color";
	public static final String PROP_ATTR_BORDER_WIDTH = "border-width";
	public static final String PROP_ATTR_BMARGIN = "bmargin";
	public static final String PROP_ATTR_BMARGIN_INSIDE = "bpadding";
	public static final String PROP_ATTR_AUTOLINK = "autolink";
	public static final String PROP_ATTR_AUTOSCROLL = "autoscroll";
	public static final String PROP_ATTR_CLASSID = "classid";

	public static final String PROP_ATTR_ATTALLOW = "attach-allowed";
	
	public static final String PROP_ATTR_CACHETIMEOUT = "cache-timeout";
	
	public static final String PROP_ATTR_CELL_OTHER_MONTH_BGCOLOR = "cell-other-month-bgcolor";
	public static final String PROP_ATTR_CELL_BORDER_COLOR = "cell-border-color";
	
	public static final String PROP_ATTR_BORDER_CORNER_RADIUS = "border-corner-radius";
	
	public static final String PROP_ATTR_DIVIDER_COLOR = "divider-color";
	public static final String PROP_ATTR_DIVIDER_BACKGROUND = "divider-background";
	public static final String PROP_ATTR_CELL_ALIGN = "cell-align";
	
	public static final String PROP_ATTR_ALLOW_SWIPE = "allow-swipe";

	public static final String NOTIFY_ICON = "notify_icon";
	public static final String NOTIFY_TITLE = "notify_title";
	public static final String NOTIFY_MODE = "notify_mode";
	public static final String NOTIFY_MASK = "notify_mask";
	public static final String NOTIFY_COLL = "notify_coll";

	public static final String PROP_ATTR_BARCODE = "barcode";
	public static final String PROP_ATTR_AUTO_FONTSIZE = "auto-fontsize";
	
	public static final String PROP_ATTR_BOTTOM = "bottom";
	public static final String PROP_ATTR_BGCOLOR_PRESSED = "bgcolor-pressed";
	public static final String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled";
	public static final String PROP_ATTR_CONTENT_ALLOW_VIEW = "allow-view";
	public static final String PROP_ATTR_ANIMATIONIN = "animation-in";
	public static final String PROP_ATTR_ANIMATIONOUT = "animation-out";
	public static final String PROP_ATTR_ANIMATIONIN_DELAY = "animation-in-delay";
	public static final String PROP_ATTR_ANIMATIONOUT_DELAY = "animation-out-delay";
	public static final String PROP_ATTR_ABORT_ON_ERROR = "abort-on-error";
	
	/**
	 * Permission-like values that are distinct bits, 1 and 2, so both can be set in one int.
	 */
	public static final int ALLOW_EDIT = 1;
	public static final int ALLOW_VIEW= 2;

	public static final String LIVE_INTENT_EXTRA_REASON = "reason";
	public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY
			= "XOneAndroidFrameworkHighPriority";
	public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY
			= "XOneAndroidFrameworkLowPriority";

	private static final int GZIP_MAGIC_HEADER = 0x8b1f;

	public static final String LIVE_SETUP_CHANGE_TITLE_ACTION = "live_setup_change_title_action";
	public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_DATABASE_ACTION = "live_setup_progress_bar_update_database_action";
	public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_APPLICATION_ACTION = "live_setup_progress_bar_update_application_action";
	public static final String LIVE_SETUP_UPDATE_STATUS_ACTION = "live_setup_update_status_action";
	public static final String LIVE_SETUP_INTENT_EXTRA_TITLE = "title";

	public static final String LIVE_SETUP_INTENT_EXTRA_MAX = "max";
	public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS = "progress";
	public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS_BAR_VISIBLE = "progress_bar_visible";
	public static final String LIVE_SETUP_INTENT_EXTRA_STATUS = "status";

	public static final String LIVE_SETUP_INTENT_EXTRA_APP_INSTALLED = "app_installed";
	public static final String LIVE_SETUP_INTENT_EXTRA_DATABASE_INSTALLED = "database_installed";
	public static final String LIVE_SETUP_INTENT_EXTRA_LAUNCH_SETUP = "launch_setup";
	public static final String LIVE_SETUP_FINISH_AND_LAUNCH_APP_ACTION = "live_setup_finish_and_launch_app_action";
	public static final String JAVASCRIPT_LANGUAGE = "javascript";	
	/**
	 * Two generations of mapping file names and their extensions; code that looks for mappings has
	 * to try both names.
	 */
	public static final String MAPPINGS_FILEV1 = "mappings.xml";
	public static final String MAPPINGS_FILEV2 = "mappings.xne";
	
	public static final String MAPPINGS_EXTV1 = ".xml";
	public static final String MAPPINGS_EXTV2 = ".xne";
	
	/**
	 * The ini file name and the field keys read from it; "appname" here is the same literal used
	 * as the app-name extra in getFrameworkIntent.
	 */
	public static final String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
	public static final String LAST_EXECUTED_APP_FIELD_NAME = "appname";
	public static final String LAST_EXECUTED_USER_FIELD_NAME = "user";
	public static final String INI_ATTR_LICENSE = "license";
	public static final String HOSTNAME = "HostName";
	public static final String HOSTNAME2 = "HostName2";
	
	public static final String MESSAGE_NODENAME = "nodename";
	public static final String MESSAGE_PARAMS = "params";

	public static final String LICENSE_FIELD_NAME = "License";

	public static final String METHOD_EXECUTENODE = "executenode";
	public static final String METHOD_FIREEVENT = "fireevent";
	public static final String METHOD_START_NAVIGATOR = "startnavigator";

	public static final String MENU_MODE_PREF_NAME = "menu_mode";

	/**
	 * Menu display modes stored under the preference key above.
	 */
	public static final int MENU_MODE_LIST = 1;
	public static final int MENU_MODE_GRID = 2;

	public static final String MAX = "max";
	public static final String MIN = "min";
	/**
	 * Part indexes understood by getTimePartFromString: HOUR is 0, MINUTE is 1, SECOND (declared
	 * further down) is 2 and MILI is 3.
	 */
	public static final int HOUR = 0;
	public static final int MINUTE = 1;

	public static final int MILI = 3;

	/**
	 * Colour strings in "#AARRGGBB" form, except COLOR_BLACK which has no alpha byte.
	 */
	public static final String COLOR_BLUE = "#FF0000FF";
	public static final String COLOR_BLACK = "#000000";
	public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
	public static final String COLOR_TRANSPARENT = "#00000000";

	public static final String INTENT_EXTRA_MESSAGE = "message";
	public static final String INTENT_EXTRA_CODE = "code";
	public static final String INTENT_EXTRA_LIVE_APP_NAME = "app-name";
	public static final String INTENT_EXTRA_LIVE_RECEIVER = "live-receiver";
	public static final String INTENT_EXTRA_LIVE_PACKAGE_NAME = "live-package-name";
	public static final String INTENT_EXTRA_LIVE_ID_TASK = "id-task";
	public static final String INTENT_EXTRA_SOURCE = "source";

	public static final String ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";

	public static final String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";
	public static final String ORIENTATION_RIGHT = "right";
	public static final String ORIENTATION_LEFT = "left";
	public static final String ORIENTATION_TOP = "top";
	public static final String ORIENTATION_BOTTOM = "bottom";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";
	public static final String ALIGN_CENTER = "center";

	public static final String BARCODE_TYPE_LABEL = "barcode_type";
	public static final String BARCODE_TARGET = "barcode_target";
	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String BARCODE_CODES_LABEL = "barcode_tcodes";

	public static final String EMPTY_STRING = "";
	/**
	 * Menu item bits; each entry is a distinct power of two so they can be combined and tested
	 * with checkMask.
	 */
	public static final int MENU_MASK_ADD = 0x00000001;
	public static final int MENU_MASK_EDIT = 0x00000002;
	public static final int MENU_MASK_DELETE = 0x00000004;
	public static final int MENU_MASK_EXIT = 0x00000008;

	public static final int MENU_MASK_FILTRAR = 0x00000010;
	public static final int MENU_MASK_SAVE = 0x00000040;
	public static final int MENU_MASK_SORT = 0x00000080;
	public static final int MENU_MASK_REFRESH = 0x00000100;
	public static final int MENU_MASK_VIEW = 0x00000200;
	/**
	 * Covers the low 24 bits, 0x00FFFFFF, i.e. every menu bit defined above and any later one
	 * below bit 24.
	 */
	public static final int MENU_MASK_FULLMASK = 0x00FFFFFF;
	/**
	 * ADD, EDIT, DELETE, SAVE, EXIT and FILTRAR OR-ed together: 0x01 + 0x02 + 0x04 + 0x40 + 0x08 +
	 * 0x10 = 0x5F, i.e. 95; bit 0x20 is not defined in this group.
	 */
	public static final int MENU_MASK_HASCOLLMENU = MENU_MASK_ADD | MENU_MASK_EDIT | MENU_MASK_DELETE | MENU_MASK_SAVE | MENU_MASK_EXIT | MENU_MASK_FILTRAR;

	public static final String DATE_SEPARATOR = "/";
	public static final String HOUR_SEPARATOR = ":";
	
	public static final String INTRANSITION = "intransition";
	public static final String OUTTRANSITION = "outtransition";

	public static final String INTRANSITION_DURATION = "intransition_duration";
	public static final String OUTTRANSITION_DURATION = "outtransition_duration";

	public static final int DEFAULT_ANIMATION_DURATION = 600;
	public static final int DEFAULT_BUTTON_HEIGHT = 60;
	public static final String CACHE_DIRECTORY = "cache";
	public static final String CACHE_MEDIA_DIRECTORY = "cache/media";

	public static final int PRINTER_ZEBRA = 1;
	public static final int PRINTER_DATECS = 2;
	public static final int PRINTER_BROTHER = 3;
	public static final int PRINTER_SCRIPT_GENERIC = 999;
	public static final int PRINTER_SCRIPT_SPECIFIED = 99;

	/**
	 * Section type numbers consumed by getAbsolutePath: 1 resolves to the files location, 4 to
	 * "bd/", 3 (FONTS_PATH) to "fonts/", 2 (RESOURCES_PATH) to "icons/" and 5 to "certificates/".
	 */
	public final static int FILES_PATH = 1;
	public final static int BD_PATH = 4;

	public final static String DEFAUT_FILES_PATH = "files/";
	public final static int FONTS_PATH = 3;
	public final static String FONTS_PATH_NAME = "fonts";
	
	public final static String EMPTY_STRING_WITH_SPACE = " ";
	
	/**
	 * Unit suffixes recognised by the dimension and margin parsers; the parsers test "dp" before
	 * "p" because "p" also occurs inside "dp".
	 */
	public final static String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
	public final static String MEASURE_XONE_PERCENT = "%";
	public final static String MEASURE_XONE_PIXELS = "p";

	/**
	 * Build type strings compared by isDebuggable; PLAY_STORE_DEVELOPER_FLAVOR holds the same
	 * literal that both isDebuggable overloads and isPlayStoreDeveloperVersion compare against.
	 */
	public static final String BUILD_TYPE_DEBUG = "debug";
	public static final String BUILD_TYPE_RELEASE = "release";
	private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";

    public static final String TRUE_VALUE = "true";
    public static final String ZERO_VALUE = "0";
    public static final String TABLET_DEVICE = "tablet";
    public static final String WATCH_ROUND_DEVICE = "watchround";
    public static final String WATCH_SQUARE_DEVICE = "watchsquare";

    public static final int SLIDEVIEW_DIALOG_ID = 2014;

    public static final String XONE_MAINENTRY = "mainEntry";

    public static final String SEMICOLON_STRING = ";";
    public static final String SELECTED_ITEM = "selecteditem";
    public static final String SAVED_INSTANCE_PROPSELECTED = "propselected";

    public static final String USE_OBSARA = "obsara-connect";

    public static final int START_REPLICATOR = 1005;
    public static final int TABS_ASYNC = 1006;
    public static final int SHOW_TABCONTENT = 1007;
    public static final int SHOW_TABBYID = 1008;

    public static final int UPDATE_WAIT_DIALOG = 1014;
    public static final int SET_MAX_WAIT_DIALOG = 1015;

    public final static int TIME_DIALOG_ID = 2001;
    public final static int START_EXECUTE_SCRIPT = 2005;
    public final static int STOP_EXECUTE_SCRIPT = 2006;
    public final static int WAIT_DIALOG_ID = 2007;
    public final static int REFRESH_VIEW = 2008;

    /**
     * Short codes that identify property types; they are matched as exact strings.
     */
    public static final String PROP_TYPE_TEXT = "T";
    public static final String PROP_TYPE_THTML = "THTML";
    public static final String PROP_TYPE_LABEL = "TL";
    public static final String PROP_TYPE_CONTENT = "Z";
    public static final String PROP_TYPE_BUTTON = "B";
    public static final String PROP_TYPE_IMAGEN = "IMG";
    public static final String PROP_TYPE_PHOTO = "PH";
    public static final String PROP_TYPE_VIDEO = "VD";
    public static final String PROP_TYPE_ATTACHMENT = "AT";
    public static final String PROP_TYPE_CHECKBOX = "NC";
    public static final String PROP_TYPE_DATE = "D";
    public static final String PROP_TYPE_DATETIME = "DT";
    public static final String PROP_TYPE_CLOCK = "TT";
    public static final String PROP_TYPE_NUMERIC = "N";
    public static final String PROP_TYPE_PASSWORD = "X";
    public static final String PROP_TYPE_WEB = "WEB";
    public static final String PROP_TYPE_DRAW = "DR";

    public static final String PROP_ATTR_FIXEDTEXT = "fixed-text";
    public static final String PROP_ATTR_ICON = "icon";
    public static final String PROP_ATTR_MASK = "mask";
    public static final String PROP_ATTR_FIXEDBOTTOM = "fixedbottom";
    public static final String PROP_ATTR_LABELWIDTH = "labelwidth";
    public static final String PROP_ATTR_WIDTH_TO_TEXT = "width-to-text";
    public static final String PROP_ATTR_LABELFONTSIZE = "labelfontsize";
    public static final String PROP_ATTR_LABELFONT_NAME = "labelfont-name";
    public static final String PROP_ATTR_LABELFONT_BOLD = "labelfont-bold";
    public static final String PROP_ATTR_LABELFONT_ITALIC = "labelfont-italic";
    public static final String PROP_ATTR_LABELFONT_UNDERLINE = "labelfont-underline";
    public static final String PROP_ATTR_LABELSHADOW = "labelshadow";

    public static final String PROP_ATTR_ONCHANGE = "onchange";
    public static final String PROP_ATTR_OPER = "oper";
    public static final String PROP_ATTR_ONFOCUS = "onfocus";
    public static final String PROP_ATTR_ONLOSTFOCUS = "onlostfocus";

    public static final String PROP_ATTR_DROPCOLL = "dropcoll";
    public static final String PROP_ATTR_FILTER = "filter";
    public static final String PROP_ATTR_LINKFILTER = "linkfilter";

    public static final String PROP_ATTR_TEXTFONT_NAME = "textfont-name";
    public static final String PROP_ATTR_TEXT_FONTSIZE = "textfont-size";
    public static final String PROP_ATTR_TEXT_FONT_BOLD = "textfont-bold";
    public static final String PROP_ATTR_TEXT_FONT_ITALIC = "textfont-italic";
    public static final String PROP_ATTR_TEXT_FONT_UNDERLINE = "textfont-underline";

    public static final String PROP_ATTR_TEXT_FIELDSIZE = "text-fieldsize";
    public static final String PROP_ATTR_TEXT_ALIGN = "text-align";

    public static final String PROP_ATTR_NAME = "name";
    public static final String PROP_ATTR_GROUP = "group";
    public static final String PROP_ATTR_TYPE = "type";
    public static final String PROP_ATTR_SIZE = "size";
    public static final String PROP_ATTR_LINES = "lines";
    public static final String PROP_ATTR_PHONE = "phone";

    public static final String PROP_ATTR_TEXT_BORDER = "text-border";
    public static final String PROP_ATTR_TEXT_BORDER_BOTTOM = "text-border-bottom";
    public static final String PROP_ATTR_TEXT_BORDER_TOP = "text-border-top";
    public static final String PROP_ATTR_TEXT_BORDER_RIGHT = "text-border-right";
    public static final String PROP_ATTR_TEXT_BORDER_LEFT = "text-border-left";

    public static final String PROP_ATTR_TEXT_FORECOLOR = "text-forecolor";
    public static final String PROP_ATTR_TEXT_FORECOLOR_FOCUS = "text-forecolor-focus";
    public static final String PROP_ATTR_TEXT_FORECOLOR_DISABLED = "text-forecolor-disabled";

    public static final String PROP_ATTR_TEXT_BGCOLOR = "text-bgcolor";
    public static final String PROP_ATTR_TEXT_BGCOLOR_FOCUS = "text-bgcolor-focus";
    public static final String PROP_ATTR_TEXT_BGCOLOR_DISABLED = "text-bgcolor-disabled";

    public static final String PROP_ATTR_FORECOLOR = "forecolor";

    public static final String PROP_ATTR_FORECOLOR_PRESSED = "forecolor-pressed";
    public static final String PROP_ATTR_FORECOLOR_DISABLED = "forecolor-disabled";

    public static final String PROP_ATTR_ERROR_IMAGE = "error-image";

    public static final String PROP_ATTR_WEEKDAYS_FORECOLOR = "weekdays-forecolor";
    public static final String PROP_ATTR_WEEKDAYS_BGCOLOR = "weekdays-bgcolor";
    public static final String PROP_ATTR_WEEKDAYS_FONTSIZE = "weekdays-fontsize";
    public static final String PROP_ATTR_WEEKDAYS_ALIGN = "weekdays-align";
    public static final String PROP_ATTR_WEEKDAYS_LONGNAME = "weekdays-longname";

    public static final String PROP_ATTR_MAPCOL = "mapcol";
    public static final String PROP_ATTR_MAPCOLVALUES = "mapcol-values";
    public static final String PROP_ATTR_MAPFLD = "mapfld";

    public static final String PROP_ATTR_FONTNAME = "fontname";
    public static final String PROP_ATTR_FONTSIZE = "fontsize";
    public static final String PROP_ATTR_FONTBOLD = "fontbold";
    public static final String PROP_ATTR_FONTITALIC = "fontitalic";
    public static final String PROP_ATTR_FONTUNDERLINE = "fontunderline";
    public static final String PROP_ATTR_LABEL_WRAP = "label-wrap";
    public static final String PROP_ATTR_LABEL_ALIGN = "label-align";

    public static final String PROP_ATTR_LOWERCASE = "lower";
    public static final String PROP_ATTR_UPPERCASE = "upper";
    public static final String PROP_ATTR_NUMERIC = "numeric";
    public static final String PROP_ATTR_ICON_ORIENTATION = "icon-orientation";
    public static final String PROP_ATTR_VALUE = "value";
    public static final String PROP_ATTR_INDEX = "index";
    public static final String PROP_ATTR_TAB_FORECOLOR_DISABLED = "tab-forecolor-disabled";
    public static final String PROP_ATTR_TAB_BGCOLOR_DISABLED = "tab-bgcolor-disabled";
    public static final String PROP_ATTR_TAB_FORECOLOR = "tab-forecolor";
    public static final String PROP_ATTR_TAB_BGCOLOR = "tab-bgcolor";
    public static final String PROP_ATTR_LINKEDFIELD = "linkedfield";
    public static final String PROP_ATTR_LINKEDTO = "linkedto";

    public static final String PROP_ATTR_IMG_CAMERA = "img-camera";
    public static final String PROP_ATTR_IMG_PHONE = "img-phone";
    public static final String PROP_ATTR_IMG_PHONE_HEIGHT = "img-phone-height";
    public static final String PROP_ATTR_IMG_PHONE_WIDTH = "img-phone-width";

    public static final String PROP_ATTR_IMG_HEIGHT = "img-height";
    public static final String PROP_ATTR_IMG_WIDTH = "img-width";

    public static final String PROP_ATTR_IMG = "img";
    public static final String PROP_ATTR_IMAGENBK = "imgbk";
    public static final String PROP_ATTR_IMG_SPINNER = "img-spinner";
    public static final String PROP_ATTR_IMG_SEL_DEPRECATED = "imgsel";
    public static final String PROP_ATTR_IMG_SEL = "img-sel";
    public static final String PROP_ATTR_IMG_ROTATE = "img-rotate";
    public static final String PROP_ATTR_IMG_ROTATE_SEL = "img-rotate-sel";
    public static final String PROP_ATTR_IMG_VIDEO = "img-video";
    public static final String PROP_ATTR_IMG_SEARCH = "img-search";
    public static final String PROP_ATTR_IMG_TIME = "img-time";
    public static final String PROP_ATTR_IMG_TIME_HEIGHT = "img-time-height";
    public static final String PROP_ATTR_IMG_TIME_WIDTH = "img-time-width";
    public static final String PROP_ATTR_IMG_DATE = "img-date";
    public static final String PROP_ATTR_IMG_DATE_HEIGHT = "img-date-height";
    public static final String PROP_ATTR_IMG_DATE_WIDTH = "img-date-width";
    public static final String PROP_ATTR_IMG_BARCODE_HEIGHT = "img-barcode-height";
    public static final String PROP_ATTR_IMG_BARCODE_WIDTH = "img-barcode-width";

    public static final String PROP_ATTR_IMG_ATT = "img-att";
    public static final String PROP_ATTR_IMG_ATT_HEIGHT = "img-att-height";
    public static final String PROP_ATTR_IMG_ATT_WIDTH = "img-att-width";
    public static final String PROP_ATTR_IMG_SIGN = "img-sign";

    public static final String PROP_ATTR_IMG_DELETE = "img-delete";
    public static final String PROP_ATTR_IMG_DELETE_HEIGHT = "img-delete-height";
    public static final String PROP_ATTR_IMG_DELETE_WIDTH = "img-delete-width";

    public static final String PROP_ATTR_IMG_UNDO = "img-undo";

    public static final String PROP_ATTR_LISTVIEW_VISIBLE = "listview-visible";
    public static final String PROP_ATTR_LISTVIEW_LINE = "listview-line";
    public static final String PROP_ATTR_LISTVIEW_POSITION = "listview-position";

    public static final String PROP_ATTR_IMG_TOOLBAR_NEW = "img-toolbar-new";
    public static final String PROP_ATTR_IMG_TOOLBAR_REFRESH = "img-toolbar-refresh";

    public static final String PROP_ATTR_HIDE_NO_PICTURE = "hide-no-picture";

    public static final String PROP_ATTR_LMARGIN = "lmargin";
    public static final String PROP_ATTR_RMARGIN = "rmargin";
    public static final String PROP_ATTR_TMARGIN = "tmargin";
    public static final String PROP_ATTR_LMARGIN_INSIDE = "lpadding";
    public static final String PROP_ATTR_RMARGIN_INSIDE = "rpadding";
    public static final String PROP_ATTR_TMARGIN_INSIDE = "tpadding";

    public static final String PROP_ATTR_LABELBOX = "labelbox";
    public static final String PROP_ATTR_FRAMEBOX = "framebox";

    public static final String PROP_ATTR_EDITINROW = "edit-inrow";
    public static final String PROP_ATTR_FLDNAME = "fldname";
    public static final String PROP_ATTR_SOUND = "sound";
    public static final String PROP_ATTR_FORCEONCHANGE = "forceonchange";
    public static final String PROP_ATTR_IMG_DISABLED = "img-disabled";

    public static final String PROP_ATTR_GRID_HEADER = "grid-header";
    public static final String PROP_ATTR_WIDTH = "width";
    public static final String PROP_ATTR_HEIGHT = "height";
    public static final String PROP_ATTR_TITLE = "title";
    public static final String PROP_ATTR_MESSAGE = "message";

    public static final String PROP_ATTR_FILE_MAXWIDTH = "file-maxwidth";
    public static final String PROP_ATTR_FILE_MAXHEIGHT = "file-maxheight";
    public static final String PROP_ATTR_KEEP_ASPECT_RATIO = "keep-aspect-ratio";
    public static final String PROP_ATTR_SHOWINLINE = "showinline";
    public static final String PROP_ATTR_READONLY = "readonly";

    public static final String PROP_ATTR_EXECUTE_ASYNC = "execute-async";

    public static final String PROP_ATTR_PAGING_ENABLED = "paging-enabled";

    // Propiedad para especificar el numero de registros incluidos en el paginador
    public static final String PROP_ATTR_RECORDS_LIMIT = "records-limit";

    public static final String PROP_ATTR_FIXED_LINES = "fixed-lines";

    public static final String PROP_ATTR_DRAGGABLE_SCROLLBAR = "draggable-scrollbar";

    public static final String PROP_ATTR_POSTONCHANGE = "postonchange";

    // Propiedad en edit, indica que al hacer foco el control, automaticamente se selecciona todo el texto al hacer foco.
    public static final String PROP_ATTR_SELECT_ALL_TEXT_ON_FOCUS = "select-all-text-on-focus";

    public static final String PROP_ATTR_ZORDER = "zorder";
    public static final String PROP_ATTR_LEFT = "left";
    public static final String PROP_ATTR_TOP = "top";
    public static final String PROP_ATTR_RIGHT = "right";
    public static final String PROP_ATTR_ZOOM = "zoom";
    public static final String PROP_ATTR_SCALES_TO_FIT = "scales-to-fit";
    public static final String PROP_ATTR_FIELDSIZE = "fieldsize";
    public static final String PROP_ATTR_LOCKED = "locked";
    public static final String PROP_ATTR_METHOD = "method";
    public static final String PROP_ATTR_PATH = "path";
    public static final String PROP_ATTR_VALUE_HORIZONTAL = "horizontal";
    public static final String PROP_ATTR_VALUE_VERTICAL = "vertical";
    public static final String PROP_ATTR_FRAME = "frame";
    public static final String PROP_ATTR_DIVIDER_HEIGHT = "divider-height";
    public static final String PROP_ATTR_VIEWMODE = "viewmode";
    public static final String PROP_ATTR_ORIENTATION = "orientation";
    public static final String PROP_ATTR_NEWLINE = "newline";
    public static final String PROP_ATTR_ELEVATION = "elevation";
    public static final String PROP_ATTR_SCALE = "scale";

    public static final String PROP_ATTR_EMBED = "embed";

    public static final String PROP_ATTR_ROTATE_BUTTON = "rotate-button";

    public static final String PROP_ATTR_USE_CACHE = "use-cache";

    public static final String PROP_ATTR_REFRESH = "refresh";

    public static final String PROP_ATTR_LOAD_ASYNC = "load-async";

    public static final String PROP_ATTR_REFRESH_PROP = "refresh-prop";

    public static final String PROP_ATTR_REFRESH_OWNER = "refresh-owner";

    public static final String PROP_ATTR_SCROLL = "scroll";

    public static final String PROP_ATTR_SUBGROUP = "subgroup";

    public static final String SHOW_SELECTED_ITEM = "show-selected-item";

    public static final String PROP_ATTR_ITEM_ADDED_ANIMATION = "item-added-animation";

    public static final String PROP_ATTR_FLOATING = "floating";

    public static final String PROP_ATTR_MAX_DURATION = "max-duration";
    public static final String PROP_ATTR_PULL_TO_REFRESH = "pull-to-refresh";
    public static final String PROP_ATTR_SOFTWARE_INPUT = "software-input";

    public static final String PROP_ATTR_TOOLTIP = "tooltip";
    public static final String PROP_ATTR_TOOLTIP_FORECOLOR = "tooltip-forecolor";

    public static final String PROP_NAME = "prop";

    public static final String SERVER_FIELD_NAME = "ServerADDR";

    /**
     * Default label width, field size and content line count used when a property gives no value.
     */
    public static final int PROP_DEFAULT_LABELWIDTH = 10;
    public static final int PROP_DEFAULT_FIELDSIZE = 14;

    public static final int PROP_DEFAULT_CONTENTLINES = 10;

    /**
     * The same two character tables that o and u use as literals; a character's position in one
     * selects the character at that position in the other.
     */
    private static final String str1 = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
    private static final String str2 = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

    public static final String VBSCRIPT_LANGUAGE = "vbscript";


    // Extensiones permitidas a reproducir en los videos
    public static final String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

    /**
     * Same value as the literal read by isZippedFile, the four-byte ZIP local file header
     * signature compared big-endian.
     */
    private static final int ZIP_MAGIC_HEADER = 0x504b0304;


    public static final String TAG_XONE_ACTIVITY = "Xone Activity";
    public static final String TAG_DATABASE_LOG = "XoneDatabase.log";
    public static final String TAG_DEBUG_LOG = "XoneDebug.log";
    public static final String TAG_UI_LOG = "XoneUI.log";

    /**
     * Part index 2 for getTimePartFromString, completing the HOUR, MINUTE, SECOND, MILI sequence 0
     * to 3.
     */
    public static final int SECOND = 2;

    /**
     * Application Context.
     */
    private static Context appContext;

    /**
     * Set only through setBuildType and setCompilationFlavor; their getters turn null or empty
     * into "", so isDebuggable sees "" until the setters run.
     */
    private static String sBuildType;
    private static String sCompilationFlavor;

    /**
     * Cached reflective handle to getApplicationContext.
     */
    private static Method getApplicationContextMethod;
    /**
     * Class loaded by name in getApplicationContext and kept so the Class.forName lookup happens
     * once.
     */
    private static Class<?> cXoneApp;

    /**
     * Replication exchange file name; getDataFilePath builds the same "repexchange" path under the
     * files directory with a literal.
     */
    public static final String REPLICA_EXCHANGE_FILE = "repexchange";
    public static final String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";

    public static final String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
    public static final String REPLICATOR_SHARED_NAME = "com.pelvera.replicator.shared";
    public static final String REPLICATOR_SHARED_RX = "rx";
    public static final String REPLICATOR_SHARED_TX = "tx";
    public static final String REPLICATOR_SHARED_RX_SESSION = "rxsession";
    public static final String REPLICATOR_SHARED_TX_SESSION = "txsession";
    public static final String REPLICATOR_ACTION_CLEAN_RESTART = "clean-restart";
    public static final String REPLICATOR_EXTRA_SOURCE_PACKAGE_NAME = "sourcePackageName";
    public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";
    public static final String REPLICATOR_SOURCE_SECURE_PROVISIONING = "replicator-source-secure-provisioning";

    public static final int QUITAPP = 704;

    public static final int REFRESH_LISTVIEW = 100;
    public static final int SORT_LISTVIEW = 101;
    public static final int UPDATE_PHOTOINTENT = 1013;
    public static final int RELAYOUT_ALL = 1016;
    public static final int REFRESH_PANEL = 2012;
    public static final int REFRESH_VIEW_CUSTOM = 2015;
    public static final int SHOW_LOGIN_DIALOG = 2016;
    public static final int SHOW_INFO_DIALOG = 2017;
    public static final int UPDATE_ASSET_DIALOG = 2026;
    public static final int START_BARCODE_SCANNER = 2018;
    public static final int START_GPS_CONFIG = 2019;
    /**
     * Section type 2, the icons section in getAbsolutePath, paired with the "icons" folder name
     * below.
     */
    public static final int RESOURCES_PATH = 2;

    public static final String RESOURCES_PATH_NAME = "icons";

    /**
     * Two of the path keys that getAbsolutePath recognises ("##FILESPATH##" and "##APP##"),
     * interleaved with two relative folders.
     */
    public static final String[] RESOURCES_SEARCH = new String[]{"##FILESPATH##", "./icons", "##APP##", "./fonts"};

    public static final int SHOW_MESSAGEBOX_DIALOG = 2027;

    /**
     * Move codes as hex; 0x12e is 302 and 0x12f is 303, consecutive so "next" is "previous" plus
     * one.
     */
    public static final int XONE_GRIDVIEW_MOVE_PREV = 0x12e;
    public static final int XONE_GRIDVIEW_MOVE_NEXT = 0x12f;
    public static final String SELECTED_ITEM_START_INDEX = "selected-item-start-index";
    public static final String SAVED_INSTANCE_INDEX = "index";
    public static final String SAVED_INSTANCE_PHOTOPATH = "photopath";
    public static final String SAVED_INSTANCE_COLLNAME = "collname";
    public static final String SAVED_INSTANCE_GROUP = "group";
    public static final String SAVED_INSTANCE_ACTION = "savedaction";

    public static final int SHOW_INFO_MESSAGE = 0x2bc; // 700

    /**
     * 0x7e7 is 2023, in the same 20xx range as the other dialog ids.
     */
    public static final int WAIT_PROGRESS_DIALOG_ID = 0x7e7;
    public static final int SHOW_MESSAGEBOX = 0x2c1; // 705

    public static final String TAG_SCRIPT = "XoneScript";
    public static final String TAG_LIVEWEBSOCKET = "XoneLiveWSocket";
    public static final String TAG_TWITTER = "XoneTwitter";
    public static final String TAG_REPLICATOR = "XOneReplicator";
    public static final String TAG_JAVASCRIPT = "XoneJavaScript";
    public static final String TAG_PERFORMANCE_TESTS = "PerformanceTests";
    public static final String TAG_FRAMEWORK = "XoneAndroidFramework";

    /**
     * Replicator service class, looked up by name on first use by startReplicator or
     * stopReplicator; it stays null, and the lookup is retried on every call, while the class
     * cannot be found.
     */
    @Nullable
    private static Class<?> clsReplicatorService;

    /**
     * Create empty .nomedia files on the given paths, if external storage may be written.
     *
     * @param context         Context.
     * @param collectionsPath Collection path.
     * @param photosPath      Photos path.
     */
    public static void createNoMediaFile(@NonNull Context context,
                                         @NonNull String collectionsPath,
                                         @NonNull String photosPath) {

        // Without write access to external storage the method returns silently and creates
        // nothing, so callers cannot tell a skipped run from a successful one.
        if (!PermissionManager.isPermissionGrantedFullCheck(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        // collectionsPath is passed as the context string and photosPath as the format path of
        // both helpers; the first resolves ".nomedia" as section type 1 (files) and the second as
        // section type 2 (icons).
        createFilesNoMedia(collectionsPath, photosPath);
        createIconsNoMedia(collectionsPath, photosPath);
    }

    /**
     * Crea un archivo .nomedia en el directorio "files" que le indique en el parametro. De esta manera Android no
     * escaneará ese directorio en busca de imágenes, ocultando las imágenes de estar directorios en galerias de fotografías
     * del sitema.
     *
     * @param context
     * @param filesPath
     */
    @SuppressWarnings("unused")
    private static void createFilesNoMedia(String context, String filesPath) {
        // Section type 1 sends the bare name through FileUtils.getFilesPath; lowercasing is turned
        // off so the name keeps its exact case.
        String sFile = getAbsolutePath(context, filesPath, ".nomedia", false, 1);
        // Guards against an empty resolved path, in which case there is nothing to create.
        if (TextUtils.isEmpty(sFile)) {
            return;
        }

        File oFile = new File(sFile);
        // An existing marker is left alone, which makes repeated calls cheap and idempotent.
        if (oFile.exists()) {
            return;
        }

        File oParentFile = oFile.getParentFile();
        // The parent folder must already exist; this helper never creates folders, it only logs
        // and gives up.
        if (oParentFile != null && !oParentFile.exists()) {
            DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath() + ", parent folder does not exist");
            return;
        }

        try {
            // createNewFile returns false when the file appeared in the meantime; that case is
            // logged, and an IOException is printed, neither is rethrown.
            if (!oFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private static void createIconsNoMedia(String context, String formatPath) {
        // Section type 2 places the marker under "icons/" relative to the format path, unlike the
        // files variant.
        String sFile = getAbsolutePath(context, formatPath, ".nomedia", false, 2);
        if (TextUtils.isEmpty(sFile)) {
            return;
        }

        File oFile = new File(sFile);
        if (oFile.exists()) {
            return;
        }

        File oParentFile = oFile.getParentFile();
        if (oParentFile != null && !oParentFile.exists()) {
            DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath() + ", parent folder does not exist");
            return;
        }

        try {
            if (!oFile.createNewFile()) {
                DebugLog("XoneAndroidFramework", "Cannot create .nomedia on " + oFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean isGpsHardwarePresent(@NonNull Context context) {
        // Asks the package manager of the application context whether the device declares the GPS
        // location feature; no permission is needed.
        PackageManager oPackageManager = context.getApplicationContext().getPackageManager();
        return oPackageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * A null list is ignored and each element goes through deleteFileSafely, so one failed delete
     * never stops the rest.
     */
    public static void deleteFilesSafely(@Nullable ArrayList<File> files) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            deleteFileSafely(file);
        }
    }

    /**
     * Varargs form; a null array is ignored and null elements are skipped inside deleteFileSafely.
     */
    public static void deleteFilesSafely(@Nullable File... paths) {
        if (paths == null) {
            return;
        }

        for (File path : paths) {
            deleteFileSafely(path);
        }
    }

    /**
     * Missing paths return quietly, a false result from delete is only logged and exceptions are
     * printed, so the caller never learns about failures; File.delete also fails on a non-empty
     * directory.
     */
    public static void deleteFileSafely(@Nullable File path) {
        if (path == null) {
            return;
        }

        try {
            if (!path.exists()) {
                return;
            }

            if (!path.delete()) {
                DebugLog("XoneAndroidFramework", "Error deleting file " + path.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, e.g. a bare
     * NullPointerException logs "NullPointerException".
     */
    public static void DebugLog(@NonNull CharSequence sTag, @NonNull Throwable oException) {
        String sMessage = oException.getMessage();
        CustomLog.v(sTag, TextUtils.isEmpty(sMessage) ? oException.getClass().getSimpleName() : sMessage);
    }

    /**
     * These overloads only forward to CustomLog at verbose level (or error level for
     * DebugLogError); the CharSequence and String pairs exist so either argument type binds
     * without casts.
     */
    public static void DebugLog(@NonNull CharSequence sTag, @NonNull ByteArrayBuffer oObject) {
        CustomLog.v(sTag, oObject);
    }

    public static void DebugLog(@NonNull CharSequence sTag, @NonNull CharSequence sMessage) {
        CustomLog.v(sTag, sMessage);
    }


    public static void DebugLogError(@NonNull CharSequence sTag, @NonNull CharSequence sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    /**
     * bFormat is handed to CustomLog unchanged.
     */
    public static void DebugLog(@NonNull CharSequence sTag, @NonNull CharSequence sMessage, boolean bFormat) {
        CustomLog.v(sTag, sMessage, bFormat);
    }

    public static void DebugLog(String sTag, ByteArrayBuffer oObject) {
        CustomLog.v(sTag, oObject);
    }

    public static void DebugLog(String sTag, String sMessage) {
        CustomLog.v(sTag, sMessage);
    }

    public static void DebugLogError(String sTag, String sMessage) {
        CustomLog.e(sTag, sMessage);
    }

    public static void DebugLog(String sTag, String sMessage, boolean bFormat) {
        CustomLog.v(sTag, sMessage, bFormat);
    }

    /**
     * Web URLs are returned untouched; a value containing "/" or starting with "." is resolved as
     * an icon resource keeping its case; any other value is returned as a relative "icons/" path,
     * e.g. "logo.png" gives "icons/logo.png" and an empty value gives "icons/".
     */
    public static String getResourcesPath(String context, String formatPath, String sPath) {
        if (!TextUtils.isEmpty(sPath)) {
            String sLowerCasePath = sPath.toLowerCase();
            if (sLowerCasePath.startsWith("http://") || sLowerCasePath.startsWith("https://")) {
                return sPath;
            }

            if (sPath.contains("/") || sPath.startsWith(".")) {
                return getAbsolutePath(context, formatPath, sPath, false, 2);
            }
        }

        return "icons/" + sPath;
    }

    /**
     * Searches in a fixed order, files (1), fonts (3), base dir (4), icons (2), and returns the
     * first candidate that exists; getFile throws NullPointerException if a path resolves to
     * empty.
     */
    @NonNull
    public static String getPathFromAllResources(String context, String formatPath, @NonNull String sPath) throws FileNotFoundException {
        if (!TextUtils.isEmpty(sPath) && (sPath.toLowerCase().startsWith("http://") || sPath.toLowerCase().startsWith("https://"))) {
            return sPath;
        }

        File oFile = getFile(context, formatPath, sPath, false, 1);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 3);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 4);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        oFile = getFile(context, formatPath, sPath, false, 2);
        if (oFile.exists()) {
            return oFile.getAbsolutePath();
        }

        // The message names only the last candidate tried, the icons one.
        throw new FileNotFoundException("File " + oFile.getName() + " not found on any resource directory");
    }

    /**
     * Formatear un String de ruta de archivo <br>
     * Si se indica, se pasa el String a lower case <br>
     * Se sustituyen las "\" por "/"
     *
     * @param sPath Cadena de ruta a formatear
     * @return Devuelve la ruta formateada
     */
    @NonNull
    public static String fixPath(@NonNull String sPath, boolean bForceLowercase) {
        // Replaces every backslash in one pass and recurses once more, which then finds none; e.g.
        // "A\\B.TXT" with lowercasing gives "a/b.txt".
        if(sPath == null) {
            throw new NullPointerException("fixPath(): Empty path parameter");
        }

        if(sPath.contains("\\")) {
            return fixPath(sPath.replace("\\", "/"), bForceLowercase);
        }

        if(bForceLowercase) {
            return sPath.toLowerCase();
        }

        return sPath;
    }

    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath) {
        // Defaults: lowercase the path and use section type 1 (files).
        return getAbsolutePath(context, formatPath, sPath, true, 1);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, int iSectionType) {
        return getAbsolutePath(context, formatPath, sPath, true, iSectionType);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, boolean bLowerCase) {
        return getAbsolutePath(context, formatPath, sPath, bLowerCase, 1);
    }

    /**
     * Devuelve el path real de un archivo de recurso, sustituyendo las barras inversas y las claves de
     * directorio de la aplicación.
     */
    @Nullable
    public static String getAbsolutePath(Context context, String sContext, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        // The Context argument is not used; only the string context takes part in resolution.
        return getAbsolutePath(sContext, formatPath, sPath, bLowerCase, iSectionType);
    }

    @NonNull
    public static File getFile(String context, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        // Turns a null or empty resolution into a NullPointerException so callers always receive a
        // non-null File.
        String sAbsolutePath = getAbsolutePath(context, formatPath, sPath, bLowerCase, iSectionType);
        if (TextUtils.isEmpty(sAbsolutePath)) {
            throw new NullPointerException("getFile(): sPath == null");
        }

        return new File(sAbsolutePath);
    }

    @Nullable
    public static String getAbsolutePath(String context, String formatPath, String sPath, boolean bLowerCase, int iSectionType) {
        // Empty input gives null; web URLs are detected on a lowercased copy but returned in their
        // original case.
        if (TextUtils.isEmpty(sPath)) {
            return null;
        }

        String sLowerCasePath = sPath.toLowerCase();
        if (sLowerCasePath.startsWith("http://") || sLowerCasePath.startsWith("https://")) {
            return sPath;
        }

        // When bLowerCase is set the whole path is lowercased here, which is why the keys below
        // switch to their lowercase spelling in that case.
        sPath = fixPath(sPath, bLowerCase);

        // sFilesPathKey holds the app key and sFilesPathLowerKey the files-path key, each in the
        // case that matches the normalised path.
        String sFilesPathKey = bLowerCase ? "##app##" : "##APP##";
        String sFilesPathLowerKey = bLowerCase ? "##filespath##" : "##FILESPATH##";

        // A leading slash before the app key is dropped so the path is treated as a keyed path
        // rather than an absolute one.
        if (sPath.startsWith("/" + sFilesPathKey)) {
            sPath = sPath.replace("/" + sFilesPathKey, sFilesPathKey);
        }

        // The longer folder prefix is tested before the shorter one it starts with, otherwise the
        // general rule would rewrite it first; String.replace swaps every occurrence, not only the
        // leading one.
        if (sPath.startsWith("/rw/xone/iconos")) {
            sPath = sPath.replace("/rw/xone/iconos", sFilesPathKey + "/icons");
        } else if (sPath.startsWith("/rw/xone")) {
            sPath = sPath.replace("/rw/xone", sFilesPathKey);
        }

        // Keyed paths: the app key becomes "." resolved against formatPath and the files-path key
        // becomes "." resolved through the context, e.g. "##APP##/icons/a.png" with bLowerCase
        // false gives getFormatPathFile(formatPath, "./icons/a.png").
        if (sPath.startsWith(sFilesPathKey)) {
            sPath = FileUtils.getFormatPathFile(formatPath, sPath.replace(sFilesPathKey, "."));
        } else if (sPath.startsWith(sFilesPathLowerKey)) {
            sPath = FileUtils.getFilesPath(context, sPath.replace(sFilesPathLowerKey, "."));
        } else if (sPath.startsWith("./") || sPath.startsWith("/") || sPath.startsWith("../")) {
            sPath = FileUtils.getFormatPathFile(formatPath, sPath);
        } else if (iSectionType == 2) {
            // Recurso tipo icono
            if (sPath.startsWith("icons/")) {
                sPath = FileUtils.getFormatPathFile(formatPath, sPath);
            } else {
                sPath = FileUtils.getFormatPathFile(formatPath, "icons/" + sPath);
            }
        } else if (iSectionType == 1) {
            // Recursos de ficheros
            sPath = FileUtils.getFilesPath(context, sPath);
        } else if (iSectionType == 3) {
            // Recurso tipo font
            sPath = FileUtils.getFormatPathFile(formatPath, "fonts/" + sPath);
        } else if (iSectionType == 4) {
            // Recurso tipo base dir
            sPath = FileUtils.getFormatPathFile(formatPath, "bd/" + sPath);
        } else if (iSectionType == 5) {
            // Recurso tipo certificado
            sPath = FileUtils.getFormatPathFile(formatPath, "certificates/" + sPath);
        } else {
            // Any unknown section type falls back to the files location, the same as type 1.
            sPath = FileUtils.getFilesPath(context, sPath);
        }

        return sPath;
    }

    /**
     *
     * Devuelve el espaciado de línea recomendado para un tamaño de fuente y un tipo de letra.
     *
     * @param align Alineación del texto
     * @param fTextSize Tamaño del texto en sp
     * @param oTypeface Tipo de fuente
     * @return Devuelve un float con el espaciado de línea de la fuente
     */

    public static float getTextFontSpacing(Paint.Align align, float fTextSize, Typeface oTypeface) {
        // The paint colour is irrelevant to spacing; fTextSize is applied as a raw paint size with
        // no unit conversion, so the result is in the same units.
        TextPaint oPaint = new TextPaint();
        oPaint.setARGB(255, 255, 255, 255);
        oPaint.setTextAlign(align);
        oPaint.setTextSize(fTextSize);
        oPaint.setTypeface(oTypeface);
        return oPaint.getFontSpacing();
    }

    /**
     * Devuelve un objeto Rect con el tamaño de un texto respecto a la ventana del dispositivo
     * para cada texto el tamaño real del texto será diferente para cada tamaño de fuente y cada tipo de letra
     *
     * @param sTexto    Texto a evaluar
     * @param align     Alineación del texto
     * @param fTextSize Tamaño del texto en sp
     * @param oTypeface Tipo de fuente
     * @return Objeto Rect con el tamaño del texto respecto a la ventana
     */

    public static Rect getTextSize(String sTexto, Paint.Align align, float fTextSize, Typeface oTypeface) {
        TextPaint oPaint = new TextPaint();
        oPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        oPaint.setTextAlign(align);
        oPaint.setTextSize(fTextSize);
        oPaint.setTypeface(oTypeface);

        Rect oRect = new Rect();
        // getTextBounds gives the tight box relative to the baseline, so top is usually negative;
        // a null text throws before measuring.
        oPaint.getTextBounds(sTexto, 0, sTexto.length(), oRect);

        return oRect;
    }

    /**
     * Transforma un tamaño dado en DIP (display independent pixels) a un tamaño en píxeles.
     *
     * @param context Objeto Context con el contexto actual
     * @param fSizeInDIP tamaño del texto en DIP
     * @return entero con el tamaño del texto en píxeles
     */

    public static int convertFromDIPtoPixel(@NonNull Context context, float fSizeInDIP) {
        // Truncates instead of rounding, e.g. 3dp at density 1.5 is 4.5 px and becomes 4.
        return (int) toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fSizeInDIP);
    }

    /**
     * Transforma un tamaño dado en DIP (display independent pixels) a un tamaño en píxeles.
     *
     * @param res Objeto Resources con los recursos actuales
     * @param fSizeInDIP tamaño del texto en DIP
     * @return entero con el tamaño del texto en píxeles
     */

    public static int convertFromDIPtoPixel(@NonNull Resources res, float fSizeInDIP) {
        return (int) toPixels(res.getDisplayMetrics(), fSizeInDIP);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param context Context of application
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull Context context, float fDIPValue) {
        // Uses the application context's display metrics, so an activity-specific configuration
        // does not affect the result.
        return toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), fDIPValue);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param res Application resources
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull Resources res, float fDIPValue) {
        return toPixels(res.getDisplayMetrics(), fDIPValue);
    }

    /**
     * Convert a value from DP to pixels
     *
     * @param oDisplayMetrics Display metrics
     * @param fDIPValue A single dimension value
     * @return A value converted to pixels
     */

    public static float toPixels(@NonNull DisplayMetrics oDisplayMetrics, float fDIPValue) {
        // Multiplies by the display density, e.g. 16dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fDIPValue, oDisplayMetrics);
    }


    /**
     * Obtiene el tamaño de la ActionBar en pixeles
     *
     * @param activity Activity que tiene o no ActionBar
     * @return Tamaño de la ActionBar o cero si no está presente
     */
    @SuppressLint("NewApi")
    public static int getActionBarHeightIfPresent(@NonNull Activity activity) {
        // Returns 0 when the framework ActionBar is missing or hidden, or the theme does not
        // resolve actionBarSize.
        TypedValue oTypeValue = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar oActionBar = activity.getActionBar();
            if (oActionBar != null && oActionBar.isShowing() && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, oTypeValue, true)) {
                return TypedValue.complexToDimensionPixelSize(oTypeValue.data, activity.getResources().getDisplayMetrics());
            }
        }

        return 0;
    }

    /**
     * Obtiene el tamaño de la barra de estado de la actividad actual en pixeles
     *
     * @param oWindow Ventana de la actividad
     * @return Tamaño de la barra de estado de la pantalla
     */

    public static int getStatusBarHeight(@NonNull Window oWindow) {
        Rect oRect = new Rect();

        // The top of the visible display frame is taken as the status bar height, so a hidden
        // status bar or an unlaid-out window gives 0.
        oWindow.getDecorView().getWindowVisibleDisplayFrame(oRect);
        return oRect.top;
    }

    /**
     * Convierte el contenido de un CharSequence en un valor entero
     *
     * @param sValue Cadena a convertir
     * @param iDefaultValue Valor por defecto
     * @return Devolverá iDefaultValue si no puede realizar la conversión
     */

    public static int getIntegerValue(@Nullable CharSequence sValue, int iDefaultValue) {
        if (TextUtils.isEmpty(sValue)) {
            return iDefaultValue;
        }

        try {
            // Integer.decode accepts "0x1F", "#1F" and a leading zero as octal, so "010" returns
            // 8; empty text, bad text and values beyond int range all return the default.
            return Integer.decode(sValue.toString());
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Convierte el contenido de un CharSequence en un valor double
     *
     * @param sValue Cadena a convertir
     * @param iDefaultValue Valor por defecto
     * @return Devolverá iDefaultValue si no puede realizar la conversión
     */

    public static double getDoubleValue(@Nullable CharSequence sValue, double iDefaultValue) {
        if (TextUtils.isEmpty(sValue)) {
            return iDefaultValue;
        }

        try {
            // Double.valueOf ignores surrounding whitespace and accepts forms like "1e3" and
            // "NaN"; any parse failure returns the default.
            return Double.valueOf(sValue.toString());
        } catch (Exception e) {
            return iDefaultValue;
        }
    }

    /**
     * Devuelve el patrón de fecha que corresponde al string de fecha, para usarlo con {@link SimpleDateFormat}.
     *
     * @param sDate Cadena con la fecha a convertir
     * @return Devuelve un String con el patrón de fecha
     */

    @NonNull
    public static String getCorrectFormatFromStringDate(@NonNull String sDate) {
        // Always produces a year-first pattern; day-first strings get a pattern that will not
        // parse them correctly.
        StringBuilder sFormatBuilder = new StringBuilder();
        String sFixDate = sDate.trim();

        // Se comprueba el separador
        String sSeparator = "/";

        // The separator test uses the untrimmed input and treats a slash at position 0 as absent,
        // so only a later "/" keeps the slash form; otherwise "-" is assumed.
        if (sDate.indexOf(sSeparator) <= 0) {
            // En caso de que el separador sea un -
            sSeparator = "-";
        }

        sFormatBuilder.append("yyyy").append(sSeparator).append("MM").append(sSeparator).append("dd");

        // Comprobar su tiene hora el valor
        int iIndex = sFixDate.indexOf(" ");
        int iIndexT = sFixDate.indexOf('T');
        // iAdd records which date/time separator was seen: 1 for a space and 2 for "T"; a space
        // wins when both occur.
        int iAdd = iIndex != -1 ? 1 : 2;

        if (iIndex != -1 || iIndexT != -1) {
            // Puede contener la hora
            iIndex = sFixDate.indexOf(":");
            if (iIndex >= 0) {
                if (iAdd == 1) {
                    // ' '
                    sFormatBuilder.append(' ');
                } else {
                    sFormatBuilder.append("'T'");
                }

                // Tiene segundos ?
                iIndex = sFixDate.indexOf(':', ++iIndex);
                if (iIndex >= 0) {
                    sFormatBuilder.append("HH:mm:ss");
                } else {
                    sFormatBuilder.append("HH:mm");
                }
            }
        }

        return sFormatBuilder.toString();
    }


    /**
     * Devuelve la fecha formateada con el formato de fecha del dispositivo
     *
     * @param context Contexto actual
     * @return Devuelve un String con la fecha formateada
     */

    public static String toDeviceLocaleDate(@NonNull Context context, @NonNull Date tValue) {
        // Uses the device's short date setting from the context, so the output differs between
        // users.
        return DateFormat.getDateFormat(context).format(tValue);
    }

    /**
     * Devuelve la fecha formateada con el formato de fecha del dispositivo
     *
     * @param context Contexto actual
     * @return Devuelve un String con la fecha formateada
     */

    public static String toDeviceLocaleDate(@NonNull Context context, @NonNull Calendar calValue) {
        return toDeviceLocaleDate(context, calValue.getTime());
    }

    /**
     * Devuelve la fecha y la hora formateadas con el formato del dispositivo
     *
     * @param context Contexto actual
     */

    @NonNull
    public static String toDeviceLocaleDateTime(@NonNull Context context, @NonNull Date oValue) {
        // Joins device date and device time formats with a single space.
        StringBuilder sValueBuilder = new StringBuilder(DateFormat.getDateFormat(context).format(oValue));

        sValueBuilder.append(" ");
        sValueBuilder.append(DateFormat.getTimeFormat(context).format(oValue));

        return sValueBuilder.toString();
    }

    /**
     * Devuelve la fecha y hora actuales con el formato del dispositivo
     *
     * @param context Contexto actual
     */

    @NonNull
    public static String getDeviceLocaleCurrentDateTime(@NonNull Context context) {
        Calendar oCal = Calendar.getInstance();

        return toDeviceLocaleDateTime(context, oCal.getTime());
    }

    /**
     * Desplaza la fecha restándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Date oValue) {
        return fromLocalToUTCDate(context, oValue, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha restándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Calendar calValue) {
        // Calendar.getTime returns a new Date, so the caller's Calendar is never modified by the
        // shift.
        return fromLocalToUTCDate(context, calValue.getTime());
    }

    /**
     * Desplaza la fecha restándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     * @return Devuelve el mismo objeto Date, modificado
     */

    public static Date fromLocalToUTCDate(@NonNull Context context, @NonNull Date oValue, String sFormat) {
        // Subtracts the default zone offset at this instant and changes the given Date in place, so
        // callers holding the same Date see the shifted value. sFormat and context are not used.
        oValue.setTime(oValue.getTime() - TimeZone.getDefault().getOffset(oValue.getTime()));
        // Example: with a default zone two hours ahead the offset is 7,200,000 ms, so 10:00
        // becomes 08:00 on the same Date object.
        return oValue;
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Date oValue) {
        return fromUTCToLocalDate(context, oValue, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Calendar calValue) {
        // Goes through Calendar.getTime, which yields a fresh Date, so only the returned copy is
        // shifted.
        return fromUTCToLocalDate(context, calValue.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Desplaza la fecha sumándole el desfase de la zona horaria por defecto.
     *
     * @param context Contexto actual
     * @return Devuelve el mismo objeto Date, modificado
     */

    public static Date fromUTCToLocalDate(@NonNull Context context, @NonNull Date oValue, String sFormat) {
        // The inverse of fromLocalToUTCDate: the offset is added here,
        // and the argument is changed in place.
        oValue.setTime(oValue.getTime() + TimeZone.getDefault().getOffset(oValue.getTime()));
        // Example: with a default zone two hours ahead, 08:00 becomes 10:00 on the same Date
        // object.
        return oValue;
    }

    /**
     * Parsea una cadena de caracteres que contiene una fecha según el formato local del dispositivo y devuelve un objeto {@link Date}
     *
     * @param context Contexto actual
     * @param sValue Cadena de fecha a convertir
     * @return Devuelve un objeto {@link Date} con la fecha correcta
     * @throws Exception en caso de no poder convertir la fecha
     */


    public static Date getDateFromLocale(@NonNull Context context, @NonNull String sValue) throws Exception {
        // Casts the device date format to SimpleDateFormat to read its pattern; a colon at index 0
        // is not counted, one colon appends " HH:mm" and two append " HH:mm:ss".
        SimpleDateFormat oDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String sFormat = oDateFormat.toPattern();
        Calendar oCal = Calendar.getInstance();

        String sFixValue = sValue.trim();

        if (sFixValue.indexOf(":") > 0) {
            if (sFixValue.indexOf(":", sFixValue.indexOf(":") + 1) > 0) {
                // The new formatter uses the default locale and zone rather than the context; a
                // mismatch between text and pattern throws ParseException.
                oDateFormat = new SimpleDateFormat(sFormat + " HH:mm:ss");
            }
            else {
                oDateFormat = new SimpleDateFormat(sFormat + " HH:mm");
            }
        }

        return oDateFormat.parse(sFixValue);
    }

    /**
     * Parsea una cadena de caracteres que contiene una fecha según el formato local del dispositivo y devuelve un objeto {@link Calendar}
     *
     * @param context Contexto actual
     * @param sValue Cadena de fecha a convertir
     * @return Devuelve un objeto {@link Calendar} con la fecha correcta
     * @throws Exception en caso de no poder convertir la fecha
     */

    public static Calendar getCalendarFromLocale(@NonNull Context context, @NonNull String sValue) throws Exception {
        SimpleDateFormat oDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String sFormat = oDateFormat.toPattern();
        Calendar oCal = Calendar.getInstance();

        // Returns a new Calendar in the default zone set to the parsed instant; parse errors
        // propagate.
        oCal.setTime(getDateFromLocale(context, sValue));

        return oCal;
    }

    /**
     * Devuelve la cadena de caracteres formateada con el formato de la fecha de dispositivo a partir del valor de tipo Date, GregorianCalendar o un String.
     *
     * @param context Contexto actual
     * @return Devuelve un objeto String con la fecha formateada acorde al locale del sistema
     * @throws ParseException en caso de no poder convertir la fecha
     */

    @Nullable
    public static String getStringFromDateValue(@NonNull Context context, Object oValue, String sOption) throws ParseException {
        // Null input gives null; an empty string gives ""; types other than Date,
        // GregorianCalendar and String fail the String cast with ClassCastException.
        StringBuilder sValue = null;

        if (oValue == null) {
            return null;
        }

        if (oValue instanceof Date) {
            // Date
            if (sOption.equals("DT")) {
                Date oDate = (Date) oValue;

                sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));

                StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(oDate));

                sValue.append(" ").append(sTime);
            } else {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (Date) oValue));
            }
        } else if (oValue instanceof GregorianCalendar) {
            // GregorianCalendar
            if (sOption.equals("DT")) {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) oValue));

                StringBuilder sTime = new StringBuilder(DateFormat.getTimeFormat(context).format(((GregorianCalendar) oValue).getTime()));

                sValue.append(" ").append(sTime);
            } else {
                sValue = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) oValue));
            }
        } else {
            String sCheckValue = (String) oValue;

            if (sCheckValue.length() > 0) {
                // String input is parsed with the year-first pattern from
                // getCorrectFormatFromStringDate, so other orders throw ParseException.
                String sCorrectFormat = getCorrectFormatFromStringDate(sCheckValue);

                Date oDate = new SimpleDateFormat(sCorrectFormat).parse(sCheckValue);

                if (sOption.equals("DT")) {
                    sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));

                    sValue.append(" ").append(DateFormat.getTimeFormat(context).format(oDate));
                } else {
                    sValue = new StringBuilder(toDeviceLocaleDate(context, oDate));
                }
            }
        }

        if (sValue != null) {
            return sValue.toString();
        }

        return "";
    }

    /**
     * Devuelve un conjunto de Strings con los nombres de los campos que deben recargar información de servidor
     *
     * @param sRefresh cadena con la instrucción refresh
     * @param bResetList Indica si se debe buscar la palabra refresh dentro de la cadena
     * @return Devuelve un HashSet de String con los campos a los cuales afecta el refresh
     */

    @Nullable
    public static HashSet<String> getRefreshFields(@Nullable String sRefresh, boolean bResetList) {
        // Example with bResetList true: "refresh" alone gives {"255"}, "Refresh(a, b)" gives {"a",
        // " b"} with the space kept, "refresh a,b" gives {"a", "b"} and "refresh,x" gives {"255"}.
        if (TextUtils.isEmpty(sRefresh)) {
            return null;
        }

        String sFind;
        int iStart;

        // With bResetList false the empty search string matches at index 0, so the whole input is
        // treated as the field list.
        if (bResetList) {
            sFind = "refresh";
            iStart = 7;
        } else {
            sFind = "";
            iStart = 0;
        }

        int iOpenBracket = sRefresh.toLowerCase().indexOf(sFind);

        if (iOpenBracket < 0) {
            return null;
        }

        int iPos = iOpenBracket + iStart;

        // Nothing after the keyword means every field, marked by the "255" entry.
        if (iPos == sRefresh.length()) {
            HashSet<String> oFields = new HashSet<String>(1);
            oFields.add("255");
            return oFields;
        }

        String sFields = sRefresh.substring(iPos).trim();

        // A missing closing bracket takes the rest of the string; elements are split on commas but
        // not trimmed, and "refresh" followed only by spaces gives a set holding one empty string.
        if (sFields.startsWith("(")) {
            iPos = sFields.indexOf(")");
            if (iPos < 0) {
                iPos = sFields.length();
            }

            String[] oFields = sFields.substring(1, iPos).split(",");
            return toHashSet(oFields);
        } else if (sFields.startsWith(",")) {
            HashSet<String> oFields = new HashSet<String>(1);
            oFields.add("255");
            return oFields;
        } else {
            String[] oFields = sFields.split(",");
            return toHashSet(oFields);
        }
    }

    @NonNull
    public static HashSet<String> toHashSet(@Nullable String... oArray) {
        if (oArray != null && oArray.length > 0) {
            HashSet<String> oSet = new HashSet<String>(oArray.length);
            Collections.addAll(oSet, oArray);

            return oSet;
        } else {
            return new HashSet<String>();
        }
    }

    public static String cleanStringValue(@Nullable String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        // Se quitan las comillas ' o " del principio y del final
        if (sValue.startsWith("'") || sValue.startsWith("\"")) {
            sValue = sValue.substring(1);
        }

        if (sValue.endsWith("'") || sValue.endsWith("\"")) {
            sValue = sValue.substring(0, sValue.length() - 1);
        }

        return sValue;
    }

    @NonNull
    public static CharSequence getFilterStringFormatValue(@NonNull Context context, CharSequence sValue, String sFilter) throws ParseException {
        CharSequence sCleanValue = sValue;

        if (!TextUtils.isEmpty(sCleanValue)) {
            // sqlEscapeString wraps the text in single quotes and doubles inner ones;
            // cleanStringValue then removes the outer pair, so "O'Brien" becomes "O''Brien".
            sCleanValue = DatabaseUtils.sqlEscapeString(sValue.toString());
            sCleanValue = cleanStringValue(sCleanValue.toString());
        }

        // Fecha
        if (sFilter.contains("##F")) {
            String sNewValue;
            Calendar oCal = Calendar.getInstance();

            Date oDate = DateFormat.getDateFormat(context).parse(sCleanValue.toString());

            oCal.setTime(oDate);

            // Asignar HH:MM:SS segun el filtro
            if (sFilter.equals("##FFVAL##")) {
                // Inicio del día
                sCleanValue = sCleanValue + " 00:00:00";

                // Start of day: AM plus HOUR 0 gives midnight; the end-of-day branch sets
                // HOUR_OF_DAY 23 directly.
                oCal.set(Calendar.AM_PM, Calendar.AM);

                oCal.set(Calendar.HOUR, 0);
                oCal.set(Calendar.MINUTE, 0);
                oCal.set(Calendar.SECOND, 0);
            } else if (sFilter.equals("##FTVAL##")) {
                // Fin del día
                sCleanValue = sCleanValue + " 23:59:59";

                oCal.set(Calendar.AM_PM, Calendar.PM);

                oCal.set(Calendar.HOUR_OF_DAY, 23);
                oCal.set(Calendar.MINUTE, 59);
                oCal.set(Calendar.SECOND, 59);
            }

            // The appended time means the derived pattern is "yyyy-MM-dd HH:mm:ss" whatever the
            // device order, e.g. a start-of-day filter gives a quoted "yyyy-MM-dd 00:00:00" value;
            // other "##F" filters get "yyyy-MM-dd" only.
            sNewValue = "'" + new SimpleDateFormat(getCorrectFormatFromStringDate(sCleanValue.toString().replace("/", "-"))).format(oCal.getTime()) + "'";

            return sNewValue;
        }

        return sCleanValue;
    }


    /**
     * Devuelve si el dispositivo es una tableta o no
     *
     * @param context Contexto actual
     * @return true si el display es tamaño tableta
     */

    public static boolean isTablet(@NonNull Context context) {
        // Size buckets above NORMAL, i.e. LARGE and XLARGE, count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isMini(@NonNull Context context) {
        // Bitwise test against SIZE_NORMAL (2); example 720x1280 at 320 dpi gives 2.25 by 4
        // inches, a diagonal near 4.59, which is not mini, as mini needs under 3.4 inches.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            float widthInInches = metrics.widthPixels / metrics.xdpi;
            float heightInInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));

            return diagonalInInches < 3.4d;
        }

        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) > 0;
    }

    public static boolean isHighPhone(@NonNull Context context) {
        // Portrait needs width above 700 and height above 1200 pixels, landscape the reverse, e.g.
        // 720x1280 portrait qualifies.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) > 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return metrics.widthPixels > 700 && metrics.heightPixels > 1200;
            } else {
                return metrics.widthPixels > 1200 && metrics.heightPixels > 700;
            }
        } else {
            return false;
        }
    }

    /**
     * Devuelve la primera vista la referencia que coincida con el ID de una vista del contenido actual.
     * Es similar al proceso del método {@link View#findViewById(int)} pero buscando igualmente de arriba padres de la vista. Si el parámetro viene nulo el resultado será igualmente nulo.
     *
     *
     * @param view Punto inicial de la busqueda
     * @param id Id del elemento a buscar
     * @return Si lo localiza devolvera un objeto {@link View}, si no null
     */

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstID(@Nullable View view, int id) {
        // Checks the view, then its subtree through findViewById, then repeats from the parent, so
        // the nearest ancestor's subtree is searched first; a wrong T fails with
        // ClassCastException at the caller.
        if (view == null) {
            return null;
        }

        if (view.getId() == id) {
            return (T) view;
        } else if (view instanceof ViewGroup) {
            View childView = view.findViewById(id);

            if (childView != null) {
                return (T) childView;
            }
        }

        ViewParent parent = view.getParent();

        if (parent instanceof View) {
            return getViewFirstID((View) parent, id);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstInstanceOfParent(View vista, String sClassName) {
        // Matches the exact runtime class name only, not subclasses, and walks parents only, never
        // children.
        if (vista == null) {
            return null;
        }

        if (vista.getClass().getName().equals(sClassName)) {
            return (T) vista;
        }

        ViewParent parent = vista.getParent();

        if (parent instanceof View) {
            return getViewFirstInstanceOfParent((View) parent, sClassName);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstTag(View vista, String sTag) {
        if (vista == null) {
            return null;
        }

        // Only String tags are compared; if the view does not match, its subtree is searched with
        // findViewWithTag, which uses equals, before climbing.
        Object tag = vista.getTag();

        if ((tag instanceof String) &&
                StringUtils.StringsAreEqual((String) tag, sTag)) {
            return (T) vista;
        }

        if (vista instanceof ViewGroup) {
            View control = vista.findViewWithTag(sTag);

            if (control != null) {
                return (T) control;
            }
        }

        ViewParent parent = vista.getParent();

        if (parent instanceof View) {
            return getViewFirstTag((View) parent, sTag);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getFirstChildByTag(@Nullable ViewGroup control, Object oTag) {
        // Looks at direct children only and returns the first in child order; oTag must be
        // non-null because equals is called on it.
        if (control == null) {
            return null;
        }

        for(int iChild=0; iChild < control.getChildCount(); iChild ++) {
            if (oTag.equals(control.getChildAt(iChild).getTag()))
                return (T) control.getChildAt(iChild);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T findViewWithTag(@Nullable View control, Object oTag) {
        if (control == null) {
            return null;
        }

        // Null-tolerant wrapper around findViewWithTag; the unchecked cast moves any type mismatch
        // to the caller.
        return (T) control.findViewWithTag(oTag);
    }

    @SuppressWarnings({"unchecked","UnusedDeclaration"})
    @Nullable public static <T extends View> T findViewById(@Nullable View control, int resid)
    {
        if (control == null) {
            return null;
        }

        return (T) control.findViewById(resid);
    }

    @SuppressWarnings({"unchecked","UnusedDeclaration"})
    @Nullable public static <T extends View> T findViewById(@Nullable Activity control, int resid)
    {
        if (control == null) {
            return null;
        }

        return (T) control.findViewById(resid);
    }

    @Nullable public static CharSequence getValueFromView(@Nullable View control)
    {
        // Only TextView and its subclasses, such as EditText and Button, yield text; every other
        // view gives null.
        if (control instanceof TextView) {
            return ((TextView) control).getText();
        }

        return null;
    }

    @NonNull
    public static String getTagFormat(String sTag, String sValue) {
        // Plain concatenation, the inverse of getValueFromTagFormat.
        return sTag + sValue;
    }

    /**
     * An empty tag returns the value unchanged; otherwise the text after the first occurrence of
     * the tag is returned wherever it appears, e.g. "x##GROUP##3" with tag "##GROUP##" gives "3",
     * and a missing tag returns the value unchanged.
     */
    public static String getValueFromTagFormat(String sTag, String sValue) {
        if (TextUtils.isEmpty(sTag)) {
            return sValue;
        }

        int iIndex = sValue.indexOf(sTag);

        if (iIndex >=0 && iIndex < sValue.length()) {
            return sValue.substring(iIndex + sTag.length());
        }

        if (iIndex >= 0) {
            return "";
        }

        return sValue;
    }

    /**
     * Scales from a reference size to a target size with integer math, multiplying first: 10 with
     * reference 480 and target 320 gives 3200/480 = 6; a negative reference returns the value
     * unchanged and a zero reference throws ArithmeticException.
     */
    public static int getRelativeDimension(int value, int valueRelativeSize, int TargetRelativeSize) {
        if (valueRelativeSize < 0) {
            return value;
        }

        return value * TargetRelativeSize / valueRelativeSize;
    }

    /**
     * Same scaling in double with rounding, so 10 from 480 to 320 gives 6.67 and rounds to 7.
     */
    public static int getRelativeDimension(double value, int valueRelativeSize, int TargetRelativeSize) {
        if (valueRelativeSize < 0) {
            return (int) Math.round(value);
        }

        return (int) Math.round(value * TargetRelativeSize / valueRelativeSize);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int defaultValue)
    {
        // Arguments are passed in shifted slots: defaultValue becomes both widths and -1 becomes
        // the fallback, so empty input returns -1 rather than defaultValue.
        return getDimensionFromString(context.getResources(), sValue, -1, defaultValue, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        // Every argument moves one slot: parentWidth becomes the relative size, totalWidth the
        // parent width, defaultValue the total width, and -1 the fallback.
        return getDimensionFromString(context.getResources(), sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        // The six-argument form maps straight across to getDimensionFromString.
        return getDimensionFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, -1, defaultValue, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    @Deprecated
    public static int getDimesionFromString(String sValue, int totalWidth)
    {
        return getDimensionFromString(sValue, totalWidth);
    }

    /**
     * Passes -1 as relative size, defaultValue as both widths and -1 as fallback, so empty input
     * returns -1 and percentages are of defaultValue.
     */
    public static int getDimensionFromString(@NonNull Context context, String sValue, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, -1, defaultValue, defaultValue, -1);
    }

    /**
     * Shifts arguments one slot as in the deprecated overload: parentWidth is used as the relative
     * size and defaultValue as the total width.
     */
    public static int getDimensionFromString(@NonNull Context context, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    public static int getDimensionFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    public static int getDimensionFromString(Resources oResources, String sValue, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, -1, defaultValue, defaultValue, -1);
    }

    public static int getDimensionFromString(Resources oResources, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    /**
     * Suffixes are found with indexOf anywhere, not only at the end; a relative size of 0 reaches
     * an integer division and throws ArithmeticException.
     */
    public static int getDimensionFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        if (TextUtils.isEmpty(sValue)) {
            return defaultValue;
        }

        sValue = sValue.trim();

        // "dp" is tested first because it contains "p"; example "16dp" with relative -1 at density
        // 2.0 gives 32 px; decimals like "1.5dp" throw NumberFormatException.
        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return (int) toPixels(oResources,
                                  getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                                       valueRelativeSize,
                                                       totalWidth));
        }

        iIndex = sValue.indexOf("p");

        // "p" values are pixels, only scaled by the relative size, e.g. "100p" with reference 480
        // and total 720 gives 150.
        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            // A percentage without a total width returns -2; otherwise it takes the parent width,
            // or the total when the parent is negative, e.g. "50%" of a 300 parent gives 150.
            if (totalWidth < 0) {
                return -2;
            }

            if (parentWidth < 0) {
                return (int) (totalWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
            }

            return (int) (parentWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
        }

        int dimension = Integer.valueOf(sValue);

        // Negative plain numbers are returned as they are, without conversion.
        if (dimension < 0) {
            return dimension;
        }

        // With a positive relative size a plain number is scaled but not converted to pixels, e.g.
        // "20" from 480 to 720 gives 30; otherwise it is treated as dp.
        if (valueRelativeSize > 0) {
            return getRelativeDimension(dimension, valueRelativeSize, totalWidth);
        }

        return (int) toPixels(oResources, getRelativeDimension(dimension, valueRelativeSize, totalWidth));
    }

    /**
     * Same parsing as getDimensionFromString except that a plain positive number is always treated
     * as dp and never scaled.
     */
    public static int getDimensionFromStringCompat(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        if (TextUtils.isEmpty(sValue)) {
            return defaultValue;
        }

        sValue = sValue.trim();

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return (int) toPixels(oResources,
                                  getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                          valueRelativeSize,
                                          totalWidth));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            if (totalWidth < 0) {
                return -2;
            }

            if (parentWidth < 0) {
                return (int) (totalWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
            }

            return (int) (parentWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
        }

        int dimension = Integer.valueOf(sValue);

        if (dimension < 0) {
            return dimension;
        }

        return (int) toPixels(oResources, dimension);
    }

    /**
     * Accepts only "Np", "N%" and plain integers with no unit conversion; empty gives -1, "25%" of
     * 400 gives 100, and "16dp" fails because "p" is found after the "d".
     */
    public static int getDimensionFromString(String sValue, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return -1;
        }

        int iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return Integer.valueOf(sValue.substring(0,iIndex));
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {
            return (int) (totalWidth*Double.valueOf(sValue.substring(0,iIndex))/100);
        }

        return Integer.valueOf(sValue);
    }

    public static int getMarginFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth)
    {
        return getMarginFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth);
    }

    /**
     * Empty gives 0; percentages always use parentWidth, totalWidth only decides the -2 result;
     * plain numbers are decimals multiplied by 10, e.g. "1.5" becomes 15 before scaling or dp
     * conversion.
     */
    public static int getMarginFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return 0;
        }

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return convertFromDIPtoPixel(oResources,
                                         getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                                              valueRelativeSize,
                                                              totalWidth));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            if (totalWidth < 0) {
                return -2;
            }

            return (int) (parentWidth * Double.valueOf(sValue.substring(0,iIndex)) / 100);
        }

        int dimension = (int)(Double.valueOf(sValue)*10);

        if (dimension < 0) {
            return dimension;
        }

        if (valueRelativeSize > 0) {
            return getRelativeDimension(dimension, valueRelativeSize, totalWidth);
        }

        return convertFromDIPtoPixel(oResources, getRelativeDimension(dimension, valueRelativeSize, totalWidth));
    }

    public static int getMarginFromString(@NonNull Context context, String sValue, int totalWidth)
    {
        return getMarginFromString(context.getResources(), sValue, totalWidth);
    }

    /**
     * "dp" is converted, "p" is raw, "%" is an integer share of totalWidth ("25%" of 401 gives
     * 100), and plain decimals are multiplied by 10 without pixel conversion, so "1.5" gives 15.
     */
    public static int getMarginFromString(@NonNull Resources oResources, String sValue, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return 0;
        }

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return convertFromDIPtoPixel(oResources, Integer.valueOf(sValue.substring(0,iIndex)));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return Integer.valueOf(sValue.substring(0,iIndex));
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            if (totalWidth < 0) {
                return -2;
            }

            return totalWidth*Integer.valueOf(sValue.substring(0,iIndex))/100;
        }

        return (int) (Double.valueOf(sValue)*10);
    }

    /**
     * Returns false only for IOException; IllegalArgumentException from null arguments still
     * propagates.
     */
    public static boolean copyFileSafely(@NonNull File sourceFile, @NonNull File targetFile)
    {
        try {

            copyFile(sourceFile, targetFile);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(@NonNull String sourceFilePath, @NonNull String targetFilePath) throws IOException
    {
        // Empty strings are rejected here before any File is built.
        if (TextUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (TextUtils.isEmpty(targetFilePath)) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(new File(sourceFilePath), new File(targetFilePath));
    }

    public static void copyFile(@NonNull File sourceFile, @NonNull String targetFilePath) throws IOException
    {
        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (TextUtils.isEmpty(targetFilePath)) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(sourceFile, new File(targetFilePath));
    }

    public static void copyFile(@NonNull String sourceFilePath, @NonNull File targetFile) throws IOException
    {
        if (TextUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(new File(sourceFilePath), targetFile);
    }

    /**
     * Creates the target's parent folders, requires the source to be an existing regular file and
     * overwrites any existing target.
     */
    public static void copyFile(@NonNull File sourceFile, @NonNull File targetFile) throws IOException
    {
        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream sourceStream = null;
        FileOutputStream destinationStream = null;

        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        File containerDirectory = targetFile.getParentFile();

        if ((containerDirectory != null) &&
            (!containerDirectory.exists()) &&
            (!containerDirectory.mkdirs())) {
            throw new IOException("Cannot create target file parent folder " + containerDirectory.getAbsolutePath());
        }

        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Error, file " + sourceFile.getAbsolutePath() + " does not exist");
        }

        if (!sourceFile.isFile()) {
            throw new FileNotFoundException("Error, path " + sourceFile.getAbsolutePath() + " is not a file");
        }

        // Opening the target for output truncates it, so copying a file onto itself would wipe the
        // source; the equal-path case returns early instead.
        if (sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
            return;
        }

        try {

            sourceStream = new FileInputStream(sourceFile);
            destinationStream = new FileOutputStream(targetFile);

            source = sourceStream.getChannel();
            destination = destinationStream.getChannel();

            File targetFileDirectory = targetFile.getParentFile();

            if ((targetFileDirectory != null) &&
                (!targetFileDirectory.exists()) &&
                (!targetFileDirectory.mkdirs())) {
                throw new IOException("Error, cannot create parent directory " + targetFileDirectory.getAbsolutePath());
            }

            // A zero-length source still leaves an empty target, created by the FileOutputStream
            // above.
            if (source.size() > 0) {
                destination.transferFrom(source, 0, source.size());
            }

        } finally {
            // Both channels and both streams are closed even when the copy fails; close errors are
            // printed, not thrown.
            closeSafely(source, destination, sourceStream, destinationStream);
        }
    }

    public static void renameFile(@NonNull File sourceFile, @NonNull File targetFile) throws IOException
    {
        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Error, file " + sourceFile.getAbsolutePath() + " does not exist");
        }

        // File.renameTo reports failure only as false, for example across mount points, and that
        // becomes an IOException here.
        if (!sourceFile.renameTo(targetFile)) {
            throw new IOException("Cannot rename file " + sourceFile.getAbsolutePath() + " to "+targetFile.getAbsolutePath());
        }
    }

    /**
     * With overwriteIfExists an existing target is deleted completely first rather than merged;
     * without it the call fails.
     */
    public static void copyDirectory(@NonNull File sourceDirectory, @NonNull File targetDirectory, boolean overwriteIfExists) throws IOException
    {
        if (sourceDirectory == null) {
            throw new IllegalArgumentException("Error, empty source directory parameter");
        }

        if (targetDirectory == null) {
            throw new IllegalArgumentException("Error, empty target directory parameter");
        }

        if (!sourceDirectory.exists()) {
            throw new FileNotFoundException("Error, source directory " + sourceDirectory.getAbsolutePath() + " does not exist");
        }

        if (!sourceDirectory.isDirectory()) {
            throw new FileNotFoundException("Error, source path " + sourceDirectory.getAbsolutePath() + " is not a directory");
        }

        if (targetDirectory.exists()) {
            if (overwriteIfExists) {
                Utils.deleteFolder(targetDirectory);
            } else {
                throw new IOException("Error, target path " + targetDirectory.getAbsolutePath() + " already exists");
            }
        }

        // mkdirs returns false if anything of the old target survived deletion, which ends the
        // copy with an IOException.
        if (!targetDirectory.mkdirs()) {
            throw new IOException("Cannot create directory " + targetDirectory.getAbsolutePath());
        }

        // listFiles returns null on I/O errors, leaving an empty copied folder; entries that are
        // neither files nor directories are skipped.
        File[] files = sourceDirectory.listFiles();

        if (files == null) {
            return;
        }

        for(File file : files) {
            if (file.isFile()) {
                Utils.copyFile(file, new File(targetDirectory, file.getName()));
            } else if (file.isDirectory()) {
                Utils.copyDirectory(file, new File(targetDirectory, file.getName()), overwriteIfExists);
            }
        }
    }

    public static void copyMediaFile(@NonNull InputStream sourceFileStream, @NonNull File targetFile) throws IOException
    {
        // File streams use a channel transfer; closing the channel also closes the caller's
        // FileInputStream, while other stream types stay open for the caller.
        if (sourceFileStream instanceof FileInputStream) {

            FileChannel source = null;
            FileChannel destination = null;
            FileOutputStream destinationStream = null;

            try {

                File targetFileDirectory = targetFile.getParentFile();

                if ((targetFileDirectory != null) &&
                        (!targetFileDirectory.exists()) &&
                        (!targetFileDirectory.mkdirs())) {
                    throw new IOException("Cannot create parent directory " + targetFileDirectory.getAbsolutePath());
                }

                destinationStream = new FileOutputStream(targetFile);

                source = ((FileInputStream)sourceFileStream).getChannel();
                destination = destinationStream.getChannel();

                if (source.size() > 0) {
                    destination.transferFrom(source, 0, source.size());
                }

            } finally {
                closeSafely(source, destination, destinationStream);
            }

        } else {

            FileOutputStream destinationStream = null;

            try {

                int read;
                // Generic path with a 1,000,000-byte buffer; unlike the channel path it does not
                // create the parent folder.
                byte[] bytes = new byte[1000000];

                destinationStream = new FileOutputStream(targetFile);

                while ((read = sourceFileStream.read(bytes)) != -1) {
                    destinationStream.write(bytes, 0, read);
                }

            } finally {

                closeSafely(destinationStream);

            }
        }
    }

    @NonNull
    public static String ceroLeftPaddingString(String sValue, int length)
    {
        StringBuilder str = new StringBuilder();
        java.util.Formatter formatter = new java.util.Formatter(str);

        // Right-aligns in a field of the given width and then turns every space into "0",
        // including spaces inside the value: "7" with 3 gives "007", "a b" with 5 gives "00a0b";
        // longer values are not cut.
        formatter.format("%"+length+"s", sValue);

        formatter.close();

        return str.toString().replace(" ", "0");
    }

    public static boolean checkBit(@Nullable String sValue, int checkValue) {
        if (StringUtils.IsEmptyString(sValue)) {
            return false;
        }

        // Decimal parse then AND, e.g. "6" with 2 gives true; non-numeric text throws
        // NumberFormatException.
        return ((Integer.valueOf(sValue) & checkValue) > 0);
    }

    public static int getMarginFixed(@NonNull Context oContext, Double dMarginPctlg, Integer iMarginPixels) {
        // Unboxes the Double, so null throws; zero uses the pixel count as dp, otherwise the value
        // is multiplied by 10 as dp, e.g. 1.5 becomes 15dp, 30 px at density 2.0.
        return (int) ((dMarginPctlg == 0)?toPixels(oContext, iMarginPixels):
                                          toPixels(oContext, (float) (dMarginPctlg * 10.0)));
    }

    /**
     * Gets the Android device Android Id
     */
    @SuppressLint("HardwareIds")
    @Nullable
    public static String getAndroidId(@NonNull Context appContext)
    {
        // The platform may return null here.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets the Android device WiFi mac address
     * return null if WiFi service is not available
     *        or unable to retrieve a valid mac address
     */
    @SuppressLint("HardwareIds")
    @Nullable
    public static String getWifiMac(@NonNull Context appContext)
    {
        // Returns null without the Wi-Fi service or connection info; newer platforms report the
        // fixed address 02:00:00:00:00:00, which getMultipleDeviceIds filters out.
        WifiManager wifiManager = getService(appContext, Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return (wifiInfo == null)?null:wifiInfo.getMacAddress();
    }

    /** Gets the device ID with ':', '/' and '\' replaced by '_'
     * so it can be used as part of a file path */
    public static String getDeviceIdForPath(@NonNull Context appContext)
    {
        // Makes the id usable in a file name, e.g. "ab:cd/ef" becomes "ab_cd_ef"; getDeviceId
        // returns a string in every case, so no null check is needed.
        return getDeviceId(appContext).replace(":", "_")
                                      .replace("/", "_")
                                      .replace("\\", "_");
    }

    @NonNull
    public static InputMethodManager getInputMethodManager(@NonNull Context context)
    {
        // A missing service becomes a NullPointerException rather than a null return.
        Object systemService = getService(context, Context.INPUT_METHOD_SERVICE);

        if (!(systemService instanceof InputMethodManager)) {
            throw new NullPointerException("Cannot obtain InputMethodManager service");
        }

        return (InputMethodManager) systemService;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(@NonNull Context context, String sServiceID)
    {
        // Always goes through the application context; the unchecked cast means a wrong T fails at
        // the caller's assignment.
        return (T) context.getApplicationContext().getSystemService(sServiceID);
    }

    @NonNull
    public static PowerManager getPowerManager(@NonNull Context context)
    {
        Object systemService = getService(context, Context.POWER_SERVICE);

        if (!(systemService instanceof PowerManager)) {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }

        return (PowerManager) systemService;
    }

    @NonNull
    public static TelephonyManager getTelephonyManager(@NonNull Context context)
    {
        Context appContext = context.getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            throw new NullPointerException("Cannot obtain TelephonyManager service");
        }

        return telephonyManager;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @NonNull
    public static UsbManager getUsbManager(@NonNull Context context)
    {
        // USB host access needs API 12, so older devices get UnsupportedOperationException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");
        }

        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            throw new NullPointerException("Cannot obtain UsbManager service");
        }

        return usbManager;
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings({"ConstantConditions", "MissingPermission"})
    public static void listDeviceIds(@NonNull Context context)
    {
        // Logs every identifier this code can read, one per line; SecurityException from missing
        // phone permission is not caught and propagates.
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        StringBuilder builder = new StringBuilder();
        builder.append("Android API level: ").append(Build.VERSION.SDK_INT);

        String imei;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            imei = telephonyManager.getImei();
            builder.append("\nTelephonyManager.getImei(): ");
            if (!TextUtils.isEmpty(imei))
            {
                builder.append(imei);
            }

            // Probes slot indexes 0 to 4 regardless of how many slots exist.
            for (int i = 0; i < 5; ++i)
            {
                imei = telephonyManager.getImei(i);
                builder.append("\nTelephonyManager.getImei(").append(i).append("): ");
                if (!TextUtils.isEmpty(imei))
                {
                    builder.append(imei);
                }
            }

            imei = telephonyManager.getMeid();
            builder.append("\nTelephonyManager.getMeid(): ");
            if (!TextUtils.isEmpty(imei))
            {
                builder.append(imei);
            }
        }

        imei = telephonyManager.getDeviceId();
        builder.append("\nTelephonyManager.getDeviceId(): ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        imei = getWifiMac(context);
        builder.append("\nWiFi MAC: ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        imei = getAndroidId(context);
        builder.append("\nAndroid ID: ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        DebugLog("XoneAndroidFramework", builder);
    }


    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static int getPhoneCount(@NonNull Context context)
    {
        // From API 23 the platform count is returned; before that the result is 1 when a device id
        // exists and 0 otherwise.
        TelephonyManager telephonyManager = getTelephonyManager(context.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return telephonyManager.getPhoneCount();
        }

        String imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei))
        {
            return 0;
        }

        return 1;
    }

    // Collects the available identifiers:
    // - device id of each phone slot (stops at the first access denial)
    // - MEID
    // - WiFi MAC (below Marshmallow)
    // - Android ID
    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    @NonNull
    public static HashSet<String> getMultipleDeviceIds(@NonNull Context context)
    {
        // Collects all identifiers into a set so equal ids from different slots collapse to one.
        String deviceId = "";
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        HashSet<String> ids = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int phoneCount = telephonyManager.getPhoneCount();
            if (phoneCount > 0)
            {
                // The first SecurityException stops the slot loop, keeping ids already read.
                for (int i = 0; i < phoneCount; ++i)
                {
                    try
                    {
                        deviceId = telephonyManager.getDeviceId(i);
                        ids.add(deviceId);
                    }
                    catch (SecurityException ignore)
                    {
                        break;
                    }
                }
            }
            else
            {
                try
                {
                    deviceId = telephonyManager.getDeviceId();
                    ids.add(deviceId);
                }
                catch (SecurityException ignore)
                {}
            }
        }
        else
        {
            deviceId = telephonyManager.getDeviceId();
            ids.add(deviceId);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            deviceId = getWifiMac(context);
            // The fixed address newer platforms report is not a usable identifier, so it is
            // skipped.
            if (!TextUtils.equals(deviceId, "02:00:00:00:00:00"))
            {
                ids.add(deviceId);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                deviceId = telephonyManager.getMeid();
                ids.add(deviceId);
            }
            catch (SecurityException ignore)
            {
            }
        }

        deviceId = getAndroidId(context);
        ids.add(deviceId);

        // Failed lookups can yield null or "", which are removed so callers only see real ids.
        ids.remove("");
        ids.remove(null);

        return ids;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(@NonNull Context context)
    {
        String deviceId;
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);

        // From API 26: IMEI, then MEID, with SecurityException treated as no id; earlier versions
        // use getDeviceId, whose SecurityException is not caught.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //26
        {
            deviceId = "";
            try
            {
                deviceId = telephonyManager.getImei();
                if(TextUtils.isEmpty(deviceId))
                    deviceId = telephonyManager.getMeid();
            }
            catch (SecurityException e)
            {}
        }
        else
            deviceId = telephonyManager.getDeviceId();

        //Por debajo de Marshmallow, si no hay identificador usamos la MAC
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Below API 23 an empty id or fifteen zeros falls back to the Wi-Fi MAC.
            if(TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000"))
                deviceId = getWifiMac(context);
        }


        // The Android ID is the final fallback, and the first non-empty value is returned.
        if(TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000"))
            deviceId = getAndroidId(context);

        if(!TextUtils.isEmpty(deviceId))
            return deviceId;

        //Si la app es depurable, envío un identificador ficticio
        if ((!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "000000000000000"))
                || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return "";

        return "1234567890";
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static String getSimSerialNumber(Context context)
    {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager =
                (TelephonyManager)getService(context, Context.TELEPHONY_SERVICE);

        try
        {
            // Missing permission gives "" instead of an exception; the platform may also return
            // null.
            return telephonyManager.getSimSerialNumber();
        }
        catch (SecurityException ignore)
        {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static String getPhoneNumber(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)getService(context, Context.TELEPHONY_SERVICE);
        // No SecurityException handling and the value may be null.
        return telephonyManager.getLine1Number();
    }

    public static void hideNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)getService(context, Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 155555, the same number as APP_XONEUI_ID.
        notificationManager.cancel(155555);
    }

    public static int getTimePartFromString(String stringTime, int iPart)
    {
        int retValue = -1;
        if (TextUtils.isEmpty(stringTime))
            return retValue;

        // Example "10:20:30.5": part 0 gives 10, part 1 gives 20, part 2 gives 30 and part 3 gives
        // 5; "10:20:30:400" gives 400 for part 3, missing parts give -1 and non-numeric text
        // throws NumberFormatException.
        String parts[] = stringTime.split(":");
        switch (iPart)
        {
            case 0:
                if (parts.length > 0)
                    retValue = Integer.valueOf(parts[0]);
                break;
            case 1:
                if (parts.length > 1)
                    retValue = Integer.valueOf(parts[1]);
                break;
            case 2:
                if (parts.length > 2)
                {
                    String tmpParts[] = parts[2].split("\\.");
                    if (tmpParts.length == 1)
                        retValue = Integer.valueOf(parts[2]);
                    else
                        retValue = Integer.valueOf(tmpParts[0]);
                }
                break;
            case 3:
                if (parts.length > 3)
                    retValue = Integer.valueOf(parts[3]);
                else if (parts.length > 2)
                {
                    String tmpParts[] = parts[2].split("\\.");
                    // Fractions are read as integers, so "30.5" and "30.05" both give 5 for part
                    // 3.
                    if (tmpParts.length > 1)
                        retValue = Integer.valueOf(tmpParts[1]);
                }
        }

        return retValue;
    }

    @NonNull
    public static File getDataFilePath(Context context)
    {
        // Builds the same "repexchange" name as REPLICA_EXCHANGE_FILE under the app's files
        // directory.
        String dataFilePath = context.getFilesDir().getAbsolutePath() + "/repexchange";
        return new File(dataFilePath);
    }

    public static String getWellFormedFilePath(String filePath)
    {
        // Replacements run in order, e.g. "a b?x=1&y" becomes "a_b$x$$1$_y"; "$" has several
        // sources, so the mapping cannot be reversed.
        return filePath.replace(" ", "_").replace("?", "$").replace("=", "$$").replace("&", "$_");
    }

    /**
     * Deletes depth-first; a plain file passed in is left untouched; failures are only logged and
     * leave the folder in place.
     */
    public static void deleteFolder(File folder)
    {
        if (!folder.exists())
            return;
        if (!folder.isDirectory())
            return;

        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteFolder(file);
                }
                else if (!file.delete())
                {
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + file.getAbsolutePath());
                }
            }
        }
        if (!folder.delete())
        {
            DebugLog("XoneAndroidFramework", "Error, cannot delete " + folder.getAbsolutePath());
        }

    }

    /**
     * Keeps the folder itself; true means there were entries to delete, even if some deletes
     * failed, and false means missing, not a directory or already empty.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean deleteFolderContents(File folder)
    {
        if (!folder.exists())
            return false;
        if (!folder.isDirectory())
            return false;

        File[] files = folder.listFiles();
        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteFolder(file);
                }
                else if (!file.delete())
                {
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + file.getAbsolutePath());
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void deleteFolder(String sFileName)
    {
        File f = new File(sFileName);
        deleteFolder(f);
    }


    /**
     * Sums getLeft of the view and each ancestor until the parent is the root view; scroll offsets
     * are ignored and a detached view ends in a NullPointerException.
     */
    public static int getRelativeLeft(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();

        return myView.getLeft() + getRelativeLeft((View)myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft using getTop.
     */
    public static int getRelativeTop(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();

        return myView.getTop() + getRelativeTop((View)myView.getParent());
    }

    /**
     * Same walk, summing getBottom of the view and of each ancestor below the root.
     */
    public static int getRelativeBottom(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();

        return myView.getBottom() + getRelativeBottom((View)myView.getParent());
    }

    public static String getFileExtension(String sFileName)
    {
        String sExtension = "";

        if (TextUtils.isEmpty(sFileName))
            return sExtension;

        // Text after the last dot, lowercased: "archive.tar.GZ" gives "gz", ".hidden" gives
        // "hidden", no dot gives "", and a dot in a folder name is picked up too, e.g.
        // "dir.v2/file" gives "v2/file".
        int lastPoint = sFileName.lastIndexOf(".");

        if (lastPoint >= 0)
        {
            sExtension = sFileName.substring(lastPoint + 1).toLowerCase();
        }

        return sExtension;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static String getSafeStringIntentExtra(@NonNull Intent intent, String sExtraName)
    {
        // hasExtra avoids a lookup; getStringExtra still returns null when the extra holds a
        // non-String value.
        if (!intent.hasExtra(sExtraName))
            return null;

        return intent.getStringExtra(sExtraName);
    }

    @Nullable
    @SuppressWarnings({ "WeakerAccess", "UnusedReturnValue" })
    public static String getFieldFromFile(String folderName, String fileName, String fieldName)
    {
        // Joins folder and file with "/", so the folder must not already end with a separator if a
        // clean path matters.
        return getFieldFromFile(new File(folderName + "/" + fileName), fieldName);
    }

    @Nullable
    public static String getFieldFromFile(@NonNull File file, String fieldName)
    {
        // A missing file gives null; otherwise the ini handler loads the file and returns the
        // value for the field, which can itself be null.
        if (!file.exists())
            return null;
        IniFileHandler iniFileHandler = new IniFileHandler();
        iniFileHandler.LoadFile(file);
        return iniFileHandler.getValue(fieldName);
    }

    public static boolean isReplicatorServiceRunning(@NonNull Context context)
    {
        // Compares only the class name, not the package; on newer platforms getRunningServices
        // lists only the caller's own services.
        ActivityManager manager = (ActivityManager) getService(context, Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++)
        {
            if("com.pelvera.replicator.ReplicatorIntentService".equals(
                    runningServices.get(i).service.getClassName()))
                return true;
        }
        return false;
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static <T> T SafeGetParameter(Object[] arguments, int paramIndex, T valorDefecto)
    {
        if (arguments == null)
            return valorDefecto;
        if (arguments.length <= paramIndex)
            return valorDefecto;
        else
            return (T) arguments[paramIndex];

    }

    @SuppressWarnings("WeakerAccess")
    public static int SafeGetInteger(Object[] arguments, int paramIndex, int valorDefecto)
    {
        if (arguments == null)
            return valorDefecto;
        if (arguments.length <= paramIndex)
            return valorDefecto;
        if (arguments[paramIndex] == null)
            return valorDefecto;

        return NumberUtils.SafeToInt(arguments[paramIndex], valorDefecto);
    }

    public static void CheckNullParameters(@NonNull String methodName, @Nullable Object[] arguments)
    {
        // Only null is rejected; an empty array passes.
        if (arguments == null)
            throw new IllegalArgumentException("Error de ejecución. Faltan parámetros para '" + methodName + "'");
    }

    public static void CheckIncorrectParamCount(@NonNull String methodName, @Nullable Object[] arguments, int numPar)
    {
        // A null array counts as zero arguments, so it is accepted only when numPar is 0.
        if (arguments == null)
        {
            if (numPar != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        }
        else if (arguments.length != numPar)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");

    }

    public static void CheckIfUserInterfaceThread(@NonNull String methodName)
    {
        // Throws IllegalStateException when the current thread is the main looper thread.
        if (isUiThread())
            throw new IllegalStateException(methodName + " cannot be called from the UI thread");
    }

    @SuppressWarnings("SameParameterValue")
    public static void CheckIncorrectParamRange(@NonNull String methodName, @Nullable Object[] arguments, int numPar1, int numPar2)
    {
        // numPar2 of -1 removes the upper bound; example with range 1 to 3: zero arguments throw,
        // two pass, four throw.
        if (arguments == null)
        {
            if (numPar1 != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        }
        else if (arguments.length < numPar1)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        else if (arguments.length > numPar2 && numPar2 != -1)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");

    }

    public static void CheckMinimumParamCount(@NonNull String methodName, @Nullable Object[] arguments, int numPar)
    {
        // A null array passes only when the minimum is 0.
        if (arguments == null)
        {
            if (numPar != 0)
                throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + numPar + " parámetros para '" + methodName + "'");
        }
        else if (arguments.length < numPar)
            throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + numPar + " parámetros para '" + methodName + "'");

    }

    public static void takeScreenshotFromView(@NonNull final View rootView, @NonNull final File file) throws Exception
    {
        // The previous cache flag is saved so the view is left as found.
        boolean drawingCacheEnabled = rootView.isDrawingCacheEnabled();
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rootView.setDrawingCacheEnabled(true);

        // The cache is built on the main thread; from a background thread this call blocks until
        // that finishes.
        if (isUiThread())
            rootView.buildDrawingCache();
        else
        {
            runOnUiThreadAndWait(new RunnableWithException() {
                @Override
                public void run() {
                    rootView.buildDrawingCache();
                }
            });
        }

        Bitmap viewBitmap = rootView.getDrawingCache();
        // A null cache writes nothing and creates no file; PNG ignores the quality value.
        if (viewBitmap != null)
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try
            {
                viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            finally
            {
                closeSafely(fileOutputStream);
            }
        }

        if (!drawingCacheEnabled)
            rootView.setDrawingCacheEnabled(false);
    }

    @SuppressWarnings("deprecation")
    public static void takeScreenshotFromView(@NonNull View view, @NonNull Bitmap.CompressFormat format, int width, int height, String sFileName) throws FileNotFoundException
    {

        // All drawing-cache calls run on the calling thread; a null cache returns with caching
        // still enabled.
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);

        Bitmap viewBitmap = view.getDrawingCache();
        if (viewBitmap == null)
            return;

        // Scales when size differs and recycles the cache bitmap right away, since only the scaled
        // copy is written.
        if (viewBitmap.getWidth() != width || viewBitmap.getHeight() != height)
        {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(viewBitmap, width, height, false);
            if (!viewBitmap.isRecycled())
                viewBitmap.recycle();

            viewBitmap = resizedBitmap;
        }

        File file = new File(sFileName);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try
        {
            viewBitmap.compress(format, 100, fileOutputStream);
        }
        finally
        {
            closeSafely(fileOutputStream);
        }

        // Caching is switched off afterwards regardless of its earlier state, and the written
        // bitmap is recycled.
        view.setDrawingCacheEnabled(false);

        if (!viewBitmap.isRecycled())
            viewBitmap.recycle();
    }

    public static Bitmap takeScreenshotFromView(@NonNull View rootView)
    {
        boolean drawingCacheEnabled = rootView.isDrawingCacheEnabled();
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rootView.setDrawingCacheEnabled(true);

        Bitmap originalBitmap = rootView.getDrawingCache();
        // A null cache throws here; the cache bitmap is recycled after copying and the previous
        // cache flag restored.
        Bitmap clonedBitmap = Bitmap.createBitmap(originalBitmap);

        rootView.setDrawingCacheEnabled(drawingCacheEnabled);
        PicturesUtils.recycleBitmapSafely(originalBitmap);

        return clonedBitmap;
    }

    /**
     * All overloads end in the Uri version below.
     */
    public static void downloadFileSync(@NonNull String sUrl, @NonNull File destFile) throws Exception {
        downloadFileSync(Uri.parse(sUrl), destFile);
    }

    public static void downloadFileSync(@NonNull String sUrl, @NonNull String sDestFile) throws Exception {
        File destFile = new File(sDestFile);
        downloadFileSync(Uri.parse(sUrl), destFile);
    }

    public static void downloadFileSync(@NonNull URL url, @NonNull String sDestFile) throws Exception {
        File destFile = new File(sDestFile);
        downloadFileSync(Uri.parse(url.toString()), destFile);
    }

    public static void downloadFileSync(@NonNull URL url, @NonNull File destFile) throws Exception {
        downloadFileSync(Uri.parse(url.toString()), destFile);
    }

    public static void downloadFileSync(@NonNull Uri uri, @NonNull String destFilePath) throws Exception {
        downloadFileSync(uri, new File(destFilePath));
    }

    public static void downloadFileSync(@NonNull Uri uri, @NonNull File destFile) throws Exception {
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs())
                throw new IOException("Download failed! Cannot create parent folder " + parent.getAbsolutePath());
        }
        String sUrl = uri.toString();
        if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
            DebugLog("XoneAndroidFramework", "Downloading file " + sUrl + " to " + destFile.getAbsolutePath() + "...");
            AsyncHttpGet get = new AsyncHttpGet(uri);
            // The timeout is 15,000 ms, and future.get blocks the calling thread until the
            // transfer completes.
            get.setTimeout(15000);

            DownloadFileCallback callback = new DownloadFileCallback();
            Future<File> future = AsyncHttpClient.getDefaultInstance().executeFile(get, destFile.getAbsolutePath(), callback);
            File file;
            try {
                file = future.get();
            } catch (ExecutionException e) {
                // The ExecutionException is unwrapped so callers see the underlying failure, such
                // as a timeout or I/O error.
                Throwable underlyingException = e.getCause();
                if (underlyingException instanceof RuntimeException) {
                    throw (RuntimeException) underlyingException;
                }
                if (underlyingException instanceof Exception) {
                    throw (Exception) underlyingException;
                }
                throw e;
            }

            while (callback.isFinished() == false) Thread.sleep(100);

            if (file == null)
                throw new NullPointerException("Download failed, file == null");
            if (!file.exists())
                throw new IOException("Download failed, file doesn't exist");
            if (!file.isFile())
                throw new NullPointerException("Download failed, path " + file.getAbsolutePath() + " is not a file");

            DebugLog("XoneAndroidFramework", "Download OK!");
        } else
            throw new IllegalArgumentException("Invalid URL");
    }

    public static Intent getFrameworkIntent(Context context, String packageName, String appName) throws PackageManager.NameNotFoundException
    {
        Intent intent = new Intent();
        // An empty package falls back to this app's own package.
        if(TextUtils.isEmpty(packageName))
            packageName = getFrameworkPackageName(context);

        // The entry activity is the first one whose class name ends with "mainEntry"; the intent
        // is a launcher MAIN intent carrying the app name under "appname".
        String sEntryPoint = getFrameworkEntryPointClass(context, packageName,
                "mainEntry",
                PackageManager.GET_ACTIVITIES);
        if (TextUtils.isEmpty(sEntryPoint))
            throw new NullPointerException("Cannot get framework entry point class");

        intent.setComponent(new ComponentName(packageName, sEntryPoint));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", appName);
        return intent;

    }

    @SuppressLint("NewApi")
    public static Bitmap getShortcutBitmap(@NonNull Context context, @NonNull File imageFile)
    {
        // An unreadable image gives a null bitmap and a NullPointerException at setDensity.
        Bitmap sourceBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        WindowManager wManager = (WindowManager) getService(context, Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(metrics);
        sourceBitmap.setDensity(metrics.densityDpi);

        Bitmap scaledBitmap;
        // Icon size by density: up to 120 dpi gives 36 px, up to 160 gives 48, 240 gives 72, 320
        // gives 96, above that 144, e.g. 420 dpi gives 144.
        if (metrics.densityDpi <= 120)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 36, 36, true);
        else if (metrics.densityDpi <= 160)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 48, 48, true);
        else if (metrics.densityDpi <= 240)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 72, 72, true);
        else if (metrics.densityDpi <= 320)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 96, 96, true);
        else if (metrics.densityDpi <= 480)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 144, 144, true);
        else
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 144, 144, true);
        // The source is recycled only when the scaled result's pixels differ from it, so a
        // returned bitmap that matches the source stays usable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                && !scaledBitmap.sameAs(sourceBitmap))
            sourceBitmap.recycle();

        return scaledBitmap;
    }

    public static ArrayList<IconCreationResult> createAllAppsShortcut(@NonNull Context context, String iconsFolder) throws PackageManager.NameNotFoundException, IOException
    {
        // Scans the parent of the files directory for app folders; a folder named "app_sales"
        // gives the app name "sales".
        File dataFolder = new File(context.getFilesDir().getParent());
        File[] subDirs = dataFolder.listFiles();
        ArrayList<IconCreationTask> iconTasks = new ArrayList<>();
        if (subDirs != null)
        {
            for (File file : subDirs)
            {
                if (isXoneAppFolder(file))
                {
                    String sAppName = file.getName().substring(4);
                    // iconsFolder is handed on as the package-name argument of getAppIcon and
                    // createAppShortcut.
                    File appIcon = getAppIcon(context, iconsFolder, sAppName);
                    iconTasks.add(new IconCreationTask(sAppName, appIcon));
                }
            }
        }

        ArrayList<IconCreationResult> executedTasks = new ArrayList<>();
        for (IconCreationTask task : iconTasks)
        {
            String sAppName = task.getAppName();
            File appIcon = task.getIcon();
            // A missing icon records false without trying to create the shortcut.
            if (appIcon.exists() && appIcon.isFile())
            {
                boolean bRes = createAppShortcut(context, appIcon, iconsFolder, sAppName);
                if (bRes)
                    executedTasks.add(new IconCreationResult(sAppName, true));
                else
                    executedTasks.add(new IconCreationResult(sAppName, false));
            }
            else
            {
                executedTasks.add(new IconCreationResult(sAppName, false));
            }
        }

        return executedTasks;
    }

    public static boolean isXoneAppFolder(@Nullable File folder)
    {
        // A folder qualifies when it exists, its name starts with "app_" and it contains a regular
        // file named "license.ini".
        if (folder == null)
            return false;
        if (!folder.exists())
            return false;

        if (!folder.getName().startsWith("app_"))
            return false;
        File licenseFile = new File(folder, "license.ini");
        return licenseFile.exists() && licenseFile.isFile();
    }

	@NonNull
	public static File getAppIcon(@NonNull Context context, @NonNull String sXoneLiveName, @NonNull String sGxpName ) throws PackageManager.NameNotFoundException
	{
		String sPathIcon = "";
		// Uses this app's data folder when isXOneLiveEmbedded is true, otherwise another package's
		// data folder, which throws NameNotFoundException if that package is absent; the returned
		// icon file is not checked for existence.
		if( isXOneLiveEmbedded( context )) {
			sPathIcon = context.getFilesDir()
					.getParent() + "/app_" +
					sGxpName;
		} else {
			PackageInfo xonePack = context.getPackageManager().getPackageInfo(sXoneLiveName, 0);
			String sDataDir = xonePack.applicationInfo.dataDir;
			sPathIcon = sDataDir + "/app_" + sGxpName;
		}
		return new File(sPathIcon, "icon.png");
	}

	public static boolean createAppShortcut(@NonNull Context context, @NonNull File fileXoneAppIcon, @NonNull String sXoneLiveName, @NonNull String sGxpPath) throws PackageManager.NameNotFoundException, IOException
	{
		// The icon must exist and be a regular file.
		if (!fileXoneAppIcon.exists()) {
			throw new FileNotFoundException("File " + fileXoneAppIcon.getAbsolutePath() + " does not exist");
		}

		String sAppName = sGxpPath;
		if (!fileXoneAppIcon.isFile()) {
			throw new IOException("Path " + fileXoneAppIcon.getAbsolutePath() + " is not a file");
		}

		// Get the caption from the app.ini
		String sCaption = getFieldFromFile(fileXoneAppIcon.getParent(), "app.ini", "Caption");

		// If the caption is not provided, use the app name instead
		if( TextUtils.isEmpty(sCaption)) {
			sCaption = sAppName;
		}

		// Get the bitmap image from the icon file
		Bitmap btmAppIcon = getShortcutBitmap(context, fileXoneAppIcon);

		// Obtain the intent to be used in the shortcut creation process
		Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLiveName, sGxpPath);

		//If SDK >= 26 create a ShortcutInfo in order to use the ShortcutManager to add the shortcut
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);

			// From API 26 the shortcut is pinned through ShortcutManager with the app name as id;
			// an unsupported launcher returns false.
			if( !shortcutManager.isRequestPinShortcutSupported())
			{
				DebugLog("XoneAndroidFramework", "Cannot create shortcut for app " + sAppName + ", shortcuts are disabled on this launcher application, or they are not supported.");
				return false;
			}

			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sAppName )
					.setIntent(intentAppToLaunch)
					.setShortLabel(sCaption)
					.setIcon(Icon.createWithBitmap(btmAppIcon));

			try {
				shortcutManager.requestPinShortcut( builder.build(), null);
			} catch (IllegalStateException e)
			{
				// An IllegalStateException is only logged and the method still returns true.
				DebugLog("XoneAndroidFramework", "Cannot create new shortcut for application " + sAppName + ", no activity or service in foreground.");
			}
		} else {
			//SDK < 26
			//Add the shortcut through the launcher's install shortcut broadcast
			Intent broadcastShortcutIntent = new Intent();
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, btmAppIcon);
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
			broadcastShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			context.sendBroadcast(broadcastShortcutIntent);
		}
		return true;
	}

	public static boolean createCustomShortcut(@NonNull Context context, String sFullPath, String sCaption, File IconShortcut, boolean bIgnoreExisting, Bundle bundleParams) throws PackageManager.NameNotFoundException {
		boolean bRet = false;
		PackageManager pcm = context.getPackageManager();
		String sXoneLivePackage = context.getPackageName();
		PackageInfo xonePack = pcm.getPackageInfo(sXoneLivePackage, 0);
		String sDataDir = xonePack.applicationInfo.dataDir;

		// Always uses this app's own package data folder, unlike getAppIcon.
		File fileDataDir = new File(sDataDir, "/app_" + sFullPath);
		// Fall back to the app's own icon when no usable icon file is given
		if( null == IconShortcut || !IconShortcut.exists() || !IconShortcut.isFile() ) {
			IconShortcut = new File(fileDataDir, "/icon.png");
		}
		// Caption fallback chain: given caption, then "Caption" from app.ini, then the path name.
		if( TextUtils.isEmpty( sCaption )) {
			sCaption = getFieldFromFile( fileDataDir.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sCaption)) {
				sCaption = sFullPath;
			}
		}
		// Without a usable icon file nothing is created and false is returned.
		if ( IconShortcut.exists() && IconShortcut.isFile() ) {
			Bitmap btmAppIcon = getShortcutBitmap(context, IconShortcut);

			// Obtain the intent to be used in the shortcut creation process
			Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLivePackage, sFullPath);
			// The caller's bundle is merged into the launch intent as extras.
			intentAppToLaunch.putExtras(bundleParams);

			//If SDK >= 26 create a ShortcutInfo in order to use the ShortcutManager to add the shortcut
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ShortcutManager shortcutManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFullPath )
						.setIntent(intentAppToLaunch)
						.setShortLabel(sCaption)
						.setIcon(Icon.createWithBitmap(btmAppIcon));
				shortcutManager.requestPinShortcut(builder.build(), null);
			} else {
				//SDK < 26
				//Add the shortcut through the launcher's install shortcut broadcast
				Intent broadcastShortcutIntent = new Intent();
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, btmAppIcon);
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
				// bIgnoreExisting only affects the install-shortcut broadcast, through the
				// "duplicate" extra set to false.
				if (bIgnoreExisting) {
					broadcastShortcutIntent.putExtra("duplicate", false);
				}
				broadcastShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				context.sendBroadcast(broadcastShortcutIntent);
			}
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Only the uninstall-shortcut broadcast is sent, on every API level, and true is always
	 * returned.
	 */
	public static boolean deleteCustomShortcut(@NonNull Context context, String sFullPath, String sCaption) throws PackageManager.NameNotFoundException {
		String sXoneLivePackage = context.getPackageName();
		if( TextUtils.isEmpty( sCaption )) {
			PackageManager pcm = context.getPackageManager();
			PackageInfo xonePack = pcm.getPackageInfo(sXoneLivePackage, 0);
			String sDataDir = xonePack.applicationInfo.dataDir;

			File fileDataDir = new File(sDataDir, "/app_" + sFullPath);
			sCaption = getFieldFromFile( fileDataDir.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sCaption)) {
				sCaption = sFullPath;
			}
		}

		// The launch intent is rebuilt the same way as at creation so the broadcast carries the
		// same intent and name.
		Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLivePackage, sFullPath);

		Intent broadcastShortcutIntent = new Intent();
		broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
		broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
		broadcastShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

		context.sendBroadcast(broadcastShortcutIntent);
		return true;
	}

	public static boolean isInstalled( @NonNull Context context, String sPackageName ) {
		PackageManager pcm = context.getApplicationContext().getPackageManager();
		boolean flgInstalled = false;
		try {
			// NameNotFoundException means false; on targets with package visibility rules, hidden
			// packages also read as not installed.
			if( pcm.getPackageInfo( sPackageName, 0 ) != null )
				flgInstalled	 = true;
		} catch ( PackageManager.NameNotFoundException e ) {
		}
		return flgInstalled;
	}

	public static void showToast(@NonNull final Context context, final int nMessageId) {
		// On the main thread the toast shows immediately; otherwise it is posted through the
		// activity or the main-looper handler.
		if(isUiThread()) {
			Toast msg = Toast.makeText( context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG);
			msg.show();
		} else {
			Runnable toast = new Runnable() {
				@Override
				public void run() {
					Toast msg = Toast.makeText( context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG);
					msg.show();
				}
			};
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(toast);
			} else {
				Utils.runOnUiThread(toast);
			}
		}
	}

	public static void showToast( @NonNull View origin, CharSequence sMessage){
		// The view only supplies its context.
		showToast( origin.getContext().getApplicationContext(), sMessage );
	}

	public static void showToast( @NonNull final Context context, final CharSequence sMessage) {
		if(isUiThread()) {
			Toast msg = Toast.makeText( context.getApplicationContext(), sMessage, Toast.LENGTH_LONG);
			msg.show();
		} else {
			Runnable toast = new Runnable() {
				@Override
				public void run() {
					Toast msg = Toast.makeText( context.getApplicationContext(), sMessage, Toast.LENGTH_LONG);
					msg.show();
				}
			};
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(toast);
			} else {
				Utils.runOnUiThread(toast);
			}
		}
	}

	public static void showNotification(@NonNull final Context context, final int nId, final CharSequence sTitle, final CharSequence sDescription, final int iIcon)
	{
		showNotification( context, null, nId, sTitle, sDescription, iIcon);
	}

	public static void showNotification(@NonNull final Context context, @Nullable String channel, final int nId, final CharSequence sTitle, final CharSequence sDescription, final int iIcon)
	{
		Context applicationContext = context.getApplicationContext();
		NotificationManager notMgr = (NotificationManager)getService( applicationContext, Context.NOTIFICATION_SERVICE);

		// A channel is used only if it is one of the two names addNotificationChannelsIfNeeded
		// recognises; otherwise the builder has no channel, which Android 8+ drops for apps
		// targeting 26 or higher.
		String channelTmp = addNotificationChannelsIfNeeded( applicationContext, channel );

		NotificationCompat.Builder nBuilder;
		if( TextUtils.isEmpty( channelTmp ) ) {
			nBuilder = new NotificationCompat.Builder( applicationContext );
		} else {
			nBuilder = new NotificationCompat.Builder( applicationContext, channelTmp );
		}

		nBuilder.setSmallIcon( iIcon );
		nBuilder.setContentText( sDescription );
		nBuilder.setContentTitle( sTitle );
		nBuilder.setAutoCancel(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// Maximum priority affects pre-channel versions; on 8+ the channel importance applies.
			nBuilder.setPriority( NotificationCompat.PRIORITY_MAX);
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// White light, 1,000 ms on and 1,000 ms off.
			nBuilder.setLights(0xffffffff, 1000, 1000);
		}

		nBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText( sDescription ) );

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, which
		// is the notification id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast( applicationContext, nId, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT );
		nBuilder.setContentIntent( pendingIntent );
		// Posting with an existing id replaces that notification instead of adding another.
		notMgr.notify( nId, nBuilder.build() );
	}

	@Nullable
	public static String addNotificationChannelsIfNeeded( @NonNull Context context, @Nullable String nameChannel )
	{
		// An empty name gives null; below API 26 every name gives null, so callers build without a
		// channel.
		if( TextUtils.isEmpty( nameChannel ) )
			return null;

		NotificationManager notificationManager = (NotificationManager)getService( context, Context.NOTIFICATION_SERVICE );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// Only the two exact names are recognised, and each channel is created once, when
			// getNotificationChannel finds none.
			if( nameChannel.compareTo( "XOneAndroidFrameworkHighPriority" ) == 0 ) {
				//check if we need to create it
				NotificationChannel channel = notificationManager.getNotificationChannel( "XOneAndroidFrameworkHighPriority" );
				if( null == channel ) {
					channel = new NotificationChannel( "XOneAndroidFrameworkHighPriority", "XOneAndroidFramework high priority channel", NotificationManager.IMPORTANCE_HIGH );
					channel.enableLights( true );
					channel.enableVibration( true );
					channel.setLightColor( Color.GREEN );
					notificationManager.createNotificationChannel( channel );
				}
				return nameChannel;
			} else if( nameChannel.compareTo( "XOneAndroidFrameworkLowPriority" ) == 0 ) {
				NotificationChannel channel = notificationManager.getNotificationChannel( "XOneAndroidFrameworkLowPriority" );
				if( null == channel ) {
					channel = new NotificationChannel( "XOneAndroidFrameworkLowPriority", "XOneAndroidFramework low priority channel", NotificationManager.IMPORTANCE_LOW );
					channel.enableLights( true );
					channel.enableVibration( true );
					channel.setLightColor( Color.GREEN );
					// Clearing the sound makes the low-priority channel silent.
					channel.setSound(null, null);
					notificationManager.createNotificationChannel( channel );
				}
				return nameChannel;
			}
			// Unknown names are logged and null is returned.
			DebugLog("XoneAndroidFramework", "Cannot add notification channel " + nameChannel + ", it is not defined, ignoring." );
		}

		return null;
	}

	public static void dismissNotification(@NonNull Context context, int id) {
		NotificationManager notificationManager = (NotificationManager)getService( context, Context.NOTIFICATION_SERVICE );
		notificationManager.cancel( id );
	}

	public static boolean isDeviceRooted(@NonNull Context context) {
		String buildTags = android.os.Build.TAGS;
		// Returns true at the first sign: test-keys in build tags, one of two package names
		// installed, or a su-style binary at one of the fixed paths.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		if (isInstalled(context, "eu.chainfire.supersu")) return true;
		if (isInstalled(context, "com.noshufou.android.su")) return true;
		if ((new File("/system/app/Superuser.apk")).exists()) return true;
		if ((new File("/system/xbin/su")).exists()) return true;
		if ((new File("/system/sbin/su")).exists()) return true;
		if ((new File("/bin/su")).exists()) return true;
		if ((new File("/sbin/su")).exists()) return true;
		return false;
	}

	public static boolean isIgnoringBatteryOptimizations( @NonNull Context context ) {
		context = context.getApplicationContext();
		return isIgnoringBatteryOptimizations( context, context.getPackageName() );
	}

	public static boolean isIgnoringBatteryOptimizations( @NonNull Context context, @NonNull String sPackageName ) {
		context = context.getApplicationContext();
		boolean flgIgnoringBattery = true;
		// Below API 23 there is no battery optimization, so true is returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			PowerManager powerManager = getPowerManager( context );
			// TODO: Revisar si cuando la app esta dentro de la whiteList, realmente, escapa al ignoreBatreryOptimization
			flgIgnoringBattery = powerManager.isIgnoringBatteryOptimizations( sPackageName );
		}
		return flgIgnoringBattery;
	}

	@NonNull
	public static String getInputStreamChecksum( InputStream inputStream ) throws IOException {
		// Defaults to Adler-32.
		return getInputStreamChecksum( inputStream, "adler32" );
	}

	@NonNull
	public static String getInputStreamChecksum( @NonNull InputStream inputStream, @NonNull String TypeCheck ) throws IOException {
		CheckedInputStream check = null;
		byte[] buf = new byte[128];
		long lngCheck = 0L;
		try {
			Checksum checksum;
			// "adler32" selects Adler-32; any other name, including unknown ones, gives CRC-32.
			if ( TypeCheck.compareTo( "adler32" ) == 0) {
				checksum = new Adler32();
			} else if (TypeCheck.compareTo( "crc32" ) == 0) {
				checksum = new CRC32();
			} else {
				checksum = new CRC32();
			}
			check = new CheckedInputStream( inputStream, checksum );
			// Reads to the end in 128-byte chunks and closes the stream, so the caller gives up
			// ownership; the result is the decimal checksum, e.g. an empty stream gives "1" with
			// Adler-32 and "0" with CRC-32.
			while(check.read(buf) >= 0) {}
			lngCheck = check.getChecksum().getValue();
		} finally {
			closeSafely( check );
		}
		return String.valueOf(lngCheck);
	}

	@NonNull
	public static String getFileChecksum( @NonNull File fileOrigin ) throws IOException, NoSuchAlgorithmException {
		return getFileChecksum( fileOrigin, "adler32" );
	}

	@TargetApi( android.os.Build.VERSION_CODES.FROYO )
	@NonNull
	public static String getFileChecksum( @NonNull File fileOrigin, @Nullable String TypeCheck ) throws IOException, NoSuchAlgorithmException {
		// An empty type means CRC-32 here, unlike the one-argument overload which uses Adler-32.
		String TypeCheckTmp = TextUtils.isEmpty( TypeCheck ) ? "crc32" : TypeCheck;

		// Only these exact lowercase names take the digest path; "sha2" is the SHA-256 digest, the
		// others are upper-cased to the names MessageDigest knows.
		if( TypeCheckTmp.equals( "sha1" )
				|| TypeCheckTmp.equals( "sha2" )
				|| TypeCheckTmp.equals( "sha256" )
				|| TypeCheckTmp.equals( "sha512" )) {
			MessageDigest md;
			md = MessageDigest.getInstance(TypeCheckTmp.equals( "sha2" ) ? "SHA-256" : TypeCheckTmp.toUpperCase(Locale.US));
			//get the bytes
			md.update(getFileBytes(fileOrigin));

			byte[] btmSHA = md.digest();

			// Digests are returned as Base64 without line breaks, unlike the decimal strings of
			// the checksum path.
			return Base64.encodeToString(btmSHA, Base64.NO_WRAP);
		} else {
			FileInputStream fDatabase = null;
			try {
				fDatabase = new FileInputStream(fileOrigin);
				return getInputStreamChecksum(fDatabase, TypeCheckTmp);
			} finally {
				closeSafely(fDatabase);
			}
		}
	}

	@TargetApi( android.os.Build.VERSION_CODES.FROYO )
	@NonNull
	public static String getSha1FileChecksum( @NonNull File file ) throws NoSuchAlgorithmException, IOException  {
		// Same as getFileChecksum with "sha1": Base64 of the SHA-1 digest.
		return getFileChecksum( file, "sha1" );
	}


	@NonNull
	public static byte[] getFileBytes(@NonNull File fileOrigin) throws IOException {
		FileInputStream fin = null;
		ByteArrayOutputStream bos = null;

		try {
			// Loads the whole file into a byte array.
			fin = new FileInputStream(fileOrigin);
			bos = new ByteArrayOutputStream();
			copy(fin, bos);
			return bos.toByteArray();
		} finally {
			closeSafely( fin, bos );
		}
	}

	public static long copy(InputStream input, OutputStream output)  throws IOException {
		// Returns -1 when more than 2,147,483,647 bytes were copied; everything is still copied.
		long count = copyLarge(input, output);
		if (count > 2147483647L) {
			count = -1L;
		}
		return count;
	}

	public static long copyLarge(@NonNull InputStream input, @NonNull OutputStream output) throws IOException {
		// Neither stream is closed or flushed here; callers own both.
		byte[] buffer = new byte[4096];
		long count = 0L;
		int n = 0;
		while ( -1 != ( n = input.read( buffer ) )) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void copyRawResource(@NonNull Context context, @RawRes int resourceId, @NonNull File destination) throws IOException {
		// Annotations are not checked at runtime, so null is tested explicitly.
		if (context == null)
			throw new IllegalArgumentException("Null context object");

		Resources res = context.getApplicationContext().getResources();
		copyRawResource( res, resourceId, destination );
	}

	public static void copyRawResource(@NonNull Resources resources, @RawRes int resourceId, @NonNull File destination) throws IOException {
		if (resources == null)
			throw new IllegalArgumentException("Null resources object");

		if (null == destination)
			throw new IllegalArgumentException("Empty target parameter");

		InputStream in = null;
		OutputStream out = null;

		try {
			in = resources.openRawResource( resourceId );
			out = new FileOutputStream( destination );
			copyLarge( in, out );
		} finally {
			// The output is closed before the input.
			Utils.closeSafely( out, in );
		}
	}

	public static void inspectList(@Nullable List<?> data) {
		if( data == null || data.size() == 0 ) {
			DebugLog("XoneAndroidFramework", "inspectList(): List is empty");
		} else {
			int nSize = data.size();
			for( int i = 0; i < nSize; i++ ) {
				Object dataTmp = data.get( i );
				// Null elements print as an empty value.
				if (dataTmp == null )
					dataTmp ="";
				DebugLog("XoneAndroidFramework", "Item: " + i + " Value: " + dataTmp.toString() );
			}
		}
	}

	public static void inspectIntent( @NonNull String TAG, @Nullable Intent intent ) {
		DebugLog( TAG, inspectIntentInternal( intent ) );
	}

	public static void inspectBundle( @NonNull String TAG, @Nullable Bundle bundle ) {
		DebugLog( TAG, inspectBundleInternal( bundle ) );
	}

	/**
	 * Flags first, then extras, appended without a separator between them.
	 */
	@CheckResult
	@NonNull
	private static StringBuilder inspectIntentInternal(@Nullable Intent intent) {
		StringBuilder stringBuilder = new StringBuilder();

		if (null == intent)
			return stringBuilder.append("inspectIntent(): intent == null");

		StringBuilder stringBuilderFlags = inspectIntentFlagsInternal(intent);
		StringBuilder stringBuilderBundle = inspectBundleInternal(intent.getExtras());

		return stringBuilder.append(stringBuilderFlags).append(stringBuilderBundle);
	}

	@CheckResult
	@NonNull
	private static StringBuilder inspectIntentFlagsInternal(@Nullable Intent intent) {
		StringBuilder stringBuilder = new StringBuilder();

		if (null == intent)
			return stringBuilder.append("inspectIntentFlags(): intent == null");

		// Reads every FLAG_ACTIVITY_ constant reflectively and lists those whose bits are all set;
		// constants sharing a value are both listed.
		List<Field> flags = WrapReflection.SafeGetFields(Intent.class);
		ArrayList<Field> options = new ArrayList<>();
		for (Field currentFlag : flags) {
			if (currentFlag.getName().startsWith("FLAG_ACTIVITY_"))
				options.add(currentFlag);
		}

		int nIntentFlags = intent.getFlags();
		int iValue;
		for (Field currentFlag : options) {
			iValue = (Integer) WrapReflection.SafeStaticInvokeGetField(currentFlag);
			if ((nIntentFlags & iValue) == iValue)
				appendNewFlag(stringBuilder, currentFlag.getName());
		}

		if (stringBuilder.length() <= 0)
			stringBuilder.append("No flags were set on this intent");

		return stringBuilder;
	}

	private static void appendNewFlag(@NonNull StringBuilder stringBuilder, @Nullable String sFlagDescription) {
		// Starts a new line before every entry except the first.
		if (stringBuilder.length() != 0)
			stringBuilder.append("\n");

		stringBuilder.append(sFlagDescription);
	}

	@CheckResult
	@NonNull
	private static StringBuilder inspectBundleInternal(@Nullable Bundle data) {
		StringBuilder stringBuilder = new StringBuilder();

		if (data == null) {
			return stringBuilder.append("No extras found for this bundle");
		} else {
			// Each key is written on its own line as type, key and value.
			Set<String> keys = data.keySet();
			if ((keys == null || keys.size() <= 0))
				return stringBuilder.append("Bundle is empty");

			for (String key : keys) {
				Object dataTmp = data.get(key);
				String sType = "";
				if (dataTmp != null)
					sType = dataTmp.getClass().getCanonicalName();
				StringBuilder sb = new StringBuilder();
				sb.append("Extra ").
						append(TextUtils.isEmpty(sType) ? "" : sType).
						append(' ').
						append(key).
						append(" -> ");
				if (dataTmp == null) {
					sb.append("null");
				} else if (dataTmp.getClass().isArray()) {
					// Byte arrays are decoded with the default charset; object arrays are joined
					// with a trailing comma, e.g. "a,b,".
					if (dataTmp instanceof byte[]) {
						sb.append(new String((byte[]) dataTmp));
					} else {
						Object[] sArray = (Object[]) dataTmp;
						for (Object aSArray : sArray) {
							sb.append(aSArray).append(',');
						}
					}
				} else if (dataTmp instanceof Intent) {
					// Nested intents and bundles recurse, so their contents follow on the same
					// entry.
					StringBuilder stringBuilderInternalData = inspectIntentInternal((Intent) dataTmp);
					sb.append("Child intent values: ").append(stringBuilderInternalData);
				} else if (dataTmp instanceof Bundle) {
					StringBuilder stringBuilderInternalData = inspectBundleInternal((Bundle) dataTmp);
					sb.append("Child bundle values: ").append(stringBuilderInternalData);
				} else {
					sb.append(dataTmp);
				}
				stringBuilder.append('\n').append(sb);
			}
		}

		return stringBuilder;
	}

	public static void inspectMap( @Nullable Map<?, ?> data ) {
		// One log line per entry, built like the bundle dump but without recursion.
		if( data == null || data.size() <= 0 ) {
			DebugLog("XoneAndroidFramework", "No data found for this map");
		} else {
			Set<?> keysData = data.keySet();
			for ( Object keyTmp: keysData ) {
				Object dataTmp = data.get( keyTmp );
				String sType = "";
				if( dataTmp != null )
					sType = dataTmp.getClass().getCanonicalName();
				StringBuilder sb = new StringBuilder();
				sb.append( "Extra " ).
						append( TextUtils.isEmpty( sType ) ? "" : sType ).
						append( ' ' ).
						append( keyTmp ).
						append( " -> " );
				if ( dataTmp == null ) {
					sb.append( "null" );
				} else if ( dataTmp.getClass().isArray() ) {
					if( dataTmp instanceof byte[] ) {
						sb.append( new String( (byte[]) dataTmp ) );
					} else {
						Object[] sArray = (Object[]) dataTmp;
						for (Object aSArray : sArray) {
							sb.append(aSArray).append(',');
						}
					}
				} else {
					sb.append( dataTmp );
				}
				DebugLog( "XoneAndroidFramework", sb );
			}
		}
	}

	public static void inspectViewHierarchyTagsOnParents( @Nullable ViewParent vw ) {
		String TAG = "inspectViewHierarchyTags";
		if( vw == null ) {
			DebugLog( TAG, "Cima de la jerarquía de views alcanzada." );
			return;
		}
		try {
			// getTag is called reflectively because ViewParent does not declare it; parents
			// lacking it are logged.
			Object oTag = vw.getClass().getMethod( "getTag" ).invoke( vw );
			if( oTag == null) {
				DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " Tag: null" );
			} else {
				DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " Tag: " + oTag.toString() );
			}
		} catch ( NoSuchMethodException e ) {
			DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " sin método getTag()" );
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Subir nivel
		inspectViewHierarchyTagsOnParents( vw.getParent() );
	}

    public static void inspectViewHierarchyTagsOnChildren(@Nullable final View vchild,
                                                          final boolean recursive) {
        if (vchild == null) return;

        // Views without getChildCount count as having no children, and a failed call ends
        // inspection.
        final Method getChildCount = WrapReflection.SafeGetMethod(vchild.getClass(), "getChildCount");
        int iChildCount;

        if (getChildCount == null) {
            iChildCount = 0;
        } else {
            final Object result = WrapReflection.SafeInvoke(vchild, getChildCount);

            if (result == null) return;
            else iChildCount = (int) result;
        }

        if (iChildCount == 0) return;

        final Method getChildAt = WrapReflection.SafeGetMethod(vchild.getClass(), "getChildAt",
                new Class[]{int.class});

        if (getChildAt == null) {
            DebugLog("inspectViewHierarchyTags", "Objeto " + vchild.getClass().getSimpleName() +
                    " sin metodo getChildAt()");

            return;
        }

        View view;
        for (int i = 0; i < iChildCount; i++) {
            view = (View) WrapReflection.SafeInvoke(vchild, getChildAt, i);
            if (view == null) continue;

            final Method getTag = WrapReflection.SafeGetMethod(view, "getTag");

            if (getTag == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " sin metodo getTag()");

                continue;
            }

            final Object oTag = WrapReflection.SafeInvoke(view, getTag);

            if (oTag == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " Tag: null");

            } else {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " Tag: " + oTag.toString());
            }
            // Recurses depth-first into each child when asked.
            if (recursive) inspectViewHierarchyTagsOnChildren(view, true);
        }
    }

    public static void inspectHeaderFields(@Nullable URLConnection urlConnection) {
        if (urlConnection == null) {
            DebugLog("XoneAndroidFramework", "inspectHeaderFields(): Empty urlConnection parameter");
            return;
        }

        // getHeaderFields connects if needed; HttpURLConnection stores the status line under a
        // null key, logged as "null".
        final Map<String, List<String>> mapFields = urlConnection.getHeaderFields();
        List<String> lstValues;

        for (final String key : mapFields.keySet()) {

            lstValues = mapFields.get(key);

            if (lstValues == null) {
                DebugLog("XoneAndroidFramework", "Header field: " + key + " Value: Empty");
            } else {

                for (final String strValue : lstValues) {
                    DebugLog("XoneAndroidFramework", "Header field: " + key + " Value: " + strValue);
                }
            }
        }
    }

    public static void inspectAttributeSet(@Nullable AttributeSet attrSet) {
        if (attrSet == null) {
            DebugLog("XoneAndroidFramework", "inspectAttributeSet(): attributeSet == null");
            return;
        }

        final int attrCount = attrSet.getAttributeCount();

        if (attrCount <= 0) {
            DebugLog("XoneAndroidFramework", "inspectAttributeSet(): attributeSet.getAttributeCount()" +
                    " == 0");
            return;
        }

        final StringBuilder sbAttributes = new StringBuilder();

        for (int i = 0; i < attrCount; ++i) {
            sbAttributes.append('\n');


            // Namespaces are included only on newer platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final String strNamespace = attrSet.getAttributeNamespace(i);

                sbAttributes.append("Namespace: ");

                if (!TextUtils.isEmpty(strNamespace)) sbAttributes.append(strNamespace);
                else sbAttributes.append("null");
            }

            sbAttributes.append(" Attribute: ");

            final String strName = attrSet.getAttributeName(i);

            if (!TextUtils.isEmpty(strName)) sbAttributes.append(strName);
            else sbAttributes.append("null");

            sbAttributes.append(" Value: ");

            final String strValue = attrSet.getAttributeValue(i);

            if (!TextUtils.isEmpty(strValue)) sbAttributes.append(strValue);
            else sbAttributes.append("null");

        }

        DebugLog("XoneAndroidFramework", sbAttributes);
    }

    public static boolean isDebuggable(@NonNull final Context context) {
        // True for a debuggable manifest flag, or when the compilation flavor is
        // "playStoreDeveloper".
        if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
            return true;
        } else {

            final String compilationName = getCompilationFlavor();

            return (!TextUtils.isEmpty(compilationName) &&
                    compilationName.equals("playStoreDeveloper"));
        }
    }

    public static boolean isDebuggable() {
        // Relies on setBuildType and setCompilationFlavor having run; before that both are "" and
        // the result is false.
        if (getBuildType().equals("debug")) {
            return true;
        } else {
            final String compilationName = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationName)) {
                return compilationName.equals("playStoreDeveloper");
            } else return false;
        }
    }

    @NonNull
    public static String getFrameworkPackageName(@NonNull final Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Retrieves the class name for the given entry point suffix.
     *
     * @param context              Context instance
     * @param frameworkPackageName Package whose activities are searched
     * @param entryPointSuffix     Entry point class suffix
     * @param getActivitiesFilter  Filter used by PackageManager
     * @return The entry point class name (fully qualified)
     * @throws PackageManager.NameNotFoundException If the package is not found
     * @throws NullPointerException                 If the class is not found
     */
    @NonNull
    public static String getFrameworkEntryPointClass(@NonNull final Context context,
                                                     final String frameworkPackageName,
                                                     final String entryPointSuffix,
                                                     final int getActivitiesFilter)
            throws PackageManager.NameNotFoundException {
        // The filter must include GET_ACTIVITIES, otherwise activities is null and length throws;
        // the first activity name ending with the suffix wins.
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        final ActivityInfo[] activityInfo = packageManager.getPackageInfo(frameworkPackageName, getActivitiesFilter).activities;

        if (activityInfo.length > 0) {
            for (final ActivityInfo tmpActivityInfo : activityInfo) {

                if (tmpActivityInfo.name.endsWith(entryPointSuffix))
                    return tmpActivityInfo.name;
            }
        }
        throw new NullPointerException("Cannot find framework entry point class");
    }

    public static String getFrameworkDataDir(@NonNull final Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static boolean startReplicator(@NonNull final Context context,
                                          final String strSource,
                                          final String strAction,
                                          final Bundle bundle) {
        if (clsReplicatorService == null) {

            // Class.forName-style lookup, cached once found.
            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
            if (clsReplicatorService == null) return false;
        }

        final Context localContext = context.getApplicationContext();
        // An empty source becomes "Framework".
        final String strValidSource = TextUtils.isEmpty(strSource) ? "Framework" : strSource;
        final Intent intentReplicator = new Intent();

        intentReplicator.setClass(localContext, clsReplicatorService);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", strValidSource);

        if (bundle != null) {
            intentReplicator.putExtra("com.pelvera.android.replicator.params", bundle);
        }

        if (!TextUtils.isEmpty(strAction)) {
            intentReplicator.setAction(strAction);
        }
        try {
            // Returns whether the service resolved; startService throws IllegalStateException when
            // a background app starts a service on Android 8+.
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            // Retries as a foreground service when both target and device are 26+, marking it with
            // "isForegroundService"; the service must call startForeground in time or the system
            // stops it.
            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    /**
     * Addresses the service by package and class name, without the reflective class lookup.
     */
    public static boolean startReplicator(@NonNull final Context context,
                                          final String frameworkPackageName,
                                          final String frameworkEntryPointClass,
                                          final String strSource,
                                          final String strAction,
                                          final Bundle bundle) {
        final Context localContext = context.getApplicationContext();
        final String strValidSource = TextUtils.isEmpty(strSource) ? "Framework" : strSource;
        final Intent intentReplicator = new Intent();

        intentReplicator.setClassName(frameworkPackageName, frameworkEntryPointClass);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", strValidSource);

        if (bundle != null) {
            intentReplicator.putExtra("com.pelvera.android.replicator.params", bundle);
        }

        if (!TextUtils.isEmpty(strAction)) {
            intentReplicator.setAction(strAction);
        }
        try {
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    /**
     * Stops by starting the service with the stop action, using the same foreground retry.
     */
    public static boolean stopReplicator(@NonNull final Context context) {
        if (clsReplicatorService == null) {

            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
            if (clsReplicatorService == null) return false;
        }

        final Context localContext = context.getApplicationContext();
        final Intent intentReplicator = new Intent();

        intentReplicator.setClass(localContext, clsReplicatorService);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", "Framework");
        intentReplicator.setAction("com.pelvera.android.framework.replica.stop");

        try {
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    public static void unbindDrawables(View view) {
        // Clears background drawable callbacks recursively; other drawables, such as image
        // contents, are not touched.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {

            final ViewGroup vgroup = (ViewGroup) view;

            for (int i = 0, count = vgroup.getChildCount(); i < count; i++) {
                unbindDrawables(vgroup.getChildAt(i));
            }
            try {
                vgroup.removeAllViews();
            } catch (final UnsupportedOperationException ignored) {
                //Al intentar limpiar un AdapterView puede dar esta excepcion.
            }
        }
    }

    public static boolean isGzipStream(@NonNull final byte[] bytes) {
        // Combines the first two bytes little-endian: 0x1f and 0x8b give 0x8b1f,
        // GZIPInputStream.GZIP_MAGIC; the mask drops sign extension, and fewer than two bytes
        // throws.
        final int iHead = ((int) bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
        return GZIPInputStream.GZIP_MAGIC == iHead;
    }

    public static boolean isZippedFile(@NonNull final File file) {
        // readInt is big-endian, so the file must begin with bytes 50 4B 03 04; archives starting
        // with another record, such as an empty archive, read as not zipped.
        final int iMagicZipFileNumber = 0x504b0304;

        try {
            if (file.isDirectory())
                return false;

            if (!file.canRead())
                return false;

            // Files shorter than four bytes cannot hold the header.
            if (file.length() < 4L)
                return false;

            boolean bIsZipped = false;

            try (
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    DataInputStream dis = new DataInputStream(bis)
            ) {
                bIsZipped =
                        dis.readInt() == iMagicZipFileNumber;
            }
            return bIsZipped;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void zipFile(@NonNull final File target) throws IOException {
        final String strParentTarget = target.getAbsolutePath();
        // Writes next to the file, e.g. "log.txt" becomes "log.txt.zip"; the target must be a
        // regular file.
        final String strDestFile = strParentTarget + ".zip";

        zipFiles(new File(strDestFile), target);
    }

    public static void zipFiles(@NonNull final File dest,
                                @NonNull final ArrayList<File> files) throws IOException {
        zipFiles(dest, files.toArray(new File[0]));
    }

    public static void zipFiles(@NonNull final File dest,
                                @NonNull final File... files) throws IOException {
        // Entries are named by file name only, so two files with the same name in different
        // folders fail with a duplicate-entry ZipException.
        if (files == null || files.length <= 0) {
            throw new IllegalArgumentException("zipFiles(): No files to compress");
        }

        // 3,145,728 bytes is 3 MiB of copy buffer.
        final int BUFFER = 3145728;
        final byte[] buffer = new byte[BUFFER];
        ZipOutputStream zipOutputStream = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dest);
            zipOutputStream = new ZipOutputStream(fos);

            for (File file : files) {
                if ((!file.exists()) || (!file.isFile()))
                    throw new FileNotFoundException("zipFiles(): File " + file.getAbsolutePath() +
                            " not found");

                ZipEntry zipEntry = new ZipEntry(file.getName());

                zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
                // putNextEntry closes the previous entry; the last one is closed in the finally
                // block.
                zipOutputStream.putNextEntry(zipEntry);

                FileInputStream in = new FileInputStream(file.getAbsolutePath());
                try {
                    int numRead;

                    while ((numRead = in.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, numRead);
                    }
                } finally {
                    closeSafely(in);
                }
            }
        } finally {
            // The open entry is closed before the stream; a failure leaves a partial archive.
            closeZipOutputStreamEntrySafely(zipOutputStream);
            closeSafely(zipOutputStream, fos);
        }
    }

    public static int zipDirectory(@NonNull String srcDir, @NonNull String destFile) {
        return zipDirectory(new File(srcDir), new File(destFile));
    }

    public static int zipDirectory(@NonNull final File srcDir,
                                   @NonNull final File destFile) {
        // 0 means success and -1 failure; errors are printed and a partial archive may remain.
        int result = 0;
        ZipOutputStream zipObjStream = null;
        FileOutputStream streamFile = null;

        try {
            streamFile = new FileOutputStream(destFile);

            zipObjStream = new ZipOutputStream(streamFile);
            zipObjStream.setLevel(Deflater.BEST_COMPRESSION);

            // Entries are named relative to the source folder; the root folder has no entry of its
            // own.
            addFolder(zipObjStream, srcDir.getAbsolutePath(), srcDir.getAbsolutePath());
        } catch (final Exception ex) {
            result = -1;
            ex.printStackTrace();
        } finally {
            closeSafely(zipObjStream, streamFile);
        }

        return result;
    }

    public static void unzipFile(File zipFile) throws IOException {
        unzipFile(zipFile, null);
    }

    public static void unzipFile(@NonNull final File zipFile,
                                 @Nullable final File destFolder) throws IOException {
        if (zipFile == null) throw new NullPointerException("unzipFile(): Empty file parameter");

        // The zip must be a regular file with a ZIP signature, checked through isZippedFile.
        if (!zipFile.isFile())
            throw new FileNotFoundException("unzipFile(): File " + zipFile.getAbsolutePath() +
                    " not found");

        if (!Utils.isZippedFile(zipFile))
            throw new IOException("unzipFile(): File " + zipFile.getAbsolutePath() +
                    " is not zipped");


        byte[] buffer = new byte[1024];

        // The zip's own folder is created if missing, even when another destination is given.
        File folder = zipFile.getParentFile();

        if ((folder != null) && (!folder.exists()) && (!folder.mkdirs())) {
            throw new IOException("unzipFile(): Cannot create parent directory " +
                    folder.getAbsolutePath());
        }

        if (destFolder == null) {
            folder = zipFile.getParentFile();
        } else {
            folder = destFolder;
        }

        // The prefix ends with a separator, so a base "/data/out" does not accept
        // "/data/outside/x".
        final String strBasePath = (folder == null ? new File("") : folder).getCanonicalPath();
        final String strBasePrefix = strBasePath.endsWith(File.separator) ? strBasePath :
                strBasePath + File.separator;

        try (FileInputStream fis = new FileInputStream(zipFile)) {

            try (ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry ze = zis.getNextEntry();

                while (ze != null) {

                    String fileName = ze.getName();

                    if (File.separatorChar == '/') {

                        // Backslash separators are converted on '/' systems so entries from other
                        // platforms unpack into folders.
                        fileName = fileName.replace('\\', '/');
                    }

                    File newFile = new File(folder, fileName);

                    // Entries must stay inside the destination folder
                    final String strEntryPath = newFile.getCanonicalPath();
                    // Entries must resolve to the base folder itself or beneath it; "../x" throws
                    // before any write.
                    if (!strEntryPath.equals(strBasePath) && !strEntryPath.startsWith(strBasePrefix)) {
                        throw new IOException("unzipFile(): Entry " + fileName +
                                " is outside the destination directory");
                    }

                    File parent = newFile.getParentFile();

                    if ((parent != null) && (!parent.exists()) && (!parent.mkdirs())) {
                        throw new IOException("unzipFile(): Cannot create parent directory " +
                                parent.getAbsolutePath());
                    }

                    if (ze.isDirectory()) {

                        if ((!newFile.exists()) && (!newFile.mkdirs())) {
                            throw new IOException("unzipFile(): Cannot create directory " +
                                    newFile.getAbsolutePath());
                        }

                        ze = zis.getNextEntry();
                        continue;
                    }

                    // Existing files are overwritten.
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    ze = zis.getNextEntry();
                }

                zis.closeEntry();
            }
        }
    }

    private static void addFolder(final ZipOutputStream zipObjStream,
                                  final String srcFile,
                                  final String parentDir) throws java.io.IOException {
        // Missing paths are skipped.
        final File fileSource = new File(srcFile);

        if (!fileSource.exists()) return;

        if (fileSource.isDirectory()) {

            if ((!srcFile.equalsIgnoreCase(parentDir))) {
                // Directory entries end with File.separatorChar; on Android that is "/".
                String relativeFileName = srcFile.substring(parentDir.length() + 1) + File.separatorChar;
                ZipEntry zendtryDir = new ZipEntry(relativeFileName);

                zipObjStream.putNextEntry(zendtryDir);
            }

            final File subFiles[] = fileSource.listFiles();

            if (subFiles != null) {
                for (File subFile : subFiles) {
                    addFolder(zipObjStream, subFile.getAbsolutePath(), parentDir);
                }
            }
        } else {
            // Strips the root folder and its separator, so "/src/a/b.txt" under "/src" becomes
            // "a/b.txt".
            String relativeFileName = srcFile.substring(parentDir.length() + 1);

            ZipEntry zipEntry = new ZipEntry(relativeFileName);
            zipObjStream.putNextEntry(zipEntry);

            try (FileInputStream fin = new FileInputStream(srcFile)) {
                int len;
                final byte[] buffer = new byte[1024];

                while ((len = fin.read(buffer)) > 0) {
                    zipObjStream.write(buffer, 0, len);
                }
            }
            zipObjStream.closeEntry();
        }
    }

    public static void showToastWithDuration(final Toast toast, final long duration) {
        // Zero or negative duration becomes 9,000 ms.
        final long toastTimeout = (duration <= 0) ? 9000 : duration;
        final Runnable showToast = new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        };

        Utils.runOnUiThread(showToast);
        // Re-shows the toast every second; CountDownTimer needs a Looper on the calling thread,
        // such as the main thread.
        new CountDownTimer(toastTimeout, 1000) {
            public void onTick(long millisUntilFinished) {
                Utils.runOnUiThread(showToast);
            }

            public void onFinish() {
                Utils.runOnUiThread(showToast);
            }
        }.start();
    }

    @SuppressLint("ShowToast")
    public static void showToastWithDuration(Context context, int resId, long duration) {
        showToastWithDuration(Toast.makeText(context, resId, Toast.LENGTH_SHORT), duration);
    }

    @SuppressLint("ShowToast")
    public static void showToastWithDuration(Context context, CharSequence text, long duration) {
        showToastWithDuration(Toast.makeText(context, text, Toast.LENGTH_SHORT), duration);
    }

    @NonNull
    public static String getRandomAlphabeticString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // A new Random per character; length 0 gives "", a negative length throws
            // NegativeArraySizeException.
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(new Random().nextInt(26)));
        }
        return sb.toString();
    }

    public static void closeSafely(Closeable closeable) {

        // Null is ignored and close errors are printed, not thrown.
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeSafely(Closeable... closeables) {
        if (closeables == null)
            return;

        if (closeables.length <= 0)
            return;

        // Closes in the given order, so wrappers should come before their streams; each slot is
        // set to null afterwards, changing an explicitly passed array.
        for (int iPosition = 0; iPosition < closeables.length; iPosition++) {
            try {
                if (closeables[iPosition] == null)
                    continue;

                closeables[iPosition].close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeables[iPosition] = null;
            }
        }
    }

    public static void closeEntrySafely(ZipOutputStream zipOutputStream) {
        if (zipOutputStream == null)
            return;

        try {
            // Closes only the current entry, leaving the zip stream open.
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized static methods share the Utils class lock, so a slow close blocks every other
     * synchronized helper.
     */
    public static synchronized void closeSafely(Handler handler) {
        if (handler == null)
            return;

        try {
            handler.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void closeSafely(Handler... handlers) {
        if (handlers == null)
            return;

        if (handlers.length <= 0)
            return;

        for (int iPosition = 0; iPosition < handlers.length; iPosition++) {
            try {
                if (handlers[iPosition] == null)
                    continue;

                handlers[iPosition].close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handlers[iPosition] = null;
            }
        }
    }

    public static synchronized void closeCursorSafely(@Nullable Cursor cursor) {
        if (cursor == null)
            return;

        try {
            // Exceptions are printed, not thrown.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close safely one or more cursors, if they aren't null
     */
    public static synchronized void closeCursorSafely(@Nullable Cursor... arrayCursor) {
        if (null == arrayCursor)
            return;

        if (arrayCursor.length <= 0)
            return;

        for (int i = 0; i < arrayCursor.length; i++) {
            try {
                if (null == arrayCursor[i])
                    continue;

                arrayCursor[i].close();
            } catch (Exception e) {
                //Ignore here, we try to close it, not worry if it does not work
                e.printStackTrace();
            }
            // The slot is cleared even when closing failed.
            arrayCursor[i] = null;
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(@Nullable SQLiteDatabase db) {
        if (null == db)
            return;

        try {
            db.close();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }


    public static synchronized void closeSQLiteDatabaseSafely(@Nullable SQLiteDatabase... arrayDb) {
        if (null == arrayDb)
            return;

        if (arrayDb.length <= 0)
            return;

        for (int i = 0; i < arrayDb.length; i++) {
            // Each element is closed and then cleared.
            closeSQLiteDatabaseSafely(arrayDb[i]);
            arrayDb[i] = null;
        }
    }

    public static synchronized void closeSocketSafely(@Nullable Socket socket) {
        if (null == socket)
            return;

        try {
            // Already closed sockets are skipped.
            if (!socket.isClosed())
                socket.close();

        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    public static synchronized void closeSocketSafely(@Nullable Socket... arraySocket) {
        if (null == arraySocket)
            return;

        if (arraySocket.length <= 0)
            return;

        for (int i = 0; i < arraySocket.length; i++) {
            closeSocketSafely(arraySocket[i]);
            arraySocket[i] = null;
        }
    }

    public static synchronized void closeServerSocketSafely(@Nullable ServerSocket... arraySocket) {
        if (null == arraySocket)
            return;

        // Null elements are ignored by the single-socket overload.
        for (ServerSocket serverSocket : arraySocket)
            closeServerSocketSafely(serverSocket);
    }

    public static synchronized void closeServerSocketSafely(@Nullable ServerSocket socket) {
        if (null == socket)
            return;

        try {
            socket.close();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    private static void closeZipOutputStreamEntrySafely(@Nullable ZipOutputStream stream) {
        if (null == stream)
            return;

        try {
            // Used by zipFiles before closing the stream.
            stream.closeEntry();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static void recycleBitmapSafely(@Nullable Bitmap... bitmaps) {
        if (null == bitmaps)
            return;

        // Already recycled or null bitmaps are skipped.
        for (Bitmap bitmap : bitmaps)
            recycleBitmapSafely(bitmap);
    }

    public static void recycleBitmapSafely(@Nullable Bitmap bitmap) {
        if (null == bitmap)
            return;

        try {
            // Recycled bitmaps return early because recycling twice is pointless.
            if (bitmap.isRecycled())
                return;

            bitmap.recycle();
        } catch (Exception e) {
            //Ignore here, we try to recycle it, not worry if we can't
            e.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(@Nullable HttpURLConnection httpUrlConnection) {
        if (null == httpUrlConnection)
            return;

        try {
            // Exceptions are printed, not thrown.
            httpUrlConnection.disconnect();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(@Nullable HttpURLConnection... arrayHttpUrlConnection) {
        if (null == arrayHttpUrlConnection)
            return;

        if (arrayHttpUrlConnection.length <= 0)
            return;

        for (int i = 0; i < arrayHttpUrlConnection.length; i++) {
            try {
                if (null == arrayHttpUrlConnection[i])
                    continue;

                arrayHttpUrlConnection[i].disconnect();
            } catch (Exception e) {
                //Ignore here, we try to close it, not worry if it does not work
                e.printStackTrace();
            }
            // The slot is cleared even after a failed disconnect.
            arrayHttpUrlConnection[i] = null;
        }
    }

    public static boolean isUiThread() {
        // A thread without a Looper is never the UI thread.
        Looper looper = Looper.myLooper();
        if (null == looper)
            return false;

        return looper.equals(Looper.getMainLooper());
    }

    public static void runOnUiThread(@NonNull final Runnable runnable, @Nullable Context context) {
        // Activities use runOnUiThread; other contexts use the main-looper handler.
        if (context instanceof Activity) {
            runOnUiThread(runnable, (Activity) context);
        } else {
            runOnUiThread(runnable);
        }
    }

    public static void runOnUiThread(@NonNull final Runnable runnable, @NonNull View view) {
        // Runs inline on the main thread; otherwise it is queued on the view, which waits until
        // the view is attached.
        if (isUiThread()) {
            runnable.run();
        } else {
            view.post(runnable);
        }
    }

    public static void runOnUiThread(@NonNull final Runnable runnable, @Nullable Activity activity) {
        // Destroyed or missing activities fall back to the main-looper handler so the runnable
        // still runs.
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        } else {
            runOnUiThread(runnable);
        }
    }

    public static boolean isActivityAlive(@Nullable Activity activity) {
        if (null == activity)
            return false;

        // Before API 17 isDestroyed does not exist, so the activity is assumed alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isDestroyed();
        } else {
            return true;
        }
    }

    public static void runOnUiThread(@NonNull final Runnable runnable) {
        // Runs inline on the main thread, ahead of messages already queued there.
        if (isUiThread()) {
            runnable.run();
        } else {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    public static void runOnUiThreadDelayed(@NonNull final Runnable runnable, long delayMilis) {
        // On the main thread the runnable runs immediately and the delay is ignored.
        if (isUiThread()) {
            runnable.run();
        } else {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.postDelayed(runnable, delayMilis);
        }
    }

    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable, @NonNull Activity activity) throws Exception {
        // On the UI thread the runnable runs inline and null is returned, not its result; its
        // exceptions propagate directly.
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        // StateRunnable records completion and any exception; the loop polls every 100 ms.
        StateRunnable r = new StateRunnable(runnable);
        activity.runOnUiThread(r);

        while (!r.isFinished())
            Thread.sleep(100);

        // An exception captured on the UI thread is rethrown here.
        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable, @NonNull View view) throws Exception {
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        StateRunnable r = new StateRunnable(runnable);
        // The view must be or become attached, otherwise the wait never ends.
        view.post(r);

        while (!r.isFinished())
            Thread.sleep(100);

        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable) throws Exception {
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        // Posts to the main looper, independent of any activity or view.
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

        StateRunnable r = new StateRunnable(runnable);
        mainHandler.post(r);

        while (!r.isFinished())
            Thread.sleep(100);

        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    @Nullable
    public static Context getApplicationContext() {
        // The cached context is returned once set.
        if (null != appContext)
            return appContext;

        try {
            // With a cached method but no cached context, getContext is invoked on every call
            // without storing its result.
            if (null != getApplicationContextMethod)
                return (Context) getApplicationContextMethod.invoke(null);

            if (null == cXoneApp)
                cXoneApp = Class.forName("com.pelvera.android.framework.xoneApp");

            // The static getContext method of the class is invoked with no receiver; any failure
            // is printed and null returned.
            getApplicationContextMethod = cXoneApp.getDeclaredMethod("getContext");
            appContext = (Context) getApplicationContextMethod.invoke(null);
            return Utils.appContext;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Given an event that occurs a target (Table, Wiget, ...) events can be throw any thread so
     * we must do it safe to avoid concurrent access problems. This method allow us to use
     * event->target as key for a map
     */
    @NonNull
    public static String generateEventKey(String target, String event) {
        // Example "grid" and "onclick" give "grid_$_onclick"; parts containing "_$_" can produce
        // equal keys.
        return target + "_$_" + event;
    }

    @NonNull
    public static String getOneFromMultipleValues(@Nullable String values) {
        // ";" is the default delimiter.
        return getOneFromMultipleValues(values, ";");
    }

    @NonNull
    public static String getOneFromMultipleValues(@Nullable String values, @Nullable String delimiter) {
        try {
            if (TextUtils.isEmpty(values))
                return "";

            if (TextUtils.isEmpty(delimiter))
                delimiter = ";";

            // The delimiter is a regular expression, so characters like "|" or "." must be
            // escaped; ";b" gives "" because the first element is empty.
            String[] src = values.split(delimiter);
            if (src.length == 0)
                return "";

            return src[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void doSignatureCheck(@NonNull Context context,
                                        @NonNull String signatureToCheck) {
        // Throws SecurityException on mismatch.
        if (!isSignatureValid(context, signatureToCheck))
            throw new SecurityException("Signature verification failed");
    }

    public static boolean isSignatureValid(@NonNull Context context,
                                           @NonNull String signatureToCheck) {
        return isSignatureValid(context.getPackageManager(), context.getPackageName(), signatureToCheck);
    }

    public static boolean isSignatureValid(@NonNull PackageManager pm,
                                           @NonNull String packageName,
                                           @NonNull String signatureToCheck) {
        // Signatures of the package named by signatureToCheck and of packageName are compared;
        // each of the first must appear in the second, and a mismatch throws instead of returning
        // false.
        ArrayList<String> originalSignature = getSignatureArray(pm, signatureToCheck);
        ArrayList<String> generatedSignature = getSignatureArray(pm, packageName);

        for (String o : originalSignature)
            if (!generatedSignature.contains(o))
                throw new SecurityException("Signature is invalid");

        return true;
    }

    @SuppressLint("PackageManagerGetSignatures")
    @NonNull
    public static ArrayList<String> getSignatureArray(@NonNull PackageManager pm,
                                                      @NonNull String packageName) {
        try {
            // GET_SIGNATURES; toChars yields the hex text of each encoded signature; a missing
            // package becomes a RuntimeException.
            Signature[] sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            ArrayList<String> retVal = new ArrayList<>(sigs.length);
            for (Signature sig : sigs)
                retVal.add(new String(sig.toChars()));

            return retVal;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void copyAssetFile(@NonNull AssetManager assetManager,
                                     @NonNull String source,
                                     @NonNull File destination) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assetManager.open(source);
            out = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);

            if (!destination.exists())
                throw new IOException("copyAssetFile(): Cannot copy file " + destination.getAbsolutePath());

            if (!destination.isFile())
                throw new IOException("copyAssetFile(): " + destination.getAbsolutePath() + " is not a file");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeSafely(out, in);
        }
    }

    @SuppressWarnings("unused")
    public static void showFlags(Intent intent) {
        try {
            Class c = Intent.class;
            // Lists every FLAG_ constant sharing any bit with the intent's flags, unlike
            // inspectIntentFlagsInternal which requires all bits; a reflection error stops the
            // loop.
            for (Field f : c.getDeclaredFields()) {
                String name = f.getName();
                if (name.startsWith("FLAG_")) {
                    int value = f.getInt(null);
                    if ((value & intent.getFlags()) != 0)
                        DebugLog("XoneAndroidFramework", "Flag name: " + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getThrowableStackTrace(ArrayList<Throwable> throwables) {
        String retVal = "";

        if (null != throwables && throwables.size() > 0) {
            StringWriter stringWriter = null;
            PrintWriter printWriter = null;

            try {
                stringWriter = new StringWriter();
                printWriter = new PrintWriter(stringWriter);
                // Each trace is followed by an extra newline.
                for (Throwable t : throwables) {
                    t.printStackTrace(printWriter);
                    printWriter.append('\n');
                }
                retVal = stringWriter.toString();
            } finally {
                closeSafely(printWriter, stringWriter);
            }
        }
        return retVal;
    }

    public static String getThrowableStackTrace(@NonNull Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;

        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            // Produces the standard printStackTrace text.
            e.printStackTrace(printWriter);
            return stringWriter.toString();
        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    public static String getThrowableFullStackTrace (@NonNull Throwable e) {
        if( null == e)
            return "";

        StringWriter sw = new StringWriter();
        sw.write('\n');

        // Writes the exception and each cause with every frame; causes with no frames are skipped
        // entirely.
        StackTraceElement[] stackArray = e.getStackTrace();
        if( null != stackArray && stackArray.length > 0 ) {
            sw.write(e.getClass() + ": " + e.getMessage());
            sw.write('\n');

            for( StackTraceElement se : stackArray ) {
                sw.write("    at " + se.getClassName()+"."+se.getMethodName()+"("+se.getFileName()+":"+se.getLineNumber()+")");
                sw.write('\n');
            }
        }

        Throwable t = e.getCause();
        while( null != t ) {
            stackArray = t.getStackTrace();
            if( null != stackArray && stackArray.length > 0 ) {
                sw.write("Caused by:");
                sw.write('\n');
                sw.write(t.getClass() + ": " + t.getMessage());
                sw.write('\n');

                for( StackTraceElement se : stackArray ) {
                    sw.write("    at " + se.getClassName()+"."+se.getMethodName()+"("+se.getFileName()+":"+se.getLineNumber()+")");
                    sw.write('\n');
                }
            }
            t = t.getCause();
        }
        return sw.toString();
    }

    public static void printFullStackTrace (@NonNull Throwable e) {
        if( null == e )
            return;

        // Writes the full trace to standard error.
        String stackTrace = getThrowableFullStackTrace(e);
        if( TextUtils.isEmpty(stackTrace))
            return;

        System.err.print(stackTrace);
    }

    public static String getThrowableMessage(@Nullable Throwable e) {
        if (null == e)
            return "";

        // Example: "IOException(): disk full"; without a message only the class simple name.
        String retVal = e.getClass().getSimpleName();
        String exMsg = e.getMessage();
        if (!TextUtils.isEmpty(exMsg))
            retVal += "(): " + exMsg;
        return retVal;
    }

    public static JSONObject getProcessRamSize(@NonNull Context context) throws JSONException {
        // Below API 16 only an "Error" entry is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new JSONObject().put("Error", "Android version not supported");
        }
        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfoArray = activityManager
                .getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        // Totals from Debug.MemoryInfo are in kilobytes.
        int PSS = memInfoArray[0].getTotalPss();
        int PRIV = memInfoArray[0].getTotalPrivateDirty();
        int SHARED = memInfoArray[0].getTotalSharedDirty();

        return new JSONObject()
                .put("PSS", PSS)
                .put("PRIV", PRIV)
                .put("SHARED", SHARED);
    }

    @NonNull
    public static JSONObject getProcessRamStack(Context context) throws JSONException {
        final JSONObject retVal = new JSONObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            retVal.put("Error", "Android version not supported");
            return retVal;
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);

        // getMemoryClass is in megabytes; TOTAL, USED and FREE are Runtime byte counts.
        long nativeHeapSize = activityManager.getMemoryClass();
        Debug.MemoryInfo[] memInfoArray = activityManager
                .getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        int PSS = memInfoArray[0].getTotalPss();
        int PRIV = memInfoArray[0].getTotalPrivateDirty();
        int SHARED = memInfoArray[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long freeMemory = runtime.freeMemory();

        retVal.put("TOTAL", maxMemory);
        retVal.put("MAX", nativeHeapSize);
        retVal.put("USED", usedMemory);
        retVal.put("FREE", freeMemory);

        return retVal;
    }

    @NonNull
    public static String formatMemoryResponse(Context context, String title) throws JSONException {
        JSONObject memoryMonitoring = getProcessRamStack(context);
        // Title, a header row, then a value row with 12-character right-aligned columns.
        return title + "\r\n" +
                String.format("%s%12s%12s", "MAX", "USED", "FREE") +
                "\r\n" +
                String.format("%s%12s%12s",
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "MAX")),  //max
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "USED")), //used
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "FREE"))  //free
                );
    }

    @NonNull
    public static String formatMemoryResponseSize(Context context, String title) throws JSONException {
        JSONObject memoryMonitoring = getProcessRamSize(context);
        // Same layout, with raw values and "0" for missing ones.
        return title + "\r\n" +
                String.format("%s%12s%12s", "PSS", "PRIV", "SHARED") +
                "\r\n" +
                String.format("%s%12s%12s",
                        JsonUtils.SafeGetString(memoryMonitoring, "PSS", "0"),
                        JsonUtils.SafeGetString(memoryMonitoring, "PRIV", "0"),
                        JsonUtils.SafeGetString(memoryMonitoring, "SHARED", "0")
                );
    }

    public static CharSequence SafeGetText(TextView view) {
        return SafeGetText(view, null);
    }

    public static CharSequence SafeGetText(TextView view, CharSequence defaultValue) {
        // A null view or empty text gives the default.
        if( null == view )
            return defaultValue;

        CharSequence value = view.getText();
        if(TextUtils.isEmpty(value))
            return defaultValue;

        return value;
    }

    public static void setCompilationFlavor( @NonNull  String flavor ) {
        // Read by getCompilationFlavor, isPlayStoreDeveloperVersion and isDebuggable.
        sCompilationFlavor = flavor;
    }

    @NonNull
    public static String getCompilationFlavor() {
        if (TextUtils.isEmpty(sCompilationFlavor))
            return "";

        return sCompilationFlavor;
    }

    public static boolean isPlayStoreDeveloperVersion() {
        // False until setCompilationFlavor stores the flavor.
        if (TextUtils.isEmpty(sCompilationFlavor))
            return false;

        return sCompilationFlavor.equals( "playStoreDeveloper" );
    }

    public static void setBuildType( @NonNull  String buildType ) {
        // Read by getBuildType and the no-argument isDebuggable.
        sBuildType = buildType;
    }

    @NonNull
    public static String getBuildType() {
        if (TextUtils.isEmpty(sBuildType))
            return "";

        return sBuildType;
    }

    @NonNull
    public static StringBuilder readFile     (@NonNull String fileName, @NonNull String charsetName    ) throws IOException {
        return readFile     (new File(fileName), charsetName);
    }
    @NonNull
    public static byte[]        readFileToByteArray(@NonNull String pathName                            ) throws IOException {
        return readFileToByteArray(new File(pathName));
    }
    @NonNull
    public static byte[]        readFileToByteArray(@NonNull File file                                  ) throws IOException {
        // Sized from the file length cast to int; an empty file reads 0 bytes and yields an empty
        // array.
        byte[] bytes = new byte[(int) file.length()];

        FileInputStream in  = null;
        try {
            in = new FileInputStream(file);
            if (in.read(bytes) == -1)
                throw new IOException( "EOF reached while trying to read the whole file" );
        } finally {
            closeSafely(in);
        }

        return bytes;
    }

    @NonNull
    public static StringBuilder readFile     (@NonNull File fileName, @NonNull String charsetName    ) throws IOException {
        StringBuilder sb = new StringBuilder();
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            inputStream = new FileInputStream(fileName);
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
            reader = new BufferedReader(inputStreamReader);

            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
        } finally {
            closeSafely(reader, inputStreamReader, inputStream);
        }
        return sb;
    }

    @NonNull
    @SuppressWarnings("unused")
    public static String readInputStreamToString(@NonNull InputStream inputStream) throws IOException {
        // Defaults to UTF-8.
        return readInputStreamToString(inputStream, "UTF-8");
    }

    // The stream is read to its end. The stream is always
    // closed here, so the caller gives up ownership of it. An empty stream gives an empty string.
    @NonNull
    public static String readInputStreamToString(@NonNull InputStream inputStream,
                                                 @NonNull String charset) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copyLarge(inputStream, buffer);

            return new String(buffer.toByteArray(), charset);
        } finally {
            closeSafely(inputStream);
        }
    }

    public static void writeFileSafe(byte[] bytes, String fileName) {
        // Errors are printed, not thrown.
        try {
            writeFile(bytes, new File(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(byte[] bytes, String pathname) throws IOException {
        writeFile(bytes, new File(pathname));
    }

    public static void writeFile(byte[] total, File file) throws IOException
    {
        FileOutputStream stream = null;

        try
        {
            // Truncates existing files and does not create parent folders.
            stream = new FileOutputStream(file, false);
            stream.write(total);
        }
        finally
        {
            closeSafely(stream);
        }
    }

    public static void printCertificate(@NonNull Certificate certificate) {
        // Non-X.509 certificates throw ClassCastException.
        printCertificate((X509Certificate) certificate);
    }

    public static void printCertificate(@NonNull X509Certificate certificate) {
        DebugLog("XoneAndroidFramework", "Version: " + certificate.getVersion());
        DebugLog("XoneAndroidFramework", "Serial number: " + certificate.getSerialNumber().toString(16));
        DebugLog("XoneAndroidFramework", "Subject DN: " + certificate.getSubjectDN());
        DebugLog("XoneAndroidFramework", "Issuer DN: " + certificate.getIssuerDN());
        DebugLog("XoneAndroidFramework", "Not before: " + certificate.getNotBefore());
        DebugLog("XoneAndroidFramework", "Not after: " + certificate.getNotAfter());
        DebugLog("XoneAndroidFramework", "Signature algorithm: " + certificate.getSigAlgName());

        byte[] signature = certificate.getSignature();
        if (signature != null) {
            // Signed BigInteger, so a leading byte of 0x80 or more prints with a minus sign.
            DebugLog("XoneAndroidFramework", "Signature: " + new BigInteger(signature).toString(16));
        }

        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey != null) {
            byte[] encoded = publicKey.getEncoded();
            if (encoded != null) {
                StringBuilder derBinaryString = new StringBuilder();
                for (int i = 0; i < encoded.length; i++) {
                    // Bytes are written as signed decimals, e.g. -48,-126.
                    derBinaryString.append(encoded[i]);
                    if (i == encoded.length - 1) continue;
                    derBinaryString.append(',');
                }
                DebugLog("XoneAndroidFramework", "Public key: " + derBinaryString);
            }
        }
    }

    public static void releaseWakeLockSafely(@Nullable PowerManager.WakeLock wakeLock)
    {
        if(wakeLock == null)
            return;

        try
        {
            // Releasing an unheld lock throws; that exception is printed.
            wakeLock.release();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Nullable
    public static SmsMessage[] getMessagesFromIntent(@NonNull Intent intent)
    {
        // Reads the "pdus" extra; null or empty gives null, and each PDU is cast to byte[].
        Object[] messages = (Object[])intent.getSerializableExtra("pdus");
        if(messages == null)
            return null;

        int count = messages.length;
        if(count == 0)
            return null;

        byte[][] pduObjs = new byte[messages.length][];
        for(int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[])messages[i];
        }

        byte[][] pdus = new byte[pduObjs.length][];
        SmsMessage[] msgs;
        int pduCount = pdus.length;
        msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++)
        {
            pdus[i] = pduObjs[i];
            // The single-argument createFromPdu picks the PDU format itself.
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }

        return msgs;
    }

    public static boolean isXOneLiveEmbedded(@Nullable Context context) throws PackageManager.NameNotFoundException
    {
        // A missing metaData bundle returns false immediately, skipping the class check below.
        if(context != null)
        {
            Context appContext = context.getApplicationContext();
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo
                    (appContext.getPackageName(), PackageManager.GET_META_DATA);

            if(ai != null)
            {
                Bundle bundle = ai.metaData;
                if (bundle == null)
                    return false;

                // The manifest flag "isXOneFramework" set to true decides directly.
                if (BundleUtils.SafeGetBoolean(bundle, "isXOneFramework", false))
                    return true;
            }
        }

        try
        {
            // Otherwise the result depends on whether the class can be loaded by name.
            Class.forName("com.pelvera.android.framework.xoneApp");
            return true;
        }
        catch (ClassNotFoundException ex)
        {
            return false;
        }
    }

    /**
     * Enum counterpart of the two language name strings; nothing here converts between the enum
     * and those strings.
     */
    public enum ScriptLanguage
    {
        JAVASCRIPT, VBSCRIPT
    }

    /**
     * Get PackageInfo from specified application using packageName
     * @param packageName — The name of the package whose application information is to be retrieved
     * @return PackageInfo of install application, or null if the package is not found.
     */
    @Nullable
    public static PackageInfo getPackageInfo(@NonNull PackageManager packageManager, @NonNull String packageName)
    {
        try {
            // Includes meta-data; a missing package gives null.
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @NonNull
    private static ConnectivityManager getConnectivityManager(@NonNull Context context)
    {
        // Uses the given context directly; callers pass the application context.
        Object object = context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (object instanceof ConnectivityManager)
            return (ConnectivityManager) object;
        else
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");
    }

    @SuppressWarnings("deprecation")
    @NonNull
    public static ConnectionQuality getConnectionQuality(@NonNull Context context)
    {
        ConnectivityManager cm = getConnectivityManager(context.getApplicationContext());
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not connected, counts as SLOW.
        if(info == null) {
            return ConnectionQuality.SLOW;
        }
        if(!info.isConnected()) {
            return ConnectionQuality.SLOW;
        }

        int netType = info.getType();
        int netSubtype = info.getSubtype();

        //Heuristics
        if(netType == ConnectivityManager.TYPE_WIFI)
            return ConnectionQuality.VERY_FAST;
        else if(netType == ConnectivityManager.TYPE_ETHERNET)
            return ConnectionQuality.VERY_FAST;
        if(netType == ConnectivityManager.TYPE_WIMAX)
            return ConnectionQuality.VERY_FAST;
        if(netType == ConnectivityManager.TYPE_BLUETOOTH)
            return ConnectionQuality.SLOW;
        if(netType == ConnectivityManager.TYPE_VPN)
            return ConnectionQuality.FAST;
        if(netType == ConnectivityManager.TYPE_MOBILE){
            switch(netSubtype){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionQuality.VERY_FAST;
            }
        }

        // Unknown types and subtypes default to SLOW.
        return ConnectionQuality.SLOW;
    }

    /**
     * Maps each character through a fixed substitution table; {@link #u(CharSequence)} maps it back.
     * Characters that are not in the table come out as '\0'.
     */
    @NonNull
    public static String o(@NonNull CharSequence text)
    {
        // Output length always equals input length, one character per position.
        int length = text.length();
        char[] output = new char[length];
        for (int i = 0; i < length; i++)
        {
            int position = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&"
                    .indexOf(text.charAt(i));
            if (position != -1)
                output[i] = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+"
                        .charAt(position);
        }

        return new String(output);
    }

    /**
     * Reverses the substitution done by {@link #o(CharSequence)}.
     * Characters that are not in the table come out as '\0'.
     */
    @NonNull
    public static String u(@NonNull CharSequence text)
    {
        // Output length always equals input length, one character per position.
        int length = text.length();
        char[] output = new char[length];
        for (int i = 0; i < length; i++)
        {
            int position = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+"
                    .indexOf(text.charAt(i));
            if (position != -1)
                output[i] = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&"
                        .charAt(position);
        }

        return new String(output);
    }

    /**
     * Utility method to build a file url that takes into account the app personal dir if necessary.
     *
     * @param context the context.
     * @param file the file.
     * @return the build {@link Uri}.
     * @throws IOException if there was an exception when trying to build the Uri.
     */
    @NonNull
    public static Uri getFileUri(@NonNull Context context, @NonNull File file) throws IOException {
        Context appContext = context.getApplicationContext();
        // Canonical paths so links and ".." segments cannot misplace the file.
        String filePath = file.getCanonicalPath();

        // Private apps directory. Always use Android new approach regardless of targetSdkLevel
        if (filePath.startsWith(appContext.getFilesDir().getParentFile().getCanonicalPath())) {
            return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
        }

        int targetSdkVersion = getTargetSdkVersion(appContext);
        if (targetSdkVersion < 24) {
            // For apps targeting older than Android 7, continue using the file:/// scheme
            return Uri.fromFile(file);
        }
        else {
            // For apps targeting new versions of Android (7+), use the new paths, but only for external storage files.
            File extDir = Environment.getExternalStorageDirectory();
            if (extDir == null) {
                return Uri.fromFile(file);
            }
            else {
                String extPath = extDir.getCanonicalPath();
                if (filePath.startsWith(extPath)) {
                    return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
                }
                else {
                    return Uri.fromFile(file); // Fallback to the old approach.
                }
            }
        }
    }

    /**
     * Obtains the app target sdk version.
     * @param context the context
     * @return the Version Code as Android SDK.
     */
    public static int getTargetSdkVersion(@NonNull Context context) {
        if (context == null) {
            // Annotations are not checked at runtime, hence the explicit null checks.
            throw new IllegalArgumentException("Context argument cannot be null");
        }

        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new NullPointerException("Cannot obtain application context");
        }

        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        if (applicationInfo == null) {
            throw new NullPointerException("Cannot obtain application info");
        }

        return applicationInfo.targetSdkVersion;
    }

    /**
     * Call the default Android package installer for the APK at the specified filePath.
     * @param context the context.
     * @param filePath the path to the APK file.
     * @throws IOException if a validation error occurs while trying to get the Uri for the specified file.
     */
    public static void launchInstallationIntent(Context context, String filePath) throws IOException {
        launchInstallationIntent(context, new File(filePath));
    }

    /**
     * Call the default Android package installer for the specified APK file.
     * @param context the context.
     * @param file the APK file.
     * @throws IOException if a validation error occurs while trying to get the Uri for the specified file.
     */
    public static void launchInstallationIntent(@NonNull Context context, @NonNull File file) throws IOException {
        // The URI comes from getFileUri.
        Uri uri = getFileUri(context, file);
        int targetSdkVersion = getTargetSdkVersion(context);

        // Android 7+ with target 24+ uses ACTION_INSTALL_PACKAGE and grants read permission on the
        // URI.
        if ((targetSdkVersion >= 24) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            // use the Install intent for Android 7+ (N) devices
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(uri);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        }
        else {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(viewIntent);
            }
            catch (ActivityNotFoundException ex) {
                DebugLog("XoneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(viewIntent);
            }
        }
    }

    /**
     * Execute a command in the Android system (only)
     * @param params — A complete system command, e.g. "ls -al /system/applications"
     * @return stdout if is OK, otherwise will throw an exception
     */
    public static StringBuilder runCommand(@NonNull CharSequence params) throws IOException, InterruptedException
    {
        // Runtime.exec(String) splits on whitespace with no shell quoting, so quoted arguments are
        // not grouped.
        final Process proc = Runtime.getRuntime().exec(params.toString());
        // Stderr is drained on a separate thread while stdout is read here, then this blocks
        // until the process exits.
        final StringBuilder[] errorHolder = new StringBuilder[]{new StringBuilder()};
        // Stderr is read on its own thread so a full error pipe cannot stall the process while
        // stdout is being read.
        Thread errorReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    errorHolder[0] = getCommandErrorText(proc);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        errorReader.start();
        StringBuilder outputText = getCommandOutputText(proc);
        int returnCode = proc.waitFor();
        errorReader.join();
        // Non-zero exit codes throw RuntimeException with the command, exit code and any stderr
        // text.
        if (returnCode != 0) {

            StringBuilder error = new StringBuilder();
            error.append("Command execution failed.\n");
            error.append("Command line: ");
            error.append(params);
            error.append("\n");
            error.append("Exit code: ");
            error.append(returnCode);

            StringBuilder errorText = errorHolder[0];
            if(!TextUtils.isEmpty(errorText))
            {
                error.append("\n");
                error.append("Error message: ");
                error.append(errorText);
            }

            throw new RuntimeException(error.toString());
        }

        return outputText;
    }

    @NonNull
    private static StringBuilder getCommandOutputText(Process process) throws IOException {
        InputStream inputStream = process.getInputStream();

        try
        {
            return getCommandText(inputStream);
        }
        finally
        {
            closeSafely(inputStream);
        }
    }

    @NonNull
    private static StringBuilder getCommandErrorText(Process process) throws IOException
    {
        InputStream inputStream = process.getErrorStream();

        try
        {
            return getCommandText(inputStream);
        }
        finally
        {
            closeSafely(inputStream);
        }
    }

    private static StringBuilder getCommandText(@NonNull InputStream inputStream) throws IOException
    {
        // A null stream gives an empty builder.
        if(inputStream == null)
            return new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try
        {
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String read = bufferedReader.readLine();

            while (read != null)
            {
                // Lines are joined without separators, so output "a" and "b" on two lines becomes
                // "ab".
                sb.append(read);
                read = bufferedReader.readLine();
            }

            return sb;
        }
        finally
        {
            closeSafely(bufferedReader, inputStreamReader, inputStream);
        }
    }

    public static boolean isWatchDevice(@NonNull Context context) {
        // system feature android.hardware.type.watch was introduced in API 20
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            return false;

        // Watch feature exists from API 20.
        PackageManager pm = context.getApplicationContext().getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isRoundScreen(@NonNull Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            return false;

        Resources res = context.getApplicationContext().getResources();

        // Reads a boolean resource, whose value depends on resource qualifiers.
        return res.getBoolean(R.bool.is_round_screen);
    }

    public static Typeface getDefaultTypeface(@NonNull Context context)
    {
        // Missing fonts throw Resources.NotFoundException.
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    public static String bytesToJavaHexArrayInitializer(byte[] bytes)
    {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();

        for (byte value : bytes)
        {
            // Masking to 0 to 255 keeps the shift from carrying sign bits, so -1 prints as FF.
            int unsigned = value & 0xFF;
            sb.append("(byte) 0x");
            sb.append(hexDigits[unsigned >>> 4]);
            sb.append(hexDigits[unsigned & 0x0F]);
            sb.append(", ");
        }

        String result = sb.toString();
        if (result.endsWith(", "))
            return result.substring(0, result.lastIndexOf(", "));

        return result;
    }

    public static String bytesToHexString(byte[] bytes)
    {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();

        // Two uppercase hex digits per byte with no separators, e.g. 0x0A and 0xFF give "0AFF".
        for (byte value : bytes)
        {
            int unsigned = value & 0xFF;
            sb.append(hexDigits[unsigned >>> 4]);
            sb.append(hexDigits[unsigned & 0x0F]);
        }

        return sb.toString();
    }

    public static byte[] reverseAsciiStringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "ASCII");
    }

    public static byte[] reverseUtf7StringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "UTF-7");
    }

    public static byte[] reverseUtf8StringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "UTF-8");
    }

    public static byte[] reverseStringToBytes(String text, String charsetName) throws CharacterCodingException
    {
        // Plain encoding despite the name; REPORT makes unmappable or malformed input throw
        // CharacterCodingException instead of substituting, and an unknown charset throws
        // UnsupportedCharsetException.
        CharsetEncoder encoder = Charset.forName(charsetName).newEncoder();
        encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        encoder.onMalformedInput(CodingErrorAction.REPORT);

        ByteBuffer encoded = encoder.encode(CharBuffer.wrap(text));
        byte[] result = new byte[encoded.remaining()];
        encoded.get(result);

        return result;
    }

    @Deprecated
    public static boolean isPluginEmbedded(@NonNull Context context, @NonNull String packageName)
    {
        PackageManager mgr = context.getPackageManager();

        try
        {
            // Returns false when the package is installed and true when it is not.
            PackageInfo pi = mgr.getPackageInfo(packageName, 0);

            if (pi != null)
                return false;
        }
        catch (PackageManager.NameNotFoundException ex)
        {}

        return true;
    }

    @Deprecated
    @NonNull
    public static Bitmap resizeBitmap(@NonNull Bitmap input, int newWidth, int newHeight)
    {
        int w = input.getWidth();
        int h = input.getHeight();

        Matrix matrix = new Matrix();
        // Scales by matrix, e.g. 200x100 to 100x50 uses 0.5 on both axes.
        matrix.postScale(((float) newWidth) / w, ((float) newHeight) / h);
        Bitmap output = Bitmap.createBitmap(input, 0, 0, w, h, matrix, false);

        // The input is recycled only when the size changes, since at equal size createBitmap may
        // return the input itself.
        if(w != newWidth || h != newHeight)
            recycleBitmapSafely(input);

        return output;
    }

    public static boolean isLaunchedFromHome(Intent intent) {
        // True only for intents carrying the launcher category.
        return (intent != null) && (intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static boolean runLiveService(@NonNull Context context, @NonNull Class<?> serviceClass, @Nullable Intent intent, @NonNull String source)
    {
        // A launcher start forces startService even if the service runs, delivering a new start
        // command.
        boolean isManualLaunch = isLaunchedFromHome(intent);

        Context appContext = context.getApplicationContext();

        if(isLiveServiceRunning(appContext, serviceClass) && !isManualLaunch)
            return false;

        Intent liveSrv = new Intent(appContext, serviceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", isManualLaunch);

        // On Android 8+ a background start throws IllegalStateException and is retried in the
        // foreground when the target is 26+.
        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(@NonNull Context context, @NonNull String packageName, @NonNull String liveServiceClass, boolean manualLaunch, @NonNull String source)
    {
        Context appContext = context.getApplicationContext();

        // Skips when the class is running in this app's own package; manualLaunch does not
        // override that here.
        if(isLiveServiceRunning(appContext, liveServiceClass))
            return false;

        Intent liveSrv = new Intent();
        liveSrv.setClassName(packageName, liveServiceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", manualLaunch);

        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    public static boolean runLiveService(@NonNull Context context, @NonNull Class<?> serviceClass, boolean manualLaunch, @NonNull String source)
    {
        Context appContext = context.getApplicationContext();

        // Same flow as the string variant, addressed by class.
        if(isLiveServiceRunning(appContext, serviceClass))
            return false;

        Intent liveSrv = new Intent(appContext, serviceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", manualLaunch);

        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    private static boolean isLiveServiceRunning(@NonNull Context context, @NonNull Class<?> serviceClass)
    {
        return isLiveServiceRunning(context, serviceClass.getName());
    }

    private static boolean isLiveServiceRunning(@NonNull Context context, @NonNull String className)
    {
        Context appContext = context.getApplicationContext();

        ActivityManager manager = getActivityManager(appContext);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningServices.size(); i++)
        {
            if (appContext.getPackageName().equals(runningServices.get(i).service.getPackageName()))
            {
                if (className.equals(runningServices.get(i).service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    public static ActivityManager getActivityManager(@NonNull Context context) {
        // A missing service throws NullPointerException.
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if(manager == null)
            throw new NullPointerException("Cannot obtain ActivityManager service");

        return manager;
    }

    public static void DebugLogStackTrace()
    {
        // Prints the current call stack for debugging
        Throwable t = new StackTraceException();
        t.printStackTrace();
    }

    /**
     * Private throwable whose class name appears in the printed output.
     */
    @SuppressWarnings("JavaDoc")
    private static class StackTraceException extends Throwable { /*for log*/}

    public static boolean checkMask(int maskpar, int flag)
    {
        // True when any bit of flag is set, e.g. mask 5 with flag 6 is true, while hasFlag needs
        // all bits.
        return ((maskpar & flag) > 0);
    }

    public static int getZoom(int val, int zoom)
    {
        // Non-positive values pass through unscaled, keeping results like the -2 from the
        // dimension parsers intact.
        if (val <= 0)
            return val;

        // Percent scaling, truncated: 101 at zoom 33 gives 33.33 and becomes 33.
        return (int) ( val * ((float) zoom/100) );
    }

    /**
     * All bits required: hasFlag(5, 6) is false because bit 2 is missing.
     */
    public static boolean hasFlag(int value, int flag) { return ((value & flag) == flag); }

    static public boolean isTaskKillerInstalled(Context context) {
        // Always false.
        return false;
    }
}
