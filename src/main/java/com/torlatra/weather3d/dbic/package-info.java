/**
 * Declares this package's types non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.torlatra.weather3d.dbic;

import org.eclipse.jdt.annotation.NonNullByDefault;
