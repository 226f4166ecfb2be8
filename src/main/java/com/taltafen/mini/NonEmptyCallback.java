/*
 * An abstract Callback that declares no members; subclasses supply onResults.
 */
package com.taltafen.mini;

public abstract class NonEmptyCallback<T> implements Callback<T> {
}
