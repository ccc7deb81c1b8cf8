/*
 * Marker event with no fields, so its type alone carries the signal.
 */
package com.obrilin.android.events.updates;

public class UpdateFoundEvent {
}
