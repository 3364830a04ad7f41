/*
 * Supplies the tag under which an object's log lines appear.
 */
package com.velvovik.mediation;

/**
 * A part of the library that names itself in the log.
 */
public interface DebugUnit {
    String getLogTag();
}
