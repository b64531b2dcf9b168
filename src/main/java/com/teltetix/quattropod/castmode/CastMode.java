/*
 * Public fields named exactly like the JSON keys, so each maps one to one onto the message; all
 * start false.
 */
package com.teltetix.quattropod.castmode;

/**
 * The receiver's cast mode as common.notify_cast_mode gives it, under the keys that
 * common.set_cast_mode sends.
 */
public class CastMode {
    public boolean auto_allowed;
    public boolean shared_screen;
    public boolean locking;
    public boolean standby;
}
