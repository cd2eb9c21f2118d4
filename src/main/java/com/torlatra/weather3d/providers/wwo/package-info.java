@NonNullByDefault
package com.torlatra.weather3d.providers.wwo;

import org.eclipse.jdt.annotation.NonNullByDefault;
