package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends events to the report endpoint: at once, or queued until {@link #flush()}.
 */
public interface a {
    void flush();

    void a(List<f> list, boolean immediately);
}
