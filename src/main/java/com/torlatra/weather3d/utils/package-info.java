@NonNullByDefault
package com.torlatra.weather3d.utils;

import org.eclipse.jdt.annotation.NonNullByDefault;
