/*
 * Caption kinds for sorting caption macros; Undefined marks an unmatched unique id.
 */
package com.norsara.confluence.plugins.hcms.common;

public enum CaptionType {
			Figure, Table, Equation, Example, Undefined
}
