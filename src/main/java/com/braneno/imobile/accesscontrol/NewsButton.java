package com.braneno.imobile.accesscontrol;

/**
 * A button of a News entry; News only holds a list of them.
 */
public class NewsButton {
}
