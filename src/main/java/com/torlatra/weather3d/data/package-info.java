/**
 * Makes non-null the default nullness for declarations across this package.
 */
@NonNullByDefault
package com.torlatra.weather3d.data;

import org.eclipse.jdt.annotation.NonNullByDefault;
