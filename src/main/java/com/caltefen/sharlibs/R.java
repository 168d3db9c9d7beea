package com.caltefen.sharlibs;

public final class R {
    public static final class array {
        public static final int sharing_modes_n1=0x7f0b0000;
        public static final int sharing_modes_n2=0x7f0b0002;
        public static final int sharing_modes_n3=0x7f0b0004;
        public static final int sharing_modes_n4=0x7f0b0006;
        public static final int sharing_modes_n5=0x7f0b0008;
        public static final int sharing_modes_n6=0x7f0b000a;
        public static final int sharing_modes_rem_n1=0x7f0b0001;
        public static final int sharing_modes_rem_n2=0x7f0b0003;
        public static final int sharing_modes_rem_n3=0x7f0b0005;
        public static final int sharing_modes_rem_n4=0x7f0b0007;
        public static final int sharing_modes_rem_n5=0x7f0b0009;
        public static final int sharing_modes_rem_n6=0x7f0b000b;
    }
    public static final class attr {
        public static final int confirm_logout=0x7f01001d;
        public static final int done_button_background=0x7f010017;
        public static final int done_button_text=0x7f010015;
        public static final int extra_fields=0x7f010012;
        public static final int fetch_user_info=0x7f01001e;
        public static final int is_cropped=0x7f010022;
        public static final int login_text=0x7f01001f;
        public static final int logout_text=0x7f010020;
        public static final int multi_select=0x7f010018;
        public static final int preset_size=0x7f010021;
        public static final int radius_in_meters=0x7f010019;
        public static final int results_limit=0x7f01001a;
        public static final int search_text=0x7f01001b;
        public static final int show_pictures=0x7f010011;
        public static final int show_search_box=0x7f01001c;
        public static final int show_title_bar=0x7f010013;
        public static final int title_bar_background=0x7f010016;
        public static final int title_text=0x7f010014;
    }
    public static final class color {
        public static final int com_facebook_blue=0x7f05000a;
        public static final int com_facebook_loginview_text_color=0x7f05000e;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f05000c;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f05000b;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f05000d;
    }
    public static final class dimen {
        public static final int com_facebook_loginview_height=0x7f090007;
        public static final int com_facebook_loginview_padding_bottom=0x7f090005;
        public static final int com_facebook_loginview_padding_left=0x7f090002;
        public static final int com_facebook_loginview_padding_right=0x7f090003;
        public static final int com_facebook_loginview_padding_top=0x7f090004;
        public static final int com_facebook_loginview_text_size=0x7f090008;
        public static final int com_facebook_loginview_width=0x7f090006;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000a;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f090009;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f090001;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f090000;
        public static final int photoeditor_donebtn_corner_radius=0x7f09000d;
        public static final int photoeditor_main_tb_btns_txt_size=0x7f09000c;
    }
    public static final class drawable {
        public static final int action_bar_bg=0x7f020000;
        public static final int actionbar_bg_tile=0x7f020001;
        public static final int aww_launcher=0x7f020003;
        public static final int checkbox_off_background=0x7f020023;
        public static final int checkbox_on_background=0x7f020024;
        public static final int com_facebook_button_check=0x7f02002b;
        public static final int com_facebook_button_check_off=0x7f02002c;
        public static final int com_facebook_button_check_on=0x7f02002d;
        public static final int com_facebook_button_grey_focused=0x7f02002e;
        public static final int com_facebook_button_grey_normal=0x7f02002f;
        public static final int com_facebook_button_grey_pressed=0x7f020030;
        public static final int com_facebook_close=0x7f020031;
        public static final int com_facebook_icon=0x7f020032;
        public static final int com_facebook_list_divider=0x7f020033;
        public static final int com_facebook_list_section_header_background=0x7f020034;
        public static final int com_facebook_loginbutton_blue=0x7f020035;
        public static final int com_facebook_loginbutton_blue_focused=0x7f020036;
        public static final int com_facebook_loginbutton_blue_normal=0x7f020037;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f020038;
        public static final int com_facebook_loginbutton_silver=0x7f020039;
        public static final int com_facebook_logo=0x7f02003a;
        public static final int com_facebook_picker_item_background=0x7f02003b;
        public static final int com_facebook_picker_list_focused=0x7f02003c;
        public static final int com_facebook_picker_list_longpressed=0x7f02003d;
        public static final int com_facebook_picker_list_pressed=0x7f02003e;
        public static final int com_facebook_picker_list_selector=0x7f02003f;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020040;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020041;
        public static final int com_facebook_picker_top_button=0x7f020042;
        public static final int com_facebook_place_default_icon=0x7f020043;
        public static final int com_facebook_profile_default_icon=0x7f020044;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020045;
        public static final int com_facebook_profile_picture_blank_square=0x7f020046;
        public static final int com_facebook_top_background=0x7f020047;
        public static final int com_facebook_top_button=0x7f020048;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020049;
        public static final int custom=0x7f02008f;
        public static final int custom_selected=0x7f020090;
        public static final int dialog_bg=0x7f020091;
        public static final int direct_link_item_back=0x7f020093;
        public static final int empty_grid_item=0x7f020099;
        public static final int feed_ava=0x7f0200a4;
        public static final int file_sharing_mode_item_shape=0x7f0200a5;
        public static final int friendsplus=0x7f020109;
        public static final int friendsplus_selected=0x7f02010a;
        public static final int friensplus=0x7f02010b;
        public static final int friensplus_selected=0x7f02010c;
        public static final int ic_close=0x7f02015a;
        public static final int ic_public=0x7f02016d;
        public static final int ic_tab_sharing=0x7f020188;
        public static final int ic_tab_sharing_selected=0x7f020189;
        public static final int onlyme=0x7f0201c0;
        public static final int onlyme_selected=0x7f0201c1;
        public static final int photoeditor_done_btn_corners=0x7f0201f2;
        public static final int share_bg=0x7f020301;
        public static final int sharing_all_friends=0x7f02030c;
        public static final int sharing_dialog_flag=0x7f02030d;
        public static final int sharing_friendsplus=0x7f02030e;
        public static final int sharing_only_me=0x7f02030f;
        public static final int sharing_selected=0x7f020310;
        public static final int sms=0x7f020323;
    }
    public static final class id {
        public static final int com_facebook_login_activity_progress_bar=0x7f060020;
        public static final int com_facebook_picker_activity_circle=0x7f06001f;
        public static final int com_facebook_picker_checkbox=0x7f060022;
        public static final int com_facebook_picker_checkbox_stub=0x7f060026;
        public static final int com_facebook_picker_divider=0x7f06002a;
        public static final int com_facebook_picker_done_button=0x7f060029;
        public static final int com_facebook_picker_image=0x7f060023;
        public static final int com_facebook_picker_list_section_header=0x7f060027;
        public static final int com_facebook_picker_list_view=0x7f06001e;
        public static final int com_facebook_picker_profile_pic_stub=0x7f060024;
        public static final int com_facebook_picker_row_activity_circle=0x7f060021;
        public static final int com_facebook_picker_title=0x7f060025;
        public static final int com_facebook_picker_title_bar=0x7f06002c;
        public static final int com_facebook_picker_title_bar_stub=0x7f06002b;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f06002d;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f060032;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f060030;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f060031;
        public static final int direct_link_dialog_item_icon=0x7f060036;
        public static final int direct_link_dialog_item_tv=0x7f060037;
        public static final int direct_link_dialog_progress_bar=0x7f060038;
        public static final int direct_link_dialog_title_link=0x7f06003b;
        public static final int direct_link_dialog_title_title=0x7f06003a;
        public static final int direct_link_dialog_title_title_2=0x7f06003d;
        public static final int direct_link_dialog_title_unlink_btn=0x7f060039;
        public static final int friend_picker_fragment=0x7f0600d4;
        public static final int insta_login_webview=0x7f060057;
        public static final int large=0x7f060006;
        public static final int list_shr_mode_item_lo=0x7f060067;
        public static final int lst_chekingFlagImgV=0x7f06006a;
        public static final int lst_linearLayout1=0x7f060069;
        public static final int lst_shr_mode_item_pic=0x7f060068;
        public static final int lst_shr_mode_name=0x7f06006b;
        public static final int lst_shr_mode_rem=0x7f06006c;
        public static final int normal=0x7f060001;
        public static final int ourad_title=0x7f06006d;
        public static final int ourad_webview=0x7f06006e;
        public static final int pickFriendsButton=0x7f060046;
        public static final int picker_subtitle=0x7f06002f;
        public static final int resultsTextView=0x7f060047;
        public static final int search_box=0x7f06002e;
        public static final int selected_friend_dialog_item_cb=0x7f0600e6;
        public static final int selected_friend_dialog_item_iv=0x7f0600e4;
        public static final int selected_friend_dialog_item_tv=0x7f0600e5;
        public static final int selected_friends_dialog_done=0x7f0600e1;
        public static final int selected_friends_dialog_lv=0x7f0600e3;
        public static final int selected_friends_dialog_search=0x7f0600e2;
        public static final int selected_friends_dialog_search_title=0x7f0600e0;
        public static final int selected_friends_empty_view_progress=0x7f0600e7;
        public static final int share_dialog_item_icon=0x7f0600e8;
        public static final int share_dialog_list_view=0x7f0600ea;
        public static final int share_dialog_title=0x7f0600e9;
        public static final int small=0x7f060005;
        public static final int textView1=0x7f060013;
        public static final int textView1_2=0x7f06003c;
    }
    public static final class layout {
        public static final int com_facebook_friendpickerfragment=0x7f030005;
        public static final int com_facebook_login_activity_layout=0x7f030006;
        public static final int com_facebook_picker_activity_circle_row=0x7f030007;
        public static final int com_facebook_picker_checkbox=0x7f030008;
        public static final int com_facebook_picker_image=0x7f030009;
        public static final int com_facebook_picker_list_row=0x7f03000a;
        public static final int com_facebook_picker_list_section_header=0x7f03000b;
        public static final int com_facebook_picker_search_box=0x7f03000c;
        public static final int com_facebook_picker_title_bar=0x7f03000d;
        public static final int com_facebook_picker_title_bar_stub=0x7f03000e;
        public static final int com_facebook_placepickerfragment=0x7f03000f;
        public static final int com_facebook_placepickerfragment_list_row=0x7f030010;
        public static final int com_facebook_usersettingsfragment=0x7f030011;
        public static final int direct_link_dialog_item=0x7f030013;
        public static final int direct_link_dialog_title=0x7f030014;
        public static final int direct_link_dialog_title_2=0x7f030015;
        public static final int friends_main=0x7f030019;
        public static final int insta_login_dialog=0x7f03001d;
        public static final int main=0x7f03001e;
        public static final int other_file_prop_item=0x7f030023;
        public static final int ourad=0x7f030024;
        public static final int pick_friends_activity=0x7f03003d;
        public static final int selected_friends_dialog=0x7f030043;
        public static final int selected_friends_dialog_item=0x7f030044;
        public static final int selected_friends_empty_view=0x7f030045;
        public static final int share_dialog=0x7f030046;
        public static final int share_dialog_item=0x7f030047;
        public static final int share_dialog_layout=0x7f030048;
    }
    public static final class string {
        public static final int app_name=0x7f07001b;
        public static final int com_facebook_choose_friends=0x7f070036;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f070027;
        public static final int com_facebook_internet_permission_error_message=0x7f07003a;
        public static final int com_facebook_internet_permission_error_title=0x7f070039;
        public static final int com_facebook_loading=0x7f070038;
        public static final int com_facebook_loginview_cancel_action=0x7f07002d;
        public static final int com_facebook_loginview_log_in_button=0x7f070029;
        public static final int com_facebook_loginview_log_out_action=0x7f07002c;
        public static final int com_facebook_loginview_log_out_button=0x7f070028;
        public static final int com_facebook_loginview_logged_in_as=0x7f07002a;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f07002b;
        public static final int com_facebook_logo_content_description=0x7f07002e;
        public static final int com_facebook_nearby=0x7f070037;
        public static final int com_facebook_picker_done_button_text=0x7f070035;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f070033;
        public static final int com_facebook_placepicker_subtitle_format=0x7f070032;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f070034;
        public static final int com_facebook_requesterror_password_changed=0x7f07003d;
        public static final int com_facebook_requesterror_permissions=0x7f07003f;
        public static final int com_facebook_requesterror_reconnect=0x7f07003e;
        public static final int com_facebook_requesterror_relogin=0x7f07003c;
        public static final int com_facebook_requesterror_web_login=0x7f07003b;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f07002f;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f070030;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f070031;
        public static final int rat_no=0x7f070052;
        public static final int rat_text=0x7f070051;
        public static final int rat_title=0x7f070050;
        public static final int rat_yes=0x7f070053;
        public static final int sharing_mode_all_friends=0x7f070048;
        public static final int sharing_mode_all_friends3=0x7f070044;
        public static final int sharing_mode_all_friends_rem=0x7f070049;
        public static final int sharing_mode_all_friends_rem3=0x7f070045;
        public static final int sharing_mode_all_world=0x7f07004c;
        public static final int sharing_mode_all_world_rem=0x7f07004d;
        public static final int sharing_mode_direct_link=0x7f07004e;
        public static final int sharing_mode_direct_link_rem=0x7f07004f;
        public static final int sharing_mode_onlyme_str=0x7f070046;
        public static final int sharing_mode_onlyme_str3=0x7f070042;
        public static final int sharing_mode_onlyme_str_rem=0x7f070047;
        public static final int sharing_mode_onlyme_str_rem3=0x7f070043;
        public static final int sharing_mode_public3=0x7f070040;
        public static final int sharing_mode_public_rem3=0x7f070041;
        public static final int sharing_mode_sel_friends=0x7f07004a;
        public static final int sharing_mode_sel_friends_rem=0x7f07004b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a0003;
        public static final int GreenButton=0x7f0a0004;
        public static final int SnoxterDialog=0x7f0a0005;
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment={
            0x7f010018
        };
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int[] com_facebook_login_view={
            0x7f01001d,
            0x7f01001e,
            0x7f01001f,
            0x7f010020
        };
        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_login_view_logout_text=3;
        public static final int[] com_facebook_picker_fragment={
            0x7f010011,
            0x7f010012,
            0x7f010013,
            0x7f010014,
            0x7f010015,
            0x7f010016,
            0x7f010017
        };
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        public static final int com_facebook_picker_fragment_extra_fields=1;
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int[] com_facebook_place_picker_fragment={
            0x7f010019,
            0x7f01001a,
            0x7f01001b,
            0x7f01001c
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int[] com_facebook_profile_picture_view={
            0x7f010021,
            0x7f010022
        };
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        public static final int com_facebook_profile_picture_view_preset_size=0;
    };
}
