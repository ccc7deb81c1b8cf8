/*
 * Empty marker event; an instance carries no data beyond its type.
 */
package com.obrilin.android.events.webview;

public class FileLoadedEvent {
}
