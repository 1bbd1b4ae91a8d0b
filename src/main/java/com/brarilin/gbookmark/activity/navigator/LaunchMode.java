/*
 * Two constants, normal and create_shortcut, with no fields or behaviour.
 */
package com.brarilin.gbookmark.activity.navigator;

public enum LaunchMode {
	normal, create_shortcut
}
