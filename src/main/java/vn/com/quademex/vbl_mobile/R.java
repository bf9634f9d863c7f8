package vn.com.quademex.vbl_mobile;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bgsystem=0x7f060000;
        public static final int color_E65200=0x7f060001;
        public static final int color_E68300=0x7f060002;
        public static final int color_888888=0x7f060003;
        public static final int light_blue_50=0x7f060004;
        public static final int light_blue_100=0x7f060005;
        public static final int light_blue_200=0x7f060006;
        public static final int light_blue_300=0x7f060007;
        public static final int light_blue_400=0x7f060008;
        public static final int light_blue_500=0x7f060009;
        public static final int light_blue_600=0x7f06000a;
        public static final int light_blue_700=0x7f06000b;
        public static final int light_blue_800=0x7f06000c;
        public static final int light_blue_900=0x7f06000d;
    }
    public static final class dimen {
        public static final int bar_height=0x7f040003;
        public static final int dp200=0x7f040000;
        public static final int dp150=0x7f040001;
        public static final int dp80=0x7f040002;
        public static final int dp1=0x7f040005;
        public static final int dp5=0x7f040004;
        public static final int dp40=0x7f040006;
        public static final int dip45=0x7f040007;
        public static final int dp20=0x7f040008;
        public static final int sp40=0x7f040009;
        public static final int sp20=0x7f04000a;
        public static final int sp30=0x7f04000b;
        public static final int dp50=0x7f04000c;
        public static final int sp15=0x7f04000d;
        public static final int dp15=0x7f040010;
        public static final int sp10=0x7f04000f;
        public static final int sp12=0x7f04000e;
    }
    public static final class drawable {
        public static final int bg_actionbar=0x7f020000;
        public static final int bg_activity=0x7f020001;
        public static final int bg_button=0x7f020002;
        public static final int bg_button_add=0x7f020003;
        public static final int bg_edittext=0x7f020004;
        public static final int bg_imageview=0x7f020005;
        public static final int bg_item_jobview=0x7f020006;
        public static final int bg_item_jobview1=0x7f020007;
        public static final int bg_item_jobview2=0x7f020008;
        public static final int bg_item_jobview3=0x7f020009;
        public static final int bg_item_jobview_header=0x7f02000a;
        public static final int bg_item_menu_view=0x7f02000b;
        public static final int bg_line_end=0x7f02000c;
        public static final int bg_line_right=0x7f02000d;
        public static final int bg_listview=0x7f02000e;
        public static final int from_to_purple=0x7f02000f;
        public static final int ic_action_address=0x7f020010;
        public static final int ic_action_close=0x7f020011;
        public static final int ic_action_location=0x7f020012;
        public static final int ic_action_logout=0x7f020013;
        public static final int ic_action_user=0x7f020014;
        public static final int ic_launcher=0x7f020015;
        public static final int ic_launcher2=0x7f020016;
        public static final int ic_launcher3=0x7f020017;
        public static final int listview_scroll=0x7f020018;
        public static final int loading=0x7f020019;
        public static final int logo=0x7f02001a;
        public static final int logo_quademex_200=0x7f02001b;
        public static final int noimage=0x7f02001c;
    }
    public static final class id {
        public static final int tag_type_view=0x7f050000;
        public static final int tag_row=0x7f050001;
        public static final int tag_column=0x7f050002;
        public static final int control1=0x7f050003;
        public static final int control2=0x7f050004;
        public static final int control3=0x7f050005;
        public static final int control4=0x7f050006;
        public static final int control5=0x7f050007;
        public static final int control6=0x7f050008;
        public static final int control7=0x7f050009;
        public static final int control8=0x7f05000a;
        public static final int control9=0x7f05000b;
        public static final int control10=0x7f05000c;
        public static final int control11=0x7f05000d;
        public static final int control12=0x7f05000e;
        public static final int decode=0x7f05000f;
        public static final int decode_failed=0x7f050010;
        public static final int decode_succeeded=0x7f050011;
        public static final int launch_product_query=0x7f050012;
        public static final int quit=0x7f050013;
        public static final int restart_preview=0x7f050014;
        public static final int return_scan_result=0x7f050015;
        public static final int imageView1=0x7f050016;
        public static final int txtUsername=0x7f050017;
        public static final int txtPassword=0x7f050018;
        public static final int action_login=0x7f050019;
        public static final int actionbar_title=0x7f05001a;
        public static final int spMenu=0x7f05001b;
        public static final int editText1=0x7f05001c;
        public static final int listView1=0x7f05001d;
        public static final int btnAdd=0x7f05001e;
        public static final int imgCheckIn=0x7f05001f;
        public static final int imgCheckOut=0x7f050020;
        public static final int gridView1=0x7f050021;
        public static final int btnCamera=0x7f050022;
        public static final int btnSave=0x7f050023;
        public static final int imageView=0x7f050024;
        public static final int label=0x7f050025;
        public static final int txtYear=0x7f050026;
        public static final int txtMonth=0x7f050027;
        public static final int lblFromDate=0x7f050028;
        public static final int lblToDate=0x7f05002a;
        public static final int lblStartAddress=0x7f050029;
        public static final int lblEndAddress=0x7f05002b;
        public static final int panel_container=0x7f05002c;
        public static final int lblNote=0x7f05002d;
        public static final int icon=0x7f05002e;
        public static final int title=0x7f05002f;
        public static final int txtPosition=0x7f050031;
        public static final int txtStartAddress=0x7f050032;
        public static final int txtStartDate=0x7f050033;
        public static final int txtEndAddress=0x7f050034;
        public static final int txtEndDate=0x7f050035;
        public static final int imageButton1=0x7f050030;
        public static final int action_settings=0x7f050036;
    }
    public static final class layout {
        public static final int activity_login=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_master=0x7f030002;
        public static final int activity_working=0x7f030003;
        public static final int display_view_image=0x7f030004;
        public static final int item_addressview=0x7f030005;
        public static final int item_jobview=0x7f030006;
        public static final int item_menu_dropdownlist=0x7f030007;
        public static final int item_menu_view=0x7f030008;
        public static final int item_request_view=0x7f030009;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int company_name=0x7f070001;
        public static final int company_address=0x7f070002;
        public static final int hello_world=0x7f070003;
        public static final int action_settings=0x7f070004;
        public static final int project_name=0x7f070005;
        public static final int action_login=0x7f070006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int app=0x7f090001;
        public static final int app_noActionBar=0x7f090002;
        public static final int app_actionBar=0x7f090003;
        public static final int app_actionBar_action=0x7f090004;
        public static final int app_actionBar_Title=0x7f090005;
        public static final int app_button=0x7f090006;
        public static final int app_button_add=0x7f090007;
        public static final int app_editText=0x7f090008;
        public static final int app_autoCompleteTextView=0x7f090009;
        public static final int app_textView=0x7f09000a;
        public static final int app_listView=0x7f09000b;
    }
    public static final class array {
        public static final int presidents_array=0x7f080000;
    }
}
