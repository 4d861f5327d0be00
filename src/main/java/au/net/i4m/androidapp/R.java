package au.net.i4m.androidapp;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int green = 2131034207;
        public static int greenDeep = 2131034208;
        public static int grey1 = 2131034209;
        public static int grey2 = 2131034210;
        public static int grey3 = 2131034211;
        public static int grey4 = 2131034212;
        public static int i4mBlue = 2131034215;
        public static int lightGreen = 2131034216;
        public static int lightGrey = 2131034217;
        public static int mediumGrey = 2131034817;
        public static int purple_200 = 2131034883;
        public static int purple_500 = 2131034884;
        public static int purple_700 = 2131034885;
        public static int red = 2131034886;
        public static int redDeep = 2131034887;
        public static int semitransparentBlack = 2131034894;
        public static int semitransparentGreen = 2131034895;
        public static int semitransparentGrey = 2131034896;
        public static int semitransparentWhite = 2131034897;
        public static int teal_200 = 2131034904;
        public static int teal_700 = 2131034905;
        public static int transparent = 2131034908;
        public static int white = 2131034909;

        private color() {}
    }

    public static final class dimen {
        public static int textLarge = 2131100443;
        public static int textMedium = 2131100444;
        public static int textSmall = 2131100445;

        private dimen() {}
    }

    public static final class drawable {
        public static int alert = 2131165303;
        public static int back = 2131165306;
        public static int circle_tick = 2131165315;
        public static int cloud_down = 2131165316;
        public static int directory = 2131165322;
        public static int exit = 2131165323;
        public static int file = 2131165324;
        public static int file_gear = 2131165325;
        public static int free = 2131165326;
        public static int gear = 2131165327;
        public static int home = 2131165328;
        public static int info = 2131165348;
        public static int logo1 = 2131165349;
        public static int next = 2131165409;
        public static int options = 2131165423;
        public static int phone = 2131165424;
        public static int resized_alert = 2131165425;
        public static int resized_back = 2131165426;
        public static int resized_circle_tick = 2131165427;
        public static int resized_cloud_down = 2131165428;
        public static int resized_directory = 2131165429;
        public static int resized_exit = 2131165430;
        public static int resized_file = 2131165431;
        public static int resized_file_gear = 2131165432;
        public static int resized_free = 2131165433;
        public static int resized_gear = 2131165434;
        public static int resized_home = 2131165435;
        public static int resized_info = 2131165436;
        public static int resized_next = 2131165437;
        public static int resized_options = 2131165438;
        public static int resized_phone = 2131165439;
        public static int resized_tractor = 2131165440;
        public static int resized_trash = 2131165441;
        public static int resized_update = 2131165442;
        public static int resized_update_file = 2131165443;
        public static int resized_update_package = 2131165444;
        public static int resized_wifi = 2131165445;
        public static int tractor = 2131165449;
        public static int trash = 2131165450;
        public static int update = 2131165451;
        public static int update2 = 2131165452;
        public static int update_file = 2131165453;
        public static int update_package = 2131165454;
        public static int wifi = 2131165455;

        private drawable() {}
    }

    public static final class id {
        public static int aaAppDetailsHeading = 2131230734;
        public static int aaAppDetailsText = 2131230735;
        public static int aaContactHeading = 2131230736;
        public static int aaContactText = 2131230737;
        public static int aaHomeBtn = 2131230738;
        public static int aaLicenseHeading = 2131230739;
        public static int aaSideView = 2131230740;
        public static int chHeadingTextView = 2131230838;
        public static int chHomeBtn = 2131230839;
        public static int chProgressBar1 = 2131230840;
        public static int chSideView = 2131230841;
        public static int daBackBtn = 2131230871;
        public static int daFilesListView = 2131230872;
        public static int daHelpBtn = 2131230873;
        public static int daListViewHeading = 2131230874;
        public static int daSideView = 2131230875;
        public static int ebDoneMenu = 2131230909;
        public static int ebDoneMenuContineBtn = 2131230910;
        public static int ebDoneMenuWifiBtn = 2131230911;
        public static int ebHeadingTextView = 2131230912;
        public static int ebHomeBtn = 2131230913;
        public static int ebProgressBar1 = 2131230914;
        public static int ebProgressBar2 = 2131230915;
        public static int ebProgressBar3 = 2131230916;
        public static int ebSideView = 2131230917;
        public static int haAboutBtn = 2131230956;
        public static int haFreeHelpBtn = 2131230957;
        public static int haHomeBtn = 2131230958;
        public static int haPayHelpBtn = 2131230959;
        public static int haSideView = 2131230960;
        public static int haTextView1 = 2131230961;
        public static int linearLayout = 2131230994;
        public static int listView1Image1 = 2131230996;
        public static int listView1Image2 = 2131230997;
        public static int listView1Line1Container = 2131230998;
        public static int listView1Line2Container = 2131230999;
        public static int listView1Text1 = 2131231000;
        public static int listView1Text2 = 2131231001;
        public static int maExitBtn = 2131231004;
        public static int maHelpBtn = 2131231005;
        public static int maUpdatesBtn = 2131231006;
        public static int main = 2131231007;
        public static int sufChecksBtn = 2131231193;
        public static int sufChecksMenu = 2131231194;
        public static int sufChecksMenuStartBtn = 2131231195;
        public static int sufChecksMenuWifiBtn = 2131231196;
        public static int sufDownloadBtn = 2131231197;
        public static int sufFileOptionsMenu = 2131231198;
        public static int sufHelpBtn = 2131231199;
        public static int sufHomeBtn = 2131231200;
        public static int sufListViewHeading = 2131231201;
        public static int sufOptionsMenuDeleteBtn = 2131231202;
        public static int sufOptionsMenuSendBtn = 2131231203;
        public static int sufPackagesListView = 2131231204;
        public static int sufSideView = 2131231205;
        public static int sufStartUpdateMenu = 2131231206;
        public static int sufStartUpdateMenuStartBtn = 2131231207;
        public static int sufStartUpdateMenuWifiBtn = 2131231208;
        public static int ucDoneMenu = 2131231259;
        public static int ucDoneMenuContineBtn = 2131231260;
        public static int ucDoneMenuWifiBtn = 2131231261;
        public static int ucHeadingTextView = 2131231262;
        public static int ucHomeBtn = 2131231263;
        public static int ucProgressBar1 = 2131231264;
        public static int ucProgressBar2 = 2131231265;
        public static int ucProgressBar3 = 2131231266;
        public static int ucSideView = 2131231267;
        public static int uwHeadingTextView = 2131231273;
        public static int uwHomeBtn = 2131231274;
        public static int uwProgressBar1 = 2131231275;
        public static int uwProgressBar2 = 2131231276;
        public static int uwProgressBar3 = 2131231277;
        public static int uwSideView = 2131231278;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_check_hardware = 2131427357;
        public static int activity_download = 2131427358;
        public static int activity_enter_bootloader = 2131427359;
        public static int activity_help = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_show_update_files = 2131427362;
        public static int activity_update_cpu = 2131427363;
        public static int activity_update_wifi = 2131427364;
        public static int utils_listview1_layout = 2131427444;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int license_agreement = 2131689527;
        public static int version_name = 2131689640;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_AndroidApp = 2131755083;
        public static int HorizontalButtonContainer = 2131755299;
        public static int HorizontalButtonIcon = 2131755300;
        public static int HorizontalButtonText = 2131755301;
        public static int HorizontalProgressBar = 2131755302;
        public static int MainMenuButton = 2131755303;
        public static int Theme_AndroidApp = 2131755537;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }

    public static final class attr {
        public static int myColorBackground = 2130903893;
        public static int myColorForeground = 2130903894;
        public static int myColorWarning = 2130903895;

        private attr() {}
    }
}
