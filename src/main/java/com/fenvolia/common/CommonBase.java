/*
 * Abstract class with no members; it supplies only a shared supertype.
 */
package com.fenvolia.common;

public abstract class CommonBase {

}
