package com.norteren.app;

/**
 * Has no members of its own; all behaviour comes from Resource.
 */
public class StyleResource extends Resource {
}
