package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/**
 * One report event, handed in by the caller.
 */
public interface f {
    /** The event as JSON; null leaves it out of the report. */
    JSONObject b();
}
