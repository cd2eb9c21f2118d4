/**
 * Treats every type reference in this package as non-null unless marked otherwise.
 */
@NonNullByDefault
package com.torlatra.weather3d.service;

import org.eclipse.jdt.annotation.NonNullByDefault;
