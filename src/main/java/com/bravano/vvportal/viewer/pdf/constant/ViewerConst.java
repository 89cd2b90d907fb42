package com.bravano.vvportal.viewer.pdf.constant;

/**
 * Constants of the PDF reader.
 */
public class ViewerConst {
    /** Milliseconds between two steps of a link hint's blinking. */
    public static final long BLINK_INTERVAL = 500;
}
