/*
 * Declares no members, so implementing it only marks a type.
 */
package com.garrobex.chip;

public interface TagFeature {
}
