package com.akamai.amp.media;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that can be iterated while a listener adds or removes listeners (for
 * example a listener that unregisters itself when it receives an event): each loop walks the
 * list as it was when the loop started.
 */
public class Listeners<T> extends CopyOnWriteArrayList<T> {
}
