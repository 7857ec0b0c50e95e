package com.ss.colorpicker;

public final class R {
	public static final class drawable {
		public static final int l_cp_check = 2130837574;
		public static final int l_cp_check_repeat = 2130837575;
	}

	public static final class layout {
		public static final int l_cp_color_picker_dlg = 2130903079;
	}

	public static final class id {
		public static final int editARGB = 2131427459;
		public static final int layoutRoot = 2131427385;
		public static final int frameColorField = 2131427456;
		public static final int frameHueBar = 2131427455;
		public static final int frameOpacityBar = 2131427457;
		public static final int linearLayout1 = 2131427392;
		public static final int RelativeLayout1 = 2131427458;
		public static final int TextView1 = 2131427462;
		public static final int btnCancel = 2131427461;
		public static final int textARGB = 2131427460;
		public static final int btnOk = 2131427363;
		public static final int linearRecent = 2131427463;
	}
	
	public static final class dimen {
		public static final int l_cp_dp256 = 2131165189;
		public static final int l_cp_r = 2131165191;
		public static final int l_cp_dp40 = 2131165190;
	}
	
	public static final class style {
		public static final int Lib_ColorPicker_ColorPickerDlg = 2131230720;
	}
}
