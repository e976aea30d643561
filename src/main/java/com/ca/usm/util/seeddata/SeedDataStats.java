/*
 * Counts per-row import outcomes for one seed data file; the importer increments these public
 * fields directly and logs toString after committing.
 */
package com.ca.usm.util.seeddata;

class SeedDataStats {
	
	/**
	 * Each row lands in exactly one counter: ignored rows here, others in deleted, updated,
	 * inserted or skipped.
	 */
	public int ignored = 0;
    public int deleted = 0;
    public int updated = 0;
    public int inserted = 0;
    public int skipped = 0;
    
    public SeedDataStats() {
    	
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("inserted:").append(inserted);
        sb.append(" updated:").append(updated);
        sb.append(" deleted:").append(deleted);
        sb.append(" ignored:").append(ignored);
        sb.append(" skipped:").append(skipped);
        sb.append(" row(s)");
        return sb.toString();
    }

}
