package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具。
 *
 */
public class BeanUtils {

	/**
	 * True for null, an empty string, and an empty map, collection or array.
	 */
	public static boolean isEmpty(Object object) {
		return ObjectUtil.isEmpty(object);
	}
}
