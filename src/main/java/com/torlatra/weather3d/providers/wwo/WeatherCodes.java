package com.torlatra.weather3d.providers.wwo;

import com.torlatra.weather3d.R;
import com.torlatra.weather3d.dbic.ApsalarStat;

/**
 * Maps WWO weather codes to icon drawables. The table is a flat array of (code, drawable) pairs.
 */
public class WeatherCodes {
	
	// Pairs: first number is the WWO weather code, second is the icon drawable
	
	private static final int[] data = new int[] {
		395, R.drawable.wi_hi_snow,    // hi snow
		392, R.drawable.wi_low_snow,   // low snow

		389, R.drawable.wi_med_storm,  // med storm
		386, R.drawable.wi_low_rain,   // low rain
		
		377, R.drawable.wi_hi_hail,    // hi hail
		374, R.drawable.wi_med_hail,   // med hail

		371, R.drawable.wi_hi_snow,    // hi snow
		368, R.drawable.wi_med_snow,   // med snow
		
		365, R.drawable.wi_hi_sleet,   // hi sleet
		362, R.drawable.wi_med_sleet,  // med sleet
		
		359, R.drawable.wi_hi_rain,    // hi rain
		356, R.drawable.wi_med_rain,   // med rain
		353, R.drawable.wi_low_rain,   // low rain

		350, R.drawable.wi_med_hail,   // med hail
		338, R.drawable.wi_hi_snow,    // hi snow
		335, R.drawable.wi_med_snow,   // med snow
		332, R.drawable.wi_med_snow,   // med snow
		329, R.drawable.wi_med_snow,   // med snow
		326, R.drawable.wi_low_snow,   // low snow
		323, R.drawable.wi_low_snow,   // low snow
		
		320, R.drawable.wi_hi_sleet,   // hi sleet
		317, R.drawable.wi_med_sleet,  // med sleet
		314, R.drawable.wi_hi_hail,    // hi hail
		311, R.drawable.wi_med_hail,   // med hail
		
		308, R.drawable.wi_hi_rain,    // hi rain
		305, R.drawable.wi_hi_rain,    // hi rain
		302, R.drawable.wi_med_rain,   // med rain
		299, R.drawable.wi_med_rain,   // med rain
		296, R.drawable.wi_low_rain,   // low rain
		293, R.drawable.wi_low_rain,   // low rain

		284, R.drawable.wi_hi_hail,    // hi hail
		281, R.drawable.wi_med_hail,   // med hail
		266, R.drawable.wi_low_sleet,  // low sleet
		263, R.drawable.wi_low_sleet,  // low sleet
		
		260, R.drawable.wi_fog,        // fog
		248, R.drawable.wi_fog,        // fog

		230, R.drawable.wi_hi_snow,    // hi snow
		227, R.drawable.wi_hi_snow,    // hi snow

		200, R.drawable.wi_med_storm,  // med storm

		185, R.drawable.wi_med_hail,   // med hail
		182, R.drawable.wi_med_sleet,  // med sleet
		179, R.drawable.wi_med_snow,   // med snow
		176, R.drawable.wi_med_rain,   // med rain
		
		143, R.drawable.wi_fog,        // fog

		122, R.drawable.wi_hi,         // hi
		119, R.drawable.wi_med,        // med
		116, R.drawable.wi_low,        // low
		113, R.drawable.wi_clear       // clear
	};
	
	/**
	 * The table must keep an even length with the code before its drawable. If a code were listed
	 * twice, the first pair would win. Lookup does not rely on the descending order. Unknown codes
	 * are reported to statistics and get the wi_unknown icon.
	 */
	static public int weatherCode2Icon(int weatherCode) {
		for(int i = 0; i < data.length; i+=2) {
			if(data[i] == weatherCode) {
				return data[i+1];
			}			
		}
		ApsalarStat.reportUnknownWeatherCode(weatherCode);
		return R.drawable.wi_unknown;
	}
}
