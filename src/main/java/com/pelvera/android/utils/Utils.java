package com.pelvera.android.utils;

/**
 * Shared constants for intents, attribute names, request codes, handler message codes, masks and
 * paths. The class holds no state and no methods.
 */
public class Utils {
	public static final String LOADAPP_RECEIVER_ACTION = "LoadAppActivityReceiver";
	public static final String INTENT_EXTRA_LOADAPP_COMMAND = "loadAppCommand";
	public static final String INTENT_EXTRA_LOADAPP_TEXT_VALUE = "textValue";
	public static final String INTENT_EXTRA_LOADAPP_TEXT_RESOURCE_ID = "textResourceId";
	public static final String INTENT_EXTRA_LOADAPP_FINISHED = "finished";
	public static final String INTENT_EXTRA_LOADAPP_UPDATE_MESSAGES = "updateMessages";
	public static final String INTENT_EXTRA_DATABASE_PATH = "database-path";
	public static final String INTENT_EXTRA_MANUAL_LAUNCH = "manual_launch";

	/**
	 * Fixed numeric id. Any code that compares against it depends on this exact value, so changing
	 * it breaks those matches.
	 */
	public static final int APP_XONEUI_ID = 155555;

	public static final String ATTR_THEME = "theme";

	/**
	 * Macro markers are the tag wrapped around a name on both sides. MACRO_DEFAULT is built from
	 * this, so changing the tag changes the default macro too.
	 */
	public static final String MACRO_TAG = "##";
	/**
	 * Evaluates to "##DEFAULT##".
	 */
	public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;

	public static final String BD_PATH_NAME = "bd";
	/**
	 * Path selectors: FILES_PATH is 1, FONTS_PATH is 3, BD_PATH is 4 and CERTIFICATES_PATH is 5.
	 * Each value must stay distinct so a selector maps to a single directory.
	 */
	public static final int CERTIFICATES_PATH = 5;
	public static final String CERTIFICATES_PATH_NAME = "certificates";
	/**
	 * Dialog ids in the 2000 range. They are compared as plain ints, so ids used in one place must
	 * stay distinct from each other.
	 */
	public static final int BACK_ACTION_DIALOG_ID = 2003;
	public static final int MESSAGEBOX_DIALOG_ID = 2004;
	public static final int LONGPRESS_DIALOG_ID = 2009;
	public static final int NOAPPINSTALLED = 2011;
	
	/**
	 * Framework states are ordered from 0 to 2. A comparison such as status <
	 * FRAMEWORK_STATUS_RUNNING relies on this order.
	 */
	public static final int FRAMEWORK_STATUS_NOT_RUNNING = 0;
	public static final int FRAMEWORK_STATUS_NOT_LOGGED_IN_YET = 1;
	public static final int FRAMEWORK_STATUS_RUNNING = 2;
	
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
	 * Activity request codes, kept in the 500s. A result is routed by comparing its request code
	 * to these, so each one must be unique.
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
	/**
	 * Request code for intents that report their result through a callback. It sits apart from the
	 * 5xx activity codes.
	 */
	public static final int ANDROID_INTENT_REQUEST_CODE_CALLBACK = 4000;

	/**
	 * Result codes start at 10, away from the platform's own RESULT_OK (-1) and RESULT_CANCELED
	 * (0), so the two sets cannot collide.
	 */
	public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;
	public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;

	public static final int ACTIVITY_RESULT_CODE_ERROR = 12;

	public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;

	/**
	 * Handler message codes. Handler.what is compared as a plain int, so codes that reach the same
	 * handler must differ.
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
	 * Visibility flags, one bit each, so they can be OR-ed together. For example, edit plus list
	 * is 0x01 | 0x02 = 0x03.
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
	 * Attribute values are kept as strings and compared as text.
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
	 * Tag prefixes are wrapped in "##" like MACRO_TAG. A view tag is the prefix followed by a
	 * name, for example "##GROUP##" + name.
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
	 * Content permissions are single bits. Edit plus view is 1 | 2 = 3.
	 */
	public static final int ALLOW_EDIT = 1;
	public static final int ALLOW_VIEW= 2;

	public static final String LIVE_INTENT_EXTRA_REASON = "reason";
	/**
	 * Notification channel ids. The platform identifies a channel by its id string, so renaming
	 * one creates a separate channel.
	 */
	public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY
			= "XOneAndroidFrameworkHighPriority";
	public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY
			= "XOneAndroidFrameworkLowPriority";

	/**
	 * The gzip magic bytes 0x1f 0x8b read as a little-endian 16-bit value. A stream whose first
	 * two bytes, read low byte first, equal this is gzip data.
	 */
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
	 * Version 1 mapping files use .xml and version 2 use .xne. The file names and the extensions
	 * below must stay in step.
	 */
	public static final String MAPPINGS_FILEV1 = "mappings.xml";
	public static final String MAPPINGS_FILEV2 = "mappings.xne";
	
	public static final String MAPPINGS_EXTV1 = ".xml";
	public static final String MAPPINGS_EXTV2 = ".xne";
	
	/**
	 * Keys inside lastexecuted.ini. LAST_EXECUTED_APP_FIELD_NAME has the same text as APP_NAME.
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

	public static final int MENU_MODE_LIST = 1;
	public static final int MENU_MODE_GRID = 2;

	public static final String MAX = "max";
	public static final String MIN = "min";
	/**
	 * Index positions for time parts: hour is 0 and minute is 1.
	 */
	public static final int HOUR = 0;
	public static final int MINUTE = 1;

	public static final int MILI = 3;

	/**
	 * Colour strings in #AARRGGBB or #RRGGBB form. COLOR_BLACK has no alpha,
	 * COLOR_BLACK_NOTRANSPARENT has alpha FF, and COLOR_TRANSPARENT has alpha 00.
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

	/**
	 * Semicolon-separated file patterns, each written as "*.ext".
	 */
	public static final String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";
	/**
	 * The orientation and alignment names share the same text. For example, ORIENTATION_RIGHT
	 * equals ALIGN_RIGHT ("right"), so comparing against either gives the same result.
	 */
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
	/**
	 * Character sets written in ascending order. ALPHANUMERIC has the digits 0 to 9 followed by A
	 * to Z, 36 characters in all, and ALPHABETIC has the 26 letters.
	 */
	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String BARCODE_CODES_LABEL = "barcode_tcodes";

	/**
	 * Empty-string constant, as distinct from EMPTY_STRING_WITH_SPACE, which is a single space.
	 */
	public static final String EMPTY_STRING = "";
	/**
	 * Menu flags, one bit each. 0x20 is not assigned, so the flags jump from FILTRAR at 0x10 to
	 * SAVE at 0x40.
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
	 * Lower 24 bits set. It covers every menu flag defined above.
	 */
	public static final int MENU_MASK_FULLMASK = 0x00FFFFFF;
	/**
	 * The sum of the collection menu flags: 0x01 + 0x02 + 0x04 + 0x40 + 0x08 + 0x10 = 0x5F.
	 */
	public static final int MENU_MASK_HASCOLLMENU = MENU_MASK_ADD | MENU_MASK_EDIT | MENU_MASK_DELETE | MENU_MASK_SAVE | MENU_MASK_EXIT | MENU_MASK_FILTRAR;

	public static final String DATE_SEPARATOR = "/";
	public static final String HOUR_SEPARATOR = ":";
	
	public static final String INTRANSITION = "intransition";
	public static final String OUTTRANSITION = "outtransition";

	public static final String INTRANSITION_DURATION = "intransition_duration";
	public static final String OUTTRANSITION_DURATION = "outtransition_duration";

	/**
	 * Duration in milliseconds, used when a transition gives no duration of its own.
	 */
	public static final int DEFAULT_ANIMATION_DURATION = 600;
	public static final int DEFAULT_BUTTON_HEIGHT = 60;
	public static final String CACHE_DIRECTORY = "cache";
	/**
	 * A subfolder of CACHE_DIRECTORY, so the two paths must change together.
	 */
	public static final String CACHE_MEDIA_DIRECTORY = "cache/media";

	/**
	 * Printer kind selectors. The script variants sit apart from the model ids, at 99 and 999.
	 */
	public static final int PRINTER_ZEBRA = 1;
	public static final int PRINTER_DATECS = 2;
	public static final int PRINTER_BROTHER = 3;
	public static final int PRINTER_SCRIPT_GENERIC = 999;
	public static final int PRINTER_SCRIPT_SPECIFIED = 99;

	public final static int FILES_PATH = 1;
	public final static int BD_PATH = 4;

	/**
	 * Relative path with a trailing slash, so a file name can be appended directly.
	 */
	public final static String DEFAUT_FILES_PATH = "files/";
	public final static int FONTS_PATH = 3;
	public final static String FONTS_PATH_NAME = "fonts";
	
	public final static String EMPTY_STRING_WITH_SPACE = " ";
	
	/**
	 * Measurement suffixes for sizes. Because "p" is a prefix of nothing here but "dp" ends in
	 * "p", a parser should check "dp" before "p", or "10dp" would read as pixels.
	 */
	public final static String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
	public final static String MEASURE_XONE_PERCENT = "%";
	public final static String MEASURE_XONE_PIXELS = "p";

	public static final String BUILD_TYPE_DEBUG = "debug";
	public static final String BUILD_TYPE_RELEASE = "release";
	private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";
}
