/*
 * One-method interface: a list fetched by keyword, sort string and last id.
 */
package com.velvovik.library.api;

import java.util.List;

public interface ListSource {
	public List<?> fetch(String keyword,String sort,long lastId);
}
