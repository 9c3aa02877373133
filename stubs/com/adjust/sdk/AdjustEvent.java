// Stand-in for the Adjust attribution SDK's event: no registry serves it here. It only takes
// the event token; nothing is sent.
package com.adjust.sdk;

public class AdjustEvent {

    public AdjustEvent(String eventToken) {
    }
}
