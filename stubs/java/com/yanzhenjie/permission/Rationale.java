// Stand-in for AndPermission 1.x's Rationale.
package com.yanzhenjie.permission;

/**
 * Lets a rationale screen go on with the request or give it up.
 */
public interface Rationale {
    void resume();

    void cancel();
}
