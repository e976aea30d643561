/*
 * Maps one row of a link table that joins an SLA definition to an SLA definition history record,
 * keyed by the pair of their string ids. The composite key held in the nested Id class is what
 * gets written to the table. The two association fields map the same two columns but are marked
 * not insertable and not updatable, so they only expose the linked entities. The two-entity
 * constructor fills the key and the associations together.
 */
package com.ca.usm.slaprocessor.dao;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * For links between sla definitions and sla definition history
 */
@Entity
@Table(name = "usm_offering_sla_history_link")
public class SLALinkDefitionHistoryEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final String HISTORYID = "sla_history_id";   
    private static final String DEFINITIONID = "offering_sla_def_id";

    @Embeddable
    static public class Id implements Serializable {
        
        private static final long serialVersionUID = 6997679261072200079L;
        
        /**
         * Shares its column with the history association below, so this field is the one that
         * writes it.
         */
        @Column(name = HISTORYID)
        private String historyId;
        
        @Column(name = DEFINITIONID)
        private String defintionId;

        public Id() {
        }
        
        /**
         * The first argument becomes the history id and the second becomes the definition id.
         */
        public Id(String calendarId, String eventId) {
            this.historyId = calendarId;
            this.defintionId = eventId;
        }

        /**
         * A null field contributes 0, so a fresh Id with both fields unset still hashes without
         * error.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((historyId == null) ? 0 : historyId.hashCode());
            result = prime
                    * result
                    + ((defintionId == null) ? 0 : defintionId
                            .hashCode());
            return result;
        }

        /**
         * Compares both key parts null-safely, so it stays consistent with hashCode.
         */
        @Override
        public boolean equals(Object obj) {

            if (this == obj)
                return true;
            if (!(obj instanceof Id))
                return false;

            Id that = (Id) obj;

            return Objects.equals(this.defintionId, that.defintionId)
                    && Objects.equals(this.historyId, that.historyId);
        }

    }

    /**
     * Created eagerly so the id setters below can write into it without a null check.
     */
    @EmbeddedId
    private Id id = new Id();

    @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.MERGE, CascadeType.PERSIST})   
    @JoinColumn(name = "offering_sla_def_id", nullable = false, insertable = false, updatable = false)
    private SLADefinitionEntity definition;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.MERGE, CascadeType.PERSIST})
    @JoinColumn(name = "sla_history_id", nullable = false, insertable = false, updatable = false)
    private SLADefinitionHistoryEntity history;

    public Id getId() {
        return id;
    }

    public SLALinkDefitionHistoryEntity() {
    }
    
    /**
     * Both arguments must be non-null, because their ids are read before the references are
     * stored.
     */
    public SLALinkDefitionHistoryEntity(SLADefinitionEntity d, SLADefinitionHistoryEntity h) {
        setHistoryId(h.getSlaHistoryId());
        setDefitionId(d.getOfferingSLADefId());
        this.history = h;
        this.definition = d;
    }
   
    /**
     * Changes only the association and leaves the key untouched, so setHistoryId must also be
     * called for the stored column to change.
     */
    public void setHistory(SLADefinitionHistoryEntity history) {
        this.history = history;
    }

    public SLADefinitionHistoryEntity getHistory() {
        return history;
    }
    
    /**
     * Like setHistory, this leaves the definition id in the key unchanged.
     */
    public void setDefinition(SLADefinitionEntity definition) {
        this.definition = definition;
    }

    public SLADefinitionEntity getDefinition() {
        return definition;
    }

    public void setHistoryId(String historyId) {
        this.id.historyId = historyId;
    }

    public String getHistoryId() {
        return this.id.historyId;
    }
    
    public void setDefitionId(String defintionId) {
        this.id.defintionId = defintionId;
    }

    public String getDefinitionId() {
        return this.id.defintionId;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[" + definition + "] <- link -> [" + history + "]");
        
        return sb.toString();
    }

}
