package com.ca.usm.util.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONWriterTest {

	@Test
	public void escapeQuotesBackslashesAndControlCharacters() {
		JSONWriter w = new JSONWriter();
		assertEquals("say \\\"hi\\\"\\n\\\\ <\\/script>\\u0001", w.escape("say \"hi\"\n\\ </script>\u0001"));
	}

	@Test
	public void mapsAndListsBecomeObjectsAndArrays() {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("", "ignored");
		row.put("name", "a\"b");
		row.put("values", Arrays.asList(1, 2.5, true, null));
		assertEquals("{\"name\":\"a\\\"b\",\"values\":[1,2.5,true,null]}", new JSONWriter().toJson(row));
	}

	@Test
	public void getJSONStringMergesJsonizableAndMaps() {
		Jsonizable user = new Jsonizable() {
			public Map<String, Object> toJSONMap() {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("id", "u1");
				return m;
			}

			public String getJSONMapName() {
				return "user";
			}
		};
		Map<String, Object> offering = new LinkedHashMap<String, Object>();
		offering.put("offering", new HashMap<String, Object>());
		List<Object> list = Arrays.<Object>asList(user, offering);
		assertEquals("{\"user\":{\"id\":\"u1\"},\"offering\":{}}", new JSONWriter().getJSONString(list));
	}
}
