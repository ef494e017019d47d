package com.solrirel.ui.dialogs.license2;

import com.solrirel.api.enums.ScaleType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ScaleRange {
    private ScaleType scaleType;
    private Double min;
    private Double max;
}
