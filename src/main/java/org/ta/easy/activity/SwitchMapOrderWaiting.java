package org.ta.easy.activity;

/**
 * Adds no members and behaves exactly like MapOrderWaiting2, under its own class name.
 */
public class SwitchMapOrderWaiting extends MapOrderWaiting2 {
}
