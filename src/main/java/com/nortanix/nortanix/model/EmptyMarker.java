/*
 * Has no fields or methods, so an instance carries only its type.
 */
package com.nortanix.nortanix.model;

public class EmptyMarker {
}
