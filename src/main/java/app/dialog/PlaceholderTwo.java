/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package app.dialog;

public final class PlaceholderTwo {
}
