package com.appyet.view.observablescrollview;

/**
 * Which way a finished drag moved the content: UP when it scrolled on towards the end.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
