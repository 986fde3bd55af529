/*
 * One process-wide mutable flag, false by default, read and written statically.
 */
package com.tencent.trro.gateway;

public class TXDebugConfig {
    static public boolean printEncodePerformance = false;
}
