/*
 * Declares an empty final class with no fields or methods.
 */
package com.rentenix.database;

public final class UnusedHelper {
}
