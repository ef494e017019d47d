/*
 * Fills a join entity from an XML element: after base population, child references elements are
 * resolved by their integer target attribute through the id-to-node map, then the operation
 * attribute sets the join operation.
 */
package com.solrirel.legacy.importer;

import com.solrirel.legacy.settings.JoinOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Importador de elementos com referências e operação de junção.
 */
abstract class AbstractOperationImporter<E extends JoinEntity<H>, H> extends BaseElementImporter<E> {

    private static final String OPERATION_ATTR = "operation";
    private static final String REFERENCES_ATTR = "references";
    private static final String TARGET_ATTR = "target";

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void populate(Element elem, E entity, final Map<Integer, ModelNode> target) {
        super.populate(elem, entity, target);
        final List refs = new ArrayList<>();
        for (final Element ref : (List<Element>) elem.getChildren(REFERENCES_ATTR)) {
            // A missing target reads as 0; an id not in the map yields null, which fails the
            // instanceof check and is skipped.
            final Object _node = target.get(getIntAttribute(ref, TARGET_ATTR, 0));
            if (_node instanceof ModelNode) {
                refs.add(_node);
            }
        }
        entity.setReferences(refs);
        // Falls back to MULTIPLY when the attribute is absent; a name that matches no constant
        // exactly makes valueOf throw IllegalArgumentException.
        entity.setOperation(JoinOperation.valueOf(getStringAttribute(elem, OPERATION_ATTR, JoinOperation.MULTIPLY.name())));
    }

}
