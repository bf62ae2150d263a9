package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具。
 *
 */
public class StringUtil {

	/**
	 * True for null, an empty string or one of white space alone.
	 */
	public static boolean isBlank(String str) {
		return StrUtil.isBlank(str);
	}
}
