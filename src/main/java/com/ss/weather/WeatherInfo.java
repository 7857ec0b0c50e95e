package com.ss.weather;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ss.launcher.R;

import java.util.Locale;

/**
 * Holds one location and its current weather values, and turns the stored wind degree and
 * condition code into display strings.
 */
public class WeatherInfo {
	public static final float GPS = -10000;
	// 위치
	public String country;
	public String admin, locality, thoroughfare;
	// 날씨
	private String description;
	private int code;
	public String iconCode;
	public float temperature = 0, tempMin = 0, tempMax = 0;
	public int humidity = 0;
	public float windSpeed = 0;
	private float windDegree = 0;
	
	public WeatherInfo(Handler handler, Locale defaultLocale) {
		locale = defaultLocale;
		// iconCode starts non-null, so an icon can be chosen before any weather has been set.
		iconCode = "01d";
	}

	// 위치 설정(위도, 경도)
	public void setLocation(float latitude, float longitude) {
	}

	// destroy
	public void onDestroy(Context context) {
	}

	// 언어 설정
	public void setLocale(Context context, Locale loc) {
		// The update is forced so that text depending on the language follows the new locale at
		// once.
		this.locale = loc;
		update(context, true);
	}

	// 콜백 설정
	public void setCallback(Runnable r) {
	}

	public void update(Context context, boolean forced) {
	}

	// 바람 방향(풍향, 동서남북) 문자열 반환
	public String getWindDirection(Context context) {
		// Eight sectors of 45 degrees, each centred on a compass point and reaching 22.5 degrees
		// either side. North wraps around both ends. A boundary value goes to the earlier sector:
		// 67.5 gives north-east, 30 gives north-east, 350 gives north. Negative values always give
		// north, and anything from 337.5 up, including values past 360, does too.
		if (windDegree <= 22.5 || windDegree >= 337.5)
			return context.getString(R.string.fromNorth);
		else if (windDegree <= 67.5)
			return context.getString(R.string.fromNorthEast);
		else if (windDegree <= 112.5)
			return context.getString(R.string.fromEast);
		else if (windDegree <= 157.5)
			return context.getString(R.string.fromSouthEast);
		else if (windDegree <= 202.5)
			return context.getString(R.string.fromSouth);
		else if (windDegree <= 247.5)
			return context.getString(R.string.fromSouthWest);
		else if (windDegree <= 292.5)
			return context.getString(R.string.fromWest);
		else
			return context.getString(R.string.fromNorthWest);
	}

	// 날씨 설명(한국어/일본어는 리소스 문자열 사용)
	public String getWeatherDescription(Context context) {
		// Only Korean and Japanese map the code to a resource string. Every other language, and
		// any code not listed below even in those two, returns description unchanged.
		if (locale.getLanguage().equalsIgnoreCase("ko") || locale.getLanguage().equalsIgnoreCase("ja")) {
			switch (code) {
				case 200:
					return context.getString(R.string.weather200);
				case 201:
					return context.getString(R.string.weather201);
				case 202:
					return context.getString(R.string.weather202);
				case 210:
					return context.getString(R.string.weather210);
				case 211:
					return context.getString(R.string.weather211);
				case 212:
					return context.getString(R.string.weather212);
				case 221:
					return context.getString(R.string.weather221);
				case 230:
					return context.getString(R.string.weather230);
				case 231:
					return context.getString(R.string.weather231);
				case 232:
					return context.getString(R.string.weather232);
				case 300:
					return context.getString(R.string.weather300);
				case 301:
					return context.getString(R.string.weather301);
				case 302:
					return context.getString(R.string.weather302);
				case 310:
					return context.getString(R.string.weather310);
				case 311:
					return context.getString(R.string.weather311);
				case 312:
					return context.getString(R.string.weather312);
				case 313:
					return context.getString(R.string.weather313);
				case 314:
					return context.getString(R.string.weather314);
				case 321:
					return context.getString(R.string.weather321);
				case 500:
					return context.getString(R.string.weather500);
				case 501:
					return context.getString(R.string.weather501);
				case 502:
					return context.getString(R.string.weather502);
				case 503:
					return context.getString(R.string.weather503);
				case 504:
					return context.getString(R.string.weather504);
				case 511:
					return context.getString(R.string.weather511);
				case 520:
					return context.getString(R.string.weather520);
				case 521:
					return context.getString(R.string.weather521);
				case 522:
					return context.getString(R.string.weather522);
				case 531:
					return context.getString(R.string.weather531);
				case 600:
					return context.getString(R.string.weather600);
				case 601:
					return context.getString(R.string.weather601);
				case 602:
					return context.getString(R.string.weather602);
				case 611:
					return context.getString(R.string.weather611);
				case 612:
					return context.getString(R.string.weather612);
				case 615:
					return context.getString(R.string.weather615);
				case 616:
					return context.getString(R.string.weather616);
				case 620:
					return context.getString(R.string.weather620);
				case 621:
					return context.getString(R.string.weather621);
				case 622:
					return context.getString(R.string.weather622);
				case 701:
					return context.getString(R.string.weather701);
				case 711:
					return context.getString(R.string.weather711);
				case 721:
					return context.getString(R.string.weather721);
				case 731:
					return context.getString(R.string.weather731);
				case 741:
					return context.getString(R.string.weather741);
				case 751:
					return context.getString(R.string.weather751);
				case 761:
					return context.getString(R.string.weather761);
				case 762:
					return context.getString(R.string.weather762);
				case 771:
					return context.getString(R.string.weather771);
				case 781:
					return context.getString(R.string.weather781);
				case 800:
					return context.getString(R.string.weather800);
				case 801:
					return context.getString(R.string.weather801);
				case 802:
					return context.getString(R.string.weather802);
				case 803:
					return context.getString(R.string.weather803);
				case 804:
					return context.getString(R.string.weather804);
				case 900:
					return context.getString(R.string.weather900);
				case 901:
					return context.getString(R.string.weather901);
				case 902:
					return context.getString(R.string.weather902);
				case 903:
					return context.getString(R.string.weather903);
				case 904:
					return context.getString(R.string.weather904);
				case 905:
					return context.getString(R.string.weather905);
				case 906:
					return context.getString(R.string.weather906);
				case 950:
					return context.getString(R.string.weather950);
				case 951:
					return context.getString(R.string.weather951);
				case 952:
					return context.getString(R.string.weather952);
				case 953:
					return context.getString(R.string.weather953);
				case 954:
					return context.getString(R.string.weather954);
				case 955:
					return context.getString(R.string.weather955);
				case 956:
					return context.getString(R.string.weather956);
				case 957:
					return context.getString(R.string.weather957);
				case 958:
					return context.getString(R.string.weather958);
				case 959:
					return context.getString(R.string.weather959);
				case 960:
					return context.getString(R.string.weather960);
				case 961:
					return context.getString(R.string.weather961);
				case 962:
					return context.getString(R.string.weather962);
			}
		}
		// Also reached when the code has no case above, so adding a new code needs both a case
		// here and a matching string resource.
		return description;
	}

	/**
	 * Set in the constructor and replaced by setLocale. getWeatherDescription reads its language
	 * on every call.
	 */
	private Locale locale;

	// 상태 복원
	public void loadSavedState(Bundle savedInstanceState, String name) {
	}

	// 상태 보존
	public void onSaveInstanceState(Bundle outState, String name) {
	}
}
