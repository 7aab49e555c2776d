package app.res;

import com.velvara.evoicereader.R;

/** Layout resource ids, named after their hexadecimal value. */
public final class LayoutIds {
    /**
     * The name is the value in base 16. For example, 0x7f0c0000 is 2131492864, and adding 0x1c
     * (28) gives 2131492892. If you change only the name or only the value, they no longer match.
     */
    public static int layout7f0c001c = 2131492892;
    public static int layout7f0c001d = 2131492893;
    public static int layout7f0c001e = 2131492894;
    public static int layout7f0c001f = 2131492895;
    public static int layout7f0c0020 = 2131492896;
    public static int layout7f0c0021 = 2131492897;
    public static int layout7f0c0022 = 2131492898;
    public static int layout7f0c0023 = 2131492899;
    public static int layout7f0c0024 = 2131492900;
    public static int layout7f0c0025 = 2131492901;
    public static int layout7f0c0026 = 2131492902;
    public static int layout7f0c0027 = 2131492903;
    public static int layout7f0c0028 = 2131492904;
    public static int layout7f0c0029 = 2131492905;
    public static int layout7f0c002a = 2131492906;
    public static int layout7f0c002b = 2131492907;
    public static int layout7f0c002c = 2131492908;
    public static int layout7f0c002d = 2131492909;
    public static int layout7f0c002e = 2131492910;
    public static int layout7f0c002f = 2131492911;
    /**
     * Entry numbers jump from 0x002f (47) to 0x0042 (66) here, and later ones skip too. You cannot
     * find an id by adding an offset to a neighbouring id.
     */
    public static int layout7f0c0042 = 2131492930;
    public static int layout7f0c0043 = 2131492931;
    public static int layout7f0c0044 = 2131492932;
    public static int layout7f0c0045 = 2131492933;
    public static int layout7f0c0046 = 2131492934;
    public static int layout7f0c0047 = 2131492935;
    public static int layout7f0c0048 = 2131492936;
    public static int layout7f0c0049 = 2131492937;
    public static int layout7f0c004a = 2131492938;
    public static int layout7f0c004b = 2131492939;
    public static int layout7f0c004c = 2131492940;
    public static int layout7f0c0051 = 2131492945;
    public static int layout7f0c006e = 2131492974;
    public static int layout7f0c006f = 2131492975;
    public static int layout7f0c0070 = 2131492976;
    public static int layout7f0c0071 = 2131492977;
    public static int layout7f0c0072 = 2131492978;
    public static int layout7f0c0093 = 2131493011;
    public static int layout7f0c009b = 2131493019;
    public static int layout7f0c00a7 = 2131493031;
    public static int layout7f0c00a8 = 2131493032;
    public static int layout7f0c00b9 = 2131493049;
    public static int layout7f0c00ba = 2131493050;
    public static int layout7f0c00be = 2131493054;
    public static int layout7f0c00bf = 2131493055;
    public static int layout7f0c00c0 = 2131493056;
    public static int layout7f0c00c1 = 2131493057;
    public static int layout7f0c00c3 = 2131493059;
    public static int layout7f0c00c4 = 2131493060;
    public static int layout7f0c00c6 = 2131493062;
    public static int layout7f0c00c7 = 2131493063;
    public static int layout7f0c00c8 = 2131493064;
    public static int layout7f0c00c9 = 2131493065;
    public static int layout7f0c00ca = 2131493066;
    public static int layout7f0c00cb = 2131493067;
    public static int layout7f0c00cc = 2131493068;

    // Names the callers use, bound to the resources that aapt compiles.
    public static int a = R.layout.a;
    public static int activity_about = R.layout.activity_about;
    public static int activity_change_password = R.layout.activity_change_password;
    public static int activity_change_temp_password = R.layout.activity_change_temp_password;
    public static int activity_cloud_tts_setup_error = R.layout.activity_cloud_tts_setup_error;
    public static int activity_my_account = R.layout.activity_my_account;
    public static int activity_not_enough_credit = R.layout.activity_not_enough_credit;
    public static int activity_password_reset_step1 = R.layout.activity_password_reset_step1;
    public static int activity_password_reset_step2 = R.layout.activity_password_reset_step2;
    public static int activity_pdf_preference = R.layout.activity_pdf_preference;
    public static int activity_phonemes = R.layout.activity_phonemes;
    public static int activity_search = R.layout.activity_search;
    public static int activity_sfx_management = R.layout.activity_sfx_management;
    public static int activity_sign_up = R.layout.activity_sign_up;
    public static int activity_sign_up_confirmation_code = R.layout.activity_sign_up_confirmation_code;
    public static int activity_web_page_preference = R.layout.activity_web_page_preference;
    public static int activityEditPhoneme = R.layout.activity_edit_phoneme;
    public static int activityEqualizer = R.layout.activity_equalizer;
    public static int activityLogin = R.layout.activity_login;
    public static int activityLoginRequired = R.layout.activity_login_required;
    public static int activityLoginRequiredForTranslation = R.layout.activity_login_required_for_translation;
    public static int bookmark_item = R.layout.bookmark_item;
    public static int chapter_item = R.layout.chapter_item;
    public static int colorPickerPanel = R.layout.color_picker_panel;
    public static int COVER = R.layout.cover;
    public static int dialog_product_list = R.layout.dialog_product_list;
    public static int donationDialog = R.layout.donation_dialog;
    public static int donationListItem = R.layout.donation_list_item;
    public static int fragment_learn = R.layout.fragment_learn;
    public static int imageDialog = R.layout.image_dialog;
    public static int item_product = R.layout.item_product;
    public static int item_sfx_pack = R.layout.item_sfx_pack;
    public static int language_dialog_header = R.layout.language_dialog_header;
    public static int nightModePanel = R.layout.night_mode_panel;
    public static int phoneme_item = R.layout.phoneme_item;
    public static int preference_row = R.layout.preference_row;
    public static int reading_list_item = R.layout.reading_list_item;
    public static int readingStylePanel = R.layout.reading_style_panel;
    public static int readMode = R.layout.read_mode;
    public static int settingsSheet = R.layout.settings_sheet;
    public static int t = R.layout.t;
    public static int voice_list_item = R.layout.voice_list_item;
    public static int x = R.layout.x;
    public static int activity_reading_list = R.layout.activity_reading_list;
}
