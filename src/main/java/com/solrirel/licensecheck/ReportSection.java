package com.solrirel.licensecheck;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.ui.charts.ChartData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ReportSection {

	private Owner parent;
	private String label;
	private ITranslationKey titleKey;
	private boolean selected;

	private List<ChartDescriptor> items;

	public ReportSection(ITranslationKey titleKey, Owner parent) {
		this(titleKey, parent, null);
	}

	public ReportSection(ITranslationKey titleKey, Owner parent, String label) {
		this.titleKey = titleKey;
		this.parent = parent;
		this.label = label;

		items = new ArrayList<>();
	}

	public void addItem(ChartDescriptor item) {
		items.add(item);
	}

	public Owner getParent() {
		return parent;
	}

	public String getLabel() {
		return label;
	}

	public List<ChartData> getCharts() {
		return items
				.stream()
				.filter(ChartData.class::isInstance)
				.map(ChartData.class::cast)
				.collect(Collectors.toList());
	}

	public List<HeaderMatrix> getMatrices() {
		return items
				.stream()
				.filter(HeaderMatrix.class::isInstance)
				.map(HeaderMatrix.class::cast)
				.collect(Collectors.toList());
	}

	public List<TableItem> getGroups() {
		return items
				.stream()
				.filter(TableItem.class::isInstance)
				.map(TableItem.class::cast)
				.collect(Collectors.toList());
	}

	public List<ChartDescriptor> getItems() {
		return items;
	}

	public ITranslationKey getTitleKey() {
		return titleKey;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
