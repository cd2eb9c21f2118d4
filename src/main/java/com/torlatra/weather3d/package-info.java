/**
 * Makes non-null the default for every declaration in this package.
 */
@NonNullByDefault
package com.torlatra.weather3d;

import org.eclipse.jdt.annotation.NonNullByDefault;
