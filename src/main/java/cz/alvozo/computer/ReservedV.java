/*
 * Declares an empty final class with no fields or methods.
 */
package cz.alvozo.computer;

public final class ReservedV {
}
