/**
 * Makes types in this package non-null by default for annotation-based null analysis.
 */
@NonNullByDefault
package com.torlatra.weather3d.wp;

import org.eclipse.jdt.annotation.NonNullByDefault;
