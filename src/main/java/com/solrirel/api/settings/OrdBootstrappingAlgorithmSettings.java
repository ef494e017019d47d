/*
 * Carries no settings of its own, so its report holds only the translated algorithm title and no
 * lines. Lombok's equals and hashCode compare just the inherited state.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class OrdBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        return new SettingsToStringBuilder(Messages.Algorithms_ord_bootstrapping_algorithm.translation()).create();
    }
}
