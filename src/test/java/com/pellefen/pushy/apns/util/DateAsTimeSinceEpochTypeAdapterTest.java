/*
 * Checks through Gson an adapter that writes a Date as whole seconds since the epoch and reads it
 * back.
 */
package com.pellefen.pushy.apns.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DateAsTimeSinceEpochTypeAdapterTest {
    private final Gson gson = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(Date.class, new DateAsTimeSinceEpochTypeAdapter(TimeUnit.SECONDS)).create();

    @Test
    void convertsDatesToTimeSinceTheEpochAndBack() {
        // 1500000000999 ms becomes 1500000000: the trailing 999 ms are dropped, not rounded.
        assertEquals("1500000000", gson.toJson(new Date(1500000000999L), Date.class));
        assertEquals(new Date(1500000000000L), gson.fromJson("1500000000", Date.class));
        // serializeNulls makes a null Date come out as the JSON literal null.
        assertEquals("null", gson.toJson(null, Date.class));
        assertNull(gson.fromJson("null", Date.class));
        // Arrays and objects are rejected rather than read.
        assertThrows(JsonParseException.class, () -> gson.fromJson("[1]", Date.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("{}", Date.class));
    }
}
