package com.belnonex.pfu.ScanSnapManager;

public final class R {
    public static final class array {
        public static final int array_deskewcrop = 0x7f060000;
        public static final int array_deskewcrop_values = 0x7f060001;
        public static final int array_namerule = 0x7f060002;
        public static final int array_namerule_values = 0x7f060003;
        public static final int array_background = 0x7f060004;
        public static final int array_background_values = 0x7f060005;
        public static final int array_foldernamerule = 0x7f060006;
        public static final int array_paper_size = 0x7f060007;
        public static final int array_paper_size_values = 0x7f060008;
    }
    public static final class attr {
    }

    public static final class color {
        public static final int title_text_gray = 0x7f070000;
        public static final int title_text_lightgray = 0x7f070001;
        public static final int title_text_black = 0x7f070002;
        public static final int title_background_gray = 0x7f070003;
        public static final int title_text_white = 0x7f070004;
        public static final int button = 0x7f070006;
        public static final int transparent = 0x7f070005;
        public static final int background = 0x7f070007;
        public static final int green = 0x7f070008;
        public static final int title_text_white_end = 0x7f070009;
        public static final int title_text_high_light = 0x7f07000a;
        public static final int transparent_background_black = 0x7f07000b;
    }
    public static final class drawable {
        public static final int border = 0x7f020000;
        public static final int button = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
        public static final int ic_main_menu_info = 0x7f020003;
        public static final int ic_main_menu_preferences = 0x7f020004;
        public static final int infoicon = 0x7f020005;
        public static final int next = 0x7f020006;
        public static final int prev = 0x7f020007;
    }
    public static final class id {
        public static final int item_info = 0x7f0a002f;
        public static final int item_setting = 0x7f0a002e;
        public static final int FrameLayout = 0x7f0a0019;
        public static final int ProgressBarLarge = 0x7f0a000f;
        public static final int FrameLayout1 = 0x7f0a001b;
        public static final int TextViewInfoTitle = 0x7f0a0010;
        public static final int View01 = 0x7f0a0011;
        public static final int FrameLayout2 = 0x7f0a001d;
        public static final int FrameLayout3 = 0x7f0a001e;
        public static final int FrameLayout4 = 0x7f0a001f;
        public static final int LinearLayout = 0x7f0a001a;
        public static final int LinearLayout1 = 0x7f0a001c;
        public static final int ErrorLayout = 0x7f0a0000;
        public static final int ErrorWindow = 0x7f0a0001;
        public static final int ErrorMessage3 = 0x7f0a0002;
        public static final int clickDisppaerLinearLayout = 0x7f0a0003;
        public static final int ErrorMessage1 = 0x7f0a0004;
        public static final int ErrorMessage2 = 0x7f0a0005;
        public static final int lvFileNameType = 0x7f0a0006;
        public static final int etCustomFileName = 0x7f0a0007;
        public static final int lvFolderNameType = 0x7f0a0008;
        public static final int etCustomFolderName = 0x7f0a0009;
        public static final int webView = 0x7f0a000a;
        public static final int ImageProcessLayout = 0x7f0a000d;
        public static final int preImageButton = 0x7f0a000b;
        public static final int nextImageButton = 0x7f0a000c;
        public static final int iconView = 0x7f0a000e;
        public static final int txtWriteLog = 0x7f0a0012;
        public static final int TextView01 = 0x7f0a0013;
        public static final int TextView02 = 0x7f0a0014;
        public static final int linearLayout1 = 0x7f0a0015;
        public static final int buttonHomepage = 0x7f0a0016;
        public static final int buttonHelp = 0x7f0a0017;
        public static final int buttonLicense = 0x7f0a0018;
        public static final int licenseWebView = 0x7f0a0022;
        public static final int InitialzingLayout = 0x7f0a0020;
        public static final int relativeLayout1 = 0x7f0a0021;
        public static final int MainView = 0x7f0a0023;
        public static final int imageView1 = 0x7f0a0024;
        public static final int noConnectLayout = 0x7f0a0025;
        public static final int noConnectTextView2 = 0x7f0a0027;
        public static final int noConnectTextView = 0x7f0a0026;
        public static final int endscannImageView = 0x7f0a0029;
        public static final int notShowAgainCheckBox = 0x7f0a002c;
        public static final int ScanWaitLayout = 0x7f0a002a;
        public static final int ScanContinuingLayout = 0x7f0a0028;
        public static final int ScanningLayout = 0x7f0a002b;
        public static final int leaveButton = 0x7f0a002d;
    }
    public static final class layout {
        public static final int errorlayout = 0x7f030000;
        public static final int file_name_choose = 0x7f030001;
        public static final int folder_name_choose = 0x7f030002;
        public static final int help = 0x7f030003;
        public static final int imageprocesslayout = 0x7f030004;
        public static final int info = 0x7f030005;
        public static final int initializinglayout = 0x7f030006;
        public static final int licenselayout = 0x7f030007;
        public static final int main = 0x7f030008;
        public static final int noconnectlayout = 0x7f030009;
        public static final int scancontinuinglayout = 0x7f03000a;
        public static final int scanninglayout = 0x7f03000b;
        public static final int scanwaitlayout = 0x7f03000c;
        public static final int userguide = 0x7f03000d;
    }
    public static final class menu {
        public static final int main_menu = 0x7f090000;
    }
    public static final class raw {
        public static final int bg04_landscape_256 = 0x7f050000;
        public static final int bg04_landscape_256_1 = 0x7f050001;
        public static final int bg04_portrait_256 = 0x7f050002;
        public static final int bg04_portrait_256_1 = 0x7f050003;
        public static final int icon_caution_big = 0x7f050004;
        public static final int icon_caution_small = 0x7f050005;
        public static final int illustration01 = 0x7f050006;
        public static final int illustration02 = 0x7f050007;
        public static final int illustration03 = 0x7f050008;
        public static final int load_picture1 = 0x7f050009;
        public static final int load_picture2 = 0x7f05000a;
        public static final int load_picture3 = 0x7f05000b;
        public static final int s11000a00 = 0x7f05000c;
        public static final int window01 = 0x7f05000d;
        public static final int window02 = 0x7f05000e;
        public static final int window03 = 0x7f05000f;
    }
    public static final class string {
        public static final int Preview = 0x7f080059;
        public static final int agreebutton_text = 0x7f08005a;
        public static final int agreement_content = 0x7f08005c;
        public static final int app_brief_name = 0x7f080000;
        public static final int app_detail_name = 0x7f080001;
        public static final int background = 0x7f08003d;
        public static final int background_dialogTitle = 0x7f08003f;
        public static final int background_summary = 0x7f08003e;
        public static final int btn_Cancel = 0x7f080003;
        public static final int btn_Ok = 0x7f080002;
        public static final int close = 0x7f080062;
        public static final int copyright = 0x7f080004;
        public static final int deskewdebug_mode = 0x7f080044;
        public static final int deskewdebug_mode_off = 0x7f080047;
        public static final int deskewdebug_mode_on = 0x7f080046;
        public static final int deskewdebug_mode_summary = 0x7f080045;
        public static final int directory_location_to_store = 0x7f080031;
        public static final int disagreebutton_text = 0x7f08005b;
        public static final int environment_settings_other_readme = 0x7f08004d;
        public static final int error_hwt_000 = 0x7f080020;
        public static final int error_hwt_001 = 0x7f080021;
        public static final int error_hwt_003 = 0x7f080022;
        public static final int error_hwt_010 = 0x7f080023;
        public static final int error_hwt_012 = 0x7f080024;
        public static final int error_hwt_014 = 0x7f080025;
        public static final int error_hwt_017 = 0x7f080026;
        public static final int error_hwt_018 = 0x7f080027;
        public static final int error_hwt_019 = 0x7f080028;
        public static final int error_hwt_020 = 0x7f080067;
        public static final int error_hwt_703 = 0x7f08002e;
        public static final int error_hwt_704 = 0x7f08002f;
        public static final int error_hwt_705 = 0x7f080030;
        public static final int error_rep_000 = 0x7f080016;
        public static final int error_rep_001 = 0x7f080017;
        public static final int error_rep_003 = 0x7f080018;
        public static final int error_rep_010 = 0x7f080019;
        public static final int error_rep_012 = 0x7f08001a;
        public static final int error_rep_014 = 0x7f08001b;
        public static final int error_rep_016 = 0x7f08001c;
        public static final int error_rep_017 = 0x7f08001d;
        public static final int error_rep_018 = 0x7f08001e;
        public static final int error_rep_020 = 0x7f080066;
        public static final int error_rep_023 = 0x7f08001f;
        public static final int error_rep_703 = 0x7f080029;
        public static final int error_rep_704 = 0x7f08002a;
        public static final int error_rep_705 = 0x7f08002b;
        public static final int error_rep_706 = 0x7f08002c;
        public static final int error_rep_799 = 0x7f08002d;
        public static final int error_rep_803 = 0x7f080050;
        public static final int error_rep_804 = 0x7f080051;
        public static final int error_rep_807 = 0x7f080052;
        public static final int error_rep_808 = 0x7f080053;
        public static final int error_rep_809 = 0x7f080054;
        public static final int error_rep_817 = 0x7f080055;
        public static final int error_rep_818 = 0x7f080056;
        public static final int error_rep_819 = 0x7f080057;
        public static final int fileName = 0x7f08004e;
        public static final int file_naming_rule = 0x7f080034;
        public static final int file_naming_rule_dialogTitle = 0x7f080036;
        public static final int file_naming_rule_summary = 0x7f080035;
        public static final int folder_naming_rule = 0x7f080032;
        public static final int folder_naming_rule_summary = 0x7f080033;
        public static final int helpPath = 0x7f08004b;
        public static final int help_button = 0x7f08004a;
        public static final int hide_ug_content = 0x7f080061;
        public static final int homepage_Link = 0x7f08004f;
        public static final int homepage_button = 0x7f080049;
        public static final int info_name = 0x7f080048;
        public static final int licensePath = 0x7f08004c;
        public static final int magnification_y_mode = 0x7f080040;
        public static final int magnification_y_mode_off = 0x7f080043;
        public static final int magnification_y_mode_on = 0x7f080042;
        public static final int magnification_y_mode_summary = 0x7f080041;
        public static final int menu_info = 0x7f080007;
        public static final int menu_setting = 0x7f080006;
        public static final int noimage = 0x7f080008;
        public static final int paper_size = 0x7f08003b;
        public static final int paper_size_choose = 0x7f08003c;
        public static final int preference_category_savingFolder = 0x7f080058;
        public static final int status_error_notes = 0x7f080015;
        public static final int status_imageprocess = 0x7f080013;
        public static final int status_noconnect1 = 0x7f080009;
        public static final int status_noconnect2 = 0x7f08000a;
        public static final int status_pdf = 0x7f080014;
        public static final int status_scancontinuing1 = 0x7f08000e;
        public static final int status_scancontinuing2 = 0x7f08000f;
        public static final int status_scancontinuing3 = 0x7f080010;
        public static final int status_scancontinuing4 = 0x7f080011;
        public static final int status_scancontinuing5 = 0x7f080012;
        public static final int status_scanning = 0x7f08000d;
        public static final int status_scanwait1 = 0x7f08000b;
        public static final int status_scanwait2 = 0x7f08000c;
        public static final int summary_firstLine_A4 = 0x7f080065;
        public static final int summary_firstLine_Auto = 0x7f080064;
        public static final int user_guide = 0x7f08005d;
        public static final int userguide_comment1 = 0x7f08005e;
        public static final int userguide_comment2 = 0x7f08005f;
        public static final int userguide_comment3 = 0x7f080060;
        public static final int version = 0x7f080005;
        public static final int viewer_mode = 0x7f080037;
        public static final int viewer_mode_off = 0x7f08003a;
        public static final int viewer_mode_on = 0x7f080039;
        public static final int viewer_mode_summary = 0x7f080038;
        public static final int with_fold_pre_summary = 0x7f080063;
    }
    public static final class xml {
        public static final int device_filter = 0x7f040000;
        public static final int loadperence = 0x7f040001;
        public static final int preset = 0x7f040002;
    }
}
