/*
 * Callback with one method, which receives a Thumb.
 */
package com.obnomex.util.thumbs;

public interface ThumbListener {
	void thumbAvailable(Thumb a_Thumb);
}
