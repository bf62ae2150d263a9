package com.lc.ibps.base.resource;

import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ByteArrayResource;

/**
 * 字符串资源:a rendered script as a Spring Resource.
 *
 */
public class StringResource extends ByteArrayResource {

	public StringResource(String content) {
		super(content.getBytes(StandardCharsets.UTF_8));
	}
}
