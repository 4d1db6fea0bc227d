package com.norteren.app;

/**
 * The unit of a Dimension: "px", "dp", "sp", "pt", "in" or "mm".
 */
public class DimensionUnit extends ChoiceAction {
}
