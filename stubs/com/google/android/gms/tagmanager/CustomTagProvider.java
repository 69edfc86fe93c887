/*
 * Stand-in for Tag Manager's custom tag interface; Tag Manager, the host that calls it, is not
 * served by any registry.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

public interface CustomTagProvider {
	void execute(Map<String, Object> map);
}
