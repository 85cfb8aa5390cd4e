/*
 * Holds font file names as string constants, grouped by family. Each value is a bare file name
 * with no directory part.
 */
package com.ixreno.basewin.define;

public class FontsType {
	/**
	 * Roboto constants cover the thin, light, regular and bold weights, each with an italic
	 * variant.
	 */
	public static final String Roboto_Thin = "Roboto-Thin.ttf";
	public static final String Roboto_ThinItalic = "Roboto-ThinItalic.ttf";
	public static final String Roboto_Light = "Roboto-Light.ttf";
	public static final String Roboto_LightItalic = "Roboto-LightItalic.ttf";
	public static final String Roboto_Regular = "Roboto-Regular.ttf";
	public static final String Roboto_Italic = "Roboto-Italic.ttf";
	public static final String Roboto_Bold = "Roboto-Bold.ttf";
	public static final String Roboto_BoldItalic = "Roboto-BoldItalic.ttf";
	
	//-----------DroidSans
	public static final String DroidSansMono = "DroidSansMono.ttf";
	/**
	 * Droid constants cover the serif set and several script-specific sans files, plus a fallback
	 * file.
	 */
	public static final String DroidSerif_Regular = "DroidSerif-Regular.ttf";
	public static final String DroidSerif_Italic = "DroidSerif-Italic.ttf";
	public static final String DroidSerif_Bold = "DroidSerif-Bold.ttf";
	public static final String DroidSerif_BoldItalic = "DroidSerif-BoldItalic.ttf";
	public static final String DroidSansArmenian = "DroidSansArmenian.ttf";
	public static final String DroidSansEthiopic_Regular = "DroidSansEthiopic-Regular.ttf";
	public static final String DroidSansFallback = "DroidSansFallback.ttf";
	public static final String DroidSansGeorgian = "DroidSansGeorgian.ttf";
	public static final String DroidSansHebrew_Regular = "DroidSansHebrew-Regular.ttf";
	public static final String DroidSansHebrew_Bold = "DroidSansHebrew-Bold.ttf";
	
	//-----DroidNaskh
	public static final String DroidNaskh_Regular = "DroidNaskh-Regular.ttf";
	public static final String DroidNaskhUI_Regular = "DroidNaskhUI-Regular.ttf";
	
	//-----Noto
	public static final String NotoSansBengali_Regular = "NotoSansBengali-Regular.ttf";
	/**
	 * Noto constants come in four per script where shown: regular and bold, each in a plain and a
	 * UI form.
	 */
	public static final String NotoSansBengaliUI_Regular = "NotoSansBengaliUI-Regular.ttf";
	public static final String NotoSansBengaliUI_Bold = "NotoSansBengaliUI-Bold.ttf";
	public static final String NotoSansBengali_Bold = "NotoSansBengali-Bold.ttf";
	public static final String NotoSansDevanagari_Regular = "NotoSansDevanagari-Regular.ttf";
	public static final String NotoSansDevanagariUI_Bold = "NotoSansDevanagariUI-Bold.ttf";
	public static final String NotoSansDevanagariUI_Regular = "NotoSansDevanagariUI-Regular.ttf";
	public static final String NotoSansDevanagari_Bold = "NotoSansDevanagari-Bold.ttf";
	public static final String NotoSansKannada_Regular = "NotoSansKannada-Regular.ttf";
	public static final String NotoSansKannadaUI_Regular = "NotoSansKannadaUI-Regular.ttf";
	public static final String NotoSansKannadaUI_Bold = "NotoSansKannadaUI-Bold.ttf";
	public static final String NotoSansKannada_Bold = "NotoSansKannada-Bold.ttf";
	public static final String NotoSansKhmer_Regular = "NotoSansKhmer-Regular.ttf";
	public static final String NotoSansKhmerUI_Regular = "NotoSansKhmerUI-Regular.ttf";
	public static final String NotoSansKhmerUI_Bold = "NotoSansKhmerUI-Bold.ttf";
	public static final String NotoSansKhmer_Bold = "NotoSansKhmer-Bold.ttf";
	public static final String NotoSansLao_Regular = "NotoSansLao-Regular.ttf";
	public static final String NotoSansLaoUI_Regular = "NotoSansLaoUI-Regular.ttf";
	public static final String NotoSansLaoUI_Bold = "NotoSansLaoUI-Bold.ttf";
	public static final String NotoSansLao_Bold = "NotoSansLao-Bold.ttf";
	public static final String NotoSansMalayalam_Regular = "NotoSansMalayalam-Regular.ttf";
	public static final String NotoSansMalayalamUI_Regular = "NotoSansMalayalamUI-Regular.ttf";
	public static final String NotoSansMalayalamUI_Bold = "NotoSansMalayalamUI-Bold.ttf";
	public static final String NotoSansMalayalam_Bold = "NotoSansMalayalam-Bold.ttf";
	public static final String NotoSansTamil_Regular = "NotoSansTamil-Regular.ttf";
	public static final String NotoSansTamilUI_Regular = "NotoSansTamilUI-Regular.ttf";
	public static final String NotoSansTamilUI_Bold = "NotoSansTamilUI-Bold.ttf";
	public static final String NotoSansTamil_Bold = "NotoSansTamil-Bold.ttf";
	public static final String NotoSansTelugu_Regular = "NotoSansTelugu-Regular.ttf";
	public static final String NotoSansTeluguUI_Regular = "NotoSansTeluguUI-Regular.ttf";
	public static final String NotoSansTeluguUI_Bold = "NotoSansTeluguUI-Bold.ttf";
	public static final String NotoSansTelugu_Bold = "NotoSansTelugu-Bold.ttf";
	public static final String NotoSansThai_Regular = "NotoSansThai-Regular.ttf";
	public static final String NotoSansThaiUI_Regular = "NotoSansThaiUI-Regular.ttf";
	public static final String NotoSansThaiUI_Bold = "NotoSansThaiUI-Bold.ttf";
	public static final String NotoSansThai_Bold = "NotoSansThai-Bold.ttf";
	public static final String NotoSansSymbols_Regular = "NotoSansSymbols-Regular.ttf";
	/**
	 * Emoji is a single color file with no weight variants.
	 */
	public static final String NotoColorEmoji = "NotoColorEmoji.ttf";
	
	//-----AndroidClock
	public static final String AndroidClock = "AndroidClock.ttf";
	/**
	 * Clock and emoji files use underscores in their names, unlike most of the other constants
	 * here.
	 */
	public static final String AndroidClock_Highlight = "AndroidClock_Highlight.ttf";
	public static final String AndroidClock_Solid = "AndroidClock_Solid.ttf";
	public static final String AndroidEmoji = "AndroidEmoji.ttf";
	
	//-----RobotoCondensed
	public static final String RobotoCondensed_Regular = "RobotoCondensed-Regular.ttf";
	/**
	 * Condensed Roboto offers regular, italic, bold and bold italic.
	 */
	public static final String RobotoCondensed_Italic = "RobotoCondensed-Italic.ttf";
	public static final String RobotoCondensed_Bold = "RobotoCondensed-Bold.ttf";
	public static final String RobotoCondensed_BoldItalic= "RobotoCondensed-BoldItalic.ttf";
	
	//-----Padauk
	public static final String Padauk_book = "Padauk-book.ttf";
	public static final String Padauk_bookbold = "Padauk-bookbold.ttf";
	/**
	 * This value ends in .ttc rather than .ttf, so code that assumes the .ttf suffix will not
	 * match it.
	 */
	public static final String simsun = "simsun.ttc";
	public static final String MTLmr3m = "MTLmr3m.ttf";
	public static final String NanumGothic = "NanumGothic.ttf";
	
	//-----Clockopia
	public static final String Clockopia = "Clockopia.ttf";
	
}
