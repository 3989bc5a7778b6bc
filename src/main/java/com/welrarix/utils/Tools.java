/*
 * Picks red or blue from one character; changeColor2 throws NumberFormatException when the
 * character is not a digit.
 */
package com.welrarix.utils;

import android.graphics.Color;

public class Tools {

	/**
	 * 等级高于 'C' 时返回红色，否则返回蓝色
	 */
	public static int changeColor1(char i) {
		if (i > 'C') {
			return Color.RED;
		}
		return Color.BLUE;
	}
	
	/**
	 * 数字大于 3 时返回红色，否则返回蓝色
	 */
	public static int changeColor2(char i) {
		if (Integer.valueOf(i + "") > 3) {
			return Color.RED;
		}
		return Color.BLUE;
	}
}
