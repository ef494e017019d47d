package com.solrirel.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A position on the model canvas.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Point {
	private double x;
	private double y;
}
