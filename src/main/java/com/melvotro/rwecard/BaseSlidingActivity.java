/*
 * Declares an empty class with no members or behaviour.
 */
package com.melvotro.rwecard;

public class BaseSlidingActivity {}
