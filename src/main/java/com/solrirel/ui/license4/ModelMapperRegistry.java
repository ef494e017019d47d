/*
 * Maps each registered ModelType to a single ConnectionRule instance, held by a singleton that is
 * created eagerly. The static field builds the registry during class initialization, so the
 * constructor has filled the map before getInstance can return it. Every caller then shares the
 * same rule objects. Lookups go through getMapper, which yields null for any type the constructor
 * did not register.
 */
package com.solrirel.ui.license4;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.activation.CbsemLatentVariableConnectionRule;
import com.solrirel.model.activation.CbsemStandardManifestVariableConnectionRule;
import com.solrirel.model.activation.ConnectionRule;
import com.solrirel.model.activation.ErrorTermConnectionRule;
import com.solrirel.model.activation.GaussianCopulaConnectionRule;
import com.solrirel.model.activation.GscaLatentVariableConnectionRule;
import com.solrirel.model.activation.GscaStandardManifestVariableConnectionRule;
import com.solrirel.model.activation.LatentVariableConnectionRule;
import com.solrirel.model.activation.PostItConnectionRule;
import com.solrirel.model.activation.ProcessModelControlVariableConnectionRule;
import com.solrirel.model.activation.ProcessModelLatentVariableConnectionRule;
import com.solrirel.model.activation.ProcessModelQuadraticEffectConnectionRule;
import com.solrirel.model.activation.QuadraticEffectConnectionRule;
import com.solrirel.model.activation.RegressionInterceptConnectionRule;
import com.solrirel.model.activation.StandardManifestVariableConnectionRule;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton-Registry für Modell-Mapper.
 * 
 * <p>
 * Verwaltet die Zuordnung zwischen ModelType und ConnectionRule-Implementierungen.
 * </p>
 * 
 */
public class ModelMapperRegistry {

    /**
     * Singleton-Instance des Registrys.
     */
    private static ModelMapperRegistry instance = new ModelMapperRegistry();
    
    /**
     * Map mit Modell-Typen und deren Mapper-Implementierungen.
     */
    private Map<ModelType, ConnectionRule> mappers;

    /**
     * Gibt die Singleton-Instance zurück.
     * 
     * @return Die Singleton-Instance des ModelMapperRegistry
     */
    public static ModelMapperRegistry getInstance() {
        // The same instance is returned on every call, with no lazy creation or locking.
        return instance;
    }

    /**
     * Privater Konstruktor für Singleton-Pattern.
     */
    private ModelMapperRegistry() {
        // The map is filled only in this constructor and nothing in the class changes it
        // afterwards, so its content is fixed at the fourteen types put below.
        mappers = new HashMap<>();
        // Each rule is constructed once and reused for every lookup of its type, so any state a
        // rule holds is shared by all callers.
        mappers.put(ModelType.STANDARD_MANIFEST_VARIABLE, new StandardManifestVariableConnectionRule());
        mappers.put(ModelType.LATENT_VARIABLE, new LatentVariableConnectionRule());
        mappers.put(ModelType.PROCESS_MODEL_LATENT_VARIABLE, new ProcessModelLatentVariableConnectionRule());
        mappers.put(ModelType.PROCESS_MODEL_CONTROL_VARIABLE, new ProcessModelControlVariableConnectionRule());
        mappers.put(ModelType.GAUSSIAN_COPULA, new GaussianCopulaConnectionRule());
        mappers.put(ModelType.QUADRATIC_EFFECT, new QuadraticEffectConnectionRule());
        mappers.put(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, new ProcessModelQuadraticEffectConnectionRule());
        mappers.put(ModelType.POSTIT, new PostItConnectionRule());
        //CBSEM
        mappers.put(ModelType.CBSEM_LATENT_VARIABLE, new CbsemLatentVariableConnectionRule());
        mappers.put(ModelType.CBSEM_ERROR_TERM, new ErrorTermConnectionRule());
        mappers.put(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, new CbsemStandardManifestVariableConnectionRule());
        //GSCA
        mappers.put(ModelType.GSCA_LATENT_VARIABLE,new GscaLatentVariableConnectionRule());
        mappers.put(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE,new GscaStandardManifestVariableConnectionRule());

        
        //Sonderelemente
        mappers.put(ModelType.REGRESSION_INTERCEPT,new RegressionInterceptConnectionRule());

    }



    /**
     * Gibt die ConnectionRule für einen bestimmten Modell-Typ zurück.
     * 
     * @param type Der Modell-Typ
     * @return Die ConnectionRule für diesen Typ, oder null wenn nicht registriert
     */
    public ConnectionRule getMapper(ModelType type) {
        // Returns null when the type has no entry, including a null argument, since no null key is
        // stored; callers must check before using the rule.
        return mappers.get(type);
    }
}
