package com.bravano.vvportal.listener;

/**
 * Handed to the child pages of a list page (FragmentNavigator); the page that opens them is the
 * listener.
 */
public interface ReadListener {
}
