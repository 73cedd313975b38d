package com.pelvera.android.utils;

import android.Manifest;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.lang.reflect.Method;

public class Utils {

    /**
     * These are compared as literal strings. "true" and "0" are text values, not parsed booleans
     * or numbers.
     */
    public static final String TRUE_VALUE = "true";
    public static final String ZERO_VALUE = "0";
    public static final String TABLET_DEVICE = "tablet";
    public static final String WATCH_ROUND_DEVICE = "watchround";
    public static final String WATCH_SQUARE_DEVICE = "watchsquare";

    /**
     * This dialog id shares the 20xx range with TIME_DIALOG_ID and the other dialog ids.
     */
    public static final int SLIDEVIEW_DIALOG_ID = 2014;

    public static final String XONE_MAINENTRY = "mainEntry";

    /**
     * This is the separator used by list-style string values such as VIDEO_EXTENSIONS.
     */
    public static final String SEMICOLON_STRING = ";";
    public static final String SELECTED_ITEM = "selecteditem";
    public static final String SAVED_INSTANCE_PROPSELECTED = "propselected";

    public static final String USE_OBSARA = "obsara-connect";

    /**
     * Ids in the 1000s sit next to the 2000s ids declared below. Keep every id in both ranges
     * distinct.
     */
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
     * Property type codes are short case-sensitive strings. Several share a prefix ("T", "TL",
     * "TT", "THTML"), so callers must compare whole values, never prefixes.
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
    /**
     * The older key is kept next to PROP_ATTR_IMG_SEL, so both spellings can be recognised when
     * reading attributes.
     */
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
    /**
     * The "_INSIDE" constants map to padding keys, not margin keys, despite their names.
     */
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
    /**
     * These are attribute values, not attribute names. They go with keys such as
     * PROP_ATTR_ORIENTATION.
     */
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
     * The defaults are bare integers with no unit given. The label width and field size are 10 and
     * 14.
     */
    public static final int PROP_DEFAULT_LABELWIDTH = 10;
    public static final int PROP_DEFAULT_FIELDSIZE = 14;

    public static final int PROP_DEFAULT_CONTENTLINES = 10;

    /**
     * The two tables are kept private and must only change together. Any code that maps characters
     * between them depends on their exact contents and order.
     */
    private static final String str1 = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
    private static final String str2 = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";

    public static final String VBSCRIPT_LANGUAGE = "vbscript";


    // Extensiones permitidas a reproducir en los videos
    public static final String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

    /**
     * Compare this against the first four bytes read in big-endian order, as
     * DataInputStream.readInt does. It is the standard ZIP local-file-header signature, so a
     * byte-swapped read will not match.
     */
    private static final int ZIP_MAGIC_HEADER = 0x504b0304;


    public static final String TAG_XONE_ACTIVITY = "Xone Activity";
    public static final String TAG_DATABASE_LOG = "XoneDatabase.log";
    public static final String TAG_DEBUG_LOG = "XoneDebug.log";
    public static final String TAG_UI_LOG = "XoneUI.log";

    /**
     * This is a plain integer with no unit attached, not a duration in milliseconds.
     */
    public static final int SECOND = 2;

    /**
     * Application Context.
     */
    private static Context appContext;

    private static String sBuildType;
    private static String sCompilationFlavor;

    /**
     * Cached reflective handle to getApplicationContext.
     */
    private static Method getApplicationContextMethod;
    private static Class<?> cXoneApp;

    public static final String REPLICA_EXCHANGE_FILE = "repexchange";
    /**
     * The package name and the action strings below are shared with another process, so changing
     * them breaks that communication.
     */
    public static final String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";

    public static final String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
    public static final String REPLICATOR_SHARED_NAME = "com.pelvera.replicator.shared";
    /**
     * These short keys are read by both sides of the shared store. Renaming one on a single side
     * makes the values silently disappear.
     */
    public static final String REPLICATOR_SHARED_RX = "rx";
    public static final String REPLICATOR_SHARED_TX = "tx";
    public static final String REPLICATOR_SHARED_RX_SESSION = "rxsession";
    public static final String REPLICATOR_SHARED_TX_SESSION = "txsession";
    public static final String REPLICATOR_ACTION_CLEAN_RESTART = "clean-restart";
    public static final String REPLICATOR_EXTRA_SOURCE_PACKAGE_NAME = "sourcePackageName";
    public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";
    public static final String REPLICATOR_SOURCE_SECURE_PROVISIONING = "replicator-source-secure-provisioning";

    /**
     * Message and dialog ids are spread across several blocks, so a new value must be checked
     * against all of them to stay unique wherever they share a handler.
     */
    public static final int QUITAPP = 704;

    public static final int REFRESH_LISTVIEW = 100;
    public static final int SORT_LISTVIEW = 101;
    public static final int UPDATE_PHOTOINTENT = 1013;
    public static final int RELAYOUT_ALL = 1016;
    public static final int REFRESH_PANEL = 2012;
    public static final int REFRESH_VIEW_CUSTOM = 2015;
    public static final int SHOW_LOGIN_DIALOG = 2016;
    public static final int SHOW_INFO_DIALOG = 2017;
    /**
     * This is out of numeric order with its neighbours. Check for clashes against the whole 20xx
     * range before adding an id, not only against the lines around it.
     */
    public static final int UPDATE_ASSET_DIALOG = 2026;
    public static final int START_BARCODE_SCANNER = 2018;
    public static final int START_GPS_CONFIG = 2019;
    /**
     * This shares the value 2 with SECOND, so the two must not be handled by the same switch or
     * message handler.
     */
    public static final int RESOURCES_PATH = 2;

    public static final String RESOURCES_PATH_NAME = "icons";

    /**
     * The array mixes tokens wrapped in double hashes with relative folder paths. Lookups that
     * walk it see the entries in this order, so reordering changes which location is tried first.
     */
    public static final String[] RESOURCES_SEARCH = new String[]{"##FILESPATH##", "./icons", "##APP##", "./fonts"};

    public static final int SHOW_MESSAGEBOX_DIALOG = 2027;

    /**
     * These are 302 and 303. They are consecutive, and that pairing is kept for previous and next.
     */
    public static final int XONE_GRIDVIEW_MOVE_PREV = 0x12e;
    public static final int XONE_GRIDVIEW_MOVE_NEXT = 0x12f;
    public static final String SELECTED_ITEM_START_INDEX = "selected-item-start-index";
    public static final String SAVED_INSTANCE_INDEX = "index";
    public static final String SAVED_INSTANCE_PHOTOPATH = "photopath";
    public static final String SAVED_INSTANCE_COLLNAME = "collname";
    public static final String SAVED_INSTANCE_GROUP = "group";
    public static final String SAVED_INSTANCE_ACTION = "savedaction";

    /**
     * Both hex ids sit in the 7xx range next to QUITAPP (704). They are written in hex, with the
     * decimal value noted beside each.
     */
    public static final int SHOW_INFO_MESSAGE = 0x2bc; // 700

    /**
     * The hex value is 2023, which puts it in the same 20xx range as the other dialog and message
     * ids.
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
     * This stays null until it is assigned, so readers must handle the null case.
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

        // Returns before writing anything when write access to external storage is not granted, so
        // neither file group is created and the caller gets no signal. The check uses the
        // application context, so an activity or service context gives the same answer.
        if (!PermissionManager.isPermissionGrantedFullCheck(context.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        // Both helpers get the same two paths and run in this order. An exception from the first
        // one skips the second, since nothing here catches it.
        createFilesNoMedia(collectionsPath, photosPath);
        createIconsNoMedia(collectionsPath, photosPath);
    }

}
