// Stand-in for the Weibo SDK's request parameters.
package com.weibo.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	final LinkedHashMap<String, String> m_values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		m_values.put(key, value);
	}
}
