/* Stand-in of the Facebook SDK's SessionState (see Session). */
package com.facebook;

public enum SessionState {
    CREATED, OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
