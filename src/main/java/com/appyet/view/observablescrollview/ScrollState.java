package com.appyet.view.observablescrollview;

/** Which way the content moved during the last touch: UP when it scrolled on, DOWN when back. */
public enum ScrollState {
	STOP, UP, DOWN
}
