/*
 * Converts between objects and JSON text with one shared Jackson ObjectMapper. Jackson's checked
 * processing errors are wrapped in the unchecked BaseException, so callers need no try blocks.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;

/**
 * JSON工具。
 *
 */
public class JacksonUtil {

	/**
	 * An ObjectMapper that is not reconfigured can be shared across threads, so one instance
	 * serves every call.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	public static String toJsonString(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new BaseException("JSON序列化失败", e);
		}
	}

	/**
	 * Reads a JSON object; a null or blank text gives null.
	 */
	public static Map<String, Object> toMap(String json) {
		if (StringUtil.isBlank(json)) {
			return null;
		}

		try {
			// The anonymous TypeReference keeps the generic Map type, so nested JSON objects come
			// back as maps; JSON that is not an object fails here.
			return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (JsonProcessingException e) {
			throw new BaseException("JSON解析失败", e);
		}
	}
}
