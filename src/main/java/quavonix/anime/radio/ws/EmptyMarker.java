/*
 * Declares an empty final class that has no fields or methods.
 */
package quavonix.anime.radio.ws;

public final class EmptyMarker {
}
