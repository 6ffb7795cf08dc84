/*
 * Unit tests for two helper rules: when TypeUtils.parseInt falls back to its default, and how
 * JsonUtils.merge overwrites keys.
 */
package com.pdragon.common;

import static org.junit.Assert.assertEquals;

import com.pdragon.common.newstatistic.utils.JsonUtils;
import com.pdragon.common.utils.TypeUtils;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {

    @Test
    public void parseIntFallsBackOnlyWhenTheTextHoldsNoInt() {
        assertEquals(-3, TypeUtils.parseInt("-3", 10));
        // trim removes the newline, so "0\n" parses as 0 instead of falling back.
        assertEquals(0, TypeUtils.parseInt("0\n", 10));
        // String.valueOf(null) gives "null", which does not parse, so the default 10 comes back.
        assertEquals(10, TypeUtils.parseInt(null, 10));
        assertEquals(10, TypeUtils.parseInt("", 10));
        assertEquals(10, TypeUtils.parseInt("{code:0}", 10));
    }

    @Test
    public void mergeReplacesKeysAndKeepsTheOthers() throws Exception {
        JSONObject into = new JSONObject("{\"_day\":1,\"_app_ver\":\"1.0\"}");
        JsonUtils.merge(new JSONObject("{\"_day\":5,\"score\":42}"), into);
        assertEquals(5, into.getInt("_day"));
        assertEquals("1.0", into.getString("_app_ver"));
        assertEquals(42, into.getInt("score"));
    }
}
