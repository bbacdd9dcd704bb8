/*
 * Selects material flow point entities from the decorated context and returns them as XTdeMFP
 * decorations. Both finders walk every entity from getAll and test it against filter criteria.
 * Each match is either cast or converted through as(XTdeMFP.class). findAllMFPs keeps entities
 * whose ctx:type is Conveyor or Typical. findLogicalMFPs also requires at least one telegram
 * property or the ifsocRelevant flag. Each call builds its own filters and a new list, so no state
 * is kept between calls.
 */
package com.raltaro.crosstalk.core.context.decorations;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;

import java.util.ArrayList;
import java.util.List;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.decorations.AbstractXTContextDecoration;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.filter.ComplexFilterCriteria;
import org.crosstalk.core.element.filter.FilterCriteria;
import org.crosstalk.core.element.filter.FilterCriteriaFactory;

public class XTDContextMFS extends AbstractXTContextDecoration {

    private static final long serialVersionUID = 1L;

    
    public XTDContextMFS( XTContext decoratedContext ) {
        super(decoratedContext);
    }
    
    /**
     * Returns a new list in getAll order; it is empty when no entity has type Conveyor or Typical.
     */
    public List<XTdeMFP> findAllMFPs() {
        final FilterCriteria mfpFilter = FilterCriteriaFactory.fromString(
                "ctx:type EQUALS 'Conveyor' OR ctx:type EQUALS 'Typical'");
        final List<XTdeMFP> allMFPs = new ArrayList<>();

        for( final XTEntity entity : this.getAll() ) {
            if( mfpFilter.accepts(entity) ) {
                // Entities that already are XTdeMFP are added as they are and the rest are
                // converted, so every element of the result is an XTdeMFP.
                if( entity instanceof XTdeMFP ) {
                    allMFPs.add(( XTdeMFP ) entity);
                } else {
                    allMFPs.add(entity.as(XTdeMFP.class));
                }
            }
        }
        return allMFPs;
    }
    
    public List<XTdeMFP> findLogicalMFPs() {
        // These criteria name the same five telegram keys that XTdeMFP.isLogicallyRelevantPoint
        // tests, plus mfp:ifsocRelevant compared with the string "true".
        final ComplexFilterCriteria isIfsocRelevantFilter = new ComplexFilterCriteria(false)
                .addCriteria(FilterCriteriaFactory.isNotNull("mfp:telegramSource"))
                .addCriteria(FilterCriteriaFactory.isNotNull("mfp:telegramAnnouncement"))
                .addCriteria(FilterCriteriaFactory.isNotNull("mfp:telegramDestination"))
                .addCriteria(FilterCriteriaFactory.isNotNull("mfp:telegramInformation"))
                .addCriteria(FilterCriteriaFactory.isNotNull("mfp:telegramException"))
                .addCriteria(FilterCriteriaFactory
                        .isEqual(Boolean.TRUE.toString(), "mfp:ifsocRelevant"));
        final ComplexFilterCriteria isMfpFilter = new ComplexFilterCriteria(false)
                .addCriteria(FilterCriteriaFactory.isEqual("Conveyor", "ctx:type"))
                .addCriteria(FilterCriteriaFactory.isEqual("Typical", "ctx:type"));
        // The outer filter is built with true, unlike the two inner ones built with false, and
        // joins the type check with the relevance check.
        final ComplexFilterCriteria conjunctiveFilter = new ComplexFilterCriteria(true)
                .addCriteria(isMfpFilter).addCriteria(isIfsocRelevantFilter);
        final List<XTdeMFP> logicalMFPs = new ArrayList<>();
                
        for( final XTEntity entity : this.getAll() ) {
            if( conjunctiveFilter.accepts(entity) ) {
                if( entity instanceof XTdeMFP ) {
                    logicalMFPs.add(( XTdeMFP ) entity);
                } else {
                    logicalMFPs.add(entity.as(XTdeMFP.class));
                }
            }
        }
        return logicalMFPs;
    }
}
