/*
 * Adds nothing to Result, so instances differ only by runtime type.
 */
package com.obrilin.android.db;

public class ShowLessResult extends Result {
}
