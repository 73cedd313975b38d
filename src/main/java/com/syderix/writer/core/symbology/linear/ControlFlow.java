package com.syderix.writer.core.symbology.linear;

/**
 * The loop guard Code93Writer2 reads; it stays 0, so every loop runs to its end.
 */
class ControlFlow {
    /**
     * Package-private and not final, so only classes in this linear package can set it.
     */
    static int flag = 0;
}
