package com.evvinex.zhjs.view.timechoose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts for the wheel popups.
 */
public class DateUtils {

	public static final String yyyyMMddHHmm = "yyyy-MM-dd HH:mm";

	/** Today as "yyyy-MM-dd". */
	public static String today() {
		// A new formatter per call, because SimpleDateFormat keeps state and cannot be shared
		// between threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Reads a wheel text ("yyyy-M-d H:m", WheelMain.getTime) and writes it again with the pattern,
	 * zero-padded.
	 */
	public static String formateStringH(String dateText, String pattern) throws ParseException {
		// Lenient parsing accepts single digits: "2024-3-5 9:7" parses. Any other text throws
		// ParseException.
		Date date = new SimpleDateFormat(yyyyMMddHHmm).parse(dateText);
		return new SimpleDateFormat(pattern).format(date);
	}
}
