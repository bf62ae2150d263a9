/*
 * Reads settings through one shared Spring StandardEnvironment, which looks up JVM system
 * properties and environment variables. It also joins the active profile names into one
 * comma-separated string.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.StringUtils;

/**
 * 应用配置工具,读取JVM系统属性与环境变量。
 *
 */
public class AppUtil {

	private static final Environment ENVIRONMENT = new StandardEnvironment();

	public static String getProperty(String key, String defaultValue) {
		return ENVIRONMENT.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return ENVIRONMENT.getProperty(key, targetType, defaultValue);
	}

	/**
	 * The active profiles from spring.profiles.active, or Spring's default profile where none is set.
	 */
	public static String getProfilesActive() {
		String[] profiles = ENVIRONMENT.getActiveProfiles();

		// With no active profiles set, the array is empty, so Spring's default profiles are used
		// instead.
		if (BeanUtils.isEmpty(profiles)) {
			profiles = ENVIRONMENT.getDefaultProfiles();
		}

		return StringUtils.arrayToCommaDelimitedString(profiles);
	}
}
