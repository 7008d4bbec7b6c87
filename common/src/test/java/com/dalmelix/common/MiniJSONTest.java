package com.dalmelix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MiniJSONTest {
    @Test
    public void parseThenWriteKeepsNestingArraysAndEscapes() throws Exception {
        String doc = "{\"name\": \"a \\\"quoted\\\" \\\\ line\\n\", \"inner\": {\"list\": [1, 2.5, true, null, {\"x\": \"y\"}]}}";
        MiniJSON.JSONObject obj = new MiniJSON().parseObject(doc);
        assertEquals("a \"quoted\" \\ line\n", obj.getCheckedString("name"));
        Object[] list = obj.getCheckedJSONObject("inner").getCheckedArray("list");
        assertArrayEquals(new Object[] {1L, 2.5, true, null}, java.util.Arrays.copyOf(list, 4));
        String written = obj.toString();
        assertEquals(written, new MiniJSON().parseObject(written).toString());
        assertEquals("a \"quoted\" \\ line\n", new MiniJSON().parseObject(written).getCheckedString("name"));
    }

    @Test
    public void malformedTextAndMistypedKeysThrow() throws Exception {
        for (String bad : new String[] {"{\"a\": }", "{\"a\": \"open", "[1]", "{\"a\": 1} x"}) {
            try {
                new MiniJSON().parseObject(bad);
                fail(bad);
            } catch (MiniJSON.MJSONException expected) {
            }
        }
        try {
            new MiniJSON().parseObject("{\"a\": 1}").getCheckedString("a");
            fail();
        } catch (MiniJSON.MJSONException expected) {
        }
    }
}
