/*
 * Stand-in for the tooltip library (com.tooltip): called when the shown tooltip is tapped.
 */
package com.tooltip;

public interface OnClickListener {
    void onClick(Tooltip tooltip);
}
