/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev546104.app957956;

public final class PlaceholderHolder {
}
