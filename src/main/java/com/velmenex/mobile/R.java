package com.velmenex.mobile;

public final class R {
	public static final class string {
        public static final int mobilesdk_webview_error = 0x7f060000;
        public static final int mobilesdk_social_manager = 0x7f060001;
	}
	
	public static final class layout {
       public static final int mobilesdk_progress_hud = 0x7f030050;
	}
	
	public static final class id {
       public static final int message = 0x7f090124;
       public static final int progresshud_progressBar =0x7f09019a;
	}
	
	public static final class drawable {
       public static final int mobilesdk_progress_hud_bg = 0x7f020108;
	}
	
	public static final class color {
       public static final int mobilesdk_white =0x7f050000;
       public static final int mobilesdk_translucent =0x7f050001;
       public static final int mobilesdk_transparent =0x7f050002;
       public static final int mobilesdk_background =0x7f050003;
	}
	

	public static final class style {
       public static final int mobilesdk_progress_hud =  0x7f070001;
       public static final int mobilesdk_textview_0 = 0x7f070000;
	}

}
