/*
 * Creates the Tag Manager custom tag by class name and checks that execute logs, under the
 * demoapp.tag tag, a start line, one "key = value" line per parameter and an end line.
 */
package demo.shop.webview.util.gtm;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomTagTest {

	private static List<String> fire(Map<String, Object> params) throws Exception {
		// Tag Manager creates the class that a container tag names, then calls execute.
		CustomTagProvider tag = (CustomTagProvider) Class.forName("demo.shop.webview.util.gtm.CustomTag")
				.getDeclaredConstructor().newInstance();
		// Clearing first means only this call's log lines are returned.
		ShadowLog.clear();
		tag.execute(params);
		return ShadowLog.getLogsForTag("demoapp.tag").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void executeLogsEveryParameter() throws Exception {
		// A LinkedHashMap keeps insertion order, so the logged lines can be compared as a list; an
		// empty map yields only the start and end lines.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("event", "purchase");
		params.put("value", 42);
		assertEquals(List.of("Fire a custom tag", "event = purchase", "value = 42", "End of fire a custom tag"), fire(params));
		assertEquals(List.of("Fire a custom tag", "End of fire a custom tag"), fire(Map.of()));
	}
}
