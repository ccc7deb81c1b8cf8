/*
 * Runtime-retained qualifier that tells apart bindings of one type by key.
 */
package com.obrilin.android.modules;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface ForActivity {
}
